package com.midanix.components.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Delegado de un {@link AplTableCellEditor}: el componente con el que se edita una celda y el paso
 * del valor entre la celda y el componente. Como en {@code DefaultCellEditor}, con un campo de
 * texto, una casilla o una lista desplegable la acción del componente termina la edición.
 *
 * @param <V> Tipo del valor.
 * @param <C> Tipo del componente.
 */
public abstract class AbstractEditorDelegate<V, C extends JComponent> implements ActionListener, Serializable {

	private static final long serialVersionUID = -5206287719963386014L;

	/** Excepción para los valores de un tipo que el delegado no sabe editar. */
	protected static final ClassCastException CLASS_CAST_EXCEPTION = new ClassCastException("Tipo de valor no admitido por el editor");

	private final AplTableCellEditor editor;

	private final C component;

	/**
	 * Crea el delegado.
	 *
	 * @param editor Editor de celdas al que pertenece.
	 * @param component Componente con el que se edita.
	 */
	protected AbstractEditorDelegate(final AplTableCellEditor editor, final C component) {
		this.editor = editor;
		this.component = component;
		// Only these three component types end editing on their action. For any other component,
		// the action listener is never registered here.
		if (component instanceof JTextField) {
			((JTextField) component).addActionListener(this);
		} else if (component instanceof JCheckBox) {
			((JCheckBox) component).addActionListener(this);
		} else if (component instanceof JComboBox) {
			((JComboBox<?>) component).addActionListener(this);
		}
	}

	public C getComponent() {
		return component;
	}

	/**
	 * Obtiene el valor editado.
	 *
	 * @return El valor del componente.
	 */
	public abstract V getCellEditorValue();

	/**
	 * Pone en el componente el valor de la celda.
	 *
	 * @param value Valor de la celda.
	 */
	public abstract void setValue(Object value);

	/**
	 * Indica si un evento empieza la edición: los del ratón necesitan los clics del editor.
	 *
	 * @param anEvent Evento.
	 *
	 * @return {@code true} si empieza la edición.
	 */
	public boolean isCellEditable(final EventObject anEvent) {
		if (anEvent instanceof MouseEvent) {
			// With a click count of 2, a single click selects the cell without starting to edit.
			// Keyboard and programmatic events always start editing.
			return ((MouseEvent) anEvent).getClickCount() >= editor.getClickCountToStart();
		}
		return true;
	}

	/**
	 * Indica si la celda editada se selecciona.
	 *
	 * @param anEvent Evento.
	 *
	 * @return {@code true}.
	 */
	public boolean shouldSelectCell(final EventObject anEvent) {
		return true;
	}

	/** Termina la edición. */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Enter in the field, toggling the box or choosing in the list commits the value through
		// the editor.
		editor.stopCellEditing();
	}
}
