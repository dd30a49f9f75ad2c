/*
 * Maps one correction criterion of a question: its position (1 to 99), a text of up to 512
 * characters and a score between -100 and 100 with three decimals, linked to a required question.
 * Equality rests on the database id with a constant hash, while ordering uses only orden through
 * the shared comparator, so a hash set and a sorted set of the same criteria can keep different
 * members. Dirty optimistic locking compares the old values of the changed columns and relies on
 * the dynamic update declared with it.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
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
 * Criterios de corrección de una pregunta de desarrollo, numerados por orden.
 */
@Entity
@Table(name = "criterio", indexes = @Index(name = "cri_idx_pregunta", columnList = "pregunta_id"))
@org.hibernate.annotations.Table(appliesTo = "criterio", comment = "Criterios de corrección de las preguntas de desarrollo")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "pregunta")
public class Criterio implements Serializable, Cloneable {

	private static final long serialVersionUID = 2306410528936004385L;

	/**
	 * Ordena por orden; un TreeSet con este comparador toma por repetidos los de igual orden.
	 */
	@Transient
	public static final Comparator<Criterio> COMPARATOR = new CriterioComparator();

	/**
	 * Each insert takes one value from cri_sequence; the column default draws from the same
	 * sequence for rows inserted outside JPA, and no setter is generated.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "criterioSequence", sequenceName = "cri_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "criterioSequence")
	@ColumnDefault("(next value for cri_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	/**
	 * Builder and no-arg constructor both start at 1; the column default applies only when the
	 * field is null on insert, because dynamic insert then leaves the column out.
	 */
	@Column(name = "orden", nullable = false, precision = 2)
	@Digits(integer = 2, fraction = 0)
	@Min(1)
	@Max(99)
	@NotNull
	@ColumnDefault("1")
	@Builder.Default
	private Integer orden = 1;

	@Column(name = "descripcion", nullable = false, length = 512)
	@NotNull
	@Size(max = 512)
	private String descripcion;

	/**
	 * Precision 6 and scale 3 would allow 999.999, but validation narrows the range to -100.000 to
	 * 100.000 with at most three decimals. For example, 2.5 is stored as 2.500, and 2.5005 fails
	 * the digits check.
	 */
	@Column(name = "puntuacion", nullable = false, precision = 6, scale = 3)
	@Digits(integer = 3, fraction = 3)
	@DecimalMax(value = "100.000")
	@DecimalMin(value = "-100.000")
	@NotNull
	@ColumnDefault("0.000")
	@Builder.Default
	private BigDecimal puntuacion = BigDecimal.ZERO;

	/**
	 * Lazy and excluded from toString, so loading or printing a criterion does not fetch its
	 * question.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "cri_fk_pregunta"))
	@NotNull
	private Pregunta pregunta;

	/**
	 * Every instance returns the same hash. The value therefore does not change when persist
	 * assigns the id, and a criterion already in a HashSet can still be found; the cost is that
	 * all criteria land in one bucket.
	 */
	@Override
	public int hashCode() {
		return Criterio.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Criterio)) {
			return false;
		}
		// Two unsaved criteria, whose ids are null, are equal only when they are the same
		// instance. The other side's id is read through getId() because a lazy proxy answers
		// through its methods and not its fields.
		return getId() != null && getId().equals(((Criterio) o).getId());
	}

	/**
	 * The comparator is serializable, so a sorted collection that holds it can be serialized along
	 * with the entity.
	 */
	public static class CriterioComparator implements Comparator<Criterio>, Serializable {
		private static final long serialVersionUID = -3405741283311548127L;

		@Override
		public int compare(final Criterio o1, final Criterio o2) {
			return MiscBase.compare(o1.getOrden(), o2.getOrden());
		}
	}
}
