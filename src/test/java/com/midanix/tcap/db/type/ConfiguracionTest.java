/*
 * Checks that Configuracion, sized for two positions, keeps each position's question id and answer
 * ids, returns the questions in position order as a new array on each call, and rejects positions
 * beyond its size.
 */
package com.midanix.tcap.db.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ConfiguracionTest {

	@Test
	void guardaLasRespuestasDeCadaPosicionYDevuelveUnaCopia() {
		Configuracion configuracion = new Configuracion(2);
		configuracion.setPregunta(0, 10L, new Long[] { 1L, 2L });
		configuracion.setPregunta(1, 20L, new Long[] { 3L });

		assertArrayEquals(new Long[] { 10L, 20L }, configuracion.getPreguntas());
		assertArrayEquals(new Long[] { 3L }, configuracion.getRespuestas(1));
		assertNotSame(configuracion.getPreguntas(), configuracion.getPreguntas());
		// Valid positions are 0 and 1 for a size of 2, so position 2 fails with an out-of-bounds
		// exception.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> configuracion.setPregunta(2, 30L, new Long[0]));
	}
}
