/*
 * Maps one answer option, as it appeared in an exam, to a row of respuesta_en_examen through JPA
 * and Hibernate, with Lombok generating the accessors, builder and constructors. Each answer
 * belongs to one PreguntaEnExamen and may own one RespuestaEnExamenImagen; addImagen and
 * removeImagen keep that link matched on both sides. Equality and hashing go by question, text and
 * image, not by id. Sorting reads only the transient comparable string, which callers must set
 * before comparing.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.image.RespuestaEnExamenImagen;

import java.io.Serializable;
import java.util.Objects;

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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

/**
 * DynamicInsert and DynamicUpdate make Hibernate write only non-null and changed columns. DIRTY
 * locking puts the old values of the changed columns in the update's WHERE clause, so no version
 * column is needed. The check limits each of the three flags to 'T' or 'F'.
 */
@Entity
@Table(name = "respuesta_en_examen",
       indexes = @Index(name = "rex_idx_pregunta_en_examen", columnList = "pregunta_en_examen_id"))
@org.hibernate.annotations.Table(
    appliesTo = "respuesta_en_examen",
    comment = "Posible respuesta de la pregunta planteada, que apareció en un examen"
)
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Check(constraints = "es_correcta IN ('T', 'F') AND es_invalida IN ('T', 'F') AND es_latex IN ('T', 'F')")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class RespuestaEnExamen implements Serializable, Cloneable, Comparable<RespuestaEnExamen> {

	private static final long serialVersionUID = -1556520611763127409L;

	/**
	 * Drawn from rex_sequence one value per call, since allocationSize is 1; with no setter, only
	 * Hibernate assigns it.
	 */
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "respuestaEnExamenSequence", sequenceName = "rex_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "respuestaEnExamenSequence")
	@ColumnDefault("(next value for rex_sequence)")
	@Id
	@Setter(AccessLevel.NONE)
	private Long id;

	@Column(name = "texto", nullable = false, length = 2048)
	@NotNull
	@Size(max = 2048)
	private String texto;

	/**
	 * The true_false type stores the flag as 'T' or 'F'; Builder.Default keeps false when the
	 * builder leaves it unset.
	 */
	@Column(name = "es_correcta", nullable = false, length = 1)
	@ColumnDefault(value = "'F'")
	@Builder.Default
	@NotNull
	@Type(type = "true_false")
	private boolean correcta = false;

	@Column(name = "es_invalida", nullable = false, length = 1)
	@ColumnDefault(value = "'F'")
	@Builder.Default
	@NotNull
	@Type(type = "true_false")
	private boolean invalida = false;

	@Column(name = "es_latex", nullable = false, length = 1)
	@ColumnDefault(value = "'F'")
	@Builder.Default
	@NotNull
	@Type(type = "true_false")
	private boolean latex = false;

	/**
	 * The image side owns the foreign key. Cascade ALL applies saving or deleting the answer to
	 * its image, and orphanRemoval deletes the image on flush once this reference is cleared.
	 */
	@OneToOne(mappedBy = "respuestaEnExamen", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
			orphanRemoval = true)
	@NotAudited
	@ToString.Exclude
	private RespuestaEnExamenImagen imagen;

	/**
	 * Lombok's NonNull makes the setter and the all-args constructor throw NullPointerException on
	 * null, and so builder().build() fails without a question.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_en_examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "rex_fk_pregunta"))
	@NotNull
	@NotAudited
	@NonNull
	@ToString.Exclude
	private PreguntaEnExamen preguntaEnExamen;

	@Transient
	private String comparable;

	/**
	 * Añade la imagen a la respuesta
	 *
	 * @param ri Imagen
	 */
	public void addImagen(final RespuestaEnExamenImagen ri) {
		// Sets both ends because only the image's side is written to the database; a null argument
		// throws NullPointerException on the back-reference call.
		this.imagen = ri;
		ri.setRespuestaEnExamen(this);
	}

	/**
	 * Elimina la imagen asociada a la respuesta
	 *
	 * @param ri Imagen
	 */
	public void removeImagen(final RespuestaEnExamenImagen ri) {
		if (Objects.nonNull(ri)) {
			ri.setRespuestaEnExamen(null);
		}

		// The reference is cleared whatever image is passed, even null or one not linked to this
		// answer.
		this.imagen = null;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals; changing any of them while the answer is in a hash set
		// or is a map key hides it from lookup.
		return Objects.hash(this.preguntaEnExamen, this.texto, this.imagen);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (Objects.isNull(o) || getClass() != o.getClass()) {
			return false;
		}

		final RespuestaEnExamen that = (RespuestaEnExamen) o;
		if (Objects.equals(this.preguntaEnExamen, that.getPreguntaEnExamen()) &&
				Objects.equals(this.texto, that.getTexto()) &&
				Objects.equals(this.imagen, that.getImagen())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(final RespuestaEnExamen o) {
		// Delegates to MiscBase.compare on the two comparable strings alone; id, text and flags
		// play no part.
		return MiscBase.compare(this.comparable, o.comparable);
	}
}
