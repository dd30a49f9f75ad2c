/*
 * Sends exam-result emails over SMTP and builds the HTML and PDF content they carry. The
 * enviarEmail overloads build a JavaMail session through configure, then compose a message whose
 * HTML comes from the classpath template mail.html, with CSS, spacer and optional logo parts
 * linked by Content-ID. They also attach a PDF that generateAttached renders from attached.html,
 * the answer grid from getTable and the scaled correction image. The isPrimerMail flag, mailProps,
 * session and transporte are shared instance state: the first send configures and connects, and
 * later sends reuse that open transport. previewEmail writes an equivalent HTML page backed by
 * local files, and enviarEmailLog mails a file using its own inline copy of the configuration.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.itextpdf.html2pdf.ConverterProperties;
import com.itextpdf.html2pdf.HtmlConverter;
import com.sun.mail.smtp.SMTPAddressFailedException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * An instance holds one mail configuration and, after its first successful send, one connected
 * transport; server, port, security and proxy settings changed after that first send do not reach
 * the session, because configuration only runs while isPrimerMail is true.
 */
public class MailUtilities {

    /**
     * Protocol name stored in mail.transport.protocol by every configuration branch and passed to
     * Session.getTransport when connecting.
     */
    public static final String SMTP = "smtp";

    /**
     * These three socket-factory keys are set only in the SMTPS branch, where they force an SSL
     * socket on the SMTPS port with no fallback to a plain socket.
     */
    public static final String MAIL_SMTP_SOCKET_FACTORY_FALLBACK = "mail.smtp.socketFactory.fallback";
    public static final String MAIL_SMTP_SOCKET_FACTORY_CLASS = "mail.smtp.socketFactory.class";
    public static final String MAIL_SMTP_SOCKET_FACTORY_PORT = "mail.smtp.socketFactory.port";

    /**
     * Set to "false" by configure only; enviarEmailLog's inline configuration leaves it unset.
     */
    public static final String MAIL_MIME_ADDRESS_USECANONICALHOSTNAME = "mail.mime.address.usecanonicalhostname";


    public static final String MAIL_SMTP_AUTH = "mail.smtp.auth";

    public static final String MAIL_SMTP_PORT = "mail.smtp.port";
    /**
     * Plain SMTP default port; configure and enviarEmailLog also restore it when smtpPortNumber
     * cannot be parsed as an integer.
     */
    public static final String MAIL_SMTP_PORT_NUMBER = "25";

    /**
     * 465 is the implicit-SSL default and 587 the STARTTLS default; each also serves as the
     * fallback when its configured port string fails to parse.
     */
    public static final String MAIL_SMTPS_PORT_NUMBER = "465";
    public static final String MAIL_TLS_PORT_NUMBER = "587";

    public static final String MAIL_SMTP_HOST = "mail.smtp.host";

    public static final String MAIL_SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable";
    public static final String MAIL_SMTP_SSL_TRUST = "mail.smtp.ssl.trust";
    public static final String MAIL_SMTP_SSL_ENABLE = "mail.smtp.ssl.enable";
    /**
     * These two keys are written only by enviarEmailLog's password branch; configure authenticates
     * through the Authenticator alone.
     */
    public static final String MAIL_SMTP_USER = "mail.smtp.user";
    public static final String MAIL_SMTP_PASSWORD = "mail.smtp.password";
    public static final String MAIL_TRANSPORT_PROTOCOL = "mail.transport.protocol";

    public static String MAIL_PROXY_PORT = "1080";
    /**
     * Non-final statics are copied into the body and subject fields when an instance is
     * constructed, so reassigning them affects only instances created afterwards.
     */
    public static String DEFAULT_SUBJECT = "Nota de la prueba";
    /**
     * generateBody replaces #modelo#, #nota#, #aciertos#, #fallos# and #enBlanco# with
     * replaceFirst, so only the first occurrence of each placeholder is filled.
     */
    public static String DEFAULT_BODY = "<p>Adjuntamos información sobre la prueba modelo #modelo#, la imagen y la interpretación realizada del mismo.</p><p>La nota obtenida ha sido:  <strong>#nota#. (Aciertos: #aciertos#, fallos: #fallos#, en blanco: #enBlanco#)</strong></p><p>Puede responder a este correo si desea realizar cualquier comentario</p>";

    /**
     * True until a send has configured the session and connected the transport; it gates both
     * configure and the connect step, so a failed connect leaves it true and the next send
     * configures again.
     */
    private boolean isPrimerMail = true;

    /**
     * Connected once and then reused by every later send on this instance; shared between all
     * three sending methods.
     */
    private Transport transporte = null;

    /**
     * Properties accumulate across configuration runs and are never cleared, so keys set by an
     * earlier attempt stay in place if configuration repeats.
     */
    private final Properties mailProps = new Properties();

    /**
     * Built from mailProps during configuration; every MimeMessage and the transport come from
     * this session.
     */
    private Session session = null;

    /**
     * Null until configuration runs, then always "smtp"; passing the null value to getTransport
     * would select the session's default protocol.
     */
    private String smtpTransport = null;

    private String mailServer = "";

    private boolean gMailServer = false;

    /**
     * When true, messages get a Disposition-Notification-To header naming the sender, and
     * configuration adds delivery-status-notification properties.
     */
    private boolean ack = false;

    private boolean tls = false;

    private boolean smtps = false;

    /**
     * When true (and cert is false) configuration calls InstallCert for the server, and in the
     * non-SMTPS branch mail.smtp.ssl.trust is set to the server host.
     */
    private boolean smtpTrust = false;

    /**
     * Port values stay as strings; they are parsed only for InstallCert and copied into mailProps
     * as given, so an unparsable value is replaced by its default only when the InstallCert step
     * runs.
     */
    private String smtpPortNumber = MAIL_SMTP_PORT_NUMBER;

    private String smtpsPortNumber = MAIL_SMTPS_PORT_NUMBER;

    private String smtpTlsPortNumber = MAIL_TLS_PORT_NUMBER;


    private String user = "";


    private String pass = "";

    private String from = "";

    private String fullName = "";

    /**
     * Defaults to true, so every new instance turns on JavaMail session debug output unless the
     * setter clears it.
     */
    private boolean mailDebug = true;

    private String body = DEFAULT_BODY;

    private String subject = DEFAULT_SUBJECT;

    /**
     * When true, the InstallCert step in configuration is skipped even if smtpTrust is set.
     */
    private boolean cert = false;

    /**
     * Proxy host and port are handed only to InstallCert; they are not placed in mailProps, so the
     * SMTP connection itself does not use them.
     */
    private String myProxy = null;

    private String myProxyPort = null;

    /**
     * A subclass or caller may preset this; configuration creates the default password
     * authenticator only while it is null.
     */
    protected Authenticator authenticator = null;

    public List<String> correos = new ArrayList<String>();

    /**
     * @param correo          para uno solo
     * @param logoBytes       logo imagen para incluir con el correo, puede ser null
     * @param jpgBytes        nota para incluir en detalle
     * @param resArray        detalle existencia de la nota en esa prueba
     * @param plantilla       plantilla de la plantilla utilizada en la prueba
     * @param invalidada      invalidada en concreto esa pregunta
     * @param nota            nota a aprobar
     * @param aciertos        numero para mostrar
     * @param fallos          numero para mostrar
     * @param enBlanco        numero para mostrar
     * @return si ha madado los mensajes a a todos o no
     */
    public boolean enviarEmail(final String examen,
                               final String correo,
                               final byte[] logoBytes,
                               final byte[] jpgBytes,
                               final Boolean[][] resArray,
                               final Boolean[][] plantilla,
                               final Boolean[] invalidada,
                               final String nota, final String aciertos, final String fallos, final String enBlanco, final Integer modelo,
                               final boolean marcar) {
        // Arrays.asList wraps the single address in a fixed-size one-element list and delegates to
        // the list overload.
        return enviarEmail(examen, Arrays.asList(correo), logoBytes, jpgBytes, resArray, plantilla, invalidada, nota, aciertos, fallos, enBlanco, modelo, marcar);
    }

