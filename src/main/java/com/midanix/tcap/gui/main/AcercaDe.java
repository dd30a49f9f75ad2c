/*
 * Shows a modal "about" dialog. It lists the current session's user, email, role, group, database
 * URL, version and licence state, plus product buttons and an HTML credits pane. The constructor
 * builds the layout from a JFormDesigner form, fills in the data, focuses the panel and then shows
 * itself. The dialog is modal, so the constructor only returns once the dialog is closed. Each
 * product button carries its target URL as its action command, which actionPerformed opens. Links
 * clicked in the credits pane are opened by hyperlinkUpdate. Closing the window, pressing key
 * action 1 and clicking Salir all go through btnSalir, whose action disposes the dialog.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Ventana acerca de ...
 */
public class AcercaDe extends JDialog implements HyperlinkListener, ActionListener {
	private static final long serialVersionUID = 2197013138814712022L;

	/**
	 * Product URLs, each assigned as the action command of its button and opened by
	 * actionPerformed.
	 */
	private static final String JAVA = "https://www.java.com/es/";
	private static final String MARIADB = "https://mariadb.com/";
	private static final String HIBERNATE = "https://hibernate.org/";
	private static final String SPRING = "https://spring.io/";
	private static final String JFORMDESIGNER = "https://www.formdev.com/";
	private static final String JASPERSOFT = "https://community.jaspersoft.com/";
	private static final String PYTHON = "https://www.python.org/";

	private JButton btnJava;
	private JButton btnMaria;
	private JButton btnHibernate;
	private JButton btnSpring;
	private JButton btnJFormDesigner;
	private JButton btnJasperSoft;
	private JButton btnPython;

	private JButton btnSalir;

	private JEditorPane edpAcercaDe;

	private JLabel lblRol;
	private JLabel lblGrupo;

	private JPanel pnlGeneral;

	private JTextPane texUsuario;
	private JTextPane texCorreo;
	private JTextPane texRol;
	private JTextPane texGrupo;
	private JTextPane texBaseDatos;
	private JTextPane texVersion;
	private JTextPane texLicencia;

	/**
	 * Shared by the panel, the editor pane and every button, so the exit shortcut works wherever
	 * focus is.
	 */
	private final KeyHandler keyHandler;

	/**
	 * Constructor.
	 *
	 * @param parent Ventana padre
	 */
	public AcercaDe(final JFrame parent) {
		super(parent, true);
		// Must exist before iniciarComponentes, which registers it on the components it creates.
		keyHandler = new KeyHandler();
		iniciarComponentes();
		cargarDatos();
		pnlGeneral.requestFocus();
		// The dialog is modal, so this call blocks until the dialog is disposed.
		setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Salir is matched by identity. Any other source is treated as a button whose action
		// command is a URL.
		if (e.getSource() == btnSalir) {
			dispose();
		} else if (!((JButton) e.getSource()).getActionCommand().isEmpty()) {
			Misc.openURL(((JButton) e.getSource()).getActionCommand());
		}
	}

