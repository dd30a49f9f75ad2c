package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.TipoCuatrimestre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * Cursos (ediciones) de una asignatura, con sus temas. El grupo da acceso al curso a sus usuarios.
 */
@Entity
@Table(name = "curso",
       uniqueConstraints = @UniqueConstraint(name = "cur_unq_asignatura_codigo", columnNames = { "asignatura_id", "codigo" }),
       indexes = { @Index(name = "cur_idx_asignatura", columnList = "asignatura_id"),
                   @Index(name = "cur_idx_grupo", columnList = "grupo_id") })
@org.hibernate.annotations.Table(appliesTo = "curso", comment = "Cursos de las asignaturas")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "asignatura", "grupo", "temas" })
public class Curso implements Serializable, Cloneable {

	// Bumping this makes earlier serialized instances unreadable.
	private static final long serialVersionUID = 5712316087435624338L;

	// An allocation size of 1 matches the column default, so Hibernate and plain SQL inserts draw
	// from cur_sequence one value at a time.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "cursoSequence", sequenceName = "cur_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "cursoSequence")
	@ColumnDefault("(next value for cur_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	// The code must be unique within its subject, as enforced by cur_unq_asignatura_codigo. Two
	// courses of different subjects may share a code.
	@Column(name = "codigo", nullable = false, length = 15)
	@NotNull
	@Size(max = 15)
	private String codigo;

	// The value is stored as one character through the custom enum type. Inserts without it get
	// 'A' from the database, while builder-made objects start at ANUAL. Keep both defaults in step
	// when changing either.
	@Column(name = "cuatrimestre", nullable = false, length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoCuatrimestre") })
	@ColumnDefault("'A'")
	@NotNull
	@Builder.Default
	private TipoCuatrimestre cuatrimestre = TipoCuatrimestre.ANUAL;

	// This is lazy and left out of toString, so printing a course does not load its subject.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "asignatura_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "cur_fk_asignatura"))
	@NotNull
	private Asignatura asignatura;

	/**
	 * Grupo de usuarios con acceso al curso; puede no tenerlo.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "grupo_id", referencedColumnName = "id",
	            foreignKey = @ForeignKey(name = "cur_fk_grupo"))
	private Grupo grupo;

	// With orphanRemoval a topic taken out of the set is deleted on flush.
	@OneToMany(mappedBy = "curso", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@Builder.Default
	private Set<Tema> temas = new HashSet<>();

	// Topics are compared by chapter and title, which change while editing, so presence is checked
	// by identity and never through the set's hashing.
	public void addTema(final Tema tema) {
		// A topic already in the set is not added twice, but its course is still set.
		if (this.temas.stream().noneMatch(t -> t == tema)) {
			this.temas.add(tema);
		}
		// A topic moved from another course keeps its place in that course's set. Only its own
		// reference is changed here.
		tema.setCurso(this);
	}

	public void removeTema(final Tema tema) {
		// This only removes the topic from the set and leaves its course field as it is. Orphan
		// removal deletes it on flush.
		this.temas.removeIf(t -> t == tema);
	}

	/**
	 * Devuelve una copia de los temas ordenada por capítulo.
	 *
	 * @return Temas del curso ordenados
	 */
	public List<Tema> getTemasOrdenados() {
		// The copy lets sorting leave the set untouched. Changes to the returned list do not reach
		// the course.
		final List<Tema> lista = new ArrayList<>(this.temas);
		lista.sort(Tema.COMPARATOR);
		return lista;
	}

	@Override
	public int hashCode() {
		// The hash is a constant so the course stays in its bucket when the id is assigned on
		// persist.
		return Curso.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Curso)) {
			return false;
		}
		// Unsaved courses with a null id are equal only to themselves.
		return getId() != null && getId().equals(((Curso) o).getId());
	}
}
