package com.midanix.base.oauth2;

import static com.midanix.base.aspect.AplLogger.LOG;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Envío de correo por una cuenta de Google con OAuth2 (aplicación de escritorio).
 * <ol>
 * <li>Con un token de refresco guardado de la cuenta se pide un token de acceso al
 * <code>token_uri</code> de las credenciales.</li>
 * <li>Si no lo hay, se abre el navegador en el <code>auth_uri</code> para que el usuario autorice
 * la aplicación; Google devuelve el código a un servidor local (127.0.0.1) y se cambia por los
 * tokens (con PKCE). El token de refresco se guarda en la carpeta <code>oauth2</code> junto a las
 * credenciales.</li>
 * <li>El mensaje se envía por SMTP con el mecanismo XOAUTH2.</li>
 * </ol>
 */
public class MakeOAuth2UsingGoogle {

	/**
	 * Used only when the credentials file has no auth_uri or token_uri.
	 */
	private static final String AUTH_URI = "https://accounts.google.com/o/oauth2/auth";
	private static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
	private static final String TOKENS_DIR = "oauth2";
	/**
	 * One name serves as the form parameter, the grant type, the JSON field and the key in the
	 * tokens file.
	 */
	private static final String REFRESH_TOKEN = "refresh_token";
	/**
	 * Limits connecting and each token request. The wait for the user is governed by
	 * ESPERA_AUTORIZACION instead.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);
	/** Tiempo que se espera a que el usuario autorice la aplicación en el navegador. */
	private static final long ESPERA_AUTORIZACION = 5;

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	/**
	 * Obtiene un token de acceso para la cuenta de la configuración.
	 *
	 * @param cfg configuración; se usan la cuenta, los permisos y el fichero de credenciales
	 * @return el token de acceso
	 * @throws IOException si no existe o no se puede leer el fichero de credenciales (la excepción
	 *             NoSuchFileException lleva su ruta), o falla la comunicación
	 * @throws GeneralSecurityException si no se puede generar la verificación PKCE
	 * @throws OAuth2Exception si Google rechaza la autorización o no se autoriza a tiempo
	 */
	public String getOAuth2AccessToken(final OAuth2Global cfg) throws IOException, GeneralSecurityException,
			OAuth2Exception {
		// Credentials are read on every call, so a replaced file takes effect without restarting.
		final Credenciales credenciales = leerCredenciales(Paths.get(cfg.getClientSecret()));
		final Path tokens = getFicheroTokens(cfg);

		// With a stored refresh token the browser is avoided. Without one, or once it is rejected,
		// the user must authorize again.
		final String refresco = leerRefresco(tokens);
		if (refresco != null) {
			final Map<String, String> params = new LinkedHashMap<>();
			params.put("client_id", credenciales.clientId);
			params.put("client_secret", credenciales.clientSecret);
			params.put(REFRESH_TOKEN, refresco);
			params.put("grant_type", REFRESH_TOKEN);
			try {
				return pedirToken(credenciales.tokenUri, params).path("access_token").asText();
			} catch (final OAuth2Exception e) {
				// El token de refresco ya no vale (revocado o caducado): se vuelve a autorizar
				LOG.info("Se vuelve a autorizar la cuenta " + cfg.getUsername() + ": " + e.getMessage());
				// Only a rejection deletes the file. A network IOException propagates and keeps
				// the token for the next try.
				Files.deleteIfExists(tokens);
			}
		}
		return autorizar(cfg, credenciales, tokens);
	}

	/**
	 * Envía el mensaje de la configuración.
	 *
	 * @param cfg configuración con el servidor, la cuenta y el mensaje
	 * @param accessToken token de acceso de la cuenta
	 * @throws MessagingException si falla el envío
	 * @throws IOException si no se puede adjuntar el fichero
	 */
	public void sendMessage(final OAuth2Global cfg, final String accessToken) throws MessagingException, IOException {
		final Properties props = new Properties();
		props.put("mail.smtp.host", cfg.getHost());
		props.put("mail.smtp.port", cfg.getPort());
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		// Port 465 uses implicit SSL. Any other port must upgrade with STARTTLS or the connection
		// fails.
		if ("465".equals(cfg.getPort())) {
			props.put("mail.smtp.ssl.enable", "true");
		} else {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		final Session session = Session.getInstance(props);

		final MimeMessage message = new MimeMessage(session);
		// A null or blank from sends as the account itself.
		message.setFrom(new InternetAddress(cfg.getFrom() == null || cfg.getFrom().isBlank() ? cfg.getUsername()
				: cfg.getFrom()));
		// to must not be null. Each address is parsed here, and a malformed one throws before
		// anything is sent.
		for (final String destino : cfg.getTo()) {
			message.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(destino));
		}
		message.setSubject(cfg.getSubject(), StandardCharsets.UTF_8.name());

		final BodyPart cuerpo;
		// A ready bodyPart wins and body is ignored. A null body sends an empty HTML part.
		if (cfg.getBodyPart() != null) {
			cuerpo = cfg.getBodyPart();
		} else {
			cuerpo = new MimeBodyPart();
			cuerpo.setContent(cfg.getBody() == null ? "" : cfg.getBody(), "text/html; charset=UTF-8");
		}
		final Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(cuerpo);
		if (cfg.getFile() != null) {
			final MimeBodyPart adjunto = new MimeBodyPart();
			adjunto.setDataHandler(new DataHandler(new FileDataSource(cfg.getFile())));
			// Without filename, the attachment takes the last element of the file path.
			adjunto.setFileName(cfg.getFilename() == null ? Paths.get(cfg.getFile()).getFileName().toString()
					: cfg.getFilename());
			multipart.addBodyPart(adjunto);
		}
		message.setContent(multipart);
		message.saveChanges();

		try (Transport transport = session.getTransport("smtp")) {
			// The access token goes as the password, which XOAUTH2 sends as the bearer token. The
			// port must parse as an integer.
			transport.connect(cfg.getHost(), Integer.parseInt(cfg.getPort()), cfg.getUsername(), accessToken);
			transport.sendMessage(message, message.getAllRecipients());
		}
	}

