package com.midanix.base.exception;

/**
 * Operación o caso todavía no disponible. Con un valor, el mensaje indica qué valor del tipo no
 * está contemplado, por ejemplo <code>new NotImplementedException("tipo", tipo)</code>.
 */
public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 2460391452519624113L;

	public NotImplementedException() {
		super();
	}

	public NotImplementedException(final String message) {
		super(message);
	}

	/**
	 * Example: ("tipo", 3) gives the message "tipo: 3". A null value gives "tipo: null".
	 */
	public NotImplementedException(final String message, final Object valor) {
		super(message + ": " + valor);
	}
}
