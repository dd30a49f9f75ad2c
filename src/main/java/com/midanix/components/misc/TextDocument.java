package com.midanix.components.misc;

import java.util.List;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Documento de texto con una longitud máxima y, opcionalmente, la lista de los caracteres que
 * admite.
 */
public class TextDocument extends PlainDocument {

	private static final long serialVersionUID = 2958436043557016409L;

	/** Número máximo de caracteres. */
	private final int maxLength;

	/** Caracteres admitidos; {@code null} admite cualquiera. */
	private final List<String> caracteres;

	/** Componente al que se avisa cuando se rechaza un texto; puede ser {@code null}. */
	private final JTextComponent componente;

	/**
	 * Documento con una longitud máxima.
	 *
	 * @param maxLength Número máximo de caracteres.
	 */
	public TextDocument(final int maxLength) {
		this(maxLength, null, null);
	}

	/**
	 * Documento con una longitud máxima y los caracteres que admite.
	 *
	 * @param maxLength Número máximo de caracteres.
	 * @param caracteres Caracteres admitidos, uno por elemento; {@code null} admite cualquiera.
	 */
	public TextDocument(final int maxLength, final List<String> caracteres) {
		this(maxLength, caracteres, null);
	}

	/**
	 * Documento con una longitud máxima para un componente.
	 *
	 * @param maxLength Número máximo de caracteres.
	 * @param componente Componente al que se avisa cuando se rechaza un texto.
	 */
	public TextDocument(final int maxLength, final JTextComponent componente) {
		this(maxLength, null, componente);
	}

	/**
	 * Documento con una longitud máxima y los caracteres que admite para un componente.
	 *
	 * @param maxLength Número máximo de caracteres.
	 * @param caracteres Caracteres admitidos, uno por elemento; {@code null} admite cualquiera.
	 * @param componente Componente al que se avisa cuando se rechaza un texto.
	 */
	public TextDocument(final int maxLength, final List<String> caracteres, final JTextComponent componente) {
		this.maxLength = maxLength;
		this.caracteres = caracteres;
		this.componente = componente;
	}

	/**
	 * Un texto con algún carácter no admitido se rechaza entero; de uno válido sólo se inserta la
	 * parte que cabe. Lo rechazado se avisa con la señal de error del aspecto.
	 */
	@Override
	public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		String texto = str;
		// Characters are compared by code point, so one outside the basic plane is a single list
		// element. The length limit still counts it as two chars.
		if (caracteres != null && !texto.codePoints().allMatch(c -> caracteres.contains(new String(Character.toChars(c))))) {
			texto = "";
		} else if (getLength() + texto.length() > maxLength) {
			// For example, with maxLength 10 and 8 chars present, pasting "abcd" inserts "ab".
			// Math.max keeps the end at 0 when the text is already over the limit.
			texto = texto.substring(0, Math.max(0, maxLength - getLength()));
		}
		// Rejected and shortened text both give feedback. componente may be null, and then the
		// feedback is not tied to any component.
		if (texto.length() != str.length()) {
			UIManager.getLookAndFeel().provideErrorFeedback(componente);
		}
		if (!texto.isEmpty()) {
			super.insertString(offs, texto, a);
		}
	}
}
