/*
 * Provides a settings dialog with two tabs: one changes the password, the other copies the
 * connection's data file into a chosen folder. Button clicks and mapped key actions lead to a
 * check method and then, only if it passes, to a background worker that calls TCapContext. On
 * success the worker reports the result and calls salir, which returns to the authentication
 * window; otherwise it re-adjusts the controls. The focus traversal order, a change listener and a
 * focus listener on the tabbed pane move the user between tabs. The copy tab is removed when the
 * user data reports isTCap.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.exception.RestrictionException;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.cfg.TCapContext;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.validation.ConstraintViolation;

/**
 * Clase que implementa el diálogo de ajustes.
 */
public class Ajustes extends AbstractAplDialog {

    private static final long serialVersionUID = -4287997790855713507L;

    /**
     * Tab indexes used for selection and focus; once the copy tab is removed, only index TAB_CLAVE
     * exists.
     */
    private static final int TAB_CLAVE = 0;
    private static final int TAB_COPIA = 1;

    private JPasswordField texClaveActual;
    private JPasswordField texClaveNueva;
    private JPasswordField texClaveRepetir;
    private AplTextField texOrigen;
    private AplTextField texDestino;
    private JButton btnCambiarClave, btnDestino, btnCopiar;
    private JTabbedPane tabbedPane;
    /**
     * Each toggle is linked to its password field through an empty-string client property, so
     * mostrarClave can find the field from the button alone.
     */
    private JToggleButton btnMostrarClaveActual, btnMostrarClaveNueva, btnMostrarClaveRepetir;

    /**
     * Constructor de la clase con la ventana padre.
     * 
     * @param padre
     *            Ventana padre.
     */
    public Ajustes(final Window padre) {
        // The components must exist before the traversal order below uses them and before
        // cargarDatos fills the text fields.
        super(padre, "jfd/Ajustes.jfd", "Ajustes");
        iniciarComponentes();
        // The tabbed pane appears twice so that leaving either the last password field or the
        // destination field lands on it, where FocusHandler switches tabs.
        setFocusTraversalPolicy(new Component[] { texClaveActual, texClaveNueva, texClaveRepetir, tabbedPane,
                texDestino, tabbedPane });
        MiscComponent.setFocusEnter(tabbedPane, true);
        cargarDatos();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        // All three toggles share one handler; the event source tells mostrarClave which field to
        // show or mask.
        if (e.getSource() == btnMostrarClaveActual || e.getSource() == btnMostrarClaveNueva
                || e.getSource() == btnMostrarClaveRepetir) {
            mostrarClave((JToggleButton) e.getSource(), true);
        } else if (e.getSource() == btnCambiarClave) {
            btnCambiarClaveActionPerformed();
        } else if (e.getSource() == btnDestino) {
            btnDestinoActionPerformed();
        } else if (e.getSource() == btnCopiar) {
            btnCopiarActionPerformed();
        }

    }

    /**
     * Called after a successful password change or copy, so either operation ends by going back to
     * authentication.
     */
    @Override
    public void salir() {
        // Volvemos a la ventana de autenticación.
        TCap.getInstance().mostrarAutenticacion();
    }

    @Override
    public void setFoco() {
        // An index of -1 (no tab selected) falls to the default case and moves no focus.
        switch (tabbedPane.getSelectedIndex()) {
            case TAB_CLAVE:
                texClaveActual.requestFocus();
                break;
            case TAB_COPIA:
                texDestino.requestFocus();
                break;
            default:
                break;
        }
    }

    /**
     * Ajusta el estado de los componentes del formulario en función de su
     * contenido.
     */
    protected void ajustarControles() {
        // Also puts focus back on the first field of the current tab, which is how a failed worker
        // leaves the user ready to retry.
        super.ajustarControles();
        setFoco();
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final Component component) {
        // No realizamos ninguna validación.
        return null;
    }

