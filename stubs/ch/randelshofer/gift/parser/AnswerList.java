/*
 * Sustituye a ch.randelshofer.gift.parser.AnswerList del analizador GIFT de W. Randelshofer, que no
 * sirve ningún repositorio. Código propio, escrito a partir de las reglas del formato GIFT.
 */
package ch.randelshofer.gift.parser;

import java.util.LinkedList;

/**
 * Las respuestas de un bloque {...}; nunca está vacía.
 */
public class AnswerList {

	private final LinkedList<Answer> respuestas = new LinkedList<>();

	AnswerList() {
	}

	public LinkedList<Answer> answers() {
		return respuestas;
	}
}
