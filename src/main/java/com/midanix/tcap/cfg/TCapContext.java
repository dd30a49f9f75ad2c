package com.midanix.tcap.cfg;

import com.midanix.base.persistence.LoginContext;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Acceso a la base de datos antigua (Derby cifrada) de la carpeta elegida al autenticarse fuera del
 * modo TCap ({@link TCapMisc#getUrlConnection()}): abrirla, cambiar su contraseña y copiarla. La
 * sesión la lleva {@link LoginContext}.
 */
public final class TCapContext {

	/** Error de Derby cuando la clave no es la de la base de datos. */
	private static final String CLAVE_INCORRECTA = "XBCXK";

	/** Carpeta de la base de datos abierta en la sesión, o null si no hay ninguna. */
	private static String abierta;

	private TCapContext() {
	}

	/**
	 * Abre la base de datos con la contraseña.
	 *
	 * @param clave contraseña
	 * @return null si se ha abierto, o el error de Derby (con una contraseña incorrecta, la
	 *         siguiente excepción tiene el código 20000)
	 */
	public static SQLException login(final String clave) {
		final String carpeta = TCapMisc.getUrlConnection();
		final SQLException error = LoginContext.login(carpeta, clave);
		// Only a successful login records the folder, and a failure clears it, so isAbierta never
		// trusts an earlier session.
		abierta = error == null ? carpeta : null;
		return error;
	}

	/**
	 * Cambia la contraseña de la base de datos, que se vuelve a cifrar con la nueva. Si no está
	 * abierta se abre antes con la actual. Al acabar queda cerrada, y hay que autenticarse de nuevo.
	 *
	 * @param actual contraseña actual
	 * @param nueva contraseña nueva
	 * @return false si la contraseña actual no es la de la base de datos
	 * @throws SQLException si no se puede abrir o falla el cambio
	 */
	public static boolean cambiarClave(final String actual, final String nueva) throws SQLException {
		if (!isAbierta()) {
			final SQLException error = login(actual);
			if (error != null) {
				if (isClaveIncorrecta(error)) {
					return false;
				}
				throw error;
			}
		}
		// This is cleared before the change, so the database counts as closed afterwards even when
		// the change throws.
		abierta = null;
		final boolean cambiada = LoginContext.cambiarClave(actual, nueva);
		if (cambiada) {
			// This keeps the stored password in step, so backup can reopen the database with the
			// new one.
			TCapDbcpDatasource.setClave(nueva);
		}
		return cambiada;
	}

	/**
	 * Copia la base de datos en una carpeta, dentro de otra con su mismo nombre. Si está abierta, o
	 * se puede abrir con la contraseña de la sesión, la copia la hace Derby; si no, se copian sus
	 * ficheros tal como están (cifrados).
	 *
	 * @param destino carpeta de la copia
	 * @throws SQLException si falla la copia de Derby
	 * @throws IOException si falla la copia de los ficheros
	 */
	public static void backup(final String destino) throws SQLException, IOException {
		// The stored password is tried only when there is one, and a successful login here also
		// records the folder as open.
		if (isAbierta() || (TCapDbcpDatasource.getClave() != null && login(TCapDbcpDatasource.getClave()) == null)) {
			LoginContext.backup(destino);
			return;
		}
		final Path origen = Paths.get(TCapMisc.getUrlConnection());
		final Path copia = Paths.get(destino).resolve(origen.getFileName());
		final List<Path> ficheros;
		// Files.walk lists each directory before its contents, so a folder is created before any
		// file is copied into it.
		try (Stream<Path> stream = Files.walk(origen)) {
			ficheros = stream.collect(Collectors.toList());
		}
		for (final Path fichero : ficheros) {
			// For example, origin /data/db and file /data/db/seg0/c1.dat give
			// destino/db/seg0/c1.dat.
			final Path aux = copia.resolve(origen.relativize(fichero).toString());
			if (Files.isDirectory(fichero)) {
				Files.createDirectories(aux);
			} else {
				// Files from an earlier copy are overwritten, and files no longer in the origin
				// are left in place.
				Files.copy(fichero, aux, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Indica si está abierta la base de datos de la carpeta elegida.
	 */
	private static boolean isAbierta() {
		// A session opened on another folder does not count, even if its connection is still
		// alive.
		if (abierta == null || !abierta.equals(TCapMisc.getUrlConnection())) {
			return false;
		}
		try {
			LoginContext.getConnection();
			return true;
		} catch (final SQLException e) {
			return false;
		}
	}

	private static boolean isClaveIncorrecta(final SQLException error) {
		// Derby chains its errors, and the wrong-password state may be in any of them.
		for (SQLException aux = error; aux != null; aux = aux.getNextException()) {
			if (CLAVE_INCORRECTA.equals(aux.getSQLState())) {
				return true;
			}
		}
		return false;
	}

}
