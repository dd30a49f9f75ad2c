package com.midanix.components.misc;

import java.util.TimeZone;

/**
 * Conversor de fechas de XStream para los beans de la aplicación. Escribe las fechas en la zona
 * horaria local, en lugar de UTC, para que el xml muestre la hora del usuario.
 *
 * @see Misc#loadBean(Class, String, String)
 */
public class DateConverter extends com.thoughtworks.xstream.converters.basic.DateConverter {

	/** Crea el conversor con la zona horaria por defecto. */
	public DateConverter() {
		// The zone is taken when the converter is built; a later change of the default zone does
		// not affect it.
		super(TimeZone.getDefault());
	}
}
