package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>BorrarPruebasBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>borrarPruebas</code>.
 *
 */
@XStreamAlias(value = "BorrarPruebasBean")
public class BorrarPruebasBean implements Serializable {
	
	/**
	 * Fixed serialization version; field changes need care so existing serialized beans still
	 * load.
	 */
	private static final long serialVersionUID = -3170712489798755176L;
	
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
		// Stored unchecked; null is possible because the field is a boxed Long.
		this.idCentro = idCentro;
	}

	/**
	 * Código de la asignatura (iCodigo)
	 * 
	 * @param idAsignatura Código de la asignatura (iCodigo)
	 */
	public void setIdAsignatura(final Long idAsignatura) {
		// Stored unchecked; null is possible because the field is a boxed Long.
		this.idAsignatura = idAsignatura;
	}

	/**
	 * Código del curso (iCodigo)
	 * 
	 * @param idCurso Código del curso (iCodigo)
	 */
	public void setIdCurso(final Long idCurso) {
		// Stored unchecked; null is possible because the field is a boxed Long.
		this.idCurso = idCurso;
	}

}
