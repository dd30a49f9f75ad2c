/*
 * Asks the user to pick a sheet language from a combo box in an application-modal dialog built
 * from a JFormDesigner form. The constructor builds the components and then calls `setVisible`, so
 * with this modality it returns only after the dialog is disposed. The caller then reads
 * `getIdioma`, which is null unless the accept button was pressed with a choice other than
 * `NINGUNO`. One key listener is shared by the panel, the combo box and the button, and it closes
 * the dialog on action 1.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplComboBox;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class SeleccionarIdioma extends JDialog implements ActionListener {
    private static final long serialVersionUID = 787278489282059450L;
    private AplComboBox<TipoIdiomaHoja> cmbIdioma;
    private JButton btnAceptar;
    private JLabel lblIcono;
    private JLabel lblTexto;
    private JPanel pnlGeneral;
    /**
     * Stays false when the dialog is closed by key or when `NINGUNO` was chosen.
     */
    private boolean aceptar = false;
    private KeyListener keyHandler;

    public SeleccionarIdioma(final Window padre) {
        super(padre, Dialog.ModalityType.APPLICATION_MODAL);
        iniciarComponentes();
        setVisible(true);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == this.btnAceptar) {
            // `NINGUNO` is treated as no choice, so pressing accept with it still leaves
            // `getIdioma` returning null.
            this.aceptar = (this.cmbIdioma.getSelectedItem() != TipoIdiomaHoja.NINGUNO) ? true : false;
            dispose();
        }
    }

    public TipoIdiomaHoja getIdioma() {
        // Returns the combo's item only after a valid accept; any other way of closing yields
        // null.
        return this.aceptar ? this.cmbIdioma.getSelectedItem() : null;
    }

    /**
     * Creates the handler lazily on first use and returns the same instance for all three
     * components.
     */
    private KeyListener getKeyHandler() {
        if (this.keyHandler == null) {
            this.keyHandler = new KeyHandler();
        }
        return this.keyHandler;
    }

    private void iniciarComponentes() {
        // Any exception while loading or wiring the form is logged and not rethrown, so the
        // constructor still goes on to `setVisible`.
        try {
            FormCreator formCreator = new FormCreator(FormLoader.load("jfd/SeleccionarIdioma.jfd"));
            this.pnlGeneral = formCreator.createPanel();
            this.pnlGeneral.addKeyListener(getKeyHandler());
            getContentPane().add(this.pnlGeneral, "Center");
            this.lblIcono = formCreator.getLabel("lblIcono");
            this.lblIcono.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
            this.lblTexto = formCreator.getLabel("lblTexto");
            this.lblTexto.setText(Misc.getBundle("SeleccionarIdioma.lblTexto.text"));
            this.cmbIdioma = new AplComboBox<TipoIdiomaHoja>();
            this.cmbIdioma.setModel(new DefaultComboBoxModel<>(TipoIdiomaHoja.valuesIdiomasNinguno()));
            this.cmbIdioma.addKeyListener(getKeyHandler());
            // Setting the row limit to the item count lets the drop-down show every language at
            // once.
            this.cmbIdioma.setMaximumRowCount(this.cmbIdioma.getItemCount());
            MiscComponent.setToolTip(this.cmbIdioma, Misc.getBundle("cmbIdioma.toolTipText"));
            // The combo box is created in code and placed at layout cell "1 1" of the loaded
            // panel.
            this.pnlGeneral.add(this.cmbIdioma, "cell 1 1");
            this.btnAceptar = formCreator.getButton("btnAceptar");
            this.btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
            this.btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
            this.btnAceptar.addKeyListener(getKeyHandler());
            this.btnAceptar.addActionListener(this);
            this.btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            MiscComponent.setToolTip(this.btnAceptar, Misc.getBundle("btnAceptar.text"));
            setTitle(Misc.getBundle("Preguntas.title"));
            MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
        } catch (Exception e) {
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
        }
    }

    private class KeyHandler extends AbstractKeyHandler {
        @Override
        public void keyPressed(final KeyEvent e) {
            // Action 1 disposes the dialog without setting `aceptar`, so `getIdioma` then returns
            // null.
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 1) {
                SeleccionarIdioma.this.dispose();
                e.consume();
            }
        }
    }
}
