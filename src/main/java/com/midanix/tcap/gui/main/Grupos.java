/*
 * Swing maintenance form for one Grupo record, showing its code, its name, a table of member users
 * with a coordinator flag, and a table of courses. It moves through the states inherited from
 * AbstractAplForm (CLAVE, ALTA, CONSULTA, EDICION, EDICION_CLAVE, BAJA). Lookups, navigation,
 * refresh, edit, save and delete run their repository calls in construct() of an
 * AbstractAplSwingWorker, and finished() then calls mostrarDatos and ajustarControles to rebuild
 * the screen. The fields grupo and cursos are the shared state: the load workers replace grupo,
 * and the navigation and lookup ones also reload cursos. User removals wait in borrarUsuarios
 * until actualizar runs, while course removals go straight into grupo.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.gui.busquedas.BuscarAsignaturas;
import com.midanix.tcap.gui.busquedas.BuscarGrupos;
import com.midanix.tcap.gui.busquedas.BuscarUsuarios;
import com.midanix.tcap.gui.listados.ListadoGrupos;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring context return a new instance on each request, so every open
 * form has its own grupo, cursos and table models.
 */
@Component
@Scope("prototype")
public class Grupos extends AbstractAplForm<Grupo> {


    private static final long serialVersionUID = -7108568429373991550L;

    /**
     * Column indexes of the users table. Their order must match the ColumnConfig order in
     * iniciarTablaUsuarios and the row arrays built in mostrarUsuarios and
     * btnInsertarUsuarioActionPerformed. ENTIDAD_USUARIO holds the Usuario entity that getUsuario
     * reads back.
     */
    private static final int USUARIO = 0;
    private static final int NOMBRE_USUARIO = 1;
    private static final int COORDINADOR = 2;
    private static final int ENTIDAD_USUARIO = 3;

    /**
     * Column indexes of the courses table. Their order must match iniciarTablaAsignaturas and the
     * row arrays built in mostrarAsignaturas and btnInsertarAsignaturaActionPerformed. DTO_CURSO
     * holds the CursoDto that getCursoDto reads back.
     */
    private static final int CENTRO = 0;
    private static final int SIGLAS = 1;
    private static final int NOMBRE_ASIGNATURA = 2;
    private static final int CURSO = 3;
    private static final int DTO_CURSO = 4;

    /**
     * Field injection fills this only after construction, so the constructor path must not touch
     * it. Every use is in later user actions.
     */
    @Autowired
    private GrupoRepository grupoRepository;

    /**
     * Record currently on screen. It is null after limpiarForm or after a lookup that finds
     * nothing. Methods that dereference it, such as buscarAnterior and editar, only work while a
     * record is loaded.
     */
    private Grupo grupo;

    private AplTable tblUsuarios;
    private AplTable tblAsignaturas;


    private AplTextField texCodigo;
    private AplTextField texNombre;

    private JButton btnInsertarUsuario;
    private JButton btnBorrarUsuario;

    private JButton btnInsertarAsignatura;
    private JButton btnBorrarAsignatura;

    /**
     * One instance of each handler serves both tables. Each handler tells the tables apart by
     * comparing the event source or component.
     */
    private final TableSelectionHandler tableSelectionHandler = new TableSelectionHandler();
    private final TableFocusHandler tableFocusHandler = new TableFocusHandler();
    private final TableKeyHandler tablaKeyHandler = new TableKeyHandler();

    private AplTableModel modeloUsuarios;
    private AplTableModel modeloAsignaturas;

    /**
     * Courses of grupo as returned by findCursos. mostrarAsignaturas iterates this list, so it
     * must be non-null whenever mostrarDatos runs. editar and refrescar reload grupo but leave
     * this list as it was.
     */
    private List<CursoDto> cursos;
    /**
     * Users taken out of the table since the last mostrarUsuarios or nuevo. actualizar removes
     * them from grupo before re-adding the remaining rows. It must be non-null before actualizar
     * runs.
     */
    private List<Usuario> borrarUsuarios;

    /**
     * The fields and buttons must exist before the tables are initialised. ajustarControles comes
     * last because it reads both the buttons and the table selections. Focus traversal cycles only
     * between the code and name fields.
     */
    public Grupos(final Window padre) {
        super(padre, "jfd/Grupos.jfd", "Grupos");
        iniciarComponentes();
        iniciarTablaUsuarios();
        iniciarTablaAsignaturas();
        setFocusTraversalPolicy(new java.awt.Component[] {texCodigo, texNombre});
        ajustarControles();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base form handles its own buttons first. The checks below match only this form's
        // four table buttons.
        super.actionPerformed(e);
        if (e.getSource() == btnInsertarUsuario) {
            btnInsertarUsuarioActionPerformed();
        } else if (e.getSource() == btnBorrarUsuario) {
            btnBorrarUsuarioActionPerformed();
        } else if (e.getSource() == btnInsertarAsignatura) {
            btnInsertarAsignaturaActionPerformed();
        } else if (e.getSource() == btnBorrarAsignatura) {
            btnBorrarAsignaturaActionPerformed();
        }
    }

