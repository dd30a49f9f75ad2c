/*
 * Immutable serializable holder of a description plus integer values that callers read by
 * position.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class InterpretarDto implements Serializable {

	private static final long	serialVersionUID	= -4760415784738317338L;

	String		descripcion;
	Integer		valores[];

	/**
	 * An index at or past the end of the array returns null instead of throwing.
	 */
	public Integer getValor(final Integer i) {
		return i >= this.valores.length ? null : this.valores[i];
	}
}
