package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok builds the (indice, nombre) constructor that the constants below call.
 */
@AllArgsConstructor

public enum AlumnoField{

	/**
	 * Campos de un alumno en la importación y la exportación. El índice es la posición de la
	 * columna en la exportación y el nombre, la propiedad del alumno que la columna rellena.
	 */
	DNI(0, "dni"),
	IDENTIFICADOR(1, "identificador"),
	NIU(2, "niu"),
	NOMBRE(3, "nombre"),
	APELLIDOS(4, "apellidos"),
	APELLIDO_1(5, "apellido1"),
	APELLIDO_2(6, "apellido2"),
	NOMBRE_COMPLETO(7, "nombreCompleto"),
	CORREO(8, "correo"),
	SEXO(9, "sexo"),
	MOVIL(10, "movil"),
	OBSERVACIONES(11, "observaciones");

	@Getter private final int indice;
	@Getter private final String nombre;

	/**
	 * Las columnas de la tabla empiezan en uno respecto al índice, así que DNI es la 1.
	 */
	public int getIndiceTabla(){

		// For example, CORREO has indice 8 and goes in table column 9.
		return this.indice + 1;
	}

	/**
	 * Texto del campo en el idioma del usuario, usado en cabeceras y etiquetas.
	 */
	public String getTexto(){

		// The bundle key is built from the constant name, so renaming a constant also needs a new
		// "AlumnoField.<NAME>" key.
		return Misc.getBundle("AlumnoField." + this.name());
	}

	/**
	 * Devuelve las cabeceras que no son de ningún campo (ver buscar), en el orden recibido y sin
	 * recortar.
	 */
	public static List<String> comprobarCampos(String ...names){

		List<String> lista = new ArrayList<>();

		for (String nombre: names){

			// An empty result means every header belongs to some field.
			if (buscar(nombre) == null){

				lista.add(nombre);
			}
		}

		return  lista;
	}

	/**
	 * Campo de una cabecera: la que es su nombre o su texto (el de la exportación), sin distinguir
	 * mayúsculas ni contar los espacios de los lados; null si no es de ninguno.
	 */
	public static AlumnoField buscar(String cabecera){

		for (final AlumnoField campo : values()){

			// The header is trimmed before comparing, so a null header throws NullPointerException
			// here, and so does a null entry passed to comprobarCampos or getPropiedades. When two
			// fields share a text, the first in declaration order wins.
			if (cabecera.trim().equalsIgnoreCase(campo.getNombre()) || cabecera.trim().equalsIgnoreCase(campo.getTexto())){

				return campo;
			}
		}

		return null;
	}

	/**
	 * Propiedades de AlumnoImporter que rellenan las columnas del CSV con esas cabeceras: la del
	 * nombre del campo, salvo el sexo, que pasa por setSexo_Aux (H o M); "x", ninguna, si la
	 * cabecera no es de ningún campo.
	 */
	public static String[] getPropiedades(String ...cabeceras){

		String[] propiedades = new String[cabeceras.length];

		for (int i = 0; i < cabeceras.length; i++){

			AlumnoField campo = buscar(cabeceras[i]);

			// For example, headers {" dni ", "SEXO", "otra"} give {"dni", "sexo_Aux", "x"}. The
			// result always has one entry per header, in the same order.
			propiedades[i] = campo == null ? "x" : campo == SEXO ? "sexo_Aux" : campo.getNombre();
		}

		return propiedades;
	}

}
