/*
 * Tests AplTextField and AplDecimalField: reading numbers from text, and length and character
 * limits taken from Bean Validation annotations on an entity's fields. It also covers the
 * background of a required field and the empty state of a decimal field being edited. The nested
 * Entidad only carries annotations; its fields are never set.
 */
package com.midanix.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AbstractAplField.DocumentType;
import com.midanix.components.misc.MiscComponent;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.validation.constraints.Digits;
import javax.validation.constraints.Size;

import org.junit.jupiter.api.Test;

class AplTextFieldTest {

	/** Entidad de la que los campos toman sus longitudes. */
	static class Entidad {
		/**
		 * max = 5 is the length limit the document test expects for "codigo".
		 */
		@Size(max = 5)
		private String codigo;
		/**
		 * integer = 3 gives the three-digit limit seen when "12345" reads back as 123.
		 */
		@Digits(integer = 3, fraction = 0)
		private Integer numero;
	}

	@Test
	void losNumerosSeLeenDelTextoYUnCampoVacioEsNuloOCero() {
		final AplTextField tex = new AplTextField();
		// Blank text counts as empty. getNumber() then gives null, while getNumber(true) gives 0.
		tex.setText("   ");
		assertTrue(tex.isEmpty());
		assertNull(tex.getNumber());
		assertEquals(0, tex.getNumber(true));
		tex.setNumber(42);
		assertFalse(tex.isEmpty());
		assertEquals(42, tex.getNumber());
		// 9876543210 is beyond the int range, so it is read with getNumber(Long.class).
		tex.setText("9876543210");
		assertEquals(9876543210L, tex.getNumber(Long.class));
		// Text only partly numeric gives null rather than 12.
		tex.setText("12ab");
		assertNull(tex.getNumber());
		tex.setNumber(null);
		assertEquals("", tex.getText());
	}

	@Test
	void elDocumentoLimitaLaLongitudYLosCaracteresSegunLaEntidad() {
		final AplTextField tex = new AplTextField();
		tex.setDocumentType(Entidad.class, "codigo", DocumentType.TEXT);
		// Text longer than five characters is cut to its first five rather than rejected.
		tex.setText("ABCDEFG");
		assertEquals("ABCDE", tex.getText());

		tex.setDocumentType(Entidad.class, "codigo", DocumentType.TEXT, AplTextField.NUMBERS);
		// With NUMBERS, "12a" is rejected whole, leaving empty text, while "1234567" is truncated
		// to five digits.
		tex.setText("12a");
		assertEquals("", tex.getText());
		tex.setText("1234567");
		assertEquals("12345", tex.getText());

		tex.setDocumentType(Entidad.class, "numero", DocumentType.NUMERIC);
		// The numeric document does not accept the minus sign, so "-5" leaves the field empty.
		tex.setText("-5");
		assertEquals("", tex.getText());
		tex.setText("12345");
		assertEquals(123, tex.getNumber());
	}

	@Test
	void unCampoObligatorioSoloSeColoreaHabilitado() {
		final AplTextField tex = new AplTextField();
		final Color base = tex.getBackground();
		// The required colour applies only while the field is enabled; disabling it brings back
		// the base background.
		tex.setNullable(false);
		assertEquals(MiscComponent.getNotNullableColor(), tex.getBackground());
		tex.setEnabled(false);
		assertEquals(base, tex.getBackground());
	}

	@Test
	void unDecimalQueSoloTieneSignoYSeparadorEstaVacio() {
		final AplDecimalField dec = new AplDecimalField(8, 2, true);
		// Al entrar en el campo el texto pasa a editarse sin formato.
		for (final FocusListener fl : dec.getFocusListeners()) {
			// The focus listeners are called directly, so no window or real focus is needed.
			fl.focusGained(new FocusEvent(dec, FocusEvent.FOCUS_GAINED));
		}
		// Text holding only a sign and the decimal separator has no value and counts as empty.
		dec.setText("-,");
		assertNull(dec.getValue());
		assertTrue(dec.isEmpty());
	}
}
