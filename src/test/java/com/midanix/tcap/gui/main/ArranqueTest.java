package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.Escenario.componente;
import static com.midanix.tcap.gui.main.Escenario.enEdt;
import static com.midanix.tcap.gui.main.Escenario.escribir;
import static com.midanix.tcap.gui.main.Escenario.esperar;
import static com.midanix.tcap.gui.main.Escenario.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.Registro;
import com.midanix.tcap.gui.tools.SeleccionarInicio;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * El arranque tal como lo recorre el usuario (jobs.md §2): registro, elección de inicio, creación de
 * la base de datos, conexión, autenticación, grupo, menú principal y salida. Cada prueba sigue
 * donde lo dejó la anterior, con una carpeta personal y un esquema propios.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArranqueTest {

	private static final String CORREO = "tstarranque@example.com";

	private String homeAnterior;
	private Escenario escenario;
	private TCap tcap;

	@BeforeAll
	void arrancar() throws Exception {
		homeAnterior = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("tcap-arranque").toString());
		escenario = new Escenario();
		enEdt(() -> tcap = new TCap());
	}

	@AfterAll
	void terminar() {
		escenario.parar();
		enEdt(() -> tcap.dispose());
		System.setProperty("user.home", homeAnterior);
	}

	private JPanel inicio() {
		return enEdt(() -> (JPanel) tcap.formulario);
	}

	@Test
	@Order(1)
	void elRegistroConElNombreVacioAvisaYNoSigue() {
		assertInstanceOf(Registro.class, inicio());
		enEdt(() -> {
			escribir(inicio(), "texCorreo", CORREO);
			escribir(inicio(), "texRepetirCorreo", CORREO);
			pulsar(inicio(), "btnAceptar");
		});
		esperar(() -> escenario.ultimoMensaje() != null, 5000);
		assertTrue(escenario.ultimoMensaje().contains("obligatorio"), escenario.ultimoMensaje());
		assertInstanceOf(Registro.class, inicio());
		assertFalse(Files.exists(Path.of(System.getProperty("user.home"), ".tcap", "config.xml")));
	}

	@Test
	@Order(2)
	void sinServidorDeLicenciasElRegistroSigueConLaEleccionDeInicio() {
		escenario.otroDialogo = d -> {
			if (d instanceof SeleccionarInicio) {
				componente(d, "radCrear", JRadioButton.class).setSelected(true);
				pulsar(d, "btnAceptar");
			}
		};
		enEdt(() -> {
			escribir(inicio(), "texUsuario", "Profesora de prueba");
			pulsar(inicio(), "btnAceptar");
		});
		esperar(() -> tcap.formulario instanceof ConectarBD, 30000);
		assertTrue(escenario.ultimoMensaje().contains(CORREO), escenario.ultimoMensaje());
	}
}
