package com.midanix.base.persistence;

import static com.midanix.base.aspect.AplLogger.LOG;

import com.midanix.base.tool.FileCrypto;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Sesión con la base de datos Derby antigua, embebida y cifrada con AES. La clave de cifrado es
 * <code>FileCrypto.encrypt(contraseña)</code>. Hay una sola conexión para toda la aplicación.
 */
public final class LoginContext {

	/**
	 * Placeholders are filled with String.replace, not MessageFormat: {0} is the folder and {1}
	 * the encrypted key.
	 */
	private static final String URL = "jdbc:derby:{0};dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey={1}";
	private static final String NEW_KEY = ";newEncryptionKey=";
	private static final String SHUTDOWN = "jdbc:derby:{0};shutdown=true";
	private static final String BACKUP = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";

	/** Marca de la versión en la ruta de los guiones de actualización. */
	private static final String VERSION = "{v}";

	/** Carpeta de la base de datos de la sesión. */
	private static String baseDatos;

	private static Connection connection;

	/** Ruta de los guiones de actualización con {v} en lugar de la versión. */
	private static String dbUpdatePath;

	private LoginContext() {
	}

	/**
	 * Abre la base de datos con la contraseña dada. Si ya estaba abierta se cierra antes, para que
	 * Derby compruebe de nuevo la clave.
	 *
	 * @param carpeta carpeta de la base de datos
	 * @param clave contraseña
	 * @return null si se ha abierto, o el error de Derby; una clave que no coincide da un error
	 *         cuya siguiente excepción tiene el código 20000
	 */
	public static synchronized SQLException login(final String carpeta, final String clave) {
		// logout and shutdown force a fresh boot, so Derby checks the key again even for the same
		// folder.
		logout();
		shutdown(carpeta);
		try {
			connection = DriverManager.getConnection(getUrl(carpeta, clave));
			// Set only on success. After a failed login there is no session and getConnection
			// throws.
			baseDatos = carpeta;
			return null;
		} catch (final SQLException e) {
			LOG.error("No se puede abrir la base de datos " + carpeta + ": " + e.getLocalizedMessage());
			return e;
		}
	}

	/**
	 * @return la conexión de la sesión
	 * @throws SQLException si no se ha abierto la base de datos
	 */
	public static synchronized Connection getConnection() throws SQLException {
		// A connection closed elsewhere also counts as no session.
		if (connection == null || connection.isClosed()) {
			throw new SQLException("No se ha abierto la base de datos");
		}
		return connection;
	}

	/**
	 * Cambia la contraseña de la base de datos de la sesión: se vuelve a cifrar con la clave nueva.
	 * Al acabar la base de datos queda cerrada y hay que volver a abrirla.
	 *
	 * @param actual contraseña actual
	 * @param nueva contraseña nueva
	 * @return false si la contraseña actual no es la de la base de datos
	 * @throws SQLException si no hay base de datos abierta o falla el cambio
	 */
	public static synchronized boolean cambiarClave(final String actual, final String nueva) throws SQLException {
		if (baseDatos == null) {
			throw new SQLException("No se ha abierto la base de datos");
		}
		final String carpeta = baseDatos;
		// The session is closed first because the key can only change while booting. Afterwards
		// baseDatos is null even when false is returned, so the caller must log in again.
		logout();
		// The current key boots the database, and the appended newEncryptionKey re-encrypts it.
		try (Connection con = DriverManager.getConnection(getUrl(carpeta, actual) + NEW_KEY + FileCrypto.encrypt(nueva))) {
			LOG.info("Contraseña cambiada en " + carpeta);
		} catch (final SQLException e) {
			if (isClaveIncorrecta(e)) {
				return false;
			}
			throw e;
		} finally {
			// Shut down in every case so the next login boots with the new key.
			shutdown(carpeta);
		}
		return true;
	}

	/**
	 * Hace una copia de seguridad de la base de datos de la sesión, en caliente.
	 *
	 * @param destino carpeta donde se crea la copia
	 * @throws SQLException si no hay base de datos abierta o falla la copia
	 */
	public static synchronized void backup(final String destino) throws SQLException {
		try (CallableStatement cs = getConnection().prepareCall(BACKUP)) {
			cs.setString(1, destino);
			cs.execute();
		}
	}

	/**
	 * Fija la ruta de los guiones de actualización.
	 *
	 * @param pathPattern ruta del recurso con {v} en lugar de la versión, por ejemplo
	 *            <code>/dbUpdate/Prefijo-{v}.sql</code>
	 */
	public static void setDbUpdatePath(final String pathPattern) {
		dbUpdatePath = pathPattern;
	}

