package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.Curso;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Curso de las listas desplegables. Dos elementos son iguales si lo son su id y su código.
 */
@Value
@AllArgsConstructor
public class CursoItemDto implements Serializable, SelectableId {

	private static final long serialVersionUID = -1407455306127838921L;

	Long id;
	String codigo;

	/**
	 * Elemento sin id que solo da el ancho de la lista desplegable.
	 */
	public CursoItemDto(final String texto) {
		// The text goes in codigo, which toString shows.
		this(null, texto);
	}

	public CursoItemDto(final Curso curso) {
		// Id and code are copied, so the item equals the list item of the same course.
		this(curso.getId(), curso.getCodigo());
	}

	/**
	 * Se muestra el código del curso.
	 */
	@Override
	public String toString() {
		return codigo;
	}
}
