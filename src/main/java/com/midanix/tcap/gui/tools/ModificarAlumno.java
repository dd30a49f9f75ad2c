/*
 * Shows one student's enrollment record in a Spring prototype dialog built on the Alumnos form,
 * found by subject, course and DNI. The constructor stores the keys and sets layout, title and
 * size. After injection, init starts the lookup and shows the window. In buscarCodigo, a
 * background worker loads the record and its student number, then either warns and calls salir or
 * sets the state, fills the form and adjusts the controls. ajustarControles hides all list-level
 * buttons, and editarCorreo decides whether the personal-data fields can be enabled.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.type.Permiso;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.gui.main.Alumnos;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup its own dialog, so the final key fields below always describe
 * a single student.
 */
@Component
@Scope("prototype")
public class ModificarAlumno extends Alumnos {

    private static final long serialVersionUID = -8538061021360525757L;

    /**
     * Subject, course and DNI together select the enrollment record; idAsignatura and dni reach
     * buscarCodigo as arguments, while idCurso is read from this field inside the worker.
     */
    private final Long idAsignatura;
    private final Long idCurso;
    private final String dni;
    /**
     * True opens the record directly in EDICION with texNombre, texApellidos, texMovil, texNiu and
     * texObservaciones disabled; false opens it in CONSULTA, and those fields are enabled only if
     * the form later enters EDICION.
     */
    private final boolean editarCorreo;

    /**
     * Creates new form Alumnos; with editarCorreo only the email can be edited
     */
    @SuppressWarnings("this-escape")
    public ModificarAlumno(final Window padre, final Long idAsignatura, final Long idCurso, final String dni,
            final boolean editarCorreo) {
        super(padre);
        this.idAsignatura = idAsignatura;
        this.idCurso = idCurso;
        this.dni = dni;
        this.editarCorreo = editarCorreo;
        // Only layout, title and size are set here; loading waits for init, which Spring calls
        // once injection is complete.
        iniciarComponentes();
    }

    /**
     * Defaults editarCorreo to true.
     */
    public ModificarAlumno(final Window padre, final Long idAsignatura, final Long idCurso, final String dni) {
        this(padre, idAsignatura, idCurso, dni, true);
    }

    /**
     * Exposes the inherited alumno field, whose value the Alumnos superclass maintains.
     */
    public Alumno getAlumno() {
        return alumno;
    }

