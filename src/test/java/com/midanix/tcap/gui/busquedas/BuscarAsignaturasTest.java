/*
 * Inserts a centre, a subject of that centre and a course of that subject straight into the test
 * schema as root. It then opens the Asignaturas screen from the menu, searches by a fragment of
 * the name and picks the row by its code. Finally it waits for the sheet to show the course code
 * and the name.
 */
package com.midanix.tcap.gui.busquedas;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;

import com.midanix.components.AplTextField;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;

import java.awt.Container;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuscarAsignaturasTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** Buscada por su nombre, la asignatura elegida se muestra con su curso en la ficha. */
	@Test
	void laAsignaturaBuscadaPorNombreSeMuestraEnLaFicha() throws Exception {
		final String e = FichasPrueba.ESQUEMA;
		// Each INSERT ... SELECT looks up the id of the row inserted just before by its code, so
		// the rows chain together without knowing the generated ids. The course goes to group 1,
		// the group that preparar puts in UserData.
		EsquemaPrueba.root("INSERT INTO " + e + ".centro (codigo, nombre) VALUES ('CB3', 'Centro B')");
		EsquemaPrueba.root("INSERT INTO " + e + ".asignatura (codigo, nombre, centro_id) SELECT 'AB1', 'Historia buscada', id FROM " + e
				+ ".centro WHERE codigo = 'CB3'");
		EsquemaPrueba.root("INSERT INTO " + e + ".curso (codigo, asignatura_id, grupo_id) SELECT '2026', id, 1 FROM " + e
				+ ".asignatura WHERE codigo = 'AB1'");
		final JPanel ficha = FichasPrueba.ficha("btnAsignaturas");
		// pulsar waits until the button is enabled and clicks it later on the event thread, so
		// opening a modal search window does not block the test thread.
		pulsar(ficha, "btnBuscar");
		final Container buscar = FichasPrueba.ventana(BuscarAsignaturas.class).getContentPane();
		enEdt(() -> componente(buscar, "texDescripcion", AplTextField.class).setText("buscada"));
		pulsar(buscar, "btnMostrar");
		// elegir waits until a row shows AB1 in any column, then sends a double click to its first
		// cell by calling the table's mouse listeners directly.
		FichasPrueba.elegir(buscar, "AB1");
		// The sheet fills in asynchronously, so both fields are polled on the event thread instead
		// of being read once.
		esperar(() -> "2026".equals(componente(ficha, "texCurso", AplTextField.class).getText())
				&& "Historia buscada".equals(componente(ficha, "texNombre", AplTextField.class).getText()), 20000);
	}
}
