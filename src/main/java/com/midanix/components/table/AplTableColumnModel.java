package com.midanix.components.table;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Modelo de columnas de las tablas con cabecera de filas. La columna 0 del modelo la muestra la
 * cabecera de filas ({@link AplTableRowHeaderModel}), así que en la tabla se añade con ancho 0.
 */
public class AplTableColumnModel extends DefaultTableColumnModel {

	private static final long serialVersionUID = 4622564734113458231L;

	@Override
	public void addColumn(final TableColumn aColumn) {
		// Column 0 stays in the model so indexes keep matching, but it takes no width here.
		// calcColumnWidth skips it because its maximum width is 0.
		if (aColumn.getModelIndex() == 0) {
			aColumn.setMinWidth(0);
			aColumn.setMaxWidth(0);
			aColumn.setPreferredWidth(0);
			aColumn.setResizable(false);
		}
		super.addColumn(aColumn);
	}
}
