package com.midanix.base.exception;

/**
 * Error de un proceso con un mensaje para el usuario, que se muestra tal cual.
 */
public class ProcessException extends RuntimeException {

	private static final long serialVersionUID = 6712957320811647233L;

	/**
	 * The message is shown unchanged, so it must be text meant for the user.
	 */
	public ProcessException(final String message) {
		super(message);
	}

	public ProcessException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
