package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.Alumno;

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
 * Fotografía de un alumno; comparte el id con su alumno.
 */
@Getter
@ToString(callSuper = true)
@Table(name = "alu_imagen")
@org.hibernate.annotations.Table(appliesTo = "alu_imagen", comment = "Fotografías de alumnos")
@Entity
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class AlumnoImagen extends AbstractImagen implements Serializable, Cloneable {

	private static final long serialVersionUID = -8352067160935312640L;

	/**
	 * Igual al id del alumno, a través de MapsId.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;

	/**
	 * MapsId copies the student's id into id, so the student must be set before persisting for the
	 * image to get its key; the join column is the id column itself.
	 */
	@Setter
	@ToString.Exclude
	@OneToOne
	@MapsId
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "alui_fk_alumno"))
	private Alumno alumno;

	/**
	 * Constructor por defecto.
	 */
	public AlumnoImagen() {
		super();
	}

	/**
	 * Constructor con la imagen y su original.
	 *
	 * @param imagen   Imagen reducida.
	 * @param original Imagen original.
	 */
	public AlumnoImagen(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}

	/**
	 * Hash and equality use only the id, never the image data, so an image's hash changes when it
	 * is first saved.
	 */
	@Override
	public int hashCode() {
		// Unsaved images all share 31; a saved one hashes on its id.
		if (id != null) {
			// The product is cut to its low 32 bits; for example id 2 gives 24690, and large ids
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
		final AlumnoImagen that = (AlumnoImagen) o;
		// An unsaved image with a null id equals only itself.
		return this.id != null && this.id.equals(that.getId());
	}

}
