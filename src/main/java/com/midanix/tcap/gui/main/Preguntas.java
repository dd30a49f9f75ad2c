package com.midanix.tcap.gui.main;
import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Criterio;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaDesarrollo;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.PreguntaImagen;
import com.midanix.tcap.db.entity.image.PreguntaImagenIdioma;
import com.midanix.tcap.db.entity.image.RespuestaDesarrolloImagen;
import com.midanix.tcap.db.entity.image.RespuestaImagen;
import com.midanix.tcap.db.entity.image.RespuestaImagenIdioma;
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
import com.midanix.tcap.db.repository.dto.EtiquetaDto;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.PreguntasBean;
import com.midanix.tcap.gui.busquedas.BuscarPreguntas;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.HistorialPregunta;
import com.midanix.tcap.gui.tools.ImageKeyHandler;
import com.midanix.tcap.gui.tools.ModificarPregunta;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.SeleccionarEtiquetas;
import com.midanix.tcap.gui.tools.SeleccionarIdioma;
import com.midanix.tcap.gui.tools.SeleccionarTraducir;
import com.midanix.tcap.gui.tools.TextoExtendido;
import com.midanix.tcap.gui.tools.Traducir;
import com.midanix.tcap.gui.utilidades.BorrarPreguntas;
import com.midanix.tcap.gui.utilidades.HistorialPreguntas;
import com.midanix.tcap.gui.utilidades.ImportarExportarPreguntas;
import com.midanix.tcap.gui.utilidades.PreguntasPruebas;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.PostConstruct;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {

	private static final long serialVersionUID = 7773679475436486024L;

	// Pestañas de la interfaz

	public static final int TAB_PREGUNTA = 0;
	/**
	 * Tab positions in the order iniciarComponentes builds them. The rúbricas tab is removed right
	 * after being built and TipoItemHandler reinserts it at position 4 only while a development
	 * type is selected, so index 4 exists only then, when getTabCount() is 5.
	 */
	private static final int TAB_IMAGENES = 1;
	public static final int TAB_EXAMENES = 2;
	private static final int TAB_OBSERVACIONES = 3;
	private static final int TAB_RUBRICAS = 4;

	// Campos de la tabla de temas

	private static final int CENTRO = 0;
	/**
	 * Column indexes of tblTemas. ENTIDAD is a zero-width column holding the Tema entity itself,
	 * read back by getTema so rows can be matched by id and saved without another lookup.
	 */
	private static final int ASIGNATURA = 1;
	private static final int CURSO = 2;
	private static final int TEMA = 3;
	private static final int ENTIDAD = 4;

	// Campos de la tabla de exámenes

	private static final int FECHA = 0;
	/**
	 * Column indexes of tblExamenes, matching the order mostrarExamenes fills them: date, exam
	 * description, subject code, course code.
	 */
	private static final int EXAMEN = 1;
	private static final int ASIGNATURA_EXAMEN = 2;
	private static final int CURSO_EXAMEN = 3;

	// Campos de la tabla de criterios de evaluación

	private static final int ORDEN = 0;
	/**
	 * Column indexes of tblCriterios; getDescripcionCriterio and getPuntuacionCriterio read
	 * columns 1 and 2, which are DESCRIPCION and PUNTUACION. ENTIDAD_CRITERIO holds the stored
	 * Criterio, or null for a row typed in this session, which is how actualizarCriterios tells
	 * rows to update from rows to create.
	 */
	private static final int DESCRIPCION = 1;
	private static final int PUNTUACION = 2;
	private static final int ENTIDAD_CRITERIO = 3;

	// Constantes

	private static final int DEFAULT_DIFICULTAD = 5;
	/**
	 * Widest rendered LaTeX image, in pixels at the 20-point size validarLatex renders with, that
	 * is accepted without asking the user.
	 */
	private static final int ANCHO_LATEX = 874;

	// Paneles dentro de los tabbed panes de la ventana principal

	private static final String CARD_TEST = "cardTest";
	/**
	 * Card names inside pnlTipo, switched by TipoItemHandler when the question type changes.
	 */
	private static final String CARD_DESARROLLO = "cardDesarrollo";

	// Paneles dentro de los paneles de las pestañas principales

	private static final String CARD_TEST_HTML = "cardTestHtml";
	/**
	 * Card names of the three editor panels: each AREA card holds the plain text area used for
	 * LaTeX source and each HTML card the rich editor; btnLatexActionPerformed, mostrarDatos and
	 * nuevo pick the card from the matching LaTeX toggle.
	 */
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
	/**
	 * Protected so subclasses can query questions and translations through the same repositories.
	 */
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
	 * Translation of the current question into idiomaSeleccionado; null while the base language is
	 * shown or when no translation exists yet. A non-null value with a null id is a translation
	 * not yet saved, which salir discards and which keeps delete and refresh disabled in
	 * ajustarControles.
	 */
	protected PreguntaIdioma preguntaIdioma; // Idioma
	/**
	 * Saved by seleccionarIdioma before each display, together with idiomaAnterior, so that
	 * ajustarPreguntaIdioma can undo a language switch when the chosen translation is missing and
	 * the user does not create it.
	 */
	private PreguntaIdioma preguntaIdiomaAnterior; // Idioma anterior
	/**
	 * Titles of the selected course's topics as ticking checkboxes; each title is the key into
	 * hTemas, through which MouseHandler and getTemaSeleccionadoId turn a tick into a Tema.
	 */
	private AplCheckboxList<String> lisTemas;

	// Controles de la interfaz

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	/**
	 * Enabled only in ALTA, so the type of a stored question cannot be changed from this form.
	 */
	private AplComboBox<TipoPregunta> cmbTipo;
	/**
	 * Holds the values 1 to 10 added by cargarDificultad.
	 */
	private AplComboBox<Integer> cmbDificultad;
	private AplImageField imgPregunta;
	/**
	 * For development questions this first answer image field holds the model answer's image, as
	 * mostrarRespuestaDesarrollo and actualizarRespuestaDesarrollo use it.
	 */
	private AplImageField imgRespuesta1;
	private AplImageField imgRespuesta2;
	private AplImageField imgRespuesta3;
	private AplImageField imgRespuesta4;
	private AplImageField imgRespuesta5;
	private AplLabel lblIdioma;
	/**
	 * Every topic the question belongs to, possibly across several courses; lisTemas only ticks
	 * those whose course is the one selected in cmbCurso.
	 */
	private AplTable tblTemas;
	private AplTable tblExamenes;
	/**
	 * Scoring criteria of a development question; each row carries order, description, score and
	 * the hidden entity.
	 */
	private AplTable tblCriterios;
	/**
	 * Each text area has an HTML editor twin for the same text; ajustarHtml enables only the one
	 * matching its LaTeX toggle, and the toggle handler copies the text across.
	 */
	private AplTextArea texPreguntaTest;
	private AplTextArea texPreguntaDesarrollo;
	private AplTextArea texRespuestaDesarrollo;
	private AplTextArea texObservaciones;
	/**
	 * Shows the name of the displayed language; its client property "" holds idiomaSeleccionado,
	 * which mostrarPaginacion compares before adding translation counts.
	 */
	private AplTextField texIdioma;
	/**
	 * Tags as free text, turned into Etiqueta sets by Etiqueta.convertToSet when saving and when
	 * searching tags.
	 */
	private AplTextField texEtiquetas;
	private AplTextField texRespuesta1;
	private AplTextField texRespuesta2;
	private AplTextField texRespuesta3;
	private AplTextField texRespuesta4;
	private AplTextField texRespuesta5;
	/**
	 * Sum of criterion scores, formatted by getPuntuacionTotal with the user's number of grade
	 * decimals.
	 */
	private AplTextField texPuntuacionTotal;
	/**
	 * Group of the Imágenes radio buttons, taken from radPregunta's model so limpiarRespuestas can
	 * clear the selection.
	 */
	private ButtonGroup grpImagenes;
	private HTMLEditorPane htmlPreguntaTest;
	private HTMLEditorPane htmlPreguntaDesarrollo;
	private HTMLEditorPane htmlRespuestaDesarrollo;
	/**
	 * Each language button keeps its TipoIdiomaHoja under client key "" and its normal, disabled
	 * and selected icons under named keys, which limpiarIdiomas and seleccionarIdioma swap.
	 */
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
	/**
	 * Hidden in iniciarComponentes, yet still enabled while editing, filled by mostrarDatos and
	 * saved by actualizar.
	 */
	private JCheckBox chkBasica;
	private JCheckBox chkBarajarRespuestas;
	private JCheckBox chkRespuesta1;
	private JCheckBox chkRespuesta2;
	private JCheckBox chkRespuesta3;
	private JCheckBox chkRespuesta4;
	private JCheckBox chkRespuesta5;
	private JPanel pnlIdioma;
	/**
	 * CardLayout panel showing either the test card or the development card.
	 */
	private JPanel pnlTipo;
	private JPanel pnlTest;
	private JPanel pnlDesarrollo;
	private JPanel pnlRespuesta;
	/**
	 * Rúbricas tab panel, kept outside the tabbed pane while hidden; its title and mnemonic are
	 * stored on it as client properties for reinsertion.
	 */
	private JPanel pnlRubricas;
	/**
	 * The radios choose which image field the Imágenes tab's image shortcut and key handling act
	 * on; radRespuesta1 doubles as the development answer image.
	 */
	private JRadioButton radPregunta;
	private JRadioButton radRespuesta1;
	private JRadioButton radRespuesta2;
	private JRadioButton radRespuesta3;
	private JRadioButton radRespuesta4;
	private JRadioButton radRespuesta5;
	protected JTabbedPane tabbedPane;
	/**
	 * A selected toggle means the matching text is LaTeX source rather than HTML.
	 */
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
	/**
	 * Also called directly with a null event by nuevo to add the remembered topic.
	 */
	private final MouseHandler mouseHandler = new MouseHandler();
	/**
	 * Attached to the five answer fields; on focus loss it moves the caret to the start and
	 * repaints duplicate answers.
	 */
	private final CaretFocusHandler caretFocusHandler = new CaretFocusHandler();
	/**
	 * One image key handler per image field; KeyHandler forwards keys it does not handle itself to
	 * the one whose radio button is selected.
	 */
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
	 * Six slots filled by setPreguntaImportada: centro, asignatura and curso item DTOs, topic id,
	 * question id and the question's TipoIdiomaHoja. buscarPregunta reads them in that order and
	 * then sets the array back to null.
	 */
	private Object[] preguntaImportada;

	// Otros atributos

	protected String idiomaSeleccionado; // Idioma seleccionado
	/**
	 * Language shown before the last display, restored by ajustarPreguntaIdioma when a switch is
	 * undone.
	 */
	private String idiomaAnterior; // Idioma anterior al seleccionado
	/**
	 * One-based position of the question within idTema; navigation buttons and the pagination text
	 * depend on it, so 1 of 3 disables first and previous.
	 */
	private int numeroPregunta; // Número de la pregunta
	private int totalPreguntas; // Total de preguntas
	/**
	 * Number of questions of the topic translated into idiomaSeleccionado, shown in parentheses by
	 * mostrarPaginacion.
	 */
	private int totalPreguntasIdioma; // Total de preguntas con traducciones en un idioma
	/**
	 * Title to Tema for the selected course, refilled by cargarTemas. Being a map keyed by title,
	 * two topics sharing a title leave only the last one put.
	 */
	private final Map<String, Tema> hTemas = new Hashtable<>(); // Temas asignados a la pregunta seleccionada
	/**
	 * Parallel arrays, index 0 to 4 for answers 1 to 5, filled by cargarArrays; buttons carry
	 * their index as client property "" so one listener serves all five.
	 */
	private final AplImageField imagenesRespuestas[] = new AplImageField[5];
	private final AplTextField respuestas[] = new AplTextField[5];
	/**
	 * The six language buttons, iterated by limpiarIdiomas and seleccionarIdioma.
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
	/**
	 * Topic whose questions are navigated and counted; set by ticking a single topic, by search,
	 * by import, on deletion and when a topic is toggled while editing.
	 */
	private Long idTema;

	// Otros atributos
	private boolean cargando = false; // Cargando información
	/**
	 * True on screens 768 pixels high or less; such a window gets its own title and size and is
	 * disposed when leaving from CLAVE.
	 */
	private boolean modal = false; // Ventana modal
	/**
	 * True until the first course list is loaded: until then the subject and course combos pick
	 * their last item, afterwards their first one.
	 */
	private boolean seleccionarUltimo = true;

	/**
	 * Order matters: iniciarComponentes looks up the controls, the table set-ups need those
	 * controls, and cargarArrays must fill the answer arrays before ajustarControles loops over
	 * them. The traversal list places tabbedPane between groups so that FocusHandler, seeing which
	 * control focus came from, can switch tabs as the user moves through. Nothing here queries the
	 * database.
	 */
	public Preguntas(final Window padre) {
		super(padre, "jfd/Preguntas.jfd", "Preguntas", false);

		// For example a 1366 by 768 screen gives true and a 1920 by 1080 screen false.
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
		// super handles the standard form buttons; the branches below add this form's own buttons,
		// compared by identity with the event source.
		super.actionPerformed(e);
		if (e.getSource() == btnIdiomaEs || e.getSource() == btnIdiomaCa || e.getSource() == btnIdiomaEn
				|| e.getSource() == btnIdiomaFr || e.getSource() == btnIdiomaGl || e.getSource() == btnIdiomaIt) {
			// The language to switch to is the TipoIdiomaHoja stored on the button under client
			// key "".
			btnIdiomaActionPerformed((TipoIdiomaHoja) ((JButton) e.getSource()).getClientProperty(""));
		} else if (e.getSource() == btnBuscarEtiquetas) {
			btnBuscarEtiquetasActionPerformed();
		} else if (e.getSource() == btnVerImagenPreguntaTest) {
			// A null event makes btnVerImagenesActionPerformed select the question image radio.
			btnVerImagenesActionPerformed(null);
		} else if (e.getSource() == btnVerImagenPreguntaDesarrollo) {
			btnVerImagenesActionPerformed(null);
		} else if (e.getSource() == btnVerImagenRespuestaDesarrollo) {
			// Passing the event lets the handler read the button's client property 0 and select
			// answer radio 0, which holds the development answer image.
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
			// Opens the image field's own popup menu anchored at its button.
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
			// The translation chooser works on the current topic idTema; focus is restored once
			// the call returns.
			final SeleccionarTraducir seleccionarTraducir = TCap.getBean("seleccionarTraducir",
					SeleccionarTraducir.class, TCap.getInstance(), idTema);
			seleccionarTraducir.setVisible(true);
			setFoco();
		} else if (e.getSource() == btnPrevisualizar) {
			btnPrevisualizarActionPerformed();
		} else if (e.getSource() == btnImportar || e.getSource() == btnExportar) {
			// One bean serves both directions; the last argument is true for import.
			TCap.getBean("importarExportarPreguntas", ImportarExportarPreguntas.class, TCap.getInstance(),
					cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem(), idTema,
					e.getSource() == btnImportar);
		} else if (isUtilidad(e.getSource())) {
			// In evaluation mode the five utility buttons only show the evaluation message.
			if (UserData.getInstance().isModoEvaluacion()) {
				TCap.getInstance().mensajeEvaluacion();
			} else if (e.getSource() == btnHistorial) {
				// Question history needs the current question, and ajustarNavegacion enables
				// btnHistorial only in CONSULTA.
				TCap.getBean("historial", HistorialPregunta.class, TCap.getInstance(), pregunta.getId(),
						pregunta.getTipo());
			} else if (e.getSource() == btnHistorialPreguntas) {
				TCap.getBean("historialPreguntas", HistorialPreguntas.class, TCap.getInstance());
			} else if (e.getSource() == btnPreguntasPruebas) {
				TCap.getBean("preguntasPruebas", PreguntasPruebas.class, TCap.getInstance());
			} else if (e.getSource() == btnBorrarPreguntas) {
				TCap.getBean("borrarPreguntas", BorrarPreguntas.class, TCap.getInstance(), cmbCentro.getSelectedItem(),
						cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
			} else if (e.getSource() == btnBorrarEtiquetas) {
				// False lists every tag rather than those matching texEtiquetas, see
				// seleccionarEtiquetas.
				seleccionarEtiquetas(false);
			}
			setFoco();
		}
	}

	/**
	 * With nothing imported it only refreshes the language controls, asks for a base language if
	 * the user must still choose, and returns to the base language when there is none but a
	 * translation is displayed. With a pending import it loads that question and its translation
	 * and leaves the form in CONSULTA, or in CLAVE if the question no longer exists.
	 */
	public void buscarPregunta() {
		if (preguntaImportada == null) {
			// The language panel shows when a base language is set or when the user is about to be
			// asked for one.
			mostrarIdioma(UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO
					|| UserData.getInstance().isPreguntarIdioma());
			if (UserData.getInstance().isPreguntarIdioma()) {
				establecerIdiomaBase();
			}
			if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO && idiomaSeleccionado != null) {
				idiomaSeleccionado = null;
				buscarCodigo(pregunta);
			}
			return;
		}
		cargandoDatos(Misc.getBundle("Preguntas.cargando", new String[0]));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE
				+ ".buscarPregunta") {
			@Override
			public Boolean construct() {
				// Slots 0 to 2 are null when the two-argument setPreguntaImportada was used, which
				// leaves the combos as they are.
				centroItemDto = (CentroItemDto) preguntaImportada[0];
				asignaturaItemDto = (AsignaturaItemDto) preguntaImportada[1];
				cursoItemDto = (CursoItemDto) preguntaImportada[2];
				idTema = (Long) preguntaImportada[3];
				TipoIdiomaHoja idioma = (TipoIdiomaHoja) preguntaImportada[5];
				// A translation is selected only when a base language exists and differs from the
				// imported one: base ESPANOL with an INGLES import selects INGLES's code, an
				// ESPANOL import gives null.
				idiomaSeleccionado = UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO
						&& !UserData.getInstance().getIdiomaBase().equals(idioma) ? idioma
								.toValue() : null;
				// Position and total are only read when the question exists.
				pregunta = preguntaRepository.findById((Long) preguntaImportada[4]).orElse(null);
				if (pregunta != null) {
					numeroPregunta = pregunta.getOrden(idTema);
					totalPreguntas = preguntaRepository.findTotalPreguntas(idTema);
				}
				preguntaIdioma = idiomaSeleccionado == null ? null : preguntaIdiomaRepository
						.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
				if (preguntaIdioma != null) {
					totalPreguntasIdioma = preguntaIdiomaRepository.findTotalPreguntas(idTema, idiomaSeleccionado);
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// A null result leaves the state alone; either way the pending import is cleared
				// and the controls recomputed.
				if (data != null) {
					if (pregunta == null) {
						setEstado(CLAVE);
					} else {
						setEstado(CONSULTA);
						if (centroItemDto != null) {
							// Realigns the combos to the import's centro, subject and course;
							// skipped when the import carried no DTOs.
							seleccionarCentroAsignaturaCurso();
						}
						mostrarDatos();
					}
				}
				preguntaImportada = null;
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Second step of the cascade: replaces the subject list for the selected centro and then loads
	 * courses. An empty result clears everything below and tells the user.
	 */
	public void cargarAsignaturas() {
		cmbAsignatura.removeAllItems();
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					// cargando keeps addItem and the selection below from firing ItemHandler, so
					// cargarCursos runs once, at the end.
					cargando = true;
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					// A pending subject from search or import wins and is consumed; otherwise the
					// last item is chosen on the first load and the first item afterwards.
					if (asignaturaItemDto != null) {
						cmbAsignatura.setSelectedItem(asignaturaItemDto);
						asignaturaItemDto = null;
					} else if (seleccionarUltimo) {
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
	 * Exit steps one level back per state: EDICION asks whether to save, ALTA and CONSULTA go back
	 * to CLAVE, and CLAVE saves the selection and leaves the form.
	 */
	@Override
	public void salir() {
		switch (getEstado()) {
		case EDICION:
			int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar", new String[0]),
					Misc.getBundle("msg.salir", new String[0]), 3,
					AplOptionPane.Opcion.YES_NO, 1);
			// Dialog result 0 is yes and 1 is no; anything else keeps editing.
			if (opcion == 0) {
				btnGuardar.doClick();
			} else if (opcion == 1) {
				// Declining drops a translation that was never saved, then redisplays pregunta;
				// the edits lived only in the controls, so this shows the stored values again.
				if (preguntaIdioma != null && preguntaIdioma.getId() == null) {
					preguntaIdioma = null;
					idiomaSeleccionado = null;
				}
				setEstado(CONSULTA);
				mostrarDatos();
				ajustarControles();
			} else {
				setFoco();
			}
			break;
		case ALTA:
		case CONSULTA:
			// Leaving a question also leaves its translation, so the next question starts in the
			// base language.
			preguntaIdioma = null;
			idiomaSeleccionado = null;
			setEstado(CLAVE);
			ajustarControles();
			break;
		case CLAVE:
			// Remembers the combo selection in the bean that cargarParametros reads the next time.
			guardarParametros();
			if (modal) {
				dispose();
			}
			TCap.getInstance().panelLogo();
			break;
		default:
			break;
		}
	}

	/**
	 * Puts focus on the control a user would type into next, chosen by state and, while editing,
	 * by tab; case 0 is TAB_PREGUNTA.
	 */
	@Override
	public void setFoco() {
		switch (getEstado()) {
		case ALTA:
		case EDICION:
			switch (tabbedPane.getSelectedIndex()) {
			case 0:
				// cmbTipo is enabled only in ALTA; for a translation, where difficulty is
				// disabled, focus goes to the active question editor instead.
				if (cmbTipo.isEnabled()) {
					cmbTipo.requestFocus();
				} else if (preguntaIdioma == null) {
					cmbDificultad.requestFocus();
				} else {
					ajustarFoco();
				}
				return;
			case TAB_IMAGENES:
				radPregunta.requestFocus();
				return;
			case TAB_EXAMENES:
				tblExamenes.requestFocus();
				return;
			case TAB_OBSERVACIONES:
				texObservaciones.requestFocus();
				return;
			case TAB_RUBRICAS:
				tblCriterios.requestFocus();
				return;
			default:
				return;
			}
		case CLAVE:
			cmbCentro.requestFocus();
			return;
		case CONSULTA:
			// Selects the first row when none is selected so the table can be moved through by
			// keyboard at once.
			if (tabbedPane.getSelectedIndex() == TAB_EXAMENES && tblExamenes.getRowCount() != 0) {
				tblExamenes.setSelectedRow(tblExamenes.getSelectedRow() == -1 ? 0 : tblExamenes.getSelectedRow());
				tblExamenes.requestFocus();
			} else if (tabbedPane.getSelectedIndex() == TAB_RUBRICAS && tblCriterios.getRowCount() != 0) {
				tblCriterios.setSelectedRow(tblCriterios.getSelectedRow() == -1 ? 0 : tblCriterios.getSelectedRow());
				tblCriterios.requestFocus();
				// Refreshed here since the criteria tab can be entered after another question was
				// shown.
				texPuntuacionTotal.setText(getPuntuacionTotal());
			} else {
				pnlGeneral.requestFocus();
			}
			return;
		default:
			pnlGeneral.requestFocus();
			return;
		}
	}

	/**
	 * Queues a question by id within the current topic; slots 0 to 2 stay null so buscarPregunta
	 * does not touch the combos.
	 */
	public void setPreguntaImportada(final Long idPregunta, final TipoIdiomaHoja idioma) {
		preguntaImportada = new Object[6];
		preguntaImportada[3] = idTema;
		preguntaImportada[4] = idPregunta;
		preguntaImportada[5] = idioma;
	}

	/**
	 * The caller passes all six slots in order. Clearing cmbCentro first makes
	 * seleccionarCentroAsignaturaCurso set the centro again, which fires ItemHandler and reloads
	 * subjects and courses that then pick the pending DTOs.
	 */
	public void setPreguntaImportada(final Object... pregunta) {
		cmbCentro.setSelectedIndex(-1);
		preguntaImportada = pregunta;
	}

	/**
	 * Runs inside guardar's worker: copies every control into pregunta, stores it and returns a
	 * copy read back by id. Only the editors of the current type are read, test answers or the
	 * development answer and criteria.
	 */
	@Override
	protected Pregunta actualizar() throws Exception {
		pregunta.setTipo(cmbTipo.getSelectedItem());
		// Combo value 1 to 10 becomes 0 to 9, so 7 is stored as 6; mostrarDatos adds one back.
		pregunta.setDificultad(cmbDificultad.getSelectedItem().intValue() - 1);
		pregunta.setBasica(chkBasica.isSelected());
		pregunta.setBarajar(chkBarajarRespuestas.isSelected());
		Set<Etiqueta> etiquetas = Etiqueta.convertToSet(texEtiquetas.getText());
		// Tags gone from the text are gathered first and removed afterwards, so removeEtiqueta is
		// not called while forEach walks getEtiquetas; then every tag in the text is added.
		List<Etiqueta> borrar = new ArrayList<>();
		pregunta.getEtiquetas().forEach(etiqueta -> {
			if (!etiquetas.contains(etiqueta)) {
				borrar.add(etiqueta);
			}
		});
		borrar.forEach(etiqueta -> {
			pregunta.removeEtiqueta(etiqueta);
		});
		etiquetas.forEach(etiqueta -> {
			pregunta.addEtiqueta(etiqueta);
		});
		// The question text comes from whichever editor the LaTeX toggle makes active, and the
		// flag is saved with it.
		if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
			pregunta.setCuestion(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest
					.getText());
			pregunta.setLatex(btnLatexPreguntaTest.isSelected());
			actualizarRespuestas();
		} else {
			pregunta.setCuestion(btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo.getText()
					: htmlPreguntaDesarrollo.getText());
			pregunta.setLatex(btnLatexPreguntaDesarrollo.isSelected());
			actualizarRespuestaDesarrollo();
			actualizarCriterios();
		}
		// No icon removes the image; an icon with a description is a newly loaded one and replaces
		// it; an icon without description is left as it is, so a stored image is not rewritten.
		if (imgPregunta.getImageIcon() == null) {
			pregunta.removeImagen(null);
		} else if (imgPregunta.getImageIcon().getDescription() != null) {
			PreguntaImagen imagen = new PreguntaImagen(imgPregunta.getImageIcon(), imgPregunta.getOriginal());
			imagen.setPregunta(pregunta);
			pregunta.addImagen(imagen);
		}
		actualizarTemas();
		pregunta.setObservaciones(texObservaciones.getText());
		// Reading back by id hands the caller the stored state, including ids given on insert.
		Pregunta actualizada = preguntaRepository.update(pregunta);
		return preguntaRepository.findById(actualizada.getId()).orElse(null);
	}

	/**
	 * Recomputes enabled state from the form state and from whether a translation is shown. In
	 * translation mode only language-dependent content stays editable, namely question text,
	 * existing answers, images and the basic flag; topics, difficulty, tags, LaTeX toggles and
	 * correctness belong to the base question.
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		boolean clave = getEstado() == CLAVE;
		boolean consulta = getEstado() == CONSULTA;
		boolean edicion = getEstado() == EDICION;
		boolean alta = getEstado() == ALTA;

		MiscComponent.setFocusEnter(clave ? getContentPane() : tabbedPane, clave || edicion || alta);
		// Language switching is offered only while viewing a question.
		btnIdiomaEs.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaCa.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaEn.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaFr.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaGl.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaIt.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		// Topics can be chosen in CLAVE for navigation and while editing for membership, but not
		// for a translation.
		cmbCentro.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		cmbAsignatura.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		cmbCurso.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		tblTemas.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		lisTemas.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		cmbTipo.setEnabled(alta);
		cmbDificultad.setEnabled(preguntaIdioma == null && (edicion || alta));
		texEtiquetas.setEnabled(preguntaIdioma == null && (edicion || alta));
		chkBasica.setEnabled(edicion || alta);
		chkBarajarRespuestas.setEnabled(preguntaIdioma == null && (edicion || alta));
		// In translation mode an answer slot stays editable only if it already has text, so a
		// translation cannot add answers: a base question with three answers leaves slots 4 and 5
		// disabled.
		texRespuesta1.setEnabled((preguntaIdioma == null || !texRespuesta1.isEmpty()) && (edicion || alta));
		texRespuesta2.setEnabled((preguntaIdioma == null || !texRespuesta2.isEmpty()) && (edicion || alta));
		texRespuesta3.setEnabled((preguntaIdioma == null || !texRespuesta3.isEmpty()) && (edicion || alta));
		texRespuesta4.setEnabled((preguntaIdioma == null || !texRespuesta4.isEmpty()) && (edicion || alta));
		texRespuesta5.setEnabled((preguntaIdioma == null || !texRespuesta5.isEmpty()) && (edicion || alta));
		texObservaciones.setEnabled(preguntaIdioma == null && (edicion || alta));
		radPregunta.setEnabled(consulta || edicion || alta);
		radPregunta.setSelected(consulta || edicion || alta);
		imgPregunta.setEnabled(edicion || alta);
		for (int i = 0; i < correctas.length; i++) {
			setCaretPosition(respuestas[i]);
			// In CONSULTA a checkbox stays enabled when mostrarRespuestas gave it the tick icon of
			// a correct answer.
			correctas[i].setEnabled(preguntaIdioma == null
					&& (edicion || alta || correctas[i].getIcon() != null));
			// The enlarged-text button works in CONSULTA for non-empty answers, and while editing
			// on the same terms as the answer field.
			extendidas[i].setEnabled(consulta && !respuestas[i].isEmpty() || (preguntaIdioma == null || !respuestas[i]
					.isEmpty()) && (edicion || alta));
			radiosRespuestas[i].setEnabled(consulta && !respuestas[i].isEmpty() || edicion || alta);
			imagenesRespuestas[i].setEnabled(edicion || alta);
			latex[i].setEnabled(preguntaIdioma == null && (edicion || alta));
		}
		// A development question uses answer radio 0 for its model answer image, so it stays
		// available even with answer field 1 empty.
		if (cmbTipo.getSelectedItem() == TipoPregunta.DESARROLLO) {
			radiosRespuestas[0].setEnabled(consulta || edicion || alta);
		}
		tblCriterios.setEnabled(consulta || edicion || alta);
		btnBuscarEtiquetas.setEnabled(preguntaIdioma == null && (edicion || alta));
		btnImagenPregunta.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta1.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta2.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta3.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta4.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta5.setEnabled(consulta || edicion || alta);
		btnLatexPreguntaTest.setEnabled(preguntaIdioma == null && (edicion || alta));
		btnLatexPreguntaDesarrollo.setEnabled(preguntaIdioma == null && (edicion || alta));
		btnLatexRespuestaDesarrollo.setEnabled(preguntaIdioma == null && (edicion || alta));
		btnInsertarCriterio.setEnabled(edicion || alta);
		btnBorrarCriterio.setEnabled(edicion || alta);
		btnSubir.setEnabled(edicion || alta);
		btnBajar.setEnabled(edicion || alta);
		// Keeps the enabling set by super.ajustarControles but turns both buttons off for a
		// translation not yet saved.
		btnBorrar.setEnabled((preguntaIdioma == null || preguntaIdioma.getId() != null) && btnBorrar.isEnabled());
		btnRefrescar.setEnabled((preguntaIdioma == null || preguntaIdioma.getId() != null) && btnRefrescar.isEnabled());
		// A new question needs a course chosen in CLAVE, or can start from CONSULTA; never while a
		// translation is shown.
		btnNuevo.setEnabled(preguntaIdioma == null && (clave && cmbCurso.getSelectedItem() != null || consulta));
		btnTraducir.setEnabled(preguntaIdioma == null && consulta);
		btnImportar.setEnabled(clave || consulta);
		btnExportar.setEnabled(clave || consulta);
		btnHistorialPreguntas.setEnabled(clave);
		btnPreguntasPruebas.setEnabled(clave);
		btnBorrarPreguntas.setEnabled(clave);
		btnBorrarEtiquetas.setEnabled(clave);
		// Order matters: ajustarBotones may switch LaTeX toggles on, ajustarHtml then enables
		// editors by those toggles, and ajustarNavegacion sets btnBorrar again after the lines
		// above.
		ajustarBotones();
		ajustarHtml();
		ajustarNavegacion();
		// CLAVE returns to the first tab; CONSULTA refreshes the pagination label and the image
		// size tooltips.
		if (clave) {
			tabbedPane.setSelectedIndex(0);
		} else if (consulta) {
			mostrarPaginacion();
			mostrarDimensiones();
		}
		setFoco();
	}

	/**
	 * Focuses the editor holding the question text: the LaTeX area when its toggle is on, the HTML
	 * editor otherwise.
	 */
	protected void ajustarFoco() {
		JComponent componente = null;
		if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
			componente = btnLatexPreguntaTest.isSelected() ? texPreguntaTest : htmlPreguntaTest;
		} else {
			componente = btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo : htmlPreguntaDesarrollo;
		}
		componente.requestFocus();
	}

    /**
     * Enables navigation by position: first and previous unless at 1, last and next unless at
     * totalPreguntas. With 1 of 1 all four are off.
     */
    protected void ajustarNavegacion() {
        boolean consulta = getEstado() == CONSULTA;
        boolean edicion = getEstado() == EDICION;
        boolean alta = getEstado() == ALTA;

        btnPrimero.setEnabled(consulta && numeroPregunta != 1);
        btnAnterior.setEnabled(consulta && btnPrimero.isEnabled());
        btnUltimo.setEnabled(consulta && numeroPregunta != totalPreguntas);
        btnSiguiente.setEnabled(consulta && btnUltimo.isEnabled());

        btnEditar.setEnabled(consulta);
        // Deleting is allowed while viewing or editing, except for a translation that has no id
        // yet.
        btnBorrar.setEnabled((consulta || edicion) && (preguntaIdioma == null || preguntaIdioma.getId() != null));
        btnPrevisualizar.setEnabled(consulta || edicion || alta);
        btnHistorial.setEnabled(consulta);
    }

    protected void ayuda() {
        AplOptionPane.showDialog(
                this,
                Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    /**
     * Shows the BAJA state while asking for confirmation and restores the previous state if the
     * user declines. On yes it deletes either the whole question or only the displayed translation
     * and then moves to the previous question.
     */
    protected void borrar() {
        AbstractAplDialog.Estado aux = getEstado();
        setEstado(BAJA);
        ajustarControles();
        // OK_OPTION is 0, the value the dialog returns for yes.
        if (AplOptionPane.showDialog(
                getContentPane(),
                Misc.getBundle("Preguntas.msg.confirmarBorrar"),
                Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE,
                AplOptionPane.Opcion.YES_NO,
                1) == JOptionPane.OK_OPTION) {
            cargandoDatos(Misc.getBundle("Preguntas.borrando"));
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {

                @Override
                public Boolean construct() {
                    // Counts are lowered before deleting so the pagination shown afterwards
                    // matches; idTema is taken from the single ticked topic, null when none or
                    // several are ticked.
                    totalPreguntas--;
                    idTema = getTemaSeleccionadoId();
                    // Without a translation the question itself is deleted; with one, only the
                    // translation and one from its count.
                    if (preguntaIdioma == null) {
                        preguntaRepository.delete(pregunta.getId());
                    } else {
                        totalPreguntasIdioma--;
                        preguntaIdiomaRepository.deleteById(preguntaIdioma.getId());
                    }
                    return true;
                }

                @Override
                public void finished(final Boolean data) {
                    setEstado(CONSULTA);
                    if (data != null) {
                        // findPrevious is given the deleted question still held in pregunta, and
                        // buscarAnterior falls back to the first question when none comes before
                        // it.
                        buscarAnterior();
                    }
                    ajustarControles();
                }
            };
            worker.queue(getContentPane());
        } else {
            // Declining puts back the state the form had before BAJA.
            setEstado(aux);
            ajustarControles();
        }
    }

    /**
     * Opens the search dialog; a null result means it was cancelled. Otherwise it stores the found
     * centro, subject and course as pending selections and loads the question by id.
     */
    protected void buscar() {
        BuscarPreguntas buscar = TCap.getBean("buscarPreguntas", BuscarPreguntas.class,
                TCap.getInstance());
        PreguntaFindValue fv = buscar.getPreguntaFindValue();
        if (fv == null) {
            setFoco();
        } else {
            // Null keeps the base language, either because there is none or because the found
            // question's language equals it; any other language selects that translation.
            idiomaSeleccionado = UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO ||
                    UserData.getInstance().getIdiomaBase().toValue().equals(fv.getIdioma()) ? null : fv.getIdioma();
            centroItemDto = buscar.getCentroItemDto();
            asignaturaItemDto = buscar.getAsignaturaItemDto();
            cursoItemDto = buscar.getCursoItemDto();
            idTema = fv.getIdTema();

            // buscarCodigo only reads the id, so a builder stub with just the id is enough.
            buscarCodigo(Pregunta.builder().id(fv.getId()).build());
        }
    }

    /**
     * Moves one question back within idTema. If the previous question lacks the selected
     * translation, ajustarPreguntaIdioma decides what happens; if no question comes before, it
     * goes to the first.
     */
    protected void buscarAnterior() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoAnterior"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findPrevious(idTema, pregunta).orElse(null);
                if (pregunta != null) {
                    preguntaIdioma = idiomaSeleccionado == null ? null :
                            preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data == null) {
                    ajustarControles();
                } else {
                    // False means the language change was taken over by the translation dialog or
                    // undone, and nothing more is shown here.
                    if (!ajustarPreguntaIdioma(true)) {
                        return;
                    }
                    if (pregunta == null) {
                        buscarPrimero();
                    } else {
                        mostrarDatos();
                        // Kept in step with the move, so 4 becomes 3; a jump to the first question
                        // sets it to 1 instead.
                        numeroPregunta--;
                        ajustarControles();
                    }
                }
            }
        };
        worker.queue(getContentPane());
    }

    protected void buscarCodigo() {
        // Do nothing
    }

    /**
     * Loads the question with the id of aux, its position and total in idTema and, when a language
     * is selected, its translation. On success it aligns the combos with any pending selection and
     * shows the question in CONSULTA.
     */
    @Override
    protected void buscarCodigo(Pregunta aux) {
        cargandoDatos(Misc.getBundle("Preguntas.cargando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findById(aux.getId()).orElse(null);
                numeroPregunta = pregunta.getOrden(idTema);
                totalPreguntas = preguntaRepository.findTotalPreguntas(idTema);
                preguntaIdioma = idiomaSeleccionado == null ? null :
                        preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
                if (preguntaIdioma != null) {
                    totalPreguntasIdioma = preguntaIdiomaRepository.findTotalPreguntas(idTema, idiomaSeleccionado);
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // Pending DTOs come from buscar or an import; otherwise the combos stay as they
                // are.
                if (data != null && centroItemDto != null) {
                    seleccionarCentroAsignaturaCurso();
                }
                // Same missing-translation handling as navigation, but with false so that
                // declining restores the previous language rather than the base one.
                if (!ajustarPreguntaIdioma(false)) {
                    return;
                }
                if (pregunta != null) {
                    setEstado(CONSULTA);
                    mostrarDatos();
                }
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Loads the first question of idTema and refreshes the totals. An empty topic returns to CLAVE
     * with a warning naming the last ticked topic.
     */
    protected void buscarPrimero() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoPrimera"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findFirst(idTema).orElse(null);
                totalPreguntas = preguntaRepository.findTotalPreguntas(idTema);
                preguntaIdioma = idiomaSeleccionado == null || pregunta == null ? null :
                        preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
                if (preguntaIdioma != null) {
                    totalPreguntasIdioma = preguntaIdiomaRepository.findTotalPreguntas(idTema, idiomaSeleccionado);
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null) {
                    if (!ajustarPreguntaIdioma(true)) {
                        return;
                    }
                    if (pregunta == null) {
                        setEstado(CLAVE);
                        AplOptionPane.showDialog(
                                getContentPane(),
                                Misc.getBundle("Preguntas.msg.noExisten", lisTemas.getItem(lisTemas.getLastSelectedIndex())),
                                Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
                        );
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                        numeroPregunta = 1;
                    }
                }
                ajustarControles();
                // Position 1 has nothing before it, so first and previous are turned off.
                if (getEstado() == CONSULTA) {
                    btnPrimero.setEnabled(false);
                    btnAnterior.setEnabled(false);
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Moves one question forward within idTema; past the end it goes to the last question,
     * mirroring buscarAnterior.
     */
    protected void buscarSiguiente() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoSiguiente"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findNext(idTema, pregunta).orElse(null);
                if (pregunta != null) {
                    preguntaIdioma = idiomaSeleccionado == null ? null :
                            preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data == null) {
                    ajustarControles();
                } else {
                    if (!ajustarPreguntaIdioma(true)) {
                        return;
                    }
                    if (pregunta == null) {
                        buscarUltimo();
                    } else {
                        mostrarDatos();
                        // Kept in step with the move, so 3 becomes 4.
                        numeroPregunta++;
                        ajustarControles();
                    }
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Loads the last question of idTema; its position is the total, e.g. the 9th of 9.
     */
    protected void buscarUltimo() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoUltima"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findLast(idTema).orElse(null);
                totalPreguntas = preguntaRepository.findTotalPreguntas(idTema);
                preguntaIdioma = idiomaSeleccionado == null || pregunta == null ? null :
                        preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
                if (preguntaIdioma != null) {
                    totalPreguntasIdioma = preguntaIdiomaRepository.findTotalPreguntas(idTema, idiomaSeleccionado);
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null) {
                    if (!ajustarPreguntaIdioma(true)) {
                        return;
                    }
                    if (pregunta == null) {
                        setEstado(CLAVE);
                        AplOptionPane.showDialog(
                                getContentPane(),
                                Misc.getBundle("Preguntas.msg.noExisten", lisTemas.getItem(lisTemas.getLastSelectedIndex())),
                                Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
                        );
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                        numeroPregunta = totalPreguntas;
                    }
                }
                ajustarControles();
                // At the last position next and last have nothing to go to.
                if (getEstado() == CONSULTA) {
                    btnSiguiente.setEnabled(false);
                    btnUltimo.setEnabled(false);
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Checks run in order and stop at the first failure, which shows a message, focuses the field
     * concerned and returns false: at least one topic, question text present and within 5000
     * characters, then the answers for test questions and the LaTeX widths for both types. Text
     * failures name the field by its tooltip and switch to the question tab.
     */
    protected boolean comprobar() {
        // A question must belong to at least one topic, since saving orders it within its topics.
        if (tblTemas.getRowCount() == 0) {
            AplOptionPane.showDialog(
                    getContentPane(),
                    Misc.getBundle("Preguntas.msg.seleccionarTema"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
            );
            cmbCentro.requestFocus();
            return false;
        }
        if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
            if (btnLatexPreguntaTest.isSelected()) {
                if (texPreguntaTest.isEmpty()) {
                    tabbedPane.setSelectedIndex(0);
                    AplOptionPane.showDialog(
                            getContentPane(),
                            Misc.getBundle("msg.requerido", texPreguntaTest.getToolTipText()),
                            Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
                    );
                    texPreguntaTest.requestFocus();
                    return false;
                }
                // A 5001-character question, for example, is refused with the limit quoted in the
                // message.
                if (texPreguntaTest.getText().length() > 5000) {
                    tabbedPane.setSelectedIndex(0);
                    AplOptionPane.showDialog(
                            getContentPane(),
                            Misc.getBundle("msg.longitudMaxima", texPreguntaTest.getToolTipText(), String.valueOf(5000)),
                            Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
                    );
                    texPreguntaTest.requestFocus();
                    return false;
                }
            } else {
                if (htmlPreguntaTest.isEmpty()) {
                    tabbedPane.setSelectedIndex(0);
                    AplOptionPane.showDialog(
                            getContentPane(),
                            Misc.getBundle("msg.requerido", htmlPreguntaTest.getToolTipText()),
                            Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
                    );
                    htmlPreguntaTest.requestFocus();
                    return false;
                }
                if (htmlPreguntaTest.getText().length() > 5000) {
                    tabbedPane.setSelectedIndex(0);
                    AplOptionPane.showDialog(
                            getContentPane(),
                            Misc.getBundle("msg.longitudMaxima", htmlPreguntaTest.getToolTipText(), String.valueOf(5000)),
                            Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
                    );
                    htmlPreguntaTest.requestFocus();
                    return false;
                }
            }
            // comprobarLatex only runs once the answers pass.
            if (!comprobarRespuestas() || !comprobarLatex()) {
                return false;
            }
        } else {
            if (btnLatexPreguntaDesarrollo.isSelected()) {
                if (texPreguntaDesarrollo.isEmpty()) {
                    tabbedPane.setSelectedIndex(0);
                    AplOptionPane.showDialog(
                            getContentPane(),
                            Misc.getBundle("msg.requerido", texPreguntaDesarrollo.getToolTipText()),
                            Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE
                    );
                    texPreguntaDesarrollo.requestFocus();
                    return false;
                }
            } else {
                if (htmlPreguntaDesarrollo.isEmpty()) {
                    tabbedPane.setSelectedIndex(0);
                    AplOptionPane.showDialog(
                            getContentPane(),
                            Misc.getBundle("msg.requerido", htmlPreguntaDesarrollo.getToolTipText()),
                            Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE
                    );
                    htmlPreguntaDesarrollo.requestFocus();
                    return false;
                }
                if (htmlPreguntaDesarrollo.getText().length() > 5000) {
                    tabbedPane.setSelectedIndex(0);
                    AplOptionPane.showDialog(
                            getContentPane(),
                            Misc.getBundle("msg.longitudMaxima", htmlPreguntaDesarrollo.getToolTipText(), String.valueOf(5000)),
                            Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE
                    );
                    htmlPreguntaDesarrollo.requestFocus();
                    return false;
                }
                if (!htmlRespuestaDesarrollo.isEmpty() && htmlRespuestaDesarrollo.getText().length() > 10_000) {
                    tabbedPane.setSelectedIndex(0);
                    AplOptionPane.showDialog(
                            getContentPane(),
                            Misc.getBundle("msg.longitudMaxima", htmlRespuestaDesarrollo.getToolTipText(), String.valueOf(10_000)),
                            Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE
                    );
                    htmlRespuestaDesarrollo.requestFocus();
                    return false;
                }
            }
            if (!comprobarLatex()) {
                return false;
            }
        }
        return true;
    }

    protected void crear() {
        // Do nothing
    }

    /**
     * Replaces the base key handler so this form's shortcuts are handled.
     */
    @Override
    protected FormKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    /**
     * Sets EDICION before loading so mostrarDatos formats for editing: image-only answers appear
     * empty and checkboxes lose their tick icons. The question is reread so edits start from
     * stored data; if it is gone the form returns to CLAVE.
     */
    protected void editar() {
        setEstado(EDICION);
        cargandoDatos(Misc.getBundle("Preguntas.cargando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findById(pregunta.getId()).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null) {
                    if (pregunta == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }
                }
                ajustarControles();
            }
        };
        worker.execute(getContentPane());
    }

    protected Pregunta getPreguntaModificada() {
        return pregunta;
    }

    /**
     * Validates the controls first and saves nothing if comprobar fails. The save runs in a
     * worker; on success the form shows the stored question in CONSULTA, and when the worker
     * yields no result the edit state is kept.
     */
    protected void guardar() {
        if (comprobar()) {
            cargandoDatos(Misc.getBundle("Preguntas.guardando"));
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".guardar") {
                Tema tema = null;

                @Override
                public Boolean construct() throws Exception {
                    try {
                        // Taken before saving, since saving gives a new question its id.
                        boolean alta = pregunta.getId() == null;
                        // A null language means the base question is edited; otherwise only the
                        // translation is written.
                        if (idiomaSeleccionado == null) {
                            pregunta = actualizar();
                        } else {
                            preguntaIdioma = actualizarIdioma();
                        }
                        // A new question or a translation needs its position and totals
                        // recomputed, taken from its first topic in order.
                        if (alta || idiomaSeleccionado != null) {
                            tema = pregunta.getTemasOrdenados().get(0);
                            if (tema != null) {
                                numeroPregunta = pregunta.getOrden(tema.getId());
                                totalPreguntas = preguntaRepository.findTotalPreguntas(tema.getId());
                                if (preguntaIdioma != null) {
                                    totalPreguntasIdioma = preguntaIdiomaRepository.findTotalPreguntas(tema.getId(), idiomaSeleccionado);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // On failure the in-memory question is replaced by the stored one so it
                        // does not keep half-applied changes; a failure of this reload is only
                        // logged, so the original exception is the one rethrown.
                        try {
                            pregunta = preguntaRepository.findById(pregunta.getId()).orElse(null);
                        } catch (Exception e2) {
                            AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
                        }
                        throw e;
                    }
                    return true;
                }

                @Override
                public void finished(final Boolean data) {
                    if (data != null) {
                        setEstado(CONSULTA);
                        mostrarDatos();
                    }
                    ajustarControles();
                }
            };
            worker.execute(getContentPane());
        }
    }

    /**
     * Clears the form while keeping the centro, subject and course selection: they are read before
     * super.limpiarForm and put back under cargando so ItemHandler does not reload the cascade.
     */
    @Override
    protected void limpiarForm() {
        CentroItemDto centroDto = cmbCentro.getSelectedItem();
        AsignaturaItemDto asignaturaDto = cmbAsignatura.getSelectedItem();
        CursoItemDto cursoDto = cmbCurso.getSelectedItem();

        super.limpiarForm();

        limpiarRespuestas();
        limpiarIdiomas();

        modeloTemas.removeAll();
        modeloExamenes.removeAll();
        modeloCriterios.removeAll();

        idTema = null;
        pregunta = null;
        numeroPregunta = 0;
        totalPreguntas = 0;
        // Also drops a pending course so mostrarTemas does not wait for a course switch.
        cursoItemDto = null;

        lblEstado.setText(null);

        cargando = true;
        cmbCentro.setSelectedItem(centroDto);
        cmbAsignatura.setSelectedItem(asignaturaDto);
        cmbCurso.setSelectedItem(cursoDto);
        cargando = false;
    }

    protected void listado() {
    }

    /**
     * Copies pregunta, and preguntaIdioma when set, into the controls. Setting the type first lets
     * TipoItemHandler switch the card and the rúbricas tab before the fields of that type are
     * filled.
     */
    protected void mostrarDatos() {
        cmbTipo.setSelectedItem(pregunta.getTipo());
        // Runs before the rest so idiomaAnterior and preguntaIdiomaAnterior record what is now
        // being shown.
        seleccionarIdioma();
        // Stored 0 to 9, shown 1 to 10.
        cmbDificultad.setSelectedItem(pregunta.getDificultad() + 1);
        chkBasica.setSelected(pregunta.isBasica());
        chkBarajarRespuestas.setSelected(pregunta.isBarajar());
        texEtiquetas.setText(Etiqueta.convertToString(pregunta.getEtiquetas()));
        // Test questions show translated text when a translation is loaded; development questions
        // have no translations and show the base text.
        if (pregunta.getTipo() == TipoPregunta.TEST) {
            if (pregunta.isLatex()) {
                texPreguntaTest.setText(preguntaIdioma == null ? pregunta.getCuestion() : preguntaIdioma.getCuestion());
            } else {
                htmlPreguntaTest.setText(preguntaIdioma == null ? pregunta.getCuestion() : preguntaIdioma.getCuestion());
            }
            btnLatexPreguntaTest.setSelected(pregunta.isLatex());
            cambiarBtnLatex(btnLatexPreguntaTest);
            mostrarRespuestas();
            ((CardLayout) pnlTest.getLayout()).show(pnlTest, pregunta.isLatex() ? CARD_TEST_AREA : CARD_TEST_HTML);
        } else {
            if (pregunta.isLatex()) {
                texPreguntaDesarrollo.setText(pregunta.getCuestion());
            } else {
                htmlPreguntaDesarrollo.setText(pregunta.getCuestion());
            }
            btnLatexPreguntaDesarrollo.setSelected(pregunta.isLatex());
            cambiarBtnLatex(btnLatexPreguntaDesarrollo);
            mostrarRespuestaDesarrollo();
            mostrarCriterios();
            ((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo, pregunta.isLatex() ? CARD_DESARROLLO_AREA : CARD_DESARROLLO_HTML);
        }
        // Image order for test questions: the translation's image, then the question's, then the
        // default placeholder.
        if (pregunta.getImagen() == null && (preguntaIdioma == null || preguntaIdioma.getImagen() == null)) {
            imgPregunta.setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
        } else {
            if (pregunta.getTipo() == TipoPregunta.TEST && preguntaIdioma != null && preguntaIdioma.getImagen() != null) {
                imgPregunta.setImageIcon(preguntaIdioma.getImagen().getImagenIcon(), preguntaIdioma.getImagen().getOriginalIcon());
            } else {
                imgPregunta.setImageIcon(pregunta.getImagen().getImagenIcon(), pregunta.getImagen().getOriginalIcon());
            }
        }
        // Topics and exams are refreshed for every display; mostrarExamenes queries the repository
        // directly.
        mostrarTemas();
        mostrarExamenes();
        texObservaciones.setText(pregunta.getObservaciones());
    }

    /**
     * Starts a new test question with default difficulty and shuffling on. If exactly one topic
     * was ticked, its title is remembered before the form is cleared, then ticked again and added
     * to the topics table through MouseHandler.
     */
    protected void nuevo() {
        String temaSeleccionado = lisTemas.getSelectedCheckboxsCount() == 1 ? lisTemas.getItem(lisTemas.getLastSelectedIndex()) : null;
        limpiarForm();

        // ALTA is set and controls adjusted before the cards are chosen, since ajustarBotones may
        // turn the LaTeX toggles on in ALTA.
        setEstado(ALTA);
        ajustarControles();
        cmbTipo.setSelectedItem(TipoPregunta.TEST);
        cmbDificultad.setSelectedItem(DEFAULT_DIFICULTAD);
        chkBarajarRespuestas.setSelected(true);
        ((CardLayout) pnlTest.getLayout()).show(pnlTest, btnLatexPreguntaTest.isSelected() ? CARD_TEST_AREA : CARD_TEST_HTML);
        ((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo, btnLatexPreguntaDesarrollo.isSelected() ? CARD_DESARROLLO_AREA : CARD_DESARROLLO_HTML);
        ((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta, btnLatexRespuestaDesarrollo.isSelected() ? CARD_RESPUESTA_AREA : CARD_RESPUESTA_HTML);
        pregunta = new Pregunta();
        // A new question takes the user's base language code, or null when there is none.
        pregunta.setIdioma(UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO ? null : UserData.getInstance().getIdiomaBase().toValue());
        seleccionarIdioma();
        tabbedPane.setSelectedIndex(0);
        if (temaSeleccionado != null) {
            lisTemas.setSelectedCheckboxValue(temaSeleccionado);
            // A null event makes MouseHandler use the last ticked item, which in ALTA adds that
            // topic as the question's first row.
            mouseHandler.mouseClicked(null);
            if (cmbTipo.isEnabled()) {
                cmbTipo.requestFocus();
            } else {
                cmbDificultad.requestFocus();
            }
        }
    }

    /**
     * Rereads the current question and redisplays it if it still exists.
     */
    protected void refrescar() {
        cargandoDatos(Misc.getBundle("Preguntas.refrescando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {
            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findById(pregunta.getId()).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // A question deleted elsewhere is not redisplayed; only the controls are
                // recomputed.
                if (data != null && pregunta != null) {
                    mostrarDatos();
                }
                ajustarControles();
            }
        };
        worker.execute(getContentPane());
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    /**
     * Rebuilds the criteria of pregunta from the table rows. Rows with a blank description are
     * skipped and orders are renumbered consecutively, so rows "A", blank, "B" become orders 1 and
     * 2.
     */
    private void actualizarCriterios() {
        // Ending an active edit first commits the value still in the cell editor.
        if (tblCriterios.isEditing()) {
            tblCriterios.editingStopped(null);
        }
        // Nothing to do when the question has no criteria collection and the table is empty.
        if (pregunta.getCriterios() == null && tblCriterios.getRowCount() == 0) {
            return;
        }
        int j = 1;
        for (int i = 0;i < tblCriterios.getRowCount();i++) {
            String aux = getDescripcionCriterio(i);
            if (aux != null && !aux.isEmpty()) {
                Criterio criterio = getCriterio(i);
                // A null hidden entity means the row was typed in this session and needs a new
                // Criterio.
                if (criterio == null) {
                    criterio = Criterio.builder()
                            .orden(j++)
                            .pregunta(pregunta)
                            .build();
                } else {
                    criterio.setOrden(j++);
                }
                criterio.setDescripcion(aux);
                criterio.setPuntuacion(getPuntuacionCriterio(i));
                pregunta.addCriterio(criterio);
            }
        }
    }

    /**
     * Writes the translation from the controls and stores it. Only the test question editors are
     * read, as translations exist only for test questions; images follow the same rule as in
     * actualizar.
     */
    private PreguntaIdioma actualizarIdioma() throws Exception {
        preguntaIdioma.setPregunta(pregunta);
        preguntaIdioma.setIdioma(idiomaSeleccionado);
        preguntaIdioma.setCuestion(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest.getText());
        if (imgPregunta.getImageIcon() == null) {
            preguntaIdioma.setImagen(null);
        } else if (imgPregunta.getImageIcon().getDescription() != null) {
            preguntaIdioma.setImagen(new PreguntaImagenIdioma(imgPregunta.getImageIcon(), imgPregunta.getOriginal()));
        }
        actualizarIdiomaRespuestas();
        return preguntaIdiomaRepository.update(preguntaIdioma);
    }

    /**
     * Rebuilds the translation's answer set from the answer fields, one per base answer. A slot is
     * included when the base answer has text or the slot shows an image; existing translated
     * answers are matched by order, new ones copy correctness, LaTeX flag and order from the base
     * answer.
     */
    private void actualizarIdiomaRespuestas() {

        Set<RespuestaIdioma> set = new HashSet<>();
        for (int i = 0; i < pregunta.getRespuestas().size(); i++) {
            // mostrarRespuestas attached the base Respuesta to each field under client key "".
            Respuesta aux = (Respuesta) respuestas[i].getClientProperty("");
            if (!aux.getTexto().isEmpty() || imagenesRespuestas[i].getImageIcon() != null) {
                RespuestaIdioma respuesta = getRespuestaIdioma(aux);
                if (respuesta == null) {
                    respuesta = RespuestaIdioma.builder()
                            .preguntaIdioma(preguntaIdioma)
                            .correcta(aux.isCorrecta())
                            .latex(aux.isLatex())
                            .orden(aux.getOrden())
                            .texto(respuestas[i].isEmpty() ? "#onlyImage" : respuestas[i].getText())
                            .build();
                } else {
                    // An empty field with an image stores the "#onlyImage" marker instead of text.
                    respuesta.setTexto(respuestas[i].isEmpty() ? "#onlyImage" : respuestas[i].getText());
                }
                if (imagenesRespuestas[i].getDescription() != null) {
                    respuesta.setImagen(new RespuestaImagenIdioma(imagenesRespuestas[i].getImageIcon(), imagenesRespuestas[i].getOriginal()));
                } else {
                    if (imagenesRespuestas[i].getImageIcon() == null) {
                        respuesta.setImagen(null);
                    }
                }
                set.add(respuesta);
            }
        }
        // The new set replaces the whole previous one.
        preguntaIdioma.setRespuestas(set);
    }

    /**
     * Writes the five answer slots into pregunta. An empty slot with no image removes its stored
     * answer when editing; any other slot updates its attached Respuesta or builds a new one.
     * Order is the slot index from 0, so answers typed in slots 1 and 3 get orders 0 and 2 with
     * the gap kept.
     */
    private void actualizarRespuestas() {
        Respuesta respuesta = null;
        for (int i = 0; i < respuestas.length; i++) {
            respuesta = (Respuesta) respuestas[i].getClientProperty("");
            if (respuestas[i].isEmpty() && imagenesRespuestas[i].getImageIcon() == null) {
                // In ALTA there is no stored answer to remove.
                if (getEstado() == EDICION && respuesta != null) {
                    pregunta.removeRespuesta(respuesta);
                }
            } else {
                if (respuesta == null) {
                    respuesta = Respuesta.builder()
                            .orden(i)
                            .texto(respuestas[i].isEmpty() ? "#onlyImage" : respuestas[i].getText())
                            .correcta(correctas[i].isSelected())
                            .pregunta(pregunta)
                            .build();
                } else {
                    respuesta.setOrden(i);
                    respuesta.setTexto(respuestas[i].isEmpty() ? "#onlyImage" : respuestas[i].getText());
                    respuesta.setCorrecta(correctas[i].isSelected());
                }
                if (imagenesRespuestas[i].getImageIcon() == null) {
                    // A slot without an image clears any image on the answer. Only a new image
                    // (one with a description) is stored, as with the question image.
                    respuesta.removeImagen(null);
                } else if (imagenesRespuestas[i].getDescription() != null) {
                    RespuestaImagen imagen = new RespuestaImagen(imagenesRespuestas[i].getImageIcon(), imagenesRespuestas[i].getOriginal());
                    imagen.setRespuesta(respuesta);
                    respuesta.addImagen(imagen);
                }
                // Each answer keeps its own LaTeX flag from its toggle.
                respuesta.setLatex(latex[i].isSelected());
                pregunta.addRespuesta(respuesta);
            }
        }
    }

    /**
     * Writes the model answer from the active editor and imgRespuesta1; nothing is created when
     * there is no stored answer and neither text nor image was entered.
     */
    private void actualizarRespuestaDesarrollo() {
        RespuestaDesarrollo respuestaDesarrollo = pregunta.getRespuestaDesarrollo();
        String texto = btnLatexRespuestaDesarrollo.isSelected() ? texRespuestaDesarrollo.getText() : htmlRespuestaDesarrollo.getText();
        if (respuestaDesarrollo == null && (texto == null || texto.length() == 0) && imgRespuesta1.getImageIcon() == null) {
            return;
        }
        if (respuestaDesarrollo == null) {
            respuestaDesarrollo = RespuestaDesarrollo.builder()
                    .texto(texto)
                    .latex(btnLatexRespuestaDesarrollo.isSelected())
                    .pregunta(pregunta)
                    .build();
        } else {
            respuestaDesarrollo.setTexto(texto);
            respuestaDesarrollo.setLatex(btnLatexRespuestaDesarrollo.isSelected());
        }
        // Same image rule as for the question image: no icon clears, a described icon replaces,
        // any other is left alone.
        if (imgRespuesta1.getImageIcon() == null) {
            respuestaDesarrollo.removeImagen(null);
        } else if (imgRespuesta1.getImageIcon().getDescription() != null) {
            RespuestaDesarrolloImagen imagen = new RespuestaDesarrolloImagen(imgRespuesta1.getImageIcon(), imgRespuesta1.getOriginal());
            imagen.setRespuesta(respuestaDesarrollo);
            respuestaDesarrollo.setImagen(imagen);
        }
        pregunta.setRespuestaDesarrollo(respuestaDesarrollo);
    }

    /**
     * Adds every topic row to pregunta with an order. A topic the stored question already has
     * keeps its order; a new one goes last, so with 12 questions in the topic the order is 13.
     */
    private void actualizarTemas() {
        Tema tema;
        int orden;
        for (int i = 0; i < tblTemas.getRowCount(); i++) {
            tema = getTema(i);
            if (pregunta.getId() != null && pregunta.getTemasOrdenados().contains(tema)) {
                orden = pregunta.getOrden(tema.getId());
            } else {
                orden = preguntaRepository.findTotalPreguntas(tema.getId());
                orden++;
            }
            pregunta.addTema(tema, orden);
        }
    }

    /**
     * Enables the view buttons for images and formulas and, in ALTA and EDICION, applies the
     * user's LaTeX preference to empty editors.
     */
    private void ajustarBotones() {
        if (getEstado() == CONSULTA || getEstado() == EDICION) {
            btnVerImagenPreguntaTest.setEnabled(cmbTipo.getSelectedItem() == TipoPregunta.TEST && imgPregunta.getImageIcon() != null);
            btnVerImagenPreguntaDesarrollo.setEnabled(cmbTipo.getSelectedItem() == TipoPregunta.DESARROLLO && imgPregunta.getImageIcon() != null);
            btnVerImagenRespuestaDesarrollo.setEnabled(cmbTipo.getSelectedItem() == TipoPregunta.DESARROLLO && imgRespuesta1.getImageIcon() != null);
            btnVerPreguntaTest.setEnabled(btnLatexPreguntaTest.isSelected());
            btnVerPreguntaDesarrollo.setEnabled(btnLatexPreguntaDesarrollo.isSelected());
            btnVerRespuestaDesarrollo.setEnabled(btnLatexRespuestaDesarrollo.isSelected());
            for (int i = 0; i < verImagenesRespuestas.length; i++) {
                verImagenesRespuestas[i].setEnabled(imagenesRespuestas[i].getImageIcon() != null);
                verFormulas[i].setEnabled(latex[i].isSelected());
                // With the LaTeX preference on, empty answer slots are switched to LaTeX while
                // editing.
                if (getEstado() == EDICION && respuestas[i].isEmpty() && UserData.getInstance().isLatex()) {
                    latex[i].setSelected(true);
                    verFormulas[i].setEnabled(true);
                }
            }
            // A stored development answer without text is switched to LaTeX mode, the handler
            // copying the HTML editor's content into the area.
            if (getEstado() == EDICION && pregunta.getTipo() == TipoPregunta.DESARROLLO && pregunta.getRespuestaDesarrollo() != null && pregunta.getRespuestaDesarrollo().getTexto() == null) {
                btnLatexRespuestaDesarrollo.setSelected(true);
                btnLatexActionPerformed(btnLatexRespuestaDesarrollo, btnVerRespuestaDesarrollo, texRespuestaDesarrollo, htmlRespuestaDesarrollo);
            }
        } else if (getEstado() == AbstractAplDialog.Estado.ALTA) {
            // In ALTA every image view button is on, whether or not an image is loaded.
            btnVerImagenPreguntaTest.setEnabled(true);
            btnVerImagenPreguntaDesarrollo.setEnabled(true);
            btnVerImagenRespuestaDesarrollo.setEnabled(true);
            for (int i = 0; i < verImagenesRespuestas.length; i++) {
                verImagenesRespuestas[i].setEnabled(true);
            }
            if (UserData.getInstance().isLatex()) {
                btnLatexPreguntaTest.setSelected(true);
                btnVerPreguntaTest.setEnabled(true);
                btnLatexPreguntaDesarrollo.setSelected(true);
                btnVerPreguntaDesarrollo.setEnabled(true);
                btnLatexRespuestaDesarrollo.setSelected(true);
                btnVerRespuestaDesarrollo.setEnabled(true);
                for (int i = 0; i < latex.length; i++) {
                    latex[i].setSelected(true);
                    verFormulas[i].setEnabled(true);
                }
            }
        }
    }

	/**
	 * Dependiendo del parámetro, los criterios se activan o se desactivan.
	 * 
	 * @param activar
	 */
	private void ajustarCriterios(final boolean activar) {
		if (!activar) {
			// Para evitar problemas, se finaliza la edición de las celdas y se quita la selección.
			tblCriterios.editingStopped(null);
			tblCriterios.clearSelection();

			// Se eliminan las filas sin texto.
			for (int i = tblCriterios.getRowCount() - 1; i >= 0; i--) {
				// Walking from the last row down keeps the indexes of rows still to check
				// unchanged after removeRow.
				if (tblCriterios.getValueAt(i, 1) == null) {
					modeloCriterios.removeRow(i);
				}
			}
		}

		// Only delete, up and down follow table focus; insert stays available.
		btnBorrarCriterio.setEnabled(activar);
		btnSubir.setEnabled(activar);
		btnBajar.setEnabled(activar);
	}

	/**
	 * Se activan uno de los dos controles, o el de html o el latex.
	 */
	private void ajustarHtml() {
		final boolean edicion = getEstado() == EDICION;
		final boolean alta = getEstado() == ALTA;
		// In CLAVE and CONSULTA both controls of each pair are disabled.
		texPreguntaTest.setEnabled((edicion || alta) && btnLatexPreguntaTest.isSelected());
		htmlPreguntaTest.setEnabled((edicion || alta) && !btnLatexPreguntaTest.isSelected());
		texPreguntaDesarrollo.setEnabled((edicion || alta) && btnLatexPreguntaDesarrollo.isSelected());
		htmlPreguntaDesarrollo.setEnabled((edicion || alta) && !btnLatexPreguntaDesarrollo.isSelected());
		texRespuestaDesarrollo.setEnabled((edicion || alta) && btnLatexRespuestaDesarrollo.isSelected());
		htmlRespuestaDesarrollo.setEnabled((edicion || alta) && !btnLatexRespuestaDesarrollo.isSelected());
	}

	/**
	 * Si no existe la traducción de la pregunta al idioma seleccionado, se ofrece traducirla o se anula el
	 * cambio de idioma.
	 * 
	 * @param navegacion
	 *            Se activa cuando se cambia de una pregunta a otra.
	 * @return false si se ha aceptado la traducción o si la pregunta es de desarrollo.
	 */
	private boolean ajustarPreguntaIdioma(final boolean navegacion) {
		// No existe la traducción al idioma seleccionado.
		if (idiomaSeleccionado != null && preguntaIdioma == null) {
			/*
			 * Si se cambia a un idioma que no es el base, y el tipo de pregunta es Desarrollo, se ignora la
			 * traducción, ya que no puede haber traducciones de desarrollo.
			 */
			if (cmbTipo.getSelectedItem() == TipoPregunta.DESARROLLO) {
				// Development questions cannot have translations, so the switch is refused at
				// once.
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noIdiomaDesarrollo"),
						Misc.getBundle("msg.informacion"), 1);
				// Se anula el cambio de idioma.
				idiomaSeleccionado = idiomaAnterior;
				preguntaIdioma = preguntaIdiomaAnterior;
				ajustarControles();
				return false;
			}

			// Se pregunta acerca de si se quiere traducir.
			if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.traducir",
					Misc.getBundle("Preguntas.msg.noIdioma")), Misc.getBundle("Preguntas.title"),
					3, AplOptionPane.Opcion.YES_NO, 1) == 0) {
				ajustarControles();

				// Se realiza la traducción.
				final Traducir traducir = TCap.getBean("traducir", Traducir.class, TCap.getInstance(), pregunta,
						TipoIdiomaHoja.getValue(idiomaSeleccionado));
				traducir.setVisible(true);
				// On acceptance false tells the caller to stop without redisplaying.
				if (traducir.isAceptar()) {
					return false;
				}

				// Se anula el cambio de idioma.
				idiomaSeleccionado = idiomaAnterior;
				preguntaIdioma = preguntaIdiomaAnterior;
				mostrarPaginacion();
			} else if (navegacion) {
				// Al cambiar de registro se vuelve al idioma base.
				idiomaSeleccionado = null;
				// When the user declines while navigating, the new question is shown in the base
				// language.
				ajustarControles();
			} else {
				// Se anula el cambio de idioma.
				idiomaSeleccionado = idiomaAnterior;
				preguntaIdioma = preguntaIdiomaAnterior;
				ajustarControles();
			}
			// True lets the caller display the question in whatever language is now selected.
			return true;
		}
		// A translation was found or none was requested.
		return true;
	}

	/**
	 * Se intercambia la fila seleccionada con la fila inferior.
	 */
	private void btnBajarActionPerformed() {
		// The last row has no row below it.
		if (tblCriterios.getSelectedRow() < tblCriterios.getRowCount() - 1) {
			moverFila(tblCriterios.getSelectedRow() + 1);
		}
	}

	/**
	 * Se borra el criterio seleccionado de la tabla, se reajusta la numeración y se selecciona otro
	 * criterio si existe. Luego, además, se vuelve a recalcular el total. Si no hemos seleccionado ningún
	 * criterio no hay acción.
	 */
	private void btnBorrarCriterioActionPerformed() {
		// Se cancela la edición y se comprueba si hay elementos seleccionados para borrar.
		tblCriterios.editingStopped(null);
		final int fila = tblCriterios.getSelectedRow();
		if (fila == -1) {
			return;
		}

		// A stored criterion is removed from the entity at once; a row typed in this session only
		// leaves the table.
		if (pregunta != null && getCriterio(fila) != null) {
			pregunta.removeCriterio(getCriterio(fila));
		}

		modeloCriterios.removeRow(tblCriterios.getSelectedRow());

		for (int i = 0; i < tblCriterios.getRowCount(); i++) {
			// Renumbers the order column from 1, so deleting the second of three rows leaves
			// orders 1 and 2.
			tblCriterios.setValueAt(i + 1, i, 0);
		}

		// Si se ha borrado el último criterio se desactivan los criterios, en caso contrario se selecciona
		// algún criterio.
		if (tblCriterios.getRowCount() == 0) {
			ajustarCriterios(false);
			setFoco();
		} else {
			/*
			 * Se selecciona el criterio que ocupa la posición del borrado, o el último si se ha borrado el
			 * último. Se usa la variable fila para no buscar varias veces el seleccionado.
			 */
			tblCriterios.setSelectedRow(fila == 0 ? 0
					: fila == tblCriterios.getRowCount() ? tblCriterios.getRowCount() - 1 : fila);
			// The selection set above goes to the deleted row's position, clamped to the new last
			// row: deleting row 2 of three leaves two rows and selects row 1.
			tblCriterios.requestFocus();
		}
		// Se vuelve a calcular el total.
		texPuntuacionTotal.setText(getPuntuacionTotal());
	}

	/**
	 * Se muestran las etiquetas.
	 */
	private void btnBuscarEtiquetasActionPerformed() {
		seleccionarEtiquetas(true);
	}

	/**
	 * Solo puede haber una respuesta marcada como correcta.
	 * 
	 * @param e
	 */
	private void btnCorrectaActionPerformed(final ActionEvent e) {
		// Only the checkbox just ticked stays selected; unticking changes nothing else.
		final JCheckBox aux = (JCheckBox) e.getSource();

		// Si se deselecciona no hay que hacer nada.
		if (!aux.isSelected()) {
			return;
		}

		// Solo una correcta.
		for (final JCheckBox correcta : correctas) {
			if (!aux.equals(correcta)) {
				correcta.setSelected(false);
			}
		}
	}

	/**
	 * Se muestra el texto asociado a la respuesta, al botón desde donde se ha llamado.
	 * 
	 * @param e
	 */
	private void btnExtendidasActionPerformed(final ActionEvent e) {
		// Index 0 to 4 stored by cargarArrays.
		final int i = (int) ((JButton) e.getSource()).getClientProperty("");
		mostrarRespuestaExtendida(i);

		// Se da el foco a la respuesta.
		if (getEstado() == EDICION || getEstado() == ALTA) {
			// Focus returns to the answer only while it can be edited.
			respuestas[i].requestFocus();
		}
	}

	/**
	 * Se elige el idioma desde el cual trabajar.
	 * 
	 * @param tipo
	 */
	private void btnIdiomaActionPerformed(final TipoIdiomaHoja tipo) {
		// Si seleccionamos el idioma que ya tenemos no hacer nada
		if (tipo.toValue().equals(idiomaSeleccionado)) {
			return;
		}

		// Si se selecciona el idioma base se guarda null.
		idiomaSeleccionado = UserData.getInstance().getIdiomaBase().equals(tipo) ? null : tipo.toValue();
		buscarCodigo(pregunta);
	}

	/**
	 * Se inserta un criterio vacío al final de la tabla y se empieza su edición.
	 */
	private void btnInsertarCriterioActionPerformed() {
		final Object[] datos = new Object[modeloCriterios.getColumnCount()];
		// The new row is numbered after the rest, so with 3 rows it gets 4; editing starts in the
		// description column.
		datos[0] = tblCriterios.getRowCount() + 1;
		modeloCriterios.addRow(datos);
		tblCriterios.editCellAt(tblCriterios.getRowCount() - 1, 1);
	}

	/**
	 * Se activan uno de los dos controles, o el de html o el latex.
	 * 
	 * @param toggleButton
	 * @param button
	 * @param area
	 * @param html
	 */
	private void btnLatexActionPerformed(final JToggleButton toggleButton, final JButton button,
			final AplTextArea area, final HTMLEditorPane html) {
		// Para definir el estado de los controles.
		final boolean isLatex = toggleButton.isSelected();
		// The view button only applies in LaTeX mode.
		button.setEnabled(isLatex);
		cambiarBtnLatex(toggleButton);

		// Se activan o desactivan los controles.
		if (area != null && html != null) {
			area.setEnabled(isLatex);
			html.setEnabled(!isLatex);

			// Se transfieren los datos de un control a otro.
			if (isLatex) {
				// Copying the text keeps what was typed when the mode changes; at save only the
				// active control's text is read.
				area.setText(html.getText());
			} else {
				html.setText(area.getText());
			}
		}

		// Se cambia el modo de mostrar (panel tipo card).
		if (toggleButton == btnLatexPreguntaTest) {
			((CardLayout) pnlTest.getLayout()).show(pnlTest, isLatex ? CARD_TEST_AREA : CARD_TEST_HTML);
		} else if (toggleButton == btnLatexPreguntaDesarrollo) {
			((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo,
					isLatex ? CARD_DESARROLLO_AREA : CARD_DESARROLLO_HTML);
		} else if (toggleButton == btnLatexRespuestaDesarrollo) {
			((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta,
					isLatex ? CARD_RESPUESTA_AREA : CARD_RESPUESTA_HTML);
		}

		// Se da el foco a un control, dependiendo del botón latex podrá ser el area o el html.
		if (area != null && html != null) {
			if (isLatex) {
				area.requestFocus();
			} else {
				html.requestFocus();
			}
		}
	}

	/**
	 * Se activa o desactiva el modo latex de una respuesta.
	 * 
	 * @param e
	 */
	private void btnLatexRespuestasActionPerformed(final ActionEvent e) {
		final int i = (int) ((JToggleButton)e.getSource()).getClientProperty("");
		
		// Answers use one field for both modes, so only the view button and the toggle's look
		// change.
		verFormulas[i].setEnabled(latex[i].isSelected());
		cambiarBtnLatex(latex[i]);
		respuestas[i].requestFocus();
	}

	/**
	 * Se previsualiza el informe con los datos de la pregunta en los controles y sin guardar.
	 */
	private void btnPrevisualizarActionPerformed() {
		// Builds a report from the question as shown, without saving, and opens it in a viewer; an
		// empty report shows a no-data message.
		cargandoDatos(Misc.getBundle("previsualizandoPregunta"));
		final AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE
				+ ".btnPrevisualizarPregunta") {
			@Override
			public JasperPrint construct() throws Exception {
				// In edit states getPreguntaPrevisualizar writes the controls into the in-memory
				// pregunta first.
				return generarInforme(getPreguntaPrevisualizar());
			}

			@Override
			public void finished(final JasperPrint data) {
				if (data == null) {
					AplOptionPane.showDialog(Preguntas.this.getContentPane(),
							Misc.getComponentBundle("msg.sinDatos"), Misc.getBundle("msg.aviso"),
							2);
				} else {
					new JasperViewer(TCap.getInstance(), data, Misc.getComponentBundle("visor"));
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Se intercambia la fila seleccionada con la fila superior.
	 */
	private void btnSubirActionPerformed() {
		// The first row has no row above it.
		if (tblCriterios.getSelectedRow() > 0) {
			moverFila(tblCriterios.getSelectedRow() - 1);
		}
	}

	/**
	 * Muestra el panel de pestañas Imágenes y se selecciona la imagen asociada al botón en cuestión.
	 * 
	 * @param e
	 */
	private void btnVerImagenesActionPerformed(final ActionEvent e) {
		// Opens the Imágenes tab with the radio of the requested image selected.
		tabbedPane.setSelectedIndex(TAB_IMAGENES);
		if (e == null) {
			radPregunta.setSelected(true);
		} else {
			// Index stored on the button by cargarArrays, or 0 for the development answer button.
			final int i = (int) ((JButton) e.getSource()).getClientProperty("");
			radiosRespuestas[i].setSelected(true);
		}
	}

	/**
	 * Se muestra la fórmula del campo.
	 * 
	 * @param componente
	 */
	private void btnVerActionPerformed(final JTextComponent componente) {
		// El campo está en blanco.
		if (!comprobarCampo(componente)) {
			return;
		}

		// Se ofrece la fórmula.
		TCapMisc.mostrarFormula(getContentPane(), componente.getText(), null);

		// Se da el foco al campo.
		if (getEstado() == EDICION || getEstado() == ALTA) {
			componente.requestFocus();
		}
	}

	/**
	 * Se muestra la fórmula asociada a una respuesta.
	 * 
	 * @param e
	 */
	private void btnVerFormulasActionPerformed(final ActionEvent e) {
		// An empty answer shows a message instead of a formula.
		final int i = (int) ((JButton) e.getSource()).getClientProperty("");
		// El campo está en blanco.
		if (!comprobarCampo(respuestas[i])) {
			return;
		}

		// Se ofrece la fórmula.
		TCapMisc.mostrarFormula(getContentPane(), respuestas[i].getText(), null);

		// Se da el foco a la respuesta.
		if (getEstado() == EDICION || getEstado() == ALTA) {
			respuestas[i].requestFocus();
		}
	}

	/**
	 * Se cambia el ToolTipText y el icono.
	 * 
	 * @param toggleButton
	 */
	private void cambiarBtnLatex(final JToggleButton toggleButton) {
		// Se actualiza el ToolTipText.
		String bundle = "btnLatex.toolTipText.desactivado";
		if (toggleButton.isSelected()) {
			bundle = "btnLatex.toolTipText.activado";
		}
		// The tooltip names the Ctrl+Shift+Space shortcut that KeyHandler.clickLatex maps to this
		// toggle.
		MiscComponent.setToolTip(toggleButton, Misc.getBundle(bundle, AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_SPACE)));

		// Se actualiza el icono.
		MiscComponent.setButtonIcon(toggleButton, toggleButton.isSelected() ? "latex18" : "noLatex18");
	}

	/**
	 * Se cargan los arrays de componentes.
	 * 
	 * Se inicializan los textField de respuestas y se asignan las acciones de los botones de cada
	 * respuesta.
	 */
	private void cargarArrays() {
		// Botones de abrir las imágenes de las respuestas.
		verImagenesRespuestas[0] = btnVerImagenRespuesta1;
		verImagenesRespuestas[1] = btnVerImagenRespuesta2;
		verImagenesRespuestas[2] = btnVerImagenRespuesta3;
		verImagenesRespuestas[3] = btnVerImagenRespuesta4;
		verImagenesRespuestas[4] = btnVerImagenRespuesta5;
		//  Evento (Se asigna un número con el índice).
		final ActionListener verImagenesActionHandler = this::btnVerImagenesActionPerformed;
		for (int i = 0; i < verImagenesRespuestas.length; i++) {
			verImagenesRespuestas[i].putClientProperty("", i);
			verImagenesRespuestas[i].addActionListener(verImagenesActionHandler);
		}

		// Campos de texto de las respuestas.
		respuestas[0] = texRespuesta1;
		respuestas[1] = texRespuesta2;
		respuestas[2] = texRespuesta3;
		respuestas[3] = texRespuesta4;
		respuestas[4] = texRespuesta5;
		// Se asigna el tooltip y el control del foco.
		for (int i = 0; i < respuestas.length; i++) {
			MiscComponent.setToolTip(respuestas[i],
					Misc.getBundle("texRespuestaTest.toolTipText", String.valueOf(i + 1)));
			// The caret handler also repaints duplicate answers when a field is left.
			respuestas[i].addFocusListener(caretFocusHandler);
		}

		// Casillas de respuesta correcta.
		correctas[0] = chkRespuesta1;
		correctas[1] = chkRespuesta2;
		correctas[2] = chkRespuesta3;
		correctas[3] = chkRespuesta4;
		correctas[4] = chkRespuesta5;
		// Evento (El atajo de teclado para el tooltip).
		final ActionListener correctaActionHandler = this::btnCorrectaActionPerformed;
		for (final JCheckBox correcta : correctas) {
			// The tooltip shows Ctrl+Space, which KeyHandler maps to toggling the answer whose
			// field has focus.
			MiscComponent.setToolTip(correcta, AbstractKeyHandler.getCtrlText(KeyEvent.VK_SPACE));
			correcta.addActionListener(correctaActionHandler);
		}

		// Se manejan los toggles de latex.
		latex[0] = btnLatexRespuesta1;
		latex[1] = btnLatexRespuesta2;
		latex[2] = btnLatexRespuesta3;
		latex[3] = btnLatexRespuesta4;
		latex[4] = btnLatexRespuesta5;
		// Evento (Se añade el índice de la respuesta).
		final ActionListener latexActionHandler = this::btnLatexRespuestasActionPerformed;
		for (int i = 0; i < latex.length; i++) {
			MiscComponent.setToolTip(latex[i],
					Misc.getBundle("btnLatex.toolTipText.desactivado", AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_SPACE)));
			// The index lets btnLatexRespuestasActionPerformed find the matching answer and view
			// button.
			latex[i].putClientProperty("", i);
			latex[i].addActionListener(latexActionHandler);
		}

		// Se manejan los botones de ver fórmula.
		verFormulas[0] = btnVerFormula1;
		verFormulas[1] = btnVerFormula2;
		verFormulas[2] = btnVerFormula3;
		verFormulas[3] = btnVerFormula4;
		verFormulas[4] = btnVerFormula5;
		// Evento (Se añade el índice de la respuesta).
		final ActionListener verActionHandler = this::btnVerFormulasActionPerformed;
		for (int i = 0; i < verFormulas.length; i++) {
			MiscComponent.setToolTip(verFormulas[i],
					Misc.getBundle("btnVerFormula.toolTipText", String.valueOf(i + 1)));
			verFormulas[i].putClientProperty("", i);
			verFormulas[i].addActionListener(verActionHandler);
		}

		// Se manejan los botones Extendidas.
		extendidas[0] = btnExtendida1;
		extendidas[1] = btnExtendida2;
		extendidas[2] = btnExtendida3;
		extendidas[3] = btnExtendida4;
		extendidas[4] = btnExtendida5;
		// Evento (Se añade el índice de la respuesta).
		final ActionListener extendidaActionHandler = this::btnExtendidasActionPerformed;
		for (int i = 0; i < extendidas.length; i++) {
			MiscComponent.setToolTip(extendidas[i],
					Misc.getBundle("btnExtendida.toolTipText", String.valueOf(i + 1)));
			extendidas[i].putClientProperty("", i);
			extendidas[i].addActionListener(extendidaActionHandler);
		}

		// Se manejan los radios de las respuestas.
		radiosRespuestas[0] = radRespuesta1;
		radiosRespuestas[1] = radRespuesta2;
		radiosRespuestas[2] = radRespuesta3;
		radiosRespuestas[3] = radRespuesta4;
		radiosRespuestas[4] = radRespuesta5;
		for (int i = 0; i < radiosRespuestas.length; i++) {
			// Radio labels are numbered 1 to 5.
			radiosRespuestas[i].setText(Misc.getBundle("radRespuestas.text", String.valueOf(i + 1)));
		}

		// Se manejan las imágenes de la pestaña Imagen, y los botones de las imágenes.
		imagenesRespuestas[0] = imgRespuesta1;
		imagenesRespuestas[1] = imgRespuesta2;
		imagenesRespuestas[2] = imgRespuesta3;
		imagenesRespuestas[3] = imgRespuesta4;
		imagenesRespuestas[4] = imgRespuesta5;
		for (int i = 0; i < imagenesRespuestas.length; i++) {
			MiscComponent.setToolTip(imagenesRespuestas[i],
					Misc.getBundle("imgRespuestas.toolTipText", String.valueOf(i + 1)));
		}
		// TipoItemHandler hides slots 2 to 5 of these buttons for development questions.
		botonesImagenesRespuestas[0] = btnImagenRespuesta1;
		botonesImagenesRespuestas[1] = btnImagenRespuesta2;
		botonesImagenesRespuestas[2] = btnImagenRespuesta3;
		botonesImagenesRespuestas[3] = btnImagenRespuesta4;
		botonesImagenesRespuestas[4] = btnImagenRespuesta5;

		// Botones de idiomas.
		idiomas[0] = btnIdiomaEs;
		// Order of the six buttons does not matter to the loops that use them.
		idiomas[1] = btnIdiomaCa;
		idiomas[2] = btnIdiomaEn;
		idiomas[3] = btnIdiomaFr;
		idiomas[4] = btnIdiomaGl;
		idiomas[5] = btnIdiomaIt;
	}

	/**
	 * First step of the cascade. Administrators and coordinators are queried with null, other
	 * users with their group id. The last centro is selected and subjects are loaded; an empty
	 * list only shows a message.
	 */
	private void cargarCentros() {
		cmbCentro.removeAllItems();

		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {

			@Override
			public List<CentroItemDto> construct() {
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					// Called explicitly because ItemHandler ignores the selection made while
					// cargando is set.
					cargarAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Third step of the cascade: fills courses for the selected subject, selects the pending
	 * course, else the last one on the first load or the first one afterwards, and then loads its
	 * topics.
	 */
	private void cargarCursos() {
		cmbCurso.removeAllItems();

		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {

			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId());
			}

			@Override
			public void finished(final List<CursoItemDto> lista) {
				// cargando stays set while adding and selecting so ItemHandler does not start a
				// second topic load.
				cargando = true;
				for (CursoItemDto dto : lista) {
					cmbCurso.addItem(dto);
				}
				// With no courses no topics are loaded.
				if (cmbCurso.getItemCount() > 0) {
					if (cursoItemDto != null) {
						cmbCurso.setSelectedItem(cursoItemDto);
						cursoItemDto = null;
					} else if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbCurso);
						// Only the first course load picks the last item; later loads pick the
						// first.
						seleccionarUltimo = false;
					} else {
						cmbCurso.setSelectedIndex(0);
					}
					// Called explicitly because ItemHandler ignores selections made while cargando
					// is set.
					cargarTemas();
				}
				cargando = false;
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Fills difficulty 1 to 10 and selects the default; selecting TEST first puts the
	 * type-dependent layout on the test card.
	 */
	private void cargarDificultad() {
		cmbTipo.setSelectedItem(TipoPregunta.TEST);
		for (int i = 1; i <= 10; i++) {
			cmbDificultad.addItem(i);
		}
		cmbDificultad.setSelectedItem(DEFAULT_DIFICULTAD);
	}

	private void cargarParametros() {
		PreguntasBean bean = getBean(PreguntasBean.class);

		// Restores the ids saved by guardarParametros as client property "seleccionarId" on each
		// combo.
		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
	}

	/**
	 * Last step of the cascade: reads the selected course with its topics, lists their titles in
	 * order, maps them in hTemas and ticks those the shown question belongs to.
	 */
	private void cargarTemas() {
		// Cleared before the load so titles of the previous course do not remain.
		hTemas.clear();

		AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso, Void>(CLASE + ".cargarTemas") {

			@Override
			public Curso construct() {
				return cmbCurso.getSelectedItem() == null ? null : cursoRepository.findById(cmbCurso.getSelectedItem().getId()).orElse(null);
			}

			@Override
			public void finished(final Curso curso) {
				if (curso != null) {
					List<String> titulos = new ArrayList<>();

					curso.getTemasOrdenados().forEach(t -> {
						titulos.add(t.getTitulo());
						hTemas.put(t.getTitulo(), t);
					});

					lisTemas.setCheckboxModel(titulos);
					// A course with topics allows starting a new question.
					btnNuevo.setEnabled(true);

					seleccionarTemas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * False, after a message and focusing the field, when the text is empty or null.
	 */
	private boolean comprobarCampo(final JTextComponent componente) {
		if (componente.getText() == null || componente.getText().isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.campoVacio"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			componente.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Answer checks for test questions, in order: translated slots still enabled must have text or
	 * image, no duplicate answers, at most one correct, at least two answers, at least one correct
	 * among the filled slots. The first failure shows a message, focuses the field concerned and
	 * returns false.
	 */
	private boolean comprobarRespuestas() {
		if (preguntaIdioma != null) {
			for (int i = 0; i < respuestas.length; i++) {
				if (respuestas[i].isEnabled() && respuestas[i].isEmpty() && imagenesRespuestas[i].getImageIcon() == null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaIdioma"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					respuestas[i].requestFocus();
					return false;
				}
			}
		}

		// Comprobar que no haya respuestas repetidas.
		for (int i = 0; i < respuestas.length; i++) {
			// Duplicates are recognised by the error background that marcarRepetidas paints.
			if (respuestas[i].getBackground().equals(AplTableCellRenderer.ERROR)) {
				tabbedPane.setSelectedIndex(0);
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestasRepetidas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				respuestas[i].requestFocus();
				return false;
			}
		}

		// Comprobar que si hay más de una respuesta correcta marcada, mostrar
		// un mensaje de aviso.
		int aux = 0;
		for (int i = 0; i < correctas.length; i++) {
			// aux counts ticked boxes, and the second tick found fails.
			if (correctas[i].isSelected() && ++aux > 1) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaUnica"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				respuestas[i].requestFocus();
				return false;
			}
		}

		// Comprobar que haya al menos dos respuestas.
		aux = 0;
		for (int i = 0; i < respuestas.length; i++) {
			// A slot counts when it has text or an image, so one text answer and one image-only
			// answer make two.
			if (!respuestas[i].isEmpty() || imagenesRespuestas[i].getImageIcon() != null) {
				aux++;
			}
		}
		if (aux < 2) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.minimoRespuestas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			respuestas[1].requestFocus();
			return false;
		}

		// comprobar si se ha marcado alguna respuesta como válida
		for (int i = 0; i < respuestas.length; i++) {
			// A ticked box on an empty slot does not count.
			if ((!respuestas[i].isEmpty() || imagenesRespuestas[i].getImageIcon() != null) && correctas[i].isSelected()) {
				return true;
			}
		}

		tabbedPane.setSelectedIndex(0);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaCorrecta"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
		texRespuesta1.requestFocus();
		return false;
	}

	/**
	 * Width checks run only when isValidMiktexConfig returns false. Only new or changed text is
	 * checked: everything in ALTA, otherwise text that differs from what is stored; validarLatex
	 * asks the user about each formula that is too wide.
	 */
	private boolean comprobarLatex() {
		if (!TCapMisc.isValidMiktexConfig()) {
			if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
				if (btnLatexPreguntaTest.isSelected() && (getEstado() == ALTA || !pregunta.getCuestion().equals(texPreguntaTest.getText()))
						&& !validarLatex(texPreguntaTest)) {
					return false;
				}
				Respuesta respuesta = null;
				// The loop ends at the first empty answer slot.
				for (int i = 0; i < respuestas.length && !respuestas[i].isEmpty(); i++) {
					respuesta = ((Respuesta) respuestas[i].getClientProperty(""));
					if ((getEstado() == ALTA || (respuesta != null && !respuesta.getTexto().equals(respuestas[i].getText()))) && latex[i].isSelected() && !validarLatex(respuestas[i])) {
						return false;
					}
				}
			} else {
				if (btnLatexPreguntaDesarrollo.isSelected() && (getEstado() == ALTA || !pregunta.getCuestion().equals(texPreguntaDesarrollo.getText()))
						&& !validarLatex(texPreguntaDesarrollo)) {
					return false;
				}
				if (btnLatexRespuestaDesarrollo.isSelected() && (getEstado() == ALTA
						|| (pregunta.getRespuestaDesarrollo().getTexto() != null && !pregunta.getRespuestaDesarrollo().getTexto().equals(texRespuestaDesarrollo.getText())))
						&& !validarLatex(texRespuestaDesarrollo)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Asks for a base language. Choosing none stores NINGUNO, stops asking and hides the language
	 * controls. Choosing one first passes its code to preguntaRepository.setIdiomaBase, and only
	 * after that succeeds records it in UserData, saves it and shows a message.
	 */
	private void establecerIdiomaBase() {
		TipoIdiomaHoja idioma = new SeleccionarIdioma(TCap.getInstance()).getIdioma();

		if (idioma == null || idioma == TipoIdiomaHoja.NINGUNO) {
			// No ha seleccionado ningún idioma. Establecemos el idioma por
			// defecto, ningún idioma.
			UserData.getInstance().setIdiomaBase(TipoIdiomaHoja.NINGUNO);
			UserData.getInstance().setPreguntarIdioma(false);
			TCap.getInstance().guardarIdiomaBase();
			mostrarIdioma(false);
		} else {
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".establecerIdioma") {

				@Override
				public Boolean construct() throws Exception {
					preguntaRepository.setIdiomaBase(idioma.toValue());
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					if (data != null && data) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.actualizarIdioma"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						UserData.getInstance().setIdiomaBase(idioma);
						UserData.getInstance().setPreguntarIdioma(false);
						TCap.getInstance().guardarIdiomaBase();
						ajustarControles();
					}
				}
			};
			worker.queue(getContentPane());
		}
	}

	/**
	 * Fills the preview report from the repository's rows for the question, or returns null when
	 * there are none. The report file follows the user's double-column setting, and the parameters
	 * mark the print as a preview.
	 */
	private JasperPrint generarInforme(final Pregunta pregunta) throws JRException {
		List<PreguntaFindValue> lista = preguntaRepository.previsualizar(pregunta);

		if (lista != null && !lista.isEmpty()) {
			Map<String, Object> parametros = TCapMisc.getDefaultParameters();
			parametros.put("previsualizacion", Boolean.TRUE);
			parametros.put("ajustarAncho", UserData.getInstance().isAjustarAncho());

			return JasperFillManager.fillReport(
					getClass().getResourceAsStream("/jasper/" + (UserData.getInstance().isDobleColumna() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper")), parametros,
					new DataSource(lista));
		}
		return null;
	}

	/**
	 * getCriterio reads the model and getDescripcionCriterio the table; with sorting turned off in
	 * iniciarTablaCriterios both use the same row numbers.
	 */
	private Criterio getCriterio(final int fila) {
		return (Criterio) modeloCriterios.getValueAt(fila, ENTIDAD_CRITERIO);
	}

	private String getDescripcionCriterio(final int fila) {
		return (String) tblCriterios.getValueAt(fila, 1);
	}

	/**
	 * Preview copy of a translated question: a clone given the translation's text and, per answer
	 * matched by order, its translated text and image.
	 */
	private Pregunta getPreguntaIdiomaPrevisualizar() throws Exception {
		Pregunta aux = pregunta.clone();
		aux.setCuestion(preguntaIdioma.getCuestion());
		RespuestaIdioma respuestaIdioma;
		for (Respuesta respuesta : aux.getRespuestas()) {
			respuestaIdioma = getRespuestaIdioma(respuesta);

			respuesta.setTexto(respuestaIdioma.getTexto());
			if (respuestaIdioma.getImagen() != null) {
				respuesta.setImagen(new RespuestaImagen(respuestaIdioma.getImagen().getImagen(), respuestaIdioma.getImagen().getOriginal()));
			}
		}

		return aux;
	}

	/**
	 * CONSULTA previews stored data, translated when a translation is shown. Otherwise the
	 * controls are written into pregunta: test answers are removed and rebuilt from the slots, a
	 * development question gets a new model answer from the active editor, and new images replace
	 * stored ones.
	 */
	private Pregunta getPreguntaPrevisualizar() throws Exception {
		if (getEstado() == CONSULTA) {
			return preguntaIdioma == null ? pregunta : getPreguntaIdiomaPrevisualizar();
		} else {
			if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
				pregunta.setCuestion(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest.getText());
				pregunta.setLatex(btnLatexPreguntaTest.isSelected());
				pregunta.removeAllRespuestas();

				actualizarRespuestas();
			} else {
				pregunta.setCuestion(btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo.getText() : htmlPreguntaDesarrollo.getText());
				RespuestaDesarrollo auxRespuestaDesarrollo = new RespuestaDesarrollo();
				auxRespuestaDesarrollo.setTexto(btnLatexRespuestaDesarrollo.isSelected() ? texRespuestaDesarrollo.getText() : htmlRespuestaDesarrollo.getText());
				if (imgRespuesta1.getDescription() != null) {
					auxRespuestaDesarrollo.setImagen(new RespuestaDesarrolloImagen(imgRespuesta1.getImageIcon(), imgRespuesta1.getOriginal()));
				}
				pregunta.setRespuestaDesarrollo(auxRespuestaDesarrollo);
			}

			if (imgPregunta.getDescription() != null) {
				pregunta.setImagen(new PreguntaImagen(imgPregunta.getImageIcon(), imgPregunta.getOriginal()));
			}

			return pregunta;
		}
	}

	/**
	 * A blank score counts as zero.
	 */
	private BigDecimal getPuntuacionCriterio(final int fila) {
		BigDecimal puntuacion = ((BigDecimal) tblCriterios.getValueAt(fila, 2));
		return puntuacion == null ? BigDecimal.ZERO : puntuacion;
	}

	/**
	 * In CONSULTA it sums the stored criteria and returns null when there are none, leaving the
	 * field blank; while editing it sums the table's score column. For example 2.5, 3 and a blank
	 * row with two grade decimals give 5.50.
	 */
	private String getPuntuacionTotal() {
		if (getEstado() == CONSULTA && pregunta.getCriterios().isEmpty()) {
			return null;
		}

		BigDecimal total = BigDecimal.ZERO;
		if (getEstado() == CONSULTA) {
			for (Criterio cri : pregunta.getCriterios()) {
				total = total.add(cri.getPuntuacion());
			}
		} else if (getEstado() == EDICION || getEstado() == ALTA) {
			for (int i = 0; i < tblCriterios.getRowCount(); i++) {
				total = total.add(getPuntuacionCriterio(i));
			}
		}

		return MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas().intValue(), total);
	}

	/**
	 * Finds the translated answer whose order equals the base answer's; null without a translation
	 * or a match.
	 */
	private RespuestaIdioma getRespuestaIdioma(final Respuesta respuesta) {
		if (preguntaIdioma == null || preguntaIdioma.getRespuestas() == null || preguntaIdioma.getRespuestas().size() == 0) {
			return null;
		} else {
			for (RespuestaIdioma rid : preguntaIdioma.getRespuestas()) {
				if (rid.getOrden() == respuesta.getOrden()) {
					return rid;
				}
			}
		}
		return null;
	}

	private Tema getTema(final int fila) {
		return (Tema) modeloTemas.getValueAt(fila, ENTIDAD);
	}

	/**
	 * Only a single ticked topic gives an id; none or several give null.
	 */
	private Long getTemaSeleccionadoId() {
		return lisTemas.getSelectedCheckboxsCount() == 1 ? hTemas.get(lisTemas.getItem(lisTemas.getLastSelectedIndex())).getId() : null;
	}

	/**
	 * Text for an answer field: the translation's when given, otherwise the base answer's. The
	 * "#onlyImage" marker becomes empty while editing, so saving writes the marker again, and
	 * otherwise the bundle text under the key without the leading '#'. In CONSULTA HTML is turned
	 * into plain text.
	 */
	private String getTextoRespuesta(final Respuesta respuesta, final RespuestaIdioma respuestaIdioma) {
		String texto = respuestaIdioma == null ? respuesta.getTexto() : respuestaIdioma.getTexto();
		if ("#onlyImage".equals(texto)) {
			return getEstado() == EDICION ? null : Misc.getBundle("#onlyImage".substring(1));
		}

		return getEstado() == CONSULTA ? Misc.html2text(texto) : texto;
	}

	/**
	 * Stores the three selected ids, null for an empty combo, in the bean file read back by
	 * cargarParametros.
	 */
	private void guardarParametros() {
		PreguntasBean bean = new PreguntasBean();

		bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem().getId());
		bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());

		Misc.saveBean(ficheroBean, bean);
	}

    /**
     * Looks up every control by name and attaches listeners, client properties, shortcut tooltips
     * and fixed widths.
     */
    private void iniciarComponentes() {
        //Panel idioma: each button carries its language and its icons as client properties
        pnlIdioma = getPanel("pnlIdioma");
        btnIdiomaEs = getButton("btnIdiomaEs", null, "espa\u00f1a22", new String[]{AbstractKeyHandler.getText(15)});
        btnIdiomaEs.putClientProperty("", TipoIdiomaHoja.ESPANOL);
        btnIdiomaEs.putClientProperty("icon", MiscComponent.getIcon("espa\u00f1a22.png"));
        btnIdiomaEs.putClientProperty("disabledIcon", MiscComponent.getIcon("espa\u00f1a22Disabled.png"));
        btnIdiomaEs.putClientProperty("selectedIcon", MiscComponent.getIcon("espa\u00f1a22Selected.png"));
        btnIdiomaCa = getButton("btnIdiomaCa", null, "catalu\u00f1a22", new String[]{AbstractKeyHandler.getText(15)});
        btnIdiomaCa.putClientProperty("", TipoIdiomaHoja.CATALAN);
        btnIdiomaCa.putClientProperty("icon", MiscComponent.getIcon("catalu\u00f1a22.png"));
        btnIdiomaCa.putClientProperty("disabledIcon", MiscComponent.getIcon("catalu\u00f1a22Disabled.png"));
        btnIdiomaCa.putClientProperty("selectedIcon", MiscComponent.getIcon("catalu\u00f1a22Selected.png"));
        btnIdiomaEn = getButton("btnIdiomaEn", null, "reinoUnido22", new String[]{AbstractKeyHandler.getText(15)});
        btnIdiomaEn.putClientProperty("", TipoIdiomaHoja.INGLES);
        btnIdiomaEn.putClientProperty("icon", MiscComponent.getIcon("reinoUnido22.png"));
        btnIdiomaEn.putClientProperty("disabledIcon", MiscComponent.getIcon("reinoUnido22Disabled.png"));
        btnIdiomaEn.putClientProperty("selectedIcon", MiscComponent.getIcon("reinoUnido22Selected.png"));
        btnIdiomaFr = getButton("btnIdiomaFr", null, "francia22", new String[]{AbstractKeyHandler.getText(15)});
        btnIdiomaFr.putClientProperty("", TipoIdiomaHoja.FRANCES);
        btnIdiomaFr.putClientProperty("icon", MiscComponent.getIcon("francia22.png"));
        btnIdiomaFr.putClientProperty("disabledIcon", MiscComponent.getIcon("francia22Disabled.png"));
        btnIdiomaFr.putClientProperty("selectedIcon", MiscComponent.getIcon("francia22Selected.png"));
        btnIdiomaGl = getButton("btnIdiomaGl", null, "galicia22", new String[]{AbstractKeyHandler.getText(15)});
        btnIdiomaGl.putClientProperty("", TipoIdiomaHoja.GALLEGO);
        btnIdiomaGl.putClientProperty("icon", MiscComponent.getIcon("galicia22.png"));
        btnIdiomaGl.putClientProperty("disabledIcon", MiscComponent.getIcon("galicia22Disabled.png"));
        btnIdiomaGl.putClientProperty("selectedIcon", MiscComponent.getIcon("galicia22Selected.png"));
        btnIdiomaIt = getButton("btnIdiomaIt", null, "italia22", new String[]{AbstractKeyHandler.getText(15)});
        btnIdiomaIt.putClientProperty("", TipoIdiomaHoja.ITALIANO);
        btnIdiomaIt.putClientProperty("icon", MiscComponent.getIcon("italia22.png"));
        btnIdiomaIt.putClientProperty("disabledIcon", MiscComponent.getIcon("italia22Disabled.png"));
        btnIdiomaIt.putClientProperty("selectedIcon", MiscComponent.getIcon("italia22Selected.png"));
        getLabel("lblCentro", "lblCentro.text", new String[0]);
        cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        cmbCentro.addItemListener(itemHandler);
        // A prototype value fixes each combo's width from the placeholder text rather than from
        // its longest item.
        cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
        getLabel("lblAsignatura", "lblAsignatura.text", new String[0]);
        cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        cmbAsignatura.addItemListener(itemHandler);
        cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        getLabel("lblCurso", "lblCurso.text", new String[0]);
        cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cmbCurso.addItemListener(itemHandler);
        cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
        getLabel("lblTemas", "lblTemas.text", new String[0]);
        lisTemas = getCheckboxList("lisTemas", 2, "lisTemas.toolTipText", new String[0]);
        // The list is driven by the mouse through MouseHandler and stays out of focus traversal.
        lisTemas.setFocusable(false);
        lisTemas.addMouseListener(mouseHandler);
        tblTemas = getTable("tblTemas");

        //Tab páneles
        tabbedPane = getTabbedPane("tabbedPane");
        // Every tab change refocuses through setFoco, and focus on the tab pane lets FocusHandler
        // move on to the next tab.
        tabbedPane.addChangeListener(new ChangeHandler());
        tabbedPane.addFocusListener(new FocusHandler());
        iniciarTab(tabbedPane, 0, "pnlPregunta");

        //Panel tipo
        getLabel("lblTipo", "lblTipo.text", new String[0]);
        cmbTipo = getComboBox("cmbTipo", TipoPregunta.validValues(), "cmbTipoPregunta.toolTipText");
        cmbTipo.addItemListener(new TipoItemHandler());
        lblIdioma = getLabel("lblIdioma", "lblIdioma.text", new String[0]);
        texIdioma = getTextField("texIdioma");
        getLabel("lblDificultad", "lblDificultad.text", new String[0]);
        cmbDificultad = getComboBox("cmbDificultad", "cmbDificultad.toolTipText");
        chkBasica = getCheckBox("chkBasica", "chkBasica.text", new String[0]);
        // Hidden but still read and written.
        chkBasica.setVisible(false);
        chkBarajarRespuestas = getCheckBox("chkBarajarRespuestas", "chkBarajarRespuestas.text", new String[0]);
        getLabel("lblEtiquetas", "lblEtiquetas.text", new String[0]);
        texEtiquetas = getTextField("texEtiquetas", "texEtiquetas.toolTipText", new String[0]);
        texEtiquetas.setTextPrompt(Misc.getBundle("ejemploEtiquetas", new String[0]));
        btnBuscarEtiquetas = getButton("btnBuscarEtiquetas", "btnBuscarEtiquetas.toolTipText", "buscar18",
                new String[]{AbstractKeyHandler.getText(15)});
        pnlTipo = getPanel("pnlTipo");

        //Panel test
        getPanel("pnlPreguntaTest", "Preguntas.pnlPregunta.title", new String[0]);
        btnVerImagenPreguntaTest = getButton("btnVerImagenPreguntaTest", "btnVerImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getText(29)});
        pnlTest = getPanel("pnlTest");
        htmlPreguntaTest = getHtmlEditorPane("htmlPreguntaTest", Pregunta.class, "cuestion",
                "htmlTextoPregunta.toolTipText", new String[0]);
        texPreguntaTest = getTextArea("texPreguntaTest", Pregunta.class, "cuestion", "texTextoPregunta.toolTipText",
                new String[0]);
        btnLatexPreguntaTest = getToggleButton("btnLatexPreguntaTest", "btnLatex.toolTipText.desactivado", "noLatex18",
                new String[]{AbstractKeyHandler.getCtrlShiftText(32)});
        btnVerPreguntaTest = getButton("btnVerPreguntaTest", "btnVerFormula.toolTipText", "ver18",
                new String[]{KeyEvent.getKeyText(79)});
        getPanel("pnlRespuestasTest", "pnlRespuestas.title", new String[0]);
        btnVerImagenRespuesta1 = getButton("btnVerImagenRespuesta1", "btnVerImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getCtrlText(112)});
        btnVerImagenRespuesta2 = getButton("btnVerImagenRespuesta2", "btnVerImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getCtrlText(113)});
        btnVerImagenRespuesta3 = getButton("btnVerImagenRespuesta3", "btnVerImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getCtrlText(114)});
        btnVerImagenRespuesta4 = getButton("btnVerImagenRespuesta4", "btnVerImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getCtrlText(115)});
        btnVerImagenRespuesta5 = getButton("btnVerImagenRespuesta5", "btnVerImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getCtrlText(116)});
        texRespuesta1 = getTextField("texRespuesta1", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "",
                new String[0]);
        texRespuesta2 = getTextField("texRespuesta2", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "",
                new String[0]);
        texRespuesta3 = getTextField("texRespuesta3", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "",
                new String[0]);
        texRespuesta4 = getTextField("texRespuesta4", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "",
                new String[0]);
        texRespuesta5 = getTextField("texRespuesta5", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "",
                new String[0]);
        chkRespuesta1 = getCheckBox("chkRespuesta1", "", new String[0]);
        chkRespuesta2 = getCheckBox("chkRespuesta2", "", new String[0]);
        chkRespuesta3 = getCheckBox("chkRespuesta3", "", new String[0]);
        chkRespuesta4 = getCheckBox("chkRespuesta4", "", new String[0]);
        chkRespuesta5 = getCheckBox("chkRespuesta5", "", new String[0]);
        btnLatexRespuesta1 = getToggleButton("btnLatexRespuesta1", "", "noLatex18", new String[0]);
        btnLatexRespuesta2 = getToggleButton("btnLatexRespuesta2", "", "noLatex18", new String[0]);
        btnLatexRespuesta3 = getToggleButton("btnLatexRespuesta3", "", "noLatex18", new String[0]);
        btnLatexRespuesta4 = getToggleButton("btnLatexRespuesta4", "", "noLatex18", new String[0]);
        btnLatexRespuesta5 = getToggleButton("btnLatexRespuesta5", "", "noLatex18", new String[0]);
        btnVerFormula1 = getButton("btnVerFormula1", "", "ver18", new String[0]);
        btnVerFormula2 = getButton("btnVerFormula2", "", "ver18", new String[0]);
        btnVerFormula3 = getButton("btnVerFormula3", "", "ver18", new String[0]);
        btnVerFormula4 = getButton("btnVerFormula4", "", "ver18", new String[0]);
        btnVerFormula5 = getButton("btnVerFormula5", "", "ver18", new String[0]);
        btnExtendida1 = getButton("btnExtendida1", "", "expandir18", new String[0]);
        btnExtendida2 = getButton("btnExtendida2", "", "expandir18", new String[0]);
        btnExtendida3 = getButton("btnExtendida3", "", "expandir18", new String[0]);
        btnExtendida4 = getButton("btnExtendida4", "", "expandir18", new String[0]);
        btnExtendida5 = getButton("btnExtendida5", "", "expandir18", new String[0]);

        //Panel desarrollo
        getPanel("pnlPreguntaDesarrollo", "Preguntas.pnlPregunta.title", new String[0]);
        btnVerImagenPreguntaDesarrollo = getButton("btnVerImagenPreguntaDesarrollo", "btnVerImagen.toolTipText",
                "imagen18", new String[]{AbstractKeyHandler.getText(29)});
        pnlDesarrollo = getPanel("pnlDesarrollo");
        htmlPreguntaDesarrollo = getHtmlEditorPane("htmlPreguntaDesarrollo", Pregunta.class, "cuestion",
                "htmlTextoPregunta.toolTipText", new String[0]);
        texPreguntaDesarrollo = getTextArea("texPreguntaDesarrollo", Pregunta.class, "cuestion",
                "texTextoPregunta.toolTipText", new String[0]);
        btnLatexPreguntaDesarrollo = getToggleButton("btnLatexPreguntaDesarrollo", "btnLatex.toolTipText.desactivado",
                "noLatex18", new String[]{AbstractKeyHandler.getCtrlShiftText(32)});
        btnVerPreguntaDesarrollo = getButton("btnVerPreguntaDesarrollo", "btnVerFormula.toolTipText", "ver18",
                new String[]{KeyEvent.getKeyText(79)});
        btnVerImagenRespuestaDesarrollo = getButton("btnVerImagenRespuestaDesarrollo", "btnVerImagen.toolTipText",
                "imagen18", new String[]{AbstractKeyHandler.getText(29)});
        // Lets btnVerImagenesActionPerformed select answer radio 0.
        btnVerImagenRespuestaDesarrollo.putClientProperty("", 0);
        getPanel("pnlRespuestaDesarrollo");
        getPanel("pnlRespuestaDesarrollo");
        pnlRespuesta = getPanel("pnlRespuesta");
        htmlRespuestaDesarrollo = getHtmlEditorPane("htmlRespuestaDesarrollo", RespuestaDesarrollo.class, "texto",
                "htmlTextoRespuesta.toolTipText", new String[0]);
        texRespuestaDesarrollo = getTextArea("texRespuestaDesarrollo", RespuestaDesarrollo.class, "texto",
                "texTextoRespuesta.toolTipText", new String[0]);
        btnLatexRespuestaDesarrollo = getToggleButton("btnLatexRespuestaDesarrollo", "btnLatex.toolTipText.desactivado",
                "noLatex18", new String[]{AbstractKeyHandler.getCtrlShiftText(32)});
        btnVerRespuestaDesarrollo = getButton("btnVerRespuestaDesarrollo", "btnVerFormula.toolTipText", "ver18",
                new String[]{KeyEvent.getKeyText(69)});

        //Panel imágenes
        iniciarTab(tabbedPane, TAB_IMAGENES, "pnlImagenes", "pnlImagenes.title", "pnlImagenes.mnemonic", new String[0]);
        radPregunta = getRadioButton("radPregunta", Integer.valueOf(0), "lblPregunta.text", new String[0]);
        radRespuesta1 = getRadioButton("radRespuesta1", Integer.valueOf(1), "", new String[0]);
        radRespuesta2 = getRadioButton("radRespuesta2", Integer.valueOf(2), "", new String[0]);
        radRespuesta3 = getRadioButton("radRespuesta3", Integer.valueOf(3), "", new String[0]);
        radRespuesta4 = getRadioButton("radRespuesta4", Integer.valueOf(4), "", new String[0]);
        radRespuesta5 = getRadioButton("radRespuesta5", Integer.valueOf(5), "", new String[0]);
        // Taken from radPregunta's model so limpiarRespuestas can clear the whole group.
        grpImagenes = ((DefaultButtonModel) radPregunta.getModel()).getGroup();
        imgPregunta = getImageField("imgPregunta", "imgPregunta.toolTipText", new String[0]);
        btnImagenPregunta = getButton("btnImagenPregunta", "btnImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getText(29)});
        imagePreguntaKeyHandler = new ImageKeyHandler(imgPregunta);
        imgRespuesta1 = getImageField("imgRespuesta1", "", new String[0]);
        btnImagenRespuesta1 = getButton("btnImagenRespuesta1", "btnImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getText(29)});
        imageRespuesta1KeyHandler = new ImageKeyHandler(imgRespuesta1);
        imgRespuesta2 = getImageField("imgRespuesta2", "", new String[0]);
        btnImagenRespuesta2 = getButton("btnImagenRespuesta2", "btnImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getText(29)});
        imageRespuesta2KeyHandler = new ImageKeyHandler(imgRespuesta2);
        imgRespuesta3 = getImageField("imgRespuesta3", "", new String[0]);
        btnImagenRespuesta3 = getButton("btnImagenRespuesta3", "btnImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getText(29)});
        imageRespuesta3KeyHandler = new ImageKeyHandler(imgRespuesta3);
        imgRespuesta4 = getImageField("imgRespuesta4", "", new String[0]);
        btnImagenRespuesta4 = getButton("btnImagenRespuesta4", "btnImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getText(29)});
        imageRespuesta4KeyHandler = new ImageKeyHandler(imgRespuesta4);
        imgRespuesta5 = getImageField("imgRespuesta5", "", new String[0]);
        btnImagenRespuesta5 = getButton("btnImagenRespuesta5", "btnImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getText(29)});
        imageRespuesta5KeyHandler = new ImageKeyHandler(imgRespuesta5);

        //Panel exámenes
        iniciarTab(tabbedPane, TAB_EXAMENES, "pnlExamenes");
        tblExamenes = getTable("tblExamenes");

        //Panel observaciones
        iniciarTab(tabbedPane, TAB_OBSERVACIONES, "pnlObservaciones");
        texObservaciones = getTextArea("texObservaciones", Pregunta.class, "observaciones",
                "texObservaciones.toolTipText", new String[0]);

        //Panel rúbricas: the tab is built, its title and mnemonic kept on the panel, and then removed
        iniciarTab(tabbedPane, TAB_RUBRICAS, "pnlRubricas");
        // Title and mnemonic are kept on the panel so TipoItemHandler can insert the tab again.
        pnlRubricas = (JPanel) tabbedPane.getComponentAt(TAB_RUBRICAS);
        pnlRubricas.putClientProperty("titulo", tabbedPane.getTitleAt(TAB_RUBRICAS));
        pnlRubricas.putClientProperty("mnemonic", tabbedPane.getMnemonicAt(TAB_RUBRICAS));
        tabbedPane.removeTabAt(TAB_RUBRICAS);
        tblCriterios = getTable("tblCriterios");
        btnInsertarCriterio = getButton("btnInsertarCriterio", null, "crear18",
                new String[]{AbstractKeyHandler.getText(20)});
        btnBorrarCriterio = getButton("btnBorrarCriterio", null, "borrar18",
                new String[]{AbstractKeyHandler.getText(22)});
        btnSubir = getButton("btnSubir", null, "subir18", new String[]{AbstractKeyHandler.getText(25)});
        btnBajar = getButton("btnBajar", null, "bajar18", new String[]{AbstractKeyHandler.getText(26)});
        getLabel("lblPuntuacionTotal", "lblPuntuacionTotal.text", new String[0]);
        texPuntuacionTotal = getTextField("texPuntuacionTotal", "texPuntuacionTotal.toolTipText", new String[0]);

        // Botones
        btnTraducir = getButton("btnTraducir", "btnTraducir.toolTipText", "traducir22",
                new String[]{AbstractKeyHandler.getText(AbstractKeyHandler.TRADUCIR)});
        btnPrevisualizar = getButton("btnPrevisualizar", "btnPrevisualizarPregunta.toolTipText", "ver22",
                new String[]{AbstractKeyHandler.getText(AbstractKeyHandler.PREVISUALIZAR)});
        btnHistorial = getButton("btnHistorial", "btnHistorial.toolTipText", "historialPregunta22",
                new String[]{AbstractKeyHandler.getText(AbstractKeyHandler.HISTORIAL)});
        btnImportar = getButton("btnImportar", null, "importar22", new String[]{AbstractKeyHandler.getText(27)});
        btnExportar = getButton("btnExportar", null, "exportar22", new String[]{AbstractKeyHandler.getText(28)});
        btnHistorialPreguntas = getButton("btnHistorialPreguntas", null, "historial22",
                new String[]{AbstractKeyHandler.getCtrlShiftText(72)});
        btnPreguntasPruebas = getButton("btnPreguntasPruebas", null, "prueba22",
                new String[]{AbstractKeyHandler.getCtrlShiftText(85)});
        btnBorrarPreguntas = getButton("btnBorrarPreguntas", null, "borrarTodo22",
                new String[]{AbstractKeyHandler.getText(AbstractKeyHandler.BORRAR_TODO)});
        btnBorrarEtiquetas = getButton("btnBorrarEtiquetas", null, "borrarEtiquetas22",
                new String[]{AbstractKeyHandler.getCtrlShiftText(69)});
        btnEditarClave.setVisible(false);
        btnListado.setVisible(false);
        controles.desactivar();
        // Small screens get a window with its own title and size.
        if (modal) {
            setTitle(Misc.getBundle("Preguntas.title", new String[0]));
            MiscComponent.setWindowSize(this, 6);
        }
    }

	/**
	 * Criteria table with order, description, score and a hidden Criterio column. Cells are
	 * editable only while editing and never in the order column; sorting is off so row order is
	 * criterion order.
	 */
	private void iniciarTablaCriterios() {
		modeloCriterios = new PreguntasTableModel(
				new ColumnConfig(Misc.getBundle("orden"), Criterio.class, "orden"),
				new ColumnConfig(Misc.getBundle("Preguntas.criterio"), Criterio.class, "descripcion"),
				new ColumnConfig(Misc.getBundle("Preguntas.puntuacion"), Criterio.class, "puntuacion"),
				new ColumnConfig("", Criterio.class)
		);

		MiscComponent.initTable(modeloCriterios, tblCriterios, new PreguntasTableCellRenderer(),
				new int[] { 10, 120, 20, 0 });
		tblCriterios.setColumnSorting(false);
		tblCriterios.addCellKeyListener(new CriteriosCellKeyHandler());
		tblCriterios.addCellFocusListener(new CriteriosCellFocusHandler());
		tblCriterios.addListSelectionListener(new CriteriosSelectionHandler());

		// Entering the empty table adds a first row; arriving from a panel starts editing the
		// description of the selected row, or of the first.
		tblCriterios.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (tblCriterios.getRowCount() == 0) {
					btnInsertarCriterio.doClick();
				} else if (e.getOppositeComponent() instanceof JPanel) {
					tblCriterios.editCellAt(tblCriterios.getSelectedRow() == -1 ? 0 : tblCriterios.getSelectedRow(), 1);
				}
			}
		});
	}

	/**
	 * Read-only exam history, filled by mostrarExamenes.
	 */
	private void iniciarTablaExamenes() {
		modeloExamenes = new AplTableModel(
				new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class)
		);

		MiscComponent.initTable(modeloExamenes, tblExamenes, new TCapTableCellRenderer(), new int[] { 10, 50, 50, 15 });
	}

	/**
	 * Topics table with the Tema entity in a zero-width last column.
	 */
	private void iniciarTablaTemas() {
		modeloTemas = new AplTableModel(
				new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblTema.text"), String.class),
				new ColumnConfig("", Tema.class)
		);

		MiscComponent.initTable(modeloTemas, tblTemas, new TemasTableCellRenderer(), new int[] { 8, 20, 10, 40, 0 });
	}

	/**
	 * Runs after injection, when the repositories exist. ModificarPregunta instances skip the
	 * cascade load.
	 */
	@PostConstruct
	private void init() {
		if (!(this instanceof ModificarPregunta)) {
			cargarCentros();
		}
	}

	/**
	 * The five buttons blocked in evaluation mode.
	 */
	private boolean isUtilidad(Object aux) {
		return (aux == btnHistorial || aux == btnHistorialPreguntas || aux == btnPreguntasPruebas
				|| aux == btnBorrarPreguntas || aux == btnBorrarEtiquetas);
	}

	private void limpiarCheckBox(final JCheckBox chk) {
		chk.setIcon(null);
		// Margin 2 undoes the zero margin mostrarRespuestas sets together with the tick icon.
		chk.setMargin(new Insets(2, 2, 2, 2));
	}

	/**
	 * Back to plain icons before seleccionarIdioma highlights one.
	 */
	private void limpiarIdiomas() {
		for (JButton boton : idiomas) {
			boton.setIcon((ImageIcon) boton.getClientProperty("icon"));
			boton.setDisabledIcon((ImageIcon) boton.getClientProperty("disabledIcon"));
		}
	}

	/**
	 * Se borra el texto de las respuestas, se desmarcan las respuestas correctas y se quitan las imagenes.
	 * Las respuestas quedan con el color base.
	 */
	private void limpiarRespuestas() {
		for (int i = 0; i < respuestas.length; i++) {
			respuestas[i].setText(null);
			// Detaching the Respuesta makes actualizarRespuestas build a new answer for this slot.
			respuestas[i].putClientProperty("", null);
			respuestas[i].setNullableBackground();
			correctas[i].setSelected(false);
			imagenesRespuestas[i].setImageIcon(null);
			limpiarCheckBox(correctas[i]);
		}

		grpImagenes.clearSelection();
	}

	/**
	 * Paints every non-empty answer field equal to texto with the error colour.
	 */
	private void marcarRepetidas(final String texto) {
		for (AplTextField respuesta : respuestas) {
			if (!respuesta.isEmpty() && respuesta.getText().equals(texto)) {
				respuesta.setBackground(AplTableCellRenderer.ERROR);
			}
		}
	}

	/**
	 * Empties everything below the centro, disables navigation and new, and names the centro code
	 * in the message.
	 */
	private void mensajeAsignaturas() {
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		lisTemas.removeAll();

		btnPrimero.setEnabled(false);
		btnUltimo.setEnabled(false);
		btnNuevo.setEnabled(false);

		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas",
				cmbCentro.getSelectedItem().getCodigo()), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Fills the criteria table from the question's ordered criteria and shows the total. The
	 * hidden column gets null for criteria without id, so they are treated as new on save.
	 */
	private void mostrarCriterios() {
		modeloCriterios.removeAll();
		texPuntuacionTotal.setText(null);

		if (pregunta.getCriterios().isEmpty()) {
			return;
		}

		Object[] datos = new Object[modeloCriterios.getColumnCount()];
		for (Criterio criterio : pregunta.getCriteriosOrdenados()) {
			datos[0] = criterio.getOrden();
			datos[1] = criterio.getDescripcion();
			datos[2] = criterio.getPuntuacion();
			datos[3] = criterio.getId() == null ? null : criterio;
			modeloCriterios.addRow(datos);
		}
		texPuntuacionTotal.setText(getPuntuacionTotal());
	}

	private void mostrarExamenes() {
		modeloExamenes.removeAll();

		// Exam use is stored per question type, so the repository is chosen by type.
		List<PreguntaEnExamenFechaDto> lista = pregunta.getTipo() == TipoPregunta.TEST ? preguntaEnExamenRepository.findExamenes(pregunta.getId()) : preguntaDesarrolloEnExamenRepository.findExamenes(pregunta.getId());
		if (lista.isEmpty()) {
			return;
		}

		Object[] datos = new Object[modeloExamenes.getColumnCount()];
		for (PreguntaEnExamenFechaDto dto : lista) {
			datos[0] = TCapMisc.toDate(dto.getFecha());
			datos[1] = dto.getDescripcion();
			datos[2] = dto.getCodigoAsignatura();
			datos[3] = dto.getCodigoCurso();
			modeloExamenes.addRow(datos);
		}
	}

	/**
	 * Shows or hides the language controls and sets the row's column constraints so hidden columns
	 * take no space.
	 */
	private void mostrarIdioma(final boolean inicio) {
		boolean visible = UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO || inicio;

		pnlIdioma.setVisible(visible);
		lblIdioma.setVisible(visible);
		texIdioma.setVisible(visible);
		btnTraducir.setVisible(visible);

		MigLayout layout = (MigLayout) lblIdioma.getParent().getLayout();
		if (visible) {
			layout.setColumnConstraints("rel[fill][80,fill]unrel[fill][100:n,fill]unrel[fill][45:n,fill]unrel[fill][grow,fill][fill][fill]0[fill]");
		} else {
			layout.setColumnConstraints("rel[fill][80,fill]unrel[fill]0[fill]0[fill][45:n,fill]unrel[fill][grow,fill][fill][fill]0[fill]");
		}
	}

	/**
	 * Image tooltips show width and height of a real image and default text for the placeholder or
	 * none; development questions only have answer image 1.
	 */
	private void mostrarDimensiones() {
		ImageIcon img = imgPregunta.getImageIcon();
		if (img != null && !DefaultImage.isDefault(img)) {
			MiscComponent.setToolTip(imgPregunta, Misc.getBundle("imgPregunta.toolTipText.dim", String.valueOf(img.getIconWidth()), String.valueOf(img.getIconHeight())));
		} else {
			MiscComponent.setToolTip(imgPregunta, Misc.getBundle("imgPregunta.toolTipText"));
		}

		for (int i = 0; i < (cmbTipo.getSelectedItem() == TipoPregunta.TEST ? imagenesRespuestas.length : 1); i++) {
			img = imagenesRespuestas[i].getImageIcon();
			if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
				if (img != null && !DefaultImage.isDefault(img)) {
					MiscComponent.setToolTip(imagenesRespuestas[i], Misc.getBundle("imgRespuestas.toolTipText.dim", String.valueOf(i + 1),
							String.valueOf(img.getIconWidth()), String.valueOf(img.getIconHeight())));
				} else {
					MiscComponent.setToolTip(imagenesRespuestas[i], Misc.getBundle("imgRespuestas.toolTipText", String.valueOf(i + 1)));
				}
			} else {
				if (img != null && !DefaultImage.isDefault(img)) {
					MiscComponent.setToolTip(imagenesRespuestas[i], Misc.getBundle("imgRespuesta.toolTipText.dim",
							String.valueOf(img.getIconWidth()), String.valueOf(img.getIconHeight())));
				} else {
					MiscComponent.setToolTip(imagenesRespuestas[i], Misc.getBundle("imgRespuesta.toolTipText"));
				}
			}
		}
	}

	/**
	 * Si se está mostrando una pregunta traducida, se muestra la paginación entre paréntesis después.
	 */
	private void mostrarPaginacion() {
		// Shows the position over the topic total and, when the displayed translation is the one
		// recorded on texIdioma, appends in parentheses the language name with the position over
		// the translated total.
		lblEstado.setText(Misc.getBundle("paginacion", String.valueOf(numeroPregunta), String.valueOf(totalPreguntas)));

		if (idiomaSeleccionado != null && idiomaSeleccionado.equals((String) texIdioma.getClientProperty(""))) {
			lblEstado.setText(Misc.buildString(lblEstado.getText(), " (", texIdioma.getText(), ": ",
					Misc.getBundle("paginacion", String.valueOf(numeroPregunta), String.valueOf(totalPreguntasIdioma)), ")"));
		}
	}

	/**
	 * Fills up to five answer slots from the ordered answers, with translated text and images when
	 * available. Repeated texts are marked except image-only markers, in CONSULTA correct answers
	 * get a tick icon, and each field keeps its Respuesta for saving.
	 */
	private void mostrarRespuestas() {
		limpiarRespuestas();

		Insets margen = new Insets(0, 0, 0, 0);
		List<String> lista = new ArrayList<>();

		int i = 0;
		for (Respuesta respuesta : pregunta.getRespuestasOrdenadas()) {
			// Only five slots exist; further answers are not shown.
			if (i > 4) {
				break;
			}

			RespuestaIdioma respuestaIdioma = getRespuestaIdioma(respuesta);
			respuestas[i].setText(getTextoRespuesta(respuesta, respuestaIdioma));

			correctas[i].setSelected(respuesta.isCorrecta());

			latex[i].setSelected(respuesta.isLatex());
			cambiarBtnLatex(latex[i]);

			// Si la respuesta es #onlyImage, puede haber más de una y no debe marcarse como repetida.
			if (!"#onlyImage".equals(respuesta.getTexto())) {
				if (lista.contains(respuesta.getTexto())) {
					marcarRepetidas(respuesta.getTexto());
				} else {
					lista.add(respuesta.getTexto());
				}
			}

			if (getEstado() == CONSULTA) {
				if (respuesta.isCorrecta()) {
					correctas[i].setIcon(MiscComponent.getIcon("correcto16.png"));
					correctas[i].setMargin(margen);
				}
			} else {
				limpiarCheckBox(correctas[i]);
			}

			// Se muestra la imagen de la traducción si la tiene, si no la de la respuesta, y si no hay ninguna la imagen por defecto.
			if (respuesta.getImagen() == null && (respuestaIdioma == null || respuestaIdioma.getImagen() == null)) {
				imagenesRespuestas[i].setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
			} else {
				if (respuestaIdioma != null && respuestaIdioma.getImagen() != null) {
					imagenesRespuestas[i].setImageIcon(respuestaIdioma.getImagen().getImagenIcon(), respuestaIdioma.getImagen().getOriginalIcon());
				} else {
					imagenesRespuestas[i].setImageIcon(respuesta.getImagen().getImagenIcon(), respuesta.getImagen().getOriginalIcon());
				}
			}

			respuestas[i++].putClientProperty("", respuesta);
		}
	}

	/**
	 * Shows the model answer in the editor of its mode, its image or the placeholder, and the
	 * matching card; answer fields are cleared first.
	 */
	private void mostrarRespuestaDesarrollo() {
		limpiarRespuestas();

		if (pregunta.getRespuestaDesarrollo() == null) {
			return;
		}

		RespuestaDesarrollo respuestaDesarrollo = pregunta.getRespuestaDesarrollo();
		if (respuestaDesarrollo.isLatex()) {
			texRespuestaDesarrollo.setText(respuestaDesarrollo.getTexto());
		} else {
			htmlRespuestaDesarrollo.setText(respuestaDesarrollo.getTexto());
		}

		btnLatexRespuestaDesarrollo.setSelected(respuestaDesarrollo.isLatex());
		cambiarBtnLatex(btnLatexRespuestaDesarrollo);

		if (respuestaDesarrollo.getImagen() == null) {
			imgRespuesta1.setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
		} else {
			imgRespuesta1.setImageIcon(respuestaDesarrollo.getImagen().getImagenIcon(), respuestaDesarrollo.getImagen().getOriginalIcon());
		}

		((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta,
				respuestaDesarrollo.isLatex() ? CARD_RESPUESTA_AREA : CARD_RESPUESTA_HTML);
	}

	/**
	 * Opens the enlarged editor for one answer, read-only in CONSULTA; otherwise the returned text
	 * goes back to the field and to its attached Respuesta.
	 */
	private void mostrarRespuestaExtendida(final int indice) {
		TextoExtendido respuestaExtendida = new TextoExtendido(TCap.getInstance(), String.valueOf(indice + 1), respuestas[indice].getText(),
				latex[indice].isSelected(), getEstado() == CONSULTA);

		if (getEstado() != CONSULTA) {
			respuestas[indice].setText(respuestaExtendida.getTexto());

			Respuesta respuesta = (Respuesta) respuestas[indice].getClientProperty("");
			if (respuesta != null) {
				respuesta.setTexto(respuestaExtendida.getTexto());
			}
		}
	}

	/**
	 * Lists every topic of the question with centro, subject and course. Topics are ticked now
	 * only if no course switch is pending; otherwise cargarTemas ticks them once the new course
	 * loads.
	 */
	private void mostrarTemas() {
		modeloTemas.removeAll();

		Object[] datos = new Object[modeloTemas.getColumnCount()];
		for (Tema tema : pregunta.getTemasOrdenados()) {
			datos[0] = tema.getCurso().getAsignatura().getCentro().getCodigo();
			datos[1] = tema.getCurso().getAsignatura().getNombre();
			datos[2] = tema.getCurso().getCodigo();
			datos[3] = tema.getTitulo();
			datos[4] = tema;
			modeloTemas.addRow(datos);
		}

		if (cursoItemDto == null || Misc.equals(cmbCurso.getSelectedItem(), cursoItemDto)) {
			seleccionarTemas();
		}
	}

	/**
	 * Intercambia la descripción y la puntuación de la fila seleccionada con las de la fila indicada,
	 * y selecciona esta.
	 *
	 * @param filaAux
	 */
	private void moverFila(final int filaAux) {
		String titulo;
		BigDecimal puntuacion;
		String tituloAux;
		BigDecimal puntuacionAux;
		int fila;

		// A pending cell edit is discarded before swapping.
		tblCriterios.editingCanceled(null);
		fila = tblCriterios.getSelectedRow();
		titulo = getDescripcionCriterio(fila);
		tituloAux = getDescripcionCriterio(filaAux);
		puntuacion = getPuntuacionCriterio(fila);
		puntuacionAux = getPuntuacionCriterio(filaAux);
		// Only description and score swap; the hidden entity stays in its row, so on save each
		// row's Criterio receives the swapped values with that row's order.
		setDescripcionCriterio(titulo, filaAux);
		setDescripcionCriterio(tituloAux, fila);
		setPuntuacionCriterio(puntuacion, filaAux);
		setPuntuacionCriterio(puntuacionAux, fila);
		tblCriterios.setSelectedRow(filaAux);
	}

  /**
   * Pone items selecionados a centro, asignatura y curso
   * 
   */
  private void seleccionarCentroAsignaturaCurso() {
    // Changes only the first level that differs; that change fires ItemHandler, which reloads the
    // levels below where the pending DTOs are picked. With the same centro and another subject,
    // only the subject is set and cargarCursos then selects the pending course.
    if (cmbCentro.getSelectedItem() != null && cmbCentro.getSelectedItem().equals(centroItemDto)) {
      if (cmbAsignatura.getSelectedItem() != null && cmbAsignatura.getSelectedItem().equals(asignaturaItemDto)) {
        if (cmbCurso.getSelectedItem() == null || !cmbCurso.getSelectedItem().equals(cursoItemDto)) {
          cmbCurso.setSelectedItem(cursoItemDto);
        }
      }
      else {
        cmbAsignatura.setSelectedItem(asignaturaItemDto);
      }
    }
    else {
      cmbCentro.setSelectedItem(centroItemDto);
    }
  }

  /**
   * Busca las etiquetas diponibles y muestra un dialogo para seleccionarlas
   * 
   * @param buscar
   */
  private void seleccionarEtiquetas(final boolean buscar) {
    // Lists tags for choosing, filtered by texEtiquetas when buscar is true and all tags
    // otherwise. Only in buscar mode is an accepted choice written back to texEtiquetas.
    AbstractAplSwingWorker<List<EtiquetaDto>, Void> worker = new AbstractAplSwingWorker<List<EtiquetaDto>, Void>(CLASE + ".btnBuscarEtiquetas") {

      @Override
      public List<EtiquetaDto> construct() {
        return etiquetaRepository.findEtiquetas(buscar ? Etiqueta.convertToSet(texEtiquetas.getText()) : null);
      }

      @Override
      public void finished(final List<EtiquetaDto> lista) {
        if (lista == null || lista.isEmpty()) {
          AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noExistenEtiquetas"), Misc.getBundle("msg.informacion"),
              1);
          setFoco();
        }
        else {
          SeleccionarEtiquetas seleccionar = new SeleccionarEtiquetas(TCap.getInstance(), etiquetaRepository, lista, buscar);
          if (buscar) {
            if (seleccionar.isAceptar()) {
              texEtiquetas.setText(Etiqueta.convertToString(seleccionar.getEtiquetas()));
            }
            texEtiquetas.requestFocus();
          }
          else {
            setFoco();
          }
        }
      }
    };
    worker.execute(getContentPane());
  }

  /**
   * Pongo el idioma que corresponda seleccionado
   * 
   */
  private void seleccionarIdioma() {
    // Highlights the button of the displayed language and records what is now shown as the
    // previous language; with no base language only plain icons remain.
    limpiarIdiomas();
    if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO) {
      return;
    }
    // Recorded for ajustarPreguntaIdioma to restore.
    idiomaAnterior = idiomaSeleccionado;
    preguntaIdiomaAnterior = preguntaIdioma;
    texIdioma.setText(idiomaSeleccionado == null ? UserData.getInstance().getIdiomaBase().getText() : TipoIdiomaHoja.getValue(idiomaSeleccionado).getText());
    texIdioma.putClientProperty("", idiomaSeleccionado);
    // The highlighted language is the base question's code or the translation's.
    String aux = idiomaSeleccionado == null ? pregunta.getIdioma() : preguntaIdioma.getIdioma();
    for (JButton boton : idiomas) {
      String idiomaBoton = ((TipoIdiomaHoja) boton.getClientProperty("")).toValue();
      if (idiomaBoton.equals(aux)) {
        // A disabled button draws its disabled icon, so that icon is replaced to keep the
        // highlight visible.
        if (getEstado() != CONSULTA && !boton.isEnabled()) {
          boton.setDisabledIcon((ImageIcon) boton.getClientProperty("selectedIcon"));
        }
        else {
          boton.setIcon((ImageIcon) boton.getClientProperty("selectedIcon"));
        }
      }
    }
  }

  /**
   * Marca en la lista los temas asociados cuyo curso es el seleccionado
   * 
   */
  private void seleccionarTemas() {
    // Ticks, for the selected course, every topic in tblTemas that belongs to it.
    lisTemas.clearSelection();
    if (cmbCurso.getItemCount() == 0) {
      return;
    }
    for (int i = 0; i < tblTemas.getRowCount(); i++) {
      if (cmbCurso.getSelectedItem().getId().equals(getTema(i).getCurso().getId())) {
        lisTemas.setSelectedCheckboxValue(getTema(i).getTitulo());
      }
    }
  }

  /**
   * Pone el caretPosition al principio del texto
   * 
   * @param componente
   */
  private void setCaretPosition(final Object componente) {
    // Caret to the start so a long text shows its beginning.
    JTextComponent campoTexto = (JTextComponent) componente;
    if (campoTexto.getText() != null) {
      campoTexto.setCaretPosition(0);
    }
  }

  /**
   * Pone el valor en la tabla
   * 
   * @param valor
   * @param fila
   */
  private void setDescripcionCriterio(final Object valor, final int fila) {
    tblCriterios.setValueAt(valor, fila, 1);
  }

  /**
   * Pone el valor en la tabla
   * 
   * @param valor
   * @param fila
   */
  private void setPuntuacionCriterio(final Object valor, final int fila) {
    tblCriterios.setValueAt(valor, fila, 2);
  }

  /**
   * Valida que la imagen de una expresión latex no sea demasiado ancha
   * 
   * @param componente
   * @return
   */
  private boolean validarLatex(final JTextComponent componente) {
    // Renders the formula at 20 points; when wider than ANCHO_LATEX it asks whether to keep it,
    // and answer 1, no, sends the user back to the field.
    String latex = componente.getText();
    if (latex != null) {
      ImageIcon imagen = TCapMisc.latex2Icon(latex, null, 20f, Color.WHITE, null);
      if (imagen.getIconWidth() > ANCHO_LATEX) {
        if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.anchoImagen"), Misc.getBundle("Preguntas.title"), 3,
            AplOptionPane.Opcion.YES_NO, 1) == 1) {
          tabbedPane.setSelectedIndex(0);
          componente.requestFocus();
          return false;
        }
      }
    }
    return true;
  }

	/**
	 * Plain selected or base colours for the topics table.
	 */
	private class TemasTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
			return isSelected ? SELECTED : BASE;
		}
	}

	private class PreguntasTableModel extends AplTableModel {
		private static final long serialVersionUID = 2259765798341686978L;

		public PreguntasTableModel(final ColumnConfig... config) {
			super(config);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// The order column is renumbered by code and never typed.
			return (getEstado() == EDICION || getEstado() == ALTA) && column != 0;
		}
	}

	private class PreguntasTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected void setValue(final JComponent componente, final Object value) {
			// Scores right-aligned with the user's number of grade decimals.
			if (value instanceof BigDecimal) {
				((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.RIGHT);
				((AplTableCellRenderer.InertLabel) componente).setText(MiscBase.formatNumber(
						UserData.getInstance().getDecimalesNotas().intValue(), (BigDecimal) value));
			} else {
				super.setValue(componente, value);
			}
		}
	}

  /**
   * Switches the form between test and development: card, rúbricas tab, visibility of answer image
   * controls 2 to 5, labels and layout of the Imágenes tab. Only SELECTED events act.
   */
  private class TipoItemHandler implements ItemListener {

    @Override
    public void itemStateChanged(final ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
          ((CardLayout) pnlTipo.getLayout()).show(pnlTipo, CARD_TEST);
          // Five tabs means the rúbricas tab is present.
          if (tabbedPane.getTabCount() == 5) {
            tabbedPane.removeTabAt(TAB_RUBRICAS);
          }
        }
        else {
          ((CardLayout) pnlTipo.getLayout()).show(pnlTipo, CARD_DESARROLLO);
          tabbedPane.insertTab((String) pnlRubricas.getClientProperty("titulo"), null, pnlRubricas, null, TAB_RUBRICAS);
          tabbedPane.setMnemonicAt(TAB_RUBRICAS, (Integer) pnlRubricas.getClientProperty("mnemonic"));
        }
        for (int i = 1; i < radiosRespuestas.length; i++) {
          radiosRespuestas[i].setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
          imagenesRespuestas[i].setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
          botonesImagenesRespuestas[i].setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
        }
        radiosRespuestas[0].setText(cmbTipo.getSelectedItem() == TipoPregunta.TEST ? Misc.getBundle("radRespuestas.text", new String[] {"1"}) : Misc
            .getBundle("lblRespuesta.text"));
        MiscComponent.setToolTip(imagenesRespuestas[0], cmbTipo.getSelectedItem() == TipoPregunta.TEST ? Misc.getBundle("imgRespuestas.toolTipText", new String[] {"1"}) : Misc
            .getBundle("imgRespuesta.toolTipText"));
        ((MigLayout) radPregunta.getParent().getLayout()).setColumnConstraints(cmbTipo.getSelectedItem() == TipoPregunta.TEST ? "[grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill]"
            : "450[fill][fill]para[fill][fill]450");
      }
    }
  }

  /**
   * In CLAVE a tick updates idTema and enables first and last only when exactly one topic is
   * ticked. While editing a tick toggles the topic's row in tblTemas.
   */
  private class MouseHandler extends MouseAdapter {

    @Override
    public void mouseClicked(final MouseEvent e) {
      if (getEstado() == CLAVE) {
        btnPrimero.setEnabled(lisTemas.getSelectedCheckboxsCount() == 1);
        btnUltimo.setEnabled(lisTemas.getSelectedCheckboxsCount() == 1);
        idTema = getTemaSeleccionadoId();
      }
      else if (getEstado() == EDICION || getEstado() == ALTA) {
        // The clicked checkbox toggles the theme: if a row already holds it (matched by id, not by
        // title), the row is removed; otherwise a row is added. The lookup by title relies on
        // hTemas being keyed by the titles shown in the list. Called with no event, the topic is
        // the one just ticked.
        Tema tema = hTemas.get(lisTemas.getItem(e == null ? lisTemas.getLastSelectedIndex() : lisTemas.locationToIndex(e.getPoint())));
        int indice = getAsociado(tema);
        idTema = tema.getId();
        // -1 means the topic is not yet a row.
        if (indice == -1) {
          Object[] datos = new Object[modeloTemas.getColumnCount()];
          datos[0] = cmbCentro.getSelectedItem().getCodigo();
          datos[1] = cmbAsignatura.getSelectedItem().getNombre();
          datos[2] = cmbCurso.getSelectedItem().getCodigo();
          datos[3] = tema.getTitulo();
          datos[4] = tema;
          modeloTemas.addRow(datos);
        }
        else {
          if (pregunta != null) {
            // Removes the topic from the entity as well as from the table.
            pregunta.removeTema(getTema(indice));
          }
          modeloTemas.removeRow(indice);
        }
        if (tblTemas.getRowCount() == 0) {
          cmbCentro.requestFocus();
        }
        else {
          tblTemas.setSelectedRow(tblTemas.getRowCount() - 1);
          tblTemas.scrollToSelection();
          tblTemas.requestFocus();
        }
      }
    }

    /**
     * Row of the topic with the same id, or -1.
     */
    private int getAsociado(final Tema tema) {
      for (int i = 0; i < tblTemas.getRowCount(); i++) {
        if (getTema(i).getId().equals(tema.getId())) {
          return i;
        }
      }
      return -1;
    }
  }

	/**
	 * In edit states tblExamenes and tblCriterios get their own actions first; then the global
	 * handler and the base form handler run, fixed key combinations follow, and last a switch on
	 * the action code. Codes the switch does not list go to the image key handler of the selected
	 * radio; -1 returns without consuming.
	 */
	private class KeyHandler extends AbstractAplForm.FormKeyHandler {

		private KeyHandler() {
			super(Preguntas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			final int accion;
			final java.awt.Component componente = e.getComponent();

			// En modo edición o alta
			if (((getEstado() == EDICION) || (getEstado() == ALTA))) {
				accion = getAction(e.getModifiersEx(), e.getKeyCode());
				if (componente == tblExamenes) {
					if (accion == 43) {
						// Se selecciona la pestaña de la pregunta
						tabbedPane.setSelectedIndex(0);
						e.consume();
					} else if (accion == 44) {
						// Se selecciona la pestaña de las imagenes
						tabbedPane.setSelectedIndex(TAB_IMAGENES);
						imgPregunta.requestFocus();
						e.consume();
					}
				// En la tabla de los criterios de corrección ...
				} else if (componente == tblCriterios) {
					// Codes 43 and 44, which change tab from tblExamenes, leave the criteria group
					// here and trim blank rows; 20, 22, 25 and 26 are the codes shown in the
					// tooltips of the insert, delete, up and down buttons.
					if ((accion == 43) || (accion == 44)) {
						// Se ajustan los criterios de corrección
						ajustarCriterios(false);
						e.consume();
					} else if (accion == 45) {
						// Se pincha automáticamente en la columna del porcentaje
						tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 1);
						e.consume();
					} else if (accion == 20) {
						// Se pincha el botón de insertar
						btnInsertarCriterio.doClick();
						e.consume();
					} else if (accion == 22) {
						// Se pincha el botón de borrar
						btnBorrarCriterio.doClick();
						e.consume();
					} else if (accion == 25) {
						// Se pincha el botón de subir
						btnSubir.doClick();
						e.consume();
					} else if (accion == 26) {
						// Se pincha el botón de bajar
						btnBajar.doClick();
						e.consume();
					}
				}
			}

			// Se despacha el evento global
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);

			// Shortcut para las imagenes de las respuestas 1-5 si se pulsa CTRL + F1-F5
			if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F1)) {
				// Ctrl+F1 to F5 open the images of answers 1 to 5, as their tooltips show.
				btnVerImagenRespuesta1.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F2)) {
				btnVerImagenRespuesta2.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F3)) {
				btnVerImagenRespuesta3.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F4)) {
				btnVerImagenRespuesta4.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F5)) {
				btnVerImagenRespuesta5.doClick();
				e.consume();
			// Shortcut para marcar/desmarcar la respuesta con la barra espaciadora si el foco está en un campo de texto
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_SPACE) && (componente instanceof AplTextField)) {
				// Only when focus is in a text field; see seleccionarRespuestas.
				seleccionarRespuestas();
				e.consume();
			// Shortcut para la ventana de las fórmulas con CTRL + SHIFT + barra espaciadora si el foco está en el captor de texto
			} else if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) && (e.getKeyCode() == KeyEvent.VK_SPACE)) {
				clickLatex(componente);
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && ((e.getKeyChar() >= '0') && (e.getKeyChar() <= '3') || (e.getKeyCode() == KeyEvent.VK_O))) {
				// Ctrl with '0' to '3' or O opens formulas.
				clickVerFormula(e);
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) && (e.getKeyChar() >= '0') && (e.getKeyChar() <= '3')) {
				clickExtendida(e);
				e.consume();
			// Shortcut para el historial de las preguntas si se pulsa CTRL + SHIFT + H
			} else 	if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) && (e.getKeyCode() == KeyEvent.VK_H)) {
				// Se pulsa el botón del historial
				btnHistorialPreguntas.doClick();
				e.consume();
			// Shortcut para ver las preguntas en los exámenes si se pulsa CTRL + SHIFT + U
			} else 	if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) && (e.getKeyCode() == KeyEvent.VK_U)) {
				// Se pulsa el botón de las preguntas en los exámenes
				btnPreguntasPruebas.doClick();
				e.consume();
			// Shortcut para borrar las etiquetas si se pulsa CTRL + SHIFT + E
			} else 	if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) && (e.getKeyCode() == KeyEvent.VK_E)) {
				// Se pulsa el botón de borrar las etiquetas
				btnBorrarEtiquetas.doClick();
				e.consume();
			}

			// Shortcuts específicos
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case AbstractKeyHandler.TRADUCIR:
					btnTraducir.doClick();
					break;
				case AbstractKeyHandler.PREVISUALIZAR:
					btnPrevisualizar.doClick();
					break;
				case AbstractKeyHandler.HISTORIAL:
					btnHistorial.doClick();
					break;
				case 10:
					btnNuevo.doClick();
					break;
				case 15:
					// Code 15 is the one shown on btnBuscarEtiquetas; it searches tags only from
					// the tag field.
					if (componente == texEtiquetas) {
						btnBuscarEtiquetas.doClick();
					}
					break;
				case 27:
					btnImportar.doClick();
					break;
				case 28:
					btnExportar.doClick();
					break;
				case 29:
					// Code 29, the image shortcut: on the question tab it views the image for the
					// type and focused editor; on the Imágenes tab it opens the popup of the
					// selected image.
					if (tabbedPane.getSelectedIndex() == 0) {
						// Se pulsa el botón adecuado según la perspectiva
						if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
							btnVerImagenPreguntaTest.doClick();
						} else {
							if ((componente == texPreguntaDesarrollo) || (componente == htmlPreguntaDesarrollo)) {
								btnVerImagenPreguntaDesarrollo.doClick();
							} else {
								btnVerImagenRespuestaDesarrollo.doClick();
							}
						}
					} else if (tabbedPane.getSelectedIndex() == TAB_IMAGENES) {
						// Se pulsa el botón correspondiente al radio seleccionado
						if (radPregunta.isSelected()) {
							btnImagenPregunta.doClick();
						} else if (radRespuesta1.isSelected()) {
							btnImagenRespuesta1.doClick();
						} else if (radRespuesta2.isSelected()) {
							btnImagenRespuesta2.doClick();
						} else if (radRespuesta3.isSelected()) {
							btnImagenRespuesta3.doClick();
						} else if (radRespuesta4.isSelected()) {
							btnImagenRespuesta4.doClick();
						} else if (radRespuesta5.isSelected()) {
							btnImagenRespuesta5.doClick();
						}
					}
					break;
				case AbstractKeyHandler.BORRAR_TODO:
					btnBorrarPreguntas.doClick();
					break;
				case -1:
					return;
				default:
					// Codes not listed go to the selected image's key handler.
					if (radPregunta.isSelected()) {
						imagePreguntaKeyHandler.keyPressed(e);
					} else if (radRespuesta1.isSelected()) {
						imageRespuesta1KeyHandler.keyPressed(e);
					} else if (radRespuesta2.isSelected()) {
						imageRespuesta2KeyHandler.keyPressed(e);
					} else if (radRespuesta3.isSelected()) {
						imageRespuesta3KeyHandler.keyPressed(e);
					} else if (radRespuesta4.isSelected()) {
						imageRespuesta4KeyHandler.keyPressed(e);
					} else if (radRespuesta5.isSelected()) {
						imageRespuesta5KeyHandler.keyPressed(e);
					}
					return;
			}
			// Matched actions are consumed.
			e.consume();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			final java.awt.Component componente;

			// Estudiamos el caso de campos con fórmulas
			super.keyReleased(e);
			componente = e.getComponent();
			// Leaving an answer empty disables its formula button.
			if (componente instanceof AplTextField aplTextField) {
				for (int i = 0; i < respuestas.length; i++) {
					if (respuestas[i] == aplTextField) {
						if (aplTextField.isEmpty()) {
							verFormulas[i].setEnabled(false);
						}
						return;
					}
				}
			}
		}

		/**
		 * Pincha el botón para ver la respuesta extendida correspondiente al número presionado.
		 * @param e El evento del teclado lanzado.
		 */
		private void clickExtendida(final KeyEvent e) {
			for (final JButton boton : extendidas) {
				if (boton.isEnabled()) {
					// Key '2' matches the button with index 1.
					if (String.valueOf(((Integer) boton.getClientProperty("")).intValue() + 1).equals(String.valueOf(e.getKeyChar()))) {
						boton.doClick();
						break;
					}
				}
			}
		}

		/**
		 * Pincha el botón de las fórmulas de la caja de texto en la que se haya pulsado las teclas
		 * CTRL + SHIFT + barra espaciadora.
		 * @param componente El componente que originó el evento (la caja de texto en la que pulsó las teclas).
		 */
		private void clickLatex(final java.awt.Component componente) {
			if ((componente == texPreguntaTest) || (componente == htmlPreguntaTest)) {
				btnLatexPreguntaTest.doClick();
			} else if ((componente == texPreguntaDesarrollo) || (componente == htmlPreguntaDesarrollo)) {
				btnLatexPreguntaDesarrollo.doClick();
			} else if ((componente == texRespuestaDesarrollo) || (componente == htmlRespuestaDesarrollo)) {
				btnLatexRespuestaDesarrollo.doClick();
			} else {
				// Answers have no combined toggle; the focused field decides which one is clicked.
				for (int i = 0; i < respuestas.length; i++) {
					if (respuestas[i].isFocusOwner()) {
						latex[i].doClick();
					}
				}
			}
		}

		/**
		 * Pincha el botón para ver la fórmula correspondiente a la tecla presionada.
		 * @param e El evento del teclado lanzado.
		 */
		private void clickVerFormula(final KeyEvent e) {
			// O on the question tab views the question formula; E there views the development
			// answer formula when that button is shown and enabled; anything else picks the answer
			// button whose number matches the typed character.
			if ((e.getKeyCode() != KeyEvent.VK_O) || (tabbedPane.getSelectedIndex() != 0)) {
				if ((e.getKeyCode() != KeyEvent.VK_E) || (tabbedPane.getSelectedIndex() != 0) || !btnVerRespuestaDesarrollo.isVisible() || !btnVerRespuestaDesarrollo.isEnabled()) {
					for (final JButton boton : verFormulas) {
						if (boton.isEnabled()) {
							if (String.valueOf(((Integer) boton.getClientProperty("")).intValue() + 1).equals(String.valueOf(e.getKeyChar()))) {
								boton.doClick();
								return;
							}
						}
					}
				} else {
					btnVerRespuestaDesarrollo.doClick();
				}
			} else {
				if (btnVerPreguntaTest.isVisible() && btnVerPreguntaTest.isEnabled()) {
					btnVerPreguntaTest.doClick();
				} else if (btnVerPreguntaDesarrollo.isVisible() && btnVerPreguntaDesarrollo.isEnabled()) {
					btnVerPreguntaDesarrollo.doClick();
				}
			}
		}

		/**
		 * Invierte el estado de la respuesta sobre la que está el foco.
		 */
		private void seleccionarRespuestas() {
			// Se buscan las cajas de respuesta
			for (int i = 0; i < respuestas.length; i++) {
				// setSelected does not fire the checkbox's action listener, so the one-correct
				// rule is left to comprobarRespuestas at save.
				if (respuestas[i].isFocusOwner()) {
					correctas[i].setSelected(!correctas[i].isSelected());
				}
			}
		}
	}

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			final Object componente;

			// Programmatic fills set cargando so they do not reload.
			if ((e.getStateChange() == ItemEvent.SELECTED) && !cargando) {
				componente = e.getSource();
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

	private class FocusHandler extends FocusAdapter {

		@Override
		public void focusGained(final FocusEvent e) {
			final java.awt.Component componente;

			// The tab pane gains focus as traversal passes through it; the control focus came from
			// decides where to go, moving edit-time traversal from one tab to the next.
			componente = e.getOppositeComponent();
			// En modo clave
			if (getEstado() == CLAVE) {
				// In CLAVE focus skips back to centro or on to curso.
				if (componente == (cmbCurso)) {
					// Se selecciona el centro
					cmbCentro.requestFocus();
				} else if (componente == cmbCentro) {
					// Se selecciona el curso
					cmbCurso.requestFocus();
				}
			// En modo edición o alta
			} else if ((getEstado() == ALTA) || (getEstado() == EDICION)) {
				if (componente == chkRespuesta5) {
					// Se selecciona la pestaña de las imagenes
					tabbedPane.setSelectedIndex(TAB_IMAGENES);
				} else if (componente == radRespuesta5) {
					// Se selecciona la pestaña de las opciones
					tabbedPane.setSelectedIndex(TAB_EXAMENES);
				} else if (componente == tblExamenes) {
					// Se selecciona la pestaña de los exámenes
					tabbedPane.setSelectedIndex(TAB_OBSERVACIONES);
				} else if (componente == texObservaciones) {
					// Se selecciona el centro
					cmbCentro.requestFocus();
				}
			}
		}
	}

	private class CriteriosSelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(final ListSelectionEvent e) {

			// Scrolls to the selected criterion once the selection settles.
			if (!e.getValueIsAdjusting()) {
				if (e.getSource().equals(tblCriterios.getSelectionModel())) {
					tblCriterios.scrollToSelection();
				}
			}
		}
	}

	/**
	 * Key handling inside criteria cells: code 1 stops editing, 46 and 47 move to the previous and
	 * next cell, 20 and 22 insert and delete, and 42 moves description, score, next row's
	 * description, inserting a row after the last score. Other codes go to the form handler.
	 */
	private class CriteriosCellKeyHandler extends AbstractAplForm.FormKeyHandler {

		private CriteriosCellKeyHandler() {
			super(Preguntas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {

			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 1:
					tblCriterios.editingStopped(null);
					break;
				case 46:
					if (tblCriterios.getSelectedColumn() == 2) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 1);
					} else {
						if (tblCriterios.getSelectedRow() > 0) {
							tblCriterios.editCellAt(tblCriterios.getSelectedRow() - 1, 2);
						} else {
							tblCriterios.editingCanceled(null);
						}
					}
					break;
				case 47:
					if (tblCriterios.getSelectedColumn() == 1) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 2);
					} else if (tblCriterios.getSelectedRow() < (tblCriterios.getRowCount() - 1)) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow() + 1, 1);
					}
					break;
				case 20:
					btnInsertarCriterio.doClick();
					break;
				case 22:
					btnBorrarCriterio.doClick();
					break;
				case 42:
					// Editing the score of row 1 of three moves to the description of row 2.
					if (((tblCriterios.getSelectedRow() + 1) < tblCriterios.getRowCount()) && (tblCriterios.getEditingColumn() == 2)) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow() + 1, 1);
					} else if (tblCriterios.getEditingColumn() == 1) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 2);
					} else {
						btnInsertarCriterio.doClick();
					}
					break;
				case -1:
					return;
				default:
					super.keyPressed(e);
					return;
			}
			e.consume();
		}
	}

	/**
	 * Gaining focus enables delete and move buttons while editing; losing focus outside the table
	 * and its buttons disables them and drops blank rows through ajustarCriterios(false).
	 */
	private class CriteriosCellFocusHandler implements FocusListener {

		@Override
		public void focusGained(final FocusEvent e) {

			if (getEstado() == EDICION || getEstado() == ALTA) {
				ajustarCriterios(true);
			}
		}

		@Override
		public void focusLost(final FocusEvent e) {

			if (getEstado() == EDICION || getEstado() == ALTA) {
				// Se actualiza la puntuación
				if (e.getComponent() instanceof AplDecimalField) {
					// Leaving a score editor updates the total.
					texPuntuacionTotal.setText(getPuntuacionTotal());
				}
				// Si se sale del grupo de la tabla y de sus botones
				if ((e.getOppositeComponent() != null) && (e.getOppositeComponent() != tblCriterios) && (e.getOppositeComponent() != btnInsertarCriterio) &&
					(e.getOppositeComponent() != btnBorrarCriterio) && (e.getOppositeComponent() != btnSubir) && (e.getOppositeComponent() != btnBajar)) {
					// También saltamos si se selecciona el RootPane porque entonces estamos cambiando de ventana
					if (e.getOppositeComponent() instanceof JRootPane) {
						// Focus going to a root pane means a window switch, so the rows are kept.
						return;
					}
					// Se ajustan los criterios y su puntuación
					ajustarCriterios(false);
				}
			}
		}
	}

	/**
	 * Each tab change refocuses through setFoco.
	 */
	private class ChangeHandler implements ChangeListener {

		@Override
		public void stateChanged(final ChangeEvent e) {

			// Se pone el foco en el componente adecuado
			setFoco();
		}
	}

	private class CaretFocusHandler extends FocusAdapter {

		@Override
		public void focusLost(final FocusEvent e) {

			super.focusLost(e);
			// Se indica la posición del captor de texto en el campo
			setCaretPosition(e.getSource());
			// Comprobamos las respuestas repetidas
			comprobarRepetidas();
		}

		/**
		 * Comprueba si existen respuestas repetidas. En caso afirmativo las pinta según corresponda.
		 */
		private void comprobarRepetidas() {
			// Recomputes from scratch: every field gets its normal background, then each text
			// already seen marks all fields holding it.
			final List<String> lista;

			lista = new ArrayList<>();
			for (final AplTextField respuesta : respuestas) {
				respuesta.setNullableBackground();
				if (!respuesta.isEmpty()) {
					if (lista.contains(respuesta.getText())) {
						marcarRepetidas(respuesta.getText());
					} else {
						lista.add(respuesta.getText());
					}
				}
			}
		}
	}

}
