/*
 * JPA attribute converter that stores a map from Long keys to Integer arrays as a JSON string in
 * one column and reads it back, using one Jackson ObjectMapper per converter instance. A Jackson
 * failure in either direction is rethrown unchecked, so the persistence step fails rather than
 * storing or loading partial data.
 */
package com.midanix.tcap.db.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;


@Converter
public class MeritosConverter implements AttributeConverter<Map<Long, Integer[]>, String>{

	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public String convertToDatabaseColumn(Map<Long, Integer[]> attribute) {
		try {
			return objectMapper.writeValueAsString(attribute);
		} catch(JsonProcessingException e) {
			throw new RuntimeException("Error serializando JSON", e);
		}
	}

	@Override
	public Map<Long, Integer[]> convertToEntityAttribute(String dbData) {
		try {
			// The TypeReference keeps the generic types, so JSON object keys, which are always
			// strings, come back as Long and the values as Integer arrays.
			return objectMapper.readValue(dbData, new TypeReference<Map<Long, Integer[]>>() {});
		} catch(IOException e) {
			throw new RuntimeException("Error deserializando JSON", e);
		}
	}
}