    // Action Performed: Botón cambiar clave
    private void btnCambiarClaveActionPerformed() {
        // Eliminamos el foco del campo al presionar la tecla ENTER.
        pnlGeneral.requestFocus();

        // Nothing runs in the background unless every password check passes.
        if (comprobarClave()) {
            // Shows a progress message before the work is queued.
            cargandoDatos(Misc.getBundle("cambiandoClave"));
            // Masks any password shown in clear before the worker starts, so no password stays
            // visible while the change runs.
            ocultarClaves();
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE
                    + ".btnCambiarClave") {
                public Boolean construct() throws Exception {
                    synchronized (this) {
                        // Cambiamos la clave.
                        if (!TCapContext.cambiarClave(getClave(texClaveActual), getClave(texClaveNueva))) {
                            // A false result from cambiarClave is turned into an exception
                            // carrying the wrong-password message.
                            throw new RestrictionException(Misc.getBundle("msg.claveIncorrecta"));
                        }
                    }
                    return true;
                }

                // Shows the exception's localized message as a warning.
                protected void exceptionManagement(final Exception e) {
                    // Capturamos toda excepción para mostrar un mensaje.
                    String aux = e.getLocalizedMessage();
                    // An authorization failure from the database is reported with the same
                    // wrong-password text as the false-result case.
                    if (e instanceof SQLInvalidAuthorizationSpecException) {
                        aux = Misc.getBundle("msg.claveIncorrecta");
                    }
                    AplOptionPane.showDialog(tabbedPane, aux, Misc.getComponentBundle("msg.aviso"),
                            JOptionPane.WARNING_MESSAGE);
                }

                protected void finished(final Boolean data) {
                    // A null or false result is treated as failure; only true shows the
                    // confirmation and leaves.
                    if (data != null && data) {
                        AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.cambiarClave"),
                                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                        // Configuramos y mostramos la ventana
                        salir();
                    } else {
                        ajustarControles();
                    }
                }
            };
            worker.queue(getContentPane());
        }
    }

    // Action Performed: Botón copiar
    private void btnCopiarActionPerformed() {
        // Eliminamos el foco del campo al presionar la tecla ENTER.
        pnlGeneral.requestFocus();
        // The copy runs only after comprobarCopia accepts the folder and the user allows
        // overwriting any existing copy.
        if (comprobarCopia()) {
            cargandoDatos(Misc.getBundle("copiando"));
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE
                    + ".btnCopiar") {
                public Boolean construct() throws Exception {
                    // Backs up into the folder typed in the destination field; a normal return is
                    // reported as success.
                    TCapContext.backup(texDestino.getText());
                    return true;
                }

                public void finished(final Boolean data) {
                    if (data != null && data) {
                        AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.copiaSeguridad"),
                                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                        // Configuramos y mostramos la ventana
                        salir();
                    } else {
                        ajustarControles();
                    }
                }
            };
            worker.queue(getContentPane());
        }
    }

    // Action Performed: Botón destino
    private void btnDestinoActionPerformed() {

        JFileChooser dialogo = new JFileChooser();

        // Cambiamos los botones de la ventana para adaptarlos al idioma.
        TCapMisc.setApproveButton(dialogo);

        dialogo.setDialogTitle(texDestino.getToolTipText());
        // An empty field gives a null directory, so the chooser opens at its default location.
        dialogo.setCurrentDirectory(texDestino.isEmpty() ? null : new File(texDestino.getText()));

        // Personalizamos la ventana:
        // seleccionamos únicamente directorios.
        dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Mostramos el diálogo y comprobamos si se seleciona un fichero.
        if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
            // Only an approved selection replaces the text; cancelling keeps the previous
            // destination.
            texDestino.setText(dialogo.getSelectedFile().toString());
        }

        // Focus returns to the destination field whether or not a folder was chosen.
        texDestino.requestFocus();
    }

    // Carga los datos en los controles.
    private void cargarDatos() {
        // The origin shows the connection URL, and comprobarCopia later takes the file name from
        // it; the destination starts at the default user folder.
        texOrigen.setText(TCapMisc.getUrlConnection());
        texDestino.setText(Misc.getDefaultUserFolder());
    }

    // Comprueba que las claves son correctas
    private boolean comprobarClave() {
        // Checks run in field order and stop at the first failure, so only one warning is shown
        // per attempt.
        if (texClaveActual.getPassword().length == 0) {
            AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", new String[] { texClaveActual
                    .getToolTipText() }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            texClaveActual.requestFocus();
            return false;
        } else if (texClaveNueva.getPassword().length == 0 || texClaveRepetir.getPassword().length == 0) {
            // The warning names the new-password field if that one is empty, otherwise the repeat
            // field; with both empty it names the new field.
            AplOptionPane.showDialog(
                    tabbedPane,
                    Misc.getBundle("msg.requerido", new String[] { texClaveNueva.getPassword().length == 0 ? texClaveNueva.getToolTipText()
                            : texClaveRepetir.getToolTipText() }), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            if (texClaveNueva.getPassword().length == 0) {
                texClaveNueva.requestFocus();
            } else {
                texClaveRepetir.requestFocus();
            }
            return false;
        } else if (!getClave(texClaveNueva).equals(getClave(texClaveRepetir))) {
            // Reached only with all three fields filled. For example, new "abc1" and repeat "abc2"
            // give this warning and send focus to the new field.
            AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.clave"), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            texClaveNueva.requestFocus();
            return false;
        }
        return true;
    }

    // Comprueba que los datos para la copia son correctos.
    private boolean comprobarCopia() {
        // Rejects an empty path and any path that is not an existing directory, such as a file or
        // a missing folder.
        if (texDestino.isEmpty() || !new File(texDestino.getText()).isDirectory()) {
            AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.directorioIncorrecto"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            texDestino.requestFocus();
            return false;
        } else {
            // Comprobamos si existe la copia en el directorio.
            String origen = texOrigen.getText();
            // Keeps the text after the last separator. For example, "C:\datos\tcap.db" with
            // separator "\" gives "tcap.db"; with no separator, lastIndexOf gives -1, so the whole
            // text is used.
            File fichero = Paths.get(texDestino.getText(), origen.substring(origen.lastIndexOf(File.separator) + 1))
                    .toFile();
            if (fichero.exists()) {
                // The question defaults to NO, and answering NO cancels the copy so the existing
                // file is not replaced.
                if (AplOptionPane.showDialog(tabbedPane, Misc.getBundle("Ajustes.msg.existeCopia"),
                        Misc.getBundle("pnlCopia.title"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO,
                        JOptionPane.NO_OPTION) == JOptionPane.NO_OPTION) {
                    texDestino.requestFocus();
                    return false;
                }
            }
        }
        return true;
    }

    // Recupera la clave del campo de texto especificado.
    private String getClave(final JPasswordField campo) {
        // Turns the field's char array into a String so the new and repeated passwords can be
        // compared with equals and passed to cambiarClave.
        return String.valueOf(campo.getPassword());
    }

    // Inicia componentes
    private void iniciarComponentes() {
        // Panel de pestañas.
        tabbedPane = getTabbedPane("tabbedPane");
        // Changing tabs calls setFoco, which moves focus into the first field of the new tab.
        tabbedPane.addChangeListener(new ChangeHandler());
        // Receives focus when traversal reaches the tabbed pane and uses the component that had
        // focus before to pick the next tab.
        tabbedPane.addFocusListener(new FocusHandler());

        // Panel de cambio de clave.
        iniciarTab(tabbedPane, TAB_CLAVE, "pnlClave", "pnlClave.title", "pnlClave.mnemonic");
        getLabel("lblClaveActual", "lblClaveActual.text");
        texClaveActual = getPasswordField("texClaveActual", "texClaveActual.toolTipText");
        // The same number passed to getText here is the action that KeyHandler maps back to
        // clicking this toggle.
        btnMostrarClaveActual = getToggleButton("btnMostrarClaveActual", "btnMostrarClave.toolTipText", "ocultar18",
                AbstractKeyHandler.getText(11));
        btnMostrarClaveActual.setSelected(false);
        // Links the toggle to the field it controls; mostrarClave reads the field back with the
        // same empty key.
        btnMostrarClaveActual.putClientProperty("", texClaveActual);
        getLabel("lblClaveNueva", "lblClaveNueva.text");
        texClaveNueva = getPasswordField("texClaveNueva", "texClaveNueva.toolTipText");
        btnMostrarClaveNueva = getToggleButton("btnMostrarClaveNueva", "btnMostrarClave.toolTipText", "ocultar18",
                AbstractKeyHandler.getText(11));
        btnMostrarClaveNueva.setSelected(false);
        btnMostrarClaveNueva.putClientProperty("", texClaveNueva);
        getLabel("lblClaveRepetir", "lblClaveRepetir.text");
        texClaveRepetir = getPasswordField("texClaveRepetir", "texClaveRepetir.toolTipText");
        btnMostrarClaveRepetir = getToggleButton("btnMostrarClaveRepetir", "btnMostrarClave.toolTipText", "ocultar18",
                AbstractKeyHandler.getText(11));
        btnMostrarClaveRepetir.setSelected(false);
        btnMostrarClaveRepetir.putClientProperty("", texClaveRepetir);
        btnCambiarClave = getButton("btnCambiarClave", "btnCambiarClave.toolTipText", "guardar22",
                AbstractKeyHandler.getText(18));

        // Panel de copia de seguridad.
        iniciarTab(tabbedPane, TAB_COPIA, "pnlCopia", "pnlCopia.title", "pnlCopia.mnemonic");
        getLabel("lblOrigen", "lblOrigen.text");
        texOrigen = getTextField("texOrigen", "texOrigen.toolTipText", false);
        getLabel("lblDestino", "lblDestino.text");
        texDestino = getTextField("texDestino", "texDestino.toolTipText", false);
        btnDestino = getButton("btnDestino", "btnExaminar.toolTipText", "examinar18",
                AbstractKeyHandler.getText(19));
        btnCopiar = getButton("btnCopiar", "btnCopiar.toolTipText", "copiarBaseDatos22",
                AbstractKeyHandler.getText(18));

        // Removing the copy tab leaves only the password tab, so FocusHandler no longer switches
        // to TAB_COPIA.
        if (UserData.getInstance().isTCap()) {
            tabbedPane.remove(TAB_COPIA);
        }

        // The exit tooltip uses the authentication title, since salir goes back to that window.
        MiscComponent.setToolTip(btnSalir,
                Misc.getBundle("btnSalir.toolTipText.volver", Misc.getBundle("Autenticacion.title"),
                        AbstractKeyHandler.getText(1)));

        // Title and size are set after all components are built.
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    // Muestra/oculta el contenido de los campos de clave.
    private void mostrarClave(final JToggleButton btn, final boolean focus) {
        // When selected, the button shows the "ver18" icon and a tooltip key ending in ".ocultar";
        // when not, it returns to "ocultar18" and the base tooltip.
        MiscComponent.setButtonIcon(btn, btn.isSelected() ? "ver18" : "ocultar18");
        MiscComponent.setToolTip(
                btn,
                Misc.getBundle("btnMostrarClave.toolTipText" + (btn.isSelected() ? ".ocultar" : ""),
                        AbstractKeyHandler.getText(11)));
        // The field comes from the client property set in iniciarComponentes.
        JPasswordField tex = (JPasswordField) btn.getClientProperty("");
        // An echo char of 0 makes Swing show the text in clear; deselecting restores the
        // look-and-feel echo character.
        tex.setEchoChar(btn.isSelected() ? (char) 0 : (Character) UIManager.get("PasswordField.echoChar"));
        if (focus) {
            tex.requestFocus();
        }
    }

    // Oculta todas las claves.
    private void ocultarClaves() {
        // Each toggle is reset only if selected, and the focus flag is false so masking does not
        // move the cursor.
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
    }

    // ChangeListener personalizado para el panel de pestañas.
    private class ChangeHandler implements ChangeListener {
        public void stateChanged(final ChangeEvent e) {
            setFoco();
        }
    }

    // FocusAdapter personalizado para el panel de pestañas.
    private class FocusHandler extends FocusAdapter {
        public void focusGained(final FocusEvent e) {
            Component componente = e.getOppositeComponent();
            if (componente != null) {
                // Leaving either end of the password tab while the copy tab exists opens the copy
                // tab. The count check is needed because with the copy tab removed there is only
                // one tab, and 1 > 1 is false.
                if ((componente == texClaveRepetir || componente == texClaveActual)
                        && tabbedPane.getTabCount() > TAB_COPIA) {
                    // Recorriendo de adelante hacia atrás o de atrás hacia
                    // adelante
                    tabbedPane.setSelectedIndex(TAB_COPIA);
                } else if (componente == texDestino) {
                    // Recorriendo hacia adelante.
                    tabbedPane.setSelectedIndex(TAB_CLAVE);
                    // Coming from the destination field, forward traversal starts at the current
                    // password and backward traversal ends at the repeat field.
                    if (Misc.isTraversalForward(e)) {
                        texClaveActual.requestFocus();
                    } else {
                        texClaveRepetir.requestFocus();
                    }
                }
            }
        }
    }

    // KeyAdapter personalizado para el diálogo
    private class KeyHandler extends DialogKeyHandler {
        private KeyHandler() {
            super(Ajustes.this);
        }

        public void keyPressed(final KeyEvent e) {
            // The base handler runs first; getAction then maps the modifiers and key code to an
            // action number.
            super.keyPressed(e);
            int action;
            Component componente = e.getComponent();
            // Action 11 only acts in a password field; action 18 follows the selected tab; action
            // 19 only acts in the destination field.
            switch (action = getAction(e.getModifiersEx(), e.getKeyCode())) {
                case 11:
                    // Mostrar/ocultar claves.
                    if (componente == texClaveActual) {
                        btnMostrarClaveActual.doClick();
                    } else if (componente == texClaveNueva) {
                        btnMostrarClaveNueva.doClick();
                    } else if (componente == texClaveRepetir) {
                        btnMostrarClaveRepetir.doClick();
                    }
                    break;
                case 18:
                    // Botón cambiar clave/copiar.
                    if (tabbedPane.getSelectedIndex() == TAB_CLAVE) {
                        btnCambiarClave.doClick();
                    } else {
                        btnCopiar.doClick();
                    }
                    break;
                case 19:
                    // Botón destino.
                    if (componente == texDestino) {
                        btnDestino.doClick();
                    }
                    break;
                default:
                    // Unmapped actions are set to -1 so the event is not consumed.
                    action = -1;
                    break;
            }

            // Consuming a handled key keeps later listeners from acting on it again.
            if (action > -1) {
                // La acción del evento se ha procesado: desechamos los
                // posibles listener restantes.
                e.consume();
            }

        }
    }

}
