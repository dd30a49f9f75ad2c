/*
 * A Swing form for the courses of subjects within a centre: the user picks a centre, browses its
 * courses, creates a course (and its subject if the code is new), edits name, semester and ordered
 * topics, changes the subject and course codes, or deletes a course. The base form's state (CLAVE,
 * CONSULTA, ALTA, EDICION, EDICION_CLAVE, BAJA) decides which controls are enabled and where focus
 * goes. Repository calls run in worker construct methods that write the shared fields curso,
 * asignatura, hTemas and examenes. Each finished method then sets the state, shows data and calls
 * ajustarControles, which ends in setFoco.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.misc.TextDocument;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.TipoCuatrimestre;
import com.midanix.tcap.gui.beans.AsignaturasBean;
import com.midanix.tcap.gui.busquedas.BuscarAsignaturas;
import com.midanix.tcap.gui.listados.ListadoAsignaturas;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.utilidades.BorrarAsignaturas;
import com.midanix.tcap.gui.utilidades.MeritosAsignaturas;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new form each time the bean is requested, so the mutable
 * fields below belong to one open window only.
 */
@Component
@Scope("prototype")
public class Asignaturas extends AbstractAplForm<Curso> {

    private static final long serialVersionUID = 3536731069864081767L;

    /**
     * Column indexes of the topics model: chapter number, title, and a zero-width column holding
     * the persisted Tema entity, or null for rows that have not been saved yet.
     */
    private static final int CAPITULO = 0;
    private static final int TITULO = 1;
    private static final int ENTIDAD_TEMA = 2;
    /**
     * Column indexes of the exams model, which is separate from the topics model and so starts
     * again at zero.
     */
    private static final int FECHA = 0;
    private static final int DESCRIPCION = 1;

    /**
     * Card names in pnlSiglas: the plain text field is shown in every state except ALTA, where the
     * editable combo lets the user pick an existing code or type a new one.
     */
    private static final String CARD_TEX = "cardTex";
    private static final String CARD_CMB = "cardCmb";

    /**
     * Injected after the constructor returns, so the constructor never touches these; the first
     * repository call happens in init, once injection has finished.
     */
    @Autowired
    private AsignaturaRepository asignaturaRepository;
    @Autowired
    private CentroRepository centroRepository;
    @Autowired
    private CursoRepository cursoRepository;
    @Autowired
    private GrupoRepository grupoRepository;
    @Autowired
    private PreguntaRepository preguntaRepository;

    /**
     * Subject that matches the typed code. In ALTA a null value means no subject with that code
     * exists yet in the centre, and actualizar then builds a new one.
     */
    private Asignatura asignatura;
    /**
     * Course currently shown or edited; null while no course is loaded, in which case mostrarDatos
     * must not be called.
     */
    private Curso curso;

    private AplComboBox<TipoCuatrimestre> cmbCuatrimestre;
    private AplComboBox<CentroItemDto> cmbCentro;
    private AplComboBox<String> cmbSiglas;
    private AplLabel lblSiglas;
    private AplLabel lblCuatrimestre;
    private AplTable tblTemas;
    private AplTable tblExamenes;
    private AplTextField texSiglas;
    private AplTextField texCurso;
    private AplTextField texNombre;
    private JButton btnInsertarTema;
    private JButton btnBorrarTema;
    private JButton btnSubir;
    private JButton btnBajar;
    private JButton btnMeritos;
    private JButton btnBorrarAsignaturas;
    private JPanel pnlSiglas;

    /**
     * These handler instances are shared by both tables, so each handler tests the event source
     * before acting.
     */
    final SiglasFocusHandler siglasFocusHandler = new SiglasFocusHandler();
    final TablasKeyHandler tablasKeyHandler = new TablasKeyHandler();
    final TablasFocusHandler tablasFocusHandler = new TablasFocusHandler();
    final ListSelectionListener tsh = new TableSelectionHandler();

    private AplTableModel modeloTemas;
    private AplTableModel modeloExamenes;

    /**
     * Exams of the current course. Workers fill it before mostrarDatos runs, because
     * mostrarExamenes iterates over it and needs a non-null list.
     */
    private List<ExamenDto> examenes;
    /**
     * Topics of the subject's latest course, proposed during ALTA, each mapped to the question
     * rows that preguntaRepository.copyPreguntas receives. Null means the lookup has not run yet;
     * an empty map means it ran and found no earlier course.
     */
    private Map<Tema, List<Object[]>> hTemas;

    /**
     * Set while the form itself changes the centre combo, so ItemHandler ignores those selection
     * events and does not clear the form it is filling.
     */
    private boolean cargando = false;

    /**
     * Components and tables must exist before the focus order lists them. cargarParametros only
     * stores the saved centre id on the combo; the centres are added later by cargarCentros from
     * init.
     */
    public Asignaturas(final Window padre) {
        super(padre, "jfd/Asignaturas.jfd", "Asignaturas");
        iniciarComponentes();
        iniciarTablaTemas();
        iniciarTablaExamenes();
        setFocusTraversalPolicy(new java.awt.Component[]{
            cmbCentro, texSiglas, cmbSiglas, texCurso, texNombre,
            cmbCuatrimestre, tblTemas, tblExamenes});
        cargarParametros();
    }

