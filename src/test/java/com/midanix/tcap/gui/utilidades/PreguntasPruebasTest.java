/*
 * Checks the list of tests in which a question has been used, and opening the question from that
 * list. A biology question is created, then an exam row and a pregunta_en_examen row linking the
 * two are inserted through JDBC. The list is opened from the questions screen and saved as PDF,
 * and its first row is opened in the question editor. The editor showing "Mitocondria" as the
 * first answer proves the right question was opened.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.enEdt;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.esperarVentana;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.BancoPrueba;
import com.midanix.tcap.gui.tools.ModificarPregunta;

import java.awt.Container;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * Las pruebas en las que se ha usado cada pregunta, y la pregunta abierta desde esa lista.
 */
class PreguntasPruebasTest {

	@Test
	void listaLasPruebasDeLaPreguntaYLaAbre() throws Exception {
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Biología");
		final long id = BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Orgánulo de la respiración celular?</p>", "Mitocondria", "Ribosoma");
		// With RETURNING id the insert yields the new exam's key as a result set, which is why it
		// runs through executeQuery.
		try (Connection con = BancoPrueba.conexion();
				PreparedStatement examen = con.prepareStatement("INSERT INTO examen (descripcion, fecha, curso_id) VALUES ('Parcial de biología', '2025-03-10', ?) RETURNING id");
				PreparedStatement pregunta = con.prepareStatement("INSERT INTO pregunta_en_examen (cuestion, examen_id, pregunta_id) VALUES ('x', ?, ?)")) {
			// The exam is attached to the test course's id.
			examen.setLong(1, curso.curso().getId());
			final java.sql.ResultSet rs = examen.executeQuery();
			// rs.next moves to the single returned row before its id is read.
			rs.next();
			// The link row takes the new exam id and the id returned when the question was
			// created.
			pregunta.setLong(1, rs.getLong(1));
			pregunta.setLong(2, id);
			pregunta.executeUpdate();
		}
		final Container raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();

		BancoPrueba.pulsarLuego(raiz, "btnPreguntasPruebas");
		final Container lista = esperarVentana(PreguntasPruebas.class).getContentPane();
		pulsar(lista, "btnVerPreguntas");
		final AplTable tabla = componente(lista, "tblPreguntas", AplTable.class);
		// The exam description appears in the table once the listing has loaded.
		esperar(() -> BancoPrueba.contiene(tabla, "Parcial de biología"), 20000);
		// El PDF muestra el texto de la pregunta, no su HTML
		final String texto = BancoPrueba.guardarPdf(BancoPrueba.ventana(PreguntasPruebas.class));
		assertTrue(texto.contains("¿Orgánulo de la respiración celular?") && !texto.contains("<p>"), texto);

		// Only one exam uses this question, so row 0 is the biology exam.
		enEdt(() -> tabla.setSelectedRow(0));
		BancoPrueba.pulsarLuego(lista, "btnPregunta");
		final Container modificar = esperarVentana(ModificarPregunta.class).getContentPane();
		// "Mitocondria" in the first answer field shows the editor has loaded the question created
		// above.
		esperar(() -> "Mitocondria".equals(componente(modificar, "texRespuesta1", JTextComponent.class).getText()), 20000);
		pulsar(modificar, "btnSalir");
		pulsar(lista, "btnSalir");
		pulsar(raiz, "btnSalir");
	}
}
