package com.midanix.tcap.gui.misc;

import static com.midanix.base.aspect.AplLogger.LOG;

import com.midanix.base.oauth2.OAuth2Global;
import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.AplTableRowHeaderModel;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.dto.SelectableId;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.main.Propiedades;
import com.midanix.tcap.gui.tools.MailUtilities;
import com.midanix.tcap.gui.tools.OAuth2MailUtilities;
import com.midanix.tcap.gui.tools.exam.ExResultado;
import com.zaxxer.nuprocess.NuProcess;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRParameter;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;

/**
 * Clase con métodos estáticos y tipos comunes de TCap.
 */
public final class TCapMisc {

	/** Carpeta del directorio personal del usuario donde se guarda la configuración. */
	public static final String PROYECTO = ".tcap";

	/** Fichero de idiomas de la aplicación. */
	public static final String BUNDLE = "bundle/TCap";

	/** Fichero de idiomas de los informes. */
	public static final String REPORT_BUNDLE = "bundle/TCapReport";

	/** Idioma por defecto de la aplicación. */
	public static final String IDIOMA_DEFECTO = "es";

	/** Carpeta (en el classpath) de las plantillas de las hojas, una subcarpeta por idioma. */
	public static final String PLANTILLAS = "/img/plantillas/";

	/** Color de las filas alternas de las tablas. */
	public static final Color TABLE_SUBCOLOR = new Color(255, 240, 240);

	/** Color de la fila seleccionada de las tablas. */
	public static final Color TABLE_SELECTED_COLOR = new Color(255, 204, 204);

	/** Color de las filas marcadas para importar. */
	public static final Color IMPORT_SELECTED_COLOR = new Color(210, 245, 210);

	/** Color de los textos informativos. */
	public static final Color TEXT_INFO_COLOR = new Color(0, 90, 200);

	/** Color de los textos de error. */
	public static final Color TEXT_ERROR_COLOR = new Color(200, 0, 0);

	/** Idiomas de la aplicación y de las hojas (códigos ISO). */
	private static final List<String> IDIOMAS = Collections.unmodifiableList(Arrays.asList("es", "ca", "en", "fr", "gl", "it"));

	/** Máximo de preguntas por columna de una hoja dinámica. */
	private static final int PREGUNTAS_COLUMNA = 22;

	/** Letras de las respuestas de las hojas. */
	private static final String LETRAS = "ABCDE";

	/** Tamaño de las fórmulas en las pruebas. */
	private static final float TAMANO_FORMULA = 12f;

	/** Tiempo máximo de cada programa de la comprobación de MiKTeX. */
	private static final long ESPERA_MIKTEX = 120;

	/** Fórmula de la comprobación de MiKTeX. */
	private static final String PRUEBA_MIKTEX = "\\documentclass{article}\n\\pagestyle{empty}\n\\begin{document}\n"
			+ "$\\sqrt{x^2+1}$\n\\end{document}\n";

	/** Ruta de la base de datos antigua (Derby) con la que se trabaja fuera del modo TCap. */
	private static String urlConnection;

	/** Indica si las rutas de ImageMagick y MiKTeX son correctas. */
	private static boolean validMiktexConfig;

	/**
	 * Tipo de proceso de las pruebas: test o desarrollo.
	 */
	public enum TipoProceso {
		TEST,
		DESARROLLO;
	}

	/**
	 * Módulos de la licencia. Cada uno tiene la letra con la que aparece en el tipo de licencia que
	 * se guarda en dbinfo (por ejemplo "b" es la licencia base y "bef" la base con encuestas y
	 * formularios).
	 */
	public enum TipoLicencia {
		BASE("b"),
		ENCUESTAS("e"),
		FORMULARIOS("f");

		private final String letra;

		private TipoLicencia(final String letra) {
			this.letra = letra;
		}

		/**
		 * Indica si el tipo de licencia leído al autenticarse incluye este módulo.
		 *
		 * @return true si la licencia lo incluye
		 */
		public boolean isValido() {
			final String tipo = UserData.getInstance().getTipoLicencia();
			// This is a substring test after lowercasing, so "BEF" or "fbe" includes all three
			// modules. A null licence includes none.
			return tipo != null && tipo.toLowerCase(Locale.ROOT).contains(letra);
		}
	}

	/**
	 * Formatos de los ficheros de importación y exportación. Cada uno indica las extensiones (la
	 * primera es la principal) y los formularios que lo ofrecen.
	 */
	public enum Formato {
		/**
		 * The first extension is the one written on export; GIFT also accepts "txt" files.
		 */
		CSV(new String[] { "csv" }, "ImportarExportarAlumnos", "ImportarExportarPreguntas"),
		TXT(new String[] { "txt" }, "ImportarExportarPreguntas"),
		XLSX(new String[] { "xlsx" }, "ImportarExportarAlumnos", "ImportarExportarPreguntas"),
		GIFT(new String[] { "gift", "txt" }, "ImportarExportarPreguntas"),
		DOCX(new String[] { "docx" }, "ImportarExportarPreguntas");

		private final String[] extensiones;
		private final List<String> clases;

		private Formato(final String[] extensiones, final String... clases) {
			this.extensiones = extensiones;
			this.clases = Arrays.asList(clases);
		}

		public String getExtension() {
			return extensiones[0];
		}

		public String getText() {
			return Misc.getBundle("Formato." + name());
		}

		@Override
		public String toString() {
			return getText();
		}

		/**
		 * Formatos que ofrece un formulario.
		 *
		 * @param clase nombre del formulario
		 * @return los formatos en el orden de declaración
		 */
		public static Formato[] values(final String clase) {
			final List<Formato> lista = new ArrayList<>();
			for (final Formato formato : values()) {
				// The form name must match exactly the strings given to each constant.
				if (formato.clases.contains(clase)) {
					lista.add(formato);
				}
			}
			return lista.toArray(new Formato[0]);
		}

