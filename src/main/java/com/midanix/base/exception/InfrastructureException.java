package com.midanix.base.exception;

/**
 * Error de infraestructura: fallo de un recurso externo (fichero, proceso, base de datos, red...)
 * que impide completar la operación. No es comprobada.
 */
public class InfrastructureException extends RuntimeException {

	private static final long serialVersionUID = -3064571458261358424L;

	public InfrastructureException(final String message) {
		super(message);
	}

	/**
	 * The message becomes cause.toString(), or null when the cause is null, as RuntimeException
	 * does.
	 */
	public InfrastructureException(final Throwable cause) {
		super(cause);
	}

	public InfrastructureException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
