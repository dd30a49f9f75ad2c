/*
 * Sustituye a com.itextpdf.text.Document de iText 5 (AGPL, no se usa): es el documento de OpenPDF
 * (com.lowagie.text.Document), que tiene los mismos métodos.
 */
package com.itextpdf.text;

/**
 * Documento PDF de OpenPDF que devuelve su tamaño de página y admite las imágenes de este paquete.
 */
public class Document extends com.lowagie.text.Document {

	@Override
	public Rectangle getPageSize() {
		return new Rectangle(super.getPageSize());
	}

	public boolean add(final Image imagen) {
		return super.add(imagen.getImagen());
	}
}
