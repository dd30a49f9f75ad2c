package com.midanix.components.misc;

import static com.midanix.base.aspect.AplLogger.LOG;

import com.midanix.aswir.tools.exec.AswirScannerService;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import eu.gnome.morena.Device;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.swing.ImageIcon;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Clase con métodos estáticos para la funcionalidad general de la biblioteca.
 */
public class Misc
{

    /**
     * Identificador del fichero donde se encuentra el idioma de los componentes de
     * la biblioteca
     */
    private static final String COMPONENT_BUNDLE = "bundle/AplComponent";

    /**
     * Patrón de los tiempos que se utilizan para hacerlo configurable
     */
    private static final String TIME_FORMAT = "H:mm";

    /** Indica si los listados deben salir ordenados por la cabecera de las columnas */
    private static boolean orderByColumnHeader;

    /**
     * Indica si la estructura de directorios existe.
     */
    private static boolean help;

    /**
     * Nombre del proyecto, el mismo que se le dió al crear el proyecto de la
     * aplicación.
     */
    private static String projectName;

    /**
     * Ruta del directorio personal del usuario más el nombre del proyecto.
     */
    private static String homeDir;

    /**
     * Nombre del xml de configuración.
     */
    private static String configFilename;

    /**
     * Identificador del fichero donde debe buscar los mensajes de la aplicación.
     */
    private static String projectBundlePath;

    /**
     * Identificador del fichero donde debe buscar los mensajes auxiliares de la
     * aplicación.
     */
    private static String auxiliarBundlePath;

    /**
     * Identificador de la carpeta por defecto en el explorador de archivos.
     */
    private static String defaultUserFolder;

    private static String servidorProxy;
    
    private static String puertoProxy;

    /**
     * Impresora por defecto a utilizar.
     */
    private static String defaultPrinter;

    private static String defaultScanner;

    /**
     * Sufijo por delante del nombre del bean en el xml.
     */
    private static String beanSuffix;

    /** Idioma que debe mostrarse, el del sistema por defecto. */
    private static Locale locale;

    /** Formato de números. */
    private static NumberFormat numFormat;

    /**
     * Fichero de idiomas del componente.
     */
    private static ResourceBundle componentBundle;

    /**
     * Fichero de idiomas del proyecto.
     */
    private static ResourceBundle projectBundle;

    /**
     * Fichero de idiomas que complementa al propio del proyecto.
     */
    private static ResourceBundle auxiliarBundle;

    /**
     * Tipo de permiso a la hora de cargar el xml
     */
    private static PermissionType permissionType;

    /**
     * Objeto que carga y guarda los xml
     */
    private static XStream xstream;

    /**
     * Only stored and returned here. Nothing in this class reads it.
     */
    public static enum PermissionType
    {
        /**
         * Tipo de permiso requerido para la aplicación Aswir
         */
        ASWIR(),

        /**
         * Permiso estándar de carga de datos
         */
        STANDARD();
    }

    /**
     * Runs at class load, so component messages and number formatting work before any explicit
     * setup.
     */
    static
    {
        setLocale(Locale.getDefault());
    }

    /* Métodos de acceso */

    public static String getServidorProxy()
    {
        return servidorProxy;
    }
    
    public static void setServidorProxy(String servidorProxy)
    {
        Misc.servidorProxy = servidorProxy;
    }
    
    public static String getPuertoProxy()
    {
        return puertoProxy;
    }
    
    public static void setPuertoProxy(String puertoProxy)
    {
        Misc.puertoProxy = puertoProxy;
    }

    public static String getHomeDir()
    {
        return homeDir;
    }

    public static String getConfigFilename()
    {
        return configFilename;
    }

    public static String getProjectName()
    {
        return projectName;
    }

    public static void setProjectName(final String projectName)
    {
        setProjectName(projectName, "config.xml");
    }

    public static void setProjectName(final String projectName, final String configName)
    {
        // The home directory is the user's home plus the project name, for example
        // "/home/user/app", and the configuration path hangs from it. This also sets help to true.
        homeDir = buildString(System.getProperty("user.home"), File.separator, projectName);
        configFilename = buildString(homeDir, File.separator, configName);
        Misc.projectName = projectName;
        help = true;
    }

    public static Locale getLocale()
    {
        return locale;
    }

    public static void setLocale(final Locale locale)
    {
        Misc.locale = locale;
        // The component bundle is always reloaded. Project and auxiliary bundles reload only when
        // their paths are already set, so paths must be set before calling this for them to take
        // the new locale.
        setComponentBundle(ResourceBundle.getBundle(COMPONENT_BUNDLE, locale));
        numFormat = NumberFormat.getInstance(locale);
        if (projectBundlePath != null)
        {
            setProjectBundle(ResourceBundle.getBundle(projectBundlePath, locale));
        }
        if (auxiliarBundlePath != null)
        {
            setAuxiliarBundle(ResourceBundle.getBundle(auxiliarBundlePath, locale));
        }
    }

    public static PermissionType getPermissionType()
    {
        return permissionType;
    }

    public static void setPermissionType(final PermissionType permissionType)
    {
        Misc.permissionType = permissionType;
    }


    public static boolean isOrderByColumnHeader()
    {
        return orderByColumnHeader;
    }

    public static void setOrderByColumnHeader(boolean orderByColumnHeader)
    {
        Misc.orderByColumnHeader = orderByColumnHeader;
    }

    public static boolean isHelp()
    {
        return help;
    }

    public static void setHelp(final boolean help)
    {
        Misc.help = help;
    }

    public static String getDefaultPrinter()
    {
        return defaultPrinter;
    }

    public static void setDefaultPrinter(final String defaultPrinter)
    {
        Misc.defaultPrinter = defaultPrinter;
    }

    public static String getDefaultScanner()
    {
        return defaultScanner;
    }

    public static void setDefaultScanner(final String defaultScanner)
    {
        Misc.defaultScanner = defaultScanner;
    }

    public static String getBeanSuffix()
    {
        return beanSuffix;
    }

    public static void setBeanSuffix(final String beanSuffix)
    {
        Misc.beanSuffix = beanSuffix;
    }

