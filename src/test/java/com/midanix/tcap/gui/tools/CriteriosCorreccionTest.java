package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.ExamenPrueba.componente;
import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.escribir;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.midanix.components.AplDecimalField;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CriteriosCorreccionTest {

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
		ExamenPrueba.otroDialogo = d -> { };
	}

	/** Estándar sin calificación mínima: 2 aciertos y 1 fallo con 4 respuestas por pregunta valen 10 · (2 − 1/3) / 3. */
	@Test
	void pruebaElCriterioEstandar() throws Exception {
		final CriteriosCorreccion criterios = abrir(new Formula());
		escribir(criterios, "texCalificacionMinimaE", "");
		escribir(criterios, "texAciertos1", "2");
		escribir(criterios, "texFallos1", "1");
		escribir(criterios, "texBlancos1", "0");
		escribir(criterios, "texRespuestas", "4");
		pulsar(criterios, "btnCalcular");
		assertEquals("5.556", nota(criterios, "texNota1"));
		enEdt(criterios::salir);
	}

	/**
	 * Específico con P = 0: los fallos no restan, así que 30 aciertos, 6 fallos y 14 blancos (50
	 * preguntas) con corte 25 valen 5 + 5 · (30 − 25) / 25, sin dividir entre cero.
	 */
	@Test
	void pruebaElCriterioEspecificoSinPenalizacion() throws Exception {
		final CriteriosCorreccion criterios = abrir(new Formula());
		pulsar(criterios, "radEspecifico");
		escribir(criterios, "texPenalizacion", "0");
		escribir(criterios, "texCorte", "25");
		escribir(criterios, "texTotal", "50");
		escribir(criterios, "texAciertos1", "30");
		escribir(criterios, "texFallos1", "6");
		escribir(criterios, "texBlancos1", "14");
		escribir(criterios, "texRespuestas", "4");
		pulsar(criterios, "btnCalcular");
		assertEquals("6", nota(criterios, "texNota1"));
		// Al salir se guardan los datos de prueba; se limpian para que los blancos no pasen a otras pruebas.
		pulsar(criterios, "btnLimpiar");
		enEdt(criterios::salir);
	}

	/**
	 * Fórmula (JavaScript): sin la penalización proporcional solo restan los grupos completos de P
	 * fallos, así que 1 fallo con P = 3 no resta; al aceptar, la fórmula queda en el objeto recibido.
	 */
	@Test
	void pruebaYGuardaLaFormula() throws Exception {
		final Formula formula = new Formula();
		formula.setTotalPreguntas(3);
		final CriteriosCorreccion criterios = abrir(formula);
		pulsar(criterios, "radFormula");
		escribir(criterios, "texAciertos1", "2");
		escribir(criterios, "texFallos1", "1");
		escribir(criterios, "texRespuestas", "4");
		pulsar(criterios, "btnCalcular");
		assertEquals("6.667", nota(criterios, "texNota1"));
		pulsar(criterios, "btnAceptar");
		esperar(() -> !criterios.isShowing(), 10000);
		assertEquals(TipoCriterio.FORMULA, formula.getCriterio());
		assertEquals(CriteriosCorreccion.FORMULA, formula.getFormula());
	}

	/**
	 * Avanzado: el guion por defecto corre en graal.js sobre las preguntas válidas (la 1 no lo es);
	 * el alumno sin respuestas queda sin nota.
	 */
	@Test
	void calculaElGuionAvanzado() throws Exception {
		final CriteriosCorreccion criterios = abrir(new Formula());
		pulsar(criterios, "radAvanzado");
		pulsar(criterios, "btnRestablecerAvanzado");
		final String[][] alumnos = { { "1", "1", "1", "1" }, { "", "", "", "" }, { "-1", "-1", "-1", "-1" }, { "0", "1", "0", "1" },
				{ "0", "-1", "1", "0" } };
		for (int pregunta = 1; pregunta <= 5; pregunta++) {
			final JCheckBox valida = componente(criterios, "chkValida" + pregunta, JCheckBox.class);
			if (enEdt(valida::isSelected) != pregunta > 1) {
				enEdt(() -> valida.doClick());
			}
			escribir(criterios, "texRespuesta" + pregunta, "4");
			escribir(criterios, "texCorrecta" + pregunta, "1");
			for (int alumno = 0; alumno < 5; alumno++) {
				escribir(criterios, "texPregunta" + pregunta + (char) ('A' + alumno), pregunta == 1 ? "" : alumnos[alumno][pregunta - 2]);
			}
		}
		pulsar(criterios, "btnCalcularAvanzado");
		assertEquals("10", nota(criterios, "texNotaAvanzado1"));
		assertNull(nota(criterios, "texNotaAvanzado2"));
		assertEquals("-3.333", nota(criterios, "texNotaAvanzado3"));
		assertEquals("5", nota(criterios, "texNotaAvanzado4"));
		assertEquals("1.667", nota(criterios, "texNotaAvanzado5"));
		enEdt(criterios::salir);
	}

	/**
	 * Avanzado: marcar o desmarcar la casilla de válida de una pregunta habilita o deshabilita sus
	 * celdas de alumnos, su número de respuestas y su respuesta correcta.
	 */
	@Test
	void laCasillaDeValidaHabilitaLasCeldasDeSuPregunta() throws Exception {
		final CriteriosCorreccion criterios = abrir(new Formula());
		pulsar(criterios, "radAvanzado");
		final JCheckBox valida = componente(criterios, "chkValida1", JCheckBox.class);
		for (int vez = 0; vez < 2; vez++) {
			final boolean antes = enEdt(valida::isSelected);
			enEdt(() -> valida.doClick());
			assertEquals(!antes, enEdt(valida::isSelected));
			for (final String campo : new String[] { "texPregunta1A", "texRespuesta1", "texCorrecta1" }) {
				assertEquals(!antes, enEdt(() -> componente(criterios, campo, Component.class).isEnabled()), campo);
			}
		}
		enEdt(criterios::salir);
	}

	private static CriteriosCorreccion abrir(final Formula formula) throws Exception {
		SwingUtilities.invokeLater(
				() -> TCap.getBean("criteriosCorreccion", CriteriosCorreccion.class, TCap.getInstance(), formula).setVisible(true));
		esperar(() -> ExamenPrueba.abierta(CriteriosCorreccion.class) != null, 20000);
		return ExamenPrueba.abierta(CriteriosCorreccion.class);
	}

	/** La nota del campo sin ceros a la derecha, o null si está vacío. */
	private static String nota(final CriteriosCorreccion criterios, final String campo) {
		final BigDecimal nota = enEdt(() -> componente(criterios, campo, AplDecimalField.class).getValue());
		return nota == null ? null : nota.stripTrailingZeros().toPlainString();
	}
}
