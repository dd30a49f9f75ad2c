/*
 * Named fields, each with an index from 0 to 6; several constants share an index, such as QUESTION
 * and PREGUNTA both at 0. getIndices turns a list of names into flags by index, and
 * comprobarCampos returns the names no constant matches.
 */
package com.midanix.tcap.db.type;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor

public enum PreguntaField{
	
	PREGUNTA(0, "pregunta"),
	RESPUESTA(1, "respuesta"),
	DIFICULTAD(2, "dificultad"),
	ETIQUETAS(3, "etiquetas"),
	TIPO(4, "tipo"),
	IMAGEN(5, "imagen"),
	TEMA(6, "tema"),
	QUESTION(0, "question"),
	ASWER(1, "answer"),
	DIFFICULTY(2, "difficulty"),
	TAGS(3, "tags");
	
	/**
	 * Size of the flag array from getIndices; it must exceed the largest indice, 6 for TEMA.
	 */
	private final static int VALORES = 7;
	
	private final int indice;
	@Getter private final String nombre;
	
	public int getIndiceTabla(){
		
		// One more than the field index, so TEMA gives 7.
		return this.indice + 1;
	}
	
	public static boolean[] getIndices(final String ...names){
		
		boolean[] indices = new boolean[VALORES];
		
		for (String nombre: names){
		
			for (final PreguntaField campo : values()){ 
	
				// Names are trimmed and compared ignoring case, so " Answer" and "respuesta" both
				// set flag 1; unknown names are skipped and a null name throws.
				if (nombre.trim().equalsIgnoreCase(campo.getNombre())){
				
					indices[campo.indice] = true;
					
					break;
				}	
			}
		}
		
		return  indices;
	}
	
	public static List<String> comprobarCampos(String ...names){
		
		List<String> lista = new ArrayList<>();
		boolean existe = false;
		
		for (String nombre: names){
					
			existe = false;
			
			for (final PreguntaField campo : values()){ 
		
				if (nombre.trim().equalsIgnoreCase(campo.getNombre())){
					
					existe = true;
					
					break;
				}	
			}
			
			if (!existe){
			
				// The name is reported as given, untrimmed.
				lista.add(nombre);
			}
		}
		
		return  lista;
	}
		
}
