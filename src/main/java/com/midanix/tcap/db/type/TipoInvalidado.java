/*
 * Ways to treat an invalidated item, each stored as a one-letter code; DB_DEFAULT holds S, the
 * code of defaultValue, in single quotes.
 */
package com.midanix.tcap.db.type;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoInvalidado{

	ELIMINA("E"),
	SI_CONTESTA_SUMA("S"),
	SUMA_A_TODOS("U");
	
	public static final String DB_DEFAULT = "'S'";
	
	private String tipo;
	
	public String toValue(){
		
		return this.tipo;
	}
	
	public static TipoInvalidado fromValue(final String tipo){
		
		// Null returns null before the loop; otherwise matching is exact and case-sensitive.
		if(tipo != null){
			
			for(final TipoInvalidado invalidado : values()){
				
				if(invalidado.toValue().equals(tipo)){
					
					return invalidado;
				}
			}

			return null;
		} else{
		
			return null;
		}
	}

	public static TipoInvalidado defaultValue(){
		
		return SI_CONTESTA_SUMA;
	}
	
}
