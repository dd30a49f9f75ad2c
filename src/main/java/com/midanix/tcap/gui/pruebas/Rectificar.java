/*
 * Lets the user pick a centre, subject, course and exam, edit which answers of each question count
 * as correct or whether a question is annulled, and then save those changes and recalculate the
 * exam's marks. Each combo box is filled by a background worker whose finished callback fills the
 * next combo in the chain, ending in cargarPreguntas, which builds the table. The flag cargando is
 * raised while code fills combos or rows, so ItemHandler does not start a second load and the
 * table listener does not count the filling as an edit. The respuestas list runs parallel to the
 * table rows and holds the answer entities behind each tick column. Rectifying copies the edited
 * rows back into the entities, saves the questions that changed and calls
 * examenRepository.rectificar, reporting progress in the progress bar.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.base.tool.ProcessAdapter;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.entity.RespuestaEnExamen;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.Configuracion;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.beans.RectificarBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.CriteriosCorreccion;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Rectifica la plantilla de respuestas de un examen: cambia las respuestas correctas, anula
 * preguntas o cambia los criterios de corrección, y vuelve a calcular las notas ya corregidas.
 * Las preguntas se muestran en el orden del modelo 1.
 */
@Component
@Scope("prototype")
public class Rectificar extends AbstractAplDialog {
	private static final long serialVersionUID = -4478906151732219513L;

	/** Respuestas como máximo de una pregunta; son las que leen las plantillas de corrección. */
	private static final int MAX_RESPUESTAS = 5;

	/**
	 * Column indexes of the question table: number, text, annulled flag, then one column per
	 * answer starting at RESPUESTA. DTO is the hidden last column holding the PreguntaEnExamen, so
	 * with five answers DTO is 8 and the table has 9 columns.
	 */
	private static final int NUMERO = 0;
	private static final int PREGUNTA = 1;
	private static final int ANULADA = 2;
	private static final int RESPUESTA = 3;
	private static final int DTO = RESPUESTA + MAX_RESPUESTAS;

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private ExamenRepository examenRepository;

	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<ExamenDto> cmbExamen;
	private AplTable tblPreguntas;
	private AplLabel lblCriterios;
	private JButton btnCriterios;
	private JButton btnRefrescar;
	private JButton btnRectificar;

	private final ItemHandler itemHandler = new ItemHandler();

	private AplTableModel modeloPreguntas;

	/** Examen cargado, con sus criterios de corrección y sus modelos. */
	private Examen examen;

	/** Respuestas de cada fila en el orden del modelo 1. */
	private final List<RespuestaEnExamen[]> respuestas = new ArrayList<>();

	/**
	 * cargando is true only while code fills a combo or the table. seleccionarUltimo makes the
	 * first pass of the chain select the last item of each combo, and is cleared once the first
	 * exam list arrives. modificado is set by table edits or by opening the criteria, and is
	 * cleared by limpiarPreguntas.
	 */
	private boolean cargando = false;
	private boolean seleccionarUltimo = true;
	private boolean modificado = false;
	private final boolean modal;

