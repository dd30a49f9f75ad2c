/*
 * Paints JTable cells with a new lightweight label or check box for each call, formatting the
 * value by its type and setting its alignment. Backgrounds alternate either by row parity or, when
 * grouping columns are set, by runs of consecutive rows whose values in those columns are equal.
 * The grouping flags are worked out from the table model and recomputed through a listener
 * whenever that model fires a change. Selected cells get the selection background and a bold font,
 * and subclasses can adjust the result through alter and the colour methods.
 */
package com.midanix.components.table;

import com.midanix.base.model.CellModel;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class AplTableCellRenderer implements TableCellRenderer, UIResource {
	private static final Font DEFAULT_FONT = UIManager.getFont("Table.font");
	public static final Color SELECTED = UIManager.getColor("Table.selectionBackground");
	public static final Color	BASE			= UIManager.getColor("Table.background");
	public static final Color	ERROR = new Color(0xfb, 0xdf, 0xdf);
	public static final Color ERROR_DARK		= Color.PINK;
	public static final Color ERROR_SELECTED	= new Color(0xfc, 0xb6, 0xb6);
	/**
	 * Model column indexes compared for grouping; null means plain alternating rows.
	 */
	private int[] fields = null;
	private TableModel model = null;
	/**
	 * One flag per model row; a change in the flag between neighbouring rows marks a new group.
	 */
	private boolean[] groups = null;
	private final TableModelListener regroup = e -> groupDefine();

    public AplTableCellRenderer() {this(null);}
    
    public AplTableCellRenderer(int[] campos) {
        setFields(campos);
    }
    public int[] getFields() {
    	return fields;
    }
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
    	// A fresh component is made for each call, so no state carries over between cells.
    	JComponent component = createComponent(value);
    	component.setOpaque(true);
        setValue(component,value);
        // A Color value keeps its own background as a swatch; the row colour is drawn only as a
        // 2/5-pixel matte border around it.
        if(value instanceof Color) {
        	if(fields == null)
        		component.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5,
        				getBackgroundColor(isSelected, row, col)));
        	else
        		component.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5,
        				getBackgroundGroupColor(table, isSelected, row, col)));
        }else {
    		if(fields == null)
    			component.setBackground(getBackgroundColor(isSelected, row, col));
    		else
    			component.setBackground(getBackgroundGroupColor( table, isSelected, row, col));
    		component.setForeground(getForegroundColor(isSelected, row, col));
    		if(isSelected)
    			component.setFont(DEFAULT_FONT.deriveFont(Font.BOLD));
    		else 
    			component.setFont(DEFAULT_FONT);
        }
        return alter(component, isSelected,row,col);
    }
    /**
     * The array is cloned, so later changes to the caller's array do not affect grouping.
     */
    public void setFields(int[] campos) {
    	if(campos != null)
    		this.fields = campos.clone();
    	else
    		this.fields = null;
    }
    protected JComponent alter(JComponent component, boolean isSelected, int row, int col) {
    	return component; 
    }
    /**
     * Unselected even rows use the table background and odd rows a shifted shade of it.
     */
    protected Color getBackgroundColor(boolean isSelected, int row, int col) {
    	if(isSelected) return SELECTED;
    	if(row % 2 == 0)return BASE;
    	return subColor(BASE);
    }
    protected Color getBackgroundGroupColor(JTable table, boolean isSelected, int row, int col) {
    	if(isSelected) return SELECTED;
    	// The model is bound on the first grouped render and re-bound whenever the table's model
    	// differs. Later model changes regroup through the listener.
    	if(model != table.getModel()) {
    		if(model != null)
    			model.removeTableModelListener(regroup);
    		table.getModel().addTableModelListener(regroup);
    		model = table.getModel();
    		groupDefine();
    	}
    	// Rows with a set flag get the shifted shade. The row index is used directly as an index
    	// into the flags computed from the model.
    	return groups[row]?subColor(BASE):BASE;
    }
    protected Color getForegroundColor(boolean isSelected, int row, int col) {
    	return UIManager.getColor("Table.foreground");
    }
    /**
	 * Crea un nuevo componente
	 * @param valor para determinar el componente
	 * @return el componente correspondiente
	 */
    private JComponent createComponent(Object valor) {
		// Must agree with setValue, which casts Booleans to InertCheckBox and every other value to
		// InertLabel.
		if(valor instanceof Boolean) return new InertCheckBox();
		return new InertLabel();
	}

    /**
     * Row 0 always starts unflagged. Each later row copies the previous flag and flips it at the
     * first grouping column whose value differs; the break stops further flips. With one column
     * holding A, A, B, B, A the flags are false, false, true, true, false.
     */
    private void groupDefine() {
    	groups = new boolean[model.getRowCount()];
    	// With no rows or no grouping columns the array stays all false.
    	if(groups.length == 0 || fields == null)return;
    	for(int i = 1; i< model.getRowCount(); i++) {
    		groups[i] = groups[i-1];
    		for(int campo:fields) {
    			if(groups[i] != groups[i-1])break;
    			groups[i] = Misc.equals(model.getValueAt(i, campo), model.getValueAt(i-1, campo))?groups[i-1]:!groups[i-1];
    		}
    	}
    }
    /**
     * Pone el valor en el componente.
     * @param componente donde poner el valor
     * @param value que se quiere poner
     */
    protected void setValue(JComponent componente, Object value) {
    	if(value instanceof Boolean) {
    		((InertCheckBox)componente).setSelected((Boolean)value);
    		((InertCheckBox)componente).setHorizontalAlignment(JLabel.CENTER);
    	}
    	else if(value instanceof Date) {
    		((InertLabel)componente).setText(Misc.formatDate((Date)value));
    		((InertLabel)componente).setHorizontalAlignment(JLabel.CENTER);
    	}
    	else if(value instanceof Number) {
    		((InertLabel)componente).setHorizontalAlignment(JLabel.RIGHT);
    		if(value instanceof Integer) 
    			((InertLabel)componente).setText(Misc.formatInteger((Integer)value));
    		else if(value instanceof BigDecimal)
    			((InertLabel)componente).setText(Misc.formatBigDecimal((BigDecimal)value));
    		else 
    			((InertLabel)componente).setText(Misc.formatDouble(Double.valueOf((value.toString()))));
    	}
    	else if(value instanceof String) {
    		((InertLabel)componente).setText(" " + (String)value + " ");
    		((InertLabel)componente).setHorizontalAlignment(JLabel.LEFT);
    	}
    	else if(value instanceof java.lang.Enum<?>) {
    		((InertLabel)componente).setText(value.toString());
    		((InertLabel)componente).setHorizontalAlignment(JLabel.LEFT);
    	}
    	else if(value instanceof Color) {
    		((InertLabel)componente).setOpaque(true);
    		((InertLabel)componente).setBackground((Color)value);
    	}
    	else if(value instanceof CellModel) {
    		((InertLabel)componente).setText(((CellModel)value).getCellText());
    		((InertLabel)componente).setHorizontalAlignment(JLabel.LEFT);
    	}
    	else if(value != null) {
    		// Null leaves the component empty; any unlisted type fails here.
    		throw new ClassCastException("The " + value.getClass() + " type cannot be interpreted.");
    	}
    }
    /**
     * Rubber-stamp check box: repaint and validation calls are ignored because it is only painted
     * once, not laid out as a live child.
     */
    public class InertCheckBox extends JCheckBox {
		private static final long serialVersionUID = 1L;

		@Override
		public void invalidate()                                              {}
		@Override
		public boolean isOpaque() {
			Color back = getBackground();
			// The grandparent is checked because the renderer is painted inside a pane that sits
			// in the table; matching the table's opaque background lets the fill be skipped.
			Container p = getParent() == null ? null : getParent().getParent();
			if (back != null && p != null) {
				if (back.equals(p.getBackground()) && p.isOpaque()) return false;
			}
			if (!super.isOpaque()) return false;
			return true;
		}
		@Override
		public void repaint()                                                 {}
		@Override
		public void repaint(Rectangle r)                {}
		@Override
		public void repaint(long tm, int x, int y, int width, int height) {}
		@Override
		public void revalidate()                                              {}
		@Override
		public void validate()                                                {}
		@Override
		@SuppressWarnings("deprecation")
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			// Property changes are passed on only for the listed names, only when the value really
			// changed, and only when the "html" client property is set.
			if (MiscBase.equals(propertyName, true, "text", "labelFor", "displayedMnemonic", "font", "foreground")
					&& !Misc.equals(oldValue, newValue)
					&& getClientProperty("html") != null) {
				super.firePropertyChange(propertyName, oldValue, newValue);
			}
		}
	}
    /**
     * Rubber-stamp label with the same suppressed painting, validation and event behaviour as
     * InertCheckBox.
     */
    public class InertLabel extends JLabel {
		private static final long serialVersionUID = 1L;
		public InertLabel() {}

		@Override
		public boolean isOpaque() {
			Color back = getBackground();
			Container p = getParent() == null ? null : getParent().getParent();
			if (back != null && p != null) {
				if (back.equals(p.getBackground()) && p.isOpaque()) return false;
			}
			if (!super.isOpaque()) return false;
			return true;
		}
    	
		@Override
		public void repaint()                                 {}
		@Override
		public void repaint(Rectangle r)                      {}
		@Override
		public void repaint(long tm, int x, int y, int width, int height){}
		@Override
		public void invalidate()                              {}
		@Override
		public void revalidate()                              {}
		@Override
		public void validate()                                {}

		@Override
		@SuppressWarnings("deprecation")
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			if (MiscBase.equals(propertyName, true, "text", "labelFor", "displayedMnemonic", "font", "foreground")
					&& !Misc.equals(oldValue, newValue)
					&& getClientProperty("html") != null) {
				super.firePropertyChange(propertyName, oldValue, newValue);
			}
		}
	}
    
    /**
     * Averages each channel with integer halving: red (255,0,0) and blue (0,0,255) give
     * (127,0,127).
     */
    public static Color combine(Color alpha, Color base){
    	return new Color(alpha.getRed()/2+base.getRed()/2,
    			alpha.getGreen()/2+base.getGreen()/2,
    			alpha.getBlue()/2+base.getBlue()/2);
    }
    /**
     * Colours whose RGB components sum above 1.5 are darkened by one sixth; darker ones move a
     * third of the way toward white. White becomes about (213,213,213) and black about (85,85,85).
     */
    public static Color subColor(Color origen){ 
	    float DIFERENCIA = 1.0f/6.0f;
	    float[] rgb = origen.getRGBColorComponents(null);
	    if ((rgb[0]+rgb[1]+rgb[2]) > 1.5f) return new  Color(rgb[0]-rgb[0]*DIFERENCIA,rgb[1]-rgb[1]*DIFERENCIA,rgb[2]-rgb[2]*DIFERENCIA);
	    else return new  Color(rgb[0]+(1-rgb[0])*DIFERENCIA*2,rgb[1]+(1-rgb[1])*DIFERENCIA*2,rgb[2]+(1-rgb[2])*DIFERENCIA*2);
	}
}
