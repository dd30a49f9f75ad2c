package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>CorregirPruebaBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>corregirPrueba</code>.
 *
 */
@XStreamAlias(value = "CorregirPruebaBean")
public class CorregirPruebaBean implements Serializable {

	/**
	 * Fixed serialization version; it must change together with incompatible field edits.
	 */
	private static final long serialVersionUID = 31544627422202104L;

	/**
	 * These five fields have explicit accessors, while the fields below use Lombok getters with
	 * explicit setters.
	 */
	private boolean renombrar;
	/**
	 * The four counts default to 0, which the accessors document as "look the value up in the
	 * database".
	 */
	private int preguntas;
	private int respuestas;
	private int columnas;
	private int preguntasColumna;

	@Getter
	private Long idCentro;
	
	@Getter
	private Long idAsignatura;
	
	@Getter
	private Long idCurso;
	
	@Getter
	private Long idExamen;

	@Getter
	private String directorioEscaneos;
	
	@Getter
	private TCapMisc.TipoHoja tipoHoja;

	/**
	 * Tipo de plantilla (Dimensiones del examen en celdas de respuesta)
	 * 
	 * @return Tipo de plantilla (Dimensiones del examen en celdas de respuesta)
	 */
	@Getter
	private TCapMisc.TipoPlantilla tipoPlantilla;
	
	/**
	 * Constructor de la class {@code CorregirPruebaBean}
	 */
	public CorregirPruebaBean() {
		// The scan directory defaults to the user's folder, as in the identity-assignment bean.
		setDirectorioEscaneos(Misc.getDefaultUserFolder());
		// Sheet type DI and template HR_100x4 are the defaults until the user chooses others.
		setTipoHoja(TCapMisc.TipoHoja.DI);
		setTipoPlantilla(TCapMisc.TipoPlantilla.HR_100x4);
		// Renaming is on by default, so scanned tests get the
		// All.IdCentro.IdAsignatura.IdCurso.IdExamen.IdAlumno.tiff name.
		setRenombrar(true);
	}

	/**
	 * Renombrar las pruebas escaneadas como: All.IdCentro.IdAsignatura.IdCurso.IdExamen.IdAlumno.tiff
	 * 
	 * @return Renombrar las pruebas escaneadas como: All.IdCentro.IdAsignatura.IdCurso.IdExamen.IdAlumno.tiff
	 */
	public boolean isRenombrar() {
		return renombrar;
	}
	
	/**
	 * Obtiene el número de preguntas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 *
	 * @return Número de preguntas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 */
	public int getPreguntas() {
		return preguntas;
	}

	/**
	 * Obtiene el número de respuestas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 *
	 * @return Número de respuestas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 */
	public int getRespuestas() {
		return respuestas;
	}

	/**
	 * Obtiene el número de columnas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 *
	 * @return Número de columnas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 */
	public int getColumnas() {
		return columnas;
	}

	/**
	 * Obtiene el número de preguntas por columnas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 *
	 * @return Número de preguntas por columnas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 */
	public int getPreguntasColumna() {
		return preguntasColumna;
	}

	/**
	 * Renombrar las pruebas escaneadas como: All.IdCentro.IdAsignatura.IdCurso.IdExamen.IdAlumno.tiff
	 *
	 * @param renombrar Renombrar las pruebas escaneadas como: All.IdCentro.IdAsignatura.IdCurso.IdExamen.IdAlumno.tiff
	 */
	public void setRenombrar(final boolean renombrar) {
		this.renombrar = renombrar;
	}

	/**
	 * Establece el número de preguntas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 *
	 * @param preguntas Número de preguntas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 */
	public void setPreguntas(final int preguntas) {
		// 0 is the sentinel for a database lookup; negative values are not rejected.
		this.preguntas = preguntas;
	}

	/**
	 * Establece el número de respuestas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 *
	 * @param respuestas Número de respuestas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 */
	public void setRespuestas(final int respuestas) {
		// 0 is the sentinel for a database lookup; negative values are not rejected.
		this.respuestas = respuestas;
	}

	/**
	 * Establece el número de columnas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 *
	 * @param columnas Número de columnas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 */
	public void setColumnas(final int columnas) {
		// 0 is the sentinel for a database lookup; negative values are not rejected.
		this.columnas = columnas;
	}

	/**
	 * Establece el número de preguntas por columnas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 *
	 * @param preguntasColumna Número de preguntas por columnas del examen.
	 * <code>Si es 0 el dato se busca en la base de datos</code>
	 */
	public void setPreguntasColumna(final int preguntasColumna) {
		// 0 is the sentinel for a database lookup; this value is not checked against preguntas or
		// columnas.
		this.preguntasColumna = preguntasColumna;
	}

	/**
	 * Código del centro (iCodigo)
	 * 
	 * @param idCentro Código del centro (iCodigo)
	 */
	public void setIdCentro(final Long idCentro) {
		this.idCentro = idCentro;
	}

	/**
	 * Código de la asignatura (iCodigo)
	 * 
	 * @param idAsignatura Código de la asignatura (iCodigo)
	 */
	public void setIdAsignatura(final Long idAsignatura) {
		this.idAsignatura = idAsignatura;
	}

	/**
	 * Código del curso (iCodigo)
	 * 
	 * @param idCurso Código del curso (iCodigo)
	 */
	public void setIdCurso(final Long idCurso) {
		this.idCurso = idCurso;
	}

	/**
	 * Código del examen (iCodigo)
	 * 
	 * @param idExamen Código del examen (iCodigo)
	 */
	public void setIdExamen(final Long idExamen) {
		this.idExamen = idExamen;
	}
	
	/**
	 * Directorio con los escaneos de las pruebas
	 *
	 * @param directorioEscaneos Directorio con los escaneos de las pruebas
	 */
	public void setDirectorioEscaneos(final String directorioEscaneos) {
		this.directorioEscaneos = directorioEscaneos;
	}
	
	/**
	 * Tipo de hoja (Di=División, LO=Letra Online, LP=Letra Paginada)
	 *
	 * @param tipoHoja Tipo de hoja (Di=División, LO=Letra Online, LP=Letra Paginada)
	 */
	public void setTipoHoja(final TCapMisc.TipoHoja tipoHoja) {
		this.tipoHoja = tipoHoja;
	}

	/**
	 * Tipo de plantilla (Dimensiones del examen en celdas de respuesta)
	 *
	 * @param tipoPlantilla Tipo de plantilla (Dimensiones del examen en celdas de respuesta)
	 */
	public void setTipoPlantilla(final TCapMisc.TipoPlantilla tipoPlantilla) {
		// Null is accepted; only the constructor guarantees a non-null default.
		this.tipoPlantilla = tipoPlantilla;
	}

}
