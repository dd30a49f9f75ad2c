/*
 * Builds a corrected exam, opens the marks screen for it, and from there opens the statistics
 * dialog. It checks both outputs: the report saved to the PPTX path typed into the dialog, and the
 * statistics workbook written beside it, which is read back with Apache POI. Each step waits on a
 * file or a message because saving and generating finish asynchronously.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.CorreccionPrueba.componente;
import static com.midanix.tcap.gui.CorreccionPrueba.enEdt;
import static com.midanix.tcap.gui.CorreccionPrueba.esperar;
import static com.midanix.tcap.gui.CorreccionPrueba.pulsar;
import static com.midanix.tcap.gui.CorreccionPrueba.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.excel.TCapXls;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.pruebas.Notas;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Estadísticas de un examen corregido (desde Notas): el informe con la gráfica se guarda en PPTX y
 * el libro de estadísticas (TCapXls, sin plantilla) se genera con los alumnos corregidos.
 */
class ConsultarEstadisticasTest {

	@Test
	void guardaElInformeYGeneraElLibroDeEstadisticas() throws Exception {
		CorreccionPrueba.preparar();
		final ExamenPrueba examen = CorreccionPrueba.nuevoExamen(5);
		final Path hojas = CorreccionPrueba.hojas(examen);
		for (int i = 0; i < 5; i++) {
			// Five sheets are created for identifiers 1005 to 1009. Even i answers ABCD and odd i
			// answers ABBB, so three sheets share one answer set and two share the other.
			CorreccionPrueba.hoja(hojas, "hoja1" + i, examen.identificador(String.valueOf(1005 + i)), "1", i % 2 == 0 ? "ABCD" : "ABBB");
		}
		CorreccionPrueba.corregir(examen, hojas);
		final Notas notas = enEdt(() -> {
			final Notas ficha = TCap.getBean("notas", Notas.class, TCap.getInstance(), TCapMisc.TipoProceso.TEST);
			TCap.getInstance().mostrarFicha(ficha);
			return ficha;
		});
		CorreccionPrueba.elegir(notas.getContentPane(), examen);
		// The marks table must show eight rows before statistics are requested. The same count is
		// read back from the workbook later.
		esperar(() -> componente(notas.getContentPane(), "tblNotas", AplTable.class).getRowCount() == 8, 20000);
		pulsar(notas.getContentPane(), "btnEstadisticas");
		final ConsultarEstadisticas dialogo = ventana(ConsultarEstadisticas.class);

		final Path informe = Files.createTempDirectory("estadisticas").resolve("estadisticas.pptx");
		enEdt(() -> componente(dialogo.getContentPane(), "texFichero", AplTextField.class).setText(informe.toString()));
		pulsar(dialogo.getContentPane(), "btnGuardar");
		// The wait needs both the file and a message, so the next button is pressed only after the
		// save has reported back.
		esperar(() -> Files.exists(informe) && CorreccionPrueba.ultimoMensaje() != null, 60000);

		pulsar(dialogo.getContentPane(), "btnGenerarEstadisticas");
		// The workbook is expected in the report's directory under the name estadisticas.xlsx.
		final Path libro = informe.resolveSibling("estadisticas.xlsx");
		esperar(() -> Files.exists(libro), 60000);
		// The half-second pause lets writing finish after the file first appears, before POI opens
		// it.
		Thread.sleep(500);
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(libro.toFile()))) {
			// Row 4, column 1 of the data sheet must hold 8, the same number as the rows in the
			// marks table.
			assertEquals(8, (int) wb.getSheet(TCapXls.HOJA_DATOS).getRow(4).getCell(1).getNumericCellValue());
			assertTrue(wb.getSheet(TCapXls.HOJA_ESTADISTICAS).getPhysicalNumberOfRows() > 0);
		}
		pulsar(dialogo.getContentPane(), "btnSalir");
		esperar(() -> !dialogo.isShowing(), 10000);
	}
}
