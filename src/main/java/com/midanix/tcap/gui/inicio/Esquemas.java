/*
 * Shows a dialog for managing the MariaDB schemas: it lists the existing ones, creates a new one
 * (optionally copying users and groups from another schema), drops the selected ones, or runs a
 * single update step when UserData reports a pending database update. The constructor loads the
 * schema list. Each button runs its database work in the construct step of an
 * AbstractAplSwingWorker. The finished step refreshes the checkbox list from the shared
 * TCap.getInstance().esquemas list and calls ajustarControles, which enables either the update
 * control or the create controls depending on the update flag. Creation switches MariaDbTools'
 * static schema to the new name and restores the original one when the worker finishes.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

/**
 * Esquemas
 */
public class Esquemas extends AbstractAplDialog {
    private static final long serialVersionUID = 8671265648816273893L;

    // Componentes del dialogo
    private AplCheckboxList<String> lisEsquemas;
    /**
     * Holds the connection URL, always read-only; the delete action splits this text on "/" to
     * find the schema currently in use.
     */
    private AplTextField texBaseDatos;
    /**
     * Name typed for the new schema; it is read through getEsquema, which lowercases it.
     */
    private AplTextField texEsquema;

    private JButton btnActualizar;
    private JButton btnCrearEsquema;
    private JButton btnBorrarEsquema;

    // Clases
    private final MariaDbTools mariaDbTools;
    /**
     * Schema active when the dialog was built; creation switches MariaDbTools to the new schema
     * and sets this value back in its finished step.
     */
    private final String esquema;
    /**
     * E-mail of the connected user: it is handed to DerbyToMariaExporter, removed from the users
     * to copy, and its part before "@" is passed to copyUsersAndGroups.
     */
    private final String correo;
    /**
     * These three fields are filled by copiarUsuariosGrupos and read by the create worker; all
     * stay null when the user declines copying.
     */
    private List<String> usuarios;
    private List<String> grupos;
    private String esquemaCopiar;

    /**
     * Crea la ventana
     *
     * @param padre  Ventana padre
     * @param correo Correo del usuario que se ha conectado
     */
    public Esquemas(final Window padre, final String correo) {
        super(padre, "jfd/Esquemas.jfd", "Esquemas");
        // The current schema is captured before any action can change it, and iniciarComponentes
        // must run before cargarDatos because it creates the fields that cargarDatos fills.
        mariaDbTools = new MariaDbTools();
        esquema = MariaDbTools.getSchema();
        this.correo = correo;
        iniciarComponentes();
        cargarDatos();
    }

    /**
     * Realiza las acciones de los componentes
     *
     * @param e Objeto de la accion producida.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base dialog handles its own buttons first; only this dialog's three buttons are
        // dispatched below.
        super.actionPerformed(e);
        if (e.getSource() == btnActualizar) {
            btnActualizarActionPerformed();
        } else if (e.getSource() == btnCrearEsquema) {
            btnCrearEsquemaActionPerformed();
        } else if (e.getSource() == btnBorrarEsquema) {
            btnBorrarEsquemaActionPerformed();
        }
    }

    /**
     * Sale de la ventana
     */
    @Override
    public void salir() {
        // Leaving this dialog returns to the authentication view instead of only closing the
        // window.
        TCap.getInstance().mostrarAutenticacion();
    }

    /**
     * Asigna el foco al componente que debe tenerlo
     */
    @Override
    public void setFoco() {
        // In update mode the schema field is disabled by ajustarControles, so focus goes to the
        // general panel instead.
        if (UserData.getInstance().isActualizarDb()) {
            pnlGeneral.requestFocus();
        } else {
            texEsquema.requestFocus();
        }
    }

    /**
     * Habilita o desabilita los controles de la ventana
     */
    @Override
    protected void ajustarControles() {
        // Common end point of every worker's finished step: it restores the default cursor,
        // reactivates the controls and then applies the mode rules below.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();

        texBaseDatos.setEnabled(false);
        // The update control and the create controls are mutually exclusive: a true isActualizarDb
        // enables only Actualizar, and a false one enables only the schema field, the list and
        // Crear.
        btnActualizar.setEnabled(UserData.getInstance().isActualizarDb());

        texEsquema.setEnabled(!UserData.getInstance().isActualizarDb());
        lisEsquemas.setEnabled(!UserData.getInstance().isActualizarDb());
        btnCrearEsquema.setEnabled(!UserData.getInstance().isActualizarDb());

        // This is set after controles.activar, so the number of ticked checkboxes is what decides
        // whether Borrar is enabled.
        btnBorrarEsquema.setEnabled(lisEsquemas.getSelectedCheckboxsCount() != 0);

        setFoco();
    }

