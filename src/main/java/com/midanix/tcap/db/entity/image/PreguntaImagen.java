package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagenAudit;
import com.midanix.tcap.db.entity.Pregunta;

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
 * Clase que representa la imagen de una pregunta
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pre_imagen")
@org.hibernate.annotations.Table(
	appliesTo = "pre_imagen",
	comment = "Imágenes de preguntas" )
@Getter
@ToString(callSuper = true)
public class PreguntaImagen
	extends AbstractImagenAudit
	implements
	Serializable,
	Cloneable {
	/**
	 * Identificador de serialización de PreguntaImagen
	 */
	private static final long serialVersionUID = -1657811788717263435L;
	
	/**
	 * Identificador de la imagen de una pregunta en TCAP.
	 */
	@Column( updatable = false, nullable = false )
	@Id
	@Getter( AccessLevel.PUBLIC )
	private Long id;
	
	/**
	 * Identificador de la pregunta.
	 */
	@OneToOne
	@JoinColumn( name = "id",
		foreignKey = @ForeignKey( name = "pim_fk_pregunta" ) )
	@MapsId
	@NotAudited
	@Setter( AccessLevel.PUBLIC )
	@ToString.Exclude
	private Pregunta pregunta;
	
	/**
	 * Constructor por defecto.
	 */
	public PreguntaImagen() {
		super();
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 */
	public PreguntaImagen(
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
	public PreguntaImagen(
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
	public PreguntaImagen(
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
	public PreguntaImagen(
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
	public PreguntaImagen(
		final String imagenPath )
		throws IOException {
		// The same path is passed as both the image and the original, so both start from one file.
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
	public PreguntaImagen(
		final String imagenPath,
		final String originalPath )
		throws IOException {
		super( imagenPath,
			originalPath );
	}
	
	/**
	 * Hash is built from the id alone. The id is shared with the question through MapsId, so it
	 * stays null until that link is set or the row is saved.
	 */
	@Override
	public int hashCode() {
		// The hash changes once the id is set. An instance put in a hash set before saving is then
		// looked up under a different bucket.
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
		// Exact class match: a subclass instance, such as a lazy proxy, is never equal to this
		// one.
		if ( o == null || this.getClass() != o.getClass() )
			return false;
		PreguntaImagen other = ( PreguntaImagen )o;
		// Two instances without an id are never equal unless they are the same object, even if
		// their images match.
		if ( ( this.id != null ) && this.id.equals( other.getId() ) )
			return true;
		return false;
	}
	
}
