package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.consultar;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplTextField;
import com.midanix.tcap.gui.FichasPrueba;

import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CentrosTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** Un centro nuevo no se guarda sin nombre; con él se guarda. */
	@Test
	void guardaUnCentroNuevoYPideSuNombre() throws Exception {
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		pulsar(ficha, "btnNuevo");
		esperar(() -> componente(ficha, "texSiglas", AplTextField.class).isEnabled(), 20000);
		enEdt(() -> componente(ficha, "texSiglas", AplTextField.class).setText("CT1"));
		FichasPrueba.MENSAJES.clear();
		pulsar(ficha, "btnGuardar");
		esperar(() -> !FichasPrueba.MENSAJES.isEmpty(), 20000);
		assertEquals("El campo «Nombre» es obligatorio.", FichasPrueba.ultimoMensaje());

		enEdt(() -> componente(ficha, "texNombre", AplTextField.class).setText("Centro de prueba"));
		pulsar(ficha, "btnGuardar");
		FichasPrueba.esperarCarga(ficha, () -> !componente(ficha, "texNombre", AplTextField.class).isEnabled());
		assertEquals(List.of("Centro de prueba"), consultar("SELECT nombre FROM centro WHERE codigo = 'CT1'"));
	}

	/** Cambiar las siglas de un centro a las de otro avisa y no cambia nada. */
	@Test
	void noCambiaLasSiglasAUnasQueYaExisten() throws Exception {
		FichasPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".centro (codigo, nombre) VALUES ('CT2', 'Dos'), ('CT3', 'Tres')");
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		pulsar(ficha, "btnUltimo");
		esperar(() -> "CT3".equals(componente(ficha, "texSiglas", AplTextField.class).getText()), 20000);
		pulsar(ficha, "btnEditarClave");
		esperar(() -> componente(ficha, "texSiglas", AplTextField.class).isEnabled(), 20000);
		enEdt(() -> componente(ficha, "texSiglas", AplTextField.class).setText("CT2"));
		FichasPrueba.MENSAJES.clear();
		pulsar(ficha, "btnGuardar");
		esperar(() -> !FichasPrueba.MENSAJES.isEmpty(), 20000);
		assertEquals("Ya existe un centro con esas siglas.", FichasPrueba.ultimoMensaje());
		assertEquals(List.of("Tres"), consultar("SELECT nombre FROM centro WHERE codigo = 'CT3'"));
	}
}
