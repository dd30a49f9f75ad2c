package com.midanix.base.jpa.model;

import com.midanix.base.tool.ImageUtilities;
import com.midanix.base.tool.MiscBase;

import java.io.IOException;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

/**
 * Imagen de un registro: la imagen que se muestra (<code>imagen</code>) y la original de la que
 * procede (<code>original</code>), guardadas tal cual en columnas binarias. Cada entidad hija
 * declara su identificador y la relación con su registro.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class AbstractImagen implements Serializable {

	private static final long serialVersionUID = -2526613713914788317L;

	/** Formato en que se guardan las imágenes que llegan como ImageIcon. */
	private static final String FORMATO = "png";

	/** Imagen que se muestra. */
	@Lob
	@Column(name = "imagen")
	private byte[] imagen;

	/** Imagen original. */
	@Lob
	@Column(name = "original")
	private byte[] original;

	protected AbstractImagen() {
	}

	/**
	 * An ImageIcon is stored as PNG bytes. Original stays null, so getOriginalIcon falls back to
	 * imagen.
	 */
	protected AbstractImagen(final ImageIcon imagen) {
		this.imagen = toBytes(imagen);
	}

	protected AbstractImagen(final ImageIcon imagen, final ImageIcon original) {
		this.imagen = toBytes(imagen);
		this.original = toBytes(original);
	}

	/**
	 * Arrays are kept as given, not copied, so later changes by the caller reach the entity.
	 */
	protected AbstractImagen(final byte[] imagen) {
		this.imagen = imagen;
	}

	protected AbstractImagen(final byte[] imagen, final byte[] original) {
		this.imagen = imagen;
		this.original = original;
	}

	/**
	 * @param imagenPath fichero de la imagen
	 * @param originalPath fichero de la imagen original
	 * @throws IOException si no se puede leer alguno de los ficheros
	 */
	protected AbstractImagen(final String imagenPath, final String originalPath) throws IOException {
		// A null path leaves that column null instead of reading a file.
		this.imagen = imagenPath == null ? null : ImageUtilities.getByteArrayFromImageFilename(imagenPath);
		this.original = originalPath == null ? null : ImageUtilities.getByteArrayFromImageFilename(originalPath);
	}

	/**
	 * @return la imagen que se muestra; si no hay, la original; null si no hay ninguna
	 */
	public ImageIcon getImagenIcon() {
		return toIcon(imagen != null ? imagen : original);
	}

	/**
	 * @return la imagen original; si no hay, la que se muestra; null si no hay ninguna
	 */
	public ImageIcon getOriginalIcon() {
		return toIcon(original != null ? original : imagen);
	}

	/**
	 * Guarda una copia de la imagen como original.
	 */
	public void guardarCopia() {
		// Cloned so that later changes to the imagen array do not alter original. With no imagen,
		// original is cleared too.
		original = imagen == null ? null : imagen.clone();
	}

	private static byte[] toBytes(final ImageIcon icon) {
		if (icon == null) {
			return null;
		}
		try {
			return MiscBase.image2Array(icon.getImage(), FORMATO);
		} catch (final IOException e) {
			// Rethrown unchecked so the ImageIcon constructors need no throws clause.
			throw new IllegalArgumentException("La imagen no se puede leer", e);
		}
	}

	private static ImageIcon toIcon(final byte[] datos) {
		return datos == null ? null : new ImageIcon(datos);
	}
}
