/*
 * Keeps application preferences in one serialisable object: display colours and languages, image
 * server access, answer sheet layout and recognition, and mail sending. Lombok writes accessors
 * for every field, and XStream maps the class under its alias. The constructor fills each group
 * with defaults. It reads the JVM user.language property for the interface and dictionary
 * languages, and maps that property to a sheet language through getIdiomaUsuario.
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

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("MiriRaBean")
@Getter
@Setter
public class MiriRaBean implements Serializable
{
  private static final long serialVersionUID = 4504497973597912128L;

  private boolean correctorOrtografico;
  private boolean modoPasivo;
  private boolean modoPasivoExt;
  private boolean verificacionRemota;
  private boolean validarDni;
  private boolean reconocimientoClasico;
  private boolean latex;
  private boolean negrita;
  private boolean dobleColumna;
  private boolean exportarRespuesta;
  private boolean corregirSinAlumno;
  private boolean smtps;
  private boolean tls;
  private boolean correoFiable;
  private boolean acuseRecibo;
  private boolean mostrarLeyenda;
  private boolean preguntarIdioma;

  private TCapMisc.FormatoAlumno formatoAlumno;
  private FormatoPlantilla formatoPlantilla;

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

  /**
   * Boxed, unlike the other int settings, so it can hold null; the constructor sets it to 21, the
   * standard FTP port, next to the passive mode flags.
   */
  private Integer puertoImg;

  private String email;
  private String directorio;
  private String servidorImg;
  private String usuarioImg;
  private String claveImg;
  private String colorClave;
  private String colorTexto;
  private String colorConsulta;
  private String colorNoNull;
  private String colorFoco;
  private String colorTitulos;
  private String formatoFecha;
  private String idioma;
  private String idiomaDiccionario;
  private String profesor;
  private String directorioImageMagick;
  private String directorioMiKTeX;
  private String claveGoogle;
  private String identificador;
  private String instrucciones;
  private String imagen;
  private String servidor;
  /**
   * Stored as text, with the default "25", the standard SMTP port; SMTPS and TLS both start off.
   */
  private String puerto;
  private String servidorApoderado;
  private String puertoApoderado;
  private String usuario;
  private String clave;
  private String remitente;
  private String asunto;
  private String cuerpo;

  private TipoIdiomaHoja idiomaHoja;
  private TipoIdiomaHoja idiomaBase;
  private TipoIdiomaHoja idiomaTraducir;
  private TipoPregunta tipo;

  public MiriRaBean()
  {
    // Generales
    setDirectorio(FileSystemView.getFileSystemView().getHomeDirectory().getPath());
    setCorrectorOrtografico(false);
    setIdiomaDiccionario(System.getProperty("user.language"));
    // Each colour is stored as the string from Misc.getRGBColor of the component colour current at
    // construction, so the defaults follow MiscComponent's colours when the bean is created.
    setColorClave(Misc.getRGBColor(MiscComponent.getKeyColor()));
    setColorTexto(Misc.getRGBColor(MiscComponent.getTextColor()));
    setColorConsulta(Misc.getRGBColor(MiscComponent.getReadOnlyColor()));
    setColorNoNull(Misc.getRGBColor(MiscComponent.getNotNullableColor()));
    setFormatoFecha("dd/MM/yyyy");
    setIdioma(System.getProperty("user.language"));

    // Avanzados
    setServidorImg(null);
    setPuertoImg(21);
    setModoPasivo(true);
    setModoPasivoExt(true);
    setVerificacionRemota(true);
    setUsuarioImg(null);
    setClaveImg(null);
    setProfesor(null);
    setFormatoAlumno(TCapMisc.FormatoAlumno.APELLIDOS_NOMBRE);
    setValidarDni(false);
    setDirectorioImageMagick(null);
    setDirectorioMiKTeX(null);
    setIdiomaBase(null);
    setIdiomaTraducir(null);
    setClaveGoogle(null);
    setPreguntarIdioma(true);

    // Configuración
    setAncho(740);
    setAlto(1046);
    setReconocimientoClasico(true);
    setFormatoPlantilla(FormatoPlantilla.PDF);
    // Derived from the JVM language rather than fixed, so a new bean's sheet language matches the
    // user's locale when that language is supported.
    setIdiomaHoja(getIdiomaUsuario());
    setTipo(TipoPregunta.TEST);
    setIdentificador("DI");
    setResolucion(72);
    setDecimalesNotas(3);
    setLatex(false);
    setNegrita(false);
    setDobleColumna(false);
    setExportarRespuesta(true);
    setCorregirSinAlumno(false);
    setImagen(null);
    setInstrucciones(null);

    // Correo
    setServidor(null);
    setPuerto("25");
    setSmtps(false);
    setTls(false);
    setCorreoFiable(false);
    setServidorApoderado(null);
    setPuertoApoderado(MailUtilities.MAIL_PROXY_PORT);
    setUsuario(null);
    setClave(null);
    setAcuseRecibo(false);
    setEmail(null);
    setRemitente(null);
    setAsunto(MailUtilities.DEFAULT_SUBJECT);
    setCuerpo(MailUtilities.DEFAULT_BODY);
    setMostrarLeyenda(true);
  }

  /**
   * Scans TCapMisc.getIdiomas() and returns the first entry that exactly and case-sensitively
   * equals user.language, converted by TipoIdiomaHoja.getValue. If no entry matches, it returns
   * INGLES. For example, if the property is "es" and the list contains "es", the result is
   * getValue("es"). A language absent from the list gives INGLES.
   */
  public TipoIdiomaHoja getIdiomaUsuario()
  {
    String idioma = System.getProperty("user.language");

    for (String i : TCapMisc.getIdiomas())
    {
      if (idioma.equals(i))
      {
        return TipoIdiomaHoja.getValue(i);
      }
    }

    return TipoIdiomaHoja.INGLES;
  }
}
