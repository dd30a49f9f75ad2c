/*
 * Tests LoginContext against encrypted Derby databases built in a temporary folder, with the
 * FileCrypto encryption of the password as boot key. A login returns null on success and the
 * SQLException on failure, and after a success getConnection serves the open database. The second
 * test checks backup, then checks that after a password change only the new password opens the
 * database.
 */
package com.midanix.base.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.tool.FileCrypto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginContextTest {

	static {
		// Sin esto Derby escribe derby.log en la carpeta de trabajo
		if (System.getProperty("derby.stream.error.file") == null) {
			// The path is set only when none is given already, so a value passed to the JVM wins,
			// and the static block runs before the first Derby connection in this class.
			System.setProperty("derby.stream.error.file",
					java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "tcap-test-derby.log").toString());
		}
	}

	@TempDir
	Path dir;

	/** Base de datos como la del programa antiguo: cifrada con encrypt(contraseña) como clave. */
	private String crearBaseDatos(final String clave) throws SQLException {
		final String carpeta = dir.resolve("antigua.db").toString();
		// create=true builds the database on this first connection, encrypted with the hex key
		// that FileCrypto.encrypt derives from the password.
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + carpeta
				+ ";create=true;dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey="
				+ FileCrypto.encrypt(clave))) {
			con.createStatement().execute("CREATE TABLE dbinfo (db_version VARCHAR(60))");
			con.createStatement().execute("INSERT INTO dbinfo VALUES ('4.1.10')");
		}
		try {
			// Shutting the database down unloads it, so the later login must boot it again and
			// supply the key itself.
			DriverManager.getConnection("jdbc:derby:" + carpeta + ";shutdown=true");
		} catch (final SQLException e) {
			// Derby avisa del cierre con una excepción
		}
		return carpeta;
	}

	@Test
	void abreLaBaseDatosSoloConSuContrasena() throws SQLException {
		final String carpeta = crearBaseDatos("secreto");

		assertNull(LoginContext.login(carpeta, "secreto"));
		try (ResultSet rs = LoginContext.getConnection().createStatement().executeQuery("SELECT db_version FROM dbinfo")) {
			rs.next();
			assertEquals("4.1.10", rs.getString(1));
		}

		// Aunque estuviera abierta, una contraseña errónea se rechaza con el código que espera TCap
		final SQLException error = LoginContext.login(carpeta, "otra");
		assertNotNull(error);
		// The code is read from the next exception in the chain, not from the outer one.
		assertEquals(20000, error.getNextException().getErrorCode());
		// After a failed login no connection is available, even though the right password had
		// opened the database just before.
		assertThrows(SQLException.class, LoginContext::getConnection);
	}

	@Test
	void cambiaLaContrasenaYCopiaLaBaseDatos() throws SQLException {
		final String carpeta = crearBaseDatos("secreto");
		assertNull(LoginContext.login(carpeta, "secreto"));

		final Path copia = dir.resolve("copia");
		LoginContext.backup(copia.toString());
		assertTrue(Files.isDirectory(copia.resolve("antigua.db")));

		// A wrong old password returns false and leaves the key as it was, which the following
		// login with the original password confirms.
		assertFalse(LoginContext.cambiarClave("otra", "nueva"));
		assertNull(LoginContext.login(carpeta, "secreto"));
		assertTrue(LoginContext.cambiarClave("secreto", "nueva"));
		assertNotNull(LoginContext.login(carpeta, "secreto"));
		assertNull(LoginContext.login(carpeta, "nueva"));
		// A path holding no database also returns an error.
		assertNotNull(LoginContext.login(dir.resolve("no-existe").toString(), "nueva"));
	}
}