    @Override
    public void salir() {
        // Exit works in steps. From a loaded or new record it returns to key entry, and only from
        // CLAVE does it close the window.
        switch (getEstado()) {
            case ALTA:
            case CONSULTA:
                setEstado(CLAVE);
                ajustarControles();
                break;
            case CLAVE:
                dispose();
                break;
            case EDICION:
            case EDICION_CLAVE:
                // Cancel is the default choice, so closing the dialog without choosing is treated
                // as cancel.
                final int opcion = AplOptionPane.showDialog(this,
                        Misc.getBundle("msg.guardar"),
                        Misc.getBundle("msg.salir"),
                        JOptionPane.QUESTION_MESSAGE,
                        AplOptionPane.Opcion.YES_NO_CANCEL,
                        JOptionPane.CANCEL_OPTION);
                if (opcion == JOptionPane.YES_OPTION) {
                    // Yes saves by clicking the save button, so it takes exactly the same path as
                    // a manual save.
                    btnGuardar.doClick();
                } else if (opcion == JOptionPane.NO_OPTION && (getEstado() == EDICION || getEstado() == EDICION_CLAVE)) {
                    mostrarDatos();
                    setEstado(CONSULTA);
                    ajustarControles();
                } else {
                    // Cancel leaves the state untouched and returns focus to the field for that
                    // state.
                    setFoco();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void setFoco() {
        switch (getEstado()) {
            case ALTA:
            case EDICION:
                // A pending target may have been stored by CodigoFocusHandler or comprobar. It is
                // used once and then cleared, so the next call falls back to the default field for
                // the state.
                final JComponent aux = (JComponent) texCodigo.getClientProperty("");
                if (aux != null) {
                    texCodigo.putClientProperty("", null);
                    aux.requestFocus();
                } else if (getEstado() == EDICION) {
                    texNombre.requestFocus();
                } else {
                    texCodigo.requestFocus();
                }
                break;
            case EDICION_CLAVE:
                texCodigo.requestFocus();
                break;
            default:
                // In states with no editable field, the general panel takes focus.
                pnlGeneral.requestFocus();
                break;
        }
    }

    @Override
    protected Grupo actualizar() throws Exception {
        // In EDICION_CLAVE only the code of the loaded grupo changes. In ALTA a new Grupo is built
        // holding just the code. In EDICION the loaded grupo is edited in place.
        if (getEstado() == EDICION_CLAVE) {
            grupo.setCodigo(texCodigo.getText());
        } else if (getEstado() == ALTA) {
            grupo = Grupo.builder()
                    .codigo(texCodigo.getText())
                    .build();
        }

        // A key edit saves only the new code, leaving the name, users and courses as loaded.
        if (getEstado() != EDICION_CLAVE) {
            grupo.setNombre(texNombre.getText());

            // Pending removals are applied first. Then each remaining table row goes to addUsuario
            // together with the coordinator flag currently shown in the table.
            borrarUsuarios.forEach(u -> grupo.removeUsuario(u));
            for (int i = 0; i < tblUsuarios.getRowCount(); i++) {
                grupo.addUsuario(getUsuario(i), isCoordinador(i));
            }

            // Only course ids are passed here. Deselected courses were already removed from grupo
            // by the course button handlers.
            for (int i = 0; i < tblAsignaturas.getRowCount(); i++) {
                grupo.addCurso(getCursoDto(i).getId());
            }
        }

        // The entity returned by update replaces grupo in guardar. That is why guardar reloads
        // cursos from its id.
        return grupoRepository.update(grupo);
    }

    @Override
    protected final void ajustarControles() {
        super.ajustarControles();

        // The code field is editable only in ALTA or EDICION_CLAVE. The name and both tables are
        // editable in ALTA or EDICION. Each delete button also needs a selected row in its table.
        final boolean edicion = getEstado() == EDICION;
        final boolean edicionClave = getEstado() == EDICION_CLAVE;
        final boolean alta = getEstado() == ALTA;

        texCodigo.setEnabled(edicionClave || alta);

        texNombre.setEnabled(edicion || alta);

        btnInsertarUsuario.setEnabled(edicion || alta);
        btnBorrarUsuario.setEnabled((edicion || alta) && tblUsuarios.getSelectedRow() != -1);

        btnInsertarAsignatura.setEnabled(edicion || alta);
        btnBorrarAsignatura.setEnabled((edicion || alta) && tblAsignaturas.getSelectedRow() != -1);

        // Ending with setFoco means every caller that changes state and adjusts controls also
        // moves focus to the right field.
        setFoco();
    }

    /**
     * Shows only an information dialog with a bundle message.
     */
    protected void ayuda() {
        AplOptionPane.showDialog(this,
                Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    protected void borrar() {
        // The dialog appears only if the form accepts the BAJA state, because of short-circuit
        // evaluation. No is the default answer.
        if (setEstado(BAJA) && AplOptionPane.showDialog(this,
                Misc.getBundle("Grupos.msg.confirmarBorrar"),
                Misc.getBundle("msg.borrar"),
                JOptionPane.QUESTION_MESSAGE,
                AplOptionPane.Opcion.YES_NO,
                JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
            cargandoDatos(Misc.getBundle("Grupos.borrando"));
            // The delete runs in the worker. When it succeeds, finished moves to the previous
            // record by code.
            final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {

                @Override
                public Boolean construct() {
                    grupoRepository.delete(grupo.getId());
                    return true;
                }

                @Override
                public void finished(final Boolean data) {
                    setEstado(CONSULTA);
                    // grupo still holds the deleted record here, and buscarAnterior uses its code
                    // to find the one before. If none exists, buscarAnterior falls back to
                    // buscarPrimero, which ends in CLAVE when no groups remain.
                    if (data != null && data) {
                        buscarAnterior();
                    }
                    ajustarControles();
                }
            };
            worker.queue(this);
        } else {
            // Declining the delete, or a refused BAJA state, puts the form into EDICION rather
            // than back into its previous state.
            setEstado(EDICION);
            ajustarControles();
        }
    }

    protected void buscar() {
        // The search dialog returns the chosen Grupo, or null when nothing is chosen.
        final BuscarGrupos buscar = TCap.getBean("buscarGrupos", BuscarGrupos.class, TCap.getInstance(), null);
        final Grupo aux = buscar.getGrupo();

        if (aux == null) {
            setFoco();
        } else {
            grupo = aux;
            // Here cursos is loaded directly on the calling thread rather than in a worker.
            cursos = grupoRepository.findCursos(grupo.getId());
            mostrarDatos();
            setEstado(CONSULTA);
            ajustarControles();
        }
    }

    /**
     * Steps back one record by code. Example: with codes A, B and C loaded at B, it shows A. At A,
     * findPrevious is empty, so buscarPrimero reloads A and disables the first and previous
     * buttons.
     */
    protected void buscarAnterior() {
        cargandoDatos(Misc.getBundle("Grupos.cargandoAnterior"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {

            @Override
            public Boolean construct() {
                // The lookup needs grupo to be non-null, since the current code is the anchor.
                grupo = grupoRepository.findPrevious(grupo.getCodigo()).orElse(null);
                if (grupo != null) {
                    cursos = grupoRepository.findCursos(grupo.getId());
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // construct only ever returns true, so null data is the case where no result came
                // back. Then only the controls are adjusted and grupo is not shown.
                if (data == null) {
                    ajustarControles();
                } else if (grupo == null) {
                    buscarPrimero();
                } else {
                    mostrarDatos();
                    ajustarControles();
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Builds a probe Grupo from the typed code and an empty name, and passes it to findGrupo as
     * the search criteria.
     */
    protected void buscarCodigo() {
        buscarCodigo(Grupo.builder().codigo(texCodigo.getText()).nombre("").build());
    }

    @Override
    protected void buscarCodigo(final Grupo aux) {
        cargandoDatos(Misc.getBundle("Grupos.cargando"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {

            @Override
            public Boolean construct() {
                // When nothing matches, grupo becomes null and cursos keeps its previous contents.
                // finished then leaves the form in its current state.
                grupo = grupoRepository.findGrupo(aux).orElse(null);
                if (grupo != null) {
                    cursos = grupoRepository.findCursos(grupo.getId());
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // If no record matched and focus had left the code field for a button, that button
                // is clicked after the controls are adjusted. Trace: ajustarControles calls
                // setFoco, which consumes the stored property and focuses the button, and doClick
                // then fires it. This way the click that triggered the lookup is not lost.
                JButton boton = null;
                if (grupo != null) {
                    mostrarDatos();
                    setEstado(CONSULTA);
                } else {
                    final JComponent aux = (JComponent) texCodigo.getClientProperty("");
                    if (aux instanceof JButton) {
                        boton = (JButton) aux;
                    }
                }
                ajustarControles();
                if (boton != null) {
                    boton.doClick();
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Loads the lowest record. With no records at all the form goes to CLAVE. Otherwise it shows
     * the record in CONSULTA.
     */
    protected void buscarPrimero() {
        cargandoDatos(Misc.getBundle("Grupos.cargandoPrimero"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {

            @Override
            public Boolean construct() {
                grupo = grupoRepository.findFirst().orElse(null);
                if (grupo != null) {
                    cursos = grupoRepository.findCursos(grupo.getId());
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null) {
                    if (grupo == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                        setEstado(CONSULTA);
                    }
                }
                ajustarControles();
                // These buttons are disabled after ajustarControles, which runs the base class
                // adjustment, so this setting is the one that holds: the first record has nothing
                // before it.
                if (getEstado() == CONSULTA) {
                    btnPrimero.setEnabled(false);
                    btnAnterior.setEnabled(false);
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Mirror of buscarAnterior. Past the last code, findNext is empty and the form falls back to
     * buscarUltimo.
     */
    protected void buscarSiguiente() {
        cargandoDatos(Misc.getBundle("Grupos.cargandoSiguiente"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {

            @Override
            public Boolean construct() {
                grupo = grupoRepository.findNext(grupo.getCodigo()).orElse(null);
                if (grupo != null) {
                    cursos = grupoRepository.findCursos(grupo.getId());
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data == null) {
                    ajustarControles();
                } else if (grupo == null) {
                    buscarUltimo();
                } else {
                    mostrarDatos();
                    ajustarControles();
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Mirror of buscarPrimero. It loads the highest record and then disables the next and last
     * buttons.
     */
    protected void buscarUltimo() {
        cargandoDatos(Misc.getBundle("Grupos.cargandoUltimo"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {

            @Override
            public Boolean construct() {
                grupo = grupoRepository.findLast().orElse(null);
                if (grupo != null) {
                    cursos = grupoRepository.findCursos(grupo.getId());
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null) {
                    if (grupo == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                        setEstado(CONSULTA);
                    }
                }
                ajustarControles();
                if (getEstado() == CONSULTA) {
                    btnSiguiente.setEnabled(false);
                    btnUltimo.setEnabled(false);
                }
            }
        };
        worker.queue(this);
    }

    /**
     * Only the name is checked. The code is checked in guardar before the worker starts. This
     * method is called from guardar's worker.
     */
    protected boolean comprobar() {

        if (texNombre.isEmpty()) {
            AplOptionPane.showDialog(this,
                    Misc.getBundle("msg.requerido", new String[] {texNombre.getToolTipText()}),
                    Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            // Stores the name field as the pending focus target. The setFoco that guardar calls
            // right after failure then focuses the name instead of the code.
            texCodigo.putClientProperty("", texNombre);
            return false;
        }
        return true;
    }

    protected void crear() {

    }

    /**
     * Uses KeyHandler so the form shortcuts also include the four table buttons.
     */
    @Override
    protected FormKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    protected void editar() {
        // The reload happens only if the form accepts EDICION. grupo is re-read by id so editing
        // starts from the stored values, and a record deleted meanwhile sends the form back to
        // CLAVE.
        if (setEstado(EDICION)) {
            cargandoDatos(Misc.getBundle("Grupos.cargando"));
            final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {

                @Override
                public Boolean construct() {
                    grupo = grupoRepository.findById(grupo.getId()).orElse(null);
                    return true;
                }

                @Override
                public void finished(final Boolean data) {
                    if (grupo == null || data == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }
                    ajustarControles();
                }
            };
            worker.queue(this);
        }
    }

    /**
     * The return value of setEstado is ignored here, unlike in editar. The worker is queued on the
     * content pane rather than on the window.
     */
    protected void editarClave() {
        setEstado(EDICION_CLAVE);
        cargandoDatos(Misc.getBundle("Grupos.cargando"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editarClave") {

            @Override
            public Boolean construct() {
                grupo = grupoRepository.findById(grupo.getId()).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (grupo == null || data == null) {
                    setEstado(CLAVE);
                } else {
                    mostrarDatos();
                }
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Moving focus to the panel first lets focus-lost handlers on the fields run. editingStopped
     * then ends any cell edit in the courses table before the rows are read.
     */
    protected void guardar() {
        pnlGeneral.requestFocus();

        tblAsignaturas.editingStopped(null);

        if (texCodigo.isEmpty()) {
            AplOptionPane.showDialog(this,
                    Misc.getBundle("msg.requerido", new String[] {texCodigo.getToolTipText()}),
                    Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            texCodigo.requestFocus();
            return;
        }

        // A key edit that leaves the code unchanged has nothing to save, so the form goes straight
        // back to CONSULTA.
        if (getEstado() == EDICION_CLAVE && grupo.getCodigo().equals(texCodigo.getText())) {
            setEstado(CONSULTA);
            ajustarControles();
            return;
        }

        cargandoDatos(Misc.getBundle("Grupos.guardando"));
        final AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar") {

            @Override
            public Boolean construct() throws Exception {
                // A new code that already exists is rejected in key edit only. Returning false
                // keeps the current state, so the user can correct the code.
                if (getEstado() == EDICION_CLAVE && grupoRepository.existsByCodigo(texCodigo.getText())) {
                    this.ask(new AplOptionPane(Grupos.this,
                            Misc.getBundle("Grupos.msg.duplicado"),
                            Misc.getBundle("msg.aviso"),
                            JOptionPane.WARNING_MESSAGE));
                    return false;
                }

                // In ALTA, a code that already exists loads that record instead of creating a
                // duplicate. Example: saving a new group with an existing code shows the stored
                // group in CONSULTA, and the typed name, users and courses are dropped.
                if (getEstado() == ALTA) {
                    grupo = grupoRepository.findGrupo(Grupo.builder()
                            .codigo(texCodigo.getText())
                            .nombre("")
                            .build()).orElse(null);
                    if (grupo != null) {
                        cursos = grupoRepository.findCursos(grupo.getId());
                        return true;
                    }
                }

                // Validation fails with false, which keeps the current state. setFoco sends focus
                // to the field that comprobar stored.
                if (!comprobar()) {
                    setFoco();
                    return false;
                }

                try {
                    grupo = actualizar();
                    if (grupo != null) {
                        cursos = grupoRepository.findCursos(grupo.getId());
                        // Keeps the session group in UserData in step with the save. If the saved
                        // group is the session's group, it stays only while the current user is
                        // still a member. Example: a user who removes themselves from their own
                        // group ends with a null session group.
                        if (UserData.getInstance().getGrupo() != null
                                && UserData.getInstance().getGrupo().getId().equals(grupo.getId())) {
                            final boolean aux = grupo.getUsuarios().stream().anyMatch(ug -> ug.getUsuario().getId().equals(UserData.getInstance().getUsuario().getId()));
                            UserData.getInstance().setGrupo(aux ? grupo : null);
                        }
                    }
                } catch (final Exception e) {
                    // On failure grupo is reloaded from the store, so the form does not keep
                    // half-applied in-memory changes. A failure during the reload is only logged,
                    // so the original exception is the one rethrown.
                    try {
                        grupo = grupoRepository.findById(grupo.getId()).orElse(null);
                    } catch (final Exception e2) {
                        AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
                    }
                    throw e;
                }

                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // Null data shows nothing and goes to CLAVE. true shows the record in CONSULTA.
                // false leaves the state as it is, so the user can correct the input.
                if (grupo != null && (data == null || data)) {
                    mostrarDatos();
                }
                setEstado(data == null
                        ? CLAVE
                        : data != null && data
                                ? CONSULTA
                                : getEstado());

                ajustarControles();
            }
        };
        worker.queue(this);
    }

    protected Permiso getPermiso() {
        return Permiso.CONTROL_TOTAL;
    }

    /**
     * Besides the base clearing, this drops the pending focus target, empties both tables and
     * empties the cursos list in place.
     */
    @Override
    protected void limpiarForm() {
        super.limpiarForm();
        grupo = null;
        texCodigo.putClientProperty("", null);
        modeloUsuarios.removeAll();
        modeloAsignaturas.removeAll();
        if (cursos != null) {
            cursos.clear();
        }
    }

    protected void listado() {
        // Opens the group listing window, then returns focus to the field for the current state.
        TCap.getBean("listadoGrupos", ListadoGrupos.class, TCap.getInstance()).setVisible(true);
        setFoco();
    }

    /**
     * Requires non-null grupo and cursos. The user table also resets borrarUsuarios.
     */
    protected void mostrarDatos() {
        texCodigo.setText(grupo.getCodigo());
        texNombre.setText(grupo.getNombre());

        mostrarUsuarios();
        mostrarAsignaturas();
    }

    protected void nuevo() {
        limpiarForm();
        setEstado(ALTA);
        ajustarControles();
        // borrarUsuarios must be created after limpiarForm, because actualizar iterates it even
        // for a new group.
        borrarUsuarios = new ArrayList<>();
    }

    protected void refrescar() {
        cargandoDatos(Misc.getBundle("Grupos.refrescando"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {

            @Override
            public Boolean construct() {
                // Only grupo is reloaded. The course table is rebuilt from the cursos list already
                // held.
                grupo = grupoRepository.findById(grupo.getId()).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null && grupo != null) {
                    mostrarDatos();
                }
                ajustarControles();
            }
        };
        worker.queue(this);
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    /**
     * The course is removed from grupo at once, not at save. Reselection example with three rows:
     * deleting row 2 leaves two rows and selects row 1, deleting row 0 selects row 0, and deleting
     * row 1 selects the row that moved up into it.
     */
    private void btnBorrarAsignaturaActionPerformed() {
        final int fila = tblAsignaturas.getSelectedRow();
        if (grupo != null) {
            grupo.removeCurso(getCursoDto(tblAsignaturas.getSelectedRow()).getId());
        }
        modeloAsignaturas.removeRow(tblAsignaturas.getSelectedRow());

        if (tblAsignaturas.getRowCount() == 0) {
            setFoco();
        } else {
            tblAsignaturas.setSelectedRow(fila == 0
                    ? 0
                    : fila == tblAsignaturas.getRowCount() ? tblAsignaturas.getRowCount() - 1 : fila);
            tblAsignaturas.requestFocus();
        }
    }

    /**
     * For a group that has users, the removal is only recorded here and applied by actualizar. For
     * a group with no users yet, only the table row goes.
     */
    private void btnBorrarUsuarioActionPerformed() {
        final int fila = tblUsuarios.getSelectedRow();
        if (grupo != null && !grupo.getUsuarios().isEmpty()) {
            borrarUsuarios.add(getUsuario(fila));
        }
        modeloUsuarios.removeRow(fila);
        if (tblUsuarios.getRowCount() == 0) {
            setFoco();
        } else {
            tblUsuarios.setSelectedRow(fila == 0
                    ? 0
                    : fila == tblUsuarios.getRowCount() ? tblUsuarios.getRowCount() - 1 : fila);
            tblUsuarios.requestFocus();
        }
    }

    /**
     * The current course ids go to the search dialog. A null result means nothing changed and the
     * table stays as it is. The local cursos hides the field, so this.cursos below means the
     * loaded courses.
     */
    private void btnInsertarAsignaturaActionPerformed() {
        final List<Long> ids = new ArrayList<>();
        CursoDto dto;

        for (int i = 0; i < tblAsignaturas.getRowCount(); i++) {
            dto = getCursoDto(i);
            ids.add(dto.getId());
        }

        final BuscarAsignaturas buscar = TCap.getBean("buscarAsignaturas", BuscarAsignaturas.class, TCap.getInstance(), ids);
        final List<CursoDto> cursos = buscar.getCursosSeleccionados();
        if (cursos != null) {
            modeloAsignaturas.removeAll();
            // An empty selection removes every previously listed course from grupo.
            if (cursos.isEmpty()) {
                if (grupo != null) {
                    ids.forEach(id -> {
                        grupo.removeCurso(id);
                    });
                }
            } else {
                // Each selected course is taken out of ids, so what remains in ids are the
                // deselected ones. Example: with rows 1, 2 and 3 and a selection of 2 and 4, the
                // table shows 2 and 4, and ids keeps 1 and 3. Those two are removed from grupo if
                // they were among the loaded courses, and 4 is added by actualizar at save.
                cursos.forEach(dto2 -> {
                    ids.remove(dto2.getId());

                    modeloAsignaturas.addRow(new Object[] {
                            dto2.getCodigoCentro(),
                            dto2.getCodigoAsignatura(),
                            dto2.getNombreAsignatura(),
                            dto2.getCodigo(),
                            dto2
                    });
                });

                if (grupo != null) {
                    ids.forEach(id -> {
                        for (final CursoDto dto3 : this.cursos) {
                            if (dto3.getId().equals(id)) {
                                grupo.removeCurso(id);
                                break;
                            }
                        }
                    });
                }
            }
        }

        // Selects the first row when any remain, which also enables the delete button through
        // TableSelectionHandler.
        if (tblAsignaturas.getRowCount() != 0) {
            tblAsignaturas.setSelectedRow(0);
            tblAsignaturas.requestFocus();
        } else {
            setFoco();
        }
    }

    /**
     * Maps each listed user id to its current coordinator flag. Users kept in the selection keep
     * their flag, and newly added users start as non-coordinators.
     */
    private void btnInsertarUsuarioActionPerformed() {
        Usuario usuario;
        final Map<Long, Boolean> hUsuarios = new HashMap<>();

        for (int i = 0; i < tblUsuarios.getRowCount(); i++) {
            usuario = getUsuario(i);
            hUsuarios.put(usuario.getId(), isCoordinador(i));
        }

        final BuscarUsuarios buscar = TCap.getBean("buscarUsuarios", BuscarUsuarios.class, TCap.getInstance(), new ArrayList<>(hUsuarios.keySet()));
        final List<Usuario> usuarios = buscar.getUsuariosSeleccionados();

        if (usuarios != null) {
            modeloUsuarios.removeAll();
            if (usuarios.isEmpty()) {
                if (grupo != null) {
                    // An empty selection clears grupo's user collection in place.
                    grupo.getUsuarios().removeAll(grupo.getUsuarios());
                }
            } else {
                usuarios.forEach(u -> {
                    Boolean isCoordinador = hUsuarios.get(u.getId());
                    if (isCoordinador == null) {
                        isCoordinador = false;
                    }
                    modeloUsuarios.addRow(new Object[] {
                            u.getCodigo(),
                            u.getNombre(),
                            isCoordinador,
                            u
                    });

                    hUsuarios.remove(u.getId());
                });

                // The ids left in the map are users that were deselected. They are removed from
                // grupo immediately, unlike the delete button, which defers removal to actualizar.
                if (grupo != null) {
                    hUsuarios.keySet().forEach(id -> {
                        for (final Usuario u : grupo.getUsuariosOrdenados()) {
                            if (u.getId().equals(id)) {
                                grupo.removeUsuario(u);
                                break;
                            }
                        }
                    });
                }
            }
        }

        if (tblUsuarios.getRowCount() != 0) {
            tblUsuarios.setSelectedRow(0);
            tblUsuarios.requestFocus();
        } else {
            setFoco();
        }
    }

    /**
     * Reads the CursoDto stored in the last column of the given model row.
     */
    private CursoDto getCursoDto(final int fila) {
        return (CursoDto) modeloAsignaturas.getValueAt(fila, DTO_CURSO);
    }

    /**
     * Reads the Usuario stored in the last column of the given model row.
     */
    private Usuario getUsuario(final int fila) {
        return (Usuario) modeloUsuarios.getValueAt(fila, ENTIDAD_USUARIO);
    }

    private void iniciarComponentes() {
        getLabel("lblCodigo", "lblGrupo.text");

        texCodigo = getTextField("texCodigo", Grupo.class, "codigo", AbstractAplField.DocumentType.TEXT, "texGrupo.toolTipText");
        // The focus listener starts a code lookup when a new code is typed in ALTA.
        texCodigo.addFocusListener(new CodigoFocusHandler());

        getLabel("lblNombre", "lblNombre.text");

        texNombre = getTextField("texNombre", Grupo.class, "nombre", AbstractAplField.DocumentType.TEXT);

        getLabel("lblUsuarios", "lblUsuarios.text");
        tblUsuarios = getTable("tblUsuarios");
        tblUsuarios.addKeyListener(tablaKeyHandler);
        tblUsuarios.addFocusListener(tableFocusHandler);

        // The shortcut texts use the same action numbers that KeyHandler maps to these buttons: 23
        // and 24 for users, 20 and 22 for courses.
        btnInsertarUsuario = getButton("btnInsertarUsuario", null, "crear18", new String[] {AbstractKeyHandler.getText(23)});
        btnBorrarUsuario = getButton("btnBorrarUsuario", null, "borrar18", new String[] {AbstractKeyHandler.getText(24)});

        getLabel("lblAsignaturas");
        tblAsignaturas = getTable("tblAsignaturas");
        tblAsignaturas.addKeyListener(tablaKeyHandler);
        tblAsignaturas.addFocusListener(tableFocusHandler);

        btnInsertarAsignatura = getButton("btnInsertarAsignatura", null, "crear18", new String[] {AbstractKeyHandler.getText(20)});
        btnBorrarAsignatura = getButton("btnBorrarAsignatura", null, "borrar18", new String[] {AbstractKeyHandler.getText(22)});


        // The new and delete buttons are shown only to admin users.
        btnNuevo.setVisible(UserData.getInstance().getUsuario().isAdmin());
        btnBorrar.setVisible(UserData.getInstance().getUsuario().isAdmin());

        // When the delete button is hidden, the button bar's MigLayout gets a different set of
        // column constraints.
        if (!btnBorrar.isVisible()) {
            ((MigLayout) ((JPanel) btnBorrar.getParent()).getLayout())
                    .setColumnConstraints("[grow,fill]0[fill][fill][fill][fill]0[30,fill]0[fill][fill][fill]0[fill][fill][fill]0[30,fill]0[fill][fill]0[grow,fill]");
        }

        setTitle(getTitulo());

        // Sizes the window against the main application panel.
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    /**
     * The last column holds the CursoDto and has width 0. Sorting is off so that the view row from
     * getSelectedRow also indexes the model in getCursoDto.
     */
    private void iniciarTablaAsignaturas() {
        modeloAsignaturas = new AplTableModel(
                new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblSiglas.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
                new ColumnConfig("", Curso.class));

        MiscComponent.initTable(
                modeloAsignaturas,
                tblAsignaturas,
                new TCapTableCellRenderer(),
                new int[] {10, 10, 30, 15, 0},
                new int[0]);

        tblAsignaturas.addListSelectionListener(tableSelectionHandler);
        tblAsignaturas.setColumnSorting(false);
    }

    private void iniciarTablaUsuarios() {
        // UsuariosTableModel decides which cells are editable. Sorting is off for the same
        // row-index reason as in the courses table.
        modeloUsuarios = new UsuariosTableModel(
                new ColumnConfig(Misc.getBundle("lblUsuario.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
                new ColumnConfig(Misc.getBundle("coordinador"), Boolean.class),
                new ColumnConfig("", Usuario.class));

        MiscComponent.initTable(
                modeloUsuarios,
                tblUsuarios,
                new TCapTableCellRenderer(),
                new int[] {15, 40, 5, 0},
                new int[0]);

        tblUsuarios.addListSelectionListener(tableSelectionHandler);
        tblUsuarios.setColumnSorting(false);
        ((JCheckBox) tblUsuarios.getCellEditor(COORDINADOR).getComponent()).addItemListener(new CheckBoxItemHandler());
    }

    /**
     * Unboxes the coordinator cell of the given model row.
     */
    private boolean isCoordinador(final int fila) {
        return ((Boolean) modeloUsuarios.getValueAt(fila, COORDINADOR))
                .booleanValue();
    }

    /**
     * Rebuilds the course table from cursos, in list order, with the DTO kept in the last column.
     */
    private void mostrarAsignaturas() {
        modeloAsignaturas.removeAll();
        final Object[] datos = new Object[modeloAsignaturas.getColumnCount()];

        for (final CursoDto dto : cursos) {
            datos[CENTRO] = dto.getCodigoCentro();
            datos[SIGLAS] = dto.getCodigoAsignatura();
            datos[NOMBRE_ASIGNATURA] = dto.getNombreAsignatura();
            datos[CURSO] = dto.getCodigo();
            datos[DTO_CURSO] = dto;

            modeloAsignaturas.addRow(datos);
        }
    }

    /**
     * Resetting borrarUsuarios here drops any pending user removals whenever the record is
     * redisplayed, for example after No in salir.
     */
    private void mostrarUsuarios() {
        modeloUsuarios.removeAll();
        borrarUsuarios = new ArrayList<>();
        final Object[] datos = new Object[modeloUsuarios.getColumnCount()];

        for (final Usuario usuario : grupo.getUsuariosOrdenados()) {
            datos[USUARIO] = usuario.getCodigo();
            datos[NOMBRE_USUARIO] = usuario.getNombre();
            datos[COORDINADOR] = usuario.isCoordinador();
            datos[ENTIDAD_USUARIO] = usuario;

            modeloUsuarios.addRow(datos);
        }
    }

    /**
     * Ends the cell edit as soon as the checkbox toggles, so the new flag lands in the model
     * without leaving the cell.
     */
    private class CheckBoxItemHandler implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (tblUsuarios.getEditorComponent() instanceof JCheckBox) {
                tblUsuarios.editingStopped(null);
            }
        }
    }

    /**
     * In ALTA, leaving a non-empty code field for another component starts a lookup of that code.
     * The lookup is skipped when focus goes nowhere, to the save or exit button, or into an option
     * pane dialog. The destination is stored so that buscarCodigo and setFoco can continue there.
     */
    private class CodigoFocusHandler extends FocusAdapter {

        @Override
        public void focusLost(final FocusEvent e) {
            if (getEstado() != ALTA
                    || e.getOppositeComponent() == null
                    || e.getOppositeComponent() == btnGuardar
                    || e.getOppositeComponent() == btnSalir
                    || texCodigo.isEmpty()
                    || e.getOppositeComponent().getParent().getParent() instanceof JOptionPane) {
                return;
            }
            if (e.getOppositeComponent() instanceof JComponent) {
                texCodigo.putClientProperty("", e.getOppositeComponent());
                buscarCodigo();
            }

        }
    }

    /**
     * In EDICION or ALTA, maps four actions to the table buttons. Any other action returns before
     * consume, so the event stays available to other listeners.
     */
    private class KeyHandler extends FormKeyHandler {

        private KeyHandler() {
            super(Grupos.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            if (getEstado() == EDICION || getEstado() == ALTA) {
                switch(getAction(e.getModifiersEx(), e.getKeyCode())) {
                    case 23:
                        btnInsertarUsuario.doClick();
                        break;
                    case 24:
                        btnBorrarUsuario.doClick();
                        break;
                    case 20:
                        btnInsertarAsignatura.doClick();
                        break;
                    case 22:
                        btnBorrarAsignatura.doClick();
                        break;
                    default:
                        return;
                }
                e.consume();
            }
        }
    }

    private class TableFocusHandler extends FocusAdapter {

        @Override
        public void focusLost(final FocusEvent e) {
            // When focus leaves a table, its selection is cleared, except when focus moves to that
            // table's delete button, which needs the selected row. Clearing the selection disables
            // the delete button through TableSelectionHandler.
            if (e.getOppositeComponent() == null) {
                return;
            }
            if (e.getComponent() == tblUsuarios && e.getOppositeComponent() != btnBorrarUsuario) {
                tblUsuarios.clearSelection();
            } else if (e.getOppositeComponent() != btnBorrarAsignatura) {
                tblAsignaturas.clearSelection();
            }
        }
    }

    /**
     * Inherits the form shortcuts. Every key it sees is consumed, so the table's own key bindings
     * do not act on it.
     */
    private class TableKeyHandler extends Grupos.KeyHandler {

        private TableKeyHandler() {
            super();
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // Action 45 toggles the coordinator flag of the selected user
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 45
                    && e.getSource() == tblUsuarios
                    && tblUsuarios.getSelectedRow() != -1
                    && modeloUsuarios.isCellEditable(tblUsuarios.getSelectedRow(), COORDINADOR)) {
                // The toggle goes through setValueAt, and the guard above applies the same
                // isCellEditable rule as mouse edits. So only admins in ALTA or EDICION can flip
                // the flag.
                modeloUsuarios.setValueAt(
                        !isCoordinador(tblUsuarios.getSelectedRow()),
                        tblUsuarios.getSelectedRow(),
                        COORDINADOR);
                e.consume();
            } else {
                super.keyPressed(e);
                e.consume();
            }
        }
    }

    private class TableSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Adjusting events are ignored. The delete button for the table whose selection model
            // fired is enabled only in an editing state with a row selected.
            if (!e.getValueIsAdjusting()) {
                final boolean estados = getEstado() == EDICION || getEstado() == ALTA;

                if (e.getSource().equals(tblUsuarios.getSelectionModel())) {
                    btnBorrarUsuario.setEnabled(estados && tblUsuarios.getSelectedRow() != -1);

                    tblUsuarios.scrollToSelection();
                } else if (e.getSource().equals(tblAsignaturas.getSelectionModel())) {
                    btnBorrarAsignatura.setEnabled(estados && tblAsignaturas.getSelectedRow() != -1);

                    tblAsignaturas.scrollToSelection();
                }
            }
        }
    }

    /**
     * Only the coordinator column is editable, and only in ALTA or EDICION for an admin user. As
     * an inner class it reads the form's current state on every call.
     */
    private class UsuariosTableModel extends AplTableModel {

        private static final long serialVersionUID = -8492382765453544229L;

        public UsuariosTableModel(final ColumnConfig... config) {
            super(config);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            if (getEstado() != ALTA && getEstado() != EDICION
                    || column != COORDINADOR
                    || !UserData.getInstance().getUsuario().isAdmin()) {
                return false;
            }

            return true;
        }
    }
}
