package com.midanix.components.table;

import com.midanix.components.misc.MiscComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Tabla de la aplicación sobre un {@link AplTableModel}. Los editores se crean por columna del
 * modelo a partir de su {@link ColumnConfig}, y siguen valiendo aunque se rehagan las columnas de la
 * vista. Permite ordenar las filas pulsando en la cabecera y, con el arrastre habilitado, mover
 * filas arrastrándolas.
 */
public class AplTable extends JTable {

	private static final long serialVersionUID = 6040154493522640133L;

	/** Editores por columna del modelo. */
	private final Map<Integer, AplTableCellEditor> editores = new HashMap<>();

	/**
	 * These listeners are kept so that editors created later also receive listeners added earlier.
	 */
	private final List<FocusListener> cellFocusListeners = new ArrayList<>();

	private final List<KeyListener> cellKeyListeners = new ArrayList<>();

	/** Ordena las filas al pulsar en la cabecera. */
	private final MouseAdapter ordenador = new MouseAdapter() {

		// -1 means nothing is sorted yet, so the first click on any column sorts ascending.
		private int columna = -1;

		private boolean ascendente;

		@Override
		public void mouseClicked(final MouseEvent e) {
			final int vista = getTableHeader().columnAtPoint(e.getPoint());
			// Clicks between columns, or on a model that is not an AplTableModel, are ignored.
			if (vista == -1 || !(getModel() instanceof AplTableModel)) {
				return;
			}
			final int modelo = convertColumnIndexToModel(vista);
			// Una segunda pulsación en la misma columna invierte el orden
			ascendente = modelo != columna || !ascendente;
			// The model index is stored, so moving view columns does not reset the toggle.
			columna = modelo;
			MiscComponent.sortTableRowsBy((AplTableModel) getModel(), modelo, ascendente);
		}
	};

	/** Crea la tabla vacía. */
	public AplTable() {
		super();
	}

	/**
	 * Obtiene el panel de desplazamiento que contiene la tabla.
	 *
	 * @return El panel, o {@code null} si la tabla no está en ninguno.
	 */
	public JScrollPane getScrollPane() {
		return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
	}

	/**
	 * Selecciona una fila; fuera de la tabla quita la selección.
	 *
	 * @param row Fila de la vista.
	 */
	public void setSelectedRow(final int row) {
		// Out-of-range rows, including -1, clear the selection instead of throwing.
		if (row >= 0 && row < getRowCount()) {
			setRowSelectionInterval(row, row);
		} else {
			clearSelection();
		}
	}

	/** Desplaza la tabla hasta que se ve la fila seleccionada. */
	public void scrollToSelection() {
		if (getSelectedRow() != -1) {
			// Column 0 is enough to bring the row into view vertically.
			scrollRectToVisible(getCellRect(getSelectedRow(), 0, true));
		}
	}

	/**
	 * Activa o desactiva la ordenación de las filas al pulsar en la cabecera de una columna.
	 *
	 * @param sorting {@code true} para ordenar.
	 */
	public void setColumnSorting(final boolean sorting) {
		// Removing first keeps repeated calls with true from adding the listener twice.
		getTableHeader().removeMouseListener(ordenador);
		if (sorting) {
			getTableHeader().addMouseListener(ordenador);
		}
	}

	/**
	 * Obtiene la configuración de una columna del modelo.
	 *
	 * @param column Columna del modelo.
	 *
	 * @return La configuración.
	 */
	public ColumnConfig getColumnConfig(final int column) {
		// This throws ClassCastException if the model is not an AplTableModel.
		return ((AplTableModel) getModel()).getColumnConfig(column);
	}

