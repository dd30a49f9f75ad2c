package com.midanix.components;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Lista de casillas de verificación. Una casilla marcada es un elemento seleccionado de la lista:
 * un clic marca o desmarca el elemento sin tocar los demás, y los escuchadores de selección se
 * enteran de cada cambio. Un elemento deshabilitado conserva su marca.
 *
 * @param <T> Tipo de los elementos.
 */
public class AplCheckboxList<T> extends JList<T> {

	private static final long serialVersionUID = 3360470916716221604L;

	/** Elementos cuya marca no puede cambiar el usuario. */
	private final Set<T> deshabilitados = new HashSet<>();

	/** Índice del último elemento marcado. */
	private int ultimoMarcado = -1;

	/** Crea la lista vacía. */
	public AplCheckboxList() {
		setModel(new DefaultListModel<>());
		setSelectionModel(new CheckboxSelectionModel());
		setCellRenderer(new CheckboxRenderer());
		// Las flechas sólo mueven el foco entre las casillas y el espacio marca la del foco
		getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNextRowChangeLead");
		getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPreviousRowChangeLead");
		getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleAndAnchor");
	}

	/**
	 * Pone los elementos de la lista, todos sin marcar y habilitados.
	 *
	 * @param elementos Elementos de la lista.
	 */
	public void setCheckboxModel(final List<T> elementos) {
		final DefaultListModel<T> modelo = new DefaultListModel<>();
		modelo.addAll(elementos);
		// Disabled elements and the last index belong to the old model, so both are reset.
		deshabilitados.clear();
		ultimoMarcado = -1;
		setModel(modelo);
	}

	/**
	 * Vacía la lista: las pantallas la limpian con este método.
	 */
	@Override
	public void removeAll() {
		// super.removeAll removes child components; the items themselves only go away when the
		// empty model is set.
		super.removeAll();
		setCheckboxModel(List.of());
	}

	/**
	 * Obtiene un elemento de la lista.
	 *
	 * @param index Posición del elemento.
	 *
	 * @return El elemento.
	 */
	public T getItem(final int index) {
		return getModel().getElementAt(index);
	}

	public List<T> getSelectedCheckboxsList() {
		return getSelectedValuesList();
	}

	public int getSelectedCheckboxsCount() {
		return getSelectedIndices().length;
	}

	/**
	 * Obtiene la posición del último elemento marcado.
	 *
	 * @return La posición, o -1 si no queda ninguno marcado.
	 */
	public int getLastSelectedIndex() {
		// If the last checked element was unchecked, the highest checked index is used instead.
		// That is -1 when nothing is checked.
		return isSelectedIndex(ultimoMarcado) ? ultimoMarcado : getMaxSelectionIndex();
	}

	/** Marca todos los elementos. */
	public void selectAll() {
		// With an empty model the interval would be 0..-1.
		if (getModel().getSize() != 0) {
			addSelectionInterval(0, getModel().getSize() - 1);
		}
	}

	/**
	 * Marca un elemento.
	 *
	 * @param valor El elemento; si no está en la lista no se hace nada.
	 */
	public void setSelectedCheckboxValue(final T valor) {
		final int index = indexOf(valor);
		if (index != -1) {
			addSelectionInterval(index, index);
		}
	}

	/**
	 * Habilita o deshabilita un elemento; la marca de uno deshabilitado no cambia con los clics.
	 *
	 * @param valor El elemento.
	 * @param habilitado {@code false} para deshabilitarlo.
	 */
	public void setEnabledCheckboxValue(final T valor, final boolean habilitado) {
		if (habilitado) {
			deshabilitados.remove(valor);
		} else {
			deshabilitados.add(valor);
		}
		repaint();
	}

	private int indexOf(final Object valor) {
		for (int i = 0; i < getModel().getSize(); i++) {
			// Elements must be non-null, because equals is called on each one.
			if (getModel().getElementAt(i).equals(valor)) {
				return i;
			}
		}
		return -1;
	}