    /**
     * Muestra ayuda de la ventana
     */
    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(pnlGeneral,
                Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"),
                1);
    }

    /**
     * Asigna la clase para manejo de las teclas
     *
     * @return Objeto utilizado para asignar las teclas
     */
    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    /**
     * Asigna las validaciones para los componentes
     *
     * @param componente Componente para validar
     *
     * @return Conjunto de errores del componente
     */
    @Override
    protected Set<ConstraintViolation<?>> validar(final Component componente) {
        return null;
    }

    /**
     * Carga los datos de los componentes de la ventana
     */
    private void cargarDatos() {
        // The delete action takes this text's second "/"-separated part as the schema to protect.
        texBaseDatos.setText(TCapMisc.getUrlConnection());
        cargandoDatos(Misc.getBundle("Esquemas.cargandoEsquemas"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".cargarEsquemas") {
            @Override
            protected Boolean construct() throws Exception {
                // The list is stored in the shared TCap field, which is also what comprobar checks
                // for duplicates.
                TCap.getInstance().esquemas = mariaDbTools.getSchemas();
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // Runs after construct: it installs the loaded names as the checkbox model and
                // re-enables the controls.
                lisEsquemas.setCheckboxModel(TCap.getInstance().esquemas);
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Comprueba que el nombre del esquema a crear sea correcto
     *
     * @return true si es correcta y false si hay algun error
     */
    private boolean comprobar() {
        // Three checks run in order: empty, wrong prefix, already existing. Each shows a message,
        // returns focus to the field and reports false, so creation stops at the first failure.
        if (texEsquema.isEmpty()) {
            AplOptionPane.showDialog(pnlGeneral,
                    Misc.getBundle("msg.requerido", texEsquema.getToolTipText()),
                    Misc.getBundle("msg.aviso"),
                    2);
            texEsquema.requestFocus();
            return false;
        }

        // The prefix check uses the lowercased name from getEsquema, not the raw text.
        if (!getEsquema().startsWith(ConectarBD.ESQUEMA)) {
            AplOptionPane.showDialog(pnlGeneral,
                    Misc.getBundle("Esquemas.msg.esquema", ConectarBD.ESQUEMA),
                    Misc.getBundle("msg.aviso"),
                    2);
            texEsquema.requestFocus();
            return false;
        }

        // Duplicates are checked against the cached list from the last load, create or delete; the
        // server is not queried again here.
        if (TCap.getInstance().esquemas.contains(getEsquema())) {
            AplOptionPane.showDialog(pnlGeneral,
                    Misc.getBundle("Esquemas.msg.existe", getEsquema()),
                    Misc.getBundle("msg.informacion"),
                    1);
            texEsquema.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Devuelve el nombre del esquema introducido
     *
     * @return Nombre del esquema introducido
     */
    private String getEsquema() {
        // Every check and the creation itself use this lowercased form, while the success message
        // shows the raw field text.
        return texEsquema.getText().toLowerCase(Misc.getLocale());
    }

    /**
     * Inicia los componentes de la ventana
     */
    private void iniciarComponentes() {
        // Panel Actualizar
        getPanel("pnlActualizar");

        getLabel("lblBaseDatos", "lblBaseDatos.text");

        texBaseDatos = getTextField("texBaseDatos", "texBaseDatos.toolTipText", false);

        // The numbers given to AbstractKeyHandler.getText here (20, 18, 9) are the same action
        // codes that KeyHandler maps to these buttons, so the two places must change together.
        btnActualizar = getButton("btnActualizar", null, "guardar18", AbstractKeyHandler.getText(20));

        // Panel Crear o Borrar
        getPanel("pnlCrearBorrar");

        getLabel("lblEsquema", "lblEsquema.text");

        texEsquema = getTextField("texEsquema", "texEsquema.toolTipText", false);
        texEsquema.setDocument(new TextDocument(25, null, texEsquema));

        btnCrearEsquema = getButton("btnCrearEsquema", null, "crear18", AbstractKeyHandler.getText(18));

        lisEsquemas = getCheckboxList("lisEsquemas", 2, null);
        // Keeps the Borrar button's enabled state in step with the ticked checkboxes.
        lisEsquemas.addListSelectionListener(new EsquemasSelectionHandler());

        btnBorrarEsquema = getButton("btnBorrarEsquema", null, "borrar18", AbstractKeyHandler.getText(9));

        // Componentes genericos
        MiscComponent.setToolTip(btnSalir, Misc.getBundle("btnSalir.toolTipText.volver", Misc.getBundle("Autenticacion.title"), AbstractKeyHandler.getText(1)));

        // Tamaño y titulo de la ventana
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    /**
     * Acción sobre el botón de Borrar Esquema
     */
    private void btnBorrarEsquemaActionPerformed() {
        // Takes the element at index 1 after splitting on "/", so for the text "host/tcap_x" it
        // gets "tcap_x"; text with no "/" makes this index access throw.
        final String aux = texBaseDatos.getText().split("/")[1];
        // The whole selection is checked before any drop starts, so one protected schema cancels
        // the deletion of every selected schema.
        for (String esquema : lisEsquemas.getSelectedCheckboxsList()) {
            // No se permite borrar el esquema al que se esta conectado
            if (esquema.equals(aux)) {
                AplOptionPane.showDialog(pnlGeneral,
                        Misc.getBundle("Esquemas.msg.borrarActual", aux),
                        Misc.getBundle("msg.aviso"),
                        2);
                texEsquema.requestFocus();
                return;
            }
        }

        cargandoDatos(Misc.getBundle("Esquemas.borrandoEsquema"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarEsquema") {
            @Override
            public Boolean construct() throws Exception {
                synchronized (this) {
                    // The selection is read again inside the worker and each schema is dropped in
                    // list order; the list is then reloaded from the server so the model shows
                    // what remains.
                    for (String esquema : lisEsquemas.getSelectedCheckboxsList()) {
                        mariaDbTools.dropSchema(esquema);
                    }
                }
                TCap.getInstance().esquemas = mariaDbTools.getSchemas();
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // The message and the list refresh happen only when construct returned TRUE;
                // ajustarControles runs in every case.
                if (data != null && data) {
                    AplOptionPane.showDialog(pnlGeneral,
                            Misc.getBundle("Esquemas.msg.borrarEsquema"),
                            Misc.getBundle("msg.informacion"),
                            1);
                    lisEsquemas.setCheckboxModel(TCap.getInstance().esquemas);
                }
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Acción sobre el botón de Actualizar Esquema
     */
    private void btnActualizarActionPerformed() {
        pnlGeneral.requestFocus();
        // The construct step only builds a RunFlyway with the argument true and then reports
        // success.
        cargandoDatos(Misc.getBundle("Esquemas.actualizandoEsquema"));
        final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnActualizar") {
            @Override
            public Boolean construct() throws Exception {
                synchronized (this) {
                    new RunFlyway(true);
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // Controls are re-enabled before the message. On success the update flag is
                // cleared and the authentication view is shown, so the next ajustarControles call
                // would treat the dialog as out of update mode.
                ajustarControles();
                if (data != null && data) {
                    AplOptionPane.showDialog(pnlGeneral,
                            Misc.getBundle("Esquemas.msg.actualizar"),
                            Misc.getBundle("msg.informacion"),
                            1);
                    UserData.getInstance().setActualizarDb(false);
                    TCap.getInstance().mostrarAutenticacion();
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Acción sobre el botón de Crear esquema
     */
    private void btnCrearEsquemaActionPerformed() {
        pnlGeneral.requestFocus();
        // Short-circuit order: the copy question is asked only when the name passes comprobar, and
        // a false result from either call stops creation.
        if (comprobar() && copiarUsuariosGrupos()) {
            cargandoDatos(Misc.getBundle("Esquemas.creandoEsquema"));
            // These static exporter fields and the global schema are set before the worker is
            // queued. The schema now points at the new name and is set back to the original one in
            // finished.
            DerbyToMariaExporter.derbyDb = null;
            DerbyToMariaExporter.derbyUsername = correo;
            MariaDbTools.setSchema(getEsquema());
            final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCrearEsquema") {
                @Override
                public Boolean construct() throws Exception {
                    synchronized (this) {
                        new RunFlyway();
                    }

                    if ((usuarios != null && !usuarios.isEmpty()) || (grupos != null && !grupos.isEmpty())) {
                        usuarios.remove(correo);
                        grupos.remove("GI");
                        // The loading message is updated from inside construct, between the
                        // RunFlyway step and the copy.
                        cargandoDatos(Misc.getBundle("Esquemas.copiandoUsuariosGrupos"));
                        mariaDbTools.copyUsersAndGroups(esquemaCopiar, usuarios, grupos, correo.split("@")[0]);
                    }

                    TCap.getInstance().esquemas = mariaDbTools.getSchemas();
                    return true;
                }

                @Override
                protected void finished(final Boolean data) {
                    // Restores the schema captured in the constructor before anything else,
                    // whether or not construct reported success.
                    MariaDbTools.setSchema(esquema);
                    if (data != null && data) {
                        AplOptionPane.showDialog(pnlGeneral,
                                Misc.getBundle("Esquemas.msg.crearEsquema", texEsquema.getText()),
                                Misc.getBundle("msg.informacion"),
                                1);
                        lisEsquemas.setCheckboxModel(TCap.getInstance().esquemas);
                        // The field is cleared only after the message has used its text.
                        texEsquema.setText(null);
                    }
                    ajustarControles();
                }
            };
            worker.queue(getContentPane());
        }
    }

    /**
     * Copia usuarios y grupos
     *
     * @return true si no hay error en caso contrario false
     */
    private boolean copiarUsuariosGrupos() {
        // All three fields are reset on each call, so a previous selection never reaches a later
        // creation.
        esquemaCopiar = null;
        usuarios = null;
        grupos = null;

        final int opcion = AplOptionPane.showDialog(pnlGeneral,
                Misc.getBundle("Esquemas.msg.copiar"),
                Misc.getBundle("Esquemas.title"),
                3,
                AplOptionPane.Opcion.YES_NO_CANCEL,
                2);
        // A result of 2 aborts creation and 0 opens the user/group selection. Any other value
        // continues with nothing to copy, leaving the fields null.
        if (opcion == 2) {
            texEsquema.requestFocus();
            return false;
        } else if (opcion == 0) {
            final SeleccionarUsuariosGrupos seleccionar = new SeleccionarUsuariosGrupos(pnlGeneral);
            // Leaving the selection dialog without accepting aborts the whole creation, not just
            // the copy.
            if (!seleccionar.isAceptar()) {
                texEsquema.requestFocus();
                return false;
            }
            esquemaCopiar = seleccionar.getEsquema();
            usuarios = seleccionar.getUsuarios();
            grupos = seleccionar.getGrupos();
        }

        return true;
    }

    /**
     * Clase para manejo de las teclas.
     */
    private class KeyHandler extends DialogKeyHandler {

        /**
         * Cronstruye el objeto del manejador de las teclas.
         */
        private KeyHandler() {
            super(Esquemas.this);
        }

        /**
         * Acción al pulsar una tecla.
         *
         * @param e KeyEvent con el evento.
         */
        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // getAction turns the modifiers and key code into an action code. -1 and unmapped
            // codes return without consuming the event. Mapped codes click the matching button,
            // which goes through actionPerformed, and the event is then consumed.
            final int action = getAction(e.getModifiersEx(), e.getKeyCode());
            switch (action) {
                case -1:
                    return;
                case 9:
                    btnBorrarEsquema.doClick();
                    break;
                case 20:
                    btnActualizar.doClick();
                    break;
                case 18:
                    btnCrearEsquema.doClick();
                    break;
                default:
                    return;
            }
            e.consume();

        }
    }

    /**
     * Gestiona las acciones de seleccion sobre la lista de esquemas
     */
    private class EsquemasSelectionHandler implements ListSelectionListener {
        /**
         * Gestiona las acciones de seleccion
         *
         * @param e Objeto de la seleccion
         */
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Acts only once the selection settles, so a drag across many rows updates the button
            // once.
            if (!e.getValueIsAdjusting()) {
                btnBorrarEsquema.setEnabled(lisEsquemas.getSelectedCheckboxsCount() != 0);
            }
        }
    }
}
