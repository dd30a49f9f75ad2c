package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Alumno matriculado en un curso, para las listas de alumnos. El id es el del alumno, y dos
 * elementos son iguales si lo es el alumno; la selección empieza marcada.
 */
@Getter
@EqualsAndHashCode(of = "id")
public class AlumnoCursoDto implements Serializable {

	private static final long serialVersionUID = 2950870437616231706L;

	private final Long id;
	private final String dni;
	private final Integer identificador;
	private final String nombre;
	private final String apellidos;
	private final boolean enviarCorreo;
	private final String correo;
	private final AlumnoCurso alumnoCurso;

	/**
	 * seleccion is the only mutable field and not part of equality, so toggling it keeps the item
	 * found in sets.
	 */
	@Setter
	private boolean seleccion = true;

	/**
	 * id is the student's, so the same student from two enrollments compares equal.
	 */
	public AlumnoCursoDto(final Long id, final String dni, final Integer identificador, final String nombre,
			final String apellidos, final boolean enviarCorreo, final String correo, final AlumnoCurso alumnoCurso) {
		this.id = id;
		this.dni = dni;
		this.identificador = identificador;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.enviarCorreo = enviarCorreo;
		this.correo = correo;
		this.alumnoCurso = alumnoCurso;
	}

	/**
	 * El correo solo se da si el alumno quiere recibirlos, así que es null para los demás.
	 */
	public String getCorreo() {
		// enviarCorreo false hides the stored address.
		return enviarCorreo ? correo : null;
	}

	public String getNombreCompleto() {
		return TCapMisc.getTextoAlumno(apellidos, nombre);
	}

	@Override
	public String toString() {
		return getNombreCompleto();
	}
}
