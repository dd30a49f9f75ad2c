/*
 * Maps one translated answer: its text, the correct and LaTeX flags stored as 'T' or 'F', its
 * position, an optional image and the translated question it belongs to. The image changes only
 * through setImagen, addImagen and removeImagen, which keep both ends of the one-to-one link in
 * step. Lombok's setter for the image is turned off so no generated setter bypasses them. Equality
 * is by id, with a constant hash.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaImagenIdioma;

import java.io.Serializable;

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

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

/**
 * Respuestas de una pregunta en otro idioma. Se corresponden con las de la pregunta por el orden.
 */
@Entity
@Table(name = "respuesta_idioma", indexes = @Index(name = "rid_idx_pregunta_idioma", columnList = "pregunta_idioma_id"))
@org.hibernate.annotations.Table(appliesTo = "respuesta_idioma", comment = "Respuestas de las preguntas por idiomas")
@Check(constraints = "es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F')")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "imagen", "preguntaIdioma" })
public class RespuestaIdioma implements Serializable, Cloneable {

	private static final long serialVersionUID = -2097340656823004771L;

	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "respuestaIdiomaSequence", sequenceName = "rid_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "respuestaIdiomaSequence")
	@ColumnDefault("(next value for rid_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	@Column(name = "texto", nullable = false, length = 2048)
	@NotNull
	@Size(max = 2048)
	private String texto;

	// The true_false type writes the flag as 'T' or 'F' in a one-character column, the values the
	// table check allows. Both the builder and the column default to false.
	@Column(name = "es_correcta", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	private boolean correcta = false;

	@Column(name = "es_latex", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	private boolean latex = false;

	// Two digits hold the position to 0 through 99, and answers built without a position all get
	// 0.
	@Column(name = "orden", nullable = false, precision = 2)
	@Digits(integer = 2, fraction = 0)
	@Min(0L)
	@Max(99L)
	@ColumnDefault("0")
	@NotNull
	@Builder.Default
	private Integer orden = 0;

	// The image row owns the link (MapsId), so setImagen and addImagen also set its back-reference.
	@OneToOne(mappedBy = "respuestaIdioma", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@NotAudited
	@Setter(AccessLevel.NONE)
	private RespuestaImagenIdioma imagen;

	// Owning side of the link to the translated question. The rid_idx_pregunta_idioma index serves
	// loading all of that question's answers.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_idioma_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "rid_fk_pregunta_idioma"))
	@NotNull
	@NotAudited
	private PreguntaIdioma preguntaIdioma;

	/**
	 * Sustituye la imagen de la respuesta; con null la quita.
	 *
	 * @param rii Imagen o null
	 */
	public void setImagen(final RespuestaImagenIdioma rii) {
		// Null passes the current image to removeImagen, which clears its back-reference, and
		// orphan removal then deletes that image's row on flush.
		if (rii == null) {
			removeImagen(this.imagen);
		} else {
			// An image already set is simply replaced here, so orphan removal deletes its row on
			// flush.
			this.imagen = rii;
			rii.setRespuestaIdioma(this);
		}
	}

	// Behaves the same as setImagen, so passing null removes the image.
	public void addImagen(final RespuestaImagenIdioma rii) {
		setImagen(rii);
	}

	// This side is cleared whatever the argument is. Only the given image loses its
	// back-reference, so removeImagen(null) just sets imagen to null.
	public void removeImagen(final RespuestaImagenIdioma rii) {
		this.imagen = null;
		if (rii != null) {
			rii.setRespuestaIdioma(null);
		}
	}

	@Override
	public int hashCode() {
		// Constant, so the hash stays the same when an unsaved answer gets its id on insert.
		return RespuestaIdioma.class.hashCode();
	}

	// Same instance or same id; unsaved answers are distinct, so a set keeps every new one.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RespuestaIdioma)) {
			return false;
		}
		return getId() != null && getId().equals(((RespuestaIdioma) o).getId());
	}
}
