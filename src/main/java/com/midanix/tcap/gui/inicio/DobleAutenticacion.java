/*
 * Modal second step of login that asks for a code and compares it with the decrypted first licence
 * entry while the login's timer runs. The constructor starts autenticacion.timer and then shows
 * the dialog, which blocks until it is disposed. Accepting ends in one of three ways: a warning
 * and another try, a timeout that clears the licence and resets the login, or success, which stops
 * the timer and calls TCap.iniciar. Closing the window or pressing the exit key returns control to
 * the login screen.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.FileCrypto;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class DobleAutenticacion extends JDialog implements ActionListener {

	private static final long serialVersionUID = -3679434384206340665L;

	private AplTextField texCodigo;
	private JButton btnAceptar;
	private JPanel pnlGeneral;

	private Autenticacion autenticacion;
	private KeyListener keyHandler;

	public DobleAutenticacion(final Autenticacion autenticacion) {

		super(TCap.getInstance(), Dialog.ModalityType.APPLICATION_MODAL);

		this.autenticacion = autenticacion;

		iniciarComponentes();

		// The timer starts before setVisible because the application-modal dialog blocks here
		// until disposed; a stopped timer is later read as the code having expired.
		autenticacion.timer.start();

		setVisible(true);

	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}

	}

	private void btnAceptarActionPerformed() {

		if (texCodigo.isEmpty()) {
			AplOptionPane.showDialog(this,
				Misc.getBundle("DobleAutenticacion.msg.obligatorio"),
				Misc.getBundle("msg.aviso"),
				2);

			texCodigo.requestFocus();

			return;
		}

		// An expired timer discards the licence, marks the login as not validated and resets the
		// login controls, so no further attempt is made in this dialog.
		if (!autenticacion.timer.isRunning()) {
			AplOptionPane.showDialog(this,
				Misc.getBundle("DobleAutenticacion.msg.tiempo"),
				Misc.getBundle("msg.aviso"),
				2);

			dispose();

			TCap.getInstance().setLicenciaNull();

			autenticacion.setValidado(false);
			autenticacion.ajustarControles(false);
			autenticacion.setFoco();

			return;
		}

		// The code is checked only when the first licence element is non-null, and the decrypted
		// value must equal the typed text exactly.
		if (TCap.getInstance().getLicencia()[0] != null && !FileCrypto.decrypt2(TCap.getInstance().getLicencia()[0]).equals(texCodigo.getText())) {

			AplOptionPane.showDialog(this,
				Misc.getBundle("DobleAutenticacion.msg.incorrecto"),
				Misc.getBundle("msg.aviso"),
				2);

			texCodigo.requestFocus();

			return;

		}

		dispose();
		autenticacion.timer.stop();

		TCap.getInstance().iniciar();

	}

	private KeyListener getKeyHandler() {

		if (keyHandler == null) {
			keyHandler = new KeyHandler();
		}

		return keyHandler;
	}

	private void iniciarComponentes() {

		FormCreator formCreator;

		try {
			formCreator = new FormCreator(FormLoader.load("jfd/DobleAutenticacion.jfd"));
			pnlGeneral = formCreator.createPanel();
			pnlGeneral.addKeyListener(getKeyHandler());
			getContentPane().add(pnlGeneral, BorderLayout.CENTER);
			formCreator.getLabel("lblIcono").setIcon(UIManager.getIcon("OptionPane.warningIcon"));
			formCreator.getLabel("lblTexto").setText(Misc.getBundle("DobleAutenticacion.lblTexto.text"));

			texCodigo = (AplTextField) formCreator.getTextField("texCodigo");
			MiscComponent.setToolTip(texCodigo, Misc.getBundle("DobleAutenticacion.texCodigo.toolTipText"));
			// Uses the field directly; it is already set because getKeyHandler ran for pnlGeneral
			// above.
			texCodigo.addKeyListener(keyHandler);
			texCodigo.setDocument(new NumericDocument(6));

			btnAceptar = formCreator.getButton("btnAceptar");
			btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
			btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			btnAceptar.addKeyListener(getKeyHandler());
			btnAceptar.addActionListener(this);
			btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
			MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.text"));

			// The default close is turned off so that the window button runs salir, which also
			// re-enables and refocuses the login screen.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent evt) {
					salir();
				}

			});

			setTitle(Misc.getBundle("DobleAutenticacion.title"));

			pack();
			setLocationRelativeTo(autenticacion);
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}

	}

	private void salir() {

		dispose();

		autenticacion.ajustarControles(false);
		autenticacion.setFoco();

	}

	/**
	 * Action 42 runs the accept logic directly and leaves the key unconsumed; action 1 leaves
	 * through salir and consumes it.
	 */
	private class KeyHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(final KeyEvent e) {

			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42) {
				btnAceptarActionPerformed();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 1) {
				salir();
				e.consume();
			}

		}

	}

}
