/*
 * Edits JTable cells by handing every TableCellEditor call to one delegate, chosen once from the
 * column's declared type when the editor is built. Each delegate owns a single Swing component
 * that is reused for every edit: getTableCellEditorComponent loads the cell value into it, and
 * getCellEditorValue reads it back in the column's type. The owning AplTable is stored before the
 * delegate is built, because the text and numeric delegates attach it to their component as the
 * "parent" client property.
 */
package com.midanix.components.table;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplDateField;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplDevelopmentField;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.components.misc.TextDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

public class AplTableCellEditor extends AbstractCellEditor  implements TableCellEditor {
	private static final long serialVersionUID = -6148911301860823978L;
    protected JComponent editorComponent;
    protected AbstractEditorDelegate<?,?> delegate;
    protected int clickCountToStart = 1;
    private final AplTable table;
    /**
     * Constructs a ComponentEditor.
     * @wbp.parser.constructor 
     * @param type	La clase de la que se va a ver el editor
     */
    public AplTableCellEditor(Class<?> type) {
        // The column is built with a null first argument and only the type, and there is no owning
        // table.
        this(new ColumnConfig(null, type), null);
    }
    /**
     * Constructs a ComponentEditor.
     * @param columna	La configuración de la columna
     */
    public AplTableCellEditor(ColumnConfig columna) {
        this(columna, null);
    }
    /**
     * Constructs a ComponentEditor.
     * @param columna	The config of the column
     * @param table	The table where the editor is
     */
    public AplTableCellEditor(ColumnConfig columna, AplTable table) {
    	// Must stay before setEditor, because the String and Numeric delegate constructors read
    	// this field to set their "parent" client property.
    	this.table = table;
        setEditor(columna);
    }
    /**
     * Only notifies listeners; whatever was typed stays in the reused component until the next
     * setValue overwrites it.
     */
    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    public Object getCellEditorValue() {
        return delegate.getCellEditorValue();
    }
    public JComponent getComponent() {
        return delegate.getComponent();
    }


    /**
     * The table, selection, row and column arguments are ignored: the delegate's one component is
     * refilled with the value and returned, so every cell in the column shares it.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int row, int column) {
        delegate.setValue(value);
        return delegate.getComponent();
    }
    public boolean isCellEditable(EventObject anEvent) {
    	return delegate.isCellEditable(anEvent);
    }
    public int getClickCountToStart() {
        return clickCountToStart;
    }
    public void setClickCountToStart(int count) {
        clickCountToStart = count;
    }
    public boolean shouldSelectCell(EventObject anEvent) {
        return delegate.shouldSelectCell(anEvent);
    }
    /**
     * Always reports success; no value is checked before listeners are told editing stopped.
     */
    public boolean stopCellEditing() {
        fireEditingStopped();
        return true;
    }
    /**
     * Picks the delegate by exact class match, so a subclass of a listed type falls through to the
     * final branch, which uses an unbounded text field. For example, Integer with an integer
     * length of 5 gives a NumericDelegate limited to 5 digits, and BigDecimal with no integer
     * length uses the decimal field's own default sizes.
     */
    protected void setEditor(ColumnConfig columna) {
    	if(columna.getType().equals(String.class)) {
	        delegate = new StringDelegate(this, columna.getTextLenght());
    	}
    	else if (columna.getType().equals(Integer.class)){
	        delegate = new NumericDelegate(this, columna.getIntegerLength());
		}
    	else if (columna.getType().equals(BigDecimal.class)){
    		if(columna.getIntegerLength() == null)
    			delegate = new DecimalDelegate(this);
    		else 
    			delegate = new DecimalDelegate(this, columna.getIntegerLength(), columna.getFractionLength());
		}
		else if (columna.getType().equals(Date.class)) {
		    delegate = new DateDelegate(this);
		}
		else if (columna.getType().equals(Color.class)) {
		    delegate = new ColorDelegate(this);
		}
		else if (columna.getType().equals(Boolean.class)) {
		    delegate = new BooleanDelegate(this);
		}
		else if (columna.getType().isEnum()){
	        delegate = new EnumDelegate<>(this, (Enum[]) columna.getType().getEnumConstants());
		}
		else {
	        delegate = new StringDelegate(this);
		}
    }
	/**
	 * Edits Date cells with an AplDateField whose border is removed so it fits inside the cell.
	 */
	protected class DateDelegate extends AbstractEditorDelegate<Date,AplDateField>{
		private static final long serialVersionUID = -2249685178388383664L;
		public DateDelegate(AplTableCellEditor editor) {
			super(editor,new AplDateField());
			initComponent();
		}
		public Date getCellEditorValue() {
			return getComponent().getValue();
		}
		public void setValue(Object value) {
			// Values that are not Dates are converted from their string form by Misc.parseDate.
			if(value instanceof Date || value == null)
				getComponent().setValue((Date)value);
			else
				getComponent().setValue(Misc.parseDate(value.toString()));
		}
		