		/**
		 * Filtros del selector de ficheros de un formulario: texto del formato y sus extensiones.
		 *
		 * @param clase nombre del formulario
		 * @return los filtros en el orden de declaración
		 */
		public static LinkedHashMap<String, String[]> getFiltersMap(final String clase) {
			final LinkedHashMap<String, String[]> map = new LinkedHashMap<>();
			for (final Formato formato : values(clase)) {
				map.put(formato.getText(), formato.extensiones);
			}
			return map;
		}

		/**
		 * Formato cuyo texto es el indicado (la descripción de un filtro del selector).
		 *
		 * @param text texto del formato
		 * @return el formato o null si no hay ninguno con ese texto
		 */
		public static Formato get(final String text) {
			for (final Formato formato : values()) {
				// The match is on the translated text, so a text from another locale returns null.
				if (formato.getText().equals(text)) {
					return formato;
				}
			}
			return null;
		}
	}

	/**
	 * Orden del nombre de los alumnos en pantallas y listados.
	 */
	public enum FormatoAlumno {
		APELLIDOS_NOMBRE,
		NOMBRE_APELLIDOS;

		public String getText() {
			return Misc.getBundle("FormatoAlumno." + name());
		}

		@Override
		public String toString() {
			return getText();
		}
	}

	/**
	 * Columnas del nombre al exportar alumnos.
	 */
	public enum FormatoNombre {
		NOMBRE_APELLIDOS,
		NOMBRE_COMPLETO,
		NOMBRE_APELLIDO1_APELLIDO2;

		public String getText() {
			return Misc.getBundle("FormatoNombre." + name());
		}

		@Override
		public String toString() {
			return getText();
		}
	}

	/**
	 * Formatos del resultado de la interpretación de encuestas y formularios.
	 */
	public enum FormatoInterpretar {
		PPTX("pptx"),
		XLSX("xlsx");

		private final String extension;

		private FormatoInterpretar(final String extension) {
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}
	}

	/**
	 * Cómo comienzan las preguntas o las respuestas en un fichero de texto.
	 */
	public enum TipoComienzo {
		NUMERICO,
		ALFABETICO,
		CARACTER;

		public String getText() {
			return Misc.getBundle("TipoComienzo." + name());
		}

		@Override
		public String toString() {
			return getText();
		}
	}

	/**
	 * Identificación del alumno en la hoja de respuestas.
	 */
	public enum TipoHoja {
		DI(TipoIdentificacion.DI),
		CODIGO_BARRAS(TipoIdentificacion.CODIGO_BARRAS);

		private final TipoIdentificacion tipoIdentificacion;

		private TipoHoja(final TipoIdentificacion tipoIdentificacion) {
			this.tipoIdentificacion = tipoIdentificacion;
		}

		public TipoIdentificacion getTipoIdentificacion() {
			return tipoIdentificacion;
		}

		public String getText() {
			return Misc.getBundle("TipoHoja." + name());
		}
	}

	/**
	 * Plantillas de las hojas: número de preguntas, letras de las respuestas y columnas. Las
	 * ampliadas tienen 22 preguntas por columna; las demás, 20.
	 */
	public enum TipoPlantilla {
		/**
		 * Questions equal columns times questions per column: HR_140x2 is 7 × 20 = 140 and
		 * HR_176x2 is 8 × 22 = 176.
		 */
		HR_140x2(140, "AB", 7, false),
		HR_176x2(176, "AB", 8, true),
		HR_120x3(120, "ABC", 6, false),
		HR_154x3(154, "ABC", 7, true),
		HR_100x4(100, "ABCD", 5, false),
		HR_132x4(132, "ABCD", 6, true),
		HR_80x5(80, "ABCDE", 4, false),
		HR_110x5(110, "ABCDE", 5, true),
		/**
		 * These three have 0 questions and columns, so getTexto shows 0 questions for them. HI has
		 * no answer letters.
		 */
		DINAMICA(0, LETRAS, 0, true),
		SECUNDARIA(0, LETRAS, 0, false),
		HI(0, "", 0, false);

		private final int preguntas;
		private final String letras;
		private final int columnas;
		private final boolean hojaAmpliada;

		private TipoPlantilla(final int preguntas, final String letras, final int columnas, final boolean hojaAmpliada) {
			this.preguntas = preguntas;
			this.letras = letras;
			this.columnas = columnas;
			this.hojaAmpliada = hojaAmpliada;
		}

		/**
		 * Texto de la plantilla, con sus preguntas y respuestas.
		 */
		public String getTexto() {
			return Misc.getBundle("TipoPlantilla.texto", String.valueOf(preguntas), String.valueOf(letras.length()));
		}

		public String getLetras() {
			return letras;
		}

		public int getColumnas() {
			return columnas;
		}

		public boolean isHojaAmpliada() {
			return hojaAmpliada;
		}

		/**
		 * Imagen de la plantilla que leen los programas de las hojas. Las imágenes están en el
		 * classpath, en <code>/img/plantillas/&lt;idioma&gt;/&lt;PLANTILLA&gt;[_&lt;IDENTIFICACION&gt;].jpg</code>
		 * (por ejemplo <code>/img/plantillas/es/HR_100x4_DI.jpg</code> o
		 * <code>/img/plantillas/es/HI.jpg</code>); sin la del idioma se usa la española. Se copia a
		 * un fichero temporal porque los programas necesitan una ruta.
		 *
		 * @param tipo identificación del alumno en la hoja
		 * @param idioma idioma de la hoja (código ISO)
		 * @return la ruta de la imagen
		 */
		public String getPlantilla(final TipoIdentificacion tipo, final String idioma) {
			// A null tipo or NINGUNA adds no suffix, as in HI.jpg.
			final String nombre = name() + (tipo == null || tipo == TipoIdentificacion.NINGUNA ? "" : "_" + tipo.name()) + ".jpg";
			String recurso = PLANTILLAS + (idioma == null ? IDIOMA_DEFECTO : idioma) + "/" + nombre;
			// Only the requested language is checked. When the Spanish image is missing too, the
			// copy below gets that path.
			if (TCapMisc.class.getResource(recurso) == null) {
				recurso = PLANTILLAS + IDIOMA_DEFECTO + "/" + nombre;
			}
			final File fichero = Misc.copyToTempFile(recurso);
			// A failed copy becomes an IllegalStateException naming the resource.
			if (fichero == null) {
				throw new IllegalStateException(Misc.getBundle("TCapMisc.plantilla", recurso));
			}
			return fichero.getPath();
		}
	}

