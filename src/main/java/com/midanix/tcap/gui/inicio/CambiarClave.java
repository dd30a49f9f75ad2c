package com.midanix.tcap.gui.inicio;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.validation.ConstraintViolation;

/**
 * Diálogo para el cambio de la clave del usuario en el gestor de base de datos
 */
public class CambiarClave extends AbstractAplDialog {

    /** serialVersionUID */
    private static final long serialVersionUID = 3236053260168781138L;

    /** Componentes del formulario */
    private JPasswordField texClaveActual;
    private JPasswordField texClaveNueva;
    private JPasswordField texClaveRepetir;
    private JButton btnCambiarClave;
    private JToggleButton btnMostrarClaveActual;
    private JToggleButton btnMostrarClaveNueva;
    private JToggleButton btnMostrarClaveRepetir;

    /** Constantes */
    private final String equipo;
    private final String puerto;
    private final String correo;

    /***************************************************************************
     * Constructor de la clase
     * 
     * @param padre
     *            : ventana padre
     * @param equipo
     *            : equipo de conexión
     * @param puerto
     *            : puerto de conexión
     * @param correo
     *            : usuario para la conexión
     */
    public CambiarClave(final Window padre, final String equipo, final String puerto, final String correo) {
        super(padre, "jfd/CambiarClave.jfd", "CambiarClave");

        this.equipo = equipo;
        this.puerto = puerto;
        this.correo = correo;

        // Se crean e incializan componentes
        iniciarComponentes();

        // Se establece el orden del foco de los componentes
        setFocusTraversalPolicy(new Component[] { texClaveActual, texClaveNueva, texClaveRepetir });

        // Establecer el paso del foco con Enter
        MiscComponent.setFocusEnter(pnlGeneral, true);
    } // end of CambiarClave()

    /***************************************************************************
     * Manejador de eventos
     * 
     * @param e
     *            : Evento a tratar
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == btnMostrarClaveActual || e.getSource() == btnMostrarClaveNueva
                || e.getSource() == btnMostrarClaveRepetir) {
            // The same handler serves all three show/hide buttons; each button carries its own
            // password field as a client property set in iniciarComponentes, so the button alone
            // is enough to find the field to toggle.
            mostrarClave((JToggleButton) e.getSource(), true);
        } else if (e.getSource() == btnCambiarClave) {
            btnCambiarClaveActionPerformed();
        }
    } // end of actionPerformed()

    /***************************************************************************
     * Salir
     */
    @Override
    public void salir() {
        // Leaving this dialog always returns to the authentication screen, both after a successful
        // change and when the user cancels.
        TCap.getInstance().mostrarAutenticacion();
    } // end of salir()

    /***************************************************************************
     * Método para colocar el foco en un componente
     */
    @Override
    public void setFoco() {
        texClaveActual.requestFocus();
    } // end of setFoco()

    /***************************************************************************
     * Ajustar el estado de los controles de la pantalla
     */
    @Override
    protected void ajustarControles() {
        // After the base adjustment the focus goes back to the current password field, so a failed
        // attempt leaves the user ready to retype it.
        super.ajustarControles();
        setFoco();
    } // end of ajustarControles()

