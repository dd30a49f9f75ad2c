/*
 * Immutable serializable row that joins a student's identifying and contact fields with one grade,
 * its barcode and its correction results.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Value;

@Value
public class NotaExportarDto implements Serializable {

	private static final long	serialVersionUID	= 3671540609500559066L;

	String		dni;
	Integer		identificador;
	String		niu;
	String		nombre;
	String		apellidos;
	String		correo;
	Long		idNota;
	BigDecimal  nota;
	String		codigoBarras;
	int			modeloCorreccion;
	Boolean		resultadosCorreccion[][];

	/**
	 * Passes the surname first and the given name second to TCapMisc.getTextoAlumno, which builds
	 * the displayed name.
	 */
	public String getNombreCompleto() {
		return TCapMisc.getTextoAlumno(this.apellidos, this.nombre);
	}
}
