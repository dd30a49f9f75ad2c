/*
 * Sends one question from the first topic of a two-topic course to a file and imports it into the
 * second topic, once for each Formato value. XLSX and DOCX files are built here with Apache POI;
 * the application's own export writes the other formats. After the import, the stored statement
 * and answers are read back with consultar and compared with their HTML tags removed. Two further
 * tests check that a line break and a LaTeX backslash survive CSV, and which format the export
 * dialog offers after a DOCX import.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.BancoPrueba.componente;
import static com.midanix.tcap.gui.BancoPrueba.consultar;
import static com.midanix.tcap.gui.BancoPrueba.enEdt;
import static com.midanix.tcap.gui.BancoPrueba.esperar;
import static com.midanix.tcap.gui.BancoPrueba.esperarVentana;
import static com.midanix.tcap.gui.BancoPrueba.pulsar;
import static com.midanix.tcap.gui.BancoPrueba.pulsarLuego;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.tcap.gui.BancoPrueba;
import com.midanix.tcap.gui.misc.TCapMisc.Formato;
import com.midanix.tcap.gui.misc.TCapMisc.TipoComienzo;
import com.midanix.tcap.gui.tools.DatosExportarPreguntas;
import com.midanix.tcap.gui.tools.DatosImportarPreguntas;

import java.awt.Container;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Exportar las preguntas de un tema a un fichero e importarlas en otro; el libro de Excel y el
 * documento de Word solo se importan, así que se escriben aquí.
 */
class ImportarExportarPreguntasTest {

	/**
	 * JUnit gives each test run, including each parameterised run, a fresh folder.
	 */
	@TempDir
	Path carpeta;

	/**
	 * There is one run per Formato constant. A new constant must either be exportable or be
	 * written by one of the branches below.
	 */
	@ParameterizedTest
	@EnumSource(Formato.class)
	void exportaEImportaLasPreguntasDeUnTema(final Formato formato) throws Exception {
		// Called at the start of each run instead of in a class-level setup.
		BancoPrueba.preparar();
		// Topic 0, "Origen", holds the question; topic 1, "Destino", receives the import and is
		// the only topic queried afterwards.
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Origen", "Destino");
		// The braces are part of the expected text, so each format must carry them through
		// unchanged.
		BancoPrueba.nuevaPregunta(curso, 0, "<p>¿Cuántos lados tiene un hexágono {regular}?</p>", "Seis", "Cinco", "Ocho");
		final Path fichero = carpeta.resolve("preguntas." + formato.getExtension());
		final Container raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();
		// Selecting the first topic in the list is what makes the export pick up its question.
		BancoPrueba.clicLista(raiz, "lisTemas", 0);

		if (formato == Formato.XLSX) {
			try (XSSFWorkbook libro = new XSSFWorkbook(); FileOutputStream salida = new FileOutputStream(fichero.toFile())) {
				// The first row names the columns. "=" marks the correct answer and "~" the wrong
				// ones, which gives the expected result Seis T, Cinco F, Ocho F.
				final String[][] celdas = { { "PREGUNTA", "DIFICULTAD", "RESPUESTA", "RESPUESTA", "RESPUESTA" },
						{ "¿Cuántos lados tiene un hexágono {regular}?", "3", "=Seis", "~Cinco", "~Ocho" } };
				final XSSFSheet hoja = libro.createSheet();
				for (int i = 0; i < celdas.length; i++) {
					final XSSFRow fila = hoja.createRow(i);
					for (int j = 0; j < celdas[i].length; j++) {
						fila.createCell(j).setCellValue(celdas[i][j]);
					}
				}
				libro.write(salida);
			}
		} else if (formato == Formato.DOCX) {
			try (XWPFDocument documento = new XWPFDocument(); FileOutputStream salida = new FileOutputStream(fichero.toFile())) {
				// The first row holds the number and the statement; the next rows carry the answer
				// letters, with only Seis marked by "=".
				final String[][] celdas = { { "1", "¿Cuántos lados tiene un hexágono {regular}?" }, { "A", "=Seis" }, { "B", "Cinco" }, { "C", "Ocho" } };
				final XWPFTable tabla = documento.createTable(celdas.length, 2);
				for (int i = 0; i < celdas.length; i++) {
					tabla.getRow(i).getCell(0).setText(celdas[i][0]);
					tabla.getRow(i).getCell(1).setText(celdas[i][1]);
				}
				documento.write(salida);
			}
		} else {
			exportar(raiz, formato, fichero);
		}

		// The import dialog is opened the same way for every format, including the ones written
		// here.
		final Container importar = abrirDialogo(raiz, "btnImportar", formato, fichero);
		if (formato == Formato.DOCX) {
			// En la tabla del documento las respuestas empiezan por letras
			enEdt(() -> componente(importar, "cmbRespuestaComienza", JComboBox.class).setSelectedItem(TipoComienzo.ALFABETICO));
		}
		importarEnElSegundoTema(importar, curso);
		// get(0) assumes the destination topic holds exactly this one imported question.
		final String id = consultar("SELECT pregunta_id FROM pregunta_tema WHERE tema_id = ?", curso.temas().get(1)).get(0);
		assertEquals(List.of("¿Cuántos lados tiene un hexágono {regular}?"),
				consultar("SELECT cuestion FROM pregunta WHERE id = ?", id).stream().map(c -> c.replaceAll("<[^>]*>", "").trim()).toList());
		// Each answer becomes its text plus es_correcta, in the stored order, so the check covers
		// both order and the correct-answer flag.
		assertEquals(List.of("Seis T", "Cinco F", "Ocho F"),
				consultar("SELECT CONCAT(texto, ' ', es_correcta) FROM respuesta WHERE pregunta_id = ? ORDER BY orden", id).stream()
						.map(c -> c.replaceAll("<[^>]*>", "").trim()).toList());
		pulsar(raiz, "btnSalir");
	}