    public boolean enviarEmail(final String examen, final List<String> correos,
                               final byte[] logoBytes,
                               final byte[] jpgBytes,
                               final Boolean[][] resArray,
                               final Boolean[][] plantilla,
                               final Boolean[] invalidada,
                               final String nota, final String aciertos, final String fallos, final String enBlanco, final Integer modelo,
                               final boolean marcar) {
        boolean ret = false;
        // An empty list or an empty server name returns false without touching the network; a null
        // list fails here with NullPointerException.
        if (correos.size() != 0 && !"".equals(this.getMailServer())) {
            final InternetAddress[] address = new InternetAddress[correos.size()];
            int i = 0;
            try {
                // Configuration must precede building the message because MimeMessage needs the
                // session; after the first successful send this call does nothing.
                this.configure();

                // Configurando el mensaje para ser enviado
                MimeMessage msg = new MimeMessage(session);

                // The display name is encoded as UTF-8 so accented names survive in the From
                // header.
                msg.setFrom(new InternetAddress(this.getFrom(), this.getFullName(), "UTF-8"));

                if (this.isAck()) {
                    msg.addHeader("Disposition-Notification-To", this.getFrom());
                }

                // Each string is parsed as an InternetAddress; a malformed one throws
                // AddressException, which the catch below turns into an InfrastructureException
                // with a translated message.
                for (String direccion : correos) {
                    address[i++] = new InternetAddress(direccion);
                }

                // Every recipient goes in BCC so none sees the others; sendMessage below is given
                // the same array explicitly.
                msg.setRecipients(Message.RecipientType.BCC, address);

                // Insertando el asunto
                msg.setSubject(MimeUtility.encodeText(this.getSubject(), "utf-8", "Q"));

                //**************************************************************
                //      Agregando el html y la imagen u otra imagen       *
                //**************************************************************
                final Multipart bodyMultipart = new MimeMultipart("related");

                // Insertando el html del mensaje.
                bodyMultipart.addBodyPart(this.getHtml(examen, nota, aciertos, fallos, enBlanco, modelo));

                // Insertando el CSS del mensaje.
                bodyMultipart.addBodyPart(this.getCss());

                // Insertando la imagen GIF
                bodyMultipart.addBodyPart(this.getGif());

                // Without a logo no part carries Content-ID figura3, so the template's reference
                // to it stays unresolved.
                if (logoBytes != null) {
                    // Insertando el LOGO del mensaje.
                    bodyMultipart.addBodyPart(this.getLogo(logoBytes));
                }

                //Añadimos la parte que acabamos de crear al mensaje que queremos enviar
                BodyPart bodyPart = new MimeBodyPart();
                // The related multipart (HTML, CSS, spacer, logo) is wrapped in one body part so
                // it can sit beside the PDF attachment in the outer multipart.
                bodyPart.setContent(bodyMultipart);

                // new MimeMultipart() defaults to subtype mixed, the usual container for a body
                // plus attachments.
                Multipart mainMultipart = new MimeMultipart();
                mainMultipart.addBodyPart(bodyPart);

                MimeBodyPart adjunto = new MimeBodyPart();
                // getImagen scales the correction image, returning null on failure;
                // generateAttached then embeds the spacer GIF instead and renders the grid and
                // image into a PDF file.
                File fichero = generateAttached(getImagen(jpgBytes), resArray, plantilla, invalidada, marcar);
                adjunto.attachFile(fichero, "application/pdf", "base64");
                // The attachment name comes from the MailUtilities.nota bundle entry formatted
                // with the exam name, plus ".pdf".
                adjunto.setFileName(Misc.getBundle("MailUtilities.nota", examen) + ".pdf");
                mainMultipart.addBodyPart(adjunto);

                msg.setContent(mainMultipart);
                msg.setSentDate(new Date());

                // The transport is created and connected only on the first send; if connect
                // throws, isPrimerMail stays true so the next call reconfigures and reconnects.
                if (isPrimerMail) {
                    transporte = session.getTransport(smtpTransport);
                    transporte.connect();
                    isPrimerMail = false;
                }
                // sendMessage uses the explicit BCC array, so delivery does not depend on the
                // message headers.
                transporte.sendMessage(msg, address);
                if (AplLogger.LOG.isInfoEnabled()) {
                    // The log line is built only when info logging is on; addresses are joined
                    // with ", " and no trailing separator, e.g. three recipients give "a, b, c".
                    final StringBuilder txt = new StringBuilder(Misc.getBundle("MailUtilities.email.sent") + " ");
                    txt.append(this.getUser());
                    txt.append(Misc.getBundle("MailUtilities.for") + " ");
                    int j = 0;
                    for (InternetAddress internetAddress : address) {
                        txt.append(internetAddress.getAddress());
                        if (address.length != ++j) {
                            txt.append(", ");
                        }
                    }
                    AplLogger.LOG.info(txt.toString());
                    ret = true;
                }
                // Success is reported whether or not the info branch ran.
                ret = true;
            } catch (Exception e) {
                // Any failure is logged with the user name and rethrown with getMsgSpain's text,
                // so this method returns false only from the guard above, never after a send
                // attempt.
                AplLogger.LOG.error(Misc.getBundle("MailUtilities.error.from") + " " + this.getUser(), e);
                throw new InfrastructureException(this.getMsgSpain(e));
            }
        }
        return ret;
    }

    /**
     * cómo si fuese un email
     */
    public File previewEmail(final byte[] logoBytes, final byte[] correccionBytes, final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada,
                             final String examen,
                             final String nota, final String aciertos, final String fallos, final String enBlanco, final Integer modelo,
                             final boolean marcar) throws IOException {
        // adjunto is false, so unlike the mailed body this page includes the answer grid, its
        // cid:figura4 image and, when marcar is set, the legend.
        String html = generateBody(resArray, plantilla, invalidada, examen, nota, aciertos, fallos, enBlanco, modelo, marcar, false);

        // The CSS is copied to a session file and cid:figura1 is rewritten to that bare file name,
        // a relative reference that resolves only when the file sits beside the HTML page.
        InputStream input = getClass().getResourceAsStream("/etc/html/css/help.css");
        File tempFile = FileMisc.createSessionFile("tcap-", "css");

        OutputStream output = new FileOutputStream(tempFile);
        FileMisc.copyFile(input, output);
        input.close();
        output.close();
        html = html.replace("cid:figura1", tempFile.getName());

        // The spacer GIF is always written because it also stands in for a missing logo or
        // correction image.
        input = getClass().getResourceAsStream("/etc/html/images/spacer.gif");
        File spacer = FileMisc.createSessionFile("tcap-", "gif");

        output = new FileOutputStream(spacer);
        FileMisc.copyFile(input, output);
        input.close();
        output.close();

        html = html.replaceAll("cid:figura2", spacer.getName());

        // A null logo is replaced by the spacer so the img element still points at an existing
        // file.
        if (logoBytes != null) {
            input = new ByteArrayInputStream(logoBytes);
            tempFile = FileMisc.createSessionFile("tcap-", "img");

            // The output file is opened before the reference is rewritten, but the bytes are
            // copied only after; the order does not change the result.
            output = new FileOutputStream(tempFile);

            html = html.replaceAll("cid:figura3", tempFile.getName());
            FileMisc.copyFile(input, output);
            input.close();
            output.close();
        } else {
            html = html.replaceAll("cid:figura3", spacer.getName());
        }

        // The correction image fills cid:figura4, the image placed above the grid by getTable;
        // null falls back to the spacer.
        if (correccionBytes != null) {
            input = new ByteArrayInputStream(correccionBytes);
            tempFile = FileMisc.createSessionFile("tcap-", "img");

            output = new FileOutputStream(tempFile);

            html = html.replaceAll("cid:figura4", tempFile.getName());
            FileMisc.copyFile(input, output);
            input.close();
            output.close();
        } else {
            html = html.replaceAll("cid:figura4", spacer.getName());
        }

        // The finished page is written as UTF-8 to a new session file, which the caller receives
        // to open or display.
        tempFile = FileMisc.createSessionFile("tcap-", "html");
        final BufferedWriter writer = Files.newBufferedWriter(tempFile.toPath(), Charset.forName("UTF-8"));
        writer.write(html);
        writer.close();
        return tempFile;
    }

