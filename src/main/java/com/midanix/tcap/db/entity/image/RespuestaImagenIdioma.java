package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagenAudit;
import com.midanix.tcap.db.entity.RespuestaIdioma;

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
 * Clase que representa la imagen de una respuesta por idiomas
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "res_imagen_idioma")
@org.hibernate.annotations.Table(appliesTo = "res_imagen_idioma",
	comment = "Imágenes de respuestas por idiomas")
@Getter
@ToString(callSuper = true)
public class RespuestaImagenIdioma
	extends AbstractImagenAudit
	implements
	Serializable,
	Cloneable {
	/**
	 * Identificador de serialización de RespuestaImagenIdioma
	 */
	private static final long serialVersionUID = 6390048305004535853L;
	
	/**
	 * Identificador de imagen de una respuesta por idiomas.
	 */
	@Column( updatable = false, nullable = false )
	@Id
	@Getter( AccessLevel.PUBLIC )
	private Long id;
	
	/**
	 * Identificador de la respuesta por idiomas
	 */
	@OneToOne
	@JoinColumn( name = "id",
		foreignKey = @ForeignKey( name = "rii_fk_respuesta_idioma" ) )
	@MapsId
	@NotAudited
	@Setter( AccessLevel.PUBLIC )
	@ToString.Exclude
	private RespuestaIdioma respuestaIdioma;
	
	/**
	 * Constructor por defecto.
	 */
	public RespuestaImagenIdioma() {
		super();
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 */
	public RespuestaImagenIdioma(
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
	public RespuestaImagenIdioma(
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
	public RespuestaImagenIdioma(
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
	public RespuestaImagenIdioma(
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
	public RespuestaImagenIdioma(
		final String imagenPath )
		throws IOException {
		// One path stands for both the image and the original, so both are read from that file.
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
	public RespuestaImagenIdioma(
		final String imagenPath,
		final String originalPath )
		throws IOException {
		super( imagenPath,
			originalPath );
	}
	
	/**
	 * Identity depends only on the id, which is taken from the language answer through MapsId. It
	 * stays null until the association is set or the entity is persisted.
	 */
	@Override
	public int hashCode() {
		// The hash jumps from 31 to an id-based value when the id is assigned. A transient
		// instance placed in a hash collection is not found again after that.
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
		// The runtime class must be identical, so a subclass instance never matches.
		if ( o == null || this.getClass() != o.getClass() )
			return false;
		RespuestaImagenIdioma other = ( RespuestaImagenIdioma )o;
		// A null id never matches, so distinct unsaved instances are always unequal.
		if ( ( this.id != null ) && this.id.equals( other.getId() ) )
			return true;
		return false;
	}
	
}
