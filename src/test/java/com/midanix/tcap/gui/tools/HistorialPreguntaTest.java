/*
 * Creates a chemistry question, opens it and changes one answer to "Or". It then opens
 * HistorialPregunta and checks that the answers table of the history holds the new text and a
 * "Modificación" entry.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.esperarVentana;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.BancoPrueba;

import java.awt.Container;

import org.junit.jupiter.api.Test;

/**
 * El historial de cambios de una pregunta.
 */
class HistorialPreguntaTest {

	@Test
	void muestraElCambioDeUnaRespuesta() throws Exception {
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Química");
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Cuál es el símbolo del oro?</p>", "Au", "Ag", "Fe");
		final Container raiz = BancoPrueba.abrirPrimera(curso, "Au");
		// Changes answer number 2 to "Or", the text the history must then show.
		BancoPrueba.cambiarRespuesta(raiz, 2, "Or");

		// The click is queued rather than waited on, and the window it opens is then waited for
		// with esperarVentana.
		BancoPrueba.pulsarLuego(raiz, "btnHistorial");
		final HistorialPregunta historial = esperarVentana(HistorialPregunta.class);
		final AplTable pregunta = componente(historial.getContentPane(), "tblPregunta", AplTable.class);
		final AplTable respuestas = componente(historial.getContentPane(), "tblRespuestas", AplTable.class);
		// Both history tables load after the window opens, so the test waits until each has at
		// least one row.
		esperar(() -> pregunta.getRowCount() > 0 && respuestas.getRowCount() > 0, 20000);
		// contiene reads the table inside enEdt, on the EDT.
		assertTrue(BancoPrueba.enEdt(() -> BancoPrueba.contiene(respuestas, "Or") && BancoPrueba.contiene(respuestas, "Modificación")));
		pulsar(historial.getContentPane(), "btnSalir");
		// Closes the history first and then the question form under it.
		pulsar(raiz, "btnSalir");
	}
}