    public byte[] getImagen(final byte[] jpgBytes) {
        // Returns null when resizing throws IOException, after printing the stack trace; callers
        // treat null as no image.
        byte[] ret = null;
        try {
            final ImageIcon icon = new ImageIcon(jpgBytes);
            // The image's own width and height are passed with the bounds 740 and 1046 to
            // MiscBase.scaleDimension, and the resulting rectangle sets the resize target.
            final Rectangle imgDimension = MiscBase.scaleDimension(new Rectangle(icon.getIconWidth(), icon.getIconHeight()), 740, 1046);
            ret = FileMisc.resizeImagen(jpgBytes, imgDimension.width, imgDimension.height);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private String generateBody(final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada, final String examen, final String nota, final String aciertos, final String fallos, final String enBlanco, final Integer modelo,
                                final boolean marcar, final boolean adjunto) throws IOException {
        // Template lines are concatenated without line breaks, because readLine strips them; the
        // template must therefore not rely on newlines for meaning.
        String body = "";
        String linea = "";
        // The class loader resolves paths from the classpath root without a leading slash, whereas
        // the other loaders here use Class.getResourceAsStream with a leading slash; both reach
        // the same root.
        final BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("etc/html/mail.html")));
        while ((linea = br.readLine()) != null) {
            // Only the first #title# on a line is replaced, and Misc.encodeHtml is then applied to
            // the whole line, not just the inserted exam name.
            if (linea.contains("#title#")) {
                linea = Misc.encodeHtml(linea.replaceFirst("#title#", examen));
            }
            // The configured body's placeholders are filled before it is inserted; a null modelo
            // becomes an empty string, e.g. modelo 5 gives "5".
            if (linea.contains("#body#")) {
                linea = Misc.encodeHtml(linea.replaceFirst("#body#",
                        this.getBody()
                                .replaceFirst("#nota#", nota)
                                .replaceFirst("#aciertos#", aciertos)
                                .replaceFirst("#fallos#", fallos)
                                .replaceFirst("#enBlanco#", enBlanco)
                                .replaceFirst("#modelo#", modelo == null ? "" : String.valueOf(modelo))));
            }
            // A line holding #table# is dropped entirely, including any other text on it; the grid
            // replaces it only when adjunto is false.
            if (linea.contains("#table#")) {
                if (!adjunto) {
                    body += getTable(resArray, plantilla, invalidada, marcar);
                }
            } else {
                body += linea;
            }
        }
        br.close();
        return body;
    }

    private String generateBody(final String examen, final String nota, final String aciertos, final String fallos, final String enBlanco, final Integer modelo) throws IOException {
        // Passing null arrays is harmless here because adjunto is true, so getTable is never
        // reached.
        return generateBody(null, null, null, examen, nota, aciertos, fallos, enBlanco, modelo, true, true);
    }

    protected MimeBodyPart getHtml(final String examen, final String nota, final String aciertos, final String fallos, final String enBlanco, final Integer modelo) throws Exception {
        final MimeBodyPart aux = new MimeBodyPart();
        // This is the HTML part placed first in the related multipart; the charset is declared so
        // the UTF-8 template text is read correctly.
        aux.setContent(generateBody(examen, nota, aciertos, fallos, enBlanco, modelo), "text/html; charset=UTF-8");
        return aux;
    }

    protected MimeBodyPart getCss() throws Exception {
        // Utilizamos la clase ByteArrayDataSource para crear directamente el BodyPart a partir del recurso
        final InputStream is = this.getClass().getResourceAsStream("/etc/html/css/help.css");
        // ByteArrayDataSource reads the whole resource stream into memory; the Content-ID
        // <figura1> set below matches the template's cid:figura1 reference.
        final DataSource ds = new ByteArrayDataSource(is, "text/css");
        final MimeBodyPart aux = new MimeBodyPart();
        aux.setDataHandler(new DataHandler(ds));
        aux.setHeader("Content-ID", "<figura1>");
        return aux;
    }

    protected MimeBodyPart getGif() throws Exception {
        final InputStream is2 = this.getClass().getResourceAsStream("/etc/html/images/spacer.gif");
        // Same pattern as getCss; Content-ID <figura2> answers the template's cid:figura2.
        final DataSource ds2 = new ByteArrayDataSource(is2, "image/gif");
        final MimeBodyPart aux = new MimeBodyPart();
        aux.setDataHandler(new DataHandler(ds2));
        aux.setHeader("Content-ID", "<figura2>");
        return aux;
    }

    protected MimeBodyPart getLogo(final byte[] logoBytes) throws Exception {
        final InternetHeaders headers = new InternetHeaders();

        headers.addHeader("Content-Type", "image/jpeg");
        headers.addHeader("Content-Transfer-Encoding", "base64");

        // The bytes are Base64-encoded here and the headers declare base64 transfer encoding, so
        // the part holds already-encoded content; it is labelled image/jpeg whatever format the
        // bytes really have.
        final MimeBodyPart aux = new MimeBodyPart(headers, Base64.getEncoder().encode(logoBytes));
        aux.setDisposition("inline");
        // The inline disposition and Content-ID <figura3> let the HTML show the logo in place
        // instead of as a separate attachment.
        aux.setContentID("<figura3>");
        aux.setFileName("image3.jpg");
        return aux;
    }

