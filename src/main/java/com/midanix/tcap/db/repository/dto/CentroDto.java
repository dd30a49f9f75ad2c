package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

/**
 * Centro en los resultados de búsqueda y en los listados.
 */
@Value
public class CentroDto implements Serializable {

	private static final long serialVersionUID = -2713068429160255947L;

	/**
	 * The generated constructor takes the fields in this order.
	 */
	Long id;
	String codigo;
	String nombre;
}