    /***************************************************************************
     * Ayuda
     */
    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    } // end of ayuda()

    /***************************************************************************
     * Crea el manejador de eventos de teclado
     * 
     * @return El manejador de eventos de teclado
     */
    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    } // end of createKeyHandler()

    /***************************************************************************
     * Realiza validaciones de negocio
     * 
     * @param comp
     *            componente a validar
     * @return null si no hay restricciones
     */
    @Override
    protected Set<ConstraintViolation<?>> validar(final Component comp) {
        // No business rules are added here; all checks on the passwords live in comprobarClave.
        return null;
    } // end of validar()

    /***************************************************************************
     * Manejador del evento 'cambiar clave'
     */
    private void btnCambiarClaveActionPerformed() {
        // Se quita el foco a los campos de texto
        pnlGeneral.requestFocus();

        // Se comprueban las claves
        if (comprobarClave()) {
            // Se muestra un aviso de cambio de clave
            cargandoDatos(Misc.getBundle("cambiandoClave"));

            // Se ocultan todas las claves
            ocultarClaves();

            // Se inicializa el SwingWorker
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCambiarClave") {
                @Override
                public Boolean construct() throws Exception {
                    // The connection settings on MariaDbTools are static, so host, port, user and
                    // password are set and used together inside one block; another worker writing
                    // them in between would make the new password go to the wrong account or
                    // server.
                    synchronized (this) {

                        // Se establecen los datos de conexión
                        MariaDbTools.setHost(equipo);
                        MariaDbTools.setPort(puerto);
                        MariaDbTools.username = correo.split("@")[0];
                        // The current password is what opens the connection, so a wrong current
                        // password surfaces as an authorization exception handled in
                        // exceptionManagement rather than as a false result.
                        MariaDbTools.password = getClave(texClaveActual);

                        // Se establece la nueva clave en el gestor de base de datos
                        MariaDbTools mariaDbTools = new MariaDbTools();
                        mariaDbTools.setPassword(getClave(texClaveNueva));
                    }

                    // Reaching this line means setPassword threw nothing; any failure leaves
                    // construct through an exception, so a false result is never returned from
                    // here.
                    return true;
                } // end of construct()

                // Runs instead of a successful finish when construct throws; the dialog stays open
                // so the user can correct the passwords and try again.
                @Override
                protected void exceptionManagement(final Exception e) {
                    // Mensaje de la excepción
                    String aux = e.getLocalizedMessage();

                    // Se muestra un mensaje amigable en caso de que la clave sea incorrecta
                    if (e instanceof SQLInvalidAuthorizationSpecException) {
                        // Only an authorization failure is turned into the friendly wrong-password
                        // message; any other error shows its own localized text unchanged.
                        aux = Misc.getBundle("msg.claveIncorrecta");
                    }

                    // Se informa del problema
                    AplOptionPane.showDialog(pnlGeneral, aux, Misc.getComponentBundle("msg.aviso"),
                            JOptionPane.WARNING_MESSAGE);
                } // end of exceptionManagement()

                // A null or false result re-enables the controls and keeps the dialog open; only a
                // true result confirms the change and goes back to authentication.
                @Override
                protected void finished(final Boolean data) {
                    // Se comprueba si ha habido algún error
                    if (data != null && data) {
                        // Clave cambiada
                        AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("msg.cambiarClave"),
                                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);

                        // Volver a la pantalla de autenticación
                        salir();
                    } else {
                        // Ajustar componentes
                        ajustarControles();
                    }
                } // end of finished()
            };
            // The task is queued against the content pane, which the worker base class presumably
            // uses to show its busy state while it runs.
            worker.queue(getContentPane());
        }
    } // end of btnCambiarClaveActionPerformed()

    /***************************************************************************
     * Comprueba los componentes de las claves
     * 
     * @return true si las claves son aceptables
     */
    private boolean comprobarClave() {
        // Comprobar que el campo de clave actual no esté vacío
        if (texClaveActual.getPassword().length == 0) {
            // Mostrar mensaje
            AplOptionPane.showDialog(pnlGeneral,
                    Misc.getBundle("msg.requerido", new String[] { texClaveActual.getToolTipText() }),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);

            // Seleccionar la clave y poner el foco
            texClaveActual.requestFocus();

            // Each check returns at its first failure, so the user sees one warning at a time, in
            // the order current, new, repeat, match, difference, strength.
            return false;
        }

        // Comprobar que los campos de clave nueva y repetir no estén vacíos
        if (texClaveNueva.getPassword().length == 0 || texClaveRepetir.getPassword().length == 0) {
            // Mostrar mensaje
            AplOptionPane.showDialog(
                    pnlGeneral,
                    Misc.getBundle("msg.requerido",
                            new String[] { texClaveNueva.getPassword().length == 0 ? texClaveNueva.getToolTipText()
                                    : texClaveRepetir.getToolTipText() }), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);

            // Seleccionar la clave correspondiente y poner el foco
            if (texClaveNueva.getPassword().length == 0) {
                texClaveNueva.requestFocus();
            } else {
                texClaveRepetir.requestFocus();
            }

            return false;
        }

        // Comprobar que clave nueva y repetir sean iguales
        if (!getClave(texClaveNueva).equals(getClave(texClaveRepetir))) {
            // Mostrar un mensaje
            AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("msg.clave"), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);

            // Seleccionar la clave y poner el foco
            texClaveNueva.requestFocus();

            return false;
        }

        // Comprobar que clave nueva no coincida con la actual
        if (getClave(texClaveActual).equals(getClave(texClaveNueva))) {
            // Mostrar un mensaje
            AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("msg.claveCoincide"), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);

            // Seleccionar la clave y poner el foco
            texClaveNueva.requestFocus();

            return false;
        }

        // Comprobar requerimientos de la nueva clave
        if (!TCapMisc.isClaveValida(getClave(texClaveNueva))) {
            // Mostrar un mensaje
            AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("msg.claveRequisitos"), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);

            // Seleccionar la clave y poner el foco
            texClaveNueva.requestFocus();

            return false;
        }

        return true;
    } // end of comprobarClave()

    /***************************************************************************
     * Obtiene la clave de un componente
     * 
     * @param comp
     *            componente del que se obtiene la clave
     * @return La clave del componente
     */
    private String getClave(final JPasswordField comp) {
        // The password is turned into a String here, so every comparison above works on whole text
        // rather than on char arrays, which compare by identity.
        return String.valueOf(comp.getPassword());
    } // end of getClave()

    /***************************************************************************
     * Creación e incialización de componentes
     */
    private void iniciarComponentes() {
        // Etiqueta y texto para la clave actual
        getLabel("lblClaveActual", "lblClaveActual.text");
        texClaveActual = getPasswordField("texClaveActual", "texClaveActual.toolTipText");

        // Botón para mostrar la clave actual
        btnMostrarClaveActual = getToggleButton("btnMostrarClaveActual", "btnMostrarClave.toolTipText", "ocultar18",
                new String[] { AbstractKeyHandler.getText(AbstractKeyHandler.MOSTRAR_CLAVE) });
        btnMostrarClaveActual.setSelected(false);
        // The empty-string key links this button to its password field; mostrarClave reads the
        // field back with the same key, so both must stay identical.
        btnMostrarClaveActual.putClientProperty("", texClaveActual);

        // Etiqueta y texto para la clave nueva
        getLabel("lblClaveNueva", "lblClaveNueva.text");
        texClaveNueva = getPasswordField("texClaveNueva", "texClaveNueva.toolTipText");

        // Botón para mostrar la clave nueva
        btnMostrarClaveNueva = getToggleButton("btnMostrarClaveNueva", "btnMostrarClave.toolTipText", "ocultar18",
                new String[] { AbstractKeyHandler.getText(AbstractKeyHandler.MOSTRAR_CLAVE) });
        btnMostrarClaveNueva.setSelected(false);
        btnMostrarClaveNueva.putClientProperty("", texClaveNueva);

        // Etiqueta y texto para repetir la clave nueva
        getLabel("lblClaveRepetir", "lblClaveRepetir.text");
        texClaveRepetir = getPasswordField("texClaveRepetir", "texClaveRepetir.toolTipText");

        // Botón para mostrar la clave repetir
        btnMostrarClaveRepetir = getToggleButton("btnMostrarClaveRepetir", "btnMostrarClave.toolTipText", "ocultar18",
                new String[] { AbstractKeyHandler.getText(AbstractKeyHandler.MOSTRAR_CLAVE) });
        btnMostrarClaveRepetir.setSelected(false);
        btnMostrarClaveRepetir.putClientProperty("", texClaveRepetir);

        // Botón para cambiar la clave
        btnCambiarClave = getButton("btnCambiarClave", "btnCambiarClave.toolTipText", "guardar22",
                new String[] { AbstractKeyHandler.getText(18) });

        // Tool tip del botón salir
        MiscComponent.setToolTip(
                btnSalir,
                Misc.getBundle("btnSalir.toolTipText.volver", new String[] { Misc.getBundle("Autenticacion.title"),
                        AbstractKeyHandler.getText(1) }));

        // Título del diálogo
        setTitle(getTitulo());

        // Ajustar tamaño
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    } // end of iniciarComponentes()

    /***************************************************************************
     * Muestra o oculta la clave
     * 
     * @param btn
     *            : botón a manejar
     * @param focus
     *            : colocar el foco en el campo de la clave
     */
    private void mostrarClave(final JToggleButton btn, final boolean focus) {
        // Icono y descripción del botón
        MiscComponent.setButtonIcon(btn, (btn.isSelected() ? "ver18" : "ocultar18"));
        MiscComponent.setToolTip(btn, Misc.getBundle("btnMostrarClave.toolTipText" + (btn.isSelected() ? ".ocultar" : ""),
                new String[] { AbstractKeyHandler.getText(AbstractKeyHandler.MOSTRAR_CLAVE) }));

        // Caracteres mostrados en el componente
        JPasswordField tex = (JPasswordField) btn.getClientProperty("");
        // Echo char 0 shows the text in clear; otherwise the look-and-feel default echo char is
        // restored, rather than a fixed character, so it matches the current theme.
        tex.setEchoChar(btn.isSelected() ? (char) 0 : ((Character) UIManager.get("PasswordField.echoChar")).charValue());

        // Mover el foco
        if (focus) {
            tex.requestFocus();
        }
    } // end of mostrarClave()

    /***************************************************************************
     * Ocultar las claves
     */
    private void ocultarClaves() {
        // Each button is unselected first and then mostrarClave is called, because mostrarClave
        // reads the selected state to decide which icon and echo char to apply. Focus is not
        // moved, as this runs while the change is being sent.
        if (btnMostrarClaveActual.isSelected()) {
            btnMostrarClaveActual.setSelected(false);
            mostrarClave(btnMostrarClaveActual, false);
        }
        if (btnMostrarClaveNueva.isSelected()) {
            btnMostrarClaveNueva.setSelected(false);
            mostrarClave(btnMostrarClaveNueva, false);
        }
        if (btnMostrarClaveRepetir.isSelected()) {
            btnMostrarClaveRepetir.setSelected(false);
            mostrarClave(btnMostrarClaveRepetir, false);
        }
    } // end of ocultarClaves()

    /**
     * Manejador de eventos del teclado
     * 
     * @see DialogKeyHandler
     */
    private class KeyHandler extends DialogKeyHandler {
        /***********************************************************************
         * Constructor de la clase
         */
        private KeyHandler() {
            super(CambiarClave.this);
        } // end of KeyHandler()

        /**
         * <p>
         * Se delega primero en el m&eacute;todo <code>super.keyPressed()</code> y despu&eacute;s se tratan las
         * teclas propias del di&aacute;logo
         * </p>
         * 
         * @param e
         *            : Evento a tratar
         */
        @Override
        public void keyPressed(final KeyEvent e) {
            // The base dialog keys are handled first; the show-password key acts only on the field
            // that has focus, while the change-password key works from any component.
            super.keyPressed(e);

            Component componente = e.getComponent();

            // Manejador de eventos de botones de mostrar las claves
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == AbstractKeyHandler.MOSTRAR_CLAVE) {
                // Clave actual
                if (componente == texClaveActual) {
                    btnMostrarClaveActual.doClick();
                    e.consume();
                }
                // Clave nueva
                else if (componente == texClaveNueva) {
                    btnMostrarClaveNueva.doClick();
                    e.consume();
                }
                // Clave repetida
                else if (componente == texClaveRepetir) {
                    btnMostrarClaveRepetir.doClick();
                    e.consume();
                }
            }

            // Acción para cambiar la clave
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 18) {
                btnCambiarClave.doClick();
                e.consume();
            }
        } // end of keyPressed()
    } // end of KeyHandler
} // end of CambiarClave
