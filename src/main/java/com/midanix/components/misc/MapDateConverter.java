package com.midanix.components.misc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Conversor de XStream para los mapas de texto a fecha de los beans (por ejemplo las fechas de las
 * copias de seguridad por esquema). Usa el mismo xml que XStream, {@code <entry><string>clave</string>
 * <date>fecha</date></entry>}, pero lee cada entrada como texto y fecha sin buscar sus clases, que
 * los permisos de XStream de {@link Misc} no admiten.
 */
public class MapDateConverter implements Converter {

	private static final String ENTRY = "entry";

	private static final String STRING = "string";

	private static final String DATE = "date";

	private final DateConverter dateConverter = new DateConverter();

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(final Class type) {
		// Any Map type is accepted, so the registration decides which fields use this converter;
		// every value is then treated as a date.
		return type != null && Map.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		for (final Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
			writer.startNode(ENTRY);
			writer.startNode(STRING);
			// Keys are written with String.valueOf, so a null key is written as the text "null"
			// and comes back as that text.
			writer.setValue(String.valueOf(entry.getKey()));
			writer.endNode();
			// A null date writes an entry with only the key, which unmarshal reads back as a null
			// value.
			if (entry.getValue() != null) {
				writer.startNode(DATE);
				writer.setValue(dateConverter.toString(entry.getValue()));
				writer.endNode();
			}
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
		final Map<String, Date> mapa = crearMapa(context.getRequiredType());
		while (reader.hasMoreChildren()) {
			// The first step enters the entry and the second enters its key node; the order must
			// match what marshal writes.
			reader.moveDown();
			reader.moveDown();
			final String clave = reader.getValue();
			reader.moveUp();
			Date fecha = null;
			// After leaving the key, any remaining child is the date. Without one, the key maps to
			// null.
			if (reader.hasMoreChildren()) {
				reader.moveDown();
				fecha = (Date) dateConverter.fromString(reader.getValue());
				reader.moveUp();
			}
			mapa.put(clave, fecha);
			reader.moveUp();
		}
		return mapa;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Date> crearMapa(final Class<?> tipo) {
		// Interfaces such as Map cannot be instantiated, so they get a HashMap. Concrete types
		// need a no-argument constructor, or conversion fails.
		if (tipo == null || tipo.isInterface()) {
			return new HashMap<>();
		}
		try {
			return (Map<String, Date>) tipo.getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new ConversionException("No se puede crear el mapa " + tipo.getName(), e);
		}
	}
}
