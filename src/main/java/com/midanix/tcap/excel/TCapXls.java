package com.midanix.tcap.excel;

import com.midanix.tcap.excel.beans.TCapNotaExamen;
import com.midanix.tcap.excel.beans.TCapNotaExamenData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Libro de estadísticas de un examen. Escribe en la hoja "Datos" el examen, la clave y los
 * resultados de cada alumno, y en la hoja "Estadisticas" el análisis de cada pregunta: aciertos,
 * fallos, blancos, índice de dificultad (proporción de aciertos) e índice de discriminación
 * (diferencia de aciertos entre el grupo de mejores notas y el de peores, cada uno con el P27 %
 * de los alumnos). Si hay plantilla, las hojas se escriben sobre una copia de ella.
 */
public class TCapXls {

	/** Hoja con los datos del examen. */
	public static final String HOJA_DATOS = "Datos";

	/** Hoja con el análisis de las preguntas. */
	public static final String HOJA_ESTADISTICAS = "Estadisticas";

	/** Hoja con la clasificación de las pruebas de ingreso. */
	public static final String HOJA_INGRESO = "Ingreso";

	/** Fila de la hoja de datos donde empiezan los alumnos. */
	private static final int FILA_ALUMNOS = 12;

	/** Columna de la hoja de datos donde empiezan las preguntas. */
	private static final int COLUMNA_PREGUNTAS = 9;

	/**
	 * The same Datos instance is filled by the caller before doXls and read throughout it.
	 */
	@Getter
	private final Datos data = new Datos();

	/**
	 * Datos con los que se genera el libro.
	 */
	@Getter
	@Setter
	public static class Datos {

		/** Plantilla del libro; si no existe se usa wb1. */
		private String infile;

		/** Fichero que se genera. */
		private String outfile;

		/** Datos del examen. */
		private TCapNotaExamen tn;

		/** Libro sobre el que se escribe cuando no hay plantilla. */
		private XSSFWorkbook wb1;

		/** Indica si se añade la clasificación de una prueba de ingreso. */
		private boolean paraGuayIngreso;

		/** Número de plazas de la prueba de ingreso. */
		private int inxParaguay;
	}

	/**
	 * Genera el libro y lo guarda en el fichero de salida.
	 *
	 * @throws Exception Error al leer la plantilla o al escribir el libro.
	 */
	public void doXls() throws Exception {
		// When there is no template, this is the caller's wb1. The close in the finally block then
		// closes wb1 too, so wb1 cannot be written again afterwards.
		final Workbook libro = abrirLibro();
		try {
			final TCapNotaExamen tn = data.getTn();
			// hoja empties each sheet before it is written, so a template's own sample rows never
			// mix with the new ones.
			escribirDatos(hoja(libro, HOJA_DATOS), tn);
			escribirEstadisticas(hoja(libro, HOJA_ESTADISTICAS), tn);
			// The Ingreso sheet is only touched when paraGuayIngreso is set. A template's Ingreso
			// sheet otherwise keeps its contents.
			if (data.isParaGuayIngreso()) {
				escribirIngreso(hoja(libro, HOJA_INGRESO), tn);
			}
			// The template formulas are recalculated when the workbook is opened.
			libro.setForceFormulaRecalculation(true);
			try (OutputStream os = new FileOutputStream(data.getOutfile())) {
				libro.write(os);
			}
		} finally {
			libro.close();
		}
	}

	private Workbook abrirLibro() throws IOException {
		// An infile that is set but is not an existing file falls back to wb1 without an error.
		// wb1 must then be set, or the first sheet lookup fails.
		if (data.getInfile() != null && new File(data.getInfile()).isFile()) {
			try (InputStream is = new FileInputStream(data.getInfile())) {
				// XSSFWorkbook reads the whole stream into memory, so the stream can be closed
				// right after.
				return new XSSFWorkbook(is);
			}
		}
		return data.getWb1();
	}

	/**
	 * Devuelve la hoja con ese nombre, vacía; la crea si el libro no la tiene.
	 */
	private Sheet hoja(final Workbook libro, final String nombre) {
		Sheet hoja = libro.getSheet(nombre);
		if (hoja == null) {
			return libro.createSheet(nombre);
		}
		// Rows are removed by index from the last one down, because rows can be missing (getRow
		// returns null) and removing while iterating would disturb the iterator. Emptying the
		// sheet instead of recreating it keeps its name and position for template formulas that
		// refer to it.
		for (int i = hoja.getLastRowNum(); i >= 0; i--) {
			if (hoja.getRow(i) != null) {
				hoja.removeRow(hoja.getRow(i));
			}
		}
		return hoja;
	}

