/*
 * Checks that the student search opened from Alumnos finds, by DNI, a student created in a course
 * other than the one on screen, and that picking that student moves the Alumnos screen to the
 * student's course. The test waits for the DNI and the course to change together, because the
 * course loads in the background.
 */
package com.midanix.tcap.gui.busquedas;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static com.midanix.tcap.gui.CursoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.main.Alumnos;

import java.awt.Container;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuscarAlumnosTest {

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
	}

	/** Desde Alumnos se busca por DNI un alumno de otro curso y su ficha queda abierta en ese curso. */
	@Test
	void buscaUnAlumnoYAbreSuFicha() throws Exception {
		final CursoPrueba.Curso primero = CursoPrueba.nuevoCurso("91111111A;Ana;Uno");
		final CursoPrueba.Curso otro = CursoPrueba.nuevoCurso("92222222B;Blas;Dos", "93333333C;Carla;Tres");
		final Alumnos alumnos = CursoPrueba.abrirAlumnos();
		// Starting on the first course makes the change of course visible, since 93333333C is only
		// among the second course's students.
		CursoPrueba.elegirCurso(alumnos, primero);
		final Container ficha = alumnos.getContentPane();
		CursoPrueba.pulsarSinEsperar(ficha, "btnBuscar");
		final BuscarAlumnos buscar = CursoPrueba.ventana(BuscarAlumnos.class);
		final AplTable resultado = componente(buscar, "tblResultado", AplTable.class);
		// Swing components are only changed on the event thread.
		enEdt(() -> componente(buscar, "texDni", AplTextField.class).setText("93333333C"));
		pulsar(buscar, "btnMostrar");
		// Exactly one row is expected because the DNI is unique among the students created here.
		// Selecting row 0 relies on that.
		esperar(() -> resultado.getRowCount() == 1, 20000);
		enEdt(() -> resultado.setRowSelectionInterval(0, 0));
		pulsar(buscar, "btnFicha");
		// La ficha cambia a su curso, que se carga en segundo plano.
		esperar(() -> "93333333C".equals(componente(ficha, "texDni", AplTextField.class).getText())
				&& otro.curso().equals(componente(ficha, "cmbCurso", AplComboBox.class).getSelectedItem()), 20000);
		// The name is read only after the DNI and the course have both changed, so it belongs to
		// the loaded student and not to the one from the first course.
		assertEquals("Carla", enEdt(() -> componente(ficha, "texNombre", AplTextField.class).getText()));
	}
}
