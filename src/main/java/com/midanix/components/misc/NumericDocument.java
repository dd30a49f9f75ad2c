package com.midanix.components.misc;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Documento que sólo admite dígitos y, opcionalmente, un número máximo de ellos.
 */
public class NumericDocument extends PlainDocument {

	private static final long serialVersionUID = -3590424434021402312L;

	/** Número máximo de dígitos; {@code null} sin límite. */
	private final Integer maxLength;

	/** Documento de dígitos sin límite de longitud. */
	public NumericDocument() {
		this(null);
	}

	/**
	 * Documento de dígitos con un número máximo de ellos.
	 *
	 * @param maxLength Número máximo de dígitos; {@code null} sin límite.
	 */
	public NumericDocument(final Integer maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Un texto con algún carácter que no sea un dígito se rechaza entero; de uno válido sólo se
	 * insertan los dígitos que caben. Lo rechazado se avisa con la señal de error del aspecto.
	 */
	@Override
	public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		String texto = str;
		// Character.isDigit also accepts digits from other scripts, not only 0 to 9. Text with any
		// other character inserts nothing.
		if (!texto.chars().allMatch(Character::isDigit)) {
			texto = "";
		} else if (maxLength != null && getLength() + texto.length() > maxLength) {
			// For example, with a limit of 5 and 3 digits present, pasting "1234" inserts "12".
			// Math.max stops a negative end when the text is already over the limit.
			texto = texto.substring(0, Math.max(0, maxLength - getLength()));
		}
		if (texto.length() != str.length()) {
			// Both rejected and shortened text give feedback. There is no component to attach it
			// to.
			UIManager.getLookAndFeel().provideErrorFeedback(null);
		}
		if (!texto.isEmpty()) {
			super.insertString(offs, texto, a);
		}
	}
}
