package com.midanix.base.oauth2;

import java.nio.file.Paths;
import java.util.List;

import javax.mail.BodyPart;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Datos de un envío de correo por una cuenta de Google con OAuth2: el servidor, la cuenta, las
 * credenciales de la aplicación y el mensaje.
 * <p>
 * Las credenciales son el fichero JSON que da la consola de Google para una aplicación de
 * escritorio (client_secret...json, con <code>client_id</code>, <code>client_secret</code>,
 * <code>auth_uri</code> y <code>token_uri</code>); sus direcciones son las que se usan para
 * autorizar. Por defecto es <code>~/.tcap/client_secret.json</code>, o el indicado en la propiedad
 * del sistema <code>oauth2.clientSecret</code>. El servidor SMTP y su puerto se pueden cambiar con las
 * propiedades del sistema <code>oauth2.smtp.host</code> y <code>oauth2.smtp.port</code>.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2Global {

	/** Propiedad del sistema con la ruta del fichero de credenciales. */
	public static final String CLIENT_SECRET_PROPERTY = "oauth2.clientSecret";

	/** Propiedades del sistema con el servidor SMTP y su puerto. */
	public static final String HOST_PROPERTY = "oauth2.smtp.host";
	/**
	 * These properties are read when the object is built, so changing them later leaves existing
	 * objects as they were. Port 465 makes sendMessage use implicit SSL. Any other port requires
	 * STARTTLS, and the value must parse as an integer. Without a username the refresh token is
	 * kept in default.properties.
	 */
	public static final String PORT_PROPERTY = "oauth2.smtp.port";

	/** Servidor SMTP. */
	@Builder.Default
	private String host = System.getProperty(HOST_PROPERTY, "smtp.gmail.com");

	/** Puerto SMTP (STARTTLS). */
	@Builder.Default
	private String port = System.getProperty(PORT_PROPERTY, "587");

	/** Permisos que se piden a la cuenta. */
	@Builder.Default
	private String scope = "https://mail.google.com/";

	/** Ruta del fichero de credenciales de la aplicación. */
	@Builder.Default
	private String clientSecret = System.getProperty(CLIENT_SECRET_PROPERTY,
			Paths.get(System.getProperty("user.home"), ".tcap", "client_secret.json").toString());

	/** Cuenta de correo que envía. */
	private String username;

	/** Remitente; si no hay, la cuenta. */
	private String from;

	/** Destinatarios. */
	private List<String> to;

	/** Asunto. */
	private String subject;

	/** Cuerpo en HTML; se usa si no hay bodyPart. */
	private String body;

	/** Cuerpo ya montado. */
	private BodyPart bodyPart;

	/** Fichero adjunto. */
	private String file;

	/** Nombre con el que se adjunta el fichero. */
	private String filename;
}
