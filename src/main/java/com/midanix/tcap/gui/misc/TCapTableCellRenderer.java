/*
 * Table cell renderer that keeps the parent renderer's background choices but swaps the colour
 * matching subColor(BASE) for TCapMisc.TABLE_SUBCOLOR. Every other colour passes through
 * unchanged.
 */
package com.midanix.tcap.gui.misc;

import com.midanix.components.table.AplTableCellRenderer;

import java.awt.Color;

import javax.swing.JTable;

public class TCapTableCellRenderer extends AplTableCellRenderer {

	public TCapTableCellRenderer(final int[] fields) {
		super(fields);
	}
	public TCapTableCellRenderer() {}
		
	@Override
	protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
		Color color = super.getBackgroundColor(isSelected, row, column);
		// Only a colour equal to subColor(BASE) is replaced; any other colour, selected ones
		// included, passes through.
		return color.equals(subColor(BASE)) ? TCapMisc.TABLE_SUBCOLOR : color;
	}
	
	@Override
	protected Color getBackgroundGroupColor(final JTable table, final boolean isSelected, final int row, final int column) {
		Color color = super.getBackgroundGroupColor(table, isSelected, row, column);
		// The grouped-row background follows the same swap.
		return color.equals(subColor(BASE)) ? TCapMisc.TABLE_SUBCOLOR : color;
	}
}