	/**
	 * Gráficas de las estadísticas, con su informe.
	 */
	public enum TipoGrafica {
		CIRCULAR("EstadisticasCircular.jasper");

		private final String plantilla;

		private TipoGrafica(final String plantilla) {
			this.plantilla = plantilla;
		}

		/**
		 * Nombre del informe dentro de /jasper/.
		 */
		public String getPlantilla() {
			return plantilla;
		}

		public String getText() {
			return Misc.getBundle("TipoGrafica." + name());
		}

		@Override
		public String toString() {
			return getText();
		}
	}

	/**
	 * Tipo de conexión con el servidor de correo.
	 */
	public enum TipoConexion {
		NINGUNO,
		SSL_TLS,
		STARTTLS,
		OAUTH2;
	}

	/**
	 * Tipo de las respuestas de las encuestas y los formularios.
	 */
	public enum TipoRespuesta {
		ALFABETICA;
	}

	/**
	 * Bandas de las pruebas: ancho en puntos de las preguntas y respuestas, a una o dos columnas.
	 */
	public enum Banda {
		PREGUNTA_NORMAL(515),
		PREGUNTA_DOBLE(250),
		RESPUESTA_NORMAL(495),
		RESPUESTA_DOBLE(230);

		public final int ancho;

		private Banda(final int ancho) {
			this.ancho = ancho;
		}
	}

	/**
	 * Only static members; no instances.
	 */
	private TCapMisc() {
	}

	/**
	 * Configura la biblioteca para TCap: carpeta personal ~/.tcap (con su config.xml), ficheros de
	 * idiomas e idioma por defecto (español). El idioma del usuario se aplica después con
	 * {@link UserData#setLocale(Locale)}.
	 *
	 * @param auxiliar fichero de idiomas auxiliar, o null si no hay
	 */
	public static void configure(final String auxiliar) {
		Misc.setProjectName(PROYECTO);
		Misc.setProjectBundlePath(BUNDLE);
		Misc.setAuxiliarBundlePath(auxiliar);
		Misc.setLocale(Locale.of(IDIOMA_DEFECTO));
	}

	/**
	 * Idiomas de la aplicación y de las hojas (códigos ISO).
	 */
	public static List<String> getIdiomas() {
		return IDIOMAS;
	}

	/**
	 * Parámetros comunes de los informes; el mapa se puede completar.
	 */
	public static Map<String, Object> getDefaultParameters() {
		final Map<String, Object> parametros = new HashMap<>();
		// A new map on each call, so one report's extra parameters never leak into another.
		parametros.put(JRParameter.REPORT_LOCALE, Misc.getLocale());
		return parametros;
	}

	/**
	 * Texto del fichero de idiomas de los informes.
	 *
	 * @param key clave
	 * @return el texto en el idioma actual
	 */
	public static String getReportBundle(final String key) {
		// The bundle is looked up on each call, so it follows locale changes made after startup.
		return Misc.getBundle(ResourceBundle.getBundle(REPORT_BUNDLE, Misc.getLocale()), key);
	}

	/**
	 * Selecciona el último elemento utilizado de una lista desplegable: el que tiene el
	 * identificador guardado en la propiedad "seleccionarId"; si no está, el primero.
	 */
	public static void selectLastItem(final JComboBox<?> cmb) {
		final Object id = cmb.getClientProperty("seleccionarId");
		if (id != null) {
			for (int i = 0; i < cmb.getItemCount(); i++) {
				// The saved id is compared with equals, so a Long id never matches an Integer one.
				// Items that are not SelectableId are skipped.
				if (cmb.getItemAt(i) instanceof SelectableId && id.equals(((SelectableId) cmb.getItemAt(i)).getId())) {
					cmb.setSelectedIndex(i);
					return;
				}
			}
		}
		// An empty list gets index -1, which clears the selection.
		cmb.setSelectedIndex(cmb.getItemCount() > 0 ? 0 : -1);
	}

	/**
	 * Pone el texto y el mnemónico del botón de aceptar del selector de ficheros en el idioma de la
	 * aplicación.
	 */
	public static void setApproveButton(final JFileChooser dialogo) {
		dialogo.setApproveButtonText(Misc.getComponentBundle("jfc.approveButton.text"));
		// The mnemonic is the first character of the bundle text, so that text must not be empty.
		dialogo.setApproveButtonMnemonic(Misc.getComponentBundle("jfc.approveButton.mnemonic").charAt(0));
	}

