package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.Centro;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Centro de las listas desplegables. Dos elementos son iguales si lo son su id, su código y su
 * nombre, así que el creado desde la entidad selecciona el de la lista.
 */
@Value
@AllArgsConstructor
public class CentroItemDto implements Serializable, SelectableId {

	private static final long serialVersionUID = -6340412357780966613L;

	Long id;
	String codigo;
	String nombre;

	/**
	 * Elemento sin id que solo da el ancho de la lista desplegable.
	 */
	public CentroItemDto(final String texto) {
		// The text goes in codigo, which toString shows.
		this(null, texto, null);
	}

	/**
	 * Equality includes the name, so a renamed centre no longer equals the old list item.
	 */
	public CentroItemDto(final Centro centro) {
		this(centro.getId(), centro.getCodigo(), centro.getNombre());
	}

	/**
	 * Se muestra el código del centro.
	 */
	@Override
	public String toString() {
		return codigo;
	}
}
