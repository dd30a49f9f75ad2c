/*
 * Corrects a freshly built exam with its own sheets, then opens the test-history screen in the
 * main window on the EDT. It chooses that exam in the screen and presses Ver exámenes. It then
 * checks that the list holds exactly that exam, with its state shown as CORREGIDO.
 */
package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.CorreccionPrueba.componente;
import static com.midanix.tcap.gui.CorreccionPrueba.enEdt;
import static com.midanix.tcap.gui.CorreccionPrueba.esperar;
import static com.midanix.tcap.gui.CorreccionPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;

import org.junit.jupiter.api.Test;

/** Historial de pruebas: el examen corregido aparece en la lista del curso como corregido. */
class HistorialPruebasTest {

	@Test
	void muestraElExamenCorregido() throws Exception {
		CorreccionPrueba.preparar();
		final ExamenPrueba examen = CorreccionPrueba.nuevoExamen();
		// Correction runs before the screen is opened, so the corrected state is already stored
		// when the list is asked for.
		CorreccionPrueba.corregir(examen, CorreccionPrueba.hojas(examen));
		final HistorialPruebas pantalla = enEdt(() -> {
			final HistorialPruebas ficha = TCap.getBean("historialPruebas", HistorialPruebas.class, TCap.getInstance());
			TCap.getInstance().mostrarFicha(ficha);
			return ficha;
		});
		CorreccionPrueba.elegir(pantalla.getContentPane(), examen);
		pulsar(pantalla.getContentPane(), "btnVerExamenes");

		final AplTable tabla = componente(pantalla.getContentPane(), "tblExamenes", AplTable.class);
		// The list can fill after the click returns, so the row count is polled for up to 20000 ms
		// until it is exactly 1.
		esperar(() -> tabla.getRowCount() == 1, 20000);
		// Model values are read on the EDT. Going by these asserts, column 4 holds the exam id and
		// column 5 its state.
		assertEquals(examen.id(), enEdt(() -> tabla.getModel().getValueAt(0, 4)));
		assertEquals(EstadoExamen.CORREGIDO, enEdt(() -> tabla.getModel().getValueAt(0, 5)));
	}
}
