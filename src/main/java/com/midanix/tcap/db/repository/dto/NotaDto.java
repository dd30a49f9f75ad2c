package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Value;

/**
 * Nota de un alumno en un examen, con los recuentos de su corrección. Una nota sin corrección
 * deja los recuentos a null y el modelo a cero.
 */
@Value
public class NotaDto implements Serializable {

	private static final long serialVersionUID = -4730571896203412547L;

	Long id;
	Long idExamen;
	LocalDate fechaExamen;
	String descripcionExamen;
	String codigoBarras;
	/**
	 * Null when the grade has no correction; getModelo maps that to zero.
	 */
	Integer modeloCorreccion;
	Integer aciertosCorreccion;
	Integer fallosCorreccion;
	Integer blancosCorreccion;
	BigDecimal nota;

	/**
	 * Modelo de examen de la hoja corregida; cero si no hay corrección.
	 */
	public int getModelo() {
		// Unboxing a null would throw, so null maps to zero, e.g. no correction gives 0.
		return modeloCorreccion == null ? 0 : modeloCorreccion;
	}
}
