/*
 * Checks that AplOptionPane builds its own JButtons as options and reports the index of the
 * pressed button as its value. When no button was pressed, or the value is cleared, the value is
 * CLOSED_OPTION. The second test configures the shared CUSTOM option before building a pane from
 * it.
 */
package com.midanix.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.midanix.components.AplOptionPane.Opcion;

import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class AplOptionPaneTest {

	private static JButton boton(final AplOptionPane pane, final int index) {
		return (JButton) pane.getOptions()[index];
	}

	@Test
	void laRespuestaEsLaPosicionDelBotonPulsadoOCerradoSinPulsar() {
		// The last argument, 2, makes the third button the initial value.
		final AplOptionPane pane = new AplOptionPane(null, "¿Guardar?", "Salir", JOptionPane.QUESTION_MESSAGE, Opcion.YES_NO_CANCEL, 2);
		assertEquals(3, pane.getOptions().length);
		assertSame(boton(pane, 2), pane.getInitialValue());
		assertEquals(JOptionPane.CLOSED_OPTION, pane.getValue());
		// Pressing the button at index 1 gives NO_OPTION, whose JOptionPane value is 1.
		boton(pane, 1).doClick();
		assertEquals(JOptionPane.NO_OPTION, pane.getValue());
		// Clearing the value with null reads back as CLOSED_OPTION (-1), not null.
		pane.setValue(null);
		assertEquals(JOptionPane.CLOSED_OPTION, pane.getValue());

		final AplOptionPane aviso = new AplOptionPane(null, "Aviso", "Aviso", JOptionPane.WARNING_MESSAGE);
		assertEquals("Aceptar", boton(aviso, 0).getText());
		boton(aviso, 0).doClick();
		assertEquals(0, aviso.getValue());
	}

	@Test
	void laOpcionPersonalizadaTomaSusTextosYMnemonicos() {
		// CUSTOM is an enum constant, so setValues changes it for every later use in this JVM. The
		// mnemonic 'o' is lowercase yet maps to VK_O.
		Opcion.CUSTOM.setValues(new Object[] { "Reemplazar", "Cancelar", "Conservar" }, 'R', 'C', 'o');
		final AplOptionPane pane = new AplOptionPane(null, "Existe", "Fichero", JOptionPane.WARNING_MESSAGE, Opcion.CUSTOM, 1);
		assertEquals("Conservar", boton(pane, 2).getText());
		assertEquals(KeyEvent.VK_O, boton(pane, 2).getMnemonic());
		assertSame(boton(pane, 1), pane.getInitialValue());
		boton(pane, 2).doClick();
		assertEquals(2, pane.getValue());
	}
}
