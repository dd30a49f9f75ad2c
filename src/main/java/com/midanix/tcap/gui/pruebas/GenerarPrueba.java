/*
 * Runs a Swing dialog that builds an exam from a question bank. The user picks a centro, then an
 * asignatura, then a curso, each list loaded by a background worker once the one above it is
 * chosen. Choosing the question type loads the topics table, and the marked topics drive a
 * configuration table of Rango rows, by chapter or by difficulty. Questions are gathered into
 * hPreguntas at random, by hand through DatosGenerarPrueba, or copied from earlier exams.
 * Generating validates the form and calls the repository to create the Examen, then saves the
 * settings and opens ConsultarPrueba.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.base.annotation.AnnotationsUtil;
import com.midanix.base.exception.ProcessException;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.HojaRespuestas;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoParametro;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.CriteriosCorreccionBean;
import com.midanix.tcap.gui.beans.GenerarPruebaBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ConsultarPrueba;
import com.midanix.tcap.gui.tools.CopiarPreguntas;
import com.midanix.tcap.gui.tools.CriteriosCorreccion;
import com.midanix.tcap.gui.tools.DatosGenerarPrueba;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.validation.ConstraintViolation;
import javax.validation.constraints.Max;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new dialog on each lookup, so the per-dialog state below
 * (hPreguntas, totalPreguntas, configuracion, flags) is never shared between two openings.
 */
@Component
@Scope("prototype")
public class GenerarPrueba extends AbstractAplDialog {

	private static final long serialVersionUID = 7775713475293742648L;

	/**
	 * Upper bound of the 2..N answer-count checks, the value getRespuestasMaximas falls back to
	 * when texRespuestas is empty, and the value comprobarRespuestas writes back when the answer
	 * sheet cannot hold the requested questions.
	 */
	public static final int RESPUESTAS_MAXIMAS = 5;

	// Columnas de la tabla de temas
	private static final int MARCAR = 0;
	/**
	 * Indices into modeloTemas; they must match the ColumnConfig order in iniciarTablaTemas, where
	 * ENTIDAD holds the Tema itself in a column of width 0.
	 */
	private static final int CAPITULO = 1;
	private static final int TITULO = 2;
	private static final int TOTAL_PREGUNTAS = 3;
	private static final int ENTIDAD = 4;

	// Columnas de la tabla de configuracion
	private static final int DESDE = 0;
	/**
	 * Indices into modeloConfiguracion, matching iniciarTablaConfiguracion. DESDE and HASTA hold
	 * 1-based chapter or difficulty values; getDesde and getHasta subtract one before the values
	 * go into a Rango.
	 */
	private static final int HASTA = 1;
	private static final int PREGUNTAS = 2;
	private static final int BARAJAR_PREGUNTAS = 3;
	private static final int BARAJAR_RESPUESTAS = 4;
	private static final int PORCENTAJE = 5;

	private static final int MAX_DIFICULTAD = (int) AnnotationsUtil.getInstance().getAnnotation(Max.class, Pregunta.class,
			"dificultad").value() + 1;

	/**
	 * Field injection fills these only after the constructor has returned, so the constructor
	 * never touches them; loading starts in init() and inside the workers.
	 */
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private ExamenRepository examenRepository;
	@Autowired
	private ExamenDesarrolloRepository examenDesarrolloRepository;

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<TipoPregunta> cmbTipo;
	private AplDateField texFecha;
	private AplDateField texFechaOmitir;
	private AplLabel lblModelos;
	private AplLabel lblRespuestas;
	private AplLabel lblCriterios;
	private AplLabel lblTotalPreguntas;
	private AplLabel lblConfiguracion;
	private AplLabel lblPreguntasSeleccionadas;
	private AplLabel lblPreguntasNoSeleccionadas;
	private AplTable tblTemas;
	private AplTable tblConfiguracion;
	private AplTextField texPrueba;
	private AplTextField texModelos;
	private AplTextField texPreguntas;
	private AplTextField texRespuestas;
	private JButton btnHistorial;
	private JButton btnMarcar;
	private JButton btnDesmarcar;
	private JButton btnLimpiar;
	private JButton btnEditarCriterios;
	private JButton btnPreguntasAleatorias;
	private JButton btnSeleccionarPreguntas;
	private JButton btnVerPreguntas;
	private JButton btnCopiarPreguntas;
	private JButton btnGenerarPrueba;
	private JCheckBox chkOmitir;
	private JCheckBox chkBarajarTemas;
	private JRadioButton radTemas;
	private JRadioButton radDificultad;

	/**
	 * Shared by the DESDE and HASTA columns; cargarConfiguracion swaps its model between the
	 * chapters of the marked topics and the difficulty list, and btnLimpiarActionPerformed reads
	 * the same model to reset each row.
	 */
	private CellEditorAplComboBox configuracionCellEditor;

	/**
	 * Created as field initializers so they exist before the constructor body attaches them;
	 * configuracionKeyHandler is also used by the CellEditorAplComboBox constructor.
	 */
	private final CheckBoxItemHandler checkBoxItemHandler = new CheckBoxItemHandler();
	private final ConfiguracionItemHandler configuracionItemHandler = new ConfiguracionItemHandler();
	private final ConfiguracionKeyHandler configuracionKeyHandler = new ConfiguracionKeyHandler();
	private final ItemHandler itemHandler = new ItemHandler();
	private final OmitirItemHandler omitirItemHandler = new OmitirItemHandler();
	private final BarajarItemHandler barajarItemHandler = new BarajarItemHandler();

	/**
	 * Correction criteria loaded in init from the saved CriteriosCorreccionBean, handed to the
	 * CriteriosCorreccion dialog, passed to generarExamen and written back by guardarFormula after
	 * a successful generation.
	 */
	private Formula formula;
	/**
	 * Saved dialog settings read in cargarParametros; guardarParametros writes a new bean instead
	 * of this one.
	 */
	private GenerarPruebaBean bean;

	/**
	 * Selected questions keyed by question id, so one question can be held only once. The random
	 * worker clears and refills it in its construct step, while CopiarPreguntas and
	 * DatosGenerarPrueba receive this same map; its size drives the state of the view, random and
	 * generate buttons.
	 */
	private final Map<Long, PreguntaFindValue> hPreguntas = new Hashtable<>();

	private AplTableModel modeloTemas;
	private AplTableModel modeloConfiguracion;

	// Numero Real de preguntas a seleccionar
	private int totalPreguntas = 0;
	/**
	 * True when configuration rows are chapters, false for difficulties. It is loaded from the
	 * bean and changed by ConfiguracionItemHandler, and the repository selection calls receive its
	 * negation.
	 */
	private boolean isConfiguracionTemas;
	/**
	 * Set after a successful copy. It makes comprobarExamen skip the repository configuration
	 * check and lets crearExamen fall back to a default range; limpiarForm clears it.
	 */
	private boolean copiar;
	private Curso curso;
	/**
	 * Ranges from the saved bean or from setConfiguracion. cargarConfiguracion reuses them to
	 * prefill rows when they still fit, and they are set to null after each generation.
	 */
	private List<Rango> configuracion;

	/**
	 * Raised while centro and asignatura items are added in code, so ItemHandler ignores the
	 * selection events this can fire and does not start a second cascade; the loader then calls
	 * the next step itself.
	 */
	private boolean cargando = false;
	/**
	 * Makes the first asignatura and curso load select the last item through
	 * TCapMisc.selectLastItem; cargarCursos clears it, so later reloads select index 0.
	 */
	private boolean seleccionarUltimo = true;
	/**
	 * One-shot flag: ConfiguracionKeyHandler clears it for action 45 on a shuffle column so
	 * CheckBoxItemHandler skips one editingStopped, and CheckBoxItemHandler sets it back right
	 * after.
	 */
	private boolean pararEdicion = true;

