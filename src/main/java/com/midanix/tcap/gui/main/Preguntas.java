package com.midanix.tcap.gui.main;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.EtiquetaRepository;
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.HistorialPregunta;
import com.midanix.tcap.gui.tools.ImageKeyHandler;
import com.midanix.tcap.gui.tools.SeleccionarTraducir;
import com.midanix.tcap.gui.utilidades.BorrarPreguntas;
import com.midanix.tcap.gui.utilidades.HistorialPreguntas;
import com.midanix.tcap.gui.utilidades.ImportarExportarPreguntas;
import com.midanix.tcap.gui.utilidades.PreguntasPruebas;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Ignores deselection events and any event fired while the form is filling its own
			// combos (cargando true), so programmatic loads do not trigger a cascade of reloads.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				final Object componente = e.getSource();
				// The combos form a chain: changing the centre reloads subjects, changing the
				// subject reloads courses, and changing the course reloads topics. Each level
				// depends on the one above being selected first.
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

	/**
	 * On leaving an answer field, resets the caret position and rechecks all answers for repeated
	 * text, so the highlighting always reflects the current contents.
	 */
	private class CaretFocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			super.focusLost(e);
			setCaretPosition(e.getSource());
			comprobarRepetidas();
		}

		// Marca las respuestas con el mismo texto que otra anterior
		private void comprobarRepetidas() {
			// Compares exact text, so answers differing only in case or spacing are not treated as
			// repeated. Empty answers are skipped and never count as repeats.
			final List<String> lista = new ArrayList<>();
			for (final AplTextField respuesta : respuestas) {
				// Every field's background is reset before checking, so a field that stops being a
				// repeat loses its highlight on the next pass.
				respuesta.setNullableBackground();
				if (!respuesta.isEmpty()) {
					// The first occurrence of a text is stored and later ones trigger
					// marcarRepetidas with that text. For example, answers "A", "B", "A" mark text
					// "A" when the third field is reached.
					if (lista.contains(respuesta.getText())) {
						marcarRepetidas(respuesta.getText());
					} else {
						lista.add(respuesta.getText());
					}
				}
			}
		}
	}

	private static final long serialVersionUID = 7773679475436486024L;

	// Pestañas de la interfaz

	public static final int TAB_PREGUNTA = 0;
	/**
	 * Tab indices must match the order of the tabs in the tabbed pane; TAB_PREGUNTA and
	 * TAB_EXAMENES are public so other classes can select those tabs.
	 */
	private static final int TAB_IMAGENES = 1;
	public static final int TAB_EXAMENES = 2;
	private static final int TAB_OBSERVACIONES = 3;
	private static final int TAB_RUBRICAS = 4;

	// Campos de la tabla de temas

	private static final int CENTRO = 0;
	private static final int ASIGNATURA = 1;
	private static final int CURSO = 2;
	private static final int TEMA = 3;
	private static final int ENTIDAD = 4;

	// Campos de la tabla de exámenes

	private static final int FECHA = 0;
	private static final int EXAMEN = 1;
	private static final int ASIGNATURA_EXAMEN = 2;
	private static final int CURSO_EXAMEN = 3;

	// Campos de la tabla de criterios de evaluación

	private static final int ORDEN = 0;
	private static final int DESCRIPCION = 1;
	private static final int PUNTUACION = 2;
	private static final int ENTIDAD_CRITERIO = 3;

	// Constantes

	private static final int DEFAULT_DIFICULTAD = 5;
	private static final int ANCHO_LATEX = 874;

	// Paneles dentro de los tabbed panes de la ventana principal

	private static final String CARD_TEST = "cardTest";
	private static final String CARD_DESARROLLO = "cardDesarrollo";

	// Paneles dentro de los paneles de las pestañas principales

	private static final String CARD_TEST_HTML = "cardTestHtml";
	private static final String CARD_TEST_AREA = "cardTestArea";
	private static final String CARD_DESARROLLO_HTML = "cardDesarrolloHtml";
	private static final String CARD_DESARROLLO_AREA = "cardDesarrolloArea";
	private static final String CARD_RESPUESTA_HTML = "cardRespuestaHtml";
	private static final String CARD_RESPUESTA_AREA = "cardRespuestaArea";

	// Repositorios
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private EtiquetaRepository etiquetaRepository;
	@Autowired
	protected PreguntaRepository preguntaRepository;
	@Autowired
	protected PreguntaIdiomaRepository preguntaIdiomaRepository;
	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;
	@Autowired
	private PreguntaDesarrolloEnExamenRepository preguntaDesarrolloEnExamenRepository;

	// Datos
	protected Pregunta pregunta;
	/**
	 * Translation of the question in the selected language, with the previously shown one kept so
	 * edits can be handled when switching language.
	 */
	protected PreguntaIdioma preguntaIdioma; // Idioma
	private PreguntaIdioma preguntaIdiomaAnterior; // Idioma anterior
	private AplCheckboxList<String> lisTemas;

	// Controles de la interfaz

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<TipoPregunta> cmbTipo;
	private AplComboBox<Integer> cmbDificultad;
	private AplImageField imgPregunta;
	private AplImageField imgRespuesta1;
	private AplImageField imgRespuesta2;
	private AplImageField imgRespuesta3;
	private AplImageField imgRespuesta4;
	private AplImageField imgRespuesta5;
	private AplLabel lblIdioma;
	private AplTable tblTemas;
	private AplTable tblExamenes;
	private AplTable tblCriterios;
	private AplTextArea texPreguntaTest;
	private AplTextArea texPreguntaDesarrollo;
	private AplTextArea texRespuestaDesarrollo;
	private AplTextArea texObservaciones;
	private AplTextField texIdioma;
	private AplTextField texEtiquetas;
	private AplTextField texRespuesta1;
	private AplTextField texRespuesta2;
	private AplTextField texRespuesta3;
	private AplTextField texRespuesta4;
	private AplTextField texRespuesta5;
	private AplTextField texPuntuacionTotal;
	private ButtonGroup grpImagenes;
	private HTMLEditorPane htmlPreguntaTest;
	private HTMLEditorPane htmlPreguntaDesarrollo;
	private HTMLEditorPane htmlRespuestaDesarrollo;
	private JButton btnIdiomaEs; // Botón de castellano
	private JButton btnIdiomaCa; // Botón de catalán
	private JButton btnIdiomaEn; // Botón de inglés
	private JButton btnIdiomaFr; // Botón de francés
	private JButton btnIdiomaGl; // Botón de gallego
	private JButton btnIdiomaIt; // Botón de italiano
	private JButton btnBuscarEtiquetas;
	private JButton btnVerImagenPreguntaTest;
	private JButton btnVerImagenPreguntaDesarrollo;
	private JButton btnVerPreguntaTest;
	private JButton btnVerPreguntaDesarrollo;
	private JButton btnVerRespuestaDesarrollo;
	private JButton btnVerImagenRespuesta1;
	private JButton btnVerImagenRespuesta2;
	private JButton btnVerImagenRespuesta3;
	private JButton btnVerImagenRespuesta4;
	private JButton btnVerImagenRespuesta5;
	private JButton btnVerImagenRespuestaDesarrollo;
	private JButton btnVerFormula1;
	private JButton btnVerFormula2;
	private JButton btnVerFormula3;
	private JButton btnVerFormula4;
	private JButton btnVerFormula5;
	private JButton btnExtendida1;
	private JButton btnExtendida2;
	private JButton btnExtendida3;
	private JButton btnExtendida4;
	private JButton btnExtendida5;
	private JButton btnImagenPregunta;
	private JButton btnImagenRespuesta1;
	private JButton btnImagenRespuesta2;
	private JButton btnImagenRespuesta3;
	private JButton btnImagenRespuesta4;
	private JButton btnImagenRespuesta5;
	private JButton btnInsertarCriterio;
	private JButton btnBorrarCriterio;
	private JButton btnSubir;
	private JButton btnBajar;
	protected JButton btnTraducir;
	protected JButton btnPrevisualizar;
	protected JButton btnHistorial;
	protected JButton btnImportar;
	protected JButton btnExportar;
	protected JButton btnHistorialPreguntas;
	protected JButton btnPreguntasPruebas;
	protected JButton btnBorrarPreguntas;
	protected JButton btnBorrarEtiquetas;
	private JCheckBox chkBasica;
	private JCheckBox chkBarajarRespuestas;
	private JCheckBox chkRespuesta1;
	private JCheckBox chkRespuesta2;
	private JCheckBox chkRespuesta3;
	private JCheckBox chkRespuesta4;
	private JCheckBox chkRespuesta5;
	private JPanel pnlIdioma;
	private JPanel pnlTipo;
	private JPanel pnlTest;
	private JPanel pnlDesarrollo;
	private JPanel pnlRespuesta;
	private JPanel pnlRubricas;
	private JRadioButton radPregunta;
	private JRadioButton radRespuesta1;
	private JRadioButton radRespuesta2;
	private JRadioButton radRespuesta3;
	private JRadioButton radRespuesta4;
	private JRadioButton radRespuesta5;
	protected JTabbedPane tabbedPane;
	private JToggleButton btnLatexPreguntaTest;
	private JToggleButton btnLatexPreguntaDesarrollo;
	private JToggleButton btnLatexRespuesta1;
	private JToggleButton btnLatexRespuesta2;
	private JToggleButton btnLatexRespuesta3;
	private JToggleButton btnLatexRespuesta4;
	private JToggleButton btnLatexRespuesta5;
	private JToggleButton btnLatexRespuestaDesarrollo;

	// Manejadores de eventos

	private final ItemHandler itemHandler = new ItemHandler();
	private final MouseHandler mouseHandler = new MouseHandler();
	private final CaretFocusHandler caretFocusHandler = new CaretFocusHandler();
	private ImageKeyHandler imagePreguntaKeyHandler;
	private ImageKeyHandler imageRespuesta1KeyHandler;
	private ImageKeyHandler imageRespuesta2KeyHandler;
	private ImageKeyHandler imageRespuesta3KeyHandler;
	private ImageKeyHandler imageRespuesta4KeyHandler;
	private ImageKeyHandler imageRespuesta5KeyHandler;

	// Modelos de las tablas

	protected AplTableModel modeloTemas;
	protected AplTableModel modeloExamenes;
	protected AplTableModel modeloCriterios;

	/**
	 * Data of an imported question.
	 */
	private Object[] preguntaImportada;

	// Otros atributos

	protected String idiomaSeleccionado; // Idioma seleccionado
	private String idiomaAnterior; // Idioma anterior al seleccionado
	private int numeroPregunta; // Número de la pregunta
	private int totalPreguntas; // Total de preguntas
	private int totalPreguntasIdioma; // Total de preguntas con traducciones en un idioma
	/**
	 * Hashtable rejects null keys and values, so topics must never be stored under a null key.
	 */
	private final Map<String, Tema> hTemas = new Hashtable<>(); // Temas asignados a la pregunta seleccionada
	/**
	 * The five-element arrays group the controls of answers 1 to 5 so they can be handled in
	 * loops; index 0 corresponds to answer 1.
	 */
	private final AplImageField imagenesRespuestas[] = new AplImageField[5];
	private final AplTextField respuestas[] = new AplTextField[5];
	/**
	 * One button per language: es, ca, en, fr, gl and it.
	 */
	private final JButton idiomas[] = new JButton[6];
	private final JButton verImagenesRespuestas[] = new JButton[5];
	private final JButton verFormulas[] = new JButton[5];
	private final JButton extendidas[] = new JButton[5];
	private final JButton botonesImagenesRespuestas[] = new JButton[5];
	private final JCheckBox correctas[] = new JCheckBox[5];
	private final JRadioButton radiosRespuestas[] = new JRadioButton[5];
	private final JToggleButton latex[] = new JToggleButton[5];

	// Datos del combo de cursos
	private CentroItemDto centroItemDto;
	private AsignaturaItemDto asignaturaItemDto;
	private CursoItemDto cursoItemDto;
	private Long idTema;

	// Otros atributos
	private boolean cargando = false; // Cargando información
	private boolean modal = false; // Ventana modal
	private boolean seleccionarUltimo = true;

	/**
	 * Spring prototype scope gives a new form instance each time the bean is requested.
	 */
	public Preguntas(final Window padre) {
		super(padre, "jfd/Preguntas.jfd", "Preguntas", false);

		// On screens 768 pixels high or less the window is modal.
		modal = Toolkit.getDefaultToolkit().getScreenSize().height <= 768;

		// Inicialización de los componentes

		iniciarComponentes();
		iniciarTablaTemas();
		iniciarTablaExamenes();
		iniciarTablaCriterios();

		// Orden de los controles

		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, cmbTipo, cmbDificultad,
				texEtiquetas, chkBasica, chkBarajarRespuestas, texPreguntaTest, htmlPreguntaTest, texRespuesta1,
				chkRespuesta1, texRespuesta2, chkRespuesta2, texRespuesta3, chkRespuesta3, texRespuesta4, chkRespuesta4,
				texRespuesta5, chkRespuesta5, texPreguntaDesarrollo, htmlPreguntaDesarrollo, texRespuestaDesarrollo,
				htmlRespuestaDesarrollo, tabbedPane, radPregunta, radRespuesta1, radRespuesta2, radRespuesta3,
				radRespuesta4, radRespuesta5, tabbedPane, tblExamenes, tabbedPane, texObservaciones, tabbedPane,
				tblCriterios, tabbedPane });

		// Carga de datos

		cargarArrays();
		cargarDificultad();
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base form handles its own buttons first; the checks below only cover this form's
		// controls.
		super.actionPerformed(e);
		if (e.getSource() == btnIdiomaEs || e.getSource() == btnIdiomaCa || e.getSource() == btnIdiomaEn
				|| e.getSource() == btnIdiomaFr || e.getSource() == btnIdiomaGl || e.getSource() == btnIdiomaIt) {
			// Each language button carries its TipoIdiomaHoja as a client property under the
			// empty-string key.
			btnIdiomaActionPerformed((TipoIdiomaHoja) ((JButton) e.getSource()).getClientProperty(""));
		} else if (e.getSource() == btnBuscarEtiquetas) {
			btnBuscarEtiquetasActionPerformed();
		} else if (e.getSource() == btnVerImagenPreguntaTest) {
			// Both question image buttons pass null, while the essay answer button passes the
			// event.
			btnVerImagenesActionPerformed(null);
		} else if (e.getSource() == btnVerImagenPreguntaDesarrollo) {
			btnVerImagenesActionPerformed(null);
		} else if (e.getSource() == btnVerImagenRespuestaDesarrollo) {
			btnVerImagenesActionPerformed(e);
		} else if (e.getSource() == btnLatexPreguntaTest) {
			btnLatexActionPerformed(btnLatexPreguntaTest, btnVerPreguntaTest, texPreguntaTest, htmlPreguntaTest);
		} else if (e.getSource() == btnVerPreguntaTest) {
			btnVerActionPerformed(texPreguntaTest);
		} else if (e.getSource() == btnLatexPreguntaDesarrollo) {
			btnLatexActionPerformed(btnLatexPreguntaDesarrollo, btnVerPreguntaDesarrollo, texPreguntaDesarrollo,
					htmlPreguntaDesarrollo);
		} else if (e.getSource() == btnVerPreguntaDesarrollo) {
			btnVerActionPerformed(texPreguntaDesarrollo);
		} else if (e.getSource() == btnLatexRespuestaDesarrollo) {
			btnLatexActionPerformed(btnLatexRespuestaDesarrollo, btnVerRespuestaDesarrollo, texRespuestaDesarrollo,
					htmlRespuestaDesarrollo);
		} else if (e.getSource() == btnVerRespuestaDesarrollo) {
			btnVerActionPerformed(texRespuestaDesarrollo);
		} else if (e.getSource() == btnImagenPregunta) {
			// Opens the image field's popup menu anchored to the button that was pressed.
			imgPregunta.getPopupMenu().showPopup(btnImagenPregunta, true);
		} else if (e.getSource() == btnImagenRespuesta1) {
			imgRespuesta1.getPopupMenu().showPopup(btnImagenRespuesta1, true);
		} else if (e.getSource() == btnImagenRespuesta2) {
			imgRespuesta2.getPopupMenu().showPopup(btnImagenRespuesta2, true);
		} else if (e.getSource() == btnImagenRespuesta3) {
			imgRespuesta3.getPopupMenu().showPopup(btnImagenRespuesta3, true);
		} else if (e.getSource() == btnImagenRespuesta4) {
			imgRespuesta4.getPopupMenu().showPopup(btnImagenRespuesta4, true);
		} else if (e.getSource() == btnImagenRespuesta5) {
			imgRespuesta5.getPopupMenu().showPopup(btnImagenRespuesta5, true);
		} else if (e.getSource() == btnInsertarCriterio) {
			btnInsertarCriterioActionPerformed();
		} else if (e.getSource() == btnBorrarCriterio) {
			btnBorrarCriterioActionPerformed();
		} else if (e.getSource() == btnSubir) {
			btnSubirActionPerformed();
		} else if (e.getSource() == btnBajar) {
			btnBajarActionPerformed();
		} else if (e.getSource() == btnTraducir) {
			// The translation window is created with the current topic id; focus returns to the
			// form afterwards.
			final SeleccionarTraducir seleccionarTraducir = (SeleccionarTraducir) TCap.getBean("seleccionarTraducir",
					SeleccionarTraducir.class, TCap.getInstance(), idTema);
			seleccionarTraducir.setVisible(true);
			setFoco();
		} else if (e.getSource() == btnPrevisualizar) {
			btnPrevisualizarActionPerformed();
		} else if (e.getSource() == btnImportar || e.getSource() == btnExportar) {
			// One window handles both directions; the last argument is true for import and false
			// for export. The current centre, subject, course and topic are passed as the initial
			// scope.
			TCap.getBean("importarExportarPreguntas", ImportarExportarPreguntas.class, TCap.getInstance(),
					cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem(), idTema,
					e.getSource() == btnImportar);
		} else if (isUtilidad(e.getSource())) {
			// In evaluation mode every utility button only shows the evaluation message and opens
			// nothing.
			if (UserData.getInstance().isModoEvaluacion()) {
				TCap.getInstance().mensajeEvaluacion();
			} else if (e.getSource() == btnHistorial) {
				// Needs a loaded question, since pregunta is dereferenced for its id and type.
				TCap.getBean("historial", HistorialPregunta.class, TCap.getInstance(), pregunta.getId(),
						pregunta.getTipo());
			} else if (e.getSource() == btnHistorialPreguntas) {
				TCap.getBean("historialPreguntas", HistorialPreguntas.class, TCap.getInstance());
			} else if (e.getSource() == btnPreguntasPruebas) {
				TCap.getBean("preguntasPruebas", PreguntasPruebas.class, TCap.getInstance());
			} else if (e.getSource() == btnBorrarPreguntas) {
				// Deletion is scoped by the currently selected centre, subject and course.
				TCap.getBean("borrarPreguntas", BorrarPreguntas.class, TCap.getInstance(), cmbCentro.getSelectedItem(),
						cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
			} else if (e.getSource() == btnBorrarEtiquetas) {
				seleccionarEtiquetas(false);
			}
			// After any utility action focus goes back to the form.
			setFoco();
		}
	}

}
