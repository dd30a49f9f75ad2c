/*
 * Question types stored as one-letter codes, with NINGUNO holding the empty code; validValues
 * leaves NINGUNO out, and DB_DEFAULT holds T, the code of defaultValue, in single quotes.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoPregunta{
	
	NINGUNO(""), TEST("T"), DESARROLLO("D");
	
	public static final String DB_DEFAULT = "'T'";
	
	private String tipo;
	
	public String toValue(){
		
		return this.tipo;
	}
	
	public String getText(){
		
		return this.tipo.length() == 0 ? Misc.getBundle("todos") : Misc.getBundle("TipoPregunta." + this.name());
	}

	/** Texto del idioma de la aplicación, el que muestran las listas desplegables y las tablas. */
	@Override
	public String toString(){

		return getText();
	}
	
	public static TipoPregunta fromValue(final String tipo){
		
		for(final TipoPregunta pregunta : values()){
			
			// The empty string maps to NINGUNO; null or unknown codes return null.
			if(pregunta.toValue() != null && pregunta.toValue().equals(tipo)){
			
				return pregunta;
			}
		}

		return null;
	}
	
	public static TipoPregunta[] validValues(){
		
		// A new array is built on each call.
		return new TipoPregunta[]{TEST, DESARROLLO};
	}
	
	public static TipoPregunta defaultValue(){
		
		return TEST;
	}
	
}
