/*
 * A report window that lists the change history of questions, filtered by centre, subject, course
 * and topic combo boxes plus a required operation type. Choosing an entry in one combo clears the
 * results and refills the next combo down the chain from a background worker; the cargando flag
 * makes the shared item handler ignore events while workers add items. The view button runs the
 * history query in a worker, copies the result into the table model and enables the export
 * controls; generarInforme passes the same list to a Jasper report. The hidden id and type columns
 * of the selected row open a per-question history window, and the export format and file path are
 * saved in a bean when the window closes.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.PreguntaHistorialDto;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.HistorialPreguntasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.HistorialPregunta;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance on each request, so every opened window has
 * its own filters, table and result list.
 */
@Component
@Scope("prototype")
public class HistorialPreguntas extends AbstractAplReport {

	private static final long serialVersionUID = 6818131315376972814L;

	/**
	 * Column indices into modeloPreguntas; they must follow the order of the ColumnConfig array in
	 * iniciarTabla. ID and TIPO are hidden columns of width 0 that only feed
	 * btnHistorialActionPerformed.
	 */
	private static final int FECHA	   = 0;
	private static final int HORA	   = 1;
	private static final int USUARIO   = 2;
	private static final int CENTRO    = 3;
	private static final int ASIGNATURA= 4;
	private static final int CURSO     = 5;
	private static final int TEMA	   = 6;
	private static final int PREGUNTA  = 7;
	private static final int TEXTO	   = 8;
	private static final int ID	   	   = 9;
	private static final int TIPO      =10;
	
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	
	@Autowired
	private CentroRepository centroRepository;
	
	@Autowired
	private CursoRepository cursoRepository;
	
	@Autowired
	private PreguntaRepository preguntaRepository;

	private AplComboBox<Object> cmbCentro;
	private AplComboBox<Object> cmbAsignatura;
	private AplComboBox<Object> cmbCurso;
	private AplComboBox<String> cmbTema;
	private AplComboBox<TipoOperacion> cmbOperacion;
	
	private AplTable tblPreguntas;
	private JButton btnVerPreguntas;
	private JButton btnHistorial;

	/**
	 * A single listener is shared by all five combos and dispatches on the event source.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Maps a topic title to its entity so getTemaId can turn the string shown in cmbTema back into
	 * an id. If two topics in one course share a title, the one added last wins.
	 */
	private final Map<String, Tema> hTemas = new Hashtable<>();
	
	protected AplTableModel modeloPreguntas;
	/**
	 * Result of the last query; the worker writes it, and both mostrarPreguntas and generarInforme
	 * read it.
	 */
	private List<PreguntaHistorialDto> lista;
	// Indica si se está cargando la lista de los combos
	private boolean cargando = false;

	/**
	 * The order matters: controls must exist before the table and focus policy are set up,
	 * ajustarControles reads their state, and cargarParametros restores the saved export format
	 * and file.
	 */
	public HistorialPreguntas(final Window padre) {
		super(padre, "jfd/HistorialPreguntas.jfd", "HistorialPreguntas", false, false, false);
		iniciarComponentes();
		iniciarTabla();
		setFocusTraversalPolicy(new java.awt.Component[]{cmbCentro, cmbAsignatura, cmbCurso, cmbTema, 
				cmbOperacion, cmbFormato, texFichero});
		ajustarControles();
		cargarParametros();
	}

	/**
	 * The superclass handles the shared print, view and save buttons first; only this window's own
	 * buttons are dispatched here.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Se comprueban los botones comunes (imprimir, ver y guardar)
		super.actionPerformed(e);
		if (e.getSource() == btnVerPreguntas) {
			btnVerPreguntasActionPerformed();
		}
		else if (e.getSource() == btnLimpiar) {
			btnLimpiarActionPerformed();
		}
		else if (e.getSource() == btnHistorial) {
			btnHistorialActionPerformed();
		}
	}

	/**
	 * Closing takes two steps: with results shown it only clears them and refocuses; with an empty
	 * table it saves the export settings and disposes the window.
	 */
	@Override
	public void salir() {
		if (tblPreguntas.getRowCount() == 0) {
			guardarParametros();
			dispose();
		}
		else {
			limpiarForm();
			setFoco();
		}
	}

