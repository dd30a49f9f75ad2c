/*
 * Inserts a centre, a subject in it and a course for that subject, all as root. It then opens the
 * subjects report from the Asignaturas form, filters it by the text "listada" and saves it through
 * FichasPrueba.guardarPdf, which returns the PDF text for the check.
 */
package com.midanix.tcap.gui.listados;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplTextField;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;

import javax.swing.JPanel;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListadoAsignaturasTest {

	@TempDir
	Path carpeta;

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** El listado de asignaturas, filtrado por nombre, se guarda en PDF con la asignatura y su curso. */
	@Test
	void guardaElListadoFiltradoEnPdf() throws Exception {
		final String e = FichasPrueba.ESQUEMA;
		EsquemaPrueba.root("INSERT INTO " + e + ".centro (codigo, nombre) VALUES ('CL2', 'Centro L')");
		// INSERT ... SELECT looks up the id of the centre just inserted by its code, so the
		// subject links to it without knowing the generated key; the course insert below does the
		// same with the subject.
		EsquemaPrueba.root("INSERT INTO " + e + ".asignatura (codigo, nombre, centro_id) SELECT 'AL1', 'Listada', id FROM " + e
				+ ".centro WHERE codigo = 'CL2'");
		EsquemaPrueba.root("INSERT INTO " + e + ".curso (codigo, asignatura_id, grupo_id) SELECT '2027', id, 1 FROM " + e
				+ ".asignatura WHERE codigo = 'AL1'");
		final JPanel ficha = FichasPrueba.ficha("btnAsignaturas");
		pulsar(ficha, "btnListado");
		final ListadoAsignaturas listado = FichasPrueba.ventana(ListadoAsignaturas.class);
		enEdt(() -> componente(listado, "texDescripcion", AplTextField.class).setText("listada"));
		final String texto = FichasPrueba.guardarPdf(listado, carpeta.resolve("asignaturas.pdf"));
		// The total line must count exactly one subject, so any other subject matching the filter
		// would also fail the check.
		assertTrue(texto.contains("AL1") && texto.contains("2027") && texto.contains("Total de asignaturas: 1"), texto);
	}
}
