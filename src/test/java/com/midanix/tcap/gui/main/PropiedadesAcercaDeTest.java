/*
 * Runs the whole program start-up once for the class, with these pieces set up first: a temporary
 * user.home, a test schema, a local GreenMail SMTP server, and an Escenario that answers modal
 * dialogs and types a fixed code into DobleAutenticacion. UserData is set to match a registered
 * teacher, and the test authenticates until the main menu's logo panel shows. Each test then opens
 * Propiedades or AcercaDe from the menu, acts inside the event thread, and waits for the message
 * Escenario records or for the files the program writes. PER_CLASS lets the BeforeAll and AfterAll
 * methods be instance methods that share these fields.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.Escenario.componente;
import static com.midanix.tcap.gui.main.Escenario.enEdt;
import static com.midanix.tcap.gui.main.Escenario.escribir;
import static com.midanix.tcap.gui.main.Escenario.esperar;
import static com.midanix.tcap.gui.main.Escenario.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.DobleAutenticacion;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Propiedades y Acerca de, abiertas desde el menú principal tras autenticarse, con el correo de
 * prueba enviado a un servidor SMTP local (GreenMail).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PropiedadesAcercaDeTest {

	/**
	 * Passed to EsquemaPrueba.crear and borrar and to the connection string; CORREO is also the
	 * user's address and the expected mail recipient.
	 */
	private static final String ESQUEMA = "tcap_tadm_menu";
	private static final String CORREO = "tadm_menu@example.com";

	/**
	 * Saved so terminar can restore the JVM-wide user.home after the class.
	 */
	private String homeAnterior;
	/**
	 * Temporary home; the program writes its configuration under .tcap/config.xml inside it.
	 */
	private Path home;
	private Escenario escenario;
	private GreenMail greenMail;
	private TCap tcap;

	@BeforeAll
	void entrarEnElMenu() throws Exception {
		// user.home is redirected before TCap is created, so the config file read in the first
		// test lands inside the temporary folder.
		homeAnterior = System.getProperty("user.home");
		home = Files.createTempDirectory("tcap-propiedades");
		System.setProperty("user.home", home.toString());
		EsquemaPrueba.crear(ESQUEMA, CORREO);
		// Port 0 lets the system choose a free port; the mail test reads it back with
		// getSmtp().getPort().
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		// This account's name and password are the ones the mail test types into the SMTP fields.
		greenMail.setUser("profesora@example.com", "profesora", "Correo1234");
		escenario = new Escenario();
		// Escenario calls this for any open dialog that is not a JOptionPane; only
		// DobleAutenticacion gets a code and Aceptar, and others are left alone.
		escenario.otroDialogo = d -> {
			if (d instanceof DobleAutenticacion) {
				escribir(d, "texCodigo", "123456");
				pulsar(d, "btnAceptar");
			}
		};
		enEdt(() -> tcap = new TCap());
		// Lo que deja el registro de un profesor que ya tiene su esquema.
		UserData.getInstance().setCorreo(CORREO);
		UserData.getInstance().setTCap(true);
		UserData.getInstance().setEsquema(true);
		UserData.getInstance().setLocale(Locale.of("es"));
		// Host, port and schema joined with commas form the connection setting the program uses to
		// reach the test schema.
		TCapMisc.setUrlConnection(String.join(",", "127.0.0.1", "3306", ESQUEMA));
		tcap.registro = false;
		// Starts authentication without registration, then types the test password on the start
		// panel and accepts.
		enEdt(() -> {
			tcap.autenticar(false);
			escribir(inicio(), "texClave", EsquemaPrueba.CLAVE);
			pulsar(inicio(), "btnAceptar");
		});
		// The first accept leads to the Autenticacion form, which needs the password a second time
		// below.
		esperar(() -> tcap.formulario instanceof Autenticacion, 30000);
		enEdt(() -> {
			escribir(inicio(), "texClave", EsquemaPrueba.CLAVE);
			pulsar(inicio(), "btnAceptar");
		});
		// The logo panel showing marks the main menu; the long limit covers loading after login.
		esperar(() -> componente(tcap.getContentPane(), "pnlLogo", JPanel.class).isShowing(), 120000);
	}

	@AfterAll
	void terminar() throws Exception {
		// The dialog timer is stopped first, so no dialog is answered while the window is
		// disposed.
		escenario.parar();
		greenMail.stop();
		enEdt(() -> tcap.dispose());
		System.setProperty("user.home", homeAnterior);
		EsquemaPrueba.borrar(ESQUEMA, CORREO);
	}

	private JPanel inicio() {
		return componente(tcap.getContentPane(), "pnlInicio", JPanel.class);
	}

	/** Pulsa un botón del menú que abre un diálogo modal y devuelve el diálogo ya visible. */
	private <T extends Window> T abrir(final String boton, final Class<T> clase) {
		// The click is queued with invokeLater because the button opens a modal dialog, and a
		// click inside enEdt would block until it closed.
		SwingUtilities.invokeLater(() -> componente(tcap.getContentPane(), boton, JButton.class).doClick());
		esperar(() -> visible(clase) != null, 30000);
		// The dialog is read again on the event thread once the wait has seen it showing.
		return enEdt(() -> visible(clase));
	}

	/**
	 * Returns the first showing window of the class, or null when none is open yet.
	 */
	private static <T extends Window> T visible(final Class<T> clase) {
		for (final Window ventana : Window.getWindows()) {
			if (clase.isInstance(ventana) && ventana.isShowing()) {
				return clase.cast(ventana);
			}
		}
		return null;
	}

	/** Texto que se ve en un panel de texto HTML. */
	private static String texto(final JTextPane panel) {
		try {
			// Reads the document's plain text, without the HTML markup, from position 0 to its
			// length.
			return panel.getDocument().getText(0, panel.getDocument().getLength());
		} catch (final BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * anteriores is the message count before the action, so an older identical message cannot
	 * satisfy the wait; on timeout, all messages are added to the error.
	 */
	private void esperarMensaje(final String mensaje, final int anteriores) {
		try {
			esperar(() -> escenario.mensajes.size() > anteriores && mensaje.equals(escenario.ultimoMensaje()), 60000);
		} catch (final AssertionError e) {
			throw new AssertionError("Se esperaba «" + mensaje + "»; mensajes: " + escenario.mensajes, e);
		}
	}

	@Test
	void aceptarGuardaLaConfiguracionElIdiomaBaseYElCorrectorQueSubrayaEnLasPantallas() throws Exception {
		// A working folder is created inside the temporary home, so it exists when the directory
		// is checked.
		final Propiedades propiedades = abrir("btnPropiedades", Propiedades.class);
		final Path carpeta = Files.createTempDirectory(home, "trabajo");
		final int anteriores = escenario.mensajes.size();
		enEdt(() -> {
			escribir(propiedades, "texUsuario", "Profesora de ajustes");
			escribir(propiedades, "texDirectorio", carpeta.toString());
			componente(propiedades, "cmbIdiomaHoja", JComboBox.class).setSelectedItem(TipoIdiomaHoja.ESPANOL);
			componente(propiedades, "chkCorrector", JCheckBox.class).doClick();
			componente(propiedades, "cmbIdiomaDiccionario", JComboBox.class).setSelectedItem("Español");
			componente(propiedades, "cmbIdiomaBase", JComboBox.class).setSelectedItem(TipoIdiomaHoja.ESPANOL);
			pulsar(propiedades, "btnAceptar");
		});
		// The language-change notice comes first, and then the dialog must close, which shows that
		// Aceptar was accepted.
		esperarMensaje(Misc.getBundle("msg.actualizarIdioma"), anteriores);
		esperar(() -> !propiedades.isShowing(), 10000);
		// Each assertion passes the whole file as its message, so a failure shows what was
		// written.
		final String config = Files.readString(home.resolve(".tcap").resolve("config.xml"));
		assertTrue(config.contains("<profesor>Profesora de ajustes</profesor>"), config);
		assertTrue(config.contains("<directorio>" + carpeta + "</directorio>"), config);
		assertTrue(config.contains("<correctorOrtografico>true</correctorOrtografico>"), config);
		assertTrue(config.contains("<idiomaBase>ESPANOL</idiomaBase>"), config);
		// Choosing "Español" as the dictionary language stores the code "es" in UserData.
		assertEquals("es", UserData.getInstance().getIdiomaDiccionario());
		// Las pantallas que se abren después subrayan la palabra mal escrita.
		final int antes = escenario.mensajes.size();
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		// La carga del primer centro termina con este aviso, y deja el formulario limpio.
		esperarMensaje(Misc.getBundle("msg.noExistenCentros"), antes);
		// A condition that is always true waits only for the form to finish loading.
		FichasPrueba.esperarCarga(ficha, () -> true);
		// The field is fetched once on the event thread, so the wait below can poll its
		// highlighter directly.
		final AplTextField nombre = enEdt(() -> componente(ficha, "texNombre", AplTextField.class));
		enEdt(() -> {
			pulsar(ficha, "btnNuevo");
			nombre.setText("Instituto de Educasion");
		});
		// Only "Educasion" is misspelled, so exactly one highlight shows the corrector now
		// underlines on newly opened screens.
		esperar(() -> nombre.getHighlighter().getHighlights().length == 1, 20000);
		// Returns to the logo panel, so the next test opens its dialog from the main menu.
		enEdt(() -> tcap.panelLogo());
	}

	@Test
	void unaCarpetaQueNoExisteNoSeAceptaNiSeCompruebaLatexSinCarpetas() {
		final Propiedades propiedades = abrir("btnPropiedades", Propiedades.class);
		final int anteriores = escenario.mensajes.size();
		enEdt(() -> {
			escribir(propiedades, "texUsuario", "Profesora");
			escribir(propiedades, "texDirectorio", home.resolve("no-existe").toString());
			pulsar(propiedades, "btnAceptar");
		});
		// The first refusal is for the work folder that does not exist; the next two waits expect
		// the same text, one more message each time.
		esperarMensaje(Misc.getBundle("msg.directorioIncorrecto"), anteriores);
		enEdt(() -> {
			escribir(propiedades, "texDirectorio", home.toString());
			escribir(propiedades, "texDirectorioImageMagick", home.resolve("no-existe").toString());
			pulsar(propiedades, "btnAceptar");
		});
		// With a valid work folder, the ImageMagick folder that does not exist gets the same
		// message.
		esperarMensaje(Misc.getBundle("msg.directorioIncorrecto"), anteriores + 1);
		// Sin las carpetas de ImageMagick y MiKTeX no se puede comprobar LaTeX.
		enEdt(() -> {
			escribir(propiedades, "texDirectorioImageMagick", "");
			pulsar(propiedades, "btnComprobarMiKTeX");
		});
		// With the ImageMagick folder empty, checking MiKTeX also ends in the directory message.
		esperarMensaje(Misc.getBundle("msg.directorioIncorrecto"), anteriores + 2);
		// None of the three refusals closed the dialog, so Salir closes it.
		assertTrue(enEdt(() -> propiedades.isShowing()));
		enEdt(() -> pulsar(propiedades, "btnSalir"));
	}

	@Test
	void elCorreoDePruebaLlegaAlServidorYUnRemitenteMalFormadoSeAvisa() throws Exception {
		final Propiedades propiedades = abrir("btnPropiedades", Propiedades.class);
		final int anteriores = escenario.mensajes.size();
		enEdt(() -> {
			// radNinguno is selected, and the port is the one GreenMail was given at start.
			componente(propiedades, "radNinguno", JRadioButton.class).setSelected(true);
			escribir(propiedades, "texServidor", "127.0.0.1");
			escribir(propiedades, "texPuerto", String.valueOf(greenMail.getSmtp().getPort()));
			escribir(propiedades, "texUsuarioCorreo", "profesora");
			escribir(propiedades, "texClave", "Correo1234");
			// "profesora@" has no domain, so the first check must fail before any mail reaches the
			// server.
			escribir(propiedades, "texRemitente", "profesora@");
			pulsar(propiedades, "btnComprobarCorreo");
		});
		esperar(() -> escenario.mensajes.size() > anteriores, 60000);
		assertTrue(escenario.ultimoMensaje().contains("Falta el dominio"), escenario.ultimoMensaje());
		// The button is enabled again once the failed check ends, and only then is the second
		// check started.
		esperar(() -> componente(propiedades, "btnComprobarCorreo", JButton.class).isEnabled(), 10000);

		enEdt(() -> {
			escribir(propiedades, "texRemitente", "profesora@example.com");
			pulsar(propiedades, "btnComprobarCorreo");
		});
		// The success message names CORREO, the user's address, though the sender typed here is a
		// different one.
		esperarMensaje(Misc.getBundle("Propiedades.msg.correo", CORREO), anteriores + 1);
		final MimeMessage[] recibidos = greenMail.getReceivedMessages();
		// Exactly one message shows that the malformed attempt sent nothing.
		assertEquals(1, recibidos.length);
		assertEquals(Misc.getBundle("Propiedades.asunto"), recibidos[0].getSubject());
		// Va en copia oculta: el buzón del destinatario lo crea el servidor al recibirlo.
		assertNotNull(greenMail.getUserManager().getUserByEmail(CORREO));
		enEdt(() -> pulsar(propiedades, "btnSalir"));
	}

	@Test
	void elCorreoPorOAuth2SinCredencialesDiceDondeCopiarlas() {
		final Propiedades propiedades = abrir("btnPropiedades", Propiedades.class);
		final int anteriores = escenario.mensajes.size();
		enEdt(() -> {
			// OAuth2 is chosen without credentials, so the message must include the home folder
			// from Misc.getHomeDir().
			componente(propiedades, "radOAuth2", JRadioButton.class).setSelected(true);
			escribir(propiedades, "texServidor", "smtp.gmail.com");
			escribir(propiedades, "texPuerto", "587");
			escribir(propiedades, "texUsuarioCorreo", "profesora@gmail.com");
			escribir(propiedades, "texClave", "sin uso");
			escribir(propiedades, "texRemitente", "profesora@gmail.com");
			pulsar(propiedades, "btnComprobarCorreo");
		});
		esperarMensaje(Misc.getBundle("Propiedades.msg.errorOAuth", Misc.getHomeDir()), anteriores);
		enEdt(() -> pulsar(propiedades, "btnSalir"));
	}

	@Test
	void acercaDeMuestraLaVersionYElEstadoDeLaLicencia() {
		final AcercaDe acercaDe = abrir("btnAcercaDe", AcercaDe.class);
		final String version = enEdt(() -> texto(componente(acercaDe, "texVersion", JTextPane.class)));
		final String licencia = enEdt(() -> texto(componente(acercaDe, "texLicencia", JTextPane.class)));
		// The version pane must contain the version held in UserData.
		assertTrue(version.contains(UserData.getInstance().getVersion()), version);
		// Sin servidor de licencias: la versión de evaluación o la fecha guardada en dbinfo.
		assertTrue(licencia.contains(tcap.estadoLicencia.getTexto().trim()), licencia);
		enEdt(() -> pulsar(acercaDe, "btnSalir"));
		// After Salir, the dialog must no longer be showing.
		assertTrue(enEdt(() -> !acercaDe.isShowing()));
	}
}
