/*
 * Sustituye a ch.randelshofer.gift.parser.ChoiceAnswer del analizador GIFT de W. Randelshofer, que
 * no sirve ningún repositorio. Código propio, escrito a partir de las reglas del formato GIFT.
 */
package ch.randelshofer.gift.parser;

/**
 * Respuesta de una pregunta de opción múltiple (un bloque con alguna respuesta "~"). Su toString es
 * "=texto" si es correcta (marca "=" o peso positivo) y "~texto" si no.
 */
public class ChoiceAnswer extends Answer {

	ChoiceAnswer(final boolean correcta, final String texto) {
		super((correcta ? "=" : "~") + texto);
	}
}
