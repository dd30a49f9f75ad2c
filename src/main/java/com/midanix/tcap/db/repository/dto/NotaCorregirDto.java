/*
 * Immutable serializable record of a grade to be corrected: its id, current grade, correction id
 * and model, a two-dimensional grid of Boolean results, and dniAlumno.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class NotaCorregirDto implements Serializable {

	private static final long	serialVersionUID	= 8625766611905663783L;

	Long		id;
	BigDecimal  nota;
	Long		idCorreccion;
	int			modeloCorreccion;
	Boolean		resultadosCorreccion[][];
	String		dniAlumno;

	/**
	 * Five-argument form for callers that have no dniAlumno and leave it null. The Lombok all-args
	 * constructor sets all six fields.
	 */
	public NotaCorregirDto(final Long id, final BigDecimal nota, final Long idCorreccion, final int modeloCorreccion,
			final Boolean resultadosCorreccion[][]) {
		this.id = id;
		this.nota = nota;
		this.idCorreccion = idCorreccion;
		this.modeloCorreccion = modeloCorreccion;
		this.resultadosCorreccion = resultadosCorreccion;
		this.dniAlumno = null;
	}

}
