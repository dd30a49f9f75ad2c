package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.components.misc.TextDocument;

import java.util.List;

import javax.swing.text.PlainDocument;

/**
 * Campo de texto de la aplicación: texto o números enteros, con el tamaño que dan las anotaciones
 * del campo de la entidad que edita.
 */
public class AplTextField extends AbstractAplField {

	private static final long serialVersionUID = 7183393856204410962L;

	/** Caracteres de los dígitos, para los documentos que sólo admiten números. */
	public static final List<String> NUMBERS = AplBankAccount.NUMEROS;

	/** Propiedad de FlatLaf con el texto que se muestra mientras el campo está vacío. */
	private static final String PLACEHOLDER = "JTextField.placeholderText";

	/**
	 * Obtiene el texto del campo.
	 *
	 * @param trim {@code true} para quitar los espacios de los extremos.
	 *
	 * @return El texto.
	 */
	public String getText(final boolean trim) {
		final String texto = getText();
		// A null text is returned as it is, even with trim.
		return trim && texto != null ? texto.trim() : texto;
	}

	/**
	 * Obtiene el número entero del campo.
	 *
	 * @return El número, o {@code null} si está vacío o no es un número.
	 */
	public Integer getNumber() {
		return getNumber(Integer.class);
	}

	/**
	 * Obtiene el número entero del campo.
	 *
	 * @param cero {@code true} para obtener 0 en lugar de {@code null}.
	 *
	 * @return El número.
	 */
	public Integer getNumber(final boolean cero) {
		final Integer numero = getNumber();
		// cero only replaces a missing number; a parsed value, zero or not, is returned unchanged.
		return numero == null && cero ? Integer.valueOf(0) : numero;
	}

	/**
	 * Obtiene el número del campo en el tipo pedido.
	 *
	 * @param tipo {@code Integer.class} o {@code Long.class}.
	 *
	 * @return El número, o {@code null} si está vacío o no es un número.
	 */
	public <N extends Number> N getNumber(final Class<N> tipo) {
		final String texto = getText(true);
		// Only Long.class is parsed as a long. Any other type is parsed as an Integer, so a type
		// that cannot hold one, such as Short.class, throws ClassCastException on a non-null
		// value.
		if (tipo == Long.class) {
			return tipo.cast(Misc.parseLong(texto));
		}
		return tipo.cast(Misc.parseInteger(texto));
	}

	/**
	 * Pone un número entero en el campo.
	 *
	 * @param numero El número; {@code null} vacía el campo.
	 */
	public void setNumber(final Integer numero) {
		setText(numero == null ? null : numero.toString());
	}

	/**
	 * Establece el documento según el tipo, sin límite de longitud.
	 *
	 * @param tipo Texto libre o sólo dígitos.
	 */
	public void setDocumentType(final DocumentType tipo) {
		// Replacing the document drops any text already in the field.
		setDocument(tipo == DocumentType.NUMERIC ? new NumericDocument() : new PlainDocument());
	}

	/**
	 * Establece el documento según el tipo, con la longitud del campo de la entidad.
	 *
	 * @param clase Entidad.
	 * @param campo Campo de la entidad.
	 * @param tipo Texto libre o sólo dígitos.
	 */
	public void setDocumentType(final Class<?> clase, final String campo, final DocumentType tipo) {
		setDocumentType(clase, campo, tipo, (List<String>) null);
	}

	/**
	 * Establece el documento según el tipo, con la longitud del campo de la entidad y los
	 * caracteres que admite un texto.
	 *
	 * @param clase Entidad.
	 * @param campo Campo de la entidad.
	 * @param tipo Texto libre o sólo dígitos.
	 * @param caracteres Caracteres admitidos en un texto; {@code null} admite cualquiera.
	 */
	public void setDocumentType(final Class<?> clase, final String campo, final DocumentType tipo, final List<String> caracteres) {
		if (tipo == DocumentType.NUMERIC) {
			// Numeric fields take their length from the integer field size. Text fields take it
			// from the text length, with caracteres limiting the allowed characters.
			setDocument(new NumericDocument(MiscComponent.getIntegerLength(clase, campo)));
		} else {
			setDocument(new TextDocument(MiscComponent.getTextLength(clase, campo), caracteres, this));
		}
	}

	/**
	 * Establece el documento de un campo clave que se busca por su descripción: el texto tiene la
	 * longitud de la descripción, y en él cabe también una clave numérica.
	 *
	 * @param clase Entidad.
	 * @param campo Campo de la descripción.
	 * @param tipo Tipo del documento de la descripción.
	 * @param numerico Si la clave es numérica.
	 */
	public void setDocumentType(final Class<?> clase, final String campo, final DocumentType tipo, final boolean numerico) {
		setDocumentType(clase, campo, tipo, (List<String>) null);
	}

	/**
	 * Establece el texto de ayuda que se ve mientras el campo está vacío.
	 *
	 * @param texto Texto de ayuda.
	 */
	public void setTextPrompt(final String texto) {
		// Only look and feels that read this client property, such as FlatLaf, show the text.
		putClientProperty(PLACEHOLDER, texto);
	}
}
