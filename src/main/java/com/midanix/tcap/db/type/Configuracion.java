/*
 * Serializable holder of an array of ids by position, sized once in the constructor, and a map
 * from each id to its own array of ids. setPregunta fills both together, and getRespuestas reads
 * back through the position array.
 */
package com.midanix.tcap.db.type;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter

public class Configuracion implements Serializable{

	private static final long serialVersionUID = -4404716980401092232L;
	private Long[] preguntasEnExamenes;
	private Map<Long, Long[]> respuestasEnExamenes;
	
	public Configuracion(final int TOTAL){
		
		preguntasEnExamenes = new Long[TOTAL];
		respuestasEnExamenes = new Hashtable<>();
	}
	
	/**
	 * A position outside 0..TOTAL-1 throws; Hashtable rejects a null id or null array, and reusing
	 * an id replaces its earlier array.
	 */
	public void setPregunta(final int posicion, final Long id, final Long[] respuestasEnExamenes){
		
		this.preguntasEnExamenes[posicion] = id;	
		this.respuestasEnExamenes.put(id, respuestasEnExamenes);
	}
	
	public Long[] getPreguntas(){
		
		return preguntasEnExamenes == null ? null : Arrays.copyOf(preguntasEnExamenes, preguntasEnExamenes.length);
	}
	
	public Long[] getRespuestas(final Integer index){
		
		// An unset position holds null, which Hashtable.get rejects with NullPointerException.
		return respuestasEnExamenes.get(this.preguntasEnExamenes[index]);
	}
	
}
