package com.midanix.tcap.db.repository.dto;

import com.midanix.components.type.TipoSexo;

import java.io.Serializable;

import lombok.Value;

/**
 * Alumno de un curso para la exportación; las observaciones son las de su matrícula en el curso.
 * Los campos van en el orden del constructor que usa la consulta.
 */
@Value
public class AlumnoCursoExportarDto implements Serializable {

	private static final long serialVersionUID = -8232150776349071390L;

	String dni;
	Integer identificador;
	String niu;
	String nombre;
	String apellidos;
	String correo;
	TipoSexo sexo;
	String movil;
	String observaciones;

	/**
	 * Primera palabra de los apellidos.
	 */
	public String getApellido1() {
		// Splits on single spaces: "GARCIA LOPEZ" gives "GARCIA". Surnames must not be null.
		final String[] aux = apellidos.split(" ");
		return aux[0];
	}

	/**
	 * Lo que sigue a la primera palabra de los apellidos; null si solo hay una.
	 */
	public String getApellido2() {
		// "GARCIA DE LA FUENTE" gives "DE LA FUENTE".
		final int aux = apellidos.indexOf(' ');
		return aux == -1 ? null : apellidos.substring(aux + 1).trim();
	}

	/**
	 * Nombre completo con el formato APELLIDOS, NOMBRE.
	 */
	public String getNombreCompleto() {
		// A null name is written as "null".
		return apellidos + ", " + nombre;
	}
}
