/*
 * Sustituye a com.itextpdf.html2pdf.ConverterProperties de iText pdfHTML (AGPL, no se usa): el
 * programa solo pasa las opciones por defecto a HtmlConverter, que no tiene otras.
 */
package com.itextpdf.html2pdf;

/**
 * Opciones de la conversión de HTML a PDF (las de por defecto).
 */
public class ConverterProperties {
}
