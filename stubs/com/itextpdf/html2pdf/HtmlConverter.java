/*
 * Sustituye a com.itextpdf.html2pdf.HtmlConverter de iText pdfHTML (AGPL, no se usa): pasa la
 * conversión a Flying Saucer (org.xhtmlrenderer.pdf.ITextRenderer, sobre OpenPDF).
 */
package com.itextpdf.html2pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Conversión de una página HTML a PDF.
 */
public final class HtmlConverter {

	private static final String DOCTYPE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
			+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";

	private HtmlConverter() {
	}

	/**
	 * Escribe en PDF la página leída (UTF-8) y cierra las dos corrientes. Flying Saucer pide XHTML
	 * bien formado; sin DOCTYPE se le pone el de XHTML 1.0 para que valgan entidades como &amp;nbsp;.
	 * Las imágenes pueden ir dentro como URI data: ("data:image/png;base64, ...").
	 *
	 * @throws IOException si no se puede leer, analizar o escribir
	 */
	public static void convertToPdf(final InputStream html, final OutputStream pdf, final ConverterProperties propiedades)
			throws IOException {
		try (InputStream entrada = html; OutputStream salida = pdf) {
			String texto = new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
			if (!texto.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")) {
				final int inicio = texto.startsWith("<?xml") ? texto.indexOf("?>") + 2 : 0;
				texto = texto.substring(0, inicio) + DOCTYPE + texto.substring(inicio);
			}
			// Flying Saucer no admite blancos entre "base64," y los datos de una URI data:.
			texto = texto.replaceAll("(data:[^,\"']*;base64,)\\s+", "$1");
			final ITextRenderer conversor = new ITextRenderer();
			conversor.setDocumentFromString(texto);
			conversor.layout();
			conversor.createPDF(salida);
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			throw new IOException(e.getLocalizedMessage(), e);
		}
	}
}
