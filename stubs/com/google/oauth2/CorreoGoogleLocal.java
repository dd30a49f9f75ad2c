/*
 * Sustituye al servidor de correo de Gmail (smtp.gmail.com: SSL en el puerto 465, STARTTLS en el 587)
 * al que envía com.midanix.base.oauth2.MakeOAuth2UsingGoogle con AUTH XOAUTH2, en las pruebas y los
 * ensayos: un servidor SMTP local (SubEthaSMTP) que solo admite XOAUTH2 con un token de acceso dado por
 * el InicioSesionLocal con el que se arranca (otro recibe 535) y guarda cada mensaje recibido en un
 * fichero .eml de la carpeta recibidos. keytool crea la primera vez el certificado del
 * servidor (servidor.p12) y un almacén de confianza con él (confianza.p12) para el programa.
 */
package com.google.oauth2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Servidor SMTP local con la forma del de Gmail para el envío con OAuth2.
 */
public final class CorreoGoogleLocal {

	/** Contraseña de los almacenes de claves. */
	public static final String CLAVE = "tcap-local";

	private CorreoGoogleLocal() {
	}

	/**
	 * Arranca el servidor en 127.0.0.1: SSL en el puerto 465 y STARTTLS obligatorio en los demás.
	 *
	 * @param google inicio de sesión cuyos tokens de acceso se admiten
	 * @param puerto puerto, o 0 para uno libre
	 * @param carpeta carpeta de los almacenes de claves y de los mensajes recibidos
	 * @return el servidor arrancado
	 * @throws IOException si no se puede crear el certificado o abrir el puerto
	 * @throws GeneralSecurityException si no se puede leer el certificado
	 */
	public static SMTPServer arrancar(final InicioSesionLocal google, final int puerto, final Path carpeta)
			throws IOException, GeneralSecurityException {
		final SSLContext ssl = contextoSsl(carpeta);
		final Path recibidos = Files.createDirectories(carpeta.resolve("recibidos"));
		final SMTPServer.Builder builder = SMTPServer.port(puerto).bindAddress(InetAddress.getLoopbackAddress())
				.requireAuth().authenticationHandlerFactory(xoauth2(google))
				.messageHandler((contexto, de, para, datos) -> guardar(
						recibidos.resolve(System.currentTimeMillis() + "-" + contexto.getSessionId() + ".eml"), datos));
		if (puerto == 465) {
			builder.serverSocketFactory(ssl);
		} else {
			builder.enableTLS().requireTLS().startTlsSocketFactory(ssl);
		}
		final SMTPServer servidor = builder.build();
		servidor.start();
		return servidor;
	}

	/**
	 * Arranca el inicio de sesión y el servidor de correo desde la línea de órdenes:
	 * <code>CorreoGoogleLocal cuenta [puerto [carpeta]]</code>, y escribe las opciones con las que se
	 * arranca el programa.
	 */
	public static void main(final String[] args) throws Exception {
		final Path carpeta = Paths.get(args.length > 2 ? args[2] : "correo-google-local").toAbsolutePath();
		final InicioSesionLocal google = InicioSesionLocal.arrancar(args[0]);
		final SMTPServer servidor = arrancar(google, args.length > 1 ? Integer.parseInt(args[1]) : 0, carpeta);
		System.out.println("-Doauth2.clientSecret=" + google.credenciales(carpeta) + " -Doauth2.smtp.host=127.0.0.1"
				+ " -Doauth2.smtp.port=" + servidor.getPortAllocated() + " -Djavax.net.ssl.trustStore="
				+ carpeta.resolve("confianza.p12") + " -Djavax.net.ssl.trustStorePassword=" + CLAVE);
		System.out.println("Mensajes recibidos en " + carpeta.resolve("recibidos"));
	}

	/** XOAUTH2: base64 de "user=CUENTA^Aauth=Bearer TOKEN^A^A", en la orden AUTH o tras "334 ". */
	private static AuthenticationHandlerFactory xoauth2(final InicioSesionLocal google) {
		return new AuthenticationHandlerFactory() {

			@Override
			public List<String> getAuthenticationMechanisms() {
				return List.of("XOAUTH2");
			}

			@Override
			public AuthenticationHandler create() {
				return new AuthenticationHandler() {

					private String cuenta;

					@Override
					public Optional<String> auth(final String linea, final MessageContext contexto) throws RejectException {
						final String[] partes = linea.trim().split(" ");
						if ("AUTH".equalsIgnoreCase(partes[0]) && partes.length < 3) {
							return Optional.of("334 ");
						}
						final String respuesta;
						try {
							respuesta = new String(Base64.getDecoder().decode(partes[partes.length - 1]), StandardCharsets.UTF_8);
						} catch (final IllegalArgumentException e) {
							throw new RejectException(501, "5.5.2 Cannot Decode response");
						}
						String token = null;
						for (final String campo : respuesta.split("\u0001")) {
							if (campo.startsWith("user=")) {
								cuenta = campo.substring(5);
							} else if (campo.startsWith("auth=Bearer ")) {
								token = campo.substring(12);
							}
						}
						if (token == null || !google.isTokenDado(token)) {
							throw new RejectException(535, "5.7.8 Username and Password not accepted");
						}
						return Optional.empty();
					}

					@Override
					public Object getIdentity() {
						return cuenta;
					}
				};
			}
		};
	}

	private static void guardar(final Path fichero, final byte[] datos) {
		try {
			Files.write(fichero, datos);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Contexto SSL con el certificado de servidor.p12, que se crea con keytool si no existe. */
	private static SSLContext contextoSsl(final Path carpeta) throws IOException, GeneralSecurityException {
		final Path almacen = Files.createDirectories(carpeta).resolve("servidor.p12");
		if (!Files.exists(almacen)) {
			final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "smtp", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", almacen.toString(),
					"-storepass", CLAVE).inheritIO().start();
			try {
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool no ha creado " + almacen);
				}
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
		}
		final KeyStore claves = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(almacen)) {
			claves.load(in, CLAVE.toCharArray());
		}
		final KeyStore confianza = KeyStore.getInstance("PKCS12");
		confianza.load(null, null);
		confianza.setCertificateEntry("smtp", claves.getCertificate("smtp"));
		try (OutputStream out = Files.newOutputStream(carpeta.resolve("confianza.p12"))) {
			confianza.store(out, CLAVE.toCharArray());
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(claves, CLAVE.toCharArray());
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}
}
