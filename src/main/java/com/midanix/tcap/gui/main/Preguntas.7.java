package com.midanix.tcap.gui.main;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaDesarrollo;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.tools.ImageKeyHandler;
import java.awt.event.KeyEvent;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring form for editing a Pregunta. Prototype scope gives each lookup its own instance, so every
 * open window has its own components and state. Primary makes this bean the one injected when
 * several beans match the type.
 */
@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {

    /*
     * COMPONENTS
     */

    //Panel idioma
    private JButton btnIdiomaEs;
    private JButton btnIdiomaCa;
    private JButton btnIdiomaEn;
    private JButton btnIdiomaFr;
    private JButton btnIdiomaIt;
    private JButton btnIdiomaGl;

    private AplLabel lblIdioma;
    private AplTextField texIdioma;
    private AplComboBox<CentroItemDto> cmbCentro;
    private AplComboBox<AsignaturaItemDto> cmbAsignatura;
    private AplComboBox<CursoItemDto> cmbCurso;
    private AplCheckboxList<String> lisTemas;

    //Panel tipo
    private AplComboBox<TipoPregunta> cmbTipo;
    private AplComboBox<Integer> cmbDificultad;
    private JCheckBox chkBasica;
    private JCheckBox chkBarajarRespuestas;
    private AplTextField texEtiquetas;
    private JButton btnBuscarEtiquetas;

    private JPanel pnlIdioma;
    private JPanel pnlTipo;

    //Panel test
    private HTMLEditorPane htmlPreguntaTest;
    private AplTextArea texPreguntaTest;
    private JToggleButton btnLatexPreguntaTest;
    private JButton btnVerImagenPreguntaTest;
    private JButton btnVerPreguntaTest;

    private AplTextField texRespuesta1;
    private AplTextField texRespuesta2;
    private AplTextField texRespuesta3;
    private AplTextField texRespuesta4;
    private AplTextField texRespuesta5;

    private JToggleButton btnLatexRespuesta1;
    private JToggleButton btnLatexRespuesta2;
    private JToggleButton btnLatexRespuesta3;
    private JToggleButton btnLatexRespuesta4;
    private JToggleButton btnLatexRespuesta5;

    private JButton btnVerFormula1;
    private JButton btnVerFormula2;
    private JButton btnVerFormula3;
    private JButton btnVerFormula4;
    private JButton btnVerFormula5;

    private JButton btnVerImagenRespuesta1;
    private JButton btnVerImagenRespuesta2;
    private JButton btnVerImagenRespuesta3;
    private JButton btnVerImagenRespuesta4;
    private JButton btnVerImagenRespuesta5;

    private JButton btnExtendida1;
    private JButton btnExtendida2;
    private JButton btnExtendida3;
    private JButton btnExtendida4;
    private JButton btnExtendida5;

    private JCheckBox chkRespuesta1;
    private JCheckBox chkRespuesta2;
    private JCheckBox chkRespuesta3;
    private JCheckBox chkRespuesta4;
    private JCheckBox chkRespuesta5;

    private JPanel pnlTest;
    private JPanel pnlRespuesta;

    //Panel desarrollo
    private HTMLEditorPane htmlPreguntaDesarrollo;
    private AplTextArea texPreguntaDesarrollo;
    private HTMLEditorPane htmlRespuestaDesarrollo;
    private AplTextArea texRespuestaDesarrollo;
    private JToggleButton btnLatexPreguntaDesarrollo;
    private JToggleButton btnLatexRespuestaDesarrollo;
    private JButton btnVerImagenPreguntaDesarrollo;
    private JButton btnVerPreguntaDesarrollo;
    private JButton btnVerImagenRespuestaDesarrollo;
    private JButton btnVerRespuestaDesarrollo;

    private JPanel pnlDesarrollo;

    //Tab páneles
    protected JTabbedPane tabbedPane;

    //Panel imágenes
    private AplImageField imgPregunta;
    private AplImageField imgRespuesta1;
    private AplImageField imgRespuesta2;
    private AplImageField imgRespuesta3;
    private AplImageField imgRespuesta4;
    private AplImageField imgRespuesta5;

    private ButtonGroup grpImagenes;
    private JRadioButton radPregunta;
    private JRadioButton radRespuesta1;
    private JRadioButton radRespuesta2;
    private JRadioButton radRespuesta3;
    private JRadioButton radRespuesta4;
    private JRadioButton radRespuesta5;

    private JButton btnImagenPregunta;
    private JButton btnImagenRespuesta1;
    private JButton btnImagenRespuesta2;
    private JButton btnImagenRespuesta3;
    private JButton btnImagenRespuesta4;
    private JButton btnImagenRespuesta5;

    //Panel exámenes
    private AplTable tblExamenes;

    //Panel observaciones
    private AplTextArea texObservaciones;

    //Panel rúbricas
    private AplTextField texPuntuacionTotal;
    private AplTable tblCriterios;
    private JButton btnInsertarCriterio;
    private JButton btnBorrarCriterio;
    private JButton btnSubir;
    private JButton btnBajar;
    private JPanel pnlRubricas;

    //Temas
    private AplTable tblTemas;

    // Botones
    protected JButton btnBorrarPreguntas;
    protected JButton btnHistorialPreguntas;
    protected JButton btnImportar;
    protected JButton btnExportar;
    protected JButton btnTraducir;
    protected JButton btnPrevisualizar;
    protected JButton btnHistorial;
    protected JButton btnBorrarEtiquetas;
    protected JButton btnPreguntasPruebas;

    /*
     * COMPONENT HANDLERS
     */

    private final ItemHandler itemHandler = new ItemHandler();
    private final MouseHandler mouseHandler = new MouseHandler();

    /**
     * Read only at the end of iniciarComponentes, so it has to be set before that method runs to
     * affect the title and window size.
     */
    private boolean modal = false;

    /**
     * Builds every component of the form in a fixed order. Several steps read state left by
     * earlier ones, such as the tab index used for the rubric panel and the radio group taken from
     * radPregunta.
     */
    private void iniciarComponentes() {
        //Panel idioma: each button carries its language and its icons as client properties
        pnlIdioma = getPanel("pnlIdioma");
        btnIdiomaEs = getButton("btnIdiomaEs", null, "espa\u00f1a22", new String[]{AbstractKeyHandler.getText(15)});
        // The language is stored under the empty-string client property key. Any code that reads
        // it back must use the same empty key, or it gets null.
        btnIdiomaEs.putClientProperty("", TipoIdiomaHoja.ESPANOL);
        // The three icon variants travel with the button as client properties, so the button can
        // switch between normal, disabled and selected looks without loading the images again.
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
        // The prototype value fixes the combo width to the width of this run of X characters. This
        // stops the combo resizing whenever a longer or shorter centre is loaded.
        cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
        getLabel("lblAsignatura", "lblAsignatura.text", new String[0]);
        cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        cmbAsignatura.addItemListener(itemHandler);
        // The subject combo gets a much longer prototype than centre or course, so subject names
        // have the widest fixed space.
        cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        getLabel("lblCurso", "lblCurso.text", new String[0]);
        cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cmbCurso.addItemListener(itemHandler);
        cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
        getLabel("lblTemas", "lblTemas.text", new String[0]);
        // Topics are toggled with the mouse only. Focus is turned off and the mouse handler takes
        // the clicks.
        lisTemas = getCheckboxList("lisTemas", 2, "lisTemas.toolTipText", new String[0]);
        lisTemas.setFocusable(false);
        lisTemas.addMouseListener(mouseHandler);
        tblTemas = getTable("tblTemas");

        //Tab páneles
        tabbedPane = getTabbedPane("tabbedPane");
        // The change and focus listeners are added before the first tab exists. Swing fires a
        // state change when the first tab is added and selected, so ChangeHandler also sees that
        // initial selection.
        tabbedPane.addChangeListener(new ChangeHandler());
        tabbedPane.addFocusListener(new FocusHandler());
        iniciarTab(tabbedPane, 0, "pnlPregunta");

        //Panel tipo
        getLabel("lblTipo", "lblTipo.text", new String[0]);
        // Only the values returned by validValues are offered, not every TipoPregunta constant.
        cmbTipo = getComboBox("cmbTipo", TipoPregunta.validValues(), "cmbTipoPregunta.toolTipText");
        cmbTipo.addItemListener(new TipoItemHandler());
        lblIdioma = getLabel("lblIdioma", "lblIdioma.text", new String[0]);
        texIdioma = getTextField("texIdioma");
        getLabel("lblDificultad", "lblDificultad.text", new String[0]);
        cmbDificultad = getComboBox("cmbDificultad", "cmbDificultad.toolTipText");
        chkBasica = getCheckBox("chkBasica", "chkBasica.text", new String[0]);
        // The checkbox is built and bound like the others but kept hidden. Its value can still be
        // set and read in code.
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
        // The HTML pane and the plain text area below both bind to Pregunta.cuestion. They are two
        // editors for one property, not two separate values.
        htmlPreguntaTest = getHtmlEditorPane("htmlPreguntaTest", Pregunta.class, "cuestion",
                "htmlTextoPregunta.toolTipText", new String[0]);
        texPreguntaTest = getTextArea("texPreguntaTest", Pregunta.class, "cuestion", "texTextoPregunta.toolTipText",
                new String[0]);
        // Starts with the "noLatex" icon and the "desactivado" tooltip, so the toggle starts in
        // the off state.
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
        // The form has five fixed answer slots, each bound to Respuesta.texto. A question never
        // shows more than five answers here.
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
        // An empty text key leaves these checkboxes without a caption. Their meaning comes from
        // where they sit next to the answer fields.
        chkRespuesta1 = getCheckBox("chkRespuesta1", "", new String[0]);
        chkRespuesta2 = getCheckBox("chkRespuesta2", "", new String[0]);
        chkRespuesta3 = getCheckBox("chkRespuesta3", "", new String[0]);
        chkRespuesta4 = getCheckBox("chkRespuesta4", "", new String[0]);
        chkRespuesta5 = getCheckBox("chkRespuesta5", "", new String[0]);
        // The per-answer toggles, view and expand buttons get an empty tooltip key and no
        // shortcut. Only the question-level buttons carry key hints.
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
        // This button carries the value 0 under the same empty-string key used for the language
        // buttons. Readers of that key must allow for an Integer here as well as a TipoIdiomaHoja.
        btnVerImagenRespuestaDesarrollo.putClientProperty("", 0);
        getPanel("pnlRespuestaDesarrollo");
        getPanel("pnlRespuestaDesarrollo");
        pnlRespuesta = getPanel("pnlRespuesta");
        // The development answer binds to RespuestaDesarrollo.texto, separate from the five
        // Respuesta fields of the test panel.
        htmlRespuestaDesarrollo = getHtmlEditorPane("htmlRespuestaDesarrollo", RespuestaDesarrollo.class, "texto",
                "htmlTextoRespuesta.toolTipText", new String[0]);
        texRespuestaDesarrollo = getTextArea("texRespuestaDesarrollo", RespuestaDesarrollo.class, "texto",
                "texTextoRespuesta.toolTipText", new String[0]);
        btnLatexRespuestaDesarrollo = getToggleButton("btnLatexRespuestaDesarrollo", "btnLatex.toolTipText.desactivado",
                "noLatex18", new String[]{AbstractKeyHandler.getCtrlShiftText(32)});
        // The question view buttons use the same key text, while this answer view button uses a
        // different one, so the two can be told apart by shortcut.
        btnVerRespuestaDesarrollo = getButton("btnVerRespuestaDesarrollo", "btnVerFormula.toolTipText", "ver18",
                new String[]{KeyEvent.getKeyText(69)});

        //Panel imágenes
        iniciarTab(tabbedPane, 1, "pnlImagenes", "pnlImagenes.title", "pnlImagenes.mnemonic", new String[0]);
        // The radio values run 0 for the question and 1 to 5 for the answers, matching the
        // numbering of the image fields and answer slots.
        radPregunta = getRadioButton("radPregunta", Integer.valueOf(0), "lblPregunta.text", new String[0]);
        radRespuesta1 = getRadioButton("radRespuesta1", Integer.valueOf(1), "", new String[0]);
        radRespuesta2 = getRadioButton("radRespuesta2", Integer.valueOf(2), "", new String[0]);
        radRespuesta3 = getRadioButton("radRespuesta3", Integer.valueOf(3), "", new String[0]);
        radRespuesta4 = getRadioButton("radRespuesta4", Integer.valueOf(4), "", new String[0]);
        radRespuesta5 = getRadioButton("radRespuesta5", Integer.valueOf(5), "", new String[0]);
        // The group is taken from the first radio's model instead of being created here. This
        // relies on getRadioButton having put all six radios into one group. Without a group,
        // getGroup returns null.
        grpImagenes = ((DefaultButtonModel) radPregunta.getModel()).getGroup();
        imgPregunta = getImageField("imgPregunta", "imgPregunta.toolTipText", new String[0]);
        btnImagenPregunta = getButton("btnImagenPregunta", "btnImagen.toolTipText", "imagen18",
                new String[]{AbstractKeyHandler.getText(29)});
        // Each image field gets its own key handler bound to that field, so keyboard actions
        // affect only the image in that row.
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
        iniciarTab(tabbedPane, 2, "pnlExamenes");
        tblExamenes = getTable("tblExamenes");

        //Panel observaciones
        iniciarTab(tabbedPane, 3, "pnlObservaciones");
        texObservaciones = getTextArea("texObservaciones", Pregunta.class, "observaciones",
                "texObservaciones.toolTipText", new String[0]);

        //Panel rúbricas: the tab is built, its title and mnemonic kept on the panel, and then removed
        iniciarTab(tabbedPane, 4, "pnlRubricas");
        // This must run before removeTabAt, since getTitleAt and getMnemonicAt throw for an index
        // that is no longer present.
        pnlRubricas = (JPanel) tabbedPane.getComponentAt(4);
        pnlRubricas.putClientProperty("titulo", tabbedPane.getTitleAt(4));
        pnlRubricas.putClientProperty("mnemonic", tabbedPane.getMnemonicAt(4));
        tabbedPane.removeTabAt(4);
        // The criteria table and its buttons are created after the tab is removed. They still
        // belong to pnlRubricas and appear only when that panel is shown again.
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
                new String[]{AbstractKeyHandler.getText(87)});
        btnPrevisualizar = getButton("btnPrevisualizar", "btnPrevisualizarPregunta.toolTipText", "ver22",
                new String[]{AbstractKeyHandler.getText(71)});
        btnHistorial = getButton("btnHistorial", "btnHistorial.toolTipText", "historialPregunta22",
                new String[]{AbstractKeyHandler.getText(83)});
        btnImportar = getButton("btnImportar", null, "importar22", new String[]{AbstractKeyHandler.getText(27)});
        btnExportar = getButton("btnExportar", null, "exportar22", new String[]{AbstractKeyHandler.getText(28)});
        btnHistorialPreguntas = getButton("btnHistorialPreguntas", null, "historial22",
                new String[]{AbstractKeyHandler.getCtrlShiftText(72)});
        btnPreguntasPruebas = getButton("btnPreguntasPruebas", null, "prueba22",
                new String[]{AbstractKeyHandler.getCtrlShiftText(85)});
        btnBorrarPreguntas = getButton("btnBorrarPreguntas", null, "borrarTodo22",
                new String[]{AbstractKeyHandler.getText(34)});
        btnBorrarEtiquetas = getButton("btnBorrarEtiquetas", null, "borrarEtiquetas22",
                new String[]{AbstractKeyHandler.getCtrlShiftText(69)});
        // Inherited buttons are hidden here because this form has no key editing or listing.
        btnEditarClave.setVisible(false);
        btnListado.setVisible(false);
        // Controls start disabled until a record is loaded or created.
        controles.desactivar();
        // Only the modal form sets its own title and window size here. Otherwise both are left to
        // the container.
        if (modal) {
            setTitle(Misc.getBundle("Preguntas.title", new String[0]));
            MiscComponent.setWindowSize(this, 6);
        }
    }

}
