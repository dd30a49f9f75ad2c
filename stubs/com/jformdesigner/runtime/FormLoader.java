/*
 * Sustituye a com.jformdesigner.runtime.FormLoader del runtime de JFormDesigner (jfd-loader), que no
 * sirve ningún repositorio. Lee los formularios jfd/*.jfd del classpath en el formato propio del
 * proyecto descrito en el README.
 */
package com.jformdesigner.runtime;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Carga de formularios desde el classpath.
 */
public final class FormLoader {

	private FormLoader() {
	}

	/**
	 * Lee el formulario del recurso indicado, por ejemplo "jfd/Alumnos.jfd".
	 *
	 * @param recurso ruta del recurso en el classpath
	 * @return el formulario leído
	 * @throws IllegalArgumentException si el recurso no existe o no es un formulario válido; el
	 *             mensaje lleva la ruta
	 */
	public static FormModel load(final String recurso) {
		final URL url = FormLoader.class.getClassLoader().getResource(recurso);
		if (url == null) {
			throw new IllegalArgumentException("No se encuentra el formulario " + recurso);
		}
		try (InputStream entrada = url.openStream()) {
			final DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();
			factoria.setIgnoringComments(true);
			final DocumentBuilder lector = factoria.newDocumentBuilder();
			final Element raiz = lector.parse(entrada).getDocumentElement();
			if (!"form".equals(raiz.getTagName())) {
				throw new IllegalArgumentException("El formulario " + recurso + " no empieza por <form>");
			}
			return new FormModel(recurso, raiz);
		} catch (final IllegalArgumentException e) {
			throw e;
		} catch (final Exception e) {
			throw new IllegalArgumentException("No se puede leer el formulario " + recurso + ": " + e.getLocalizedMessage(), e);
		}
	}
}
