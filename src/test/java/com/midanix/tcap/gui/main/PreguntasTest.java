/*
 * Tests the question bank screen through BancoPrueba. Before each test, a new course is built from
 * the names "Capitales" and "Ríos". The questions screen is opened, the first topic in lisTemas is
 * clicked and Nuevo is pressed, so each test starts with a new question. Tests fill the editors on
 * the event thread and press Guardar. They poll the pregunta table until the question text
 * appears, then check the stored answers, tags, topics, criteria and images with SQL. After each
 * test, Salir is pressed on the current screen.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.consultar;
import static com.midanix.tcap.gui.BancoPrueba.enEdt;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplImageField;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.BancoPrueba;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * El banco de preguntas: alta de preguntas de test y de desarrollo y la comprobación de las
 * respuestas.
 */
class PreguntasTest {

	/**
	 * Kept per test because the assertions compare stored tema_id values with the ids in
	 * curso.temas().
	 */
	private BancoPrueba.Curso curso;

	/**
	 * One test reassigns this after reopening the screen, and cerrar presses Salir on whichever
	 * screen it holds last.
	 */
	private Container raiz;

	@BeforeEach
	void abrir() throws Exception {
		// Runs before every test, not once per class, so each test gets its own course.
		BancoPrueba.preparar();
		curso = BancoPrueba.nuevoCurso("Capitales", "Ríos");
		raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();
		// Clicking topic 0 marks it, so a new question is tied to curso.temas().get(0) unless a
		// test clicks others.
		BancoPrueba.clicLista(raiz, "lisTemas", 0);
		pulsar(raiz, "btnNuevo");
	}

	@AfterEach
	void cerrar() {
		pulsar(raiz, "btnSalir");
	}

	@Test
	void guardaUnaPreguntaDeTestConCincoRespuestasImagenLatexYEtiquetas() throws Exception {
		// Five answers fill texRespuesta1 to texRespuesta5 in order, and orden in respuesta
		// follows that order.
		escribirTest("Francia", "París", "Madrid", "Roma", "Lisboa", "Berlín");
		enEdt(() -> {
			// Answer 1 is marked correct and answer 3 is switched to LaTeX, which gives "París T
			// F" and "Roma F T" below.
			componente(raiz, "chkRespuesta1", JCheckBox.class).setSelected(true);
			componente(raiz, "btnLatexRespuesta3", JToggleButton.class).doClick();
			componente(raiz, "texEtiquetas", JTextComponent.class).setText("geografía europa");
			final BufferedImage imagen = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			imagen.getGraphics().setColor(Color.BLUE);
			imagen.getGraphics().fillRect(5, 5, 20, 10);
			// A small in-memory image named "mapa.png" is set on the question, so one pre_imagen
			// row must exist for its id.
			componente(raiz, "imgPregunta", AplImageField.class).setImageIcon(new ImageIcon(imagen, "mapa.png"), new ImageIcon(imagen, "mapa.png"));
		});
		pulsar(raiz, "btnGuardar");

		// Polls the database rather than the form, so the test only goes on once the question row
		// is written.
		esperar(() -> !cuestiones("Francia").isEmpty(), 20000);
		final String id = consultar("SELECT id FROM pregunta WHERE cuestion LIKE '%Francia%'").get(0);
		// Each row is text, es_correcta and es_latex joined by spaces and sorted by orden, with T
		// or F for the flags.
		assertEquals(List.of("París T F", "Madrid F F", "Roma F T", "Lisboa F F", "Berlín F F"),
				consultar("SELECT CONCAT(texto, ' ', es_correcta, ' ', es_latex) FROM respuesta WHERE pregunta_id = ? ORDER BY orden", id));
		// The tag text "geografía europa" becomes two rows, and ORDER BY 1 puts europa first.
		assertEquals(List.of("europa", "geografía"),
				consultar("SELECT etiqueta_nombre FROM pregunta_etiqueta WHERE pregunta_id = ? ORDER BY 1", id));
		// The expected row is type T, language es, and the id of the first topic marked in abrir.
		assertEquals(List.of("T es " + curso.temas().get(0)),
				consultar("SELECT CONCAT(p.tipo, ' ', p.idioma, ' ', t.tema_id) FROM pregunta p JOIN pregunta_tema t ON t.pregunta_id = p.id WHERE p.id = ?", id));
		assertEquals(List.of("1"), consultar("SELECT COUNT(*) FROM pre_imagen WHERE id = ?", id));
	}

	@Test
	void noGuardaUnaPreguntaDeTestConUnaSolaRespuesta() throws Exception {
		escribirTest("Italia", "Roma");
		enEdt(() -> componente(raiz, "chkRespuesta1", JCheckBox.class).setSelected(true));
		pulsar(raiz, "btnGuardar");

		// Only one answer was written, so the save must end in the minimoRespuestas message and
		// store no question.
		esperar(() -> BancoPrueba.MENSAJES.contains(Misc.getBundle("Preguntas.msg.minimoRespuestas")), 10000);
		assertEquals(List.of(), cuestiones("Italia"));
	}

