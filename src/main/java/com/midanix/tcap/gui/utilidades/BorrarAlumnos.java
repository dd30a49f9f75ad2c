/*
 * A Swing dialog where the user picks a centre, a subject and a course from three chained combo
 * boxes, lists the students enrolled in that course, ticks or unticks them, and deletes the ticked
 * ones from the course. Loading runs as a chain of background workers: cargarCentros, then
 * cargarAsignaturas, then cargarCursos, each started from the previous one's finished callback.
 * The workers share three pieces of state. The field lista holds the loaded students, and the
 * table rows point at those same objects. The field seleccionados counts the ticked rows. The flag
 * cargando silences the combo listener while items are added from code. Each tick is stored twice,
 * in the table cell and in the student's own seleccion flag, and deletion reads only the flag.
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
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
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
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Diálogo 'Borrar alumnos'
 */
@Component
@Scope("prototype")
public class BorrarAlumnos extends AbstractAplDialog {

	private static final long serialVersionUID = 8500998076314230351L;

	/**
	 * Column indexes into modeloAlumnos. They must match the order of the ColumnConfig array in
	 * iniciarTabla.
	 */
	private static final int DNI = 0;
	private static final int NOMBRE = 1;
	private static final int SELECCION = 2;
	/**
	 * The DTO column holds the row's AlumnoCursoDto itself, so getDto can reach the object behind
	 * any row.
	 */
	private static final int DTO = 3;

	@Autowired private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired private AsignaturaRepository asignaturaRepository;
	@Autowired private CentroRepository centroRepository;
	@Autowired private CursoRepository cursoRepository;

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplLabel lblAlumnosSeleccionados;
	private AplTable tblAlumnos;
	private JButton btnVerAlumnos;
	private JButton btnLimpiar;
	private JButton btnMarcar;
	private JButton btnDesmarcar;
	private JButton btnBorrarAlumnos;

	/**
	 * One listener is shared by all three combo boxes; it tells them apart by the event source.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * The centre, subject and course passed in by the caller. Each is preselected once its combo
	 * box is filled, and these fields never change afterwards. The private getters instead read
	 * whatever the combos currently show.
	 */
	private final CentroItemDto centroItemDto;
	private final AsignaturaItemDto asignaturaItemDto;
	private final CursoItemDto cursoItemDto;
	private AplTableModel modeloAlumnos;
	/**
	 * Students loaded by the last 'Ver alumnos'. Rows keep these same objects in the DTO column,
	 * so setting a row's seleccion flag changes the entry here, which is what deletion filters on.
	 */
	private List<AlumnoCursoDto> lista;
	/**
	 * Number of ticked rows. Marcar, Desmarcar, the checkbox listener and the space key all keep
	 * it in step with the table. It is compared with the row count to choose the confirmation
	 * text.
	 */
	private int seleccionados;
	/**
	 * Set while a finished callback fills a combo and sets its initial item. This makes
	 * ItemHandler ignore the SELECTED events that result, so those events do not start a second
	 * load.
	 */
	private boolean cargando;

