/*
 * Immutable summary of a Pregunta with one mutable flag, seleccion, which @NonFinal frees and
 * @Setter exposes; @Setter gives the final fields no setters.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@AllArgsConstructor
@Setter
public class PreguntaDatosDto implements Serializable {
	private static final long serialVersionUID = 8528765733511744781L;

	Long id;
	
	String cuestion;
	
	String observaciones;
	
	int dificultad;
	
	TipoPregunta tipo;
	
	@NonFinal
	boolean seleccion;


	
	public PreguntaDatosDto(Long id, String cuestion, String observaciones, int dificultad, TipoPregunta tipo) {
		super();
		this.id = id;
		this.cuestion = cuestion;
		this.observaciones = observaciones;
		this.dificultad = dificultad;
		this.tipo = tipo;
		// Rows built here start selected, whereas the Lombok all-args constructor takes seleccion
		// explicitly.
		this.seleccion = true;
	}
	
	
}
