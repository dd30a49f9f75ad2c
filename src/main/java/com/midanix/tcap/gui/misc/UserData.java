package com.midanix.tcap.gui.misc;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.TipoIdiomaHoja;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Datos de la sesión: la configuración del usuario (cargada de config.xml al arrancar y guardada al
 * salir o desde Propiedades), el usuario y el grupo con los que trabaja y los datos de la licencia
 * leídos al autenticarse.
 *
 * @see com.midanix.tcap.gui.beans.TCapBean
 */
@Getter
@Setter
public final class UserData {

	/**
	 * Eagerly created; the private constructor keeps this the only instance.
	 */
	private static final UserData INSTANCE = new UserData();

	/** Directorio de trabajo del usuario, que es también el de los selectores de ficheros. */
	private static String directorio;

	/* Modo y conexión */
	private boolean tCap;
	private boolean esquema;
	private boolean actualizarDb;
	private String baseDatos;
	private String version;

	/* Usuario */
	private Usuario usuario;
	private Grupo grupo;
	private String correo;
	private String profesor;
	private Locale locale;

	/* Licencia */
	@Setter(AccessLevel.NONE)
	private boolean modoEvaluacion;
	private String tipoLicencia;
	private int maximoAlumnosCurso;
	/** Usuario interno de la aplicación; ningún flujo lo activa. */
	@Setter(AccessLevel.NONE)
	private boolean usuarioApl;
	/**
	 * Lombok generates no accessors for this map; it is reached only through getLimiteAlumnos and
	 * setLimiteAlumnos.
	 */
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private final Map<Long, Integer> limiteAlumnos = new HashMap<>();

	/* General */
	private boolean vincularPreguntas;
	private TCapMisc.FormatoAlumno formatoAlumno;
	private boolean validarDni;
	private boolean modificarIdentificador;
	private Integer decimalesNotas;
	private String formatoFecha;
	private int diasAviso;
	private boolean correctorOrtografico;
	private String idiomaDiccionario;
	private boolean preguntarIdioma;
	private TipoIdiomaHoja idiomaBase;
	private TipoIdiomaHoja idiomaTraducir;
	private String claveGoogle;

	/* LaTeX */
	private boolean latex;
	private String directorioImageMagick;
	private String directorioMiKTeX;

	/* Pruebas y hojas */
	private int ancho;
	private int alto;
	private FormatoPlantilla formatoPlantilla;
	private TipoIdiomaHoja idiomaHoja;
	private boolean negrita;
	private boolean saltoLinea;
	private boolean ajustarAncho;
	private boolean dobleColumna;
	private boolean interlineado;
	private boolean instruccionesAparte;
	private boolean omitirInfo;
	private int resolucion;
	private String imagen;
	private String instrucciones;

	/* Notas */
	private boolean modelo;
	private boolean exportarDni;
	private boolean exportarRespuesta;
	private String identificador;
	private String simbolo;
	private boolean invertirCaracteres;
	private int caracteresInicio;
	private int caracteresFinal;
	private String ejemplo;

	/* Estadísticas */
	private int valorEstadisticas;
	private boolean estadisticasEspeciales;
	private int alumnosEstadisticas;

	/* Corrección */
	private boolean comprobarHojaRespuestas;
	private boolean corregirSinAlumno;
	private boolean dinamica;
	private boolean comprobarDudas;
	private boolean calcularIdentificador;
	private int umbralInferiorCorrectas;
	private int umbralInferiorAnuladas;
	private int areaMinimaColumnas;

	/* Correo */
	private TCapMisc.TipoConexion tipoConexion;
	private boolean correoFiable;
	private boolean acuseRecibo;
	private String servidor;
	private String puerto;
	private String servidorApoderado;
	private String puertoApoderado;
	private String usuarioCorreo;
	/** Clave del correo, descifrada. */
	private String clave;
	private String remitente;
	private String asunto;
	private String cuerpo;

	private UserData() {
	}

	public static UserData getInstance() {
		return INSTANCE;
	}

	public static String getDirectorio() {
		return directorio;
	}

	/**
	 * Cambia el directorio de trabajo, que pasa a ser la carpeta por defecto de los selectores de
	 * ficheros.
	 */
	public static void setDirectorio(final String directorio) {
		// Class-level Lombok annotations ignore static fields, so these static accessors are
		// written by hand.
		UserData.directorio = directorio;
		Misc.setDefaultUserFolder(directorio);
	}

	/**
	 * Cambia el idioma del usuario y carga en él los textos de la aplicación.
	 */
	public void setLocale(final Locale locale) {
		this.locale = locale;
		// Lombok skips its own setter when this method exists, so every locale change also reaches
		// Misc.
		Misc.setLocale(locale);
	}

	/**
	 * Activa o desactiva el corrector ortográfico de los diálogos que se construyan después.
	 */
	public void setCorrectorOrtografico(final boolean correctorOrtografico) {
		this.correctorOrtografico = correctorOrtografico;
		// Same pattern: the flag and the dialog setting stay in step only while callers use this
		// setter.
		AbstractAplDialog.setCorrector(correctorOrtografico);
	}

	/**
	 * Pasa la sesión a modo de evaluación (licencia caducada o no válida).
	 */
	public void setModoEvaluacion() {
		// The setter is suppressed and nothing resets the flag, so evaluation mode lasts for the
		// rest of the session.
		modoEvaluacion = true;
	}

	/**
	 * Indica si el usuario es administrador o coordinador del grupo con el que trabaja.
	 */
	public boolean isAdminOrCoordinador() {
		// Returns false while no user is set.
		return usuario != null && (usuario.isAdmin() || usuario.isCoordinador());
	}

	/**
	 * Alumnos que aún se pueden dar de alta en un curso; en un curso sin alumnos, el máximo por
	 * curso.
	 */
	public Integer getLimiteAlumnos(final Long idCurso) {
		// A course with no stored entry gets the current maximoAlumnosCurso, read at call time. A
		// null idCurso always gets the maximum, because setLimiteAlumnos takes a primitive and
		// never stores a null key.
		return limiteAlumnos.getOrDefault(idCurso, maximoAlumnosCurso);
	}

	public void setLimiteAlumnos(final long idCurso, final int restantes) {
		// Replaces any earlier count for the course instead of subtracting from it, so callers
		// pass the remaining total.
		limiteAlumnos.put(idCurso, restantes);
	}

}
