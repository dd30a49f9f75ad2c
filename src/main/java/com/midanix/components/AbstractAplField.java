package com.midanix.components;

import com.midanix.components.misc.MiscComponent;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Campo de texto base de la aplicación. Añade el tipo de campo, que da el color del texto cuando
 * está deshabilitado, el color de fondo de los campos obligatorios y la selección del texto al
 * recibir el foco.
 */
public abstract class AbstractAplField extends JTextField {

	private static final long serialVersionUID = -4018263307219650218L;

	/**
	 * Tipo de campo.
	 *
	 * @see MiscComponent#getColorType(FieldType)
	 */
	public enum FieldType {
		CLAVE, TEXTO, CONSULTA, DEBE, HABER
	}

	/** Tipo de documento de un campo de texto. */
	public enum DocumentType {
		TEXT, NUMERIC
	}

	private FieldType fieldType = FieldType.TEXTO;

	private boolean nullable = true;

	private boolean selectOnFocus = true;

	/** Crea el campo con el tipo {@link FieldType#TEXTO}. */
	protected AbstractAplField() {
		// The default type needs its colour set here, because setFieldType is not called for it.
		setDisabledTextColor(MiscComponent.getColorType(fieldType));
		addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(final FocusEvent e) {
				// Temporary focus changes, such as switching windows, do not select the text
				// again.
				if (selectOnFocus && !e.isTemporary()) {
					selectAll();
				}
			}
		});
	}

	/**
	 * Indica si el campo está vacío.
	 *
	 * @return {@code true} si no tiene texto o sólo tiene espacios.
	 */
	public boolean isEmpty() {
		// Text made only of spaces counts as empty.
		return getText() == null || getText().trim().isEmpty();
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	/**
	 * Establece el tipo de campo y con él el color del texto cuando está deshabilitado.
	 *
	 * @param fieldType Tipo de campo.
	 */
	public void setFieldType(final FieldType fieldType) {
		this.fieldType = fieldType;
		setDisabledTextColor(MiscComponent.getColorType(fieldType));
	}

	public boolean isNullable() {
		return nullable;
	}

	/**
	 * Indica si el campo puede quedar vacío; los que no, se pintan con el color de obligatorio.
	 *
	 * @param nullable {@code false} para un campo obligatorio.
	 */
	public void setNullable(final boolean nullable) {
		this.nullable = nullable;
		setNullableBackground();
	}

	public boolean isSelectOnFocus() {
		return selectOnFocus;
	}

	public void setSelectOnFocus(final boolean selectOnFocus) {
		this.selectOnFocus = selectOnFocus;
	}

	/** Devuelve al campo su color de fondo: el de obligatorio si lo es y está habilitado. */
	public void setNullableBackground() {
		// A disabled field keeps the normal background even if it is required.
		setBackground(isEnabled() && !nullable ? MiscComponent.getNotNullableColor() : UIManager.getColor("TextField.background"));
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		// The background depends on the enabled state, so it is recomputed after every change.
		setNullableBackground();
	}
}