	/**
	 * Components and the table are built here, before ajustarControles reads their state. Data is
	 * loaded later, in init, because the autowired repository fields are only set after
	 * construction.
	 */
	public BorrarAlumnos(final Window padre, final CentroItemDto centroItemDto,
			final AsignaturaItemDto asignaturaItemDto, final CursoItemDto cursoItemDto) {
		super(padre, "jfd/BorrarAlumnos.jfd", "BorrarAlumnos");
		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		iniciarComponentes();
		iniciarTabla();
		cargando = false;
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso });
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnVerAlumnos) {
			btnVerAlumnosActionPerformed();
		} else if (e.getSource() == btnLimpiar) {
			btnLimpiarActionPerformed();
		} else if (e.getSource() == btnMarcar) {
			btnMarcarActionPerformed();
		} else if (e.getSource() == btnDesmarcar) {
			btnDesmarcarActionPerformed();
		} else if (e.getSource() == btnBorrarAlumnos) {
			btnBorrarAlumnosActionPerformed();
		}
	}

	/**
	 * With students listed, the first exit only clears the list; a second exit, with an empty
	 * table, closes the dialog.
	 */
	@Override
	public void salir() {
		if (tblAlumnos.getRowCount() == 0) {
			dispose();
		} else {
			limpiarForm();
		}
	}

	@Override
	public void setFoco() {
		if (tblAlumnos.getRowCount() != 0) {
			tblAlumnos.setSelectedRow(0);
			tblAlumnos.requestFocus();
		} else {
			cmbCentro.requestFocus();
		}
	}

	/**
	 * Activa o desactiva los controles segun las condiciones.
	 */
	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		btnVerAlumnos.setEnabled(cmbCurso.getItemCount() != 0);
		btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
		btnMarcar.setEnabled(tblAlumnos.getRowCount() != 0);
		btnDesmarcar.setEnabled(tblAlumnos.getRowCount() != 0);
		btnBorrarAlumnos.setEnabled(tblAlumnos.getRowCount() != 0);
		// The status line is cleared for an empty table; otherwise it shows the row count, for
		// example "12" for twelve rows.
		lblEstado.setText(tblAlumnos.getRowCount() == 0 ? null : Misc.getBundle("totalAlumnos",
				String.valueOf(tblAlumnos.getRowCount())));
		setFoco();
	}

	/**
	 * Muestra la ayuda del diálogo
	 */
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				1);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/**
	 * Inicializa el formulario
	 */
	@Override
	protected void limpiarForm() {
		modeloAlumnos.removeAll();
		btnMarcar.setEnabled(false);
		btnDesmarcar.setEnabled(false);
		btnBorrarAlumnos.setEnabled(false);
		lblAlumnosSeleccionados.setText(null);
		lblEstado.setText(null);
	}

	/**
	 * Valida los campos modificados.
	 */
	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component c) {
		return null;
	}

	/**
	 * Borra los alumnos de la asignatura
	 */
	private void btnBorrarAlumnosActionPerformed() {
		// If every row is ticked, the message names the whole subject and course. With 30 rows and
		// 12 ticked, the selection message is used with "12".
		String msj = seleccionados == tblAlumnos.getRowCount() ? Misc.getBundle("BorrarAlumnos.msg.confirmarBorrar",
				getAsignaturaItemDto().getCodigo(), getAsignaturaItemDto().getNombre(), getCursoItemDto().getCodigo())
				: Misc.getBundle("BorrarAlumnos.msg.confirmarBorrarSeleccion", String.valueOf(seleccionados),
						getAsignaturaItemDto().getCodigo(), getAsignaturaItemDto().getNombre(), getCursoItemDto()
								.getCodigo());
		// Only a return value of 0 starts deletion; any other answer just puts the focus back.
		if (AplOptionPane.showDialog(getContentPane(), msj, Misc.getBundle("BorrarAlumnos.title"),
				3, AplOptionPane.Opcion.YES_NO, 1) == 0) {
			cargandoDatos(Misc.getBundle("BorrarAlumnos.borrando"));
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE
					+ ".btnBorrarAlumnos") {

				String totalAlumnos;

				@Override
				protected Boolean construct() throws Exception {
					// The ids come from the DTO flags in lista, not from the table cells. The set
					// drops repeated ids, so totalAlumnos counts distinct students.
					Set<Long> ids = new HashSet<>(lista.stream().filter(p -> p.isSeleccion()).map(AlumnoCursoDto::getId)
							.collect(Collectors.toList()));
					totalAlumnos = String.valueOf(ids.size());
					alumnoCursoRepository.deleteAlumnos(getCursoItemDto().getId(), ids);
					return true;
				}

				@Override
				protected void finished(final Boolean data) {
					// Only a non-null result reports the count and clears the table.
					// ajustarControles runs in both cases.
					if (data != null) {
						AplOptionPane.showDialog(BorrarAlumnos.this.getContentPane(), Misc.getBundle(
								"BorrarAlumnos.msg.alumnosBorrados", totalAlumnos), Misc.getBundle("msg.informacion"),
								1);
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
	 * Desmarca todos los alumnos
	 */
	private void btnDesmarcarActionPerformed() {
		// The counter is reset first. The loop writes both the cell and the DTO, because deletion
		// reads only the DTO.
		seleccionados = 0;
		setAlumnosSeleccionados();
		for (int i = 0; i < tblAlumnos.getRowCount(); i++) {
			modeloAlumnos.setValueAt(Boolean.FALSE, i, SELECCION);
			getDto(i).setSeleccion(false);
		}
	}

	/**
	 * Borra la lista con los alumnos y reinicia el formulario
	 */
	private void btnLimpiarActionPerformed() {
		// Emptying the subject and course combos leaves nothing to load, so both load buttons are
		// disabled until a centre is chosen again.
		cmbCentro.setSelectedIndex(-1);
		cmbAsignatura.removeAllItems();
		cmbCurso.removeAllItems();
		btnVerAlumnos.setEnabled(false);
		btnLimpiar.setEnabled(false);
		limpiarForm();
		setFoco();
	}

	/**
	 * Marca todos los alumnos
	 */
	private void btnMarcarActionPerformed() {
		seleccionados = tblAlumnos.getRowCount();
		setAlumnosSeleccionados();
		for (int i = 0; i < tblAlumnos.getRowCount(); i++) {
			modeloAlumnos.setValueAt(Boolean.TRUE, i, SELECCION);
			getDto(i).setSeleccion(true);
		}
	}

	/**
	 * Muestra los alumnos matriculados en la asignatura.
	 */
	private void btnVerAlumnosActionPerformed() {
		// The old rows are cleared before the worker starts, so they do not remain on screen while
		// the new course loads.
		cargandoDatos(Misc.getBundle("BorrarAlumnos.cargando"));
		limpiarForm();
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE
				+ ".btnVerAlumnos") {
			@Override
			protected Boolean construct() throws Exception {
				lista = alumnoCursoRepository.findAlumnos(getCursoItemDto().getId());
				// Every loaded student starts ticked, matching the TRUE that mostrarAlumnos writes
				// in each row.
				seleccionados = lista.size();
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				// Rows are filled only when construct returned a result and a list.
				if (data != null && lista != null) {
					mostrarAlumnos();
					if (tblAlumnos.getRowCount() == 0) {
						AplOptionPane.showDialog(BorrarAlumnos.this.getContentPane(),
								Misc.getBundle("msg.noExistenAlumnos"), Misc.getBundle("msg.informacion"), 1);
					} else {
						setAlumnosSeleccionados();
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga las asignaturas
	 */
	private void cargarAsignaturas() {
		// Old subjects are removed before the query, so the combo stays empty until the new
		// centre's subjects arrive.
		cmbAsignatura.removeAllItems();
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {

			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				// With no subjects the chain stops here: the courses are cleared and no course
				// query runs.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
					return;
				}
				cargando = true;
				for (AsignaturaItemDto dto : lista) {
					cmbAsignatura.addItem(dto);
				}
				cmbAsignatura.setSelectedItem(asignaturaItemDto);
				cargando = false;
				// Continues the chain for the subject just selected.
				cargarCursos();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los centros del usuario
	 */
	private void cargarCentros() {
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
				CLASE + ".cargarCentros") {

			@Override
			public List<CentroItemDto> construct() {
				// Admins and coordinators pass null; other users pass their group's id.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData
						.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(BorrarAlumnos.this.getContentPane(),
							Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), 1);
					cmbCentro.setSelectedIndex(-1);
					return;
				}
				cargando = true;
				for (CentroItemDto dto : lista) {
					cmbCentro.addItem(dto);
				}
				cmbCentro.setSelectedItem(centroItemDto);
				cargando = false;
				cargarAsignaturas();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los cursos
	 */
	private void cargarCursos() {
		// Old courses are removed first, so the load buttons see an empty combo until the new list
		// arrives.
		cmbCurso.removeAllItems();
		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
				CLASE + ".cargarCursos") {

			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}

			@Override
			public void finished(final List<CursoItemDto> lista) {
				// An empty course list is not reported. With zero items, both load buttons end up
				// disabled.
				if (lista == null) {
					return;
				}
				cargando = true;
				for (CursoItemDto dto : lista) {
					cmbCurso.addItem(dto);
				}
				cmbCurso.setSelectedItem(cursoItemDto);
				cargando = false;
				btnVerAlumnos.setEnabled(cmbCurso.getItemCount() != 0);
				btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
			}
		};
		worker.queue(getContentPane());
	}

	private AsignaturaItemDto getAsignaturaItemDto() {
		return cmbAsignatura.getSelectedItem();
	}

	private CentroItemDto getCentroItemDto() {
		return cmbCentro.getSelectedItem();
	}

	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedItem();
	}

	/**
	 * Devuelve el alumno de la fila indicada
	 */
	private AlumnoCursoDto getDto(final int fila) {
		// The row number is a model index read from column DTO. Callers pass the table's selected
		// row or loop indexes.
		return (AlumnoCursoDto) modeloAlumnos.getValueAt(fila, DTO);
	}

	/**
	 * Inicia los componentes de la ventana
	 */
	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// The prototype values fix each combo's display width, whatever items are loaded.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
		// The numbers passed to getText are the same action codes that KeyHandler maps to these
		// buttons.
		btnVerAlumnos = getButton("btnVerAlumnos", "btnVerAlumnos.toolTipText", "ver22",
				AbstractKeyHandler.getText(18));
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22",
				AbstractKeyHandler.getText(16));
		tblAlumnos = getTable("tblAlumnos");
		lblAlumnosSeleccionados = getLabel("lblAlumnosSeleccionados", "");
		btnMarcar = getButton("btnMarcar", null, "marcar18", AbstractKeyHandler.getText(20));
		btnDesmarcar = getButton("btnDesmarcar", null, "desmarcar18", AbstractKeyHandler.getText(22));
		btnBorrarAlumnos = getButton("btnBorrarAlumnos", null, "borrar22", AbstractKeyHandler.getText(9));
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Inicia la tabla de alumnos
	 */
	private void iniciarTabla() {
		// The column order matches DNI, NOMBRE, SELECCION and DTO. The name column's header comes
		// from the user's student-name format.
		modeloAlumnos = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig(Misc.getBundle("lblDni.text"), String.class),
				new ColumnConfig(UserData.getInstance().getFormatoAlumno().getText(), String.class),
				new ColumnConfig("", Boolean.class, true), new ColumnConfig("", AlumnoCursoDto.class) });
		// The widths 15, 60, 5 and 0 apply to the four columns in order. A listener on the
		// checkbox editor of the SELECCION column keeps the counter and the DTO flags up to date.
		MiscComponent.initTable(modeloAlumnos, tblAlumnos, new TCapTableCellRenderer(), new int[] { 15, 60, 5, 0 },
				new int[0]);
		((JCheckBox) tblAlumnos.getCellEditor(SELECCION).getComponent()).addItemListener(new CheckBoxItemHandler());

	}

	/**
	 * Runs after the repositories are injected. It starts the centre load, which goes on to
	 * subjects and courses, and shows the dialog.
	 */
	@PostConstruct
	private void init() {
		// Cargar los datos
		cargarCentros();
		setVisible(true);
	}

	/**
	 * Clears everything that depends on a subject, then names the selected centre. This requires
	 * cmbCentro to have a selected item.
	 */
	private void mensajeAsignaturas() {
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		btnVerAlumnos.setEnabled(false);
		btnLimpiar.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
				Misc.getBundle("msg.informacion"), 1);
	}

	/**
	 * Añade a la tabla todos los alumnos que estan en la lista
	 */
	private void mostrarAlumnos() {
		// A single array is filled and passed to addRow for each student. Each row starts ticked.
		Object[] datos = new Object[modeloAlumnos.getColumnCount()];
		for (AlumnoCursoDto dto : lista) {
			datos[DNI] = dto.getDni();
			datos[NOMBRE] = dto.getNombreCompleto();
			datos[SELECCION] = Boolean.TRUE;
			datos[DTO] = dto;
			modeloAlumnos.addRow(datos);
		}
	}

	/**
	 * Muestra el número de alumnos seleccionados
	 */
	private void setAlumnosSeleccionados() {
		// Shows the current value of seleccionados, for example "12".
		lblAlumnosSeleccionados.setText(Misc.getBundle("BorrarAlumnos.lblAlumnosSeleccionados.text",
				String.valueOf(seleccionados)));
	}

	/**
	 * Controla el check de la tabla.
	 */
	private class CheckBoxItemHandler implements ItemListener {
		/**
		 * Reacts only while the table's editor is a checkbox. It moves the counter by one and
		 * copies the state to the DTO of the selected row. editingStopped then ends the edit.
		 */
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (!(tblAlumnos.getEditorComponent() instanceof JCheckBox)) {
				return;
			}
			JCheckBox checkBox = (JCheckBox) tblAlumnos.getEditorComponent();
			if (checkBox.isSelected()) {
				seleccionados++;
			} else {
				seleccionados--;
			}
			setAlumnosSeleccionados();
			getDto(tblAlumnos.getSelectedRow()).setSeleccion(checkBox.isSelected());
			tblAlumnos.editingStopped(null);
		}
	}

	/**
	 * Controla los cambios de selección de los combos
	 */
	private class ItemHandler implements ItemListener {
		/**
		 * Only SELECTED events matter, and none while cargando is set. Any shown students are
		 * cleared because they belong to the previous choice. Changing the course loads nothing;
		 * it only clears the table.
		 */
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			if (cargando) {
				return;
			}
			if (tblAlumnos.getRowCount() != 0) {
				limpiarForm();
			}
			if (e.getSource() == cmbCentro) {
				cargarAsignaturas();
			} else if (e.getSource() == cmbAsignatura) {
				cargarCursos();
			}
		}
	}

	/**
	 * Controla los eventos de teclado
	 */
	private class KeyHandler extends DialogKeyHandler {
		private KeyHandler() {
			super(BorrarAlumnos.this);
		}

		/**
		 * Space toggles the selected row's cell, counter and DTO together. Up and down move the
		 * selection by hand and stop at either end: Up on row 0 stays on row 0. Action codes 18,
		 * 16, 20, 22 and 9 click the matching buttons; any other key returns without being
		 * consumed at the end.
		 */
		@Override
		public void keyPressed(final KeyEvent e) {
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
			int fila = tblAlumnos.getSelectedRow();
			if (fila != -1 && e.getKeyCode() == KeyEvent.VK_SPACE) {
				// The cell holds a Boolean, so !sel flips it. A ticked row lowers the count and an
				// unticked one raises it.
				Boolean sel = (Boolean) modeloAlumnos.getValueAt(fila, SELECCION);
				modeloAlumnos.setValueAt(!sel, fila, SELECCION);
				if (sel) {
					seleccionados--;
				} else {
					seleccionados++;
				}
				setAlumnosSeleccionados();
				getDto(fila).setSeleccion(!sel);
				e.consume();
			} else if (fila != -1 && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)) {
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					if (fila != 0) {
						--fila;
					}
				} else {
					if (fila != tblAlumnos.getRowCount() - 1) {
						++fila;
					}
				}
				tblAlumnos.setSelectedRow(fila);
				e.consume();
			}
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 18:
				btnVerAlumnos.doClick();
				break;
			case 16:
				btnLimpiar.doClick();
				break;
			case 20: // Marcar todos
				btnMarcar.doClick();
				break;
			case 22:
				btnDesmarcar.doClick();
				break;
			case 9:
				btnBorrarAlumnos.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}
	}

}
