/*
 * Sustituye a com.itextpdf.text.Image de iText 5 (AGPL, no se usa): pasa cada llamada a la imagen de
 * OpenPDF (com.lowagie.text.Image).
 */
package com.itextpdf.text;

import java.io.IOException;

/**
 * Imagen para añadir a un {@link Document}.
 */
public class Image {

	public static final int MIDDLE = com.lowagie.text.Image.MIDDLE;

	private final com.lowagie.text.Image imagen;

	private Image(final com.lowagie.text.Image imagen) {
		this.imagen = imagen;
	}

	/**
	 * Lee la imagen de un fichero o URL (JPEG, PNG, GIF, BMP, TIFF...).
	 */
	public static Image getInstance(final String fichero) throws IOException {
		return new Image(com.lowagie.text.Image.getInstance(fichero));
	}

	/**
	 * Escala la imagen, sin deformarla, para que quepa en el rectángulo.
	 */
	public void scaleToFit(final Rectangle rectangulo) {
		imagen.scaleToFit(rectangulo.getWidth(), rectangulo.getHeight());
	}

	public void setAlignment(final int alineacion) {
		imagen.setAlignment(alineacion);
	}

	com.lowagie.text.Image getImagen() {
		return imagen;
	}
}
