/*
 * Tests the grades screen of a corrected exam: recalculating, exporting to Excel and re-importing
 * an edited grade, and mailing results with a PDF attachment. Before each test a new exam is built
 * and corrected, and Notas is opened in TEST process mode. The exam is then chosen, waiting for
 * three grade rows. pulsarYEsperar is the shared step: it notes how many messages exist, clicks,
 * then waits for a new message with the given word and for the table and button to be ready again.
 */
package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.CorreccionPrueba.componente;
import static com.midanix.tcap.gui.CorreccionPrueba.enEdt;
import static com.midanix.tcap.gui.CorreccionPrueba.esperar;
import static com.midanix.tcap.gui.CorreccionPrueba.nota;
import static com.midanix.tcap.gui.CorreccionPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Notas de un examen corregido: recalcularlas, exportarlas a un libro Excel e importar las notas
 * cambiadas en él, y mandarlas por correo a los alumnos con la hoja corregida en PDF.
 */
class NotasTest {

	/**
	 * Set anew for every test by abrirNotas, since JUnit builds a new instance per test method by
	 * default.
	 */
	private ExamenPrueba examen;

	private Notas pantalla;

	@BeforeEach
	void abrirNotas() throws Exception {
		CorreccionPrueba.preparar();
		examen = CorreccionPrueba.nuevoExamen();
		CorreccionPrueba.corregir(examen, CorreccionPrueba.hojas(examen));
		pantalla = enEdt(() -> {
			final Notas ficha = TCap.getBean("notas", Notas.class, TCap.getInstance(), TCapMisc.TipoProceso.TEST);
			TCap.getInstance().mostrarFicha(ficha);
			return ficha;
		});
		CorreccionPrueba.elegir(pantalla.getContentPane(), examen);
		// Three rows are expected; the tests below use students 1001, 1002 and 1003.
		esperar(() -> componente(pantalla.getContentPane(), "tblNotas", AplTable.class).getRowCount() == 3, 20000);
	}

	/**
	 * Pulsa el botón y espera al mensaje con el que termina y a que la tabla de notas, que algunos
	 * trabajos vuelven a cargar, esté otra vez llena.
	 */
	private void pulsarYEsperar(final String boton, final String mensaje) throws InterruptedException {
		// Counting existing messages first lets the wait skip them, so an older message with the
		// same word cannot end it early.
		final int mensajes = CorreccionPrueba.MENSAJES.size();
		pulsar(pantalla.getContentPane(), boton);
		esperar(() -> CorreccionPrueba.MENSAJES.stream().skip(mensajes).anyMatch(m -> m.contains(mensaje)), 60000);
		// The wait also requires the pressed button to be enabled again, not only the three rows
		// to be back.
		esperar(() -> componente(pantalla.getContentPane(), "tblNotas", AplTable.class).getRowCount() == 3
				&& componente(pantalla.getContentPane(), boton, JButton.class).isEnabled(), 20000);
	}

	@Test
	void recalculaExportaEImportaLasNotas() throws Exception {
		// Every stored grade of the exam is zeroed first, so the 10.000 read for 1001 afterwards
		// can only come from the recalculation.
		CorreccionPrueba.jdbc().update("UPDATE nota SET nota = 0 WHERE examen_id = ?", examen.id());
		pulsarYEsperar("btnRecalcular", "recalculado");
		assertEquals(new BigDecimal("10.000"), nota(examen, "1001"));

		final Path libro = Files.createTempDirectory("notas").resolve("notas.xlsx");
		// The path goes into CorreccionPrueba.fichero before each button that works with a file,
		// both export and import.
		CorreccionPrueba.fichero = libro;
		pulsarYEsperar("btnExportarNotas", "exportado");
		// En el libro, la nota de 1003 pasa a 5
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(libro.toFile()))) {
			final Sheet hoja = wb.getSheetAt(0);
			for (final Row fila : hoja) {
				// Column 1 holds the student identifier as built by examen.identificador. Only in
				// the row for 1003 is column 6 overwritten with 5.
				if (fila.getCell(1) != null && examen.identificador("1003").equals(fila.getCell(1).toString())) {
					fila.getCell(6).setCellValue(5);
				}
			}
			try (FileOutputStream salida = new FileOutputStream(libro.toFile())) {
				wb.write(salida);
			}
		}
		CorreccionPrueba.fichero = libro;
		pulsarYEsperar("btnImportarNotas", "importado");
		// After import, 1003 reads 5.000 while 1002 keeps 6.667, showing only the edited cell
		// changed a grade.
		assertEquals(new BigDecimal("5.000"), nota(examen, "1003"));
		assertEquals(new BigDecimal("6.667"), nota(examen, "1002"));
	}

	@Test
	void enviaLasNotasPorCorreoConLaHojaEnPdf() throws Exception {
		final GreenMail correo = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		correo.start();
		try {
			final UserData datos = UserData.getInstance();
			datos.setTipoConexion(TCapMisc.TipoConexion.NINGUNO);
			datos.setServidor("127.0.0.1");
			datos.setPuerto(String.valueOf(correo.getSmtp().getPort()));
			datos.setRemitente("profesor@example.com");
			pulsarYEsperar("btnCorreo", "enviado");

			final MimeMessage[] mensajes = correo.getReceivedMessages();
			// One message per grade row, three in all. Only the first is inspected: body part 1
			// must be a PDF by content type and must start with the %PDF header bytes.
			assertEquals(3, mensajes.length);
			final Part adjunto = ((Multipart) mensajes[0].getContent()).getBodyPart(1);
			assertTrue(adjunto.getContentType().startsWith("application/pdf"), adjunto.getContentType());
			assertTrue(new String(adjunto.getInputStream().readNBytes(5)).startsWith("%PDF"));
		} finally {
			// The server is stopped in finally, so it also stops when an assertion fails.
			correo.stop();
		}
	}
}
