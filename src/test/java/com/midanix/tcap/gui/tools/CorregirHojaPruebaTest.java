/*
 * Opens CorregirHojaPrueba for sheets that a correction run flagged. @BeforeAll creates one exam
 * and runs correction once over its sheets. Both tests share the resulting DatosProceso, and abrir
 * picks the failure whose file name ends with the given sheet. One test types the identifier and
 * checks the grade that is stored. The other presses Corregir unchanged and expects a refusal, the
 * dialog still open and no grade.
 */
package com.midanix.tcap.gui.tools;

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
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;

import java.math.BigDecimal;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Corregir una hoja a mano (desde la lista de errores de la corrección): con el identificador bien
 * escrito la hoja mal leída se corrige; la de un alumno que no es del curso se rechaza.
 */
class CorregirHojaPruebaTest {

	/**
	 * Created once for the class and shared by both tests.
	 */
	private static ExamenPrueba examen;

	/**
	 * Output of the single correction run; its results are the failures that dialogs are opened
	 * for.
	 */
	private static DatosProceso datos;

	@BeforeAll
	static void preparar() throws Exception {
		CorreccionPrueba.preparar();
		examen = CorreccionPrueba.nuevoExamen();
		datos = CorreccionPrueba.corregir(examen, CorreccionPrueba.hojas(examen));
	}

	private static CorregirHojaPrueba abrir(final String hoja) throws InterruptedException {
		// orElseThrow fails the test if the sheet is not among the failures, for example if it was
		// read without error.
		final FalloCorreccion fallo = datos.getResultados().stream().filter(f -> f.getFichero().endsWith(hoja)).findFirst().orElseThrow();
		// Shown through invokeLater so the test thread is free to find the window with ventana
		// even if setVisible blocks.
		SwingUtilities.invokeLater(() -> TCap.getBean("corregirHojaPrueba", CorregirHojaPrueba.class, TCap.getInstance(), fallo,
				examen.curso(), examen.id(), TipoPlantilla.HR_100x4, TipoIdentificacion.DI,
				CorreccionPrueba.bean(ExamenRepository.class).findFormula(examen.id()), false, false).setVisible(true));
		return ventana(CorregirHojaPrueba.class);
	}

	@Test
	void corrigeLaHojaMalLeidaConElIdentificadorEscrito() throws Exception {
		final CorregirHojaPrueba dialogo = abrir("hoja04.jpg");
		// The identifier field starts empty because it was not read from the sheet.
		assertTrue(enEdt(() -> componente(dialogo.getContentPane(), "texIdentificador", AplTextField.class).isEmpty()));
		// examen.identificador builds the identifier of student 1004 in the form this exam
		// expects.
		enEdt(() -> componente(dialogo.getContentPane(), "texIdentificador", AplTextField.class).setText(examen.identificador("1004")));
		pulsar(dialogo.getContentPane(), "btnCorregir");

		// The dialog closing is how a successful correction shows.
		esperar(() -> !dialogo.isShowing(), 30000);
		assertTrue(dialogo.isCorregido());
		// BigDecimal.equals compares scale too, so the stored grade must be exactly 6.667 with
		// three decimals.
		assertEquals(new BigDecimal("6.667"), nota(examen, "1004"));
	}

	@Test
	void rechazaLaHojaDeUnAlumnoDeOtroCurso() throws Exception {
		final CorregirHojaPrueba dialogo = abrir("hoja05.jpg");
		// Counting messages first lets the wait detect a new message instead of one that was
		// already there.
		final int mensajes = CorreccionPrueba.MENSAJES.size();
		pulsar(dialogo.getContentPane(), "btnCorregir");

		esperar(() -> CorreccionPrueba.MENSAJES.size() > mensajes, 30000);
		// The message is passed as the failure text, so a mismatch shows what was actually said.
		assertTrue(CorreccionPrueba.ultimoMensaje().contains("no está matriculado"), CorreccionPrueba.ultimoMensaje());
		assertTrue(dialogo.isShowing());
		// A refused sheet must leave no grade for the student outside the course.
		assertNull(nota(examen, CorreccionPrueba.FUERA_DEL_CURSO));
		pulsar(dialogo.getContentPane(), "btnSalir");
		esperar(() -> !dialogo.isShowing(), 10000);
	}
}
