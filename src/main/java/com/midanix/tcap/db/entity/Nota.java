/*
 * Maps one grade row: a bounded decimal score, an optional barcode, the enrolment and exam it
 * belongs to, and the correction that cascades from it. Dynamic insert and update write only the
 * columns that are set or changed. Dirty optimistic locking puts the old values of those columns
 * in the update's WHERE clause, so a concurrent change to them makes the update fail.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.math.BigDecimal;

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
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Nota de un alumno matriculado en un curso en un examen. La corrección que la produjo comparte su
 * id. El máximo declarado en nota es el tope que admite la corrección.
 */
@Entity
@Table(name = "nota",
       indexes = { @Index(name = "not_idx_examen", columnList = "examen_id"),
                   @Index(name = "not_idx_alumno_curso", columnList = "alumno_id, curso_id") })
@org.hibernate.annotations.Table(appliesTo = "nota", comment = "Notas de los alumnos en los exámenes")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "alumnoCurso", "examen", "correccion" })
public class Nota implements Serializable, Cloneable {

	private static final long serialVersionUID = 7630542919487251043L;

	// Each insert fetches one value from not_sequence, and the column default draws from the same
	// sequence, so SQL inserts that omit the id still get one. There is no setter, so only the
	// provider assigns it.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "notaSequence", sequenceName = "not_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "notaSequence")
	@ColumnDefault("(next value for not_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	// Precision 6 and scale 3 allow three digits on each side of the point, as in -149.875.
	// Validation narrows the range to -150.000 through 150.000, and a score left unset stays zero.
	@Column(name = "nota", nullable = false, precision = 6, scale = 3)
	@ColumnDefault("0.000")
	@DecimalMax(value = "150.000")
	@DecimalMin(value = "-150.000")
	@Digits(integer = 3, fraction = 3)
	@NotNull
	@Builder.Default
	private BigDecimal nota = BigDecimal.ZERO;

	@Column(name = "codigo_barras", length = 20)
	@Size(max = 20)
	private String codigoBarras;

	// Both columns of the enrolment's key form the foreign key, in the order the
	// not_idx_alumno_curso index covers them.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(value = { @JoinColumn(name = "alumno_id", referencedColumnName = "alumno_id", nullable = false),
	                       @JoinColumn(name = "curso_id", referencedColumnName = "curso_id", nullable = false) },
	             foreignKey = @ForeignKey(name = "not_fk_alumno_curso"))
	@NotNull
	private AlumnoCurso alumnoCurso;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "not_fk_examen"))
	@NotNull
	private Examen examen;

	// Removing the grade removes its correction and, through it, the scanned sheet.
	@OneToOne(mappedBy = "nota", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private Correccion correccion;

	// The hash is the same for every grade, so it does not change when the id is assigned on
	// insert, and a grade added to a hash set before saving is still found afterwards.
	@Override
	public int hashCode() {
		return Nota.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Nota)) {
			return false;
		}
		// A grade without an id equals only itself. The other side's id is read through its getter
		// because a proxy's own fields stay unset.
		return getId() != null && getId().equals(((Nota) o).getId());
	}
}
