package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Pantalla inicial con el login para la conexión al gestor de base de datos. Esta pantalla forma parte del marco principal
 */
public class Conexion extends JPanel implements ActionListener {

    /** serialVersionUID */
    private static final long serialVersionUID = -2987017295672038160L;

    /** Componentes del formulario */
    private AplTextField texCorreo;
    private JButton btnAceptar;
    private JButton btnCancelar;
    private JButton btnAyuda;
    private JPasswordField texClave;
    private JProgressBar progressBar;
    private JToggleButton btnMostrarClave;

    /** Constantes */
    final private KeyHandler keyHandler = new KeyHandler();

    /***************************************************************************
     * Constructor de la clase
     */
    public Conexion() {
        // Se crean e incializan componentes
        iniciarComponentes();

        // Se establece el orden del foco de los componentes
        setFocusTraversalPolicy(new CustomFocusPolicy(new Component[] { texCorreo, texClave }));
        // Making the panel a focus cycle root keeps Tab moving only between e-mail and password
        // instead of leaving the panel.
        setFocusCycleRoot(true);

        // Se muestra el último correo con el que se ha accedido
        texCorreo.setText(UserData.getInstance().getCorreo());
    } // end of Conexion()

    /***************************************************************************
     * Manejador de eventos
     * 
     * @param e
     *            : Evento a tratar
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == btnMostrarClave) {
            btnMostrarClaveActionPerformed(true);
        } else if (e.getSource() == btnAyuda) {
            btnAyudaActionPerformed();
        } else if (e.getSource() == btnAceptar) {
            btnAceptarActionPerformed();
        } else if (e.getSource() == btnCancelar) {
            System.exit(0);
        }
    } // end of actionPerformed()

    /***************************************************************************
     * Ajustar el estado de los controles del panel
     * 
     * @param deshabilitar
     *            ajustar los controles a modo progress bar
     */
    public void ajustarControles(final boolean deshabilitar) {
        // Reaccionar a la acción
        btnAceptar.setEnabled(false);
        progressBar.setVisible(deshabilitar);
        if (deshabilitar) {
            progressBar.setIndeterminate(true);
        }
        texCorreo.setEnabled(!deshabilitar);
        texClave.setEnabled(!deshabilitar);
        btnMostrarClave.setEnabled(!deshabilitar);
        btnCancelar.setEnabled(!deshabilitar);

        // Establecer cadena de referencia de la progress bar
        progressBar.setString(deshabilitar ? Misc.getBundle("Conexion.iniciar") : null);

        // Ocultar clave y poner el foco al campo de la clave
        if (deshabilitar) {
            // Before the login runs, the password is hidden again without moving the focus, since
            // the fields are disabled meanwhile.
            if (btnMostrarClave.isSelected()) {
                btnMostrarClave.setSelected(false);
                btnMostrarClaveActionPerformed(false);
            }
        } else {
            // On re-enabling after a failed login the password is cleared and focused, while the
            // e-mail is kept for another try.
            texClave.setText(null);
            texClave.requestFocus();
        }
    } // end of ajustarControles()

    /**
     * Coloca el foco en un lugar adecuado del panel
     */
    public void setFoco() {
        if (texCorreo.isEmpty()) {
            texCorreo.requestFocus();
        } else {
            texClave.requestFocus();
        }
    } // end of setFoco()

