/*
 * Maps a correction criterion as it was copied into an exam: position 1 to 99, a text of up to 512
 * characters and a score from -100 to 100 with three decimals, linked to a required
 * question-in-exam row. The rules match the question-level criterion, with a separate table and
 * the crx_sequence. The object can also carry a sort key that is never written to the database.
 * Equality is by id with a constant hash, while the comparator orders only by position, so
 * hash-based and sorted sets can disagree on which criteria are duplicates.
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
 * Criterios de corrección de una pregunta de desarrollo tal como aparecieron en un examen.
 */
@Entity
@Table(name = "criterio_en_examen",
       indexes = @Index(name = "crx_idx_pre_desarrollo_en_examen", columnList = "pre_desarrollo_en_examen_id"))
@org.hibernate.annotations.Table(appliesTo = "criterio_en_examen",
                                 comment = "Criterios de corrección de las preguntas de desarrollo de los exámenes")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "preguntaDesarrolloEnExamen")
public class CriterioEnExamen implements Serializable, Cloneable {

	/**
	 * A fixed serialVersionUID keeps instances serialized by one build readable by another build
	 * that keeps the same fields.
	 */
	private static final long serialVersionUID = -6022410573325640815L;

	/**
	 * Ordena por orden; un TreeSet con este comparador toma por repetidos los de igual orden.
	 */
	@Transient
	public static final Comparator<CriterioEnExamen> COMPARATOR = new CriterioEnExamenComparator();

	/**
	 * One value per insert comes from crx_sequence. The column default uses the same sequence for
	 * rows inserted outside JPA, and the missing setter leaves the id to the provider.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "criterioEnExamenSequence", sequenceName = "crx_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "criterioEnExamenSequence")
	@ColumnDefault("(next value for crx_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	/**
	 * Defaults to 1 in both the builder and the no-arg constructor. The column default 1 matters
	 * only when the field is null, because dynamic insert omits null columns.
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
	 * Validation allows -100.000 to 100.000 with three decimals, narrower than what precision 6
	 * and scale 3 could store. For example, -3.25 is stored as -3.250, and 100.001 is rejected.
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
	 * Lazy and excluded from toString, so neither loading nor printing the criterion fetches its
	 * question row; the index on this column serves lookups by question.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pre_desarrollo_en_examen_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "crx_fk_pre_desarrollo_en_examen"))
	@NotNull
	private PreguntaDesarrolloEnExamen preguntaDesarrolloEnExamen;

	/**
	 * Clave de ordenación que rellena quien crea el criterio; no se guarda.
	 */
	@Transient
	private String comparable;

	/**
	 * The hash is constant, so it stays the same before and after persist assigns the id; a
	 * criterion put in a HashSet while unsaved can still be found afterwards.
	 */
	@Override
	public int hashCode() {
		return CriterioEnExamen.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CriterioEnExamen)) {
			return false;
		}
		// An unsaved criterion with a null id equals only itself. The other id is read with
		// getId() so that a lazy proxy returns its identifier instead of an empty field.
		return getId() != null && getId().equals(((CriterioEnExamen) o).getId());
	}

	/**
	 * Serializable so that a TreeSet built with it can be serialized together with the entities it
	 * holds.
	 */
	public static class CriterioEnExamenComparator implements Comparator<CriterioEnExamen>, Serializable {
		private static final long serialVersionUID = 1793286620474435917L;

		@Override
		public int compare(final CriterioEnExamen o1, final CriterioEnExamen o2) {
			// Only the positions are compared; description, score and the transient sort key take
			// no part in this ordering.
			return MiscBase.compare(o1.getOrden(), o2.getOrden());
		}
	}
}
