/*
 * Maps each student to a row of the alumno table, with a sequence-generated id, validated personal
 * fields, an optional image and a set of enrollments. Lombok generates the accessors, builder and
 * constructors; the id has no setter, though the builder and the all-args constructor can still
 * fill it. The image and the enrollments hold the foreign key (mappedBy), so the helper methods
 * set the link on their side as well as in this object. Equality by id with a fixed hash lets
 * students sit in hash sets before and after they are saved.
 */
package com.midanix.tcap.db.entity;

import com.midanix.components.type.TipoSexo;
import com.midanix.tcap.db.entity.image.AlumnoImagen;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * Alumnos. El DNI, el identificador (el número que se marca en la hoja de respuestas), el NIU y el
 * correo no se repiten. Las pantallas leen por reflexión las longitudes y los dígitos declarados.
 */
@Entity
@Table(name = "alumno",
       uniqueConstraints = { @UniqueConstraint(name = "alu_unq_dni", columnNames = "dni"),
                             @UniqueConstraint(name = "alu_unq_identificador", columnNames = "identificador"),
                             @UniqueConstraint(name = "alu_unq_niu", columnNames = "niu"),
                             @UniqueConstraint(name = "alu_unq_correo", columnNames = "correo") },
       indexes = @Index(name = "alu_idx_apellidos_nombre", columnList = "apellidos, nombre"))
@org.hibernate.annotations.Table(appliesTo = "alumno", comment = "Alumnos")
@Check(constraints = "es_enviar_correo IN ('T', 'F')")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "imagen", "cursos" })
public class Alumno implements Serializable, Cloneable {

	private static final long serialVersionUID = 2466040216356883519L;

	// allocationSize 1 takes one sequence value per insert with no preallocated block, and the
	// column default draws from the same sequence when a row is inserted without an id.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "alumnoSequence", sequenceName = "alu_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "alumnoSequence")
	@ColumnDefault("(next value for alu_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	// Validation rejects a value over 20 characters before the insert, and alu_unq_dni rejects a
	// second student with the same DNI.
	@Column(name = "dni", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String dni;

	// Precision 9 and @Digits(integer = 9) cap the value at 999999999; 1000000000 fits an Integer
	// but fails validation.
	@Column(name = "identificador", nullable = false, precision = 9)
	@Digits(integer = 9, fraction = 0)
	@NotNull
	private Integer identificador;

	@Column(name = "niu", length = 20)
	@Size(max = 20)
	private String niu;

	@Column(name = "nombre", nullable = false, length = 30)
	@NotNull
	@Size(max = 30)
	private String nombre;

	@Column(name = "apellidos", nullable = false, length = 60)
	@NotNull
	@Size(max = 60)
	private String apellidos;

	@Column(name = "correo", length = 128)
	@Size(max = 128)
	private String correo;

	@Column(name = "movil", length = 20)
	@Size(max = 20)
	private String movil;

	@Column(name = "observaciones", length = 512)
	@Size(max = 512)
	private String observaciones;

	// The named EnumType, configured with the TipoSexo class, converts between the enum and the
	// one-character column.
	@Column(name = "sexo", length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "com.midanix.components.type.TipoSexo") })
	private TipoSexo sexo;

	// true_false stores 'T' or 'F', the two values the check constraint allows; @Builder.Default
	// keeps true when the builder does not set it.
	@Column(name = "es_enviar_correo", nullable = false, length = 1)
	@ColumnDefault("'T'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	private boolean enviarCorreo = true;

	// Cascade ALL saves and deletes the image with the student, and orphanRemoval deletes its row
	// once this field no longer refers to it.
	@OneToOne(mappedBy = "alumno", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private AlumnoImagen imagen;

	// Saving the student cascades to new enrollments; one taken out of the set is deleted.
	@OneToMany(mappedBy = "alumno", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@Builder.Default
	private Set<AlumnoCurso> cursos = new HashSet<>();

	/**
	 * Matricula al alumno en el curso.
	 *
	 * @param curso Curso
	 */
	public void addCurso(final Curso curso) {
		// The enrollment key copies the ids the student and course have right now. An enrollment
		// equal to one already in the set leaves the set unchanged.
		this.cursos.add(new AlumnoCurso(this, curso));
	}

	// An existing image keeps its instance and only takes the new bytes, so its row is updated
	// instead of deleted and inserted again.
	public void addImagen(final AlumnoImagen ai) {
		if (this.imagen == null) {
			this.imagen = ai;
		} else {
			this.imagen.setImagen(ai.getImagen());
			this.imagen.setOriginal(ai.getOriginal());
		}
		// The image side owns the mapping, so this back reference is what writes the student id to
		// its row.
		ai.setAlumno(this);
	}

	public void removeImagen(final AlumnoImagen ai) {
		// The field is cleared even when the argument is null or is not the current image;
		// orphanRemoval then deletes the old image row at flush.
		this.imagen = null;
		if (ai != null) {
			ai.setAlumno(null);
		}
	}

	@Override
	public int hashCode() {
		// The hash does not change when the id is assigned at persist, so a student added to a
		// HashSet while new can still be found after saving; all students share one bucket, so
		// lookups compare against every element.
		return Alumno.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy or an importer row.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// instanceof rather than getClass lets a Hibernate proxy subclass match.
		if (!(o instanceof Alumno)) {
			return false;
		}
		// Two unsaved students with null ids differ unless they are the same instance: new a and
		// new b give a.equals(b) false.
		return getId() != null && getId().equals(((Alumno) o).getId());
	}
}
