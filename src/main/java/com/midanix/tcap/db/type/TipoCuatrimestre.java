package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoCuatrimestre{

	/**
	 * El código se guarda en curso.cuatrimestre; la importación de la base de datos anterior copia
	 * el valor tal cual.
	 */
	ANUAL("A"), PRIMERO("1"), SEGUNDO("2");

	/**
	 * Literal SQL con comillas, igual al código de defaultValue.
	 */
	public static final String DB_DEFAULT = "'A'";

	private String tipo;

	public String toValue(){

		return this.tipo;
	}

	public String getText(){

		return Misc.getBundle("TipoCuatrimestre." + this.name());
	}

	/**
	 * Texto mostrado en la lista desplegable de cuatrimestres.
	 */
	@Override
	public String toString(){

		return getText();
	}

	public static TipoCuatrimestre fromValue(final String tipo){

		for(final TipoCuatrimestre cuatrimestre : values()){

			// The match is exact, so "a" or any unknown code returns null. A null code also
			// returns null.
			if(cuatrimestre.toValue().equals(tipo)){

				return cuatrimestre;
			}
		}

		return null;
	}

	public static TipoCuatrimestre defaultValue(){

		return ANUAL;
	}

}
