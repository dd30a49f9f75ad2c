/*
 * Drives the header-template dialog. It is opened with an over-long title, and Aceptar must show a
 * warning while the dialog stays open. After a short title and bold are set, Aceptar must close
 * it. The generated header image is then read back and must measure 2800 by 320. The bean saved
 * under CabeceraPlantillaPrueba must hold the new first text, the untouched "Parcial" and the bold
 * flag.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static com.midanix.tcap.gui.CursoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CabeceraPlantillaTest {

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
		// la carpeta ~/.tcap, donde se guardan los parámetros, la crea el programa al iniciar la sesión
		Files.createDirectories(Path.of(Misc.getHomeDir()));
	}

	/**
	 * Un título demasiado ancho para la cabecera se avisa y el diálogo sigue abierto; corregido,
	 * Aceptar dibuja la cabecera (Font2Img, 2800 x 320) y guarda los textos y las fuentes.
	 */
	@Test
	void avisaDeUnTituloDemasiadoAnchoYGuardaLaCabecera() throws Exception {
		final AtomicReference<CabeceraPlantilla> dialogo = new AtomicReference<>();
		// The dialog is built inside invokeLater, so the test thread goes on and later finds it by
		// polling the open windows. The title "Título muy largo " repeated 20 times is 17 × 20 =
		// 340 characters.
		SwingUtilities.invokeLater(() -> dialogo.set(new CabeceraPlantilla(TCap.getInstance(), "Cabecera", null, null,
				"Título muy largo ".repeat(20), "Parcial", true, "CabeceraPlantillaPrueba")));
		esperar(() -> abierto() != null, 20000);
		final CabeceraPlantilla cabecera = abierto();
		pulsar(cabecera.getContentPane(), "btnAceptar");
		esperar(() -> "El título es demasiado ancho para la cabecera.".equals(CursoPrueba.ultimoMensaje()), 10000);
		// Checked on the EDT: the dialog still showing after the warning proves Aceptar did not
		// close it.
		assertTrue(enEdt(() -> cabecera.isShowing()));

		enEdt(() -> {
			// Only the first text is replaced; the second text, "Parcial", is left as passed to
			// the constructor and is checked below.
			componente(cabecera.getContentPane(), "texTexto1", AplTextField.class).setText("Mecánica");
			componente(cabecera.getContentPane(), "chkNegrita1", JCheckBox.class).setSelected(true);
		});
		pulsar(cabecera.getContentPane(), "btnAceptar");
		esperar(() -> !cabecera.isShowing(), 10000);

		// ImageIO decodes the header written by the dialog, and its size is checked in pixels.
		final BufferedImage imagen = ImageIO.read(cabecera.getCabecera());
		assertEquals(2800, imagen.getWidth());
		assertEquals(320, imagen.getHeight());
		// The bean is loaded back by the same name passed as the last constructor argument.
		final CabeceraPlantillaBean bean = (CabeceraPlantillaBean) Misc.loadBean(CabeceraPlantillaBean.class, "CabeceraPlantillaPrueba");
		assertEquals("Mecánica", bean.getTexto1());
		assertEquals("Parcial", bean.getTexto2());
		assertTrue(bean.isNegrita1());
	}

	/**
	 * Scans every window for the first showing CabeceraPlantilla, returning null while none is
	 * visible so the wait above keeps polling.
	 */
	private static CabeceraPlantilla abierto() {
		return (CabeceraPlantilla) Arrays.stream(Window.getWindows()).filter(v -> v instanceof CabeceraPlantilla && v.isShowing())
				.findFirst().orElse(null);
	}
}
