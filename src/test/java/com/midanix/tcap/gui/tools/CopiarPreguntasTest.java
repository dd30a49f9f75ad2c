/*
 * Drives the GenerarPrueba form through the ExamenPrueba helpers so that it copies the questions
 * of an earlier test and generates a new test from them. ExamenPrueba.otroDialogo is a hook called
 * for each dialog that opens, and it is replaced halfway through. The first handler picks the
 * first exam in CopiarPreguntas and accepts. The second records the ConsultarPrueba shown after
 * generating and closes it. SQL checks then confirm that the new test holds the earlier test's
 * three questions and that the earlier test still exists.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.ExamenPrueba.MENSAJES;
import static com.midanix.tcap.gui.ExamenPrueba.componente;
import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.escribir;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;
import com.midanix.tcap.gui.pruebas.GenerarPrueba;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CopiarPreguntasTest {

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
	}

	/**
	 * Se copian las preguntas de una prueba anterior aún nueva sin borrarla, y la prueba generada con
	 * ellas tiene las mismas preguntas del banco.
	 */
	@Test
	void generaUnaPruebaConLasPreguntasDeOtra() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(6);
		final Examen anterior = ExamenPrueba.nuevaPrueba(banco, "Anterior", 3, 1);
		final GenerarPrueba generar = ExamenPrueba.ficha(banco, "generarPrueba", GenerarPrueba.class);
		// Waits for the topics table to fill, with two rows for this bank, before any button is
		// pressed.
		esperar(() -> componente(generar, "tblTemas", AplTable.class).getRowCount() == 2, 20000);
		ExamenPrueba.otroDialogo = d -> {
			if (d instanceof CopiarPreguntas copiar) {
				// The clicks are queued on the EDT with invokeLater rather than run inside the
				// hook itself.
				SwingUtilities.invokeLater(() -> {
					componente(copiar, "tblExamenes", AplTable.class).setRowSelectionInterval(0, 0);
					ExamenPrueba.respuesta = 1;
					pulsar(copiar, "btnAceptar");
				});
			}
		};
		pulsar(generar, "btnCopiarPreguntas");
		// Three in the question count field is the sign that the copy has finished.
		esperar(() -> "3".equals(componente(generar, "texPreguntas", AplTextField.class).getText()), 20000);
		// The holder is written by the hook on the EDT and polled from the test thread; a non-null
		// value means generation finished.
		final AtomicReference<JDialog> consulta = new AtomicReference<>();
		ExamenPrueba.otroDialogo = d -> {
			consulta.set(d);
			// The cast expects the dialog opened after generating to be a ConsultarPrueba.
			SwingUtilities.invokeLater(((ConsultarPrueba) d)::salir);
		};
		escribir(generar, "texPrueba", "Copia");
		pulsar(generar, "btnGenerarPrueba");
		esperar(() -> consulta.get() != null, 30000);
		assertEquals("La prueba se ha generado correctamente.", ExamenPrueba.ultimoMensaje());
		// Counts the questions of the 'Copia' test that also belong to the earlier test; 3 means
		// every copied question came through.
		assertEquals(3L, ExamenPrueba.valor("SELECT COUNT(*) FROM pregunta_en_examen c JOIN examen e ON e.id = c.examen_id"
				+ " JOIN pregunta_en_examen a ON a.pregunta_id = c.pregunta_id AND a.examen_id = ? WHERE e.descripcion = 'Copia'",
				anterior.getId()));
		assertEquals(1L, ExamenPrueba.valor("SELECT COUNT(*) FROM examen WHERE id = ?", anterior.getId()));
		enEdt(generar::salir);
		// Clearing the messages keeps this test's message from being seen by the next test.
		MENSAJES.clear();
	}
}
