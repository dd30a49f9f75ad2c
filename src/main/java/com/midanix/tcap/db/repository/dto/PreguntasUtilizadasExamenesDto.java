/*
 * Immutable, serializable row describing one question used in one exam, with its centre, subject,
 * course and topic codes.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Date;

import lombok.Value;

@Value
public class PreguntasUtilizadasExamenesDto implements Serializable {

	private static final long serialVersionUID = 2918135867704458027L;

	String codigoCentro;
	String codigoAsignatura;
	String codigoCurso;
	String tituloTema;
	LocalDate fechaExamen;
	String descripcionExamen;
	String cuestionPregunta;
	Long idExamen;
	Long idPregunta;

	/**
	 * Replaces the getter Lombok would generate, exposing the stored LocalDate as a java.util.Date
	 * through TCapMisc.toDate.
	 */
	public Date getFechaExamen() {
		return TCapMisc.toDate(fechaExamen);
	}

}
