/*
 * Sustituye a ch.randelshofer.gift.parser.Question del analizador GIFT de W. Randelshofer, que no
 * sirve ningún repositorio. Código propio, escrito a partir de las reglas del formato GIFT.
 */
package ch.randelshofer.gift.parser;

import java.util.LinkedList;

/**
 * Pregunta GIFT sin título ni formato.
 */
public class Question {

	private final LinkedList<Object> cuerpo;

	Question(final LinkedList<Object> cuerpo) {
		this.cuerpo = cuerpo;
	}

	/**
	 * El cuerpo empieza siempre por el texto (String, quizá vacío) anterior al primer bloque de
	 * respuestas; le siguen, alternando, cada {@link AnswerList} y el texto que va tras ella (si
	 * no está vacío). "Capital: {=París ~Roma}" da ["Capital:", AnswerList].
	 */
	public LinkedList<Object> getBody() {
		return cuerpo;
	}
}