    public File generateAttached(final byte[] correccionBytes,
                                 final Boolean[][] resArray,
                                 final Boolean[][] plantilla,
                                 final Boolean[] invalidada,
                                 final boolean marcar) throws IOException {

        File tempFile = null;
        File spacer = null;
        // The attached.html template with the grid inserted; its cid:figura4 image reference is
        // rewritten below.
        String html = generateTable(resArray, plantilla, invalidada, marcar);

        InputStream input;
        OutputStream output;
        // Either the correction bytes or the spacer GIF are written to a session file; only one of
        // tempFile and spacer is set.
        if (correccionBytes != null) {
            input = new ByteArrayInputStream(correccionBytes);
            tempFile = FileMisc.createSessionFile("tcap-", "img");
            output = new FileOutputStream(tempFile);
        } else {
            input = getClass().getResourceAsStream("/etc/html/images/spacer.gif");
            spacer = FileMisc.createSessionFile("tcap-", "gif");
            output = new FileOutputStream(spacer);
        }
        FileMisc.copyFile(input, output);
        input.close();
        output.close();
        // The file just written is read back, so the data URI below always holds exactly the
        // chosen image bytes.
        final byte[] fileContent = FileUtils.readFileToByteArray(correccionBytes != null ? tempFile : spacer);
        final String encodedString = Base64.getEncoder().encodeToString(fileContent);
        // Inlining the image as a data URI lets the PDF converter render it without resolving
        // files; it is labelled image/png regardless of the actual format.
        html = html.replaceAll("cid:figura4", "data:image/png;base64, " + encodedString);

        // tempFile is reused for the HTML page, which convertToPdf turns into a PDF beside it.
        tempFile = FileMisc.createSessionFile("tcap-", "html");
        final BufferedWriter writer = Files.newBufferedWriter(tempFile.toPath(), Charset.forName("UTF-8"));
        writer.write(html);
        writer.close();
        return convertToPdf(tempFile);
    }