	public static Date toDate(final LocalDate fecha) {
		// Midnight in the system time zone.
		return fecha == null ? null : Date.from(fecha.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static LocalDate toLocalDate(final Date fecha) {
		// getTime sirve también para java.sql.Date, que no admite toInstant.
		return fecha == null ? null : Instant.ofEpochMilli(fecha.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * Indica si la base de datos de la conexión guardada está en este equipo.
	 */
	public static boolean isLocalHost() {
		return isLocalHost(getEquipo());
	}

	/**
	 * Indica si un equipo es este mismo (localhost o una dirección de bucle local).
	 */
	public static boolean isLocalHost(final String equipo) {
		if (equipo == null) {
			return false;
		}
		final String aux = equipo.trim().toLowerCase(Locale.ROOT);
		// The "127." prefix covers every loopback address in that block. IPv6 loopback is accepted
		// in short and full form.
		return aux.equals("localhost") || aux.startsWith("127.") || aux.equals("::1") || aux.equals("0:0:0:0:0:0:0:1");
	}

	/**
	 * Guarda la conexión. En modo TCap llega como "equipo,puerto,esquema" y se guarda en
	 * {@link UserData#setBaseDatos(String)} como "equipo:puerto/esquema"; fuera de él es la ruta de
	 * la base de datos antigua.
	 */
	public static void setUrlConnection(final String url) {
		if (UserData.getInstance().isTCap()) {
			// The limit -1 keeps empty trailing parts, so "equipo,5432," gives "equipo:5432/".
			// Fewer than three parts throws ArrayIndexOutOfBoundsException. For example,
			// "equipo,5432,tcap" is stored as "equipo:5432/tcap".
			final String[] partes = url.split(",", -1);
			UserData.getInstance().setBaseDatos(partes[0] + ":" + partes[1] + "/" + partes[2]);
		} else {
			urlConnection = url;
		}
	}

	/**
	 * Conexión guardada: "equipo:puerto/esquema" en modo TCap; fuera de él, la ruta de la base de
	 * datos antigua.
	 */
	public static String getUrlConnection() {
		// In TCap mode this returns the stored "equipo:puerto/esquema" form, not the comma form
		// that was passed in.
		return UserData.getInstance().isTCap() ? UserData.getInstance().getBaseDatos() : urlConnection;
	}

	/**
	 * Equipo de la conexión guardada.
	 */
	public static String getEquipo() {
		final String url = UserData.getInstance().getBaseDatos();
		// Splits at the last ':' so a host containing colons stays whole. For example,
		// "equipo:5432/tcap" gives "equipo".
		return url == null || url.lastIndexOf(':') == -1 ? null : url.substring(0, url.lastIndexOf(':'));
	}

	/**
	 * Puerto de la conexión guardada.
	 */
	public static String getPuerto() {
		final String url = UserData.getInstance().getBaseDatos();
		if (url == null || url.lastIndexOf(':') == -1) {
			return null;
		}
		final String aux = url.substring(url.lastIndexOf(':') + 1);
		// "equipo:5432/tcap" gives "5432"; with no '/' the whole rest is the port.
		return aux.indexOf('/') == -1 ? aux : aux.substring(0, aux.indexOf('/'));
	}

	/**
	 * Esquema de la conexión guardada.
	 */
	public static String getEsquema() {
		final String url = UserData.getInstance().getBaseDatos();
		// Depends only on the last '/'. "equipo:5432/tcap" gives "tcap".
		return url == null || url.lastIndexOf('/') == -1 ? null : url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Indica si un estado es de una prueba de tipo test (no de desarrollo).
	 */
	public static boolean isTipoTest(final EstadoExamen estado) {
		// Only the four test codes count; null and the development states give false.
		return estado == EstadoExamen.NUEVO || estado == EstadoExamen.CORREGIDO || estado == EstadoExamen.CERRADO
				|| estado == EstadoExamen.CERRADO_SIN_CALCULAR;
	}

	/**
	 * Texto de una pregunta para las pruebas (marcado html): saltos de línea, negrita y, si las hay,
	 * la puntuación total de sus criterios.
	 *
	 * @param cuestion texto de la pregunta
	 * @param negrita true para ponerla en negrita
	 * @param puntuaciones puntuaciones de los criterios, o null
	 * @return el texto
	 */
	public static String formatCuestion(final String cuestion, final boolean negrita, final List<BigDecimal> puntuaciones) {
		if (cuestion == null) {
			return null;
		}
		// CRLF is turned into LF first so no stray '\r' is left before the <br>. A lone '\r' is
		// kept as it is.
		String aux = cuestion.replace("\r\n", "\n").replace("\n", "<br>");
		if (negrita) {
			aux = "<b>" + aux + "</b>";
		}
		// A null or empty list adds no score text.
		if (puntuaciones != null && !puntuaciones.isEmpty()) {
			BigDecimal total = BigDecimal.ZERO;
			for (final BigDecimal puntuacion : puntuaciones) {
				// Null scores are skipped. For example, 2.50 + 1.50 = 4.00 is shown as "4", and
				// toPlainString avoids forms like "1E+1".
				total = puntuacion == null ? total : total.add(puntuacion);
			}
			aux += " " + Misc.getBundle("TCapMisc.puntuacion", total.stripTrailingZeros().toPlainString());
		}
		return aux;
	}

	/**
	 * Número identificador de un alumno a partir de su DNI: los dígitos sin la letra; en un NIE la
	 * letra inicial X, Y o Z vale 0, 1 o 2.
	 *
	 * @param dni DNI o NIE
	 * @return el identificador, o null si no tiene dígitos o no cabe en un entero
	 */
	public static Integer getIdentificador(final String dni) {
		if (dni == null) {
			return null;
		}
		// borrarLetra runs first, so a lone letter such as "X" becomes empty and yields null.
		String aux = borrarLetra(dni.trim().toUpperCase(Locale.ROOT));
		if (!aux.isEmpty() && "XYZ".indexOf(aux.charAt(0)) != -1) {
			// For example, "X1234567L" becomes "X1234567" and then "01234567". Lowercase letters
			// were already uppercased above.
			aux = "XYZ".indexOf(aux.charAt(0)) + aux.substring(1);
		}
		// Separators and other non-digits are dropped here. For example, "Y-123" becomes "1123".
		aux = aux.replaceAll("\\D", "");
		// At most 9 digits always fit in an int; 10 could overflow. Leading zeros are lost, so
		// "01234567" gives 1234567.
		if (aux.isEmpty() || aux.length() > 9) {
			return null;
		}
		return Integer.valueOf(aux);
	}

	/**
	 * Nombre del alumno en el orden de la configuración del usuario.
	 */
	public static String getTextoAlumno(final String apellidos, final String nombre) {
		// When both parts are missing, nombre is returned as it is, which may be null or blank.
		if (apellidos == null || apellidos.isBlank()) {
			return nombre;
		} else if (nombre == null || nombre.isBlank()) {
			return apellidos;
		}
		return UserData.getInstance().getFormatoAlumno() == FormatoAlumno.NOMBRE_APELLIDOS ? nombre + " " + apellidos
				: apellidos + ", " + nombre;
	}

	/**
	 * Oculta parte de un DNI con un símbolo. Sin invertir se ven los caracteres del inicio y del
	 * final y se oculta el resto; invertido se ocultan los del inicio y del final ("***4567**").
	 *
	 * @param dni DNI
	 * @param simbolo símbolo que sustituye a cada carácter oculto
	 * @param invertir true para ocultar el inicio y el final
	 * @param inicio caracteres del inicio
	 * @param fin caracteres del final
	 * @return el DNI con los caracteres ocultos
	 */
	public static String getDniOculto(final String dni, final String simbolo, final boolean invertir, final int inicio, final int fin) {
		if (dni == null) {
			return null;
		}
		final int longitud = dni.length();
		final int primeros = Math.max(0, Math.min(inicio, longitud));
		// fin is clamped to what is left after inicio so the two ends never overlap, and negative
		// values count as 0. For example, "12345678Z" with inicio 3, fin 2 and "*" gives
		// "123****8Z", or "***4567**" inverted.
		final int ultimos = Math.max(0, Math.min(fin, longitud - primeros));
		final StringBuilder aux = new StringBuilder();
		for (int i = 0; i < longitud; i++) {
			final boolean extremo = i < primeros || i >= longitud - ultimos;
			// A null symbol removes the hidden characters instead of replacing them.
			aux.append(extremo != invertir ? String.valueOf(dni.charAt(i)) : simbolo == null ? "" : simbolo);
		}
		return aux.toString();
	}

	/**
	 * Quita la letra final de un DNI, con el guion o el espacio que la separe.
	 */
	public static String borrarLetra(final String dni) {
		// Removes exactly one trailing letter together with any spaces or hyphens before it. For
		// example, "12345678 - z" gives "12345678". A value ending in a digit is only trimmed.
		return dni == null ? null : dni.trim().replaceFirst("[\\s-]*[A-Za-z]$", "");
	}

	public static Font getFont(final boolean negrita, final boolean cursiva, final String fuente, final int tamano) {
		// Font.PLAIN is 0, so the OR combines bold and italic correctly.
		return new Font(fuente, (negrita ? Font.BOLD : Font.PLAIN) | (cursiva ? Font.ITALIC : Font.PLAIN), tamano);
	}

	/**
	 * Texto del criterio de corrección de una fórmula.
	 */
	public static String getFormulaText(final Formula formula) {
		if (formula == null || formula.getCriterio() == null) {
			return null;
		}
		final String aux = formula.getCriterio().getText();
		if (formula.getCriterio() == TipoCriterio.PARAMETROS && formula.getParametro() != null) {
			return aux + " (" + formula.getParametro().getText() + ")";
		} else if (formula.getCriterio() == TipoCriterio.FORMULA && formula.getFormula() != null) {
			return aux + ": " + formula.getFormula();
		}
		return aux;
	}

	/**
	 * Traductor con la clave de Google del usuario.
	 */
	public static GoogleTranslate getGoogleTranslator() {
		return new GoogleTranslate(UserData.getInstance().getClaveGoogle());
	}

	/**
	 * Envío de correos con la configuración del usuario: OAuth2 con Google o SMTP.
	 */
	public static MailUtilities getMailConfiguration() {
		final UserData datos = UserData.getInstance();
		// The OAuth2 branch ignores the SMTP server, port, proxy and password settings.
		if (datos.getTipoConexion() == TipoConexion.OAUTH2) {
			final OAuth2Global oAuth2Global = OAuth2Global.builder().build();
			oAuth2Global.setUsername(datos.getUsuarioCorreo());
			oAuth2Global.setFrom(datos.getRemitente());
			return new OAuth2MailUtilities(oAuth2Global);
		}
		final MailUtilities mu = new MailUtilities();
		mu.setMailServer(datos.getServidor());
		// The same port goes to SMTP and SMTPS; setSmtps decides which one is used.
		mu.setSmtpPortNumber(datos.getPuerto());
		mu.setSmtpsPortNumber(datos.getPuerto());
		mu.setSmtps(datos.getTipoConexion() == TipoConexion.SSL_TLS);
		mu.setTls(datos.getTipoConexion() == TipoConexion.STARTTLS);
		mu.setSmtpTrust(datos.isCorreoFiable());
		mu.setMyProxy(datos.getServidorApoderado());
		mu.setMyProxyPort(datos.getPuertoApoderado());
		mu.setUser(datos.getUsuarioCorreo());
		mu.setPass(datos.getClave());
		mu.setFrom(datos.getRemitente());
		// Null values leave the MailUtilities defaults in place.
		if (datos.getProfesor() != null) {
			mu.setFullName(datos.getProfesor());
		}
		mu.setAck(datos.isAcuseRecibo());
		if (datos.getAsunto() != null) {
			mu.setSubject(datos.getAsunto());
		}
		if (datos.getCuerpo() != null) {
			mu.setBody(datos.getCuerpo());
		}
		return mu;
	}

	/**
	 * Identificadores que aparecen en más de una hoja corregida, con los ficheros de esas hojas. La
	 * plantilla secundaria identifica al alumno por el nombre; las demás, por el DI.
	 *
	 * @param tipoPlantilla plantilla de la corrección
	 * @param resultados resultados de la corrección
	 * @return identificador y ficheros, solo de los repetidos
	 */
	public static Map<String, List<String>> getDuplicados(final TipoPlantilla tipoPlantilla, final List<ExResultado> resultados) {
		final Map<String, List<String>> todos = new LinkedHashMap<>();
		for (final ExResultado resultado : resultados) {
			final String identificador = tipoPlantilla == TipoPlantilla.SECUNDARIA ? resultado.getExamen().getNombre().getNombre()
					: resultado.getExamen().getDni().getDni();
			// Sheets with no identifier read are left out, so they are never reported as
			// duplicates of each other.
			if (identificador != null && !identificador.isEmpty()) {
				// LinkedHashMap keeps identifiers in first-seen order and files in result order.
				todos.computeIfAbsent(identificador, k -> new ArrayList<>()).add(resultado.getFileName());
			}
		}
		final Map<String, List<String>> duplicados = new LinkedHashMap<>();
		for (final Map.Entry<String, List<String>> entrada : todos.entrySet()) {
			if (entrada.getValue().size() > 1) {
				duplicados.put(entrada.getKey(), entrada.getValue());
			}
		}
		return duplicados;
	}

	public static String formatTimestampToDate(final Timestamp fecha) {
		return Misc.formatDate(fecha);
	}

	public static String formatTimestampToTime(final Timestamp fecha) {
		return Misc.formatTime(fecha);
	}

	/**
	 * Indica si el texto de una pregunta es un marcado válido: cada "&lt;" abre o cierra una
	 * etiqueta.
	 */
	public static boolean comprobarTextoExamen(final String texto) {
		// Removes every tag that starts with a letter or "/letter" and then looks for any '<'
		// left. "<b>x</b>" is valid, while "a < b" and comments are not. Null counts as valid.
		return texto == null || !texto.replaceAll("</?[A-Za-z][^<>]*>", "").contains("<");
	}

	/**
	 * Comprueba los datos de una hoja dinámica y avisa del primero que no es correcto: respuestas
	 * de 2 a 5, columnas hasta las de la plantilla de ese número de respuestas, hasta 22 preguntas
	 * por columna y preguntas que quepan en las columnas.
	 *
	 * @return true si son correctos
	 */
	public static boolean comprobarHojaDinamica(final Container padre, final AplTextField preguntas, final AplTextField respuestas,
			final AplTextField columnas, final AplTextField preguntasColumna) {
		for (final AplTextField campo : new AplTextField[] { preguntas, respuestas, columnas, preguntasColumna }) {
			// All four fields are checked for a positive number before any range check. The first
			// failing field gets the focus.
			if (campo.isEmpty() || campo.getNumber() == null || campo.getNumber() <= 0) {
				return avisar(padre, campo, Misc.getBundle("msg.requerido", campo.getToolTipText()));
			}
		}
		final int numRespuestas = respuestas.getNumber();
		// LETRAS has 5 letters, so the allowed range is 2 to 5.
		if (numRespuestas < 2 || numRespuestas > LETRAS.length()) {
			return avisar(padre, respuestas, Misc.getBundle("TCapMisc.respuestas", "2", String.valueOf(LETRAS.length())));
		}
		// The limit is the column count of the expanded template: 8, 7, 6 or 5 columns for 2, 3, 4
		// or 5 answers.
		final int maxColumnas = getPlantillaDinamica(numRespuestas).getColumnas();
		if (columnas.getNumber() > maxColumnas) {
			return avisar(padre, columnas, Misc.getBundle("TCapMisc.columnas", String.valueOf(maxColumnas)));
		}
		if (preguntasColumna.getNumber() > PREGUNTAS_COLUMNA) {
			return avisar(padre, preguntasColumna, Misc.getBundle("TCapMisc.preguntasColumna", String.valueOf(PREGUNTAS_COLUMNA)));
		}
		// For example, 4 columns of 22 allow at most 88 questions.
		if (preguntas.getNumber() > columnas.getNumber() * preguntasColumna.getNumber()) {
			return avisar(padre, preguntas,
					Misc.getBundle("TCapMisc.preguntas", String.valueOf(columnas.getNumber() * preguntasColumna.getNumber())));
		}
		return true;
	}

	/**
	 * Muestra los errores de la cabecera de una hoja.
	 */
	public static void mostrarErrorCabecera(final Container padre, final List<String> errores) {
		AplOptionPane.showDialog(padre, String.join("\n", errores), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Muestra una fórmula LaTeX en un diálogo.
	 *
	 * @param padre contenedor del diálogo
	 * @param latex fórmula
	 * @param titulo título, o null para el de por defecto
	 */
	public static void mostrarFormula(final Container padre, final String latex, final String titulo) {
		Object mensaje;
		int tipo = JOptionPane.PLAIN_MESSAGE;
		try {
			// The catch relies on jlatexmath parse errors being unchecked; the message then
			// replaces the image.
			mensaje = new JLabel(latex2Icon(latex, null, 20f, Color.WHITE, null));
		} catch (final RuntimeException e) {
			mensaje = Misc.getBundle("TCapMisc.formulaIncorrecta", e.getLocalizedMessage());
			tipo = JOptionPane.WARNING_MESSAGE;
		}
		AplOptionPane.showDialog(padre, mensaje, titulo == null ? Misc.getBundle("TCapMisc.formula") : titulo, tipo);
	}

	/**
	 * Imagen de una fórmula LaTeX.
	 *
	 * @param latex fórmula
	 * @param estilo estilo de TeXConstants, o null para el de ecuación aparte
	 * @param tamano tamaño de la letra
	 * @param fondo color del fondo, o null para transparente
	 * @param color color de la fórmula, o null para negro
	 * @return la imagen
	 * @throws org.scilab.forge.jlatexmath.ParseException si la fórmula no es correcta
	 */
	public static ImageIcon latex2Icon(final String latex, final Integer estilo, final float tamano, final Color fondo,
			final Color color) {
		final TeXIcon icono = new TeXFormula(latex).createTeXIcon(estilo == null ? TeXConstants.STYLE_DISPLAY : estilo, tamano);
		icono.setInsets(new Insets(2, 2, 2, 2));
		// BufferedImage rejects a zero width or height, so an empty formula still gets a 1×1
		// image.
		final BufferedImage imagen = new BufferedImage(Math.max(1, icono.getIconWidth()), Math.max(1, icono.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = imagen.createGraphics();
		try {
			if (fondo != null) {
				g.setColor(fondo);
				g.fillRect(0, 0, imagen.getWidth(), imagen.getHeight());
			}
			final JLabel etiqueta = new JLabel();
			etiqueta.setForeground(color == null ? Color.BLACK : color);
			// The icon takes its default colour from the label's foreground.
			icono.paintIcon(etiqueta, g, 0, 0);
		} finally {
			g.dispose();
		}
		return new ImageIcon(imagen);
	}

	/**
	 * Fórmula LaTeX en un fichero SVG temporal para las pruebas, partida en líneas para que no pase
	 * del ancho de la banda.
	 *
	 * @param latex fórmula
	 * @param banda banda donde va la fórmula
	 * @param fondo color del fondo
	 * @return el fichero SVG
	 * @throws org.scilab.forge.jlatexmath.ParseException si la fórmula no es correcta
	 * @throws IllegalStateException si no se puede escribir el fichero
	 */
	public static File latex2Svg(final String latex, final Banda banda, final Color fondo) {
		final TeXFormula formula = new TeXFormula(latex);
		// Lines are broken only when the formula is wider than the band's width in pixels. The gap
		// between lines is 6 px (12 / 2).
		final TeXIcon icono = formula.new TeXIconBuilder().setStyle(TeXConstants.STYLE_DISPLAY).setSize(TAMANO_FORMULA)
				.setWidth(TeXConstants.UNIT_PIXEL, banda.ancho, TeXConstants.ALIGN_LEFT).setIsMaxWidth(true)
				.setInterLineSpacing(TeXConstants.UNIT_PIXEL, TAMANO_FORMULA / 2).build();
		final SVGGeneratorContext contexto = SVGGeneratorContext
				.createDefault(GenericDOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null));
		// El texto se escribe como trazos para no depender de las fuentes del visor.
		final SVGGraphics2D g = new SVGGraphics2D(contexto, true);
		// Same 1-pixel minimum as in latex2Icon, so an empty formula still gives a valid canvas.
		g.setSVGCanvasSize(new Dimension(Math.max(1, icono.getIconWidth()), Math.max(1, icono.getIconHeight())));
		if (fondo != null) {
			g.setColor(fondo);
			g.fillRect(0, 0, icono.getIconWidth(), icono.getIconHeight());
		}
		final JLabel etiqueta = new JLabel();
		etiqueta.setForeground(Color.BLACK);
		icono.paintIcon(etiqueta, g, 0, 0);
		try {
			final File fichero = File.createTempFile("tcap-", ".svg");
			// The file lasts until the JVM exits, so callers can use it freely until then.
			fichero.deleteOnExit();
			try (Writer salida = new OutputStreamWriter(Files.newOutputStream(fichero.toPath()), StandardCharsets.UTF_8)) {
				g.stream(salida, true);
			}
			return fichero;
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// The graphics are disposed only after streaming, including when writing fails.
			g.dispose();
		}
	}

	/**
	 * Indica si el directorio tiene el programa de ImageMagick (magick o convert).
	 */
	public static boolean checkImageMagickPath(final String directorio) {
		// Either program name is enough.
		return getPrograma(directorio, "magick") != null || getPrograma(directorio, "convert") != null;
	}

	/**
	 * Indica si el directorio tiene los programas de MiKTeX (latex y dvips).
	 */
	public static boolean checkMiktexPath(final String directorio) {
		return getPrograma(directorio, "latex") != null && getPrograma(directorio, "dvips") != null;
	}

	/**
	 * Comprueba que MiKTeX e ImageMagick funcionan juntos: compila una fórmula con latex y convierte
	 * el DVI en una imagen con ImageMagick (que usa dvips de MiKTeX).
	 *
	 * @param imageMagick directorio de ImageMagick
	 * @param miktex directorio de MiKTeX
	 * @param avisar true para dejar en el registro la salida del programa que falle
	 * @return el resultado de la comprobación
	 */
	public static Propiedades.TipoMiktex checkMiktex(final String imageMagick, final String miktex, final boolean avisar) {
		if (!checkImageMagickPath(imageMagick) || !checkMiktexPath(miktex)) {
			return Propiedades.TipoMiktex.ERROR_DIRECTORIO;
		}
		Path carpeta = null;
		try {
			carpeta = Files.createTempDirectory("tcap-miktex");
			// The test document is ASCII only, so US_ASCII encodes it unchanged.
			Files.writeString(carpeta.resolve("prueba.tex"), PRUEBA_MIKTEX, StandardCharsets.US_ASCII);
			// MiKTeX comes first on PATH so ImageMagick finds its dvips before any other copy.
			final String path = miktex + File.pathSeparator + imageMagick + File.pathSeparator + System.getenv().getOrDefault("PATH", "");

			final ProcessHandler latex = ejecutar(carpeta, path, getPrograma(miktex, "latex"), "-interaction=nonstopmode", "prueba.tex");
			// Success is judged by the output file, not by the exit code.
			if (!Files.exists(carpeta.resolve("prueba.dvi"))) {
				registrar(avisar, latex);
				return Propiedades.TipoMiktex.ERROR_DVI;
			}
			// magick is preferred when both programs are present.
			final File programa = getPrograma(imageMagick, "magick") != null ? getPrograma(imageMagick, "magick")
					: getPrograma(imageMagick, "convert");
			final ProcessHandler conversion = ejecutar(carpeta, path, programa, "-density", "150", "prueba.dvi", "prueba.png");
			if (!Files.exists(carpeta.resolve("prueba.png"))) {
				registrar(avisar, conversion);
				return Propiedades.TipoMiktex.ERROR;
			}
			return Propiedades.TipoMiktex.VALIDO;
		} catch (final IOException | InterruptedException e) {
			LOG.error(e.getLocalizedMessage(), e);
			return Propiedades.TipoMiktex.ERROR;
		} finally {
			// Runs on every return path, including the early error returns.
			borrar(carpeta);
		}
	}

	public static void setValidMiktexConfig(final boolean valida) {
		validMiktexConfig = valida;
	}

	public static boolean isValidMiktexConfig() {
		return validMiktexConfig;
	}

	/**
	 * Indica si una clave cumple los requisitos: al menos 8 caracteres, con mayúsculas, minúsculas
	 * y números.
	 */
	public static boolean isClaveValida(final String clave) {
		return clave != null && clave.length() >= 8 && clave.chars().anyMatch(Character::isUpperCase)
				&& clave.chars().anyMatch(Character::isLowerCase) && clave.chars().anyMatch(Character::isDigit);
	}

	/**
	 * Al perder el foco el botón que muestra la imagen en su propia ventana, lo recupera cuando se
	 * cierra esa ventana.
	 */
	public static void focusLostImage(final FocusEvent e) {
		final Component opuesto = e.getOppositeComponent();
		final Window ventana = opuesto == null ? null : SwingUtilities.getWindowAncestor(opuesto);
		// Only when focus moves to another window. The listener removes itself so it acts once.
		if (ventana != null && ventana != SwingUtilities.getWindowAncestor(e.getComponent())) {
			ventana.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(final WindowEvent evento) {
					ventana.removeWindowListener(this);
					// Deferred so the focus request runs after the close events have been handled.
					SwingUtilities.invokeLater(() -> e.getComponent().requestFocus());
				}
			});
		}
	}

	/**
	 * Prepara el botón de la imagen para insertar (sin imagen) o para editar la que hay.
	 */
	public static void setInsertImageButton(final AplImageField imagen, final JButton boton, final boolean insertar) {
		MiscComponent.setButtonIcon(boton, insertar ? "crear18" : "editar18");
		MiscComponent.setToolTip(boton, Misc.getBundle(insertar ? "btnInsertarImagen.toolTipText" : "btnEditarImagen.toolTipText",
				AbstractKeyHandler.getText(insertar ? AbstractKeyHandler.INSERTAR_ELEMENTO : AbstractKeyHandler.EDITAR_ELEMENTO)));
		boton.setEnabled(imagen.isEnabled());
	}

	/**
	 * Pone a la tabla la cabecera de filas (la primera columna del modelo), como las tablas básicas.
	 */
	public static void ajustarCabeceraFila(final AplTableModel modelo, final AplTable tabla) {
		// Sharing the model, the selection model and the row height keeps the header rows aligned
		// and selected together with the table.
		final JTable cabecera = new JTable(modelo, new AplTableRowHeaderModel());
		cabecera.createDefaultColumnsFromModel();
		cabecera.setBackground(tabla.getScrollPane().getBackground());
		cabecera.setCellSelectionEnabled(false);
		cabecera.setRowHeight(tabla.getRowHeight());
		cabecera.setSelectionModel(tabla.getSelectionModel());
		final JViewport vista = new JViewport();
		vista.setView(cabecera);
		vista.setPreferredSize(cabecera.getMaximumSize());
		tabla.getScrollPane().setRowHeader(vista);
	}

	/**
	 * Plantilla fija en la que se dibuja una hoja dinámica con ese número de respuestas.
	 */
	private static TipoPlantilla getPlantillaDinamica(final int respuestas) {
		switch (respuestas) {
			case 2:
				return TipoPlantilla.HR_176x2;
			case 3:
				return TipoPlantilla.HR_154x3;
			case 4:
				return TipoPlantilla.HR_132x4;
			// Covers 5; comprobarHojaDinamica only lets 2 to 5 reach here.
			default:
				return TipoPlantilla.HR_110x5;
		}
	}

	private static boolean avisar(final Container padre, final AplTextField campo, final String mensaje) {
		AplOptionPane.showDialog(padre, mensaje, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
		campo.requestFocus();
		return false;
	}

	/**
	 * Programa de un directorio (con .exe en Windows), o null si no está.
	 */
	private static File getPrograma(final String directorio, final String nombre) {
		if (directorio == null || directorio.isBlank()) {
			return null;
		}
		final File programa = new File(directorio, MiscComponent.isWindowsOS() ? nombre + ".exe" : nombre);
		// A file that exists but cannot be executed counts as missing.
		return programa.isFile() && programa.canExecute() ? programa : null;
	}

	private static ProcessHandler ejecutar(final Path carpeta, final String path, final File programa, final String... argumentos)
			throws InterruptedException {
		final List<String> orden = new ArrayList<>();
		orden.add(programa.getPath());
		orden.addAll(Arrays.asList(argumentos));
		final NuProcessBuilder builder = new NuProcessBuilder(orden);
		// Replaces PATH only in the child's environment.
		builder.environment().put("PATH", path);
		builder.setCwd(carpeta);
		final ProcessHandler handler = new ProcessHandler();
		builder.setProcessListener(handler);
		final NuProcess proceso = builder.start();
		// NuProcess returns null from start when the program cannot be launched, and
		// Integer.MIN_VALUE from waitFor on timeout. The program is then force-killed and the
		// handler is returned with a null exit code.
		if (proceso == null || proceso.waitFor(ESPERA_MIKTEX, TimeUnit.SECONDS) == Integer.MIN_VALUE) {
			if (proceso != null) {
				proceso.destroy(true);
			}
		}
		return handler;
	}

	private static void registrar(final boolean avisar, final ProcessHandler handler) {
		if (avisar) {
			LOG.warn(Misc.buildString("Código de salida ", handler.getCodigoSalida(), ":\n", handler.getSalida()));
		}
	}

	private static void borrar(final Path carpeta) {
		if (carpeta == null) {
			return;
		}
		// Only files directly in the folder are removed. File.delete removes a directory only when
		// it is empty, so the folder goes last.
		final File[] ficheros = carpeta.toFile().listFiles();
		if (ficheros != null) {
			for (final File fichero : ficheros) {
				fichero.delete();
			}
		}
		carpeta.toFile().delete();
	}

}
