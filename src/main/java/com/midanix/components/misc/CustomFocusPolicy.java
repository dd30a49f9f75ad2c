package com.midanix.components.misc;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

import javax.swing.SwingUtilities;

/**
 * Orden de foco fijo dado por una lista de componentes. Se saltan los que no se ven, están
 * deshabilitados o no admiten el foco, y el recorrido vuelve al principio tras el último.
 */
public class CustomFocusPolicy extends FocusTraversalPolicy {

	private final Component[] orden;

	/**
	 * Crea el orden de foco.
	 *
	 * @param orden Componentes en el orden en que reciben el foco.
	 */
	public CustomFocusPolicy(final Component... orden) {
		// Copied so later changes to the caller's array do not alter the order.
		this.orden = orden.clone();
	}

	@Override
	public Component getComponentAfter(final Container aContainer, final Component aComponent) {
		// An unknown component gives -1, so the search starts at the first element.
		return buscar(indexOf(aComponent), 1);
	}

	@Override
	public Component getComponentBefore(final Container aContainer, final Component aComponent) {
		final int index = indexOf(aComponent);
		// An unknown component starts past the end, so stepping back lands on the last element.
		return buscar(index == -1 ? orden.length : index, -1);
	}

	@Override
	public Component getFirstComponent(final Container aContainer) {
		return buscar(-1, 1);
	}

	@Override
	public Component getLastComponent(final Container aContainer) {
		return buscar(orden.length, -1);
	}

	@Override
	public Component getDefaultComponent(final Container aContainer) {
		return getFirstComponent(aContainer);
	}

	/**
	 * Posición en la lista del componente, o del elemento de la lista que lo contiene (el campo de
	 * texto de un campo de fecha, una tabla dentro de su panel de desplazamiento).
	 */
	private int indexOf(final Component componente) {
		for (int i = 0; i < orden.length; i++) {
			// The first match wins; the descendant test maps a text field inside a date field to
			// the date field's position.
			if (orden[i] == componente || (orden[i] instanceof Container && SwingUtilities.isDescendingFrom(componente, orden[i]))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Recorre la lista desde la posición dada (sin incluirla) en el sentido indicado, dando la vuelta
	 * una vez, hasta el primer componente que puede recibir el foco.
	 */
	private Component buscar(final int desde, final int paso) {
		// Each element is checked once, the starting one last; with three components, forward from
		// index 2 gives floorMod(3, 3) = 0. An empty list or none focusable gives null.
		for (int i = 1; i <= orden.length; i++) {
			final Component componente = orden[Math.floorMod(desde + i * paso, orden.length)];
			if (componente != null && componente.isShowing() && componente.isEnabled() && componente.isFocusable()) {
				return componente;
			}
		}
		return null;
	}
}
