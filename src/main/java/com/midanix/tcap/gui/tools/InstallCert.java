package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.Setter;

/**
 * Instala el certificado del servidor de correo cuando Java no lo reconoce. Se conecta al servidor
 * (directamente por SSL/TLS o con STARTTLS), y si el certificado no es de confianza lo añade a un
 * almacén propio en la carpeta de la aplicación, copia de los certificados de Java. Ese almacén pasa
 * a ser el de las conexiones seguras del programa. MailUtilities solo la usa cuando el usuario ha
 * marcado que confía en el certificado del servidor.
 */
public class InstallCert {

	/** Almacén de certificados de la aplicación. */
	private static final String ALMACEN = "jssecacerts";

	/** Clave de los almacenes de certificados de Java. */
	private static final char[] CLAVE = "changeit".toCharArray();

	/** Puerto de SMTP sobre SSL/TLS, que no saluda hasta completar el protocolo seguro. */
	private static final int PUERTO_SMTPS = 465;

	/** Tiempo máximo de espera de la conexión y de cada respuesta, en milisegundos. */
	private static final int ESPERA = 10000;

	/** Tiempo de espera del saludo SMTP; sin saludo, el servidor espera una conexión segura. */
	private static final int ESPERA_SALUDO = 5000;

	@Setter
	private String host;

	@Setter
	private int port;

	@Setter
	private String socksProxyHost;

	@Setter
	private String socksProxyPort;

	/**
	 * Comprueba el certificado del servidor e instala el que no sea de confianza.
	 *
	 * @throws Exception si no se puede conectar con el servidor o guardar el almacén
	 */
	public void getNewCert() throws Exception {
		final File fichero = Paths.get(Misc.getHomeDir(), ALMACEN).toFile();
		final KeyStore almacen = cargarAlmacen(fichero);

		final SSLContext contexto = SSLContext.getInstance("TLS");
		final SavingTrustManager trustManager = new SavingTrustManager(getTrustManager(almacen));
		contexto.init(null, new TrustManager[] { trustManager }, null);

		try {
			conectar(contexto.getSocketFactory());
		} catch (SSLException e) {
			// An untrusted certificate ends the handshake; the chain was kept before that.
			AplLogger.LOG.info("El certificado de " + host + " no es de confianza: " + e.getLocalizedMessage());
		}

		if (trustManager.cadena == null) {
			AplLogger.LOG.info("El servidor " + host + ":" + port + " no ha enviado ningún certificado");
		} else if (!trustManager.confiable) {
			final X509Certificate certificado = trustManager.cadena[0];
			almacen.setCertificateEntry(host + "-1", certificado);
			fichero.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(fichero)) {
				almacen.store(out, CLAVE);
			}
			AplLogger.LOG.info("Añadido el certificado " + certificado.getSubjectX500Principal() + " al almacén " + fichero);
		}

		// Once the application has its own store it is used for every secure connection.
		if (fichero.exists()) {
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(almacen);
			final SSLContext defecto = SSLContext.getInstance("TLS");
			defecto.init(null, factory.getTrustManagers(), null);
			SSLContext.setDefault(defecto);
		}
	}

	/**
	 * El almacén de la aplicación si ya existe; si no, el de Java.
	 */
	private KeyStore cargarAlmacen(final File fichero) throws Exception {
		final File origen = fichero.exists() ? fichero : Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile();
		final KeyStore almacen = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(origen)) {
			almacen.load(in, CLAVE);
		}
		return almacen;
	}

	/**
	 * Abre la conexión segura con el servidor. En SMTP normal se pide antes STARTTLS; si el servidor
	 * no lo admite no hay certificado que comprobar.
	 */
	private void conectar(final SSLSocketFactory factory) throws Exception {
		try (Socket socket = crearSocket()) {
			socket.connect(new InetSocketAddress(host, port), ESPERA);
			if (port != PUERTO_SMTPS) {
				socket.setSoTimeout(ESPERA_SALUDO);
				final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
				String respuesta = null;
				try {
					respuesta = leerRespuesta(in);
				} catch (SocketTimeoutException e) {
					// No greeting: the server is waiting for the secure handshake.
				}
				if (respuesta != null) {
					socket.setSoTimeout(ESPERA);
					out.write("EHLO " + host + "\r\n");
					out.flush();
					leerRespuesta(in);
					out.write("STARTTLS\r\n");
					out.flush();
					respuesta = leerRespuesta(in);
					if (respuesta == null || !respuesta.startsWith("220")) {
						return;
					}
				}
			}
			socket.setSoTimeout(ESPERA);
			try (SSLSocket seguro = (SSLSocket) factory.createSocket(socket, host, port, true)) {
				seguro.startHandshake();
			}
		}
	}

	private Socket crearSocket() {
		if (socksProxyHost != null && !socksProxyHost.isBlank() && socksProxyPort != null && !socksProxyPort.isBlank()) {
			return new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socksProxyHost, Integer.parseInt(socksProxyPort.trim()))));
		}
		return new Socket();
	}

	private X509TrustManager getTrustManager(final KeyStore almacen) throws Exception {
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(almacen);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new IllegalStateException("No X509TrustManager");
	}

	/**
	 * Lee una respuesta SMTP, que puede ocupar varias líneas ("250-..." hasta "250 ...").
	 *
	 * @return la última línea, o {@code null} si el servidor cierra la conexión
	 */
	private String leerRespuesta(final BufferedReader in) throws Exception {
		String linea;
		do {
			linea = in.readLine();
		} while (linea != null && linea.length() > 3 && linea.charAt(3) == '-');
		return linea;
	}

	/**
	 * Guarda la cadena de certificados que presenta el servidor antes de comprobarla.
	 */
	private static class SavingTrustManager implements X509TrustManager {

		private final X509TrustManager trustManager;
		private X509Certificate[] cadena;
		private boolean confiable = false;

		SavingTrustManager(final X509TrustManager trustManager) {
			this.trustManager = trustManager;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return trustManager.getAcceptedIssuers();
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			trustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			cadena = chain;
			trustManager.checkServerTrusted(chain, authType);
			confiable = true;
		}
	}
}
