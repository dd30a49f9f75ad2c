/*
 * Builds the login panel from a form file and collects where the database lives plus an email and
 * password, then hands them to the parent window through validar. Two layouts are chosen by
 * UserData isTCap: host, port and schema fields for a MariaDB server, or a single directory path
 * with a folder chooser. Every button click goes through actionPerformed to a per-button handler,
 * and KeyHandler turns shortcuts into doClick calls on those same buttons. FocusHandler relocks
 * the host, port and schema fields after editing and stores the connection target with
 * TCapMisc.setUrlConnection. ajustarControles is called to lock and unlock the controls around a
 * validation.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * The panel is its own ActionListener: each button wired in iniciarComponentes reports back here,
 * and actionPerformed tells them apart by object identity.
 */
public class Autenticacion extends JPanel implements ActionListener {
	//Constantes.
	private static final long serialVersionUID = -3981934882064292624L;
	/**
	 * Card names must match the cards defined in the form file; CardLayout.show does nothing for a
	 * name it does not know. MARIA and DERBY pick the server or directory layout, TEXTO and COMBO
	 * pick how the schema is entered.
	 */
	private static final String CARD_DERBY = "cardDerby";
	private static final String CARD_MARIA = "cardMaria";
	private static final String CARD_TEXTO = "cardTexto";
	private static final String CARD_COMBO = "cardCombo";

	//Componentes.
	private AplComboBox<Object> cmbEsquema;
	/**
	 * Its text starts as lblBaseDatos.text and is replaced with lblEquipo.text once mostrarDatos
	 * runs.
	 */
	private AplLabel lblBaseDatos;
	/**
	 * In directory mode this holds the path. Its raw text is what gets stored with
	 * setUrlConnection, and existsBD checks it.
	 */
	private AplTextField texBaseDatos;
	/**
	 * Host, port and schema start disabled. The edit buttons unlock them after saving the old
	 * value under client property "", which FocusHandler and mostrarBD read to restore it.
	 */
	private AplTextField texEquipo;
	private AplTextField texPuerto;
	private AplTextField texEsquema;
	private AplTextField texCorreo;
	private JButton btnExaminar;
	private JButton btnEditarEquipo;
	private JButton btnCambiarBD;
	private JButton btnEditarPuerto;
	private JButton btnEditarEsquema;
	private JButton btnAceptar;
	private JButton btnCancelar;
	private JButton btnConectarBD;
	private JButton btnAjustes;
	private JButton btnAyuda;
	private JPanel pnlBaseDatos;
	private JPanel pnlBotones;
	private JPanel pnlEsquema;
	private JPasswordField texClave;
    private JProgressBar progressBar;
	private JToggleButton btnMostrarClave;

	//Otras variables.
	private final TCap parent;
	/**
	 * Both handlers are inner classes, so they read and change the panel's fields directly.
	 */
	private final KeyHandler keyHandler = new KeyHandler();
	private final FocusHandler focusHandler = new FocusHandler();
	/**
	 * Used only in comprobar, to ask whether the chosen schema is locked.
	 */
	private final MariaDbTools mariaDbTools = new MariaDbTools();
	/**
	 * Changed only through setValidado; nothing else in this class writes it.
	 */
	private boolean validado = false;
	@SuppressWarnings("unused")
	protected Timer timer;
	
	//Constructores.
	public Autenticacion(final TCap parent) {
        this.parent = parent;
        // Every component field is assigned from the form here, so this has to run before the
        // focus policy, which needs those fields.
        iniciarComponentes();
        // Tab moves only among these seven fields in this order; disabled ones are skipped by the
        // usual focus rules, and setFocusCycleRoot keeps Tab from leaving the panel.
        setFocusTraversalPolicy(new CustomFocusPolicy(texBaseDatos, texEquipo, texPuerto, texEsquema, cmbEsquema, texCorreo, texClave));
        setFocusCycleRoot(true);
        // Both values come from stored settings. In server mode texBaseDatos is disabled, so its
        // text is filled but cannot be edited.
        texBaseDatos.setText(TCapMisc.getUrlConnection());
        texCorreo.setText(UserData.getInstance().getCorreo());
    }
	
