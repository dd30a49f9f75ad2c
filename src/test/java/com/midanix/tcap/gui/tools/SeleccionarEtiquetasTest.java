/*
 * Exercises SeleccionarEtiquetas from the question form and from the question list. Before each
 * test a History course gets two questions. The second is tagged 'revolución' and 'imperio'
 * directly in the database, and the first has no tags. One test gives the first question
 * 'revolución' and checks pregunta_etiqueta after saving. The other deletes 'imperio' from every
 * question and checks both tag tables. Each test assigns raiz, and cerrar presses its Salir
 * afterwards.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.consultar;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.esperarVentana;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.tcap.gui.BancoPrueba;

import java.awt.Container;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Las etiquetas de las preguntas: elegirlas de las que hay y borrarlas de todas las preguntas.
 */
class SeleccionarEtiquetasTest {

	/**
	 * Course shared by the setup and the test that runs after it.
	 */
	private BancoPrueba.Curso curso;

	/**
	 * Window root set by each test and used by cerrar.
	 */
	private Container raiz;

	/**
	 * Id of the first question, the one with no tags that the first test edits.
	 */
	private long id;

	@BeforeEach
	void abrir() throws Exception {
		BancoPrueba.preparar();
		curso = BancoPrueba.nuevoCurso("Historia");
		id = BancoPrueba.nuevaPregunta(curso, 0, "<p>¿En qué año empezó la Revolución Francesa?</p>", "1789", "1815");
		final long otra = BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Quién fue Napoleón?</p>", "Un emperador", "Un pintor");
		try (Connection con = BancoPrueba.conexion(); Statement st = con.createStatement()) {
			// INSERT IGNORE lets the insert go through even if these tag names already exist.
			st.execute("INSERT IGNORE INTO etiqueta (nombre) VALUES ('revolución'), ('imperio')");
			// Both links belong to the second question, so the first starts without tags.
			st.execute("INSERT INTO pregunta_etiqueta (pregunta_id, etiqueta_nombre) VALUES (" + otra + ", 'revolución'), (" + otra + ", 'imperio')");
		}
	}

	@AfterEach
	void cerrar() {
		pulsar(raiz, "btnSalir");
	}

	@Test
	void poneALaPreguntaLasEtiquetasElegidas() throws Exception {
		raiz = BancoPrueba.abrirPrimera(curso, "1789");
		pulsar(raiz, "btnEditar");
		// The tag button is enabled only once the form is in edit mode.
		esperar(() -> componente(raiz, "btnBuscarEtiquetas", javax.swing.JButton.class).isEnabled(), 10000);
		pulsar(raiz, "btnBuscarEtiquetas");
		final SeleccionarEtiquetas dialogo = esperarVentana(SeleccionarEtiquetas.class);
		// The index is looked up by name because the list's order is not fixed here.
		final int indice = BancoPrueba.enEdt(() -> etiquetas(dialogo).indexOf("revolución"));
		BancoPrueba.clicLista(dialogo.getContentPane(), "lisEtiquetas", indice);
		pulsar(dialogo.getContentPane(), "btnAceptar");
		// The chosen tag must reach the form's field before Guardar is pressed.
		esperar(() -> componente(raiz, "texEtiquetas", JTextComponent.class).getText().equals("revolución"), 10000);
		pulsar(raiz, "btnGuardar");

		// Polls until the saved row appears, so only 'revolución' is linked to the first question.
		esperar(() -> consultar("SELECT etiqueta_nombre FROM pregunta_etiqueta WHERE pregunta_id = ?", id).equals(List.of("revolución")), 20000);
	}

	@Test
	void borraLaEtiquetaDeTodasLasPreguntas() throws Exception {
		raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();
		pulsar(raiz, "btnBorrarEtiquetas");
		final SeleccionarEtiquetas dialogo = esperarVentana(SeleccionarEtiquetas.class);
		final int indice = BancoPrueba.enEdt(() -> etiquetas(dialogo).indexOf("imperio"));
		BancoPrueba.clicLista(dialogo.getContentPane(), "lisEtiquetas", indice);
		// Se confirma el borrado con el contestador
		BancoPrueba.pulsarLuego(dialogo.getContentPane(), "btnAceptar");

		// The 'imperio' tag row itself must be gone.
		esperar(() -> consultar("SELECT nombre FROM etiqueta WHERE nombre = 'imperio'").isEmpty(), 20000);
		// Only the 'revolución' link of the second question remains; its 'imperio' link was
		// removed with the tag.
		assertEquals(List.of("revolución"), consultar("SELECT etiqueta_nombre FROM pregunta_etiqueta WHERE etiqueta_nombre IN ('revolución', 'imperio')"));
		pulsar(dialogo.getContentPane(), "btnSalir");
		esperar(() -> !dialogo.isShowing(), 10000);
	}

	/**
	 * Reads the list model as strings; callers run it through enEdt so it executes on the EDT.
	 */
	private static List<String> etiquetas(final SeleccionarEtiquetas dialogo) {
		final javax.swing.JList<?> lista = componente(dialogo.getContentPane(), "lisEtiquetas", javax.swing.JList.class);
		return java.util.stream.IntStream.range(0, lista.getModel().getSize()).mapToObj(i -> String.valueOf(lista.getModel().getElementAt(i))).toList();
	}
}
