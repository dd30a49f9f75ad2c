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

	/**
	 * The codes must stay distinct, because fromValue returns the first match.
	 */
	HOMBRE("H"),
	MUJER("M"),
	INDEFINIDO("I");

	private final String tipo;

	/**
	 * @return código con el que se guarda en la base de datos
	 */
	public String toValue() {
		return tipo;
	}

	/**
	 * @param valor código guardado en la base de datos
	 * @return sexo del código; INDEFINIDO si no es ninguno de los conocidos
	 */
	public static TipoSexo fromValue(final String valor) {
		for (final TipoSexo sexo : values()) {
			// The comparison ignores case, so "h" also gives HOMBRE. A null value matches nothing
			// and gives INDEFINIDO.
			if (sexo.tipo.equalsIgnoreCase(valor)) {
				return sexo;
			}
		}
		return INDEFINIDO;
	}
}
