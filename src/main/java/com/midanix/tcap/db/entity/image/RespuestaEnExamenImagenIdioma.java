package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.tcap.db.entity.RespuestaEnExamenIdioma;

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
 * Clase que representa la imagen de una respuesta en exámen por idiomas
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "rex_imagen_idioma")
@org.hibernate.annotations.Table(appliesTo = "rex_imagen_idioma",
	comment = "Imágenes de respuestas de exámenes por idiomas")
@Getter
@ToString(callSuper = true)
public class RespuestaEnExamenImagenIdioma
	extends AbstractImagen
	implements
	Serializable,
	Cloneable {
	/**
	 * Identificador de serialización de RespuestaEnExamenImagenIdioma
	 */
	private static final long serialVersionUID = -9191991188119505688L;
	
	/**
	 * Identificador de imagen de una respuesta en exámen por idiomas.
	 */
	@Column( updatable = false, nullable = false )
	@Id
	@Getter( AccessLevel.PUBLIC )
	private Long id;
	
	/**
	 * Identificador de la respuesta en exámen por idioma.
	 */
	@OneToOne
	@JoinColumn( name = "id",
		foreignKey = @ForeignKey( name = "rxo_fk_respuesta_en_examen_idioma" ) )
	@MapsId
	@NotAudited
	@Setter( AccessLevel.PUBLIC )
	@ToString.Exclude
	private RespuestaEnExamenIdioma respuestaEnExamenIdioma;
	
	/**
	 * Constructor por defecto.
	 */
	public RespuestaEnExamenImagenIdioma() {
		super();
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 */
	public RespuestaEnExamenImagenIdioma(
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
	public RespuestaEnExamenImagenIdioma(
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
	public RespuestaEnExamenImagenIdioma(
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
	public RespuestaEnExamenImagenIdioma(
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
	public RespuestaEnExamenImagenIdioma(
		final String imagenPath )
		throws IOException {
		// A single path feeds both the image and the original from one file.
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
	public RespuestaEnExamenImagenIdioma(
		final String imagenPath,
		final String originalPath )
		throws IOException {
		super( imagenPath,
			originalPath );
	}
	
	/**
	 * This entity is not audited. Hash rests on the id alone, which is copied from the exam answer
	 * language row through MapsId and is null until that link exists or the entity is persisted.
	 */
	@Override
	public int hashCode() {
		// The hash moves from 31 to an id-derived value once the id is set. A transient instance
		// kept in a hash set across that change cannot be found again.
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
		// Classes must match exactly, so a subclass or lazy proxy is never equal.
		if ( o == null || this.getClass() != o.getClass() )
			return false;
		RespuestaEnExamenImagenIdioma other = ( RespuestaEnExamenImagenIdioma )o;
		// Equal only when this id is set and matches the other's. Unsaved distinct instances never
		// match.
		if ( ( this.id != null ) && this.id.equals( other.getId() ) )
			return true;
		return false;
	}
	
}
