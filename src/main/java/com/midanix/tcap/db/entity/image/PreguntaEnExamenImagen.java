package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.PreguntaEnExamen;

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
 * Clase para las imagenes que se adjuntan a una pregunta en el examen.
 */
@Getter
@ToString(callSuper = true)
@Table(name = "prex_imagen")
@org.hibernate.annotations.Table(
	appliesTo = "prex_imagen",
	comment = "Imágenes de preguntas en exámenes")
@Entity
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class PreguntaEnExamenImagen extends AbstractImagen implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 261374615028191092L;
	
	/**
	 * Shares its value with the owning PreguntaEnExamen through MapsId, so it is set from that
	 * entity rather than generated.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;
	
	/**
	 * NotAudited excludes this link from Envers; the join on column id ties each image to one
	 * question in an exam.
	 */
	@Setter
	@ToString.Exclude
	@OneToOne
	@MapsId
	@NotAudited
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "peim_fk_pregunta_en_examen"))
	private PreguntaEnExamen preguntaEnExamen;
	
	/**
	 * Constructor por default de la clase.
	 */
	public PreguntaEnExamenImagen() {
		super();
	}
	
	/**
	 * Constructor de la clase a partir de un ImageIcon.
	 *
	 * @param imagen La imagen a ser asignada.
	 */
	public PreguntaEnExamenImagen(final ImageIcon imagen) {
		super(imagen);
	}
	
	/**
	 * Constructor de la clase a partir de un objeto ImageIcon.
	 *
	 * @param imagen   La imagen a ser asignada.
	 * @param original La imagen original.
	 */
	public PreguntaEnExamenImagen(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}
	
	/**
	 * Constructor de la clase a partir de un arreglo de bytes.
	 *
	 * @param imagen La imagen a ser asignada.
	 */
	public PreguntaEnExamenImagen(final byte[] imagen) {
		super(imagen);
	}
	
	/**
	 * Constructor de la clase a partir de dos arreglos de bytes.
	 *
	 * @param imagen   La imagen a ser asignada.
	 * @param original La imagen original.
	 */
	public PreguntaEnExamenImagen(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	/**
	 * Constructor de la clase a partir de un path de la imagen.
	 *
	 * @param imagenPath La imagen a ser asignada.
	 * @throws IOException              cuando ocurre un error de I/O.
	 */
	public PreguntaEnExamenImagen(final String imagenPath) throws IOException {
		// With a single path, that file becomes both the image and the original.
		super(imagenPath, imagenPath);
	}
	
	/**
	 * Constructor de la clase a partir del path de la imagen.
	 *
	 * @param imagenPath   Path de la imagen.
	 * @param originalPath path de la imagen original.
	 * @throws IOException              cuando ocurre un error de I/O.
	 */
	public PreguntaEnExamenImagen(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		if (id != null) {
			// The product is computed in long and truncated to int; for example, id 1 gives 12345.
			return (int) (id * 12345L);
		}
		// Unsaved instances share the constant 31.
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
		final PreguntaEnExamenImagen that = (PreguntaEnExamenImagen) o;
		// A null id makes every comparison false except with the same instance.
		return this.id != null && this.id.equals(that.getId());
	}
}
