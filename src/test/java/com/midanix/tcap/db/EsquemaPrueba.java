package com.midanix.tcap.db;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Esquema de prueba en el MariaDB local, creado como lo hace la pantalla de crear la base de datos
 * (root migra con RunFlyway, sin base de datos Derby) y borrado al terminar con su usuario.
 */
public final class EsquemaPrueba {

	public static final String SERVIDOR = "jdbc:mariadb://127.0.0.1:3306";
	/**
	 * The root password comes from TCAP_ROOT_PASSWORD when it is set.
	 */
	public static final String CLAVE_ROOT = System.getenv().getOrDefault("TCAP_ROOT_PASSWORD", "tcaproot");
	/** Clave que recibe el usuario de MariaDB del primer usuario (la de la pantalla). */
	public static final String CLAVE = "1234";

	private EsquemaPrueba() {
	}

	/**
	 * Crea el esquema con el primer usuario, el del correo; deja MariaDbTools apuntando al esquema
	 * con ese usuario.
	 */
	public static void crear(final String esquema, final String correo) throws SQLException {
		// Dropping first clears leftovers of a run that did not reach borrar.
		borrar(esquema, correo);
		// This is set before migrating, so the rows the migration creates are recorded under this
		// user.
		AuditorAwareImpl.USER = usuario(correo);
		migrar(esquema, correo);
		MariaDbTools.username = usuario(correo);
		MariaDbTools.password = CLAVE;
	}

	/**
	 * Migra el esquema como root con RunFlyway, sin base de datos Derby, con el primer usuario, el del
	 * correo; MariaDbTools queda apuntando al esquema como root.
	 */
	public static void migrar(final String esquema, final String correo) {
		MariaDbTools.setHost("127.0.0.1");
		MariaDbTools.setPort("3306");
		MariaDbTools.setSchema(esquema);
		MariaDbTools.username = "root";
		MariaDbTools.password = CLAVE_ROOT;
		// With no Derby folder nothing is imported, and derbyPassword becomes the first user's
		// MariaDB password.
		DerbyToMariaExporter.derbyDb = null;
		DerbyToMariaExporter.derbyPassword = CLAVE;
		DerbyToMariaExporter.derbyUsername = correo;
		new RunFlyway();
	}

	/** Borra el esquema, los permisos de los papeles sobre él y el usuario del correo. */
	public static void borrar(final String esquema, final String correo) throws SQLException {
		root("DROP DATABASE IF EXISTS `" + esquema + "`");
		// REVOKE fails when the roles hold nothing on the schema; root ignores that error.
		root("REVOKE ALL PRIVILEGES ON `" + esquema + "`.* FROM TCapUser, TCapManager");
		root("DROP USER IF EXISTS '" + usuario(correo) + "'");
	}

	/** Ejecuta una sentencia como root; los errores de REVOKE sin permisos que quitar se ignoran. */
	public static void root(final String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection(SERVIDOR, "root", CLAVE_ROOT);
				Statement st = con.createStatement()) {
			st.execute(sql);
		} catch (final SQLException e) {
			if (!sql.startsWith("REVOKE")) {
				throw e;
			}
		}
	}

	public static String usuario(final String correo) {
		return correo.split("@")[0];
	}
}
