/*
 * Sustituye a com.itextpdf.text.pdf.PdfWriter de iText 5 (AGPL, no se usa): pasa la llamada al
 * escritor de OpenPDF (com.lowagie.text.pdf.PdfWriter).
 */
package com.itextpdf.text.pdf;

import java.io.OutputStream;

import com.itextpdf.text.Document;

/**
 * Escritor que vuelca un {@link Document} en PDF.
 */
public class PdfWriter {

	private PdfWriter() {
	}

	/**
	 * Une el documento a la salida: lo que se añada al documento abierto se escribe en ella en PDF.
	 */
	public static PdfWriter getInstance(final Document documento, final OutputStream salida) {
		com.lowagie.text.pdf.PdfWriter.getInstance(documento, salida);
		return new PdfWriter();
	}
}
