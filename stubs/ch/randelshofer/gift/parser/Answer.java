/*
 * Sustituye a ch.randelshofer.gift.parser.Answer del analizador GIFT de W. Randelshofer, que no
 * sirve ningún repositorio. Código propio, escrito a partir de las reglas del formato GIFT.
 */
package ch.randelshofer.gift.parser;

/**
 * Respuesta de una pregunta GIFT que no es de opción múltiple: verdadero/falso ("T", "F"), respuesta
 * corta o emparejamiento ("=texto", "=a -> b"), numérica ("#3.14:0.01") o de ensayo ("").
 */
public class Answer {

	private final String texto;

	Answer(final String texto) {
		this.texto = texto;
	}

	/**
	 * @return la respuesta en forma GIFT, sin pesos ni comentarios
	 */
	@Override
	public String toString() {
		return texto;
	}
}
