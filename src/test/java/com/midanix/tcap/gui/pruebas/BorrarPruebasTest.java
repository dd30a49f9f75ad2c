/*
 * GUI tests of BorrarPruebas on a fresh ExamenPrueba fixture before each test. One deletes a
 * chosen exam after confirming and checks with SQL that its questions go too and the other exam
 * stays. The other selects a subject with no courses and back, checking that the exam list works
 * again.
 */
package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.ExamenPrueba.componente;
import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplComboBox;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.dto.SelectableId;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BorrarPruebasTest {

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
		// Installs a handler for ExamenPrueba's otroDialogo hook that does nothing.
		ExamenPrueba.otroDialogo = d -> { };
	}

	/** Tras confirmarlo se borra la prueba con sus preguntas; la otra del curso sigue. */
	@Test
	void borraLaPruebaElegida() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(2);
		final Examen examen = ExamenPrueba.nuevaPrueba(banco, "Parcial", 2, 1);
		ExamenPrueba.nuevaPrueba(banco, "Final", 2, 1);
		final BorrarPruebas borrar = ExamenPrueba.ficha(banco, "borrarPruebas", BorrarPruebas.class);
		final AplTable tabla = ExamenPrueba.verExamenes(borrar, 2);
		enEdt(() -> {
			// The row order is not fixed, so column 2, the exam name, decides which row is
			// Parcial.
			final int fila = "Parcial".equals(tabla.getModel().getValueAt(0, 2)) ? 0 : 1;
			tabla.setRowSelectionInterval(fila, fila);
		});
		// The confirmation gets answer 0; the checks below show it lets the deletion go ahead.
		ExamenPrueba.respuesta = 0;
		pulsar(borrar, "btnBorrarExamen");
		// Deletion runs asynchronously; the table dropping to one row marks its end.
		esperar(() -> tabla.getRowCount() == 1, 20000);
		assertEquals(0L, ExamenPrueba.valor("SELECT COUNT(*) FROM examen WHERE id = ?", examen.getId()));
		assertEquals(0L, ExamenPrueba.valor("SELECT COUNT(*) FROM pregunta_en_examen WHERE examen_id = ?", examen.getId()));
		// The Final exam in the same course must survive.
		assertEquals(1L, ExamenPrueba.valor("SELECT COUNT(*) FROM examen WHERE curso_id = ?", banco.curso()));
		enEdt(borrar::salir);
	}

	/** Elegir una asignatura sin cursos vacía la lista de cursos; al volver a la del banco se rellena y se ven sus pruebas. */
	@Test
	void vuelveDeUnaAsignaturaSinCursos() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(2);
		ExamenPrueba.nuevaPrueba(banco, "Parcial", 2, 1);
		final Asignatura vacia = new Asignatura();
		// The code uses the centre id so it does not clash between runs that create new centres.
		vacia.setCodigo("V" + banco.centro());
		vacia.setNombre("Sin cursos");
		vacia.setCentro(ExamenPrueba.bean(CentroRepository.class).findById(banco.centro()).orElseThrow());
		ExamenPrueba.bean(AsignaturaRepository.class).save(vacia);
		final BorrarPruebas borrar = ExamenPrueba.ficha(banco, "borrarPruebas", BorrarPruebas.class);
		final AbstractButton ver = componente(borrar, "btnVerExamenes", AbstractButton.class);
		// btnVerExamenes becomes enabled once the combos are loaded, so the subject list can be
		// searched.
		esperar(ver::isEnabled, 20000);
		final AplComboBox<?> asignaturas = componente(borrar, "cmbAsignatura", AplComboBox.class);
		enEdt(() -> {
			for (int i = 0; i < asignaturas.getItemCount(); i++) {
				// Items are matched by id, which save gave to the entity, rather than by position.
				if (vacia.getId().equals(((SelectableId) asignaturas.getItemAt(i)).getId())) {
					asignaturas.setSelectedIndex(i);
				}
			}
		});
		// The button becomes disabled when the chosen subject has no courses.
		esperar(() -> !ver.isEnabled(), 20000);
		ExamenPrueba.elegir(borrar, banco);
		// Choosing the bank's subject and course again must show its one exam.
		ExamenPrueba.verExamenes(borrar, 1);
		enEdt(borrar::salir);
	}
}
