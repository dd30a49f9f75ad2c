/*
 * Maps a course topic: a chapter number from 0 to 999, a title and the lazily loaded course.
 * Unlike the id-based entities beside it, topics compare equal by content, which lets an unsaved
 * topic match a stored one. COMPARATOR orders topics by chapter and then by title.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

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
 * Temas de un curso, numerados por capítulo.
 */
@Entity
@Table(name = "tema", indexes = @Index(name = "tem_idx_curso", columnList = "curso_id"))
@org.hibernate.annotations.Table(appliesTo = "tema", comment = "Temas de los cursos")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "curso")
public class Tema implements Serializable, Cloneable {

	private static final long serialVersionUID = -3390161624906337702L;

	/**
	 * Ordena por capítulo y, a igualdad, por título.
	 */
	@Transient
	public static final Comparator<Tema> COMPARATOR = new TemaComparator();

	/**
	 * Each insert fetches one value from tem_sequence, which the column default also uses for SQL
	 * inserts that omit the id.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "temaSequence", sequenceName = "tem_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "temaSequence")
	@ColumnDefault("(next value for tem_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	/**
	 * A primitive int, so it is never null, and both the builder and the column default to chapter
	 * 1.
	 */
	@Column(name = "capitulo", nullable = false, precision = 3)
	@Digits(integer = 3, fraction = 0)
	@Min(0)
	@Max(999)
	@NotNull
	@ColumnDefault("1")
	@Builder.Default
	private int capitulo = 1;

	@Column(name = "titulo", nullable = false, length = 255)
	@NotNull
	@Size(max = 255)
	private String titulo;

	/**
	 * Loaded lazily. The tem_idx_curso index serves listing a course's topics.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "tem_fk_curso"))
	@NotNull
	private Curso curso;

	// Topics built from chapter and title alone serve as map keys when the topics of a previous
	// course are compared, so equality rests on chapter, title and course, and the hash on the
	// first two. Getters are used because either side may be a proxy.
	@Override
	public int hashCode() {
		// Two topics with chapter 2 and the same title in different courses hash alike but are not
		// equal, while equal topics always get equal hashes.
		return Objects.hash(getCapitulo(), getTitulo());
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Tema)) {
			return false;
		}
		final Tema that = (Tema) o;
		// The title is compared null-safely, and the course is compared through its own equals.
		return getCapitulo() == that.getCapitulo() && Objects.equals(getTitulo(), that.getTitulo())
		       && Objects.equals(getCurso(), that.getCurso());
	}

	/**
	 * Serializable, so sorted collections that hold it can be serialized along with the topics.
	 */
	public static class TemaComparator implements Comparator<Tema>, Serializable {
		private static final long serialVersionUID = 6470862356718734531L;

		@Override
		public int compare(final Tema o1, final Tema o2) {
			// Integer.compare avoids the overflow a subtraction could give. Chapter 3 against
			// chapter 10 yields a negative result, and only equal chapters fall through to the
			// titles.
			final int aux = Integer.compare(o1.getCapitulo(), o2.getCapitulo());
			return aux != 0 ? aux : MiscBase.compare(o1.getTitulo(), o2.getTitulo());
		}
	}
}
