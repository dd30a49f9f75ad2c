package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

/**
 * Solo el identificador de una fila, para las consultas de navegación.
 */
@Value
public class IdDto implements Serializable {

	private static final long serialVersionUID = 1824763207811593842L;

	/**
	 * The generated constructor takes only the id.
	 */
	Long id;
}
