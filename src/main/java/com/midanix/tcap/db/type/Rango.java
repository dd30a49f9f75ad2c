/*
 * Mutable settings for one range: minimum, maximum and count, two shuffle flags, a question type,
 * and a remaining count the constructor leaves at 0 for callers to set.
 */
package com.midanix.tcap.db.type;

import lombok.Getter;
import lombok.Setter;

public class Rango{
	
	@Getter @Setter private boolean barajarPreguntas, barajarRespuestas;
	@Setter private int minimo, maximo, cantidad;
	@Getter @Setter private int restantes;
	@Getter @Setter private TipoPregunta tipo;
		
	public Rango(final int min, final int max, final int cantidad, final boolean barrajarPreguntas, final boolean barrajarRespuestas, final TipoPregunta tipo){
		
		this.minimo = min;
		this.maximo = max;
		this.cantidad = cantidad;
		this.barajarPreguntas = barrajarPreguntas;
		this.barajarRespuestas = barrajarRespuestas;
		this.tipo = tipo;
	}
	
	/**
	 * The three numeric getters box int fields into Integer, so they never return null.
	 */
	public Integer getMinimo(){

		return this.minimo;
	}

	public Integer getMaximo(){
		
		return this.maximo;
	}

	public Integer getCantidad(){
		
		return this.cantidad;
	}
		
}
