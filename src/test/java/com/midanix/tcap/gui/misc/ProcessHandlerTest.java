/*
 * Runs one shell command that writes to both stdout and stderr and exits with code 3, in two ways.
 * RunImageBody.execProgram returns that code as text. A NuProcessBuilder with ProcessHandler as
 * its listener exposes the code and the text of both streams.
 */
package com.midanix.tcap.gui.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.gui.tools.exam.RunImageBody;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProcessHandlerTest {

	/**
	 * 1>&2 sends the second message to stderr, so getSalida must gather stderr as well as stdout.
	 */
	private static final List<String> PROGRAMA = List.of("sh", "-c", "echo hoja-1; echo falta la plantilla 1>&2; exit 3");

	/** Los lanzadores de los programas de las hojas devuelven el código de salida. */
	@Test
	void lanzadorDevuelveElCodigoDeSalida() {
		assertEquals("3", new RunImageBody().execProgram(PROGRAMA));
	}

	@Test
	void recogeLaSalidaYElCodigo() throws InterruptedException {
		final ProcessHandler handler = new ProcessHandler();
		final NuProcessBuilder builder = new NuProcessBuilder(PROGRAMA);
		builder.setProcessListener(handler);
		// In NuProcess a timeout of 0 means waiting with no limit, so the handler has seen the
		// exit before it is read.
		assertEquals(3, builder.start().waitFor(0, TimeUnit.SECONDS));

		assertEquals(3, handler.getCodigoSalida());
		assertTrue(handler.getSalida().contains("hoja-1"));
		assertTrue(handler.getSalida().contains("falta la plantilla"));
	}

}
