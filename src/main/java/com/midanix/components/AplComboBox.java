package com.midanix.components;

import javax.swing.JComboBox;

/**
 * Lista desplegable de la aplicación que devuelve el elemento elegido con su tipo.
 *
 * @param <T> Tipo de los elementos.
 */
public class AplComboBox<T> extends JComboBox<T> {

	private static final long serialVersionUID = -6271432089163658706L;

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T) super.getSelectedItem();
	}
}
