package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagenAudit;
import com.midanix.tcap.db.entity.RespuestaDesarrollo;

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
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

/**
 * Clase que representa la imagen de una respuesta de desarrollo
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "red_imagen")
@org.hibernate.annotations.Table(appliesTo = "red_imagen",
	comment = "Imágenes de las respuestas de desarrollo")
@Getter
@ToString(callSuper = true)
public class RespuestaDesarrolloImagen
	extends AbstractImagenAudit
	implements
	Serializable,
	Cloneable {
	/**
	 * Identificador de serialización de RespuestaDesarrolloImagen
	 */
	private static final long serialVersionUID = -180408293795896093L;
	
	/**
	 * Identificador de la imagen de una respuesta de desarrollo en TCAP.
	 */
	@Column( updatable = false, nullable = false )
	@Id
	@Getter( AccessLevel.PUBLIC )
	private Long id;
	
	/**
	 * Identificador de la respuesta de desarrollo.
	 */
	@OneToOne
	@JoinColumn( name = "id",
		foreignKey = @ForeignKey( name = "rdi_fk_respuesta" ) )
	@MapsId
	@NotAudited
	@Setter( AccessLevel.PUBLIC )
	@ToString.Exclude
	private RespuestaDesarrollo respuesta;
	
	/**
	 * Constructor por defecto.
	 */
	public RespuestaDesarrolloImagen() {
		super();
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 */
	public RespuestaDesarrolloImagen(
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
	public RespuestaDesarrolloImagen(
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
	public RespuestaDesarrolloImagen(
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
	public RespuestaDesarrolloImagen(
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
	public RespuestaDesarrolloImagen(
		final String imagenPath )
		throws IOException {
		// With a single path, that file is used for both the image and the original.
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
	public RespuestaDesarrolloImagen(
		final String imagenPath,
		final String originalPath )
		throws IOException {
		super( imagenPath,
			originalPath );
	}
	
	/**
	 * Identity is the id alone. The id comes from the development answer through MapsId and is
	 * null before the association is set or the row is stored.
	 */
	@Override
	public int hashCode() {
		// Setting the id moves the hash away from the fixed 31. A transient instance already
		// inside a hash set or map key stops being found.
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
		// Only the exact class is accepted, so a subclass such as a lazy proxy is never equal.
		if ( o == null || this.getClass() != o.getClass() )
			return false;
		RespuestaDesarrolloImagen other = ( RespuestaDesarrolloImagen )o;
		// Without an id, equality falls back to identity only. Distinct transient objects are
		// never equal.
		if ( ( this.id != null ) && this.id.equals( other.getId() ) )
			return true;
		return false;
	}
	
}
