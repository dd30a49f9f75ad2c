package com.midanix.base.exception;

/**
 * Una regla de negocio impide la operación. El mensaje explica al usuario qué restricción falla.
 */
public class RestrictionException extends RuntimeException {

	private static final long serialVersionUID = -4917213586740283352L;

	/**
	 * The message should name the failing rule in words the user understands.
	 */
	public RestrictionException(final String message) {
		super(message);
	}

	public RestrictionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