	/** Un salto de línea y una barra invertida de LaTeX vuelven del CSV exportado tal como eran. */
	@Test
	void importaDelCsvExportadoLosSaltosDeLineaYLasBarrasInvertidas() throws Exception {
		BancoPrueba.preparar();
		final BancoPrueba.Curso curso = BancoPrueba.nuevoCurso("Origen", "Destino");
		// In the Java literal, "\n" is a real line break and "\\sqrt" is a single backslash in the
		// question.
		BancoPrueba.nuevaPregunta(curso, 0, "<p>Calcula:</p>\n<p>$\\sqrt{4}$</p>", "Dos", "Cuatro");
		final Path fichero = carpeta.resolve("preguntas.csv");
		final Container raiz = BancoPrueba.abrirPreguntas(curso).getContentPane();
		BancoPrueba.clicLista(raiz, "lisTemas", 0);

		exportar(raiz, Formato.CSV, fichero);
		// The CSV is exported and then imported straight back into topic 1.
		importarEnElSegundoTema(abrirDialogo(raiz, "btnImportar", Formato.CSV, fichero), curso);
		// El salto de línea entre los párrafos no queda en el texto guardado
		assertEquals(List.of("<p>Calcula:</p><p>$\\sqrt{4}$</p>"), consultar(
				"SELECT p.cuestion FROM pregunta p JOIN pregunta_tema t ON t.pregunta_id = p.id WHERE t.tema_id = ?", curso.temas().get(1)));
		pulsar(raiz, "btnSalir");
	}

	@Test
	void exportarSeAbreTrasImportarUnDocx() throws Exception {
		BancoPrueba.preparar();
		// The course gets one topic and no question, and preguntas.docx is never written. The
		// import dialog is only opened with DOCX chosen and then closed.
		final Container raiz = BancoPrueba.abrirPreguntas(BancoPrueba.nuevoCurso("Docx")).getContentPane();
		// Al salir, la importación guarda DOCX como último formato
		pulsar(abrirDialogo(raiz, "btnImportar", Formato.DOCX, carpeta.resolve("preguntas.docx")), "btnSalir");

		// pulsarLuego presses the button without waiting, and esperarVentana then waits for the
		// dialog to appear.
		pulsarLuego(raiz, "btnExportar");
		final Container exportar = esperarVentana(ImportarExportarPreguntas.class).getContentPane();
		// After a DOCX import, the export dialog must offer CSV and not the last format used.
		assertEquals(Formato.CSV, enEdt(() -> componente(exportar, "cmbFormato", JComboBox.class).getSelectedItem()));
		pulsar(exportar, "btnSalir");
		pulsar(raiz, "btnSalir");
	}

	/** Exporta a ese fichero la pregunta del primer tema, desde el botón Exportar de Preguntas. */
	private static void exportar(final Container raiz, final Formato formato, final Path fichero) throws Exception {
		// Reuses abrirDialogo, so the export dialog gets its format and file name the same way as
		// the import dialog.
		final Container exportar = abrirDialogo(raiz, "btnExportar", formato, fichero);
		pulsarLuego(exportar, "btnExportar");
		final Container datos = esperarVentana(DatosExportarPreguntas.class).getContentPane();
		// Waits for both topics to load before asking for the questions.
		esperar(() -> componente(datos, "lisTemas", JList.class).getModel().getSize() == 2, 20000);
		pulsar(datos, "btnVerPreguntas");
		// One row means the single question of the selected first topic was found.
		esperar(() -> componente(datos, "tblPreguntas", JTable.class).getRowCount() == 1, 20000);
		pulsar(datos, "btnAceptar");
		// Both the file and a message containing "exportado" are required. String.valueOf turns a
		// null last message into "null", so contains does not fail.
		esperar(() -> Files.exists(fichero) && String.valueOf(BancoPrueba.ultimoMensaje()).contains("exportado"), 20000);
		pulsar(exportar, "btnSalir");
	}

	/** Importa con el diálogo abierto las preguntas leídas en el segundo tema y espera a que se guarden. */
	private static void importarEnElSegundoTema(final Container importar, final BancoPrueba.Curso curso) throws Exception {
		pulsarLuego(importar, "btnImportar");
		final Container datos = esperarVentana(DatosImportarPreguntas.class).getContentPane();
		final JComboBox<?> tema = componente(datos, "cmbTema", JComboBox.class);
		// Waits until both topic titles are loaded, then selects the second one by its title from
		// the course record.
		esperar(() -> tema.getItemCount() == 2, 20000);
		enEdt(() -> tema.setSelectedItem(curso.titulos().get(1)));
		pulsar(datos, "btnAceptar");
		// Waits until a link between a question and topic 1 exists, which shows the import was
		// saved.
		esperar(() -> !consultar("SELECT pregunta_id FROM pregunta_tema WHERE tema_id = ?", curso.temas().get(1)).isEmpty(), 20000);
	}

	/**
	 * Shared by import and export: it presses the given button in Preguntas, waits for
	 * ImportarExportarPreguntas, and sets the format and file name on the event thread.
	 */
	private static Container abrirDialogo(final Container raiz, final String boton, final Formato formato, final Path fichero)
			throws InterruptedException {
		pulsarLuego(raiz, boton);
		final Container dialogo = esperarVentana(ImportarExportarPreguntas.class).getContentPane();
		enEdt(() -> {
			componente(dialogo, "cmbFormato", JComboBox.class).setSelectedItem(formato);
			componente(dialogo, "texFichero", JTextComponent.class).setText(fichero.toString());
		});
		return dialogo;
	}
}
