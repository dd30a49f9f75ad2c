package com.midanix.tcap.gui.main;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.busquedas.BuscarPreguntas;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import javax.swing.JButton;
import javax.swing.JOptionPane;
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

    @Autowired
    protected PreguntaRepository preguntaRepository;
    @Autowired
    protected PreguntaIdiomaRepository preguntaIdiomaRepository;

    protected Pregunta pregunta;
    protected PreguntaIdioma preguntaIdioma;
    private AplCheckboxList<String> lisTemas;
    private AplComboBox<CentroItemDto> cmbCentro;
    private AplComboBox<TipoPregunta> cmbTipo;
    private AplTable tblTemas;
    private AplTextArea texPreguntaTest;
    private AplTextArea texPreguntaDesarrollo;
    private HTMLEditorPane htmlPreguntaTest;
    private HTMLEditorPane htmlPreguntaDesarrollo;
    private HTMLEditorPane htmlRespuestaDesarrollo;
    protected JButton btnPrevisualizar;
    protected JButton btnHistorial;
    protected JTabbedPane tabbedPane;
    private JToggleButton btnLatexPreguntaTest;
    private JToggleButton btnLatexPreguntaDesarrollo;
    protected String idiomaSeleccionado;
    private int numeroPregunta;
    private int totalPreguntas;
    private int totalPreguntasIdioma;
    private CentroItemDto centroItemDto;
    private AsignaturaItemDto asignaturaItemDto;
    private CursoItemDto cursoItemDto;
    private Long idTema;

    protected void ajustarNavegacion() {
        boolean consulta = getEstado() == CONSULTA;
        boolean edicion = getEstado() == EDICION;
        boolean alta = getEstado() == ALTA;

        // Position is 1-based: numeroPregunta 1 disables first/previous, and numeroPregunta equal
        // to totalPreguntas disables last/next. With 3 questions and position 3, only first and
        // previous stay enabled.
        btnPrimero.setEnabled(consulta && numeroPregunta != 1);
        // Previous follows first and next follows last, so each pair is always enabled or disabled
        // together.
        btnAnterior.setEnabled(consulta && btnPrimero.isEnabled());
        btnUltimo.setEnabled(consulta && numeroPregunta != totalPreguntas);
        btnSiguiente.setEnabled(consulta && btnUltimo.isEnabled());

        btnEditar.setEnabled(consulta);
        btnBorrar.setEnabled(consulta || edicion);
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

    protected void borrar() {
        // The previous state is kept so a cancelled confirmation can restore it exactly, for
        // example EDICION rather than CONSULTA.
        AbstractAplDialog.Estado aux = getEstado();
        // BAJA is set before the confirmation dialog so ajustarControles locks the form while the
        // user decides.
        setEstado(BAJA);
        ajustarControles();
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
                    // The counters are decremented before the delete runs, so they drop by one
                    // even if the repository call throws; navigation afterwards relies on
                    // totalPreguntas already reflecting the removal.
                    totalPreguntas--;
                    idTema = getTemaSeleccionadoId();
                    // With no language selected only the base question exists, so the whole
                    // Pregunta is deleted; otherwise only the translation row for
                    // idiomaSeleccionado is removed and the base question stays.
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
                        // After a delete the form moves to the previous question; if there is
                        // none, buscarAnterior falls back to buscarPrimero, which reports an empty
                        // topic.
                        buscarAnterior();
                    }
                    ajustarControles();
                }
            };
            worker.queue(getContentPane());
        } else {
            setEstado(aux);
            ajustarControles();
        }
    }

    protected void buscar() {
        BuscarPreguntas buscar = (BuscarPreguntas) TCap.getBean("buscarPreguntas", BuscarPreguntas.class,
                TCap.getInstance());
        PreguntaFindValue fv = buscar.getPreguntaFindValue();
        if (fv == null) {
            setFoco();
        } else {
            // A null idiomaSeleccionado means the base language is shown. This happens when the
            // user has no base language (NINGUNO) or when the search picked the base language
            // itself; only a different language loads a PreguntaIdioma.
            idiomaSeleccionado = UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO ||
                    UserData.getInstance().getIdiomaBase().toValue().equals(fv.getIdioma()) ? null : fv.getIdioma();
            centroItemDto = buscar.getCentroItemDto();
            asignaturaItemDto = buscar.getAsignaturaItemDto();
            cursoItemDto = buscar.getCursoItemDto();
            idTema = fv.getIdTema();

            // Only the id is needed, since buscarCodigo reloads the full entity from the
            // repository.
            buscarCodigo(Pregunta.builder().id(fv.getId()).build());
        }
    }

    protected void buscarAnterior() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoAnterior"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {

            @Override
            public Boolean construct() {
                // The current pregunta is passed as the anchor, so it must not be null when
                // navigating; the result replaces it, and it becomes null when there is no
                // previous question in the topic.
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
                    // ajustarPreguntaIdioma may end the flow, so the position counter and controls
                    // are not touched when it returns false.
                    if (!ajustarPreguntaIdioma(true)) {
                        return;
                    }
                    // Running past the start reloads the first question rather than leaving the
                    // form empty.
                    if (pregunta == null) {
                        buscarPrimero();
                    } else {
                        mostrarDatos();
                        // The counter changes only after a question was actually found, so it
                        // stays within 1..totalPreguntas.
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

    @Override
    protected void buscarCodigo(Pregunta aux) {
        cargandoDatos(Misc.getBundle("Preguntas.cargando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findById(aux.getId()).orElse(null);
                // pregunta is dereferenced here without a null check, so aux must name an existing
                // question; the position is computed within the topic idTema.
                numeroPregunta = pregunta.getOrden(idTema);
                totalPreguntas = preguntaRepository.findTotalPreguntas(idTema);
                preguntaIdioma = idiomaSeleccionado == null ? null :
                        preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
                if (preguntaIdioma != null) {
                    // The per-language total is refreshed only when the translation exists;
                    // otherwise the previous value is kept.
                    totalPreguntasIdioma = preguntaIdiomaRepository.findTotalPreguntas(idTema, idiomaSeleccionado);
                }
                // centroItemDto is set only by buscar, so centre, subject and course are
                // reselected only after a search, not after a plain reload.
                if (centroItemDto != null) {
                    seleccionarCentroAsignaturaCurso();
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (!ajustarPreguntaIdioma(false)) {
                    return;
                }
                // When the question was not found the state is left unchanged and only the
                // controls are refreshed.
                if (pregunta != null) {
                    setEstado(CONSULTA);
                    mostrarDatos();
                }
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    protected void buscarPrimero() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoPrimera"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findFirst(idTema).orElse(null);
                totalPreguntas = preguntaRepository.findTotalPreguntas(idTema);
                // pregunta may be null for an empty topic, so the translation lookup is guarded
                // here as well as by the language check.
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
                        // An empty topic returns the form to CLAVE and warns, using the last
                        // selected topic in lisTemas as the message argument.
                        setEstado(CLAVE);
                        AplOptionPane.showDialog(
                                getContentPane(),
                                Misc.getBundle("Preguntas.msg.noExisten", lisTemas.getItem(lisTemas.getLastSelectedIndex())),
                                Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
                        );
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                        // The first question is position 1 by definition, so no order lookup is
                        // needed.
                        numeroPregunta = 1;
                    }
                }
                ajustarControles();
                // These buttons are forced off after ajustarControles, which may have enabled them
                // from a stale numeroPregunta.
                if (getEstado() == CONSULTA) {
                    btnPrimero.setEnabled(false);
                    btnAnterior.setEnabled(false);
                }
            }
        };
        worker.queue(getContentPane());
    }

    protected void buscarSiguiente() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoSiguiente"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {

            @Override
            public Boolean construct() {
                // This mirrors buscarAnterior: the current pregunta is the anchor, and null means
                // the end of the topic was passed.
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
                        // Running past the end reloads the last question, which also resets
                        // numeroPregunta to totalPreguntas.
                        buscarUltimo();
                    } else {
                        mostrarDatos();
                        numeroPregunta++;
                        ajustarControles();
                    }
                }
            }
        };
        worker.queue(getContentPane());
    }

    protected void buscarUltimo() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoUltima"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {

            @Override
            public Boolean construct() {
                pregunta = preguntaRepository.findLast(idTema).orElse(null);
                // The total is reread here so the position set in finished matches the current row
                // count.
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
                        // The last question's position equals the total read in construct.
                        numeroPregunta = totalPreguntas;
                    }
                }
                ajustarControles();
                // These buttons are forced off after ajustarControles, as buscarPrimero does for
                // first/previous.
                if (getEstado() == CONSULTA) {
                    btnSiguiente.setEnabled(false);
                    btnUltimo.setEnabled(false);
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * This validates before saving and returns false at the first failing rule, after switching to
     * tab 0 and focusing the field at fault. At least one topic row is required. The question text
     * is limited to 5000 characters and a written-answer reply to 10 000.
     */
    protected boolean comprobar() {
        if (tblTemas.getRowCount() == 0) {
            AplOptionPane.showDialog(
                    getContentPane(),
                    Misc.getBundle("Preguntas.msg.seleccionarTema"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE
            );
            cmbCentro.requestFocus();
            return false;
        }
        // Test questions check the LaTeX or HTML editor depending on the toggle, then the answers
        // and the LaTeX.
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
                // The limit counts getText() characters, so for the HTML editors the markup counts
                // too.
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
            if (!comprobarRespuestas() || !comprobarLatex()) {
                return false;
            }
        } else {
            // In the LaTeX branch of a written-answer question, only emptiness is checked here.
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
                // The written-answer reply is optional; its length is checked only when something
                // is entered.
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

    @Override
    protected FormKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    protected void editar() {
        // EDICION is set before the reload so the controls show edit mode while the worker runs.
        setEstado(EDICION);
        cargandoDatos(Misc.getBundle("Preguntas.cargando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {

            @Override
            public Boolean construct() {
                // The question is reread so editing starts from the stored version; if it has
                // vanished the form returns to CLAVE.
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
        // Unlike the other workers, this one is started with execute rather than queue.
        worker.execute(getContentPane());
    }

    protected Pregunta getPreguntaModificada() {
        return pregunta;
    }

}
