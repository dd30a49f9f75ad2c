package com.midanix.components;

import java.awt.event.KeyListener;

import javax.swing.JSpinner;

/**
 * Selector numérico de la aplicación. Los escuchadores de teclado se añaden al campo de texto del
 * editor, que es el que recibe las teclas.
 */
public class AplSpinner extends JSpinner {

	private static final long serialVersionUID = 2510187664914127236L;

	@Override
	public synchronized void addKeyListener(final KeyListener l) {
		// With a default editor the keys go to its text field, not to the spinner, so listeners
		// are added there.
		if (getEditor() instanceof JSpinner.DefaultEditor) {
			((JSpinner.DefaultEditor) getEditor()).getTextField().addKeyListener(l);
		} else {
			super.addKeyListener(l);
		}
	}
}
