package com.midanix.components.misc;

/**
 * Diálogo que pide una respuesta al usuario.
 *
 * @param <V> Tipo de la respuesta.
 *
 * @see AbstractAplSwingWorker#ask(OptionDialog)
 */
public interface OptionDialog<V> {

	/** Muestra el diálogo y no vuelve hasta que el usuario ha respondido. */
	void showDialog();

	/**
	 * Obtiene la respuesta del usuario.
	 *
	 * @return La respuesta dada en el último {@link #showDialog()}.
	 */
	V getValue();
}
