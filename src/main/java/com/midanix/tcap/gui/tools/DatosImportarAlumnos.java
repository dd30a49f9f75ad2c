/*
 * Shows, in a table, the students read from an import file before they are imported, with the
 * reasons why each one cannot be imported, and lets the user choose the centre, subject and
 * course. The constructor builds the table at once from the list it receives, and init then loads
 * the combos in a chain of background workers, preselecting the centre, subject and course it was
 * given. The errores list runs parallel to both the student list and the table rows: the renderer
 * colours rows by it, and accepting removes the students whose entry is not null from the caller's
 * list. The caller reads getValue to learn whether the user accepted, and getCurso for the chosen
 * course.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Muestra los alumnos leídos de un fichero antes de importarlos y el curso en el que se van a
 * importar. Los alumnos con errores se marcan con el motivo y no se importan.
 */
@Component
@Scope("prototype")
public class DatosImportarAlumnos extends AbstractAplDialog implements OptionDialog<Boolean> {
	private static final long serialVersionUID = -7130218466713406125L;

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CursoRepository cursoRepository;

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplLabel lblErroneos;
	private AplTable tblAlumnos;
	private JButton btnAceptar;

	private final ItemHandler itemHandler = new ItemHandler();

	/**
	 * The preselected items are matched in the combos by setSelectedItem; one that is not found
	 * falls back to the first item.
	 */
	private final CentroItemDto centroItemDto;
	private final AsignaturaItemDto asignaturaItemDto;
	private final CursoItemDto cursoItemDto;
	/**
	 * This is the caller's list; accepting removes the erroneous students from it.
	 */
	private final List<AlumnoImporter> lista;

	/** Campos que se muestran, en el orden de las columnas del fichero. */
	private final List<AlumnoField> campos = new ArrayList<>();

	/** Motivos por los que no se importa cada alumno; {@code null} si es correcto. */
	private final List<String> errores = new ArrayList<>();

	private AplTableModel modeloAlumnos;
	/**
	 * aceptar stays false unless the import is confirmed; getValue returns it.
	 */
	private boolean aceptar = false;
	private boolean cargando = false;

