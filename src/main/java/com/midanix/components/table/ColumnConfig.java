package com.midanix.components.table;

import com.midanix.base.annotation.AnnotationsUtil;
import com.midanix.components.misc.MiscComponent;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Size;

/**
 * Configuración de una columna de tabla: cabecera, tipo de sus valores, si se puede editar y, para
 * las que editan un campo de una entidad, las longitudes que dan sus anotaciones.
 */
public class ColumnConfig {

	private final String header;

	private final Class<?> type;

	private final boolean editable;

	/**
	 * This stays null unless the column edits a String field with a known length.
	 */
	private Integer textLenght;

	private Integer integerLength;

	private Integer fractionLength;

	/**
	 * Columna de texto libre no editable.
	 *
	 * @param header Cabecera.
	 */
	public ColumnConfig(final String header) {
		// Object.class makes the table use its generic renderer and editor for this column.
		this(header, Object.class, false);
	}

	/**
	 * Columna no editable.
	 *
	 * @param header Cabecera.
	 * @param type Tipo de los valores.
	 */
	public ColumnConfig(final String header, final Class<?> type) {
		this(header, type, false);
	}

	/**
	 * Columna de un tipo.
	 *
	 * @param header Cabecera.
	 * @param type Tipo de los valores.
	 * @param editable Si se puede editar.
	 */
	public ColumnConfig(final String header, final Class<?> type, final boolean editable) {
		this.header = header;
		this.type = type;
		this.editable = editable;
	}

	/**
	 * Columna no editable de un campo de una entidad.
	 *
	 * @param header Cabecera.
	 * @param entity Entidad.
	 * @param field Campo de la entidad; da el tipo y las longitudes.
	 */
	public ColumnConfig(final String header, final Class<?> entity, final String field) {
		this(header, entity, field, false);
	}

	/**
	 * Columna de un campo de una entidad.
	 *
	 * @param header Cabecera.
	 * @param entity Entidad.
	 * @param field Campo de la entidad; da el tipo y las longitudes.
	 * @param editable Si se puede editar.
	 */
	public ColumnConfig(final String header, final Class<?> entity, final String field, final boolean editable) {
		this(header, getTipo(entity, field), editable);
		// Lengths are read only for String, Integer and BigDecimal fields. A BigDecimal or Integer
		// field without @Digits leaves both digit counts null.
		if (type == String.class) {
			textLenght = MiscComponent.getTextLength(entity, field);
		} else if (type == Integer.class || type == BigDecimal.class) {
			final Digits digits = AnnotationsUtil.getInstance().getAnnotation(Digits.class, entity, field);
			if (digits != null) {
				integerLength = digits.integer();
				fractionLength = digits.fraction();
			}
		}
	}

	public String getHeader() {
		return header;
	}

	public Class<?> getType() {
		return type;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Longitud máxima del texto ({@link Size} o {@link Column} del campo).
	 *
	 * @return La longitud, o {@code null} si no se conoce.
	 */
	public Integer getTextLenght() {
		return textLenght;
	}

	/**
	 * Dígitos enteros ({@link Digits} del campo).
	 *
	 * @return Los dígitos, o {@code null} si no se conocen.
	 */
	public Integer getIntegerLength() {
		return integerLength;
	}

	/**
	 * Dígitos decimales ({@link Digits} del campo).
	 *
	 * @return Los dígitos, o {@code null} si no se conocen.
	 */
	public Integer getFractionLength() {
		return fractionLength;
	}

	/**
	 * Tipo del campo de la entidad o de sus superclases; los tipos primitivos se dan como su clase
	 * envoltorio.
	 */
	private static Class<?> getTipo(final Class<?> entity, final String field) {
		// The search walks up the superclasses, so inherited fields are found. A field declared
		// nearer the entity shadows one further up.
		for (Class<?> clase = entity; clase != null; clase = clase.getSuperclass()) {
			try {
				final Field campo = clase.getDeclaredField(field);
				// Only int, long and boolean are boxed. Other primitive fields keep their
				// primitive class, so they never match the wrapper checks in the constructor.
				return campo.getType() == int.class ? Integer.class
						: campo.getType() == long.class ? Long.class
						: campo.getType() == boolean.class ? Boolean.class
						: campo.getType();
			} catch (final NoSuchFieldException e) {
				// Se busca en la superclase
			}
		}
		// The message names the entity and field that were not found anywhere in the hierarchy.
		throw new IllegalArgumentException(entity.getName() + "." + field);
	}
}
