package com.midanix.tcap.gui.listados;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplTextField;
import com.midanix.tcap.gui.FichasPrueba;

import javax.swing.JPanel;

import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListadoCentrosTest {

	@TempDir
	Path carpeta;

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** El listado de centros, abierto desde Centros, se guarda en PDF con sus centros. */
	@Test
	void guardaElListadoEnPdf() throws Exception {
		FichasPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".centro (codigo, nombre) VALUES ('CL1', 'Centro listado')");
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		pulsar(ficha, "btnListado");
		final String texto = guardarPdf(FichasPrueba.ventana(ListadoCentros.class), carpeta.resolve("centros.pdf"));
		assertTrue(texto.contains("CL1") && texto.contains("Centro listado"), texto);
	}

	/** Guarda el listado abierto en ese PDF y devuelve su texto. */
	private static String guardarPdf(final ListadoCentros listado, final Path pdf) throws Exception {
		enEdt(() -> componente(listado, "texFichero", AplTextField.class).setText(pdf.toString()));
		FichasPrueba.MENSAJES.clear();
		pulsar(listado, "btnGuardar");
		esperar(() -> !FichasPrueba.MENSAJES.isEmpty(), 30000);
		assertEquals("El informe se ha guardado correctamente.", FichasPrueba.ultimoMensaje());
		enEdt(() -> listado.salir());
		try (PDDocument documento = Loader.loadPDF(pdf.toFile())) {
			return new PDFTextStripper().getText(documento);
		}
	}
}
