/*
 * Asks the user how the application should start (migrate, create or connect) in an
 * application-modal dialog built from a form definition loaded at run time. The constructor builds
 * the controls and then calls setVisible(true), which blocks until the dialog is disposed, so when
 * the constructor returns the choice is already made and the caller reads it with getTipoInicio.
 * Each radio button stores its TipoInicio as a client property, and getTipoInicio reads the
 * group's selection only when Aceptar closed the dialog. A null text hides the migrate option and
 * preselects create.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Recupera la selección del usuario para el tipo de inicio.
 *
 */
public class SeleccionarInicio extends JDialog implements ActionListener {

    /**
     * The three start kinds; each is attached to exactly one radio button, so the selected button
     * maps back to one value.
     */
    public enum TipoInicio {
        MIGRAR, CREAR, CONECTAR
    }

    private static final long serialVersionUID = 853628447501833897L;

    private ButtonGroup grpTipoInicio;
    private JButton btnAceptar, btnCancelar;
    /**
     * Set only in actionPerformed; it stays false when the dialog is closed by the key handler or
     * the window's close box, so those paths count as a cancel and getTipoInicio returns null.
     */
    private boolean aceptar = false;
    private KeyListener keyHandler;

    /**
     * Construye la ventana <code>SeleccionarInicio</code> y
     * la hace visible.
     */
    public SeleccionarInicio(String texto) {
        // Application modality is what makes setVisible below block until dispose, so the caller
        // never sees the dialog half-answered.
        super(TCap.getInstance(), Dialog.ModalityType.APPLICATION_MODAL);
        iniciarComponentes(texto);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both buttons send their events here; comparing the source tells accept from cancel, and
        // dispose ends the modal wait in the constructor.
        aceptar = (e.getSource() == btnAceptar);
        dispose();
    }

    /**
     * Recupera el tipo de inicio seleccionado.
     *
     * @return {@code null} si se ha cancelado o el tipo de
     *         inicio seleccionado.
     */
    public TipoInicio getTipoInicio() {
        // The cast relies on every radio button having a TipoInicio stored as its client property
        // under the empty-string key.
        return aceptar ? (TipoInicio) MiscComponent.getSelectedOption(grpTipoInicio) : null;
    }

    /**
     * Creates the handler lazily and reuses it, so every component registered below shares one
     * KeyHandler instance.
     */
    private KeyListener getKeyHandler() {
        if (keyHandler == null) {
            keyHandler = new KeyHandler();
        }
        return keyHandler;
    }

    @SuppressWarnings("unchecked")
    private void iniciarComponentes(String texto) {
        try {
            // Any exception while building the form is only logged by the catch at the end, and
            // the constructor still goes on to show the dialog.
            FormCreator formCreator = new FormCreator(FormLoader.load("jfd/SeleccionarInicio.jfd"));

            JPanel pnlGeneral = formCreator.createPanel();
            pnlGeneral.addKeyListener(getKeyHandler());
            getContentPane().add(pnlGeneral, BorderLayout.CENTER);

            formCreator.getLabel("lblIcono").setIcon(UIManager.getIcon("OptionPane.warningIcon"));
            // Without a text the generic message is shown; otherwise the text becomes an argument
            // of the migration message.
            formCreator.getLabel("lblTexto").setText(
                    texto == null ? Misc.getBundle("SeleccionarInicio.lblTexto.text") : Misc
                            .getBundle("SeleccionarInicio.lblTexto.text.migrar", texto));
            JRadioButton radMigrar = formCreator.getRadioButton("radMigrar");
            radMigrar.setText(Misc.getBundle("SeleccionarInicio.radMigrar.text"));
            radMigrar.addKeyListener(getKeyHandler());
            // All three buttons use the same empty-string key, so a single lookup works whichever
            // button is selected.
            radMigrar.putClientProperty("", TipoInicio.MIGRAR);
            JRadioButton radCrear = formCreator.getRadioButton("radCrear");
            radCrear.setText(Misc.getBundle("SeleccionarInicio.radCrear.text"));
            radCrear.addKeyListener(getKeyHandler());
            radCrear.putClientProperty("", TipoInicio.CREAR);
            JRadioButton radConectar = formCreator.getRadioButton("radConectar");
            radConectar.setText(Misc.getBundle("SeleccionarInicio.radConectar.text"));
            radConectar.addKeyListener(getKeyHandler());
            radConectar.putClientProperty("", TipoInicio.CONECTAR);
            // A null text means migration is not offered: its radio is hidden, create is
            // preselected, and the row constraints are rewritten so the hidden radio's row leaves
            // no gap.
            if (texto == null) {
                radMigrar.setVisible(false);
                radCrear.setSelected(true);
                // Desocupo el espacio del primer radio
                ((MigLayout) ((JPanel) radCrear.getParent()).getLayout())
                        .setRowConstraints("unrel[top]unrel[center]0[center][center]25[center]unrel");
            } else {
                radMigrar.setSelected(true);
            }
            // The group is taken from a radio's model, so the three radios must already share a
            // ButtonGroup in the form definition.
            grpTipoInicio = ((DefaultButtonModel) radMigrar.getModel()).getGroup();

            btnAceptar = formCreator.getButton("btnAceptar");
            btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
            btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
            btnAceptar.addKeyListener(getKeyHandler());
            btnAceptar.addActionListener(this);
            btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.text"));
            btnCancelar = formCreator.getButton("btnCancelar");
            btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
            btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
            btnCancelar.addKeyListener(getKeyHandler());
            btnCancelar.addActionListener(this);
            btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.text"));

            setTitle(Misc.getBundle("msg.aviso"));
            pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Centers horizontally; vertically it divides the free height by 1.2 on screens up to
            // 768 pixels high and by 1.5 otherwise, e.g. a 200-pixel dialog on a 1080-pixel screen
            // gives (1080-200)/1.5 = 586, and on a 768-pixel screen gives 568/1.2 = 473.
            setLocation((screenSize.width - getWidth()) / 2,
                    (int) ((screenSize.height - getHeight()) / (screenSize.height <= 768 ? 1.2 : 1.5)));
        } catch (Exception e) {
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Manejador de eventos del teclado.
     *
     */
    private class KeyHandler extends AbstractKeyHandler {
        @Override
        public void keyPressed(KeyEvent e) {
            // Only action code 1 is handled: it disposes the dialog without setting aceptar, so it
            // acts as a cancel; every other code is ignored.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case -1:
                break;
            case 1:
                dispose();
                e.consume();
                break;

            default:
                break;
            }
        }
    }
}
