/*
 * Checks the question search. Two questions with two answers each are created in a new course, and
 * two tags are added to one of them through SQL. A search by a word of its text must list only
 * that question with an answer count of 2. A double click on it must open the question screen with
 * its first answer filled.
 */
package com.midanix.tcap.gui.busquedas;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.enEdt;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.BancoPrueba;

import java.awt.Point;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * Buscar una pregunta por su texto y abrirla con un doble clic.
 */
class BuscarPreguntasTest {

	@Test
	void encuentraLaPreguntaPorSuTextoYLaAbre() throws Exception {
		// Preparation runs inside the test itself, as this class has no BeforeAll method.
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Arte");
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Quién pintó Las Hilanderas?</p>", "Velázquez", "Goya");
		// The id of the second question is kept so that the tags can be linked to it below.
		final long maja = BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Quién pintó La maja desnuda?</p>", "Goya", "Murillo");
		try (var con = BancoPrueba.conexion(); var st = con.createStatement()) {
			// INSERT IGNORE skips a tag whose name already exists instead of failing on the
			// duplicate.
			st.execute("INSERT IGNORE INTO etiqueta (nombre) VALUES ('pintura'), ('prado')");
			// Two tags on a question with two answers: if each tag multiplied the answer rows, the
			// count would read 4 instead of 2.
			st.execute("INSERT INTO pregunta_etiqueta (pregunta_id, etiqueta_nombre) VALUES (" + maja + ", 'pintura'), (" + maja + ", 'prado')");
		}
		final Container raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();

		BancoPrueba.pulsarLuego(raiz, "btnBuscar");
		final Container buscar = BancoPrueba.esperarVentana(BuscarPreguntas.class).getContentPane();
		// "maja" appears only in the second question's text.
		enEdt(() -> componente(buscar, "texPalabrasClave", JTextComponent.class).setText("maja"));
		pulsar(buscar, "btnMostrar");
		final AplTable resultado = componente(buscar, "tblResultado", AplTable.class);
		esperar(() -> resultado.getRowCount() == 1, 20000);
		// Las etiquetas no multiplican el número de respuestas
		assertEquals("2", enEdt(() -> String.valueOf(resultado.getModel().getValueAt(0, 8))));

		// The double click is delivered by calling each of the table's mouse listeners with a
		// MOUSE_CLICKED event with click count 2, at a point just inside the first cell.
		enEdt(() -> {
			final Point celda = resultado.getCellRect(0, 0, true).getLocation();
			final MouseEvent dobleClic = new MouseEvent(resultado, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, celda.x + 2,
					celda.y + 2, 2, false, MouseEvent.BUTTON1);
			for (final MouseListener escuchador : resultado.getMouseListeners()) {
				escuchador.mouseClicked(dobleClic);
			}
		});
		// "Goya" is the first answer given to the tagged question, so seeing it shows the found
		// question was opened.
		esperar(() -> "Goya".equals(componente(raiz, "texRespuesta1", JTextComponent.class).getText()), 20000);
		pulsar(raiz, "btnSalir");
	}
}
