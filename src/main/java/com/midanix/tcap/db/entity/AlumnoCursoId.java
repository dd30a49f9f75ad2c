/*
 * Composite key of an enrollment, holding the student id and the course id that AlumnoCurso fills
 * through @MapsId. Hash and equality are by value on both ids.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Clave de la matrícula de un alumno en un curso, formada por los dos ids.
 */
@Embeddable
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AlumnoCursoId implements Serializable {

	private static final long serialVersionUID = -2119534624707196437L;

	private Long alumnoId;

	private Long cursoId;

	@Override
	public int hashCode() {
		return Objects.hash(alumnoId, cursoId);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// getClass means only an AlumnoCursoId of exactly this class can match. Two keys whose ids
		// are both null are equal, since Objects.equals(null, null) is true.
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final AlumnoCursoId that = (AlumnoCursoId) o;
		return Objects.equals(alumnoId, that.getAlumnoId()) && Objects.equals(cursoId, that.getCursoId());
	}
}
