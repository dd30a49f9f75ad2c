/*
 * Swing panel that collects MariaDB connection details (host, port, schema, user, password and, in
 * import mode, an e-mail) and then either checks a login or creates or migrates the schema. The
 * `importar` flag picks the mode: import mode fixes the user to root and asks for an e-mail, while
 * connect mode offers a combo of users. Accepting validates the schema, copies the fields into
 * static `MariaDbTools` settings and queues a worker whose result moves `TCap` to the next screen
 * or re-enables the form. Host, port and schema stay disabled until their edit buttons are
 * pressed. The previous value is kept in a client property under the empty key, so focus loss or
 * Escape can restore it.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;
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
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.api.FlywayException;

/**
 * The unchecked warning comes from casting the form's combo box to `AplComboBox<Object>` in
 * `iniciarComponentes`.
 */
@SuppressWarnings("unchecked")
public class ConectarBD extends JPanel implements ActionListener {

	private static final long serialVersionUID = 3435036673566456086L;

	private static final String ROOT = "root";

	private static final String TCAP_ADMIN = "tcapadmin";
	private static final String BACKUP_USER = "backupuser";

	private static final String PUERTO = "3306";
	private static final String ROLE_TCAP_MANAGER = "TCapManager";

	/**
	 * Computed once when the class loads: on Windows the folder sits under the working directory,
	 * elsewhere under the user's home, always in a `backup` subfolder.
	 */
	private static final String BACKUP_DIRECTORIO = Paths.get(
			(MiscComponent.isWindowsOS() ? System.getProperty("user.dir") : System.getProperty("user.home")),
			"backup").toString();

	/**
	 * Read from the `TCap` singleton during class initialisation, so that instance must exist
	 * before this class is first used. The chosen prefix then stays fixed, and `comprobar` rejects
	 * any schema that does not start with it.
	 */
	public static final String ESQUEMA = TCap.getInstance().getProyecto() == null ? "tcap" : "tcap_ps";

	/**
	 * These names must match the cards registered in `pnlUsuario`'s `CardLayout`, because `show`
	 * silently does nothing for an unknown name.
	 */
	private static final String CARD_TEX = "cardTex";
	private static final String CARD_CMB = "cardCmb";

	private AplComboBox<Object> cmbUsuario;

	private AplTextField texEquipo;
	private AplTextField texPuerto;
	private AplTextField texEsquema;
	private AplTextField texUsuario;

	private AplTextField texCorreo;

	private JButton btnEditarEquipo;
	private JButton btnEditarPuerto;
	private JButton btnEditarEsquema;
	private JButton btnAceptar;
	private JButton btnCancelar;
	private JButton btnAyuda;

	private JPanel pnlUsuario;
	private JPasswordField texClave;
	private JProgressBar progressBar;
	private JToggleButton btnMostrarClave;

	private final KeyHandler keyHandler = new KeyHandler();
	private final FocusHandler focusHandler = new FocusHandler();

	private final MariaDbTools mariaDbTools = new MariaDbTools();

	/**
	 * Constructor values are kept so that `cargarDatos` can fill the fields and `isCardTex` can
	 * decide the layout from the original host, even after the user has edited it.
	 */
	private final String equipo;
	private final String puerto;
	private final String esquema;
	private final String correo;
	private final String clave;
	private final boolean importar;
	private final boolean ocultarCorreo;

	/**
	 * The order matters: components must exist before the focus policy references them, and
	 * `ajustarControles(false)` runs last to clear the password and put focus on it. The focus
	 * cycle is password then e-mail when the text card is used with a visible e-mail; combo then
	 * password for a local connect; otherwise host, port, schema, password.
	 */
	public ConectarBD(final String equipo, final String puerto, final String esquema, final String correo,
			final String clave, final boolean importar, final boolean ocultar) {
		this.equipo = equipo;
		this.puerto = puerto;
		this.esquema = esquema;
		this.correo = correo;
		this.clave = clave;
		this.importar = importar;
		this.ocultarCorreo = ocultar;
		iniciarComponentes();
		if (isCardTex() && !ocultar) {
			setFocusTraversalPolicy(new CustomFocusPolicy(texClave, texCorreo));
		} else if (!isCardTex()) {
			setFocusTraversalPolicy(new CustomFocusPolicy(cmbUsuario, texClave));
		} else {
			setFocusTraversalPolicy(new CustomFocusPolicy(texEquipo, texPuerto, texEsquema, texClave));
		}
		setFocusCycleRoot(true);
		cargarDatos();
		ajustarControles(false);
	}

