/*
 * Opens SeleccionarAlumnos for a three-student course with a previous selection that holds only
 * the second student. It checks that the count label and getAlumnos reflect just that student. It
 * then presses Marcar and Aceptar and expects all three students back. CursoPrueba.preparar runs
 * once for the class.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static com.midanix.tcap.gui.CursoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplLabel;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.main.TCap;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SeleccionarAlumnosTest {

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
	}

	/**
	 * Con una selección anterior solo salen marcados sus alumnos; Marcar los marca todos y Aceptar
	 * devuelve los marcados.
	 */
	@Test
	void partirDeLaSeleccionAnteriorYMarcarTodos() throws Exception {
		// Each string is one student record whose fields are separated by semicolons.
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("55555555K;Eva;Cinco", "66666666Q;Fran;Seis", "77777777B;Gema;Siete");
		final List<AlumnoCursoDto> alumnos = TCap.ctx.getBean(AlumnoCursoRepository.class).findAlumnos(curso.curso().getId());
		// The dialog is built on the EDT and shown separately with invokeLater, so the test thread
		// does not wait on setVisible.
		final SeleccionarAlumnos dialogo = enEdt(() -> (SeleccionarAlumnos) TCap.getBean("seleccionarAlumnos", SeleccionarAlumnos.class,
				TCap.getInstance(), curso.curso().getId(), List.of(alumnos.get(1))));
		SwingUtilities.invokeLater(() -> dialogo.setVisible(true));
		final AplTable tabla = componente(dialogo.getContentPane(), "tblAlumnos", AplTable.class);
		final AplLabel seleccionados = componente(dialogo.getContentPane(), "lblSeleccionados", AplLabel.class);
		// Waits for the dialog to show and for all three students to load, not only the selected
		// one.
		esperar(() -> dialogo.isShowing() && tabla.getRowCount() == 3, 20000);
		assertEquals("Alumnos seleccionados: 1", enEdt(() -> seleccionados.getText()));
		// Before any click, getAlumnos already returns the previous selection.
		assertEquals(List.of(alumnos.get(1)), enEdt(() -> dialogo.getAlumnos()));

		pulsar(dialogo.getContentPane(), "btnMarcar");
		assertEquals("Alumnos seleccionados: 3", enEdt(() -> seleccionados.getText()));
		pulsar(dialogo.getContentPane(), "btnAceptar");
		esperar(() -> !dialogo.isShowing(), 10000);
		assertTrue(dialogo.isAceptar());
		// After Marcar and Aceptar the result must equal the full course list, in the same order.
		assertEquals(alumnos, dialogo.getAlumnos());
	}
}
