package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagenAudit;
import com.midanix.tcap.db.entity.Respuesta;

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
 * Clase que representa la imagen de una respuesta
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "res_imagen")
@org.hibernate.annotations.Table(appliesTo = "res_imagen",
	comment = "Imágenes de respuestas")
@Getter
@ToString(callSuper = true)
public class RespuestaImagen
	extends AbstractImagenAudit
	implements
	Serializable,
	Cloneable {
	/**
	 * Identificador de serialización de RespuestaImagen
	 */
	private static final long serialVersionUID = -2532739009848825731L;
	
	/**
	 * Identificador de la imagen de una respuesta de TCAP.
	 */
	@Column( updatable = false, nullable = false )
	@Id
	@Getter( AccessLevel.PUBLIC )
	private Long id;
	
	/**
	 * Identificador de la respuesta
	 */
	@OneToOne
	@JoinColumn( name = "id",
		foreignKey = @ForeignKey( name = "rim_fk_respuesta" ) )
	@MapsId
	@NotAudited
	@Setter( AccessLevel.PUBLIC )
	@ToString.Exclude
	private Respuesta respuesta;
	
	/**
	 * Constructor por defecto.
	 */
	public RespuestaImagen() {
		super();
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 */
	public RespuestaImagen(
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
	public RespuestaImagen(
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
	public RespuestaImagen(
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
	public RespuestaImagen(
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
	public RespuestaImagen(
		final String imagenPath )
		throws IOException {
		// The given path is used for both the image and the original.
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
	public RespuestaImagen(
		final String imagenPath,
		final String originalPath )
		throws IOException {
		super( imagenPath,
			originalPath );
	}
	
	/**
	 * Hash uses only the id, which is shared with the answer through MapsId. It is null until the
	 * answer is linked or the row is saved.
	 */
	@Override
	public int hashCode() {
		// Before the id exists the hash is 31, and afterwards it is id-based. Adding a transient
		// instance to a hash set and then saving it breaks lookups.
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
		// Exact class match is required, so a subclass such as a proxy is never equal.
		if ( o == null || this.getClass() != o.getClass() )
			return false;
		RespuestaImagen other = ( RespuestaImagen )o;
		// Two instances with no id are never equal unless they are the same reference.
		if ( ( this.id != null ) && this.id.equals( other.getId() ) )
			return true;
		return false;
	}
	
}
