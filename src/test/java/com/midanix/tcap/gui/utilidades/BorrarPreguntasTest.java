/*
 * Exercises removing questions from a theme. A course with two themes gets two questions in the
 * first theme and one in the second. The delete-questions window is opened from the questions
 * screen, the first theme's questions are listed, all of them are marked, and the removal is
 * confirmed. Success is read from pregunta_tema: the first theme has no links left, while the
 * second keeps its single link.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.consultar;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.BancoPrueba;

import java.awt.Container;

import org.junit.jupiter.api.Test;

/**
 * Quitar de un tema las preguntas marcadas.
 */
class BorrarPreguntasTest {

	@Test
	void quitaDelTemaLasPreguntasMarcadas() throws Exception {
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Música", "Danza");
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Cuántas líneas tiene un pentagrama?</p>", "Cinco", "Cuatro");
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Qué clave se usa para el violín?</p>", "Sol", "Fa");
		BancoPrueba.nuevaPregunta(curso, 1, "<p>¿De dónde es el flamenco?</p>", "Andalucía", "Galicia");
		final Container raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();

		BancoPrueba.pulsarLuego(raiz, "btnBorrarPreguntas");
		final Container borrar = BancoPrueba.esperarVentana(BorrarPreguntas.class).getContentPane();
		final javax.swing.JComboBox<?> tema = componente(borrar, "cmbTema", javax.swing.JComboBox.class);
		// The combo fills in the background. Waiting for more than one item ensures the themes
		// have arrived before the first title is selected.
		esperar(() -> tema.getItemCount() > 1, 20000);
		BancoPrueba.enEdt(() -> tema.setSelectedItem(curso.titulos().get(0)));
		pulsar(borrar, "btnVerPreguntas");
		final AplTable tabla = componente(borrar, "tblPreguntas", AplTable.class);
		esperar(() -> tabla.getRowCount() == 2, 20000);
		// Both listed rows of the first theme are marked, so the first theme should end up with no
		// links.
		pulsar(borrar, "btnMarcar");
		// El contestador confirma el borrado
		BancoPrueba.pulsarLuego(borrar, "btnBorrarPreguntas");

		esperar(() -> consultar("SELECT pregunta_id FROM pregunta_tema WHERE tema_id = ?", curso.temas().get(0)).isEmpty(), 20000);
		// Only a short wait is needed here because the removal has already finished. It confirms
		// the other theme's question was left in place.
		esperar(() -> consultar("SELECT pregunta_id FROM pregunta_tema WHERE tema_id = ?", curso.temas().get(1)).size() == 1, 1000);
		pulsar(borrar, "btnSalir");
		pulsar(raiz, "btnSalir");
	}
}
