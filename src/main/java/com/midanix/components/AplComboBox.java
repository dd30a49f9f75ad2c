package com.midanix.components;

import javax.swing.JComboBox;

/**
 * Lista desplegable de la aplicación que devuelve el elemento elegido con su tipo. Elegir un
 * elemento nulo no cambia la selección: la lista se vacía con {@code setSelectedIndex(-1)}.
 *
 * @param <T> Tipo de los elementos.
 */
public class AplComboBox<T> extends JComboBox<T> {

	private static final long serialVersionUID = -6271432089163658706L;

	/** Se está vaciando la selección con {@code setSelectedIndex(-1)}. */
	private boolean vaciando;

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T) super.getSelectedItem();
	}

	@Override
	public void setSelectedItem(final Object elemento) {
		if (elemento != null || vaciando) {
			super.setSelectedItem(elemento);
		}
	}

	@Override
	public void setSelectedIndex(final int indice) {
		vaciando = indice == -1;
		try {
			super.setSelectedIndex(indice);
		} finally {
			vaciando = false;
		}
	}
}
