/*
 * Shows a dialog that searches courses (CursoDto rows) by centre, subject and name text, in one of
 * two modes chosen by whether ids is null. With ids null it is a plain search: users who are
 * neither admin nor coordinator are limited to their group's id, and getCurso reloads the entity
 * of the selected row. With ids given, a checkbox column appears, rows whose id is in ids start
 * checked, and a header checkbox toggles every row. The accept button sets aceptar before closing,
 * so getCursosSeleccionados can return the checked rows. Centres load when the dialog opens, and
 * subjects reload each time a centre is picked.
 */
package com.midanix.tcap.gui.busquedas;

import com.midanix.base.model.FindValue;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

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
public class BuscarAsignaturas extends AbstractAplSearch<AplTextField> {

	private static final long serialVersionUID = -617826232249011373L;

	/**
	 * Model column indexes: column 0 holds the row number, SELECCIONAR the checkbox, and DTO the
	 * CursoDto itself, which getCurso and getCursosSeleccionados read back.
	 */
	private static final int SELECCIONAR = 1;
	private static final int CENTRO = 2;
	private static final int SIGLAS = 3;
	private static final int NOMBRE = 4;
	private static final int CURSO = 5;
	private static final int DTO = 6;

	/**
	 * Field-injected, so these are set only after construction; this is why repository work starts
	 * in init rather than in the constructor.
	 */
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;

	private AplComboBox<Object> cmbCentro;
	private AplComboBox<Object> cmbAsignatura;
	private JButton btnAceptar;

	private final CheckBoxHeaderRenderer checkBoxHeaderRenderer = new CheckBoxHeaderRenderer();
	private final CheckBoxItemHandler checkBoxItemHandler = new CheckBoxItemHandler();

	/**
	 * Null means plain search mode; non-null turns on multi-selection and lists the course ids
	 * that start checked.
	 */
	private final List<Long> ids;
	/**
	 * Raised while cargarCentros fills cmbCentro, so ItemHandler ignores the items being added.
	 */
	private boolean cargando = false;
	/**
	 * Set only by the accept button; until then getCursosSeleccionados returns null, so closing
	 * the dialog any other way yields null.
	 */
	private boolean aceptar = false;