	@Override
	public void setFoco() {
		// Si hay preguntas se selecciona la primera fila de la tabla
		if (tblPreguntas.getRowCount() != 0) {
			tblPreguntas.setSelectedRow(0);
			tblPreguntas.requestFocus();
		}
		else {
			cmbCentro.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Index -1 means no operation is chosen, which is the initial state, so a query cannot run
		// without an operation.
		btnVerPreguntas.setEnabled(cmbOperacion.getSelectedIndex() != -1);
		// Index 0 is the "all" placeholder, so clearing only makes sense once a specific centre is
		// chosen.
		btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() != 0);
		ajustarOpciones(tblPreguntas.getRowCount() != 0);
		// The status line shows the row count through a bundle message, for example "3" for three
		// rows, and is emptied when there are none.
		lblEstado.setText(tblPreguntas.getRowCount() == 0 ? null : 
			Misc.getBundle("totalPreguntas", new String[]{String.valueOf(tblPreguntas.getRowCount())}));
		// setFoco runs on every control refresh, so the focus moves to the first row or back to
		// the centre combo.
		setFoco();
	}
	
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * When no file was saved, the default path is the user folder plus the listing name, with the
	 * saved format's extension or PDF's if no format was saved.
	 */
	protected void cargarParametros() {
		final HistorialPreguntasBean bean = getBean(HistorialPreguntasBean.class);
		cmbFormato.setSelectedItem(bean.getFormato());
		if (bean.getFichero() == null) {
			texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("HistorialPreguntas.listado") + "." + 
					(bean.getFormato() == null ? EnumData.FormatoListado.PDF.getExtension() : bean.getFormato().getExtension())).toString());
		}
		else {
			texFichero.setText(bean.getFichero());
		}
	}

	protected boolean comprobar() {
		return true;
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/**
	 * No report is produced when there is no result or it is empty; otherwise the parameters are
	 * rebuilt and the list becomes the report's data source.
	 */
	protected JasperPrint generarInforme() throws JRException {
		if ((lista != null) && (!lista.isEmpty())) {
			setParametros();
			return rellenarInforme("/jasper/HistorialPreguntas.jasper", parametros, lista);
		}
		return null;
	}

	protected void guardarParametros() {
		final HistorialPreguntasBean bean = getBean(HistorialPreguntasBean.class);
		bean.setFormato(cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		// The settings are written to ficheroBean so cargarParametros can restore them the next
		// time the window opens.
		Misc.saveBean(ficheroBean, bean);
	}

	@Override
	protected void limpiarForm() {
		// Only the results and export controls are reset; the filter combos keep their selection.
		modeloPreguntas.removeAll();
		ajustarOpciones(false);
		lblEstado.setText(null);
	}
	
	protected void setParametros() {
		// The defaults are rebuilt on each call, and the logo is added only when a subject is
		// selected and its centre has an image.
		parametros = TCapMisc.getDefaultParameters();
		if (getAsignaturaItemDto() != null) {
			final Asignatura asignatura = asignaturaRepository.findById(getAsignaturaItemDto().getId()).orElse(null);
			if (asignatura.getCentro().getImagen() != null) {
				parametros.put("logo", asignatura.getCentro().getImagen().getImagenIcon().getImage());
			}
		}
		// Tells the report whether the rows are modifications or deletions.
		parametros.put("modificadas", cmbOperacion.getSelectedItem() == TipoOperacion.MODIFICACION);
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}
	
	// ********************************************************************
	// Métodos Privados
	// ********************************************************************
	
	private void ajustarOpciones(final boolean activar) {
		// The export and history controls are usable only when the table holds rows.
		btnHistorial.setEnabled(activar);
		cmbFormato.setEnabled(activar);
		texFichero.setEnabled(activar);
		btnExaminar.setEnabled(activar);
		btnVer.setEnabled(activar);
		btnImprimir.setEnabled(activar);
		btnGuardar.setEnabled(activar);
	}

	private void btnHistorialActionPerformed() {
		// Reads the hidden ID and TIPO columns of the selected row; setFoco selects row 0 whenever
		// rows exist.
		TCap.getBean("historial", HistorialPregunta.class, TCap.getInstance(), 
				modeloPreguntas.getValueAt(tblPreguntas.getSelectedRow(), ID), 
				modeloPreguntas.getValueAt(tblPreguntas.getSelectedRow(), TIPO));
		tblPreguntas.requestFocus();
	}

	private void btnLimpiarActionPerformed() {
		// Changing the centre or subject selection fires the item handler, which rebuilds the
		// combos below it.
		cmbCentro.setSelectedIndex(0);
		cmbAsignatura.setSelectedIndex(0);
		cmbTema.setSelectedIndex(0);
		// Clearing the operation brings back the state where no query can run.
		cmbOperacion.setSelectedIndex(-1);
		btnVerPreguntas.setEnabled(false);
		btnLimpiar.setEnabled(false);
		limpiarForm();
		setFoco();
	}

	/**
	 * limpiarForm runs before the worker is queued so old rows never mix with the new result;
	 * finished always ends with ajustarControles to refresh buttons, status and focus.
	 */
	private void btnVerPreguntasActionPerformed() {
		cargandoDatos(Misc.getBundle("cargandoPreguntas"));
		limpiarForm();
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".btnVerPreguntas") {
			@Override
			protected Boolean construct() throws Exception {
				// Each "all" placeholder becomes a null argument, so that filter is left out of
				// the query.
				lista = preguntaRepository.findHistorial(getCentroItemDto() == null ? null : getCentroItemDto().getId(),
						getAsignaturaItemDto() == null ? null : getAsignaturaItemDto().getId(), getCursoId(), getTemaId(),
						cmbOperacion.getSelectedItem());
				return true;
			}
			@Override
			protected void finished(final Boolean data) {
				// The table is filled only when the worker returned a result and set the list; an
				// empty list shows an information message instead.
				if (data != null) {
					if (lista != null) {
						mostrarPreguntas();
						if (tblPreguntas.getRowCount() == 0) {
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenPreguntas"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Called only when a real centre is selected, because ItemHandler checks getCentroItemDto
	 * first.
	 */
	private void cargarAsignaturas() {
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE+".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
			}
			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				if (lista != null) {
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Administrators and coordinators see every centre; other users get only the centres for their
	 * group id.
	 */
	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE+".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Si es administrador o coordinador, no filtramos los centros
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}
			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista != null) {
					// cargando stays true while items are added so ItemHandler ignores the
					// selection events these additions may fire.
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					cargando = false;
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Called only with a real subject selected; the courses found for that subject are appended
	 * after the "all" placeholder.
	 */
	private void cargarCursos() {
		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE+".cargarCursos") {
			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}
			@Override
			public void finished(final List<CursoItemDto> lista) {
				if (lista != null) {
					cargando = true;
					for (CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					cargando = false;
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Loads the full course entity and adds its topics in the order getTemasOrdenados returns,
	 * recording each title in hTemas for getTemaId.
	 */
	private void cargarTemas() {
		final AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso, Void>(CLASE+".cargarTemas") {
			@Override
			public Curso construct() {
				return cursoRepository.findById(getCursoItemDto().getId()).orElse(null);
			}
			@Override
			public void finished(final Curso curso) {
				if (curso != null) {
					cargando = true;
					curso.getTemasOrdenados().forEach(t -> {
						cmbTema.addItem(t.getTitulo());
						hTemas.put(t.getTitulo(), t);
					});
					cargando = false;
				}
			}
		};
		worker.queue(getContentPane());
	}

	private AsignaturaItemDto getAsignaturaItemDto() {
		// Index 0 is the "all" placeholder and maps to null, meaning no filter; any other index
		// holds a DTO added by a loader.
		return cmbAsignatura.getSelectedIndex() == 0 ? null : (AsignaturaItemDto) cmbAsignatura.getSelectedItem();
	}

	private CentroItemDto getCentroItemDto() {
		return cmbCentro.getSelectedIndex() == 0 ? null : (CentroItemDto) cmbCentro.getSelectedItem();
	}

	private Long getCursoId() {
		return getCursoItemDto() == null ? null : getCursoItemDto().getId();
	}

	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedIndex() == 0 ? null : (CursoItemDto) cmbCurso.getSelectedItem();
	}
	
	private Long getTemaId() {
		// The topic combo holds only titles, so the id comes from the hTemas lookup filled by
		// cargarTemas.
		return cmbTema.getSelectedIndex() == 0 ? null : hTemas.get(cmbTema.getSelectedItem()).getId();
	}

	/**
	 * Each filter combo gets an "all" placeholder at index 0 before its listener is attached; the
	 * getters treat that index as no filter, and the prototype values fix the combo widths.
	 */
	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItem(Misc.getBundle("todos"));
		cmbCentro.addItemListener(itemHandler);
		cmbCentro.setPrototypeDisplayValue("XXXXXXXXXX");
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItem(Misc.getBundle("todas"));
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItem(Misc.getBundle("todos"));
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
		getLabel("lblTema", "lblTema.text");
		cmbTema = getComboBox("cmbTema", "cmbTema.toolTipText");
		cmbTema.addItem(Misc.getBundle("todos"));
		cmbTema.addItemListener(itemHandler);
		cmbTema.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		getLabel("lblOperacion", "lblOperacion.text");
		cmbOperacion = getComboBox("cmbOperacion", "cmbOperacion.toolTipText");
		cmbOperacion.addItem(TipoOperacion.MODIFICACION);
		cmbOperacion.addItem(TipoOperacion.BORRADO);
		// The selection is cleared before the listener is added, so this reset does not enable the
		// view and clear buttons.
		cmbOperacion.setSelectedIndex(-1);
		cmbOperacion.addItemListener(itemHandler);
		tblPreguntas = getTable("tblPreguntas");
		// The key texts passed here use the same numbers as the matching cases in KeyHandler, 18
		// for view and 16 for clear.
		btnVerPreguntas = getButton("btnVerPreguntas", "btnVerPreguntas.toolTipText", "ver22", AbstractKeyHandler.getText(18));
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));
		btnHistorial = getButton("btnHistorial", "btnHistorial.toolTipText", "historialPregunta18", AbstractKeyHandler.getText(KeyEvent.VK_S));
		getPanel("pnlHistorial");
		// Se carga el tooltipText del panel de exportación
		MiscComponent.setToolTip(texFichero, Misc.getBundle("HistorialPreguntas.texFichero.toolTipText"));
		MiscComponent.setToolTip(btnVer, Misc.getBundle("HistorialPreguntas.btnVer.toolTipText", new String[]{AbstractKeyHandler.getText(18)}));
		MiscComponent.setToolTip(btnImprimir, Misc.getBundle("HistorialPreguntas.btnImprimir.toolTipText", new String[]{AbstractKeyHandler.getText(17)}));
		MiscComponent.setToolTip(btnGuardar, Misc.getBundle("HistorialPreguntas.btnGuardar.toolTipText", new String[]{AbstractKeyHandler.getText(14)}));
		// Se cargan el título, etc.
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Eleven columns whose order matches the index constants; the width array runs in parallel,
	 * and the last two widths of 0 hide the id and type columns.
	 */
	private void iniciarTabla() {
		modeloPreguntas = new AplTableModel(new ColumnConfig[]{
				new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class), new ColumnConfig(Misc.getBundle("hora"), String.class),
				new ColumnConfig(Misc.getBundle("lblUsuario.text"), String.class), new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class), new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblTema.text"), String.class), new ColumnConfig(Misc.getBundle("lblPregunta.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class), new ColumnConfig("", Long.class),
				new ColumnConfig("", TipoPregunta.class)
		});
		MiscComponent.initTable(modeloPreguntas, tblPreguntas, new HistorialPreguntasTableCellRenderer(), new int[]{25, 15, 15, 20, 30, 30, 35, 18, 75, 0, 0}, new int[0]);
	}

	@PostConstruct
	private void init() {
		cargarCentros();
		setVisible(true);
	}

	private void mostrarPreguntas() {
		// A single array sized to the column count is refilled for each DTO, and the question text
		// is turned from HTML into plain text before display.
		final Object[] datos = new Object[modeloPreguntas.getColumnCount()];
		for (PreguntaHistorialDto dto : lista) {
			datos[FECHA] = dto.getFecha();
			datos[HORA] = dto.getHora();
			datos[USUARIO] = dto.getUsuario();
			datos[CENTRO] = dto.getCodigoCentro();
			datos[ASIGNATURA] = dto.getCodigoAsignatura();
			datos[CURSO] = dto.getCodigoCurso();
			datos[TEMA] = dto.getTituloTema();
			datos[PREGUNTA] = dto.getOrden();
			datos[TEXTO] = Misc.html2text(dto.getCuestion());
			datos[ID] = dto.getId();
			datos[TIPO] = dto.getTipo();
			modeloPreguntas.addRow(datos);
		}
	}
	
	// ********************************************************************
	// Clases Privadas
	// ********************************************************************

	// Clase interna que centra las columnas de fecha y hora
	private class HistorialPreguntasTableCellRenderer extends TCapTableCellRenderer {
		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			final java.awt.Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Only the date and time columns are centred; the cast assumes the parent renderer
			// returns an InertLabel.
			if ((column == FECHA) || (column == HORA)) ((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
			return componente;
		}
	}

	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only selections made by the user count; deselection events and those fired during
			// loading are ignored.
			if ((e.getStateChange() == ItemEvent.SELECTED) && (!cargando)) {
				final Object componente = e.getSource();
				// Any filter change makes the shown results stale, so they are cleared.
				if (tblPreguntas.getRowCount() != 0) {
					limpiarForm();
				}
				if (componente == cmbCentro) {
					// Each level resets only its direct child to the placeholder; for example,
					// choosing a centre empties the subjects back to "all" and loads that centre's
					// subjects when a real centre was chosen.
					cmbAsignatura.removeAllItems();
					cmbAsignatura.addItem(Misc.getBundle("todas"));
					btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() != 0);
					if (getCentroItemDto() != null) {
						cargarAsignaturas();
					}
				}
				else if (componente == cmbAsignatura) {
					cmbCurso.removeAllItems();
					cmbCurso.addItem(Misc.getBundle("todos"));
					if (getAsignaturaItemDto() != null) {
						cargarCursos();
					}
				}
				else if (componente == cmbCurso) {
					cmbTema.removeAllItems();
					cmbTema.addItem(Misc.getBundle("todos"));
					// The title map is cleared along with the topic combo so getTemaId cannot find
					// topics from the previous course.
					hTemas.clear();
					if (getCursoItemDto() != null) {
						cargarTemas();
					}
				}
				else if (componente == cmbOperacion){
					// Choosing any operation is enough to allow a query.
					btnVerPreguntas.setEnabled(true);
					btnLimpiar.setEnabled(true);
				}
			}
		}
	}

	// Esta clase redefine la clase con las teclas comunes, aquí encontramos las que tienen que activar otros componentes de esta clase
	private class KeyHandler extends ReportKeyHandler {
		private KeyHandler() {
			super(HistorialPreguntas.this);
		}
		@Override
		public void keyPressed(final KeyEvent e) {
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
			final java.awt.Component componente = e.getComponent();
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				// The focus shortcuts act only when the key is pressed in the table.
				case 43: // foco en el formato
					if (componente == tblPreguntas) {
						cmbFormato.requestFocus();
					}
					break;
				case 44: // foco en la operación
					if (componente == tblPreguntas) {
						cmbOperacion.requestFocus();
					}
					break;
				case 16: // limpiar
					btnLimpiar.doClick();
					break;
				case 18: // ver
					// The same key runs the query while the table is empty and previews the report
					// once rows are shown.
					if (tblPreguntas.getRowCount() == 0) {
						btnVerPreguntas.doClick();
					}
					else {
						btnVer.doClick();
					}
					break;
				case 42:
				case 83: // historial
					btnHistorial.doClick();
					break;
				default:
					return;
			}
			e.consume();
		}
	}
}
