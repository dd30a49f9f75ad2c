package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.tcap.db.entity.Criterio;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaDesarrollo;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.PreguntaImagenIdioma;
import com.midanix.tcap.db.entity.image.RespuestaDesarrolloImagen;
import com.midanix.tcap.db.entity.image.RespuestaImagen;
import com.midanix.tcap.db.entity.image.RespuestaImagenIdioma;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.CardLayout;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Form for questions with their answers, topics, criteria and language variants.
 */
@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {
    @Autowired
    protected PreguntaRepository preguntaRepository;
    @Autowired
    protected PreguntaIdiomaRepository preguntaIdiomaRepository;

    protected Pregunta pregunta;
    protected PreguntaIdioma preguntaIdioma;

    private AplCheckboxList<String> lisTemas;

    private AplComboBox<CentroItemDto> cmbCentro;
    private AplComboBox<AsignaturaItemDto> cmbAsignatura;
    private AplComboBox<CursoItemDto> cmbCurso;
    private AplComboBox<TipoPregunta> cmbTipo;
    private AplComboBox<Integer> cmbDificultad;

    private AplImageField imgPregunta;
    private AplImageField imgRespuesta1;

    private AplTable tblTemas;
    private AplTable tblCriterios;
    private AplTextArea texPreguntaTest;
    private AplTextArea texPreguntaDesarrollo;
    private AplTextArea texRespuestaDesarrollo;
    private AplTextArea texObservaciones;

    private AplTextField texEtiquetas;

    private HTMLEditorPane htmlPreguntaTest;
    private HTMLEditorPane htmlPreguntaDesarrollo;
    private HTMLEditorPane htmlRespuestaDesarrollo;

    private JButton btnVerImagenPreguntaTest;
    private JButton btnVerImagenPreguntaDesarrollo;
    private JButton btnVerPreguntaTest;
    private JButton btnVerPreguntaDesarrollo;
    private JButton btnVerRespuestaDesarrollo;
    private JButton btnVerImagenRespuestaDesarrollo;

    private JCheckBox chkBasica;
    private JCheckBox chkBarajarRespuestas;

    private JPanel pnlTest;
    private JPanel pnlDesarrollo;
    private JPanel pnlRespuesta;

    protected JTabbedPane tabbedPane;

    private JToggleButton btnLatexPreguntaTest;
    private JToggleButton btnLatexPreguntaDesarrollo;
    private JToggleButton btnLatexRespuestaDesarrollo;

    private final MouseHandler mouseHandler = new MouseHandler();

    protected AplTableModel modeloTemas;
    protected AplTableModel modeloExamenes;
    protected AplTableModel modeloCriterios;

    protected String idiomaSeleccionado;

    private int numeroPregunta;
    private int totalPreguntas;
    private int totalPreguntasIdioma;

    private final AplImageField[] imagenesRespuestas = new AplImageField[5];
    private final AplTextField[] respuestas = new AplTextField[5];
    private final JButton[] verImagenesRespuestas = new JButton[5];
    private final JButton[] verFormulas = new JButton[5];
    private final JCheckBox[] correctas = new JCheckBox[5];
    private final JToggleButton[] latex = new JToggleButton[5];

    private CursoItemDto cursoItemDto;

    private Long idTema;

    private boolean cargando = false;

    protected void guardar() {
        if (comprobar()) {
            cargandoDatos(Misc.getBundle("Preguntas.guardando"));
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".guardar") {
                Tema tema = null;

                @Override
                public Boolean construct() throws Exception {
                    try {
                        // Read before saving: after actualizar() assigns an id, the id alone can
                        // no longer tell a new question from an edited one.
                        boolean alta = pregunta.getId() == null;
                        if (idiomaSeleccionado == null) {
                            pregunta = actualizar();
                        } else {
                            preguntaIdioma = actualizarIdioma();
                        }
                        if (alta || idiomaSeleccionado != null) {
                            // The first ordered topic gives the position and totals shown after
                            // saving. This runs only for a new question or a language variant,
                            // because an edited base question keeps its order.
                            tema = pregunta.getTemasOrdenados().get(0);
                            if (tema != null) {
                                numeroPregunta = pregunta.getOrden(tema.getId());
                                totalPreguntas = preguntaRepository.findTotalPreguntas(tema.getId());
                                if (preguntaIdioma != null) {
                                    // The per-language total is fetched only once a language
                                    // variant exists.
                                    totalPreguntasIdioma = preguntaIdiomaRepository.findTotalPreguntas(tema.getId(), idiomaSeleccionado);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // When saving fails, the question is reloaded from the repository so the
                        // form does not keep the partly modified entity. If the reload also fails
                        // it is only logged, and the original exception is still rethrown.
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
                    // A null result means the worker did not complete normally, so the form stays
                    // in its current state. The controls are adjusted in either case.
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

    @Override
    protected void limpiarForm() {
        // The centre, subject and course selections are captured before clearing so the user's
        // filter context survives a reset.
        CentroItemDto centroDto = (CentroItemDto) cmbCentro.getSelectedItem();
        AsignaturaItemDto asignaturaDto = (AsignaturaItemDto) cmbAsignatura.getSelectedItem();
        CursoItemDto cursoDto = (CursoItemDto) cmbCurso.getSelectedItem();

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
        cursoItemDto = null;

        lblEstado.setText(null);

        // Setting cargando while the combos are restored lets their listeners tell a programmatic
        // restore from a user change.
        cargando = true;
        cmbCentro.setSelectedItem(centroDto);
        cmbAsignatura.setSelectedItem(asignaturaDto);
        cmbCurso.setSelectedItem(cursoDto);
        cargando = false;
    }

    protected void listado() {
    }

    protected void mostrarDatos() {
        cmbTipo.setSelectedItem(pregunta.getTipo());
        seleccionarIdioma();
        // Difficulty is stored zero-based and shown one-based. A stored 4 selects 5 in the combo,
        // the same value nuevo() uses as the default.
        cmbDificultad.setSelectedItem(pregunta.getDificultad() + 1);
        chkBasica.setSelected(pregunta.isBasica());
        chkBarajarRespuestas.setSelected(pregunta.isBarajar());
        texEtiquetas.setText(Etiqueta.convertToString(pregunta.getEtiquetas()));
        if (pregunta.getTipo() == TipoPregunta.TEST) {
            if (pregunta.isLatex()) {
                // Test questions show the language variant's text when one is loaded. Development
                // questions below always show the base text.
                texPreguntaTest.setText(preguntaIdioma == null ? pregunta.getCuestion() : preguntaIdioma.getCuestion());
            } else {
                htmlPreguntaTest.setText(preguntaIdioma == null ? pregunta.getCuestion() : preguntaIdioma.getCuestion());
            }
            btnLatexPreguntaTest.setSelected(pregunta.isLatex());
            cambiarBtnLatex(btnLatexPreguntaTest);
            mostrarRespuestas();
            ((CardLayout) pnlTest.getLayout()).show(pnlTest, pregunta.isLatex() ? "cardTestArea" : "cardTestHtml");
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
            ((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo, pregunta.isLatex() ? "cardDesarrolloArea" : "cardDesarrolloHtml");
        }
        // The placeholder image is shown only when neither the base question nor the loaded
        // language variant has an image.
        if (pregunta.getImagen() == null && (preguntaIdioma == null || preguntaIdioma.getImagen() == null)) {
            imgPregunta.setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
        } else {
            // The language variant's image takes precedence only for test questions. Otherwise the
            // base image is used, and it is known to be non-null only if no variant image exists.
            if (pregunta.getTipo() == TipoPregunta.TEST && preguntaIdioma != null && preguntaIdioma.getImagen() != null) {
                imgPregunta.setImageIcon(preguntaIdioma.getImagen().getImagenIcon(), preguntaIdioma.getImagen().getOriginalIcon());
            } else {
                imgPregunta.setImageIcon(pregunta.getImagen().getImagenIcon(), pregunta.getImagen().getOriginalIcon());
            }
        }
        mostrarTemas();
        mostrarExamenes();
        texObservaciones.setText(pregunta.getObservaciones());
    }

    protected void nuevo() {
        // The checked topic is remembered before limpiarForm() clears the list, and only when
        // exactly one topic is checked.
        String temaSeleccionado = lisTemas.getSelectedCheckboxsCount() == 1 ? (String) lisTemas.getItem(lisTemas.getLastSelectedIndex()) : null;
        limpiarForm();

        setEstado(ALTA);
        ajustarControles();
        cmbTipo.setSelectedItem(TipoPregunta.TEST);
        cmbDificultad.setSelectedItem(5);
        chkBarajarRespuestas.setSelected(true);
        ((CardLayout) pnlTest.getLayout()).show(pnlTest, btnLatexPreguntaTest.isSelected() ? "cardTestArea" : "cardTestHtml");
        ((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo, btnLatexPreguntaDesarrollo.isSelected() ? "cardDesarrolloArea" : "cardDesarrolloHtml");
        ((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta, btnLatexRespuestaDesarrollo.isSelected() ? "cardRespuestaArea" : "cardRespuestaHtml");
        pregunta = new Pregunta();
        // The base language type NINGUNO is stored as a null language on the question.
        pregunta.setIdioma(UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO ? null : UserData.getInstance().getIdiomaBase().toValue());
        seleccionarIdioma();
        tabbedPane.setSelectedIndex(0);
        if (temaSeleccionado != null) {
            lisTemas.setSelectedCheckboxValue(temaSeleccionado);
            // Calling the mouse handler directly with a null event applies the preselected topic
            // as if the user had clicked it.
            mouseHandler.mouseClicked(null);
            if (cmbTipo.isEnabled()) {
                cmbTipo.requestFocus();
            } else {
                cmbDificultad.requestFocus();
            }
        }
    }

    protected void refrescar() {
        cargandoDatos(Misc.getBundle("Preguntas.refrescando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {
            @Override
            public Boolean construct() {
                // The repository may return empty when the question has been deleted meanwhile. In
                // that case pregunta becomes null and the data is not redisplayed.
                pregunta = preguntaRepository.findById(pregunta.getId()).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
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

    private void actualizarCriterios() {
        if (tblCriterios.isEditing()) {
            // An open cell edit is committed first so its value is included in the criteria.
            tblCriterios.editingStopped(null);
        }
        // A question that has no criteria and an empty table keeps its criteria collection null
        // instead of an empty one.
        if (pregunta.getCriterios() == null && tblCriterios.getRowCount() == 0) {
            return;
        }
        // The order is renumbered from 1 over non-blank rows only. With rows "A", "", "B" the
        // orders become 1 and 2.
        int j = 1;
        for (int i = 0;i < tblCriterios.getRowCount();i++) {
            String aux = getDescripcionCriterio(i);
            if (aux != null && !aux.isEmpty()) {
                Criterio criterio = getCriterio(i);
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

    private PreguntaIdioma actualizarIdioma() throws Exception {
        preguntaIdioma.setPregunta(pregunta);
        preguntaIdioma.setIdioma(idiomaSeleccionado);
        preguntaIdioma.setCuestion(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest.getText());
        // A null icon removes the image. An icon without a description is left unchanged, so the
        // existing image stays. Only an icon with a description, meaning one newly set, replaces
        // it.
        if (imgPregunta.getImageIcon() == null) {
            preguntaIdioma.setImagen(null);
        } else if (imgPregunta.getImageIcon().getDescription() != null) {
            preguntaIdioma.setImagen(new PreguntaImagenIdioma(imgPregunta.getImageIcon(), imgPregunta.getOriginal()));
        }
        actualizarIdiomaRespuestas();
        return preguntaIdiomaRepository.update(preguntaIdioma);
    }

    private void actualizarIdiomaRespuestas() {

        Set<RespuestaIdioma> set = new HashSet<>();
        // The loop is bounded by the base question's answer count, not the five slots, so language
        // variants never have more answers than the base question.
        for (int i = 0; i < pregunta.getRespuestas().size(); i++) {
            Respuesta aux = (Respuesta) respuestas[i].getClientProperty("");
            // A slot is kept when its base answer has text or the slot has an image. The variant
            // copies correctness, LaTeX flag and order from the base answer.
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
                    respuesta.setTexto(respuestas[i].isEmpty() ? "#onlyImage" : respuestas[i].getText());
                }
                // As with the question image, only a newly chosen image (one with a description)
                // replaces the stored one. A cleared slot removes it.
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
        // The whole answer set is replaced, so variant answers for slots that now fail the check
        // above are dropped.
        preguntaIdioma.setRespuestas(set);
    }

    private void actualizarRespuestas() {
        Respuesta respuesta = null;
        // All five slots are processed, and the slot index becomes the answer order.
        for (int i = 0; i < respuestas.length; i++) {
            respuesta = (Respuesta) respuestas[i].getClientProperty("");
            if (respuestas[i].isEmpty() && imagenesRespuestas[i].getImageIcon() == null) {
                // Answers are removed from blanked slots only when editing. In ALTA there is
                // nothing persisted to remove.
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
                    // A slot without an image clears any image on the answer. Otherwise a new
                    // image entity is built from the slot each time.
                    respuesta.removeImagen(null);
                } else {
                    RespuestaImagen imagen = new RespuestaImagen(imagenesRespuestas[i].getImageIcon(), imagenesRespuestas[i].getOriginal());
                    imagen.setRespuesta(respuesta);
                    respuesta.addImagen(imagen);
                }
                respuesta.setLatex(latex[i].isSelected());
                pregunta.addRespuesta(respuesta);
            }
        }
    }

    private void actualizarRespuestaDesarrollo() {
        RespuestaDesarrollo respuestaDesarrollo = pregunta.getRespuestaDesarrollo();
        String texto = btnLatexRespuestaDesarrollo.isSelected() ? texRespuestaDesarrollo.getText() : htmlRespuestaDesarrollo.getText();
        // When there is no stored development answer and the text and image are both empty,
        // nothing is created.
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
        if (imgRespuesta1.getImageIcon() == null) {
            respuestaDesarrollo.removeImagen(null);
        } else if (imgRespuesta1.getImageIcon().getDescription() != null) {
            RespuestaDesarrolloImagen imagen = new RespuestaDesarrolloImagen(imgRespuesta1.getImageIcon(), imgRespuesta1.getOriginal());
            imagen.setRespuesta(respuestaDesarrollo);
            respuestaDesarrollo.setImagen(imagen);
        }
        pregunta.setRespuestaDesarrollo(respuestaDesarrollo);
    }

    private void actualizarTemas() {
        Tema tema;
        int orden;
        for (int i = 0; i < tblTemas.getRowCount(); i++) {
            tema = getTema(i);
            // A topic the saved question already belongs to keeps its position. A newly added
            // topic goes after the last question, at the current total plus one.
            if (pregunta.getId() != null && pregunta.getTemasOrdenados().contains(tema)) {
                orden = pregunta.getOrden(tema.getId());
            } else {
                orden = preguntaRepository.findTotalPreguntas(tema.getId());
                orden++;
            }
            pregunta.addTema(tema, orden);
        }
    }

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
                // In EDICION, empty answer slots switch to LaTeX when the user preference asks for
                // it, so newly typed answers start as formulas.
                if (getEstado() == EDICION && respuestas[i].isEmpty() && UserData.getInstance().isLatex()) {
                    latex[i].setSelected(true);
                    verFormulas[i].setEnabled(true);
                }
            }
            // When editing a development question whose stored answer has a null text, the answer
            // editor is switched to LaTeX mode.
            if (getEstado() == EDICION && pregunta.getTipo() == TipoPregunta.DESARROLLO && pregunta.getRespuestaDesarrollo() != null && pregunta.getRespuestaDesarrollo().getTexto() == null) {
                btnLatexRespuestaDesarrollo.setSelected(true);
                btnLatexActionPerformed(btnLatexRespuestaDesarrollo, btnVerRespuestaDesarrollo, texRespuestaDesarrollo, htmlRespuestaDesarrollo);
            }
        } else if (getEstado() == AbstractAplDialog.Estado.ALTA) {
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

}
