/*
 * Tests the Hibernate EnumType against an in-memory Derby database. A helper builds the type from
 * an enumClass parameter. One test writes and reads single-letter codes through nullSafeSet and
 * nullSafeGet, including a null and an unknown code. The other test checks the configurations that
 * setParameterValues rejects. The static block runs once when the class loads, before any test.
 */
package com.midanix.base.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoInvalidado;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.junit.jupiter.api.Test;

class EnumTypeTest {

	static {
		// Sin esto Derby escribe derby.log en la carpeta de trabajo
		if (System.getProperty("derby.stream.error.file") == null) {
			// The log path is set only when none was given, so an outside setting wins; otherwise
			// the log goes to the system temp folder.
			System.setProperty("derby.stream.error.file",
					java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "tcap-test-derby.log").toString());
		}
	}

	/**
	 * The enum class is resolved in setParameterValues, so the type must be configured before use.
	 * The last test shows this call throws for unsuitable classes.
	 */
	private static EnumType tipo(final Class<?> enumClass) {
		final Properties parametros = new Properties();
		parametros.setProperty("enumClass", enumClass.getName());
		final EnumType tipo = new EnumType();
		tipo.setParameterValues(parametros);
		return tipo;
	}

	@Test
	void guardaYLeeElCodigoDeUnaLetra() throws SQLException {
		final EnumType invalidado = tipo(TipoInvalidado.class);
		final EnumType identificacion = tipo(TipoIdentificacion.class);
		assertSame(TipoInvalidado.class, invalidado.returnedClass());

		// The database lives only in this JVM's memory; create=true creates it on the first
		// connection.
		try (Connection con = DriverManager.getConnection("jdbc:derby:memory:enumtype;create=true");
				Statement st = con.createStatement()) {
			st.execute("CREATE TABLE formula (id INT, tipo CHAR(1), identificacion CHAR(1))");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO formula VALUES (?, ?, ?)")) {
				ps.setInt(1, 1);
				// Indexes 2 and 3 are the second and third parameter marks of the INSERT, and the
				// session argument is passed as null.
				invalidado.nullSafeSet(ps, TipoInvalidado.SUMA_A_TODOS, 2, null);
				identificacion.nullSafeSet(ps, TipoIdentificacion.NINGUNA, 3, null);
				ps.executeUpdate();
				ps.setInt(1, 2);
				// A null enum is stored as SQL NULL and read back as null on the second row.
				invalidado.nullSafeSet(ps, null, 2, null);
				identificacion.nullSafeSet(ps, TipoIdentificacion.DI, 3, null);
				ps.executeUpdate();
			}
			// This row bypasses EnumType to put 'X' in the tipo column, a code that reading must
			// reject with HibernateException.
			st.execute("INSERT INTO formula VALUES (3, 'X', 'D')");

			try (ResultSet rs = st.executeQuery("SELECT id, tipo, identificacion FROM formula ORDER BY id")) {
				rs.next();
				// SUMA_A_TODOS is stored as the single letter "U".
				assertEquals("U", rs.getString("tipo"));
				assertSame(TipoInvalidado.SUMA_A_TODOS, invalidado.nullSafeGet(rs, new String[] { "tipo" }, null, null));
				// NINGUNA se guarda como cadena vacía (CHAR(1) la devuelve con un blanco)
				assertSame(TipoIdentificacion.NINGUNA,
						identificacion.nullSafeGet(rs, new String[] { "identificacion" }, null, null));
				// ORDER BY id makes each next() land on the row written with that id.
				rs.next();
				assertNull(invalidado.nullSafeGet(rs, new String[] { "tipo" }, null, null));
				assertSame(TipoIdentificacion.DI, identificacion.nullSafeGet(rs, new String[] { "identificacion" }, null, null));
				rs.next();
				assertThrows(HibernateException.class, () -> invalidado.nullSafeGet(rs, new String[] { "tipo" }, null, null));
			}
		}
	}

	@Test
	void exigeUnEnumeradoConToValueYFromValue() {
		// Three failures are checked: no enumClass at all, a class that is not an enum, and a JDK
		// enum without the toValue and fromValue methods.
		assertThrows(HibernateException.class, () -> new EnumType().setParameterValues(new Properties()));
		assertThrows(HibernateException.class, () -> tipo(String.class));
		assertThrows(HibernateException.class, () -> tipo(Thread.State.class));
	}
}