		private void initComponent() {
			getComponent().setBorder(null);
		}
	}
	/**
	 * Shows the colour as a button's background; a click opens a chooser dialog, and the button
	 * background is the edited value.
	 */
	protected class ColorDelegate extends AbstractEditorDelegate<Color,JButton>{
		private static final long serialVersionUID = -6523892185918430019L;
		private static final String SHOW = "showDialog";
		/**
		 * Kept in step with the button by setColor, so the dialog opens on the cell's current
		 * colour.
		 */
		private final JColorChooser colorChooser= new JColorChooser();

		public ColorDelegate(AplTableCellEditor editor){
			super(editor, new JButton());
			getComponent().setActionCommand(SHOW);
			getComponent().addActionListener(this);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// The button's own click carries SHOW and opens a modal dialog that has this delegate
			// as its OK listener; the OK press arrives with a different command and takes the else
			// branch. Cancel changes nothing.
			if (SHOW.equals(e.getActionCommand())) {
				JColorChooser.createDialog(getComponent(), Misc.getComponentBundle("colorEditorTitle"), true, colorChooser, this, null).setVisible(true);
			}
			else {
				setColor(colorChooser.getColor());
			}
			// Reached after either branch; for the SHOW branch setVisible blocks until the modal
			// dialog closes, so editing ends once it is dismissed.
			AplTableCellEditor.this.fireEditingStopped();
		}
		@Override
		public Color getCellEditorValue() {
			return getComponent().getBackground();
		}
		@Override
		public void setValue(Object color) {
			// Any non-Color value, null included, is rejected with the shared exception.
			if(color instanceof Color)setColor((Color)color);
			else throw CLASS_CAST_EXCEPTION;
		}
		private void setColor(Color color) {
			getComponent().setBackground(color);
			colorChooser.setColor(color);
		}
	}
	/**
	 * Edits BigDecimal cells, storing the scale that incoming BigDecimals are rounded to.
	 */
	protected class DecimalDelegate extends AbstractEditorDelegate<BigDecimal,AplDecimalField>{
		private static final long serialVersionUID = 7735163382861117890L;
		private final int fractional;
		public DecimalDelegate(AplTableCellEditor editor) {
			super(editor,new AplDecimalField());
			// Without explicit lengths the scale comes from the field's own decimal setting.
			fractional = getComponent().getDecimal();
		}
		public DecimalDelegate(AplTableCellEditor editor, int integer, int fractional) {
			super(editor,new AplDecimalField(integer, fractional));
			this.fractional = fractional;
		}
		public BigDecimal getCellEditorValue() {
			getComponent().getText();
			return getComponent().getValue();
		}
		public void setValue(Object value) {
			// Null and empty-string values clear the field. A BigDecimal is rounded half up, so
			// 2.345 with two fractional digits becomes 2.35. Any other value is parsed from its
			// string without rounding.
			if(value == null || value.toString().length() == 0)
				getComponent().setValue((BigDecimal)null);
			else if(value instanceof BigDecimal) 
				getComponent().setValue(((BigDecimal)value).setScale(fractional, RoundingMode.HALF_UP));
			else
				getComponent().setValue(new BigDecimal(value.toString()));
		}
	}
	/**
	 * Edits text against the account or section development pattern from MiscComponent.
	 */
	protected class DevelopmentDelegate extends AbstractEditorDelegate<String,AplDevelopmentField> {
		private static final long serialVersionUID = -1436968512355049441L;
		public DevelopmentDelegate(AplTableCellEditor editor, AplDevelopmentField.DevelopmentFieldType tipo){
			super(editor,new AplDevelopmentField());
			String cuentaDesarrollo = (tipo == AplDevelopmentField.DevelopmentFieldType.ACCOUNT)?MiscComponent.getAccountDevelopment():MiscComponent.getSectionDevelopment();
			// The pattern must exist and contain an 'S', otherwise construction fails with
			// NotImplementedException.
			if(cuentaDesarrollo == null || cuentaDesarrollo.lastIndexOf('S') == -1) throw new NotImplementedException("Development not defined");
			getComponent().setDevelopment(tipo);
			// Input is limited to the position of the last 'S' plus one: for "XXSS" the last 'S'
			// is at index 3, so four characters.
			getComponent().setDocument(new TextDocument(cuentaDesarrollo.lastIndexOf('S')+1));
		}
		public String getCellEditorValue() {
			return getComponent().getText();
		}
		public void setValue(Object text) {
			if(text == null || text instanceof String)
				getComponent().setText((String)text);
			else
				getComponent().setText(text.toString());
		}
	}
	/**
	 * Edits Integer cells in a text field set to numeric input, with an optional digit limit.
	 */
	protected class NumericDelegate extends AbstractEditorDelegate<Integer,AplTextField> {
		private static final long serialVersionUID = -2998884241506022820L;
		public NumericDelegate(AplTableCellEditor editor){
			this(editor, null);
		}
		public NumericDelegate(AplTableCellEditor editor, Integer maxLenght){
			super(editor, new AplTextField());
			getComponent().setDocumentType(AbstractAplField.DocumentType.NUMERIC);
			getComponent().putClientProperty("parent", table);
			// With a limit the document is replaced by a NumericDocument of that length; without
			// one the field's numeric document type alone applies.
			if(maxLenght != null)
				getComponent().setDocument(new NumericDocument(maxLenght));
		}
		public Integer getCellEditorValue() {
			return getComponent().getNumber();
		}
		public void setValue(Object number) {
			// Strings are parsed with Integer.valueOf, which throws NumberFormatException for
			// non-numeric text; any other type throws the shared exception.
			if(number == null || number instanceof Integer) {
				getComponent().setNumber((Integer)number);
			}
			else if (number instanceof String) {
				getComponent().setNumber(Integer.valueOf((String)number));
			}
			else throw CLASS_CAST_EXCEPTION;
		}
	}
	/**
	 * Edits text in an AplTextField; the length limit, when given, comes from a TextDocument.
	 */
	protected class StringDelegate extends AbstractEditorDelegate<String,AplTextField> {
		private static final long serialVersionUID = -1436968512355049441L;
		public StringDelegate(AplTableCellEditor editor){
			this(editor, null);
		}
		public StringDelegate(AplTableCellEditor editor, Integer maxLenght){
			super(editor,new AplTextField());
			getComponent().putClientProperty("parent", table);
			if(maxLenght != null)
				getComponent().setDocument(new TextDocument(maxLenght, getComponent()));
		}
		public String getCellEditorValue() {
			return getComponent().getText();
		}
		public void setValue(Object text) {
			// Non-String values are shown through toString and are read back as a String.
			if(text == null || text instanceof String) {
				getComponent().setText((String)text);
			}
			else {
				getComponent().setText(text.toString());
			}
				
		}
	}
	/**
	 * Edits enum cells with a combo box listing the constants in declaration order.
	 */
	protected class EnumDelegate<T extends Enum<T>> extends AbstractEditorDelegate<T,JComboBox<T>>{
		private static final long serialVersionUID = -6523892185918430019L;
		public EnumDelegate(AplTableCellEditor editor, T[] values){
			super(editor, new JComboBox<>());
			for (T item : values)
				getComponent().addItem(item);
		}
		@Override
		public T getCellEditorValue() {
			return (T)super.getComponent().getSelectedItem();
		}
		@SuppressWarnings("unchecked")
		@Override
		public void setValue(Object item) {
			// An enum value is selected directly; a String is matched against each constant's
			// name(), not toString(). When no name matches, the previous selection stays.
			if(item.getClass().isEnum())
				getComponent().setSelectedItem((T)item);
			else if(item instanceof String)
				for(int i = 0; i < getComponent().getItemCount();i++)
					if(getComponent().getItemAt(i).name().equals(item)) {
						getComponent().setSelectedIndex(i);
					}
			
		}
	}
	/**
	 * Edits Boolean cells with a centred check box.
	 */
	protected class BooleanDelegate extends AbstractEditorDelegate<Boolean,JCheckBox>{
		private static final long serialVersionUID = 6600784305555676985L;
		public BooleanDelegate(AplTableCellEditor editor){
			super(editor, new JCheckBox());
			getComponent().setHorizontalAlignment(SwingConstants.CENTER);
		}
		@Override
		public Boolean getCellEditorValue() {
			return getComponent().isSelected();
		}
		@Override
		public void setValue(Object value) {
			// Anything that is not a Boolean, null included, shows as unchecked.
			Boolean miValue = Boolean.FALSE;
			if(value instanceof Boolean)
				miValue = (Boolean)value;
			getComponent().setSelected(miValue);
		}
	}
}
