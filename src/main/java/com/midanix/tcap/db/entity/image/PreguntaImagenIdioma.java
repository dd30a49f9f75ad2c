package com.midanix.tcap.db.entity.image;

import com.midanix.base.jpa.model.AbstractImagenAudit;
import com.midanix.tcap.db.entity.PreguntaIdioma;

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
 * Clase que representa la imagen de una pregunta por idiomas
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pre_imagen_idioma")
@org.hibernate.annotations.Table(appliesTo = "pre_imagen_idioma",
	comment = "Imágenes de preguntas por idiomas")
@Getter
@ToString(callSuper = true)
public class PreguntaImagenIdioma
	extends AbstractImagenAudit
	implements
	Serializable,
	Cloneable {
	/**
	 * Identificador de serialización de PreguntaImagenIdioma
	 */
	private static final long serialVersionUID = -6603513417754116015L;
	
	/**
	 * Identificador de imagen de una pregunta por idiomas.
	 */
	@Column( updatable = false, nullable = false )
	@Id
	@Getter( AccessLevel.PUBLIC )
	private Long id;
	
	/**
	 * Identificador de la pregunta por idioma.
	 */
	@OneToOne
	@JoinColumn( name = "id",
		foreignKey = @ForeignKey( name = "pii_fk_pregunta_idioma" ) )
	@MapsId
	@NotAudited
	@Setter( AccessLevel.PUBLIC )
	@ToString.Exclude
	private PreguntaIdioma preguntaIdioma;
	
	/**
	 * Constructor por defecto.
	 */
	public PreguntaImagenIdioma() {
		super();
	}
	
	/**
	 * Constructor con prarámetros
	 *
	 * @param imagen
	 *            Imágen.
	 */
	public PreguntaImagenIdioma(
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
	public PreguntaImagenIdioma(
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
	public PreguntaImagenIdioma(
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
	public PreguntaImagenIdioma(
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
	public PreguntaImagenIdioma(
		final String imagenPath )
		throws IOException {
		// Passing one path sends it as both the image and the original, so both are read from the
		// same file.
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
	public PreguntaImagenIdioma(
		final String imagenPath,
		final String originalPath )
		throws IOException {
		super( imagenPath,
			originalPath );
	}
	
	/**
	 * Hash depends only on the id, which is taken from the linked language question through
	 * MapsId. It is null until that association is set or the entity is persisted.
	 */
	@Override
	public int hashCode() {
		// Once the id appears, the hash changes from 31. An instance stored in a hash collection
		// while still transient is then lost to lookups.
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
		// Requires the exact same runtime class, so a subclass or proxy instance never matches.
		if ( o == null || this.getClass() != o.getClass() )
			return false;
		PreguntaImagenIdioma other = ( PreguntaImagenIdioma )o;
		// A null id never matches, so two unsaved distinct instances always compare unequal.
		if ( ( this.id != null ) && this.id.equals( other.getId() ) )
			return true;
		return false;
	}
	
}
