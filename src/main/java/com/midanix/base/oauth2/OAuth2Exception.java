package com.midanix.base.oauth2;

/**
 * Error del servicio de autorización OAuth2: acceso denegado, código o clave no válidos, tiempo
 * de espera agotado.
 */
public class OAuth2Exception extends Exception {

	private static final long serialVersionUID = -6420907526021781763L;

	/**
	 * Checked, unlike the other exceptions here, so callers must handle authorization failures.
	 */
	public OAuth2Exception(final String message) {
		super(message);
	}

	public OAuth2Exception(final String message, final Throwable cause) {
		super(message, cause);
	}
}