	/** Autorización en el navegador con un servidor local que recibe el código. */
	private String autorizar(final OAuth2Global cfg, final Credenciales credenciales, final Path tokens)
			throws IOException, GeneralSecurityException, OAuth2Exception {
		final SecureRandom random = new SecureRandom();
		// 48 random bytes give a 64-character verifier. Its SHA-256 (32 bytes) gives a
		// 43-character challenge, as S256 expects.
		final String verificador = aleatorio(random, 48);
		final String reto = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(verificador.getBytes(StandardCharsets.US_ASCII)));
		// 16 random bytes give a 22-character state.
		final String estado = aleatorio(random, 16);

		final CompletableFuture<Map<String, String>> respuesta = new CompletableFuture<>();
		// Loopback only, on port 0, so the system picks a free port, for example 54321.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			// Requests with neither code nor error, such as a favicon, get an empty page and leave
			// the future pending.
			final boolean valida = query.containsKey("code") || query.containsKey("error");
			final byte[] html = (valida ? "<html><body>Autorizaci&oacute;n recibida. Puede cerrar esta ventana.</body></html>"
					: "<html><body></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, html.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(html);
			}
			if (valida) {
				respuesta.complete(query);
			}
		});
		server.start();
		try {
			final String redirect = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
					+ server.getAddress().getPort();
			final Map<String, String> params = new LinkedHashMap<>();
			params.put("client_id", credenciales.clientId);
			params.put("redirect_uri", redirect);
			params.put("response_type", "code");
			params.put("scope", cfg.getScope());
			// offline asks for a refresh token. consent makes Google issue one even if the account
			// authorized the application before.
			params.put("access_type", "offline");
			params.put("prompt", "consent");
			params.put("state", estado);
			params.put("code_challenge", reto);
			params.put("code_challenge_method", "S256");
			if (cfg.getUsername() != null) {
				params.put("login_hint", cfg.getUsername());
			}
			abrirNavegador(URI.create(credenciales.authUri + "?" + form(params)));

			final Map<String, String> query;
			try {
				// ESPERA_AUTORIZACION is in minutes.
				query = respuesta.get(ESPERA_AUTORIZACION, TimeUnit.MINUTES);
			} catch (final TimeoutException e) {
				throw new OAuth2Exception("No se ha autorizado la aplicación a tiempo", e);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new OAuth2Exception("Autorización interrumpida", e);
			} catch (final ExecutionException e) {
				throw new OAuth2Exception("Autorización fallida", e.getCause());
			}
			// error is checked first. A response with a missing or different state is then
			// rejected.
			if (query.containsKey("error")) {
				throw new OAuth2Exception("Autorización denegada: " + query.get("error"));
			}
			if (!estado.equals(query.get("state"))) {
				throw new OAuth2Exception("La respuesta de autorización no corresponde a la petición");
			}

			final Map<String, String> token = new LinkedHashMap<>();
			token.put("code", query.get("code"));
			token.put("client_id", credenciales.clientId);
			token.put("client_secret", credenciales.clientSecret);
			token.put("redirect_uri", redirect);
			token.put("grant_type", "authorization_code");
			token.put("code_verifier", verificador);
			final JsonNode json = pedirToken(credenciales.tokenUri, token);
			// A response without a refresh token saves nothing, so the next call opens the browser
			// again.
			if (json.hasNonNull(REFRESH_TOKEN)) {
				guardarRefresco(tokens, json.get(REFRESH_TOKEN).asText());
			}
			return json.path("access_token").asText();
		} finally {
			// Stopped in every case, including timeout and rejection, to free the port.
			server.stop(0);
		}
	}

	/** Pide tokens al servidor de autorización. */
	private JsonNode pedirToken(final String tokenUri, final Map<String, String> params)
			throws IOException, OAuth2Exception {
		final HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUri))
				.timeout(TIMEOUT)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(form(params)))
				.build();
		final HttpResponse<String> response;
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		// A body that is not JSON makes readTree throw an IOException before the status is
		// checked.
		final JsonNode json = mapper.readTree(response.body());
		// A 200 without access_token is also a rejection. The message falls back to "error 400: "
		// when the body has no error field.
		if (response.statusCode() != 200 || !json.hasNonNull("access_token")) {
			throw new OAuth2Exception(json.path("error").asText("error " + response.statusCode()) + ": "
					+ json.path("error_description").asText(""));
		}
		return json;
	}

	private static void abrirNavegador(final URI uri) throws IOException {
		// Without a desktop browser, the URI is followed directly only when its host is this
		// machine. Otherwise it is only logged for the user to open.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(uri);
		} else if (InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
			// Sin navegador, un servidor de autorización de este equipo (el de pruebas, que autoriza sin
			// preguntar) se visita directamente, siguiendo su redirección a la respuesta.
			try {
				HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(TIMEOUT).build()
						.send(HttpRequest.newBuilder(uri).timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.discarding());
			} catch (final InterruptedException e) {
				// Restoring the interrupt flag makes the later wait for the response fail at once.
				Thread.currentThread().interrupt();
			}
		} else {
			LOG.info("Abra esta dirección en el navegador para autorizar el envío de correo: " + uri);
		}
	}

	private Credenciales leerCredenciales(final Path fichero) throws IOException {
		final JsonNode raiz = mapper.readTree(Files.readString(fichero, StandardCharsets.UTF_8));
		// Accepts the fields wrapped in installed or web, or at top level.
		final JsonNode nodo = raiz.has("installed") ? raiz.get("installed") : raiz.has("web") ? raiz.get("web") : raiz;
		final Credenciales credenciales = new Credenciales();
		credenciales.clientId = nodo.path("client_id").asText(null);
		// client_secret may be missing; form then sends it empty.
		credenciales.clientSecret = nodo.path("client_secret").asText(null);
		credenciales.authUri = nodo.path("auth_uri").asText(AUTH_URI);
		credenciales.tokenUri = nodo.path("token_uri").asText(TOKEN_URI);
		if (credenciales.clientId == null) {
			throw new IOException("El fichero " + fichero + " no tiene client_id");
		}
		return credenciales;
	}

	private static Path getFicheroTokens(final OAuth2Global cfg) {
		final Path dir = Paths.get(cfg.getClientSecret()).toAbsolutePath().getParent().resolve(TOKENS_DIR);
		final String cuenta = cfg.getUsername() == null ? "default" : cfg.getUsername().replaceAll("[^\\w.@-]", "_");
		return dir.resolve(cuenta + ".properties");
	}

	private static String leerRefresco(final Path fichero) throws IOException {
		if (!Files.exists(fichero)) {
			return null;
		}
		final Properties props = new Properties();
		try (InputStream in = Files.newInputStream(fichero)) {
			props.load(in);
		}
		return props.getProperty(REFRESH_TOKEN);
	}

	private static void guardarRefresco(final Path fichero, final String refresco) throws IOException {
		// The file is rewritten whole, dropping any other keys it had.
		Files.createDirectories(fichero.getParent());
		final Properties props = new Properties();
		props.setProperty(REFRESH_TOKEN, refresco);
		try (OutputStream out = Files.newOutputStream(fichero)) {
			props.store(out, null);
		}
		// Only the owner can read and write on POSIX file systems. Elsewhere permissions stay as
		// created.
		if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
			Files.setPosixFilePermissions(fichero, PosixFilePermissions.fromString("rw-------"));
		}
	}

	private static String aleatorio(final SecureRandom random, final int bytes) {
		final byte[] datos = new byte[bytes];
		random.nextBytes(datos);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(datos);
	}

	/**
	 * Keys and values are UTF-8 form-encoded in insertion order. A null value becomes empty.
	 */
	private static String form(final Map<String, String> params) {
		return params.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
	}

	private static Map<String, String> parseQuery(final String query) {
		final Map<String, String> mapa = new HashMap<>();
		if (query != null) {
			for (final String par : query.split("&")) {
				final int igual = par.indexOf('=');
				// Pairs without = or with an empty name are skipped. A repeated name keeps its
				// last value.
				if (igual > 0) {
					mapa.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
							URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return mapa;
	}

	/** Datos del fichero de credenciales. */
	private static final class Credenciales {
		private String clientId;
		private String clientSecret;
		private String authUri;
		private String tokenUri;
	}
}
