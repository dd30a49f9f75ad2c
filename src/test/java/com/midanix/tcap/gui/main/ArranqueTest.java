/*
 * Ordered tests walk one TCap frame through the start-up screens, each relying on the screen and
 * data the one before left behind, so they only pass in @Order sequence. Setup drops any leftover
 * schema and account, swaps user.home for a temporary folder and builds the frame; teardown
 * restores user.home and drops them again. Screens are checked through tcap.formulario, messages
 * and dialog answers through the shared Escenario, and database state through root queries on the
 * local server.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.Escenario.componente;
import static com.midanix.tcap.gui.main.Escenario.enEdt;
import static com.midanix.tcap.gui.main.Escenario.escribir;
import static com.midanix.tcap.gui.main.Escenario.esperar;
import static com.midanix.tcap.gui.main.Escenario.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplComboBox;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.Conexion;
import com.midanix.tcap.gui.inicio.DobleAutenticacion;
import com.midanix.tcap.gui.inicio.Registro;
import com.midanix.tcap.gui.inicio.SeleccionarGrupo;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.SeleccionarInicio;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * El arranque tal como lo recorre el usuario (jobs.md §2): registro, elección de inicio, creación de
 * la base de datos, conexión, autenticación, grupo, menú principal y salida. Cada prueba sigue
 * donde lo dejó la anterior, con una carpeta personal y un esquema propios.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArranqueTest {

	private static final String CORREO = "tstarranque@example.com";
	private static final String USUARIO = "tstarranque";
	private static final String ESQUEMA = "tcap_tst_arranque";
	/**
	 * Root password from the TCAP_ROOT_PASSWORD environment variable, with a fixed default when it
	 * is unset; test 4 types it into the create screen.
	 */
	private static final String ROOT = System.getenv().getOrDefault("TCAP_ROOT_PASSWORD", "tcaproot");

	private String homeAnterior;
	private Escenario escenario;
	private TCap tcap;

	@BeforeAll
	void arrancar() throws Exception {
		// Cleaning first removes a schema or account left by an interrupted run, since test 3
		// asserts that the schema does not exist.
		borrarEsquema();
		homeAnterior = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("tcap-arranque").toString());
		escenario = new Escenario();
		enEdt(() -> tcap = new TCap());
	}

	@AfterAll
	void terminar() throws SQLException {
		escenario.parar();
		enEdt(() -> tcap.dispose());
		System.setProperty("user.home", homeAnterior);
		borrarEsquema();
	}

	private static Connection root() throws SQLException {
		// Connects as root to the mysql database of the local server; used for cleanup, queries
		// and the inserts of test 6.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mysql", "root", ROOT);
	}

	private static void borrarEsquema() throws SQLException {
		try (Connection con = root(); Statement stm = con.createStatement()) {
			stm.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			stm.execute("DROP USER IF EXISTS '" + USUARIO + "'@'%'");
			try {
				// Unlike the two DROP ... IF EXISTS statements, REVOKE has no such guard, hence
				// the inner try.
				stm.execute("REVOKE ALL PRIVILEGES ON `" + ESQUEMA + "`.* FROM TCapUser, TCapManager");
			} catch (final SQLException e) {
				// Sin permisos sobre el esquema no hay nada que quitar.
			}
		}
	}

	private static String consultar(final String sql) throws SQLException {
		try (Connection con = root(); Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private JPanel inicio() {
		// The current start screen is whatever TCap holds in formulario, read on the EDT.
		return enEdt(() -> (JPanel) tcap.formulario);
	}

	@Test
	@Order(1)
	void elRegistroConElNombreVacioAvisaYNoSigue() {
		// With a fresh home folder there is no saved configuration, so the frame starts on
		// Registro.
		assertInstanceOf(Registro.class, inicio());
		enEdt(() -> {
			escribir(inicio(), "texCorreo", CORREO);
			escribir(inicio(), "texRepetirCorreo", CORREO);
			pulsar(inicio(), "btnAceptar");
		});
		esperar(() -> escenario.ultimoMensaje() != null, 5000);
		assertTrue(escenario.ultimoMensaje().contains("obligatorio"), escenario.ultimoMensaje());
		assertInstanceOf(Registro.class, inicio());
		// No config.xml may be written under .tcap while registration is incomplete.
		assertFalse(Files.exists(Path.of(System.getProperty("user.home"), ".tcap", "config.xml")));
	}

	@Test
	@Order(2)
	void sinServidorDeLicenciasElRegistroSigueConLaEleccionDeInicio() {
		// The next dialog, SeleccionarInicio, is answered by choosing the create option and
		// accepting.
		escenario.otroDialogo = d -> {
			if (d instanceof SeleccionarInicio) {
				componente(d, "radCrear", JRadioButton.class).setSelected(true);
				pulsar(d, "btnAceptar");
			}
		};
		enEdt(() -> {
			escribir(inicio(), "texUsuario", "Profesora de prueba");
			pulsar(inicio(), "btnAceptar");
		});
		esperar(() -> tcap.formulario instanceof ConectarBD, 30000);
		// The latest message must mention the registered email.
		assertTrue(escenario.ultimoMensaje().contains(CORREO), escenario.ultimoMensaje());
	}

	@Test
	@Order(3)
	void crearLaBaseDeDatosConUnaClaveDeRootErroneaAvisaYNoCreaNada() throws SQLException {
		enEdt(() -> {
			escribir(inicio(), "texEsquema", ESQUEMA);
			escribir(inicio(), "texClave", "noEsLaClave");
			pulsar(inicio(), "btnAceptar");
		});
		// The wrong root password must give a message starting "Acceso denegado", leave the screen
		// on ConectarBD and create no schema.
		esperar(() -> escenario.ultimoMensaje().startsWith("Acceso denegado"), 20000);
		assertInstanceOf(ConectarBD.class, inicio());
		assertEquals(null, consultar("SHOW DATABASES LIKE '" + ESQUEMA + "'"));
	}

	@Test
	@Order(4)
	void crearLaBaseDeDatosComoRootLlevaALaAutenticacion() throws SQLException {
		enEdt(() -> {
			// texEsquema still holds ESQUEMA from test 3, so only the password is retyped.
			escribir(inicio(), "texClave", ROOT);
			pulsar(inicio(), "btnAceptar");
		});
		esperar(() -> tcap.formulario instanceof Autenticacion, 60000);
		assertEquals("La base de datos se ha creado correctamente.", escenario.ultimoMensaje());
		// Creating the schema also stores the registered user, with code tstarranque for the
		// registered email.
		assertEquals(CORREO, consultar("SELECT email FROM " + ESQUEMA + ".usuario WHERE codigo = '" + USUARIO + "'"));
		assertEquals(ESQUEMA, enEdt(() -> componente(inicio(), "texEsquema", JTextField.class).getText()));
	}

	@Test
	@Order(5)
	void autenticarseConUnaClaveErroneaAvisaYDejaRepetir() {
		enEdt(() -> {
			escribir(inicio(), "texClave", "mala");
			pulsar(inicio(), "btnAceptar");
		});
		esperar(() -> escenario.ultimoMensaje().startsWith("Acceso denegado"), 30000);
		// Waiting for Cancelar to be enabled again makes sure the failed attempt has finished
		// before the next test types.
		esperar(() -> componente(inicio(), "btnCancelar", JButton.class).isEnabled(), 5000);
		assertInstanceOf(Autenticacion.class, inicio());
	}

	@Test
	@Order(6)
	void laAutenticacionConElCodigoDeDosPasosAbreElMenuYAvisaDeLaCopia() throws SQLException {
		// Un segundo grupo para cambiar después, y una copia de hace 40 días para el aviso.
		try (Connection con = root(); Statement stm = con.createStatement()) {
			stm.execute("INSERT INTO " + ESQUEMA + ".grupo (codigo, nombre) VALUES ('Z2', 'Segundo grupo')");
			stm.execute("INSERT INTO " + ESQUEMA + ".usuario_grupo (grupo_id, usuario_id, es_coordinador) "
					+ "SELECT g.id, u.id, 'F' FROM " + ESQUEMA + ".grupo g, " + ESQUEMA + ".usuario u WHERE g.codigo = 'Z2'");
		}
		final Map<String, Date> copias = new HashMap<>();
		// 40 days in milliseconds is 40 × 86400000 = 3456000000, past the int range, hence the
		// long literals.
		copias.put(ESQUEMA, new Date(System.currentTimeMillis() - 40L * 86400000L));
		tcap.bean.setFechaCopia(copias);
		// A one-element array lets the lambda count its calls, which it could not do with a local
		// int.
		final int[] intentos = { 0 };
		escenario.otroDialogo = d -> {
			if (d instanceof DobleAutenticacion) {
				// Primero sin código (campo obligatorio) y luego con uno cualquiera: sin servidor de
				// licencias no hay código guardado.
				escribir(d, "texCodigo", intentos[0]++ == 0 ? "" : "123456");
				pulsar(d, "btnAceptar");
			}
		};
		enEdt(() -> {
			escribir(inicio(), "texClave", "1234");
			pulsar(inicio(), "btnAceptar");
		});
		// The menu is ready once pnlLogo shows; up to 120000 ms is allowed for login, both code
		// attempts and opening the menu.
		esperar(() -> componente(tcap.getContentPane(), "pnlLogo", JPanel.class).isShowing(), 120000);
		assertTrue(escenario.mensajes.contains("Debe introducir el código de verificación."), escenario.mensajes.toString());
		// The group set after login must be GI, not the Z2 added above.
		assertEquals("GI", UserData.getInstance().getGrupo().getCodigo());
		// btnCentros must be enabled exactly when the BASE licence type is valid, and the old copy
		// date must make lblAvisoCopia visible.
		assertEquals(TCapMisc.TipoLicencia.BASE.isValido(), enEdt(() -> componente(tcap.getContentPane(), "btnCentros", JButton.class).isEnabled()));
		assertTrue(enEdt(() -> componente(tcap.getContentPane(), "btnPropiedades", JButton.class).isEnabled()));
		assertTrue(enEdt(() -> componente(tcap.getContentPane(), "lblAvisoCopia", JLabel.class).isShowing()));
		assertEquals(ESQUEMA, MariaDbTools.getSchema());
	}

	@Test
	@Order(7)
	void cambiarDeGrupoDesdeElMenu() {
		// doClick runs the action at once on the EDT, so SeleccionarGrupo can be checked right
		// after.
		enEdt(() -> componente(tcap.getContentPane(), "btnCambiarGrupo", JButton.class).doClick());
		assertInstanceOf(SeleccionarGrupo.class, inicio());
		enEdt(() -> {
			@SuppressWarnings("unchecked")
			final AplComboBox<Object> grupos = componente(inicio(), "cmbGrupo", AplComboBox.class);
			// Both GI and Z2 from test 6 must be offered; index 1 is expected to switch to Z2.
			assertEquals(2, grupos.getItemCount());
			grupos.setSelectedIndex(1);
			pulsar(inicio(), "btnAceptar");
		});
		assertEquals("Z2", UserData.getInstance().getGrupo().getCodigo());
		assertTrue(enEdt(() -> componente(tcap.getContentPane(), "pnlLogo", JPanel.class).isShowing()));
	}

	@Test
	@Order(8)
	void salirPideConfirmacionYLaConfiguracionGuardadaSeLeeEnElSiguienteArranque() {
		// Answer 1 is given to the exit confirmation, and the frame must still be displayable
		// afterwards.
		escenario.respuesta = 1;
		enEdt(() -> tcap.dispatchEvent(new WindowEvent(tcap, WindowEvent.WINDOW_CLOSING)));
		esperar(() -> "¿Desea salir de la aplicación?".equals(escenario.ultimoMensaje()), 10000);
		assertTrue(enEdt(() -> tcap.isDisplayable()));
		// Lo que hace «Sí» antes de terminar el programa.
		enEdt(() -> tcap.guardarConfiguracion(true));
		final Grupo grupo = UserData.getInstance().getGrupo();
		enEdt(() -> tcap.dispose());
		enEdt(() -> tcap = new TCap());
		assertInstanceOf(Conexion.class, inicio());
		assertEquals(CORREO, enEdt(() -> componente(inicio(), "texCorreo", JTextField.class).getText()));
		assertEquals(grupo.getId(), tcap.bean.getIdGrupo());
		assertEquals("127.0.0.1:3306/" + ESQUEMA, tcap.bean.getBaseDatos().replace("localhost", "127.0.0.1"));
	}

	@Test
	@Order(9)
	void laConexionLeeLosEsquemasDelUsuarioYPasaALaAutenticacion() {
		enEdt(() -> {
			escribir(inicio(), "texClave", "1234");
			pulsar(inicio(), "btnAceptar");
		});
		esperar(() -> tcap.formulario instanceof Autenticacion, 30000);
		// The connection step loads the user's schemas into tcap.esquemas, and authentication must
		// preselect ESQUEMA.
		assertTrue(tcap.esquemas.contains(ESQUEMA), String.valueOf(tcap.esquemas));
		assertEquals(ESQUEMA, enEdt(() -> ((Autenticacion) inicio()).getEsquema()));
	}
}
