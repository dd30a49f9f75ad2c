/*
 * Runs the correction of scanned answer sheets for one exam from a dialog. The centre, subject,
 * course and exam combos are filled by a chain of background workers. Each finished callback fills
 * its combo under the cargando guard and then loads the next level, and the chain ends with the
 * exam's grading formula; ItemHandler restarts it from any level the user changes. Correcting
 * first checks the inputs. When the secondary template is chosen it writes a student identifiers
 * file, then calls examenRepository.corregirTest with values captured from the form, and opens
 * ResultadosCorregir when any sheet failed. Selections, folder, sheet and template types and
 * dynamic dimensions are saved to a CorregirPruebaBean on exit and put back when the dialog is
 * built.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.base.tool.ProcessAdapter;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.CorregirError;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CorregirErrorRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.beans.CorregirPruebaBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapMisc.TipoHoja;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.CriteriosCorreccion;
import com.midanix.tcap.gui.tools.DatosIdentificadores;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.ResultadosCorregir;
import com.midanix.tcap.gui.tools.exam.ProcessExam;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Corrige las hojas de respuestas escaneadas de un examen tipo test. Las imágenes se leen de un
 * directorio, se calculan las notas con los criterios de corrección del examen y los errores se
 * muestran en {@link ResultadosCorregir}, donde cada hoja fallida se corrige a mano.
 */
@Component
@Scope("prototype")
public class CorregirPrueba extends AbstractAplDialog {
	private static final long serialVersionUID = -2215786843601532791L;

	/**
	 * Field injection fills these repositories only after the constructor has run, so none of them
	 * is used until init() starts the centre load.
	 */
	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CorregirErrorRepository corregirErrorRepository;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private ExamenRepository examenRepository;

	/**
	 * Each combo is cleared before its worker refills it, and a user selection in one reloads the
	 * levels below it through ItemHandler.
	 */
	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<ExamenDto> cmbExamen;
	/**
	 * Folder of scanned sheets; comprobar requires an existing directory, and corregir passes its
	 * text to the reader unchanged.
	 */
	private AplTextField texDirectorio;
	private AplTextField texPreguntas;
	private AplTextField texRespuestas;
	private AplTextField texColumnas;
	private AplTextField texPreguntasColumna;
	private AplLabel lblCriterios;
	/**
	 * Both groups are read from the radio buttons' models in iniciarComponentes; their selected
	 * options are the TipoHoja and TipoPlantilla values given to getRadioButton.
	 */
	private ButtonGroup grpTipoHoja;
	private ButtonGroup grpTipoPlantilla;
	/**
	 * Kept as fields for the focus order; rad140x2 also supplies the template group.
	 */
	private JRadioButton radIdentificador;
	private JRadioButton rad140x2;
	private JCheckBox chkRenombrar;
	private JCheckBox chkBorrarNotas;
	private JButton btnExaminar;
	private JButton btnCriterios;
	private JButton btnCorregir;
	private JButton btnErrores;

	/**
	 * One listener serves all four combos; it acts only on SELECTED events while cargando is
	 * false.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Attached to every template button, so the dimension fields are enabled or disabled on each
	 * template change.
	 */
	private final TipoPlantillaItemHandler tipoPlantillaItemHandler = new TipoPlantillaItemHandler();

	/** Criterios de corrección del examen seleccionado. */
	private Formula formula;

	/**
	 * True while a finished callback adds or selects combo items. Without it, each addItem or
	 * selection would fire ItemHandler and start a second, overlapping load of the next level.
	 */
	private boolean cargando = false;
	/**
	 * While true, the subject, course and exam lists select through TCapMisc.selectLastItem;
	 * otherwise they take the first item. It is cleared only after an exam list with at least one
	 * exam has been filled, so later user changes pick the first entry of each lower level.
	 */
	private boolean seleccionarUltimo = true;

