package com.midanix.base.model;

/**
 * Valor de una celda de tabla que sabe qué texto debe mostrarse por ella.
 */
public interface CellModel {

	/**
	 * @return texto que muestra la celda
	 */
	String getCellText();
}
