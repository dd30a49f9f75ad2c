/*
 * Inserts a centre as root, opens the centres report from the Centros form and saves it as PDF in
 * a JUnit temporary folder. The returned text must hold the centre's code and name.
 */
package com.midanix.tcap.gui.listados;

import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;

import javax.swing.JPanel;

import java.nio.file.Path;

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
		EsquemaPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".centro (codigo, nombre) VALUES ('CL1', 'Centro listado')");
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		pulsar(ficha, "btnListado");
		// guardarPdf fills in the file path, saves and returns the extracted text that the
		// assertion searches.
		final String texto = FichasPrueba.guardarPdf(FichasPrueba.ventana(ListadoCentros.class), carpeta.resolve("centros.pdf"));
		assertTrue(texto.contains("CL1") && texto.contains("Centro listado"), texto);
	}
}
