/*
 * Builds a five-row spreadsheet of correct letters for two models, drives the matrix
 * test-generation screen with it, and checks what gets stored. The workbook is written to the
 * JUnit temporary folder first. Then the screen fields are filled and Generar is pressed. The test
 * blocks until the dialog hook has captured the follow-up ConsultarPrueba dialog and queued its
 * close. Only then are the exam, its questions, its models and each question's letters read back
 * through SQL and the repository.
 */
package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.escribir;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;
import com.midanix.tcap.gui.tools.ConsultarPrueba;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerarPruebaMatrizTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so matriz.xlsx from one run
	 * never reaches another.
	 */
	@TempDir
	Path carpeta;

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
	}

	/** La hoja trae las letras correctas (a-e) de dos modelos para cinco preguntas; cada modelo guarda las suyas. */
	@Test
	void generaLaPruebaDeLaMatriz() throws Exception {
		// Row i holds the correct letters of question i+1 for the first and second model, so row 0
		// is {a, c}. Five rows and two letters per row are what the counts of 5 and 2 below rely
		// on.
		final String[][] letras = { { "a", "c" }, { "b", "a" }, { "d", "d" }, { "c", "b" }, { "a", "a" } };
		final Path matriz = carpeta.resolve("matriz.xlsx");
		// The workbook is written inside the block, so the file on disk is complete before the
		// screen is asked to read it.
		try (XSSFWorkbook libro = new XSSFWorkbook(); OutputStream salida = Files.newOutputStream(matriz)) {
			final XSSFSheet hoja = libro.createSheet();
			for (int i = 0; i < letras.length; i++) {
				final XSSFRow fila = hoja.createRow(i);
				// Column 0 is the question number 1 to 5 as a numeric cell, and columns 1 and 2
				// are the two models' letters.
				fila.createCell(0).setCellValue(i + 1);
				fila.createCell(1).setCellValue(letras[i][0]);
				fila.createCell(2).setCellValue(letras[i][1]);
			}
			libro.write(salida);
		}
		final Banco banco = ExamenPrueba.nuevoBanco(0);
		final GenerarPruebaMatriz pantalla = ExamenPrueba.ficha(banco, "generarPruebaMatriz", GenerarPruebaMatriz.class);
		final AtomicReference<JDialog> consulta = new AtomicReference<>();
		// The hook stores the dialog so the wait below can see it. It schedules salir on the EDT
		// with invokeLater rather than closing the dialog inside the hook.
		ExamenPrueba.otroDialogo = d -> {
			consulta.set(d);
			SwingUtilities.invokeLater(((ConsultarPrueba) d)::salir);
		};
		escribir(pantalla, "texPrueba", "Oposición");
		escribir(pantalla, "texRespuestas", "4");
		escribir(pantalla, "texMatriz", matriz.toString());
		pulsar(pantalla, "btnGenerar");
		// A captured dialog is the signal that generation has finished; the wait allows up to
		// 30000 ms.
		esperar(() -> consulta.get() != null, 30000);
		// The exam is looked up by course and by the exact text typed into texPrueba.
		final Object examen = ExamenPrueba.valor("SELECT id FROM examen WHERE curso_id = ? AND descripcion = 'Oposición'", banco.curso());
		assertEquals(5L, ExamenPrueba.valor("SELECT COUNT(*) FROM pregunta_en_examen WHERE examen_id = ?", examen));
		assertEquals(2L, ExamenPrueba.valor("SELECT COUNT(*) FROM modelo_de_examen WHERE examen_id = ?", examen));
		// Per question, columns 1 and 2 of the result table are joined and compared. For row 0 the
		// expected "a" + "c" = "ac" must equal tabla[0][1] + tabla[0][2].
		final String[][] tabla = ExamenPrueba.bean(ExamenRepository.class).findTablaResultados((Long) examen);
		for (int i = 0; i < letras.length; i++) {
			assertEquals(letras[i][0] + letras[i][1], tabla[i][1] + tabla[i][2]);
		}
		// The screen is closed on the EDT once all checks have passed.
		enEdt(pantalla::salir);
	}
}
