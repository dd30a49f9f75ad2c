/*
 * Creates a course with two students, opens the students' report from the Alumnos form, filters it
 * by one DNI and saves it as a PDF in a JUnit temporary folder. The PDF text is then read with
 * PDFBox to check that only the filtered student appears.
 */
package com.midanix.tcap.gui.listados;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplTextField;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.main.Alumnos;

import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListadoAlumnosTest {

	@TempDir
	Path carpeta;

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
	}

	/** El listado filtrado por DNI se guarda en PDF con ese alumno. */
	@Test
	void guardaElListadoEnPdf() throws Exception {
		// Each student is given as semicolon separated text; the PDF check below expects the third
		// part, then the second, as "Cuatro, Dario".
		CursoPrueba.nuevoCurso("94444444D;Dario;Cuatro", "95555555E;Elena;Cinco");
		final Alumnos alumnos = CursoPrueba.abrirAlumnos();
		CursoPrueba.pulsarSinEsperar(alumnos.getContentPane(), "btnListado");
		final ListadoAlumnos listado = CursoPrueba.ventana(ListadoAlumnos.class);
		final Path pdf = carpeta.resolve("alumnos.pdf");
		enEdt(() -> {
			componente(listado, "texDni", AplTextField.class).setText("94444444D");
			componente(listado, "texFichero", AplTextField.class).setText(pdf.toString());
		});
		// Clearing the captured messages first makes the wait below end only on a message raised
		// by this save, not on one left from earlier steps.
		CursoPrueba.MENSAJES.clear();
		CursoPrueba.pulsarSinEsperar(listado, "btnGuardar");
		esperar(() -> !CursoPrueba.MENSAJES.isEmpty(), 30000);
		assertEquals("El informe se ha guardado correctamente.", CursoPrueba.ultimoMensaje());
		try (PDDocument documento = Loader.loadPDF(pdf.toFile())) {
			final String texto = new PDFTextStripper().getText(documento);
			// The filtered student must be present and the other absent; the full extracted text
			// is the failure message, so a failure shows what was printed.
			assertTrue(texto.contains("Cuatro, Dario") && !texto.contains("Cinco, Elena"), texto);
		}
		enEdt(() -> listado.salir());
	}
}
