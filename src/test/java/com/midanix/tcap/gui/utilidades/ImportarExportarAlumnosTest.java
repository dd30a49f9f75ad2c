/*
 * Runs the student import and export screens end to end against the database prepared by
 * CursoPrueba. Each test builds its own course, then writes or expects a CSV or XLSX file. The
 * helpers exportar and importar open ImportarExportarAlumnos from the Alumnos window, set the
 * separator to ";" and the file name, and hand over to DatosExportarAlumnos or
 * DatosImportarAlumnos. Results are checked through CursoPrueba.dnis, direct SQL in dato, the
 * lines of the written file and the messages gathered in CursoPrueba.MENSAJES. Because windows
 * fill in asynchronously, the steps must keep their order: open, fill, press, then poll with
 * esperar.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.main.Alumnos;
import com.midanix.tcap.gui.misc.TCapMisc.Formato;
import com.midanix.tcap.gui.misc.TCapMisc.FormatoNombre;
import com.midanix.tcap.gui.tools.DatosExportarAlumnos;
import com.midanix.tcap.gui.tools.DatosImportarAlumnos;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.table.TableColumn;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportarExportarAlumnosTest {

	/**
	 * JUnit creates this folder for each test and removes it afterwards, so files written here do
	 * not carry over between tests. The relative-path test writes outside it and deletes its own
	 * file.
	 */
	@TempDir
	Path carpeta;

	/**
	 * Runs once for the whole class, so every test shares the same database. Each test therefore
	 * creates its own course and uses DNIs no other test uses, instead of relying on an empty
	 * table.
	 */
	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
	}

	/** Un CSV con una fila cuyo identificador ya tiene otro alumno: se importan las demás, con el sexo H o M. */
	@Test
	void importaUnCsvSinLaFilaErronea() throws Exception {
		// 61111111A is the student whose identificador the CSV's second data row will reuse.
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("61111111A;Ana;Uno");
		final Path csv = carpeta.resolve("alumnos.csv");
		// The second row's identifier is read back with dato, so it equals whatever nuevoCurso
		// stored for 61111111A, and that row collides with an existing student. The header uses
		// lowercase column names and ";" to match the separator that importar sets.
		Files.writeString(csv, "dni;identificador;nombre;apellidos;correo;sexo\n62222222B;622222;Blas;Dos;blas62@example.com;H\n"
				+ "63333333C;" + dato("identificador", "61111111A") + ";Carla;Tres;;M\n", StandardCharsets.UTF_8);
		importar(curso, Formato.CSV, csv);
		// Only the start of the error summary is matched, so the rest of its wording can change
		// without breaking the test.
		assertTrue(CursoPrueba.MENSAJES.stream().anyMatch(m -> m.startsWith("Hay 1 alumnos con errores")), CursoPrueba.MENSAJES.toString());
		// The course ends with the existing student plus the valid row; 63333333C must be absent.
		assertEquals(List.of("61111111A", "62222222B"), CursoPrueba.dnis(curso.curso()));
		// The sex letter from the file is stored as is: H in the file gives H in the column.
		assertEquals("H", dato("sexo", "62222222B"));
	}

	/** Un libro XLSX con las cabeceras escritas como en la pantalla. */
	@Test
	void importaUnXlsx() throws Exception {
		// The course starts with no students, so the imported DNIs make up the whole expected
		// list.
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso();
		final Path xlsx = carpeta.resolve("alumnos.xlsx");
		// The headers use the capitalised labels shown on screen, while the first test uses
		// lowercase names, so both spellings are exercised.
		escribirXlsx(xlsx, new String[][] { { "DNI", "Nombre", "Apellidos" }, { "64444444D", "Dario", "Cuatro" }, { "65555555E", "Elena", "Cinco" } });
		importar(curso, Formato.XLSX, xlsx);
		assertEquals(List.of("64444444D", "65555555E"), CursoPrueba.dnis(curso.curso()));
	}

	/** Un libro XLSX con una columna desconocida entre las reconocidas: las columnas de detrás rellenan sus propios campos. */
	@Test
	void importaUnXlsxConUnaColumnaDesconocida() throws Exception {
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso();
		final Path xlsx = carpeta.resolve("alumnos-grupo.xlsx");
		// Grupo sits between dni and nombre, so a reader that shifted columns after an unknown
		// header would put G1 into nombre.
		escribirXlsx(xlsx, new String[][] { { "dni", "Grupo", "nombre", "apellidos" }, { "71111111X", "G1", "Laura", "Once" },
				{ "72222222Z", "G2", "Mario", "Doce" } });
		importar(curso, Formato.XLSX, xlsx);
		// The unrecognised header shows up in the messages as a "- Grupo" line, and any message
		// may contain it.
		assertTrue(CursoPrueba.MENSAJES.stream().anyMatch(m -> m.contains("- Grupo")), CursoPrueba.MENSAJES.toString());
		assertEquals(List.of("71111111X", "72222222Z"), CursoPrueba.dnis(curso.curso()));
		// Laura and Once landing in nombre and apellidos shows that the columns after Grupo kept
		// their own fields.
		assertEquals(List.of("Laura", "Once", "Mario", "Doce"),
				List.of(dato("nombre", "71111111X"), dato("apellidos", "71111111X"), dato("nombre", "72222222Z"), dato("apellidos", "72222222Z")));
	}

	/** Exporta a CSV los alumnos del curso con el correo, una columna por campo marcado. */
	@Test
	void exportaLosAlumnosACsv() throws Exception {
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("66666666F;Fabio;Seis;fabio@example.com", "67777777G;Gema;Siete;gema@example.com");
		final Path csv = carpeta.resolve("exportados.csv");
		final DatosExportarAlumnos datos = exportar(curso, csv);
		final AplTable tabla = componente(datos, "tblAlumnos", AplTable.class);
		enEdt(() -> {
			// Unticking these four fields and ticking chkCorreo leaves exactly DNI, name, surnames
			// and e-mail. Both steps run on the event thread because they change Swing components.
			for (final String campo : new String[] { "chkIdentificador", "chkNiu", "chkMovil", "chkObservaciones" }) {
				componente(datos, campo, JCheckBox.class).setSelected(false);
			}
			componente(datos, "chkCorreo", JCheckBox.class).setSelected(true);
		});
		// The table fills asynchronously, so the test waits for both rows before reading the
		// headers.
		CursoPrueba.pulsar(datos, "btnVerAlumnos");
		esperar(() -> tabla.getRowCount() == 2, 20000);
		final List<Object> columnas = new ArrayList<>();
		enEdt(() -> {
			// The header values are copied inside enEdt so the column model is read on the event
			// thread.
			for (final TableColumn columna : Collections.list(tabla.getColumnModel().getColumns())) {
				columnas.add(columna.getHeaderValue());
			}
		});
		assertEquals(List.of("DNI", "Nombre", "Apellidos", "Correo"), columnas);
		aceptarExportar(datos);
		// The file holds one header line, then one line per student joined with ";", and the
		// e-mail column follows the ticked box.
		assertEquals(List.of("DNI;Nombre;Apellidos;Correo", "66666666F;Fabio;Seis;fabio@example.com", "67777777G;Gema;Siete;gema@example.com"),
				Files.readAllLines(csv, StandardCharsets.UTF_8));
	}

	/** El CSV que escribe Exportar, con el nombre completo y todos los campos, se importa en otro curso. */
	@Test
	void importaEnOtroCursoLoExportado() throws Exception {
		// Irene has no e-mail, so one row goes through export and import with that field empty.
		final CursoPrueba.Curso origen = CursoPrueba.nuevoCurso("68888888H;Hugo;Ocho;hugo@example.com", "69999999J;Irene;Nueve");
		final Path csv = carpeta.resolve("reimportar.csv");
		final DatosExportarAlumnos datos = exportar(origen, csv);
		enEdt(() -> {
			// Every optional field is ticked and the full-name format is chosen, so the exported
			// file carries as many columns as the screen can produce.
			for (final String campo : new String[] { "chkIdentificador", "chkNiu", "chkCorreo", "chkMovil", "chkObservaciones" }) {
				componente(datos, campo, JCheckBox.class).setSelected(true);
			}
			componente(datos, "cmbFormato", AplComboBox.class).setSelectedItem(FormatoNombre.NOMBRE_COMPLETO);
		});
		CursoPrueba.pulsar(datos, "btnVerAlumnos");
		esperar(() -> componente(datos, "tblAlumnos", AplTable.class).getRowCount() == 2, 20000);
		aceptarExportar(datos);
		// The destination course is new and empty, so only what came back from the file is
		// counted.
		final CursoPrueba.Curso destino = CursoPrueba.nuevoCurso();
		importar(destino, Formato.CSV, csv);
		assertEquals(List.of("68888888H", "69999999J"), CursoPrueba.dnis(destino.curso()));
	}

	/** Con solo el nombre del fichero, sin carpeta, se exporta en la carpeta de trabajo. */
	@Test
	void exportaConSoloElNombreDelFichero() throws Exception {
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("60000000K;Karen;Cero");
		// The expected path resolves the bare name against user.dir, the JVM working directory,
		// not against the temporary folder. The finally block deletes it so a later run cannot
		// pass on a stale file.
		final Path escrito = Path.of(System.getProperty("user.dir"), "exportados-rel.csv");
		try {
			final DatosExportarAlumnos datos = exportar(curso, Path.of("exportados-rel.csv"));
			CursoPrueba.pulsar(datos, "btnVerAlumnos");
			esperar(() -> componente(datos, "tblAlumnos", AplTable.class).getRowCount() == 1, 20000);
			aceptarExportar(datos);
			// Only the DNI's presence is checked; the full layout is covered by
			// exportaLosAlumnosACsv.
			assertTrue(Files.readString(escrito, StandardCharsets.UTF_8).contains("60000000K"));
		} finally {
			Files.deleteIfExists(escrito);
		}
	}

	/** Abre los datos de la exportación del curso a ese CSV, separado con «;», desde el botón Exportar de Alumnos. */
	private static DatosExportarAlumnos exportar(final CursoPrueba.Curso curso, final Path csv) throws Exception {
		final Alumnos alumnos = CursoPrueba.abrirAlumnos();
		CursoPrueba.elegirCurso(alumnos, curso);
		CursoPrueba.pulsarSinEsperar(alumnos.getContentPane(), "btnExportar");
		final ImportarExportarAlumnos pantalla = CursoPrueba.ventana(ImportarExportarAlumnos.class);
		enEdt(() -> {
			componente(pantalla, "texSeparador", AplTextField.class).setText(";");
			componente(pantalla, "texFichero", AplTextField.class).setText(csv.toString());
		});
		CursoPrueba.pulsarSinEsperar(pantalla, "btnExportar");
		final DatosExportarAlumnos datos = CursoPrueba.ventana(DatosExportarAlumnos.class);
		// Callers change the data window's fields right after this returns, so it first waits
		// until the course combo shows the chosen course.
		esperar(() -> curso.curso().equals(componente(datos, "cmbCurso", AplComboBox.class).getSelectedItem()), 20000);
		return datos;
	}

	/** Acepta los datos de la exportación y espera al aviso de que se ha escrito el fichero. */
	private static void aceptarExportar(final DatosExportarAlumnos datos) throws Exception {
		// Clearing the messages first means the wait only sees a message raised by this export,
		// and ultimoMensaje returns that message.
		CursoPrueba.MENSAJES.clear();
		CursoPrueba.pulsarSinEsperar(datos, "btnAceptar");
		esperar(() -> !CursoPrueba.MENSAJES.isEmpty(), 20000);
		assertEquals("Los datos se han exportado correctamente.", CursoPrueba.ultimoMensaje());
	}

	/** Importa el fichero en el curso desde el botón Importar de Alumnos, aceptando los datos leídos. */
	private static void importar(final CursoPrueba.Curso curso, final Formato formato, final Path fichero) throws Exception {
		final Alumnos alumnos = CursoPrueba.abrirAlumnos();
		CursoPrueba.elegirCurso(alumnos, curso);
		CursoPrueba.pulsarSinEsperar(alumnos.getContentPane(), "btnImportar");
		final ImportarExportarAlumnos pantalla = CursoPrueba.ventana(ImportarExportarAlumnos.class);
		enEdt(() -> {
			componente(pantalla, "cmbFormato", AplComboBox.class).setSelectedItem(formato);
			componente(pantalla, "texSeparador", AplTextField.class).setText(";");
			componente(pantalla, "texFichero", AplTextField.class).setText(fichero.toString());
		});
		// Cleared before the import so the final wait cannot succeed on an older success message.
		CursoPrueba.MENSAJES.clear();
		CursoPrueba.pulsarSinEsperar(pantalla, "btnImportar");
		final DatosImportarAlumnos datos = CursoPrueba.ventana(DatosImportarAlumnos.class);
		// Rows in the table mean the file has been read. Accepting earlier could import nothing.
		esperar(() -> componente(datos, "tblAlumnos", AplTable.class).getRowCount() > 0, 20000);
		CursoPrueba.pulsarSinEsperar(datos, "btnAceptar");
		// The wait matches the success text exactly, so a failed import is noticed only when
		// esperar runs out of time.
		esperar(() -> "Los datos se han importado correctamente.".equals(CursoPrueba.ultimoMensaje()), 20000);
	}

	/** Escribe un libro XLSX con una hoja de esas filas. */
	private static void escribirXlsx(final Path xlsx, final String[][] filas) throws Exception {
		// The workbook and the stream are both closed by the try block, after libro.write has
		// written the whole book.
		try (XSSFWorkbook libro = new XSSFWorkbook(); OutputStream salida = Files.newOutputStream(xlsx)) {
			final XSSFSheet hoja = libro.createSheet();
			for (int f = 0; f < filas.length; f++) {
				final XSSFRow fila = hoja.createRow(f);
				for (int c = 0; c < filas[f].length; c++) {
					// Every cell is written as a string, so DNIs such as 64444444D stay text.
					fila.createCell(c).setCellValue(filas[f][c]);
				}
			}
			libro.write(salida);
		}
	}

	/**
	 * Reads the first column of the first row returned for that DNI. Each call opens and closes
	 * its own connection from CursoPrueba.conexion.
	 */
	private static String dato(final String columna, final String dni) throws Exception {
		try (Connection con = CursoPrueba.conexion();
				ResultSet rs = con.createStatement().executeQuery("SELECT " + columna + " FROM alumno WHERE dni = '" + dni + "'")) {
			rs.next();
			return rs.getString(1);
		}
	}
}