	//Metodos publicos.
	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnExaminar) {
            btnExaminarActionPerformed();
        } else if (e.getSource() == btnEditarEquipo) {
            btnEditarEquipoActionPerformed();
        } else if (e.getSource() == btnCambiarBD) {
            btnCambiarBDActionPerformed();
        } else if (e.getSource() == btnEditarPuerto) {
            btnEditarPuertoActionPerformed();
        } else if (e.getSource() == btnEditarEsquema) {
            btnEditarEsquemaActionPerformed();
        } else if (e.getSource() == btnMostrarClave) {
        	// The true argument returns focus to the password field after the click, unlike the
        	// call from ajustarControles.
        	btnMostrarClaveActionPerformed(true);
        } else if (e.getSource() == btnConectarBD) {
        	btnConectarBDActionPerformed();
        } else if (e.getSource() == btnAjustes) {
        	btnAjustesActionPerformed();
        } else if (e.getSource() == btnAyuda) {
        	btnAyudaActionPerformed();
        } else if (e.getSource() == btnAceptar) {
        	btnAceptarActionPerformed();
        } else if (e.getSource() == btnCancelar) {
        	btnCancelarActionPerformed();
        }
    }
	
	/**
	 * Passing true locks every input while validation runs and shows an indeterminate progress
	 * bar; false unlocks them. Aceptar needs the controls unlocked, a non-empty email and a
	 * password that is not blank after trim, so a password of three spaces keeps it disabled.
	 */
	public void ajustarControles(final boolean deshabilitar) {
		btnAceptar.setEnabled(!deshabilitar && !texCorreo.isEmpty() && String.valueOf(texClave.getPassword()).trim().length() != 0);
        progressBar.setVisible(deshabilitar);
        progressBar.setIndeterminate(deshabilitar);
        btnEditarEquipo.setEnabled(!deshabilitar);
        btnEditarPuerto.setEnabled(!deshabilitar);
        btnEditarEsquema.setEnabled(!deshabilitar);
        texBaseDatos.setEnabled(!deshabilitar);
        btnExaminar.setEnabled(!deshabilitar);
        cmbEsquema.setEnabled(!deshabilitar);
        texCorreo.setEnabled(!deshabilitar);
        texClave.setEnabled(!deshabilitar);
        btnMostrarClave.setEnabled(!deshabilitar);
        // In server mode Ajustes only needs the controls unlocked; in directory mode the typed
        // path must also exist. In server mode ajustarBD runs later and sets it again with its own
        // rule.
        btnAjustes.setEnabled(!deshabilitar && (UserData.getInstance().isTCap() || existsBD()));
        // Tooltip and icon change because this button opens CambiarClave in server mode and
        // Ajustes in directory mode.
        MiscComponent.setToolTip(btnAjustes, Misc.getBundle(UserData.getInstance().isTCap() ? "Autenticacion.btnAjustes.toolTipText.clave" : "Autenticacion.btnAjustes.toolTipText",
				                                            AbstractKeyHandler.getCtrlText(KeyEvent.VK_J)));
        MiscComponent.setButtonIcon(btnAjustes, UserData.getInstance().isTCap() ? "editarClave22" : "ajustes22");
        btnCancelar.setEnabled(!deshabilitar);
        // When locking, the message is Autenticacion.iniciar in server mode or
        // Autenticacion.desencriptar otherwise. When unlocking, null is passed while the bar is
        // being hidden.
        setMensaje(deshabilitar ? UserData.getInstance().isTCap() ? Misc.getBundle("Autenticacion.iniciar") : Misc.getBundle("Autenticacion.desencriptar") : null);
        // A visible password is masked again before the field is locked. The handler is called
        // with false so focus is not sent to a field that is being disabled.
        if (deshabilitar && btnMostrarClave.isSelected()) {
        	btnMostrarClave.setSelected(false);
        	btnMostrarClaveActionPerformed(false);
        }
        ((CardLayout) pnlBaseDatos.getLayout()).show(pnlBaseDatos, UserData.getInstance().isTCap() ? CARD_MARIA : CARD_DERBY);
        ((CardLayout) pnlBotones.getLayout()).show(pnlBotones, UserData.getInstance().isTCap() ? CARD_MARIA : CARD_DERBY);
        ((CardLayout) pnlEsquema.getLayout()).show(pnlEsquema, UserData.getInstance().getBaseDatos() == null || !texEsquema.isEmpty() ? CARD_TEXTO : CARD_COMBO);
        btnExaminar.setVisible(!UserData.getInstance().isTCap());
        if (UserData.getInstance().isTCap()) {
        	// deshabilitar is passed on as ajustarBD's mostrar flag, so true disables the server
        	// buttons as well.
        	ajustarBD(deshabilitar);
        } else {
        	btnConectarBD.setVisible(false);
        }
	}
	
	public String getEquipo() {
		return texEquipo.getText();
	}
	
	public String getEsquema() {
		// The combo branch needs a selected item, since getSelectedItem returns null on an empty
		// model.
		return UserData.getInstance().getBaseDatos() == null || !texEsquema.isEmpty() ? texEsquema.getText() : cmbEsquema.getSelectedItem().toString();
	}
	
	public String getPuerto() {
		return texPuerto.getText();
	}
	
	public String getUrl() {
		return "jdbc:mariadb://" + getEquipo() + ":" + getPuerto() + "/" + getEsquema();
	}
	
	public boolean isValidado() {
		return validado;
	}

	/**
	 * Fills the server fields from stored settings. With no base database, host and port are
	 * unlocked for typing and the schema gets ConectarBD.ESQUEMA.
	 */
	public void mostrarDatos(final List<String> esquemas) {
		lblBaseDatos.setText(Misc.getBundle("lblEquipo.text"));
		if (UserData.getInstance().getBaseDatos() == null) {
			texEquipo.setEnabled(true);
			texPuerto.setEnabled(true);
			texEsquema.setText(ConectarBD.ESQUEMA);
		} else {
			// A host already set to localhost is kept, so a switch made with btnCambiarBD is not
			// undone.
			if (!TCapMisc.isLocalHost(getEquipo())) {
				texEquipo.setText(TCapMisc.getEquipo());
			}
			texPuerto.setText(TCapMisc.getPuerto());
			// A null list or a single schema uses the text field. Two or more fill the combo and
			// select the stored schema. An empty list leaves both controls as they were.
			if (esquemas == null || esquemas.size() == 1) {
				texEsquema.setText(TCapMisc.getEsquema());
			} else if (!esquemas.isEmpty()) {
				cmbEsquema.setModel(new DefaultComboBoxModel<>(esquemas.toArray()));
				cmbEsquema.setSelectedItem(TCapMisc.getEsquema());
			}
			// The stored password is offered only once: the flag is cleared straight away, so a
			// later call leaves the field blank.
			texClave.setText(TCap.getInstance().clave ? MariaDbTools.password : "");
			TCap.getInstance().clave = false;
		}
		// The button strip is hidden only while a combo of several schemas is in use. For example,
		// three schemas with a base database set hide it.
		pnlBotones.setVisible(UserData.getInstance().getBaseDatos() == null || esquemas == null || esquemas.size() == 1);
		texCorreo.setText(UserData.getInstance().getCorreo());
	}
	
	/**
	 * Focuses the first empty field in screen order. In server mode, host and port count only
	 * while they are unlocked, and the password field is the fallback.
	 */
	public void setFoco() {
        if (UserData.getInstance().isTCap()) {
    		if (texEquipo.isEmpty() && texEquipo.isEnabled()) {
    			texEquipo.requestFocus();
    		} else if (texPuerto.isEmpty() && texPuerto.isEnabled()) {
    			texPuerto.requestFocus();
    		} else if (texCorreo.isEmpty()) {
    			texCorreo.requestFocus();
    		} else {
    			texClave.requestFocus();
			}
        } else if (texBaseDatos.isEmpty()) {
        	texBaseDatos.requestFocus();
        } else if (texCorreo.isEmpty()) {
			texCorreo.requestFocus();
		} else {
			texClave.requestFocus();
		}
	}
	
	public void setMensaje(final String mensaje) {
		progressBar.setString(mensaje);
	}
	
	public void setValidado(final boolean validado) {
		this.validado = validado;
	}
	
	/**
	 * Only a bean without an email is changed. The typed address becomes both email and sender,
	 * and the bean is saved to the config file. An existing email is never overwritten.
	 */
	public void valido(final TCapBean bean) {
		if (bean.getEmail() == null) {
			bean.setEmail(texCorreo.getText());
			bean.setRemitente(texCorreo.getText());
			Misc.saveBean(Misc.getConfigFilename(), bean);
		}
	}
	
	//Metodos privados.
	private void ajustarBD(final boolean mostrar) {
		// Switching between the stored host and localhost needs a base database,
		// TCapMisc.isLocalHost() to be false and the controls unlocked.
		btnCambiarBD.setEnabled(UserData.getInstance().getBaseDatos() != null && !TCapMisc.isLocalHost() && !mostrar);
		// aux is true when the host field is not localhost. It picks the "local" tooltip and the
		// usuarios18 icon, otherwise "comun" and grupos18.
		final boolean aux = UserData.getInstance().isTCap() && !TCapMisc.isLocalHost(getEquipo());
		MiscComponent.setToolTip(btnCambiarBD, Misc.getBundle("Autenticacion.btnCambiarBD.toolTipText." + (aux ? "local" : "comun"),
				                                              AbstractKeyHandler.getCtrlText(KeyEvent.VK_D)));
		MiscComponent.setButtonIcon(btnCambiarBD, aux ? "usuarios18" : "grupos18");
		btnConectarBD.setVisible(true);
		// Connect and settings both require the controls to be unlocked and non-null host, port
		// and schema values. This overrides the btnAjustes state set earlier in ajustarControles.
		btnConectarBD.setEnabled(!mostrar && getEquipo() != null && getPuerto() != null && getEsquema() != null);
		btnAjustes.setEnabled(!mostrar && getEquipo() != null && getPuerto() != null && getEsquema() != null);
	}
	
	private void btnAceptarActionPerformed() {
		if (UserData.getInstance().isTCap()) {
			// Moves focus off any host, port or schema field being edited, so FocusHandler relocks
			// it.
			btnAceptar.requestFocus();
		}
		// On success the controls are locked before validation. The target is stored as a
		// comma-joined string, for example "host1,3307,datos" in server mode, or as the plain path
		// text in directory mode.
		if (comprobar()) {
            ajustarControles(true);
            if (UserData.getInstance().isTCap()) {
            	UserData.getInstance().setEsquema(true);
            	// setEsquema(true) here is what later makes btnCancelar save the configuration and
            	// exit instead of returning to the previous screen.
            	TCapMisc.setUrlConnection(String.join(",", getEquipo(), getPuerto(), getEsquema()));
            	parent.setClaveCorrecta(null);
            } else {
            	TCapMisc.setUrlConnection(texBaseDatos.getText());
            }
        	// The password char array is turned into a String before being passed on.
        	parent.validar(texCorreo.getText(), String.valueOf(texClave.getPassword()));
		}
	}	
	
	/**
	 * Server mode opens CambiarClave with the current host, port and email. Directory mode first
	 * stores the typed path and then opens Ajustes.
	 */
	private void btnAjustesActionPerformed() {
		if (UserData.getInstance().isTCap()) {
			TCap.getInstance().mostrarInicio(new CambiarClave(TCap.getInstance(), getEquipo(), texPuerto.getText(), texCorreo.getText()),
	                                         Misc.getBundle("CambiarClave.title"));
		} else {
			TCapMisc.setUrlConnection(texBaseDatos.getText());
			TCap.getInstance().mostrarInicio(new Ajustes(TCap.getInstance()), Misc.getBundle("Ajustes.title"));
		}
	}
	
	private void btnAyudaActionPerformed() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Toggles the host between the stored host and "localhost". The connection is stored only when
	 * moving away from localhost. ajustarBD then sets tooltip and icon again from the new host
	 * text, with the shortcut text added.
	 */
	private void btnCambiarBDActionPerformed() {
		final boolean aux = TCapMisc.isLocalHost(getEquipo());
		texEquipo.setText(aux ? TCapMisc.getEquipo() : "localhost");
		MiscComponent.setToolTip(btnCambiarBD, Misc.getBundle("Autenticacion.btnCambiarBD.toolTipText." + (aux ? "local" : "comun")));
		MiscComponent.setButtonIcon(btnCambiarBD, aux ? "usuarios18" : "grupos18");
		if (aux) {
			TCapMisc.setUrlConnection(String.join(",", getEquipo(), getPuerto(), getEsquema()));
		}
		ajustarBD(false);
		texClave.requestFocus();
	}

	/**
	 * In registration mode it goes back to authentication. In server mode after a schema was
	 * chosen, it saves the configuration and ends the JVM. Otherwise it leaves server mode and
	 * shows authentication again.
	 */
	private void btnCancelarActionPerformed() {
		if (TCap.getInstance().registro) {
			TCap.getInstance().mostrarAutenticacion();
		} else if (UserData.getInstance().isTCap() && UserData.getInstance().isEsquema()) {
			TCap.getInstance().guardarConfiguracion(true);
			System.exit(0);
		} else {
			UserData.getInstance().setTCap(false);
			TCap.getInstance().mostrarAutenticacion();
		}
	}
	
	public void btnConectarBDActionPerformed() {
		// Opens ConectarBD with the values as they stand now, including the typed password as
		// plain text.
		TCap.getInstance().mostrarInicio(new ConectarBD(getEquipo(), getPuerto(), getEsquema(), texCorreo.getText(), String.valueOf(texClave.getPassword()), false, true),
										 Misc.getBundle("ConectarBD.title"));
	}
	
	private void btnEditarEquipoActionPerformed() {
		// Saves the current host under client property "" so it can be restored. Host switching is
		// blocked while the host is being edited, and ajustarBD turns it back on when focus
		// leaves.
		texEquipo.putClientProperty("", getEquipo());
        texEquipo.setEnabled(true);
        texEquipo.requestFocus();
        btnCambiarBD.setEnabled(false);
    }
	
	private void btnEditarEsquemaActionPerformed() {
		// Same pattern as the host and port buttons: save, unlock, focus. Here the value comes
		// from getEsquema, so it may be the combo selection.
		texEsquema.putClientProperty("", getEsquema());
		texEsquema.setEnabled(true);
		texEsquema.requestFocus();
	}
	
	private void btnEditarPuertoActionPerformed() {
		texPuerto.putClientProperty("", getPuerto());
		texPuerto.setEnabled(true);
		texPuerto.requestFocus();
	}
	
	/**
	 * Only folders can be picked. An empty field passes null to setCurrentDirectory, which opens
	 * the chooser in the user's default directory.
	 */
	private void btnExaminarActionPerformed() {
		final JFileChooser dialogo = new JFileChooser();
        TCapMisc.setApproveButton(dialogo);
        dialogo.setDialogTitle(texBaseDatos.getToolTipText());
        dialogo.setCurrentDirectory(texBaseDatos.isEmpty() ? null : new File(texBaseDatos.getText()));
        dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (dialogo.showOpenDialog(TCap.getInstance().getPanel()) == JFileChooser.APPROVE_OPTION) {
        	texBaseDatos.setText(dialogo.getSelectedFile().toString());
        	// Settings become available only if the chosen path exists. Focus moves on whether or
        	// not the dialog was approved.
        	btnAjustes.setEnabled(existsBD());
        }
        if (texCorreo.isEmpty()) {
        	texCorreo.requestFocus();
        } else {
        	texClave.requestFocus();
        }
	}
    
	@SuppressWarnings("static-access")
	private void btnMostrarClaveActionPerformed(final boolean focus) {
		MiscComponent.setButtonIcon(btnMostrarClave, btnMostrarClave.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(btnMostrarClave, Misc.getBundle("btnMostrarClave.toolTipText" + (btnMostrarClave.isSelected() ? ".ocultar" : ""),
				AbstractKeyHandler.getText(11)));
		texClave.setEchoChar(btnMostrarClave.isSelected() ? (char) 0 : (Character) UIManager.get("PasswordField.echoChar"));
		if (focus) {
			texClave.requestFocus();
		}
	}
	
	/**
	 * Stores host,port,schema only when host and port are filled and either the port was the
	 * edited field or the host is not localhost. For example, leaving the host as "localhost"
	 * stores nothing, but editing the port while the host is localhost does store it.
	 */
	private void cambiarBD(final AplTextField tex) {
		if (!texEquipo.isEmpty() && !texPuerto.isEmpty() && 
			(tex == texPuerto || !TCapMisc.isLocalHost(texEquipo.getText()))) {
			TCapMisc.setUrlConnection(String.join(",", getEquipo(), getPuerto(), getEsquema()));
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, which shows a warning, focuses the field
	 * involved and returns false. The first two checks apply only in directory mode.
	 */
	private boolean comprobar() {
		// Si falta el directorio de la base de datos.
		if (!UserData.getInstance().isTCap() && texBaseDatos.isEmpty()) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido", texBaseDatos.getToolTipText()),
					                 Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texBaseDatos.requestFocus();
			return false;
		// Si el directorio no es correcto.
		} else if (!UserData.getInstance().isTCap() && (!new File(texBaseDatos.getText()).isDirectory() || !existsBD())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texBaseDatos.requestFocus();
			return false;
		// Si es un correo electronico.
		} else if (!MiscBase.isEmail(texCorreo.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return false;
		// Si esta bloqueado.
		} else if (UserData.getInstance().isTCap()) {
			// Only a definite true blocks login; a null answer lets it pass.
			final Boolean bloqueado = mariaDbTools.isSchemaLocked(getEsquema());
			if (bloqueado != null && bloqueado) {
				AplOptionPane.showDialog(this, Misc.getBundle("Autenticacion.msg.bloqueado", getEsquema()),
						                 Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				cmbEsquema.requestFocus();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true only for a non-empty path that exists on disk. Any exception while building the
	 * path is logged and counts as false.
	 */
	private boolean existsBD() { //previa comprobacion de que texBaseDatos no este vacio.
		boolean exists = false;
		try {
			exists = !texBaseDatos.isEmpty() && Paths.get(texBaseDatos.getText()).toFile().exists();
		} catch (final Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
		return exists;
	}
	
	private void iniciarComponentes() {
		FormCreator formCreator = null;
		try {
			// Components are looked up by their names in the loaded form, and the casts require
			// the form to create the Apl component classes. If anything throws, an error dialog is
			// shown and the fields not yet assigned stay null.
			formCreator = new FormCreator(FormLoader.load("jfd/Autenticacion.jfd"));
			final JPanel pnlGeneral = formCreator.createPanel();
			//Paneles.
			pnlBaseDatos = formCreator.getPanel("pnlBaseDatos");
			((CardLayout) pnlBaseDatos.getLayout()).show(pnlBaseDatos, UserData.getInstance().isTCap() ? CARD_MARIA : CARD_DERBY);
			pnlBotones = formCreator.getPanel("pnlBotones");
			((CardLayout) pnlBotones.getLayout()).show(pnlBotones, UserData.getInstance().isTCap() ? CARD_MARIA : CARD_DERBY);
			pnlEsquema = formCreator.getPanel("pnlEsquema");
			((CardLayout) pnlEsquema.getLayout()).show(pnlEsquema, UserData.getInstance().getBaseDatos() == null ? CARD_TEXTO : CARD_COMBO);
			//Contenidos.
			lblBaseDatos = (AplLabel) formCreator.getLabel("lblBaseDatos");
			lblBaseDatos.setText(Misc.getBundle("lblBaseDatos.text"));
			texBaseDatos = (AplTextField) formCreator.getTextField("texBaseDatos");
			MiscComponent.setToolTip(texBaseDatos, Misc.getBundle("texBaseDatos.toolTipText"));
			texBaseDatos.addKeyListener(keyHandler);
			texBaseDatos.setEnabled(!UserData.getInstance().isTCap());
			btnExaminar = formCreator.getButton("btnExaminar");
			MiscComponent.setToolTip(btnExaminar, Misc.getBundle("Autenticacion.btnExaminar.toolTipText", AbstractKeyHandler.getText(19)));
			MiscComponent.setButtonIcon(btnExaminar, "examinar18");
			btnExaminar.addKeyListener(keyHandler);
			btnExaminar.addActionListener(this);
			btnExaminar.setCursor(new Cursor(Cursor.HAND_CURSOR));
			texEquipo = (AplTextField) formCreator.getTextField("texEquipo");
			MiscComponent.setToolTip(texEquipo, Misc.getBundle("texEquipo.toolTipText"));
			texEquipo.addKeyListener(keyHandler);
			texEquipo.addFocusListener(focusHandler);
			// Host, port and schema start locked and are opened only through their edit buttons or
			// shortcuts.
			texEquipo.setEnabled(false);
			btnEditarEquipo = formCreator.getButton("btnEditarEquipo");
			MiscComponent.setToolTip(btnEditarEquipo, Misc.getBundle("btnEditarEquipo.toolTipText", AbstractKeyHandler.getText(19)));
			MiscComponent.setButtonIcon(btnEditarEquipo, "editar18");
			btnEditarEquipo.addKeyListener(keyHandler);
			btnEditarEquipo.addActionListener(this);
			btnEditarEquipo.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnCambiarBD = formCreator.getButton("btnCambiarBD");
			btnCambiarBD.addKeyListener(keyHandler);
			btnCambiarBD.addActionListener(this);
			btnCambiarBD.setCursor(new Cursor(Cursor.HAND_CURSOR));
			formCreator.getLabel("lblPuerto").setText(Misc.getBundle("lblPuerto.text"));
			texPuerto = (AplTextField) formCreator.getTextField("texPuerto");
			MiscComponent.setToolTip(texPuerto, Misc.getBundle("texPuerto.toolTipText"));
			// The port field gets its own document, so any text must be set after this call;
			// mostrarDatos does that later.
			texPuerto.setDocument(new NumericDocument(4));
			texPuerto.addKeyListener(keyHandler);
			texPuerto.addFocusListener(focusHandler);
			texPuerto.setEnabled(false);
			btnEditarPuerto = formCreator.getButton("btnEditarPuerto");
			MiscComponent.setToolTip(btnEditarPuerto, Misc.getBundle("btnEditarPuerto.toolTipText", AbstractKeyHandler.getCtrlText(KeyEvent.VK_P)));
			MiscComponent.setButtonIcon(btnEditarPuerto, "editar18");
			btnEditarPuerto.addKeyListener(keyHandler);
			btnEditarPuerto.addActionListener(this);
			btnEditarPuerto.setCursor(new Cursor(Cursor.HAND_CURSOR));
			formCreator.getLabel("lblEsquema").setText(Misc.getBundle("lblEsquema.text"));
			texEsquema = (AplTextField) formCreator.getTextField("texEsquema");
			MiscComponent.setToolTip(texEsquema, Misc.getBundle("texEsquema.toolTipText"));
			texEsquema.addKeyListener(keyHandler);
			texEsquema.addFocusListener(focusHandler);
			texEsquema.setEnabled(false);
			btnEditarEsquema = formCreator.getButton("btnEditarEsquema");
			MiscComponent.setToolTip(btnEditarEsquema, Misc.getBundle("btnEditarEsquema.toolTipText", AbstractKeyHandler.getText(22)));
			MiscComponent.setButtonIcon(btnEditarEsquema, "editar18");
			btnEditarEsquema.addKeyListener(keyHandler);
			btnEditarEsquema.addActionListener(this);
			btnEditarEsquema.setCursor(new Cursor(Cursor.HAND_CURSOR));
			cmbEsquema = (AplComboBox<Object>) formCreator.getComboBox("cmbEsquema");
			MiscComponent.setToolTip(cmbEsquema, Misc.getBundle("Autenticacion.cmbEsquema.toolTipText"));
			cmbEsquema.addKeyListener(keyHandler);
			formCreator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));
			texCorreo = (AplTextField) formCreator.getTextField("texCorreo");
			MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));
			texCorreo.addKeyListener(keyHandler);
			formCreator.getLabel("lblClave").setText(Misc.getBundle("lblClave.text"));
			texClave = formCreator.getPasswordField("texClave");
			MiscComponent.setToolTip(texClave, Misc.getBundle("texClave.toolTipText"));
			texClave.addKeyListener(keyHandler);
			btnMostrarClave = formCreator.getToggleButton("btnMostrarClave");
			MiscComponent.setToolTip(btnMostrarClave, Misc.getBundle("btnMostrarClave.toolTipText", AbstractKeyHandler.getText(11)));
			MiscComponent.setButtonIcon(btnMostrarClave, "ocultar18");
			btnMostrarClave.addKeyListener(keyHandler);
			btnMostrarClave.addActionListener(this);
			btnMostrarClave.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// Starts unselected so it matches the masked password and the ocultar18 icon.
			btnMostrarClave.setSelected(false);
			progressBar = formCreator.getProgressBar("progressBar");
			progressBar.setStringPainted(true);
			progressBar.setVisible(false);
			btnConectarBD = formCreator.getButton("btnConectarBD");
			MiscComponent.setToolTip(btnConectarBD, Misc.getBundle("Autenticacion.btnConectarBD.toolTipText", AbstractKeyHandler.getCtrlText(KeyEvent.VK_B)));
			MiscComponent.setButtonIcon(btnConectarBD, "baseDatos22");
			btnConectarBD.addKeyListener(keyHandler);
			btnConectarBD.addActionListener(this);
			btnConectarBD.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnAjustes = formCreator.getButton("btnAjustes");
			MiscComponent.setButtonIcon(btnAjustes, "editarClave22");
			btnAjustes.addKeyListener(keyHandler);
			btnAjustes.addActionListener(this);
			btnAjustes.setCursor(new Cursor(Cursor.HAND_CURSOR));
	        btnAyuda = formCreator.getButton("btnAyuda");
	        MiscComponent.setToolTip(btnAyuda, Misc.getBundle("btnAyuda.toolTipText", Misc.getBundle("Autenticacion.title"), AbstractKeyHandler.getText(4)));
			MiscComponent.setButtonIcon(btnAyuda, "ayuda22");
			btnAyuda.addKeyListener(keyHandler);
	        btnAyuda.addActionListener(this);
	        btnAyuda.setCursor(new Cursor(Cursor.HAND_CURSOR));
	        btnAceptar = formCreator.getButton("btnAceptar");
			MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.toolTipText", AbstractKeyHandler.getText(42)));
			btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
			btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			btnAceptar.addKeyListener(keyHandler);
	        btnAceptar.addActionListener(this);
	        // Starts disabled; keyReleased and ajustarControles turn it on once the required
	        // fields are filled.
	        btnAceptar.setEnabled(false);
	        btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
	        btnCancelar = formCreator.getButton("btnCancelar");
			MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.toolTipText", AbstractKeyHandler.getText(1)));
			btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
			btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			btnCancelar.addKeyListener(keyHandler);
	        btnCancelar.addActionListener(this);
	        btnCancelar.setEnabled(true);
	        btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));
	        //Añadir.
	        add(pnlGeneral);
			// 180000 ms is three minutes; the listener only stops the timer.
			timer = new Timer(180000, new ActionListener() { //3 min.
		    	@Override
            	public void actionPerformed(final ActionEvent e) {
            		timer.stop();
		        }
            });
		} catch (final Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
    }

	//Subclases.
	private class FocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			if (!(e.getComponent() instanceof AbstractAplField)) {
				return;
			}
			final AbstractAplField componente = (AbstractAplField) e.getComponent();
			componente.setEnabled(false);
			if (componente.isEmpty()) {
				componente.setText((String) componente.getClientProperty(""));
			}
			if (componente == texEquipo) {
				cambiarBD(texEquipo);
			} else if (componente == texPuerto) {
				cambiarBD(texPuerto);
			} else {
				// Any other field, including the schema field, goes through cambiarBD under the
				// host and localhost rule.
				cambiarBD(texEsquema);
			}
			ajustarBD(false);
		}
	}
	
	/**
	 * Maps keys to button clicks so the keyboard and the mouse take the same code paths.
	 */
	private class KeyHandler extends AbstractKeyHandler {
		public KeyHandler() {
			super();
		}
		
		@Override
		public void keyPressed(final KeyEvent e) {
			final Component componente = e.getComponent();
	        // Needs exactly the Ctrl modifier, so Ctrl+Shift with the same key matches none of
	        // these. The P, D and B shortcuts work only in server mode; J works in both.
	        if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
	        	if (UserData.getInstance().isTCap()) {
			        if (e.getKeyCode() == KeyEvent.VK_P) {
					    btnEditarPuerto.doClick();
					    e.consume();
			        } else if (e.getKeyCode() == KeyEvent.VK_D) {
				        btnCambiarBD.doClick();
				        e.consume();
			        } else if (e.getKeyCode() == KeyEvent.VK_B) {
				        btnConectarBD.doClick();
				        e.consume();
			        }
	        	}
		        if (e.getKeyCode() == KeyEvent.VK_J) {
		        	btnAjustes.doClick();
		        	e.consume();
		        }
	        }
			// The numbers are AbstractKeyHandler action codes, the same ones quoted in the
			// tooltips set in iniciarComponentes. Every case consumes the event.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 1:
				// While any server field is unlocked, this action undoes that edit instead of
				// cancelling the login.
				if (texEquipo.isEnabled() || texPuerto.isEnabled() || texEsquema.isEnabled()) {
	                mostrarBD(componente);
	            } else {
	        		btnCancelar.doClick();
	            }
				e.consume();
				break;
			case 4:
				btnAyuda.doClick();
				e.consume();
				break;
			case 11:
				// Toggles password visibility only when the password field has focus; elsewhere
				// the key is still consumed.
				if (componente == texClave) {
					btnMostrarClave.doClick();
				}
				e.consume();
				break;
			case 19:
				// Opens host editing in server mode and the folder chooser in directory mode,
				// matching the tooltips given to both buttons.
				if (UserData.getInstance().isTCap()) {
					btnEditarEquipo.doClick();
				} else {
					btnExaminar.doClick();
				}
				e.consume();
				break;
			case 22:
				if (UserData.getInstance().isTCap()) {
					btnEditarEsquema.doClick();
				}
				e.consume();
				break;
			// The path field and, in directory mode, the email field step forward. Host, port and
			// email never press Aceptar, and a disabled Aceptar never fires, so those cases go to
			// setFoco.
			case 42:
				if (componente == texBaseDatos) {
					texCorreo.requestFocus();
					e.consume();
				} else if (componente == texCorreo && !UserData.getInstance().isTCap()) {
					texClave.requestFocus();
					e.consume();
				} else if (componente != texEquipo && componente != texPuerto && componente != texCorreo && btnAceptar.isEnabled()) {
					btnAceptar.doClick();
					e.consume();
				} else {
					setFoco();
					e.consume();
				}
				break;
			// Moves focus along a short cycle: path to password, email to password or path
			// depending on the mode, and any other field to email.
			case 46:
				if (componente == texBaseDatos) {
					texClave.requestFocus();
				} else if (componente == texCorreo) {
					if (UserData.getInstance().isTCap()) {
						texClave.requestFocus();
					} else {
						texBaseDatos.requestFocus();
					}
				} else {
					texCorreo.requestFocus();
				}
				e.consume();
				break;
			}
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			if (e.getComponent() == texBaseDatos) {
				btnAjustes.setEnabled(existsBD());
			} else if (e.getComponent() == texCorreo || e.getComponent() == texClave) {
				final boolean aux = UserData.getInstance().isTCap() ? !texEquipo.isEmpty() && !texPuerto.isEmpty() : existsBD();
				btnAceptar.setEnabled(aux && !texCorreo.isEmpty() && String.valueOf(texClave.getPassword()).trim().length() != 0);
			}
		}
		
		/**
		 * Unlike FocusHandler, this always restores the saved value, throwing away whatever was
		 * typed. Host switching is allowed again only when TCapMisc.isLocalHost() is false.
		 */
		private void mostrarBD(final Component componente) {
			if (!(componente instanceof AbstractAplField)) {
				return;
			}
			final AbstractAplField tex = (AbstractAplField) componente;
			tex.setEnabled(false);
			tex.setText((String) tex.getClientProperty(""));
			btnCambiarBD.setEnabled(!TCapMisc.isLocalHost());
			texClave.requestFocus();
		}
	}
}
