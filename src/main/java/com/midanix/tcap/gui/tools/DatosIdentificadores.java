/*
 * Shows, in a read-only dialog, the students from a list of identifier and full-name pairs who
 * lack either value. The constructor runs the setup steps in a fixed order and then shows the
 * dialog. It lays out the widgets, builds a four-column model, fills it with only the incomplete
 * entries and counts them. The accept button, or its key shortcut, closes the dialog.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.validation.ConstraintViolation;

public class DatosIdentificadores extends AbstractAplDialog {
	private static final long serialVersionUID = 8977531388090728804L;

	// COLUMNAS DE LA TABLA
	private static final int IDENTIFICADOR = 1;
	private static final int NOMBRE_COMPLETO = 2;

	private AplLabel lblErroneos;
	private AplTable tblResultados;
	private JButton btnAceptar;

	private AplTableModel modeloTabla;

	/**
	 * Each element holds the identifier at index 0 and, optionally, the full name at index 1; a
	 * one-element array counts as having no name.
	 */
	private final List<String[]> identificadores;

	/**
	 * Creates new form DatosIdentificadores
	 * 
	 * @param padre ventana padre
	 * @param identificadores identificador y nombre completo de cada alumno
	 */
	public DatosIdentificadores(final Window padre, final List<String[]> identificadores) {
		super(padre, "jfd/DatosIdentificadores.jfd", "DatosIdentificadores");

		this.identificadores = identificadores;
		
		// Order matters: the table must be fetched before the model is attached to it, and the
		// model and error label must exist before cargarDatos fills and counts rows.
		iniciarComponentes();
		iniciarTabla();
		ajustarControles();
		cargarDatos();

		setVisible(true);
	}

	@Override
	public void salir() {
		dispose();
	}

	protected Set<ConstraintViolation<?>> validar(final Component component) {
		return null;
	}

	/*************************************************************************************************************
	 * 
	 * INIT COMPONENT
	 */
	private void iniciarComponentes() {
		tblResultados = getTable("tblResultados");

		// This label only shows the same error colour the renderer paints on every row, acting as
		// a legend.
		getLabel("lblColor", "", new String[0]).setBackground(AplTableCellRenderer.ERROR);
		lblErroneos = getLabel("lblErroneos", "", new String[0]);
		// The tooltip argument carries the key text for VK_R, the same action the key handler maps
		// to this button.
		btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", new String[]{AbstractKeyHandler.getText(KeyEvent.VK_R)});

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	private void iniciarTabla() {
		// Column 0 holds the running number, 1 and 2 are the IDENTIFICADOR and NOMBRE_COMPLETO
		// indexes used in cargarDatos, and the Boolean column 3 is never filled there.
		modeloTabla = new AplTableModel(new ColumnConfig[]{
			new ColumnConfig("", Integer.class),
			new ColumnConfig(AlumnoField.IDENTIFICADOR.getTexto(), Integer.class),
			new ColumnConfig(AlumnoField.NOMBRE_COMPLETO.getTexto(), String.class),
			new ColumnConfig("", Boolean.class)
		});

		MiscComponent.initBasicTable(modeloTabla, tblResultados, new DatosIdentificadoresTableCellRenderer());
	}

	private void cargarDatos() {
		// The counter grows for every input entry, shown or not, so each row keeps its position in
		// the original list. For example, with {"12","Ana"}, {"","Luis"} and {"7"}, rows 2 and 3
		// are added, erroneos ends at 2 and the total label shows 3.
		int fila = 1;
		int erroneos = 0;
		// One array is refilled and passed to addRow for every shown row.
		Object[] datos = new Object[modeloTabla.getColumnCount() + 1];
		for(final String[] identificador : identificadores) {
			datos[0] = fila++;
			datos[IDENTIFICADOR] = identificador[0];
			datos[NOMBRE_COMPLETO] = identificador.length > 1 ? identificador[1] : null;

			// SOLO SE MUESTRAN LOS QUE NO TIENEN IDENTIFICADOR O NOMBRE
			if(
				identificador[0].isEmpty()
				||
				(identificador.length == 1 || identificador[1].isEmpty())
			) {
				modeloTabla.addRow(datos);
				erroneos++;
			}
		}

		// Red flags at least one incomplete entry; black means every entry had both values.
		lblErroneos.setForeground(erroneos > 0 ? Color.RED : Color.BLACK);
		lblErroneos.setText(Misc.getBundle("DatosIdentificadores.lblErroneos.text", new String[]{String.valueOf(erroneos)}));
		lblEstado.setText(Misc.getBundle("DatosIdentificadores.lblTotal.text", new String[]{String.valueOf(identificadores.size())}));

		MiscComponent.resizeTableColumns(tblResultados, modeloTabla, new int[]{20, 100, 0}, new int[]{});
		setFoco();
	}

	// EVENTOS
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);

		if(e.getSource() == btnAceptar) {
			salir();
		}
	}

	@Override
	public final void setFoco() {
		// Called after loading, so the first incomplete row is selected and the table gets
		// keyboard focus.
		tblResultados.setSelectedRow(0);
		tblResultados.requestFocus();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda", new String[0]), Misc.getBundle("msg.informacion", new String[0]), JOptionPane.INFORMATION_MESSAGE);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/*************************************************************************************************************
	 * 
	 * CELL RENDERER
	 */
	private class DatosIdentificadoresTableCellRenderer extends TCapTableCellRenderer {
		/**
		 * Every cell gets the error background whatever its selection, row or column, since every
		 * shown row is an incomplete entry.
		 */
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
			return AplTableCellRenderer.ERROR;
		}

		protected Color getForegroundColor(final boolean isSelected, final int row, final int column) {
			return UIManager.getColor("Table.foreground");
		}
	}

	/*************************************************************************************************************
	 * 
	 * KEY HANDLER
	 */
	private class KeyHandler extends DialogKeyHandler {
		// CONSTRUCTORES
		private KeyHandler() {
			super(DatosIdentificadores.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);

			// Resolves the modifiers and key code into an action; for VK_R the button click goes
			// through actionPerformed, which disposes the dialog.
			final int action = getAction(e.getModifiersEx(), e.getKeyCode());

			// BOTÓN ACEPTAR
			if(action == KeyEvent.VK_R) {
				btnAceptar.doClick();
				e.consume();
			}
		}
	}
}
