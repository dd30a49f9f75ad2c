package com.midanix.tcap.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.SocketClient;
import com.midanix.tcap.gui.tools.SocketValidator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SQL propio de MariaDbTools y de SocketValidator sobre un esquema nuevo. El esquema empieza por
 * "tcap" porque la lista de esquemas solo muestra esos.
 */
class MariaDbToolsTest {

	private static final String ESQUEMA = "tcap_tdb_herramientas";
	private static final String CORREO = "tdb_ht@example.com";
	private static final String PROFESOR = "tdb_ht";
	private static final String ADMINISTRADOR = "tdb_hadmin";
	private static final String NUEVO = "tdb_hnuevo";

	/** Datos de la sesión que cambian estas pruebas y se devuelven al terminar. */
	private static boolean tCap;
	private static Usuario usuario;
	private static Locale idioma;

	@BeforeAll
	static void crearEsquema() throws SQLException {
		tCap = UserData.getInstance().isTCap();
		usuario = UserData.getInstance().getUsuario();
		idioma = UserData.getInstance().getLocale();
		// Leaves MariaDbTools on the schema as the first user, tdb_ht.
		EsquemaPrueba.crear(ESQUEMA, CORREO);
	}

	@AfterAll
	static void borrarEsquema() throws SQLException {
		UserData.getInstance().setTCap(tCap);
		UserData.getInstance().setUsuario(usuario);
		// setLocale is skipped when no locale was set before.
		if (idioma != null) {
			UserData.getInstance().setLocale(idioma);
		}
		// The extra users are dropped here because a failed test may leave them behind.
		EsquemaPrueba.root("DROP USER IF EXISTS " + ADMINISTRADOR + ", " + NUEVO);
		EsquemaPrueba.borrar(ESQUEMA, CORREO);
	}

	/**
	 * Tests call this first because crear in copiaUnUsuarioSinElGrupoQueNoSeCopia leaves the
	 * static fields on the copy schema and its user, and test order is not fixed.
	 */
	private static void conectar(final String usuario, final String clave) {
		MariaDbTools.setSchema(ESQUEMA);
		MariaDbTools.username = usuario;
		MariaDbTools.password = clave;
	}

	@Test
	void elProfesorVeSuEsquemaYLoBloquea() throws SQLException {
		conectar(PROFESOR, EsquemaPrueba.CLAVE);
		assertTrue(new MariaDbTools().getSchemas().contains(ESQUEMA));
		assertTrue(new MariaDbTools().getUsers().contains(PROFESOR));

		new MariaDbTools().lockSchema(ESQUEMA, true);
		assertTrue(new MariaDbTools().isSchemaLocked(ESQUEMA));
		// The schema is unlocked again so the other tests, in any order, find it open.
		new MariaDbTools().lockSchema(ESQUEMA, false);
		assertFalse(new MariaDbTools().isSchemaLocked(ESQUEMA));
	}