    private static void setComponentBundle(final ResourceBundle bundle)
    {
        componentBundle = bundle;
    }

    private static void setProjectBundle(final ResourceBundle bundle)
    {
        projectBundle = bundle;
    }

    private static void setAuxiliarBundle(final ResourceBundle bundle)
    {
        auxiliarBundle = bundle;
    }

    public static void setProjectBundlePath(final String bundlePath)
    {
        projectBundlePath = bundlePath;
    }

    public static void setAuxiliarBundlePath(final String bundlePath)
    {
        auxiliarBundlePath = bundlePath;
    }

    public static String getDefaultUserFolder()
    {
        return defaultUserFolder;
    }

    public static void setDefaultUserFolder(final String defaultUserFolder)
    {
        Misc.defaultUserFolder = defaultUserFolder;
    }

    /**
     * Método para comprobar si un string es realmente un número.
     *
     * @param value String con el valor a comprobar.
     *
     * @return true si es número, false en caso contrario.
     */
    public static boolean isNumeric(final String value)
    {
        if (value == null)
        {
            return false;
        }
        // The value is numeric only if the parser consumes every character. "12abc" stops at index
        // 2 and fails. An empty string consumes nothing, matches its length 0 and returns true.
        // Separators follow the current locale through numFormat.
        final ParsePosition pos = new ParsePosition(0);
        numFormat.parse(value, pos);
        if (value.length() == pos.getIndex())
        {
            return true;
        }

        return false;
    }

    /**
     * Método para obtener la referencia a un fichero xml siendo el xml archivo de
     * datos si la clase no es la de configuración, ésta sería el archivo
     * config.xml.
     *
     * @param homeDir Directorio donde se encuentra el fichero.
     * @param className String con el nombre de la clase que contiene los datos.
     *
     * @return Devuelve la referencia al fichero xml.
     */
    public static File getXmlFile(final String homeDir, final String className)
    {
        // The configuration file is recognised only when the name equals the full configFilename
        // path. Any other name becomes homeDir/name.xml.
        if (!className.equals(configFilename))
        {
            return new File(buildString(homeDir, File.separator, className, ".xml"));
        }
        else
        {
            return new File(configFilename);
        }
    }

    /**
     * Método para arreglar el problema de las tildes.
     *
     * @param text String con el texto a formatear.
     *
     * @return Devuelve el mismo String pero teniendo en cuenta las letras con tilde.
     */
    public static String encodeHtml(final String text)
    {
        return StringUtils.replaceEach(text, new String[]
        { "á", "é", "í", "ó", "ú", "ñ", "¡", "¿", "º", "ª", "ü", "Á", "É",
                "Í", "Ó", "Ú", "Ü", "Ñ", }, new String[]
        { "&aacute;", "&eacute;", "&iacute;", "&oacute;", "&uacute;", "&ntilde;", "&iexcl;",
                "&iquest;", "&ordm;", "&ordf;", "&uuml;", "&Aacute;", "&Eacute;", "&Iacute;",
                "&Oacute;", "&Uacute;", "&Uuml;", "&Ntilde;", });
    }

    private static XStream getXStream()
    {
        // Built lazily once and shared by every load and save. All types are denied first. Then
        // null, primitives, collections and the listed package trees are allowed, so a bean from
        // any other package fails to load and goes through loadBean's recovery path.
        if (xstream == null)
        {
            xstream = new XStream();

            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypeHierarchy(Collection.class);
            xstream.allowTypesByWildcard(new String[] { "com.midanix.components.**",
                    "com.midanix.aswir.**", "com.mirira.gex.**", "com.midanix.tcap.**", "com.midanix.tcapeco.**"
            });
        }

        return xstream;
    }

    /**
     * Método para cargar en memoria los datos que contenga el xml con el
     * identificador pasado, vía XStream.
     *
     * @param bean Bean que se desea rellenar.
     * @param beanFilename String con la id del xml donde se están guardados los
     *            datos.
     *
     * @return Devuelve el bean con los datos del xml.
     */
    public static <T> T loadBean(final Class<T> bean, final String beanFilename)
    {
        return loadBean(bean, homeDir, beanFilename);
    }

    /**
     * Método para cargar en memoria los datos que contenga el xml con el
     * identificador pasado, vía XStream.
     *
     * @param bean Bean que se desea rellenar.
     * @param homeDir Directorio donde se encuentra el fichero
     * @param beanFilename String con la id del xml donde se están guardados los
     *            datos.
     * @return Devuelve el bean con los datos del xml.
     */
    public static <T> T loadBean(final Class<T> bean, final String homeDir, final String beanFilename)
    {
        // The class must expose a public no-argument constructor as its first constructor. A fresh
        // instance from it is the result when the file does not exist or parses to null.
        T obj;
        final File file = getXmlFile(homeDir, beanFilename);

        try
        {
            obj = bean.cast(bean.getConstructors()[0].newInstance());

            if (!file.exists())
            {
                return obj;
            }

            final XStream xStream = getXStream();

            // Each call adds an alias and converters to the single shared XStream, so
            // registrations from earlier beans stay active for later loads.
            xStream.alias(bean.getSimpleName(), bean);
            xStream.registerConverter(new DateConverter());
            xStream.registerConverter(new MapDateConverter());
            final Object parseFile = xStream.fromXML(file);

            return (parseFile != null ? bean.cast(parseFile) : obj);
        }
        catch (final Exception e)
        {
            LOG.error(getComponentBundle("Misc.loadBean.ficheroCorrupto", file.getPath()), e);

            try
            {
                // A file that cannot be read is renamed by cutting the path at the first "xml" and
                // appending "bak". "/home/user/app/Config.xml" becomes
                // "/home/user/app/Config.bak", so the next load starts from a new instance instead
                // of failing again.
                file.renameTo(new File(file.getPath().substring(0, file.getPath().indexOf("xml"))
                        + "bak"));

                // After a corrupt file, callers get an empty bean, or null if even the constructor
                // fails.
                return bean.cast(bean.getConstructors()[0].newInstance());
            }
            catch (final Exception e1)
            {
                LOG.error(getComponentBundle("Misc.loadBean.error"), e);
                LOG.error(e.getLocalizedMessage(), e);

                return null;
            }
        }
    }

