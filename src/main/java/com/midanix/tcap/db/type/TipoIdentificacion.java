/*
 * Identification kinds with their stored codes; NINGUNA uses the empty string, and DB_DEFAULT is
 * that empty code in single quotes.
 */
package com.midanix.tcap.db.type;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoIdentificacion{

	NINGUNA(""), DI("D"), CODIGO_BARRAS("B");

	public static final String DB_DEFAULT = "''";
	
	private String tipo;
	
	public String toValue(){
		
		return this.tipo;
	}
	
	public static TipoIdentificacion fromValue(final String tipo){
		
		for(final TipoIdentificacion aux : values()){
			
			// The empty string maps to NINGUNA; null or unknown codes return null.
			if(aux.toValue().equals(tipo)){
			
				return aux;
			}
		}

		return null;
	}
	
}
