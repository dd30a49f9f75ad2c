/*
 * Recreates the state of a bank opened for the first time. It clears a new question's language,
 * clears the saved base language and turns the prompt on. It then opens the question list with
 * abrirPreguntasSinIdioma, picks Spanish in SeleccionarIdioma and accepts. It checks that the user
 * setting becomes ESPANOL and that the question's language column becomes "es".
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.BancoPrueba.consultar;
import static com.midanix.tcap.gui.BancoPrueba.enEdt;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.BancoPrueba;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Container;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/**
 * La primera vez que se abre el banco se elige el idioma base de las preguntas.
 */
class SeleccionarIdiomaTest {

	@Test
	void elIdiomaBaseElegidoPasaATodasLasPreguntas() throws Exception {
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Lengua");
		final long id = BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Qué es un sustantivo?</p>", "Un nombre", "Un verbo");
		try (var con = BancoPrueba.conexion(); var st = con.createStatement()) {
			// A NULL language is what makes this a question with no language set yet.
			st.execute("UPDATE pregunta SET idioma = NULL WHERE id = " + id);
		}
		// Together with the next line, this sets the state in which the language dialog is
		// expected to open.
		UserData.getInstance().setIdiomaBase(null);
		UserData.getInstance().setPreguntarIdioma(true);

		final Container raiz = BancoPrueba.abrirPreguntasSinIdioma(curso).getContentPane();
		final SeleccionarIdioma dialogo = BancoPrueba.esperarVentana(SeleccionarIdioma.class);
		// The combo box is found by its type rather than by its name.
		enEdt(() -> BancoPrueba.buscar(dialogo.getContentPane(), JComboBox.class).setSelectedItem(TipoIdiomaHoja.ESPANOL));
		pulsar(dialogo.getContentPane(), "btnAceptar");

		esperar(() -> UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.ESPANOL, 20000);
		// The chosen ESPANOL is stored in the question row as "es".
		assertEquals(List.of("es"), consultar("SELECT idioma FROM pregunta WHERE id = ?", id));
		pulsar(raiz, "btnSalir");
	}
}
