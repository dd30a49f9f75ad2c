/*
 * Runs translation flows against a local HTTP stub that each test starts. The stub's port is put
 * into GoogleTranslate.URL_PROPERTY so the program sends its requests there. Every test starts
 * with a course of two river questions and the first one open, and cerrar closes raiz, clears the
 * property and stops the stub. Judging by the expected values, a reply is the language code in
 * brackets followed by the upper-cased source text. The tests cover one question in a language
 * with no translation, a question found in another course, an empty key, and a whole topic.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.consultar;
import static com.midanix.tcap.gui.BancoPrueba.enEdt;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.esperarVentana;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static com.midanix.tcap.gui.BancoPrueba.pulsarLuego;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.translate.TraductorLocal;
import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.BancoPrueba;
import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.busquedas.BuscarPreguntas;
import com.midanix.tcap.gui.misc.UserData;
import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Traducción de preguntas con el traductor de Google, que aquí es el servicio local de stubs/.
 */
class TraducirTest {

	private HttpServer traductor;

	private BancoPrueba.Curso curso;

	private Container raiz;

	@BeforeEach
	void abrir() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		traductor = TraductorLocal.arrancar(0);
		System.setProperty(GoogleTranslate.URL_PROPERTY, "http://127.0.0.1:" + traductor.getAddress().getPort() + "/language/translate/v2");
		BancoPrueba.preparar();
		// A non-empty key; the empty-key test replaces it.
		UserData.getInstance().setClaveGoogle("clave");
		curso = BancoPrueba.nuevoCurso("Ríos");
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Qué río pasa por Sevilla?</p>", "Guadalquivir", "Tajo");
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Qué río pasa por Zaragoza?</p>", "Ebro", "Duero");
		// Tests may reassign raiz, and cerrar closes whichever window it holds.
		raiz = BancoPrueba.abrirPrimera(curso, "Guadalquivir");
	}

	@AfterEach
	void cerrar() {
		pulsar(raiz, "btnSalir");
		// Clearing the property keeps later tests from reaching the stopped stub.
		System.clearProperty(GoogleTranslate.URL_PROPERTY);
		traductor.stop(0);
	}

	@Test
	void traduceLaPreguntaAlPedirUnIdiomaSinTraduccion() throws Exception {
		// El programa pregunta si se traduce ahora y el contestador dice que sí
		pulsarLuego(raiz, "btnIdiomaEn");
		final Traducir traducir = esperarVentana(Traducir.class);
		pulsar(traducir.getContentPane(), "btnAceptar");

		// Waits for the English row before reading its text.
		esperar(() -> !consultar("SELECT id FROM pregunta_idioma WHERE idioma = 'en'").isEmpty(), 20000);
		// HTML tags are stripped so that only the translated text is compared.
		assertEquals(List.of("[en] ¿QUÉ RÍO PASA POR SEVILLA?"),
				consultar("SELECT cuestion FROM pregunta_idioma WHERE idioma = 'en'").stream().map(c -> c.replaceAll("<[^>]*>", "")).toList());
		// Rows are ordered by orden, and each is suffixed with its correct flag, T or F, showing
		// the flags carried into the translation.
		assertEquals(List.of("[en] GUADALQUIVIR T", "[en] TAJO F"),
				consultar("SELECT CONCAT(r.texto, ' ', r.es_correcta) FROM respuesta_idioma r JOIN pregunta_idioma p ON p.id = r.pregunta_idioma_id WHERE p.idioma = 'en' ORDER BY r.orden"));
	}

	@Test
	void traduceLaPreguntaBuscadaDeOtraAsignatura() throws Exception {
		// This question lives in another course and is reached through the search dialog.
		final BancoPrueba.Curso otro = BancoPrueba.nuevoCurso("Castilla");
		BancoPrueba.nuevaPregunta(otro, 0, "<p>¿Qué río pasa por Valladolid?</p>", "Pisuerga", "Ebro");
		raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();
		pulsarLuego(raiz, "btnBuscar");
		final Container buscar = esperarVentana(BuscarPreguntas.class).getContentPane();
		enEdt(() -> componente(buscar, "texPalabrasClave", JTextComponent.class).setText("Valladolid"));
		pulsar(buscar, "btnMostrar");
		FichasPrueba.elegir(buscar, "¿Qué río pasa por Valladolid?");
		// The found question is loaded once its first answer shows "Pisuerga".
		esperar(() -> "Pisuerga".equals(componente(raiz, "texRespuesta1", JTextComponent.class).getText()), 20000);

		pulsarLuego(raiz, "btnIdiomaIt");
		pulsar(esperarVentana(Traducir.class).getContentPane(), "btnAceptar");
		// Matches upper case because translated text comes back upper-cased.
		esperar(() -> !consultar("SELECT id FROM pregunta_idioma WHERE cuestion LIKE '%VALLADOLID%'").isEmpty(), 20000);
		// La asignatura y el curso de la pregunta buscada siguen elegidos
		assertEquals(Arrays.asList(otro.asignatura(), otro.curso()), enEdt(() -> Arrays.asList(
				componente(raiz, "cmbAsignatura", JComboBox.class).getSelectedItem(),
				componente(raiz, "cmbCurso", JComboBox.class).getSelectedItem())));
	}

	@Test
	void avisaDelErrorSiLaClaveNoEsValida() throws Exception {
		// An empty key is expected to make the program report msg.errorTraducir.
		UserData.getInstance().setClaveGoogle("");
		pulsarLuego(raiz, "btnTraducir");
		final SeleccionarTraducir seleccionar = esperarVentana(SeleccionarTraducir.class);
		enEdt(() -> BancoPrueba.buscar(seleccionar.getContentPane(), JComboBox.class).setSelectedItem(TipoIdiomaHoja.GALLEGO));
		pulsarLuego(seleccionar.getContentPane(), "btnAceptar");

		// Compares with the text from the resource bundle, not a literal string.
		esperar(() -> BancoPrueba.MENSAJES.contains(Misc.getBundle("msg.errorTraducir")), 20000);
		// After the error the selector stays open and is closed with Cancelar.
		pulsar(seleccionar.getContentPane(), "btnCancelar");
	}

	@Test
	void traduceLasPreguntasDelTemaQueNoTienenTraduccion() throws Exception {
		pulsarLuego(raiz, "btnTraducir");
		final SeleccionarTraducir seleccionar = esperarVentana(SeleccionarTraducir.class);
		enEdt(() -> BancoPrueba.buscar(seleccionar.getContentPane(), JComboBox.class).setSelectedItem(TipoIdiomaHoja.FRANCES));
		pulsarLuego(seleccionar.getContentPane(), "btnAceptar");
		final TraducirPreguntas traducirPreguntas = esperarVentana(TraducirPreguntas.class);
		pulsar(traducirPreguntas.getContentPane(), "btnAceptar");

		// Two French rows mean both questions of the topic were translated.
		esperar(() -> consultar("SELECT id FROM pregunta_idioma WHERE idioma = 'fr'").size() == 2, 20000);
		// ORDER BY 1 sorts by text, so the expected list has a fixed order.
		assertEquals(List.of("[fr] EBRO", "[fr] GUADALQUIVIR"),
				consultar("SELECT r.texto FROM respuesta_idioma r JOIN pregunta_idioma p ON p.id = r.pregunta_idioma_id WHERE p.idioma = 'fr' AND r.es_correcta = 'T' ORDER BY 1"));
	}
}