	@Override
	public void hyperlinkUpdate(final HyperlinkEvent event) {
		// Only clicks open a link. Hover enter and exit events are ignored.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			Misc.openURL(event.getURL().toString());
		}
	}

	/**
	 * Carga los datos en la ventana.
	 */
	private void cargarDatos() {
		// On localhost the professor name from UserData is shown. Otherwise the name of the
		// logged-in user entity is shown.
		setTexto(texUsuario, TCapMisc.isLocalHost() ? UserData.getInstance().getProfesor() : UserData.getInstance().getUsuario().getNombre());
		setTexto(texCorreo, UserData.getInstance().getCorreo());
		// Role and group do not apply on localhost. They are removed, and the user pane is
		// re-added with a constraint placing it in column 1, row 0, spanning five columns so it
		// fills the freed space.
		if (TCapMisc.isLocalHost()) {
			// Ocultamos el rol y grupo.
			JPanel pnl = (JPanel) texUsuario.getParent();
			pnl.remove(texUsuario);
			pnl.remove(lblRol);
			pnl.remove(texRol);
			pnl.remove(lblGrupo);
			pnl.remove(texGrupo);
			pnl.add(texUsuario, "cell 1 0 5 1");
		} else {
			setTexto(texRol, TCap.Rol.getRol(UserData.getInstance().getUsuario()));
			// With no group, texGrupo keeps whatever the form gave it.
			if (UserData.getInstance().getGrupo() != null) {
				// The group is shown as its code, a dash and its name.
				setTexto(texGrupo, UserData.getInstance().getGrupo().getCodigo() + " - " + UserData.getInstance().getGrupo().getNombre());
			}
		}
		setTexto(texBaseDatos, TCapMisc.getUrlConnection());
		setTexto(texVersion, UserData.getInstance().getVersion());
		TCap.EstadoLicencia estadoLicencia = TCap.getInstance().estadoLicencia;
		// In evaluation the whole licence text is shown in the state colour. Otherwise the plain
		// text is followed by the date in that colour.
		if (estadoLicencia.isEvaluacion) {
			setTexto(texLicencia, "<span style=\"color:" + estadoLicencia.getColor() + ";\">" + estadoLicencia.getTexto() + "</span>");
		} else {
			setTexto(texLicencia, estadoLicencia.getTexto() + "<span style=\"color:" + estadoLicencia.getColor() + ";\">" + estadoLicencia.getFecha() + "</span>");
		}
		// The logo must be on the classpath. getResource returns null for a missing resource, and
		// toString would then throw.
		String imgApl = getClass().getResource("/img/apl64.png").toString();
		// The heading text depends on whether a project is set on the main instance.
		String texto = TCap.getInstance().getProyecto() == null ? "TCAP - Test para Corrección Automática de Pruebas" : "TCAP PS - Test para Corrección Automática de Pruebas de Procesos de Selección";
		// Builds the credits HTML: a centred div with the heading, the logo and the contact links.
		// Clicks on those links reach hyperlinkUpdate.
		edpAcercaDe.setText("<html><head><style>div {text-align: center; font-family: SansSerif; font-size: 9px; margin-top: 10px}</style></head><body><div><h2>" + texto
				+ "</h2><br>Copyright (C) de Empresa Ejemplo fundada en 1989<p><img src='" + imgApl
				+ "' alt=\"Empresa Ejemplo\"></p><br><a href=\"mailto:soporte@empresa.example\">soporte@empresa.example</a><br><a href=\"https://www.empresa.example\">https://www.empresa.example</a></div></body></html>");
	}

	/**
	 * Inicia botones.
	 */
	private void iniciarBotones() {
		// Every child of the product buttons' container is cast to JButton, so that container must
		// hold only buttons. Each child gets the key handler, this action listener and a hand
		// cursor.
		for (Component component : btnJava.getParent().getComponents()) {
			((JButton) component).addKeyListener(keyHandler);
			((JButton) component).addActionListener(this);
			((JButton) component).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}

	/**
	 * Iniciar componentes.
	 */
	private void iniciarComponentes() {
		FormCreator formCreator = null;
		// Any exception while building the form, including a failed form load, is shown in an
		// error dialog and logged instead of propagating.
		try {
			formCreator = new FormCreator(FormLoader.load("jfd/AcercaDe.jfd"));
			pnlGeneral = formCreator.createPanel();
			// The panel takes initial focus in the constructor, so it needs the key handler for
			// the exit shortcut.
			pnlGeneral.addKeyListener(keyHandler);

			JLabel lblUsuario = formCreator.getLabel("lblUsuario");
			lblUsuario.setText(Misc.getBundle("lblUsuario.text"));
			texUsuario = formCreator.getTextPane("texUsuario");
			MiscComponent.setToolTip(texUsuario, Misc.getBundle("texUsuario.toolTipText"));

			JLabel lblCorreo = formCreator.getLabel("lblCorreo");
			lblCorreo.setText(Misc.getBundle("lblCorreo.text"));
			texCorreo = formCreator.getTextPane("texCorreo");
			MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));

			lblRol = formCreator.getLabel("lblRol");
			lblRol.setText(Misc.getBundle("AcercaDe.lblRol.text"));
			texRol = formCreator.getTextPane("texRol");
			MiscComponent.setToolTip(texRol, Misc.getBundle("AcercaDe.lblRol.text"));

			lblGrupo = formCreator.getLabel("lblGrupo");
			lblGrupo.setText(Misc.getBundle("lblGrupo.text"));
			texGrupo = formCreator.getTextPane("texGrupo");
			MiscComponent.setToolTip(texGrupo, Misc.getBundle("texGrupo.toolTipText"));

			JLabel lblBaseDatos = formCreator.getLabel("lblBaseDatos");
			lblBaseDatos.setText(Misc.getBundle("lblBaseDatos.text"));
			texBaseDatos = formCreator.getTextPane("texBaseDatos");
			MiscComponent.setToolTip(texBaseDatos, Misc.getBundle("lblBaseDatos.text"));

			JLabel lblVersion = formCreator.getLabel("lblVersion");
			lblVersion.setText(Misc.getBundle("AcercaDe.lblVersion.text"));
			texVersion = formCreator.getTextPane("texVersion");
			MiscComponent.setToolTip(texVersion, Misc.getBundle("AcercaDe.lblVersion.text"));

			JLabel lblLicencia = formCreator.getLabel("lblLicencia");
			lblLicencia.setText(Misc.getBundle("AcercaDe.lblLicencia.text"));
			texLicencia = formCreator.getTextPane("texLicencia");
			MiscComponent.setToolTip(texLicencia, Misc.getBundle("AcercaDe.lblLicencia.text"));

			edpAcercaDe = formCreator.getEditorPane("edpAcercaDe");
			edpAcercaDe.addKeyListener(keyHandler);
			// The content type is set to HTML here, before cargarDatos calls setText, so the
			// markup is rendered rather than shown as text.
			edpAcercaDe.setContentType("text/html");
			edpAcercaDe.addHyperlinkListener(this);

			// Each product button stores its URL as the action command that actionPerformed later
			// opens.
			btnJava = formCreator.getButton("btnJava");
			MiscComponent.setToolTip(btnJava, "Java");
			btnJava.setActionCommand(JAVA);
			btnMaria = formCreator.getButton("btnMaria");
			MiscComponent.setToolTip(btnMaria, "MariaDB");
			btnMaria.setActionCommand(MARIADB);
			btnHibernate = formCreator.getButton("btnHibernate");
			MiscComponent.setToolTip(btnHibernate, "Hibernate");
			btnHibernate.setActionCommand(HIBERNATE);
			btnSpring = formCreator.getButton("btnSpring");
			MiscComponent.setToolTip(btnSpring, "Spring");
			btnSpring.setActionCommand(SPRING);
			btnJFormDesigner = formCreator.getButton("btnJFormDesigner");
			MiscComponent.setToolTip(btnJFormDesigner, "JFormDesigner");
			btnJFormDesigner.setActionCommand(JFORMDESIGNER);
			btnJasperSoft = formCreator.getButton("btnJasperSoft");
			MiscComponent.setToolTip(btnJasperSoft, "TIBCO JasperSoft Studio");
			btnJasperSoft.setActionCommand(JASPERSOFT);
			btnPython = formCreator.getButton("btnPython");
			MiscComponent.setToolTip(btnPython, "Python");
			btnPython.setActionCommand(PYTHON);

			btnSalir = formCreator.getButton("btnSalir");
			// The tooltip shows the key bound to action 1, the same action KeyHandler uses to
			// close the dialog.
			MiscComponent.setToolTip(btnSalir, Misc.getBundle("btnSalir.toolTipText", AbstractKeyHandler.getText(1)));
			MiscComponent.setButtonIcon(btnSalir, "salir22");
			btnSalir.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnSalir.addKeyListener(keyHandler);
			btnSalir.addActionListener(this);

			// Runs after every button has been fetched, since it reaches the product buttons
			// through btnJava's parent.
			iniciarBotones();

			// The default close is turned off so the window's close button goes through
			// btnSalir.doClick(), the same path as clicking Salir.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent evt) {
					btnSalir.doClick();
				}
			});

			setTitle(Misc.getBundle("AcercaDe.title"));
			setResizable(false);
			getContentPane().add(pnlGeneral, BorderLayout.CENTER);
			MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
		} catch (Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Marca el texto asegurándose de que el estilo se mantiene.
	 *
	 * @param textPane {@link JTextPane}
	 * @param texto    Texto
	 */
	private void setTexto(final JTextPane textPane, final String texto) {
		// A null value leaves the pane's existing content untouched, for example when the user has
		// no email.
		if (texto == null) {
			return;
		}
		// texto is inserted as markup inside a fixed bold paragraph, which lets cargarDatos pass
		// coloured spans for the licence.
		textPane.setText("<html><p style=\"font: bold 8.5px Tahoma;margin: 2px 4px;\">" + texto + "</p></html>");
	}

	/**
	 * Manejador del teclado.
	 */
	private class KeyHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(final KeyEvent e) {
			// La acción 1 cierra la ventana.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 1) {
				btnSalir.doClick();
				e.consume();
			}
		}
	}

}
