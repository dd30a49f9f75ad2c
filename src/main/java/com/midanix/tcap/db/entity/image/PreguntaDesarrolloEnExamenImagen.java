package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.PreguntaDesarrolloEnExamen;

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
 * Entidad para las imagenes que se adjuntan a una pregunta de desarollo en examen.
 */
@Getter
@ToString(callSuper = true)
@Table(name = "pdex_imagen")
@org.hibernate.annotations.Table(
	appliesTo = "pdex_imagen",
	comment = "Imágenes de las preguntas de desarollo en exámenes")
@Entity
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class PreguntaDesarrolloEnExamenImagen extends AbstractImagen implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -5248415121366178117L;
	
	/**
	 * Shares its value with the owning PreguntaDesarrolloEnExamen through MapsId, so the image has
	 * no key of its own.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;
	
	/**
	 * NotAudited keeps Envers out of this link; the join on column id makes the relation
	 * one-to-one with the question in the exam.
	 */
	@Setter
	@ToString.Exclude
	@OneToOne
	@MapsId
	@NotAudited
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "pdim_fk_pregunta_en_examen"))
	private PreguntaDesarrolloEnExamen preguntaDesarrolloEnExamen;
	
	/**
	 * Constructor por default de la entidad.
	 */
	public PreguntaDesarrolloEnExamenImagen() {
		super();
	}
	
	/**
	 * Constructor de la clase a partir de un objeto ImageIcon.
	 *
	 * @param imagen La imagen a ser asignada.
	 */
	public PreguntaDesarrolloEnExamenImagen(final ImageIcon imagen) {
		super(imagen);
	}
	
	/**
	 * Constructor del objeto a partir del objeto {@link ImageIcon}.
	 *
	 * @param imagen   La imagen a ser asignada.
	 * @param original La imagen original.
	 */
	public PreguntaDesarrolloEnExamenImagen(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}
	
	/**
	 * Constructor de la clase a partir de un arreglo de bytes.
	 *
	 * @param imagen La imagen a ser asignada.
	 */
	public PreguntaDesarrolloEnExamenImagen(final byte[] imagen) {
		super(imagen);
	}
	
	/**
	 * Constructor de la clase a partir de los arreglos de bytes.
	 *
	 * @param imagen   La imagen a ser asignada.
	 * @param original La imagen original.
	 */
	public PreguntaDesarrolloEnExamenImagen(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	/**
	 * Constructor de la clase a partir de un path de la imagen.
	 *
	 * @param imagenPath La imagen a ser asignada.
	 * @throws IOException              cuando ocurre un error de I/O.
	 */
	public PreguntaDesarrolloEnExamenImagen(final String imagenPath) throws IOException {
		// With a single path, the same file is used for both the image and the original.
		super(imagenPath, imagenPath);
	}
	
	/**
	 * Constructor de la clase a partir del path de la imagen.
	 *
	 * @param imagenPath   Path de la imagen.
	 * @param originalPath path de la imagen original.
	 * @throws IOException              cuando ocurre un error de I/O.
	 */
	public PreguntaDesarrolloEnExamenImagen(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		if (id != null) {
			// Multiplies in long and keeps the low 32 bits after the cast; for example, id 3 gives
			// 37035.
			return (int) (id * 12345L);
		}
		// Every instance without an id hashes to 31.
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
		final PreguntaDesarrolloEnExamenImagen that = (PreguntaDesarrolloEnExamenImagen) o;
		// Without an id, only the same instance counts as equal.
		return this.id != null && this.id.equals(that.getId());
	}
}
