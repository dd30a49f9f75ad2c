/*
 * Lets the user pick a centre, a subject and a course, lists that course's exams, and moves the
 * selected exam between the corrected and closed states. The three combos load in a cascade:
 * centres load after injection, and a finished centre load starts the subject load, which starts
 * the course load. Each load runs in a background worker and fills its combo on completion, and
 * the `cargando` flag silences the shared item listener during filling. Each table row keeps its
 * ExamenDto in the last column, which button enabling, state changes and the state renderer read
 * back by row. Combo choices and the recalculate checkbox are saved to a bean on exit and
 * reattached to the combos on construction.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.beans.CerrarPruebasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CerrarPruebas extends AbstractAplDialog {
	private static final long serialVersionUID = 6287564815550183649L;

	/**
	 * Column indices into modeloExamenes. DTO holds the ExamenDto itself, so getExamenDto(int) can
	 * recover the exam behind any row.
	 */
	private static final int FECHA = 0;
	private static final int DESCRIPCION = 1;
	private static final int ESTADO = 2;
	private static final int DTO = 3;

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private ExamenRepository examenRepository;

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplTable tblExamenes;

	private JButton btnVerExamenes;
	private JButton btnLimpiar;
	private JButton btnAbrir;
	private JButton btnCerrar;
	private JCheckBox chkRecalcular;

	/**
	 * One listener instance shared by all three combos; it tells them apart by event source.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Subjects keyed by id, filled as each subject list arrives in cargarAsignaturas.
	 */
	private final Map<Long, AsignaturaItemDto> hAsignatura = new Hashtable<Long, AsignaturaItemDto>();
	/**
	 * TEST makes btnVerExamenes query the four test states; any other value queries the three
	 * DESARROLLO_ states instead.
	 */
	private final TCapMisc.TipoProceso tipoProceso;

	private AplTableModel modeloExamenes;

	private JLabel imagenNuevo;
	private JLabel imagenCorregido;
	private JLabel imagenCerrado;
	private JLabel imagenCerradoSinCalcular;

	/**
	 * Set to true while a worker adds items to a combo, so ItemHandler ignores the SELECTED events
	 * that filling fires and does not start overlapping reloads.
	 */
	private boolean cargando = false;
	/**
	 * True until the first course list arrives. While it is true, subjects and courses are chosen
	 * with selectLastItem instead of index 0, so only the initial cascade uses that selection
	 * path.
	 */
	private boolean seleccionarUltimo = true;

	/**
	 * Components must exist before the table is configured and before ajustarControles reads their
	 * counts. The repositories are field-injected after construction, so loading waits for init.
	 */
	public CerrarPruebas(Window padre, TCapMisc.TipoProceso tipoProceso) {
		super(padre, "jfd/CerrarPruebas.jfd", "CerrarPruebas");
		this.tipoProceso = tipoProceso;
		iniciarComponentes();
		iniciarTabla();
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso });
		ajustarControles();
		cargarParametros();
	}

	/**
	 * The base class handles its own actions first; then the four buttons of this dialog are
	 * dispatched by source.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnVerExamenes) {
			btnVerExamenesActionPerformed();
		} else if (e.getSource() == btnLimpiar) {
			btnLimpiarActionPerformed();
		} else if (e.getSource() == btnAbrir) {
			btnAbrirActionPerformed();
		} else if (e.getSource() == btnCerrar) {
			btnCerrarActionPerformed();
		}
	}

	/**
	 * Exit works in two stages. With exams listed, it only clears the table. With an empty table,
	 * it saves the current choices, disposes the dialog and returns the main window to its logo
	 * panel.
	 */
	@Override
	public void salir() {
		if (tblExamenes.getRowCount() == 0) {
			guardarParametros();
			dispose();
			TCap.getInstance().panelLogo();
		} else {
			limpiarForm();
		}
	}

	/**
	 * Focus goes to the first combo when nothing is listed; otherwise the first row is selected
	 * and the table gets focus.
	 */
	@Override
	public void setFoco() {
		if (tblExamenes.getRowCount() == 0) {
			cmbCentro.requestFocus();
		} else {
			tblExamenes.setSelectedRow(0);
			tblExamenes.requestFocus();
		}
	}

	/**
	 * Each worker calls this when it finishes, to restore the normal cursor and re-enable controls
	 * after cargandoDatos. View and Clear need at least one course loaded. The status label shows
	 * the exam count, or nothing for an empty table.
	 */
	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		tblExamenes.setEnabled(true);
		btnVerExamenes.setEnabled(cmbCurso.getItemCount() != 0);
		btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
		ajustarBotones();
		lblEstado.setText(tblExamenes.getRowCount() == 0 ? null : Misc.getBundle("totalExamenes", new String[] { String.valueOf(tblExamenes.getRowCount()) }));
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/**
	 * Clears only the exam list and its dependent controls; the combo selections stay as they are.
	 */
	@Override
	protected void limpiarForm() {
		modeloExamenes.removeAll();
		btnAbrir.setEnabled(false);
		btnCerrar.setEnabled(false);
		chkRecalcular.setEnabled(false);
		lblEstado.setText(null);
	}

	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		return null;
	}

	/**
	 * The exam state decides which button is enabled. CERRADO and CERRADO_SIN_CALCULAR can be
	 * reopened, CORREGIDO can be closed, and NUEVO enables neither. The recalculate box is usable
	 * only when Close is.
	 */
	private void ajustarBotones() {
		if (tblExamenes.getSelectedRow() == -1) {
			btnAbrir.setEnabled(false);
			btnCerrar.setEnabled(false);
		} else {
			btnAbrir.setEnabled(getExamenDto().getEstado() == EstadoExamen.CERRADO || getExamenDto().getEstado() == EstadoExamen.CERRADO_SIN_CALCULAR);
			btnCerrar.setEnabled(getExamenDto().getEstado() == EstadoExamen.CORREGIDO);
		}
		chkRecalcular.setEnabled(btnCerrar.isEnabled());
	}

	/**
	 * Reopens the selected exam by writing CORREGIDO through finalizar. The table stays disabled
	 * until the worker finishes, so the selection cannot change mid-update.
	 */
	private void btnAbrirActionPerformed() {
		cargandoDatos(Misc.getBundle("CerrarPruebas.abriendo"));
		tblExamenes.setEnabled(false);

		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAbrir") {

			@Override
			protected Boolean construct() throws Exception {
				examenRepository.finalizar(getExamenDto().getId(), EstadoExamen.CORREGIDO);
				return true;
			}

			@Override
			protected void finished(Boolean data) {
				// The row is captured before ajustarControles, because setFoco inside it selects
				// row 0. Reselecting fila afterwards keeps the user on the same exam.
				int fila = tblExamenes.getSelectedRow();
				// The message and the local row update happen only when construct produced a
				// result. Controls are restored in either case.
				if (data != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CerrarPruebas.msg.abrir"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					setExamenDto(EstadoExamen.CORREGIDO);
				}
				ajustarControles();
				tblExamenes.setSelectedRow(fila);
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Closes the selected exam. The recalculate box chooses between CERRADO and
	 * CERRADO_SIN_CALCULAR, and the same state is then shown in the row.
	 */
	private void btnCerrarActionPerformed() {
		cargandoDatos(Misc.getBundle("CerrarPruebas.cerrando"));
		tblExamenes.setEnabled(false);

		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCerrar") {
			EstadoExamen estadoExamen;

			{
				estadoExamen = chkRecalcular.isSelected() ? EstadoExamen.CERRADO : EstadoExamen.CERRADO_SIN_CALCULAR;
			}

			@Override
			protected Boolean construct() throws Exception {
				examenRepository.finalizar(getExamenDto().getId(), estadoExamen);
				return true;
			}

			@Override
			protected void finished(Boolean data) {
				int fila = tblExamenes.getSelectedRow();
				if (data != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CerrarPruebas.msg.cerrar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					setExamenDto(estadoExamen);
				}
				ajustarControles();
				tblExamenes.setSelectedRow(fila);
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Deselecting the centre fires only a DESELECTED event, which ItemHandler ignores, so nothing
	 * reloads. The two dependent combos are emptied directly instead.
	 */
	private void btnLimpiarActionPerformed() {
		cmbCentro.setSelectedIndex(-1);
		cmbAsignatura.removeAllItems();
		cmbCurso.removeAllItems();
		btnVerExamenes.setEnabled(false);
		btnLimpiar.setEnabled(false);
		limpiarForm();
		setFoco();
	}

	/**
	 * Old rows are cleared before the query so a failed load cannot leave stale exams on screen.
	 */
	private void btnVerExamenesActionPerformed() {
		cargandoDatos(Misc.getBundle("cargandoExamenes"));
		limpiarForm();

		AbstractAplSwingWorker<List<ExamenDto>, Void> worker = new AbstractAplSwingWorker<List<ExamenDto>, Void>(CLASE + ".btnVerExamenes") {

			@Override
			public List<ExamenDto> construct() {
				if (tipoProceso == TCapMisc.TipoProceso.TEST) {
					return examenRepository.findExamenes(cmbAsignatura.getSelectedItem().getId(), getCursoItemDto().getId(), EstadoExamen.NUEVO, EstadoExamen.CORREGIDO, EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR);
				}
				return examenRepository.findExamenes(cmbAsignatura.getSelectedItem().getId(), getCursoItemDto().getId(), EstadoExamen.DESARROLLO_NUEVO, EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO);
			}

			@Override
			public void finished(List<ExamenDto> lista) {
				if (lista != null) {
					mostrarExamenes(lista);
					// A successful query with zero rows still gets a message, so an empty table is
					// not mistaken for a load in progress.
					if (tblExamenes.getRowCount() == 0) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * The combo is emptied at once, but the map entries added by earlier loads are left in place.
	 */
	private void cargarAsignaturas() {
		cmbAsignatura.removeAllItems();

		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			public void finished(List<AsignaturaItemDto> lista) {
				// Both a failed load (null) and an empty list are treated as "no subjects". In
				// either case the course combo is emptied and View and Clear are disabled.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					// Selection events are muted during filling. cargarCursos is therefore called
					// explicitly afterwards, once cargando is false again.
					cargando = true;
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
						hAsignatura.put(dto.getId(), dto);
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbAsignatura);
					} else {
						cmbAsignatura.setSelectedIndex(0);
					}
					cargando = false;
					cargarCursos();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Admins and coordinators pass null instead of a group id; other users pass their group's id.
	 */
	private void cargarCentros() {
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					// Centres always use selectLastItem, whether or not seleccionarUltimo is set.
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					cargarAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Courses are filled without the cargando guard. The resulting SELECTED events only clear the
	 * table, because ItemHandler reloads nothing for cmbCurso.
	 */
	private void cargarCursos() {
		cmbCurso.removeAllItems();

		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {

			@Override
			protected List<CursoItemDto> construct() throws Exception {
				return cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId());
			}

			@Override
			protected void finished(List<CursoItemDto> lista) {
				if (lista != null) {
					for (CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// An open popup is hidden and shown again so that its list reflects the items
					// just added.
					if (cmbCurso.isPopupVisible()) {
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}
					btnVerExamenes.setEnabled(cmbCurso.getItemCount() != 0);
					btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
					// The first course load uses selectLastItem and then ends the restore phase.
					// Later loads pick the first course when there is one.
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbCurso);
						seleccionarUltimo = false;
					} else if (cmbCurso.getItemCount() != 0) {
						cmbCurso.setSelectedIndex(0);
					}
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * The saved ids are attached to each combo under "seleccionarId", since the combos are still
	 * empty at this point. The checkbox can be restored immediately.
	 */
	private void cargarParametros() {
		CerrarPruebasBean bean = getBean(CerrarPruebasBean.class);

		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());

		chkRecalcular.setSelected(bean.isRecalcular());
	}

	/**
	 * Returns one shared label per state, and the same label object appears in every row with that
	 * state. Development states map to null, which ImageLabelRenderer draws with the default
	 * renderer.
	 */
	private JLabel getImagenEstado(EstadoExamen estadoExamen) {
		JLabel imagen;
		switch (estadoExamen) {
			case NUEVO:
				imagen = imagenNuevo;
				break;

			case CORREGIDO:
				imagen = imagenCorregido;
				break;

			case CERRADO:
				imagen = imagenCerrado;
				break;

			case CERRADO_SIN_CALCULAR:
				imagen = imagenCerradoSinCalcular;
				break;

			default:
				imagen = null;
				break;
		}
		return imagen;
	}

	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedItem();
	}

	/**
	 * Uses the current selection, so callers invoke it only while a row is selected.
	 */
	private ExamenDto getExamenDto() {
		return getExamenDto(tblExamenes.getSelectedRow());
	}

	private ExamenDto getExamenDto(int fila) {
		return (ExamenDto) modeloExamenes.getValueAt(fila, DTO);
	}

	/**
	 * An unselected combo is stored as null, so the next open has no id to restore for it.
	 */
	private void guardarParametros() {
		CerrarPruebasBean bean = new CerrarPruebasBean();
		bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem().getId());
		bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());
		bean.setRecalcular(chkRecalcular.isSelected());
		Misc.saveBean(ficheroBean, bean);
	}

	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// Prototype values fix each combo's width from a sample length rather than from the items
		// loaded later.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

		// The code passed to getText for each button is the same action code that KeyHandler maps
		// to that button.
		btnVerExamenes = getButton("btnVerExamenes", "btnVerExamenes.toolTipText", "ver22", AbstractKeyHandler.getText(18));
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));
		tblExamenes = getTable("tblExamenes");

		imagenNuevo = new JLabel(MiscComponent.getIcon("nuevo18.png"));
		imagenNuevo.setHorizontalAlignment(SwingConstants.CENTER);
		imagenNuevo.setOpaque(true);

		imagenCorregido = new JLabel(MiscComponent.getIcon("corregir18.png"));
		imagenCorregido.setHorizontalAlignment(SwingConstants.CENTER);
		imagenCorregido.setOpaque(true);

		imagenCerrado = new JLabel(MiscComponent.getIcon("cerrar18.png"));
		imagenCerrado.setHorizontalAlignment(SwingConstants.CENTER);
		imagenCerrado.setOpaque(true);

		imagenCerradoSinCalcular = new JLabel(MiscComponent.getIcon("cerrarSinDificultad18.png"));
		imagenCerradoSinCalcular.setHorizontalAlignment(SwingConstants.CENTER);
		imagenCerradoSinCalcular.setOpaque(true);

		chkRecalcular = getCheckBox("chkRecalcular");
		btnCerrar = getButton("btnCerrar", null, "cerrar22", AbstractKeyHandler.getText(21));
		btnAbrir = getButton("btnAbrir", null, "abrir22", AbstractKeyHandler.getText(20));
	}

	private void iniciarTabla() {
		// The fourth column has an empty header and a width of 0 below. It holds the ExamenDto
		// that the other methods read back by row.
		modeloExamenes = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblFecha.text"), Date.class), new ColumnConfig(Misc.getBundle("descripcion"), String.class), new ColumnConfig(Misc.getBundle("estado")), new ColumnConfig("", ExamenDto.class) });
		MiscComponent.initTable(modeloExamenes, tblExamenes, new TableSelectionHandler(), new TCapTableCellRenderer(), new int[] { 10, 50, 8, 0 }, new int[0]);
		tblExamenes.getColumnModel().getColumn(ESTADO).setCellRenderer(new ImageLabelRenderer());
		// A taller row height gives the state icons room in their cells.
		tblExamenes.setRowHeight(26);
	}

	/**
	 * Runs after Spring has injected the repositories, which is why the load cascade starts here
	 * rather than in the constructor.
	 */
	@PostConstruct
	private void init() {
		cargarCentros();
	}

	/**
	 * Empties the dependent course combo, clears the subject selection, and names the selected
	 * centre's code in the message.
	 */
	private void mensajeAsignaturas() {
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		btnVerExamenes.setEnabled(false);
		btnLimpiar.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", new String[] { cmbCentro.getSelectedItem().getCodigo() }), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * One array is refilled and passed to addRow for every exam; each row gets its date,
	 * description, state label and the DTO itself.
	 */
	private void mostrarExamenes(List<ExamenDto> lista) {
		Object[] datos = new Object[modeloExamenes.getColumnCount()];
		for (ExamenDto dto : lista) {
			datos[FECHA] = TCapMisc.toDate(dto.getFecha());
			datos[DESCRIPCION] = dto.getDescripcion();
			datos[ESTADO] = getImagenEstado(dto.getEstado());
			datos[DTO] = dto;
			modeloExamenes.addRow(datos);
		}
	}

	/**
	 * The DTO is changed in place and stored back, and the state label is replaced so the cell
	 * repaints with the new icon. Example: closing with recalculate checked sets CERRADO and shows
	 * imagenCerrado.
	 */
	private void setExamenDto(EstadoExamen estadoExamen) {
		int fila = tblExamenes.getSelectedRow();
		ExamenDto dto = getExamenDto();
		dto.setEstado(estadoExamen);

		modeloExamenes.setValueAt(dto, fila, DTO);
		modeloExamenes.setValueAt(getImagenEstado(estadoExamen), fila, ESTADO);
	}

	/**
	 * Skips intermediate events during a drag, so the buttons are recomputed once per finished
	 * selection change.
	 */
	private class TableSelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				ajustarBotones();
			}
		}
	}

	/**
	 * The application-wide handler sees every key first, then the dialog's base handler, then the
	 * shortcuts of this dialog.
	 */
	private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {

		private KeyHandler() {
			super(CerrarPruebas.this);
		}

		@Override
		public void keyPressed(KeyEvent e) {
			TCap.getInstance().fireKeyHandler(e);

			super.keyPressed(e);
			java.awt.Component componente = e.getComponent();
			// getAction translates the key combination into an action code
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 16:
					btnLimpiar.doClick();
					break;

				case 18:
					btnVerExamenes.doClick();
					break;

				case 20:
					btnAbrir.doClick();
					break;

				case 21:
					btnCerrar.doClick();
					break;

				// Codes 43 and 44 act only while the table has focus; they send focus back to the
				// subject or course combo.
				case 43:
					if (componente == tblExamenes) {
						cmbAsignatura.requestFocus();
					}
					break;

				case 44:
					if (componente == tblExamenes) {
						cmbCurso.requestFocus();
					}
					break;
			}
		}
	}

	/**
	 * Reacts only to user selections: deselections and selections made while cargando is true are
	 * ignored. Any real change clears listed exams. Centre and subject changes then reload the
	 * next combo, while a course change only clears the table.
	 */
	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (tblExamenes.getRowCount() != 0) {
					limpiarForm();
				}

				if (e.getSource() == cmbCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == cmbAsignatura) {
					cargarCursos();
				}
			}
		}
	}

	/**
	 * Draws the shared state labels and recolours one for each cell. Selected rows get SELECTED,
	 * even rows BASE and odd rows TABLE_SUBCOLOR. The tooltip is set from the row's DTO state.
	 */
	private class ImageLabelRenderer extends TCapTableCellRenderer {

		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value == null) {
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			JLabel imagenTabla = (JLabel) value;

			if (isSelected) {
				imagenTabla.setBackground(SELECTED);
			} else if (row % 2 == 0) {
				imagenTabla.setBackground(BASE);
			} else {
				imagenTabla.setBackground(TCapMisc.TABLE_SUBCOLOR);
			}
			MiscComponent.setToolTip(imagenTabla, getExamenDto(row).getEstado().toString());
			return imagenTabla;
		}
	}
}
