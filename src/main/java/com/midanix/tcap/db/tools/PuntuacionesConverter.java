package com.midanix.tcap.db.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;


/**
 * Conversor JPA que guarda las puntuaciones por mérito como un texto JSON; las claves Long pasan
 * por su forma decimal porque las claves de un objeto JSON son textos.
 */
@Converter
public class PuntuacionesConverter implements AttributeConverter<Map<Long, BigDecimal>, String>{

	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public String convertToDatabaseColumn(Map<Long, BigDecimal> attribute) {
		try {
			// Jackson writes the Long keys as their decimal text, so {3=1.50} is stored as
			// {"3":1.50}.
			return objectMapper.writeValueAsString(attribute);
		} catch(JsonProcessingException e) {
			// AttributeConverter methods cannot throw checked exceptions, so the Jackson error is
			// wrapped in an unchecked one and the persistence call fails.
			throw new RuntimeException("Error serializando JSON", e);
		}
	}

	@Override
	public Map<Long, BigDecimal> convertToEntityAttribute(String dbData) {
		try {
			// The TypeReference keeps the generic types, so keys come back as Long and values as
			// BigDecimal with the scale that was written.
			return objectMapper.readValue(dbData, new TypeReference<Map<Long, BigDecimal>>() {});
		} catch(IOException e) {
			// A column that is not a JSON object of numbers fails here rather than yielding a
			// partial map.
			throw new RuntimeException("Error deserializando JSON", e);
		}
	}
}