	/** tcapadmin (papel TCapManager) da de alta un profesor, que entra con TCapUser, y lo da de baja. */
	@Test
	void elGestorDaDeAltaYDeBajaUnProfesor() throws SQLException {
		// CREATE OR REPLACE lets a rerun succeed when a failed run left the user.
		EsquemaPrueba.root("CREATE OR REPLACE USER " + ADMINISTRADOR + " IDENTIFIED BY 'clave'");
		EsquemaPrueba.root("GRANT TCapManager TO " + ADMINISTRADOR);
		// The default role makes TCapManager active on login without SET ROLE.
		EsquemaPrueba.root("SET DEFAULT ROLE TCapManager FOR " + ADMINISTRADOR);
		conectar(ADMINISTRADOR, "clave");
		assertTrue(new MariaDbTools().isUserinRole("TCapManager", ADMINISTRADOR, true));

		assertTrue(new MariaDbTools().createUser(NUEVO, "otra"));
		// Reading dbinfo proves the TCapUser grant reaches the schema, and CURRENT_ROLE shows the
		// role is active by default.
		try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + ESQUEMA, NUEVO, "otra");
				Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT CURRENT_ROLE(), COUNT(*) FROM dbinfo")) {
			rs.next();
			assertEquals("TCapUser", rs.getString(1));
		}
		assertTrue(new MariaDbTools().getUsers().contains(NUEVO));

		new MariaDbTools().dropUser(NUEVO);
		assertFalse(new MariaDbTools().getUsers().contains(NUEVO));
	}

	/** La ficha de usuarios da de alta un usuario en los esquemas elegidos; el código no se repite. */
	@Test
	void elAdministradorAnadeUnUsuarioAlEsquema() throws SQLException {
		conectar(PROFESOR, EsquemaPrueba.CLAVE);
		UserData.getInstance().setUsuario(Usuario.builder().codigo(PROFESOR).build());
		final Usuario otro = Usuario.builder().codigo("tdb_otro").email("tdb_otro@example.com").nombre("Otro").build();
		otro.addGrupo(Grupo.builder().codigo("GI").build(), true);

		new MariaDbTools().insertUser(otro, List.of(ESQUEMA));
		otro.setNombre("Otro cambiado");
		// A second insertUser with the same code must update, not add, so the count stays 1 and
		// the name is the new one.
		new MariaDbTools().insertUser(otro, List.of(ESQUEMA));
		new MariaDbTools().insertUserGroup(otro, List.of(ESQUEMA));
		assertEquals(List.of(ESQUEMA), new MariaDbTools().getSchemasUser("tdb_otro", List.of(ESQUEMA)));
		// T is es_coordinador, from addGrupo(..., true).
		assertEquals("1 Otro cambiado T", valor("SELECT CONCAT_WS(' ', COUNT(*), MAX(u.nombre), MAX(g.es_coordinador))"
				+ " FROM usuario u JOIN usuario_grupo g ON g.usuario_id = u.id WHERE u.codigo = 'tdb_otro'"));

		// The group links are removed before the user row they point to.
		new MariaDbTools().deleteUserGroup(otro, List.of(ESQUEMA), null);
		new MariaDbTools().deleteUser("tdb_otro", List.of(ESQUEMA));
		assertEquals(List.of(), new MariaDbTools().getSchemasUser("tdb_otro", List.of(ESQUEMA)));
	}

	/**
	 * Crear esquema copiando un usuario que está también en un grupo no elegido (la pantalla sólo
	 * copia los grupos elegidos): el usuario se copia sin ese grupo.
	 */
	@Test
	void copiaUnUsuarioSinElGrupoQueNoSeCopia() throws SQLException {
		final String copia = ESQUEMA + "_copia";
		final String correo = "tdb_hc@example.com";
		EsquemaPrueba.root("INSERT INTO `" + ESQUEMA + "`.grupo (codigo, nombre) VALUES ('G2', 'Segundo grupo')");
		EsquemaPrueba.root("INSERT INTO `" + ESQUEMA + "`.usuario (creado_por, codigo, email, nombre)"
				+ " VALUES ('" + PROFESOR + "', 'tdb_hcopia', 'tdb_hcopia@example.com', 'Copia')");
		// The cross join links the new user to every group of the schema, GI and G2.
		EsquemaPrueba.root("INSERT INTO `" + ESQUEMA + "`.usuario_grupo (usuario_id, grupo_id) SELECT u.id, g.id FROM `"
				+ ESQUEMA + "`.usuario u, `" + ESQUEMA + "`.grupo g WHERE u.codigo = 'tdb_hcopia'");
		try {
			// Como Esquemas: crea el esquema con el usuario que entra y copia el usuario elegido, sin
			// grupos, pues quita GI de los elegidos
			EsquemaPrueba.crear(copia, correo);
			// crear has left MariaDbTools on the copy schema as tdb_hc, and the group list is
			// empty.
			assertTrue(new MariaDbTools().copyUsersAndGroups(ESQUEMA, new ArrayList<>(List.of("tdb_hcopia@example.com")),
					new ArrayList<>(), "tdb_hc"));
			try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + copia, "root", EsquemaPrueba.CLAVE_ROOT);
					Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT GROUP_CONCAT(g.codigo) FROM usuario u"
							+ " JOIN usuario_grupo ug ON ug.usuario_id = u.id JOIN grupo g ON g.id = ug.grupo_id WHERE u.codigo = 'tdb_hcopia'")) {
				rs.next();
				// G2 must not come along; GI is the only group expected.
				assertEquals("GI", rs.getString(1));
			}
		} finally {
			EsquemaPrueba.borrar(copia, correo);
		}
	}

	/**
	 * SocketValidator lee dbinfo, pide la licencia (sin servidor de licencias queda en modo sin
	 * conexión, "OLC") y guarda la versión del programa y el contador de datos.
	 */
	@Test
	void socketValidatorLeeYGuardaDbinfo() throws SQLException {
		Misc.setProjectBundlePath("bundle/TCap");
		UserData.getInstance().setLocale(Locale.of("es", "ES"));
		UserData.getInstance().setTCap(true);
		final String servidor = SocketClient.DEFAULT_SERVER;
		// No license server answers on port 1, so the offline path runs. The finally block
		// restores the shared address.
		SocketClient.DEFAULT_SERVER = "127.0.0.1:1";
		try {
			new SocketValidator().getLicense(DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + ESQUEMA,
					PROFESOR, EsquemaPrueba.CLAVE), CORREO, "2.0.0", false);
		} finally {
			SocketClient.DEFAULT_SERVER = servidor;
		}
		// The version passed in is stored as db_version, and data_version is 1.
		assertEquals("2.0.0 1 b", valor("SELECT CONCAT_WS(' ', db_version, data_version, license_type) FROM dbinfo"));
	}

	private static String valor(final String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + ESQUEMA, PROFESOR,
				EsquemaPrueba.CLAVE); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
