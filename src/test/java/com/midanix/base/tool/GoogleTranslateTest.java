package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.translate.TraductorLocal;
import com.midanix.base.exception.InfrastructureException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoogleTranslateTest {

	private HttpServer server;

	@BeforeEach
	void arrancarServicio() throws IOException {
		// Servicio local con la forma de la API v2 (stubs/com/google/translate), que solo admite la clave "buena"
		server = TraductorLocal.arrancar(0, "buena");
		System.setProperty(GoogleTranslate.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/language/translate/v2");
	}

	@AfterEach
	void pararServicio() {
		// Cleared so no later test in the same JVM reaches a stopped server.
		System.clearProperty(GoogleTranslate.URL_PROPERTY);
		server.stop(0);
	}

	@Test
	void traduceOFallaConElErrorDeLaClave() {
		// The markup and the $...$ formula must come back unchanged around the translated text.
		assertEquals("<b>[en] HOLA</b> $x^2$", new GoogleTranslate("buena").translate("<b>hola</b> $x^2$", "es", "en"));
		assertEquals(" ", new GoogleTranslate("buena").translate(" ", "es", "en"));

		// Propiedades rechaza la clave si el error lleva code=400 y API key not valid
		final String error = assertThrows(InfrastructureException.class,
				() -> new GoogleTranslate("mala").translate("comprobar clave", "es", "en")).getMessage();
		assertTrue(error.contains("code=400") && error.contains("API key not valid"), error);
	}
}
