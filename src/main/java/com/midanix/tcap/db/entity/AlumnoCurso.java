package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * Matrícula de un alumno en un curso. Las notas y los méritos del alumno cuelgan de ella.
 */
@Entity
@Table(name = "alumno_curso", indexes = @Index(name = "alc_idx_curso", columnList = "curso_id"))
@org.hibernate.annotations.Table(appliesTo = "alumno_curso", comment = "Alumnos matriculados en cada curso")
@DynamicInsert
@DynamicUpdate
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "alumno", "curso" })
public class AlumnoCurso implements Serializable, Cloneable {

	private static final long serialVersionUID = 6017457066307254785L;

	// MapsId fills both parts of this key from the student and the course.
	@EmbeddedId
	private AlumnoCursoId id;

	// The column cannot be updated, so moving an enrolment to another student means removing it
	// and creating a new one.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "alumno_id", updatable = false, nullable = false,
	            foreignKey = @ForeignKey(name = "aluc_fk_alumno"))
	@MapsId("alumnoId")
	@NotNull
	private Alumno alumno;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", updatable = false, nullable = false,
	            foreignKey = @ForeignKey(name = "aluc_fk_curso"))
	@MapsId("cursoId")
	@NotNull
	private Curso curso;

	@Column(name = "observaciones", length = 512)
	@Size(max = 512)
	private String observaciones;

	/**
	 * Constructor.
	 *
	 * @param alumno Alumno
	 * @param curso  Curso
	 */
	public AlumnoCurso(final Alumno alumno, final Curso curso) {
		this.alumno = alumno;
		this.curso = curso;
		// The key is copied from the current ids; a new student gets its part when persisted.
		this.id = new AlumnoCursoId(alumno.getId(), curso.getId());
	}

	// Hash and equality rest on the student and the course, whose own equality is by id, so a
	// course known only by its id matches the stored one.
	@Override
	public int hashCode() {
		// The student's part of the hash is constant, so saving a new student does not change this
		// hash.
		return Objects.hash(this.alumno, this.curso);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AlumnoCurso)) {
			return false;
		}
		final AlumnoCurso that = (AlumnoCurso) o;
		// The getters are used so that proxied students and courses are compared by their loaded
		// ids.
		return Objects.equals(getAlumno(), that.getAlumno()) && Objects.equals(getCurso(), that.getCurso());
	}
}
