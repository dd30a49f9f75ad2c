/*
 * Edits a question, opens TextoExtendido with the button for answer 2, puts HTML into its editor,
 * accepts and saves. It then checks that the stored answer text keeps the bold markup.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.consultar;
import static com.midanix.tcap.gui.BancoPrueba.enEdt;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;

import com.midanix.tcap.gui.BancoPrueba;

import java.awt.Container;

import javax.swing.text.JTextComponent;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.junit.jupiter.api.Test;

/**
 * El texto largo de una respuesta se escribe en su propio editor.
 */
class TextoExtendidoTest {

	@Test
	void elTextoExtendidoPasaALaRespuesta() throws Exception {
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Tecnología");
		final long id = BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Qué es un bit?</p>", "Un dígito binario", "Un byte");
		final Container raiz = BancoPrueba.abrirPrimera(curso, "Un dígito binario");
		pulsar(raiz, "btnEditar");
		// The answer field becomes editable only once the form is in edit mode.
		esperar(() -> componente(raiz, "texRespuesta2", JTextComponent.class).isEditable(), 10000);

		// The click is queued because the editor window it opens is then waited for.
		BancoPrueba.pulsarLuego(raiz, "btnExtendida2");
		final Container texto = BancoPrueba.esperarVentana(TextoExtendido.class).getContentPane();
		// setText runs on the EDT through enEdt.
		enEdt(() -> componente(texto, "htmlTexto", HTMLEditorPane.class).setText("<p>Ocho <b>bits</b> juntos</p>"));
		pulsar(texto, "btnAceptar");
		pulsar(raiz, "btnGuardar");

		// Reads the answer with orden = 1, the order value this test expects for the answer behind
		// button 2, and waits for the saved HTML.
		esperar(() -> consultar("SELECT texto FROM respuesta WHERE pregunta_id = ? AND orden = 1", id).get(0).contains("<b>bits</b>"), 20000);
		pulsar(raiz, "btnSalir");
	}
}
