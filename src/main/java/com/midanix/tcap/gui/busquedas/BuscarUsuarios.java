/*
 * Provides a user search dialog that works in two modes chosen by whether the constructor gets a
 * list of ids. With no list, it is a plain search: results fill the table, and double-click or the
 * header checkbox are not wired for selection. With a list, it becomes a multi-select picker: the
 * search panel is hidden, the search runs at once on init, rows whose id is in the list start
 * ticked, and the accept button sets a flag so that getUsuariosSeleccionados returns the ticked
 * users. Saved search parameters are loaded in cargarParametros before the first search and
 * written back by guardarParametros.
 */
package com.midanix.tcap.gui.busquedas;

import com.midanix.base.model.FindValue;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.repository.dto.UsuarioDto;
import com.midanix.tcap.gui.beans.BuscarUsuariosBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.main.Usuarios;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BuscarUsuarios extends AbstractAplSearch<AplTextField> {

	private static final long serialVersionUID = -5688846301458951703L;

	/**
	 * Model column indexes: column 0 holds the running row number, 1 the editable tick, and 6 the
	 * user id read back by getId.
	 */
	private static final int SELECCIONAR = 1;
	private static final int USUARIO = 2;
	private static final int NOMBRE = 3;
	private static final int GRUPO = 4;
	private static final int COORDINADOR = 5;
	private static final int ID = 6;

	@Autowired
	private UsuarioRepository usuarioRepository;

	private JButton btnAceptar;
	private JCheckBox chkGrupos;

	private final CheckBoxHeaderRenderer checkBoxHeaderRenderer = new CheckBoxHeaderRenderer();
	private final CheckBoxItemHandler checkBoxItemHandler = new CheckBoxItemHandler();

	/**
	 * Null means plain search mode; non-null switches every mode-dependent branch in this class to
	 * the picker layout.
	 */
	private final List<Long> ids;
	
	/**
	 * Set only by the accept button, so closing the dialog any other way leaves
	 * getUsuariosSeleccionados returning null.
	 */
	private boolean aceptar = false;

	public BuscarUsuarios(final Window padre, final List<Long> ids) {
		super(padre,
				"jfd/BuscarUsuarios.jfd",
				"BuscarUsuarios",
				null,
				false,
				false,
				true);
		this.ids = ids;
		setTextos(new String[] {"lblUsuario.text",
				"lblNombre.text",
				"Usuarios.texNombre.toolTipText",
				null,
				null,
				"usuarios22"},
				new String[0]);
		// Components are looked up before the focus order is set, because chkGrupos is still null
		// until iniciarComponentes assigns it.
		iniciarComponentes();
		setFocusTraversalPolicy(new java.awt.Component[] {texDescripcion, chkGrupos});
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);

		if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}
	}
	
	@Deprecated
	@Override
	public FindValue getFindValue() {
		return null;
	}

	/**
	 * Reloads the entity by the id in the hidden column; returns null both when no row is selected
	 * and when the id is no longer found.
	 */
	public Usuario getUsuario() {
		 return tblResultado.getSelectedRow() == -1 ? null :
			 usuarioRepository.findById(getId(tblResultado.getSelectedRow())).orElse(null);
	}
	
	/**
	 * Walks every table row, not only the visible page, and adds one findById result per ticked
	 * row, so an id that no longer exists adds a null entry.
	 */
	public List<Usuario> getUsuariosSeleccionados() {
		if (!aceptar) {
			return null;
		}
		
		final List<Usuario> usuarios = new ArrayList<>();
		for (int i = 0; i < tblResultado.getRowCount(); i++) {
			if (isSeleccionar(i)) {
				usuarios.add(usuarioRepository.findById(getId(i)).orElse(null));
			}
		}
		
		return usuarios;
	}

	@Override
	public void setFoco() {
		texDescripcion.requestFocus();
	}

	@Override
	protected void abrirFicha() {
		final int fila = tblResultado.getSelectedRow();
		// Passes the selected row's id, or null when no row is selected, as the extra bean
		// argument.
		final Usuarios usuarios = TCap.getBean("usuarios", Usuarios.class, TCap.getInstance(), fila == -1 ? null : getId(fila));
		usuarios.setVisible(true);
		mostrar();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();

		lblEstado.setText(tblResultado.getRowCount() == 0 ? null : Misc.getBundle(
				"totalUsuarios", new String[] {String.valueOf(tblResultado.getRowCount())}));
	}
	
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda", new String[0]),
				Misc.getBundle("msg.informacion", new String[0]), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected List<UsuarioDto> buscarResultados() {
		return usuarioRepository.findUsuariosBusqueda(
				texDescripcion.getText(),
				null,
				null,
				chkGrupos.isSelected());
	}

	@Override
	protected void buscarUltimaPagina() {
		// No es posible esta funcionalidad
	}

	@Override
	protected void cargarParametros() {
		final BuscarUsuariosBean bean = getBean(BuscarUsuariosBean.class);
		texDescripcion.setText(bean.getDescripcion());
		// In picker mode the groups filter is forced off, whatever was saved.
		chkGrupos.setSelected(ids != null ? false : bean.isGrupos());
		// Width per column: the tick column is shown only in picker mode, and the group and
		// coordinator columns get width 0 unless the groups checkbox is on.
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla,
				new int[] {ids != null ? 5 : 0, 15, 50, chkGrupos.isSelected() ? 15 : 0, chkGrupos.isSelected() ? 15 : 0, 0});
		// Picker mode hides the search controls, listens to the tick editor so the header checkbox
		// stays in sync, and removes mouseHandler so mouse clicks on the table don't go through
		// it.
		if (ids != null) {
			pnlDescripcion.setVisible(false);
			btnMostrar.setVisible(false);
			btnLimpiar.setVisible(false);
			((JCheckBox)tblResultado.getCellEditor(0).getComponent())
				.addItemListener(checkBoxItemHandler);
			tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(checkBoxHeaderRenderer);
			tblResultado.removeMouseListener(mouseHandler);
		} else {
			((MigLayout)btnAceptar.getParent().getLayout()).
				setRowConstraints("unrel[center]unrel[center]unrel[fill]unrel[center]0[center]unrel");
			btnAceptar.setVisible(false);
		}
		pack();
	}
	
	@Override
	protected SearchKeyHandler createKeyHandler() {
		return new KeyHandler();
	}
	
	@Override
	protected void guardarParametros() {
		final BuscarUsuariosBean bean = new BuscarUsuariosBean();
		bean.setDescripcion(texDescripcion.getText());
		bean.setGrupos(chkGrupos.isSelected());
		Misc.saveBean(ficheroBean, bean);
	}

	@Override
	protected void iniciarTabla() {
		modeloTabla = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig("", String.class),
				new ColumnConfig("", Boolean.class, true),
				new ColumnConfig(Misc.getBundle("lblUsuario.text", new String[0]), String.class),
				new ColumnConfig(Misc.getBundle("lblNombre.text", new String[0]), String.class),
				new ColumnConfig(Misc.getBundle("lblGrupo.text", new String[0]), String.class),
				new ColumnConfig(Misc.getBundle("coordinador", new String[0]), Boolean.class),
				new ColumnConfig("", Long.class)});
		MiscComponent.initBasicTable(modeloTabla, tblResultado, new TCapTableCellRenderer());
	}

	@Override
	protected boolean isNavegacion() {
		return false;
	}

	@Override
	protected void mostrarResultados(final List<?> lista) {
		// Numbers continue across pages, e.g. page 2 with a page size of 50 starts at 51, since i
		// is pre-incremented.
		int i = (paginaActual - 1) * getPaginacion();
		final Object[] datos = new Object[modeloTabla.getColumnCount()];
		for (final UsuarioDto dto : cast(UsuarioDto.class, lista)) {
			datos[0] = ++i;
			// A row starts ticked only in picker mode and only if its id is in the list given to
			// the constructor.
			datos[1] = ids != null && ids.contains(dto.getId());
			datos[2] = dto.getCodigo();
			datos[3] = dto.getNombre();
			datos[4] = dto.getCodigoGrupo();
			datos[5] = dto.isCoordinador();
			datos[6] = dto.getId();
			modeloTabla.addRow(datos);
		}

		MiscComponent.resizeTableColumns(tblResultado, modeloTabla,
				new int[] {ids != null ? 5 : 0, 15, 50, chkGrupos.isSelected() ? 15 : 0, chkGrupos.isSelected() ? 15 : 0, 0});
		if (ids != null) {
			// The header renderer is set again after resizing, and the header box is cleared
			// because the new rows may not all be ticked.
			tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(checkBoxHeaderRenderer);
			checkBoxHeaderRenderer.chk.setSelected(false);
		}
	}

	@Override
	protected void setValoresDefecto() {
		modeloTabla.removeAll();
		lblEstado.setText(null);
		btnLimpiar.setEnabled(false);
	}
	
	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void btnAceptarActionPerformed() {
		aceptar = true;
		salir();
	}

	/**
	 * tecla is true for the space key, which toggles the selected row here; from the item listener
	 * the editor has already changed the value.
	 */
	private void checkBoxHandler(final boolean tecla) {
		if (tecla && tblResultado.getSelectedRow() != -1) {
			modeloTabla.setValueAt(!isSeleccionar(tblResultado.getSelectedRow()),
					tblResultado.getSelectedRow(), SELECCIONAR);
		}
		// Stops any open edit so the model holds the committed tick before the count.
		tblResultado.editingStopped(null);
		int seleccionados = 0;

		for (int i = 0; i < tblResultado.getRowCount(); i++) {
			if (isSeleccionar(i)) {
				seleccionados++;
			}
		}
		// Only updates and repaints the header when it disagrees with the rows, e.g. 3 rows all
		// ticked while the header is unticked turns it on.
		if (seleccionados == tblResultado.getRowCount() && !checkBoxHeaderRenderer.chk.isSelected() ||
				seleccionados != tblResultado.getRowCount() && checkBoxHeaderRenderer.chk.isSelected()) {
			checkBoxHeaderRenderer.chk.setSelected(seleccionados == tblResultado.getRowCount());
			tblResultado.getTableHeader().repaint();
		}
	}

	private Long getId(final int fila) {
		return (Long)modeloTabla.getValueAt(fila, ID);
	}

	private void iniciarComponentes() {
		pnlDescripcion = getPanel("pnlDescripcion", "lblUsuario.text", new String[0]);
		texDescripcion.setDocumentType(Usuario.class, "nombre", AbstractAplField.DocumentType.TEXT);
		chkGrupos = getCheckBox("chkGrupos");
		btnAceptar = getButton("btnAceptar", null, "guardar22", new String[] {AbstractKeyHandler.getText(82)});

		setTitle(ids == null ? getTitulo() : Misc.getBundle("BuscarUsuarios.title.seleccionar", new String[0]));
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Runs after Spring field injection, so usuarioRepository is available here but not yet in the
	 * constructor; this is why the first search is triggered here.
	 */
	@PostConstruct
	private void init() {
		cargarParametros();
		if (ids != null) {
			// Picker mode searches straight away, since its search controls are hidden.
			btnMostrar.doClick();
		}
		setVisible(true);
	}

	private boolean isSeleccionar(final int fila) {
		// Unboxes the tick cell, which mostrarResultados always fills with a Boolean.
		return (Boolean)modeloTabla.getValueAt(fila, SELECCIONAR);
	}

	/**
	 * Draws a checkbox in the header of column 0 and toggles all ticks when that header is
	 * clicked.
	 */
	private class CheckBoxHeaderRenderer extends TCapTableCellRenderer {

		private final JCheckBox chk = new JCheckBox();
		private final JTableHeader header;

		private CheckBoxHeaderRenderer() {
			header = tblResultado.getTableHeader();
			header.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					final int columna = tblResultado.columnAtPoint(e.getPoint());

					if (columna != 0) {
						return;
					}
					// With no rows there is nothing to toggle, so the header box stays as it is.
					if (modeloTabla.getRowCount() == 0) {
						return;
					}
					chk.setSelected(!chk.isSelected());
					final Boolean actualizar = Boolean.valueOf(chk.isSelected());

					for (int i = 0; i < modeloTabla.getRowCount(); i++) {
						modeloTabla.setValueAt(actualizar, i, SELECCIONAR);
					}
					header.repaint();
				}
			});
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			// Borrows the look-and-feel header border and background so the checkbox matches the
			// other headers.
			header.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			chk.setBackground(UIManager.getColor("TableHeader.Background"));
			chk.setHorizontalAlignment(SwingConstants.CENTER);
			return chk;
		}
	}

	private class CheckBoxItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Reacts only while the tick editor is the active editor component.
			if (tblResultado.getEditorComponent() instanceof JCheckBox) {
				checkBoxHandler(false);
			}
		}
	}

	private class KeyHandler extends SearchKeyHandler {

		private KeyHandler() {
			super(BuscarUsuarios.this);
		}
		
		@Override
		public void keyPressed(final KeyEvent e) {
			// Action code 42 is swallowed in picker mode, before the base handler can act on it.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42 && ids != null) {
				e.consume();
				return;
			}
			super.keyPressed(e);
			// Space on the table toggles the tick of the selected row and is consumed so the table
			// does not handle it too.
			if (e.getComponent() == tblResultado && e.getKeyCode() == KeyEvent.VK_SPACE) {
				checkBoxHandler(true);
				e.consume();
			}
			// Action code 82 is the same one whose text labels btnAceptar, and it only fires while
			// that button is visible, which is picker mode.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 82 && btnAceptar.isVisible()) {
				btnAceptar.doClick();
				e.consume();
			}
		}
		
		@Override
		public void keyReleased(final KeyEvent e) {
			if (e.getComponent() instanceof AplTextField) {
				// Enables the clear button while there is search text or any result row.
				btnLimpiar.setEnabled(!texDescripcion.isEmpty() || tblResultado.getRowCount() != 0);
			}
		}
	}
}