	private boolean isDeshabilitado(final int index) {
		// Out-of-range indices, including -1, count as enabled.
		return index >= 0 && index < getModel().getSize() && deshabilitados.contains(getModel().getElementAt(index));
	}

	/**
	 * Selección que hace de marca. Un clic sobre un elemento lo marca o desmarca; mientras se
	 * arrastra el ratón no cambia nada más.
	 */
	private class CheckboxSelectionModel extends DefaultListSelectionModel {

		private static final long serialVersionUID = -2634197393950466047L;

		/** Ya se ha atendido el clic que inició el gesto del ratón en curso. */
		private boolean gesto;

		@Override
		public void setSelectionInterval(final int index0, final int index1) {
			// While a press or drag is in progress, the list calls this again for every row under
			// the mouse. After the first call of the gesture, those calls are ignored, so one
			// click toggles one element only once. An index of -1 means no row.
			if (gesto || index0 < 0) {
				return;
			}
			// Keyboard and program calls are not adjusting, so each of them toggles.
			gesto = getValueIsAdjusting();
			if (index0 == index1 && isDeshabilitado(index0)) {
				return;
			}
			// A single index toggles; a range only adds.
			if (index0 == index1 && isSelectedIndex(index0)) {
				removeSelectionInterval(index0, index0);
			} else {
				addSelectionInterval(index0, index1);
			}
		}

		@Override
		public void addSelectionInterval(final int index0, final int index1) {
			if (index0 >= 0) {
				// The end of the interval is recorded even when that element is disabled and stays
				// unchecked.
				ultimoMarcado = index1;
			}
			// Indices are added one by one, so disabled elements inside the range keep their
			// state.
			for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
				if (!isDeshabilitado(i)) {
					super.addSelectionInterval(i, i);
				}
			}
		}

		@Override
		public void removeSelectionInterval(final int index0, final int index1) {
			for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
				if (!isDeshabilitado(i)) {
					super.removeSelectionInterval(i, i);
				}
			}
		}

		/** Desmarcar todas deja marcadas las deshabilitadas, como quitarlas una a una. */
		@Override
		public void clearSelection() {
			if (!isSelectionEmpty()) {
				// Disabled checked elements survive, so the selection may still not be empty
				// afterwards.
				removeSelectionInterval(getMinSelectionIndex(), getMaxSelectionIndex());
			}
		}

		/** Las marcas son siempre múltiples; con selección simple marcar una se llamaría a sí mismo. */
		@Override
		public void setSelectionMode(final int selectionMode) {
			super.setSelectionMode(MULTIPLE_INTERVAL_SELECTION);
		}

		@Override
		public void setValueIsAdjusting(final boolean isAdjusting) {
			super.setValueIsAdjusting(isAdjusting);
			if (!isAdjusting) {
				// Ending the mouse gesture allows the next click to toggle again.
				gesto = false;
			}
		}
	}

	/** Pinta cada elemento como una casilla con su texto. */
	private class CheckboxRenderer extends JCheckBox implements ListCellRenderer<T> {

		private static final long serialVersionUID = 2066612466311590071L;

		@Override
		public Component getListCellRendererComponent(final JList<? extends T> list, final T value, final int index, final boolean isSelected,
				final boolean cellHasFocus) {
			setText(value == null ? "" : value.toString());
			// The check mark is the selection state; the list colours are used, so checked rows
			// are not highlighted.
			setSelected(isSelected);
			// index is -1 when there is no row, and that counts as enabled.
			setEnabled(list.isEnabled() && !isDeshabilitado(index));
			setBackground(list.getBackground());
			setForeground(list.getForeground());
			setFont(list.getFont());
			setBorderPainted(cellHasFocus);
			setBorder(UIManager.getBorder(cellHasFocus ? "List.focusCellHighlightBorder" : "List.cellNoFocusBorder"));
			// One component paints every cell, so each property is set again on every call.
			return this;
		}
	}
}