    /***************************************************************************
     * Manejador del evento aceptar
     */
    private void btnAceptarActionPerformed() {
        // Comprobar el correo
        if (comprobar()) {
            // Se deshabilitan los controles del panel
            ajustarControles(true);

            // Se inicializa el SwingWorker
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
                    "Conexion.btnAceptarActionPerformed") {
                @Override
                public Boolean construct() throws Exception {
                    // Se crea la herramienta de base de datos
                    MariaDbTools mariaDbTools = new MariaDbTools();

                    // Se establecen los datos de conexión
                    MariaDbTools.setHost(TCapMisc.getEquipo());
                    MariaDbTools.setPort(TCapMisc.getPuerto());
                    // The schema is left empty so the connection is made to the server itself; the
                    // schemas the user can reach are read afterwards.
                    MariaDbTools.setSchema("");

                    // Usuario y clave
                    MariaDbTools.username = texCorreo.getText().split("@")[0];
                    MariaDbTools.password = String.valueOf(texClave.getPassword());

                    // Comprobar el usuario en la base de datos
                    if (mariaDbTools.isUserInDb()) {
                        // Obtener los esquemas a los que tiene acceso el usuario
                        TCap.getInstance().esquemas = mariaDbTools.getSchemas();
                    }

                    return true;
                } // end of construct()

                @Override
                protected void exceptionManagement(final Exception e) {
                    // Mensaje de la excepción
                    String msg = e.getLocalizedMessage();

                    // Se muestra un mensaje amigable en caso de acceso denegado
                    if (e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
                        // The quoted part of the message is kept, from the first to the last
                        // single quote inclusive; for "denied for user 'ana'@'host'" that gives
                        // "'ana'@'host'". A message with no quote makes indexOf return -1 and
                        // substring throw.
                        msg = Misc.getBundle("msg.accesoDenegado",
                                new String[] { msg.substring(msg.indexOf("'"), msg.lastIndexOf("'") + 1) });
                    }
                    // Se muestra un mensaje amigable en caso de que no se pueda conectar con el servidor
                    else if (e.getCause() instanceof SQLNonTransientConnectionException) {
                        msg = Misc.getBundle("TCap.errorUrl", new String[] { TCapMisc.getEquipo(),
                                TCapMisc.getPuerto() });
                    }

                    JOptionPane.showMessageDialog(Conexion.this, msg, Misc.getBundle("msg.aviso"),
                            JOptionPane.WARNING_MESSAGE);

                    // Se habilitan los controles del panel
                    ajustarControles(false);
                } // end of exceptionManagement()

                // Nothing happens on a null or false result, since errors are already handled in
                // exceptionManagement, which also restores the controls.
                @Override
                public void finished(final Boolean data) {
                    // Se comprueba si ha habido algún error
                    if (data != null && data) {
                        // Se guarda el último correo accedido
                        UserData.getInstance().setCorreo(texCorreo.getText());

                        // Clave correcta, se indica
                        TCap.getInstance().clave = true;

                        // Pasar a la pantalla de autenticación
                        TCap.getInstance().mostrarAutenticacion();
                    }
                } // end of finished()
            };
            // The worker is queued against this panel, which stays disabled until the result or
            // error arrives.
            worker.queue(this);
        }
    } // end of btnAceptarActionPerformed()

    /***************************************************************************
     * Manejador del evento ayuda
     */
    private void btnAyudaActionPerformed() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    } // end of btnAyudaActionPerformed()

    /***************************************************************************
     * Manejador del evento 'mostrar clave'
     * 
     * @param focus
     *            colocar el foco en el campo de la clave
     */
    private void btnMostrarClaveActionPerformed(final boolean focus) {
        // Icono y descripción del botón
        MiscComponent.setButtonIcon(btnMostrarClave, (btnMostrarClave.isSelected() ? "ver18" : "ocultar18"));
        MiscComponent.setToolTip(btnMostrarClave,
                Misc.getBundle("btnMostrarClave.toolTipText" + (btnMostrarClave.isSelected() ? ".ocultar" : ""),
                        new String[] { AbstractKeyHandler.getText(11) }));

        // Caracteres mostrados en el componente
        texClave.setEchoChar(btnMostrarClave.isSelected() ? (char) 0 : ((Character) UIManager.get("PasswordField.echoChar"))
                .charValue());

        // Mover el foco
        if (focus) {
            texClave.requestFocus();
        }
    } // end of btnMostrarClaveActionPerformed()

    /***************************************************************************
     * Comprobación de los datos de entrada
     * 
     * @return True si los datos son válidos
     */
    private boolean comprobar() {
        // Comprobación del correo
        if (!MiscBase.isEmail(texCorreo.getText())) {
            AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            texCorreo.requestFocus();
            return false;
        }

        return true;
    } // end of comprobar()

    /***************************************************************************
     * Creación e incialización de componentes
     */
    private void iniciarComponentes() {
        // Creación del panel
        FormCreator formCreator = null;
        // Any failure while building the form is shown and logged, but the panel is left without
        // its components; later use of the null fields would fail.
        try {
            // Cargar el jfd
            formCreator = new FormCreator(FormLoader.load("jfd/Conexion.jfd"));

            // Carga del panel
            JPanel pnlGeneral = formCreator.createPanel();

            // Etiqueta y texto para el correo
            formCreator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));
            texCorreo = (AplTextField) formCreator.getTextField("texCorreo");
            MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));
            texCorreo.addKeyListener(keyHandler);

            // Etiqueta y texto para la clave
            formCreator.getLabel("lblClave").setText(Misc.getBundle("lblClave.text"));
            texClave = formCreator.getPasswordField("texClave");
            MiscComponent.setToolTip(texClave, Misc.getBundle("texClave.toolTipText"));
            texClave.addKeyListener(keyHandler);

            // Botón para mostrar la clave
            btnMostrarClave = formCreator.getToggleButton("btnMostrarClave");
            MiscComponent.setToolTip(btnMostrarClave,
                    Misc.getBundle("btnMostrarClave.toolTipText", new String[] { AbstractKeyHandler.getText(11) }));
            MiscComponent.setButtonIcon(btnMostrarClave, "ocultar18");
            btnMostrarClave.addKeyListener(keyHandler);
            btnMostrarClave.addActionListener(this);
            btnMostrarClave.setCursor(new Cursor(Cursor.HAND_CURSOR));
            btnMostrarClave.setSelected(false);

            // Progress Bar
            progressBar = formCreator.getProgressBar("progressBar");
            progressBar.setStringPainted(true);
            progressBar.setVisible(false);

            // Botón de ayuda
            btnAyuda = formCreator.getButton("btnAyuda");
            MiscComponent.setToolTip(
                    btnAyuda,
                    Misc.getBundle("btnAyuda.toolTipText", new String[] { Misc.getBundle("Conexion.title"),
                            AbstractKeyHandler.getText(4) }));
            MiscComponent.setButtonIcon(btnAyuda, "ayuda22");
            btnAyuda.addKeyListener(keyHandler);
            btnAyuda.addActionListener(this);
            btnAyuda.setCursor(new Cursor(Cursor.HAND_CURSOR));

            // Botones de aceptar y cancelar
            btnAceptar = formCreator.getButton("btnAceptar");
            MiscComponent.setToolTip(btnAceptar,
                    Misc.getBundle("btnAceptar.toolTipText", new String[] { AbstractKeyHandler.getText(42) }));
            btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
            btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
            btnAceptar.addKeyListener(keyHandler);
            btnAceptar.addActionListener(this);
            // The accept button starts disabled and is only enabled by keyReleased, even when the
            // e-mail is pre-filled from the last login.
            btnAceptar.setEnabled(false);
            btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            btnCancelar = formCreator.getButton("btnCancelar");
            MiscComponent.setToolTip(btnCancelar,
                    Misc.getBundle("btnCancelar.toolTipText", new String[] { AbstractKeyHandler.getText(1) }));
            btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
            btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
            btnCancelar.addKeyListener(keyHandler);
            btnCancelar.addActionListener(this);
            btnCancelar.setEnabled(true);
            btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));

            // Añadir el panel al form
            add(pnlGeneral);
        } catch (final Exception e) {
            AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"),
                    JOptionPane.ERROR_MESSAGE);
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
        }
    } // end of iniciarComponentes()

    /**
     * Manejador de eventos del teclado
     * 
     * @see AbstractKeyHandler
     */
    private class KeyHandler extends AbstractKeyHandler {
        /***********************************************************************
         * <p>
         * Tratamiento de las teclas del panel; las que no se contemplan se ignoran
         * </p>
         * 
         * @param e
         *            : Evento a tratar
         */
        @Override
        public void keyPressed(final KeyEvent e) {
            Component componente = e.getComponent();

            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case 42:
                if (componente == texCorreo) {
                    texClave.requestFocus();
                } else if (componente == texClave) {
                    // Enter on the password field submits only if accept is enabled; otherwise the
                    // focus goes back to the e-mail so the missing data can be entered.
                    if (!btnAceptar.isEnabled()) {
                        texCorreo.requestFocus();
                    } else {
                        btnAceptar.doClick();
                    }
                } else {
                    btnAceptar.doClick();
                }

                break;
            case 1:
                btnCancelar.doClick();
                break;
            case 4:
                btnAyuda.doClick();
                break;
            case 11:
                if (componente == texClave) {
                    btnMostrarClave.doClick();
                }
                break;
            case 46:
                if (componente == texCorreo) {
                    texClave.requestFocus();
                } else {
                    texCorreo.requestFocus();
                }
                break;
            // Unhandled keys return without consume, so they still reach the text fields as
            // typing.
            default:
                return;
            } // end switch

            e.consume();
        } // end of keyPressed()

        /***********************************************************************
         * Método sobrecargado del KeyListener
         * 
         * @param e
         *            : Evento a tratar
         *            <ul>
         *            <li>Habilita el botón aceptar</li>
         *            </ul>
         */
        @Override
        public void keyReleased(final KeyEvent e) {
            if (e.getComponent() == texCorreo || e.getComponent() == texClave) {
                // Accept is enabled only when the e-mail is not empty and the password is not
                // blank after trimming; a password of only spaces keeps it disabled, though spaces
                // inside a real password are still sent as typed.
                btnAceptar.setEnabled(!texCorreo.isEmpty() && String.valueOf(texClave.getPassword()).trim().length() != 0);
            }
        } // end of keyReleased
    } // end of KeyHandler
} // end of Conexion
