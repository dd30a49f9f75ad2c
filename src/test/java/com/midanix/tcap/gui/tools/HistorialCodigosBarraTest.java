/*
 * Saves three barcode ranges for a new exam through CodigoBarrasRepository and opens
 * HistorialCodigosBarra to check what it lists. The second range starts at the same code as the
 * first, 18000001. The expected table therefore shows a single range ending at 18000025 instead of
 * two rows, while the third range stays separate. Only rows whose column 3 holds this exam's
 * description are collected, so ranges of other exams in the database do not count.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.CorreccionPrueba.componente;
import static com.midanix.tcap.gui.CorreccionPrueba.enEdt;
import static com.midanix.tcap.gui.CorreccionPrueba.esperar;
import static com.midanix.tcap.gui.CorreccionPrueba.pulsar;
import static com.midanix.tcap.gui.CorreccionPrueba.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.repository.CodigoBarrasRepository;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Historial de códigos de barras: muestra los rangos de códigos de las hojas generadas; un rango que
 * repite el inicio del último solo le cambia el final.
 */
class HistorialCodigosBarraTest {

	@Test
	void muestraLosRangosDeCodigosDelExamen() throws Exception {
		CorreccionPrueba.preparar();
		final ExamenPrueba examen = CorreccionPrueba.nuevoExamen();
		final CodigoBarrasRepository codigos = CorreccionPrueba.bean(CodigoBarrasRepository.class);
		codigos.save(examen.id(), "18000001", "18000010");
		codigos.save(examen.id(), "18000001", "18000025");
		codigos.save(examen.id(), "18000026", "18000030");

		// The bean's return value is dropped and the window is found afterwards with ventana.
		SwingUtilities.invokeLater(() -> TCap.getBean("historialCodigosBarra", HistorialCodigosBarra.class, TCap.getInstance()));
		final HistorialCodigosBarra dialogo = ventana(HistorialCodigosBarra.class);
		final AplTable tabla = componente(dialogo.getContentPane(), "tblResultados", AplTable.class);
		// The table fills after the dialog opens, so the test waits for rows before reading.
		esperar(() -> tabla.getRowCount() > 0, 20000);
		final List<String> rangos = enEdt(() -> {
			final List<String> lista = new ArrayList<>();
			for (int i = 0; i < tabla.getRowCount(); i++) {
				if (examen.examen().getDescripcion().equals(tabla.getModel().getValueAt(i, 3))) {
					// Model columns 4 and 5 are joined as "start-end", for example
					// "18000026-18000030".
					lista.add(tabla.getModel().getValueAt(i, 4) + "-" + tabla.getModel().getValueAt(i, 5));
				}
			}
			return lista;
		});
		// Sorting first makes the check independent of the table's row order.
		assertEquals(List.of("18000001-18000025", "18000026-18000030"), rangos.stream().sorted().toList());
		pulsar(dialogo.getContentPane(), "btnSalir");
		esperar(() -> !dialogo.isShowing(), 10000);
	}
}
