package com.midanix.components.table;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Modelo de columnas de la cabecera de filas de una tabla: sólo la columna 0 del modelo, con un
 * ancho fijo.
 */
public class AplTableRowHeaderModel extends DefaultTableColumnModel {

	private static final long serialVersionUID = -1049624390786424839L;

	/** Ancho, en píxeles, de la cabecera de filas. */
	private static final int ANCHO = 45;

	@Override
	public void addColumn(final TableColumn aColumn) {
		// Every other column is dropped, so the row header shows only model column 0, fixed at 45
		// pixels.
		if (aColumn.getModelIndex() == 0) {
			aColumn.setMinWidth(ANCHO);
			aColumn.setMaxWidth(ANCHO);
			aColumn.setPreferredWidth(ANCHO);
			aColumn.setResizable(false);
			super.addColumn(aColumn);
		}
	}
}
