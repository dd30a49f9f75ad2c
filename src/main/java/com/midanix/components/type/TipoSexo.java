package com.midanix.components.type;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Sexo de una persona. El tipo es el texto con el que aparece en los ficheros de importación y
 * exportación.
 */
@Getter
@AllArgsConstructor
public enum TipoSexo {

	HOMBRE("H"),
	MUJER("M"),
	INDEFINIDO("I");

	private final String tipo;
}
