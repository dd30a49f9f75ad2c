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

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		// The cast is unchecked; an item of another type only fails where the caller uses it as T.
		return (T) super.getSelectedItem();
	}

	@Override
	public void setSelectedItem(final Object elemento) {
		// A null item is ignored, so the selection is not lost by accident.
		if (elemento != null) {
			super.setSelectedItem(elemento);
		}
	}

	@Override
	public void setSelectedIndex(final int indice) {
		if (indice == -1) {
			// JComboBox.setSelectedIndex(-1) itself passes null to setSelectedItem, which this
			// class ignores. The superclass method is called directly so the selection really
			// clears.
			super.setSelectedItem(null);
		} else {
			super.setSelectedIndex(indice);
		}
	}
}
