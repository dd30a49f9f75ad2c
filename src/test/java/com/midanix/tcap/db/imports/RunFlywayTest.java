package com.midanix.tcap.db.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.tools.DBUpdate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Creación de un esquema nuevo como en la pantalla de crear la base de datos.
 */
class RunFlywayTest {

	private static final String ESQUEMA = "tdb_runflyway";
	private static final String CORREO = "tdb_rf@example.com";

	@BeforeAll
	static void crearEsquema() throws SQLException {
		// Leaves MariaDbTools on the schema as tdb_rf with CLAVE, which both tests rely on.
		EsquemaPrueba.crear(ESQUEMA, CORREO);
	}

	@AfterAll
	static void borrarEsquema() throws SQLException {
		EsquemaPrueba.borrar(ESQUEMA, CORREO);
	}

	/** El usuario del correo entra con su clave y el papel TCapUser, y ve las primeras filas. */
	@Test
	void dejaElPrimerUsuarioAdministradorEnElGrupoInicial() throws SQLException {
		try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + ESQUEMA, "tdb_rf",
				EsquemaPrueba.CLAVE); Statement st = con.createStatement()) {
			assertEquals("TCapUser", valor(st, "SELECT CURRENT_ROLE()"));
			// creado_por is tdb_rf because crear set AuditorAwareImpl.USER before migrating.
			assertEquals("1 tdb_rf tdb_rf@example.com T tdb_rf", valor(st,
					"SELECT CONCAT_WS(' ', id, codigo, email, es_admin, creado_por) FROM usuario"));
			assertEquals("1 GI Grupo Inicial", valor(st, "SELECT CONCAT_WS(' ', id, codigo, nombre) FROM grupo"));
			assertEquals("1 1 F", valor(st, "SELECT CONCAT_WS(' ', usuario_id, grupo_id, es_coordinador) FROM usuario_grupo"));
			// Expects one dbinfo row at version 1.0.0, not locked.
			assertEquals("1 1.0.0 F", valor(st, "SELECT CONCAT_WS(' ', COUNT(*), MAX(db_version), MAX(is_locked)) FROM dbinfo"));
			// El disparador de usuario_grupo apunta el alta
			assertEquals("INSERT root", valor(st, "SELECT CONCAT_WS(' ', dml_type, dml_created_by) FROM usuario_grupo_audit_log"));
		}
	}

	/**
	 * Un esquema recién creado no pide actualizarse (DBUpdate cuenta los ficheros de db/migration
	 * frente a las filas del historial), tampoco después de repararlo y migrarlo de nuevo.
	 */
	@Test
	void unEsquemaRecienCreadoEstaActualizado() throws Exception {
		final int filas = new MariaDbTools().getFlywayHistoryCount();
		assertFalse(DBUpdate.actualizarMaria());

		// Repairs and migrates again as root, then returns to the first user. Only the name is
		// saved, since CLAVE is the password crear set.
		final String usuario = MariaDbTools.username;
		MariaDbTools.username = "root";
		MariaDbTools.password = EsquemaPrueba.CLAVE_ROOT;
		new RunFlyway(true);
		MariaDbTools.username = usuario;
		MariaDbTools.password = EsquemaPrueba.CLAVE;

		// The repeated run adds no history rows, so DBUpdate still finds nothing to do.
		assertEquals(filas, new MariaDbTools().getFlywayHistoryCount());
		assertFalse(DBUpdate.actualizarMaria());
	}

	private static String valor(final Statement st, final String sql) throws SQLException {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
