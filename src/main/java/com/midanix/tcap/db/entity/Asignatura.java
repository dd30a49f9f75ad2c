/*
 * Maps a subject of a centre, with a code, a name, a required centre and the inverse set of its
 * courses. The code is unique only together with the centre. Equality is by id with a fixed hash,
 * so a subject keeps its place in a hash set when the id is assigned at persist. Dirty optimistic
 * locking with dynamic update checks only the old values of the changed columns.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Asignaturas de un centro. El código es único dentro del centro.
 */
@Entity
@Table(name = "asignatura",
       uniqueConstraints = @UniqueConstraint(name = "asi_unq_centro_codigo", columnNames = { "centro_id", "codigo" }),
       indexes = @Index(name = "asi_idx_centro", columnList = "centro_id"))
@org.hibernate.annotations.Table(appliesTo = "asignatura", comment = "Asignaturas de los centros")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "centro", "cursos" })
public class Asignatura implements Serializable, Cloneable {

	private static final long serialVersionUID = -5467000618340592014L;

	// allocationSize 1 takes one sequence value per insert; the column default uses the same
	// sequence for rows inserted without an id.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "asignaturaSequence", sequenceName = "asi_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "asignaturaSequence")
	@ColumnDefault("(next value for asi_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	// asi_unq_centro_codigo makes uniqueness per centre: "MAT1" may exist in centres 1 and 2, but
	// a second "MAT1" in centre 1 is rejected.
	@Column(name = "codigo", nullable = false, length = 10)
	@NotNull
	@Size(max = 10)
	private String codigo;

	@Column(name = "nombre", nullable = false, length = 90)
	@NotNull
	@Size(max = 90)
	private String nombre;

	// Required by the schema and by validation, and loaded lazily; asi_idx_centro supports listing
	// the subjects of one centre.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "centro_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "asi_fk_centro"))
	@NotNull
	private Centro centro;

	// Inverse side with no cascade: adding a course here neither saves it nor sets its foreign
	// key; the course's own asignatura field does that. @Builder.Default starts the builder with
	// an empty set rather than null.
	@OneToMany(mappedBy = "asignatura")
	@Builder.Default
	private Set<Curso> cursos = new HashSet<>();

	@Override
	public int hashCode() {
		// The same value for every subject and unchanged after the id is assigned; all subjects
		// share one hash bucket.
		return Asignatura.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Asignatura)) {
			return false;
		}
		// An unsaved subject (null id) equals only itself; getId() reads the id through a proxy's
		// accessor.
		return getId() != null && getId().equals(((Asignatura) o).getId());
	}
}
