/*
 * Shows a registration form that asks for a user name and an email address typed twice, checks
 * them, and then requests a license for that address in the background. While the request runs,
 * the inputs are disabled and an indeterminate progress bar is shown; `invalido` undoes exactly
 * that state. The worker writes the typed values into the `UserData` singleton before calling
 * `SocketValidator`, and `guardarRegistro` later reads them back from there. A pending answer
 * saves the config file and goes to authentication, any other answer takes the skip path, and a
 * failure re-enables the form. Both success paths set `TCap.registro`.
 */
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
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.SocketValidator;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class Registro extends JPanel implements ActionListener {

	private static final long		serialVersionUID	= 2419434699806911676L;

	private AplTextField			texUsuario,
									texCorreo,
									texRepetirCorreo;
	private JButton					btnAyuda,
									btnAceptar,
									btnCancelar,
									btnOmitir;
	private JProgressBar			progressBar;

	/**
	 * One handler is shared by every field and button. It is built by the field initializer, which
	 * runs before the constructor body, so it already exists when `iniciarComponentes` attaches
	 * it.
	 */
	private final KeyHandler		keyHandler			= new KeyHandler();

	public Registro() {
		super();
		iniciarComponentes();
		// This must come after `iniciarComponentes`, because the fields are only assigned there.
		// Tab order is user, email, repeated email, accept, and `setFocusCycleRoot` keeps that
		// cycle inside this panel.
		setFocusTraversalPolicy(new CustomFocusPolicy(new Component[] {
				texUsuario,
				texCorreo,
				texRepetirCorreo,
				btnAceptar }));
		setFocusCycleRoot(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Dispatch compares the event source by identity against the four buttons; events from any
		// other source are ignored.
		if (e.getSource() == btnAyuda)
			btnAyudaActionPerformed();
		else if (e.getSource() == btnAceptar)
			btnAceptarActionPerformed();
		else if (e.getSource() == btnCancelar)
			btnCancelarActionPerformed();
		else if (e.getSource() == btnOmitir)
			btnOmitirActionPerformed();
	}

	/**
	 * Re-enables the same six inputs that `btnAceptarActionPerformed` disabled and stops the
	 * progress animation. The bar itself stays visible.
	 */
	public void invalido() {
		progressBar.setIndeterminate(false);
		progressBar.setString(null);
		texUsuario.setEnabled(true);
		texCorreo.setEnabled(true);
		texRepetirCorreo.setEnabled(true);
		btnAceptar.setEnabled(true);
		btnCancelar.setEnabled(true);
		btnOmitir.setEnabled(true);
	}

	public void setFoco() {
		texUsuario.requestFocus();
	}

	public void valido() {
		setVisible(false);
	}

	/**
	 * Focus is first moved to the progress bar, so a failed check in `comprobar` can move it back
	 * to the offending field. Only after every check passes are the inputs locked, so the form
	 * cannot be submitted again while the worker runs. The help button is never locked.
	 */
	private void btnAceptarActionPerformed() {
		progressBar.requestFocus();
		if (comprobar()) {
			progressBar.setVisible(true);
			progressBar.setIndeterminate(true);
			progressBar.setString(Misc.getBundle("Registro.progressBar.text"));
			texUsuario.setEnabled(false);
			texCorreo.setEnabled(false);
			texRepetirCorreo.setEnabled(false);
			btnAceptar.setEnabled(false);
			btnCancelar.setEnabled(false);
			btnOmitir.setEnabled(false);
			registrar();
		}
	}

	private void btnAyudaActionPerformed() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * After the warning is closed, this ends the whole JVM with status 0, not just this panel.
	 */
	private void btnCancelarActionPerformed() {
		AplOptionPane.showDialog(this,
				Misc.getBundle("Registro.msg.registroIncompleto"), Misc.getBundle("msg.aviso"),
				JOptionPane.WARNING_MESSAGE);
		System.exit(0);
	}

	/**
	 * Creates the home directory if needed (the `mkdirs` result is ignored), then marks
	 * registration as done and shows authentication. Unlike the pending path in `registrar`,
	 * nothing is written to the config file. The worker also calls this when the answer is not
	 * pending.
	 */
	private void btnOmitirActionPerformed() {
		final File dir = new File(Misc.getHomeDir());
		if (!dir.exists())
			dir.mkdirs();
		setVisible(false);
		TCap.getInstance().registro = true;
		TCap.getInstance().mostrarAutenticacion();
	}

	private boolean comprobar() {
		if (texUsuario.isEmpty()) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido",
					texUsuario.getToolTipText()), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texUsuario.requestFocus();
			return false;
		} else if (!MiscBase.isEmail(texCorreo.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return false;
		} else {
			if (texCorreo.isEmpty() || texRepetirCorreo.isEmpty()) {
				AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido",
						(texCorreo.isEmpty() ? texCorreo.getToolTipText() : texRepetirCorreo.getToolTipText())),
						Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				// only one at the time
				if (texCorreo.isEmpty())
					texCorreo.requestFocus();
				else
					texRepetirCorreo.requestFocus();
				return false;
			} else {
				if (!texCorreo.getText().equals(texRepetirCorreo.getText())) {
					AplOptionPane.showDialog(this,
							Misc.getBundle("Registro.msg.correo"), Misc.getBundle("msg.aviso"),
							JOptionPane.WARNING_MESSAGE);
					texCorreo.requestFocus();
					return false;
				} else
					return true;
			}
		}
	}

	/**
	 * Returns silently if the home directory is missing and cannot be created. Otherwise it loads
	 * the config bean, copies in the name and email from `UserData` (the email goes into both
	 * `email` and `remitente`), and saves the bean back to the same file.
	 */
	private void guardarRegistro() {
		if (!new File(Misc.getHomeDir()).exists() && !new File(Misc.getHomeDir()).mkdirs())
			return;
		TCapBean tCapBean = (TCapBean) Misc.loadBean(TCapBean.class, Misc.getConfigFilename());
		tCapBean.setProfesor(UserData.getInstance().getProfesor());
		tCapBean.setEmail(UserData.getInstance().getCorreo());
		tCapBean.setRemitente(UserData.getInstance().getCorreo());
		Misc.saveBean(Misc.getConfigFilename(), tCapBean);
	}

	/**
	 * Builds the UI from `jfd/Registro.jfd`. The casts require the form to declare `AplTextField`
	 * components. Any exception, such as a missing file or a bad cast, is shown and logged. In
	 * that case the fields assigned after the failing step stay null, and the panel is never added
	 * because `add` is the last step.
	 */
	private void iniciarComponentes() {
		FormCreator formCreator = null;
		try {
			formCreator = new FormCreator(FormLoader.load("jfd/Registro.jfd"));
			JPanel pnlGeneral = formCreator.createPanel();
			formCreator.getLabel("lblUsuario").setText(Misc.getBundle("lblUsuario.text"));
			texUsuario = (AplTextField) formCreator.getTextField("texUsuario");
			MiscComponent.setToolTip(texUsuario, Misc.getBundle("texUsuario.toolTipText"));
			texUsuario.addKeyListener(keyHandler);
			texUsuario.setTextPrompt(Misc.getBundle("texUsuario.textPrompt"));
			formCreator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));
			texCorreo = (AplTextField) formCreator.getTextField("texCorreo");
			MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));
			texCorreo.addKeyListener(keyHandler);
			formCreator.getLabel("lblRepetirCorreo").setText(Misc.getBundle("Registro.lblRepetirCorreo.text"));
			texRepetirCorreo = (AplTextField) formCreator.getTextField("texRepetirCorreo");
			MiscComponent.setToolTip(texRepetirCorreo,
					Misc.getBundle("Registro.texRepetirCorreo.toolTipText"));
			texRepetirCorreo.addKeyListener(keyHandler);
			progressBar = formCreator.getProgressBar("progressBar");
			progressBar.setStringPainted(true);
			progressBar.setVisible(false);
			btnAyuda = formCreator.getButton("btnAyuda");
			// Each tooltip embeds the key text for the same action code that `KeyHandler` reacts
			// to: 4 for help, 42 for accept, 1 for cancel, and Ctrl+O for skip.
			MiscComponent.setToolTip(btnAyuda, Misc.getBundle("btnAyuda.toolTipText",
					new String[] { Misc.getBundle("Registro.title"),
							AbstractKeyHandler.getText(4) }));
			MiscComponent.setButtonIcon(btnAyuda, "ayuda22");
			btnAyuda.addKeyListener(keyHandler);
			btnAyuda.addActionListener(this);
			btnAyuda.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnAceptar = formCreator.getButton("btnAceptar");
			MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.toolTipText",
					new String[] { AbstractKeyHandler.getText(42) }));
			btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
			btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			btnAceptar.addKeyListener(keyHandler);
			btnAceptar.addActionListener(this);
			btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnCancelar = formCreator.getButton("btnCancelar");
			MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.toolTipText",
					new String[] { AbstractKeyHandler.getText(1) }));
			btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
			btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			btnCancelar.addKeyListener(keyHandler);
			btnCancelar.addActionListener(this);
			btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnOmitir = formCreator.getButton("btnOmitir");
			btnOmitir.setText(Misc.getBundle("Registro.btnOmitir.text"));
			MiscComponent.setToolTip(btnOmitir,
					Misc.getBundle("Registro.btnOmitir.toolTipText",
							new String[] { AbstractKeyHandler.getCtrlText(KeyEvent.VK_O) }));
			btnOmitir.addKeyListener(keyHandler);
			btnOmitir.addActionListener(this);
			btnOmitir.setCursor(new Cursor(Cursor.HAND_CURSOR));
			add(pnlGeneral);
		} catch (Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(),
					Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * `construct` stores the typed name and email in `UserData`, then requests a license for that
	 * email. The last argument is true when `TCap` has a project. Any exception is logged and
	 * turned into null, so that `finished` takes its error branch.
	 */
	private void registrar() {
		AbstractAplSwingWorker<String[], Void> sw = new AbstractAplSwingWorker<String[], Void>(
				"Registro.registrar") {

			@Override
			public String[] construct() throws Exception {
				UserData.getInstance().setProfesor(texUsuario.getText());
				UserData.getInstance().setCorreo(texCorreo.getText());
				try {
					return new SocketValidator().getLicense(null, UserData.getInstance().getCorreo(), null, TCap
							.getInstance().getProyecto() != null);
				} catch (Exception e) {
					AplLogger.LOG.error(e.getLocalizedMessage(), e);
					return null;
				}
			}

			@Override
			protected void finished(final String[] data) {
				// On null, the form is unlocked and focus returns to the user field so it can be
				// retried.
				if (data == null) {
					AplOptionPane.showDialog(Registro.this, Misc.getBundle("Registro.msg.registroError"),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					invalido();
					setFoco();
				} else {
					// If the first element contains "PDTE", the registration is saved and
					// authentication is shown. Any other non-null answer only shows a message and
					// goes through the skip path, without saving the config.
					if (data[0].contains("PDTE")) {
						AplOptionPane.showDialog(Registro.this, Misc.getBundle("Registro.msg.registro", texCorreo.getText()),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						guardarRegistro();
						setVisible(false);
						TCap.getInstance().registro = true;
						TCap.getInstance().mostrarAutenticacion();
					} else {
						AplOptionPane.showDialog(Registro.this, Misc.getBundle("Registro.msg.usuario", texCorreo.getText()),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						btnOmitirActionPerformed();
					}
				}
			}
		};
		sw.queue(this);
	}

	/**
	 * Ctrl+O is tested before the action switch. The modifier test is an exact equality, so
	 * Ctrl+Shift+O does not match. The switch still runs afterwards for the same event.
	 */
	private class KeyHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(final KeyEvent e) {
			Component componente = (Component) e.getComponent();
			if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_O) {
				btnOmitir.doClick();
				e.consume();
			}
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				return;
			case 1:
				btnCancelar.doClick();
				break;
			// Action 42 moves forward, user to email to repeated email. On any other component it
			// clicks accept, but only while accept is enabled, so it cannot fire during a running
			// registration.
			case 42:
				if (componente == texUsuario)
					texCorreo.requestFocus();
				else if (componente == texCorreo)
					texRepetirCorreo.requestFocus();
				else {
					if (btnAceptar.isEnabled())
						btnAceptar.doClick();
				}
				break;
			// Action 46 moves backward in a cycle: user goes to repeated email, email goes to
			// user, and anything else goes to email.
			case 46:
				if (componente == texUsuario)
					texRepetirCorreo.requestFocus();
				else if (componente == texCorreo)
					texUsuario.requestFocus();
				else
					texCorreo.requestFocus();
				break;
			case 4:
				btnAyuda.doClick();
				break;
			default:
				return;
			}
			// Only matched actions reach this line; -1 and unknown codes return without consuming
			// the event.
			e.consume();
		}
	}

}
