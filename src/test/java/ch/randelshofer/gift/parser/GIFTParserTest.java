package ch.randelshofer.gift.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class GIFTParserTest {

	@Test
	void leeLaPreguntaDeOpcionMultipleComoLaEscribeImportExporter() throws IOException {
		// Como runExporterGIFT: etiquetas, pregunta, columna de imagen vacía y una respuesta por línea;
		// delante, un comentario y una categoría; el fichero acaba en caracteres '\0'.
		final List<Question> preguntas = new GIFTParser().parse("// exportado\n$CATEGORY: tema\n\n"
				+ "::P1:: :mapas rios:¿Río de Sevilla\\{1\\}? {\n\t\n\t=Guadalquivir\n\t~Ebro#no\n\t~%50%Tajo\n\t~Mi\\~ño}\n\n\0\0");

		assertEquals(1, preguntas.size());
		final List<Object> cuerpo = preguntas.get(0).getBody();
		assertEquals(2, cuerpo.size());
		assertEquals(":mapas rios:¿Río de Sevilla{1}?", cuerpo.get(0));
		final List<Answer> respuestas = ((AnswerList) cuerpo.get(1)).answers();
		assertTrue(respuestas.stream().allMatch(r -> r instanceof ChoiceAnswer));
		assertEquals(List.of("=Guadalquivir", "~Ebro", "=Tajo", "~Mi~ño"), respuestas.stream().map(Answer::toString).toList());
	}

	@Test
	void lasPreguntasQueImportExporterSaltaNoEmpiezanPorChoiceAnswer() throws IOException {
		final List<Question> preguntas = new GIFTParser().parse("Verdadero {T}\n\nCorta {=uno =dos}\n\n"
				+ "Ensayo {}\n\nNúmero {#3.1:0.1}\n\nPares {=a -> 1 =b -> 2}\n\n{~a =b} es la buena\n\nSolo texto");

		assertEquals(7, preguntas.size());
		for (final Question pregunta : preguntas.subList(0, 5)) {
			assertEquals(2, pregunta.getBody().size());
			assertFalse(((AnswerList) pregunta.getBody().get(1)).answers().getFirst() instanceof ChoiceAnswer);
		}
		assertEquals("T", ((AnswerList) preguntas.get(0).getBody().get(1)).answers().getFirst().toString());
		// El cuerpo empieza siempre por el texto, así que get(1) es una AnswerList si hay dos partes.
		assertEquals(3, preguntas.get(5).getBody().size());
		assertEquals("", preguntas.get(5).getBody().get(0));
		assertEquals(List.of("Solo texto"), preguntas.get(6).getBody());
	}

	@Test
	void unaLlaveSinCerrarEsUnError() {
		assertTrue(assertThrows(IOException.class, () -> new GIFTParser().parse("Uno {=a ~b}\n\nDos {=a ~b\n\nTres"))
				.getMessage().contains("línea 3"));
	}
}
