/*
 * A Swing dialog that lists exams for a chosen centre, subject, course and question type, previews
 * one as a JasperReports document, and deletes one after confirmation. The three combo boxes form
 * a cascade: init loads centres, whose worker chains to loading subjects, whose worker chains to
 * loading courses; after that, ItemHandler reloads the next level when the user picks a new value.
 * Every repository call runs in an AbstractAplSwingWorker's construct, and the results are applied
 * to the widgets in finished. Each table row keeps the exam id, course id and exam state in hidden
 * columns, and delete and preview read them from the selected row. Saved selection ids are put on
 * the combos as client properties when the dialog opens, and the current ones are written back on
 * the final exit.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.repository.AsignarErrorRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CorregirErrorRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.BorrarPruebasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BorrarPruebas extends AbstractAplDialog {

	private static final long serialVersionUID = 3666187042074386951L;

	/**
	 * These are column indexes into modeloExamenes and must follow the ColumnConfig order in
	 * iniciarTabla; columns 4 to 6 are given width 0 there and carry data for the code rather than
	 * for display.
	 */
	private static final int TIPO = 0;
	private static final int FECHA = 1;
	private static final int DESCRIPCION = 2;
	private static final int ESTADO = 3;
	private static final int EXAMEN_ID = 4;
	private static final int CURSO_ID = 5;
	private static final int ESTADO_EXAMEN = 6;

	@Autowired
	private AsignarErrorRepository asignarErrorRepository;
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CorregirErrorRepository corregirErrorRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private ExamenRepository examenRepository;
	@Autowired
	private ExamenDesarrolloRepository examenDesarrolloRepository;
	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;
	@Autowired
	private PreguntaDesarrolloEnExamenRepository preguntaDesarrolloEnExamenRepository;

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<TipoPregunta> cmbTipo;
	private AplTable tblExamenes;
	private JButton btnVerExamenes;
	private JButton btnLimpiar;
	private JButton btnMostrarExamen;
	private JButton btnBorrarExamen;

	/**
	 * This one listener instance is registered on cmbCentro, cmbAsignatura and cmbCurso, but not
	 * on cmbTipo.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	private AplTableModel modeloExamenes;
	/**
	 * Keyed by subject id and filled each time cargarAsignaturas receives a list.
	 */
	private final Map<Long, AsignaturaItemDto> hAsignatura = new Hashtable<>();
	/**
	 * Created on the first preview and reused by later previews; setParametros overwrites its keys
	 * each time.
	 */
	private Map<String, Object> parametros;
	/**
	 * Set by the preview worker before setParametros reads its course, date, description and
	 * state.
	 */
	private Examen examen;
	private JLabel imagenNuevo;
	private JLabel imagenCorregido;
	private JLabel imagenCerrado;
	private JLabel imagenCerradoSinCalcular;
	private JLabel imagenDesarrolloNuevo;
	private JLabel imagenDesarrolloCorregido;
	private JLabel imagenDesarrolloCerrado;

	/**
	 * True while a finished handler fills or selects combo items, so that ItemHandler ignores the
	 * SELECTED events those calls raise instead of starting another reload.
	 */
	private boolean cargando = false;
	/**
	 * True only during the first cascade: subjects and courses then select their last item, and
	 * cargarCursos clears the flag so that later reloads select index 0.
	 */
	private boolean seleccionarUltimo = true;

	/**
	 * The order matters: the widgets must exist before the table, the focus order and
	 * ajustarControles, which reads the combo and table state, use them.
	 */
	public BorrarPruebas(Window padre) {
		super(padre, "jfd/BorrarPruebas.jfd", "BorrarPruebas");
		iniciarComponentes();
		iniciarTabla();
		setFocusTraversalPolicy(new java.awt.Component[] {cmbCentro, cmbAsignatura, cmbCurso, cmbTipo});
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnVerExamenes) {
			btnVerExamenesActionPerformed();
		} else if (e.getSource() == btnLimpiar) {
			btnLimpiarActionPerformed();
		} else if (e.getSource() == btnMostrarExamen) {
			btnMostrarExamenActionPerformed();
		} else if (e.getSource() == btnBorrarExamen) {
			btnBorrarExamenActionPerformed();
		}
	}

	@Override
	public void salir() {
		// Exit works in two steps: while the table has rows it only clears them; a call with an
		// empty table saves the selections, closes the dialog and returns the main window to its
		// logo panel.
		if (tblExamenes.getRowCount() == 0) {
			guardarParametros();
			this.dispose();
			TCap.getInstance().panelLogo();
		} else {
			limpiarForm();
		}
	}

	@Override
	public void setFoco() {
		// Focus goes to the first exam when there are results, otherwise to the first filter.
		if (tblExamenes.getRowCount() != 0) {
			tblExamenes.setSelectedRow(0);
			tblExamenes.requestFocus();
		} else {
			cmbCentro.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		// Runs at the end of the list, preview and delete workers, so button states and the status
		// text are recomputed from the current combo and table contents. For example, with 3 rows
		// the label shows the "totalExamenes" text built with "3".
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		this.controles.activar();
		btnVerExamenes.setEnabled(cmbCurso.getItemCount() != 0);
		btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
		btnMostrarExamen.setEnabled(tblExamenes.getRowCount() != 0);
		btnBorrarExamen.setEnabled(tblExamenes.getRowCount() != 0);
		lblEstado.setText(tblExamenes.getRowCount() == 0 ? null : Misc.getBundle("totalExamenes", new String[] {String.valueOf(tblExamenes.getRowCount())}));
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected void limpiarForm() {
		// Only the result table and its dependent buttons are reset; the filter combos keep their
		// selection.
		modeloExamenes.removeAll();
		btnMostrarExamen.setEnabled(false);
		btnBorrarExamen.setEnabled(false);
		lblEstado.setText(null);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		// No constraint checking is done for this dialog; null is returned rather than a set.
		return null;
	}

	private void btnBorrarExamenActionPerformed() {
		// Deleting needs a selected row and an explicit YES; the dialog defaults to NO, and any
		// other answer just returns focus to the table.
		if (tblExamenes.getSelectedRow() != -1
				&& AplOptionPane.showDialog(
						getContentPane(),
						Misc.getBundle("BorrarPruebas.msg.confirmarBorrar", new String[] {(String)modeloExamenes.getValueAt(tblExamenes.getSelectedRow(), DESCRIPCION)}),
						Misc.getBundle("BorrarPruebas.title"),
						JOptionPane.QUESTION_MESSAGE,
						AplOptionPane.Opcion.YES_NO,
						JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
			cargandoDatos(Misc.getBundle("BorrarPruebas.borrando"));
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".btnBorrarExamen") {
				@Override
				protected Boolean construct() throws Exception {
					// The id and state come from the hidden EXAMEN_ID and ESTADO_EXAMEN columns of
					// the selected row.
					Long idExamen = getExamenId();
					EstadoExamen estado = (EstadoExamen)modeloExamenes.getValueAt(tblExamenes.getSelectedRow(), ESTADO_EXAMEN);
					// For test-type exams, the error records tied to the exam are deleted through
					// the correction and assignment repositories before the exam itself.
					// Development exams are deleted by their own repository in a single call.
					if (TCapMisc.isTipoTest(estado)) {
						corregirErrorRepository.deleteErrores(idExamen);
						corregirErrorRepository.deleteErroresAsignar(idExamen);
						asignarErrorRepository.deleteErrores(idExamen);
						examenRepository.delete(idExamen);
					} else {
						examenDesarrolloRepository.delete(idExamen);
					}
					return true;
				}

				@Override
				protected void finished(Boolean data) {
					// construct returns true when it finishes, so the row is removed only after
					// the deletes have run.
					if (data != null) {
						modeloExamenes.removeRow(tblExamenes.getSelectedRow());
					}
					ajustarControles();
				}
			};
			worker.queue(getContentPane());
		} else {
			tblExamenes.requestFocus();
		}
	}

	private void btnLimpiarActionPerformed() {
		// Index -1 raises only a DESELECTED event, which ItemHandler ignores, so the subject and
		// course lists are emptied here directly.
		cmbCentro.setSelectedIndex(-1);
		cmbAsignatura.removeAllItems();
		cmbCurso.removeAllItems();
		btnVerExamenes.setEnabled(false);
		btnLimpiar.setEnabled(false);
		limpiarForm();
		setFoco();
	}

	private void btnMostrarExamenActionPerformed() {
		cargandoDatos(Misc.getBundle("BorrarPruebas.cargando"));
		AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".btnMostrarExamen") {
			// The row is captured when the worker is created, because ajustarControles calls
			// setFoco, which selects row 0; finished then selects this row again.
			final int fila = tblExamenes.getSelectedRow();

			@Override
			public JasperPrint construct() throws JRException {
				List<PreguntaFindValue> lista = null;
				// The full entity is loaded because its state, models, course, date and
				// description are all needed for the question list and the report header.
				examen = examenRepository.findById(getExamenId()).orElse(null);
				if (TCapMisc.isTipoTest(examen.getEstado())) {
					// Test exams are printed using their first model. Development exams are
					// printed from their question list and the exam state instead.
					ModeloExamen modelo = examen.getModelos().stream().findFirst().orElse(null);
					Map<Long, PreguntaFindValue> preguntas = preguntaEnExamenRepository.findPreguntas(examen);
					lista = examenRepository.generarModelo(preguntas, modelo, false, UserData.getInstance().isNegrita(), UserData.getInstance().isDobleColumna());
				} else {
					Map<Long, PreguntaFindValue> preguntas = preguntaDesarrolloEnExamenRepository.findPreguntas(examen);
					lista = examenDesarrolloRepository.generarModelo(preguntas, false, UserData.getInstance().isNegrita(), UserData.getInstance().isDobleColumna(), examen.getEstado());
				}
				// An empty or null question list produces no report; finished then shows the
				// no-data warning instead of a viewer.
				if (lista != null && !lista.isEmpty()) {
					setParametros();
					return JasperFillManager.fillReport(
							getClass().getResourceAsStream("/jasper/" + (UserData.getInstance().isDobleColumna() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper")),
							parametros,
							new DataSource(lista));
				}
				return null;
			}

			@Override
			public void finished(JasperPrint data) {
				if (data == null) {
					AplOptionPane.showDialog(
							getContentPane(),
							Misc.getComponentBundle("msg.sinDatos"),
							Misc.getBundle("msg.aviso"),
							JOptionPane.WARNING_MESSAGE);
				} else {
					new JasperViewer(TCap.getInstance(), data, Misc.getComponentBundle("visor"));
				}
				ajustarControles();
				tblExamenes.setSelectedRow(fila);
			}
		};
		worker.queue(getContentPane());
	}

	private void btnVerExamenesActionPerformed() {
		// The table is cleared before the query, so rows from a previous search never stay next to
		// new results.
		cargandoDatos(Misc.getBundle("cargandoExamenes"));
		limpiarForm();
		AbstractAplSwingWorker<List<ExamenDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".btnVerExamenes") {
			@Override
			public List<ExamenDto> construct() {
				// The type filter NINGUNO is sent to the query as null, while any other type is
				// sent as it is.
				return examenRepository.findExamenes(
						cmbAsignatura.getSelectedItem().getId(),
						cmbCurso.getSelectedItem().getId(),
						cmbTipo.getSelectedItem() == TipoPregunta.NINGUNO ? null : cmbTipo.getSelectedItem());
			}

			@Override
			public void finished(List<ExamenDto> lista) {
				if (lista != null) {
					mostrarExamenes(lista);
					if (tblExamenes.getRowCount() == 0) {
						AplOptionPane.showDialog(
								getContentPane(),
								Misc.getBundle("msg.noExistenExamenes"),
								Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarAsignaturas() {
		// The list is emptied before loading. Because items are added while cargando is set, the
		// selection made here does not reach ItemHandler, and cargarCursos has to be called
		// explicitly to continue the cascade.
		cmbAsignatura.removeAllItems();
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			public void finished(List<AsignaturaItemDto> lista) {
				if (lista != null && lista.size() != 0) {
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
				} else {
					// No subjects for the centre stops the cascade here and clears the course
					// level.
					mensajeAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCentros() {
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Administrators and coordinators pass null as the group; every other user passes
				// the id of their own group.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(List<CentroItemDto> lista) {
				if (lista != null && lista.size() != 0) {
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					// The last centre is selected, and then subjects are loaded for it, which
					// starts the cascade.
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					cargarAsignaturas();
				} else {
					AplOptionPane.showDialog(
							getContentPane(),
							Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					// With no centres, nothing is selected, and the subject and course combos stay
					// empty.
					cmbCentro.setSelectedIndex(-1);
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		cmbCurso.removeAllItems();
		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarCursos") {
			@Override
			protected List<CursoItemDto> construct() throws Exception {
				return cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId());
			}

			@Override
			protected void finished(List<CursoItemDto> lista) {
				// An empty course list is still applied, so both search buttons end up disabled
				// when the subject has no courses.
				if (lista != null) {
					cargando = true;
					for (CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// Hiding and showing an open popup again makes it lay out the newly added
					// items.
					if (cmbCurso.isPopupVisible()) {
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}
					btnVerExamenes.setEnabled(cmbCurso.getItemCount() != 0);
					btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
					// This is the last step of the first cascade, so the last-item rule is
					// switched off here for every later reload.
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbCurso);
						seleccionarUltimo = false;
					} else if (cmbCurso.getItemCount() != 0) {
						cmbCurso.setSelectedIndex(0);
					}
					cargando = false;
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarParametros() {
		// The saved ids are stored under the client property "seleccionarId" on each combo.
		BorrarPruebasBean bean = getBean(BorrarPruebasBean.class);
		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
	}

	private Long getExamenId() {
		return (Long)modeloExamenes.getValueAt(tblExamenes.getSelectedRow(), EXAMEN_ID);
	}

	/**
	 * One shared JLabel is returned for each state, so every row with the same state holds the
	 * same label object; ImageLabelRenderer sets its background again for each cell it paints. Any
	 * state not listed gives null.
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
		case DESARROLLO_NUEVO:
			imagen = imagenDesarrolloNuevo;
			break;
		case DESARROLLO_CORREGIDO:
			imagen = imagenDesarrolloCorregido;
			break;
		case DESARROLLO_CERRADO:
			imagen = imagenDesarrolloCerrado;
			break;
		default:
			imagen = null;
		}
		return imagen;
	}

	private TipoPregunta getTipo(EstadoExamen estado) {
		// Only the three DESARROLLO states map to DESARROLLO; every other state, including null,
		// maps to TEST.
		return (estado == EstadoExamen.DESARROLLO_NUEVO || estado == EstadoExamen.DESARROLLO_CORREGIDO || estado == EstadoExamen.DESARROLLO_CERRADO) ? TipoPregunta.DESARROLLO : TipoPregunta.TEST;
	}

	/**
	 * A combo with no selection (index -1) is stored as a null id.
	 */
	private void guardarParametros() {
		BorrarPruebasBean bean = new BorrarPruebasBean();
		bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem().getId());
		bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());
		Misc.saveBean(ficheroBean, bean);
	}

	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// The prototype values set the combo width from the length of these strings instead of
		// from the widest item loaded.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
		getLabel("lblTipo", "lblTipo.text");
		cmbTipo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
		// The numbers passed to getText are the same action numbers that KeyHandler checks, so the
		// tooltip shows the key that triggers each button.
		btnVerExamenes = getButton("btnVerExamenes", "btnVerExamenes.toolTipText", "ver22", new String[] {AbstractKeyHandler.getText(18)});
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", new String[] {AbstractKeyHandler.getText(16)});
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
		// Development states reuse the test-state icon files, but each state gets its own JLabel
		// instance.
		imagenDesarrolloNuevo = new JLabel(MiscComponent.getIcon("nuevo18.png"));
		imagenDesarrolloNuevo.setHorizontalAlignment(SwingConstants.CENTER);
		imagenDesarrolloNuevo.setOpaque(true);
		imagenDesarrolloCorregido = new JLabel(MiscComponent.getIcon("corregir18.png"));
		imagenDesarrolloCorregido.setHorizontalAlignment(SwingConstants.CENTER);
		imagenDesarrolloCorregido.setOpaque(true);
		imagenDesarrolloCerrado = new JLabel(MiscComponent.getIcon("cerrar18.png"));
		imagenDesarrolloCerrado.setHorizontalAlignment(SwingConstants.CENTER);
		imagenDesarrolloCerrado.setOpaque(true);
		btnMostrarExamen = getButton("btnMostrarExamen", null, "ver18", new String[] {AbstractKeyHandler.getCtrlText(KeyEvent.VK_O)});
		btnBorrarExamen = getButton("btnBorrarExamen", null, "borrar18", new String[] {AbstractKeyHandler.getText(9)});
	}

	private void iniciarTabla() {
		// Seven columns in the order of the index constants: type text, date, description, state
		// label, exam id, course id and EstadoExamen.
		modeloExamenes = new AplTableModel(
				new ColumnConfig[] {
						new ColumnConfig(Misc.getBundle("lblTipo.text"), TipoPregunta.class),
						new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
						new ColumnConfig(Misc.getBundle("descripcion"), String.class),
						new ColumnConfig(Misc.getBundle("estado")),
						new ColumnConfig("", Long.class),
						new ColumnConfig("", Long.class),
						new ColumnConfig("", EstadoExamen.class)});
		MiscComponent.initTable(modeloExamenes, tblExamenes, new TCapTableCellRenderer(), new int[] {5, 5, 50, 5, 0, 0, 0}, new int[] {});
		// The state column holds JLabel values, so it needs a renderer that returns the label
		// itself.
		tblExamenes.getColumnModel().getColumn(3).setCellRenderer(new ImageLabelRenderer());
		tblExamenes.setRowHeight(26);
	}

	/**
	 * Called after Spring has injected the repositories, so the centre query can run at this
	 * point.
	 */
	@PostConstruct
	private void init() {
		cargarCentros();
		// The type filter starts at NINGUNO, which btnVerExamenes sends as no type.
		cmbTipo.setSelectedItem(TipoPregunta.NINGUNO);
	}

	private void mensajeAsignaturas() {
		// Clears the subject and course level and tells the user which centre, by its code, has no
		// subjects.
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		btnVerExamenes.setEnabled(false);
		btnLimpiar.setEnabled(false);
		AplOptionPane.showDialog(
				getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", new String[] {cmbCentro.getSelectedItem().getCodigo()}),
				Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void mostrarExamenes(List<ExamenDto> lista) {
		// One array is filled again for each dto and passed to addRow once per exam.
		Object[] datos = new Object[modeloExamenes.getColumnCount()];
		for (ExamenDto dto : lista) {
			datos[TIPO] = getTipo(dto.getEstado()).getText();
			datos[FECHA] = TCapMisc.toDate(dto.getFecha());
			datos[DESCRIPCION] = dto.getDescripcion();
			datos[ESTADO] = getImagenEstado(dto.getEstado());
			datos[EXAMEN_ID] = dto.getId();
			datos[CURSO_ID] = dto.getIdCurso();
			datos[ESTADO_EXAMEN] = dto.getEstado();
			modeloExamenes.addRow(datos);
		}
	}

	private void setParametros() {
		if (parametros == null) {
			parametros = new HashMap<>();
		}
		// The report locale is taken from the user's sheet language setting.
		parametros.put("REPORT_LOCALE", Locale.of(UserData.getInstance().getIdiomaHoja().toValue()));

		if (UserData.getInstance().getImagen() != null) {
			parametros.put("imagenCabecera", UserData.getInstance().getImagen());
			parametros.put("cabecera", true);
		}
		// The course is loaded again to reach its subject and centre for the header texts; for
		// example, centre "Instituto" with code "C1" gives "Instituto (C1)", and subject "Algebra"
		// with code "ALG" in course "1A" gives "Algebra (ALG) - 1A".
		Curso curso = cursoRepository.findById(examen.getCurso().getId()).orElse(null);
		if (curso.getAsignatura().getCentro().getImagen() != null) {
			parametros.put("logo", curso.getAsignatura().getCentro().getImagen().getImagenIcon().getImage());
		}
		parametros.put("textoCentro", curso.getAsignatura().getCentro().getNombre() + " (" + curso.getAsignatura().getCentro().getCodigo() + ")");
		parametros.put("textoAsignaturaCurso", curso.getAsignatura().getNombre() + " (" + curso.getAsignatura().getCodigo() + ") - " + curso.getCodigo());
		parametros.put("fecha", Misc.formatLargeDate(TCapMisc.toDate(examen.getFecha()), null));
		parametros.put("tarea", examen.getDescripcion());
		// "modelo" is "1" for test exams and null for development exams.
		parametros.put("modelo", TCapMisc.isTipoTest(examen.getEstado()) ? "1" : null);
		parametros.put("identificador", UserData.getInstance().getIdentificador());

		parametros.put("instrucciones", UserData.getInstance().getInstrucciones());
		parametros.put("instruccionesAparte", false);
	}

	/**
	 * Sends each key to the main window and then to the dialog handler, and turns the resolved
	 * action numbers into button clicks. Action 42 opens the preview only while the table has
	 * focus, but Ctrl+O opens it from any component.
	 */
	private class KeyHandler extends DialogKeyHandler {

		private KeyHandler() {
			super(BorrarPruebas.this);
		}

		@Override
		public void keyPressed(KeyEvent e) {
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 18) {
				btnVerExamenes.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 16) {
				btnLimpiar.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42 && e.getComponent() == tblExamenes) {
				btnMostrarExamen.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 9) {
				btnBorrarExamen.doClick();
				e.consume();
			}
			if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_O) {
				btnMostrarExamen.doClick();
				e.consume();
			}
		}
	}

	/**
	 * Reacts only to SELECTED events that occur outside programmatic filling. Any such change
	 * clears the results. A new centre reloads the subjects and a new subject reloads the courses,
	 * while a new course only clears the table.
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
	 * The value is the shared state JLabel. Its background is chosen per cell: the selection
	 * colour, BASE on even rows or the table subcolour on odd rows. Its tooltip is the
	 * EstadoExamen from the hidden column of the same row.
	 */
	private class ImageLabelRenderer extends TCapTableCellRenderer {

		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel imagenTabla = (JLabel)value;
			if (isSelected) {
				imagenTabla.setBackground(SELECTED);
			} else if (row % 2 == 0) {
				imagenTabla.setBackground(BASE);
			} else {
				imagenTabla.setBackground(TCapMisc.TABLE_SUBCOLOR);
			}
			MiscComponent.setToolTip(imagenTabla, ((EstadoExamen)modeloExamenes.getValueAt(row, ESTADO_EXAMEN)).toString());
			return imagenTabla;
		}
	}
}
