/*
 * Builds DatosIdentificadores directly from three identifier and name pairs: one complete, one
 * with no identifier and one with no name. It then checks that the results table lists only the
 * two incomplete ones, that the error label mentions 2, and that Aceptar closes the dialog.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.CorreccionPrueba.componente;
import static com.midanix.tcap.gui.CorreccionPrueba.enEdt;
import static com.midanix.tcap.gui.CorreccionPrueba.esperar;
import static com.midanix.tcap.gui.CorreccionPrueba.pulsar;
import static com.midanix.tcap.gui.CorreccionPrueba.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplLabel;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.main.TCap;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Identificadores para el lector secundario: antes de corregir se muestran solo los alumnos del curso
 * sin identificador o sin nombre.
 */
class DatosIdentificadoresTest {

	@Test
	void muestraLosAlumnosSinIdentificadorONombre() throws Exception {
		CorreccionPrueba.preparar();
		// Each array holds an identifier and then a name, and an empty string marks the missing
		// value.
		final List<String[]> identificadores = List.of(new String[] { "1001", "Alba, Ana" }, new String[] { "", "Bravo, Blas" },
				new String[] { "1003", "" });

		// setVisible is never called here, so the test relies on the constructor to show the
		// dialog that ventana waits for.
		SwingUtilities.invokeLater(() -> new DatosIdentificadores(TCap.getInstance(), identificadores));
		final DatosIdentificadores dialogo = ventana(DatosIdentificadores.class);

		final AplTable tabla = componente(dialogo.getContentPane(), "tblResultados", AplTable.class);
		assertEquals(2, enEdt(() -> tabla.getRowCount()));
		// The row without an identifier is expected first, with its name in model column 2.
		assertEquals("Bravo, Blas", enEdt(() -> tabla.getModel().getValueAt(0, 2)));
		// A loose check: the label text only has to contain the count 2.
		assertTrue(enEdt(() -> componente(dialogo.getContentPane(), "lblErroneos", AplLabel.class).getText()).contains("2"));
		pulsar(dialogo.getContentPane(), "btnAceptar");
		esperar(() -> !dialogo.isShowing(), 10000);
	}
}
