package com.midanix.base.tool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.midanix.base.exception.InfrastructureException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Traducción de textos con la API REST de Google Cloud Translation (v2). Los textos se envían
 * como HTML. La dirección del servicio se puede cambiar con la propiedad del sistema
 * <code>google.translate.url</code>.
 */
public class GoogleTranslate {

	/** Propiedad del sistema con la dirección del servicio. */
	public static final String URL_PROPERTY = "google.translate.url";

	/** Dirección del servicio por defecto. */
	public static final String DEFAULT_URL = "https://translation.googleapis.com/language/translate/v2";

	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private final String apiKey;
	private final String url;
	private final HttpClient client;
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * @param apiKey clave de la API de Google
	 */
	public GoogleTranslate(final String apiKey) {
		this.apiKey = apiKey;
		this.url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	/**
	 * Traduce un texto.
	 *
	 * @param text texto, en HTML o plano
	 * @param sourceLang idioma del texto (código ISO 639-1)
	 * @param targetLang idioma de la traducción
	 * @return la traducción
	 * @throws InfrastructureException si no se puede llegar al servicio o si responde con un error;
	 *         entonces el mensaje es la descripción del error tal como la devuelve (por ejemplo
	 *         <code>{error={code=400, message=API key not valid...}}</code>)
	 */
	public String translate(final String text, final String sourceLang, final String targetLang) {
		if (StringUtils.isBlank(text)) {
			return text;
		}
		final String cuerpo = "q=" + encode(text) + "&source=" + encode(sourceLang) + "&target=" + encode(targetLang)
				+ "&format=html";
		final HttpRequest request = HttpRequest.newBuilder(URI.create(url + "?key=" + encode(apiKey)))
				.timeout(TIMEOUT)
				.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(cuerpo, StandardCharsets.UTF_8))
				.build();
		try {
			final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() != 200) {
				throw new InfrastructureException(describirError(response));
			}
			final JsonNode traducciones = mapper.readTree(response.body()).path("data").path("translations");
			if (!traducciones.isArray() || traducciones.isEmpty()) {
				throw new InfrastructureException("Respuesta del traductor sin traducción: " + response.body());
			}
			return traducciones.get(0).path("translatedText").asText();
		} catch (final IOException e) {
			throw new InfrastructureException(e);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InfrastructureException(e);
		}
	}

	private String describirError(final HttpResponse<String> response) {
		try {
			return mapper.readValue(response.body(), Map.class).toString();
		} catch (final IOException e) {
			return "{error={code=" + response.statusCode() + ", message=" + response.body() + "}}";
		}
	}

	private static String encode(final String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
