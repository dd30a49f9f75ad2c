package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoogleTranslateTest {

	private HttpServer server;

	@BeforeEach
	void arrancarServicio() throws IOException {
		// Servicio local con las respuestas de la API v2: traducción, o error 400 con otra clave
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/v2", exchange -> {
			final String cuerpo = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			final boolean clave = "key=buena".equals(exchange.getRequestURI().getRawQuery());
			final String json = clave && cuerpo.equals("q=<b>hola</b>&source=es&target=en&format=html")
					? "{\"data\":{\"translations\":[{\"translatedText\":\"<b>hello</b>\"}]}}"
					: "{\"error\":{\"code\":400,\"message\":\"API key not valid. Please pass a valid API key.\"}}";
			final byte[] datos = json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(clave ? 200 : 400, datos.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(datos);
			}
		});
		server.start();
		System.setProperty(GoogleTranslate.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
	}

	@AfterEach
	void pararServicio() {
		System.clearProperty(GoogleTranslate.URL_PROPERTY);
		server.stop(0);
	}

	@Test
	void traduceYDevuelveElErrorDeLaClave() {
		assertEquals("<b>hello</b>", new GoogleTranslate("buena").translate("<b>hola</b>", "es", "en"));
		assertEquals(" ", new GoogleTranslate("buena").translate(" ", "es", "en"));

		// Propiedades rechaza la clave si la respuesta lleva code=400 y API key not valid
		final String error = new GoogleTranslate("mala").translate("comprobar clave", "es", "en");
		assertTrue(error.contains("code=400") && error.contains("API key not valid"), error);
	}
}
