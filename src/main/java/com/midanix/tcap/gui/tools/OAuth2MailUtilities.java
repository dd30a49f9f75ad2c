package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.oauth2.MakeOAuth2UsingGoogle;
import com.midanix.base.oauth2.OAuth2Global;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.UserData;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Envía emails usando oAuth2 con una cuenta de Google
 *
 */
public class OAuth2MailUtilities extends MailUtilities {

    /**
     * Shared and mutated by every send; recipients, subject and body of one message overwrite the
     * previous one, so concurrent sends on the same instance interfere.
     */
    final OAuth2Global oAuth2Global;

    public OAuth2MailUtilities(final OAuth2Global oAuth2Global) {
        this.oAuth2Global = oAuth2Global;
    }

    /**
     * Envía un email a una lista de correos
     *
     * @param correos correos a los que se desea mandar el mensaje
     * @param asunto asunto del mensaje
     * @param mensaje texto del mensaje (se procesa con HTML)
     * @param acuseDeRecibo si se desea confirmación de que se ha leído (NO SE USA)
     * @return si el correo se ha podido mandar (sin garantía de que sea leído)
     */
    @Override
    public boolean enviarEmail(final List<String> correos, final String asunto, final String mensaje,
            final boolean acuseDeRecibo) {
        // A token is requested on every send, before the message fields are filled.
        final MakeOAuth2UsingGoogle makeOAuth2 = new MakeOAuth2UsingGoogle();

        try {
            final String accessToken = makeOAuth2.getOAuth2AccessToken(oAuth2Global);

            oAuth2Global.setTo(correos);
            oAuth2Global.setSubject(asunto);
            oAuth2Global.setBody(Misc.encodeHtml(mensaje));

            makeOAuth2.sendMessage(oAuth2Global, accessToken);

            // True means only that sending raised no exception; any failure is printed and
            // reported as false.
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Envía el resultado de un examen a un correo
     *
     * @param examen nombre del examen
     * @param correo email del destino
     * @param logoBytes array con el logo
     * @param jpgBytes array con el examen
     * @return si el email se ha enviado sin error (no garantiza que se haya entregado)
     */
    @Override
    public boolean enviarEmail(final String examen, final String correo, final byte[] logoBytes, final byte[] jpgBytes,
            final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada, final String nota,
            final String aciertos, final String fallos, final String enBlanco, final Integer modelo,
            final boolean marcar) {

        // Wraps the single address in a one-element list and delegates.
        return enviarEmail(examen, Arrays.asList(correo), logoBytes, jpgBytes, resArray, plantilla, invalidada, nota,
                aciertos, fallos, enBlanco, modelo, marcar);
    }

    /**
     * Envía el resultado de un examen a una lista de correos
     *
     * @param examen nombre del examen
     * @param correos lista de email de los destinos
     * @param logoBytes array con el logo
     * @param jpgBytes array con el examen
     * @return si el email se ha enviado sin error (no garantiza que se haya entregado)
     */
    @Override
    public boolean enviarEmail(final String examen, final List<String> correos, final byte[] logoBytes, final byte[] jpgBytes,
            final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada, final String nota,
            final String aciertos, final String fallos, final String enBlanco, final Integer modelo,
            final boolean marcar) {

        // Unlike the plain-text overload, failures here throw InfrastructureException instead of
        // returning false.
        final MakeOAuth2UsingGoogle makeOAuth2 = new MakeOAuth2UsingGoogle();

        try {
            final String accessToken = makeOAuth2.getOAuth2AccessToken(oAuth2Global);

            oAuth2Global.setTo(correos);
            // The subject comes from the user's settings, not from a parameter.
            oAuth2Global.setSubject(UserData.getInstance().getAsunto());

            // The multipart is "related" so the HTML can reference the CSS, GIF and logo parts
            // inline.
            final Multipart bodyMultipart = new MimeMultipart("related");

            bodyMultipart.addBodyPart(getHtml(examen, nota, aciertos, fallos, enBlanco, modelo));
            bodyMultipart.addBodyPart(getCss());
            bodyMultipart.addBodyPart(getGif());
            // The logo part is omitted when no logo bytes are given.
            if (logoBytes != null) {
                bodyMultipart.addBodyPart(getLogo(logoBytes));
            }

            final BodyPart bodyPart = new MimeBodyPart();
            bodyPart.setContent(bodyMultipart);
            oAuth2Global.setBodyPart(bodyPart);

            // The marked exam image is written to a file and attached as a PDF named after the
            // exam.
            final File fichero = generateAttached(getImagen(jpgBytes), resArray, plantilla, invalidada, marcar);
            oAuth2Global.setFile(fichero.getPath());
            oAuth2Global.setFilename(Misc.getBundle("MailUtilities.nota", examen) + ".pdf");

            makeOAuth2.sendMessage(oAuth2Global, accessToken);

            return true;

        } catch (final Exception e) {
            throw new InfrastructureException(getMsgSpain(e));
        }
    }
}
