/*
 * Shows a dialog that either imports a student list from a CSV or XLSX file into a chosen course,
 * or exports a course's students to a CSV file. The mode is fixed by the constructor's importar
 * flag. The constructor builds the mode-specific controls, and the Spring @PostConstruct init then
 * restores the saved parameters, adjusts the controls and shows the window. Button clicks and
 * keyboard shortcuts reach the import or export handler, which validates with comprobar and then
 * runs a background worker. Import reads the file into the shared lista field, reports unknown
 * headers, confirms through a DatosImportarAlumnos dialog and hands lista to
 * alumnoCursoRepository.importar. Export confirms through DatosExportarAlumnos and writes the file
 * with an ImportExporter.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.type.TipoSexo;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AlumnoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoExportarDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.gui.beans.ImportarExportarAlumnosBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc.Formato;
import com.midanix.tcap.gui.tools.AbstractImportador;
import com.midanix.tcap.gui.tools.AlumnoImporter;
import com.midanix.tcap.gui.tools.DatosExportarAlumnos;
import com.midanix.tcap.gui.tools.DatosImportarAlumnos;
import com.midanix.tcap.gui.tools.ImportExporter;
import com.opencsv.exceptions.CsvDataTypeMismatchException;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Clase para importar o exportar un listado de alumnos
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ImportarExportarAlumnos extends AbstractImportador {
	private static final long serialVersionUID = 9073048741748772177L;
	public static final String IGUAL = "=";
	public static final String TILDE = "~";
	/**
	 * Card names in the pnlBotones CardLayout; the one shown depends on importar, so only one of
	 * the two buttons is visible.
	 */
	private static final String CARD_IMPORTAR = "cardImportar";
	private static final String CARD_EXPORTAR = "cardExportar";
	@Autowired
	private AlumnoRepository alumnoRepository;
	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;
	private JButton btnImportar;
	private JButton btnExportar;
	/**
	 * This one listener instance also runs directly with a null event from ajustarControles, to
	 * apply the format already selected.
	 */
	private final ComboItemHandler comboItemHandler = new ComboItemHandler();
	private final CentroItemDto centroItemDto;
	private final AsignaturaItemDto asignaturaItemDto;
	private final CursoItemDto cursoItemDto;
	/**
	 * Fixed at construction, it selects the window title, the visible button card, whether XLSX is
	 * offered and where focus starts.
	 */
	private final boolean importar;
	private ImportarExportarAlumnosBean bean;
	/**
	 * Students read by the last import after alumnoRepository.comprobarAlumnos; both importers set
	 * it to null when reading fails.
	 */
	private List<AlumnoImporter> lista;
	/**
	 * Set by an importer when it has already reported a read failure itself, so finished skips the
	 * generic warning and may move focus to the separator.
	 */
	private boolean error;

	/**
	 * Constructor
	 *
	 * @param padre           Padre del diálogo
	 * @param centroItemDto   DTO con los datos del centro seleccionado
	 * @param asignaturaItemDto   DTO con los datos de la asignatura seleccionada
	 * @param cursoItemDto   DTO con los datos del curso seleccionado
	 * @param importar True si es importar
	 */
	public ImportarExportarAlumnos(final Window padre, final CentroItemDto centroItemDto, final AsignaturaItemDto asignaturaItemDto,
			final CursoItemDto cursoItemDto, final boolean importar) {
		super(padre, "jfd/ImportarExportarAlumnos.jfd", "ImportarExportarAlumnos");
		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		this.importar = importar;
		// Runs after the fields are assigned, because it reads importar and the DTO-independent
		// form components loaded by super.
		iniciarComponentes();
		// Tab order: format, separator, then file.
		this.setFocusTraversalPolicy(new java.awt.Component[] { cmbFormato, texSeparador, texFichero });
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own actions first; only then is the source compared with the
		// two buttons.
		super.actionPerformed(e);
		if (e.getSource() == btnImportar) {
			btnImportarActionPerformed();
		} else if (e.getSource() == btnExportar) {
			btnExportarActionPerformed();
		}
	}

	@Override
	public void setFoco() {
		// In export mode the format combo is disabled, so focus starts on the separator instead.
		if (importar) {
			cmbFormato.requestFocus();
		} else {
			texSeparador.requestFocus();
		}
	}

	@Override
	public void salir() {
		super.salir();
		dispose();
		// After disposing the dialog, the students panel of the main window is shown again.
		TCap.getInstance().mostrarFicha(TCap.getInstance().getAlumnos());
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Only import lets the user pick a format; export offers CSV alone, since XLSX is removed
		// from its combo.
		cmbFormato.setEnabled(importar);
		comboItemHandler.itemStateChanged(null);
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * On each failed check, a warning is shown, focus is put on the offending field and false is
	 * returned. True means the file and separator are usable for the mode passed in.
	 */
	protected boolean comprobar(final boolean importar) {
		if (!super.comprobar())
		 {
			return false;
		}
		final File f = new File(texFichero.getText());
		if (importar) {
			// Import needs an existing regular file.
			if (!f.isFile() || !f.exists()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficheroIncorrecto"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texFichero.requestFocus();
				return false;
			}
		} else {
			// Export must name a file, not a directory.
			if (f.isDirectory()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texFichero.requestFocus();
				return false;
			}
			// When the parent folder is missing, it is created, and in that branch the filename
			// check and the extension step are skipped.
			if (!f.getAbsoluteFile().getParentFile().exists()) {
				f.getAbsoluteFile().getParentFile().mkdirs();
			} else {
				if (!MiscComponent.checkValidFilename(getContentPane(), texFichero.getText())) {
					texFichero.requestFocus();
					return false;
				}
				// A name typed without an extension gets the selected format's extension, so
				// "alumnos" becomes a file name ending in the CSV extension.
				if (FilenameUtils.getExtension(texFichero.getText()).isEmpty()) {
					texFichero.setText(Misc.getFileWithExtension(f, getFormato().getExtension()));
				}
			}
		}
		// CSV needs a separator because both importCSV and exportarAlumnos take its first
		// character with charAt(0).
		if (getFormato() == Formato.CSV && texSeparador.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.requerido", new String[] { texSeparador.getToolTipText() }),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texSeparador.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	protected ImportadorKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected void guardarParametros() {
		bean.setFormato(getFormato());
		bean.setSeparador(texSeparador.getText());
		// The file path is stored only on import, so export always starts from the default user
		// folder when the parameters are loaded again.
		if (importar) {
			bean.setFichero(texFichero.getText());
		}
		Misc.saveBean(ficheroBean, bean);
	}

	/**
	 * Listener de pulsación del botón Exportar
	 */
	private void btnExportarActionPerformed() {
		// Focus leaves the input fields before their values are validated.
		pnlGeneral.requestFocus();
		if (comprobar(false)) {
			final AbstractAplSwingWorker<AbstractImportador.Proceso, Boolean> worker = new AbstractAplSwingWorker<AbstractImportador.Proceso, Boolean>(CLASE
					+ ".btnExportar") {
				@Override
				public AbstractImportador.Proceso construct() throws IOException {
					// The confirmation dialog receives the saved bean and the selected centre,
					// subject and course. If ask returns false, the worker ends as CANCELADO
					// without writing anything.
					final DatosExportarAlumnos datos = TCap.getBean("datosExportarAlumnos",
							DatosExportarAlumnos.class, TCap.getInstance(), bean, centroItemDto, asignaturaItemDto,
							cursoItemDto);
					if (!ask(datos)) {
						return Proceso.CANCELADO;
					}
					// The progress message appears only after the user confirms.
					cargandoDatos(Misc.getBundle("ImportarExportarAlumnos.exportando"));
					exportarAlumnos(datos.getAlumnos(), datos.getCabecera());
					return Proceso.ACEPTADO;
				}

				@Override
				protected void exceptionManagement(final Exception e) {
					// A ProcessException carries a message meant for the user, so it is shown as a
					// plain warning. Other exceptions go to the default handling.
					if (e instanceof ProcessException) {
						AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"),
								JOptionPane.WARNING_MESSAGE);
					} else {
						super.exceptionManagement(e);
					}
				}

				@Override
				public void finished(final AbstractImportador.Proceso data) {
					// On success the user is told and the dialog closes. Cancellation or a null
					// result re-enables the controls instead.
					if (data != null && data == AbstractImportador.Proceso.ACEPTADO) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Importador.msg.exportar"),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						salir();
					} else {
						ajustarControles();
					}
				}
			};
			worker.execute(getContentPane());
		}
	}

	/**
	 * Listener de pulsación del botón Importar
	 */
	private void btnImportarActionPerformed() {
		pnlGeneral.requestFocus();
		if (comprobar(true)) {
			// Unlike export, the loading message is shown before the worker starts, because the
			// file is read straight away.
			cargandoDatos(Misc.getBundle("ImportarExportarAlumnos.importando"));
			final AbstractAplSwingWorker<AbstractImportador.Proceso, Object> worker = new AbstractAplSwingWorker<AbstractImportador.Proceso, Object>(
					CLASE + ".btnImportar") {
				@Override
				public AbstractImportador.Proceso construct() throws IOException {
					// Cleared on each run, so a failure reported on an earlier attempt does not
					// affect this one.
					error = false;
					final String[][] columnas;
					if (getFormato() == Formato.CSV) {
						columnas = importarCSV();
					} else {
						columnas = importarXLSX();
					}
					// Both importers return null exactly when they set lista to null. So whenever
					// lista has rows, columnas is non-null.
					if (lista != null && !lista.isEmpty()) {
						final StringBuilder aux = new StringBuilder();
						// columnas[0] holds the unrecognised headers, and only the non-empty ones
						// are listed, one "- name" line each.
						for (final String col : columnas[0]) {
							if (col.length() != 0) {
								aux.append("- ").append(col).append("\n");
							}
						}
						// An empty list despite bad headers means every bad header was blank. For
						// example, CSV bad headers [""] give the generic wrong-header message,
						// while ["Edad"] lists "- Edad".
						if (aux.isEmpty()) {
							if (columnas[0].length != 0) {
								ask((OptionDialog) new AplOptionPane(getContainer(), Misc.getBundle("msg.cabeceraErronea"),
										Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE,
										AplOptionPane.Opcion.CONTINUE, 0));
							}
						} else {
							ask((OptionDialog) new AplOptionPane(getContainer(), Misc.getBundle("msg.columnasErroneas", new String[] { aux.toString() }),
									Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE, AplOptionPane.Opcion.CONTINUE,
									0));
						}
						// columnas[1] gives the dialog the file's column names in file order.
						final DatosImportarAlumnos datos = TCap.getBean("datosImportarAlumnos",
								DatosImportarAlumnos.class, TCap.getInstance(), centroItemDto, asignaturaItemDto,
								cursoItemDto, lista, columnas[1]);
						if (!(Boolean) ask(datos)) {
							return Proceso.CANCELADO;
						}
						// The rows are imported into the course chosen in the dialog, and the
						// students panel is told which course was imported.
						alumnoCursoRepository.importar(datos.getCurso(), lista);
						TCap.getInstance().getAlumnos().setCursoImportado(datos.getCurso().getId());
						return Proceso.ACEPTADO;
					}
					// Reached when no rows were read or reading failed.
					return Proceso.SIN_DATOS;
				}

				@Override
				protected void exceptionManagement(Exception e) {
					if (e instanceof DataIntegrityViolationException) {
						// The database message is two cause levels below the Spring exception. It
						// is lower-cased with the application locale so the constraint name and
						// the address pattern match.
						final String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
						// Only violations of the unique-email constraint whose message contains an
						// address get a specific warning. The first address-like text found in the
						// message is shown. Everything else falls through to the default handling.
						if (msj.contains("alu_unq_correo") && msj.contains("@")) {
							final Pattern pattern = Pattern.compile("([a-z0-9_.-]+)@([a-z0-9_.-]+[a-z])");
							final Matcher m = pattern.matcher(msj);
							if (m.find()) {
								AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ImportarExportarAlumnos.msg.errorCorreo", new String[]{m.group()}), Misc.getBundle("msg.aviso"),
										JOptionPane.WARNING_MESSAGE);
								return;
							}
						}
					}
					super.exceptionManagement(e);
				}

				@Override
				public void finished(final AbstractImportador.Proceso data) {
					if (data == Proceso.ACEPTADO) {
						AplOptionPane.showDialog(getContainer(), Misc.getBundle("Importador.msg.importar"),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						salir();
					} else {
						// The generic "could not import" warning is shown only when no importer
						// has already reported the problem through error.
						if (data == Proceso.SIN_DATOS && !error) {
							AplOptionPane.showDialog(getContainer(), Misc.getBundle("msg.errorImportarFichero"),
									Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
						}
						ajustarControles();
						// After a reported CSV failure, focus goes to the separator field;
						// otherwise to the mode's usual first field.
						if (error && getFormato() == Formato.CSV) {
							texSeparador.requestFocus();
						} else {
							setFoco();
						}
					}
				}
			};
			worker.execute(getContentPane());
		}
	}

	/**
	 * Exportar el contenido de la tabla de alumnos a un fichero
	 *
	 * @param lista   Colección con los datos a exportar
	 * @param cabecera Cabecera de la exportación
	 * @throws IOException Error al generar el fichero
	 */
	private void exportarAlumnos(final List<AlumnoCursoExportarDto> lista, final List<String> cabecera) throws IOException {
		final ImportExporter exportador = new ImportExporter();
		// Only the first character of the separator field is used. Values are written without
		// quotes.
		exportador.setSeparator(texSeparador.getText().charAt(0));
		exportador.setEncoding(getCodificacion(false));
		exportador.setFileName(texFichero.getText());
		exportador.setUsaComillas(false);
		alumnoCursoRepository.exportar(lista, exportador, getFormato(), cabecera);
	}

	/**
	 * Cargar los parámetros guardados en el bean
	 */
	private void cargarParametros() {
		bean = getBean(ImportarExportarAlumnosBean.class);
		// A saved XLSX format is not in the export combo, so export falls back to CSV.
		if (!importar && bean.getFormato() == Formato.XLSX) {
			cmbFormato.setSelectedItem(Formato.CSV);
		} else {
			cmbFormato.setSelectedItem(bean.getFormato());
		}
		texSeparador.setText(bean.getSeparador());
		// A saved file path is restored only when importing; otherwise the default user folder is
		// used.
		texFichero.setText(importar && bean.getFichero() != null ? bean.getFichero() : Misc.getDefaultUserFolder());
	}

	/**
	 * Obtener el alumno desde la fila con los datos del fichero Excel
	 *
	 * @param fila     Fila con los datos
	 * @param columnas Columnas que se encuentran en el Excel
	 * @return Alumno
	 */
	private AlumnoImporter getAlumno(final XSSFRow fila, final List<AlumnoField> columnas) {
		final AlumnoImporter alumno = new AlumnoImporter();
		// DataFormatter returns each cell as displayed text, so numeric cells such as an ID or
		// phone number arrive as formatted strings.
		final DataFormatter formatter = new DataFormatter();
		// Cell at index i fills the field of columnas[i]; empty cells leave the field unset, and
		// cells under an unknown header or beyond the known columns are ignored.
		for (int indice = 0; indice < columnas.size(); indice++) {
			if (fila.getCell(indice) != null && columnas.get(indice) != null) {
				final String valor = formatter.formatCellValue(fila.getCell(indice));
				switch (columnas.get(indice)) {
				case DNI:
					alumno.setDni(valor);
					break;
				case NOMBRE:
					alumno.setNombre(valor);
					break;
				case APELLIDOS:
					alumno.setApellidos(valor);
					break;
				case APELLIDO_1:
					alumno.setApellido1(valor);
					break;
				case APELLIDO_2:
					alumno.setApellido2(valor);
					break;
				case NOMBRE_COMPLETO:
					alumno.setNombreCompleto(valor);
					break;
				case CORREO:
					alumno.setCorreo(valor);
					break;
				// Matches the HOMBRE and MUJER codes without regard to case. Any other text,
				// including an empty cell's text, becomes INDEFINIDO.
				case SEXO:
					if (TipoSexo.HOMBRE.getTipo().equalsIgnoreCase(valor)) {
						alumno.setSexo(TipoSexo.HOMBRE);
					} else if (TipoSexo.MUJER.getTipo().equalsIgnoreCase(valor)) {
						alumno.setSexo(TipoSexo.MUJER);
					} else {
						alumno.setSexo(TipoSexo.INDEFINIDO);
					}
					break;
				case MOVIL:
					alumno.setMovil(valor);
					break;
				case OBSERVACIONES:
					alumno.setObservaciones(valor);
					break;
				}
			}
		}
		return alumno;
	}

	/**
	 * Importa un fichero CSV generando una colección de Alumnos
	 *
	 * @return Cabeceras erróneas y cabeceras del fichero CSV, o null si hay un error
	 * @throws IOException Error al leer el fichero
	 */
	private String[][] importarCSV() throws IOException {
		final ImportExporter importer = new ImportExporter();
		importer.setFileName(texFichero.getText());
		importer.setSeparator(texSeparador.getText().charAt(0));
		// The encoding is detected from the file itself. An empty result leaves the importer's
		// default encoding in place.
		final String codificacion = FileMisc.getFileEncoding(new File(texFichero.getText()).getPath());
		if (codificacion.length() != 0) {
			importer.setEncoding(codificacion);
		}
		try {
			importer.runImporterAluCSV();
			// The parsed entries are checked by the repository, and the list it returns becomes
			// lista.
			lista = alumnoRepository.comprobarAlumnos(importer.getDetailAluEntries());
			// Element 0 holds the unknown headers, and element 1 holds every header as read from
			// the file.
			return new String[][] { importer.getBadHeaders().toArray(new String[0]), importer.getHeadEntries() };
		} catch (Exception e) {
			// A data-type mismatch gets no dialog here and leaves error false, so finished then
			// shows the generic import warning. Only a ProcessException marks the failure as
			// already reported.
			if (!(e.getCause() instanceof CsvDataTypeMismatchException)) {
				AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
			}
			if (e instanceof ProcessException) {
				error = true;
			}
			lista = null;
			return null;
		}
	}

	/**
	 * Importa un fichero XLSX generando una colección de Alumnos
	 *
	 * @return Cabeceras erróneas y nombres de las columnas del fichero XLSX, o null si hay un error
	 */
	private String[][] importarXLSX() {
		try {
			// Only the first sheet is read: row 0 holds the headers, and data starts at row 1.
			final XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(texFichero.getText()));
			final XSSFSheet hoja = wb.getSheetAt(0);
			XSSFRow fila;
			final DataFormatter formatter = new DataFormatter();
			// Obtener los nombres de las columnas
			final List<String> errores = new ArrayList<>();
			final List<AlumnoField> columnas = new ArrayList<>();
			fila = hoja.getRow(0);
			// Each header cell maps to the first AlumnoField whose text or name matches, ignoring
			// case and surrounding spaces. Unknown non-empty headers go to errores; an unknown or
			// empty header adds a null column, so later columns keep the cell indexes read in
			// getAlumno.
			for (int i = 0; i < fila.getLastCellNum(); i++) {
				final String valor = formatter.formatCellValue(fila.getCell(i));
				// This local flag only marks whether the current header matched; it is separate
				// from the error field.
				boolean error = true;
				for (final AlumnoField af : AlumnoField.values()) {
					if (valor.trim().equalsIgnoreCase(af.getTexto())
							|| valor.trim().equalsIgnoreCase(af.getNombre())) {
						columnas.add(af);
						error = false;
						break;
					}
				}
				if (error && valor.length() != 0) {
					errores.add(valor);
				}
				if (error) {
					columnas.add(null);
				}
			}
			// Obtener los datos a partir de la segunda fila
			lista = new ArrayList<>();
			// Reading stops at the first missing row, so rows after a gap in the sheet are not
			// imported.
			for (int i = 1; i <= hoja.getLastRowNum(); i++) {
				fila = hoja.getRow(i);
				if (fila == null) {
					break;
				}
				lista.add(getAlumno(fila, columnas));
			}
			wb.close();
			// The students built from the sheet go through the same repository check as the CSV
			// rows.
			lista = alumnoRepository.comprobarAlumnos(lista);
			// Second element of the result: one name per column, "x" for an unrecognised one, in
			// sheet order, passed on to DatosImportarAlumnos as the CSV import does.
			final String[] aux = new String[columnas.size()];
			int i = 0;
			for (final AlumnoField alu : columnas) {
				aux[i++] = alu == null ? "x" : alu.getNombre();
			}
			return new String[][] { errores.toArray(new String[0]), aux };
		} catch (Exception e) {
			String aux = e.getLocalizedMessage();
			// A file in the old binary Excel format gets a specific message, and error is set so
			// finished does not add the generic warning. Any other failure shows its own message,
			// but error stays false.
			if (e instanceof OldExcelFormatException) {
				aux = Misc.getBundle("ImportarExportarAlumnos.msg.excel");
				error = true;
			}
			AplOptionPane.showDialog(getContentPane(), aux, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			lista = null;
			return null;
		}
	}

	private void iniciarComponentes() {
		cmbFormato.addItemListener(comboItemHandler);
		if (!importar) {
			// Export offers only CSV.
			cmbFormato.removeItem(Formato.XLSX);
		}
		lblFichero.setText(Misc.getBundle("ImportarExportarAlumnos.lblFichero.text"));
		MiscComponent.setToolTip(texFichero, Misc.getBundle("ImportarExportarAlumnos.texFichero.toolTipText"));
		final JPanel pnlBotones = getPanel("pnlBotones");
		// 27: acción importar, 28: acción exportar
		btnImportar = getButton("btnImportar", null, "importar22", new String[] { AbstractKeyHandler.getText(AbstractKeyHandler.IMPORTAR) });
		btnExportar = getButton("btnExportar", null, "exportar22", new String[] { AbstractKeyHandler.getText(AbstractKeyHandler.EXPORTAR) });
		((CardLayout) pnlBotones.getLayout()).show(pnlBotones, importar ? CARD_IMPORTAR : CARD_EXPORTAR);
		setTitle(Misc.getBundle("ImportarExportarAlumnos.title." + (importar ? "importar" : "exportar")));
		// Sizes the window relative to the main application panel.
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	@PostConstruct
	private void init() {
		// Runs after Spring has injected the repositories. Parameters are loaded before
		// ajustarControles because the combo handler reads the selected format and the file field.
		cargarParametros();
		ajustarControles();
		setVisible(true);
	}

	private Formato getFormato() {
		return cmbFormato.getSelectedItem();
	}

	/**
	 * Clase para manejar las pulsaciones de teclas
	 */
	private class KeyHandler extends ImportadorKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Shortcuts click the buttons, so they go through the same validation and worker path
			// as a mouse click. Consuming the event stops other handling of the key.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == AbstractKeyHandler.IMPORTAR) {
				btnImportar.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == AbstractKeyHandler.EXPORTAR) {
				btnExportar.doClick();
				e.consume();
			}
		}
	}

	/**
	 * Clase para manejar los eventos del combo
	 */
	private class ComboItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// A null event or a SELECTED event applies the format; DESELECTED events are ignored,
			// so each change is processed once.
			if (e == null || e.getStateChange() == ItemEvent.SELECTED) {
				final String extension = getFormato().getExtension();
				final boolean isCsv = getFormato() == Formato.CSV;
				texSeparador.setEnabled(isCsv);
				// Exporting is possible only with CSV, and the separator is editable only then.
				btnExportar.setEnabled(isCsv);
				if (!texFichero.isEmpty()) {
					final File file = new File(texFichero.getText());
					// A directory path is left as it is. A file path gets its extension changed or
					// added to match the selected format.
					if (file.isDirectory()) {
						return;
					}
					texFichero.setText(Misc.getFileWithExtension(file, extension));
				}
			}
		}
	}
}