    private String generateTable(final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada, final boolean marcar) throws IOException {
        String body = "";
        String linea = "";
        // Unlike generateBody, no title or body placeholders are filled; only the #table# line is
        // replaced.
        final BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("etc/html/attached.html")));
        while ((linea = br.readLine()) != null) {
            if (linea.contains("#table#")) {
                body += getTable(resArray, plantilla, invalidada, marcar);
            } else {
                body += linea;
            }
        }
        br.close();
        return body;
    }

    private File convertToPdf(final File htmlFile) throws FileNotFoundException, IOException {
        // The PDF path keeps the HTML file's directory and base name and swaps the extension, e.g.
        // tcap-123.html becomes tcap-123 plus "." plus the PDF format's extension.
        final File pdf = new File(Misc.buildString(new Object[]{FilenameUtils.getFullPath(htmlFile.getPath()), FilenameUtils.getBaseName(htmlFile.getPath()), ".", EnumData.FormatoListado.PDF.getExtension()}));
        // The PDF is scheduled for deletion when the JVM exits, so it lives only for the running
        // session.
        pdf.deleteOnExit();

        final ConverterProperties converterProperties = new ConverterProperties();
        // iText HtmlConverter renders the HTML stream into the PDF stream with default converter
        // properties.
        HtmlConverter.convertToPdf(new FileInputStream(htmlFile), new FileOutputStream(pdf), converterProperties);
        return pdf;
    }

    /**
     * Returns the exception message translated into Spanish
     * when the current locale is Spanish.
     */
    protected String getMsgSpain(final Exception e) {
        String strE = e.getLocalizedMessage();
        // Translation happens only for the locales es and es_ES; every other locale gets the
        // exception's message unchanged.
        if ("es".equals(Misc.getLocale().toString()) || "es_ES".equals(Misc.getLocale().toString())) {
            // Branches are tried in order and the first match wins, e.g. a SOCKS failure that also
            // mentions a timeout is handled here, which then translates the timeout text too.
            if (e.getLocalizedMessage().contains("Can't connect to SOCKS proxy")) {
                strE = e.getLocalizedMessage().replace("Can't connect to SOCKS proxy", "No puedo conectar con apoderado SOCKs");
                if (strE.contains("Connection timed out")) {
                    strE = strE.replace("Connection timed out", "Tiempo agotado para la conexión");
                }
                // replace changes every remaining occurrence of "connect" in the message.
                if (strE.contains("connect")) {
                    strE = strE.replace("connect", "conectar");
                }
            } else if (e.getLocalizedMessage().contains("Host unreachable")) {
                strE = e.getLocalizedMessage().replace("Host unreachable", "Máquina inalcanzable");
            } else if (e.getLocalizedMessage().contains("Connection timed out")) {
                strE = e.getLocalizedMessage().replace("Connection timed out", "Tiempo agotado para la conexión");
                if (strE.contains("connect")) {
                    strE = strE.replace("connect", "conectar");
                }
            } else if (e.getLocalizedMessage().contains("Malformed reply from SOCKS server")) {
                strE = e.getLocalizedMessage().replace("Malformed reply from SOCKS server", "Respuesta mal formada desde servidor SOCKS");
            } else if (e.getLocalizedMessage().contains("Connection refused")) {
                strE = e.getLocalizedMessage().replace("Connection refused", "Conexión rechazada");
                if (strE.contains("connect")) {
                    strE = strE.replace("connect", "conectar");
                }
            } else if (e.getLocalizedMessage().contains("Access to default session denied")) {
                strE = e.getLocalizedMessage().replace("Access to default session denied", "Denegado el acceso a sesión por defecto");
            } else if (e.getLocalizedMessage().contains("authentication failed: generic failure")) {
                strE = e.getLocalizedMessage().replace("authentication failed: generic failure", "no puedo autenticar: fallo general");
            } else if (e.getLocalizedMessage().contains("Could not convert socket to TLS")) {
                strE = e.getLocalizedMessage().replace("Could not convert socket to TLS", "No se pudo convertir el conector (socket) a TLS");
            } else if (e.getLocalizedMessage().contains("Invalid Addresses")
                    && e.getCause() instanceof SMTPAddressFailedException) {
                // Takes the text between the first "<" and the first ">" of the cause's message,
                // the rejected address, and puts it into the translated text.
                String aux = e.getCause().getLocalizedMessage();
                aux = aux.substring(aux.indexOf("<") + 1, aux.indexOf(">"));
                strE = e.getLocalizedMessage().replaceAll("Invalid Addresses", "Dirección de correo no válida: " + aux);
            } else if (e.getLocalizedMessage().contains("Missing domain")) {
                strE = e.getLocalizedMessage().replace("Missing domain", "Falta el dominio");
            } else if (e.getLocalizedMessage().contains("Missing local name")) {
                strE = e.getLocalizedMessage().replace("Missing local name", "Falta el nombre del usuario");
            } else if (e.getLocalizedMessage().contains("Username and Password not accepted")) {
                // For these credential errors the whole message is replaced by a bundle text
                // instead of being translated piecewise.
                strE = Misc.getBundle("MailUtilities.msg.errorPropiedades");
            } else if (e.getLocalizedMessage().contains("Application-specific password required")
                    || e.getLocalizedMessage().contains("Authentication Required")
            ) {
                strE = Misc.getBundle("MailUtilities.msg.errorClave");
            } else if (e instanceof AuthenticationFailedException
                    && e.getLocalizedMessage().contains("no user name")) {
                strE = Misc.getBundle("MailUtilities.msg.errorUsuario");
            } else if (e instanceof UnknownHostException) {
                strE = Misc.getBundle("MailUtilities.msg.errorRemitente");
            }
        }
        return strE;
    }

    public boolean enviarEmail(final List<String> correos, final String asunto, final String mensaje, final boolean acuseDeRecibo) throws Exception {
        boolean ret = false;
        // Unlike the exam overload, this guard only rejects a null server name; an empty name
        // proceeds to configuration.
        if (correos.size() != 0 && this.getMailServer() != null) {
            final InternetAddress[] address = new InternetAddress[correos.size()];
            try {
                this.configure();
                for (int i = 0; i < correos.size(); i++) {
                    address[i] = new InternetAddress(correos.get(i));
                }
                // Configurando el mensaje para ser enviado
                final MimeMessage msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(this.getFrom(), this.getFullName(), "UTF-8"));
                if (acuseDeRecibo) {
                    msg.addHeader("Disposition-Notification-To", this.getFrom());
                }
                msg.setRecipients(Message.RecipientType.BCC, address);
                final Multipart multipart = new MimeMultipart("related");
                final BodyPart texto = new MimeBodyPart();
                // The message text passes through Misc.encodeHtml and is sent as text/html with no
                // declared charset.
                texto.setContent(Misc.encodeHtml(mensaje), "text/html");
                multipart.addBodyPart(texto);
                msg.setContent(multipart);
                // The subject is Q-encoded as UTF-8 so non-ASCII characters survive in the header.
                msg.setSubject(MimeUtility.encodeText(asunto, "utf-8", "Q"));
                msg.setSentDate(new Date());
                if (isPrimerMail) {
                    transporte = session.getTransport(smtpTransport);
                    transporte.connect();
                    isPrimerMail = false;
                }
                transporte.sendMessage(msg, address);
                if (AplLogger.LOG.isInfoEnabled()) {
                    final StringBuilder txt = new StringBuilder(Misc.getBundle("MailUtilities.email.sent") + " ");
                    txt.append(this.getUser());
                    txt.append(Misc.getBundle("MailUtilities.for") + " ");
                    int j = 0;
                    for (InternetAddress internetAddress : address) {
                        txt.append(internetAddress.getAddress());
                        if (address.length != ++j) {
                            txt.append(", ");
                        }
                    }
                    AplLogger.LOG.info(txt.toString());
                    ret = true;
                }
                ret = true;
            } catch (RuntimeException e) {
                AplLogger.LOG.error(Misc.getBundle("MailUtilities.error.from") + " " + this.getUser(), e);
                throw e;
            } catch (AuthenticationFailedException e) {
                throw e;
            } catch (Exception e) {
                // Every other checked exception is logged and wrapped in an
                // InfrastructureException carrying the translated message.
                AplLogger.LOG.error(Misc.getBundle("MailUtilities.error.from") + " " + this.getUser(), e);
                throw new InfrastructureException(this.getMsgSpain(e));
            }
        }
        return ret;
    }

    private void configure() throws Exception {
        // Runs only before the first successful send; later calls leave the session and properties
        // untouched.
        if (isPrimerMail) {
            // Adding BouncyCastle Provider
            Security.addProvider(new BouncyCastleProvider());
            // The server's certificate is installed only when the user trusts it.
            if (!this.isCert() && this.isSmtpTrust()) {
                // The port given to InstallCert follows the connection mode: SMTPS first, then
                // TLS, then plain SMTP.
                final InstallCert ic = new InstallCert();
                ic.setHost(mailServer);
                if (this.isSmtps()) {
                    try {
                        // A port string that is not an integer (or null) is reset to its default
                        // and that default used, e.g. "abc" becomes 465; the field keeps the reset
                        // value for mailProps below.
                        ic.setPort(Integer.parseInt(smtpsPortNumber));
                    } catch (Exception e) {
                        this.setSmtpsPortNumber(MAIL_SMTPS_PORT_NUMBER);
                        ic.setPort(Integer.parseInt(MAIL_SMTPS_PORT_NUMBER));
                    }
                } else if (this.isTls()) {
                    try {
                        ic.setPort(Integer.parseInt(smtpTlsPortNumber));
                    } catch (Exception e) {
                        this.setSmtpTlsPortNumber(MAIL_TLS_PORT_NUMBER);
                        ic.setPort(Integer.parseInt(MAIL_TLS_PORT_NUMBER));
                    }
                } else {
                    try {
                        ic.setPort(Integer.parseInt(smtpPortNumber));
                    } catch (Exception e) {
                        this.setSmtpPortNumber(MAIL_SMTP_PORT_NUMBER);
                        ic.setPort(Integer.parseInt(MAIL_SMTP_PORT_NUMBER));
                    }
                }
                // Proxy host and port are passed independently, so either may be set without the
                // other.
                if (myProxy != null) {
                    ic.setSocksProxyHost(this.getMyProxy());
                }
                if (myProxyPort != null) {
                    ic.setSocksProxyPort(this.getMyProxyPort());
                }
                ic.getNewCert();
            }
            // Configurando el servidor de correo
            if (this.isTls()) {
                // STARTTLS is enabled whenever tls is set, even if smtps is also set.
                mailProps.setProperty(MAIL_SMTP_STARTTLS_ENABLE, Boolean.TRUE.toString());
            }
            mailProps.put(MAIL_MIME_ADDRESS_USECANONICALHOSTNAME, "false");
            if (this.isSmtps()) {
                // The SMTPS branch sets mail.host instead of mail.smtp.host and routes the
                // connection through an SSL socket factory on the SMTPS port.
                mailProps.setProperty("mail.host", this.getMailServer());
                mailProps.setProperty(MAIL_TRANSPORT_PROTOCOL, SMTP);
                mailProps.setProperty(MAIL_SMTP_PORT, smtpsPortNumber);
                mailProps.setProperty(MAIL_SMTP_SOCKET_FACTORY_PORT, smtpsPortNumber);
                mailProps.setProperty(MAIL_SMTP_SOCKET_FACTORY_CLASS, "javax.net.ssl.SSLSocketFactory");
                mailProps.setProperty(MAIL_SMTP_SOCKET_FACTORY_FALLBACK, "false");
                // quitwait false makes closing the connection not wait for the server's reply to
                // QUIT.
                mailProps.setProperty("mail.smtp.quitwait", "false");
            } else {
                mailProps.setProperty(MAIL_SMTP_HOST, this.getMailServer());
                mailProps.setProperty(MAIL_TRANSPORT_PROTOCOL, SMTP);
                // Plain and STARTTLS connections share the host key; the port is chosen by tls,
                // e.g. tls with defaults gives 587, otherwise 25.
                mailProps.setProperty(MAIL_SMTP_PORT, this.isTls() ? smtpTlsPortNumber : smtpPortNumber);
                if (this.isSmtpTrust()) {
                    mailProps.setProperty(MAIL_SMTP_SSL_TRUST, this.getMailServer());
                }
            }
            smtpTransport = SMTP;
            if (this.isAck()) {
                // Delivery status notifications are requested for success and failure, with the
                // sender as original recipient, and only headers are returned.
                mailProps.setProperty("mail.smtp.dsn.notify", "SUCCESS,FAILURE ORCPT=rfc822;" + this.getFrom());
                mailProps.setProperty("mail.smtp.dsn.ret", "HDRS");
            }
            // A null or empty password builds a session without an authenticator, so no SMTP AUTH
            // is attempted.
            if (this.getPass() == null || "".equals(this.getPass())) {
                // without password
                session = Session.getInstance(mailProps, null);
            } else {
                mailProps.setProperty(MAIL_SMTP_AUTH, "true");
                if (authenticator == null) {
                    // The authenticator reads getUser and getPass each time it is asked, so
                    // credentials set after configuration are used if authentication runs again.
                    authenticator = new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(MailUtilities.this.getUser(), MailUtilities.this.getPass());
                        }
                    };
                }
                session = Session.getInstance(mailProps, authenticator);
            }
            if (this.isMailDebug()) {
                // Session debug output is on by default because mailDebug starts true.
                session.setDebug(true);
            }
        }
    }

    public boolean enviarEmailLog(final String correo, final String logFile) {
        List<String> correos = new ArrayList<String>();
        correos.add(correo);
        // Builds a mutable one-element list and delegates to the list overload.
        return enviarEmailLog(correos, logFile);
    }

    public boolean enviarEmailLog(final List<String> correos, final String logFile) {
        boolean ret = false;
        // Same guard as the exam overload: an empty list or an empty server name returns false
        // without sending.
        if (correos.size() != 0 && !"".equals(this.getMailServer())) {
            final InternetAddress[] addresses = new InternetAddress[correos.size()];
            int i = 0;
            try {
                // Configurando el servidor de correo
                if (isPrimerMail) {
                    // The server's certificate is installed only when the user trusts it.
                    if (!this.isCert() && this.isSmtpTrust()) {
                        final InstallCert ic = new InstallCert();
                        ic.setHost(mailServer);
                        // Port selection and fallback repeat configure's rules; an unparsable port
                        // is reset to its default before it reaches mailProps.
                        if (this.isSmtps()) {
                            try {
                                ic.setPort(Integer.parseInt(smtpsPortNumber));
                            } catch (Exception e) {
                                this.setSmtpsPortNumber(MAIL_SMTPS_PORT_NUMBER);
                                ic.setPort(Integer.parseInt(MAIL_SMTPS_PORT_NUMBER));
                            }
                        } else if (this.isTls()) {
                            try {
                                ic.setPort(Integer.parseInt(smtpTlsPortNumber));
                            } catch (Exception e) {
                                this.setSmtpTlsPortNumber(MAIL_TLS_PORT_NUMBER);
                                ic.setPort(Integer.parseInt(MAIL_TLS_PORT_NUMBER));
                            }
                        } else {
                            try {
                                ic.setPort(Integer.parseInt(smtpPortNumber));
                            } catch (Exception e) {
                                this.setSmtpPortNumber(MAIL_SMTP_PORT_NUMBER);
                                ic.setPort(Integer.parseInt(MAIL_SMTP_PORT_NUMBER));
                            }
                        }
                        if (myProxy != null) {
                            ic.setSocksProxyHost(this.getMyProxy());
                        }
                        if (myProxyPort != null) {
                            ic.setSocksProxyPort(this.getMyProxyPort());
                        }
                        ic.getNewCert();
                    }
                    // Unlike configure, this copy registers no BouncyCastle provider and does not
                    // set the canonical host name property.
                    if (this.isTls()) {
                        mailProps.setProperty(MAIL_SMTP_STARTTLS_ENABLE, Boolean.TRUE.toString());
                    }
                    if (this.isSmtps()) {
                        mailProps.setProperty("mail.host", this.getMailServer());
                        mailProps.setProperty(MAIL_TRANSPORT_PROTOCOL, SMTP);
                        mailProps.setProperty(MAIL_SMTP_PORT, smtpsPortNumber);
                        mailProps.setProperty(MAIL_SMTP_SOCKET_FACTORY_PORT, smtpsPortNumber);
                        mailProps.setProperty(MAIL_SMTP_SOCKET_FACTORY_CLASS, "javax.net.ssl.SSLSocketFactory");
                        mailProps.setProperty(MAIL_SMTP_SOCKET_FACTORY_FALLBACK, "false");
                        // Unlike configure, SMTPS here also sets mail.smtp.ssl.enable and leaves
                        // quitwait unset.
                        mailProps.setProperty(MAIL_SMTP_SSL_ENABLE, "true");
                        smtpTransport = SMTP;
                    } else {
                        mailProps.setProperty(MAIL_SMTP_HOST, this.getMailServer());
                        mailProps.setProperty(MAIL_TRANSPORT_PROTOCOL, SMTP);
                        mailProps.setProperty(MAIL_SMTP_PORT, this.isTls() ? smtpTlsPortNumber : smtpPortNumber);
                        if (this.isSmtpTrust()) {
                            mailProps.setProperty(MAIL_SMTP_SSL_TRUST, this.getMailServer());
                        }
                        smtpTransport = SMTP;
                    }
                    if (this.isAck()) {
                        mailProps.setProperty("mail.smtp.dsn.notify", "SUCCESS,FAILURE ORCPT=rfc822;" + this.getFrom());
                        mailProps.setProperty("mail.smtp.dsn.ret", "HDRS");
                    }
                    if (this.getPass() == null || "".equals(this.getPass())) {
                        // without password
                        session = Session.getInstance(mailProps, null);
                    } else {
                        mailProps.setProperty(MAIL_SMTP_AUTH, "true");
                        // User and password are also stored as session properties here, in
                        // addition to the authenticator.
                        mailProps.setProperty(MAIL_SMTP_USER, this.getUser());
                        mailProps.setProperty(MAIL_SMTP_PASSWORD, this.getPass());
                        if (authenticator == null) {
                            authenticator = new Authenticator() {
                                @Override
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new PasswordAuthentication(MailUtilities.this.getUser(), MailUtilities.this.getPass());
                                }
                            };
                        }
                        session = Session.getInstance(mailProps, authenticator);
                    }
                    if (this.isMailDebug()) {
                        session.setDebug(true);
                    }
                }

                // Configurando el mensaje para ser enviado
                final MimeMessage msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(this.getFrom(), this.getFullName(), "UTF-8"));
                if (this.isAck()) {
                    msg.addHeader("Disposition-Notification-To", this.getFrom());
                }
                for (String direccion : correos) {
                    addresses[i++] = new InternetAddress(direccion);
                }
                // A single recipient goes in To; several go in BCC so they do not see each other.
                if (addresses.length == 1) {
                    msg.setRecipients(Message.RecipientType.TO, addresses);
                } else {
                    msg.setRecipients(Message.RecipientType.BCC, addresses);
                }
                // The subject is set without the Q encoding the other senders apply.
                msg.setSubject(this.getSubject());

                final Multipart multipart = new MimeMultipart("related");
                final MimeBodyPart adjunto = new MimeBodyPart();
                // attachFile takes the content type from the file name; a missing file fails here
                // and is wrapped by the catch below.
                adjunto.attachFile(new File(logFile));
                multipart.addBodyPart(adjunto);
                msg.setContent(multipart);
                msg.setSentDate(new Date());
                if (isPrimerMail) {
                    transporte = session.getTransport(smtpTransport);
                    transporte.connect();
                    isPrimerMail = false;
                }
                transporte.sendMessage(msg, addresses);
                // The success line is logged at info level unconditionally, unlike the other
                // senders, which check isInfoEnabled first.
                final StringBuilder txt = new StringBuilder(Misc.getBundle("MailUtilities.email.sent") + " ");
                txt.append(this.getUser());
                txt.append(Misc.getBundle("MailUtilities.for") + " ");
                int j = 0;
                for (InternetAddress internetAddress : addresses) {
                    txt.append(internetAddress.getAddress());
                    if (addresses.length != ++j) {
                        txt.append(", ");
                    }
                }
                AplLogger.LOG.info(txt.toString());
                ret = true;
            } catch (RuntimeException e) {
                AplLogger.LOG.error(Misc.getBundle("MailUtilities.error.from") + " " + this.getUser(), e);
                throw e;
            } catch (Exception e) {
                AplLogger.LOG.error(Misc.getBundle("MailUtilities.error.from") + " " + this.getUser(), e);
                // Checked exceptions are wrapped with the original exception, not with
                // getMsgSpain's translated text.
                throw new InfrastructureException(e);
            }
        }
        return ret;
    }

    public static Dimension getJPEGDimension(final File f) throws IOException {
        // Walks JPEG segment headers from the start of the file until the frame header that
        // carries the image size.
        final FileInputStream fis = new FileInputStream(f);
        // check for SOI marker
        if (fis.read() != 255 || fis.read() != 216) {
            fis.close();
            throw new RuntimeException("SOI (Start Of Image) marker 0xff 0xd8 missing");
        }
        Dimension d = null;
        // Each segment starts with a 255 byte; any other byte, or end of stream (read returns -1),
        // stops the loop.
        while (fis.read() == 255) {
            final int marker = fis.read();
            // The length is big-endian and counts its own two bytes, hence the skip of len - 2
            // below to reach the next marker.
            final int len = fis.read() << 8 | fis.read();
            // For marker 192 one byte is skipped, then height and width are read as big-endian
            // 16-bit values, e.g. bytes 1,224,2,128 give height 480 and width 640.
            if (marker == 192) {
                fis.skip(1);
                final int height = fis.read() << 8 | fis.read();
                final int width = fis.read() << 8 | fis.read();
                d = new Dimension(width, height);
                break;
            }
            fis.skip(len - 2);
        }
        fis.close();
        // Returns null when no marker 192 was found before the loop stopped.
        return d;
    }

    private String getTable(final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada, final boolean mark) {
        // PREGUNTAS is the number of question columns per block; the grid is split into blocks
        // stacked vertically in one table.
        final int PREGUNTAS = getPreguntas(resArray.length);
        // The correction image, referenced as cid:figura4, is placed above the grid; each caller
        // rewrites that reference to a file, data URI or MIME part.
        String localStr = "<img alt=\"\" src=\"cid:figura4\"/>\n";
        localStr += "<table border=\"1\" style=\"font: 20px bold verdana, arial, serif;\">\n";
        int inicio = 0, columnas = 0;
        // Block count is length / PREGUNTAS + 1, e.g. 30 questions with 26 per block give two
        // blocks.
        for (int grupo = 0; grupo < resArray.length / PREGUNTAS + 1; grupo++) {
            localStr += "<tr><th></th>\n";
            // For the last block the end index falls back to the total length: with 30 questions
            // the second block starts at 26 and gets 26 + 30 - 26 = 30, covering questions 26 to
            // 29.
            columnas = (inicio + PREGUNTAS) > resArray.length ? (inicio + resArray.length - columnas) : inicio + PREGUNTAS;
            for (int i = inicio; i < columnas; i++) {
                // Header numbers are one-based and zero-padded below ten, e.g. index 0 shows "01"
                // and index 9 shows "10".
                localStr += "<th><strong>" + (i < 9 ? "0" : "") + (i + 1) + "</strong></th>";
            }
            localStr += "</tr>\n";
            // Option rows are counted from resArray[0], so every question row must have the same
            // length and resArray must be non-empty; plantilla and invalidada must cover the same
            // indexes.
            for (int i = 0; i < resArray[0].length; i++) {
                // Option rows are labelled with lowercase letters starting at 'a' (character code
                // 97).
                localStr += "<tr><th style=\"text-align:center\"><strong>" + (char) (97 + i) + "</strong></th>";
                for (int j = inicio; j < columnas; j++) {
                    localStr += "<th style=\"text-align:center; background-color:";
                    // A marked answer shows "x"; null entries in resArray or invalidada fail on
                    // unboxing, while null plantilla entries are allowed and show as correct.
                    localStr += getColor(plantilla[j][i], invalidada[j], resArray[j][i], mark) + "\">";
                    localStr += (resArray[j][i] ? "x" : "&nbsp;") + "</th>";
                }
                localStr += "</tr>\n";
            }
            // The next block starts PREGUNTAS questions further on, regardless of how many columns
            // the current block held.
            inicio = PREGUNTAS * (grupo + 1);
        }
        localStr += "</table>\n";
        localStr += "<p>&nbsp;</p>\n";
        // The legend only makes sense when cells are coloured, so it is added only when marking is
        // on.
        if (mark) {
            localStr += getLeyenda();
        }
        return localStr;
    }

    private int getPreguntas(final int aux) {
        // More questions mean narrower blocks: 100 to 119 use 22 per block, 120 and above use 19,
        // fewer than 100 use 26; e.g. 105 questions give blocks of 22, 22, 22, 22 and 17.
        if (aux >= 100 && aux < 120) {
            return 22;
        } else if (aux >= 120) {
            return 19;
        } else {
            return 26;
        }
    }

    private String getLeyenda() {
        // Placeholders {0} to {5} take the legend title and five labels, and each sample cell is
        // coloured by calling getColor with marking enabled.
        final String s = "<table border=\"1\" style=\"font: 20px bold verdana, arial, serif;\"><tr>"
                + "<th colspan=\"2\" style=\"border:none; text-align:center; padding:5px\">{0}</th>"
                + "</tr><tr>" + "<td style=\"border:none; background-color:"
                + getColor(true, false, true, true)
                + "; width:20px\"><b>&nbsp;x</b></td><td style=\"border:none\">{1}</td>"
                + "</tr><tr>" + "<td style=\"border:none; background-color:"
                + getColor(true, false, true, true)
                + "; width:20px\"></td><td style=\"border:none\">{2}</td>"
                + "</tr><tr>" + "<td style=\"border:none; background-color:"
                + getColor(false, false, true, true)
                + "; width:20px\"><b>&nbsp;x</b></td><td style=\"border:none\">{3}</td>"
                + "</tr><tr>" + "<td style=\"border:none; background-color:"
                + getColor(true, false, false, true)
                + "; width:20px\"></td><td style=\"border:none\">{4}</td>"
                + "</tr><tr>" + "<td style=\"border:none; background-color:"
                + getColor(false, true, false, true)
                + "; width:20px\"></td><td style=\"border:none\">{5}</td></tr></table>\n";
        // MiscBase.buildParamString receives the template and the bundle texts for title, marked
        // correct, correct, incorrect, unmarked and invalidated.
        return MiscBase
                .buildParamString(
                        s,
                        new Object[]{Misc.getBundle("MailUtilities.leyenda"),
                                Misc.getBundle("MailUtilities.correctaMarcada"),
                                Misc.getBundle("MailUtilities.correcta"),
                                Misc.getBundle("MailUtilities.incorrecta"),
                                Misc.getBundle("MailUtilities.noMarcada"),
                                Misc.getBundle("MailUtilities.invalidada")});
    }

    private String getColor(final Boolean correcta, final Boolean invalidada, final Boolean respuesta, final boolean marcarRespuestas) {
        // Checks run in this order, so marking off gives white and an invalidated question is grey
        // whatever its answer or key.
        if (!marcarRespuestas) {
            return "#FFFFFF";
        } else if (invalidada) {
            return "#D5D5D5";
        } else if (correcta == null) {
            return "#00FF00"; // verde correcta para todos
        } else if (correcta && respuesta) {
            return "#00FF00"; // verde marcada
        } else if (correcta && !respuesta) {
            return "#FFFF00"; // amarillo correcta
        } else if (!correcta && respuesta) {
            return "#FF0000"; // rojo marcada
        } else {
            return "#FFFFFF"; // white
        }
    }

    public static void main(final String[] args) throws Exception {
        // Manual demonstration: sixteen questions of five options each, sent through SMTPS with
        // the exam grid and marking enabled.
        final MailUtilities mu = new MailUtilities();
        final Boolean[][] boolArray = new Boolean[][]{
                {true, false, true, false, false},
                {false, false, false, false, false},
                {true, true, false, false, false},
                {true, false, false, false, false},
                {true, false, false, false, false},
                {true, false, true, false, false},
                {false, false, false, false, false},
                {true, true, false, false, false},
                {true, false, false, false, false},
                {true, false, false, false, false},
                {true, false, true, false, false},
                {false, false, false, false, false},
                {true, true, false, false, false},
                {true, false, false, false, false},
                {true, false, false, false, false},
                {true, false, false, false, false},
        };
        // Null entries in this key make those options count as correct; row 5 is entirely null.
        final Boolean[][] plantilla = new Boolean[][]{
                {null, false, null, false, false},
                {false, false, false, false, false},
                {true, true, false, false, false},
                {false, false, true, false, false},
                {true, false, false, false, false},
                {null, null, null, null, null}
                ,
                {false, false, false, false, false},
                {true, true, false, false, false},
                {true, false, false, false, false},
                {true, false, false, false, false},
                {true, false, true, false, false},
                {false, false, false, false, false},
                {true, true, false, false, false},
                {true, false, false, false, null},
                {true, false, false, null, null},
                {true, false, null, null, null},
        };
        // Questions 5, 13, 14 and 15 are invalidated and therefore shaded grey in the grid.
        final Boolean[] invalidada = new Boolean[]{false, false, false, false, false, true, false, false, false, false, false, false, false, true, true, true,};
        List<String> correos = new ArrayList<String>();
        correos.add("test.recipient@mail.example");
        // SMTPS on its default port 465, with no cert installation because smtpTrust stays false.
        mu.setMailServer("smtp.gmail.com");
        mu.setGmailServer(true);
        mu.setSmtps(true);
        mu.setFrom("test.sender@mail.example");
        mu.setFullName("Test Sender");
        mu.setUser("test.recipient");
        mu.setPass("<PASSWORD>");
        // With sixteen questions getPreguntas returns 26, so the grid is a single block of sixteen
        // columns.
        mu.enviarEmail("", correos, null, null, boolArray, plantilla, invalidada, "8,24", "12", "7", "1", 5,
                true);
    }

    /**
     * @return the mailServer
     */
    public String getMailServer() {
        // Empty by default, which the exam and log senders treat as "not configured"; the setter
        // can also make it null.
        return mailServer;
    }

    /**
     * @param mailServer the mailServer to set
     */
    public void setMailServer(final String mailServer) {
        // Surrounding spaces are trimmed; null is kept as null.
        this.mailServer = mailServer == null ? null : mailServer.trim();
    }

    /**
     * @return the ack
     */
    public boolean isAck() {
        return ack;
    }

    /**
     * @return the gMailServer
     */
    public boolean isGMailServer() {
        return gMailServer;
    }

    /**
     * @param gMailServer the gMailServer to set
     */
    public void setGmailServer(final boolean gMailServer) {
        this.gMailServer = gMailServer;
    }

    /**
     * @param ack the ack to set
     */
    public void setAck(final boolean ack) {
        this.ack = ack;
    }

    /**
     * @return the smtpTrust
     */
    public boolean isSmtpTrust() {
        return smtpTrust;
    }

    /**
     * @param smtpTrust the smtpTrust to set
     */
    public void setSmtpTrust(final boolean smtpTrust) {
        this.smtpTrust = smtpTrust;
    }

    /**
     * @return the tls
     */
    public boolean isTls() {
        return tls;
    }

    /**
     * @param tls the tls to set
     */
    public void setTls(final boolean tls) {
        this.tls = tls;
    }

    /**
     * @return the smtps
     */
    public boolean isSmtps() {
        return smtps;
    }

    /**
     * @param smtps the smtps to set
     */
    public void setSmtps(final boolean smtps) {
        this.smtps = smtps;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(final String user) {
        // The trimmed value is what the authenticator supplies at login.
        this.user = user == null ? null : user.trim();
    }

    /**
     * @return the pass
     */
    public String getPass() {
        return pass;
    }

    /**
     * @param pass the pass to set
     */
    public void setPass(final String pass) {
        // Surrounding spaces are removed from the password; a null or empty value makes
        // configuration skip authentication entirely.
        this.pass = pass == null ? null : pass.trim();
    }

    /**
     * @return the from
     */
    public String getFrom() {
        return from;
    }

    /**
     * @param from the from to set
     */
    public void setFrom(final String from) {
        // Used as the From address and, when ack is set, as the notification and DSN recipient.
        this.from = from == null ? null : from.trim();
    }

    /**
     * @return the fullName
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @param fullName the fullName to set
     */
    public void setFullName(final String fullName) {
        // Used as the From display name, encoded as UTF-8.
        this.fullName = fullName == null ? null : fullName.trim();
    }

    /**
     * @return the mailDebug
     */
    public boolean isMailDebug() {
        return mailDebug;
    }

    /**
     * @param mailDebug the mailDebug to set
     */
    public void setMailDebug(final boolean mailDebug) {
        this.mailDebug = mailDebug;
    }

    /**
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * @param body the body to set
     */
    public void setBody(final String body) {
        // A null body makes generateBody fail with NullPointerException when the template line
        // holds #body#.
        this.body = body == null ? null : body.trim();
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject(final String subject) {
        // Trimmed value used as the subject of the exam and log messages.
        this.subject = subject == null ? null : subject.trim();
    }

    /**
     * @return the smtpPortNumber
     */
    public String getSmtpPortNumber() {
        return smtpPortNumber;
    }

    /**
     * @param smtpPortNumber the smtpPortNumber to set
     */
    public void setSmtpPortNumber(final String smtpPortNumber) {
        // Trimmed here; configuration parses this only for the InstallCert step and otherwise
        // copies it into mail.smtp.port as given.
        this.smtpPortNumber = smtpPortNumber == null ? null : smtpPortNumber.trim();
    }

    /**
     * @return the smtpsPortNumber
     */
    public String getSmtpsPortNumber() {
        return smtpsPortNumber;
    }

    /**
     * @param smtpsPortNumber the smtpsPortNumber to set
     */
    public void setSmtpsPortNumber(final String smtpsPortNumber) {
        // Used for both mail.smtp.port and the socket factory port in the SMTPS branch.
        this.smtpsPortNumber = smtpsPortNumber == null ? null : smtpsPortNumber.trim();
    }

    /**
     * @return the smtpTlsPortNumber
     */
    public String getSmtpTlsPortNumber() {
        return smtpTlsPortNumber;
    }

    /**
     * @param smtpTlsPortNumber the smtpTlsPortNumber to set
     */
    public void setSmtpTlsPortNumber(final String smtpTlsPortNumber) {
        // Used for mail.smtp.port when tls is set and smtps is not.
        this.smtpTlsPortNumber = smtpTlsPortNumber == null ? null : smtpTlsPortNumber.trim();
    }

    /**
     * @return the cert
     */
    public boolean isCert() {
        return cert;
    }

    /**
     * @param cert the cert to set
     */
    public void setCert(final boolean cert) {
        // Setting this true skips the InstallCert step during configuration.
        this.cert = cert;
    }

    /**
     * @return the myProxy
     */
    public String getMyProxy() {
        return myProxy;
    }

    /**
     * @param myProxy the myProxy to set
     */
    public void setMyProxy(final String myProxy) {
        // Read only by the InstallCert step; the SMTP connection itself does not go through this
        // proxy.
        this.myProxy = myProxy == null ? null : myProxy.trim();
    }

    /**
     * @return the myProxyPort
     */
    public String getMyProxyPort() {
        return myProxyPort;
    }

    /**
     * @param myProxyPort the myProxyPort to set
     */
    public void setMyProxyPort(final String myProxyPort) {
        // Passed to InstallCert as a string, independently of the proxy host.
        this.myProxyPort = myProxyPort == null ? null : myProxyPort.trim();
    }
}
