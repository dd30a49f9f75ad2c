package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum EstadoExamen{

	/**
	 * Estados de los exámenes tipo test (N, O, C, S) y de desarrollo (D, R, E). Las consultas de
	 * los repositorios filtran por estos códigos, así que no deben cambiar.
	 */
	NUEVO("N"),
	CORREGIDO("O"),
	CERRADO("C"),
	CERRADO_SIN_CALCULAR("S"),
	DESARROLLO_NUEVO("D"),
	DESARROLLO_CORREGIDO("R"),
	DESARROLLO_CERRADO("E");

	/**
	 * Literal SQL con comillas, igual al código de defaultValue.
	 */
	public static final String DB_DEFAULT = "'N'";

	private String estado;

	public String toValue(){

		return this.estado;
	}

	public String getText(){

		// The bundle key is built from the constant name, so renaming a constant needs a matching
		// "EstadoExamen.<NAME>" key.
		return Misc.getBundle("EstadoExamen." + this.name());
	}

	/**
	 * Texto del estado, usado como ayuda de las tablas de exámenes.
	 */
	@Override
	public String toString(){

		return getText();
	}

	public static EstadoExamen fromValue(final String estado){

		for(final EstadoExamen aux : values()){

			// The comparison is exact and case-sensitive. A null, lowercase or unknown code
			// returns null rather than throwing.
			if(aux.toValue().equals(estado)){

				return aux;
			}
		}

		return null;
	}

	public static EstadoExamen defaultValue(){

		return NUEVO;
	}

}
