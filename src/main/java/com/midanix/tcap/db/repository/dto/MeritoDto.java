package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

/**
 * Mérito en los resultados de búsqueda, los listados y las listas desplegables.
 */
@Value
public class MeritoDto implements Serializable {

	private static final long serialVersionUID = 4160517338221640946L;

	Long id;
	String codigo;
	String nombre;

	/**
	 * Texto de la lista desplegable: código y nombre.
	 */
	@Override
	public String toString() {
		// A null name is shown as "null".
		return codigo + " - " + nombre;
	}
}
