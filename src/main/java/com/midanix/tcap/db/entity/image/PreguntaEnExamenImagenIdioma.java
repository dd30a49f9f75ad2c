package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.PreguntaEnExamenIdioma;

import java.io.IOException;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Entidad para las imagenes que se adjuntan a una pregunta
 * en examen traducida a un idioma.
 */
@Getter
@ToString(callSuper = true)
@Table(name = "prex_imagen_idioma")
@org.hibernate.annotations.Table(
	appliesTo = "prex_imagen_idioma",
	comment = "Imágenes de preguntas de exámenes por idiomas")
@Entity
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class PreguntaEnExamenImagenIdioma extends AbstractImagen implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 2962156748037271718L;
	
	/**
	 * Shares its value with the owning PreguntaEnExamenIdioma through MapsId, so there is one
	 * image per translated question.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;
	
	/**
	 * NotAudited excludes this link from Envers; the foreign key on column id binds the image to
	 * its translation.
	 */
	@Setter
	@ToString.Exclude
	@OneToOne
	@MapsId
	@NotAudited
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "pxo_fk_pregunta_en_examen_idioma"))
	private PreguntaEnExamenIdioma preguntaEnExamenIdioma;
	
	/**
	 * Constructor por default de la clase.
	 */
	public PreguntaEnExamenImagenIdioma() {
		super();
	}
	
	/**
	 * Constructor de la clase a partir de un objeto ImageIcon.
	 *
	 * @param imagen La imagen a ser asignada.
	 */
	public PreguntaEnExamenImagenIdioma(final ImageIcon imagen) {
		super(imagen);
	}
	
	/**
	 * Constructor de la clase a partir de un objeto ImageIcon.
	 *
	 * @param imagen   La imagen a ser asignada.
	 * @param original La imagen original.
	 */
	public PreguntaEnExamenImagenIdioma(final ImageIcon imagen,
		final ImageIcon original) {
		super(imagen, original);
	}
	
	/**
	 * Constructor de la clase a partir de un arreglo de bytes.
	 *
	 * @param imagen La imagen a ser asignada.
	 */
	public PreguntaEnExamenImagenIdioma(final byte[] imagen) {
		super(imagen);
	}
	
	/**
	 * Constructor de la clase a partir de un arreglo de bytes.
	 *
	 * @param imagen   La imagen a ser asignada.
	 * @param original La imagen original.
	 */
	public PreguntaEnExamenImagenIdioma(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	/**
	 * Constructor de la clase a partir de un path de la imagen.
	 *
	 * @param imagenPath La imagen a ser asignada.
	 * @throws IOException              cuando ocurre un error de I/O.
	 */
	public PreguntaEnExamenImagenIdioma(final String imagenPath) throws IOException {
		// With a single path, the same file is used as both the image and the original.
		super(imagenPath, imagenPath);
	}
	
	/**
	 * Constructor de la clase a partir del path de la imagen.
	 *
	 * @param imagenPath   Path de la imagen.
	 * @param originalPath path de la imagen original.
	 * @throws IOException              cuando ocurre un error de I/O.
	 */
	public PreguntaEnExamenImagenIdioma(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		if (id != null) {
			// Computed in long then truncated to int; for example, id 4 gives 49380.
			return (int) (id * 12345L);
		}
		// Unsaved instances all return 31, so they land in the same bucket.
		return 31;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final PreguntaEnExamenImagenIdioma that = (PreguntaEnExamenImagenIdioma) o;
		// Equality needs a non-null id; otherwise only identity matches.
		return this.id != null && this.id.equals(that.getId());
	}
}
