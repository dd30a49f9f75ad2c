/*
 * Static Swing helpers built around one shared instance that holds application-wide display
 * settings: field colors, date mask, icon folder, dialog width and search mode, all read and
 * written through static getters and setters. The table helpers link an AplTable to its model,
 * give it one single-selection model shared with a companion table, size columns in character
 * units and fit the scroll pane to whole rows. The window helpers clamp dialogs to the screen and
 * place them, using the main frame size that setFrameDimension records. The file helpers check a
 * path typed into a text field, adjust its extension and ask before overwriting, returning null
 * whenever the user must correct or cancel. Two nested classes sort row vectors by a column and
 * keep a file chooser's name field in step with its extension filter.
 */
package com.midanix.components.misc;

import com.midanix.base.annotation.AnnotationsUtil;
import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableColumnModel;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.AplTableRowHeaderModel;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.persistence.Column;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

public final class MiscComponent {

	@SuppressWarnings("SpellCheckingInspection")
	@Getter
	@AllArgsConstructor
	public enum Iconos {

		/**
		 * Each constant carries a classpath folder prefix. getResource joins the prefix of the
		 * selected group to the requested name, so "save.png" under ICON_3D resolves to
		 * "/img/3D/save.png".
		 */
		ICON_3D("/img/3D/"),
		ICON_MAIN("/img/main/");

		private final String ruta;


	}
	