	@Test
	void guardaUnaPreguntaDeDesarrolloConSusCriterios() throws Exception {
		final JComboBox<?> tipo = componente(raiz, "cmbTipo", JComboBox.class);
		enEdt(() -> {
			// Choosing DESARROLLO moves the work to the development editors and the criteria table
			// instead of the test answers.
			tipo.setSelectedItem(TipoPregunta.DESARROLLO);
			componente(raiz, "htmlPreguntaDesarrollo", HTMLEditorPane.class).setText("<p>Describe el curso del Ebro</p>");
			componente(raiz, "htmlRespuestaDesarrollo", HTMLEditorPane.class).setText("<p>Nace en Fontibre y desemboca en el Delta</p>");
		});
		pulsar(raiz, "btnInsertarCriterio");
		final AplTable criterios = componente(raiz, "tblCriterios", AplTable.class);
		enEdt(() -> {
			// Inserting a criterion leaves its row being edited, so editing is stopped before
			// setValueAt writes columns 1 and 2 of row 0.
			criterios.getCellEditor().stopCellEditing();
			criterios.setValueAt("Nacimiento", 0, 1);
			criterios.setValueAt(new BigDecimal("2.5"), 0, 2);
		});
		pulsar(raiz, "btnGuardar");

		esperar(() -> !cuestiones("Ebro").isEmpty(), 20000);
		final String id = consultar("SELECT id FROM pregunta WHERE cuestion LIKE '%Ebro%'").get(0);
		assertEquals(List.of("D"), consultar("SELECT tipo FROM pregunta WHERE id = ?", id));
		assertEquals(List.of("<p>Nace en Fontibre y desemboca en el Delta</p>"),
				consultar("SELECT texto FROM res_desarrollo WHERE pregunta_id = ?", id));
		// The expected row is orden 1, the description, and the score 2.5, which the database
		// returns as 2.500.
		assertEquals(List.of("1 Nacimiento 2.500"), consultar("SELECT CONCAT(orden, ' ', descripcion, ' ', puntuacion) FROM criterio WHERE pregunta_id = ?", id));
	}

	@Test
	void desmarcarUnTemaQuitaEseTemaDeLaPreguntaYEnLaConsultaQuedaElMarcado() throws Exception {
		escribirTest("Grecia", "Atenas", "Esparta");
		enEdt(() -> componente(raiz, "chkRespuesta1", JCheckBox.class).setSelected(true));
		// Clicking topic 1 twice marks it and then unmarks it, leaving only topic 0 on the
		// question.
		BancoPrueba.clicLista(raiz, "lisTemas", 1);
		BancoPrueba.clicLista(raiz, "lisTemas", 1);
		pulsar(raiz, "btnGuardar");

		esperar(() -> !cuestiones("Grecia").isEmpty(), 20000);
		assertEquals(List.of(String.valueOf(curso.temas().get(0))),
				consultar("SELECT t.tema_id FROM pregunta p JOIN pregunta_tema t ON t.pregunta_id = p.id WHERE p.cuestion LIKE '%Grecia%'"));

		// Sin pregunta abierta, el tema que sigue marcado es el que se consulta
		raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();
		BancoPrueba.clicLista(raiz, "lisTemas", 0);
		BancoPrueba.clicLista(raiz, "lisTemas", 1);
		BancoPrueba.clicLista(raiz, "lisTemas", 1);
		// With topic 0 marked and topic 1 toggled back off, the Grecia question must appear with
		// "Atenas" as its first answer.
		pulsar(raiz, "btnPrimero");
		esperar(() -> "Atenas".equals(componente(raiz, "texRespuesta1", JTextComponent.class).getText()), 20000);
	}

	@Test
	void editarNoGuardaImagenEnLasRespuestasQueNoLaTienen() throws Exception {
		escribirTest("Suiza", "Berna", "Ginebra");
		enEdt(() -> componente(raiz, "chkRespuesta1", JCheckBox.class).setSelected(true));
		pulsar(raiz, "btnGuardar");
		esperar(() -> !cuestiones("Suiza").isEmpty(), 20000);

		// Changes answer 2 of the saved question, then checks that no answer of the Suiza question
		// got a res_imagen row.
		BancoPrueba.cambiarRespuesta(raiz, 2, "Zúrich");
		assertEquals(List.of("0"), consultar("SELECT COUNT(*) FROM res_imagen i JOIN respuesta r ON r.id = i.id "
				+ "JOIN pregunta p ON p.id = r.pregunta_id WHERE p.cuestion LIKE '%Suiza%'"));
	}

	/**
	 * Writes the question as HTML in the test editor, and answer i into the field texRespuesta(i +
	 * 1).
	 */
	private void escribirTest(final String pais, final String... respuestas) {
		enEdt(() -> {
			componente(raiz, "htmlPreguntaTest", HTMLEditorPane.class).setText("<p>¿Cuál es la capital de " + pais + "?</p>");
			for (int i = 0; i < respuestas.length; i++) {
				componente(raiz, "texRespuesta" + (i + 1), JTextComponent.class).setText(respuestas[i]);
			}
		});
	}

	/**
	 * Wraps the text in % on both sides for LIKE, and returns an empty list when no question
	 * matches.
	 */
	private static List<String> cuestiones(final String texto) {
		return consultar("SELECT cuestion FROM pregunta WHERE cuestion LIKE ?", "%" + texto + "%");
	}
}