	public Rectificar(final Window padre) {
		super(padre, "jfd/Rectificar.jfd", "Rectificar");
		// On screens 768 pixels high or less TCap shows this form as its own window.
		modal = Toolkit.getDefaultToolkit().getScreenSize().height <= 768;
		// The components must exist before iniciarTabla uses tblPreguntas. Loading starts later in
		// init, because the constructor runs before Spring injects the repositories.
		iniciarComponentes();
		iniciarTabla();
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, cmbExamen, tblPreguntas });
		cargarParametros();
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own shared actions first; only this form's buttons are
		// dispatched below.
		super.actionPerformed(e);
		if (e.getSource() == btnCriterios) {
			btnCriteriosActionPerformed();
		} else if (e.getSource() == btnRefrescar) {
			cargarPreguntas();
		} else if (e.getSource() == btnRectificar) {
			btnRectificarActionPerformed();
		}
	}

	@Override
	public void salir() {
		stopEditing();
		// stopEditing runs first so that a cell still being edited is committed and counts towards
		// modificado; answering no keeps the dialog open.
		if (modificado && AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Rectificar.msg.salir"), Misc.getBundle("msg.salir"),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) != JOptionPane.YES_OPTION) {
			setFoco();
			return;
		}
		guardarParametros();
		dispose();
		// After the dialog is disposed, the main window shows its logo panel again.
		TCap.getInstance().panelLogo();
	}

	@Override
	public void setFoco() {
		if (tblPreguntas.getRowCount() == 0) {
			cmbCentro.requestFocus();
		} else {
			if (tblPreguntas.getSelectedRow() == -1) {
				tblPreguntas.setSelectedRow(0);
			}
			tblPreguntas.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		ajustarBotones();
		// The status line shows the row count only when the table has rows.
		lblEstado.setText(tblPreguntas.getRowCount() == 0 ? null : Misc.getBundle("totalPreguntas", String.valueOf(tblPreguntas.getRowCount())));
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void ajustarBotones() {
		// All three buttons need a loaded exam with at least one question row.
		final boolean preguntas = examen != null && tblPreguntas.getRowCount() != 0;
		btnCriterios.setEnabled(preguntas);
		btnRefrescar.setEnabled(preguntas);
		btnRectificar.setEnabled(preguntas);
	}

	private void btnCriteriosActionPerformed() {
		// The criteria dialog receives the exam's Formula, and the label is then rebuilt from
		// examen.getFormula().
		TCap.getBean("criteriosCorreccion", CriteriosCorreccion.class, TCap.getInstance(), examen.getFormula()).setVisible(true);
		// The formula cannot be compared with the saved one, so opening the criteria counts as a change.
		modificado = true;
		lblCriterios.setText(TCapMisc.getFormulaText(examen.getFormula()));
		btnRectificar.requestFocus();
	}

	/**
	 * Guarda la plantilla y los criterios, y vuelve a calcular las notas de todos los alumnos
	 * corregidos con el examen.
	 */
	private void btnRectificarActionPerformed() {
		// Every question that is not annulled must have at least one answer ticked. The first row
		// that fails is reported with its 1-based number, so row index 4 is shown as question 5,
		// and it is selected for the user to fix.
		stopEditing();
		for (int i = 0; i < modeloPreguntas.getRowCount(); i++) {
			if (!isAnulada(i) && !isCorrecta(i)) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Rectificar.msg.sinCorrecta", String.valueOf(i + 1)),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				tblPreguntas.setSelectedRow(i);
				tblPreguntas.scrollToSelection();
				tblPreguntas.requestFocus();
				return;
			}
		}
		if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Rectificar.msg.rectificar", getExamenDto().toString()),
				Misc.getBundle("Rectificar.title"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO,
				JOptionPane.NO_OPTION) != JOptionPane.YES_OPTION) {
			setFoco();
			return;
		}

		// cargandoDatos shows the progress text while the worker runs.
		cargandoDatos(Misc.getBundle("Rectificar.rectificando"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnRectificar") {
			// The exam is captured when the worker is built, so a reload that sets examen to null
			// cannot change what is rectified.
			final Examen examenRectificar = examen;
			final List<PreguntaEnExamen> preguntas = new ArrayList<>();

			{
				// The table is read here, on the event thread, and copied into the entities.
				for (int i = 0; i < modeloPreguntas.getRowCount(); i++) {
					// copiarFila writes the row into its entities, and only the questions it
					// reports as changed are saved.
					if (copiarFila(i)) {
						preguntas.add(getPreguntaEnExamen(i));
					}
				}
			}

			@Override
			protected Boolean construct() throws Exception {
				// Each changed question is saved before the exam is rectified.
				for (PreguntaEnExamen pregunta : preguntas) {
					preguntaEnExamenRepository.update(pregunta);
				}
				// The callback runs on the worker's thread, so the progress text is set through
				// invokeLater. A null or empty DNI shows the generic text; any other DNI shows the
				// per-student text.
				examenRepository.rectificar(new ProcessAdapter<String>() {
					@Override
					public void notifyChunck(final String dni) {
						SwingUtilities.invokeLater(() -> pgbCarga.setString(dni == null || dni.isEmpty() ? Misc.getBundle("Rectificar.rectificando")
								: Misc.getBundle("Rectificar.rectificandoAlumno", dni)));
					}
				}, examenRectificar);
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				// Controls and cursor are restored before any message, and the success message
				// appears only when a result arrived.
				ajustarControles();
				if (data != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Rectificar.msg.rectificado"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
				}
				// The saved state is read again, so the table shows what the database holds.
				cargarPreguntas();
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarAsignaturas() {
		// The subject combo is emptied at once; it is refilled when the worker finishes.
		cmbAsignatura.removeAllItems();

		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				// An empty or null list clears the dependent combos and the table through
				// mensajeAsignaturas.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					// Without cargando, each addItem or selection would fire ItemHandler and start
					// a separate course load; cargarCursos is called once, explicitly, after
					// filling.
					cargando = true;
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					// On the first pass the last subject is chosen; later passes take the first.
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

	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Admin or coordinator users pass null, and other users pass their group id.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					// The centre combo always selects its last item, whatever seleccionarUltimo
					// holds.
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					cargarAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		cmbCurso.removeAllItems();

		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {
			@Override
			protected List<CursoItemDto> construct() throws Exception {
				return cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId());
			}

			@Override
			protected void finished(final List<CursoItemDto> lista) {
				// A null list stops the chain here, leaving the exam combo and the table as they
				// were.
				if (lista != null) {
					cargando = true;
					for (CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// A popup that is open while items arrive is closed and reopened, so that it
					// shows the new item list.
					if (cmbCurso.isPopupVisible()) {
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbCurso);
					} else if (cmbCurso.getItemCount() != 0) {
						cmbCurso.setSelectedIndex(0);
					}
					cargando = false;
					cargarExamenes();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Se rectifican los exámenes nuevos y los corregidos; los cerrados ya han sumado sus resultados a
	 * las estadísticas de las preguntas.
	 */
	private void cargarExamenes() {
		cmbExamen.removeAllItems();
		// The previous exam's rows and edits are dropped before the new list is requested.
		limpiarPreguntas();

		if (getCursoItemDto() == null) {
			return;
		}

		final AbstractAplSwingWorker<List<ExamenDto>, Void> worker = new AbstractAplSwingWorker<List<ExamenDto>, Void>(CLASE + ".cargarExamenes") {
			@Override
			public List<ExamenDto> construct() {
				// Only exams in state NUEVO or CORREGIDO are listed.
				return examenRepository.findExamenes(cmbAsignatura.getSelectedItem().getId(), getCursoItemDto().getId(),
						EstadoExamen.NUEVO, EstadoExamen.CORREGIDO);
			}

			@Override
			public void finished(final List<ExamenDto> lista) {
				if (lista != null) {
					cargando = true;
					for (ExamenDto dto : lista) {
						cmbExamen.addItem(dto);
					}
					// When there are no exams, cargando is reset before returning and the table
					// stays empty.
					if (cmbExamen.getItemCount() == 0) {
						cargando = false;
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbExamen);
						// After the first exam list, later changes of centre, subject or course
						// select the first item of each combo instead of the last.
						seleccionarUltimo = false;
					} else {
						cmbExamen.setSelectedIndex(0);
					}
					cargando = false;
					cargarPreguntas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarParametros() {
		// The ids saved by guardarParametros on exit are put on each combo under the client
		// property seleccionarId.
		final RectificarBean bean = getBean(RectificarBean.class);
		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
		cmbExamen.putClientProperty("seleccionarId", bean.getIdExamen());
	}

	/**
	 * Carga el examen con sus criterios y sus preguntas, ordenadas como en el modelo 1.
	 */
	private void cargarPreguntas() {
		limpiarPreguntas();

		if (getExamenDto() == null) {
			return;
		}

		cargandoDatos(Misc.getBundle("cargandoPreguntas"));
		final AbstractAplSwingWorker<List<PreguntaEnExamen>, Void> worker = new AbstractAplSwingWorker<List<PreguntaEnExamen>, Void>(CLASE + ".cargarPreguntas") {
			// The exam id is read on the event thread, when the worker is created.
			final Long idExamen = getExamenDto().getId();
			Examen aux;

			@Override
			protected List<PreguntaEnExamen> construct() throws Exception {
				// A missing exam gives null, and finished then leaves the table empty.
				aux = examenRepository.findById(idExamen).orElse(null);
				return preguntaEnExamenRepository.findByExamenId(idExamen);
			}

			@Override
			protected void finished(final List<PreguntaEnExamen> lista) {
				// The table is filled only when both the questions and the exam were read.
				if (lista != null && aux != null) {
					examen = aux;
					// An exam without criteria is marked with the standard formula.
					if (examen.getFormula() == null) {
						final Formula formula = new Formula();
						// The new formula counts every question read, so an exam with 40 questions
						// gets totalPreguntas 40.
						formula.setTotalPreguntas(lista.size());
						examen.addFormula(formula);
					}
					lblCriterios.setText(TCapMisc.getFormulaText(examen.getFormula()));
					// A copy is passed because mostrarPreguntas may sort the list it receives.
					mostrarPreguntas(new ArrayList<>(lista));
				}
				// Runs whether or not the exam loaded, so the buttons and status line match the
				// table.
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Pasa una fila de la tabla a su pregunta. Anular una pregunta anula también todas sus
	 * respuestas, como hace la corrección con las preguntas anuladas.
	 *
	 * @return {@code true} si la pregunta ha cambiado
	 */
	private boolean copiarFila(final int fila) {
		final PreguntaEnExamen pregunta = getPreguntaEnExamen(fila);
		final boolean anulada = isAnulada(fila);
		boolean cambio = false;

		// Changing the annulled flag sets the invalid flag of every answer of that question to the
		// same value.
		if (pregunta.isInvalida() != anulada) {
			pregunta.setInvalida(anulada);
			for (RespuestaEnExamen respuesta : pregunta.getRespuestas()) {
				respuesta.setInvalida(anulada);
			}
			cambio = true;
		}
		// The array slots line up with the answer columns; null slots are answers that do not
		// exist and are skipped.
		final RespuestaEnExamen[] aux = respuestas.get(fila);
		for (int j = 0; j < aux.length; j++) {
			if (aux[j] != null) {
				// An empty cell reads as false.
				final boolean correcta = Boolean.TRUE.equals(modeloPreguntas.getValueAt(fila, RESPUESTA + j));
				if (aux[j].isCorrecta() != correcta) {
					aux[j].setCorrecta(correcta);
					cambio = true;
				}
			}
		}
		// True when either the annulled flag or any correct flag changed.
		return cambio;
	}

	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedItem();
	}

	private ExamenDto getExamenDto() {
		return cmbExamen.getSelectedItem();
	}

	private PreguntaEnExamen getPreguntaEnExamen(final int fila) {
		return (PreguntaEnExamen) modeloPreguntas.getValueAt(fila, DTO);
	}

	private void guardarParametros() {
		final RectificarBean bean = new RectificarBean();
		// A combo with nothing selected saves a null id.
		bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem().getId());
		bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : getCursoItemDto().getId());
		bean.setIdExamen(cmbExamen.getSelectedIndex() == -1 ? null : getExamenDto().getId());
		Misc.saveBean(ficheroBean, bean);
	}

	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// Each prototype gives the combo a fixed width, taken from the length of its text, instead
		// of the width of the longest item.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

		getLabel("lblExamen", "lblExamen.text");
		cmbExamen = getComboBox("cmbExamen", "cmbExamen.toolTipText");
		cmbExamen.addItemListener(itemHandler);

		getPanel("pnlPreguntas");
		tblPreguntas = getTable("tblPreguntas");

		getPanel("pnlCriterios", "pnlCriterios.title");
		lblCriterios = getLabel("lblCriterios", "");
		btnCriterios = getButton("btnCriterios", "btnEditarCriterios.toolTipText", "criterio18", AbstractKeyHandler.getText(AbstractKeyHandler.EDITAR_CRITERIOS));

		btnRefrescar = getButton("btnRefrescar", null, "refrescar22", AbstractKeyHandler.getText(13));
		btnRectificar = getButton("btnRectificar", null, "corregir22", AbstractKeyHandler.getText(KeyEvent.VK_V));

		// Only the standalone window gets its own title and size.
		if (modal) {
			setTitle(getTitulo());
			MiscComponent.setWindowSize(this, 6);
		}
	}

	private void iniciarTabla() {
		// One ColumnConfig per column, hidden DTO column included.
		final ColumnConfig[] columnas = new ColumnConfig[DTO + 1];
		columnas[NUMERO] = new ColumnConfig(Misc.getBundle("Rectificar.numero"), Integer.class);
		columnas[PREGUNTA] = new ColumnConfig(Misc.getBundle("lblPregunta.text"), String.class);
		columnas[ANULADA] = new ColumnConfig(Misc.getBundle("Rectificar.anulada"), Boolean.class, true);
		for (int j = 0; j < MAX_RESPUESTAS; j++) {
			// The answers are lettered as on the answer sheet: A for the first one.
			columnas[RESPUESTA + j] = new ColumnConfig(String.valueOf((char) ('A' + j)), Boolean.class, true);
		}
		columnas[DTO] = new ColumnConfig("", PreguntaEnExamen.class);
		modeloPreguntas = new PreguntasTableModel(columnas);
		MiscComponent.initTable(modeloPreguntas, tblPreguntas, new TCapTableCellRenderer(), getAnchos(MAX_RESPUESTAS), PREGUNTA);
		modeloPreguntas.addTableModelListener(e -> {
			// Only updates to the annulled or answer columns made outside loading count as edits;
			// the hidden DTO column is excluded.
			if (e.getType() == TableModelEvent.UPDATE && e.getColumn() >= ANULADA && e.getColumn() < DTO && !cargando) {
				modificado = true;
			}
		});
	}

	/**
	 * Anchos de las columnas; las respuestas que no tiene ninguna pregunta del examen se ocultan.
	 */
	private int[] getAnchos(final int numeroRespuestas) {
		final int[] anchos = new int[DTO + 1];
		anchos[NUMERO] = 4;
		anchos[PREGUNTA] = 60;
		anchos[ANULADA] = 6;
		for (int j = 0; j < MAX_RESPUESTAS; j++) {
			// With numeroRespuestas 4, columns A to D get width 3 and column E gets width 0.
			anchos[RESPUESTA + j] = j < numeroRespuestas ? 3 : 0;
		}
		anchos[DTO] = 0;
		return anchos;
	}

	@PostConstruct
	private void init() {
		// Runs after injection, so the repositories are available when the first worker starts.
		cargarCentros();
	}

	private boolean isAnulada(final int fila) {
		return Boolean.TRUE.equals(modeloPreguntas.getValueAt(fila, ANULADA));
	}

	private boolean isCorrecta(final int fila) {
		// True as soon as any answer column holds TRUE; null cells count as unticked.
		for (int j = 0; j < MAX_RESPUESTAS; j++) {
			if (Boolean.TRUE.equals(modeloPreguntas.getValueAt(fila, RESPUESTA + j))) {
				return true;
			}
		}
		return false;
	}

	private void limpiarPreguntas() {
		examen = null;
		modificado = false;
		respuestas.clear();
		// respuestas is cleared together with the rows so that its indexes stay aligned with the
		// table.
		modeloPreguntas.removeAll();
		lblCriterios.setText(null);
		lblEstado.setText(null);
		ajustarBotones();
	}

	private void mensajeAsignaturas() {
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		cmbExamen.removeAllItems();
		limpiarPreguntas();
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Una fila por pregunta en el orden del modelo 1, con sus respuestas en el orden de ese modelo.
	 * Sin modelo 1 se usa el orden de las preguntas en la base de datos.
	 */
	private void mostrarPreguntas(final List<PreguntaEnExamen> lista) {
		final Map<Long, PreguntaEnExamen> hPreguntas = new HashMap<>();
		// Questions are indexed by id so the model 1 configuration can look them up.
		lista.forEach(p -> hPreguntas.put(p.getId(), p));

		Configuracion configuracion = null;
		// If several models have code 1, the last one in the list is used.
		for (ModeloExamen modelo : examen.getModelos()) {
			if (modelo.getCodigo() == 1) {
				configuracion = modelo.getConfiguracion();
			}
		}

		final List<PreguntaEnExamen> preguntas = new ArrayList<>();
		final List<Long[]> orden = new ArrayList<>();
		if (configuracion == null) {
			// Without a configuration, questions are sorted by ascending id, and each keeps the
			// answer order given by getRespuestasOrdenadas.
			lista.sort((p1, p2) -> p1.getId().compareTo(p2.getId()));
			for (PreguntaEnExamen p : lista) {
				preguntas.add(p);
				orden.add(p.getRespuestasOrdenadas().stream().map(RespuestaEnExamen::getId).toArray(Long[]::new));
			}
		} else {
			// The configuration lists question ids in model 1 order; ids not found among the
			// loaded questions are skipped. getRespuestas(i) gives the answer ids for position i.
			for (int i = 0; i < configuracion.getPreguntas().length; i++) {
				final PreguntaEnExamen p = hPreguntas.get(configuracion.getPreguntas()[i]);
				if (p != null) {
					preguntas.add(p);
					orden.add(configuracion.getRespuestas(i));
				}
			}
		}

		// Rows are added with cargando set, so filling the table does not mark the exam as
		// modified.
		cargando = true;
		int maximo = 0;
		final Object[] datos = new Object[modeloPreguntas.getColumnCount()];
		for (int i = 0; i < preguntas.size(); i++) {
			final PreguntaEnExamen p = preguntas.get(i);
			final Map<Long, RespuestaEnExamen> hRespuestas = new HashMap<>();
			p.getRespuestas().forEach(r -> hRespuestas.put(r.getId(), r));
			final RespuestaEnExamen[] aux = new RespuestaEnExamen[MAX_RESPUESTAS];
			final Long[] ids = orden.get(i);
			// Answers beyond MAX_RESPUESTAS are dropped, and an id with no matching answer leaves
			// a null slot.
			for (int j = 0; j < ids.length && j < MAX_RESPUESTAS; j++) {
				aux[j] = hRespuestas.get(ids[j]);
			}
			// maximo is the widest answer count, capped at MAX_RESPUESTAS; questions with 3 and 4
			// answers give 4, so column E is hidden.
			maximo = Math.max(maximo, Math.min(ids.length, MAX_RESPUESTAS));

			datos[NUMERO] = i + 1;
			// The question text is stored as HTML and shown as trimmed plain text.
			datos[PREGUNTA] = p.getCuestion() == null ? null : Misc.html2text(p.getCuestion()).trim();
			datos[ANULADA] = p.isInvalida();
			for (int j = 0; j < MAX_RESPUESTAS; j++) {
				// An answer that does not exist has no value and cannot be ticked.
				datos[RESPUESTA + j] = aux[j] == null ? null : aux[j].isCorrecta();
			}
			datos[DTO] = p;
			// The answer array is added in the same order as the row, keeping row i and
			// respuestas.get(i) together.
			respuestas.add(aux);
			modeloPreguntas.addRow(datos);
		}
		cargando = false;
		MiscComponent.setColumnsPreferredWidth(tblPreguntas, getAnchos(maximo), PREGUNTA);
	}

	private void stopEditing() {
		// stopCellEditing commits the editor's value into the model before it is read.
		if (tblPreguntas.isEditing()) {
			tblPreguntas.getCellEditor().stopCellEditing();
		}
	}

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Deselection events are ignored, so each change of selection triggers one load.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				// Changing the exam drops the edits of the previous one.
				if (e.getSource() == cmbCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == cmbAsignatura) {
					cargarCursos();
				} else if (e.getSource() == cmbCurso) {
					cargarExamenes();
				} else if (e.getSource() == cmbExamen) {
					cargarPreguntas();
				}
			}
		}
	}

	private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {

		private KeyHandler() {
			super(Rectificar.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// The main window's key handler sees the key first, then the dialog's own.
			TCap.getInstance().fireKeyHandler(e);

			super.keyPressed(e);
			// Each matched action clicks its button and consumes the event; any other action
			// returns without consuming it.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 13:
					btnRefrescar.doClick();
					break;

				case AbstractKeyHandler.EDITAR_CRITERIOS:
					btnCriterios.doClick();
					break;

				case KeyEvent.VK_V:
					btnRectificar.doClick();
					break;

				default:
					return;
			}
			e.consume();
		}
	}

	/**
	 * Se editan la anulación de cada pregunta y sus respuestas correctas; las respuestas que no
	 * existen no se pueden marcar.
	 */
	private class PreguntasTableModel extends AplTableModel {
		private static final long serialVersionUID = 6930432187415120961L;

		public PreguntasTableModel(final ColumnConfig... config) {
			super(config);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// The annulled column is always editable, while an answer cell is editable only when
			// it holds a value, that is, when the answer exists.
			return column == ANULADA || column >= RESPUESTA && column < DTO && getValueAt(row, column) != null;
		}
	}
}