    /**
     * Método para guardar, vía XStream, el xml con los datos correspondientes
     * al identificador pasado.
     *
     * @param beanFilename String con la id del xml donde se desean guardar los
     *            datos.
     * @param bean Bean con la información para guardar.
     */
    public static void saveBean(final String beanFilename, final Serializable bean)
    {
        try
        {
            final XStream xStream = getXStream();

            // The file lands in homeDir, so setProjectName must have run first. Errors are only
            // logged, and the caller gets no signal that the save failed.
            xStream.processAnnotations(bean.getClass());
            xStream.registerConverter(new DateConverter());
            try (FileWriter writer = new FileWriter(getXmlFile(homeDir, beanFilename)))
            {
                xStream.toXML(bean, writer);
            }
        }
        catch (final Exception e)
        {
            LOG.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Método para abrir el fichero indicado por su el programa apropiado del SO
     *
     * @param file fichero que se quiere abrir
     */
    public static void openFile(final File file)
    {
        try
        {
            Desktop.getDesktop().open(file);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Método para imprimir el fichero indicado por su extensión con el programa
     * apropiado del SO
     *
     * @param file Fichero que se desea imprimir.
     */
    public static void printFile(final File file)
    {
        // PDFs go through the print dialog with the default service. Other files are handed to the
        // system's associated application.
        if (FilenameUtils.getExtension(file.getName()).equals(EnumData.FormatoListado.PDF.getExtension()))
        {
            printPdf(file, PrintServiceLookup.lookupDefaultPrintService());
        }
        else
        {
            try
            {
                Desktop.getDesktop().print(file);
            }
            catch (final Exception e)
            {
                final String msg1 = "Failed to print";
                final String msg2 = "Error message: ";
                String aux = e.getLocalizedMessage();

                // The system message is reworded with the localized prefix only when both English
                // markers appear in it.
                if (aux.contains(msg1) && aux.contains(msg2))
                {
                    aux = aux.replaceFirst(msg1, Misc.getComponentBundle("msg.errorImprimir"))
                            .replaceFirst(msg2, "\n");
                }

                AplOptionPane.showDialog(null, aux, Misc.getComponentBundle("msg.error"), 0);
            }
        }
    }

    public static void printFile(final File file, final String printer)
    {
        PrintService ps = null;

        // With several services of the same name the last one wins. With none, printPdf gets a
        // null service.
        for (final PrintService printService : PrintServiceLookup.lookupPrintServices(null, null))
        {
            if (printService.getName().equals(printer))
            {
                ps = printService;
            }
        }

        printPdf(file, ps);
    }

    private static void printPdf(final File file, final PrintService printService)
    {
        try (PDDocument document = Loader.loadPDF(file))
        {
            final PrinterJob printerJob = PrinterJob.getPrinterJob();

            // The dialog lets the user cancel, and then nothing is printed.
            printerJob.setPrintService(printService);
            printerJob.setPageable(new PDFPageable(document));
            if (printerJob.printDialog())
            {
                printerJob.print();
            }
        }
        catch (final Exception e)
        {
            LOG.error(e.getLocalizedMessage(), e);
        }
    }

    public static void printImage(final ImageIcon image, final String printer)
    {
        try
        {
            final SimpleDoc doc = new SimpleDoc(new PrintableImage(image),
                    DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            final PrintServiceAttributeSet attributeSet = new HashPrintServiceAttributeSet();
            attributeSet.add(new PrinterName(printer, null));

            // service[0] assumes a printer with that exact name exists. If none does, the
            // resulting exception is caught and logged here.
            final PrintService[] service = PrintServiceLookup.lookupPrintServices(null, attributeSet);
            final DocPrintJob job = service[0].createPrintJob();

            job.print(doc, null);
        }
        catch (final Exception e)
        {
            LOG.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Clase para imprimir la imagen indicada.
     */
    private static class PrintableImage implements Printable
    {
        ImageIcon image;

        /**
         * Constructor de la clase
         *
         * @param image Imagen a imprimir.
         */
        public PrintableImage(final ImageIcon image)
        {
            this.image = image;
        }

        /**
         * Método para imprimir la imagen.
         *
         * @param g Gráficos
         * @param pf Formato de página.
         * @param pageIndex Página de inicio.
         *
         * @return 0 si la impresión es correcta o otro valor en caso contrario.
         */
        public int print(final Graphics g, final PageFormat pf, final int pageIndex)
        {
            final Graphics2D g2d = (Graphics2D) g;
            // The origin is moved to the printable area. The image is then scaled uniformly by the
            // smaller ratio so it fits both width and height without distortion.
            g.translate((int) pf.getImageableX(), (int) pf.getImageableY());

            double scaleFactor;
            // The image always fills a single page, and any further page index reports that no
            // page exists.
            if (pageIndex == 0)
            {
                final double pageWidth = pf.getImageableWidth();
                final double pageHeight = pf.getImageableHeight();
                final double scaleX = pageWidth / image.getIconWidth();
                final double scaleY = pageHeight / image.getIconHeight();
                scaleFactor = Math.min(scaleX, scaleY);
                g2d.scale(scaleFactor, scaleFactor);
                g.drawImage(image.getImage(), 0, 0, null);

                return Printable.PAGE_EXISTS;
            }

            return Printable.NO_SUCH_PAGE;
        }
    }

    /**
     * Método para abrir la url indicada en el navegador por defecto.
     *
     * @param uri URI con el enlace a abrir
     * @param parent Componente padre del mensaje de error.
     *
     * @return Devuelve true si se ha abierto correctamente.
     */
    public static boolean openURL(final URI uri, final Container parent)
    {
        if (!Desktop.isDesktopSupported())
        {
            return false;
        }

        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            try
            {
                Desktop.getDesktop().browse(uri);
                return true;
            }
            catch (final Exception e)
            {
                AplOptionPane.showDialog(parent, Misc.getComponentBundle("msg.errorUrl", uri
                        .toString()), Misc.getComponentBundle("msg.error"), 0);
            }
        }

        return false;
    }

    /**
     * Método para abrir la url indicada en el navegador por defecto.
     *
     * @param uri URI con el enlace a abrir
     *
     * @return Devuelve true si se ha abierto correctamente.
     */
    public static boolean openURL(final URI uri)
    {
        return openURL(uri, null);
    }

    /**
     * Método para abrir la url indicada en el navegador por defecto.
     *
     * @param url String con el enlace a abrir
     *
     * @return Devuelve true si se ha abierto correctamente.
     */
    public static boolean openURL(final String url)
    {
        try
        {
            return openURL(new URI(url), null);
        }
        catch (final URISyntaxException e)
        {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Método para abrir la url indicada en el navegador por defecto.
     *
     * @param url String con el enlace a abrir
     * @param parent Componente padre del mensaje de error.
     *
     * @return Devuelve true si se ha abierto correctamente.
     */
    public static boolean openURL(final String url, final Container parent)
    {
        try
        {
            return openURL(new URI(url), parent);
        }
        catch (final URISyntaxException e)
        {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Método para abrir una nueva ventana de correo abierta por defecto,
     * pudiéndole añadir el correo destino.
     *
     * @param mailTo String con el correo destino.
     *
     * @return Devuelve true si se ha abierto correctamente.
     */
    public static boolean launchMail(final String mailTo)
    {
        return launchMail(mailTo, null, null, null, null);
    }

    /**
     * Método para abrir una nueva ventana de correo abierta por defecto,
     * pudiéndole añadir el correo destino.
     *
     * @param mailto String con el correo destino.
     * @param subject String con el asunto del correo.
     * @param bcc Correos destino con copia invisible.
     * @param cc Correos destino con copia.
     * @param body Cuerpo del mensaje.
     *
     * @return Devuelve true si se ha abierto correctamente.
     */
    public static boolean launchMail(final String mailto, final String subject, final String bcc,
            final String cc, final String body)
    {
        URI uriMailTo = null;
        String mailTo = mailto;
        Boolean yaQ = false; // Yá hay parametros en la cadena (true), ninguno (false)

        if (!Desktop.isDesktopSupported())
        {
            return false;
        }

        try
        {
            if (Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
            {
                // Expects a non-null address. The first parameter added opens with "?" and later
                // ones join with "&", in the order subject, BCC, CC, body.
                if (mailTo.length() > 0)
                {
                    if (subject != null && !"".equals(subject))
                    {
                        mailTo += ("?SUBJECT=" + subject);
                        yaQ = true;
                    }
                    if (bcc != null && !"".equals(bcc))
                    {
                        if (yaQ)
                        {
                            mailTo += ("&BCC=" + bcc);
                        }
                        else
                        {
                            mailTo += ("?BCC=" + bcc);
                            yaQ = true;
                        }
                    }
                    if (cc != null && !"".equals(cc))
                    {
                        if (yaQ)
                        {
                            mailTo += ("&CC=" + cc);
                        }
                        else
                        {
                            mailTo += ("?CC=" + cc);
                            yaQ = true;
                        }
                    }
                    if (body != null && !"".equals(body))
                    {
                        if (yaQ)
                        {
                            mailTo += ("&BODY=" + body);
                        }
                        else
                        {
                            mailTo += ("?BODY=" + body);
                            yaQ = true;
                        }
                    }

                    // The multi-argument URI constructor quotes illegal characters in the address
                    // and parameters.
                    uriMailTo = new URI("mailto", mailTo, null);
                    Desktop.getDesktop().mail(uriMailTo);
                }
                else
                {
                    Desktop.getDesktop().mail();
                }

                // True means the mail client was invoked, not that a message was sent.
                return true;
            }
        }
        catch (IOException | URISyntaxException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Método para obtener el tamaño en pixels en un texto a una componente
     *
     * @param texto Texto del que se desea saber las dimensiones en pixels
     * @param fuente Fuente en la que se desea saber la medida
     */
    public static final Rectangle getDrawSize(final String texto, final Font fuente)
    {
        final FontRenderContext frc = new FontRenderContext(null, true, true);

        return fuente.getStringBounds(texto, frc).getBounds();
    }

    /**
     * Función que valida el nif o cif introducido comprobando también la letra de comprovación
     *
     * @param val Nif o cif a validar.
     * @return true si es válido, false en caso contrario.
     */
    public static boolean nifValidation(final String val)
    {
        // Expects a non-null value, which is upper-cased with the current locale. Empty input
        // counts as valid. Any length from 1 to 8 is invalid.
        final String dniLetras = "TRWAGMYFPDXBNJZSQVHLCKE";
        final String cifTipo = "ABCDEFGHJKLMNPQRSUVW";
        final String cifLetras = "JABCDEFGHI";

        String value = val.toUpperCase(getLocale());
        int number = 0;

        if (value.length() == 0)
        {
            return true;
        }
        else if (value.length() > 9)
        {
            // Values longer than 9 characters pass only when the first two characters are not
            // digits. Nothing else in them is checked.
            if (!Character.isDigit(value.charAt(0)) && !Character.isDigit(value.charAt(1)))
            {
                return true;
            }

            return false;
        }
        else if (value.length() == 9)
        {
            // CIF form: the first character must be one of the type letters, and positions 1 to 7
            // must be digits.
            if (cifTipo.contains(value.substring(0, 1)))
            {
                for (int i = 1; i < 8; i++)
                {
                    if (Character.isDigit(value.charAt(i)))
                    {
                        final Integer digit = Integer.valueOf(value.substring(i, i + 1));

                        // Even positions add their digit as it is. Odd positions add the digits of
                        // twice the value: 7 gives 14, which adds 1 + 4 = 5.
                        if (i % 2 == 0)
                        {
                            number += digit;
                        }
                        else
                        {
                            number += ((digit * 2) % 10) + (digit * 2 / 10);
                        }
                    }
                    else
                    {
                        return false;
                    }
                }

                // The control value is 0 to 9: a running sum of 30 gives (10 - 0) % 10 = 0, and 27
                // gives 3. The last character may be that digit or the letter at the same index in
                // cifLetras.
                final Integer digit = (10 - number % 10) % 10;

                if (Character.isDigit(value.charAt(8)))
                {
                    return Integer.valueOf(value.substring(8, 9)).equals(digit);
                }
                else if (value.charAt(8) == cifLetras.charAt(digit))
                {
                    return true;
                }

                return false;
            }
            else if (Character.isDigit(value.charAt(0)) || value.charAt(0) == 'X'
                    || value.charAt(0) == 'Y')
            {
                if (value.charAt(0) == 'X')
                {
                    value = "0" + value.substring(1);
                }
                else if (value.charAt(0) == 'Y')
                {
                    value = "1" + value.substring(1);
                }

                for (int i = 0; i < 8; i++)
                {
                    if (!Character.isDigit(value.charAt(i)))
                    {
                        return false;
                    }
                }

                // The eight-digit number modulo 23 selects the expected check letter in dniLetras.
                if (value.charAt(8) == dniLetras.charAt(Integer.valueOf(value.substring(0, 8))
                        .intValue() % 23))
                {
                    return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Método para transformar un texto con un patrón de fecha a una fecha.
     *
     * @param value String con la fena a transformar.
     *
     * @return Devuelve la fecha del string o null si no es válida.
     */
    public static Date parseDate(final String value)
    {
        if (StringUtils.isNotBlank(value))
        {

            try
            {
                // The mask comes from MiscComponent. Failures are logged and reported as null, the
                // same as blank input.
                return new SimpleDateFormat(MiscComponent.getDateMask(), locale).parse(value);
            }
            catch (final Exception e)
            {
                LOG.error(e.getLocalizedMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Método para transformar un texto con un patrón de número en número formado por
     * parte entera y decimal.
     *
     * @param value String con el valor a transformar.
     *
     * @return Retorna el número del string o null si no es válido.
     */
    public static Double parseDouble(final String value)
    {
        if (StringUtils.isNotBlank(value))
        {

            try
            {
                return numFormat.parse(value).doubleValue();
            }
            catch (final ParseException e)
            {
                LOG.error(e.getLocalizedMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Método para transformar un texto con un patrón de número en número formado
     * sólo por parte entera.
     *
     * @param value String con el valor a transformar.
     *
     * @return Retorna el número del string o null si no es válido.
     */
    public static Integer parseInteger(final String value)
    {
        if (StringUtils.isNotBlank(value) && isNumeric(value))
        {

            try
            {
                // Goes through isNumeric first, so trailing text is rejected here. parseDouble and
                // parseLong instead accept any parseable prefix. Decimals are truncated: "3,7" in
                // a Spanish locale gives 3.
                return Integer.valueOf(numFormat.parse(value).intValue());
            }
            catch (final ParseException e)
            {
                LOG.error(e.getLocalizedMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Método para transformar un texto con un patrón de número en número formado
     * sólo por parte entera.
     *
     * @param value String con el valor a transformar.
     *
     * @return Retorna el número del string o null si no es válido.
     */
    public static Long parseLong(final String value)
    {
        if (StringUtils.isNotBlank(value))
        {

            try
            {
                return Long.valueOf(numFormat.parse(value).longValue());
            }
            catch (final ParseException e)
            {
                LOG.error(e.getLocalizedMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Método para coger el siglo del que consta la fecha actual.
     *
     * @return Un string con los 2 primeros dígitos del año.
     */
    public static String getYearBeginning()
    {
        // For the year 2024 this returns "20". It assumes a year of at least two digits.
        return String.valueOf(getCalendarField(new Date(), Calendar.YEAR)).substring(0, 2);
    }

    /**
     * Método para convertir color en texto con formato RGB
     *
     * @param color Objeto Color al completo
     *
     * @return String con la cadena de texto del color
     */
    public static String getRGBColor(final Color color)
    {
        // Produces "r,g,b", for example "255,128,0".
        return String.valueOf(buildString(color.getRed(), ",", String.valueOf(color.getGreen()),
                ",", String.valueOf(color.getBlue())));
    }

    /**
     * Método para conseguir el último día del campo que se le pase.
     *
     * @param date Date con la fecha interpretada.
     *
     * @return Date con el antes comentado.
     */
    public static Date getEndDate(final Date date)
    {
        // Moves the date to the last day of the period that starts on it. Walk-through: 15/03/2023
        // becomes 15/03/2024 and then 14/03/2024. 01/03/2023 becomes 01/03/2024, then 01/02/2024,
        // and the end of that month becomes 28/02/2024. 01/01/2023 gets no extra year and ends on
        // 31/12/2023.
        final Calendar calendar = getCalendar(date);

        // The year is added in every case except the 1st of January, because a period starting on
        // that date closes in the same year.
        if (calendar.get(Calendar.DATE) != 1 || calendar.get(Calendar.MONTH) != 0)
        {
            calendar.add(Calendar.YEAR, 1);
        }

        // When the day is not the 1st, the period ends the day before the same date a year later.
        if (calendar.get(Calendar.DATE) != 1)
        {
            calendar.add(Calendar.DATE, -1);
        }
        else if (calendar.get(Calendar.MONTH) == 0)
        {
            calendar.set(Calendar.DATE, 31);
            calendar.set(Calendar.MONTH, 11);
        }
        else
        {
            // For the 1st of any other month, the period ends on the last day of the previous
            // month one year on.
            calendar.add(Calendar.MONTH, -1);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));

            // A 29 here can only come from a leap February, and it is forced to 28. For example,
            // 01/03/2023 gives 28/02/2024 and not 29/02/2024.
            if (calendar.get(Calendar.DAY_OF_MONTH) == 29)
            {
                calendar.set(Calendar.DATE, 28);
            }
        }

        return calendar.getTime();
    }

    /**
     * Método para obtener un calendar de una fecha.
     *
     * @param date Date de la que se desea obtener el calendar.
     *
     * @return Calendar con la fecha indicada.
     */
    public static Calendar getCalendar(final Date date)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }

    /**
     * Método para obtener el número del campo que se le pase a partir de la
     * fecha que le llege.
     *
     * @param date Date del que se desea saber el dato.
     * @param field int del número del campo del que se desea saber el valor.
     *
     * @return int con el valor del campo (Calendar.);
     */
    public static int getCalendarField(final Date date, final int field)
    {
        // A null date gives -1 instead of throwing.
        if (date != null)
        {
            return getCalendar(date).get(field);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Método para comprobar si dos objetos son iguales, teniendo en cuenta que pueden ser nulos.
     *
     * @param first Primer objeto que se desea comparar.
     * @param second Segundo objeto que se desea comparar.
     *
     * @return true Si son iguales o false en caso contrario.
     */
    public static boolean equals(final Object first, final Object second)
    {
        // Two nulls are equal. A single null is never equal to anything.
        if ((first == second) || ((first != null) && (second != null) && first.equals(second)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Permite formatear la fecha que se le pasa por parámetro en una cadena teniendo como idioma el que
     * ha sido configurado por el usuario.
     *
     * @param date Date con la fecha a formatear.
     *
     * @return Devuelve una cadena con la fecha formateada.
     */
    public static String formatDate(final Date date)
    {
        return formatDate(date, locale, MiscComponent.getDateMask());
    }

    /**
     * Permite formatear la fecha que se le pasa por parámetro en una cadena teniendo como idioma el que
     * ha sido configurado por el usuario.
     *
     * @param date Date con la fecha a formatear.
     * @param locale Locale con el idioma.
     * @param mask String con la máscara.
     *
     * @return Devuelve una cadena con la fecha formateada.
     */
    public static String formatDate(final Date date, final Locale locale, final String mask)
    {
        // Without a mask the date's own toString is used. A null date gives null.
        if (date != null && mask != null)
        {
            return FastDateFormat.getInstance(mask, locale).format(date);
        }
        else if (date != null)
        {
            return date.toString();
        }

        return null;
    }

    /**
     * Método para formatear una fecha en una cadena.
     *
     * @param date Date con la fecha a formatear.
     * @param idioma Idioma en el que se muestra la fecha en grande.
     *
     * @return Devuelve la fecha formateada en formato largo con la primera letra
     *         en mayúsculas.
     */
    public static String formatLargeDate(final Date date, final String idioma)
    {
        final Locale locale = (idioma == null ? getLocale() : Locale.of(idioma));
        // In a Spanish locale (exactly "es") "de" is inserted after the day number and after the
        // month. For example, "lunes 3 marzo 2025" becomes "Lunes 3 de marzo de 2025". Other
        // locales keep the words as the pattern produced them.
        final String[] aux = formatDate(date, locale, "EEEEE d MMMMM yyyy").split(" ");
        final StringBuilder largeDate = new StringBuilder();

        for (int i = 0; i < aux.length; i++)
        {
            largeDate.append(aux[i]).append(" ");

            if (locale.toString().equals("es") && (i == 1 || i == 2))
            {
                largeDate.append("de ");
            }
        }

        return firstToUpper(largeDate.toString()).trim();
    }

    /**
     * Método para convertir, en una fecha, una componente de texto con formato H:mm.
     *
     * @param textField Componente de texto que contiene el valor a capturar.
     *
     * @return Objeto Date con el tiempo.
     */
    public static Date parseTime(final AplTextField textField)
    {
        if (textField.isEmpty())
        {
            return null;
        }

        try
        {
            // A dot is accepted as the separator, and a missing minute part is completed. "9"
            // becomes "9:0", "9." becomes "9:0", and "9.30" becomes "9:30".
            String aux = textField.getText().replace(".", ":");
            if (aux.indexOf(":") == -1 || aux.substring(aux.indexOf(":")).length() == 1)
            {
                aux = aux.concat(aux.contains(":") ? "0" : ":0");
            }

            return new SimpleDateFormat(TIME_FORMAT).parse(aux);
        }
        catch (final ParseException e)
        {
            // An unparseable time clears the field, so the user sees that the input was dropped.
            textField.setText(null);
            return null;
        }
    }

    /**
     * Método para obtener el texto equivalente del objeto que debe ser un Time o Timestamp.
     *
     * @param time Objeto Time o Timestamp que contiene el valor deseado.
     *
     * @return Cadena con el texto correspondientes al tiempo recibido según el formato H:mm.
     */
    public static String formatTime(final Date time)
    {
        return (time == null ? null
                : FastDateFormat.getInstance(TIME_FORMAT, Misc.getLocale()).format(time));
    }

    /**
     * Transforma la primera letra del texto en mayúscula.
     *
     * @param text Texto que se desea transformar.
     *
     * @return Texto transformado.
     */
    public static String firstToUpper(final String text)
    {
        // Strings of one character are returned unchanged, as are null and empty strings.
        if (text != null && text.length() > 1)
            return new StringBuilder(text.substring(0, 1).toUpperCase(locale)).append(text.substring(1)).toString();

        return text;
    }

    /**
     * Método para mostrar el decimal.
     *
     * @param value Double con el número a formatear.
     *
     * @return String con el número formateado.
     */
    public static String formatDouble(final Double value)
    {
        return formatDouble(value, numFormat);
    }

    /**
     * Método para mostrar el decimal.
     *
     * @param value Double con el número a formatear.
     * @param nf NumberFormat con el tipo de números.
     *
     * @return String con el número formateado.
     */
    public static String formatDouble(final Double value, final NumberFormat nf)
    {
        if (value != null)
        {
            try
            {
                return nf.format(value.doubleValue());
            }
            catch (final Exception e)
            {
                LOG.error(e.getLocalizedMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Método para mostrar el entero.
     *
     * @param value Integer con el número a formatear.
     *
     * @return String con el número formateado.
     */
    public static String formatInteger(final Integer value)
    {
        return formatInteger(value, numFormat);
    }

    /**
     * Método para mostrar el entero.
     *
     * @param value Integer con el número a formatear.
     * @param nf NumberFormat donde se identifica el formato de número.
     *
     * @return String con el número formateado.
     */
    public static String formatInteger(final Integer value, final NumberFormat nf)
    {
        if (value != null)
        {
            try
            {
                return nf.format(value);
            }
            catch (final Exception e)
            {
                LOG.error(e.getLocalizedMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Método para mostrar el entero.
     *
     * @param value Long con el número a formatear.
     *
     * @return String con el número formateado.
     */
    public static String formatLong(final Long value)
    {
        return formatLong(value, numFormat);
    }

    /**
     * Método para mostrar el entero.
     *
     * @param value Long con el número a formatear.
     * @param nf NumberFormat donde se identifica el formato de número.
     *
     * @return String con el número formateado.
     */
    public static String formatLong(final Long value, final NumberFormat nf)
    {
        if (value != null)
        {
            try
            {
                return nf.format(value);
            }
            catch (final Exception e)
            {
                LOG.error(e.getLocalizedMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Método para obtner el formateo del BigDecimal
     *
     * @param value BigDecimal con el número a formatear.
     *
     * @return String con el número formateado.
     */
    public static String formatBigDecimal(final BigDecimal value)
    {
        if (value == null)
        {
            return null;
        }

        // Always two decimals with thousands grouping, whatever the current locale number format.
        return AplDecimalField.formatDecimalField("#,##0", value.toString(), 2);
    }

    /**
     * Obtiene el formateador de números del idioma actual.
     * @return Objeto NumberFormat.
     */
    public static NumberFormat getNumberFormat()
    {
        return numFormat;
    }

    /**
     * Método para transformar un texto con un patrón de fecha a una fecha completándolo con la barra y
     * el siglo según el modelo que contenga separadores y la longitud.
     *
     * @param value String con la fecha a transformar.
     *
     * @return Devuelve la fecha del string o null si no es válida.
     */
    public static Date formatParseDate(final String value)
    {
        // Expects a non-null value. Without slashes, a slash is added after the 2nd and 4th
        // character, and a 2-digit year gets the current century: "010223" becomes "01/02/2023".
        // With slashes, at least three parts are required, and a 2-digit last part is widened the
        // same way: "1/2/23" becomes "1/2/2023".
        String formatedDate = "";
        final String[] valueSplit = value.split("/");

        if (valueSplit.length == 1)
        {
            for (int i = 0; i < value.length(); i++)
            {
                formatedDate = formatedDate.concat(String.valueOf(value.charAt(i)));

                if (i == 1 || i == 3)
                {
                    formatedDate = formatedDate.concat("/");

                    if (i == 3 && value.substring(i + 1).length() == 2)
                    {
                        formatedDate = formatedDate.concat(getYearBeginning());
                    }
                }
            }
        }
        else
        {
            formatedDate = value;

            if (valueSplit[2].length() == 2)
            {
                final String miValue = getYearBeginning().concat(
                        value.substring(value.lastIndexOf('/') + 1));
                formatedDate = formatedDate.substring(0, formatedDate.lastIndexOf('/') + 1).concat(
                        miValue);
            }
        }

        return parseDate(formatedDate);
    }

    /**
     * Método para obtener el texto de los bundle de los componentes, pudiendo
     * recibir como parámetros la palabras que se reemplazarán donde vengan
     * indicadas por {x} siendo el valor de 0 a n el valor del parámetro.
     *
     * @param texto String con la identificacion del texto a mostrar.
     * @param args String con los valores a cambiar en el texto.
     *
     * @return String con el texto formateado.
     */
    public static String getComponentBundle(final String texto, final String... args)
    {
        return getBundle(componentBundle, texto, args);
    }

    /**
     * Método para obtener el texto desde el bundle.
     *
     * @param texto Identificador de la propiedad en el bundle.
     * @param args Parámetros que deben formatearse dentro del texto ({n}).
     *
     * @return Cadena con el texto obtenido.
     */
    public static String getBundle(final String texto, final String... args)
    {
        // The auxiliary bundle, when set, is searched first, and the project bundle is the
        // fallback. With neither bundle loaded, the containsKey call fails, so
        // setProjectBundlePath and setLocale must have run before.
        final ResourceBundle bundle = (auxiliarBundle == null ? projectBundle : auxiliarBundle);
        if (bundle.containsKey(texto))
        {
            return getBundle(bundle, texto, args);
        }

        if (auxiliarBundle != null)
        {
            if (projectBundle.containsKey(texto))
                return getBundle(projectBundle, texto, args);
        }

        // An unknown key is logged and returned as the text itself, so the screen shows the key
        // instead of failing.
        LOG.error("No se puede encontrar la clave: " + texto);
        return texto;
    }

    /**
     * Método para obtener el texto de los bundle del proyecto, recibiendo como parámetros
     * un objeto bundle específico a utilizar.
     *
     * @param bundle ResourceBundle con el que se debe buscar el texto.
     * @param texto String con la identificacion del texto a mostrar.
     * @param args String con los valores a cambiar en el texto.
     *
     * @return String con el texto formateado.
     */
    public static String getBundle(final ResourceBundle bundle, final String texto, final String... args)
    {
        if (bundle == null)
        {
            LOG.error("No existe el fichero de idiomas");
            return texto;
        }

        // The key is looked up with getString, so a key missing from this bundle throws instead of
        // returning the key. Escape handling: a doubled backslash before n is parked as {n}. Then
        // a single backslash-n becomes a real line break. Finally the parked marker becomes a
        // literal backslash-n. A literal {n} already in the text also ends up as backslash-n.
        String msg = bundle.getString(texto).replace("\\\\n", "{n}");
        msg = msg.replace("\\n", "\n").replace("{n}", "\\n");

        Integer i = 0;
        while (i < args.length)
        {
            // Builds "{0}", "{1}" and so on from the index and replaces them in order. A value
            // inserted for {0} that itself contains "{1}" is replaced again in the next pass.
            // Placeholders with no matching argument are left in the text.
            msg = msg.replace("{i}".replace("i", i.toString()), args[i]);
            i++;
        }

        return msg;
    }

    /**
     * Método para comprobar si existe una traducción asociada
     *
     * @param texto String con la identificacion del texto a mostrar.
     * @param args String con los valores a cambiar en el texto.
     *
     * @return True si existe la variable en el fichero de idiomas
     */
    public static boolean existsBundle(final String texto, final String... args)
    {
        // Needs the project bundle loaded. The args parameter plays no part in the check.
        if (!projectBundle.containsKey(texto) && (auxiliarBundle == null || !auxiliarBundle.containsKey(texto)))
            return false;

        return true;
    }

    /**
     * Método para obtener en un string todos los elementos que se le pasen.
     *
     * @param args Objetos que se desean concatenar.
     *
     * @return Cadena con el resultado.
     */
    public static String buildString(final Object... args)
    {
        final StringBuilder builder = new StringBuilder();
        for (final Object element : args)
        {
            builder.append(element);
        }

        return builder.toString();
    }

    /** Convierte una cuenta imputación o activo en otra distinta mediante la máscara de desarrollo */
    public static String develop(final String code, final String development)
    {
        // Only numeric codes that contain a dot are expanded. The dot is replaced by enough zeros
        // to make the result as long as the mask up to its last 'S'. Example: code "43.5" and a
        // mask whose last 'S' is at index 7 give a target length of 8. That is 8 - 4 + 1 = 5
        // zeros, which yields "43000005".
        if (code != null && isNumeric(code) && code.lastIndexOf('.') != -1)
        {
            final int length = development.lastIndexOf('S') + 1;
            String eq = "";
            for (int i = 0; i < length - code.length() + 1; i++)
            {
                eq = eq.concat("0");
            }

            return code.replace(".", eq);
        }

        return code;
    }

    /**
     * Método para comprobar si la impresora que llega existe en la máquina
     * donde se está ejecutando la aplicación
     *
     * @param printer String con la impresora del xml
     *
     * @return La impresora en caso de existir el nombre o null en caso
     *         contrario
     */
    public static String checkPrinter(final String printer)
    {
        if (printer == null)
        {
            // With no printer configured, the system default printer name is returned, and it
            // fails if the machine has none.
            return PrintServiceLookup.lookupDefaultPrintService().getName();
        }

        for (final PrintService service : PrintServiceLookup.lookupPrintServices(null,
                new HashPrintRequestAttributeSet()))
        {
            if (service.getName().compareTo(printer) == 0)
            {
                return printer;
            }
        }

        // An unknown printer also clears the stored default printer, so later prints do not target
        // a missing device.
        Misc.setDefaultPrinter(null);
        return null;
    }

    /**
     * Método para comprobar si el escáner que llega existe en la máquina
     * donde se está ejecutando la aplicación
     *
     * @param scanner String con el escáner del xml
     *
     * @return El escáner en caso de existir el nombre o null en caso
     *         contrario
     */
    public static String checkScanner(final String scanner)
    {
        if (scanner == null)
        {
            return null;
        }

        final List<Device> list = AswirScannerService.getAswirScanner().getDevices();

        for (final Device device : list)
        {
            // Devices are matched by their toString text against the stored name.
            if (device.toString().equals(scanner))
            {
                return scanner;
            }
        }

        return null;
    }

    /**
     * Método para obtener el código de la letra (inicial) del texto y así ponerlo
     * de mnemónico de un objeto.
     */
    public static int getMnemonic(final String mnemonic)
    {
        // Uses the first character only. An empty string throws.
        return KeyEvent.getExtendedKeyCodeForChar(mnemonic.charAt(0));
    }

    /**
     * Método para eliminar el formateado html de una cadena
     *
     * @param html cadena con formateado de texto html
     *
     * @return La cadena sin formateado de texto html
     */
    public static final String html2text(final String html)
    {
        final EditorKit kit = new HTMLEditorKit();
        final Document doc = kit.createDefaultDocument();

        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try
        {
            final Reader reader = new StringReader(html);
            kit.read(reader, doc, 0);
            // Offset 1 skips the first character of the parsed document text. Any parse error
            // returns an empty string.
            return doc.getText(1, doc.getLength() - 1);
        }
        catch (final Exception e)
        {}

        return "";
    }

    /**
     * Método para comprobar si un evento focus va en la dirección de deplazamiento
     * entre componentes hacia adelante, es decir, por medio del tabulador.
     *
     * @param e Evento FocusEvent de la entrada de foco.
     *
     * @return true si el movimiento ha sido hacia delante o false en caso contrario.
     */
    public static boolean isTraversalForward(final FocusEvent e)
    {
        // Depends on the event's string form containing the cause name, since nothing else in the
        // event is checked.
        return e.toString().contains("TRAVERSAL_FORWARD");
    }

    /**
     * Método para copiar un recurso a un archivo temporal
     *
     * @param file Archivo que se desea copiar
     *
     * @return Un el fichero creado temporalmente o null si no se ha podido crear el archivo
     */
	public static File copyToTempFile(final String file) {
        try
        {
            // The resource path is resolved relative to this class. A temp file with the same name
            // is overwritten, and the copy is deleted when the JVM exits.
            final Path aux = Paths.get(System.getProperty("java.io.tmpdir"), FilenameUtils.getName(file));
            Files.copy(Misc.class.getResourceAsStream(file), aux, StandardCopyOption.REPLACE_EXISTING);
            final File tempFile = aux.toFile();
            tempFile.deleteOnExit();
            return tempFile;

        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

		return null;
	}

	/***
	 * Obtiene el nombre del archivo con la extensión solicitada
	 * @param file archivo de referencia
	 * @param ext extensión solicitada (sin punto)
	 * @return nombre del archivo con la nueva extensión
	 */
	public static String getFileWithExtension(File file, String ext) {
        return buildString(FilenameUtils.getFullPath(file.getPath()),
        		FilenameUtils.getBaseName(file.getPath()), ".", ext);
    }

	/***
	 * Obtiene el nombre del archivo binario. Dependiendo del sistema operativo, estos serán exe o bin.
	 * @param aux Nombre archivo
	 * @return nombre correcto del archivo con la extensión correcta
	 */
	public static String getExe(String aux) {
		// The choice of suffix depends only on whether the system is Windows.
		return (MiscComponent.isWindowsOS() ? aux + ".exe" : aux + ".bin");
	}

}