	private void escribirDatos(final Sheet hoja, final TCapNotaExamen tn) {
		fila(hoja, 0, "Examen", tn.getIdExamen());
		fila(hoja, 1, "Descripción", tn.getNombreExamen());
		fila(hoja, 2, "Preguntas", tn.getNumPreguntas());
		fila(hoja, 3, "Respuestas", tn.getNumRespuestas());
		fila(hoja, 4, "Alumnos", tn.getNumAlumnos());
		fila(hoja, 5, "Nota máxima", tn.getMaxNotaValue());
		// Layout: summary in rows 0 to 6, key in row 8, answer counts in row 9, table header in
		// row 11, students from row 12. Question columns start at column 9.
		fila(hoja, 6, "P27", tn.getP27());
		// Key rows and the table header share the question columns.
		final Row correcta = hoja.createRow(8);
		final Row respuestas = hoja.createRow(9);
		final Row cabecera = hoja.createRow(11);
		// The labels of the key rows go in column 8, the column under the "NIU" header.
		correcta.createCell(COLUMNA_PREGUNTAS - 1).setCellValue("Correcta");
		respuestas.createCell(COLUMNA_PREGUNTAS - 1).setCellValue("Respuestas");
		final String[] titulos = { "Id", "DI", "Nombre", "Aciertos", "Fallos", "Blancos", "Nota", "Correo", "NIU" };
		for (int i = 0; i < titulos.length; i++) {
			cabecera.createCell(i).setCellValue(titulos[i]);
		}
		for (int i = 0; i < tn.getNumPreguntas(); i++) {
			final int columna = COLUMNA_PREGUNTAS + i;
			// Missing titles fall back to the 1-based question number. For example, 5 questions
			// with 3 titles give t1, t2, t3, "4", "5".
			cabecera.createCell(columna).setCellValue(i < tn.getTcapNotaExamenHead().getPreguntas().size()
					? tn.getTcapNotaExamenHead().getPreguntas().get(i) : String.valueOf(i + 1));
			// A key list shorter than numPreguntas leaves the remaining key cells empty.
			valor(correcta, columna, i < tn.getRespuestasOk().size() ? tn.getRespuestasOk().get(i) : null);
			valor(respuestas, columna, i < tn.getRespuestasCorrectas().size() ? tn.getRespuestasCorrectas().get(i) : null);
		}
		int numFila = FILA_ALUMNOS;
		for (final TCapNotaExamenData alumno : tn.getTCapNotaExamenDatas()) {
			final Row row = hoja.createRow(numFila++);
			row.createCell(0).setCellValue(alumno.getId());
			valor(row, 1, alumno.getDi());
			valor(row, 2, alumno.getNombre());
			valor(row, 3, alumno.getAciertos());
			valor(row, 4, alumno.getFallos());
			valor(row, 5, alumno.getBlancos());
			valor(row, 6, alumno.getNota());
			valor(row, 7, alumno.getCorreo());
			valor(row, 8, alumno.getNiu());
			// This loops over the student's own list, not numPreguntas. A longer list writes extra
			// columns, and a shorter one leaves cells empty.
			for (int i = 0; i < alumno.getRespuestas().size(); i++) {
				valor(row, COLUMNA_PREGUNTAS + i, alumno.getRespuestas().get(i));
			}
		}
	}

