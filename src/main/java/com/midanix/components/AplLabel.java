package com.midanix.components;

import javax.swing.JLabel;

/**
 * Etiqueta de los formularios de la aplicación.
 */
public class AplLabel extends JLabel {

	/**
	 * Fixed so that serialized instances stay compatible while the class changes.
	 */
	private static final long serialVersionUID = 4739130152750118409L;
}
