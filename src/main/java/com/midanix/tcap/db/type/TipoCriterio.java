/*
 * Criteria kinds, each with a one-letter stored code and a bundle key for its label. fromValue
 * maps a code back to a constant, and DB_DEFAULT holds E, the code of defaultValue, in single
 * quotes.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoCriterio{

	ESTANDAR("E", "CriteriosCorreccion.radEstandar.text"), PARAMETROS("P", "CriteriosCorreccion.radParametros.text"), FORMULA("F", "CriteriosCorreccion.radFormula.text"), ESPECIFICO("S", "CriteriosCorreccion.radEspecifico.text"), AVANZADO("A", "CriteriosCorreccion.radAvanzado.text");

	public static final String DB_DEFAULT = "'E'";
	
	private String tipo;
	private String bundle;
	
	public String toValue(){
		
		return this.tipo;
	}

	public String getText(){
		
		return Misc.getBundle(bundle);
	}

	public static TipoCriterio fromValue(final String tipo){

		for(final TipoCriterio criterio : values()){
			
			// Exact, case-sensitive comparison; an unknown or null code returns null.
			if(criterio.toValue().equals(tipo)){
				
				return criterio;
			}
		}

		return null;
	}
	
	public static TipoCriterio defaultValue(){
		
		return ESTANDAR;
	}
	
}
