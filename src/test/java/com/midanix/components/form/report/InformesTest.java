/*
 * Checks the Jasper reports. Every .jrxml under src/main/jasper must compile, and each TipoGrafica
 * template must have a source file. The prebuilt ListadoSimple report must fill from two CentroDto
 * rows into one page with the expected texts and export to PDF. Paths are relative to the working
 * directory, so the tests expect to run from the project root.
 */
package com.midanix.components.form.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.midanix.tcap.db.repository.dto.CentroDto;
import com.midanix.tcap.gui.misc.TCapMisc;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.design.JRCompiler;

/**
 * Informes Jasper: todos los fuentes de src/main/jasper compilan y un listado compilado en la
 * construcción se rellena y exporta como lo hace el programa.
 */
class InformesTest {

	@Test
	void todosLosInformesCompilan(@TempDir final File temporal) throws Exception {
		// El compilador de expresiones usa el classpath del sistema, que en las pruebas puede ser solo el
		// del lanzador: se le dan las clases del programa y JasperReports, y una carpeta temporal propia.
		final SimpleJasperReportsContext contexto = new SimpleJasperReportsContext();
		// The compiler classpath joins the test classpath with the locations of the program
		// classes and of JasperReports, using the platform's path separator.
		contexto.setProperty(JRCompiler.COMPILER_CLASSPATH, String.join(File.pathSeparator, System.getProperty("java.class.path"),
				ubicacion(TCapMisc.class), ubicacion(JasperCompileManager.class)));
		// The JUnit temporary folder holds compiler output and is removed after the test.
		contexto.setProperty(JRCompiler.COMPILER_TEMP_DIR, temporal.getPath());
		// listFiles returns null when the folder is missing, which the next assertion turns into a
		// failure.
		final File[] informes = new File("src/main/jasper").listFiles((carpeta, nombre) -> nombre.endsWith(".jrxml"));
		assertNotNull(informes);
		for (final File informe : informes) {
			// The file name is the failure message, so a broken report is named.
			assertNotNull(JasperCompileManager.getInstance(contexto).compile(informe.getPath()), informe.getName());
		}
		// Las gráficas de ConsultarEstadisticas se eligen por nombre de plantilla.
		for (final TCapMisc.TipoGrafica tipo : TCapMisc.TipoGrafica.values()) {
			// Template names end in .jasper, and the matching source swaps that for .jrxml.
			assertTrue(new File("src/main/jasper", tipo.getPlantilla().replace(".jasper", ".jrxml")).isFile(), tipo.name());
		}
	}

	private static String ubicacion(final Class<?> clase) throws Exception {
		// Gives the jar or class folder a class was loaded from. The conversion through URI
		// decodes escaped characters in the path.
		return new File(clase.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	void listadoSimpleSeRellenaYExportaEnPdf() throws Exception {
		// Starts from the program's default parameters, then adds the labels the template prints.
		final Map<String, Object> parametros = TCapMisc.getDefaultParameters();
		parametros.put("titulo", "Listado de centros");
		parametros.put("codigo", "Siglas");
		parametros.put("nombre", "Nombre");
		parametros.put("total", "Total de centros: 2");
		final JasperPrint informe;
		// The compiled report is loaded from the classpath, so it exists only after the build has
		// compiled it.
		try (InputStream plantilla = getClass().getResourceAsStream("/jasper/ListadoSimple.jasper")) {
			assertNotNull(plantilla, "falta /jasper/ListadoSimple.jasper: se compila al construir");
			informe = JasperFillManager.fillReport(plantilla, parametros,
					new DataSource(List.of(new CentroDto(1L, "C1", "Centro uno"), new CentroDto(2L, "C2", "Centro dos"))));
		}
		final List<String> textos = new ArrayList<>();
		for (final JRPrintPage pagina : informe.getPages()) {
			for (final JRPrintElement elemento : pagina.getElements()) {
				// Only text elements are collected, with their full text, for the content check.
				if (elemento instanceof JRPrintText texto) {
					textos.add(texto.getFullText());
				}
			}
		}
		assertEquals(1, informe.getPages().size());
		assertTrue(textos.containsAll(List.of("Listado de centros", "Siglas", "C1", "Centro dos", "Total de centros: 2")), textos.toString());
		final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		JasperExportManager.exportReportToPdfStream(informe, pdf);
		// Decoding the first five bytes as ISO-8859-1 maps each byte to one character, so the PDF
		// signature "%PDF" can be tested as a string.
		assertTrue(new String(pdf.toByteArray(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}
}
