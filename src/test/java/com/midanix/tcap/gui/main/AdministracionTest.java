/*
 * Tests run against a live database server. Setup points user.home at a temporary folder, creates
 * a test schema and two server accounts, and builds one TCap frame that every test shares through
 * the per-class lifecycle; terminar undoes each step. Each test calls conectar to show a fresh
 * ConectarBD screen as a given account, waits for the screen that account reaches and drives it.
 * Results are checked through the messages Escenario captures and through direct root queries.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.Escenario.componente;
import static com.midanix.tcap.gui.main.Escenario.enEdt;
import static com.midanix.tcap.gui.main.Escenario.escribir;
import static com.midanix.tcap.gui.main.Escenario.esperar;
import static com.midanix.tcap.gui.main.Escenario.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.BaseDatos;
import com.midanix.tcap.gui.inicio.CambiarClave;
import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.CopiaSeguridad;
import com.midanix.tcap.gui.inicio.Esquemas;
import com.midanix.tcap.gui.inicio.SeleccionarUsuariosGrupos;
import com.midanix.tcap.gui.misc.UserData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Las pantallas de administración a las que se llega desde la autenticación con el botón de conectar
 * con la base de datos (ConectarBD), según el usuario elegido: copias de seguridad (backupuser),
 * usuarios y bloqueo de esquemas (tcapadmin), esquemas (root), y el cambio de la contraseña propia.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdministracionTest {

	/**
	 * Schema created in arrancar with EsquemaPrueba.crear for CORREO and removed with
	 * EsquemaPrueba.borrar for the same pair in terminar.
	 */
	private static final String ESQUEMA = "tcap_tadm_admin";
	/**
	 * Schema the root test creates from the Esquemas screen; it is dropped both before and after
	 * the class so each run starts without it.
	 */
	private static final String NUEVO = "tcap_tadm_nuevo";
	private static final String CORREO = "tadm_admin@example.com";
	/**
	 * Passwords given to backupuser and tcapadmin in arrancar and typed in through conectar.
	 */
	private static final String CLAVE_COPIAS = "Copias1234";
	private static final String CLAVE_ADMINISTRADOR = "Admin1234";

	/**
	 * user.home as it was before setup, put back in terminar.
	 */
	private String homeAnterior;
	private Escenario escenario;
	private TCap tcap;

	@BeforeAll
	void arrancar() throws Exception {
		homeAnterior = System.getProperty("user.home");
		// A fresh temporary folder as user.home keeps whatever the program writes under the home
		// directory apart from the real one for the whole class.
		System.setProperty("user.home", Files.createTempDirectory("tcap-administracion").toString());
		EsquemaPrueba.crear(ESQUEMA, CORREO);
		EsquemaPrueba.root("DROP DATABASE IF EXISTS " + NUEVO);
		// Cuentas que no crea el programa: la de las copias y la del administrador de usuarios.
		EsquemaPrueba.root("CREATE USER IF NOT EXISTS backupuser");
		// ALTER USER sets the password even when the account already existed, which CREATE USER IF
		// NOT EXISTS would leave unchanged.
		EsquemaPrueba.root("ALTER USER backupuser IDENTIFIED BY '" + CLAVE_COPIAS + "'");
		EsquemaPrueba.root("GRANT ALL PRIVILEGES ON " + ESQUEMA + ".* TO backupuser");
		EsquemaPrueba.root("GRANT SET USER ON *.* TO backupuser");
		EsquemaPrueba.root("CREATE USER IF NOT EXISTS tcapadmin");
		EsquemaPrueba.root("ALTER USER tcapadmin IDENTIFIED BY '" + CLAVE_ADMINISTRADOR + "'");
		EsquemaPrueba.root("GRANT TCapManager TO tcapadmin");
		// With TCapManager as default role, the role is active as soon as tcapadmin logs in,
		// without a SET ROLE.
		EsquemaPrueba.root("SET DEFAULT ROLE TCapManager FOR tcapadmin");
		escenario = new Escenario();
		// The frame is built on the event dispatch thread, as Swing components must be.
		enEdt(() -> tcap = new TCap());
		// Both flags are set once, after the frame exists, and stay set for every test.
		tcap.registro = false;
		UserData.getInstance().setTCap(true);
	}

	@AfterAll
	void terminar() throws SQLException {
		// Teardown runs in reverse order; tadm_nuevo is dropped too, so the account is gone even
		// if the create-user test failed before deleting it.
		escenario.parar();
		enEdt(() -> tcap.dispose());
		System.setProperty("user.home", homeAnterior);
		EsquemaPrueba.root("DROP USER IF EXISTS backupuser, tcapadmin, tadm_nuevo");
		EsquemaPrueba.root("DROP DATABASE IF EXISTS " + NUEVO);
		EsquemaPrueba.borrar(ESQUEMA, CORREO);
	}

	/** Panel del inicio en el que se muestran las pantallas de arranque. */
	private JPanel inicio() {
		// Later calls search this panel for named fields, so they find whatever screen
		// mostrarInicio last placed in it.
		return componente(tcap.getContentPane(), "pnlInicio", JPanel.class);
	}

	/** Lo que hace el botón de conectar de la autenticación, y la conexión con ese usuario. */
	private void conectar(final String usuario, final String clave) {
		enEdt(() -> {
			// Shows a new ConectarBD screen for ESQUEMA and CORREO on the local server, picks the
			// account in its user combo, types the password and presses Aceptar, all in one EDT
			// task.
			tcap.mostrarInicio(new ConectarBD("127.0.0.1", "3306", ESQUEMA, CORREO, "", false, true), "");
			componente(inicio(), "cmbUsuario", JComboBox.class).setSelectedItem(usuario);
			escribir(inicio(), "texClave", clave);
			pulsar(inicio(), "btnAceptar");
		});
	}

	/**
	 * Waits up to 60000 ms for the latest captured message to equal the expected text.
	 */
	private void esperarMensaje(final String mensaje) {
		try {
			esperar(() -> mensaje.equals(escenario.ultimoMensaje()), 60000);
		} catch (final AssertionError e) {
			// On timeout the error lists every captured message, so a failure shows what the
			// screen said instead.
			throw new AssertionError("Se esperaba «" + mensaje + "»; mensajes: " + escenario.mensajes, e);
		}
	}

	/**
	 * Runs one query as root on its own connection and returns the first column of the first row,
	 * or null when no row comes back; the tests use null to assert that a user or schema is gone.
	 */
	private static String consultar(final String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR, "root", EsquemaPrueba.CLAVE_ROOT);
				Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void elUsuarioDeCopiasCopiaYRestauraElEsquema() throws SQLException {
		conectar("backupuser", CLAVE_COPIAS);
		// The folder and row count are read before copying, so the new copy can be found and
		// counted.
		esperar(() -> tcap.formulario instanceof CopiaSeguridad, 30000);
		final String carpeta = enEdt(() -> componente(inicio(), "texUbicacion", JTextComponent.class).getText());
		final int copias = enEdt(() -> componente(inicio(), "tblCopias", AplTable.class).getRowCount());
		enEdt(() -> {
			// The option to include mysql is unticked before copying.
			componente(inicio(), "chkIncluirMysql", JCheckBox.class).setSelected(false);
			pulsar(inicio(), "btnCopiar");
		});
		esperarMensaje(Misc.getBundle("msg.copiaSeguridad"));
		final AplTable tabla = enEdt(() -> componente(inicio(), "tblCopias", AplTable.class));
		// Exactly one row must have been added, and the selected row is taken as the new copy; its
		// name must start with the schema name and an underscore and exist as a file in the shown
		// folder.
		assertEquals(copias + 1, enEdt(() -> tabla.getRowCount()));
		final String copia = enEdt(() -> (String) tabla.getValueAt(tabla.getSelectedRow(), 0));
		assertTrue(copia.startsWith(ESQUEMA + "_") && Files.exists(Path.of(carpeta, copia)), copia);

		// Renaming user 1 after the copy lets the restore be checked: afterwards the name must
		// equal what EsquemaPrueba.usuario gives for CORREO.
		EsquemaPrueba.root("UPDATE " + ESQUEMA + ".usuario SET nombre = 'Cambiado' WHERE id = 1");
		enEdt(() -> pulsar(inicio(), "btnRestaurar"));
		esperarMensaje(Misc.getBundle("CopiaSeguridad.msg.restaurar"));
		assertEquals(EsquemaPrueba.usuario(CORREO), consultar("SELECT nombre FROM " + ESQUEMA + ".usuario WHERE id = 1"));
		// After a restore the screen returns to authentication.
		esperar(() -> tcap.formulario instanceof Autenticacion, 10000);
	}

	@Test
	void elAdministradorDaDeAltaYDeBajaAUnProfesor() throws SQLException {
		conectar("tcapadmin", CLAVE_ADMINISTRADOR);
		// The wait also needs the user list filled, so the later selection can find tadm_nuevo.
		esperar(() -> tcap.formulario instanceof BaseDatos
				&& componente(inicio(), "lisUsuarios", AplCheckboxList.class).getModel().getSize() > 0, 30000);
		// Pressing create with empty fields must first raise a message about a required field.
		enEdt(() -> pulsar(inicio(), "btnCrearUsuario"));
		esperar(() -> escenario.ultimoMensaje() != null && escenario.ultimoMensaje().contains("obligatorio"), 10000);

		enEdt(() -> {
			escribir(inicio(), "texCorreo", "tadm_nuevo@example.com");
			escribir(inicio(), "texClave", "Nuevo1234");
			pulsar(inicio(), "btnCrearUsuario");
		});
		// The account name expected in the message, in mysql.user and in terminar is the part of
		// the typed email before the @.
		esperarMensaje(Misc.getBundle("BaseDatos.msg.crearUsuario", "tadm_nuevo"));
		// The new account must get TCapUser as its default role.
		assertEquals("TCapUser", consultar("SELECT default_role FROM mysql.user WHERE user = 'tadm_nuevo'"));

		enEdt(() -> {
			final AplCheckboxList<?> lista = componente(inicio(), "lisUsuarios", AplCheckboxList.class);
			((AplCheckboxList<Object>) lista).setSelectedCheckboxValue("tadm_nuevo");
			pulsar(inicio(), "btnBorrarUsuario");
		});
		esperarMensaje(Misc.getBundle("BaseDatos.msg.borrarUsuario"));
		// null from consultar means no row, so the account no longer exists.
		assertEquals(null, consultar("SELECT user FROM mysql.user WHERE user = 'tadm_nuevo'"));
	}

	@Test
	void elAdministradorBloqueaYDesbloqueaUnEsquema() throws SQLException {
		conectar("tcapadmin", CLAVE_ADMINISTRADOR);
		esperar(() -> tcap.formulario instanceof BaseDatos
				&& componente(inicio(), "tblEsquemas", AplTable.class).getRowCount() > 0, 30000);
		enEdt(() -> {
			// Tab index 3 is selected before picking the row; the loop selects the row whose first
			// column is ESQUEMA and leaves the selection unchanged if none matches.
			componente(inicio(), "tabbedPane", JTabbedPane.class).setSelectedIndex(3);
			final AplTable tabla = componente(inicio(), "tblEsquemas", AplTable.class);
			for (int fila = 0; fila < tabla.getRowCount(); fila++) {
				if (ESQUEMA.equals(tabla.getValueAt(fila, 0))) {
					tabla.setRowSelectionInterval(fila, fila);
				}
			}
			pulsar(inicio(), "btnBloquear");
		});
		// No wait is used, so the lock is read right after the button event returns;
		// dbinfo.is_locked holds T or F.
		assertEquals("T", consultar("SELECT is_locked FROM " + ESQUEMA + ".dbinfo"));
		enEdt(() -> pulsar(inicio(), "btnDesbloquear"));
		assertEquals("F", consultar("SELECT is_locked FROM " + ESQUEMA + ".dbinfo"));
	}

	@Test
	void rootCreaUnEsquemaConLosUsuariosYGruposDeOtroYLoBorra() throws SQLException {
		// A second group, an extra user and a coordinator link between them are added to ESQUEMA,
		// so the new schema can be checked for copied users and groups.
		EsquemaPrueba.root("INSERT INTO " + ESQUEMA + ".grupo (codigo, nombre) VALUES ('G2', 'Segundo')");
		EsquemaPrueba.root("INSERT INTO " + ESQUEMA + ".usuario (codigo, email, nombre, es_admin) VALUES ('otro', 'otro@example.com', 'Otro', 'F')");
		EsquemaPrueba.root("INSERT INTO " + ESQUEMA + ".usuario_grupo (usuario_id, grupo_id, es_coordinador)"
				+ " SELECT u.id, g.id, 'T' FROM " + ESQUEMA + ".usuario u, " + ESQUEMA + ".grupo g WHERE u.codigo = 'otro' AND g.codigo = 'G2'");
		// When schema creation opens SeleccionarUsuariosGrupos, the handler picks ESQUEMA as the
		// source and accepts, answering it as the user would.
		escenario.otroDialogo = d -> {
			if (d instanceof SeleccionarUsuariosGrupos) {
				componente(d, "lisEsquemas", JList.class).setSelectedValue(ESQUEMA, false);
				pulsar(d, "btnAceptar");
			}
		};
		conectar("root", EsquemaPrueba.CLAVE_ROOT);
		esperar(() -> tcap.formulario instanceof Esquemas
				&& componente(inicio(), "lisEsquemas", AplCheckboxList.class).getModel().getSize() > 0, 30000);
		enEdt(() -> {
			escribir(inicio(), "texEsquema", NUEVO);
			pulsar(inicio(), "btnCrearEsquema");
		});
		esperarMensaje(Misc.getBundle("Esquemas.msg.crearEsquema", NUEVO));
		// A new schema must report db_version 1.0.0, and the link copied from ESQUEMA must keep
		// es_coordinador T for the same email and group code.
		assertEquals("1.0.0", consultar("SELECT db_version FROM " + NUEVO + ".dbinfo"));
		assertEquals("T", consultar("SELECT ug.es_coordinador FROM " + NUEVO + ".usuario_grupo ug JOIN " + NUEVO
				+ ".usuario u ON u.id = ug.usuario_id JOIN " + NUEVO + ".grupo g ON g.id = ug.grupo_id WHERE u.email = 'otro@example.com' AND g.codigo = 'G2'"));

		enEdt(() -> {
			final AplCheckboxList<?> lista = componente(inicio(), "lisEsquemas", AplCheckboxList.class);
			((AplCheckboxList<Object>) lista).setSelectedCheckboxValue(NUEVO);
			pulsar(inicio(), "btnBorrarEsquema");
		});
		esperarMensaje(Misc.getBundle("Esquemas.msg.borrarEsquema"));
		assertEquals(null, consultar("SELECT schema_name FROM information_schema.schemata WHERE schema_name = '" + NUEVO + "'"));
	}

	@Test
	void rootActualizaUnEsquemaDesactualizado() throws SQLException {
		// Deleting one migration's history row makes ESQUEMA look out of date, so the update
		// button becomes enabled; the update must put back exactly one such row and clear the
		// actualizarDb flag set just before.
		EsquemaPrueba.root("DELETE FROM " + ESQUEMA + ".flyway_schema_history WHERE version = '01.00.08'");
		UserData.getInstance().setActualizarDb(true);
		conectar("root", EsquemaPrueba.CLAVE_ROOT);
		esperar(() -> tcap.formulario instanceof Esquemas && componente(inicio(), "btnActualizar", JButton.class).isEnabled(), 30000);
		enEdt(() -> pulsar(inicio(), "btnActualizar"));
		esperarMensaje(Misc.getBundle("Esquemas.msg.actualizar"));
		assertEquals("1", consultar("SELECT COUNT(*) FROM " + ESQUEMA + ".flyway_schema_history WHERE version = '01.00.08'"));
		assertFalse(UserData.getInstance().isActualizarDb());
	}

	@Test
	void elProfesorCambiaSuContrasenaConLaActualCorrecta() throws SQLException {
		// CambiarClave is shown directly, without conectar, for the account tied to CORREO.
		enEdt(() -> tcap.mostrarInicio(new CambiarClave(tcap, "127.0.0.1", "3306", CORREO), ""));
		enEdt(() -> {
			// A wrong current password comes first to test the error path; the same screen is then
			// filled with the right one.
			escribir(inicio(), "texClaveActual", "mala");
			escribir(inicio(), "texClaveNueva", "Nueva1234");
			escribir(inicio(), "texClaveRepetir", "Nueva1234");
			pulsar(inicio(), "btnCambiarClave");
		});
		esperarMensaje(Misc.getBundle("msg.claveIncorrecta"));
		// Tras el error la pantalla se vacía y se vuelve a habilitar.
		esperar(() -> componente(inicio(), "btnCambiarClave", JButton.class).isEnabled(), 10000);

		enEdt(() -> {
			escribir(inicio(), "texClaveActual", EsquemaPrueba.CLAVE);
			escribir(inicio(), "texClaveNueva", "Nueva1234");
			escribir(inicio(), "texClaveRepetir", "Nueva1234");
			pulsar(inicio(), "btnCambiarClave");
		});
		esperarMensaje(Misc.getBundle("msg.cambiarClave"));
		// Success is confirmed by opening a new connection to ESQUEMA with the new password.
		try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + ESQUEMA, EsquemaPrueba.usuario(CORREO), "Nueva1234")) {
			assertTrue(con.isValid(5));
		}
		esperar(() -> tcap.formulario instanceof Autenticacion, 10000);
	}
}