	/**
	 * Import mode on localhost with the default port and schema, with the e-mail hidden; the
	 * non-null `clave` makes `importarBD` migrate rather than create.
	 */
	public ConectarBD(String correo, String clave) {
		this("localhost", PUERTO, ESQUEMA, correo, clave, true, true);
	}

	/**
	 * Import mode with no password, so `importarBD` takes the create path and uses no source
	 * database URL.
	 */
	public ConectarBD(String correo, boolean correoOculto) {
		this("localhost", PUERTO, ESQUEMA, correo, null, true, correoOculto);
	}

	/**
	 * Dispatches on the source's identity; every button gets this panel as its listener in
	 * `iniciarComponentes`.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnEditarEquipo) {
			btnEditarEquipoActionPerformed();
		} else if (e.getSource() == btnEditarPuerto) {
			btnEditarPuertoActionPerformed();
		} else if (e.getSource() == btnEditarEsquema) {
			btnEditarEsquemaActionPerformed();
		} else if (e.getSource() == btnMostrarClave) {
			btnMostrarClaveActionPerformed(true/* focus */);
		} else if (e.getSource() == btnAyuda) {
			btnAyudaActionPerformed();
		} else if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		} else if (e.getSource() == btnCancelar) {
			btnCancelarActionPerformed();
		}
	}

	public void setFoco() {
		texClave.requestFocus();
	}

	/**
	 * Called with true while a worker runs and with false to reset the form. Accept is disabled in
	 * both cases and is only re-enabled from `KeyHandler.keyReleased`, once the user types again.
	 */
	private void ajustarControles(boolean deshabilitar) {
		btnAceptar.setEnabled(false);
		progressBar.setVisible(deshabilitar);
		progressBar.setIndeterminate(deshabilitar);
		btnEditarEquipo.setEnabled(!deshabilitar);
		btnEditarPuerto.setEnabled(!deshabilitar);
		btnEditarEsquema.setEnabled(!deshabilitar);
		cmbUsuario.setEnabled(!deshabilitar);
		texClave.setEnabled(!deshabilitar);
		texCorreo.setEnabled(!deshabilitar);
		btnMostrarClave.setEnabled(!deshabilitar);
		btnCancelar.setEnabled(!deshabilitar);
		if (deshabilitar) {
			// Unselects the show-password toggle and reapplies the echo character, so the password
			// is masked while the controls are locked.
			if (btnMostrarClave.isSelected()) {
				btnMostrarClave.setSelected(false);
				btnMostrarClaveActionPerformed(false/* focus */);
			}
		} else {
			// Resetting also erases the typed password, so after a failed attempt the user must
			// enter it again.
			setMensaje(null);
			texClave.setText(null);
			texClave.requestFocus();
		}
	}

	/**
	 * The static `MariaDbTools` fields written here are shared state that the worker reads later,
	 * for example `MariaDbTools.username` in `conectarBD`.
	 */
	private void btnAceptarActionPerformed() {
		if (!comprobar()) {
			return;
		}
		MariaDbTools.setHost(texEquipo.getText());
		MariaDbTools.setPort(texPuerto.getText());
		MariaDbTools.setSchema(getEsquema());
		// In import mode `texUsuario` always holds root, as set by `cargarDatos`; otherwise the
		// combo selection is used.
		MariaDbTools.username = importar ? texUsuario.getText() : cmbUsuario.getSelectedItem().toString();
		MariaDbTools.password = String.valueOf(texClave.getPassword());
		MariaDbTools.backupTargetDir = Paths.get(BACKUP_DIRECTORIO).toString();
		MariaDbTools.backupTargetIncDir = Paths.get(BACKUP_DIRECTORIO, "inc_").toString();
		if (importar) {
			importarBD();
		} else {
			conectarBD();
		}
	}

	private void btnAyudaActionPerformed() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * When a schema flag is set, it is cleared unless the user is already a TCap user or a
	 * registration is in progress, then authentication is shown. Without the flag,
	 * `autenticar(true)` is called instead.
	 */
	private void btnCancelarActionPerformed() {
		if (UserData.getInstance().isEsquema()) {
			if (!(UserData.getInstance().isTCap() || TCap.getInstance().registro)) {
				UserData.getInstance().setEsquema(false);
			}
			TCap.getInstance().mostrarAutenticacion();
		} else {
			TCap.getInstance().autenticar(true);
		}
	}

	private void btnEditarEquipoActionPerformed() {
		// Saves the current text under the empty key before editing, so `refrescar` or Escape can
		// put it back.
		texEquipo.putClientProperty("", texEquipo.getText());
		texEquipo.setEnabled(true);
		texEquipo.requestFocus();
	}

	private void btnEditarEsquemaActionPerformed() {
		// Stores the lower-cased schema rather than the raw text, so a restore yields the
		// normalised form.
		texEsquema.putClientProperty("", getEsquema());
		texEsquema.setEnabled(true);
		texEsquema.requestFocus();
	}

	private void btnEditarPuertoActionPerformed() {
		texPuerto.putClientProperty("", texPuerto.getText());
		texPuerto.setEnabled(true);
		texPuerto.requestFocus();
	}

	/**
	 * A selected toggle sets echo char 0, which makes `JPasswordField` show plain text. The icon
	 * and the `.ocultar` tooltip suffix follow the same state, and deselecting restores the
	 * look-and-feel echo char.
	 */
	private void btnMostrarClaveActionPerformed(boolean focus) {
		MiscComponent.setButtonIcon(btnMostrarClave, btnMostrarClave.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(btnMostrarClave,
				Misc.getBundle("btnMostrarClave.toolTipText" + (btnMostrarClave.isSelected() ? ".ocultar" : ""),
						AbstractKeyHandler.getText(11)));
		texClave.setEchoChar(
				btnMostrarClave.isSelected() ? (char) 0 : (char) UIManager.get("PasswordField.echoChar"));
		if (focus) {
			texClave.requestFocus();
		}
	}

	private void cargarDatos() {
		texEquipo.setText(equipo);
		texPuerto.setText(puerto);
		texEsquema.setText(esquema);
		((CardLayout) pnlUsuario.getLayout()).show(pnlUsuario, importar ? CARD_TEX : CARD_CMB);
		// Import mode fixes the user to root and prefills the e-mail. Connect mode offers the
		// backup user only for a local host, followed by admin and root.
		if (importar) {
			texUsuario.setText(ROOT);
			texCorreo.setText(correo);
		} else {
			if (TCapMisc.isLocalHost(equipo)) {
				cmbUsuario.addItem(BACKUP_USER);
			}
			cmbUsuario.addItem(TCAP_ADMIN);
			cmbUsuario.addItem(ROOT);
			// When the database must be updated, root is preselected instead of the first item.
			if (UserData.getInstance().isActualizarDb()) {
				cmbUsuario.setSelectedItem(ROOT);
			}
		}
	}

	/**
	 * 
	 * @return true si es correcto, false en caso contrario
	 */
	private boolean comprobar() {
		// Checks the lower-cased value from `getEsquema`. With a prefix of `tcap`, a field holding
		// `TCAP_2` passes as `tcap_2`, while `otro` shows the warning and focus returns to the
		// schema field.
		if (!getEsquema().startsWith(ESQUEMA)) {
			AplOptionPane.showDialog(this, Misc.getBundle("Esquemas.msg.esquema", ESQUEMA),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texEsquema.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Locks the form and shows a progress message. The worker's `construct` produces the result,
	 * `exceptionManagement` reports failures and `finished` acts on the result.
	 */
	private void conectarBD() {
		ajustarControles(true);
		setMensaje(Misc.getBundle("ConectarBD.conectando"));

		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>("ConectarBD.conectarBD") {

			@Override
			public Boolean construct() throws SQLException {
				// The admin account is accepted only if it holds the manager role; the other
				// checks below are skipped for it.
				if (TCAP_ADMIN.equals(MariaDbTools.username)) {
					return mariaDbTools.isUserinRole(ROLE_TCAP_MANAGER, MariaDbTools.username, true);
				}
				// For the backup user, the typed password is also stored as the backup password
				// before the general user check runs.
				if (BACKUP_USER.equals(cmbUsuario.getSelectedItem())) {
					MariaDbTools.backupPassword = String.valueOf(texClave.getPassword());
				}
				return mariaDbTools.isUserInDb();
			}

			@Override
			protected void exceptionManagement(Exception e) {
				String error = e.getLocalizedMessage();
				// Authorisation errors are cut to the text from the first to the last single
				// quote. For example, `Access denied for user 'root'@'localhost' (using password:
				// YES)` becomes `'root'@'localhost'` inside the access-denied message.
				if (e instanceof SQLInvalidAuthorizationSpecException
						|| e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
					error = error.substring(error.indexOf("'"), error.lastIndexOf("'") + 1);
					error = Misc.getBundle("msg.accesoDenegado", error);
				} else if (e instanceof SQLNonTransientConnectionException) {
					error = Misc.getBundle("ConectarBD.msg.conexionEsquema", texEquipo.getText(), texPuerto.getText(),
							getEsquema());
				} else if (e.getCause() instanceof SQLSyntaxErrorException
						&& ((SQLSyntaxErrorException) e.getCause()).getSQLState().equals("42000")) {
					error = Misc.getBundle("TCap.errorEsquema", getEsquema());
				}
				AplOptionPane.showDialog(ConectarBD.this, error, Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(Boolean data) {
				// A null result counts as failure. On success the next screen is chosen from the
				// user name: backup, admin, or any other user, who goes to the schema list.
				if ((data != null) && data) {
					if (BACKUP_USER.equals(MariaDbTools.username)) {
						TCap.getInstance().mostrarInicio(new CopiaSeguridad(TCap.getInstance()),
								Misc.getBundle("CopiaSeguridad.title"));
					} else if (TCAP_ADMIN.equals(MariaDbTools.username)) {
						TCap.getInstance().mostrarInicio(new BaseDatos(TCap.getInstance()),
								Misc.getBundle("BaseDatos.title"));
					} else {
						// Stores the connection as comma-joined host, port and raw schema text,
						// for example `localhost,3306,tcap`.
						TCapMisc.setUrlConnection(String.join(",", texEquipo.getText(), texPuerto.getText(),
								texEsquema.getText()));
						TCap.getInstance().mostrarInicio(new Esquemas(TCap.getInstance(), correo),
								Misc.getBundle("Esquemas.title"));
					}

				} else {
					// A failed or false check unlocks the form and clears the password.
					ajustarControles(false);
				}
			}
		};
		worker.queue(ConectarBD.this);
	}

	/**
	 * Lower-cases with the application's locale; validation, the static schema setting and error
	 * messages all use this value, not the raw text.
	 */
	private String getEsquema() {
		return texEsquema.getText().toLowerCase(Misc.getLocale());
	}

	/**
	 * Builds the panel from the `jfd/ConectarBD.jfd` form and looks up each component by name, so
	 * these names must match that form. Any exception while loading is shown in an error dialog
	 * and logged.
	 */
	private void iniciarComponentes() {
		try {
			final FormCreator formCreator = new FormCreator(FormLoader.load("jfd/ConectarBD.jfd"));
			{
				// Panel General
				final JPanel pnlGeneral = formCreator.createPanel();
				{
					// lblEquipo
					formCreator.getLabel("lblEquipo").setText(Misc
							.buildString(new Object[] { Misc.getBundle("lblEquipo.text") }));
					// texEquipo
					texEquipo = (AplTextField) formCreator.getTextField("texEquipo");
					MiscComponent.setToolTip(texEquipo, Misc.getBundle("texEquipo.toolTipText"));
					texEquipo.addKeyListener(keyHandler);
					texEquipo.addFocusListener(focusHandler);
					// Host, port and schema start disabled. Their edit buttons are visible only in
					// import mode, so in connect mode these fields cannot be edited.
					texEquipo.setEnabled(false);
					// btnEditarEquipo
					btnEditarEquipo = formCreator.getButton("btnEditarEquipo");
					MiscComponent.setToolTip(btnEditarEquipo,
							Misc.getBundle("btnEditarEquipo.toolTipText", AbstractKeyHandler.getText(19)));
					MiscComponent.setButtonIcon(btnEditarEquipo, "editar18");
					btnEditarEquipo.addKeyListener(keyHandler);
					btnEditarEquipo.addActionListener(ConectarBD.this);
					btnEditarEquipo.setCursor(new Cursor(Cursor.HAND_CURSOR));
					btnEditarEquipo.setVisible(importar);
					// lblPuerto
					formCreator.getLabel("lblPuerto").setText(Misc
							.buildString(new Object[] { Misc.getBundle("lblPuerto.text") }));
					// texPuerto
					texPuerto = (AplTextField) formCreator.getTextField("texPuerto");
					MiscComponent.setToolTip(texPuerto, Misc.getBundle("texPuerto.toolTipText"));
					// Replaces the port field's document so that only numeric insertions are
					// accepted.
					texPuerto.setDocument(new PuertoDocument());
					texPuerto.addKeyListener(keyHandler);
					texPuerto.addFocusListener(focusHandler);
					texPuerto.setEnabled(false);
					// btnEditarPuerto
					btnEditarPuerto = formCreator.getButton("btnEditarPuerto");
					MiscComponent.setToolTip(btnEditarPuerto,
							Misc.getBundle("btnEditarPuerto.toolTipText", AbstractKeyHandler.getCtrlText(KeyEvent.VK_P)));
					MiscComponent.setButtonIcon(btnEditarPuerto, "editar18");
					btnEditarPuerto.addKeyListener(keyHandler);
					btnEditarPuerto.addActionListener(ConectarBD.this);
					btnEditarPuerto.setCursor(new Cursor(Cursor.HAND_CURSOR));
					btnEditarPuerto.setVisible(importar);
					// With the edit buttons hidden, the panel's column constraints are replaced
					// with a different layout.
					if (!importar) {
						((MigLayout) ((JPanel) btnEditarPuerto.getParent()).getLayout()).setColumnConstraints(
								"[fill][180:n,grow,fill]0[fill]unrel[fill][50:n,fill]0[fill]unrel[fill][180:n,fill][fill]");
					}
					// lblEsquema
					formCreator.getLabel("lblEsquema").setText(Misc
							.buildString(new Object[] { Misc.getBundle("lblEsquema.text") }));
					// texEsquema
					texEsquema = (AplTextField) formCreator.getTextField("texEsquema");
					MiscComponent.setToolTip(texEsquema, Misc.getBundle("texEsquema.toolTipText"));
					texEsquema.addKeyListener(keyHandler);
					texEsquema.addFocusListener(focusHandler);
					texEsquema.setEnabled(false);
					// btnEditarEsquema
					btnEditarEsquema = formCreator.getButton("btnEditarEsquema");
					MiscComponent.setToolTip(btnEditarEsquema,
							Misc.getBundle("btnEditarEsquema.toolTipText", AbstractKeyHandler.getText(22)));
					MiscComponent.setButtonIcon(btnEditarEsquema, "editar18");
					btnEditarEsquema.addKeyListener(keyHandler);
					btnEditarEsquema.addActionListener(ConectarBD.this);
					btnEditarEsquema.setCursor(new Cursor(Cursor.HAND_CURSOR));
					btnEditarEsquema.setVisible(importar);
					// lblUsuario
					formCreator.getLabel("lblUsuario").setText(Misc
							.buildString(new Object[] { Misc.getBundle("lblUsuario.text") }));
					// pnlUsuario
					pnlUsuario = formCreator.getPanel("pnlUsuario");
					// texUsuario
					texUsuario = (AplTextField) formCreator.getTextField("texUsuario");
					MiscComponent.setToolTip(texUsuario, Misc.getBundle("texUsuario.toolTipText"));
					// Never enabled: the field only displays the fixed root user.
					texUsuario.setEnabled(false);
					// cmbUsuario
					cmbUsuario = (AplComboBox<Object>) formCreator.getComboBox("cmbUsuario");
					MiscComponent.setToolTip(cmbUsuario, Misc.getBundle("ConectarBD.cmbUsuario.toolTipText"));
					cmbUsuario.addKeyListener(keyHandler);
					// The combo is enabled only in connect mode, where it provides the user name.
					cmbUsuario.setEnabled(!importar);
					// lblClave
					formCreator.getLabel("lblClave").setText(Misc.getBundle("lblClave.text"));
					// texClave
					texClave = formCreator.getPasswordField("texClave");
					MiscComponent.setToolTip(texClave, Misc.getBundle("texClave.toolTipText"));
					texClave.addKeyListener(keyHandler);
					// btnMostrarClave
					btnMostrarClave = formCreator.getToggleButton("btnMostrarClave");
					MiscComponent.setToolTip(btnMostrarClave,
							Misc.getBundle("btnMostrarClave.toolTipText", AbstractKeyHandler.getText(11)));
					MiscComponent.setButtonIcon(btnMostrarClave, "ocultar18");
					btnMostrarClave.addKeyListener(keyHandler);
					btnMostrarClave.addActionListener(ConectarBD.this);
					btnMostrarClave.setCursor(new Cursor(Cursor.HAND_CURSOR));
					btnMostrarClave.setSelected(false);
					// lblCorreo
					AplLabel lblCorreo = (AplLabel) formCreator.getLabel("lblCorreo");
					lblCorreo.setText(Misc.getBundle("lblCorreo.text"));
					// texCorreo
					texCorreo = (AplTextField) formCreator.getTextField("texCorreo");
					MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));
					texCorreo.addKeyListener(keyHandler);
					// Hiding the e-mail row also resets the panel's row constraints to three rows.
					if (ocultarCorreo) {
						lblCorreo.setVisible(false);
						texCorreo.setVisible(false);
						((MigLayout) ((JPanel) lblCorreo.getParent()).getLayout())
								.setRowConstraints("[center][center][center]");
					}
					// progressBar
					progressBar = formCreator.getProgressBar("progressBar");
					// String painting is needed for the text passed to `setMensaje` to appear on
					// the bar.
					progressBar.setStringPainted(true);
					progressBar.setVisible(false);
					// btnAyuda
					btnAyuda = formCreator.getButton("btnAyuda");
					MiscComponent.setToolTip(btnAyuda,
							Misc.getBundle("btnAyuda.toolTipText", Misc.getBundle("ConectarBD.title"),
									AbstractKeyHandler.getText(4)));
					MiscComponent.setButtonIcon(btnAyuda, "ayuda22");
					btnAyuda.addKeyListener(keyHandler);
					btnAyuda.addActionListener(ConectarBD.this);
					btnAyuda.setCursor(new Cursor(Cursor.HAND_CURSOR));
					// btnAceptar
					btnAceptar = formCreator.getButton("btnAceptar");
					MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.toolTipText",
							AbstractKeyHandler.getText(42)));
					btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
					btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
					btnAceptar.addKeyListener(keyHandler);
					btnAceptar.addActionListener(ConectarBD.this);
					btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
					// Stays disabled until `keyReleased` sees the required input.
					btnAceptar.setEnabled(false);
					// btnCancelar
					btnCancelar = formCreator.getButton("btnCancelar");
					MiscComponent.setToolTip(btnCancelar,
							Misc.getBundle("btnCancelar.toolTipText", AbstractKeyHandler.getText(1)));
					btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
					btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
					btnCancelar.addKeyListener(keyHandler);
					btnCancelar.addActionListener(ConectarBD.this);
					btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));
					btnCancelar.setEnabled(true);
					add(pnlGeneral);

				}
			}
		} catch (Exception ex) {
			AplOptionPane.showDialog(this, ex.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"),
					JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Checks the e-mail format before locking anything, so an invalid address leaves the form
	 * editable with focus on the e-mail field.
	 */
	private void importarBD() {
		if (!MiscBase.isEmail(texCorreo.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return;
		}

		ajustarControles(true);
		setMensaje(clave == null ? Misc.getBundle("ConectarBD.creando") : Misc.getBundle("ConectarBD.migrando"));

		// A null `clave` means create: no source URL and a fixed default password. Otherwise the
		// stored connection URL and the given password are used.
		DerbyToMariaExporter.derbyDb = clave == null ? null : TCapMisc.getUrlConnection();
		DerbyToMariaExporter.derbyPassword = clave == null ? "1234" : clave;
		DerbyToMariaExporter.derbyUsername = texCorreo.getText();
		AuditorAwareImpl.USER = texCorreo.getText().split("@")[0];

		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
				"ConectarBD.importarBD") {

			@Override
			public Boolean construct() throws IOException, InterruptedException, SQLException {
				// Directorio de copia de seguridad
				synchronized (this) {
					// `Files.createDirectory` creates only the last folder, so its parent must
					// already exist.
					Path path = Paths.get(BACKUP_DIRECTORIO);
					// If the folder cannot be created, an IOException ends the worker before
					// connecting or running Flyway.
					if (!Files.exists(path)) {
						Files.createDirectory(path);
					}
					// Only checks that the server accepts the credentials
					try (Connection connection = DriverManager.getConnection(
							"jdbc:mariadb://" + MariaDbTools.getHost() + ":" + MariaDbTools.getPort() + "/mysql",
							MariaDbTools.username, MariaDbTools.password)) {
					} catch (SQLException ex) {
						throw new SQLException(ex);
					}

					// Runs Flyway on creation
					new RunFlyway();
				}
				return true;
			}

			@Override
			protected void exceptionManagement(Exception e) {
				String error = e.getLocalizedMessage();
				// Unlike `conectarBD`, only the cause is tested, matching the wrapping above. A
				// Flyway cause gives the create or migrate error, depending on `clave`.
				if (e.getCause() instanceof FlywayException) {
					error = Misc.getBundle(clave == null ? "ConectarBD.msg.errorCrear" : "ConectarBD.msg.errorMigrar");
				} else if (e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
					// The quoted part is taken from the cause's `toString` rather than the outer
					// message, using the same first-to-last-quote cut as in `conectarBD`.
					String aux = e.getCause().toString();
					aux = aux.substring(aux.indexOf("'"), aux.lastIndexOf("'") + 1);
					error = Misc.getBundle("msg.accesoDenegado", aux);
				} else if (e.getCause() instanceof SQLNonTransientConnectionException) {
					error = Misc.getBundle("ConectarBD.msg.conexion", texEquipo.getText(), texPuerto.getText(),
							getEsquema());
				}
				AplOptionPane.showDialog(ConectarBD.this, error, Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(Boolean data) {
				// On success the user data is marked as a TCap user with a schema and the e-mail.
				// Because these flags are set, a later cancel on the authentication path keeps the
				// schema flag.
				if ((data != null) && data) {
					AplOptionPane.showDialog(ConectarBD.this,
							Misc.getBundle(clave == null ? "ConectarBD.msg.crear" : "ConectarBD.msg.migrar"),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					UserData.getInstance().setTCap(true);
					UserData.getInstance().setEsquema(true);
					UserData.getInstance().setCorreo(texCorreo.getText());
					// Same comma-joined host, port and schema format that `conectarBD` stores.
					TCapMisc.setUrlConnection(String.join(",", texEquipo.getText(), texPuerto.getText(),
							texEsquema.getText()));
					TCap.getInstance().registro = false;
					TCap.getInstance().mostrarAutenticacion();
				} else {
					ajustarControles(false);
				}
			}
		};
		worker.queue(ConectarBD.this);
	}

	/**
	 * Returns false only in connect mode with a local host. For example, importar false with
	 * `localhost` gives false, importar false with a remote host gives true, and importar true
	 * always gives true.
	 */
	private boolean isCardTex() {
		if (!importar) {
			if (TCapMisc.isLocalHost(equipo)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs whenever host, port or schema loses focus, so only one of them can be in edit mode at a
	 * time.
	 */
	private void refrescar() {
		texEquipo.setEnabled(false);
		texPuerto.setEnabled(false);
		texEsquema.setEnabled(false);
		// Restores the previous value if the field was left empty
		if (texEquipo.isEmpty()) {
			texEquipo.setText((String) texEquipo.getClientProperty(""));
		}
		if (texPuerto.isEmpty()) {
			texPuerto.setText((String) texPuerto.getClientProperty(""));
		}
		if (texEsquema.isEmpty()) {
			texEsquema.setText((String) texEsquema.getClientProperty(""));
		}
	}

	private void setMensaje(final String mensaje) {
		progressBar.setString(mensaje);
	}

	/**
	 * `StringUtils.isNumeric` accepts only whole digit strings, so a paste of `33a6` is dropped
	 * entirely while `3306` is inserted. No length limit is applied.
	 */
	private class PuertoDocument extends PlainDocument {

		/**
		 * Serial version.
		 */
		private static final long serialVersionUID = 5135360940930636375L;


		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (StringUtils.isNumeric(str)) {
				super.insertString(offs, str, a);
			}
		}
	}

	/**
	 * Registered only on the host, port and schema fields, so leaving any of them ends editing.
	 */
	private class FocusHandler extends FocusAdapter {

		@Override
		public void focusLost(FocusEvent e) {
			refrescar();
		}
	}

	/**
	 * `getAction` turns modifiers and key code into the action numbers in the switch. Handled
	 * actions are consumed, and unmatched keys return early so they keep their normal behaviour.
	 */
	private class KeyHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(KeyEvent e) {
			final Component componente = e.getComponent();

			// CTRL+P
			if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_P)) {
				// Ctrl+P is consumed here only in import mode, where the port edit button is
				// visible.
				if (importar) {
					btnEditarPuerto.doClick();
					e.consume();
				}
			}

			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			// From host, port, schema or the combo, Enter moves to the password. From the password
			// it moves to a visible e-mail in the text-card layout, or else presses accept if
			// enabled and focuses the combo otherwise. From the e-mail it presses accept or
			// returns to the password.
			case 42: // enter
				if (!((componente == texEquipo) || (componente == texPuerto) || (componente == texEsquema)
						|| (componente == cmbUsuario))) {
					
					if (componente == texClave) {
						if (isCardTex() && !ocultarCorreo) {
							texCorreo.requestFocus();
						} else {
							if (btnAceptar.isEnabled()) {
								btnAceptar.doClick();
							} else {
								cmbUsuario.requestFocus();
							}
						}
					} else if (componente == texCorreo) {
						if (btnAceptar.isEnabled()) {
							btnAceptar.doClick();
						} else {
							texClave.requestFocus();
						}
					}
				} else {
					texClave.requestFocus();
				}
				break;
			// From the combo or e-mail, Down goes to the password. Elsewhere it goes to the combo
			// in the local connect layout, or to the e-mail when shown.
			case 46: // down
				if ((componente == cmbUsuario) || (componente == texCorreo)) {
					texClave.requestFocus();
				} else {
					if (!isCardTex()) {
						cmbUsuario.requestFocus();
					} else if (!ocultarCorreo) {
						texCorreo.requestFocus();
					}
				}
				break;
			case 11: // show password
				if (componente == texClave) {
					btnMostrarClave.doClick();
				}
				break;
			// Escape abandons the first field being edited and restores its saved value. When no
			// field is being edited, it acts as cancel.
			case 1: // escape
				if (texEquipo.isEnabled()) {
					texEquipo.setEnabled(false);
					texEquipo.setText((String) texEquipo.getClientProperty(""));
					texClave.requestFocus();
				} else if (texPuerto.isEnabled()) {
					texPuerto.setEnabled(false);
					texPuerto.setText((String) texPuerto.getClientProperty(""));
					texClave.requestFocus();
				} else if (texEsquema.isEnabled()) {
					texEsquema.setEnabled(false);
					texEsquema.setText((String) texEsquema.getClientProperty(""));
					texClave.requestFocus();
				} else {
					btnCancelar.doClick();
				}
				break;
			case 4: // help
				btnAyuda.doClick();
				break;
			case 19: // edit host
				if (importar) {
					btnEditarEquipo.doClick();
				}
				break;
			case 22: // edit schema
				if (importar) {
					btnEditarEsquema.doClick();
				}
				break;
			default:
				return;
			}
			e.consume();
		}

		@Override
		public void keyReleased(KeyEvent e) {
			if ((e.getComponent() == texClave) || (e.getComponent() == texCorreo)) {
				btnAceptar.setEnabled((String.valueOf(texClave.getPassword()).trim().length() != 0)
						&& (!importar || !texCorreo.isEmpty()));
			}
		}
	}
}
