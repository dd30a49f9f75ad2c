package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.Correccion;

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

/**
 * Hoja de respuestas escaneada de una corrección; comparte el id con su corrección y con su nota.
 */
@Getter
@ToString(callSuper = true)
@Table(name = "cor_imagen")
@org.hibernate.annotations.Table(appliesTo = "cor_imagen", comment = "Hojas de respuestas escaneadas de las correcciones")
@Entity
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class CorreccionImagen extends AbstractImagen implements Serializable, Cloneable {

	private static final long serialVersionUID = 2190356844271580653L;

	/**
	 * Igual al id de la corrección, a través de MapsId.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;

	/**
	 * MapsId copies the correction's id into id, so the correction must be set before persisting
	 * for the sheet to get its key; the join column is the id column itself.
	 */
	@Setter
	@ToString.Exclude
	@OneToOne
	@MapsId
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "cori_fk_correccion"))
	private Correccion correccion;

	/**
	 * Constructor por defecto.
	 */
	public CorreccionImagen() {
		super();
	}

	/**
	 * Constructor con la imagen.
	 *
	 * @param imagen Imagen.
	 */
	public CorreccionImagen(final ImageIcon imagen) {
		// Only one image is passed, with no separate original.
		super(imagen);
	}

	/**
	 * Constructor con los bytes de la imagen.
	 *
	 * @param imagen Imagen.
	 */
	public CorreccionImagen(final byte[] imagen) {
		// Takes the image as raw bytes, with no separate original.
		super(imagen);
	}

	/**
	 * Hash and equality use only the id, never the image data, so a sheet's hash changes when it
	 * is first saved.
	 */
	@Override
	public int hashCode() {
		// Unsaved images all share 31; a saved one hashes on its id.
		if (id != null) {
			// The product is cut to its low 32 bits; for example id 4 gives 49380, and large ids
			// can wrap to negative values.
			return (int) (id * 12345L);
		}
		return 31;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Exact class match, so an instance of a subclass never compares equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final CorreccionImagen that = (CorreccionImagen) o;
		// An unsaved image with a null id equals only itself.
		return this.id != null && this.id.equals(that.getId());
	}

}
