/*
 * Merit kinds stored as one-letter codes, with DB_DEFAULT holding M, the code of defaultValue, in
 * single quotes.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoMerito{
	
	CONCURSO("C"), MERITO("M"), BAREMO("B");

	public static final String DB_DEFAULT = "'M'";
	
	private String tipo;
	
	public String toValue(){
		
		return this.tipo;
	}
	
	public static TipoMerito fromValue(final String tipo){
		
		for(final TipoMerito merito : values()){
			
			if(merito.toValue().equals(tipo)){
			
				return merito;
			}
		}

		return null;
	}
	
	public static TipoMerito defaultValue(){
		
		return MERITO;
	}
	
	/**
	 * Returns the label found under TipoMerito plus the constant name, so fromValue still needs
	 * the stored code, not this text.
	 */
	@Override
	public String toString(){
		
		return Misc.getBundle("TipoMerito." + name());
	}
	
}
