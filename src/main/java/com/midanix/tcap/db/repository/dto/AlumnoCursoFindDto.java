package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;

import lombok.Value;

/**
 * Alumno matriculado en un curso, en los resultados de búsqueda y en el listado de alumnos.
 */
@Value
public class AlumnoCursoFindDto implements Serializable {

	private static final long serialVersionUID = -1963409468275614820L;

	String codigoCentro;
	String codigoAsignatura;
	String codigoCurso;
	Long idCurso;
	String dni;
	Integer identificador;
	String nombre;
	String apellidos;

	/**
	 * Same text as AlumnoCursoDto, since both use TCapMisc.getTextoAlumno.
	 */
	public String getNombreCompleto() {
		return TCapMisc.getTextoAlumno(apellidos, nombre);
	}
}
