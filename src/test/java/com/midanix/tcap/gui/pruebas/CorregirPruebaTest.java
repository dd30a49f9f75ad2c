package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.CorreccionPrueba.componente;
import static com.midanix.tcap.gui.CorreccionPrueba.enEdt;
import static com.midanix.tcap.gui.CorreccionPrueba.esperar;
import static com.midanix.tcap.gui.CorreccionPrueba.nota;
import static com.midanix.tcap.gui.CorreccionPrueba.pulsar;
import static com.midanix.tcap.gui.CorreccionPrueba.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.tools.ResultadosCorregir;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Corregir: lee con el lector de sustitución una carpeta de hojas escaneadas (una mal leída, la de un
 * alumno de otro curso y una imagen que no se reconoce), pone las notas y muestra los errores, que
 * quedan guardados con el examen al cerrar la lista.
 */
class CorregirPruebaTest {

	@BeforeAll
	static void preparar() throws Exception {
		CorreccionPrueba.preparar();
	}

	@Test
	void corrigeLasHojasYGuardaLosErrores() throws Exception {
		final ExamenPrueba examen = CorreccionPrueba.nuevoExamen();
		final Path hojas = CorreccionPrueba.hojas(examen);
		// The screen is built as a bean and shown on the event thread, as the menu does.
		final CorregirPrueba pantalla = enEdt(() -> {
			final CorregirPrueba ficha = TCap.getBean("corregirPrueba", CorregirPrueba.class, TCap.getInstance());
			TCap.getInstance().mostrarFicha(ficha);
			return ficha;
		});
		CorreccionPrueba.elegir(pantalla.getContentPane(), examen);
		enEdt(() -> componente(pantalla.getContentPane(), "texDirectorio", AplTextField.class).setText(hojas.toString()));
		// btnCorregir is enabled only once the exam and the folder are set.
		esperar(() -> componente(pantalla.getContentPane(), "btnCorregir", javax.swing.JButton.class).isEnabled(), 20000);
		pulsar(pantalla.getContentPane(), "btnCorregir");

		final ResultadosCorregir resultados = ventana(ResultadosCorregir.class);
		// BigDecimal.equals compares the scale too, so the expected grades carry three decimals.
		assertEquals(new BigDecimal("10.000"), nota(examen, "1001"));
		assertEquals(new BigDecimal("6.667"), nota(examen, "1002"));
		assertEquals(new BigDecimal("1.667"), nota(examen, "1003"));
		// The unrecognised sheet gives no grade.
		assertNull(nota(examen, "1004"));
		// Hojas con errores: la mal leída y la del alumno de otro curso; aviso: la que no se reconoce
		assertEquals(2, enEdt(() -> componente(resultados.getContentPane(), "tblErrores", AplTable.class).getRowCount()));
		assertEquals(1, enEdt(() -> componente(resultados.getContentPane(), "tblInformacion", AplTable.class).getRowCount()));

		pulsar(resultados.getContentPane(), "btnSalir");
		esperar(() -> !resultados.isShowing(), 20000);
		// The errors are saved when the results list closes: the two error rows and the one
		// warning give 3.
		assertEquals(3, CorreccionPrueba.jdbc().queryForObject("SELECT COUNT(*) FROM corregir_error WHERE examen_id = ?", Integer.class,
				examen.id()));
		// The message list is printed if the check fails.
		assertTrue(CorreccionPrueba.MENSAJES.stream().anyMatch(m -> m.contains("pendientes")), CorreccionPrueba.MENSAJES.toString());
	}
}
