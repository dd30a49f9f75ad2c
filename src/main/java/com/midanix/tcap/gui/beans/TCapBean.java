/*
 * Holds the application's configuration settings as one serializable bean. Lombok generates a
 * getter and setter for every field, and the XStream alias gives the class the name TCapBean in
 * XStream output. The constructor fills in defaults through those setters. Some defaults come from
 * the running environment: the user's home directory, the JVM's user.language property and the
 * current component colours. getIdiomaUsuario turns user.language into a sheet language and falls
 * back to English.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.MailUtilities;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

/**
 * Clase bean que almacena los parámetros de configuración de TCap.
 *
 * @see MailUtilities
 * @see FileSystemView
 * @see Map
 *
 */
@Getter
@Setter
@XStreamAlias(value = "TCapBean")
public class TCapBean implements Serializable {

    /**
     * Changing this value stops instances written by Java serialization under the old value from
     * being read back.
     */
    private static final long serialVersionUID = 4361219986703112792L;

    /**
     * Flags the constructor never sets, such as reconocimientoClasico, keep Java's default of
     * false.
     */
    private boolean correctorOrtografico;
    private boolean modoPasivo;
    private boolean modoPasivoExt;
    private boolean verificacionRemota;
    private boolean vincularPreguntas;
    private boolean validarDni;
    private boolean modificarIdentificador;
    private boolean reconocimientoClasico;
    private boolean latex;
    private boolean negrita;
    private boolean saltoLinea;
    private boolean ajustarAncho;
    private boolean dobleColumna;
    private boolean interlineado;
    private boolean instruccionesAparte;
    private boolean omitirInfo;
    private boolean modelo;
    private boolean exportarDni;
    private boolean exportarRespuesta;
    private boolean invertirCaracteres;
    private boolean estadisticasEspeciales;
    private boolean comprobarHojaRespuestas;
    private boolean corregirSinAlumno;
    private boolean dinamica;
    private boolean comprobarDudas;
    private boolean calcularIdentificador;
    private boolean smtps;
    private boolean tls;
    private boolean correoFiable;
    private boolean acuseRecibo;
    private boolean preguntarIdioma;
    private boolean esquema;

    private TCapMisc.FormatoAlumno formatoAlumno;
    private FormatoPlantilla formatoPlantilla;

    /**
     * The constructor leaves umbralSuperior, umbralInferior, nivelPermisividad and umbralMarcaje
     * unset, so they start at 0.
     */
    private int anchoPantalla;
    private int altoPantalla;
    private int ancho;
    private int alto;
    private int umbralSuperior;
    private int umbralInferior;
    private int nivelPermisividad;
    private int umbralMarcaje;
    private int resolucion;
    private int decimalesNotas;
    private int caracteresInicio;
    private int caracteresFinal;
    private int valorEstadisticas;
    private int alumnosEstadisticas;
    private int diasAviso;
    private int umbralInferiorCorrectas;
    private int umbralInferiorAnuladas;
    private int areaMinimaColumnas;

    private Long idGrupo;

    /**
     * The constructor never assigns this map, so it is null on a new bean and callers must allow
     * for that.
     */
    private Map<String, Date> fechaCopia;

    private String email;
    private String directorio;
    private String colorClave;
    private String colorTexto;
    private String colorConsulta;
    private String colorNoNull;
    private String formatoFecha;
    private String idioma;
    private String idiomaDiccionario;
    private String profesor;
    private String directorioImageMagick;
    private String directorioMiKTeX;
    private String claveGoogle;
    private String identificador;
    private String simbolo;
    private String ejemplo;
    private String instrucciones;
    private String imagen;
    private String servidor;
    /**
     * The port is kept as text, so the SMTP default is the string "25" rather than a number.
     */
    private String puerto;
    private String servidorApoderado;
    private String puertoApoderado;
    private String usuario;
    private String clave;
    private String remitente;
    private String asunto;
    private String cuerpo;
    private String baseDatos;

    private TCapMisc.TipoConexion tipoConexion;
    private TipoIdiomaHoja idiomaHoja;
    private TipoIdiomaHoja idiomaBase;
    private TipoIdiomaHoja idiomaTraducir;
    private TipoPregunta tipo;

