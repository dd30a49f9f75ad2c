package com.midanix.components;

import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;

import javax.swing.JTextArea;

/**
 * Área de texto de la aplicación. Ajusta las líneas largas por palabras.
 */
public class AplTextArea extends JTextArea {

	private static final long serialVersionUID = -1302566519409357263L;

	/** Crea el área de texto con ajuste de línea por palabras. */
	public AplTextArea() {
		// Both settings are needed: line wrap alone breaks lines in the middle of words.
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	/**
	 * Indica si el área está vacía.
	 *
	 * @return {@code true} si no tiene texto o sólo tiene espacios.
	 */
	public boolean isEmpty() {
		// Null is checked first because trim on a null text would throw.
		return getText() == null || getText().trim().isEmpty();
	}

	/**
	 * Establece un documento con la longitud del campo de la entidad.
	 *
	 * @param clase Entidad.
	 * @param campo Campo de la entidad.
	 *
	 * @deprecated Equivale a {@code setDocument(new TextDocument(MiscComponent.getTextLength(clase,
	 *             campo), this))}.
	 */
	@Deprecated
	public void setDocument(final Class<?> clase, final String campo) {
		// This replaces the current document, so any text already typed is dropped with it.
		setDocument(new TextDocument(MiscComponent.getTextLength(clase, campo), this));
	}
}
