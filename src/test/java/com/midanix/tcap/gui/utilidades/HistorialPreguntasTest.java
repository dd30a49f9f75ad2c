/*
 * Covers the question history screen for two operations. One test changes an answer of a physics
 * question and expects a MODIFICACION entry; it also saves the listing as PDF and checks the
 * question text appears without HTML tags. The other test deletes a chemistry question and expects
 * a BORRADO entry. Both tests open the history through verHistorial, which filters by operation
 * and waits until the question text is listed.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.enEdt;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.gui.BancoPrueba;

import java.awt.Container;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/**
 * El historial de las preguntas modificadas.
 */
class HistorialPreguntasTest {

	@Test
	void listaLasPreguntasModificadas() throws Exception {
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Física");
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Unidad de la fuerza?</p>", "Newton", "Julio");
		final Container raiz = BancoPrueba.abrirPrimera(curso, "Newton");
		// Replacing answer 2 with "Vatio" and leaving the screen records a modification before the
		// history is opened.
		BancoPrueba.cambiarRespuesta(raiz, 2, "Vatio");
		pulsar(raiz, "btnSalir");

		final Container historial = verHistorial(raiz, TipoOperacion.MODIFICACION, "¿Unidad de la fuerza?");
		// El PDF muestra el texto de la pregunta, no su HTML
		final String texto = BancoPrueba.guardarPdf(BancoPrueba.ventana(HistorialPreguntas.class));
		assertTrue(texto.contains("¿Unidad de la fuerza?") && !texto.contains("<p>"), texto);
		pulsar(historial, "btnSalir");
		pulsar(raiz, "btnSalir");
	}

	@Test
	void listaLasPreguntasBorradas() throws Exception {
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Química");
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Símbolo del oro?</p>", "Au", "Ag");
		final Container raiz = BancoPrueba.abrirPrimera(curso, "Au");
		// El contestador confirma el borrado
		BancoPrueba.pulsarLuego(raiz, "btnBorrar");
		// The deletion counts as done only once no pregunta row matches '%oro%'. Only then is the
		// history opened, looking for the BORRADO entry.
		esperar(() -> BancoPrueba.consultar("SELECT id FROM pregunta WHERE cuestion LIKE '%oro%'").isEmpty(), 20000);

		final Container historial = verHistorial(raiz, TipoOperacion.BORRADO, "¿Símbolo del oro?");
		pulsar(historial, "btnSalir");
		pulsar(raiz, "btnSalir");
	}

	/** Abre el historial desde las preguntas y espera a que liste la pregunta con esa operación. */
	private static Container verHistorial(final Container raiz, final TipoOperacion operacion, final String cuestion)
			throws Exception {
		// The history window is awaited by its class afterwards, because this click does not
		// return it.
		BancoPrueba.pulsarLuego(raiz, "btnHistorialPreguntas");
		final Container historial = BancoPrueba.esperarVentana(HistorialPreguntas.class).getContentPane();
		// The operation is set on the event thread before btnVerPreguntas is pressed, so the
		// listing is requested for this operation.
		enEdt(() -> componente(historial, "cmbOperacion", JComboBox.class).setSelectedItem(operacion));
		pulsar(historial, "btnVerPreguntas");

		final AplTable tabla = componente(historial, "tblPreguntas", AplTable.class);
		// Matching on the question text rather than on a row count keeps the check independent of
		// any other entries in the history.
		esperar(() -> BancoPrueba.contiene(tabla, cuestion), 20000);
		return historial;
	}
}
