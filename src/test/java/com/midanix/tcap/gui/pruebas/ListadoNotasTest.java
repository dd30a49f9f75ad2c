/*
 * Corrects a new exam and opens the grade-listing screen with that exam chosen. It sets PDF as the
 * format and a file in a new temporary folder, then presses Guardar. Once the file and a message
 * exist, PDFBox extracts its text, which must contain a student's name and two grades.
 */
package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.CorreccionPrueba.componente;
import static com.midanix.tcap.gui.CorreccionPrueba.enEdt;
import static com.midanix.tcap.gui.CorreccionPrueba.esperar;
import static com.midanix.tcap.gui.CorreccionPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.EnumData;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * Listado de notas: las notas de los exámenes corregidos del curso se guardan en PDF, una columna por
 * fecha de examen.
 */
class ListadoNotasTest {

	@Test
	void guardaElListadoDeNotasDelCurso() throws Exception {
		CorreccionPrueba.preparar();
		final ExamenPrueba examen = CorreccionPrueba.nuevoExamen();
		CorreccionPrueba.corregir(examen, CorreccionPrueba.hojas(examen));
		final ListadoNotas pantalla = enEdt(() -> {
			final ListadoNotas ficha = TCap.getBean("listadoNotas", ListadoNotas.class, TCap.getInstance());
			TCap.getInstance().mostrarFicha(ficha);
			return ficha;
		});
		CorreccionPrueba.elegir(pantalla.getContentPane(), examen);
		// createTempDirectory makes a new empty folder, so Files.exists below only becomes true
		// once this run writes notas.pdf.
		final Path listado = Files.createTempDirectory("listado").resolve("notas.pdf");
		enEdt(() -> {
			// Format and target path are both set on the EDT before Guardar is pressed.
			componente(pantalla.getContentPane(), "cmbFormato", AplComboBox.class).setSelectedItem(EnumData.FormatoListado.PDF);
			componente(pantalla.getContentPane(), "texFichero", AplTextField.class).setText(listado.toString());
		});
		pulsar(pantalla.getContentPane(), "btnGuardar");

		// The wait needs both the file on disk and a last message, for up to 60000 ms; a further
		// 500 ms pause follows before the file is opened.
		esperar(() -> Files.exists(listado) && CorreccionPrueba.ultimoMensaje() != null, 60000);
		Thread.sleep(500);
		try (PDDocument pdf = Loader.loadPDF(listado.toFile())) {
			final String texto = new PDFTextStripper().getText(pdf);
			// The extracted text is also the failure message, so a mismatch shows what the PDF
			// held. Grades appear with three decimals, as in 10.000 and 6.667.
			assertTrue(texto.contains("Alba, Ana") && texto.contains("10.000") && texto.contains("6.667"), texto);
		}
	}
}
