package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.RespuestaEnExamen;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Class que representa la imagen de una respuesta en exámen
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "rex_imagen")
@org.hibernate.annotations.Table(appliesTo = "rex_imagen",
	comment = "Imágenes de respuestas en exámen")
@Getter
@ToString(callSuper = true)
public class RespuestaEnExamenImagen
	extends AbstractImagen
	implements
	Serializable,
	Cloneable {
	/**
	 * Identificador de serialización de RespuestaEnExamenImagen
	 */
	private static final long serialVersionUID = -8164862074085748711L;
	
	/**
	 * Identificador de la imagen de una respuesta en exámen en TCAP.
	 */
	@Column( updatable = false, nullable = false )
	@Id
	@Getter( AccessLevel.PUBLIC )
	private Long id;
	
	/**
	 * Identificador de la respuesta en exámen.
	 */
	@OneToOne
	@JoinColumn( name = "id",
		foreignKey = @ForeignKey( name = "reim_fk_respuesta" ) )
	@MapsId
	@NotAudited
	@Setter( AccessLevel.PUBLIC )
	@ToString.Exclude
	private RespuestaEnExamen respuestaEnExamen;
	
	/**
	 * Constructor por defecto.
	 */
	public RespuestaEnExamenImagen() {
		super();
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 */
	public RespuestaEnExamenImagen(
		final ImageIcon imagen ) {
		super( imagen );
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 * @param original
	 *            Imágen original
	 */
	public RespuestaEnExamenImagen(
		final ImageIcon imagen,
		final ImageIcon original ) {
		super( imagen,
			original );
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 */
	public RespuestaEnExamenImagen(
		final byte[] imagen ) {
		super( imagen );
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 * @param original
	 *            Imágen original
	 */
	public RespuestaEnExamenImagen(
		final byte[] imagen,
		final byte[] original ) {
		super( imagen,
			original );
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagenPath
	 *            Imágen.
	 * @throws IOException
	 *             Problemas con la lectura o escritura de Fichero
	 */
	public RespuestaEnExamenImagen(
		final String imagenPath )
		throws IOException {
		// The one path serves as both the image and the original source.
		super( imagenPath,
			imagenPath );
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagenPath
	 *            Imágen.
	 * @param originalPath
	 *            Imágen original
	 * @throws IOException
	 *             Problemas con la lectura o escritura de Fichero
	 */
	public RespuestaEnExamenImagen(
		final String imagenPath,
		final String originalPath )
		throws IOException {
		super( imagenPath,
			originalPath );
	}
	
	/**
	 * This entity is not audited, unlike the others in the package. Hash uses only the id, which
	 * is shared with the exam answer through MapsId and null until linked or saved.
	 */
	@Override
	public int hashCode() {
		// A transient instance hashes to 31 and then switches to an id-based value. Keep it out of
		// hash collections until the id is set.
		if ( this.id != null )
			return ( int )( this.id * 12345 );
		else
			return 31;
	}
	
	@Override
	public boolean equals(
		final Object o ) {
		if ( this == o )
			return true;
		// Exact runtime class is required, so a subclass instance never compares equal.
		if ( o == null || this.getClass() != o.getClass() )
			return false;
		RespuestaEnExamenImagen other = ( RespuestaEnExamenImagen )o;
		// A null id yields false, so two unsaved instances are equal only when they are the same
		// object.
		if ( ( this.id != null ) && this.id.equals( other.getId() ) )
			return true;
		return false;
	}
	
}
