/*
 * Drives the delete-students screen end to end through Swing. A course with three students is
 * created and the screen is opened on the event thread. Its table is loaded, one row is toggled
 * with a simulated space key, and the marked rows are deleted. Each wait polls a condition for up
 * to 20 seconds, because the screen loads and deletes while the test thread keeps running. The
 * result is checked twice: through the last message shown and through the DNIs still enrolled in
 * the course.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static com.midanix.tcap.gui.CursoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplComboBox;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BorrarAlumnosTest {

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
	}

	/** Se ven los alumnos del curso, se desmarca uno con la barra espaciadora y se borran los demás. */
	@Test
	void borraSoloLosAlumnosMarcados() throws Exception {
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("11111111H;Ana;Uno", "22222222J;Blas;Dos", "33333333P;Carla;Tres");
		// The bean is obtained inside invokeLater so the screen is built on the event dispatch
		// thread. The test thread then finds the window by polling abierta.
		SwingUtilities.invokeLater(() -> TCap.getBean("borrarAlumnos", BorrarAlumnos.class, TCap.getInstance(), curso.centro(),
				curso.asignatura(), curso.curso()));
		esperar(() -> abierta() != null && abierta().isShowing(), 20000);
		final BorrarAlumnos pantalla = abierta();
		final AplTable tabla = componente(pantalla, "tblAlumnos", AplTable.class);
		// Pressing btnVerAlumnos before the combo holds the test course and the button is enabled
		// could list another course or have no effect.
		esperar(() -> curso.curso().equals(componente(pantalla, "cmbCurso", AplComboBox.class).getSelectedItem())
				&& componente(pantalla, "btnVerAlumnos", JButton.class).isEnabled(), 20000);
		pulsar(pantalla, "btnVerAlumnos");
		esperar(() -> tabla.getRowCount() == 3, 20000);
		enEdt(() -> {
			final int fila = fila(tabla, "11111111H");
			tabla.setRowSelectionInterval(fila, fila);
			// Space on the selected row unmarks 11111111H. That leaves 22222222J and 33333333P
			// marked, which is why two deletions are expected below.
			tabla.dispatchEvent(new KeyEvent(tabla, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
		});
		// The list is emptied just before the delete, so the wait for two messages counts only
		// messages raised by this action, and the last of them carries the result.
		CursoPrueba.MENSAJES.clear();
		pulsar(pantalla, "btnBorrarAlumnos");
		esperar(() -> CursoPrueba.MENSAJES.size() == 2, 20000);
		assertEquals("Se han borrado 2 alumnos.", CursoPrueba.ultimoMensaje());
		assertEquals(List.of("11111111H"), CursoPrueba.dnis(curso.curso()));
		enEdt(() -> pantalla.salir());
	}

	/**
	 * Returns the first view row whose model holds valor in any column, or -1 when none matches.
	 * The same index is used for the view and the model, so it matches only while the table is
	 * neither sorted nor filtered.
	 */
	private static int fila(final AplTable tabla, final String valor) {
		for (int f = 0; f < tabla.getRowCount(); f++) {
			for (int c = 0; c < tabla.getModel().getColumnCount(); c++) {
				if (valor.equals(tabla.getModel().getValueAt(f, c))) {
					return f;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the last displayable BorrarAlumnos in the order Window.getWindows gives, or null
	 * when there is none. The reduce keeps the last match rather than the first.
	 */
	private static BorrarAlumnos abierta() {
		return (BorrarAlumnos) Arrays.stream(Window.getWindows()).filter(v -> v instanceof BorrarAlumnos && v.isDisplayable())
				.reduce((a, b) -> b).orElse(null);
	}
}