	/**
	 * @param padre ventana padre
	 * @param centroItemDto centro elegido para la importación
	 * @param asignaturaItemDto asignatura elegida para la importación
	 * @param cursoItemDto curso elegido para la importación
	 * @param lista alumnos leídos del fichero, ya comprobados
	 * @param columnas nombres de las columnas del fichero
	 */
	public DatosImportarAlumnos(final Window padre, final CentroItemDto centroItemDto, final AsignaturaItemDto asignaturaItemDto,
			final CursoItemDto cursoItemDto, final List<AlumnoImporter> lista, final String[] columnas) {
		super(padre, "jfd/DatosImportarAlumnos.jfd", "DatosImportarAlumnos");

		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		this.lista = lista;

		// The table is filled here from lista, while the combos are filled later by init.
		iniciarComponentes();
		iniciarTabla(columnas);
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, tblAlumnos });
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}
	}

	/**
	 * Curso en el que se importan los alumnos.
	 *
	 * @return el curso elegido
	 */
	public CursoItemDto getCurso() {
		// Null when no course is selected.
		return cmbCurso.getSelectedItem();
	}

	@Override
	public Boolean getValue() {
		return aceptar;
	}

	@Override
	public void salir() {
		// Closing without accepting leaves aceptar false.
		dispose();
	}

	@Override
	public final void setFoco() {
		if (tblAlumnos.getRowCount() != 0) {
			if (tblAlumnos.getSelectedRow() == -1) {
				tblAlumnos.setSelectedRow(0);
			}
			tblAlumnos.requestFocus();
		} else {
			cmbCentro.requestFocus();
		}
	}

	@Override
	public void showDialog() {
		setVisible(true);
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		// Accepting needs at least one course and at least one student without errors.
		btnAceptar.setEnabled(cmbCurso.getItemCount() != 0 && getTotalCorrectos() != 0);
		// The total counts every student read, erroneous ones included.
		lblEstado.setText(Misc.getBundle("totalAlumnos", String.valueOf(lista.size())));
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Los alumnos con errores se quitan de la lista, así que solo se importan los correctos.
	 */
	private void btnAceptarActionPerformed() {
		if (getCurso() == null) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido", cmbCurso.getToolTipText()), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			cmbCurso.requestFocus();
			return;
		}
		final int correctos = getTotalCorrectos();
		// With 30 students and 3 erroneous, the second message is shown with 3 and 27; when all
		// are correct the first message gives the correct count only.
		final String mensaje = correctos == lista.size()
				? Misc.getBundle("DatosImportarAlumnos.msg.importar", String.valueOf(correctos), getCurso().toString())
				: Misc.getBundle("DatosImportarAlumnos.msg.importarErroneos", String.valueOf(lista.size() - correctos), String.valueOf(correctos),
						getCurso().toString());
		if (AplOptionPane.showDialog(this, mensaje, getTitulo(), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO,
				JOptionPane.NO_OPTION) != JOptionPane.YES_OPTION) {
			setFoco();
			return;
		}
		// Removal runs backwards so each removal shifts only indexes already visited; errores was
		// built in the same order as lista, so index i refers to the same student in both.
		for (int i = lista.size() - 1; i >= 0; i--) {
			if (errores.get(i) != null) {
				lista.remove(i);
			}
		}
		aceptar = true;
		salir();
	}

	private void cargarAsignaturas() {
		cmbAsignatura.removeAllItems();
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
					return;
				}
				cargando = true;
				for (final AsignaturaItemDto dto : lista) {
					cmbAsignatura.addItem(dto);
				}
				// The subject given to the constructor is preselected when the list holds it;
				// otherwise the first subject is.
				cmbAsignatura.setSelectedItem(asignaturaItemDto);
				if (cmbAsignatura.getSelectedIndex() == -1) {
					cmbAsignatura.setSelectedIndex(0);
				}
				cargando = false;
				cargarCursos();
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Admin or coordinator users pass null, and other users pass their group id.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
					return;
				}
				cargando = true;
				for (final CentroItemDto dto : lista) {
					cmbCentro.addItem(dto);
				}
				// The centre given to the constructor is preselected when the list holds it;
				// otherwise the first centre is.
				cmbCentro.setSelectedItem(centroItemDto);
				if (cmbCentro.getSelectedIndex() == -1) {
					cmbCentro.setSelectedIndex(0);
				}
				cargando = false;
				cargarAsignaturas();
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		cmbCurso.removeAllItems();
		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {
			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId());
			}

			@Override
			public void finished(final List<CursoItemDto> lista) {
				if (lista != null) {
					cargando = true;
					for (final CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// With no courses the selection stays at -1 and the accept button stays
					// disabled.
					cmbCurso.setSelectedItem(cursoItemDto);
					if (cmbCurso.getSelectedIndex() == -1 && cmbCurso.getItemCount() != 0) {
						cmbCurso.setSelectedIndex(0);
					}
					cargando = false;
				}
				// Runs even for a null list, so the button always matches the current course list.
				btnAceptar.setEnabled(cmbCurso.getItemCount() != 0 && getTotalCorrectos() != 0);
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Motivos por los que un alumno no se puede importar, con las mismas reglas que
	 * {@link AlumnoImporter#validar()}.
	 *
	 * @return los motivos separados por comas, o {@code null} si el alumno es correcto
	 */
	private String getErrores(final AlumnoImporter alumno) {
		// When validar passes the student is correct; otherwise each check below adds its own
		// reason.
		if (alumno.validar()) {
			return null;
		}
		final List<String> motivos = new ArrayList<>();
		for (ConstraintViolation<AlumnoImporter> cv : alumno.validate()) {
			// Each bean validation failure is shown as its property path and message.
			motivos.add(cv.getPropertyPath() + ": " + cv.getMessage());
		}
		// The DNI check runs only when the user's setting asks for DNI validation.
		if (UserData.getInstance().isValidarDni() && (alumno.getDni() == null || !Misc.nifValidation(alumno.getDni()))) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.dni"));
		}
		if (alumno.getCorreo() != null && !MiscBase.isEmail(alumno.getCorreo())) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.correo"));
		}
		if (alumno.getNombre() == null) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.nombre"));
		}
		if (alumno.isIdentificadorDuplicado()) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.identificadorDuplicado"));
		}
		if (alumno.isIdentificadorExiste()) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.identificadorExiste"));
		}
		if (alumno.isDniDuplicado()) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.dniDuplicado"));
		}
		if (alumno.isNiuDuplicado()) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.niuDuplicado"));
		}
		if (alumno.isCorreoDuplicado()) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.correoDuplicado"));
		}
		if (alumno.isDniIncorrecto()) {
			motivos.add(Misc.getBundle("DatosImportarAlumnos.error.dniIncorrecto"));
		}
		// If validar failed but none of these checks matched, an empty string is returned, and
		// since it is not null the student still counts as erroneous.
		return String.join(", ", motivos);
	}

	private int getTotalCorrectos() {
		// Correct students are the null entries of errores.
		return (int) errores.stream().filter(e -> e == null).count();
	}

	/**
	 * Valor de un campo del alumno tal como se ha leído del fichero.
	 */
	private Object getValor(final AlumnoImporter alumno, final AlumnoField campo) {
		switch (campo) {
			case DNI:
				return alumno.getDni();
			case IDENTIFICADOR:
				return alumno.getIdentificador();
			case NIU:
				return alumno.getNiu();
			case NOMBRE:
				return alumno.getNombre();
			case APELLIDOS:
				return alumno.getApellidos();
			case APELLIDO_1:
				return alumno.getApellido1();
			case APELLIDO_2:
				return alumno.getApellido2();
			case NOMBRE_COMPLETO:
				return alumno.getNombreCompleto();
			case CORREO:
				return alumno.getCorreo();
			case SEXO:
				// Sex is shown through its toString, or left empty when absent.
				return alumno.getSexo() == null ? null : alumno.getSexo().toString();
			case MOVIL:
				return alumno.getMovil();
			case OBSERVACIONES:
				return alumno.getObservaciones();
			default:
				return null;
		}
	}

	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXX"));

		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		// The course combo has no listener because no other combo depends on it.
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

		tblAlumnos = getTable("tblAlumnos");

		// A colour swatch beside the error count, painted with the selected-error colour.
		getLabel("lblColorErroneos", "").setBackground(AplTableCellRenderer.ERROR_SELECTED);
		lblErroneos = getLabel("lblErroneos", "");

		btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 6);
	}

	/**
	 * Una columna por cada columna reconocida del fichero; el identificador se muestra siempre,
	 * porque se calcula del DNI cuando el fichero no lo trae. La última columna da los errores.
	 */
	private void iniciarTabla(final String[] columnas) {
		// The identifier is added first, so it is always the first data column.
		campos.add(AlumnoField.IDENTIFICADOR);
		if (columnas != null) {
			for (final String columna : columnas) {
				for (final AlumnoField campo : AlumnoField.values()) {
					// A header matches a field when, trimmed and ignoring case, it equals the
					// field's name or text. The first matching field wins, a field already present
					// is not added twice, and headers that match nothing get no column.
					if (columna != null && (columna.trim().equalsIgnoreCase(campo.getNombre()) || columna.trim().equalsIgnoreCase(campo.getTexto()))) {
						if (!campos.contains(campo)) {
							campos.add(campo);
						}
						break;
					}
				}
			}
		}

		// Two extra columns, the row number and the errors; with 3 fields the table has 5 columns.
		final ColumnConfig[] configuracion = new ColumnConfig[campos.size() + 2];
		configuracion[0] = new ColumnConfig("", Integer.class);
		for (int i = 0; i < campos.size(); i++) {
			// The identifier column is typed Integer and every other field column String.
			configuracion[i + 1] = new ColumnConfig(campos.get(i).getTexto(),
					campos.get(i) == AlumnoField.IDENTIFICADOR ? Integer.class : String.class);
		}
		configuracion[campos.size() + 1] = new ColumnConfig(Misc.getBundle("DatosImportarAlumnos.errores"), String.class);

		modeloAlumnos = new AplTableModel(configuracion);
		MiscComponent.initBasicTable(modeloAlumnos, tblAlumnos, new AlumnosTableCellRenderer());
		// The error colour is looked up by row, so the rows keep the order of the file.
		tblAlumnos.setColumnSorting(false);
		mostrarAlumnos();
	}

	@PostConstruct
	private void init() {
		aceptar = false;
		cargarCentros();
	}

	private void mensajeAsignaturas() {
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		btnAceptar.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void mostrarAlumnos() {
		// One row buffer is filled for each student in turn.
		final Object[] datos = new Object[modeloAlumnos.getColumnCount()];
		int fila = 0;
		// errores is rebuilt in the same order as lista and the rows.
		errores.clear();
		for (final AlumnoImporter alumno : lista) {
			final String error = getErrores(alumno);
			datos[0] = ++fila;
			for (int i = 0; i < campos.size(); i++) {
				datos[i + 1] = getValor(alumno, campos.get(i));
			}
			datos[campos.size() + 1] = error;
			errores.add(error);
			modeloAlumnos.addRow(datos);
		}

		final int erroneos = lista.size() - getTotalCorrectos();
		// The count turns the error colour when at least one student will be skipped.
		lblErroneos.setForeground(erroneos > 0 ? TCapMisc.TEXT_ERROR_COLOR : Color.BLACK);
		lblErroneos.setText(Misc.getBundle("DatosImportarAlumnos.lblErroneos.text", String.valueOf(erroneos)));
		MiscComponent.resizeTableColumns(tblAlumnos, modeloAlumnos);
	}

	/**
	 * Las filas de los alumnos que no se van a importar se pintan con el color de error.
	 */
	private class AlumnosTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
			// The bounds check covers rows painted before errores holds an entry for them.
			if (row < errores.size() && errores.get(row) != null) {
				return isSelected ? AplTableCellRenderer.ERROR_SELECTED : AplTableCellRenderer.ERROR;
			}
			return super.getBackgroundColor(isSelected, row, column);
		}
	}

	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Deselection events and selections made while filling are ignored.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (e.getSource() == cmbCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == cmbAsignatura) {
					cargarCursos();
				}
			}
		}
	}

	private class KeyHandler extends DialogKeyHandler {
		private KeyHandler() {
			super(DatosImportarAlumnos.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// The base handler runs first; only the accept action is consumed here.
			super.keyPressed(e);
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 14) {
				btnAceptar.doClick();
				e.consume();
			}
		}
	}
}
