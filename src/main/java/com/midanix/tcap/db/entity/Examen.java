/*
 * Maps an exam of a course: description, date, state and the course it belongs to, plus an
 * optional correction formula and its models. Formula holds the link column, so addFormula sets
 * both sides. Persisting, merging or removing the exam cascades to its formula, while models are
 * only read through the inverse side. A check constraint holds the state column to seven
 * one-letter codes, and the fecha index serves searches by date.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.EstadoExamen;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashSet;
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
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
 * Exámenes (pruebas) de un curso, con su fórmula de corrección y sus modelos.
 */
@Entity
@Table(name = "examen",
       indexes = { @Index(name = "exa_idx_curso", columnList = "curso_id"),
                   @Index(name = "exa_idx_fecha", columnList = "fecha") })
@org.hibernate.annotations.Table(appliesTo = "examen", comment = "Exámenes de los cursos")
@Check(constraints = "estado IN ('N', 'O', 'C', 'S', 'D', 'R', 'E')")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "curso", "formula", "modelos" })
public class Examen implements Serializable, Cloneable {

	private static final long serialVersionUID = -6913587307004517418L;

	// Each insert draws one value from exa_sequence; the column default uses the same sequence for
	// rows inserted outside JPA, and no setter is generated.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "examenSequence", sequenceName = "exa_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "examenSequence")
	@ColumnDefault("(next value for exa_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	@Column(name = "descripcion", nullable = false, length = 255)
	@NotNull
	@Size(max = 255)
	private String descripcion;

	// A LocalDate carries no time of day, so only the calendar date is stored.
	@Column(name = "fecha", nullable = false)
	@NotNull
	private LocalDate fecha;

	// The custom EnumType stores each state in a single character. The check constraint rejects
	// any code other than N, O, C, S, D, R and E, so a new state also needs its code added to that
	// constraint. New exams start in NUEVO, and the column default applies only when the field is
	// null on insert.
	@Column(name = "estado", nullable = false, length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.EstadoExamen") })
	@ColumnDefault("'N'")
	@NotNull
	@Builder.Default
	private EstadoExamen estado = EstadoExamen.NUEVO;

	// Required and lazy; toString skips it so that printing an exam does not load its course.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "exa_fk_curso"))
	@NotNull
	private Curso curso;

	/**
	 * Fórmula de corrección; comparte el id con el examen.
	 */
	@OneToOne(mappedBy = "examen", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Formula formula;

	// This is the inverse side and has no cascade, so adding a model to this set writes nothing.
	// Each ModeloExamen must set its own exam and be saved itself.
	@OneToMany(mappedBy = "examen")
	@Builder.Default
	private Set<ModeloExamen> modelos = new HashSet<>();

	/**
	 * Asigna la fórmula de corrección al examen.
	 *
	 * @param formula Fórmula
	 */
	public void addFormula(final Formula formula) {
		// Sets the inverse side so the object graph in memory can reach the formula.
		this.formula = formula;
		// Formula owns the link, so this is the side Hibernate writes. A null argument throws
		// here, after the field has already been cleared.
		formula.setExamen(this);
	}

	// The hash is constant, so an exam keeps the same hash when persist assigns its id and stays
	// findable in a HashSet.
	@Override
	public int hashCode() {
		return Examen.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Examen)) {
			return false;
		}
		// An unsaved exam with a null id equals only itself. The id is read through getId() so
		// that a lazy proxy gives its identifier.
		return getId() != null && getId().equals(((Examen) o).getId());
	}
}