    /**
     * Constructor por defecto.
     */
    public TCapBean() {
        super();

        // The default window size is 1500 by 900.
        setAnchoPantalla(1500);
        setAltoPantalla(900);

        // The default directory is the path of the home directory that Swing's FileSystemView
        // reports for the current platform.
        setDirectorio(FileSystemView.getFileSystemView().getHomeDirectory().getPath());

        setCorrectorOrtografico(false);
        // The spell-check dictionary and the interface language both default to the JVM's
        // user.language code.
        setIdiomaDiccionario(System.getProperty("user.language"));

        // Each colour is read from MiscComponent when the bean is built and stored as a string
        // produced by Misc.getRGBColor. Later changes to the component colours do not update an
        // existing bean.
        setColorClave(Misc.getRGBColor(MiscComponent.getKeyColor()));
        setColorTexto(Misc.getRGBColor(MiscComponent.getTextColor()));
        setColorConsulta(Misc.getRGBColor(MiscComponent.getReadOnlyColor()));
        setColorNoNull(Misc.getRGBColor(MiscComponent.getNotNullableColor()));
            
        setFormatoFecha("dd/MM/yyyy");
        setIdioma(System.getProperty("user.language"));
        
        setDiasAviso(30);

        setModoPasivo(true);
        setModoPasivoExt(true);
        setVerificacionRemota(true);
        // These explicit null assignments match Java's default and mark the options that have no
        // preset value.
        setProfesor(null);
        setVincularPreguntas(true);
        setFormatoAlumno(TCapMisc.FormatoAlumno.APELLIDOS_NOMBRE);
        setValidarDni(false);
        setModificarIdentificador(false);
        setDirectorioImageMagick(null);
        setDirectorioMiKTeX(null);
        setIdiomaBase(null);
        setIdiomaTraducir(null);
        setClaveGoogle(null);
        setPreguntarIdioma(true);

        setAncho(740);
        setAlto(1046);
        setFormatoPlantilla(FormatoPlantilla.PDF);
        // The sheet language is resolved through getIdiomaUsuario. For example, if user.language
        // is a code found in TCapMisc.getIdiomas, the matching value is used; otherwise the
        // language is INGLES.
        setIdiomaHoja(getIdiomaUsuario());
        setTipo(TipoPregunta.TEST);
        setIdentificador("DI");
        setSimbolo("*");
        setInvertirCaracteres(true);
        // Three leading characters and two trailing characters are the defaults, alongside the
        // "DI" identifier and "*" symbol set just above.
        setCaracteresInicio(3);
        setCaracteresFinal(2);
        setEjemplo(null);
        setResolucion(72);
        setDecimalesNotas(3);
        setValorEstadisticas(27);
        setEstadisticasEspeciales(false);
        setAlumnosEstadisticas(45);
        setLatex(false);
        setNegrita(false);
        setSaltoLinea(false);
        setAjustarAncho(false);
        setDobleColumna(false);
        setInterlineado(false);
        setInstruccionesAparte(false);
        setOmitirInfo(false);
        setModelo(false);
        setExportarDni(false);
        setExportarRespuesta(true);
        setImagen(null);
        setInstrucciones(null);
        setComprobarHojaRespuestas(true);
        setCorregirSinAlumno(false);
        setDinamica(false);
        setComprobarDudas(false);
        setCalcularIdentificador(true);
        setUmbralInferiorCorrectas(23);
        setUmbralInferiorAnuladas(130);
        setAreaMinimaColumnas(100000);

        setServidor(null);
        setPuerto("25");
        setSmtps(false);
        setTls(false);
        setCorreoFiable(false);
        setServidorApoderado(null);
        // The proxy port and the default mail subject and body come from MailUtilities constants,
        // so changing those constants changes the defaults for new beans.
        setPuertoApoderado(MailUtilities.MAIL_PROXY_PORT);
        setUsuario(null);
        setClave(null);
        setAcuseRecibo(false);
        setEmail(null);
        setRemitente(null);
        setAsunto(MailUtilities.DEFAULT_SUBJECT);
        setCuerpo(MailUtilities.DEFAULT_BODY);
        setEsquema(false);

        setBaseDatos(null);
        setIdGrupo(null);
        // With no database name and no group id, the connection type starts as NINGUNO.
        setTipoConexion(TCapMisc.TipoConexion.NINGUNO);
    }

    /**
     * Devuelve el idioma del usuario, en caso de no haberlo, devuelve inglés.
     *
     * @return el idioma del usuario
     *
     * @see TCapMisc
     * @see TipoIdiomaHoja
     */
    public TipoIdiomaHoja getIdiomaUsuario() {
        // The property is read again on every call, so the result follows any change made to
        // user.language at runtime.
        final String idiomaUsuario = System.getProperty("user.language");
        // The codes are scanned in order with a case-sensitive equals, and the first match is
        // converted through TipoIdiomaHoja.getValue.
        for (final String idioma : TCapMisc.getIdiomas()) {
            if (idiomaUsuario.equals(idioma)) {
                return TipoIdiomaHoja.getValue(idioma);
            }
        }
        // This is reached when no supported code matches the JVM language, for example when the
        // list contains no code equal to user.language.
        return TipoIdiomaHoja.INGLES;
    }

}
