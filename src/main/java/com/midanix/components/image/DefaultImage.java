package com.midanix.components.image;

import javax.swing.ImageIcon;

/**
 * Imagen que muestran los campos de imagen cuando no hay ninguna. No tiene descripción, así que no
 * cuenta como una imagen nueva elegida por el usuario.
 */
public final class DefaultImage {

	/** Imagen por defecto. */
	public static final ImageIcon noImage = new ImageIcon(new ImageIcon(DefaultImage.class.getResource("/img/noImagen.png")).getImage());

	/**
	 * Only static members; never instantiated.
	 */
	private DefaultImage() {
	}

	/**
	 * Indica si una imagen es la imagen por defecto.
	 *
	 * @param imagen Imagen que se comprueba.
	 *
	 * @return {@code true} si es la imagen por defecto o comparte su imagen.
	 */
	public static boolean isDefault(final ImageIcon imagen) {
		// A null image is never the default. An icon wrapping the same Image also counts, for
		// example new ImageIcon(noImage.getImage()).
		return imagen != null && (imagen == noImage || imagen.getImage() == noImage.getImage());
	}
}
