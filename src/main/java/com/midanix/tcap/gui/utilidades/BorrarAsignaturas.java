/*
 * Shows a dialog where the user picks a centre, lists that centre's courses (subject code, subject
 * name, course code) and deletes the ticked ones after a yes/no confirmation. Spring creates each
 * instance as a prototype bean. The constructor builds the components and the table, and the
 * @PostConstruct init then loads the centres through a worker and shows the window. The handlers
 * share three pieces of state: `lista` with the loaded CursoDto objects, the same DTOs in the
 * table's last column, and the `seleccionados` counter. Every way of ticking a row updates the
 * cell, the DTO flag and the counter together, and deletion reads only the DTO flags.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean request a fresh dialog with its own list, counter and table.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BorrarAsignaturas extends AbstractAplDialog {

	private static final long serialVersionUID = 4609689419427742671L;

	/** Índice de columna 'Siglas'. */
	private static final int SIGLAS = 0;

	/** Índice de columna 'Nombre'. */
	private static final int NOMBRE = 1;

	/** Índice de columna 'Curso'. */
	private static final int CURSO = 2;

	/** Índice de columna 'Selección'. */
	private static final int SELECCION = 3;

	/** Índice de columna 'DTO'. */
	private static final int DTO = 4;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private CentroRepository centroRepository;

	/** Combo que permite seleccionar el <i>Centro</i>. */
	private AplComboBox<CentroItemDto> cmbCentro;

	/** Label para mostrar el total de asignaturas seleccionadas. */
	private AplLabel lblCursosGruposSeleccionados;

	/** Tabla que muestra las asignaturas del <i>Centro</i> seleccionado. */
	private AplTable tblAsignaturas;

	/** Botón 'Ver Asignaturas'. */
	private JButton btnVerAsignaturas;

	/** Botón 'Limpiar'. */
	private JButton btnLimpiar;

	/** Botón 'Marcar'. */
	private JButton btnMarcar;

	/** Botón 'Desmarcar'. */
	private JButton btnDesmarcar;

	/** Botón 'Borrar Asignaturas'. */
	private JButton btnBorrarAsignaturas;

	/**
	 * Registered on cmbCentro in iniciarComponentes; it clears the listed rows when another centre
	 * is chosen.
	 */
	private final ItemHandler itemHandler = new ItemHandler();

	/** Centro seleccionado. */
	private final CentroItemDto centroItemDto;

	private AplTableModel modeloAsignaturas;

	/**
	 * Filled by the 'Ver Asignaturas' worker and read by mostrarAsignaturas; the delete worker
	 * filters it by each DTO's isSeleccion flag.
	 */
	private List<CursoDto> lista;

	/**
	 * Number of ticked rows. It is compared with the row count to choose between the "delete all"
	 * and "delete selection" confirmation texts.
	 */
	private int seleccionados;

	/** Indica que se están cargando datos y por tanto no debe responder a eventos. */
	private boolean cargando = false;

	/**
	 * Crea el diálogo.
	 *
	 * @param padre el padre de la ventana.
	 * @param centroItemDto centro seleccionado.
	 */
	public BorrarAsignaturas(final Window padre, final CentroItemDto centroItemDto) {
		// iniciarComponentes looks components up by name through getLabel, getComboBox, getButton
		// and getTable, so it must run after this call.
		super(padre, "jfd/BorrarAsignaturas.jfd", "BorrarAsignaturas");

		// Stored before the components are built because cargarCentros later preselects this
		// centre in the combo.
		this.centroItemDto = centroItemDto;
		iniciarComponentes();
		// Must follow iniciarComponentes, since the checkbox listener is attached to
		// tblAsignaturas, which that method creates.
		iniciarTabla();
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro });
		// Runs last because it reads the combo item count and the table row count to enable the
		// buttons.
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);

		// Dispatches by comparing the event source with each stored button instance.
		if (e.getSource() == btnVerAsignaturas) {
			btnVerAsignaturasActionPerformed();
		} else if (e.getSource() == btnLimpiar) {
			btnLimpiarActionPerformed();
		} else if (e.getSource() == btnMarcar) {
			btnMarcarActionPerformed();
		} else if (e.getSource() == btnDesmarcar) {
			btnDesmarcarActionPerformed();
		} else if (e.getSource() == btnBorrarAsignaturas) {
			btnBorrarAsignaturasActionPerformed();
		}
	}

	@Override
	public void salir() {
		// Closing takes two steps when rows are listed: the first call only clears the table, and
		// a second call on the now empty table disposes the dialog.
		if (tblAsignaturas.getRowCount() == 0) {
			// sin resultados
			dispose();
		} else {
			// con resultados
			limpiarForm();
		}
	}

	@Override
	public void setFoco() {
		if (tblAsignaturas.getRowCount() != 0) {
			tblAsignaturas.setSelectedRow(0);
			tblAsignaturas.requestFocus();
		} else {
			cmbCentro.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		// Buttons follow the data. With 8 rows listed, Marcar, Desmarcar and Borrar are enabled
		// and the status label shows the total of 8; with no rows the status text is cleared.
		btnVerAsignaturas.setEnabled(cmbCentro.getItemCount() != 0);
		btnLimpiar.setEnabled(cmbCentro.getItemCount() != 0);
		btnMarcar.setEnabled(tblAsignaturas.getRowCount() != 0);
		btnDesmarcar.setEnabled(tblAsignaturas.getRowCount() != 0);
		btnBorrarAsignaturas.setEnabled(tblAsignaturas.getRowCount() != 0);
		lblEstado.setText(
				tblAsignaturas.getRowCount() == 0 ? null : Misc.getBundle("totalCursosGrupos", new String[] { String.valueOf(tblAsignaturas.getRowCount()) }));
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected void limpiarForm() {
		// Leaves the combo selection and `seleccionados` unchanged; the counter is set again by
		// the next load or by Marcar/Desmarcar.
		modeloAsignaturas.removeAll();
		btnMarcar.setEnabled(false);
		btnDesmarcar.setEnabled(false);
		btnBorrarAsignaturas.setEnabled(false);
		lblCursosGruposSeleccionados.setText(null);
		lblEstado.setText(null);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Manejador de eventos del botón 'Borrar Asignaturas'.
	 */
	private void btnBorrarAsignaturasActionPerformed() {
		// Uses the centre currently selected in the combo. With 12 rows and 12 ticked, the message
		// names only the centre code; with 5 of 12 ticked, it also includes the count 5.
		String msj = seleccionados == tblAsignaturas.getRowCount()
				? Misc.getBundle("BorrarAsignaturas.msg.confirmarBorrar", new String[] { getCentroItemDto().getCodigo() })
				: Misc.getBundle("BorrarAsignaturas.msg.confirmarBorrarSeleccion", new String[] { String.valueOf(seleccionados), getCentroItemDto().getCodigo() });

		// opción por defecto 1 (No); 0 es la respuesta afirmativa
		if (AplOptionPane.showDialog(getContentPane(), msj, Misc.getBundle("BorrarAsignaturas.title"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO,
				1) == 0) {
			// Sets the loading state before the worker is queued; ajustarControles in finished
			// restores the controls afterwards.
			cargandoDatos(Misc.getBundle("BorrarAsignaturas.borrando"));

			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarAsignaturas") {
				String totalAsignaturas;

				@Override
				protected Boolean construct() throws Exception {
					// Collects the ids of the DTOs flagged as selected. The HashSet collapses
					// duplicate ids, so the count reported to the user is the number of distinct
					// ids sent to delete.
					Set<Long> ids = new HashSet<>(lista.stream().filter(p -> p.isSeleccion()).map(CursoDto::getId).collect(Collectors.toList()));
					totalAsignaturas = String.valueOf(ids.size());
					cursoRepository.delete(ids);
					return true;
				}

				@Override
				protected void exceptionManagement(final Exception e) {
					if (e instanceof DataIntegrityViolationException) {
						// Takes the message of the cause's cause, lowercases it with the
						// application locale, and looks for "delete" plus a constraint name to
						// choose which warning to show.
						String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
						String error = null;

						if (msj.contains("delete")) {
							if (msj.contains("aluc_fk_curso")) {
								error = Misc.getBundle("BorrarAsignaturas.errorAlumnos");
							} else if (msj.contains("pret_fk_tema")) {
								error = Misc.getBundle("BorrarAsignaturas.errorPreguntas");
							} else if (msj.contains("exa_fk_curso")) {
								error = Misc.getBundle("BorrarAsignaturas.errorExamenes");
							}

							// Once the message contains "delete", the warning is shown and the
							// base handling is skipped, even when none of the three constraint
							// names matched.
							AplOptionPane.showDialog(getContentPane(), error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
							return;
						}
					}

					super.exceptionManagement(e);
				}

				@Override
				protected void finished(final Boolean data) {
					// Only a non-null result shows the success count and clears the table;
					// ajustarControles runs in either case.
					if (data != null) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("BorrarAsignaturas.msg.asignaturasBorradas", new String[] { totalAsignaturas }),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						limpiarForm();
					}

					ajustarControles();
				}
			};

			worker.queue(getContentPane());
		} else {
			setFoco();
		}
	}

	/**
	 * Manejador de eventos del botón 'Desmarcar'.
	 */
	private void btnDesmarcarActionPerformed() {
		// Resets the counter to zero, then clears both the table cell and the DTO flag of every
		// row so deletion sees no selection.
		seleccionados = 0;
		setCursosGruposSeleccionados();

		for (int i = 0; i < tblAsignaturas.getRowCount(); i++) {
			modeloAsignaturas.setValueAt(Boolean.FALSE, i, SELECCION);
			getDto(i).setSeleccion(false);
		}
	}

	/**
	 * Manejador de eventos del botón 'Limpiar'.
	 */
	private void btnLimpiarActionPerformed() {
		// Index -1 clears the selection. ItemHandler reacts only to SELECTED events, so the form
		// is cleared explicitly right after.
		cmbCentro.setSelectedIndex(-1);
		btnVerAsignaturas.setEnabled(false);
		btnLimpiar.setEnabled(false);
		limpiarForm();
		setFoco();
	}

	/**
	 * Manejador de eventos del botón 'Marcar'.
	 */
	private void btnMarcarActionPerformed() {
		// Sets the counter to the row count, then ticks every cell and DTO flag to match.
		seleccionados = tblAsignaturas.getRowCount();
		setCursosGruposSeleccionados();

		for (int i = 0; i < tblAsignaturas.getRowCount(); i++) {
			modeloAsignaturas.setValueAt(Boolean.TRUE, i, SELECCION);
			getDto(i).setSeleccion(true);
		}
	}

	/**
	 * Manejador de eventos del botón 'Ver Asignaturas'.
	 */
	private void btnVerAsignaturasActionPerformed() {
		cargandoDatos(Misc.getBundle("BorrarAsignaturas.cargando"));
		// Drops the rows of the previous query before the new list is loaded.
		limpiarForm();

		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerAsignaturas") {
			@Override
			protected Boolean construct() throws Exception {
				lista = cursoRepository.findByIdCentro(getCentroItemDto().getId());
				// All rows start checked, as mostrarAsignaturas sets every selection cell to TRUE,
				// so the counter begins at the full list size. The DTO flags are set to true there
				// as well, until Marcar, Desmarcar or a toggle changes them.
				seleccionados = lista.size();
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				// Only a non-null list is shown. An empty result leaves the table empty and tells
				// the user the centre has no subjects; otherwise the selection label shows the
				// full count.
				if (data != null && lista != null) {
					mostrarAsignaturas();

					if (tblAsignaturas.getRowCount() == 0) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", new String[] { getCentroItemDto().getNombre() }),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						setCursosGruposSeleccionados();
					}
				}

				ajustarControles();
			}
		};

		worker.queue(getContentPane());
	}

	/**
	 * Cargar los <i>Centros</i> disponibles.
	 */
	private void cargarCentros() {
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Admin or coordinator users pass null; everyone else passes their own group id.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
				} else {
					// Raised so ItemHandler ignores the selection events fired while the items are
					// added and the initial centre is selected.
					cargando = true;

					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}

					// Preselects the centre given to the constructor, so 'Ver Asignaturas' can be
					// used at once.
					cmbCentro.setSelectedItem(centroItemDto);
					cargando = false;
					btnVerAsignaturas.setEnabled(cmbCentro.getItemCount() != 0);
					btnLimpiar.setEnabled(cmbCentro.getItemCount() != 0);
				}
			}
		};

		worker.queue(getContentPane());
	}

	/**
	 * Obtiene el <i>Centro</i> seleccionado.
	 *
	 * @return el <i>Centro</i> seleccionado.
	 */
	private CentroItemDto getCentroItemDto() {
		// Every query and confirmation message uses this combo selection rather than the
		// centroItemDto field.
		return cmbCentro.getSelectedItem();
	}

	/**
	 * Obtiene el DTO de la fila especificada.
	 *
	 * @param fila fila de la tabla de la cual se desea obtener el DTO
	 * @return el DTO de la fila especificada.
	 */
	private CursoDto getDto(final int fila) {
		// The DTO column holds the CursoDto added by mostrarAsignaturas for that row.
		return (CursoDto) modeloAsignaturas.getValueAt(fila, DTO);
	}

	/**
	 * Inicia los componentes del diálogo.
	 */
	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// A prototype value lets the combo size itself from a ten-character sample instead of
		// measuring every centre.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

		// botones
		btnVerAsignaturas = getButton("btnVerAsignaturas", null, "ver22", AbstractKeyHandler.getText(18));
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));

		// tabla
		tblAsignaturas = getTable("tblAsignaturas");
		lblCursosGruposSeleccionados = getLabel("lblCursosGruposSeleccionados", "");
		btnMarcar = getButton("btnMarcar", null, "marcar18", AbstractKeyHandler.getText(20));
		btnDesmarcar = getButton("btnDesmarcar", null, "desmarcar18", AbstractKeyHandler.getText(22));
		btnBorrarAsignaturas = getButton("btnBorrarAsignaturas", null, "borrar22", AbstractKeyHandler.getText(9));

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Configura la tabla que muestra el resultado.
	 */
	private void iniciarTabla() {
		// añadir columnas
		modeloAsignaturas = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblSiglas.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class), new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig("", Boolean.class, true), new ColumnConfig("", CursoDto.class) });

		// configurar el modelo de la tabla
		MiscComponent.initTable(modeloAsignaturas, tblAsignaturas, new TCapTableCellRenderer(), new int[] { 15, 50, 20, 5, 0 }, new int[] {});
		((JCheckBox) tblAsignaturas.getCellEditor(SELECCION).getComponent()).addItemListener(new CheckBoxItemHandler());
	}

	/**
	 * Inicia el proceso de carga.
	 */
	@PostConstruct
	private void init() {
		// Runs after Spring injection; cargarCentros needs centroRepository, which is not yet set
		// while the constructor runs.
		cargarCentros();
		setVisible(true);
	}

	/**
	 * Muestra las asignaturas del centro.
	 */
	private void mostrarAsignaturas() {
		Object[] datos = new Object[modeloAsignaturas.getColumnCount()];

		for (CursoDto dto : lista) {
			datos[SIGLAS] = dto.getCodigoAsignatura();
			datos[NOMBRE] = dto.getNombreAsignatura();
			datos[CURSO] = dto.getCodigo();
			// Each row starts ticked with its DTO flag set, which is why the load worker sets the
			// counter to the list size.
			datos[SELECCION] = Boolean.TRUE;
			dto.setSeleccion(true);
			datos[DTO] = dto;
			modeloAsignaturas.addRow(datos);
		}
	}

	/**
	 * Muestra los cursos/grupos seleccionados.
	 */
	private void setCursosGruposSeleccionados() {
		lblCursosGruposSeleccionados.setText(Misc.getBundle("BorrarAsignaturas.lblCursosGruposSeleccionados.text", new String[] { String.valueOf(seleccionados) }));
	}

	/**
	 * Manejador de eventos de los <i>JCheckBox</i> de la tabla. Actualiza el número de cursos/grupos seleccionados.
	 */
	private class CheckBoxItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Acts only while the table is editing with a checkbox. It adjusts the counter by one,
			// copies the state to the DTO of the selected row, and stops editing so the value is
			// committed to the model.
			if (tblAsignaturas.getEditorComponent() instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox) tblAsignaturas.getEditorComponent();

				if (checkBox.isSelected()) {
					seleccionados++;
				} else {
					seleccionados--;
				}

				setCursosGruposSeleccionados();
				getDto(tblAsignaturas.getSelectedRow()).setSeleccion(checkBox.isSelected());
				tblAsignaturas.editingStopped(null);
			}
		}
	}

	/**
	 * Recibe notificaciones cuando se cambia el elemento seleccionado en un combo.
	 */
	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Deselection events and events fired during cargarCentros are ignored. Choosing
			// another centre clears rows that belong to the previous one.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (tblAsignaturas.getRowCount() != 0) {
					limpiarForm();
				}
			}
		}
	}

	/**
	 * Manejador de teclado.
	 */
	private class KeyHandler extends DialogKeyHandler {

		private KeyHandler() {
			super(BorrarAsignaturas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Passes the key to the main application before handling it in the dialog.
			TCap.getInstance().fireKeyHandler(e);

			super.keyPressed(e);
			int fila = tblAsignaturas.getSelectedRow();

			// seleccion de filas con teclas
			if (e.getKeyCode() == KeyEvent.VK_SPACE && fila != -1) {
				Boolean sel = (Boolean) modeloAsignaturas.getValueAt(fila, SELECCION);
				modeloAsignaturas.setValueAt(!sel, fila, SELECCION);

				if (sel) {
					seleccionados--;
				} else {
					seleccionados++;
				}

				setCursosGruposSeleccionados();
				getDto(fila).setSeleccion(!sel);
				e.consume();
			} else if (fila != -1) {
				// Up and down move the selection one row and stop at the ends: UP on row 0 keeps
				// row 0, and DOWN on the last row keeps it.
				if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
					if (e.getKeyCode() == KeyEvent.VK_UP) {
						if (fila != 0) {
							fila--;
						}
					} else {
						if (fila != tblAsignaturas.getRowCount() - 1) {
							fila++;
						}
					}

					tblAsignaturas.setSelectedRow(fila);
					e.consume();
				}
			}

			// códigos de acción asignados a los botones en iniciarComponentes()
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 9:
				btnBorrarAsignaturas.doClick();
				break;

			case 18:
				btnVerAsignaturas.doClick();
				break;

			case 16:
				btnLimpiar.doClick();
				break;

			case 20:
				btnMarcar.doClick();
				break;

			case 22:
				btnDesmarcar.doClick();
				break;

			default:
				return;
			}

			e.consume();
		}
	}
}
