package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>AsignarIdentidadesBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>asignarIdentidades</code>.
 *
 */
@XStreamAlias(value = "AsignarIdentidadesBean")
public class AsignarIdentidadesBean implements Serializable {

	/**
	 * Fixed serialization version; keep it in step with the fields so saved beans stay readable.
	 */
	private static final long serialVersionUID = 8663336646433996870L;
	
	/**
	 * Renombrar las pruebas escaneadas como: All.IdCentro.IdAsignatura.IdCurso.IdExamen.IdAlumno.tiff
	 * 
	 * @return Renombrar las pruebas escaneadas como: All.IdCentro.IdAsignatura.IdCurso.IdExamen.IdAlumno.tiff
	 */
	@Getter
	private boolean renombrar;
	
	/**
	 * Formato (CSV, Excel, XML) de los datos de alumnos
	 * 
	 * @return Formato (CSV, Excel, XML) de los datos de alumnos
	 */
	@Getter
	private TCapMisc.Formato formato;
	/**
	 * Código del centro (iCodigo)
	 * 
	 * @return Código del centro (iCodigo)
	 */
	@Getter
	private Long idCentro;
	
	/**
	 * Código de la asignatura (iCodigo)
	 * 
	 * @return Código de la asignatura (iCodigo)
	 */
	@Getter
	private Long idAsignatura;
	
	/**
	 * Código del curso (iCodigo)
	 * 
	 * @return Código del curso (iCodigo)
	 */
	@Getter
	private Long idCurso;
	
	/**
	 * Código del examen (iCodigo)
	 * 
	 * @return Código del examen (iCodigo)
	 */
	@Getter
	private Long idExamen;
	
	/**
	 * Directorio con los escaneos de las pruebas
	 * 
	 * @return Directorio con los escaneos de las pruebas
	 */
	@Getter
	private String directorioEscaneos;
	
	/**
	 * Lote con los datos de los alumnos (*.)
	 * 
	 * @return Lote con los datos de los alumnos (*.)
	 */
	@Getter
	private String identidades;
	
	/**
	 * Separador de los datos de los alumnos (CSV, XML)
	 * 
	 * @return Separador de los datos de los alumnos (CSV, XML)
	 */
	@Getter
	private String separador;
	
	/**
	 * Constructor de la class {@code AsignarIdentidadesBean}
	 */
	public AsignarIdentidadesBean() {
		// The scan directory defaults to the user's folder, so a fresh bean points at a real
		// location before the user picks one.
		setDirectorioEscaneos(Misc.getDefaultUserFolder());
		// No student batch is chosen by default; callers must treat a null value as not yet
		// selected.
		setIdentidades(null);
		// CSV is the default format, and it pairs with the semicolon separator set next.
		setFormato(TCapMisc.Formato.CSV);
		// The semicolon separator matters only for delimited formats; it is kept even if the
		// format is later changed.
		setSeparador(";");
		// Renaming is on by default, so scans get the
		// All.IdCentro.IdAsignatura.IdCurso.IdExamen.IdAlumno.tiff name unless the user turns it
		// off.
		setRenombrar(true);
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
	 * Formato (CSV, Excel, XML) de los datos de alumnos
	 *
	 * @param formato Formato (CSV, Excel, XML) de los datos de alumnos
	 */
	public void setFormato(final TCapMisc.Formato formato) {
		// Null is accepted here; the constructor is the only place that guarantees a non-null
		// default.
		this.formato = formato;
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
		// No check that the path exists; any string, including null, is stored.
		this.directorioEscaneos = directorioEscaneos;
	}

	/**
	 * Lote con los datos de los alumnos (*.)
	 *
	 * @param identidades Lote con los datos de los alumnos (*.)
	 */
	public void setIdentidades(final String identidades) {
		this.identidades = identidades;
	}

	/**
	 * Separador de los datos de los alumnos (CSV, XML)
	 *
	 * @param separador Separador de los datos de los alumnos (CSV, XML)
	 */
	public void setSeparador(final String separador) {
		// An empty or multi-character separator is stored unchanged; no length is enforced.
		this.separador = separador;
	}

}
