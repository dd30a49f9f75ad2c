package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.CorregirError;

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
 * Entidad para las imagenes que se adjuntan a un error de corrección.
 */
@Getter
@ToString(callSuper = true)
@Table(name = "core_imagen")
@org.hibernate.annotations.Table(
	appliesTo = "core_imagen",
	comment = "Imágenes de errores de correcciones")
@Entity
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class CorregirErrorImagen extends AbstractImagen implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 6132159644031218885L;
	
	/**
	 * Shares its value with the owning CorregirError through MapsId, so the image row uses the
	 * same key as its error.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;
	
	/**
	 * NotAudited keeps Envers from auditing this link; the foreign key on column id ties the image
	 * to exactly one correction.
	 */
	@Setter
	@ToString.Exclude
	@OneToOne
	@MapsId
	@NotAudited
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "corei_fk_correccion"))
	private CorregirError corregirError;
	
	/**
	 * Constructor por default de la clase.
	 */
	public CorregirErrorImagen() {
		super();
	}
	
	/**
	 * Constructor de la clase a partir de un objeto {@link ImageIcon}.
	 *
	 * @param imagen La imagen a ser asignada.
	 */
	public CorregirErrorImagen(final ImageIcon imagen) {
		super(imagen);
	}
	
	/**
	 * Constructor de la clase.
	 *
	 * @param imagen   La imagen a ser asignada.
	 * @param original La imagen original.
	 */
	public CorregirErrorImagen(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}
	
	/**
	 * Constructor de la clase a partir de un arreglo de bytes.
	 *
	 * @param imagen La imagen a ser asignada.
	 */
	public CorregirErrorImagen(final byte[] imagen) {
		super(imagen);
	}
	
	/**
	 * Constructor de la clase a partir de los arreglos de bytes.
	 *
	 * @param imagen   La imagen a ser asignada.
	 * @param original La imagen original.
	 */
	public CorregirErrorImagen(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	/**
	 * Constructor de la clase a partir de un path de la imagen.
	 *
	 * @param imagenPath La imagen a ser asignada.
	 * @throws IOException              cuando ocurre un error de I/O.
	 */
	public CorregirErrorImagen(final String imagenPath) throws IOException {
		// With a single path, the same file serves as both the image and the original.
		super(imagenPath, imagenPath);
	}
	
	/**
	 * Constructor de la clase a partir del path de la imagen.
	 *
	 * @param imagenPath   Path de la imagen.
	 * @param originalPath path de la imagen original.
	 * @throws IOException              cuando ocurre un error de I/O.
	 */
	public CorregirErrorImagen(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		if (id != null) {
			// Multiplying in long and casting keeps only the low 32 bits; for example, id 2 gives
			// 24690.
			return (int) (id * 12345L);
		}
		// Unsaved instances all share 31, so they fall into the same hash bucket.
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
		final CorregirErrorImagen that = (CorregirErrorImagen) o;
		// An unsaved image with a null id equals only itself.
		return this.id != null && this.id.equals(that.getId());
	}
	
}