    /**
     * The base class handles the standard toolbar buttons first; the form's own buttons are
     * matched by source. The merits and bulk-delete beans receive the current course and the
     * selected centre item.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == btnInsertarTema) {
            btnInsertarTemaActionPerformed();
        } else if (e.getSource() == btnBorrarTema) {
            btnBorrarTemaActionPerformed();
        } else if (e.getSource() == btnSubir) {
            btnSubirActionPerformed();
        } else if (e.getSource() == btnBajar) {
            btnBajarActionPerformed();
        } else if (e.getSource() == btnMeritos) {
            TCap.getBean("meritosAsignaturas", MeritosAsignaturas.class, TCap.getInstance(), curso);
        } else if (e.getSource() == btnBorrarAsignaturas) {
            TCap.getBean("borrarAsignaturas", BorrarAsignaturas.class, TCap.getInstance(), cmbCentro.getSelectedItem());
        }
    }

    /**
     * Steps back one level according to the state: a shown or new course returns to centre
     * selection, and centre selection saves the chosen centre and returns to the logo panel.
     * During editing the user is asked whether to save.
     */
    @Override
    public void salir() {
        switch (getEstado()) {
            case ALTA, CONSULTA -> {
                setEstado(Estado.CLAVE);
                ajustarControles();
            }
            case CLAVE -> {
                guardarParametros();
                TCap.getInstance().panelLogo();
            }
            case EDICION, EDICION_CLAVE -> {
                int opcion = AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"),
                        JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION);
                // Yes clicks the save button, so saving runs asynchronously through guardar. No
                // discards the edits by showing the stored course again in CONSULTA. Any other
                // answer, such as closing the dialog, only returns focus.
                if (opcion == JOptionPane.YES_OPTION) {
                    btnGuardar.doClick();
                } else if (opcion == JOptionPane.NO_OPTION
                        && (getEstado() == EDICION || getEstado() == EDICION_CLAVE)) {
                    setEstado(Estado.CONSULTA);
                    mostrarDatos();
                    ajustarControles();
                } else {
                    setFoco();
                }
            }
            default -> {
            }
        }
    }

    /**
     * In ALTA and EDICION a pending target stored under the empty-string client property of the
     * code component wins over the default focus. btnGuardar as the target resumes a save that
     * guardar deferred until the topic lookup had finished.
     */
    @Override
    public final void setFoco() {
        switch (getEstado()) {
            case ALTA, EDICION -> {
                JComponent componente = getEstado() == ALTA ? cmbSiglas : texSiglas;
                final JComponent aux = (JComponent) componente.getClientProperty("");
                if (aux == btnGuardar && hTemas != null) {
                    btnGuardar.doClick();
                } else if (aux != null) {
                    componente.putClientProperty("", null);
                    if (aux == tblTemas) {
                        editarCelda(0);
                    } else {
                        aux.requestFocus();
                    }
                } else if (getEstado() == EDICION) {
                    texNombre.requestFocus();
                } else {
                    componente.requestFocus();
                }
            }
            case CLAVE -> cmbCentro.requestFocus();
            case EDICION_CLAVE -> texSiglas.requestFocus();
            default -> pnlGeneral.requestFocus();
        }
    }

    /**
     * Copies the controls into the entities according to the state, saves the subject and then the
     * course, and copies questions for a new course. EDICION_CLAVE changes only the two codes;
     * ALTA builds the course and, if no subject matched, a new subject for the selected centre.
     */
    @Override
    protected Curso actualizar() throws Exception {
        Curso cursoActualizado;

        if (getEstado() == EDICION_CLAVE) {
            curso.getAsignatura().setCodigo(texSiglas.getText());
            curso.setCodigo(texCurso.getText());
        } else if (getEstado() == ALTA) {
            if (asignatura == null) { // si no existe asignatura con el código introducido, hay que crearla y guardarla
                Centro centro = Centro.builder().id(getIdCentro()).codigo("").build();
                asignatura = Asignatura.builder().codigo(cmbSiglas.getSelectedItem()).centro(centro).build();
            }
            curso = Curso.builder().codigo(texCurso.getText()).asignatura(asignatura).build();
        }

        // Name, semester and topics are copied in every state except EDICION_CLAVE, where those
        // controls are disabled.
        if (getEstado() != EDICION_CLAVE) {
            curso.getAsignatura().setNombre(texNombre.getText());
            curso.setCuatrimestre(cmbCuatrimestre.getSelectedItem());
            actualizarTemas();
        }

        // The subject is saved before the course that refers to it, and questions are copied only
        // after the course update, once the topics have been written.
        asignaturaRepository.save(curso.getAsignatura());
        cursoActualizado = cursoRepository.update(curso);
        actualizarPreguntas();

        // se devuelve el curso recuperado de la base de datos
        return cursoRepository.findCurso(cursoActualizado).orElse(null);
    }

    /**
     * Sets enabled state and visibility for the current state and ends with setFoco, so every
     * state change made through this method also places focus. Workers rely on that to honour
     * pending focus targets.
     */
    @Override
    protected void ajustarControles() {
        super.ajustarControles();

        boolean clave = getEstado() == CLAVE;
        boolean consulta = getEstado() == CONSULTA;
        boolean edicion = getEstado() == EDICION;
        boolean edicionClave = getEstado() == EDICION_CLAVE;
        boolean alta = getEstado() == ALTA;
        // Only administrators and coordinators can start a new course from a shown one or delete
        // one; from centre selection, a selected centre is enough to start a new course.
        boolean esAdmin = UserData.getInstance().isAdminOrCoordinador();

        cmbCentro.setEnabled(clave);
        texSiglas.setEnabled(edicionClave);
        cmbSiglas.setEnabled(alta);
        texCurso.setEnabled(edicionClave || alta);
        texNombre.setEnabled(edicion || alta);
        cmbCuatrimestre.setEnabled(edicion || alta);
        tblTemas.setEnabled((edicion || alta || consulta) && tblTemas.getRowCount() != -1);
        tblTemas.setRowSelectionAllowed((edicion || alta || consulta) && tblTemas.getRowCount() != -1);
        tblExamenes.setEnabled(edicion || alta || consulta);
        tblExamenes.setRowSelectionAllowed(edicion || alta || consulta);

        // The topic row buttons also need a selected row, because move and delete act on
        // tblTemas.getSelectedRow().
        btnInsertarTema.setEnabled(edicion || alta);
        btnBorrarTema.setEnabled((edicion || alta) && tblTemas.getSelectedRow() != -1);
        btnSubir.setEnabled((edicion || alta) && tblTemas.getSelectedRow() != -1);
        btnBajar.setEnabled((edicion || alta) && tblTemas.getSelectedRow() != -1);

        // Se habilita el botón si cmbCentro tiene un elemento seleccionado
        btnPrimero.setEnabled((clave && cmbCentro.getSelectedItem() != null) || consulta);
        btnUltimo.setEnabled((clave && cmbCentro.getSelectedItem() != null) || consulta);
        btnNuevo.setEnabled((clave && cmbCentro.getSelectedItem() != null) || (consulta && esAdmin));
        btnEditar.setEnabled(btnEditar.isEnabled());
        btnEditarClave.setEnabled(btnEditarClave.isEnabled());
        btnBorrar.setEnabled(btnBorrar.isEnabled() && esAdmin);
        btnRefrescar.setEnabled(btnRefrescar.isEnabled());
        btnGuardar.setEnabled(btnGuardar.isEnabled());

        ((CardLayout) pnlSiglas.getLayout()).show(pnlSiglas, getEstado() == ALTA ? CARD_CMB : CARD_TEX);
        // The label follows the visible card, so its mnemonic reaches the combo in ALTA and the
        // text field in every other state.
        lblSiglas.setLabelFor(getEstado() == ALTA ? cmbSiglas : texSiglas);

        // Merits need a loaded course, while bulk subject deletion works on the centre chosen in
        // centre selection.
        btnMeritos.setEnabled(consulta);
        btnBorrarAsignaturas.setEnabled(clave);

        setFoco();
    }

    /**
     * Help only shows an information message.
     */
    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The state moves to BAJA before the question so the controls reflect a pending deletion;
     * cancelling restores the state held before. On yes, the course is deleted by id in a worker
     * and the previous course is then loaded.
     */
    @Override
    protected void borrar() {
        AbstractAplDialog.Estado estadoAnterior = getEstado();

        setEstado(BAJA);
        ajustarControles();

        if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Asignaturas.msg.confirmarBorrar"),
                Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE,
                AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
            cargandoDatos(Misc.getBundle("Asignaturas.borrando"));
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".borrar") {

                @Override
                public Boolean construct() {
                    cursoRepository.delete(curso.getId());
                    return true;
                }

                @Override
                protected void finished(final Boolean data) {
                    // Forced back to CONSULTA even when the deletion failed; finished sees null
                    // data after an exception, so buscarAnterior runs only after a successful
                    // delete.
                    setEstado(CONSULTA); // no puede quedar el panel en estado de borrado
                    if (data != null) {
                        buscarAnterior();
                    }
                    ajustarControles();
                }

                @Override
                protected void exceptionManagement(final Exception e) {
                    if (e instanceof DataIntegrityViolationException) {
                        String mensaje;
                        // The constraint name is read from the cause two levels down. Example: a
                        // message containing delete and exa_fk_curso shows the exams warning.
                        // Constraints not listed leave the message null, and messages without
                        // delete go to the base handling.
                        String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
                        if (msj.contains("delete")) {
                            if (msj.contains("aluc_fk_curso")) {
                                mensaje = Misc.getBundle("Asignaturas.errorAlumnos");
                            } else if (msj.contains("pret_fk_tema")) {
                                mensaje = Misc.getBundle("Asignaturas.errorPreguntas");
                            } else if (msj.contains("exa_fk_curso")) {
                                mensaje = Misc.getBundle("Asignaturas.errorExamenes");
                            } else if (msj.contains("mer_fk_curso")) {
                                mensaje = Misc.getBundle("Asignaturas.errorMeritos");
                            } else {
                                mensaje = null;
                            }
                            AplOptionPane.showDialog(getContentPane(), mensaje,
                                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                        } else {
                            super.exceptionManagement(e);
                        }
                    } else {
                        super.exceptionManagement(e);
                    }
                }
            };
            worker.queue(this);
        } else {
            setEstado(estadoAnterior); // si se cancela el borrado se vuelve al estado anterior
            ajustarControles();
        }
    }

    /**
     * The search bean returns the chosen course or null. A found course gets its exams loaded on
     * this thread, is shown and becomes the CONSULTA record.
     */
    @Override
    protected void buscar() {
        Curso cursoEncontrado;
        BuscarAsignaturas buscar = TCap.getBean(
                "buscarAsignaturas", BuscarAsignaturas.class, TCap.getInstance(), null);
        cursoEncontrado = buscar.getCurso();
        if (cursoEncontrado == null) {
            setFoco();
        } else {
            curso = cursoEncontrado;
            examenes = cursoRepository.findExamenes(curso.getId());
            mostrarDatos();
            setEstado(CONSULTA);
            ajustarControles();
        }
    }

    /**
     * Looks up the typed course code only while no course is loaded; once a course has been found,
     * further focus changes just refocus.
     */
    @Override
    protected void buscarCodigo() {
        if (curso == null) {
            buscarCodigo(Curso.builder().codigo(texCurso.getText()).build());
        } else { // el curso ya ha sido recuperado
            setFoco();
        }
    }

    /**
     * The worker resolves the subject from the code and centre if it is not known yet, then the
     * course by subject and code. A found course is shown in CONSULTA, even during ALTA. In ALTA
     * with no matching course, the topics of the subject's latest course are proposed.
     */
    @Override
    protected void buscarCodigo(final Curso cursoBuscado) {
        cargandoDatos(Misc.getBundle("Asignaturas.cargando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".buscarCodigo") {

            // Kept on the worker so finished can copy that course's semester into the new course.
            Curso ultimoCurso;

            @Override
            public Boolean construct() {
                if (asignatura == null) {
                    final String siglas = getEstado() == ALTA ? cmbSiglas.getSelectedItem() : texSiglas.getText();
                    Asignatura aux = Asignatura.builder().codigo(siglas).centro(Centro.builder().id(getIdCentro()).codigo("").build()).build();
                    asignatura = asignaturaRepository.findAsignatura(aux).orElse(null);
                }
                // In ALTA an unknown subject or an empty course code leaves nothing to look up:
                // the course, the proposed topics and the topic rows are reset and the search
                // stops.
                if (getEstado() == ALTA && (asignatura == null || texCurso.isEmpty())) {
                    curso = null;
                    hTemas = null;
                    modeloTemas.removeAll();
                    return true;
                }
                // Only the subject id is carried into the course lookup, taken from the subject
                // resolved above.
                cursoBuscado.setAsignatura(Asignatura.builder().id(asignatura.getId()).codigo("").build());
                curso = cursoRepository.findCurso(cursoBuscado).orElse(null);
                if (getEstado() == ALTA && curso == null) {
                    // en un alta se proponen los temas del último curso de la asignatura
                    ultimoCurso = cursoRepository.findLastCurso(asignatura.getId()).orElse(null);
                    // If the subject has no earlier course, no topics are proposed.
                    if (ultimoCurso == null) {
                        // An empty map, not null, records that the lookup ran; guardar therefore
                        // does not defer again, and finished shows an empty topic table.
                        hTemas = Map.of();
                    } else {
                        hTemas = cursoRepository.findTemas(asignatura.getId(), ultimoCurso.getCodigo());
                    }
                } else if (curso != null) {
                    // Exams are loaded only for a course that exists.
                    examenes = cursoRepository.findExamenes(curso.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // Taking the subject from the found course keeps asignatura and curso consistent
                // for later saves.
                if (curso != null) {
                    asignatura = curso.getAsignatura();
                    setEstado(CONSULTA);
                    mostrarDatos();
                } else {
                    // With no course found, the proposed topics become rows in the iteration order
                    // of the map's key set, and the earlier semester is preselected when there was
                    // an earlier course.
                    if (hTemas != null) {
                        if (ultimoCurso != null) {
                            cmbCuatrimestre.setSelectedItem(ultimoCurso.getCuatrimestre());
                        }
                        mostrarTemas(new ArrayList<>(hTemas.keySet()));
                    }
                    // A new subject code clears the name; a known subject shows its stored name.
                    texNombre.setText(asignatura == null ? null : asignatura.getNombre());
                }
                ajustarControles();
            }
        };
        worker.queue(this);
    }

    /**
     * Moves to the previous course, filtered by the user's group unless the user is an
     * administrator or coordinator, who pass no group id. With no previous course it falls back to
     * the first course of the centre and marks the start as reached.
     */
    @Override
    protected void buscarAnterior() {
        cargandoDatos(Misc.getBundle("Asignaturas.cargandoAnterior"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".buscarAnterior") {

            boolean habilitar = true;

            @Override
            public Boolean construct() {
                curso = cursoRepository.findPrevious(
                        UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), curso).orElse(null);
                if (curso == null) {
                    curso = cursoRepository.findFirst(
                            UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), getIdCentro()).orElse(null);
                    habilitar = false;
                } else {
                    asignatura = curso.getAsignatura();
                    examenes = cursoRepository.findExamenes(curso.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (curso == null) {
                        setEstado(Estado.CLAVE); // si falla la recuperación del anterior se vuelve a la selección de centro
                    } else {
                        mostrarDatos();
                    }
                    ajustarControles();
                    // Set after ajustarControles, which enables first and previous in CONSULTA, so
                    // that at the first course these stay disabled.
                    btnPrimero.setEnabled(habilitar);
                    btnAnterior.setEnabled(habilitar);
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Clears the subject first so the one from a shown course does not survive when the centre has
     * no courses.
     */
    @Override
    protected void buscarPrimero() {
        cargandoDatos(Misc.getBundle("Asignaturas.cargandoPrimera"));
        asignatura = null;
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".buscarPrimero") {

            @Override
            protected Boolean construct() {
                curso = cursoRepository.findFirst(
                        UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), getIdCentro()).orElse(null);
                if (curso != null) {
                    asignatura = curso.getAsignatura();
                    examenes = cursoRepository.findExamenes(curso.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (curso == null) {
                        setEstado(CLAVE);
                        // The centre combo has a selection here, because ajustarControles enables
                        // the first and last buttons in centre selection only once a centre is
                        // selected.
                        AplOptionPane.showDialog(getContentPane(),
                                Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
                                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                    }
                    ajustarControles();
                    // Already at the first course, so moving backwards is disabled; on failure the
                    // state is CLAVE and the buttons keep what ajustarControles set.
                    if (getEstado() == CONSULTA) {
                        btnPrimero.setEnabled(false);
                        btnAnterior.setEnabled(false);
                    }
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Mirror of buscarAnterior: moves forward, falls back to the last course of the centre when
     * none follows, and then disables next and last.
     */
    @Override
    protected void buscarSiguiente() {
        cargandoDatos(Misc.getBundle("Asignaturas.cargandoSiguiente"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".buscarSiguiente") {

            boolean habilitar = true;

            @Override
            protected Boolean construct() {
                curso = cursoRepository.findNext(
                        UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), curso).orElse(null);
                if (curso == null) {
                    curso = cursoRepository.findLast(
                            UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), getIdCentro()).orElse(null);
                    habilitar = false;
                } else {
                    asignatura = curso.getAsignatura();
                    examenes = cursoRepository.findExamenes(curso.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (curso == null) {
                        setEstado(Estado.CLAVE); // si falla la recuperación del siguiente se vuelve a la selección de centro
                    } else {
                        mostrarDatos();
                    }
                    ajustarControles();
                    btnSiguiente.setEnabled(habilitar);
                    btnUltimo.setEnabled(habilitar);
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Mirror of buscarPrimero for the last course of the selected centre; after a successful load,
     * next and last are disabled.
     */
    @Override
    protected void buscarUltimo() {
        cargandoDatos(Misc.getBundle("Asignaturas.cargandoUltima"));
        asignatura = null;
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".buscarUltimo") {

            @Override
            protected Boolean construct() {
                curso = cursoRepository.findLast(
                        UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), getIdCentro()).orElse(null);
                if (curso != null) {
                    asignatura = curso.getAsignatura();
                    examenes = cursoRepository.findExamenes(curso.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (curso == null) {
                        setEstado(CLAVE);
                        AplOptionPane.showDialog(getContentPane(),
                                Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
                                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                    }
                    ajustarControles();
                    if (getEstado() == CONSULTA) {
                        btnSiguiente.setEnabled(false);
                        btnUltimo.setEnabled(false);
                    }
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Runs inside the save worker's construct. On failure it stores the field to focus under the
     * empty-string property of the code component, and setFoco honours it once finished calls
     * ajustarControles.
     */
    @Override
    protected boolean comprobar() {
        // Comprobaciones locales
        if (texNombre.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texNombre.getToolTipText()),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            JComponent componente = getEstado() == ALTA ? cmbSiglas : texSiglas;
            componente.putClientProperty("", texNombre);
            return false;
        }
        // Stopping any running cell edit first puts the typed title into the model before the rows
        // are checked.
        if (tblTemas.isEditing()) {
            tblTemas.editingStopped(null);
        }

        String msg = null;
        Set<String> set = new HashSet<>();
        // Blank titles are skipped, since getTitulo returns null for them. Example: titles Intro,
        // blank, Intro stop at the third row with the duplicate message; rows that are all blank
        // leave the set empty and ask for at least one topic.
        for (int i = 0; i < tblTemas.getRowCount(); i++) {
            if (getTitulo(i) != null && !set.add(getTitulo(i))) {
                msg = Misc.getBundle("Asignaturas.msg.duplicadoTema");
                break;
            }
        }
        if (msg == null && set.isEmpty()) {
            msg = Misc.getBundle("Asignaturas.msg.altaTema");
        }
        if (msg != null) {
            AplOptionPane.showDialog(getContentPane(), msg, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            JComponent componente = getEstado() == ALTA ? cmbSiglas : texSiglas;
            componente.putClientProperty("", tblTemas);
            return false;
        }

        return true;
    }

    @Override
    protected void crear() {
        // no implementado
    }

    /**
     * The state is set before the worker so the controls already reflect editing; the course is
     * then reloaded from the database. If it no longer exists, the form returns to centre
     * selection.
     */
    @Override
    protected void editar() {
        setEstado(EDICION);
        cargandoDatos(Misc.getBundle("Asignaturas.cargando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".editar") {

            @Override
            protected Boolean construct() {
                curso = cursoRepository.findCurso(curso).orElse(null);
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (curso == null) {
                        setEstado(Estado.CLAVE);
                    } else {
                        mostrarDatos();
                    }
                }
                ajustarControles();
            }
        };
        worker.queue(this);
    }

    /**
     * Same reload as editar, but in EDICION_CLAVE, where only the two codes can change.
     */
    @Override
    protected void editarClave() {
        setEstado(EDICION_CLAVE);
        cargandoDatos(Misc.getBundle("Asignaturas.cargando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".editarClave") {

            @Override
            public Boolean construct() {
                curso = cursoRepository.findCurso(curso).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null) {
                    if (curso == null) {
                        setEstado(Estado.CLAVE);
                    } else {
                        mostrarDatos();
                    }
                }
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    @Override
    protected FormKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    /**
     * The field placed just before the topics in focus order: the semester, unless a project is
     * set, because iniciarComponentes hides the semester then.
     */
    @Override
    protected JComponent getCampoFoco() {
        return TCap.getInstance().getProyecto() == null ? cmbCuatrimestre : texNombre;
    }

    /**
     * Checks the codes on this thread before any worker starts: the subject code (combo in ALTA,
     * text field in EDICION_CLAVE) and the course code must be present, and an unchanged key edit
     * simply returns to CONSULTA.
     */
    @Override
    protected void guardar() {
        pnlGeneral.requestFocus(); // para que se confirme lo editado en tblTemas
        if ((getEstado() == EDICION_CLAVE && texSiglas.isEmpty()) || (getEstado() == ALTA && cmbSiglas.getSelectedItem() == null)) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texSiglas.getToolTipText()),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            if (getEstado() == EDICION_CLAVE) {
                texSiglas.requestFocus();
            } else {
                cmbSiglas.requestFocus();
            }
            return;
        }
        if (texCurso.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texCurso.getToolTipText()),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            texCurso.requestFocus();
            return;
        }
        // Salimos si no hay cambios en estado EDICION_CLAVE
        if (getEstado() == EDICION_CLAVE
                && curso.getAsignatura().getCodigo().equals(texSiglas.getText())
                && curso.getCodigo().equals(texCurso.getText())) {
            setEstado(CONSULTA);
            ajustarControles();
            return;
        }
        // A known subject whose topics were never looked up makes the save wait: btnGuardar
        // becomes the pending target and buscarCodigo runs; its finished ends in setFoco, which
        // clicks save again once hTemas is set.
        if (getEstado() == ALTA && asignatura != null && hTemas == null) {
            // Si se pulsa sobre el botón sin cambiar de control, buscarCodigo podía no haber finalizado
            cmbSiglas.putClientProperty("", btnGuardar);
            buscarCodigo();
            return;
        }

        cargandoDatos(Misc.getBundle("Asignaturas.guardando"));
        // errorTema records that the topic-deletion warning was already shown, so finished does
        // not show the access message as well.
        AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<>(CLASE + ".guardar") {
            boolean errorTema = false;

            @Override
            protected Boolean construct() throws Exception {
                // Se comprueba si el nuevo valor ya existe o no
                if (getEstado() == EDICION_CLAVE
                        && cursoRepository.existsByCodigos(curso.getAsignatura().getCentro().getId(), curso.getAsignatura().getId(), texSiglas.getText(), texCurso.getText())) {
                    ask((OptionDialog) new AplOptionPane(getContentPane(), Misc.getBundle("Asignaturas.msg.duplicado"),
                            Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE));
                    return false;
                }

                // Comprobaciones locales
                if (!comprobar()) {
                    return false;
                }

                try {
                    curso = actualizar(); // puede devolver null
                    if (curso != null) {
                        asignatura = curso.getAsignatura();
                        examenes = cursoRepository.findExamenes(curso.getId());
                        // The state is still ALTA here because only finished changes it; an
                        // administrator or coordinator gets the new course added to their group,
                        // which is then updated.
                        if (getEstado() == ALTA && UserData.getInstance().isAdminOrCoordinador()) {
                            Grupo grupo = UserData.getInstance().getGrupo();
                            grupo.addCurso(curso.getId());
                            grupoRepository.update(grupo);
                        }
                    }
                } catch (Exception e) {
                    // After a failure the course is reloaded so curso reflects the database again;
                    // if that reload fails too it is only logged, and the first exception is still
                    // thrown.
                    try {
                        curso = cursoRepository.findCurso(curso).orElse(null);
                    } catch (Exception e2) {
                        AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
                    }
                    throw e;
                }
                return true;
            }

            @Override
            protected void exceptionManagement(final Exception e) {
                if (e instanceof DataIntegrityViolationException) {
                    String mensaje;
                    String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
                    // A blocked topic delete gets its own message. Any other integrity error takes
                    // the general handling.
                    if (msj.contains("delete") && msj.contains("pret_fk_tema")) {
                        mensaje = Misc.getBundle("Asignaturas.errorTema");
                        errorTema = true;
                        AplOptionPane.showDialog(getContentPane(), mensaje,
                                Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    } else {
                        super.exceptionManagement(e);
                    }
                } else {
                    super.exceptionManagement(e);
                }
            }

            @Override
            protected void finished(final Boolean data) {
                JComponent componente = getEstado() == ALTA ? cmbSiglas : texSiglas;
                // data is null after an exception. Unless a topic error has already been shown or
                // no course could be reloaded, the access message appears and the form is cleared.
                if (data == null && !errorTema && curso != null) {
                    mensajeAcceso();
                }
                // Only a completed save (true) returns to CONSULTA; a refused validation (false)
                // or an exception (null) keeps the current state.
                setEstado(data != null && data ? CONSULTA : getEstado());
                // When comprobar flagged the topics, the stored course is not redisplayed, so the
                // rows being edited stay in the table.
                boolean focoTemas = (JComponent) componente.getClientProperty("") == tblTemas;
                if (curso != null && !focoTemas) {
                    mostrarDatos(); // se carga el registro a mostrar
                }
                // A new course that failed topic validation gets a fresh blank row after the
                // controls are adjusted, so the user can type a title straight away.
                boolean insertarTema = curso == null && data != null && !data && focoTemas;
                ajustarControles(); // se actualizan controles
                if (insertarTema) { // Para mantener el foco en las opciones de tema
                    btnInsertarTemaActionPerformed();
                }
            }
        };
        worker.queue(this);
    }

    /**
     * cargando guards the centre selection so ItemHandler does not clear the form being filled.
     * Needs a non-null curso and examenes; topics are shown in the order getTemasOrdenados
     * returns.
     */
    @Override
    protected void mostrarDatos() {
        cargando = true;
        cmbCentro.setSelectedItem(new CentroItemDto(curso.getAsignatura().getCentro()));
        cargando = false;
        texSiglas.setText(curso.getAsignatura().getCodigo());
        texCurso.setText(curso.getCodigo());
        texNombre.setText(curso.getAsignatura().getNombre());
        cmbCuatrimestre.setSelectedItem(curso.getCuatrimestre());
        mostrarTemas(curso.getTemasOrdenados());
        mostrarExamenes();
    }

    /**
     * The selected centre is read before the base clearing and put back afterwards, so clearing a
     * course keeps the user inside the same centre.
     */
    @Override
    protected void limpiarForm() {
        CentroItemDto centroItemDto = cmbCentro.getSelectedItem();
        super.limpiarForm();
        // Both pending focus targets are dropped so no earlier deferred save or focus move fires
        // on the next record.
        texSiglas.putClientProperty("", null);
        cmbSiglas.putClientProperty("", null);
        cmbSiglas.removeAllItems();
        cmbSiglas.setToolTipText(Misc.getBundle("Asignaturas.cmbSiglas.toolTipText"));
        asignatura = null;
        curso = null;
        hTemas = null;
        modeloTemas.removeAll();
        modeloExamenes.removeAll();
        if (examenes != null) {
            examenes.clear(); // Para que no queden los exámenes de otro curso
        }
        cargando = true;
        cmbCentro.setSelectedItem(centroItemDto); // se restablece el centro seleccionado
        cargando = false;
    }

    /**
     * Opens the listing bean and then returns focus to the form.
     */
    @Override
    protected void listado() {
        TCap.getBean("listadoAsignaturas", ListadoAsignaturas.class, TCap.getInstance());
        setFoco();
    }

    /**
     * Subject codes of the selected centre are loaded in the background; only on success is the
     * form cleared and put in ALTA with ANUAL preselected. limpiarForm empties cmbSiglas first, so
     * codes from another centre never remain.
     */
    @Override
    protected void nuevo() {
        AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarAsignaturas") {
            @Override
            protected List<AsignaturaItemDto> construct() throws Exception {
                return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
            }

            @Override
            protected void finished(final List<AsignaturaItemDto> data) {
                if (data != null) {
                    limpiarForm();
                    setEstado(ALTA);
                    ajustarControles();
                    cmbCuatrimestre.setSelectedItem(TipoCuatrimestre.ANUAL);
                    // With no existing subjects the tooltip changes to the typing hint; otherwise
                    // the codes are added and nothing is preselected, so no subject lookup starts
                    // until the user picks or types.
                    if (data.isEmpty()) {
                        cmbSiglas.setToolTipText(Misc.getBundle("texSiglas.toolTipText"));
                    } else {
                        data.forEach(x -> cmbSiglas.addItem(x.getCodigo()));
                        cmbSiglas.setSelectedIndex(-1);
                    }
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Reloads the current course. If it has disappeared, the old values stay on screen and only
     * the controls are adjusted.
     */
    @Override
    protected void refrescar() {
        cargandoDatos(Misc.getBundle("Asignaturas.refrescando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".refrescar") {

            @Override
            protected Boolean construct() {
                curso = cursoRepository.findCurso(curso).orElse(null);
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null && curso != null) {
                    mostrarDatos();
                }
                ajustarControles();
            }
        };
        worker.queue(this);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        // Validación desactivada
        return null;
    }

    /**
     * Rebuilds the course topics from the table, numbering chapters from 1 over titled rows only.
     * Example: rows A, blank, B give A chapter 1 and B chapter 2. Rows with a stored entity reuse
     * it; others create a new Tema.
     */
    private void actualizarTemas() {
        if (tblTemas.isEditing()) {
            tblTemas.editingStopped(null);
        }
        Tema tema = null;
        int capitulo = 1;
        for (int i = 0; i < tblTemas.getRowCount(); i++) {
            if (getTitulo(i) != null) {
                tema = getTema(i);
                if (tema == null) {
                    tema = Tema.builder().capitulo(capitulo++).build();
                } else {
                    tema.setCapitulo(capitulo++);
                }
                tema.setTitulo(getTitulo(i));
                curso.addTema(tema);
            }
        }
    }

    /**
     * Copies questions only in ALTA with question linking on and a topic lookup done. A new topic
     * takes the questions of the earlier topic with the same chapter and title; example: chapter 2
     * Redes matches only a previous chapter 2 Redes, so a moved or renamed topic gets none.
     */
    private void actualizarPreguntas() {
        if (!UserData.getInstance().isVincularPreguntas() || getEstado() != ALTA || hTemas == null) {
            return; // Solo se copian las preguntas del curso anterior en un alta con vinculación de preguntas activada
        }
        for (Tema tema : curso.getTemasOrdenados()) {
            for (Tema temaAnterior : hTemas.keySet()) {
                if (tema.getCapitulo() == temaAnterior.getCapitulo() && tema.getTitulo().equals(temaAnterior.getTitulo())) {
                    preguntaRepository.copyPreguntas(tema.getId(), hTemas.get(temaAnterior));
                    break;
                }
            }
        }
    }

    /**
     * Leaving topic editing stops the edit, clears the selection and drops rows whose title is
     * null; rows with only spaces stay. The row buttons follow the flag in both directions.
     */
    private void ajustarTemas(final boolean activar) {
        if (!activar) {
            tblTemas.editingStopped(null);
            tblTemas.clearSelection();
            // Rows are removed from the bottom up so the indexes still to be visited do not shift.
            for (int i = tblTemas.getRowCount() - 1; i >= 0; i--) {
                if (tblTemas.getValueAt(i, TITULO) == null) { // Se eliminan todas las filas que no tienen título
                    modeloTemas.removeRow(i);
                }
            }
        }
        btnBorrarTema.setEnabled(activar);
        btnSubir.setEnabled(activar);
        btnBajar.setEnabled(activar);
    }

    /**
     * Moving down swaps chapter numbers before moving the row. Example: selected row 1 of 3: row 2
     * gets 2, row 1 gets 3, then row 1 moves to index 2. The last row cannot move; the edit is
     * cancelled, not committed.
     */
    private void btnBajarActionPerformed() {
        int fila = tblTemas.getSelectedRow();
        if (fila < tblTemas.getRowCount() - 1) {
            tblTemas.editingCanceled(null);
            setCapitulo(fila + 1, fila + 1);
            setCapitulo(fila + 2, fila);
            modeloTemas.moveRow(fila, fila, fila + 1);
            tblTemas.setSelectedRow(fila + 1);
        }
        tblTemas.requestFocus();
    }

    /**
     * The edit is committed first so the row's title is current. A titled row is also removed from
     * the loaded course, then every remaining row is renumbered 1..n.
     */
    private void btnBorrarTemaActionPerformed() {
        tblTemas.editingStopped(null);
        int fila = tblTemas.getSelectedRow();
        if (fila != -1) {
            if (curso != null && getTitulo(fila) != null) {
                curso.removeTema(getTema(fila));
            }
            modeloTemas.removeRow(fila);
            for (int i = 0; i < tblTemas.getRowCount(); i++) {
                setCapitulo(i + 1, i);
            }
            if (tblTemas.getRowCount() == 0) {
                ajustarTemas(false);
                setFoco();
            } else {
                // Selection stays at the same index, or moves to the new last row. Example:
                // removing index 2 of 3 leaves 2 rows, so index 1 is selected.
                tblTemas.setSelectedRow(fila == 0 ? 0 : (fila == tblTemas.getRowCount() ? tblTemas.getRowCount() - 1 : fila));
                tblTemas.requestFocus();
            }
        }
    }

    /**
     * The new row gets chapter count plus one, a null title and no entity, and its title cell
     * starts editing at once.
     */
    private void btnInsertarTemaActionPerformed() {
        Object[] datos = new Object[modeloTemas.getColumnCount()];
        datos[CAPITULO] = tblTemas.getRowCount() + 1;
        modeloTemas.addRow(datos);
        editarCelda(tblTemas.getRowCount() - 1);
    }

    /**
     * Mirror of moving down. Example: selected row 2: row 2 gets 2, row 1 gets 3, then row 2 moves
     * to index 1. The first row cannot move up.
     */
    private void btnSubirActionPerformed() {
        int fila = tblTemas.getSelectedRow();
        if (fila > 0) {
            tblTemas.editingCanceled(null);
            setCapitulo(fila, fila);
            setCapitulo(fila + 1, fila - 1);
            modeloTemas.moveRow(fila, fila, fila - 1);
            tblTemas.setSelectedRow(fila - 1);
        }
        tblTemas.requestFocus();
    }

    /**
     * Centres are filtered by the user's group unless the user is an administrator or coordinator.
     * The combo is filled with cargando set so ItemHandler treats the selections as loading, not
     * as a user choice.
     */
    private void cargarCentros() {
        AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarCentros") {

            @Override
            public List<CentroItemDto> construct() {
                return centroRepository.findCentros(
                        UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
            }

            @Override
            public void finished(final List<CentroItemDto> lista) {
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
                            Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    cmbCentro.setSelectedIndex(-1);
                } else {
                    cargando = true;
                    for (CentroItemDto dto : lista) {
                        cmbCentro.addItem(dto);
                    }
                    TCapMisc.selectLastItem(cmbCentro);
                    cargando = false;
                    ajustarControles();
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Saved parameters hold only the centre id, stored on the combo under the seleccionarId client
     * property.
     */
    private void cargarParametros() {
        AsignaturasBean bean = getBean(AsignaturasBean.class);
        cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
    }

    /**
     * Only the title column is ever edited, matching TemasTableModel.isCellEditable.
     */
    private void editarCelda(final int fila) {
        tblTemas.editCellAt(fila, TITULO);
    }

    private Long getIdCentro() {
        return cmbCentro.getSelectedItem() == null ? null : cmbCentro.getSelectedItem().getId();
    }

    /**
     * Reads the model directly because the entity column is hidden; row indexes match the view
     * since column sorting is turned off in iniciarTablaTemas.
     */
    private Tema getTema(final int row) {
        return (Tema) modeloTemas.getValueAt(row, ENTIDAD_TEMA);
    }

    /**
     * Blank or space-only titles count as missing. Example: three spaces give null.
     */
    private String getTitulo(final int row) {
        String titulo = (String) tblTemas.getValueAt(row, TITULO);
        return titulo == null || titulo.trim().length() == 0 ? null : titulo;
    }

    /**
     * Writes the centre id, or null when nothing is selected, to the form's parameter file.
     */
    private void guardarParametros() {
        AsignaturasBean bean = new AsignaturasBean();
        bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
        Misc.saveBean(ficheroBean, bean);
    }

    /**
     * Binds the controls defined in the form layout by name and attaches their listeners.
     */
    private void iniciarComponentes() {
        getLabel("lblCentro", "lblCentro.text");
        cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        cmbCentro.addItemListener(new ItemHandler());
        cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

        pnlSiglas = getPanel("pnlSiglas");
        lblSiglas = getLabel("lblSiglas", "lblSiglas.text");
        texSiglas = getTextField("texSiglas", Asignatura.class, "codigo", AbstractAplField.DocumentType.TEXT, "texSiglas.toolTipText");
        texSiglas.addFocusListener(siglasFocusHandler);
        cmbSiglas = getComboBox("cmbSiglas");
        // Listeners go on the combo's editor component, which is the part that receives focus and
        // keys; its document limits typing to the length of the subject code field.
        cmbSiglas.getEditor().getEditorComponent().addFocusListener(siglasFocusHandler);
        cmbSiglas.getEditor().getEditorComponent().addKeyListener(getKeyHandler());
        ((JTextField)cmbSiglas.getEditor().getEditorComponent()).setDocument(
            new TextDocument(MiscComponent.getTextLength(Asignatura.class, "codigo")));
        cmbSiglas.setEditable(true);

        getLabel("lblCurso", "lblCurso.text");
        texCurso = getTextField("texCurso", Curso.class, "codigo", AbstractAplField.DocumentType.TEXT, "texCurso.toolTipText");
        texCurso.addFocusListener(new CursoFocusHandler());

        getLabel("lblNombre", "lblNombre.text");
        texNombre = getTextField("texNombre", Asignatura.class, "nombre", AbstractAplField.DocumentType.TEXT, "texNombre.toolTipText");

        lblCuatrimestre = getLabel("lblCuatrimestre", "lblCuatrimestre.text");
        cmbCuatrimestre = getComboBox("cmbCuatrimestre", TipoCuatrimestre.values());

        getLabel("lblTemas", "lblTemas.text");
        tblTemas = getTable("tblTemas");
        btnInsertarTema = getButton("btnInsertarTema", "btnInsertarTema.toolTipText", "crear18", AbstractKeyHandler.getText(20));
        btnBorrarTema = getButton("btnBorrarTema", "btnBorrarTema.toolTipText", "borrar18", AbstractKeyHandler.getText(22));
        btnSubir = getButton("btnSubir", null, "subir18", AbstractKeyHandler.getText(25));
        btnBajar = getButton("btnBajar", null, "bajar18", AbstractKeyHandler.getText(26));

        getLabel("lblExamenes", "lblExamenes.text");
        tblExamenes = getTable("tblExamenes");

        btnNuevo.setVisible(UserData.getInstance().isAdminOrCoordinador());
        btnBorrar.setVisible(UserData.getInstance().isAdminOrCoordinador());
        // With the delete button hidden, the button bar's column constraints are replaced so no
        // gap is left for it.
        if (!btnBorrar.isVisible()) {
            ((MigLayout) ((JPanel) btnBorrar.getParent()).getLayout()).setColumnConstraints("[fill][fill][fill]0[fill][fill][fill]");
        }
        // With a project set, the semester is hidden and the name field is moved into a wider
        // layout cell.
        if (TCap.getInstance().getProyecto() != null) {
            lblCuatrimestre.setVisible(false);
            cmbCuatrimestre.setVisible(false);
            Container pnl = lblCuatrimestre.getParent();
            pnl.remove(texNombre);
            pnl.add(texNombre, "cell 7 0 3 1");
        }
        btnMeritos = getButton("btnMeritos", null, "meritos22", AbstractKeyHandler.getText(87));
        btnMeritos.setVisible(TCap.getInstance().getProyecto() != null && UserData.getInstance().isAdminOrCoordinador());
        btnMeritos.setVisible(false);
        btnBorrarAsignaturas = getButton("btnBorrarAsignaturas", "BorrarAsignaturas.btnBorrarAsignaturas.toolTipText",
                "borrarTodo22", AbstractKeyHandler.getText(AbstractKeyHandler.BORRAR_TODO));
    }

    /**
     * Two text columns for exam date and description.
     */
    private void iniciarTablaExamenes() {
        modeloExamenes = new AplTableModel(
            new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
            new ColumnConfig(Misc.getBundle("descripcion"), String.class)
        );
        MiscComponent.initTable(modeloExamenes, tblExamenes, new TCapTableCellRenderer(), new int[]{10, 80, 0}, new int[0]);
        tblExamenes.addKeyListener(tablasKeyHandler);
        tblExamenes.addFocusListener(tablasFocusHandler);
        tblExamenes.addListSelectionListener(tsh);
    }

    /**
     * Chapter is read-only, title is the editable column, and the third column holds the Tema
     * entity at zero width. Sorting is off so row order is always chapter order.
     */
    private void iniciarTablaTemas() {
        modeloTemas = new TemasTableModel(
            new ColumnConfig(Misc.getBundle("Asignaturas.capitulo"), Integer.class, false),
            new ColumnConfig(Misc.getBundle("Asignaturas.titulo"), Tema.class, "titulo", true),
            new ColumnConfig("", Tema.class)
        );
        MiscComponent.initTable(modeloTemas, tblTemas, new TCapTableCellRenderer(), new int[]{10, 80, 0}, new int[0]);
        tblTemas.setColumnSorting(false);
        tblTemas.addKeyListener(tablasKeyHandler);
        tblTemas.addFocusListener(tablasFocusHandler);
        tblTemas.addListSelectionListener(tsh);
        tblTemas.addCellKeyListener(new TemasCellKeyHandler());
        tblTemas.addCellFocusListener(new TemasCellFocusHandler());
    }

    /**
     * Runs after Spring injection, so the repository-backed centre load can start here.
     */
    @PostConstruct
    private void init() {
        cargarCentros();
    }

    /**
     * The course codes are read before limpiarForm clears curso. The code component is then stored
     * as its own pending target, so the next setFoco focuses it.
     */
    private void mensajeAcceso() {
        JComponent componente = getEstado() == ALTA ? cmbSiglas : texSiglas;
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Asignaturas.msg.acceso", curso.getAsignatura().getCodigo(), curso.getCodigo()),
                Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
        limpiarForm();
        componente.putClientProperty("", componente);
    }

    /**
     * Rebuilds the exam rows from examenes, converting each date through TCapMisc.toDate.
     */
    private void mostrarExamenes() {
        modeloExamenes.removeAll();
        Object[] datos = new Object[modeloExamenes.getColumnCount()];
        for (ExamenDto dto : examenes) {
            datos[FECHA] = TCapMisc.toDate(dto.getFecha());
            datos[DESCRIPCION] = dto.getDescripcion();
            modeloExamenes.addRow(datos);
        }
    }

    /**
     * Replaces all topic rows from the given list, using each topic's own chapter number.
     */
    private void mostrarTemas(final List<Tema> lista) {
        modeloTemas.removeAll();
        Object[] datos = new Object[modeloTemas.getColumnCount()];
        for (Tema tema : lista) {
            datos[CAPITULO] = tema.getCapitulo();
            datos[TITULO] = tema.getTitulo();
            datos[ENTIDAD_TEMA] = tema.getId() == null ? null : tema; // solo se guarda la entidad de los temas ya persistidos
            modeloTemas.addRow(datos);
        }
    }

    private void setCapitulo(final Object value, final int row) {
        tblTemas.setValueAt(value, row, CAPITULO);
    }

    /**
     * Titles are editable only while creating or editing; the other columns never are.
     */
    private class TemasTableModel extends AplTableModel {

        private static final long serialVersionUID = -4827233437156410158L;

        public TemasTableModel(final ColumnConfig... config) {
            super(config);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            if ((getEstado() == EDICION || getEstado() == ALTA) && column == TITULO) {
                return true;
            }
            return false;
        }
    }

    /**
     * Keys pressed inside a title cell editor. Handled actions are consumed: 42 edits the next row
     * or adds one at the end, 43 leaves topics for the exams, 44 leaves for the field before
     * topics, 1 commits and moves to the name.
     */
    private class TemasCellKeyHandler extends FormKeyHandler {

        private TemasCellKeyHandler() {
            super(Asignaturas.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case 20 -> btnInsertarTema.doClick();
                case 22 -> btnBorrarTema.doClick();
                case 42 -> {
                    if (tblTemas.getSelectedRow() + 1 < tblTemas.getRowCount()) {
                        editarCelda(tblTemas.getSelectedRow() + 1);
                    } else {
                        btnInsertarTema.doClick();
                    }
                }
                case 43 -> {
                    ajustarTemas(false);
                    tblExamenes.requestFocus();
                }
                case 44 -> {
                    ajustarTemas(false);
                    getCampoFoco().requestFocus();
                }
                case 1 -> {
                    tblTemas.editingStopped(null);
                    texNombre.requestFocus();
                }
                // At the first row, moving up cancels the edit and leaves the table; moving down
                // past the last row does nothing.
                case 46 -> {
                    if (tblTemas.getSelectedRow() > 0) {
                        editarCelda(tblTemas.getSelectedRow() - 1);
                    } else {
                        tblTemas.editingCanceled(null);
                        getCampoFoco().requestFocus();
                    }
                }
                case 47 -> {
                    if (tblTemas.getSelectedRow() < tblTemas.getRowCount() - 1) {
                        editarCelda(tblTemas.getSelectedRow() + 1);
                    }
                }
                // No mapped action: return without consuming, so the editor handles the key
                // normally.
                case -1 -> {
                    return;
                }
                default -> {
                    super.keyPressed(e);
                    return; // No consume el evento si no se trata una tecla específica
                }
            }
            e.consume();
        }
    }

    /**
     * Turns topic mode on when a cell editor gains focus during editing, and off when focus goes
     * outside the table and its row buttons.
     */
    private class TemasCellFocusHandler implements FocusListener {

        @Override
        public void focusGained(final FocusEvent e) {
            if (Asignaturas.this.getEstado() == EDICION || Asignaturas.this.getEstado() == ALTA) {
                ajustarTemas(true);
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            if ((Asignaturas.this.getEstado() == EDICION || Asignaturas.this.getEstado() == ALTA) && e.getOppositeComponent() != null
                    && e.getOppositeComponent() != tblTemas
                    && e.getOppositeComponent() != btnInsertarTema && e.getOppositeComponent() != btnBorrarTema
                    && e.getOppositeComponent() != btnSubir && e.getOppositeComponent() != btnBajar) {
                // A null opposite component or the root pane, as when focus leaves the window or a
                // dialog opens, keeps topic mode.
                if (e.getOppositeComponent() instanceof JRootPane) {
                    return;
                }
                ajustarTemas(false);
            }
        }
    }

    /**
     * Ignores events while the selection is still adjusting. For topics, if scrolling to the
     * selection ended an edit that was running during editing, editing restarts on the last row.
     */
    private class TableSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            if (e.getSource().equals(tblTemas.getSelectionModel())) {
                boolean aux = tblTemas.isEditing(); // Se comprueba si estaba editando
                tblTemas.scrollToSelection();
                if ((Asignaturas.this.getEstado() == EDICION || Asignaturas.this.getEstado() == ALTA) && aux && aux != tblTemas.isEditing()) {
                    editarCelda(tblTemas.getRowCount() - 1);
                }
            } else if (e.getSource().equals(tblExamenes.getSelectionModel())) {
                tblExamenes.scrollToSelection();
            }
        }
    }

    /**
     * Actions 43, 44 and 46 on a table. In CONSULTA they toggle focus between the two tables;
     * during editing they leave topic mode from the topics table, or enter it from the exams
     * table.
     */
    private class TablasKeyHandler extends KeyHandler {

        private TablasKeyHandler() {
            super();
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43
                    || getAction(e.getModifiersEx(), e.getKeyCode()) == 44
                    || getAction(e.getModifiersEx(), e.getKeyCode()) == 46) {
                if (getEstado() == Estado.CONSULTA) {
                    if (tblTemas.isFocusOwner()) {
                        tblExamenes.requestFocus();
                    } else {
                        tblTemas.requestFocus();
                    }
                } else if (tblTemas.isFocusOwner()) {
                    ajustarTemas(false);
                    if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43) {
                        tblExamenes.requestFocus();
                    } else {
                        getCampoFoco().requestFocus();
                    }
                } else {
                    // From the exams table, 43 goes back to the code combo in ALTA or to the name
                    // otherwise; the other actions start topic editing, adding a row when the
                    // table is empty.
                    if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43) {
                        if (getEstado() == ALTA) {
                            cmbSiglas.requestFocus();
                        } else {
                            texNombre.requestFocus();
                        }
                    } else if (tblTemas.getRowCount() == 0) {
                        btnInsertarTema.doClick();
                    } else {
                        editarCelda(tblTemas.getRowCount() - 1);
                    }
                }
                e.consume();
            }
        }
    }

    private class TablasFocusHandler implements FocusListener {

        @Override
        public void focusGained(final FocusEvent e) {
            // Entering the topics from the field before them during editing starts editing the
            // first title, or adds the first row for a new course with no topics.
            if ((getEstado() == EDICION || getEstado() == ALTA) && e.getComponent() == tblTemas && e.getOppositeComponent() == getCampoFoco()) {
                if (getEstado() == ALTA && tblTemas.getRowCount() == 0) {
                    btnInsertarTema.doClick();
                } else {
                    editarCelda(0);
                }
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            java.awt.Component opuesto = e.getOppositeComponent();
            if (e.getComponent() == opuesto) {
                return;
            }
            if (e.getComponent() == tblTemas) {
                // Moving focus to the topic buttons keeps the selection, because those buttons act
                // on the selected row.
                if (opuesto == btnInsertarTema || opuesto == btnBorrarTema || opuesto == btnSubir || opuesto == btnBajar) {
                    return; // el paso del foco a los botones de temas no reinicia la tabla
                }
                if (getEstado() == CONSULTA || (getEstado() == EDICION && !tblTemas.isEditing())) {
                    tblTemas.editingStopped(null);
                    tblTemas.clearSelection();
                }
            } else if (e.getComponent() == tblExamenes) {
                tblExamenes.clearSelection();
            }
        }
    }

    /**
     * In ALTA, leaving the code combo for a real control records that control as the pending
     * target and looks up the subject when the code changed. Moves to save, exit, panels or dialog
     * contents are ignored.
     */
    private class SiglasFocusHandler extends FocusAdapter {

        @Override
        public void focusLost(final FocusEvent e) {
            if (getEstado() == ALTA && cmbSiglas.getSelectedItem() != null && e.getOppositeComponent() != null
                    && e.getOppositeComponent() != btnGuardar && e.getOppositeComponent() != btnSalir
                    && e.getOppositeComponent() != pnlGeneral && !(e.getOppositeComponent() instanceof JPanel)
                    && !(e.getOppositeComponent().getParent().getParent() instanceof JOptionPane)) {
                if (e.getOppositeComponent() instanceof JComponent) {
                    cmbSiglas.putClientProperty("", e.getOppositeComponent());
                    // The editor text is what the user typed. Example: subject MAT loaded and FIS
                    // typed resets the subject and searches; typing MAT again does not search.
                    final String item = ((JTextComponent) cmbSiglas.getEditor().getEditorComponent()).getText();
                    if (item != null && (asignatura == null || !item.equals(asignatura.getCodigo()))) {
                        asignatura = null;
                        buscarCodigo();
                    }
                }
            }
        }
    }

    /**
     * Form-wide keys. The main window and the base handler see the key first; then the topic and
     * bulk-delete actions are sent through the buttons, so a disabled button ignores them.
     */
    private class KeyHandler extends FormKeyHandler {

        private KeyHandler() {
            super(Asignaturas.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            TCap.getInstance().fireKeyHandler(e);
            super.keyPressed(e);

            // Bloque tratamiento exclusivo de texNombre, porque se debe consumir tabulador
            if (getEstado() == Estado.ALTA || getEstado() == EDICION) {
                // Enter and Tab on the name are consumed so focus goes into the first topic
                // instead of the next control; with no topics and no exams, focus stays on the
                // name.
                if (e.getComponent() == texNombre) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
                        if (tblTemas.getRowCount() == 0) {
                            if (tblExamenes.getRowCount() == 0) {
                                texNombre.requestFocus();
                            }
                        } else {
                            editarCelda(0);
                        }
                        e.consume();
                    } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                        getCampoFoco().requestFocus();
                        e.consume();
                    }
                }
            }

            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case 20 -> btnInsertarTema.doClick();
                case 22 -> btnBorrarTema.doClick();
                case 25 -> btnSubir.doClick();
                case 26 -> btnBajar.doClick();
                case AbstractKeyHandler.BORRAR_TODO -> btnBorrarAsignaturas.doClick();
                case -1 -> { return; }
                default -> { return; }
            }
            e.consume();
        }
    }

    /**
     * A centre chosen by the user enables searching and, for administrators and coordinators, a
     * new course. A form showing a course is cleared so no course from another centre stays
     * visible.
     */
    private class ItemHandler implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
                btnPrimero.setEnabled(true); // Para que se pueda buscar
                btnUltimo.setEnabled(true);
                btnNuevo.setEnabled(UserData.getInstance().isAdminOrCoordinador()); // para que recoja el nuevo centro
                if (!texNombre.isEmpty()) {
                    limpiarForm();
                }
            }
        }
    }

    /**
     * In ALTA, leaving a filled course code with a subject code present looks the course up and
     * records the destination as the pending target; buscarCodigo searches only while no course is
     * loaded.
     */
    private class CursoFocusHandler extends FocusAdapter {

        @Override
        public void focusLost(final FocusEvent e) {
            if (getEstado() == ALTA && e.getOppositeComponent() != null
                    && e.getOppositeComponent() != btnGuardar && e.getOppositeComponent() != btnSalir
                    && e.getOppositeComponent() != pnlGeneral && cmbSiglas.getSelectedItem() != null
                    && !texCurso.isEmpty() && !(e.getOppositeComponent().getParent().getParent() instanceof JOptionPane)) {
                if (e.getOppositeComponent() instanceof JComponent) {
                    cmbSiglas.putClientProperty("", e.getOppositeComponent());
                    buscarCodigo();
                }
            }
        }
    }
}
