/*
 * Sustituye a ch.randelshofer.gift.parser.GIFTParser, el analizador del formato GIFT de Moodle de
 * W. Randelshofer, que no sirve ningún repositorio. Código propio, escrito a partir de las reglas
 * del formato GIFT.
 */
package ch.randelshofer.gift.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analizador de ficheros GIFT.
 * <ul>
 * <li>Las preguntas se separan por una o más líneas en blanco (fuera de las llaves). Las líneas que
 * empiezan por "//" son comentarios y las preguntas "$CATEGORY:" se saltan.</li>
 * <li>Una pregunta puede empezar por un título "::título::" y un formato "[html]", "[moodle]",
 * "[plain]" o "[markdown]", que se quitan.</li>
 * <li>Las respuestas van entre llaves. Vacías: ensayo. "#...": numérica. "T", "TRUE", "F", "FALSE":
 * verdadero/falso. Si no, cada "=" o "~" sin escapar empieza una respuesta, con un peso opcional
 * "%50%" y un comentario opcional "#..." que se descartan. Con alguna "~" es de opción múltiple y
 * sus respuestas son {@link ChoiceAnswer}; si todas son "=" es de respuesta corta o, con "->", de
 * emparejamiento.</li>
 * <li>"\~ \= \# \{ \} \: \\ \%" dan el carácter y "\n" un salto de línea; un salto de línea del
 * fichero cuenta como un espacio.</li>
 * </ul>
 */
public class GIFTParser {

	private static final String ESCAPABLES = "~=#{}:\\%";

	private static final Pattern FORMATO = Pattern.compile("\\[(html|moodle|plain|markdown)\\]");

	private static final Pattern VERDADERO_FALSO = Pattern.compile("T|TRUE|F|FALSE", Pattern.CASE_INSENSITIVE);

	private static final Pattern PESO = Pattern.compile("\\s*%(-?\\d+(?:[.,]\\d+)?)%");

	/**
	 * @param texto el contenido del fichero GIFT
	 * @return las preguntas en el orden del fichero
	 * @throws IOException si las llaves o un título no están bien cerrados
	 */
	public List<Question> parse(final String texto) throws IOException {
		final List<Question> preguntas = new ArrayList<>();
		final String[] lineas = texto.replace("\uFEFF", "").replace("\0", "").replace("\r\n", "\n").replace('\r', '\n')
				.split("\n", -1);
		final StringBuilder actual = new StringBuilder();
		int inicio = 0;
		int profundidad = 0;
		for (int n = 0; n < lineas.length; n++) {
			final String linea = lineas[n];
			if (linea.trim().startsWith("//")) {
				continue;
			}
			if (linea.trim().isEmpty() && profundidad == 0) {
				anadir(preguntas, actual, inicio);
				continue;
			}
			if (actual.length() == 0) {
				inicio = n + 1;
			}
			actual.append(linea).append('\n');
			profundidad = contarLlaves(linea, profundidad, n + 1);
		}
		if (profundidad > 0) {
			throw new IOException("Falta '}' en la pregunta de la línea " + inicio);
		}
		anadir(preguntas, actual, inicio);
		return preguntas;
	}

	// Metodos Privados

	private static void anadir(final List<Question> preguntas, final StringBuilder actual, final int linea)
			throws IOException {
		final Question pregunta = pregunta(actual.toString().trim(), linea);
		if (pregunta != null) {
			preguntas.add(pregunta);
		}
		actual.setLength(0);
	}

