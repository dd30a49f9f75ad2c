/*
 * Sustituye al inicio de sesión de las cuentas de Google con OAuth2 para aplicaciones de escritorio
 * (accounts.google.com/o/oauth2/auth y oauth2.googleapis.com/token) en las pruebas y los ensayos: un
 * servidor HTTP local que atiende lo que pide com.midanix.base.oauth2.MakeOAuth2UsingGoogle. No hay
 * usuario ni página de consentimiento: /auth autoriza en el acto a la cuenta indicada y redirige al
 * redirect_uri con un código y el mismo state (otra cuenta recibe error=access_denied). /token cambia
 * ese código, comprobando el code_verifier (PKCE S256), o un token de refresco que haya dado, por un
 * token de acceso. Para usarlo se escribe un fichero de credenciales con credenciales(..) y se indica
 * su ruta en la propiedad del sistema oauth2.clientSecret. No envía correo: el envío por XOAUTH2 va a
 * smtp.gmail.com o, con las propiedades oauth2.smtp.host y oauth2.smtp.port, a CorreoGoogleLocal, que
 * solo admite los tokens de acceso que haya dado este servidor.
 */
package com.google.oauth2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Servidor local de autorización con la forma del de Google.
 */
public final class InicioSesionLocal {

	public static final String CLIENT_ID = "tcap-local.apps.googleusercontent.com";
	public static final String CLIENT_SECRET = "secreto-local";

	private final HttpServer servidor;
	private final String cuenta;
	/** Código emitido y el reto PKCE que lo acompañaba. */
	private final Map<String, String> codigos = new ConcurrentHashMap<>();
	private final Map<String, Boolean> refrescos = new ConcurrentHashMap<>();
	/** Tokens de acceso dados. */
	private final Set<String> accesos = ConcurrentHashMap.newKeySet();

	private InicioSesionLocal(final HttpServer servidor, final String cuenta) {
		this.servidor = servidor;
		this.cuenta = cuenta;
	}

	/**
	 * Arranca el servidor en 127.0.0.1 con un puerto libre.
	 *
	 * @param cuenta cuenta que autoriza el envío (el login_hint que llega)
	 * @return el servidor arrancado
	 * @throws IOException si no se puede abrir el puerto
	 */
	public static InicioSesionLocal arrancar(final String cuenta) throws IOException {
		final HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final InicioSesionLocal local = new InicioSesionLocal(servidor, cuenta);
		servidor.createContext("/auth", local::autorizar);
		servidor.createContext("/token", local::token);
		servidor.start();
		return local;
	}

	public void parar() {
		servidor.stop(0);
	}

	/**
	 * @param token token de acceso
	 * @return si lo ha dado este servidor
	 */
	public boolean isTokenDado(final String token) {
		return accesos.contains(token);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	/**
	 * Escribe en la carpeta un fichero de credenciales como el que da la consola de Google, con las
	 * direcciones de este servidor.
	 *
	 * @param carpeta carpeta del fichero (junto a él se guardan los tokens de refresco)
	 * @return la ruta del fichero client_secret.json
	 * @throws IOException si no se puede escribir
	 */
	public Path credenciales(final Path carpeta) throws IOException {
		Files.createDirectories(carpeta);
		return Files.writeString(carpeta.resolve("client_secret.json"), "{\"installed\":{\"client_id\":\"" + CLIENT_ID
				+ "\",\"client_secret\":\"" + CLIENT_SECRET + "\",\"auth_uri\":\"" + getUrl() + "/auth\",\"token_uri\":\""
				+ getUrl() + "/token\",\"redirect_uris\":[\"http://localhost\"]}}");
	}

	private void autorizar(final HttpExchange exchange) throws IOException {
		final Map<String, String> query = parametros(exchange.getRequestURI().getRawQuery());
		final String destino = query.get("redirect_uri");
		final String estado = "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
		// Only client_id is checked here and redirect_uri is followed as given, unlike Google,
		// which refuses a redirect_uri that doesn't match the client.
		if (!CLIENT_ID.equals(query.get("client_id")) || destino == null) {
			responder(exchange, 400, "{\"error\":\"invalid_request\"}");
			return;
		}
		if (!cuenta.equals(query.get("login_hint"))) {
			redirigir(exchange, destino + "?error=access_denied" + estado);
			return;
		}
		final String codigo = UUID.randomUUID().toString();
		codigos.put(codigo, query.getOrDefault("code_challenge", ""));
		redirigir(exchange, destino + "?code=" + codigo + estado);
	}

	private void token(final HttpExchange exchange) throws IOException {
		final Map<String, String> form = parametros(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
			responder(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		final boolean valido;
		if ("authorization_code".equals(form.get("grant_type"))) {
			final String reto = codigos.remove(String.valueOf(form.get("code")));
			valido = reto != null && reto.equals(s256(form.getOrDefault("code_verifier", "")));
		} else {
			valido = "refresh_token".equals(form.get("grant_type")) && refrescos.containsKey(String.valueOf(form.get("refresh_token")));
		}
		if (!valido) {
			responder(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad Request\"}");
			return;
		}
		// Every grant, a refresh included, gets a new refresh token here, unlike Google, which
		// leaves refresh_token out of a refresh response.
		final String refresco = "1//" + UUID.randomUUID();
		refrescos.put(refresco, true);
		final String acceso = "ya29." + UUID.randomUUID();
		// expires_in is fixed at 3599, yet isTokenDado never checks age, so access tokens here
		// never expire, unlike Google's, which stop working after that time.
		accesos.add(acceso);
		responder(exchange, 200, "{\"access_token\":\"" + acceso + "\",\"expires_in\":3599,\"token_type\":\"Bearer\","
				+ "\"scope\":\"https://mail.google.com/\",\"refresh_token\":\"" + refresco + "\"}");
	}

	private static String s256(final String verificador) {
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(verificador.getBytes(StandardCharsets.US_ASCII)));
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void redirigir(final HttpExchange exchange, final String destino) throws IOException {
		exchange.getResponseHeaders().add("Location", destino);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void responder(final HttpExchange exchange, final int estado, final String json) throws IOException {
		final byte[] datos = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(estado, datos.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(datos);
		}
	}

	private static Map<String, String> parametros(final String texto) {
		final Map<String, String> mapa = new HashMap<>();
		if (texto != null) {
			for (final String par : texto.split("&")) {
				final int igual = par.indexOf('=');
				if (igual > 0) {
					mapa.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
							URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return mapa;
	}
}