	/** Crea el editor de cada columna del modelo a partir de su configuración. */
	public void setDefaultEditorByConfig() {
		// Clearing drops any editor set earlier with setColumnEditor. Cell listeners are
		// reattached to the new editors through setColumnEditor.
		editores.clear();
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			setColumnEditor(i, new AplTableCellEditor(getColumnConfig(i), this));
		}
	}

	/**
	 * Pone el mismo pintor de celdas a todos los tipos de las columnas del modelo.
	 *
	 * @param renderer Pintor; {@code null} para un {@link AplTableCellRenderer}.
	 */
	public void setDefaultRenderByConfig(final TableCellRenderer renderer) {
		final TableCellRenderer pintor = renderer == null ? new AplTableCellRenderer() : renderer;
		// Registering for Object covers any column class without a more specific renderer.
		setDefaultRenderer(Object.class, pintor);
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			setDefaultRenderer(getModel().getColumnClass(i), pintor);
		}
	}

	/**
	 * Pone el editor de una columna del modelo.
	 *
	 * @param column Columna del modelo.
	 * @param editor Editor.
	 */
	public void setColumnEditor(final int column, final AplTableCellEditor editor) {
		editores.put(column, editor);
		// Listeners added earlier are attached to the new component. A replaced editor keeps its
		// own listeners.
		cellFocusListeners.forEach(editor.getComponent()::addFocusListener);
		cellKeyListeners.forEach(editor.getComponent()::addKeyListener);
	}

	/**
	 * Obtiene el editor de una columna de la vista, que es la del modelo mientras no se quite
	 * ninguna de la vista (MiscComponent.resizeTableColumns quita la primera).
	 *
	 * @param column Columna de la vista.
	 *
	 * @return El editor, o {@code null} si no tiene.
	 */
	public AplTableCellEditor getCellEditor(final int column) {
		return editores.get(convertColumnIndexToModel(column));
	}

	/**
	 * Un editor puesto a la columna de la vista tiene preferencia; si no, el de la columna del
	 * modelo, y si tampoco, el de la tabla para su tipo.
	 */
	@Override
	public TableCellEditor getCellEditor(final int row, final int column) {
		final TableColumn columna = getColumnModel().getColumn(column);
		// An editor set directly on the view column takes precedence over the per-model one.
		if (columna.getCellEditor() == null && editores.containsKey(columna.getModelIndex())) {
			return editores.get(columna.getModelIndex());
		}
		return super.getCellEditor(row, column);
	}

	/**
	 * Abierta desde el código (sin evento), la edición de la celda selecciona su fila y se lleva el
	 * foco, para que lo que se escriba vaya al editor, como al pulsar en la celda.
	 */
	@Override
	public boolean editCellAt(final int row, final int column, final EventObject e) {
		final boolean editando = super.editCellAt(row, column, e);
		// A null event means the call came from code. Mouse and keyboard editing already handle
		// selection and focus themselves.
		if (editando && e == null && getEditorComponent() != null) {
			if (getSelectedRow() != row) {
				setRowSelectionInterval(row, row);
			}
			getEditorComponent().requestFocusInWindow();
		}
		return editando;
	}

	/**
	 * Añade un escuchador del foco a los componentes de los editores de celda.
	 *
	 * @param l Escuchador.
	 */
	public void addCellFocusListener(final FocusListener l) {
		cellFocusListeners.add(l);
		editores.values().forEach(e -> e.getComponent().addFocusListener(l));
	}

	/**
	 * Añade un escuchador del teclado a los componentes de los editores de celda.
	 *
	 * @param l Escuchador.
	 */
	public void addCellKeyListener(final KeyListener l) {
		cellKeyListeners.add(l);
		editores.values().forEach(e -> e.getComponent().addKeyListener(l));
	}

	/**
	 * Añade un escuchador de los cambios de fila seleccionada.
	 *
	 * @param l Escuchador.
	 */
	public void addListSelectionListener(final ListSelectionListener l) {
		getSelectionModel().addListSelectionListener(l);
	}

	/**
	 * Con el arrastre habilitado las filas se mueven arrastrándolas, mediante
	 * {@link AplTableModel#dragRow(int, int)}.
	 */
	@Override
	public void setDragEnabled(final boolean enabled) {
		super.setDragEnabled(enabled);
		if (enabled) {
			// INSERT_ROWS makes the drop location a gap between rows, from 0 up to the row count.
			setDropMode(DropMode.INSERT_ROWS);
			setTransferHandler(new RowTransferHandler());
		}
	}

	/** Mueve dentro de la tabla la fila que se arrastra. */
	private class RowTransferHandler extends TransferHandler {

		private static final long serialVersionUID = -7383839565838478004L;

		@Override
		public int getSourceActions(final JComponent c) {
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(final JComponent c) {
			// Only the first selected row travels, as text, so one row is moved per drag.
			return new StringSelection(String.valueOf(getSelectedRow()));
		}

		@Override
		public boolean canImport(final TransferSupport support) {
			// Only drops onto this same table are accepted. Pastes and drops from other tables are
			// refused.
			return support.isDrop() && support.getComponent() == AplTable.this && support.isDataFlavorSupported(DataFlavor.stringFlavor);
		}

		@Override
		public boolean importData(final TransferSupport support) {
			if (!canImport(support) || !(getModel() instanceof AplTableModel)) {
				return false;
			}
			try {
				final int desde = Integer.parseInt((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor));
				final int destino = ((JTable.DropLocation) support.getDropLocation()).getRow();
				// Al quitar la fila de su sitio, las que van detrás suben una posición
				final int hasta = destino > desde ? destino - 1 : destino;
				// desde is -1 when no row was selected. hasta equals desde when a row is dropped
				// just above or below itself.
				if (desde < 0 || hasta == desde) {
					return false;
				}
				((AplTableModel) getModel()).dragRow(desde, hasta);
				setSelectedRow(hasta);
				return true;
			} catch (final UnsupportedFlavorException | IOException | NumberFormatException e) {
				return false;
			}
		}
	}
}
