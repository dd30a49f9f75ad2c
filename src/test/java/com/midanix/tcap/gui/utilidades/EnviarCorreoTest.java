package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.main.Alumnos;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnviarCorreoTest {

	private final GreenMail servidor = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
	}

	@AfterEach
	void parar() {
		servidor.stop();
	}

	/**
	 * Desde Alumnos, el correo HTML va por el servidor SMTP configurado a los alumnos marcados que tienen
	 * correo, con el remitente de la pantalla (la dirección de los ajustes y el nombre escrito).
	 */
	@Test
	void enviaElCorreoALosAlumnosMarcados() throws Exception {
		servidor.start();
		final EnviarCorreo pantalla = enviar(servidor.getSmtp().getPort(), TCapMisc.TipoConexion.NINGUNO, 2,
				"71111111A;Ana;Uno;ana@example.com", "72222222B;Blas;Dos;blas@example.com", "73333333C;Carla;Tres");
		esperar(() -> !CursoPrueba.MENSAJES.isEmpty(), 20000);
		assertEquals("Se ha enviado el correo a 2 alumnos.", CursoPrueba.ultimoMensaje());
		final MimeMessage[] recibidos = servidor.getReceivedMessages();
		// Una copia por destinatario (van en copia oculta): Ana y Blas; Carla no tiene correo.
		assertEquals(2, recibidos.length);
		assertEquals("Profesora Prueba <profesora@example.com>", recibidos[0].getFrom()[0].toString());
		assertEquals("Revisión del examen", recibidos[0].getSubject());
		assertTrue(GreenMailUtil.getBody(recibidos[0]).contains("<b>lunes</b>"), GreenMailUtil.getBody(recibidos[0]));
		enEdt(() -> pantalla.salir());
	}

	/**
	 * Con SSL/TLS y un servidor de certificado no reconocido, si el usuario no confía en él el correo no
	 * se envía y el certificado no se añade al almacén de la aplicación.
	 */
	@Test
	void noInstalaElCertificadoDelServidorSiNoSeConfiaEnEl() throws Exception {
		final GreenMail seguro = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
		final Path almacen = Path.of(Misc.getHomeDir(), "jssecacerts");
		try {
			seguro.start();
			final EnviarCorreo pantalla = enviar(seguro.getSmtps().getPort(), TCapMisc.TipoConexion.SSL_TLS, 1,
					"74444444D;Dora;Cuatro;dora@example.com");
			esperar(() -> !CursoPrueba.MENSAJES.isEmpty(), 40000);
			// Tras el aviso del error, ni llega el correo ni se crea el almacén.
			assertEquals(0, seguro.getReceivedMessages().length);
			assertFalse(Files.exists(almacen));
			enEdt(() -> pantalla.salir());
		} finally {
			seguro.stop();
			Files.deleteIfExists(almacen);
		}
	}

	/**
	 * Configura el servidor de correo en 127.0.0.1 con ese puerto y esa seguridad, abre Enviar correo
	 * desde Alumnos con un curso de esos alumnos, espera a que estén marcados los que tienen correo y
	 * envía el mensaje.
	 */
	private static EnviarCorreo enviar(final int puerto, final TCapMisc.TipoConexion tipo, final int marcados, final String... alumnos)
			throws Exception {
		final UserData datos = UserData.getInstance();
		datos.setServidor("127.0.0.1");
		datos.setPuerto(String.valueOf(puerto));
		datos.setTipoConexion(tipo);
		datos.setRemitente("profesora@example.com");
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso(alumnos);
		final Alumnos pantallaAlumnos = CursoPrueba.abrirAlumnos();
		CursoPrueba.elegirCurso(pantallaAlumnos, curso);
		CursoPrueba.pulsarSinEsperar(pantallaAlumnos.getContentPane(), "btnEnviarCorreos");
		final EnviarCorreo pantalla = CursoPrueba.ventana(EnviarCorreo.class);
		final AplCheckboxList<?> lista = componente(pantalla, "lisAlumnos", AplCheckboxList.class);
		esperar(() -> lista.getModel().getSize() == marcados && lista.getSelectedCheckboxsCount() == marcados, 20000);
		enEdt(() -> {
			componente(pantalla, "texNombre", AplTextField.class).setText("Profesora Prueba");
			componente(pantalla, "texAsunto", AplTextField.class).setText("Revisión del examen");
			componente(pantalla, "htmlCuerpo", HTMLEditorPane.class).setText("<p>La revisión es el <b>lunes</b>.</p>");
		});
		CursoPrueba.MENSAJES.clear();
		CursoPrueba.pulsarSinEsperar(pantalla, "btnCorreo");
		return pantalla;
	}
}
