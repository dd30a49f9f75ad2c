package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>AlumnosBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>getAlumnos</code>.
 *
 */
@XStreamAlias(value = "AlumnosBean")
public class AlumnosBean implements Serializable {

	/**
	 * Fixed serialization version; changing it or the field set breaks reading instances
	 * serialized before the change.
	 */
	private static final long serialVersionUID = 4145098448112050469L;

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
	 * Código del centro (iCodigo)
	 * 
	 * @param idCentro Código del centro (iCodigo)
	 */
	public void setIdCentro(final Long idCentro) {
		// No validation: null is accepted and left for the operation to interpret, since ids are
		// boxed Long rather than long.
		this.idCentro = idCentro;
	}
	
	/**
	 * Código de la asignatura (iCodigo)
	 * 
	 * @param idAsignatura Código de la asignatura (iCodigo)
	 */
	public void setIdAsignatura(final Long idAsignatura) {
		// Stored as given; null stays null because the field is a boxed Long.
		this.idAsignatura = idAsignatura;
	}

	/**
	 * Código del curso (iCodigo)
	 * 
	 * @param idCurso Código del curso (iCodigo)
	 */
	public void setIdCurso(final Long idCurso) {
		// Stored as given; null stays null because the field is a boxed Long.
		this.idCurso = idCurso;
	}

}
