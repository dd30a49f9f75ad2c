/*
 * Builds models from ColumnConfig, which either takes type and editability as given or reads them,
 * with lengths, from the validation annotations of an entity field. AplTable installs editors from
 * that configuration and hides the row header column, and a plain JTable with
 * AplTableRowHeaderModel builds a single column from the same model.
 */
package com.midanix.components.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Size;

import org.junit.jupiter.api.Test;

class AplTableModelTest {

	/** Entidad de la que las columnas toman su tipo y sus longitudes. */
	static class Criterio {
		@Digits(integer = 2, fraction = 0)
		private int orden;
		@Size(max = 40)
		private String descripcion;
		@Digits(integer = 3, fraction = 2)
		private BigDecimal puntuacion;
	}

	private static AplTableModel modelo() {
		// Column 0 is the Integer row header, column 1 is the only one passed true and so is
		// editable, and column 2 is plain text; the four rows run 0 to 3 with texts F0 to F3.
		final AplTableModel modelo = new AplTableModel(new ColumnConfig("", Integer.class), new ColumnConfig("Marca", Boolean.class, true),
				new ColumnConfig("Texto", String.class));
		for (int i = 0; i < 4; i++) {
			modelo.addRow(new Object[] { i, Boolean.FALSE, "F" + i });
		}
		return modelo;
	}

	private static List<Object> columna(final AplTableModel modelo, final int columna) {
		final List<Object> valores = new ArrayList<>();
		for (int i = 0; i < modelo.getRowCount(); i++) {
			valores.add(modelo.getValueAt(i, columna));
		}
		return valores;
	}

	@Test
	void lasColumnasSeEditanSegunSuConfiguracionYLasFilasSeMuevenYVacian() {
		final AplTableModel modelo = modelo();
		assertTrue(modelo.isCellEditable(0, 1));
		assertFalse(modelo.isCellEditable(0, 2));
		assertEquals(Boolean.class, modelo.getColumnClass(1));
		// dragRow(from, to) takes the row out and reinserts it at the target: moving 3 to 0 gives
		// F3 F0 F1 F2, then moving 0 to 2 takes F3 out (F0 F1 F2) and puts it back at index 2.
		modelo.dragRow(3, 0);
		assertEquals(List.of("F3", "F0", "F1", "F2"), columna(modelo, 2));
		modelo.dragRow(0, 2);
		assertEquals(List.of("F0", "F1", "F3", "F2"), columna(modelo, 2));
		modelo.removeAll();
		assertEquals(0, modelo.getRowCount());
	}

	@Test
	void lasColumnasDeUnaEntidadTomanTipoYLongitudesDeSusAnotaciones() {
		final ColumnConfig orden = new ColumnConfig("Orden", Criterio.class, "orden");
		// The primitive int field is reported as its wrapper Integer, and the integer digits of
		// @Digits become the integer length; without the editable argument the column is
		// read-only.
		assertEquals(Integer.class, orden.getType());
		assertEquals(2, orden.getIntegerLength());
		assertFalse(orden.isEditable());
		assertEquals(40, new ColumnConfig("Criterio", Criterio.class, "descripcion", true).getTextLenght());
		final ColumnConfig puntuacion = new ColumnConfig("Puntos", Criterio.class, "puntuacion");
		assertEquals(BigDecimal.class, puntuacion.getType());
		assertEquals(2, puntuacion.getFractionLength());
		// A column built from a type alone has no text length.
		assertNull(new ColumnConfig("Texto", String.class).getTextLenght());
	}

	@Test
	void losEditoresPorColumnaDelModeloSobrevivenAlRehacerLasColumnas() {
		final AplTable tabla = new AplTable();
		tabla.setColumnModel(new AplTableColumnModel());
		tabla.setModel(modelo());
		tabla.setDefaultEditorByConfig();
		assertTrue(tabla.getCellEditor(1).getComponent() instanceof JCheckBox);
		// La columna 0 del modelo es la cabecera de filas: en la tabla no se ve
		assertEquals(0, tabla.getColumnModel().getColumn(0).getMaxWidth());
		// Rebuilding the columns and dropping the header column must still resolve the editor
		// installed by configuration for the first visible column.
		tabla.createDefaultColumnsFromModel();
		tabla.removeColumn(tabla.getColumnModel().getColumn(0));
		assertSame(tabla.getCellEditor(0), tabla.getCellEditor(0, 0));

		final JTable cabecera = new JTable(tabla.getModel(), new AplTableRowHeaderModel());
		cabecera.createDefaultColumnsFromModel();
		assertEquals(1, cabecera.getColumnCount());

		tabla.setSelectedRow(2);
		assertEquals(2, tabla.getSelectedRow());
		tabla.setSelectedRow(9);
		// Row 9 is past the four rows, so the selection is cleared rather than kept at 2.
		assertEquals(-1, tabla.getSelectedRow());
	}
}
