package com.midanix.tcap.cfg;

/**
 * Contraseña de la base de datos antigua (Derby cifrada) con la que se trabaja fuera del modo TCap.
 * Se fija antes de abrirla y cambia con ella.
 *
 * @see TCapContext
 */
public final class TCapDbcpDatasource {

	/**
	 * This is null until set, and then backup copies the files without opening the database.
	 */
	private static String clave;

	private TCapDbcpDatasource() {
	}

	public static void setClave(final String clave) {
		TCapDbcpDatasource.clave = clave;
	}

	static String getClave() {
		return clave;
	}

}
