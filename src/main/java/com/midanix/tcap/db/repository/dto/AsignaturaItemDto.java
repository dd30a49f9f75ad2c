package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.Asignatura;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Asignatura de las listas desplegables. Dos elementos son iguales si lo son su id, su código y su
 * nombre.
 */
@Value
@AllArgsConstructor
public class AsignaturaItemDto implements Serializable, SelectableId {

	private static final long serialVersionUID = 2894536177023116207L;

	Long id;
	String codigo;
	String nombre;

	/**
	 * Elemento sin id que solo da el ancho de la lista desplegable.
	 */
	public AsignaturaItemDto(final String texto) {
		// Code holds the text and name stays null, so toString shows the text alone.
		this(null, texto, null);
	}

	/**
	 * Equality includes the name, so an item built from an entity whose name changed no longer
	 * equals the old list item.
	 */
	public AsignaturaItemDto(final Asignatura asignatura) {
		this(asignatura.getId(), asignatura.getCodigo(), asignatura.getNombre());
	}

	/**
	 * Se muestran el código y el nombre; el elemento de ancho, solo su texto.
	 */
	@Override
	public String toString() {
		// Code "A1" and name "X" show as "A1 - X".
		return nombre == null ? codigo : codigo + " - " + nombre;
	}
}
