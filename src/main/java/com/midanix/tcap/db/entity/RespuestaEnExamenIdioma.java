/*
 * Maps one translated answer shown in an exam to a row of respuesta_en_examen_idioma through JPA
 * and Hibernate, with Lombok generating the accessors, builder and constructors. Each row links to
 * a PreguntaEnExamenIdioma and to the RespuestaEnExamen it translates. It may own one
 * RespuestaEnExamenImagenIdioma, which addImagen and removeImagen keep linked from both sides.
 * Equality and hashing use the question, text and image, not the id or the base answer, and
 * sorting uses only the transient comparable string.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.image.RespuestaEnExamenImagenIdioma;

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
 * Each foreign key column has its own index; the check covers only two flags because this table
 * has no es_invalida column.
 */
@Entity
@Table(name = "respuesta_en_examen_idioma",
       indexes = {
         @Index(name = "rxd_idx_pregunta_en_examen_idioma", columnList = "pregunta_en_examen_idioma_id"),
         @Index(name = "rxd_idx_respuesta_en_examen", columnList = "respuesta_en_examen_id"),
       })
@org.hibernate.annotations.Table(
    appliesTo = "respuesta_en_examen_idioma",
    comment = "Respuestas de las preguntas por idiomas, que han aparecido en los exámenes"
)
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Check(constraints = "es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F')")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class RespuestaEnExamenIdioma implements Serializable, Cloneable,
		Comparable<RespuestaEnExamenIdioma> {

	private static final long serialVersionUID = -4688738406813939718L;

	// Drawn from rxd_sequence one value at a time; with no setter, only Hibernate assigns it.
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "respuestaEnExamenIdiomaSequence", sequenceName = "rxd_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "respuestaEnExamenIdiomaSequence")
	@ColumnDefault("(next value for rxd_sequence)")
	@Id
	@Setter(AccessLevel.NONE)
	private Long id;

	@Column(name = "texto", nullable = false, length = 2048)
	@NotNull
	@Size(max = 2048)
	private String texto;

	// true_false stores the flag as 'T' or 'F', matching the check; Builder.Default keeps the
	// false default for objects made by the builder.
	@Column(name = "es_correcta", nullable = false, length = 1)
	@ColumnDefault(value = "'F'")
	@Builder.Default
	@NotNull
	@Type(type = "true_false")
	private boolean correcta = false;

	@Column(name = "es_latex", nullable = false, length = 1)
	@ColumnDefault(value = "'F'")
	@Builder.Default
	@NotNull
	@Type(type = "true_false")
	private boolean latex = false;

	// Owned by the image's respuestaEnExamenIdioma field; cascading all operations together with
	// orphanRemoval means that dropping this reference deletes the image row on flush.
	@OneToOne(mappedBy = "respuestaEnExamenIdioma", cascade = CascadeType.ALL,
	          fetch = FetchType.LAZY, orphanRemoval = true)
	@NotAudited
	@ToString.Exclude
	private RespuestaEnExamenImagenIdioma imagen;

	// NonNull adds null checks to the setter and the all-args constructor, so build() throws when
	// no question is set.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_en_examen_idioma_id", referencedColumnName = "id", nullable = false,
			foreignKey = @ForeignKey(name = "rxd_fk_pregunta_en_examen_idioma"))
	@NotNull
	@NotAudited
	@NonNull
	@ToString.Exclude
	private PreguntaEnExamenIdioma preguntaEnExamenIdioma;

	// The schema forbids null here, but no validation or Lombok check guards the field, so a
	// missing base answer only fails at insert. Envers leaves this link out of the history.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "respuesta_en_examen_id", referencedColumnName = "id", nullable = false,
			foreignKey = @ForeignKey(name = "rxd_fk_respuesta_en_examen"))
	@NotAudited
	@ToString.Exclude
	private RespuestaEnExamen respuestaEnExamen;

	@Transient
	private String comparable;

	/**
	 * Añade la imagen a la respuesta
	 *
	 * @param rii Imagen
	 */
	public void addImagen(final RespuestaEnExamenImagenIdioma rii) {
		// Sets both ends because the image's side holds the foreign key; a null argument throws
		// NullPointerException.
		this.imagen = rii;
		rii.setRespuestaEnExamenIdioma(this);
	}

	/**
	 * Elimina la imagen asociada a la respuesta
	 *
	 * @param rii Imagen
	 */
	public void removeImagen(final RespuestaEnExamenImagenIdioma rii) {
		// Clears the reference whatever is passed; the null check lets callers pass the current
		// image even when it is null.
		this.imagen = null;

		if (Objects.nonNull(rii)) {
			rii.setRespuestaEnExamenIdioma(null);
		}
	}

	@Override
	public int hashCode() {
		// Matches the fields of equals; editing the text, question or image while the object is a
		// hash key makes it unreachable.
		return Objects.hash(this.preguntaEnExamenIdioma, this.texto, this.imagen);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (Objects.isNull(o) || getClass() != o.getClass()) {
			return false;
		}

		final RespuestaEnExamenIdioma that = (RespuestaEnExamenIdioma) o;
		if (Objects.equals(this.preguntaEnExamenIdioma, that.getPreguntaEnExamenIdioma()) &&
				Objects.equals(this.texto, that.getTexto()) &&
				Objects.equals(this.imagen, that.getImagen())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(final RespuestaEnExamenIdioma o) {
		// Only the transient comparable strings decide the order, through MiscBase.compare, so set
		// them on both answers first.
		return MiscBase.compare(this.comparable, o.comparable);
	}
}
