/*
 * Moves one student between two courses through the move-students screen opened from Alumnos. The
 * source course has three students and the target course has one. The test chooses the target
 * centre, sets the move option, selects only 52222222B in the source list, moves it right, and
 * saves. It then checks the success message, the DNIs of both courses, that the target list model
 * is replaced after saving, and that two exits close the window.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.main.Alumnos;

import java.util.List;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MoverAlumnosTest {

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
	}

	/** Se mueve al alumno marcado del curso de Alumnos a otro curso; al salir dos veces se cierra. */
	@Test
	void mueveElAlumnoMarcadoAOtroCurso() throws Exception {
		final CursoPrueba.Curso origen = CursoPrueba.nuevoCurso("51111111A;Ana;Uno", "52222222B;Blas;Dos", "53333333C;Carla;Tres");
		final CursoPrueba.Curso destino = CursoPrueba.nuevoCurso("54444444D;Dario;Cuatro");
		final Alumnos alumnos = CursoPrueba.abrirAlumnos();
		CursoPrueba.elegirCurso(alumnos, origen);
		CursoPrueba.pulsarSinEsperar(alumnos.getContentPane(), "btnMoverAlumnos");
		final MoverAlumnos pantalla = CursoPrueba.ventana(MoverAlumnos.class);
		final AplCheckboxList<?> lisOrigen = componente(pantalla, "lisAlumnosOrigen", AplCheckboxList.class);
		final AplCheckboxList<?> lisDestino = componente(pantalla, "lisAlumnosDestino", AplCheckboxList.class);
		// Three entries in the source list mean the source course has been loaded into the screen.
		esperar(() -> lisOrigen.getModel().getSize() == 3, 20000);
		// The wait below needs both the target course chosen in its combo and that course's single
		// student listed.
		enEdt(() -> componente(pantalla, "cmbCentroDestino", AplComboBox.class).setSelectedItem(destino.centro()));
		esperar(() -> destino.curso().equals(componente(pantalla, "cmbCursoDestino", AplComboBox.class).getSelectedItem())
				&& lisDestino.getModel().getSize() == 1, 20000);
		enEdt(() -> {
			// radMover is selected so that saving removes the student from the source course, as
			// the DNI checks expect.
			componente(pantalla, "radMover", JRadioButton.class).setSelected(true);
			// Clearing the selection first leaves only the entry whose DNI is 52222222B selected.
			lisOrigen.clearSelection();
			for (int i = 0; i < lisOrigen.getModel().getSize(); i++) {
				if ("52222222B".equals(((AlumnoCursoDto) lisOrigen.getModel().getElementAt(i)).getDni())) {
					lisOrigen.addSelectionInterval(i, i);
				}
			}
		});
		CursoPrueba.pulsar(pantalla, "btnMoverDerecha");
		// The target list grows from 1 to 2 once the student has been moved across, before
		// anything is saved.
		esperar(() -> lisDestino.getModel().getSize() == 2, 20000);
		// The current model is kept so the later wait can detect that the lists were read again,
		// by finding a different model object.
		final Object antes = enEdt(() -> lisDestino.getModel());
		CursoPrueba.MENSAJES.clear();
		CursoPrueba.pulsarSinEsperar(pantalla, "btnGuardar");
		esperar(() -> !CursoPrueba.MENSAJES.isEmpty(), 20000);
		assertEquals("Los alumnos se han movido correctamente.", CursoPrueba.ultimoMensaje());
		// The source keeps Ana and Carla, and the target now holds Blas alongside Dario.
		assertEquals(List.of("51111111A", "53333333C"), CursoPrueba.dnis(origen.curso()));
		assertEquals(List.of("52222222B", "54444444D"), CursoPrueba.dnis(destino.curso()));
		// Tras guardar vuelve a leer los dos cursos; después, la primera salida vacía las listas y la segunda cierra.
		esperar(() -> lisDestino.getModel() != antes && lisDestino.getModel().getSize() == 2, 20000);
		CursoPrueba.pulsar(pantalla, "btnSalir");
		CursoPrueba.pulsar(pantalla, "btnSalir");
		// isDisplayable is read on the event thread. False means the window was disposed, not just
		// hidden.
		assertFalse(enEdt(() -> pantalla.isDisplayable()));
	}
}