	/**
	 * The super call loads the form description, so the components can be looked up. Tables are
	 * built after the components and before ajustarControles, which reads their row counts, and
	 * cargarParametros then fills the fields from the saved bean. The focus order uses the inner
	 * text fields of the date fields.
	 */
	public GenerarPrueba(Window padre) {
		super(padre, "jfd/GenerarPrueba.jfd", "GenerarPrueba");

		iniciarComponentes();
		iniciarTablaTemas();
		iniciarTablaConfiguracion();
		ajustarControles();
		cargarParametros();

		// Orden del foco
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, cmbTipo, texPrueba,
				texFecha.getTextField(), texModelos, texPreguntas, texRespuestas, chkOmitir, texFechaOmitir.getTextField(),
				chkBarajarTemas, radTemas });
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The superclass handles its own buttons first; the rest is routed by source, with Marcar
		// and Desmarcar sharing marcarTemas through its flag.
		super.actionPerformed(e);

		if (e.getSource() == btnHistorial) {
			btnHistorialActionPerformed();
		} else if (e.getSource() == btnMarcar || e.getSource() == btnDesmarcar) {
			marcarTemas(e.getSource() == btnMarcar);
		} else if (e.getSource() == btnLimpiar) {
			btnLimpiarActionPerformed();
		} else if (e.getSource() == btnEditarCriterios) {
			btnEditarCriteriosActionPerformed();
		} else if (e.getSource() == btnPreguntasAleatorias) {
			btnPreguntasAleatoriasActionPerformed();
		} else if (e.getSource() == btnSeleccionarPreguntas) {
			btnSeleccionarPreguntasActionPerformed();
		} else if (e.getSource() == btnVerPreguntas) {
			btnVerPreguntasActionPerformed();
		} else if (e.getSource() == btnCopiarPreguntas) {
			btnCopiarPreguntasActionPerformed();
		} else if (e.getSource() == btnGenerarPrueba) {
			btnGenerarPruebaActionPerformed();
		}
	}

	@Override
	public void salir() {
		// Besides disposing the dialog, the main window is told to show its logo panel again.
		dispose();
		TCap.getInstance().panelLogo();
	}

	@Override
	public void setFoco() {
		cmbCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		// Recomputes every control state from the current tables, the question count and
		// hPreguntas; it runs at start, after each combo change and after generation or selection.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();

		// Estados
		controles.activar();
		btnHistorial.setEnabled(tblTemas.getRowCount() != 0);
		btnMarcar.setEnabled(tblTemas.getRowCount() != 0);
		btnDesmarcar.setEnabled(tblTemas.getRowCount() != 0);
		btnLimpiar.setEnabled(tblTemas.getRowCount() != 0);
		btnEditarCriterios.setEnabled(getAsignaturaItemDto() != null);
		// Random selection needs topics and a non-zero question count, and is offered only when
		// nothing is held yet or the held count differs from totalPreguntas; with totalPreguntas
		// 20 and 20 questions held the button is disabled.
		btnPreguntasAleatorias.setEnabled(tblTemas.getRowCount() != 0 && texPreguntas.getNumber(true).intValue() != 0
				&& (hPreguntas.size() == 0 || totalPreguntas != hPreguntas.size()));
		btnSeleccionarPreguntas.setEnabled(tblTemas.getRowCount() != 0 && texPreguntas.getNumber(true).intValue() != 0);
		btnVerPreguntas.setEnabled(!hPreguntas.isEmpty());
		btnCopiarPreguntas.setEnabled(getAsignaturaItemDto() != null);
		btnGenerarPrueba.setEnabled(!hPreguntas.isEmpty());

		// Fuerza el ajuste correcto de los controles
		omitirItemHandler.itemStateChanged(null);

		// Foco
		setFoco();
	}

	/**
	 * Botón de ayuda.
	 */
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				AplOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		// Returns the KeyHandler below, which maps the dialog shortcuts to button clicks.
		return new KeyHandler();
	}

	@Override
	protected void limpiarForm() {
		totalPreguntas = 0;
		copiar = false;
		cargando = false;
		hPreguntas.clear();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		return null;
	}

	/**
	 * Lighter refresh used after combo loads: recomputes the two selection buttons like
	 * ajustarControles, but enables copy and criteria without checking for a selected asignatura.
	 */
	private void ajustarBotones() {
		btnPreguntasAleatorias.setEnabled(tblTemas.getRowCount() != 0 && texPreguntas.getNumber(true).intValue() != 0
				&& (hPreguntas.size() == 0 || totalPreguntas != hPreguntas.size()));
		btnSeleccionarPreguntas.setEnabled(tblTemas.getRowCount() != 0 && texPreguntas.getNumber(true).intValue() != 0);
		btnCopiarPreguntas.setEnabled(true);
		btnEditarCriterios.setEnabled(true);
	}

	/**
	 * Evento: Copiar Preguntas
	 */
	private void btnCopiarPreguntasActionPerformed() {
		// TEST looks for exams in the NUEVO, CORREGIDO, CERRADO or CERRADO_SIN_CALCULAR states;
		// any other type looks for the three DESARROLLO states.
		List<ExamenDto> lista = getTipoPregunta() == TipoPregunta.TEST ? examenRepository.findExamenes(getAsignaturaItemDto().getId(),
				EstadoExamen.NUEVO, EstadoExamen.CORREGIDO, EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR)
				: examenRepository.findExamenes(getAsignaturaItemDto().getId(), EstadoExamen.DESARROLLO_NUEVO,
						EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO);

		if (lista.size() == 0) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.noExamen"),
					Misc.getBundle("msg.informacion"), AplOptionPane.INFORMATION_MESSAGE);
			cmbAsignatura.requestFocus();
			return;
		}

		// When questions are already held the user must confirm; anything but option 0 leaves
		// hPreguntas untouched.
		if (!hPreguntas.isEmpty() && AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.copiarPreguntas"),
				Misc.getBundle("GenerarPrueba.title"), AplOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) != 0) {
			setFoco();
			return;
		}

		// The dialog receives hPreguntas and the exams found; after it closes, the result is read
		// from isAceptar and from the contents of the map.
		CopiarPreguntas copiarPreguntas = TCap.getBean("copiarPreguntas", CopiarPreguntas.class, TCap.getInstance(),
				getAsignaturaItemDto().getId(), lista, hPreguntas, getTipoPregunta());

		copiarPreguntas.setVisible(true);

		if (!copiarPreguntas.isAceptar()) {
			setFoco();
			return;
		}

		if (hPreguntas.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.noPreguntas"), Misc.getBundle("msg.aviso"),
					AplOptionPane.WARNING_MESSAGE);
			setFoco();
		} else {
			// Carga preguntas
			texModelos.putClientProperty("barajarPreguntas", copiarPreguntas.isBarajarPreguntas());
			texModelos.putClientProperty("barajarRespuestas", copiarPreguntas.isBarajarRespuestas());
			texPreguntas.setNumber(hPreguntas.size());
			// Uses the highest answer count among the copied questions, so
			// comprobarRespuestasMaximas passes; copied questions with 3, 4 and 4 answers give 4.
			texRespuestas.setNumber(hPreguntas.values().stream().max(Comparator.comparing(PreguntaFindValue::getNumRespuestas)).get()
					.getNumRespuestas());
			texPrueba.requestFocus();

			// Selecciona
			totalPreguntas = hPreguntas.size();
			btnPreguntasAleatorias.setEnabled(false);
			btnVerPreguntas.setEnabled(true);
			btnGenerarPrueba.setEnabled(true);
			copiar = true;
		}
	}

	/**
	 * Evento: Editar Criterios
	 */
	private void btnEditarCriteriosActionPerformed() {
		// The current question count is put into formula before the dialog opens, and the label is
		// rebuilt from formula after it closes.
		formula.setTotalPreguntas(texPreguntas.getNumber(true));
		TCap.getBean("criteriosCorreccion", CriteriosCorreccion.class, TCap.getInstance(), formula).setVisible(true);
		lblCriterios.setText(TCapMisc.getFormulaText(formula));
		texPreguntas.requestFocus();
	}

	/**
	 * Evento: Generar Prueba
	 */
	@SuppressWarnings("serial")
	private void btnGenerarPruebaActionPerformed() {
		// Moving focus to the panel first ends any field edit and runs focus-lost handlers such as
		// PreguntaFocusHandler before the checks read the values. The checks stop at the first
		// failure.
		pnlGeneral.requestFocus();
		if (comprobar() && comprobarExamen(true) && comprobarRespuestasMaximas()) {
			cargandoDatos(Misc.getBundle("GenerarPrueba.generando"));
			AbstractAplSwingWorker<Examen, Void> worker = new AbstractAplSwingWorker<Examen, Void>(CLASE + ".btnGenerarPrueba") {
				Curso curso;

				@Override
				protected Examen construct() throws Exception {
					// Runs in the worker's construct step: the exam is created, then its Curso is
					// reloaded by id for the ConsultarPrueba call, into the worker's own curso
					// field, not the dialog's.
					Examen examen = crearExamen();
					curso = cursoRepository.findById(examen.getCurso().getId()).orElse(null);
					return examen;
				}

				@Override
				protected void finished(Examen examen) {
					// The form is reset whether or not an exam came back; the message, the saving
					// of settings and the opening of ConsultarPrueba happen only for a non-null
					// exam.
					copiar = false;
					limpiarForm();
					ajustarControles();

					if (examen != null) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.generar"),
								Misc.getBundle("msg.informacion"), AplOptionPane.INFORMATION_MESSAGE);
						guardarParametros();
						TCap.getBean("consultarPrueba", ConsultarPrueba.class, TCap.getInstance(), curso.getAsignatura(), examen.getId(),
								examen.getEstado());
					}
					// Cleared after guardarParametros has saved it, so the next
					// cargarConfiguracion builds default rows.
					configuracion = null;
				}
			};
			worker.execute(getContentPane());
		}
	}

	/**
	 * Evento: Historial
	 */
	private void btnHistorialActionPerformed() {
		// Opens the history view filtered by the current type, centro, asignatura and curso,
		// passing this dialog along.
		TCap.getInstance().mostrarFicha(TCap.getBean("historialPruebas", HistorialPruebas.class, TCap.getInstance(), getTipoPregunta(),
				getCentroItemDto(), getAsignaturaItemDto(), getCursoItemDto(), this));
	}

	/**
	 * Evento: Limpiar Configuracion
	 */
	private void btnLimpiarActionPerformed() {
		// Each row goes back to its own model value for both DESDE and HASTA, zero questions, both
		// shuffles on and an empty percentage; row i reads model entry i, which holds because
		// cargarConfiguracion creates one row per model value.
		List<Integer> modelo = Arrays.asList(configuracionCellEditor.getModel());
		int preguntas = 0;
		tblConfiguracion.editingStopped(null);

		for (int i = 0; i < tblConfiguracion.getRowCount(); i++) {
			setValor(modelo.get(i), i, DESDE);
			setValor(modelo.get(i), i, HASTA);
			setValor(preguntas, i, PREGUNTAS);
			setValor(true, i, BARAJAR_PREGUNTAS);
			setValor(true, i, BARAJAR_RESPUESTAS);
			setValor(null, i, PORCENTAJE);
		}

		// With limpiar true the labels show 0 selected and the whole requested count as still to
		// select.
		setPreguntasSeleccionadas(true);
	}

	/**
	 * Evento: Preguntas Aleatorias
	 */
	@SuppressWarnings("serial")
	private void btnPreguntasAleatoriasActionPerformed() {
		// Stopping the edit commits the value being typed into the model before setConfiguracion
		// reads the rows.
		tblConfiguracion.editingStopped(null);
		if (!setConfiguracion()) {
			return;
		}

		pnlGeneral.requestFocus();
		// Random selection needs every check, including comprobarExamen(false), which validates
		// the configuration without the final total check.
		if (comprobarFechaOmitir() && comprobarPreguntas() && comprobarRespuestas() && comprobarExamen(false) && comprobarTemas()) {
			cargandoDatos(Misc.getBundle("GenerarPrueba.seleccionando"));
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnPreguntasAleatorias") {
				String seleccion;

				@Override
				protected Boolean construct() throws Exception {
					// Selección
					List<PreguntaFindValue> lista = examenRepository.seleccionAleatoria(getAsignaturaItemDto().getId(),
							getTipoPregunta(), getPreguntas(), getTemas(), getConfiguracion(), getRespuestasMaximas(), getFechaOmitir(),
							!isConfiguracionTemas);
					// Computed before hPreguntas is replaced: with totalPreguntas 20 and 5
					// questions already held the message reports 15.
					seleccion = String.valueOf(totalPreguntas - getPreguntas().size());

					// Actualiza las preguntas seleccioadas
					hPreguntas.clear();
					for (PreguntaFindValue fv : lista) {
						hPreguntas.put(fv.getId(), fv);
					}
					return true;
				}

				@Override
				protected void finished(Boolean data) {
					if (data != null) {
						AplOptionPane.showDialog(getContentPane(),
								Misc.getBundle("GenerarPrueba.msg.preguntasAleatorias", seleccion), Misc.getBundle("msg.informacion"),
								AplOptionPane.INFORMATION_MESSAGE);
					}

					ajustarControles();
				}
			};

			worker.queue(getContentPane());
		}
	}

	/**
	 * Evento: Seleccionar Preguntas
	 */
	@SuppressWarnings("serial")
	private void btnSeleccionarPreguntasActionPerformed() {
		tblConfiguracion.editingStopped(null);
		if (!setConfiguracion()) {
			return;
		}

		pnlGeneral.requestFocus();
		// Manual selection skips the question-count and configuration checks; it needs only a
		// valid omit date, answer limits and at least one marked topic.
		if (comprobarFechaOmitir() && comprobarRespuestas() && comprobarTemas()) {
			cargandoDatos(Misc.getBundle("cargandoPreguntas"));
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnSeleccionarPreguntas") {
				List<PreguntaFindValue> lista;

				@Override
				protected Boolean construct() throws Exception {
					lista = examenRepository.seleccionManual(getAsignaturaItemDto().getId(), getTipoPregunta(), getTemas(),
							getConfiguracion(), getRespuestasMaximas(), getFechaOmitir(), !isConfiguracionTemas);
					return true;
				}

				@Override
				protected void finished(Boolean data) {
					if (data != null) {
						if (lista.size() == 0) {
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.noExistenPreguntas"),
									Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
						} else {
							// DatosGenerarPrueba gets the candidate list, hPreguntas, the
							// requested count, the answer limit and the course topics; control
							// states are refreshed after it closes, whatever it changed.
							TCap.getBean("datosGenerarPrueba", DatosGenerarPrueba.class, TCap.getInstance(), lista, hPreguntas,
									texPreguntas.getNumber(true), getRespuestasMaximas(), curso.getTemasOrdenados(), getTipoPregunta())
									.setVisible(true);
						}
					}

					ajustarControles();
				}
			};

			worker.queue(getContentPane());
		}
	}

	/**
	 * Evento: Ver Preguntas
	 */
	private void btnVerPreguntasActionPerformed() {
		// Validates the ranges and refreshes totalPreguntas before showing the held questions; an
		// invalid row aborts the view.
		if (!setConfiguracion()) {
			return;
		}

		TCap.getBean("datosGenerarPrueba", DatosGenerarPrueba.class, TCap.getInstance(), hPreguntas, curso.getTemasOrdenados(),
				getTipoPregunta()).setVisible(true);
	}

	/**
	 * Calcula los procentajes de la configuracion.
	 */
	private void calcularPorcentajes() {
		// setPorcentaje also refreshes the summary labels on each call, so the labels reflect
		// every row once the loop ends.
		for (int i = 0; i < tblConfiguracion.getRowCount(); i++) {
			setPorcentaje(i);
		}
	}

	/**
	 * Carga las asignaturas del centro seleccionado.<br>
	 */
	@SuppressWarnings("serial")
	private void cargarAsignaturas() {
		// Emptying the combo first means the loop below starts from no items; an empty or null
		// result goes to mensajeAsignaturas, which clears everything below the centro.
		cmbAsignatura.removeAllItems();
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {
			@Override
			protected List<AsignaturaItemDto> construct() throws Exception {
				return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
			}

			@Override
			protected void finished(List<AsignaturaItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					// Items are added with cargando raised so ItemHandler stays quiet;
					// cargarCursos is then called directly because the listener did not react.
					cargando = true;
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbAsignatura);
					} else {
						cmbAsignatura.setSelectedIndex(0);
					}
					cargando = false;
					cargarCursos();
					ajustarBotones();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los centros del grupo del usuario.<br>
	 * Si es administrador o coordinador se cargan todos los centros.<br>
	 */
	@SuppressWarnings("serial")
	private void cargarCentros() {
		// setSelected only fires an item event on a change, so starting both radios cleared lets
		// the selection made in cargarTemas fire ConfiguracionItemHandler.
		radTemas.setSelected(false);
		radDificultad.setSelected(false);

		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
				CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Admin and coordinator users pass a null group id; other users pass the id of
				// their own group.
				return centroRepository
						.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
							AplOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					cargarAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los datos de configuracion a partir de los temas seleccionados.
	 */
	private void cargarConfiguracion() {
		// Builds one row per chapter of a marked topic in chapter mode, or MAX_DIFICULTAD
		// difficulty rows otherwise. Each row defaults to its own value in DESDE and HASTA, zero
		// questions and both shuffles on.
		configuracionCellEditor.setModel(radTemas.isSelected() ? getCapitulos() : null);
		modeloConfiguracion.removeAll();
		Object[] datos = new Object[modeloConfiguracion.getColumnCount()];
		int filas = radTemas.isSelected() ? getCapitulos().length : MAX_DIFICULTAD;
		List<Integer> modelo = Arrays.asList(configuracionCellEditor.getModel());
		int preguntas = 0;
		boolean barajarPreguntas = true;
		boolean barajarRespuestas = true;

		// Carga
		for (int i = 0; i < filas; i++) {
			int desde = modelo.get(i);
			int hasta = modelo.get(i);

			// Saved ranges are reused only when their count equals the row count, the saved mode
			// matches the selected radio, and both bounds plus one are in the current model; with
			// marked chapters 1, 3 and 4, a saved Rango of 2..3 becomes 3..4 and is accepted.
			if (configuracion != null && configuracion.size() == filas
					&& (isConfiguracionTemas && radTemas.isSelected() || !isConfiguracionTemas && radDificultad.isSelected())
					&& i < configuracion.size()
					&& modelo.contains(configuracion.get(i).getMinimo() + 1)
					&& modelo.contains(configuracion.get(i).getMaximo() + 1)) {
				desde = configuracion.get(i).getMinimo() + 1;
				hasta = configuracion.get(i).getMaximo() + 1;
				preguntas = configuracion.get(i).getCantidad();
				barajarPreguntas = configuracion.get(i).isBarajarPreguntas();
				barajarRespuestas = configuracion.get(i).isBarajarRespuestas();
			}

			datos[DESDE] = desde;
			datos[HASTA] = hasta;
			datos[PREGUNTAS] = preguntas;
			datos[BARAJAR_PREGUNTAS] = barajarPreguntas;
			datos[BARAJAR_RESPUESTAS] = barajarRespuestas;

			modeloConfiguracion.addRow(datos);
		}

		// Summary labels are refreshed from the new rows without clearing them.
		setPreguntasSeleccionadas(false);
	}

	/**
	 * Carga los cursos de la asignatura seleccionada.<br>
	 * Si no existen cursos se vacia el combo curso.<br>
	 */
	@SuppressWarnings("serial")
	private void cargarCursos() {
		// No cargando guard here, so the selection event fired when items arrive reaches
		// ItemHandler and starts cargarTemas for the chosen curso.
		cmbCurso.removeAllItems();
		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE
				+ ".cargarCursos") {
			@Override
			protected List<CursoItemDto> construct() throws Exception {
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}

			@Override
			protected void finished(List<CursoItemDto> lista) {
				if (lista != null) {
					for (CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// Hiding and showing an open popup lets it resize to the new item list.
					if (cmbCurso.isPopupVisible()) {
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}
				}
				// Runs even when the list is null or empty; the first entry is selected only when
				// the combo has items.
				if (seleccionarUltimo) {
					TCapMisc.selectLastItem(cmbCurso);
					seleccionarUltimo = false;
				} else if (cmbCurso.getItemCount() > 0) {
					cmbCurso.setSelectedIndex(0);
				}
				ajustarBotones();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga la formula por defecto a partir de los datos guardados en el usuario
	 */
	private void cargarFormula() {
		// Carga los datos del método de corrección
		CriteriosCorreccionBean bean = Misc.loadBean(CriteriosCorreccionBean.class, "CriteriosCorreccion");
		TipoCriterio tipoCriterio = bean.getTipoCriterio();
		formula = new Formula();

		formula.setCriterio(tipoCriterio);
		if (tipoCriterio == TipoCriterio.PARAMETROS) {
			formula.setParametro(bean.getTipoParametro());
			if (bean.getTipoParametro() == TipoParametro.PESOS) {
				formula.setPesoFallo(bean.getPesosIncorrectas());
				formula.setPesoEnBlanco(bean.getPesosBlanco());
			} else {
				formula.setPenalizacionFallo(bean.getPenalizacionIncorrectas());
				formula.setPenalizacionEnBlanco(bean.getPenalizacionBlanco());
			}
			formula.setNotaMaxima(bean.getCalificacionMaxima());
			formula.setNotaMinima(bean.getCalificacionMinima());
			formula.setMinimoCorrectas(bean.getMinimoCorrectas());
			formula.setNotaMaximaSuspenso(bean.getMaximaSuspenso());
		} else if (tipoCriterio == TipoCriterio.FORMULA) {
			formula.setFormula(bean.getExpresion());
			formula.setPenalizacionFallo(bean.getValorP());
			formula.setPenalizacionEnBlanco(bean.getValorF());
			formula.setNotaMaxima(bean.getValorV());
			formula.setTotalPreguntas(bean.getValorN());
			formula.setPenalizacionPorcentaje(bean.isPenalizacionPorcentaje());
		} else if (tipoCriterio == TipoCriterio.ESPECIFICO) {
			formula.setPenalizacionFallo(bean.getPenalizacion());
			formula.setCorte(bean.getCorte());
			formula.setTotalPreguntas(bean.getTotal());
		} else if (tipoCriterio == TipoCriterio.AVANZADO) {
			formula.setFormula(bean.getFormulaAvanzada());
		} else { // Penalizacion
			formula.setNotaMinima(bean.getCalificacionMinima());
		}

		// Otros
		formula.setInvalidado(bean.getTipoInvalidado());
	}

	/**
	 * Retira los parámetros del Bean.<br>
	 */
	private void cargarParametros() {
		// The saved ids are only stored as seleccionarId client properties here, because the
		// combos are still empty.
		bean = getBean(GenerarPruebaBean.class);

		// Carga
		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
		texModelos.setNumber(bean.getModelos());
		texPreguntas.setNumber(bean.getTotalPreguntas());
		texRespuestas.setNumber(bean.getRespuestas());
		chkOmitir.setSelected(bean.isOmitir());
		// The saved omit date is parked under the empty-key client property; OmitirItemHandler
		// puts it into the field when the box is checked, for example when ajustarControles calls
		// it.
		texFechaOmitir.putClientProperty("", bean.getFechaOmitir());
		chkBarajarTemas.setSelected(bean.isBarajarTemas());
		// The current barajar-temas state is parked too, so ConfiguracionItemHandler can restore
		// it when chapter mode is chosen again.
		chkBarajarTemas.putClientProperty("", chkBarajarTemas.isSelected());
		isConfiguracionTemas = bean.isConfiguracionTemas();
		configuracion = bean.getConfiguracion();
		lblConfiguracion.setText(Misc.getBundle("GenerarPrueba.configuracion." + (isConfiguracionTemas ? "temas" : "dificultad")));
	}

	/**
	 * Carga los temas de un curso.<br>
	 */
	@SuppressWarnings("serial")
	private void cargarTemas() {
		// The worker loads the Curso into the shared curso field, which crearExamen and the
		// question dialogs read later, together with per-topic question counts for the selected
		// type.
		AbstractAplSwingWorker<Map<Long, Integer>, Void> worker = new AbstractAplSwingWorker<Map<Long, Integer>, Void>(CLASE
				+ ".cargarTemas") {
			@Override
			protected Map<Long, Integer> construct() throws Exception {
				Long idCurso = getCursoItemDto().getId();
				curso = cursoRepository.findById(idCurso).orElse(null);
				return cursoRepository.findPreguntasTemas(idCurso, getTipoPregunta());
			}

			@Override
			protected void finished(Map<Long, Integer> data) {
				// Nothing changes if either result is missing, so the previous topics stay on
				// screen.
				if (data == null || curso == null) {
					return;
				}

				modeloTemas.removeAll();
				Object[] datos = new Object[modeloTemas.getColumnCount()];
				for (Tema tem : curso.getTemasOrdenados()) {
					Integer preguntas = data.get(tem.getId());

					// Temas
					datos[MARCAR] = true;
					datos[CAPITULO] = tem.getCapitulo();
					datos[TITULO] = tem.getTitulo();
					// Topics with no entry in the map show 0 questions; every row starts marked.
					datos[TOTAL_PREGUNTAS] = preguntas == null ? 0 : preguntas.intValue();
					datos[ENTIDAD] = tem;
					modeloTemas.addRow(datos);
				}

				// Inicia
				btnHistorial.setEnabled(tblTemas.getRowCount() != 0);
				btnMarcar.setEnabled(tblTemas.getRowCount() != 0);
				btnDesmarcar.setEnabled(tblTemas.getRowCount() != 0);
				btnLimpiar.setEnabled(tblTemas.getRowCount() != 0);
				ajustarBotones();
				// Selecting the radio of the saved mode can fire ConfiguracionItemHandler and
				// rebuild the configuration; marcarTemas(true) then rebuilds it again from the new
				// rows before percentages are computed.
				if (isConfiguracionTemas) {
					radTemas.setSelected(true);
				} else {
					radDificultad.setSelected(true);
				}
				marcarTemas(true);
				calcularPorcentajes();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Comprobaciones básicas del formulario.<br>
	 * 
	 * @return true / false Resultado de la comprobación.
	 */
	private boolean comprobar() {
		// Nombre examen
		if (texPrueba.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texPrueba.getToolTipText()),
					Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
			texPrueba.requestFocus();
			return false;
		}
		// Caracteres no válidos en el nombre
		if (!MiscComponent.checkValidFilename(getContentPane(), texPrueba.getText())) {
			texPrueba.requestFocus();
			return false;
		}
		// Fecha
		if (texFecha.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texFecha.getToolTipText()),
					Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
			texFecha.setValue(new Date());
			texFecha.requestFocus();
			return false;
		}
		// Modelos
		if (texModelos.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texModelos.getToolTipText()),
					Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
			texModelos.requestFocus();
			return false;
		}
		// Límites modelos : 1 - 9
		if (texModelos.getNumber(true).intValue() < 1 || texModelos.getNumber(true).intValue() > 9) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.modelos"), Misc.getBundle("msg.aviso"),
					AplOptionPane.WARNING_MESSAGE);
			texModelos.requestFocus();
			return false;
		}
		// Preguntas
		if (texPreguntas.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texPreguntas.getToolTipText()),
					Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
			texPreguntas.requestFocus();
			return false;
		}
		// Número de respuestas : 2 - 5
		if (getTipoPregunta() == TipoPregunta.TEST && !texRespuestas.isEmpty()) {
			if (texRespuestas.getNumber(true).intValue() < 2 || texRespuestas.getNumber(true).intValue() > RESPUESTAS_MAXIMAS) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.numeroRespuestas"), Misc.getBundle("msg.aviso"),
						AplOptionPane.WARNING_MESSAGE);
				texRespuestas.requestFocus();
				return false;
			}
		}
		// Comprobaciones
		if (!comprobarFechaOmitir() || !comprobarPreguntasEvaluacion(texPreguntas.getNumber(true))) {
			return false;
		}

		return true;
	}

	/**
	 * Comprueba la validez de los datos del examen.<br>
	 * 
	 * @param examen
	 *          Indica si se comprueba o no el número total de preguntas (solo para la generacion de exámenes).
	 * @return true / false Resultado de la comprobación.
	 */
	private boolean comprobarExamen(boolean examen) {
		if (copiar) {
			setConfiguracion(); // Carga la configuracion
			// In copy mode the table is read again; since && binds tighter than ?:, the model
			// check runs only for generation with no non-zero ranges, and every other copy case
			// passes.
			return examen && getConfiguracion().isEmpty() ? comprobarModeloExamen() : true;
		}

		// Comprueba la configuración y el número máximo de preguntas
		try {
			// The repository checks the held questions against the ranges and signals problems
			// with a ProcessException whose message is shown as is.
			examenRepository.comprobarConfiguracion(getPreguntas(), getConfiguracion(), examen);
		} catch (ProcessException e) {
			AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
			setFoco();
			return false;
		}

		// Número de preguntas de la configuración
		if (totalPreguntas != texPreguntas.getNumber(true).intValue()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.totalPreguntas"), Misc.getBundle("msg.aviso"),
					AplOptionPane.WARNING_MESSAGE);
			texPreguntas.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Comprueba que se haya indicado la fecha a omitir si está marcada la opción.
	 */
	private boolean comprobarFechaOmitir() {
		if (chkOmitir.isSelected() && texFechaOmitir.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texFechaOmitir.getToolTipText()),
					Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
			texFechaOmitir.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Comprueba la validez de los datos del modelo de examen.<br>
	 * Si hay más de un modelo y no se barajan ni preguntas ni respuestas se pide confirmación.<br>
	 * 
	 * @return true / false Resultado de la comprobación.
	 */
	private boolean comprobarModeloExamen() {
		// No se comprueba si es DESARROLLO
		if (getTipoPregunta() == TipoPregunta.DESARROLLO) {
			return true;
		}

		Boolean barajarPreguntas = (Boolean) texModelos.getClientProperty("barajarPreguntas");
		Boolean barajarRespuestas = (Boolean) texModelos.getClientProperty("barajarRespuestas");

		// Fails only when more than one model is asked for, neither questions nor answers are
		// shuffled, and the user answers with option 1 in the confirmation.
		if (texModelos.getNumber(true).intValue() != 1 && !barajarPreguntas && !barajarRespuestas
				&& AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.modeloExamen"),
						Misc.getBundle("GenerarPrueba.title"), AplOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) == 1) {
			return false;
		}

		return true;
	}

	/**
	 * Comprueba las preguntas.<br>
	 * 
	 * @return true / false Resultado de la comprobación.
	 */
	private boolean comprobarPreguntas() {
		// Zero means every row asks for no questions; the first row's question cell is opened for
		// editing.
		if (totalPreguntas == 0) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.configuracion"), Misc.getBundle("msg.aviso"),
					AplOptionPane.WARNING_MESSAGE);
			editarCelda(0, PREGUNTAS);
			return false;
		}

		return comprobarPreguntasEvaluacion(totalPreguntas);
	}

	/**
	 * Comprueba que el número de preguntas en modo evaluación no superen las 7.<br>
	 * 
	 * @return true / false Resultado de la comprobación.
	 */
	private boolean comprobarPreguntasEvaluacion(Integer preguntas) {
		// The limit applies only in evaluation mode, to whichever count the caller passes.
		if (UserData.getInstance().isModoEvaluacion() && preguntas > 7) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.preguntasMaximasEvaluacion"),
					Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
			texPreguntas.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Comprueba las respuestas.<br>
	 * 
	 * @return true / false Resultado de la comprobación.
	 */
	private boolean comprobarRespuestas() {
		// No se comprueba si es DESARROLLO
		if (getTipoPregunta() == TipoPregunta.DESARROLLO) {
			return true;
		}

		// Número de respuestas : 2 - 5
		if (!texRespuestas.isEmpty()) {
			if (texRespuestas.getNumber(true).intValue() < 2 || texRespuestas.getNumber(true).intValue() > RESPUESTAS_MAXIMAS) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.numeroRespuestas"), Misc.getBundle("msg.aviso"),
						AplOptionPane.WARNING_MESSAGE);
				texRespuestas.requestFocus();
				return false;
			}
		}

		// La hoja de respuestas limita el número máximo de preguntas
		int[] max = HojaRespuestas.getMaxPreguntas(getRespuestasMaximas());
		if (max[1] == 0 || texPreguntas.getNumber(true).intValue() > max[1]) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.preguntasMaximas", String.valueOf(max[1])),
					Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
			// After rejection the answer field is set to RESPUESTAS_MAXIMAS before focus moves to
			// the question count.
			texRespuestas.setNumber(RESPUESTAS_MAXIMAS);
			texPreguntas.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Comprueba las respuestas máximas de las preguntas a seleccionar o ya seleccionadas.<br>
	 * 
	 * @return true / false Resultado de la comprobación.
	 */
	private boolean comprobarRespuestasMaximas() {
		// Comprobaciones
		if (getTipoPregunta() == TipoPregunta.DESARROLLO) {
			return true;
		}

		// Every held question must fit the answer limit, which is RESPUESTAS_MAXIMAS when the
		// field is empty.
		for (PreguntaFindValue fv : getPreguntas()) {
			if (fv.getNumRespuestas() > getRespuestasMaximas()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.comprobarRespuestasMaximas"),
						Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
				texRespuestas.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * Comprueba que haya temas marcados.<br>
	 * 
	 * @return true / false Resultado de la comprobación.
	 */
	private boolean comprobarTemas() {
		int count = 0;

		// Comprueba que haya marcado algún tema
		for (int i = 0; i < tblTemas.getRowCount(); i++) {
			if (isTemaMarcado(i)) {
				count++;
			}
		}
		if (count == 0) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.noTemas"), Misc.getBundle("msg.aviso"),
					AplOptionPane.WARNING_MESSAGE);
			tblTemas.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Crea un nuevo examen a partir de las preguntas seleccionadas y la configuración dada.<br>
	 * 
	 * @return Examen Examen generado.
	 */
	private Examen crearExamen() {
		// Development exams use their own repository call, with no formula, ranges or models.
		if (getTipoPregunta() == TipoPregunta.DESARROLLO) {
			return examenDesarrolloRepository.generarExamen(getCursoItemDto().getId(), texPrueba.getText(), texFecha.getValue(),
					getPreguntas());
		}

		// getConfiguracion returns a new list, so adding the default range does not change
		// configuracion. With no range, one Rango spans the first to the last topic of the curso,
		// using the shuffle flags left on texModelos; chapters 1..8 give Rango(0, 7).
		List<Rango> rangos = copiar && getConfiguracion().isEmpty() ? new ArrayList<>() : getConfiguracion();
		if (rangos.isEmpty()) { // Configuracion por defecto
			List<Tema> lista = curso.getTemasOrdenados();
			int min = lista.get(0).getCapitulo() - 1;
			int max = lista.get(lista.size() - 1).getCapitulo() - 1;
			Boolean barajarPreguntas = (Boolean) texModelos.getClientProperty("barajarPreguntas");
			Boolean barajarRespuestas = (Boolean) texModelos.getClientProperty("barajarRespuestas");

			rangos.add(new Rango(min, max, texPreguntas.getNumber(true), barajarPreguntas, barajarRespuestas, getTipoPregunta()));
			if (texModelos.getNumber(true).intValue() != 1 && !barajarPreguntas && !barajarRespuestas) {
				texModelos.setNumber(1); // Sin barajar solo se genera un modelo
			}
		}
		// A total of 0 in formula is replaced by the requested question count before the exam is
		// built.
		if (formula.getTotalPreguntas() == 0) {
			// Si es 0 toma el número de preguntas del examen
			formula.setTotalPreguntas(texPreguntas.getNumber(true));
		}
		return examenRepository.generarExamen(getCursoItemDto().getId(), texPrueba.getText(), formula, texFecha.getValue(),
				getPreguntas(), rangos, texModelos.getNumber(true), chkBarajarTemas.isSelected());
	}

	/**
	 * Pone una celda de la tabla de configuracion en edicion.<br>
	 * 
	 * @param fila
	 *          int Fila donde se quiere poner la celda en edicion.
	 * @param columna
	 *          int Columna donde se quiere poner la celda en edicion.
	 */
	private void editarCelda(int fila, int columna) {
		tblConfiguracion.editCellAt(fila, columna);
	}

	/**
	 * @return AsignaturaItemDto Objeto con los atributos de la asignatura actualmente seleccionada en el combo de asignatura.
	 */
	private AsignaturaItemDto getAsignaturaItemDto() {
		return cmbAsignatura.getSelectedItem();
	}

	/**
	 * @return Integer[] Array con los capitulos de los temas marcados.
	 */
	private Integer[] getCapitulos() {
		// Chapters of the marked topics in table order; these become the combo values and row
		// labels of chapter mode.
		List<Integer> temas = new ArrayList<>();
		for (Tema tema : getTemas()) {
			temas.add(tema.getCapitulo());
		}
		return temas.toArray(new Integer[temas.size()]);
	}

	/**
	 * @return CentroItemDto Objeto con los atributos del centro actualmente seleccionado en el combo de centro.
	 */
	private CentroItemDto getCentroItemDto() {
		return cmbCentro.getSelectedItem();
	}

	/**
	 * Devuelve los rangos de las configuración de seleccion de las preguntas.<br>
	 * 
	 * @return List<Rango> Rangos de la configuración.
	 */
	private List<Rango> getConfiguracion() {
		// Keeps only the ranges that ask for questions. In chapter mode, if configuracion does not
		// have one entry per marked topic (say 4 entries with 3 topics marked), the list comes
		// back empty.
		List<Rango> lista = new ArrayList<>();

		if (!isConfiguracionTemas || configuracion.size() == getTemas().size()) {
			for (Rango rango : configuracion) {
				if (rango.getCantidad().intValue() != 0) {
					lista.add(rango);
				}
			}
			return lista;
		}

		return lista;
	}

	/**
	 * @return CursoItemDto Objeto con los atributos del curso actualmente seleccionado en el combo de curso.
	 */
	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedItem();
	}

	/**
	 * @param fila
	 *          Fila de la tabla.
	 * @return Integer Capitulo o dificultad mínima de la configuración.
	 */
	private Integer getDesde(int fila) {
		// Converts the 1-based cell value to the bound stored in Rango: a cell showing 3 gives 2.
		return (Integer) modeloConfiguracion.getValueAt(fila, DESDE) - 1;
	}

	/**
	 * @return Date Fecha a omitir en las preguntas
	 */
	private Date getFechaOmitir() {
		// Besides returning the date, it parks the current value for OmitirItemHandler; null is
		// returned when the omit box is unchecked.
		texFechaOmitir.putClientProperty("", texFechaOmitir.getValue());
		return chkOmitir.isSelected() ? texFechaOmitir.getValue() : null;
	}

	/**
	 * @param fila
	 *          Fila de la tabla.
	 * @return Integer Capitulo o dificultad máxima de la configuración.
	 */
	private Integer getHasta(int fila) {
		return (Integer) modeloConfiguracion.getValueAt(fila, HASTA) - 1;
	}

	/**
	 * Devuelve las preguntas seleccioadas ordenadas.<br>
	 * 
	 * @return List<PreguntaFindValue> Lista con las preguntas seleccionadas.
	 */
	private List<PreguntaFindValue> getPreguntas() {
		// A sorted copy in PreguntaFindValue's natural order; callers never receive the map's own
		// collection.
		List<PreguntaFindValue> aux = new ArrayList<>(hPreguntas.values());
		Collections.sort(aux);
		return aux;
	}

	/**
	 * @param fila
	 *          Fila de la tabla.
	 * @return int Número de preguntas asociadas al capitulo o dificultad.
	 */
	private Integer getPreguntas(int fila) {
		return (Integer) modeloConfiguracion.getValueAt(fila, PREGUNTAS);
	}

	/**
	 * @return Integer Número de respuestas.
	 */
	private Integer getRespuestasMaximas() {
		return texRespuestas.isEmpty() ? RESPUESTAS_MAXIMAS : texRespuestas.getNumber(true).intValue();
	}

	/**
	 * @return LinkedHashSet<Tema> Temas marcados.
	 */
	private LinkedHashSet<Tema> getTemas() {
		// Insertion order keeps the table order, so chapters and topics reach the repository in
		// display order.
		LinkedHashSet<Tema> hTemas = new LinkedHashSet<>();
		for (int i = 0; i < tblTemas.getRowCount(); i++) {
			if (isTemaMarcado(i)) {
				hTemas.add((Tema) modeloTemas.getValueAt(i, ENTIDAD));
			}
		}
		return hTemas;
	}

	/**
	 * @return TipoPregunta Tipo de pregunta seleccionado.
	 */
	private TipoPregunta getTipoPregunta() {
		return cmbTipo.getSelectedItem();
	}

	/**
	 * Guarda la fórmula en el bean.
	 */
	private void guardarFormula() {
		CriteriosCorreccionBean bean = new CriteriosCorreccionBean();

		TipoCriterio tipoCriterio = formula.getCriterio();
		bean.setTipoCriterio(tipoCriterio);
		if (tipoCriterio == TipoCriterio.PARAMETROS) {
			// A null parametro is saved as TipoParametro.defaultValue(), while the
			// weights-or-penalties choice below tests the unreplaced value, so a null parametro
			// saves the penalty fields.
			bean.setTipoParametro(formula.getParametro() == null ? TipoParametro.defaultValue() : formula.getParametro());
			if (formula.getParametro() == TipoParametro.PESOS) {
				bean.setPesosIncorrectas(formula.getPesoFallo());
				bean.setPesosBlanco(formula.getPesoEnBlanco());
			} else {
				bean.setPenalizacionIncorrectas(formula.getPenalizacionFallo());
				bean.setPenalizacionBlanco(formula.getPenalizacionEnBlanco());
			}
			bean.setCalificacionMaxima(formula.getNotaMaxima());
			bean.setCalificacionMinima(formula.getNotaMinima());
			bean.setMinimoCorrectas(formula.getMinimoCorrectas());
			bean.setMaximaSuspenso(formula.getNotaMaximaSuspenso());
		} else if (tipoCriterio == TipoCriterio.FORMULA) {
			bean.setExpresion(formula.getFormula());
			bean.setValorV(formula.getNotaMaxima());
			bean.setValorP(formula.getPenalizacionFallo());
			bean.setValorF(formula.getPenalizacionEnBlanco());
			bean.setValorN(formula.getTotalPreguntas());
			bean.setPenalizacionPorcentaje(formula.isPenalizacionPorcentaje());
		} else if (tipoCriterio == TipoCriterio.ESPECIFICO) {
			bean.setPenalizacion(formula.getPenalizacionFallo());
			bean.setCorte(formula.getCorte());
			bean.setTotal(formula.getTotalPreguntas());
		} else if (tipoCriterio == TipoCriterio.AVANZADO) { // Formula avanzada
			bean.setFormulaAvanzada(formula.getFormula());
		} else { // Penalizacion
			bean.setCalificacionMinima(formula.getNotaMinima());
		}

		// Otros
		bean.setTipoInvalidado(formula.getInvalidado());

		Misc.saveBean("CriteriosCorreccion", bean);
	}

	/**
	 * Guarda las características particulares del bean.
	 */
	private void guardarParametros() {
		// Combos with no selection save a null id; the current configuracion and mode are saved as
		// well, then the formula goes to its own bean.
		GenerarPruebaBean bean = new GenerarPruebaBean();

		// Guarda
		bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem()
				.getId());
		bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());
		bean.setModelos(texModelos.getNumber(true));
		bean.setTotalPreguntas(texPreguntas.getNumber(true));
		bean.setRespuestas(texRespuestas.getNumber(false));
		bean.setOmitir(chkOmitir.isSelected());
		bean.setFechaOmitir(texFechaOmitir.getValue());
		bean.setBarajarTemas(chkBarajarTemas.isSelected());
		bean.setConfiguracionTemas(isConfiguracionTemas);
		bean.setConfiguracion(configuracion);

		Misc.saveBean(ficheroBean, bean); // Guarda el Bean
		guardarFormula(); // Guarda la formula
	}

	/**
	 * Inicia los componentes del formulario.<br>
	 */
	private void iniciarComponentes() {
		// Components are looked up by name in the loaded form description; the three location
		// combos and the type combo share ItemHandler, which drives the loading cascade.
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// Prototype values fix each combo's width regardless of its items.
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
		cmbTipo = getComboBox("cmbTipo", TipoPregunta.validValues(), "cmbTipoPregunta.toolTipText");
		cmbTipo.addItemListener(itemHandler);

		getLabel("lblPrueba", "lblExamen.text");
		texPrueba = getTextField("texPrueba", Examen.class, "descripcion", AbstractAplField.DocumentType.TEXT, "texExamen.toolTipText");

		btnHistorial = getButton("btnHistorial", null, "historial18", AbstractKeyHandler.getText(KeyEvent.VK_S));

		// Fecha
		AplLabel lblFecha = getLabel("lblFecha", "lblFecha.text");
		texFecha = getDateField("texFecha", lblFecha, "texFecha.toolTipText");

		// Configuracion
		lblModelos = getLabel("lblModelos", "lblModelos.text");
		texModelos = getTextField("texModelos");
		getLabel("lblPreguntas", "lblPreguntas.text");
		texPreguntas = getTextField("texPreguntas", "texPreguntas.toolTipText");
		texPreguntas.addFocusListener(new PreguntaFocusHandler());
		lblRespuestas = getLabel("lblRespuestas", "lblRespuestas.text");
		texRespuestas = getTextField("texRespuestas", "texRespuestas.toolTipText");
		texRespuestas.addFocusListener(new RespuestasFocusHandler());
		chkOmitir = getCheckBox("chkOmitir");
		chkOmitir.addItemListener(omitirItemHandler);
		texFechaOmitir = getDateField("texFechaOmitir", null, "texFecha.toolTipText");
		chkBarajarTemas = getCheckBox("chkBarajarTemas");
		chkBarajarTemas.addItemListener(barajarItemHandler);

		// Panel de Temas
		getPanel("pnlConfiguracion", "GenerarPrueba.pnlConfiguracion.title");

		radTemas = getRadioButton("radTemas", null, "lblTemas.text");
		radTemas.addItemListener(configuracionItemHandler);
		radDificultad = getRadioButton("radDificultad", null, "lblDificultad.text");
		radDificultad.addItemListener(configuracionItemHandler);

		getLabel("lblTemas", "lblTemas.text");
		tblTemas = getTable("tblTemas");
		// The numeric codes given to getText here are the same action codes KeyHandler switches on
		// to click these buttons.
		btnMarcar = getButton("btnMarcar", "btnMarcarTemas.toolTipText", "marcar18", AbstractKeyHandler.getText(20));
		btnDesmarcar = getButton("btnDesmarcar", "btnDesmarcarTemas.toolTipText", "desmarcar18",
				AbstractKeyHandler.getText(22));

		// Panel de Configuracion
		lblTotalPreguntas = getLabel("lblTotalPreguntas", "");
		lblConfiguracion = getLabel("lblConfiguracion", "");
		tblConfiguracion = getTable("tblConfiguracion");
		btnLimpiar = getButton("btnLimpiar", null, "limpiar18", AbstractKeyHandler.getText(16));
		lblPreguntasSeleccionadas = getLabel("lblPreguntasSeleccionadas", "");
		lblPreguntasNoSeleccionadas = getLabel("lblPreguntasNoSeleccionadas", "");

		// Criterios
		getPanel("pnlCriterios", "pnlCriterios.title");
		lblCriterios = getLabel("lblCriterios", "");
		btnEditarCriterios = getButton("btnEditarCriterios", "btnEditarCriterios.toolTipText", "criterio18",
				AbstractKeyHandler.getText(AbstractKeyHandler.EDITAR_CRITERIOS));

		// Botones
		btnPreguntasAleatorias = getButton("btnPreguntasAleatorias", null, "aleatorio22", AbstractKeyHandler.getCtrlText(KeyEvent.VK_R));
		btnSeleccionarPreguntas = getButton("btnSeleccionarPreguntas", null, "manual22", AbstractKeyHandler.getCtrlText(KeyEvent.VK_T));
		btnVerPreguntas = getButton("btnVerPreguntas", null, "ver22", AbstractKeyHandler.getCtrlText(KeyEvent.VK_Q));
		// The copy button icon is chosen once, from whatever cmbTipo holds at this moment.
		btnCopiarPreguntas = getButton("btnCopiarPreguntas", null,
				getTipoPregunta() == TipoPregunta.TEST ? "copiarPrueba22" : "copiarDesarrollo22", AbstractKeyHandler.getCtrlText(KeyEvent.VK_O));
		btnGenerarPrueba = getButton("btnGenerarPrueba", null, "guardar22", AbstractKeyHandler.getText(KeyEvent.VK_V));
	}

	/**
	 * Inicia la tabla de configuración.<br>
	 */
	private void iniciarTablaConfiguracion() {
		// The column order must match DESDE..PORCENTAJE; only PORCENTAJE is built without the
		// extra true flag, and setPorcentaje fills it.
		modeloConfiguracion = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("desde"), Integer.class, true),
				new ColumnConfig(Misc.getBundle("hasta"), Integer.class, true),
				new ColumnConfig(Misc.getBundle("preguntas"), Integer.class, true),
				new ColumnConfig(Misc.getBundle("chkBarajarPreguntas.text"), Boolean.class, true),
				new ColumnConfig(Misc.getBundle("chkBarajarRespuestas.text"), Boolean.class, true),
				new ColumnConfig(Misc.getBundle("GenerarPrueba.porcentaje"), BigDecimal.class) });
		MiscComponent.initTable(modeloConfiguracion, tblConfiguracion, new ConfiguracionTableCellRenderer(), new int[] { 5, 5, 5, 10, 10,
				5 }, new int[0]);
		// Sorting stays off because row i is read straight into configuracion entry i and edited
		// by index.
		tblConfiguracion.setColumnSorting(false); // Sin ordenación por columnas
		configuracionCellEditor = new CellEditorAplComboBox();
		// Both bound columns share one combo editor, whose values follow the current mode.
		tblConfiguracion.getColumnModel().getColumn(0).setCellEditor(configuracionCellEditor);
		tblConfiguracion.getColumnModel().getColumn(1).setCellEditor(configuracionCellEditor);
		((JCheckBox) tblConfiguracion.getCellEditor(3).getComponent()).addItemListener(checkBoxItemHandler);
		((JCheckBox) tblConfiguracion.getCellEditor(4).getComponent()).addItemListener(checkBoxItemHandler);
		((JTextField) tblConfiguracion.getCellEditor(PREGUNTAS).getComponent()).addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				calcularPorcentajes();
			}
		});
		tblConfiguracion.addCellKeyListener(configuracionKeyHandler);
		tblConfiguracion.addListSelectionListener(new ConfiguracionSelectionHandler());
	}

	/**
	 * Inicia la tabla de temas.<br>
	 */
	private void iniciarTablaTemas() {
		modeloTemas = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig("", Boolean.class, true),
				new ColumnConfig(Misc.getBundle("Asignaturas.capitulo"), Integer.class),
				new ColumnConfig(Misc.getBundle("Asignaturas.titulo"), String.class),
				new ColumnConfig(Misc.getBundle("preguntas"), Integer.class), new ColumnConfig("", Tema.class) });
		// The Tema column gets width 0, so the entity travels with each row unseen.
		MiscComponent.initTable(modeloTemas, tblTemas, new TemasTableCellRenderer(), new int[] { 5, 10, 50, 10, 0 }, new int[0]);
		// Unsorted so row indices keep matching the topic order used by getTemas.
		tblTemas.setColumnSorting(false); // Sin ordenación por columnas
		((JCheckBox) tblTemas.getCellEditor(MARCAR).getComponent()).addItemListener(checkBoxItemHandler);
	}

	/**
	 * Inicia componentes particulares.<br>
	 */
	@PostConstruct
	private void init() {
		// Runs after injection, so the repository-backed loads can start here; the type, today's
		// date and the saved formula are set while the centros load in the background.
		cargarCentros();
		cmbTipo.setSelectedItem(TipoPregunta.NINGUNO);
		texFecha.setValue(new Date());
		cargarFormula();
		lblCriterios.setText(TCapMisc.getFormulaText(formula));
	}

	/**
	 * @param fila
	 *          Fila de la tabla.
	 * @return Boolean true si se barajan las preguntas.
	 */
	private Boolean isBarajarPreguntas(int fila) {
		return (Boolean) modeloConfiguracion.getValueAt(fila, BARAJAR_PREGUNTAS);
	}

	/**
	 * @param fila
	 *          Fila de la tabla.
	 * @return Boolean true si se barajan las respuestas.
	 */
	private Boolean isBarajarRespuestas(int fila) {
		return (Boolean) modeloConfiguracion.getValueAt(fila, BARAJAR_RESPUESTAS);
	}

	/**
	 * @param fila
	 *          Fila de la tabla.
	 * @return Boolean true si el tema está marcado.
	 */
	private boolean isTemaMarcado(int fila) {
		return (Boolean) modeloTemas.getValueAt(fila, MARCAR);
	}

	/**
	 * Marca / Desmarca los temas y muestra el total de preguntas
	 * 
	 * @param marcar
	 *          Marcar o desmarcar los temas
	 */
	private void marcarTemas(boolean marcar) {
		// Any open edit is committed first so it cannot overwrite the new marks; the total label
		// and the configuration rows are then rebuilt from them.
		tblTemas.editingStopped(null);
		for (int i = 0; i < tblTemas.getRowCount(); i++) {
			modeloTemas.setValueAt(marcar, i, MARCAR);
		}
		setTotalPreguntas();
		cargarConfiguracion();
	}

	/**
	 * Mensaje para mostrar al usuario cuando el centro no tiene asignaturas.
	 */
	private void mensajeAsignaturas() {
		// The cascade below the centro is emptied before the controls refresh, so the buttons see
		// empty tables.
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		modeloTemas.removeAll();
		modeloConfiguracion.removeAll();
		ajustarControles();
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
				Misc.getBundle("msg.informacion"), AplOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Carga los rangos de las configuración de seleccion de las preguntas.<br>
	 * 
	 * @return boolean Resultado de carga de la configuración.
	 */
	private boolean setConfiguracion() {
		// Comprueba que el "Desde" sea menor o igual al "Hasta"
		for (int i = 0; i < tblConfiguracion.getRowCount(); i++) {
			if (getDesde(i) > getHasta(i)) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.errorConfiguracion"),
						Misc.getBundle("msg.aviso"), AplOptionPane.WARNING_MESSAGE);
				editarCelda(i, DESDE);
				return false;
			}
		}

		// Carga configuración
		configuracion = new ArrayList<>();
		totalPreguntas = 0;
		// Rows asking for 4, 0 and 6 questions give three Rango entries and totalPreguntas 10;
		// zero rows stay here and getConfiguracion drops them.
		for (int i = 0; i < tblConfiguracion.getRowCount(); i++) {
			configuracion.add(new Rango(getDesde(i), getHasta(i), getPreguntas(i), isBarajarPreguntas(i), isBarajarRespuestas(i),
					getTipoPregunta()));
			totalPreguntas += getPreguntas(i);
		}
		return true;
	}

	/**
	 * Establece el porcentaje de preguntas de la fila dada.<br>
	 * 
	 * @param fila
	 *          Fila a establecer.
	 */
	private void setPorcentaje(int fila) {
		Integer preguntas = getPreguntas(fila);

		// An empty cell is stored as 0, but the local value stays null, so that row's percentage
		// is cleared.
		if (preguntas == null) { // Celda vacía
			setValor(0, fila, PREGUNTAS);
		}
		// The percentage is questions times 100 over the requested count, 3 of 8 giving 37.5;
		// nothing is shown when the requested count is 0, which also avoids dividing by zero.
		if (texPreguntas.getNumber(true) == 0 || preguntas == null || preguntas == 0) {
			setValor(null, fila, PORCENTAJE);
		} else {
			setValor(new BigDecimal(preguntas * 100.0 / texPreguntas.getNumber(true)), fila, PORCENTAJE);
		}

		setPreguntasSeleccionadas(false);
	}

	/**
	 * Pone el total de preguntas seleccionadas.<br>
	 * 
	 * @param limpiar
	 *          true / false, Vacia las preguntas todavía no seleccioadas.
	 */
	private void setPreguntasSeleccionadas(boolean limpiar) {
		boolean error;
		int preguntas = 0;
		int noSeleccionadas = 0;

		// The remainder is the requested count minus the column sum: 10 requested with rows of 6
		// and 7 gives -3, shown as 0 with the selected label in red; with rows of 6 the remainder
		// 4 shows in red.
		if (!limpiar) {
			for (int i = 0; i < tblConfiguracion.getRowCount(); i++) {
				preguntas += getPreguntas(i);
			}
			noSeleccionadas = texPreguntas.getNumber(true).intValue() - preguntas;
		} else {
			noSeleccionadas = texPreguntas.getNumber(true);
		}

		error = noSeleccionadas < 0;

		// Cambia el color del label si el número de preguntas es mayor
		lblPreguntasSeleccionadas.setForeground(error ? Color.RED : Color.BLACK);
		lblPreguntasSeleccionadas.setText(Misc.getBundle("lblPreguntasSeleccionadas.text", String.valueOf(preguntas)));
		lblPreguntasNoSeleccionadas.setForeground(noSeleccionadas > 0 ? Color.RED : Color.BLACK);
		lblPreguntasNoSeleccionadas.setText(Misc.getBundle("lblPreguntasNoSeleccionadas.text", error ? "0" : String
				.valueOf(noSeleccionadas)));
	}

	/**
	 * Muestra el total de preguntas de los temas seleccionados.
	 */
	private void setTotalPreguntas() {
		// This local shadows the field, so only the label changes; it adds up the bank counts of
		// the marked topics, not the configuration rows.
		Integer totalPreguntas = 0;
		for (int i = 0; i < tblTemas.getRowCount(); i++) {
			if (isTemaMarcado(i)) {
				totalPreguntas += (Integer) modeloTemas.getValueAt(i, TOTAL_PREGUNTAS);
			}
		}
		lblTotalPreguntas.setText(Misc.getBundle("totalPreguntas", String.valueOf(totalPreguntas)));
	}

	/**
	 * Establece un valor en la tabla de configuración.<br>
	 * 
	 * @param valor
	 *          Valor del objeto a establecer
	 * @param fila
	 *          Fila de la tabla.
	 * @param columna
	 *          Columna de la tabla.
	 */
	private void setValor(Object valor, int fila, int columna) {
		modeloConfiguracion.setValueAt(valor, fila, columna);
	}

	/**
	 * Renderer que hace el centrado de algunas columnas de la tabla.
	 */
	protected class ConfiguracionTableCellRenderer extends TCapTableCellRenderer {
		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The cast assumes the parent renderer returns its InertLabel; only the percentage
			// column is centred.
			java.awt.Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Centra el texto
			if (column == PORCENTAJE) {
				((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
			}

			return componente;
		}
	}

	/**
	 * Gestión de los atajos de teclado del formulario.<br>
	 */
	protected class KeyHandler extends DialogKeyHandler {

		protected KeyHandler() {
			super(GenerarPrueba.this);
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// The main window sees each key first, then the dialog's base handler, then the Ctrl
			// shortcuts here.
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);

			if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
				if (e.getKeyCode() == KeyEvent.VK_R) {
					btnPreguntasAleatorias.doClick();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_T) {
					btnSeleccionarPreguntas.doClick();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_Q) {
					btnVerPreguntas.doClick();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_O) {
					btnCopiarPreguntas.doClick();
					e.consume();
				}
			}

			// The cases match the codes given to AbstractKeyHandler.getText in iniciarComponentes;
			// unmatched actions return without consuming the event.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 16:
				btnLimpiar.doClick();
				break;
			case 20:
				btnMarcar.doClick();
				break;
			case 22:
				btnDesmarcar.doClick();
				break;
			case KeyEvent.VK_S:
				btnHistorial.doClick();
				break;
			case AbstractKeyHandler.EDITAR_CRITERIOS:
				btnEditarCriterios.doClick();
				break;
			case KeyEvent.VK_V:
				btnGenerarPrueba.doClick();
				break;
			default:
				return;
			}

			e.consume();
		}
	}

	/**
	 * Handler del check box de barajar temas.<br>
	 */
	private class BarajarItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Turning the topic shuffle on forces question shuffling in every row; turning it off
			// leaves the rows as they are.
			if (!chkBarajarTemas.isSelected()) {
				return;
			}

			for (int i = 0; i < tblConfiguracion.getRowCount(); i++) {
				setValor(true, i, BARAJAR_PREGUNTAS);
			}
		}
	}

	/**
	 * Cell editor para cambiar el valor de celda de una tabla a través de un AplComboBox.
	 */
	private class CellEditorAplComboBox extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = -6419730289509746675L;

		/**
		 * The combo's model is replaced through setModel; a null array produces the values
		 * 1..MAX_DIFICULTAD.
		 */
		AplComboBox<Integer> comboBox = new AplComboBox<>();
		Integer[] modelo;

		public CellEditorAplComboBox() {
			comboBox.addKeyListener(configuracionKeyHandler);
			// Built in iniciarTablaConfiguracion, when no radio is selected yet, so it starts with
			// the difficulty list.
			setModel(radTemas.isSelected() ? getCapitulos() : null);
		}

		@Override
		public Object getCellEditorValue() {
			return comboBox.getSelectedItem();
		}

		@Override
		public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex,
				int vColIndex) {
			// The editor opens on the cell's current value, and that selection is what
			// getCellEditorValue returns.
			comboBox.setSelectedItem(value);
			return comboBox;
		}

		private void setModel(final Integer... aux) {
			modelo = aux;
			if (modelo == null) {
				List<Integer> dificultades = new ArrayList<>();
				for (int i = 0; i < MAX_DIFICULTAD; i++) {
					dificultades.add(i + 1);
				}
				modelo = dificultades.toArray(new Integer[dificultades.size()]);
			}
			comboBox.setModel(new DefaultComboBoxModel<Integer>(modelo));
		}

		private Integer[] getModel() {
			return modelo;
		}
	}

	/**
	 * Handler de los check box de las tablas de temas y de configuración.<br>
	 */
	private class CheckBoxItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// One handler serves the topic mark boxes and the configuration shuffle boxes, telling
			// them apart by which table is editing. A topic change commits the edit and rebuilds
			// totals and configuration rows, which replaces the rows with new ones.
			if (tblTemas.isEditing()) { // TEMAS
				tblTemas.editingStopped(null);
				setTotalPreguntas();
				cargarConfiguracion();
			} else if (tblConfiguracion.isEditing()) { // PREGUNTAS
				// The configuration edit is committed unless the key handler asked to keep it open
				// once; the flag is set again either way.
				if (pararEdicion) {
					tblConfiguracion.editingStopped(null);
				}
				pararEdicion = true;
			}
		}
	}

	/**
	 * Handler de los radio button de configuracion.<br>
	 */
	private class ConfiguracionItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only the newly selected radio acts; its deselected partner is ignored.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				tblConfiguracion.editingStopped(null);
				lblConfiguracion.setText(Misc.getBundle("GenerarPrueba.configuracion."
						+ (radTemas.isSelected() ? "temas" : "dificultad")));
				isConfiguracionTemas = radTemas.isSelected();
				chkBarajarTemas.setEnabled(isConfiguracionTemas);
				// Topic shuffling exists only in chapter mode: leaving it parks the box state and
				// clears it, and coming back restores the parked state.
				if (isConfiguracionTemas) {
					chkBarajarTemas.setSelected((boolean) chkBarajarTemas.getClientProperty(""));
				} else {
					chkBarajarTemas.putClientProperty("", chkBarajarTemas.isSelected());
					chkBarajarTemas.setSelected(false);
				}
				cargarConfiguracion();
			}
		}
	}

	/**
	 * Gestión de los atajos de teclado de la tabla de configuración.<br>
	 */
	private class ConfiguracionKeyHandler extends KeyHandler {

		@Override
		public void keyPressed(KeyEvent e) {
			// Codes from getAction: -1 is ignored, 1 commits and moves to the exam name, 42 and 43
			// move forward, 46 moves back, 47 is swallowed, and anything else goes to the dialog
			// shortcuts.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				return;
			case 1:
				tblConfiguracion.editingStopped(null);
				texPrueba.requestFocus();
				break;
			case 42:
			case 43:
				// Avanza a la siguiente celda o a la primera celda de la fila siguiente
				if ((tblConfiguracion.getSelectedRow() + 1) < tblConfiguracion.getRowCount()
						&& tblConfiguracion.getEditingColumn() == BARAJAR_RESPUESTAS) {
					tblConfiguracion.editingStopped(null);
					setPorcentaje(tblConfiguracion.getSelectedRow());
					editarCelda((tblConfiguracion.getSelectedRow() + 1), DESDE);
				} else if (tblConfiguracion.getEditingColumn() < BARAJAR_RESPUESTAS) {
					editarCelda(tblConfiguracion.getSelectedRow(), tblConfiguracion.getEditingColumn() + 1);
				} else { // Salta al foco principal
					tblConfiguracion.editingStopped(null);
					setPorcentaje(tblConfiguracion.getSelectedRow());
					pnlGeneral.requestFocus();
				}
				break;
			case 46:
				if (tblConfiguracion.getEditingColumn() == DESDE) {
					// Primera fila sin cambios
					if (tblConfiguracion.getSelectedRow() == 0) {
						e.consume();
						return;
					}

					editarCelda((tblConfiguracion.getSelectedRow() - 1), BARAJAR_RESPUESTAS); // Última columna de la fila anterior
				} else if (tblConfiguracion.getEditingColumn() < PORCENTAJE) {
					editarCelda(tblConfiguracion.getSelectedRow(), tblConfiguracion.getEditingColumn() - 1);
				}
				break;
			case 47:
				break;
			default: // Atajos de teclado generales
				// Action 45 on a shuffle column clears pararEdicion so the checkbox toggle does
				// not end the edit.
				if (getAction(e.getModifiersEx(), e.getKeyCode()) == 45
						&& (tblConfiguracion.getEditingColumn() == BARAJAR_PREGUNTAS // Mantiene la edición de los check
								|| tblConfiguracion.getEditingColumn() == BARAJAR_RESPUESTAS)) {
					pararEdicion = false;
				}
				super.keyPressed(e);
				return;
			}
			e.consume();
		}
	}

	/**
	 * Handler del item para la tabla de configuración.<br>
	 */
	private class ConfiguracionSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Scrolling waits until the selection has settled and skips an empty table.
			if (!e.getValueIsAdjusting() && tblConfiguracion.getRowCount() != 0) {
				tblConfiguracion.scrollToSelection();
			}
		}
	}

	/**
	 * Handler de los items.<br>
	 */
	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Deselect events and events during programmatic loads are ignored.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				Object componente = e.getSource();

				if (componente == cmbTipo) {
					TipoPregunta tipo = getTipoPregunta();
					// Models and answer count apply only to TEST, so those fields are hidden for
					// other types.
					lblModelos.setVisible(tipo == TipoPregunta.TEST);
					texModelos.setVisible(tipo == TipoPregunta.TEST);
					lblRespuestas.setVisible(tipo == TipoPregunta.TEST);
					texRespuestas.setVisible(tipo == TipoPregunta.TEST);

					// Largo de los controles de Número de modelos / Respuestas
					if (tipo == TipoPregunta.TEST) {
						((MigLayout) lblRespuestas.getParent().getLayout()).setColumnConstraints("[115,fill]unrel[fill][40,fill]"
								+ "unrel[fill][30,fill]unrel[fill][30,fill]unrel[fill][115,fill]");
					} else {
						((MigLayout) lblRespuestas.getParent().getLayout()).setColumnConstraints("[115,fill]0[fill][0,fill]5[fill]"
								+ "[30,fill]0[0,fill]5[fill][115,fill]");
					}
					// Crea el modelo de columnas
					tblConfiguracion.createDefaultColumnsFromModel();
					MiscComponent.setColumnsPreferredWidth(tblConfiguracion, tipo == TipoPregunta.TEST ? new int[] { 5, 5, 5, 10, 10, 5
							} : new int[] { 5, 5, 5, 10, 0, 5 }, new int[0]);
					cargarTemas();
				} else {
					// A new centro, asignatura or curso drops the held questions before loading
					// the next level of the cascade.
					limpiarForm();
					ajustarControles();

					if (componente == cmbCentro) {
						cargarAsignaturas();
					} else if (componente == cmbAsignatura) {
						cargarCursos();
					} else if (componente == cmbCurso) {
						cargarTemas();
					}
				}
			}
		}
	}

	/**
	 * Handler del check box de omitir preguntas por fecha.<br>
	 */
	private class OmitirItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Checking restores the parked date; unchecking parks the date and clears the field,
			// which stays enabled only while the box is checked.
			if (chkOmitir.isSelected()) {
				texFechaOmitir.setValue((Date) texFechaOmitir.getClientProperty(""));
				texFechaOmitir.requestFocus();
			} else {
				texFechaOmitir.putClientProperty("", texFechaOmitir.getValue()); // Guarda la fecha para restaurarla
				texFechaOmitir.setValue(null);
				chkOmitir.requestFocus();
			}
			texFechaOmitir.setEnabled(chkOmitir.isSelected());
		}
	}

	/**
	 * Handler del focus para el número de preguntas.
	 */
	private class PreguntaFocusHandler extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent e) {
			// Compared with ajustarControles, the random button is also enabled when the field
			// differs from totalPreguntas, and it requires a selected asignatura.
			btnPreguntasAleatorias.setEnabled(tblTemas.getRowCount() != 0
					&& texPreguntas.getNumber(true).intValue() != 0
					&& ((totalPreguntas != texPreguntas.getNumber(true).intValue() || hPreguntas.size() == 0 || totalPreguntas != hPreguntas
							.size()) && getAsignaturaItemDto() != null));
			btnSeleccionarPreguntas.setEnabled(tblTemas.getRowCount() != 0 && texPreguntas.getNumber(true).intValue() != 0);
			// Percentages are recomputed because they divide by this field.
			calcularPorcentajes();
			setPreguntasSeleccionadas(false);
		}
	}

	/**
	 * Handler del focus para el número de respuestas.
	 */
	private class RespuestasFocusHandler extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent e) {
			// A zero is shown as an empty field, which getRespuestasMaximas treats as
			// RESPUESTAS_MAXIMAS.
			if (texRespuestas.getNumber(true).equals(0)) {
				texRespuestas.setText(null);
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (texRespuestas.getNumber(true).equals(0)) {
				texRespuestas.setText(null);
			}
		}
	}

	/**
	 * Renderer que hace el centrado de algunas columnas de la tabla.
	 */
	private class TemasTableCellRenderer extends TCapTableCellRenderer {
		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// Only the question-count column is centred; the cast assumes the parent renderer
			// returns its InertLabel.
			java.awt.Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Centra el texto
			if (column == TOTAL_PREGUNTAS) {
				((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
			}

			return componente;
		}
	}
}
