package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>ConsultarPruebaBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>consultarPrueba</code>.
 *
 */
@XStreamAlias(value = "ConsultarPruebaBean")
public class ConsultarPruebaBean implements Serializable {

	/**
	 * Fixed serialization version for this bean.
	 */
	private static final long serialVersionUID = -3596894420947778544L;
	
	/**
	 * Visualizar las preguntas en dos columnas (No=Una Columna)
	 * 
	 * @return Visualizar las preguntas en dos columnas (No=Una Columna)
	 */
	@Getter
	private boolean dobleColumna;
	
	/**
	 * Visualizar las respuestas correctas en negrita
	 * 
	 * @return Visualizar las respuestas correctas en negrita
	 */
	@Getter
	private boolean negrita;
	
	/**
	 * Constructor de la class {@code ConsultarPruebaBean}
	 */
	public ConsultarPruebaBean() {
		// Two-column layout is the default; false means a single column.
		setDobleColumna(true);
		// Correct answers are shown in bold by default.
		setNegrita(true);
	}
	
	/**
	 * Visualizar las preguntas en dos columnas (No=Una Columna)
	 *
	 * @param dobleColumna Visualizar las preguntas en dos columnas (No=Una Columna)
	 */
	public void setDobleColumna(final boolean dobleColumna) {
		this.dobleColumna = dobleColumna;
	}
	
	/**
	 * Visualizar las respuestas correctas en negrita
	 *
	 * @param negrita Visualizar las respuestas correctas en negrita
	 */
	public void setNegrita(final boolean negrita) {
		this.negrita = negrita;
	}
	
}
