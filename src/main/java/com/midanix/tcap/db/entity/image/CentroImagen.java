package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.Centro;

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
 * Logotipo de un centro; comparte el id con su centro.
 */
@Getter
@ToString(callSuper = true)
@Table(name = "cen_imagen")
@org.hibernate.annotations.Table(appliesTo = "cen_imagen", comment = "Logotipos de centros")
@Entity
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class CentroImagen extends AbstractImagen implements Serializable, Cloneable {

	private static final long serialVersionUID = 4438521060916743018L;

	/**
	 * Igual al id del centro, a través de MapsId.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;

	/**
	 * MapsId copies the centre's id into id, so the centre must be set before persisting for the
	 * logo to get its key; the join column is the id column itself.
	 */
	@Setter
	@ToString.Exclude
	@OneToOne
	@MapsId
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "ceni_fk_centro"))
	private Centro centro;

	/**
	 * Constructor por defecto.
	 */
	public CentroImagen() {
		super();
	}

	/**
	 * Constructor con la imagen y su original.
	 *
	 * @param imagen   Imagen reducida.
	 * @param original Imagen original.
	 */
	public CentroImagen(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}

	/**
	 * Hash and equality use only the id, never the image data, so a logo's hash changes when it is
	 * first saved.
	 */
	@Override
	public int hashCode() {
		// Unsaved images all share 31; a saved one hashes on its id.
		if (id != null) {
			// The product is cut to its low 32 bits; for example id 3 gives 37035, and large ids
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
		final CentroImagen that = (CentroImagen) o;
		// An unsaved image with a null id equals only itself.
		return this.id != null && this.id.equals(that.getId());
	}

}