	/**
	 * Busca, entre los recursos de la aplicación, los guiones de actualización posteriores a una
	 * versión. Sirve cuando la aplicación está dentro de un jar y no se pueden listar las carpetas
	 * de recursos.
	 *
	 * @param version versión actual, x.y.z
	 * @return las rutas de los guiones, empezando por /, ordenadas por versión
	 * @throws IOException si no se pueden leer los recursos
	 * @throws URISyntaxException si la ubicación de la aplicación no es válida
	 */
	public static List<String> getActualizaciones(final String version) throws IOException, URISyntaxException {
		if (dbUpdatePath == null || !dbUpdatePath.contains(VERSION)) {
			throw new IllegalStateException("No se ha fijado la ruta de las actualizaciones");
		}
		// Jar entries and relativized paths have no leading slash.
		final String ruta = dbUpdatePath.startsWith("/") ? dbUpdatePath.substring(1) : dbUpdatePath;
		final int marca = ruta.indexOf(VERSION);
		// Example: /dbUpdate/Prefijo-{v}.sql matches dbUpdate/Prefijo-1.10.sql with group 1.10.
		// Quoting keeps the dots of prefix and suffix literal.
		final Pattern patron = Pattern.compile(Pattern.quote(ruta.substring(0, marca)) + "(\\d+(?:\\.\\d+)*)"
				+ Pattern.quote(ruta.substring(marca + VERSION.length())));

		final List<String> lista = new ArrayList<>();
		for (final String recurso : listarRecursos()) {
			final Matcher matcher = patron.matcher(recurso);
			// Only versions strictly newer than the current one are kept. With 1.2, a 1.2 script
			// is left out and 1.2.1 is taken.
			if (matcher.matches() && compararVersion(matcher.group(1), version) > 0) {
				lista.add("/" + recurso);
			}
		}
		// Sorted numerically, so 1.9 comes before 1.10. Every entry matched above, so matches()
		// succeeds and sets the groups.
		lista.sort((a, b) -> {
			final Matcher ma = patron.matcher(a.substring(1));
			final Matcher mb = patron.matcher(b.substring(1));
			ma.matches();
			mb.matches();
			return compararVersion(ma.group(1), mb.group(1));
		});
		return lista;
	}

	/**
	 * Compara dos versiones x.y.z parte a parte; las partes que faltan cuentan como 0.
	 */
	static int compararVersion(final String v1, final String v2) {
		// Examples: 1.2 equals 1.2.0, and 1.10 is greater than 1.9. A null version counts as all
		// zeros, and a non-numeric part throws NumberFormatException.
		final String[] a = v1 == null ? new String[0] : v1.split("\\.");
		final String[] b = v2 == null ? new String[0] : v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			final int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			final int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	/** Nombres de todos los recursos del jar o la carpeta de clases de la aplicación. */
	private static List<String> listarRecursos() throws IOException, URISyntaxException {
		// The code source is either a classes folder or a jar, and both are listed.
		final Path origen = Paths.get(LoginContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		final List<String> recursos = new ArrayList<>();
		if (Files.isDirectory(origen)) {
			try (Stream<Path> stream = Files.walk(origen)) {
				// Separators become / so Windows paths match the pattern like jar entries.
				stream.filter(Files::isRegularFile)
						.forEach(p -> recursos.add(origen.relativize(p).toString().replace(File.separatorChar, '/')));
			}
		} else {
			try (JarFile jar = new JarFile(origen.toFile())) {
				for (final Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
					final JarEntry entry = e.nextElement();
					if (!entry.isDirectory()) {
						recursos.add(entry.getName());
					}
				}
			}
		}
		return recursos;
	}

	private static String getUrl(final String carpeta, final String clave) {
		return URL.replace("{0}", carpeta).replace("{1}", String.valueOf(FileCrypto.encrypt(clave)));
	}

	private static boolean isClaveIncorrecta(final SQLException e) {
		// XBCXK in any exception of the chain counts as a wrong current key.
		for (SQLException ex = e; ex != null; ex = ex.getNextException()) {
			if ("XBCXK".equals(ex.getSQLState())) {
				return true;
			}
		}
		return false;
	}

	/** Cierra la conexión y apaga la base de datos de la sesión. */
	private static void logout() {
		if (connection != null) {
			try {
				// A failed close is only logged, and the connection is dropped either way.
				connection.close();
			} catch (final SQLException e) {
				LOG.error(e.getLocalizedMessage());
			}
			connection = null;
		}
		if (baseDatos != null) {
			shutdown(baseDatos);
			baseDatos = null;
		}
	}

	/** Apaga una base de datos; Derby avisa siempre con una excepción, que no es un error. */
	private static void shutdown(final String carpeta) {
		try {
			// Called even when the database is not booted. That case also throws and is ignored.
			DriverManager.getConnection(SHUTDOWN.replace("{0}", carpeta)).close();
		} catch (final SQLException e) {
			// 08006: la base de datos se ha cerrado; cualquier otro: no estaba abierta
		}
	}
}
