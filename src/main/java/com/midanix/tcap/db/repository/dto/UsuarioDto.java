package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.RequiredArgsConstructor;
import lombok.Value;

@Value
@RequiredArgsConstructor
public class UsuarioDto implements Serializable {


	private static final long serialVersionUID = 6988736091354913875L;

	final Long id;
	final String codigo;
	final String nombre;
	final Long idGrupo;
	final String codigoGrupo;
	final String nombreGrupo;
	final Boolean coordinador;

	/**
	 * Constructor for a user without a group: all group fields are null and coordinador is false.
	 */
	public UsuarioDto(Long id, String codigo, String nombre) {

		this.id = id;
		this.codigo = codigo;
		this.nombre = nombre;
		this.idGrupo = null;
		this.codigoGrupo = null;
		this.nombreGrupo = null;
		this.coordinador = false;

	}

	/**
	 * Indica si el usuario coordina el grupo; sin grupo (nulo, por la unión externa) es falso.
	 *
	 * @return Si coordina el grupo
	 */
	public boolean isCoordinador() {
		return Boolean.TRUE.equals(this.coordinador);
	}
}