	public BuscarAsignaturas(final Window padre, final List<Long> ids) {
		super(padre, "jfd/BuscarAsignaturas.jfd", "BuscarAsignaturas", null, false, false, true);

		this.ids = ids;

		setTextos(new String[] { "lblAsignatura.text", "lblNombre.text", "texNombre.toolTipText", null, null, null }, new String[0]);

		iniciarComponentes();

		// Keyboard focus order: centre combo, then subject combo, then the name field.
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, texDescripcion });
	}

	/*
	 * ActionListener
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);

		if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}
	}

	/**
	 * Null when no row is selected; otherwise takes the CursoDto from the DTO column and reloads
	 * the Curso by its id, giving null if the repository finds none.
	 */
	public Curso getCurso() {
		return tblResultado.getSelectedRow() == -1 ? null
				: cursoRepository.findById(((CursoDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), DTO)).getId()).orElse(null);
	}

	public List<CursoDto> getCursosSeleccionados() {
		if (!aceptar) {
			return null;
		}

		final List<CursoDto> dtos = new ArrayList<>();

		// Walks every table row and keeps, in table order, the DTOs whose checkbox column is true.
		for (int i = 0; i < tblResultado.getRowCount(); i++) {
			if (isSeleccionar(i)) {
				dtos.add((CursoDto) modeloTabla.getValueAt(i, DTO));
			}
		}

		return dtos;
	}

	@Deprecated
	@Override
	public FindValue getFindValue() {
		return null;
	}

	public void setFoco() {
		cmbCentro.requestFocus();
	}

	/*
	 * AbstractAplSearch
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();

		// The status shows the row count through the totalCursosGrupos message and is cleared when
		// the table is empty.
		lblEstado.setText(
				tblResultado.getRowCount() == 0 ? null
						: Misc.getBundle("totalCursosGrupos", // key
								new String[] { String.valueOf(tblResultado.getRowCount()) }) // values
		);
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected List<CursoDto> buscarResultados() {
		// The group filter is the user's group id only in plain mode for a user who is neither
		// admin nor coordinator; in selection mode, or for admins and coordinators, it is null.
		// The centre and subject ids are null when their combo is on its first "all" entry.
		return cursoRepository.findCursosBusqueda(
				ids == null ? UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId() : null,
						getCentroId(),
						getAsignaturaId(),
						texDescripcion.getText()
				);
	}

	@Override
	protected void buscarUltimaPagina() {
		// do nothing
	}

	@Override
	protected SearchKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected void iniciarTabla() {
		modeloTabla = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig("", String.class), //
				new ColumnConfig("", Boolean.class, true), //
				new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class), //
				new ColumnConfig(Misc.getBundle("lblSiglas.text"), String.class), //
				new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class), //
				new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class), //
				new ColumnConfig("", Long.class), //
		});

		MiscComponent.initBasicTable(modeloTabla, tblResultado, new TCapTableCellRenderer());
	}

	@Override
	protected boolean isNavegacion() {
		return false;
	}

	@Override
	protected void mostrarResultados(final List<?> list) {
		// Numbering continues from earlier pages and is bumped before use, so it is 1-based: on
		// page 2 with a page size of 50, the first row shows 51.
		int i = (paginaActual - 1) * getPaginacion();
		final Object[] datos = new Object[modeloTabla.getColumnCount()];

		for (final CursoDto dto : cast(CursoDto.class, list)) {
			i++;
			datos[0] = i;
			// Pre-checks a row when its course id is in ids; in plain mode every row is false.
			datos[1] = ids != null && ids.contains(dto.getId());
			datos[2] = dto.getCodigoCentro();
			datos[3] = dto.getCodigoAsignatura();
			datos[4] = dto.getNombreAsignatura();
			datos[5] = dto.getCodigo();
			datos[6] = dto;

			modeloTabla.addRow(datos);
		}

		// Widths are percentages; the selection column gets 0 in plain mode, and the DTO column
		// always gets 0.
		MiscComponent.resizeTableColumns(
				tblResultado, // table
				modeloTabla, // tableModel
				new int[] { // columnWidthPercent
						ids != null ? 5 : 0, // SELECCIONAR
						15, // CENTRO
						15, // SIGLAS
						50, // NOMBRE ASIGNATURA
						20, // CURSO
						0, // DTO
				}, new int[0] // columnMaxWidth
		);

		// The header renderer is set again after the resize and its checkbox cleared, so a new
		// result list starts with the header unchecked.
		if (ids != null) {
			tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(checkBoxHeaderRenderer);
			checkBoxHeaderRenderer.chk.setSelected(false);
		}
	}

	@Override
	protected void setValoresDefecto() {
		modeloTabla.removeAll();

		// Index 0 is the "all" entry in each combo; moving cmbCentro back to it from another
		// centre fires ItemHandler, which empties the subject list.
		cmbCentro.setSelectedIndex(0);
		cmbAsignatura.setSelectedIndex(0);

		lblEstado.setText(null);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/*
	 * private
	 */
	private void ajustarLimpiar() {
		// Clearing is offered when a centre is chosen, the name field has text, or the table holds
		// rows.
		btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() != 0 || !texDescripcion.isEmpty() || tblResultado.getRowCount() != 0);
	}

	private void btnAceptarActionPerformed() {
		// Set before salir, so getCursosSeleccionados returns the checked rows instead of null.
		aceptar = true;

		salir();
	}

	private void cargarAsignaturas() {
		// construct queries the subjects of the chosen centre, and finished appends them after the
		// "all" entry that ItemHandler has just put back; a null list adds nothing.
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = //
				new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
					@Override
					public List<AsignaturaItemDto> construct() {
						return asignaturaRepository.findAsignaturas(getCentroId());
					}

					@Override
					public void finished(final List<AsignaturaItemDto> lista) {
						if (lista != null) {
							for (final AsignaturaItemDto dto : lista) {
								cmbAsignatura.addItem(dto);
							}
						}

					}
				};

				worker.queue(getContentPane());
	}

	private void cargarCentros() {
		// Admins and coordinators pass a null filter; other users pass their group id. The centres
		// are appended after the "all" entry with cargando raised, and then the clear button is
		// disabled because nothing has been chosen yet.
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = //
				new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
					@Override
					public List<CentroItemDto> construct() {
						final Long centroId;

						if (UserData.getInstance().isAdminOrCoordinador()) {
							centroId = null;
						} else {
							centroId = UserData.getInstance().getGrupo().getId();
						}

						return centroRepository.findCentros(centroId);
					}

					@Override
					public void finished(final List<CentroItemDto> lista) {
						if (lista != null) {
							cargando = true;

							for (final CentroItemDto dto : lista) {
								cmbCentro.addItem(dto);
							}

							cargando = false;
						}

						btnLimpiar.setEnabled(false);
					}
				};

				worker.queue(getContentPane());
	}

	private void checkBoxHandler(final boolean tecla) {
		// Only a space-bar press (tecla true) flips the selected row's checkbox here; a change
		// made through the cell editor arrives with tecla false and is committed by the
		// editingStopped call that follows.
		if (tecla && tblResultado.getSelectedRow() != -1) {
			modeloTabla.setValueAt(!isSeleccionar(tblResultado.getSelectedRow()), tblResultado.getSelectedRow(), SELECCIONAR);
		}

		// Ends any edit, so the editor's value is in the model before the rows are counted.
		tblResultado.editingStopped(null);

		int seleccionados = 0;

		for (int i = 0; i < tblResultado.getRowCount(); i++) {
			if (isSeleccionar(i)) {
				seleccionados++;
			}
		}

		// Keeps the header checkbox in step, checked only when every row is checked. With 3 rows
		// all checked and the header clear, the header becomes checked; unchecking one row clears
		// it again. The header repaints only when its state changes, and an empty table counts as
		// all checked.
		if ((seleccionados == tblResultado.getRowCount() && !checkBoxHeaderRenderer.chk.isSelected())
				|| (seleccionados != tblResultado.getRowCount() && checkBoxHeaderRenderer.chk.isSelected())) {
			checkBoxHeaderRenderer.chk.setSelected(seleccionados == tblResultado.getRowCount());
			tblResultado.getTableHeader().repaint();
		}
	}

	private Long getAsignaturaId() {
		// Index 0 is the "all" entry and maps to null, so no subject id reaches the query;
		// getCentroId below does the same for centres.
		return cmbAsignatura.getSelectedIndex() == 0 ? null : ((AsignaturaItemDto) cmbAsignatura.getSelectedItem()).getId();
	}

	private Long getCentroId() {
		return cmbCentro.getSelectedIndex() == 0 ? null : ((CentroItemDto) cmbCentro.getSelectedItem()).getId();
	}

	/**
	 * Each combo starts with an "all" entry; the prototype values set the combo widths instead of
	 * letting them follow the longest item.
	 */
	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItem(Misc.getBundle("todos"));
		cmbCentro.setPrototypeDisplayValue("XXXXXXXXXX");
		// The listener is added after the "all" item is in place. ItemHandler also checks
		// cmbAsignatura for null because that combo is created below.
		cmbCentro.addItemListener(new ItemHandler());

		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItem(Misc.getBundle("todas"));
		cmbAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

		pnlDescripcion = getPanel("pnlDescripcion", "lblAsignatura.text");
		texDescripcion.setDocumentType(Asignatura.class, "nombre", AbstractAplField.DocumentType.TEXT);

		// The button also shows the shortcut text for action 82, which KeyHandler maps to clicking
		// it.
		btnAceptar = getButton("btnAceptar", null, "guardar22", new String[] { AbstractKeyHandler.getText(82) });

		setTitle(ids == null ? getTitulo() : Misc.getBundle("BuscarAsignaturas.title.seleccionar"));

		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Runs after Spring injection, so the repositories are set for loading centres and for the
	 * automatic search.
	 */
	@PostConstruct
	private void init() {
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] {//
				ids != null ? 5 : 0, // SELECCIONAR
				15, // CENTRO
				15, // SIGLAS
				50, // NOMBRE ASIGNATURA
				20, // CURSO
				0, // DTO
		}, new int[0]);

		// Selection mode hides the name filter and the show and clear buttons, hooks the checkbox
		// editor and header, and removes the inherited mouse handler from the table; plain mode
		// hides the accept button and sets new MigLayout row constraints for its panel.
		if (ids != null) {
			pnlDescripcion.setVisible(false);
			btnMostrar.setVisible(false);
			btnLimpiar.setVisible(false);

			((JCheckBox) tblResultado.getCellEditor(0).getComponent()).addItemListener(checkBoxItemHandler);
			tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(checkBoxHeaderRenderer);
			tblResultado.removeMouseListener(mouseHandler);
		} else {
			((MigLayout) btnAceptar.getParent().getLayout()).setRowConstraints(
					"unrel[center]unrel[center]unrel[fill]unrel[center]0[center]unrel");

			btnAceptar.setVisible(false);
		}

		pack();

		cargarCentros();

		if (ids != null) {
			// In selection mode the search runs at once, so the pre-checked courses appear without
			// user input.
			btnMostrar.doClick();
		}

		setVisible(true);
	}

	/**
	 * Reads the Boolean in the checkbox column of model row fila; mostrarResultados stores a
	 * Boolean there for every row.
	 */
	private boolean isSeleccionar(final int fila) {
		return (Boolean) modeloTabla.getValueAt(fila, SELECCIONAR);
	}

	/*
	 * Clases internas
	 */
	private class CheckBoxHeaderRenderer extends TCapTableCellRenderer {

		/**
		 * The checkbox painted in the header; its selected state is the "all checked" flag that
		 * checkBoxHandler compares and mostrarResultados resets.
		 */
		private final JCheckBox chk = new JCheckBox();
		private final JTableHeader header;

		private CheckBoxHeaderRenderer() {
			// Runs during field initialisation, so tblResultado must already exist when the dialog
			// is constructed; the header mouse listener is added once per dialog.
			header = tblResultado.getTableHeader();

			header.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					final int columna = tblResultado.columnAtPoint(e.getPoint());

					// Acts only on clicks over the first view column, and not on an empty table.
					if (columna != 0 || modeloTabla.getRowCount() == 0) {
						return;
					}

					// Flips the header checkbox and copies its new value into every row's checkbox
					// column (model column 1).
					chk.setSelected(!chk.isSelected());
					final Boolean actualizar = chk.isSelected();

					for (int i = 0; i < modeloTabla.getRowCount(); i++) {
						modeloTabla.setValueAt(actualizar, i, 1);
					}

					header.repaint();
				}
			});
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus,
				final int row, final int column) {
			// Returns the same chk for every call, styled as a header cell; value, row and column
			// are ignored.
			header.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			chk.setBackground(UIManager.getColor("TableHeader.Background"));
			chk.setHorizontalAlignment(SwingConstants.CENTER);

			return chk;
		}
	}

	private class CheckBoxItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Reacts only while a checkbox cell is being edited.
			if (tblResultado.getEditorComponent() instanceof JCheckBox) {
				checkBoxHandler(false);
			}
		}
	}

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Acts only on the newly selected centre, not on the one deselected, and not while
			// centres are being loaded.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando && cmbAsignatura != null) {
				cmbAsignatura.removeAllItems();
				cmbAsignatura.addItem(Misc.getBundle("todas"));

				ajustarLimpiar();

				// The "all" centre leaves the subject list holding only its "all" entry.
				if (cmbCentro.getSelectedIndex() != 0) {
					cargarAsignaturas();
				}
			}
		}
	}

	private class KeyHandler extends SearchKeyHandler {

		private KeyHandler() {
			super(BuscarAsignaturas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Action 42 is ignored while selecting courses
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42 && ids != null) {
				e.consume();

				return;
			}

			super.keyPressed(e);

			// Space on the table toggles the selected row's checkbox, after the base handler has
			// run, and then consumes the event.
			if (e.getComponent() == tblResultado && e.getKeyCode() == KeyEvent.VK_SPACE) {
				checkBoxHandler(true);

				e.consume();
			}

			// Action 82 triggers the accept button
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 82) {
				btnAceptar.doClick();

				e.consume();
			}
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Typing in the name field can change whether clearing is offered.
			if (e.getComponent() instanceof AplTextField) {
				ajustarLimpiar();
			}
		}
	}
}
