/*
 * Sustituye a com.jformdesigner.runtime.FormModel del runtime de JFormDesigner (jfd-loader), que no
 * sirve ningún repositorio. Guarda el formulario jfd/*.jfd ya leído, en el formato propio del
 * proyecto descrito en el README.
 */
package com.jformdesigner.runtime;

import org.w3c.dom.Element;

/**
 * Formulario leído por {@link FormLoader}: la raíz &lt;form&gt; del XML y el recurso del que viene.
 */
public class FormModel {

	private final String recurso;

	private final Element raiz;

	FormModel(final String recurso, final Element raiz) {
		this.recurso = recurso;
		this.raiz = raiz;
	}

	String getRecurso() {
		return recurso;
	}

	Element getRaiz() {
		return raiz;
	}
}
