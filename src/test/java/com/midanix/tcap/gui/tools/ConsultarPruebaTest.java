/*
 * Tests the ConsultarPrueba dialog on a test built in a fresh bank: saving the selected models in
 * three formats, and renaming the test. Before each test the fixture is reset and otroDialogo
 * becomes a no-op. In the save test, both models and English are chosen once. Then for each format
 * MENSAJES is cleared, the format and file are set, Guardar is pressed and the success message is
 * awaited. The written files are only checked after the loop.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.ExamenPrueba.MENSAJES;
import static com.midanix.tcap.gui.ExamenPrueba.componente;
import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.escribir;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplComboBox;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JList;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsultarPruebaTest {

	@TempDir
	Path carpeta;

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
		ExamenPrueba.otroDialogo = d -> { };
	}

	/** Los dos modelos marcados se guardan cada uno en su fichero PDF, GIFT y de texto; el PDF, con los textos del idioma elegido. */
	@Test
	void guardaCadaModeloEnPdfGiftYTexto() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(4);
		final ConsultarPrueba consulta = ExamenPrueba.consultar(banco, ExamenPrueba.nuevaPrueba(banco, "Final", 4, 2));
		// Indices 0 and 1 select two models; the files read below carry -1 and -2 after the name
		// typed in texFichero.
		enEdt(() -> componente(consulta, "lisModelos", JList.class).setSelectionInterval(0, 1));
		enEdt(() -> componente(consulta, "cmbIdioma", AplComboBox.class).setSelectedItem(TipoIdiomaHoja.INGLES));
		for (final FormatoListado formato : new FormatoListado[] { FormatoListado.PDF, FormatoListado.GIFT, FormatoListado.TXT }) {
			// MENSAJES is emptied before each save, so the awaited success message comes from the
			// current save and not from the previous format.
			MENSAJES.clear();
			enEdt(() -> componente(consulta, "cmbFormato", AplComboBox.class).setSelectedItem(formato));
			// The name is "Final" plus the format's own extension; later checks read Final-2.pdf,
			// Final-1.gift and Final-2.txt.
			escribir(consulta, "texFichero", carpeta.resolve("Final." + formato.getExtension()).toString());
			pulsar(consulta, "btnGuardar");
			// Sin las preguntas en inglés, se aceptan las originales.
			esperar(() -> "El informe se ha guardado correctamente.".equals(ExamenPrueba.ultimoMensaje()), 30000);
		}
		// Model 2's PDF text must carry the English labels "Signature:" and "Surnames:" and the
		// line "Version 2".
		try (PDDocument pdf = Loader.loadPDF(carpeta.resolve("Final-2.pdf").toFile())) {
			final String texto = new PDFTextStripper().getText(pdf);
			assertTrue(texto.contains("Signature:") && texto.contains("Surnames:") && texto.contains("Version 2"), texto);
		}
		// Splitting on a newline, a tab and "=" and subtracting one counts those markers. Four
		// markers split the text into five pieces, giving 5 − 1 = 4.
		assertEquals(4, Files.readString(carpeta.resolve("Final-1.gift")).split("\n\t=").length - 1);
		assertTrue(Files.readString(carpeta.resolve("Final-2.txt")).contains("Final - 2"));
		enEdt(consulta::salir);
	}

	/** Con el botón de editar se cambia el nombre de la prueba y se guarda al soltarlo. */
	@Test
	void cambiaElNombreDeLaPrueba() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(2);
		final Examen examen = ExamenPrueba.nuevaPrueba(banco, "Parcial", 2, 1);
		final ConsultarPrueba consulta = ExamenPrueba.consultar(banco, examen);
		// btnEditar is pressed twice: the name is typed into texExamen between the presses, and
		// the second press stores it, which the query below reads from the examen table.
		pulsar(consulta, "btnEditar");
		escribir(consulta, "texExamen", "Parcial de junio");
		pulsar(consulta, "btnEditar");
		assertEquals("Parcial de junio", ExamenPrueba.valor("SELECT descripcion FROM examen WHERE id = ?", examen.getId()));
		enEdt(consulta::salir);
	}
}