	/**
	 * Builds the components from the form first, because the focus order, the saved parameters and
	 * the control adjustment all use them; the database loads wait for init().
	 */
	public CorregirPrueba(final Window padre) {
		super(padre, "jfd/CorregirPrueba.jfd", "CorregirPrueba");
		iniciarComponentes();
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, cmbExamen, texDirectorio, radIdentificador,
				rad140x2, texPreguntas, texRespuestas, texColumnas, texPreguntasColumna, chkRenombrar, chkBorrarNotas });
		// Parameters go in before ajustarControles, so the template fields start enabled or
		// disabled according to the restored template.
		cargarParametros();
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own buttons first; this class's buttons are then routed by
		// event source.
		super.actionPerformed(e);
		if (e.getSource() == btnExaminar) {
			btnExaminarActionPerformed();
		} else if (e.getSource() == btnCriterios) {
			btnCriteriosActionPerformed();
		} else if (e.getSource() == btnCorregir) {
			btnCorregirActionPerformed();
		} else if (e.getSource() == btnErrores) {
			btnErroresActionPerformed();
		}
	}

	@Override
	public void salir() {
		// Selections are saved before the dialog is disposed, then the main window returns to its
		// logo panel.
		guardarParametros();
		dispose();
		TCap.getInstance().panelLogo();
	}

	@Override
	public void setFoco() {
		// An empty exam combo means the cascade did not reach an exam, so focus goes to the top of
		// it instead of the folder field.
		if (cmbExamen.getItemCount() == 0) {
			cmbCentro.requestFocus();
		} else {
			texDirectorio.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		// Runs after the constructor and at the end of each worker callback. It resets the cursor,
		// runs the base class's load and activation steps, and recomputes the template fields and
		// button states before moving the focus.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		ajustarPlantilla();
		ajustarBotones();
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The returned handler maps this dialog's shortcut codes to its buttons.
	 */
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Las acciones sobre el examen solo se habilitan con un examen seleccionado y sus criterios ya
	 * cargados.
	 */
	private void ajustarBotones() {
		// The errors query needs only the exam id, so btnErrores is enabled without waiting for
		// the formula to load.
		final boolean examen = getExamenDto() != null;
		btnCriterios.setEnabled(examen && formula != null);
		btnCorregir.setEnabled(examen && formula != null);
		btnErrores.setEnabled(examen);
	}

	/**
	 * El número de preguntas, respuestas y columnas solo se escribe para la plantilla dinámica; las
	 * demás plantillas tienen unas dimensiones fijas.
	 */
	private void ajustarPlantilla() {
		final boolean dinamica = getTipoPlantilla() == TipoPlantilla.DINAMICA;
		texPreguntas.setEnabled(dinamica);
		texRespuestas.setEnabled(dinamica);
		texColumnas.setEnabled(dinamica);
		texPreguntasColumna.setEnabled(dinamica);
	}

	private void btnCorregirActionPerformed() {
		pnlGeneral.requestFocus();
		// comprobar shows its own warning and moves the focus when a check fails, so this only
		// stops.
		if (!comprobar()) {
			return;
		}
		// The secondary reader matches the sheets against a file with the identifiers of the
		// course, so that file is written first.
		if (getTipoPlantilla() == TipoPlantilla.SECUNDARIA) {
			cargarIdentificadores();
		} else {
			corregir();
		}
	}

	private void btnCriteriosActionPerformed() {
		// The label is rebuilt from formula after setVisible returns, showing whatever the
		// criteria dialog left in that same object.
		TCap.getBean("criteriosCorreccion", CriteriosCorreccion.class, TCap.getInstance(), formula).setVisible(true);
		lblCriterios.setText(TCapMisc.getFormulaText(formula));
		btnCorregir.requestFocus();
	}

	/**
	 * Muestra los errores que quedaron pendientes en la última corrección del examen.
	 */
	private void btnErroresActionPerformed() {
		// Stored errors are read in construct and handled in finished; a null result ends the
		// callback once the controls have been restored.
		cargandoDatos(Misc.getBundle("CorregirPrueba.cargandoErrores"));
		final AbstractAplSwingWorker<List<CorregirError>, Void> worker = new AbstractAplSwingWorker<List<CorregirError>, Void>(CLASE + ".btnErrores") {
			@Override
			protected List<CorregirError> construct() throws Exception {
				return corregirErrorRepository.findErrores(getExamenDto().getId());
			}

			@Override
			protected void finished(final List<CorregirError> errores) {
				ajustarControles();
				if (errores == null) {
					return;
				}
				// An empty list only informs the user; no results dialog is opened.
				if (errores.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CorregirPrueba.msg.sinErrores"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// The stored errors are turned back into a DatosProceso so ResultadosCorregir can
				// list them together with the raw error list.
				mostrarResultados(errores, getDatosProceso(errores));
			}
		};
		worker.queue(getContentPane());
	}

	private void btnExaminarActionPerformed() {
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texDirectorio.getToolTipText());
		// An empty field gives null, which JFileChooser treats as its default directory.
		dialogo.setCurrentDirectory(texDirectorio.isEmpty() ? null : new File(texDirectorio.getText()));
		dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			// A cancelled chooser leaves the field as it was.
			texDirectorio.setText(dialogo.getSelectedFile().toString());
		}
		texDirectorio.requestFocus();
	}

	private void cargarAsignaturas() {
		// The old subjects are removed before the query, so the combo is empty while the worker
		// runs.
		cmbAsignatura.removeAllItems();

		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				// A null result and an empty list both go to mensajeAsignaturas, which also clears
				// the levels below.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					// Filling and selecting under cargando keeps ItemHandler from starting
					// cargarCursos on its own; it is called once, explicitly, after the flag is
					// cleared.
					cargando = true;
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbAsignatura);
					} else {
						cmbAsignatura.setSelectedIndex(0);
					}
					cargando = false;
					cargarCursos();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Administrators and coordinators query with a null group id; every other user
				// passes the id of their own group.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					// With no centre selected the cascade stops here and the lower combos stay
					// empty.
					cmbCentro.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					// Centres always select through selectLastItem, whatever seleccionarUltimo
					// holds.
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					cargarAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		cmbCurso.removeAllItems();

		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {
			@Override
			protected List<CursoItemDto> construct() throws Exception {
				return cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId());
			}

			@Override
			protected void finished(final List<CursoItemDto> lista) {
				// A null result stops the cascade. An empty list still goes on to cargarExamenes,
				// which returns at once because no course is selected.
				if (lista != null) {
					cargando = true;
					for (CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// Reopening a popup that is already showing makes it lay out again for the new
					// item count.
					if (cmbCurso.isPopupVisible()) {
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbCurso);
					} else if (cmbCurso.getItemCount() != 0) {
						cmbCurso.setSelectedIndex(0);
					}
					cargando = false;
					cargarExamenes();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Solo se pueden corregir los exámenes nuevos o ya corregidos; los cerrados no admiten más notas.
	 */
	private void cargarExamenes() {
		cmbExamen.removeAllItems();
		// The formula and its label belong to the previous exam, so they are dropped and the
		// buttons disabled before the new list is loaded.
		formula = null;
		lblCriterios.setText(null);
		ajustarBotones();

		// With no course selected, for example after an empty course list, the exam combo stays
		// empty.
		if (getCursoItemDto() == null) {
			return;
		}

		final AbstractAplSwingWorker<List<ExamenDto>, Void> worker = new AbstractAplSwingWorker<List<ExamenDto>, Void>(CLASE + ".cargarExamenes") {
			@Override
			public List<ExamenDto> construct() {
				return examenRepository.findExamenes(cmbAsignatura.getSelectedItem().getId(), getCursoItemDto().getId(),
						EstadoExamen.NUEVO, EstadoExamen.CORREGIDO);
			}

			@Override
			public void finished(final List<ExamenDto> lista) {
				if (lista != null) {
					cargando = true;
					for (ExamenDto dto : lista) {
						cmbExamen.addItem(dto);
					}
					// With no exams the flag is cleared before returning, and the buttons stay
					// disabled from the ajustarBotones call above.
					if (cmbExamen.getItemCount() == 0) {
						cargando = false;
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbExamen);
						// The first exam fill that finds any exam ends the restore phase described
						// at seleccionarUltimo.
						seleccionarUltimo = false;
					} else {
						cmbExamen.setSelectedIndex(0);
					}
					cargando = false;
					// The formula load is the last step of the cascade.
					cargarFormula();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los criterios de corrección guardados con el examen. Un examen sin criterios se corrige
	 * con la fórmula estándar.
	 */
	private void cargarFormula() {
		// Clearing formula first keeps Criterios and Corregir disabled while the worker runs.
		formula = null;
		lblCriterios.setText(null);
		ajustarBotones();

		final AbstractAplSwingWorker<Formula, Void> worker = new AbstractAplSwingWorker<Formula, Void>(CLASE + ".cargarFormula") {
			@Override
			protected Formula construct() throws Exception {
				Formula aux = examenRepository.findFormula(getExamenDto().getId());
				// Without saved criteria, a new Formula is built whose question total is the first
				// element of the exam's dimension array; an exam whose getDimension starts with 60
				// gets a formula for 60 questions.
				if (aux == null) {
					aux = new Formula();
					aux.setTotalPreguntas(examenRepository.getDimension(getExamenDto().getId())[0]);
				}
				return aux;
			}

			@Override
			protected void finished(final Formula data) {
				formula = data;
				// A null result leaves no formula, so ajustarBotones keeps Criterios and Corregir
				// disabled.
				lblCriterios.setText(data == null ? null : TCapMisc.getFormulaText(data));
				ajustarBotones();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Escribe el fichero de identificadores que lee el programa de corrección secundario. Los
	 * alumnos sin identificador o sin nombre se muestran antes de corregir.
	 */
	private void cargarIdentificadores() {
		cargandoDatos(Misc.getBundle("cargandoAlumno"));
		final AbstractAplSwingWorker<List<String[]>, Void> worker = new AbstractAplSwingWorker<List<String[]>, Void>(CLASE + ".cargarIdentificadores") {
			@Override
			protected List<String[]> construct() throws Exception {
				// identificadores keeps the pairs for the check in finished; lineas holds the same
				// pairs as file lines.
				final List<String[]> identificadores = new ArrayList<>();
				final List<String> lineas = new ArrayList<>();
				for (AlumnoCursoDto dto : alumnoCursoRepository.findAlumnos(getCursoItemDto().getId())) {
					// A missing identifier or name becomes an empty string, which finished then
					// counts as incomplete.
					final String[] aux = new String[] { dto.getIdentificador() == null ? "" : dto.getIdentificador().toString(),
							dto.getNombreCompleto() == null ? "" : dto.getNombreCompleto() };
					identificadores.add(aux);
					// Each line is the identifier and the name joined by a semicolon; a student
					// with identifier 17 and no name gives the line "17;".
					lineas.add(aux[0] + ";" + aux[1]);
				}
				// Files.write with no open options creates the file or truncates an existing one,
				// so each run replaces the previous list.
				Files.write(Paths.get(ProcessExam.IDENTIFIERS_FILE), lineas, StandardCharsets.ISO_8859_1);
				return identificadores;
			}

			@Override
			protected void finished(final List<String[]> identificadores) {
				ajustarControles();
				if (identificadores == null) {
					return;
				}
				// A single student with an empty identifier or an empty name is enough to show the
				// listing and the question below.
				final boolean erroneos = identificadores.stream().anyMatch(i -> i[0].isEmpty() || i[1].isEmpty());
				if (erroneos) {
					new DatosIdentificadores(TCap.getInstance(), identificadores);
					// The question defaults to NO; any answer other than YES cancels the
					// correction and returns the focus.
					if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CorregirPrueba.msg.identificadores"), Misc.getBundle("msg.aviso"),
							JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) != JOptionPane.YES_OPTION) {
						setFoco();
						return;
					}
				}
				// corregir runs only after the file has been written, whether or not any pairs
				// were incomplete.
				corregir();
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarParametros() {
		// The ids are stored as each combo's seleccionarId client property rather than selected,
		// since the combos are still empty at this point.
		final CorregirPruebaBean bean = getBean(CorregirPruebaBean.class);

		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
		cmbExamen.putClientProperty("seleccionarId", bean.getIdExamen());
		texDirectorio.setText(bean.getDirectorioEscaneos());
		MiscComponent.setSelectedButton(grpTipoHoja, bean.getTipoHoja());
		// A template that is not offered here (the secondary one outside Windows, or the dynamic one
		// when it is turned off) falls back to the default of the bean.
		final AbstractButton plantilla = MiscComponent.setSelectedButton(grpTipoPlantilla, bean.getTipoPlantilla());
		// plantilla is null when the saved template has no button in the group, and invisible when
		// iniciarComponentes hid that button.
		if (plantilla == null || !plantilla.isVisible()) {
			MiscComponent.setSelectedButton(grpTipoPlantilla, new CorregirPruebaBean().getTipoPlantilla());
		}
		if (bean.getTipoPlantilla() == TipoPlantilla.DINAMICA) {
			// A stored count of 0 is shown as an empty field.
			texPreguntas.setNumber(bean.getPreguntas() == 0 ? null : bean.getPreguntas());
			texRespuestas.setNumber(bean.getRespuestas() == 0 ? null : bean.getRespuestas());
			texColumnas.setNumber(bean.getColumnas() == 0 ? null : bean.getColumnas());
			texPreguntasColumna.setNumber(bean.getPreguntasColumna() == 0 ? null : bean.getPreguntasColumna());
		}
		// chkBorrarNotas is not restored, so it always starts unticked.
		chkRenombrar.setSelected(bean.isRenombrar());
	}

	private boolean comprobar() {
		// The checks run in order and stop at the first failure, which warns the user, focuses the
		// related control and returns false.
		if (getExamenDto() == null) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", cmbExamen.getToolTipText()), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			cmbExamen.requestFocus();
			return false;
		}
		// An empty field and a path that is not an existing directory are rejected alike.
		if (texDirectorio.isEmpty() || !new File(texDirectorio.getText()).isDirectory()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texDirectorio.requestFocus();
			return false;
		}
		if (getTipoPlantilla() == TipoPlantilla.DINAMICA
				&& !TCapMisc.comprobarHojaDinamica(getContentPane(), texPreguntas, texRespuestas, texColumnas, texPreguntasColumna)) {
			return false;
		}
		// Deleting the marks also removes those of students whose sheets are not in the folder, so
		// the user has to confirm it.
		if (chkBorrarNotas.isSelected() && getExamenDto().getEstado() == EstadoExamen.CORREGIDO
				&& AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CorregirPrueba.msg.borrarNotas", getExamenDto().toString()),
						Misc.getBundle("msg.aviso"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO,
						JOptionPane.NO_OPTION) != JOptionPane.YES_OPTION) {
			// Any answer but YES keeps the dialog open, with focus on the checkbox.
			chkBorrarNotas.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Lanza la lectura de las hojas y el cálculo de las notas. El lector externo informa de cada
	 * alumno corregido, que se muestra en la barra de progreso.
	 */
	private void corregir() {
		cargandoDatos(Misc.getBundle("CorregirPrueba.corrigiendo"));

		final AbstractAplSwingWorker<DatosProceso, Void> worker = new AbstractAplSwingWorker<DatosProceso, Void>(CLASE + ".corregir") {
			// These fields are initialised when the worker object is created, so construct uses
			// the values the form held at that moment instead of reading Swing components from the
			// background thread.
			final CursoItemDto cursoItemDto = getCursoItemDto();
			final ExamenDto examenDto = getExamenDto();
			final String directorio = texDirectorio.getText();
			final TipoIdentificacion tipoIdentificacion = getTipoIdentificacion();
			final TipoPlantilla tipoPlantilla = getTipoPlantilla();
			final boolean dinamica = tipoPlantilla == TipoPlantilla.DINAMICA;
			// The four counts are passed only for the dynamic template; fixed templates send null.
			final Integer preguntas = dinamica ? texPreguntas.getNumber() : null;
			final Integer respuestas = dinamica ? texRespuestas.getNumber() : null;
			final Integer columnas = dinamica ? texColumnas.getNumber() : null;
			final Integer preguntasColumna = dinamica ? texPreguntasColumna.getNumber() : null;
			final boolean renombrar = chkRenombrar.isSelected();
			final boolean borrarNotas = chkBorrarNotas.isSelected();

			@Override
			protected DatosProceso construct() throws Exception {
				// A new Informador receives the reader's progress; formula, unlike the fields
				// above, is read when construct runs.
				return examenRepository.corregirTest(new Informador(), cursoItemDto, examenDto, directorio, tipoIdentificacion, tipoPlantilla,
						preguntas, respuestas, columnas, preguntasColumna, formula, renombrar, borrarNotas);
			}

			@Override
			protected void finished(final DatosProceso datos) {
				ajustarControles();
				// A null result leaves the exam state and the checkbox as they were.
				if (datos == null) {
					return;
				}
				// The local DTO is marked CORREGIDO so a second run in this dialog asks the
				// delete-marks question without reloading the exam list.
				examenDto.setEstado(EstadoExamen.CORREGIDO);
				// Unticking means marks are deleted only on runs where the box is ticked again.
				chkBorrarNotas.setSelected(false);
				if (datos.getResultados().isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.examenCorregido"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					// Passing null errors selects the ResultadosCorregir variant that takes only
					// the fresh process data.
					mostrarResultados(null, datos);
				}
			}
		};
		worker.queue(getContentPane());
	}

	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedItem();
	}

	/**
	 * Rehace los datos de una corrección a partir de los errores guardados. Los errores que
	 * conservan la lectura de la hoja se pueden corregir; el resto solo informa.
	 */
	private DatosProceso getDatosProceso(final List<CorregirError> errores) {
		final DatosProceso datos = new DatosProceso(true);
		for (CorregirError error : errores) {
			// For errors without a stored test, the result and image are passed as null, leaving
			// only the id, file name and message.
			final boolean corregible = error.getTest() != null;
			datos.addFallo(corregible ? error.getExResultado() : null, error.getId(), corregible, corregible ? error.getImagen() : null,
					error.getFichero(), error.getMensaje());
		}
		return datos;
	}

	private ExamenDto getExamenDto() {
		return cmbExamen.getSelectedItem();
	}

	private TipoIdentificacion getTipoIdentificacion() {
		// The selected sheet type supplies the identification type that corregir passes to
		// corregirTest.
		return ((TipoHoja) MiscComponent.getSelectedOption(grpTipoHoja)).getTipoIdentificacion();
	}

	private TipoPlantilla getTipoPlantilla() {
		// The group's selected option is the TipoPlantilla value given to getRadioButton.
		return (TipoPlantilla) MiscComponent.getSelectedOption(grpTipoPlantilla);
	}

	private void guardarParametros() {
		final CorregirPruebaBean bean = new CorregirPruebaBean();
		// An index of -1 means nothing is selected and is saved as a null id.
		bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem().getId());
		bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : getCursoItemDto().getId());
		bean.setIdExamen(cmbExamen.getSelectedIndex() == -1 ? null : getExamenDto().getId());
		bean.setDirectorioEscaneos(texDirectorio.getText());
		bean.setTipoHoja((TipoHoja) MiscComponent.getSelectedOption(grpTipoHoja));
		bean.setTipoPlantilla(getTipoPlantilla());
		// The counts are kept only for the dynamic template; 0 means "read from the database".
		if (bean.getTipoPlantilla() == TipoPlantilla.DINAMICA) {
			bean.setPreguntas(texPreguntas.getNumber(true));
			bean.setRespuestas(texRespuestas.getNumber(true));
			bean.setColumnas(texColumnas.getNumber(true));
			bean.setPreguntasColumna(texPreguntasColumna.getNumber(true));
		}
		bean.setRenombrar(chkRenombrar.isSelected());
		// The bean is written to the base class's ficheroBean.
		Misc.saveBean(ficheroBean, bean);
	}

	private void iniciarComponentes() {
		// Components are looked up by name in the form loaded by the base class, with their texts
		// and tooltips taken from the given keys.
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// A prototype value makes the combo's width come from that sample text instead of its
		// longest item.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

		getLabel("lblExamen", "lblExamen.text");
		cmbExamen = getComboBox("cmbExamen", "cmbExamen.toolTipText");
		cmbExamen.addItemListener(itemHandler);

		getLabel("lblDirectorio");
		texDirectorio = getTextField("texDirectorio", null, false);
		// The shortcut text 19 matches the case 19 branch in KeyHandler, which fires this button
		// only from the folder field.
		btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));

		getPanel("pnlTipoHoja", "pnlTipoHojaRespuesta.title");
		radIdentificador = getRadioButton("radIdentificador", TipoHoja.DI, "");
		radIdentificador.setText(TipoHoja.DI.getText());
		final JRadioButton radCodigoBarras = getRadioButton("radCodigoBarras", TipoHoja.CODIGO_BARRAS, "");
		radCodigoBarras.setText(TCap.getInstance().getProyecto() == null ? Misc.getBundle("GenerarHojaRespuestas.radCodigoBarras.text")
				: TipoHoja.CODIGO_BARRAS.getText());
		// The group comes from the button's model, so both sheet-type buttons must already share
		// one ButtonGroup in the form.
		grpTipoHoja = ((DefaultButtonModel) radIdentificador.getModel()).getGroup();

		getPanel("pnlHojaRespuestas", "pnlHojaRespuestas.title");
		// rad140x2 is kept because its model supplies the template group below.
		rad140x2 = getRadioButtonPlantilla("rad140x2", TipoPlantilla.HR_140x2);
		getRadioButtonPlantilla("rad176x2", TipoPlantilla.HR_176x2);
		getRadioButtonPlantilla("rad120x3", TipoPlantilla.HR_120x3);
		getRadioButtonPlantilla("rad154x3", TipoPlantilla.HR_154x3);
		getRadioButtonPlantilla("rad100x4", TipoPlantilla.HR_100x4);
		getRadioButtonPlantilla("rad132x4", TipoPlantilla.HR_132x4);
		getRadioButtonPlantilla("rad80x5", TipoPlantilla.HR_80x5);
		getRadioButtonPlantilla("rad110x5", TipoPlantilla.HR_110x5);
		final JRadioButton radDinamica = getRadioButton("radDinamica", TipoPlantilla.DINAMICA, "radDinamica.text");
		radDinamica.addItemListener(tipoPlantillaItemHandler);
		// The secondary reader (tcap_tmc) is a Windows program, so its template is offered only there.
		final JRadioButton radSecundaria = getRadioButton("radSecundaria", TipoPlantilla.SECUNDARIA);
		radSecundaria.addItemListener(tipoPlantillaItemHandler);
		radSecundaria.setVisible(MiscComponent.isWindowsOS());
		grpTipoPlantilla = ((DefaultButtonModel) rad140x2.getModel()).getGroup();

		getLabel("lblPreguntas", "lblPreguntas.text");
		texPreguntas = getTextField("texPreguntas", "texPreguntas.toolTipText");
		getLabel("lblRespuestas", "lblRespuestas.text");
		texRespuestas = getTextField("texRespuestas", "texRespuestas.toolTipText");
		getLabel("lblColumnas", "lblColumnas.text");
		texColumnas = getTextField("texColumnas", "texColumnas.toolTipText");
		getLabel("lblPreguntasColumna", "lblPreguntasColumna.text");
		texPreguntasColumna = getTextField("texPreguntasColumna", "texPreguntasColumna.toolTipText");
		// Without the dynamic option only the fixed templates are offered.
		if (!UserData.getInstance().isDinamica()) {
			radDinamica.setVisible(false);
			// Hiding the parent container of texPreguntas hides the block that holds that field.
			texPreguntas.getParent().setVisible(false);
		}

		getPanel("pnlOpciones", "pnlOpciones.title");
		chkRenombrar = getCheckBox("chkRenombrar");
		chkBorrarNotas = getCheckBox("chkBorrarNotas");

		getPanel("pnlCriterios", "pnlCriterios.title");
		lblCriterios = getLabel("lblCriterios", "");
		btnCriterios = getButton("btnCriterios", "btnEditarCriterios.toolTipText", "criterio18", AbstractKeyHandler.getText(AbstractKeyHandler.EDITAR_CRITERIOS));

		// VK_V is the key KeyHandler maps to this button.
		btnCorregir = getButton("btnCorregir", null, "corregir22", AbstractKeyHandler.getText(KeyEvent.VK_V));
		btnErrores = getButton("btnErrores", null, "resultados22", AbstractKeyHandler.getText(18));
	}

	private JRadioButton getRadioButtonPlantilla(final String nombre, final TipoPlantilla tipoPlantilla) {
		// Template buttons take their text from the TipoPlantilla and share the template listener.
		final JRadioButton radio = getRadioButton(nombre, tipoPlantilla, "");
		radio.setText(tipoPlantilla.getTexto());
		radio.addItemListener(tipoPlantillaItemHandler);
		return radio;
	}

	@PostConstruct
	private void init() {
		cargarCentros();
	}

	private void mensajeAsignaturas() {
		// The lower combos and the formula are cleared so nothing left from the previous centre
		// can be corrected; the message names the centre's code.
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		cmbExamen.removeAllItems();
		formula = null;
		lblCriterios.setText(null);
		ajustarBotones();
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Abre la lista de errores de una corrección. Al cerrarla, los errores pendientes quedan guardados
	 * con el examen.
	 */
	private void mostrarResultados(final List<CorregirError> errores, final DatosProceso datos) {
		// ps is true when the main window has a project loaded, and is passed on to
		// ResultadosCorregir.
		final boolean ps = TCap.getInstance().getProyecto() != null;
		// Stored errors use the getBean variant that also receives the error list; a fresh run
		// passes only datos.
		final ResultadosCorregir resultados = errores == null
				? TCap.getBean("resultadosCorregir", ResultadosCorregir.class, TCap.getInstance(), datos, getCursoItemDto(),
						getExamenDto().getId(), getTipoPlantilla(), getTipoIdentificacion(), formula, chkRenombrar.isSelected(), ps)
				: TCap.getBean("resultadosCorregir", ResultadosCorregir.class, TCap.getInstance(), errores, datos, getCursoItemDto(),
						getExamenDto().getId(), getTipoPlantilla(), getTipoIdentificacion(), formula, chkRenombrar.isSelected(), ps);
		// Focus is restored once setVisible returns.
		resultados.setVisible(true);
		setFoco();
	}

	/**
	 * Muestra en la barra de progreso el alumno que se está corrigiendo.
	 */
	private class Informador extends ProcessAdapter<String> {

		@Override
		public void notifyChunck(final String identificador) {
			// Updates are posted to the event thread because the reader reports from the worker's
			// thread; a null or empty identifier shows the generic progress text.
			SwingUtilities.invokeLater(() -> pgbCarga.setString(identificador == null || identificador.isEmpty()
					? Misc.getBundle("CorregirPrueba.corrigiendo")
					: Misc.getBundle("CorregirPrueba.corrigiendoAlumno", identificador)));
		}
	}

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// DESELECTED events from the previous item are ignored, as are all events while a
			// worker is filling combos.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (e.getSource() == cmbCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == cmbAsignatura) {
					cargarCursos();
				} else if (e.getSource() == cmbCurso) {
					cargarExamenes();
				} else if (e.getSource() == cmbExamen) {
					cargarFormula();
				}
			}
		}
	}

	private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {

		private KeyHandler() {
			super(CorregirPrueba.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Every key is offered to the main window's handler before the dialog's own
			// processing.
			TCap.getInstance().fireKeyHandler(e);

			super.keyPressed(e);
			// Codes 18, 19, EDITAR_CRITERIOS and VK_V are the values used for the button shortcut
			// texts in iniciarComponentes.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 18:
					btnErrores.doClick();
					break;

				case 19:
					if (e.getComponent() == texDirectorio) {
						btnExaminar.doClick();
					}
					break;

				case AbstractKeyHandler.EDITAR_CRITERIOS:
					btnCriterios.doClick();
					break;

				case KeyEvent.VK_V:
					btnCorregir.doClick();
					break;

				// Unmatched codes return without consuming the event.
				default:
					return;
			}
			e.consume();
		}
	}

	private class TipoPlantillaItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Runs on both selection and deselection, so the dimension fields follow every
			// template change.
			ajustarPlantilla();
			// Only selecting the dynamic template moves the focus to its first count field.
			if (e.getStateChange() == ItemEvent.SELECTED && getTipoPlantilla() == TipoPlantilla.DINAMICA) {
				texPreguntas.requestFocus();
			}
		}
	}
}
