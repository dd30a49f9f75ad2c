package com.midanix.base.tool;

import java.util.HashMap;
import java.util.Map;

/**
 * Creación abreviada de colecciones.
 */
public final class New {

	private New() {
	}

	/**
	 * @return un mapa nuevo y vacío
	 */
	public static <K, V> Map<K, V> map() {
		// Each call returns a new, empty and mutable HashMap, so callers may fill it freely.
		return new HashMap<>();
	}
}
