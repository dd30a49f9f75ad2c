/*
 * Builds a small encrypted Derby database in a temporary folder and shuts it down. It then drives
 * TCapContext through a backup and a password change with the TCap flag off, and restores that
 * flag afterwards.
 */
package com.midanix.tcap.cfg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.FileCrypto;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TCapContextTest {

	static {
		// Runs once when the class loads, before any Derby connection, so Derby's log goes to the
		// temporary folder unless a location was already set.
		if (System.getProperty("derby.stream.error.file") == null) {
			System.setProperty("derby.stream.error.file",
					java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "tcap-test-derby.log").toString());
		}
	}

	@TempDir
	Path dir;

	/**
	 * Ajustes se usa antes de autenticarse: la copia de la base de datos cerrada son sus ficheros, y
	 * el cambio de contraseña la abre con la actual.
	 */
	@Test
	void ajustesDeLaBaseDatosAntigua() throws Exception {
		final String carpeta = dir.resolve("antigua.db").toString();
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + carpeta
				+ ";create=true;dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey="
				+ FileCrypto.encrypt("secreto"))) {
			con.createStatement().execute("CREATE TABLE dbinfo (db_version VARCHAR(60))");
		}
		try {
			DriverManager.getConnection("jdbc:derby:" + carpeta + ";shutdown=true");
		} catch (final SQLException e) {
			// Derby avisa del cierre con una excepción
		}
		// UserData is one shared instance, so its flag is saved here and put back in finally.
		final boolean tCap = UserData.getInstance().isTCap();
		try {
			UserData.getInstance().setTCap(false);
			TCapMisc.setUrlConnection(carpeta);
			TCapDbcpDatasource.setClave(null);

			final Path copia = dir.resolve("copia");
			TCapContext.backup(copia.toString());
			// The copy lands as copia/antigua.db, keeping the folder name, and still opens with
			// the original password.
			assertNull(LoginContext.login(copia.resolve("antigua.db").toString(), "secreto"));

			// The wrong current password is tried first, while the right one is still valid; after
			// the real change the new password logs in.
			assertFalse(TCapContext.cambiarClave("otra", "nueva"));
			assertTrue(TCapContext.cambiarClave("secreto", "nueva"));
			assertNull(TCapContext.login("nueva"));
		} finally {
			UserData.getInstance().setTCap(tCap);
		}
	}

}