    /**
     * Viewing closes the dialog at once; editing first asks whether to save.
     */
    @Override
    public void salir() {
        switch (getEstado()) {
            case CONSULTA:
                dispose();
                break;

            case EDICION:
                final int opcion = AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("msg.guardar"),
                        Misc.getBundle("msg.salir"),
                        JOptionPane.QUESTION_MESSAGE,
                        AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION);

                // YES saves through the form's own save button instead of closing.
                if (opcion == JOptionPane.YES_OPTION) {
                    btnGuardar.doClick();
                    break;
                }
                // NO discards the edits by returning to CONSULTA and redisplaying the stored data.
                if (opcion == JOptionPane.NO_OPTION) {
                    setEstado(CONSULTA);
                    mostrarDatos();
                    ajustarControles();
                    break;
                }

                // Any other answer, such as closing the question dialog, keeps editing and
                // restores focus.
                setFoco();
                break;

            default:
        }
    }

    @Override
    public void setFoco() {
        // While only the email is editable, tab 0 focuses the email field and tab 1 the general
        // panel; other tabs get no focus call, and every other case defers to Alumnos.
        if (getEstado() == EDICION && editarCorreo) {
            if (tabbedPane.getSelectedIndex() == 0) {
                texCorreo.requestFocus();
            } else if (tabbedPane.getSelectedIndex() == 1) {
                pnlGeneral.requestFocus();
            }
        } else {
            super.setFoco();
        }
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();

        // Hides navigation, create, delete, search, listing, import, export and bulk buttons,
        // because the dialog handles a single record.
        lblEstado.setText(""); // $NON-NLS-1$
        btnPrimero.setVisible(false);
        btnAnterior.setVisible(false);
        btnSiguiente.setVisible(false);
        btnUltimo.setVisible(false);
        btnNuevo.setVisible(false);
        btnBorrar.setVisible(false);
        btnBuscar.setVisible(false);
        btnListado.setVisible(false);
        btnImportar.setVisible(false);
        btnExportar.setVisible(false);
        btnMoverAlumnos.setVisible(false);
        btnEnviarCorreos.setVisible(false);
        btnBorrarAlumnos.setVisible(false);
        // Example: editarCorreo true in EDICION gives false, so the five fields stay disabled;
        // editarCorreo false in CONSULTA also gives false.
        final boolean habilitar = getEstado() == EDICION && !editarCorreo;
        texNombre.setEnabled(habilitar);
        texApellidos.setEnabled(habilitar);
        texMovil.setEnabled(habilitar);
        texNiu.setEnabled(habilitar);
        texObservaciones.setEnabled(habilitar);
    }

    /**
     * Supplies the handler below so the image shortcut works in this dialog.
     */
    @Override
    protected FormKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    /**
     * Returns full control as a constant; nothing here depends on the current user.
     */
    protected Permiso getPermiso() {
        return Permiso.CONTROL_TOTAL;
    }

    /**
     * cargandoDatos receives the loading text before the worker is queued; the query runs in
     * construct and its result is applied in finished.
     */
    private void buscarCodigo(final Long idAsignatura, final String dni) {
        cargandoDatos(Misc.getBundle("cargandoAlumno")); // $NON-NLS-1$
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
                CLASE + ".buscarCodigo") { // $NON-NLS-1$

            @Override
            public Boolean construct() {
                // A missing enrollment becomes null rather than an empty Optional, and the student
                // number is looked up only when a record exists; construct returns true in both
                // cases.
                alumnoCurso = alumnoCursoRepository.findByIdAsignaturaIdCursoAndDni(idAsignatura, idCurso, dni)
                        .orElse(null);
                if (alumnoCurso != null) {
                    numeroAlumno = alumnoCursoRepository.findNumeroAlumno(alumnoCurso);
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // With no result or no record, a warning naming the DNI is shown and salir is then
                // called.
                if (data == null || alumnoCurso == null) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ModificarAlumno.msg.alumno", dni), // $NON-NLS-1$
                            Misc.getBundle("msg.aviso"),
                            JOptionPane.WARNING_MESSAGE);
                    salir();
                } else {
                    // The state follows editarCorreo, the selectors are set from the record, and
                    // only then are the data shown and the controls adjusted, so the buttons
                    // reflect the new state.
                    setEstado(editarCorreo ? EDICION : CONSULTA);
                    seleccionarCentroAsignaturaCurso(alumnoCurso);
                    mostrarDatos();
                    ajustarControles();
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * The casts assume btnEditar's parent is a JPanel using MigLayout; otherwise they throw
     * ClassCastException.
     */
    private void iniciarComponentes() {
        ((MigLayout) ((JPanel) btnEditar.getParent()).getLayout()).setColumnConstraints(
                "[grow,fill]0[fill][fill][fill][fill]0[30,fill]0[fill][fill][fill]0[fill][fill][fill]0[30,fill]0[fill]0[fill]0[fill]0[fill]0[fill]" + //$NON-NLS-1$
                        "0[fill][fill]0[fill]0[fill][fill]0[fill]0[fill][fill][fill]0[grow,fill]"); //$NON-NLS-1$

        // Título de la ventana
        setTitle(Misc.getBundle("ModificarAlumno.title")); // $NON-NLS-1$

        // Tamaño de la ventana
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    /**
     * Adds the image shortcut to the form's standard key handling.
     */
    private class KeyHandler extends FormKeyHandler {
        /**
         * Interfaz para procesar el teclado especializado a Alumnos
         */
        private KeyHandler() {
            super(ModificarAlumno.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // -1 stops at once; action 29 clicks the image button and consumes the key; every
            // other action is also passed to imageKeyHandler.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case -1:
                    return;

                case 29: // imagen
                    btnImagen.doClick();
                    e.consume();
                    return;

                default:
                    imageKeyHandler.keyPressed(e);
            }
        }
    }

    @PostConstruct
    private void init() {
        buscarCodigo(idAsignatura, dni);
        setVisible(true);
    }
}