	private static int contarLlaves(final String linea, int profundidad, final int numero) throws IOException {
		for (int i = 0; i < linea.length(); i++) {
			final char c = linea.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '{') {
				profundidad++;
			} else if (c == '}') {
				if (--profundidad < 0) {
					throw new IOException("'}' sin '{' en la línea " + numero);
				}
			}
		}
		return profundidad;
	}

	private static Question pregunta(String resto, final int linea) throws IOException {
		if (resto.startsWith("$CATEGORY:")) {
			final int fin = resto.indexOf('\n');
			resto = fin < 0 ? "" : resto.substring(fin + 1).trim();
		}
		if (resto.isEmpty()) {
			return null;
		}
		if (resto.startsWith("::")) {
			final int fin = buscar(resto, "::", 2);
			if (fin < 0) {
				throw new IOException("Falta '::' al final del título de la pregunta de la línea " + linea);
			}
			resto = resto.substring(fin + 2).trim();
		}
		final Matcher formato = FORMATO.matcher(resto);
		if (formato.lookingAt()) {
			resto = resto.substring(formato.end());
		}
		final LinkedList<Object> cuerpo = new LinkedList<>();
		int i = 0;
		while (true) {
			final int abre = buscar(resto, "{", i);
			final String texto = texto(resto.substring(i, abre < 0 ? resto.length() : abre));
			if (cuerpo.isEmpty() || !texto.isEmpty()) {
				cuerpo.add(texto);
			}
			if (abre < 0) {
				break;
			}
			final int cierra = buscar(resto, "}", abre + 1);
			final String bloque = resto.substring(abre + 1, cierra);
			if (buscar(bloque, "{", 0) >= 0) {
				throw new IOException("'{' sin escapar dentro de las respuestas de la pregunta de la línea " + linea);
			}
			cuerpo.add(respuestas(bloque.trim()));
			i = cierra + 1;
		}
		return new Question(cuerpo);
	}

	private static AnswerList respuestas(final String bloque) {
		final AnswerList lista = new AnswerList();
		final int comentario = buscar(bloque, "#", 0);
		if (bloque.isEmpty() || comentario == 0) {
			// Ensayo o numérica
			lista.answers().add(new Answer(texto(bloque)));
			return lista;
		}
		final String valor = texto(comentario < 0 ? bloque : bloque.substring(0, comentario));
		if (VERDADERO_FALSO.matcher(valor).matches()) {
			lista.answers().add(new Answer(valor));
			return lista;
		}
		// Posiciones de las marcas "=" y "~" sin escapar; el texto anterior a la primera no es una
		// respuesta y se descarta.
		final List<Integer> posiciones = new ArrayList<>();
		for (int i = 0; i < bloque.length(); i++) {
			if (bloque.charAt(i) == '\\') {
				i++;
			} else if (bloque.charAt(i) == '=' || bloque.charAt(i) == '~') {
				posiciones.add(i);
			}
		}
		final List<Character> marcas = new ArrayList<>();
		final List<String> textos = new ArrayList<>();
		final List<Boolean> pesoPositivo = new ArrayList<>();
		for (int n = 0; n < posiciones.size(); n++) {
			final int desde = posiciones.get(n);
			String respuesta = bloque.substring(desde + 1, n + 1 < posiciones.size() ? posiciones.get(n + 1) : bloque.length());
			final Matcher peso = PESO.matcher(respuesta);
			boolean positivo = false;
			if (peso.lookingAt()) {
				positivo = Double.parseDouble(peso.group(1).replace(',', '.')) > 0;
				respuesta = respuesta.substring(peso.end());
			}
			final int almohadilla = buscar(respuesta, "#", 0);
			marcas.add(bloque.charAt(desde));
			textos.add(texto(almohadilla < 0 ? respuesta : respuesta.substring(0, almohadilla)));
			pesoPositivo.add(positivo);
		}
		final boolean eleccion = marcas.contains('~');
		for (int i = 0; i < marcas.size(); i++) {
			if (eleccion) {
				lista.answers().add(new ChoiceAnswer(marcas.get(i) == '=' || pesoPositivo.get(i), textos.get(i)));
			} else {
				lista.answers().add(new Answer("=" + textos.get(i)));
			}
		}
		if (lista.answers().isEmpty()) {
			lista.answers().add(new Answer(texto(bloque)));
		}
		return lista;
	}

	/**
	 * Posición de la primera aparición sin escapar de la cadena a partir de desde, o -1.
	 */
	private static int buscar(final String texto, final String cadena, final int desde) {
		for (int i = desde; i < texto.length(); i++) {
			if (texto.charAt(i) == '\\') {
				i++;
			} else if (texto.startsWith(cadena, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Quita los escapes, cambia cada salto de línea del fichero (y los blancos que lo rodean) por un
	 * espacio y recorta los extremos.
	 */
	private static String texto(final String crudo) {
		final StringBuilder texto = new StringBuilder();
		for (int i = 0; i < crudo.length(); i++) {
			final char c = crudo.charAt(i);
			if (c == '\\' && i + 1 < crudo.length()) {
				final char siguiente = crudo.charAt(++i);
				if (siguiente == 'n') {
					texto.append('\n');
				} else {
					if (ESCAPABLES.indexOf(siguiente) < 0) {
						texto.append(c);
					}
					texto.append(siguiente);
				}
			} else if (c == '\n') {
				while (texto.length() > 0 && (texto.charAt(texto.length() - 1) == ' ' || texto.charAt(texto.length() - 1) == '\t')) {
					texto.setLength(texto.length() - 1);
				}
				texto.append(' ');
				while (i + 1 < crudo.length() && (crudo.charAt(i + 1) == ' ' || crudo.charAt(i + 1) == '\t')) {
					i++;
				}
			} else {
				texto.append(c);
			}
		}
		return texto.toString().trim();
	}
}
