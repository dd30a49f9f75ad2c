package com.midanix.components.table;

import java.awt.Component;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Modelo de las tablas de la aplicación, con una {@link ColumnConfig} por columna que da su
 * cabecera, su tipo y si se puede editar.
 */
public class AplTableModel extends DefaultTableModel {

	private static final long serialVersionUID = -2877722263452307216L;

	/** Margen, en píxeles, que se añade al ancho calculado de cada columna. */
	private static final int MARGEN = 8;

	private final ColumnConfig[] columnas;

	/**
	 * Crea el modelo sin filas.
	 *
	 * @param columnas Configuración de cada columna, en orden.
	 */
	public AplTableModel(final ColumnConfig... columnas) {
		// The configs fix the column headers and count, and column indexes must stay within them.
		// The model starts with no rows.
		super(getCabeceras(columnas), 0);
		// The array is cloned so later changes to the caller's array do not alter the columns.
		this.columnas = columnas.clone();
	}

	/**
	 * Obtiene la configuración de una columna del modelo.
	 *
	 * @param column Columna del modelo.
	 *
	 * @return La configuración.
	 */
	public ColumnConfig getColumnConfig(final int column) {
		return columnas[column];
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return columnas[columnIndex].getType();
	}

	@Override
	public boolean isCellEditable(final int row, final int column) {
		return columnas[column].isEditable();
	}

	/** Quita todas las filas. */
	public void removeAll() {
		setRowCount(0);
	}

	/**
	 * Mueve una fila arrastrada a otra posición.
	 *
	 * @param fromIndex Posición de la fila.
	 * @param toIndex Posición que ocupa la fila después de moverla.
	 */
	public void dragRow(final int fromIndex, final int toIndex) {
		// For example, dragRow(1, 3) puts the old row 1 at 3, and rows 2 and 3 move up to 1 and 2.
		moveRow(fromIndex, fromIndex, toIndex);
	}

	/**
	 * Da a cada columna visible de la tabla el ancho de su contenido más largo, cabecera incluida.
	 * Las columnas ocultas (de ancho máximo 0) no cambian.
	 *
	 * @param table Tabla de este modelo.
	 */
	public void calcColumnWidth(final AplTable table) {
		final TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			final TableColumn column = tcm.getColumn(i);
			// Hidden columns, such as model column 0 under AplTableColumnModel, keep their zero
			// width.
			if (column.getMaxWidth() == 0) {
				continue;
			}
			TableCellRenderer renderer = column.getHeaderRenderer() == null ? table.getTableHeader().getDefaultRenderer() : column.getHeaderRenderer();
			// Row -1 asks the renderer for the header cell. i is a view column index.
			int ancho = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, i).getPreferredSize().width;
			for (int fila = 0; fila < table.getRowCount(); fila++) {
				renderer = table.getCellRenderer(fila, i);
				// prepareRenderer returns the component as it is painted, so the width includes
				// its real formatting.
				final Component celda = table.prepareRenderer(renderer, fila, i);
				ancho = Math.max(ancho, celda.getPreferredSize().width);
			}
			// For example, content 100 pixels wide gives a preferred width of 108.
			column.setPreferredWidth(ancho + MARGEN);
		}
	}

	private static Object[] getCabeceras(final ColumnConfig... columnas) {
		final Object[] cabeceras = new Object[columnas.length];
		for (int i = 0; i < columnas.length; i++) {
			cabeceras[i] = columnas[i].getHeader();
		}
		return cabeceras;
	}
}
