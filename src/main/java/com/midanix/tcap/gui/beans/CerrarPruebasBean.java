package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>CerrarPruebasBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>cerrarPruebas</code>.
 *
 */
@XStreamAlias(value = "CerrarPruebasBean")
public class CerrarPruebasBean implements Serializable {
	
	/**
	 * Fixed serialization version; keep it in step with the fields so saved beans stay readable.
	 */
	private static final long serialVersionUID = 7538424335129997462L;
	
	/**
	 * Recalcular o no el dato de calificación en pruebas realizadas.
	 * 
	 * @return Recalcular o no el dato de calificación.
	 */
	@Getter
	private boolean recalcular;
	
	/**
	 * Código del centro (iCodigo).
	 * 
	 * @return Código del centro (iCodigo).
	 */
	@Getter
	private Long idCentro;
	
	/**
	 * Código de la asignatura (iCodigo).
	 * 
	 * @return Código de la asignatura (iCodigo).
	 */
	@Getter
	private Long idAsignatura;
	
	/**
	 * Código del curso (iCodigo).
	 * 
	 * @return Código del curso (iCodigo).
	 */
	@Getter
	private Long idCurso;
	
	/**
	 * Constructor de la class {@code CerrarPruebasBean}
	 */
	public CerrarPruebasBean() {
		// By default, closing tests keeps the grades already stored; recalculation must be
		// requested explicitly.
		setRecalcular(false);
	}

	/**
	 * Recalcular o no el dato de calificación en pruebas realizadas.
	 *
	 * @param recalcular Recalcular o no el dato de calificación.
	 */
	public void setRecalcular(final boolean recalcular) {
		// true means grades of completed tests are recalculated when the tests are closed.
		this.recalcular = recalcular;
	}

	/**
	 * Código del centro (iCodigo).
	 * 
	 * @param idCentro Código del centro (iCodigo).
	 */
	public void setIdCentro(final Long idCentro) {
		// Stored unchecked; null is possible because the field is a boxed Long.
		this.idCentro = idCentro;
	}

	/**
	 * Código de la asignatura (iCodigo).
	 * 
	 * @param idAsignatura Código de la asignatura (iCodigo).
	 */
	public void setIdAsignatura(final Long idAsignatura) {
		this.idAsignatura = idAsignatura;
	}

	/**
	 * Código del curso (iCodigo).
	 * 
	 * @param idCurso Código del curso (iCodigo).
	 */
	public void setIdCurso(final Long idCurso) {
		this.idCurso = idCurso;
	}

}
