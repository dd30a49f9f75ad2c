/*
 * Sustituye a com.itextpdf.text.Rectangle de iText 5 (AGPL, no se usa): es el rectángulo de OpenPDF
 * (com.lowagie.text.Rectangle).
 */
package com.itextpdf.text;

/**
 * Rectángulo (tamaño de página) de OpenPDF.
 */
public class Rectangle extends com.lowagie.text.Rectangle {

	Rectangle(final com.lowagie.text.Rectangle rectangulo) {
		super(rectangulo);
	}
}