	/**
	 * Una fila por pregunta con sus recuentos y sus índices. El grupo superior son los alumnos con
	 * mejor nota y el inferior los de peor, cada uno con el P27 % de los alumnos (al menos uno).
	 */
	private void escribirEstadisticas(final Sheet hoja, final TCapNotaExamen tn) {
		final String[] titulos = { "Pregunta", "Correcta", "Aciertos", "Fallos", "Blancos", "Dificultad",
				"Discriminación" };
		final Row cabecera = hoja.createRow(0);
		for (int i = 0; i < titulos.length; i++) {
			cabecera.createCell(i).setCellValue(titulos[i]);
		}
		final List<TCapNotaExamenData> alumnos = ordenarPorNota(tn.getTCapNotaExamenDatas());
		// Example: 30 students at P27 = 27 gives 8.1, which rounds to 8 per group. 1 student gives
		// 0.27, which rounds to 0 and is raised to 1. With no students the size is 0.
		final int grupo = alumnos.isEmpty() ? 0 : Math.max(1, Math.round(alumnos.size() * tn.getP27() / 100f));
		for (int i = 0; i < tn.getNumPreguntas(); i++) {
			final Row row = hoja.createRow(i + 1);
			row.createCell(0).setCellValue(i < tn.getTcapNotaExamenHead().getPreguntas().size()
					? tn.getTcapNotaExamenHead().getPreguntas().get(i) : String.valueOf(i + 1));
			valor(row, 1, i < tn.getRespuestasOk().size() ? tn.getRespuestasOk().get(i) : null);
			// The counts cover all students. Null or missing results count in none of the three
			// columns.
			final int[] cuenta = contar(alumnos, i);
			row.createCell(2).setCellValue(cuenta[0]);
			row.createCell(3).setCellValue(cuenta[1]);
			row.createCell(4).setCellValue(cuenta[2]);
			// A question that counts for nobody has no indices.
			final int total = cuenta[0] + cuenta[1] + cuenta[2];
			// A non-zero total implies at least one student, so grupo is at least 1 and the
			// divisions below cannot be by zero.
			if (total != 0) {
				// Difficulty counts blanks in the denominator. For example, 12 correct, 5 wrong
				// and 3 blank give 12 / 20 = 0.6.
				row.createCell(5).setCellValue((double) cuenta[0] / total);
				// After ordenarPorNota, the first grupo students have the highest marks and the
				// last grupo the lowest, including those without a mark. With fewer than 2 × grupo
				// students the two groups overlap.
				final int superior = contar(alumnos.subList(0, grupo), i)[0];
				final int inferior = contar(alumnos.subList(alumnos.size() - grupo, alumnos.size()), i)[0];
				// Students in a group without a result for the question count as not correct. For
				// example, grupo 8 with 7 correct above and 2 below gives (7 - 2) / 8 = 0.625. The
				// value ranges from -1 to 1.
				row.createCell(6).setCellValue((double) (superior - inferior) / grupo);
			}
		}
	}

	/**
	 * Clasificación por nota, con las plazas marcadas.
	 */
	private void escribirIngreso(final Sheet hoja, final TCapNotaExamen tn) {
		final Row cabecera = hoja.createRow(0);
		final String[] titulos = { "Puesto", "DI", "Nombre", "Nota", "Plaza" };
		for (int i = 0; i < titulos.length; i++) {
			cabecera.createCell(i).setCellValue(titulos[i]);
		}
		int puesto = 0;
		for (final TCapNotaExamenData alumno : ordenarPorNota(tn.getTCapNotaExamenDatas())) {
			// Positions are 1-based and equal the row number, since row 0 is the header. Equal
			// marks still get consecutive positions.
			final Row row = hoja.createRow(++puesto);
			row.createCell(0).setCellValue(puesto);
			valor(row, 1, alumno.getDi());
			valor(row, 2, alumno.getNombre());
			valor(row, 3, alumno.getNota());
			// With inxParaguay at 0 or below, every student is marked "N".
			row.createCell(4).setCellValue(puesto <= data.getInxParaguay() ? "S" : "N");
		}
	}

	/**
	 * Los alumnos de mayor a menor nota; los que no tienen nota van al final.
	 */
	private List<TCapNotaExamenData> ordenarPorNota(final List<TCapNotaExamenData> alumnos) {
		// The list is sorted as a copy so the order of the caller's list is left untouched.
		final List<TCapNotaExamenData> lista = new ArrayList<>(alumnos);
		// nullsFirst combined with reversed puts null marks last and the rest in descending order.
		// List.sort is stable, so equal marks keep their input order.
		lista.sort(Comparator.comparing(TCapNotaExamenData::getNota, Comparator.nullsFirst(Comparator.<BigDecimal>naturalOrder()))
				.reversed());
		return lista;
	}

	/**
	 * Aciertos, fallos y blancos de la pregunta entre los alumnos.
	 */
	private int[] contar(final List<TCapNotaExamenData> alumnos, final int pregunta) {
		final int[] cuenta = new int[3];
		for (final TCapNotaExamenData alumno : alumnos) {
			final Integer valor = pregunta < alumno.getRespuestas().size() ? alumno.getRespuestas().get(pregunta) : null;
			if (valor != null) {
				// Index 0 holds correct answers (positive), 1 wrong answers (negative) and 2
				// blanks (zero).
				cuenta[valor > 0 ? 0 : valor < 0 ? 1 : 2]++;
			}
		}
		return cuenta;
	}

	private void fila(final Sheet hoja, final int numFila, final String titulo, final Object valor) {
		final Row row = hoja.createRow(numFila);
		row.createCell(0).setCellValue(titulo);
		valor(row, 1, valor);
	}

	/**
	 * Escribe un número como número y lo demás como texto; null deja la celda sin crear.
	 */
	private void valor(final Row row, final int columna, final Object valor) {
		if (valor instanceof Number) {
			// Every Number is stored as a double cell so template formulas can compute with it. A
			// BigDecimal mark loses its scale here.
			row.createCell(columna).setCellValue(((Number) valor).doubleValue());
		} else if (valor != null) {
			row.createCell(columna).setCellValue(valor.toString());
		}
	}
}
