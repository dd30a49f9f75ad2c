/*
 * Sustituye a com.eltima.components.ui.ELDateField de Eltima (componente comercial que no sirve
 * ningún repositorio): un panel con un campo de texto con formato que muestra y lee una fecha
 * java.util.Date según un patrón de SimpleDateFormat.
 */
package com.eltima.components.ui;

import java.awt.BorderLayout;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.text.DateFormatter;

/**
 * Campo de fecha. El texto escrito se queda como está hasta que se asigna un valor: cambiar el
 * patrón o perder el foco no lo toca.
 */
public class ELDateField extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String PATRON_DEFECTO = "dd/MM/yyyy";

	// Sin inicializador: JPanel llama a updateUI antes que a los inicializadores y las subclases
	// leen ya el campo de texto desde ahí.
	private JFormattedTextField textField;

	private DateFormatter formateador;

	public ELDateField() {
		super(new BorderLayout());
		add(getTextField(), BorderLayout.CENTER);
	}

	public JFormattedTextField getTextField() {
		if (textField == null) {
			formateador = new DateFormatter(formato(PATRON_DEFECTO));
			textField = new JFormattedTextField(formateador);
			textField.setFocusLostBehavior(JFormattedTextField.PERSIST);
			textField.setColumns(10);
		}
		return textField;
	}

	/**
	 * Cambia el patrón con el que se muestran y leen las fechas (SimpleDateFormat).
	 */
	public void setPattern(final String patron) {
		getTextField();
		formateador.setFormat(formato(patron));
	}

	/**
	 * @return la fecha del texto, o null si está en blanco o no sigue el patrón
	 */
	public Date getValue() {
		final String texto = getTextField().getText().trim();
		if (texto.isEmpty()) {
			return null;
		}
		final ParsePosition posicion = new ParsePosition(0);
		final Date fecha = ((SimpleDateFormat) formateador.getFormat()).parse(texto, posicion);
		return posicion.getIndex() == texto.length() ? fecha : null;
	}

	/**
	 * Muestra la fecha con el patrón; null vacía el campo.
	 */
	public void setValue(final Date fecha) {
		getTextField().setValue(fecha);
	}

	private static SimpleDateFormat formato(final String patron) {
		final SimpleDateFormat formato = new SimpleDateFormat(patron);
		formato.setLenient(false);
		return formato;
	}
}
