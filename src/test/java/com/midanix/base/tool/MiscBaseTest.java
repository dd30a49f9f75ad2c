/*
 * Exercises the static helpers of MiscBase. These are placeholder substitution, null-tolerant
 * equals and compare, locale-dependent number formatting and parsing, strict date parsing, DNI
 * letter, email and numeric checks, and shrinking a rectangle to fit a box. The tests only assert
 * return values. The number checks change the default FORMAT locale and restore it in a finally
 * block, so later tests see the earlier locale.
 */
package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MiscBaseTest {

	@Test
	void buildParamStringSustituyeCadaMarcaUnaSolaVez() {
		// {0} appears twice and both are replaced, while "%#for%" is not a placeholder and passes
		// through unchanged.
		assertEquals("SELECT TEXTO, ID FROM PREGUNTA WHERE TEXTO LIKE '%#for%'",
				MiscBase.buildParamString("SELECT {0}, ID FROM {1} WHERE {0} LIKE '%#for%'", "TEXTO", "PREGUNTA"));
		// Más de diez parámetros: {1} no se confunde con {10}
		assertEquals("START|a|b|c|d|e|f|g|h|i|j|k|l|END", MiscBase.buildParamString(
				"START|{0}|{1}|{2}|{3}|{4}|{5}|{6}|{7}|{8}|{9}|{10}|{11}|END",
				new Object[] { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l" }));
		// Las llaves de LaTeX se conservan
		assertEquals("N = {{C - {E \\over P}}\\over V}",
				MiscBase.buildParamString("{0} = {{{1} - {{2} \\over {3}}}\\over {4}}", "N", "C", "E", "P", "V"));
		// Un valor con marcas no se vuelve a sustituir, una marca sin valor se queda y null se escribe
		assertEquals("x{1} null {2}", MiscBase.buildParamString("{0} {1} {2}", "x{1}", null));
		// A Long argument is written as its plain digits, so 7L becomes "7" with no grouping or
		// suffix.
		assertEquals("UPDATE ALUMNO SET ID = 12345678 WHERE ID = 7",
				MiscBase.buildParamString("UPDATE ALUMNO SET ID = {0} WHERE ID = {1}", "12345678", 7L));
	}

	@Test
	void comparacionesAdmitenNulos() {
		// Plantilla de corrección: una opción anulada (null) coincide con cualquier respuesta
		assertTrue(MiscBase.equals(null, true, null, Boolean.TRUE));
		assertTrue(MiscBase.equals(Boolean.TRUE, true, null, Boolean.TRUE));
		assertFalse(MiscBase.equals(Boolean.FALSE, true, null, Boolean.TRUE));
		assertFalse(MiscBase.equals("a", false, "a", "b"));
		assertTrue(MiscBase.equals(null, null));

		// A null always sorts first here: compare(null, 1L) is -1 and compare("b", null) is 1.
		assertEquals(-1, MiscBase.compare(null, 1L));
		assertEquals(1, MiscBase.compare("b", null));
		// The underscores only group digits, so the values are 200100 and 40110 and compare as
		// plain ints.
		assertTrue(MiscBase.compare(20_01_00, 4_01_10) > 0);
	}

	@Test
	void numerosFechasYTextos() {
		final Locale anterior = Locale.getDefault(Locale.Category.FORMAT);
		// Spanish formatting uses a comma for decimals and a dot for grouping, which the expected
		// "1.234,57" depends on.
		Locale.setDefault(Locale.Category.FORMAT, Locale.of("es", "ES"));
		try {
			// 1234.565 at two decimals shows the final 5 rounding up to .57.
			final String texto = MiscBase.formatNumber(2, new BigDecimal("1234.565"));
			assertEquals("1.234,57", texto);
			// BigDecimal.equals also compares scale, so the parsed value must come back with
			// exactly two decimals.
			assertEquals(new BigDecimal("1234.57"), MiscBase.parseBigDecimal(texto));
			// Trailing letters make the whole text invalid rather than yielding the leading 12.
			assertNull(MiscBase.parseBigDecimal("12abc"));
			assertNull(MiscBase.parseBigDecimal(" "));
			assertNull(MiscBase.formatNumber(2, null));
		} finally {
			Locale.setDefault(Locale.Category.FORMAT, anterior);
		}

		assertEquals("2023-02-01 09:30", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(MiscBase.parseDate("01-02-2023 09:30", "dd-MM-yyyy HH:mm")));
		// 31 February gives null, so the date is parsed strictly and does not roll over into
		// March.
		assertNull(MiscBase.parseDate("31-02-2023 09:30", "dd-MM-yyyy HH:mm"));

		assertEquals("Z", MiscBase.getDniLetter("12345678"));
		assertEquals("L", MiscBase.getDniLetter("X1234567"));
		// A letter among the digits gives an empty string rather than null.
		assertEquals("", MiscBase.getDniLetter("1234A678"));

		assertTrue(MiscBase.isEmail("nombre.apellido@centro.edu.es"));
		assertFalse(MiscBase.isEmail("nombre@centro"));
		assertFalse(MiscBase.isNumeric(""));
		assertTrue(MiscBase.isNumeric("7"));

		// Sólo se reduce, sin perder la proporción
		assertEquals(new Rectangle(740, 370), MiscBase.scaleDimension(new Rectangle(1480, 740), 740, 1046));
		// In the call above, 1480x740 must fit 740x1046. The width factor is 740/1480 = 0.5 and
		// the height factor is 1046/740 ≈ 1.41. The smaller factor, 0.5, gives 740x370. Here
		// 200x100 already fits 400x320, so it is returned unchanged and never enlarged.
		assertEquals(new Rectangle(200, 100), MiscBase.scaleDimension(new Rectangle(200, 100), 400, 320));
	}
}