	/**
	 * The value is lower-cased once, with the locale from Misc, so isWindowsOS can use a plain
	 * prefix test.
	 */
	private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Misc.getLocale());
	private static final String WINDOWS = "windows";
	public static final String TEXT_LENGTH = "text";
	public static final String INTEGER_LENGTH = "integer";
	public static final String FRACTION_LENGTH = "fraction";
	public static final Color DEFAULT_KEY_COLOR = new Color(204, 0, 0);
	public static final Color DEFAULT_TEXT_COLOR = new Color(0, 0, 255);
	public static final Color DEFAULT_READ_ONLY_COLOR = new Color(0, 153, 51);
	public static final Color DEFAULT_NOT_NULLABLE_COLOR = new Color(255, 255, 220);
	/**
	 * These are the characters that checkValidFilename rejects in the file-name part of a path.
	 */
	public static final Character[] INVALID_CHARS = {'\\', '/', ':', '*', '?', '\"', '<', '>', '|'};
	/**
	 * Screens of at most this height get 10 visible rows in initBasicTable instead of 20.
	 */
	public static final int MINIMUM_RESOLUTION = 768;
	/**
	 * Every static accessor reads or writes the fields of this single instance, so a setting
	 * changed anywhere is seen by all later callers.
	 */
	private static MiscComponent instance = new MiscComponent();
	/**
	 * This holds the last main frame size that setFrameDimension recorded. setWindowSize uses it
	 * as the minimum size for maximized dialogs, so the 1024x768 default applies until a frame is
	 * registered.
	 */
	private static Dimension frameDimension = new Dimension(1024, 768);
	private Color keyColor = DEFAULT_KEY_COLOR;
	private Color textColor = DEFAULT_TEXT_COLOR;
	private Color readOnlyColor = DEFAULT_READ_ONLY_COLOR;
	private Color notNullableColor = DEFAULT_NOT_NULLABLE_COLOR;
	private Color debitColor = new Color(0x99, 0, 0x99);
	private Color creditColor = new Color(0, 0x99, 0x33);
	/**
	 * These three colors are read from the current UIManager defaults when the instance is
	 * created, so they reflect whichever look and feel is installed at that point.
	 */
	private Color focusColor = UIManager.getColor("TextField.selectionBackground");
	private Color borderColor = UIManager.getColor("Component.focusedBorderColor");
	private Color titleColor = UIManager.getColor("TitledBorder.titleColor");
	private final Color labelColor = new Color(153, 153, 153);
	private boolean searchByDescription = true;
	private String dateMask = "dd/MM/yyyy";
	private String accountDevelopment = "SSSSSNNNSNNNNNNN";
	private String sectionDevelopment = "NNNNSNNNNNNNNNNN";
	private int optionPaneSize = 400;
	private Iconos icons = Iconos.ICON_3D;

	public static boolean isFlatLaf() {
		return true;
	}
	
	private MiscComponent() {}
	
	public static void setIconGroup(final Iconos iconGroup) {
		getInstance().icons = iconGroup;
	}
	
	public static Iconos getIconGroup() {
		return getInstance().icons;
	}
	
	public static MiscComponent getInstance() {
		return instance;
	}

	private static URL getResource(final String resource) {
		// The class's own resource lookup resolves the path against the classpath. A null result
		// means the icon is absent from the current group.
		return getInstance().getClass().getResource(getIconGroup().getRuta() + resource);
	}

	public static ImageIcon getIcon(final String iconName) {
		// Returns null rather than an empty icon when the resource is missing, so callers can test
		// for it.
		if (getResource(iconName) != null) {
			return new ImageIcon(getResource(iconName));
		} else {
			return null;
		}
	}

	private static String getMessage(final String iconName) {
		return getIconGroup().getRuta() + iconName + "  no existe";
	}

	public static void setButtonIcon(final AbstractButton button, final String iconName) {
		// A null or empty name leaves the button unchanged. Otherwise the base icon is name plus
		// ".png", and each variant is looked up by its suffix.
		if (iconName == null || iconName.isEmpty()) return;

		final String DISABLED = "Disabled.png", PRESSED = "Pressed.png", ROLLOVER = "Pressed.png";
		button.setIcon(getIcon(iconName + ".png"));
		// A missing variant is only logged, and the button keeps whatever icon it already had for
		// that state.
		if (getResource(iconName + DISABLED) == null) {
			AplLogger.LOG.error(getMessage(iconName + DISABLED));
		} else {
			button.setDisabledIcon(getIcon(iconName + DISABLED));
		}
		if (getResource(iconName + PRESSED) == null) {
			AplLogger.LOG.error(getMessage(iconName + PRESSED));
		} else {
			button.setPressedIcon(getIcon(iconName + PRESSED));
		}
		if (getResource(iconName + ROLLOVER) == null) {
			AplLogger.LOG.error(getMessage(iconName + ROLLOVER));
		} else {
			button.setRolloverIcon(getIcon(iconName + ROLLOVER));
		}
	}

	/**
	 * Shrinks the scroll pane so that only whole rows show. It returns the row count, or 0 when
	 * the viewport does not hold a JTable.
	 */
	public static int adjustTable(final AplTable table) {
		JScrollPane scp = table.getScrollPane();
		if (!(scp.getViewport().getView() instanceof JTable)) {
			return 0;
		}
		int visibleHeight = scp.getViewport().getHeight();
		int rowHeight = ((JTable)scp.getViewport().getView()).getRowHeight();
		if (scp.getParent().getLayout() instanceof MigLayout) {
			MigLayout layout = (MigLayout)scp.getParent().getLayout();
			// The row constraint is switched from fill to top so that MigLayout does not stretch
			// the reduced pane back to full height.
			layout.setRowConstraints(layout.getRowConstraints().toString().replace("[grow,fill]", "[grow,top]"));
		}
		// Integer division drops the partial row. With a 250 px viewport and 16 px rows that gives
		// 15 rows of 240 px. The pane's chrome, which is its height minus the viewport height, is
		// added back on top.
		scp.setPreferredSize(new Dimension(scp.getWidth(), scp.getHeight() - scp.getViewport().getHeight() + visibleHeight / rowHeight * rowHeight));
		scp.setSize(scp.getPreferredSize());
		scp.repaint();
		return visibleHeight / rowHeight;
	}

	/**
	 * Sets the preferred height so that exactly `rows` rows fit, keeping the current preferred
	 * width.
	 */
	public static void adjustTable(final AplTable table, final int rows) {
		Insets i = table.getScrollPane().getBorder().getBorderInsets(table);
		// With 16 px rows, 20 rows, a 24 px header and 1 px top and bottom insets, the height is
		// 320 + 24 + 2 = 346.
		int alto = table.getRowHeight() * rows + table.getTableHeader().getPreferredSize().height + i.bottom + i.top;
		table.getScrollPane().setPreferredSize(new Dimension(table.getScrollPane().getPreferredSize().width, alto));
	}

	public static Color getCreditColor() {
		return getInstance().creditColor;
	}
	
	public static String getDateMask() {
		return getInstance().dateMask;
	}

	public static Color getDebitColor() {
		return getInstance().debitColor;
	}

	public static Color getKeyColor() {
		return getInstance().keyColor;
	}

	public static Color getFocusColor() {
		return getInstance().focusColor;
	}

	public static Color getBorderColor() {
		return getInstance().borderColor;
	} 

	public static Color getTitleColor() {
		return getInstance().titleColor;
	}
	
	public static Color getLabelColor() {
		return getInstance().labelColor;
	}

	public static String getMaxValue(final Class<?> clazz, final String field, final String property) {
		String maxValue = "";
		if (TEXT_LENGTH.equals(property)) {
			for (int i = 0; i < getTextLength(clazz, field); i++) {
				maxValue = maxValue.concat("z");
			}
			return maxValue;
		}
		for (int i = 0; i < getIntegerLength(clazz, field); i++) {
			maxValue = maxValue.concat("9");
		}
		if (FRACTION_LENGTH.equals(property)) {
			maxValue = maxValue.concat(".");
			for (int i = 0; i < getFractionLength(clazz, field); i++) {
				maxValue = maxValue.concat("9");
			}
		}
		return maxValue;
	}
	
	public static Color getNotNullableColor() {
		return getInstance().notNullableColor;
	}

	public static int getOptionPaneSize() {
		return getInstance().optionPaneSize;
	}

	public static int getTextLength(final Class<?> clazz, final String field) {
		// A @Size max takes precedence, and the JPA @Column length is read only when the field has
		// no @Size.
		if (AnnotationsUtil.getInstance().getAnnotation(Size.class, clazz, field) == null) {
			return AnnotationsUtil.getInstance().getAnnotation(Column.class, clazz, field).length();
		} 
		return AnnotationsUtil.getInstance().getAnnotation(Size.class, clazz, field).max();
	}

	public static int getIntegerLength(final Class<?> clazz, final String field) {
		return AnnotationsUtil.getInstance().getAnnotation(Digits.class, clazz, field).integer();
	}

	public static int getFractionLength(final Class<?> clazz, final String field) {
		return AnnotationsUtil.getInstance().getAnnotation(Digits.class, clazz, field).fraction();
	}

	public static Color getReadOnlyColor() {
		return getInstance().readOnlyColor;
	}

	public static Color getTextColor() {
		return getInstance().textColor;
	}

	/**
	 * These overloads fill in defaults: resizing of subsequent columns, no selection listener and
	 * the configured renderer.
	 */
	public static void initBasicTable(final AplTableModel model, final AplTable table) {
		initBasicTable(model, table, JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS, null, null);
	}

	public static void initBasicTable(final AplTableModel model, final AplTable table, final TableCellRenderer tcr) {
		initBasicTable(model, table, JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS, null, tcr);
	}

	public static void initBasicTable(final AplTableModel model, final AplTable table, final int autoResizeMode) {
		initBasicTable(model, table, autoResizeMode, null, null);
	}
	
	/**
	 * Attaches the model to the table and builds a row-header JTable over the same model, with its
	 * own header column model, shown in the scroll pane's row-header viewport.
	 */
	public static void initBasicTable(final AplTableModel model, final AplTable table, final int autoResizeMode, final ListSelectionListener lsl, final TableCellRenderer tcr) {
		JScrollPane scp = table.getScrollPane();
		table.setColumnModel(new AplTableColumnModel());
		JTable header = new JTable(model, new AplTableRowHeaderModel());
		header.createDefaultColumnsFromModel();
		header.setBackground(scp.getBackground());
		header.setCellSelectionEnabled(false);
		// The header rows take the table's row height so that both stay aligned while scrolling.
		header.setRowHeight(table.getRowHeight());
		table.setModel(model);
		table.setDefaultEditorByConfig();
		table.setDefaultRenderByConfig(tcr);
		ListSelectionModel lsm = header.getSelectionModel();
		lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (lsl != null) {
			lsm.addListSelectionListener(lsl);
		}
		// Both tables share this single-selection model, so a row picked in either one is
		// highlighted in both, and any listener passed in sees selections from both.
		table.setSelectionModel(lsm);
		table.setAutoResizeMode(autoResizeMode);
		JViewport jv = new JViewport();
		jv.setView(header);
		jv.setPreferredSize(header.getMaximumSize());
		scp.setRowHeader(jv);
		table.setColumnSorting(Misc.isOrderByColumnHeader());
		// This runs last so the size is computed from the final row height and header. The pane
		// shows 10 rows on screens up to MINIMUM_RESOLUTION pixels high and 20 rows otherwise.
		adjustTable(table, Toolkit.getDefaultToolkit().getScreenSize().height <= MINIMUM_RESOLUTION ? 10 : 20);
	}

	public static void initTable(final AplTableModel model, final AplTable table, final int[] columnWidth, final int... columnsGrow) {
		initTable(model, table, JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS, null, null, columnWidth, columnsGrow);
	}
	
	public static void initTable(final AplTableModel model, final AplTable table, final ListSelectionListener lsl, final int[] columnWidth,
			final int... columnsGrow) {
		initTable(model, table, JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS, lsl, null, columnWidth, columnsGrow);
	}
	
	public static void initTable(final AplTableModel model, final AplTable table, final TableCellRenderer tcr, final int[] columnWidth,
			final int... columnsGrow) {
		initTable(model, table, JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS, null, tcr, columnWidth, columnsGrow);
	}
	
	public static void initTable(final AplTableModel model, final AplTable table, final ListSelectionListener lsl, final TableCellRenderer tcr, final int[] columnWidth,
			final int... columnsGrow) {
		initTable(model, table, JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS, lsl, tcr, columnWidth, columnsGrow);
	}
	
	/**
	 * Unlike initBasicTable, the extra JTable here only supplies a selection model and is never
	 * displayed. Column widths come from columnWidth, in character units, with columnsGrow sharing
	 * the leftover width.
	 */
	public static void initTable(final AplTableModel model, final AplTable table, final int autoResizeMode, final ListSelectionListener lsl, final TableCellRenderer tcr, final int[] columnWidth,
			final int... columnsGrow) {
		JTable header = new JTable(model);
		table.setModel(model);
		table.setDefaultEditorByConfig();
		table.setDefaultRenderByConfig(tcr);
		ListSelectionModel lsm = header.getSelectionModel();
		lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (lsl != null) {
			lsm.addListSelectionListener(lsl);
		}
		table.setSelectionModel(lsm);
		// Column reordering is disabled because widths and grow indexes are applied by position.
		table.getTableHeader().setReorderingAllowed(false);
		setColumnsPreferredWidth(table, columnWidth, columnsGrow);
		table.setAutoResizeMode(autoResizeMode);
		table.setColumnSorting(Misc.isOrderByColumnHeader());
		// When focus moves from a cell editor to another component in the same window, the edit is
		// committed. A null opposite component, which happens when focus leaves the window, keeps
		// the edit open.
		table.addCellFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				Component com = e.getOppositeComponent();
				if (com != null && com != table) {
					table.editingStopped(null);
				}
			}
		});
	}

	/**
	 * Passes a null width array, so the model computes the widths itself.
	 */
	public static void resizeTableColumns(final AplTable table, final AplTableModel model) {
		resizeTableColumns(table, model, null);
	}

	public static void resizeTableColumns(final AplTable table, final AplTableModel model, final int[] columnWidth, final int... columnsGrow) {
		JScrollPane scp = table.getScrollPane();
		// With no scroll pane or no widths, sizing is left to the model. Otherwise the columns are
		// rebuilt, the first one is removed, and the fixed widths are applied with the horizontal
		// scroll bar off.
		if (scp == null || columnWidth == null || columnWidth.length == 0) {
			model.calcColumnWidth(table);
		} else {
			table.createDefaultColumnsFromModel();
			table.removeColumn(table.getColumnModel().getColumn(0));
			// The grow indexes count the removed first column, so each is shifted down by one. A
			// grow index of 3 targets view column 2 after the removal.
			setColumnsPreferredWidth(table, columnWidth, getColumnsGrow(columnsGrow));
			scp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}
	}

	public static void setCreditColor(final Color creditColor) {
		getInstance().creditColor = creditColor;
	}

	public static void setDateMask(final String dateMask) {
		getInstance().dateMask = dateMask;
	}

	public static void setDebitColor(final Color debitColor) {
		getInstance().debitColor = debitColor;
	}

	public static void setKeyColor(final Color keyColor) {
		getInstance().keyColor = keyColor;
	}

	public static void setFocusColor(final Color focusColor) {
		getInstance().focusColor = focusColor;
	}

	public static void setBorderColor(final Color borderColor) {
		getInstance().borderColor = borderColor;
	}

	public static void setTitleColor(final Color titleColor) {
		getInstance().titleColor = titleColor;
	}

	public static void setNotNullableColor(final Color notNullableColor) {
		getInstance().notNullableColor = notNullableColor;
	}

	public static void setOptionPaneSize(final int optionPaneSize) {
		getInstance().optionPaneSize = optionPaneSize;
	}

	public static void setReadOnlyColor(final Color readOnlyColor) {
		getInstance().readOnlyColor = readOnlyColor;
	}

	public static void setTextColor(final Color textColor) {
		getInstance().textColor = textColor;
	}

	/**
	 * CLAVE maps to the key color, TEXTO to the text color, CONSULTA to the read-only color and
	 * DEBE to the debit color. Every other value, null included, gets the credit color.
	 */
	public static Color getColorType(final AbstractAplField.FieldType type) {
		if (type == AbstractAplField.FieldType.CLAVE) {
			return getKeyColor();
		} else if (type == AbstractAplField.FieldType.TEXTO) {
			return getTextColor();
		} else if (type == AbstractAplField.FieldType.CONSULTA) {
			return getReadOnlyColor();
		} else if (type == AbstractAplField.FieldType.DEBE) {
			return getDebitColor();
		} else {
			return getCreditColor();
		}
	}

	public static boolean isSearchByDescription() {
		return getInstance().searchByDescription;
	}

	public static void setSearchByDescription(final boolean searchByDescription) {
		getInstance().searchByDescription = searchByDescription;
	}
	
	public static String getAccountDevelopment() {
		return getInstance().accountDevelopment;
	}
	
	public static void setAccountDevelopment(final String accountDevelopment) {
		getInstance().accountDevelopment = accountDevelopment;
	}
	
	public static String getSectionDevelopment() {
		return getInstance().sectionDevelopment;
	}
	
	public static void setSectionDevelopment(final String sectionDevelopment) {
		getInstance().sectionDevelopment = sectionDevelopment;
	}

	/**
	 * Returns a new array with each index reduced by one, for example {3, 5} becomes {2, 4}. Empty
	 * input gives an empty array.
	 */
	private static int[] getColumnsGrow(final int... columnsGrow) {
		if (columnsGrow.length != 0) {
			int[] aux = new int[columnsGrow.length];
			int i = 0;
			for (int column : columnsGrow) {
				aux[i] = column - 1;
				i++;
			}
			return aux;
		} else {
			return new int[0];
		}
	}
	
	/**
	 * Widths are in characters, converted to pixels by the width of 'M' in the table font, so 10
	 * with an 8 px 'M' gives 80 px. columnWidth needs at least one entry per column in the model.
	 */
	public static void setColumnsPreferredWidth(final AplTable table, final int[] columnWidth, final int... columnsGrow) {
		TableColumnModel tcm = table.getColumnModel();
		int sumColumns = 0;
		int charWidth = table.getFontMetrics(table.getFont()).charWidth('M');
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			// A width of 0 pins both the minimum and maximum to 0, which hides the column while
			// keeping it in the model.
			if (columnWidth[i] == 0) {
				tcm.getColumn(i).setMinWidth(0);
				tcm.getColumn(i).setMaxWidth(0);
			}
			tcm.getColumn(i).setPreferredWidth(columnWidth[i] * charWidth);
			sumColumns += tcm.getColumn(i).getPreferredWidth();
		}
		if (columnsGrow != null && columnsGrow.length != 0) {
			// The scroll pane's preferred width minus the total preferred width is split evenly
			// among the grow columns. With a 600 px pane, 400 px of columns and two grow columns,
			// each gains 100 px. A negative remainder shrinks them instead.
			int size = (table.getScrollPane().getPreferredSize().width - sumColumns) / columnsGrow.length;
			for (int i = 0; i < columnsGrow.length; i++) {
				// The loop stops at the first index outside the column model, so any later indexes
				// are ignored.
				if (columnsGrow[i] >= tcm.getColumnCount()) {
					break;
				}
				tcm.getColumn(columnsGrow[i]).setPreferredWidth(size + tcm.getColumn(columnsGrow[i]).getPreferredWidth());
			}
		}
	}

	/**
	 * Sorts the model's row vectors in place. The change event then makes attached tables redraw
	 * with the new order.
	 */
	public static void sortTableRowsBy(final AplTableModel model, final int colIndex, final boolean ascending) {
		Collections.sort(model.getDataVector(), new ColumnSorter(colIndex, ascending));
		model.fireTableDataChanged();
	}

	/**
	 * Each button's value is stored as a client property under the empty-string key. Returns the
	 * value of the selected button, or null when none is selected.
	 */
	public static Object getSelectedOption(final ButtonGroup grp) {
		for (AbstractButton ab : Collections.list(grp.getElements())) {
			if (ab.getModel() == grp.getSelection()) {
				return ab.getClientProperty("");
			}
		}
		return null;
	}

	/**
	 * Passing true copies the current traversal sets, which are read-only, and adds Enter as a
	 * forward key and the Up arrow as a backward key. Passing false sets both to null, so the
	 * component inherits them from its ancestors again.
	 */
	public static void setFocusEnter(final Component component, final boolean enter) {
		if (enter) {
			Set<AWTKeyStroke> set = new HashSet<>(component.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
			set.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, set);
			set = new HashSet<>(component.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
			set.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
			component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, set);
		} else {
			component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
			component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		}
	}

	/**
	 * Matches by reference against the client property that getSelectedOption reads, so the caller
	 * must pass the same object that was stored. Returns the selected button, or null when nothing
	 * matches.
	 */
	public static AbstractButton setSelectedButton(final ButtonGroup grp, final Object type) {
		for (AbstractButton ab : Collections.list(grp.getElements())) {
			if (ab.getClientProperty("") == type) {
				ab.setSelected(true);
				return ab;
			}
		}
		return null;
	}
	
	/**
	 * The dialog's own parent is used as the reference component.
	 */
	public static void setWindowSize(final JDialog dialog, final int option) {
		setWindowSize(dialog, option, dialog.getParent());
	}
	
	/**
	 * The dialog's preferred size is first clamped to the usable screen area. Option 0
	 * (DO_NOTHING_ON_CLOSE) means a normal dialog, and MAXIMIZED_BOTH means a dialog laid over the
	 * main frame. Any other value only centers the dialog.
	 */
	public static void setWindowSize(final JDialog dialog, int option, final Component panel) {
		Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = dialog.getPreferredSize();
		Component ancestor = panel;
		int width = size.width > rec.width ? rec.width : size.width;
		int height = size.height > rec.height ? rec.height : size.height;

		// A normal dialog that exceeds 95% of the screen width and 90% of its height is handled as
		// maximized.
		if (option == JDialog.DO_NOTHING_ON_CLOSE && isMaximumSize(rec.getSize(), size)) {
			option = JFrame.MAXIMIZED_BOTH;
		}

		// When a normal dialog is wider than the reference panel, it is centered on the panel's
		// window instead of the panel itself.
		if (option == JFrame.DO_NOTHING_ON_CLOSE && width > panel.getSize().width) {
			ancestor = SwingUtilities.getWindowAncestor(panel);
		} else if (option == JFrame.MAXIMIZED_BOTH) {
			// A maximized dialog grows to at least the recorded frame size. If the frame is taller
			// than the usable area, the height loses 4 px.
			if (width < frameDimension.width) {
				width = frameDimension.width;
			}
			if (height < frameDimension.height) {
				height = frameDimension.height > rec.height ? frameDimension.height - 4 : frameDimension.height;
			}
		}

		// The preferred size is only replaced when clamping or growing changed it, so pack
		// otherwise keeps the dialog's natural size.
		if (width != size.width || height != size.height) {
			dialog.setPreferredSize(new Dimension(width, height));
		}
		dialog.pack();
		// A maximized dialog is placed at the enclosing JFrame's top-left corner, moved 4 px down.
		if (option == JFrame.MAXIMIZED_BOTH) {
			if (!(ancestor instanceof JFrame)) {
				ancestor = SwingUtilities.getAncestorOfClass(JFrame.class, panel);
			}
			dialog.setLocation(ancestor.getLocation().x, ancestor.getLocation().y + 4);
		} else if (SwingUtilities.getAncestorOfClass(JFrame.class, ancestor) == null) {
			dialog.setLocationRelativeTo(panel);
		} else {
			dialog.setLocationRelativeTo(ancestor);
			// When the centering target is not the dialog's parent, the dialog is raised by half
			// the frame's top inset.
			if (ancestor != dialog.getParent()) {
				int top = SwingUtilities.getAncestorOfClass(JFrame.class, ancestor).getInsets().top;
				dialog.setLocation(dialog.getLocation().x, dialog.getLocation().y - (top / 2));
			}
		}
	}

	/**
	 * Returns true only when both dimensions exceed the thresholds. On a 1920x1040 area the dialog
	 * must be wider than 1824 and taller than 936.
	 */
	private static boolean isMaximumSize(final Dimension panel, final Dimension dialog) {
		int width = (int)(panel.getWidth() - (panel.getWidth() * 0.05f));
		int heigth = (int)(panel.getHeight() - (panel.getHeight() * 0.1f));
		if (dialog.width > width && dialog.height > heigth) {
			return true;
		}
		return false;
	}

	/**
	 * The frame is packed first so its natural size can be compared with the usable area. It is
	 * maximized when the requested size equals that area or when the natural size does not fit.
	 * Otherwise a non-zero width and height become its preferred size, and a zero in either keeps
	 * the packed size.
	 */
	public static void setFrameDimension(final JFrame frame, final int width, final int height) {
		Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		frame.pack();
		if ((rec.width == width && rec.height == height) || frame.getPreferredSize().width > rec.width || frame.getPreferredSize().height > rec.height) {
			frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		} else if (width != 0 && height != 0) {
			frame.setPreferredSize(new Dimension(width, height));
		}
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		// The size is read after the frame is shown and recorded for setWindowSize.
		frameDimension = new Dimension(frame.getSize().width, frame.getSize().height);
	}

	/**
	 * Records the frame's current size without resizing or showing it.
	 */
	public static void setFrameDimension(final JFrame frame) {
		frameDimension = new Dimension(frame.getSize().width, frame.getSize().height);
	}

	public static void setToolTip(final JComponent comp, final String text) {
		comp.setToolTipText(text);
	}

	/**
	 * These overloads default check to false, so the extension is forced without asking, and
	 * exists to true, so overwriting is confirmed.
	 */
	public static String checkFile(final Container parent, final AplTextField field, final String text, 
			final boolean isFile, final String ext) {
		return checkFile(parent, field, text, isFile, ext, false);
	}

	public static String checkFile(final Container parent, final AplTextField field, final String text, 
			final boolean isFile, final String ext, final boolean check) {
		return checkFile(parent, field, text, isFile, ext, check, true);
	}
	
	/**
	 * Returns the path to use, or null after a warning or a cancelled prompt. When isFile is
	 * false, the text is returned once it is non-empty. File paths are checked in this order: the
	 * name must not be a directory and its parent must exist, the name must be valid, the
	 * extension is applied when ext is set, and an existing file must be confirmed when exists is
	 * true.
	 */
	public static String checkFile(final Container parent, final AplTextField field, final String text, 
			final boolean isFile, final String ext, final boolean check, final boolean exists) {
		if (field.isEmpty()) {
			AplOptionPane.showDialog(parent, Misc.getBundle("msg.requerido", text), Misc.getBundle("msg.aviso"), 
					JOptionPane.WARNING_MESSAGE);
			return null;
		} 
		if (isFile) {
			File file = new File(field.getText());
			if (file.isDirectory() || file.getParentFile() == null || !file.getParentFile().exists()) {
				AplOptionPane.showDialog(parent, Misc.getBundle("msg.ficheroIncorrecto"), Misc.getBundle("msg.aviso"), 
						JOptionPane.WARNING_MESSAGE);
				return null;
			}
			if (!checkValidFilename(parent, file.getPath())) {
				return null;
			}
			if (ext != null) {
				String aux = checkExport(parent, field, ext, check);
				if (aux == null) {
					return null;
				}
				file = new File(aux);
			}
			if (exists && file.exists()) {
				return replaceFile(parent, file);
			} 
			return file.toString();
		} 
		return field.getText();
	}

	/**
	 * With check false, any extension is replaced silently, so "data.txt" with ext "csv" becomes
	 * "data.csv". With check true, the user is only asked when the ext text appears nowhere in the
	 * path. Yes rewrites the field, No keeps it, and closing the dialog returns null.
	 */
	private static String checkExport(final Container parent, final AplTextField field, final String ext, final boolean check) {
		String file = field.getText();
		if (!check) {
			return FilenameUtils.removeExtension(file) + "." + ext;
		}
		// indexOf tests for a substring anywhere in the path, so a folder name that contains the
		// extension text also skips the prompt.
		if (file.indexOf(ext) == -1) {
			int opcion = AplOptionPane.showDialog(parent, Misc.getComponentBundle("msg.extension", ext.toUpperCase()), 
					Misc.getComponentBundle("MiscComponent.export"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.YES_OPTION);
			if (opcion == JOptionPane.YES_OPTION) {
				field.setText(FilenameUtils.removeExtension(file) + "." + ext);
			} else if (opcion == JOptionPane.CLOSED_OPTION) {
				return null;
			}
		}
		return field.getText();
	}

	private static String replaceFile(final Container parent, final File file) {
		final int REPLACE = 0, CANCEL = 1, KEEP = 2;
		// The custom option indexes match the constants above, and Cancel is the default. Cancel
		// and closing the dialog both fall through to the null return.
		AplOptionPane.Opcion.CUSTOM.setValues(new Object[]{Misc.getComponentBundle("MiscComponent.replace"), Misc.getComponentBundle("cancel"), 
				Misc.getComponentBundle("MiscComponent.keep")}, Misc.getComponentBundle(
				"MiscComponent.replace.mnemonic").charAt(0), 'C', Misc.getComponentBundle("MiscComponent.keep.mnemonic").charAt(0));
		int option = AplOptionPane.showDialog(parent, 
				Misc.getComponentBundle("MiscComponent.replaceText", file.getName()) + "\n\n", 
				Misc.getComponentBundle("MiscComponent.replaceTitle"), JOptionPane.WARNING_MESSAGE, 
				AplOptionPane.Opcion.CUSTOM, CANCEL);
		if (option == KEEP) {
			// Keep both files: build a numbered name such as "name (2).ext"
			String name = FilenameUtils.getBaseName(file.getPath());
			// A name that already ends in a copy number such as "report (2)" is reduced to
			// "report" plus the extension. The \w+ pattern only matches a first word without
			// spaces, so "my report (2)" keeps its full name.
			String fileName = name.matches("\\w+\\s+\\(\\d+\\)") ? name.split("\\s+\\(")[0] + "." + FilenameUtils.getExtension(
					file.getPath()) : file.getName();
			String baseName = FilenameUtils.getBaseName(fileName);
			String ext = FilenameUtils.getExtension(fileName);
			File directory = file.getParentFile();
			int copy = 2;
			// Depends on listFiles order and reads only the first digit inside the parentheses. If
			// the second-to-last match is "report (3).pdf", the next copy is 4. With one match or
			// none, or a second-to-last match without a number, the copy starts at 2. A number whose
			// file already exists is passed over.
			File[] files = directory.listFiles((dir, candidate) -> candidate.startsWith(baseName) && candidate.endsWith(ext));
			if (files.length > 1 && files[files.length - 2].getName().lastIndexOf(")") != -1) {
				String aux = files[files.length - 2].getName();
				int auxCopy = Character.getNumericValue(aux.substring(aux.lastIndexOf("(") + 1,  aux.lastIndexOf(")")).charAt(0));
				if (auxCopy != -1) {
					copy = ++auxCopy;
				}
			}
			while (new File(directory.getPath(), baseName + " (" + String.valueOf(copy) + ")." + ext).exists()) {
				copy++;
			}
			return new File(directory.getPath(), baseName + " (" + String.valueOf(copy) + ")." + ext).getPath();
		} else if (option == REPLACE) {
			return file.getPath();
		}
		return null;
	}

	/**
	 * Null, empty or over-255-character names fail without a dialog. Every other failure shows a
	 * warning before returning false.
	 */
	public static boolean checkValidFilename(final Container parent, final String filename) {
		if (filename == null || filename.isEmpty() || filename.length() > 255) {
			return false;
		}
		boolean error = false;
		try {
			Path directory = Paths.get(filename).getParent();
			// Only the part after the last separator is checked when the parent directory exists.
			// Otherwise the whole string is checked, so separators or a drive colon in it count as
			// invalid characters.
			String name = 
					directory != null && Files.isDirectory(directory) ? filename.substring(filename.lastIndexOf(File.separator) + 1) : filename;
			error = !Arrays.stream(INVALID_CHARS).noneMatch(c -> name.contains(c.toString()));
		} catch (InvalidPathException e) {
			error = true;
		} finally {
			if (error) {
				AplOptionPane.showDialog(parent, Misc.getComponentBundle("msg.ficheroNoValido"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		return true;
	}

	public static boolean isWindowsOS() {
		return OS_NAME.startsWith(WINDOWS);
	}

	@SuppressWarnings("rawtypes")
	public static class ColumnSorter implements Comparator, Serializable {
		private static final long serialVersionUID = -6541713346171722109L;
		private final int colIndex;
		private final boolean ascending;

		ColumnSorter(final int colIndex, final boolean ascending) {
			this.colIndex = colIndex;
			this.ascending = ascending;
		}

		@Override
		public int compare(final Object first, final Object second) {
			Object o1 = ((Vector)first).get(colIndex);
			Object o2 = ((Vector)second).get(colIndex);

			if (o1 instanceof String && ((String) o1).length() == 0) {
				o1 = null;
			}
			if (o2 instanceof String && ((String) o2).length() == 0) {
				o2 = null;
			}
			if (o1 == null && o2 == null) {
				return 0;
			} else if (o1 == null) {
				return +1;
			} else if (o2 == null) {
				return -1;
			} else if(o1 instanceof Comparable) {
				if (ascending) {
					return ((Comparable)o1).compareTo(o2);
				} else {
					return ((Comparable)o2).compareTo(o1);
				}
			} else {
				if (ascending) {
					return o1.toString().compareTo(o2.toString());
				} else {
					return o2.toString().compareTo(o1.toString());
				}
			}
		}
	} 

	/**
	 * Meant to be registered as a property change listener on a JFileChooser. The first event
	 * records the chooser and finds its name field, and later events keep the typed name's
	 * extension matched to the chosen filter.
	 */
	public static class JFileChooserListener implements PropertyChangeListener {

		JFileChooser jfc;

		JTextField text;

		@Override
		public void propertyChange(final PropertyChangeEvent e) {
			if (jfc == null) {
				jfc = (JFileChooser) e.getSource();
				// The search goes down through nested JPanels only, so the field it finds must sit
				// inside panels.
				searchTextField(jfc.getComponents());
				text.addFocusListener(new FocusAdapter() {

					@Override
					public void focusGained(final FocusEvent e) {
						// This selects the base name plus one more character. For "report.pdf"
						// that is select(0, 7), covering "report.", so typing replaces the name
						// but keeps the extension.
						int index = getNameFile().length() + 1;
						((JTextField) e.getComponent()).select(0, index);
					}

					@Override
					public void focusLost(final FocusEvent e) {
						((JTextField) e.getComponent()).select(
								((JTextField) e.getComponent()).getSelectionEnd(), ((JTextField) e.getComponent()).getSelectionEnd());
					}

				});
			}
			String changeName = e.getPropertyName();
			if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(changeName)) {
				// On a filter change, a non-empty name takes the new filter's first extension, so
				// "report.pdf" becomes "report.txt".
				if (e.getNewValue() instanceof FileNameExtensionFilter && !text.getText().isEmpty()) {
					text.setText(getNameFile() + "." + ((FileNameExtensionFilter)e.getNewValue()).getExtensions()[0]);
				}
			} else if ("JFileChooserDialogIsClosingProperty".equals(changeName) && !isExtensionsCorrect() && jfc.getSelectedFile() != null) {
				jfc.setSelectedFile(new File(jfc.getSelectedFile().getPath() + "." + getExtFilterOpcion()));
			}
		}

		private void searchTextField(final Component[] children) {
			for (Component c : children) {
				if (c instanceof JTextField) {
					text = (JTextField) c;
					break;
				} else if (c instanceof JPanel) {
					searchTextField(((JPanel) c).getComponents());
				}
			}
		}

		private String getNameFile() {
			int index = text.getText().lastIndexOf('.');
			return index == -1 ? text.getText() : text.getText().substring(0, index);
		}

		private String getExtJFieldText() {
			int index = text.getText().lastIndexOf('.');
			// Returns "." when there is no dot. No extension equals that, so a name without an
			// extension is always treated as incorrect.
			return index == -1 ? "." : text.getText().substring(index + 1, text.getText().length());
		}

		private String getExtFilterOpcion() {
			return ((FileNameExtensionFilter) jfc.getFileFilter()).getExtensions()[0];
		}

		private boolean isExtensionsCorrect() {
			// With the accept-all filter, any extension is accepted. Otherwise the typed extension
			// must exactly match, case included, one of the filter's extensions.
			if (jfc.getFileFilter() == jfc.getAcceptAllFileFilter()) {
				return true;
			}
			for (String ext : ((FileNameExtensionFilter) jfc.getFileFilter()).getExtensions()) {
				if (ext.equals(getExtJFieldText())) {
					return true;
				}
			}
			return false;
		}
	}


}
