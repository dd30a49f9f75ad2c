package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Immutable value: Lombok makes fields private final with getters, and the all-args constructor
 * fills every field including the user columns.
 */
@Value
@AllArgsConstructor
public class GrupoDto implements Serializable {

	private static final long	serialVersionUID	= -5010929699896718170L;

	Long		id;
	String		codigo;
	String		nombre;
	Long		idUsuario;
	String		codigoUsuario;
	String		nombreUsuario;
	Boolean		coordinador;

	/**
	 * Group without a user: user fields stay null and coordinador is false.
	 */
	public GrupoDto(final Long id, final String codigo, final String nombre) {
		this.id = id;
		this.codigo = codigo;
		this.nombre = nombre;
		this.idUsuario = null;
		this.codigoUsuario = null;
		this.nombreUsuario = null;
		this.coordinador = false;
	}

	/**
	 * Indica si el usuario asociado es coordinador o no; un valor nulo se considera falso
	 *
	 * @return Si se indica como coordinador
	 */
	public boolean isCoordinador() {
		// Null is read as false, so callers always get a primitive boolean.
		return this.coordinador == null ? false : this.coordinador.booleanValue();
	}

}
