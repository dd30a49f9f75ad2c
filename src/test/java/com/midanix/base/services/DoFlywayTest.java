/*
 * Runs DoFlyway against a MariaDB server on the local machine as root, with the password taken
 * from TCAP_ROOT_PASSWORD when that variable is set. The test migrates a dedicated schema twice
 * and checks that the single test migration ran only once. The schema is dropped after each test,
 * so every run starts without it.
 */
package com.midanix.base.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DoFlywayTest {

	private static final String URL = "jdbc:mariadb://127.0.0.1:3306";
	private static final String ESQUEMA = "tcap_t_base_doflyway";
	private static final String CLAVE = System.getenv().getOrDefault("TCAP_ROOT_PASSWORD", "tcaproot");

	private static DoFlyway doFlyway() {
		// Migrations are loaded from the test classpath package that holds V1__Crea_Tabla.
		return new DoFlyway("org.mariadb.jdbc.Driver", "true", ESQUEMA, "classpath:com/midanix/base/services/migracion",
				"root", CLAVE, URL);
	}

	@AfterEach
	void borrarEsquema() throws SQLException {
		try (Connection con = DriverManager.getConnection(URL, "root", CLAVE); Statement st = con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
		}
	}

	@Test
	void creaElEsquemaYAplicaCadaMigracionUnaVez() throws SQLException {
		// The second run finds nothing pending, which the single dbinfo row below confirms.
		doFlyway().migrateDb(false);
		doFlyway().migrateDb(true);

		try (Connection con = DriverManager.getConnection(URL + "/" + ESQUEMA, "root", CLAVE);
				Statement st = con.createStatement()) {
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM dbinfo")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
			// Flyway anota que ha creado el esquema; DBUpdate cuenta esa fila junto a las migraciones
			final List<String> historial = new ArrayList<>();
			try (ResultSet rs = st.executeQuery("SELECT type FROM flyway_schema_history WHERE success = 1 ORDER BY installed_rank")) {
				while (rs.next()) {
					historial.add(rs.getString(1));
				}
			}
			// One SCHEMA row records the schema Flyway created, and one JDBC row records the Java
			// migration, in installed order.
			assertEquals(List.of("SCHEMA", "JDBC"), historial);
		}
	}
}
