/*
 * Parameter kinds, each with a stored string code and a bundle key for its label; DB_DEFAULT holds
 * 1, the code of defaultValue, in single quotes.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoParametro{
	
	PENALIZACION("1", "CriteriosCorreccion.radPenalizacion.text"), PESOS("2", "CriteriosCorreccion.radPesos.text");

	public static final String DB_DEFAULT = "'1'";
	
	private String tipo;
	private String bundle;

	public String toValue(){
		
		return this.tipo;
	}

	public String getText(){
		
		return Misc.getBundle(bundle);
	}

	public static TipoParametro fromValue(final String tipo){
		
		// A null code returns null; otherwise the code must equal "1" or "2" exactly.
		if(tipo != null){
			
			for(final TipoParametro parametro : values()){
				
				if(parametro.toValue().equals(tipo)){
				
					return parametro;
				}
			}

			return null;
		} else{
		
			return null;
		}
	}
	
	public static TipoParametro defaultValue(){
		
		return PENALIZACION;
	}
	
}
