/*
 * Keeps a fixed number of question ids by position, each linked through a map to its answer ids;
 * setPregunta fills one slot and getRespuestas turns a position back into its answers.
 */
package com.mirira.gex.model.type;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import lombok.Getter;

public class Configuracion implements Serializable {

	@Serial
	private static final long serialVersionUID = -7330991447283985490L;
	@Getter
	private final int TOTAL;
	private final Long[] preguntas;
	@Getter
	private final Map<Long, Long[]> respuestas;

	public Configuracion(final int total) {
		TOTAL = total;
		preguntas = new Long[TOTAL];
		respuestas = new Hashtable<>();
	}

	/**
	 * A null id makes the Hashtable put throw, and reusing an id at two indexes leaves both
	 * returning the answers stored last.
	 */
	public void setPregunta(final int index, final Long id, final Long... respuestas) {
		preguntas[index] = id;
		this.respuestas.put(id, respuestas);
	}

	public Long[] getPreguntas() {
		if (preguntas == null) {
			return null;
		}
		return Arrays.copyOf(preguntas, preguntas.length);
	}

	public Long[] getRespuestas(final Integer index) {
		return respuestas.get(preguntas[index]);
	}

}
