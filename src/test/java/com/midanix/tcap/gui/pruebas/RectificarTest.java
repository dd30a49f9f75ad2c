package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.CorreccionPrueba.componente;
import static com.midanix.tcap.gui.CorreccionPrueba.enEdt;
import static com.midanix.tcap.gui.CorreccionPrueba.esperar;
import static com.midanix.tcap.gui.CorreccionPrueba.nota;
import static com.midanix.tcap.gui.CorreccionPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Rectificar: cambiar la respuesta correcta de una pregunta de un examen corregido vuelve a poner
 * las notas de todos sus alumnos con la clave nueva.
 */
class RectificarTest {

	/** Columnas de la tabla de la pantalla: la primera de las respuestas (A). */
	private static final int A = 3;

	@Test
	void cambiaLaClaveYRecalculaLasNotas() throws Exception {
		CorreccionPrueba.preparar();
		final ExamenPrueba examen = CorreccionPrueba.nuevoExamen();
		CorreccionPrueba.corregir(examen, CorreccionPrueba.hojas(examen));
		// The grade before rectifying, so the later 10.000 can only come from the new key.
		assertEquals(new BigDecimal("6.667"), nota(examen, "1002"));

		final Rectificar pantalla = enEdt(() -> {
			final Rectificar ficha = TCap.getBean("rectificar", Rectificar.class, TCap.getInstance());
			TCap.getInstance().mostrarFicha(ficha);
			return ficha;
		});
		CorreccionPrueba.elegir(pantalla.getContentPane(), examen);
		final AplTable tabla = componente(pantalla.getContentPane(), "tblPreguntas", AplTable.class);
		esperar(() -> tabla.getRowCount() == CorreccionPrueba.CLAVE.length(), 20000);
		// La respuesta correcta de la pregunta 3 pasa de C a D
		enEdt(() -> {
			// Row 2 is question 3. A + 2 is column C and A + 3 is column D. The old answer is
			// cleared before the new one is set.
			tabla.getModel().setValueAt(false, 2, A + 2);
			tabla.getModel().setValueAt(true, 2, A + 3);
		});
		// Counts the messages first so the wait below only counts those that follow the press.
		final int mensajes = CorreccionPrueba.MENSAJES.size();
		pulsar(pantalla.getContentPane(), "btnRectificar");

		// The rectification shows at least two messages. The grades are read only after both have
		// appeared.
		esperar(() -> CorreccionPrueba.MENSAJES.size() >= mensajes + 2, 30000);
		assertEquals(new BigDecimal("10.000"), nota(examen, "1002"));
		// The grades of every student change, not only the one the test started from. 1001 drops
		// from 10.000 to 6.667.
		assertEquals(new BigDecimal("6.667"), nota(examen, "1001"));
		assertEquals(new BigDecimal("1.667"), nota(examen, "1003"));
	}
}
