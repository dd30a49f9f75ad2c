/*
 * Lists, recalculates and exchanges the marks of one exam for one course. The same centre,
 * subject, course and exam cascade fills four combos through chained background workers under the
 * cargando guard. Its last step loads the marks into an eleven-column table whose hidden last
 * column carries each row's AlumnoNotaDto. The table actions (view sheet, student record, delete
 * mark, recalculate, statistics, workbook export and import, mail) read those DTOs and the
 * editable tick and model columns, run repository calls in workers, and mostly reload the table
 * afterwards. The report side builds a Jasper print from a fresh query, and tipoProceso decides
 * which exam states are listed and whether the test-only actions are shown.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.beans.NotasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ModificarAlumno;
import com.midanix.tcap.gui.tools.ShowHelp;
import com.midanix.tcap.gui.utilidades.ConsultarEstadisticas;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Notas de los alumnos de un curso en un examen corregido: listado, recálculo, exportación e
 * importación en un libro Excel, envío por correo, estadísticas y datos del alumno.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class Notas extends AbstractAplReport {

	private static final long serialVersionUID = -6313517409427716540L;

	/**
	 * Extension used for the chooser filter, the proposed file name and the exported file.
	 */
	private static final String XLSX = "xlsx";

	/**
	 * Column indexes into modeloNotas; they must follow the order of the ColumnConfig array and of
	 * the width array in iniciarTabla.
	 */
	private static final int SELECCION = 0;
	private static final int IDENTIFICADOR = 1;
	private static final int DNI = 2;
	private static final int NOMBRE = 3;
	private static final int MODELO = 4;
	private static final int ACIERTOS = 5;
	private static final int FALLOS = 6;
	private static final int BLANCOS = 7;
	private static final int NOTA = 8;
	private static final int CORREO = 9;
	/**
	 * The hidden column that carries each row's AlumnoNotaDto for every table action.
	 */
	private static final int DTO = 10;

	/**
	 * Field injection fills these only after the constructor has run, so the first query waits for
	 * init().
	 */
	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private ExamenRepository examenRepository;

	@Autowired
	private NotaRepository notaRepository;

	/**
	 * Each combo is cleared before its worker refills it, and a user selection reloads the levels
	 * below through ItemHandler.
	 */
	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<ExamenDto> cmbExamen;
	private AplTable tblNotas;
	/**
	 * chkMostrarNombre also changes the table query; chkOcultarDni, chkMostrarAciertos and
	 * chkMostrarCodigo only shape the report, and chkMostrarCodigo also shapes the export.
	 */
	private JCheckBox chkOcultarDni;
	private JCheckBox chkMostrarNombre;
	private JCheckBox chkMostrarAciertos;
	private JCheckBox chkMostrarCodigo;
	private JButton btnVerHoja;
	private JButton btnAlumno;
	private JButton btnRecalcular;
	private JButton btnBorrarNota;
	private JButton btnEstadisticas;
	private JButton btnExportarNotas;
	private JButton btnImportarNotas;
	private JButton btnCorreo;

	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Fixed at construction. TEST lists the test exam states and keeps the test-only actions; any
	 * other value lists the DESARROLLO states and hides them.
	 */
	private final TCapMisc.TipoProceso tipoProceso;

	/**
	 * Built in iniciarTabla as a NotasTableModel, which limits editing to the tick and model
	 * columns.
	 */
	private AplTableModel modeloNotas;

	/** Ruta del último libro Excel exportado o importado. */
	private String importarExportar;

	/**
	 * True while a finished callback adds or selects combo items, so ItemHandler does not start a
	 * second load of the next level.
	 */
	private boolean cargando = false;
	/**
	 * While true, subjects, courses and exams select through TCapMisc.selectLastItem; it is
	 * cleared after the first exam list that finds any exam.
	 */
	private boolean seleccionarUltimo = true;

	public Notas(final Window padre, final TCapMisc.TipoProceso tipoProceso) {
		super(padre, "jfd/Notas.jfd", "Notas", false, false, false);
		// tipoProceso is set before iniciarComponentes, which hides buttons according to it, and
		// the table exists before cargarParametros and ajustarControles use it.
		this.tipoProceso = tipoProceso;
		iniciarComponentes();
		iniciarTabla();
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, cmbExamen, chkOcultarDni, chkMostrarNombre,
				chkMostrarAciertos, chkMostrarCodigo, cmbFormato, texFichero });
		cargarParametros();
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base report buttons are handled first; the rest are routed by source.
		super.actionPerformed(e);
		if (e.getSource() == btnVerHoja) {
			btnVerHojaActionPerformed();
		} else if (e.getSource() == btnAlumno) {
			btnAlumnoActionPerformed();
		} else if (e.getSource() == btnRecalcular) {
			btnRecalcularActionPerformed();
		} else if (e.getSource() == btnBorrarNota) {
			btnBorrarNotaActionPerformed();
		} else if (e.getSource() == btnEstadisticas) {
			btnEstadisticasActionPerformed();
		} else if (e.getSource() == btnExportarNotas) {
			btnExportarNotasActionPerformed();
		} else if (e.getSource() == btnImportarNotas) {
			btnImportarNotasActionPerformed();
		} else if (e.getSource() == btnCorreo) {
			btnCorreoActionPerformed();
		} else if (e.getSource() == chkMostrarNombre) {
			// Showing names changes what findNotas returns, so the table is reloaded rather than
			// just repainted.
			cargarNotas();
		}
	}

	@Override
	public void salir() {
		guardarParametros();
		dispose();
		TCap.getInstance().panelLogo();
	}

	@Override
	public void setFoco() {
		// An empty table sends focus to the top of the cascade.
		if (tblNotas.getRowCount() == 0) {
			cmbCentro.requestFocus();
		} else {
			if (tblNotas.getSelectedRow() == -1) {
				// A filled table always gets a selected row, so the row actions can be used at
				// once.
				tblNotas.setSelectedRow(0);
			}
			tblNotas.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		if (UserData.getInstance().isModoEvaluacion()) {
			// Evaluation mode keeps the format fixed; cargarParametros has already set it to PDF
			// there.
			cmbFormato.setEnabled(false);
		}
		ajustarBotones();
		// The status label shows the row count, or nothing for an empty table.
		lblEstado.setText(tblNotas.getRowCount() == 0 ? null : Misc.getBundle("totalAlumnos", String.valueOf(tblNotas.getRowCount())));
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected void cargarParametros() {
		// The ids are stored as client properties since the combos are still empty here.
		final NotasBean bean = getBean(NotasBean.class);

		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
		cmbExamen.putClientProperty("seleccionarId", bean.getIdExamen());
		chkOcultarDni.setSelected(bean.isOcultarDni());
		chkMostrarNombre.setSelected(bean.isMostrarNombre());
		chkMostrarAciertos.setSelected(bean.isMostrarAciertos());
		chkMostrarCodigo.setSelected(bean.isMostrarCodigo());
		// Evaluation mode and a missing saved format both give PDF.
		cmbFormato.setSelectedItem(UserData.getInstance().isModoEvaluacion() || bean.getFormato() == null ? EnumData.FormatoListado.PDF
				: bean.getFormato());
		// The bean starts with the default folder only; the report name is added to it.
		if (bean.getFichero() == null || new File(bean.getFichero()).isDirectory()) {
			// With saved folder D and PDF chosen, the field becomes D joined with the
			// Notas.listado text, a dot and the PDF extension; with nothing saved, the default
			// user folder takes D's place.
			texFichero.setText(Paths.get(bean.getFichero() == null ? Misc.getDefaultUserFolder() : bean.getFichero(),
					Misc.getBundle("Notas.listado") + "." + cmbFormato.getSelectedItem().getExtension()).toString());
		} else {
			texFichero.setText(bean.getFichero());
		}
		// Restores the workbook path used by the export and import choosers.
		importarExportar = bean.getImportarExportar();
	}

	protected boolean comprobar() {
		// The report only needs an exam; an empty list is handled in generarInforme.
		if (getExamenDto() == null) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", cmbExamen.getToolTipText()), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			cmbExamen.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected JasperPrint generarInforme() throws JRException {
		// The report queries the notes again instead of reading the table, so chkOcultarDni can
		// apply to it.
		final List<AlumnoNotaDto> lista = notaRepository.findNotas(getCursoItemDto(), getExamenDto(), chkMostrarNombre.isSelected(),
				chkOcultarDni.isSelected());
		if (lista == null || lista.isEmpty()) {
			// No notes gives a null print, and the report parameters are not built at all.
			return null;
		}
		setParametros();
		return rellenarInforme("/jasper/Notas.jasper", parametros, lista);
	}

	protected void guardarParametros() {
		final NotasBean bean = new NotasBean();
		bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
		// An index of -1 means no selection and is saved as a null id.
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : getAsignaturaItemDto().getId());
		bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : getCursoItemDto().getId());
		bean.setIdExamen(cmbExamen.getSelectedIndex() == -1 ? null : getExamenDto().getId());
		bean.setOcultarDni(chkOcultarDni.isSelected());
		bean.setMostrarNombre(chkMostrarNombre.isSelected());
		bean.setMostrarAciertos(chkMostrarAciertos.isSelected());
		bean.setMostrarCodigo(chkMostrarCodigo.isSelected());
		bean.setFormato(cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		// importarExportar is saved as last set by an export or import.
		bean.setImportarExportar(importarExportar);
		Misc.saveBean(ficheroBean, bean);
	}

	protected void setParametros() {
		// Parameters are rebuilt from the defaults on each report, so nothing carries over from a
		// previous exam.
		parametros = TCapMisc.getDefaultParameters();

		final Asignatura asignatura = asignaturaRepository.findById(getAsignaturaItemDto().getId()).orElse(null);
		// The logo is added only when the subject's centre has an image.
		if (asignatura.getCentro().getImagen() != null) {
			parametros.put("logo", asignatura.getCentro().getImagen().getImagenIcon().getImage());
		}
		// Centre and subject are shown as name followed by code in brackets.
		parametros.put("textoCentro", asignatura.getCentro().getNombre() + " (" + asignatura.getCentro().getCodigo() + ")");
		parametros.put("textoAsignatura", asignatura.getNombre() + " (" + asignatura.getCodigo() + ")");
		parametros.put("curso", getCursoItemDto().toString());
		parametros.put("examen", getExamenDto().getDescripcion());
		parametros.put("fecha", Misc.formatDate(TCapMisc.toDate(getExamenDto().getFecha())));
		parametros.put("mostrarAciertos", chkMostrarAciertos.isSelected());
		parametros.put("mostrarCodigo", chkMostrarCodigo.isSelected());
		// alumno is true only when the main window has no project loaded.
		parametros.put("alumno", TCap.getInstance().getProyecto() == null);
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Las notas solo se cambian mientras el examen está corregido; uno cerrado ya ha sumado sus
	 * resultados a las estadísticas de las preguntas.
	 */
	private void ajustarBotones() {
		// The report buttons need only an exam, the row actions a selected row, and the list
		// actions at least one row.
		final boolean examen = getExamenDto() != null;
		final boolean notas = tblNotas.getRowCount() != 0;
		final boolean fila = tblNotas.getSelectedRow() != -1;
		final boolean corregido = examen && getExamenDto().getEstado() == EstadoExamen.CORREGIDO;
		btnExaminar.setEnabled(examen);
		btnVer.setEnabled(examen);
		btnImprimir.setEnabled(examen);
		btnGuardar.setEnabled(examen);
		btnVerHoja.setEnabled(fila);
		btnAlumno.setEnabled(fila);
		btnBorrarNota.setEnabled(fila && corregido);
		btnRecalcular.setEnabled(notas && corregido);
		btnImportarNotas.setEnabled(notas && corregido);
		btnExportarNotas.setEnabled(notas);
		btnEstadisticas.setEnabled(notas);
		btnCorreo.setEnabled(notas);
	}

	/**
	 * Abre la ficha del alumno para cambiar su correo; al cerrarla se vuelven a cargar las notas.
	 */
	private void btnAlumnoActionPerformed() {
		// The row's DNI identifies the student for the record dialog.
		final AlumnoNotaDto dto = getAlumnoNotaDto(tblNotas.getSelectedRow());
		TCap.getBean("modificarAlumno", ModificarAlumno.class, TCap.getInstance(), getAsignaturaItemDto().getId(), getCursoItemDto().getId(),
				dto.getDni());
		// The notes are reloaded after the getBean call so that a changed record, such as a new
		// mail address, reaches the table.
		cargarNotas();
	}

	private void btnBorrarNotaActionPerformed() {
		final AlumnoNotaDto dto = getAlumnoNotaDto(tblNotas.getSelectedRow());
		// The question defaults to NO; any other answer returns to the table.
		if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.borrarNota", dto.getNombreCompleto()), Misc.getBundle("msg.borrar"),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) != JOptionPane.YES_OPTION) {
			tblNotas.requestFocus();
			return;
		}
		cargandoDatos(BORRAR);
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarNota") {
			final Long idCurso = getCursoItemDto().getId();
			final Long idExamen = getExamenDto().getId();

			@Override
			protected Boolean construct() throws Exception {
				// The student-course is found by course id and DNI. When none matches nothing is
				// deleted, yet the worker still returns true and the table is reloaded.
				alumnoCursoRepository.findByIdCursoAndDni(idCurso, dto.getDni())
						.ifPresent(alumnoCurso -> examenRepository.borrarNotaAlumno(alumnoCurso.getId(), idExamen));
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				ajustarControles();
				if (data != null) {
					cargarNotas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Envía a cada alumno marcado su nota con la hoja de respuestas corregida. Al terminar se
	 * muestran los alumnos a los que no se ha podido enviar.
	 */
	private void btnCorreoActionPerformed() {
		// A tick still being edited is committed first, so it counts in the selection below.
		stopEditing();
		final List<AlumnoNotaDto> seleccionados = new ArrayList<>();
		for (int i = 0; i < modeloNotas.getRowCount(); i++) {
			// Only cells holding Boolean.TRUE count; a null cell is not selected.
			if (Boolean.TRUE.equals(modeloNotas.getValueAt(i, SELECCION))) {
				seleccionados.add(getAlumnoNotaDto(i));
			}
		}
		if (seleccionados.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.sinSeleccion"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			tblNotas.requestFocus();
			return;
		}
		// Outside OAuth2 a non-blank mail server must be set; OAuth2 connections skip this check.
		if (UserData.getInstance().getTipoConexion() != TCapMisc.TipoConexion.OAUTH2
				&& (UserData.getInstance().getServidor() == null || UserData.getInstance().getServidor().isBlank())) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.servidorCorreo"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The question shows how many students are marked and defaults to NO.
		if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.enviarCorreo", String.valueOf(seleccionados.size())),
				Misc.getBundle("msg.informacion"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO,
				JOptionPane.NO_OPTION) != JOptionPane.YES_OPTION) {
			tblNotas.requestFocus();
			return;
		}

		cargandoDatos(Misc.getBundle("enviandoCorreo"));
		final AbstractAplSwingWorker<List<AlumnoNotaDto>, Void> worker = new AbstractAplSwingWorker<List<AlumnoNotaDto>, Void>(CLASE + ".btnCorreo") {
			// The centre and exam ids are captured when the worker is created, not read from the
			// combos in the background.
			final Long idCentro = cmbCentro.getSelectedItem().getId();
			final Long idExamen = getExamenDto().getId();

			@Override
			protected List<AlumnoNotaDto> construct() throws Exception {
				// enviarCorreo returns the students whose mail could not be sent; an empty list
				// means all were sent.
				return examenRepository.enviarCorreo(new ProcessAdapter<String>() {
					@Override
					public void notifyChunck(final String correo) {
						// Progress text is posted to the event thread because the callback comes
						// from the worker.
						SwingUtilities.invokeLater(() -> pgbCarga.setString(Misc.getBundle("Notas.enviandoCorreo", correo)));
					}
				}, idCentro, idExamen, seleccionados, true);
			}

			@Override
			protected void finished(final List<AlumnoNotaDto> fallos) {
				ajustarControles();
				if (fallos == null) {
					return;
				}
				if (fallos.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.correoEnviado", String.valueOf(seleccionados.size())),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
				} else {
					// Each failure becomes one line of the form "- name: error".
					final StringBuilder texto = new StringBuilder();
					for (AlumnoNotaDto dto : fallos) {
						texto.append("- ").append(dto.getNombreCompleto()).append(": ").append(dto.getError()).append("\n");
					}
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("Notas.msg.correoNoEnviado", String.valueOf(seleccionados.size() - fallos.size()), texto.toString()),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void btnEstadisticasActionPerformed() {
		final Asignatura asignatura = asignaturaRepository.findById(getAsignaturaItemDto().getId()).orElse(null);
		TCap.getBean("consultarEstadisticas", ConsultarEstadisticas.class, TCap.getInstance(), asignatura, getCursoItemDto(), getExamenDto(),
				tblNotas.getRowCount()).setVisible(true);
		tblNotas.requestFocus();
	}

	private void btnExportarNotasActionPerformed() {
		final JFileChooser dialogo = getSelectorXlsx();
		// With no saved path nothing is proposed. A saved folder gets getNombreFichero inside it,
		// and a saved file is proposed as it is.
		setSelectedFile(dialogo, importarExportar == null ? null
				: new File(importarExportar).isDirectory() ? Paths.get(importarExportar, getNombreFichero()).toString() : importarExportar);

		if (dialogo.showSaveDialog(getContentPane()) != JFileChooser.APPROVE_OPTION) {
			tblNotas.requestFocus();
			return;
		}
		final String fichero = getSelectedFile(dialogo, XLSX);
		// An existing file is replaced only after a YES to the overwrite question, which defaults
		// to NO.
		if (new File(fichero).exists() && AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.sobrescribir", fichero),
				Misc.getBundle("msg.aviso"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) != JOptionPane.YES_OPTION) {
			tblNotas.requestFocus();
			return;
		}
		// The path is remembered before the export runs, so it stays as the next proposal even if
		// the export fails.
		importarExportar = fichero;

		cargandoDatos(GUARDAR);
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnExportarNotas") {
			// Course, exam id and the code option are captured on creation for use in construct.
			final CursoItemDto cursoItemDto = getCursoItemDto();
			final Long idExamen = getExamenDto().getId();
			final boolean mostrarCodigo = chkMostrarCodigo.isSelected();

			@Override
			protected Boolean construct() throws Exception {
				examenRepository.exportarNotasXls(cursoItemDto, idExamen, fichero, mostrarCodigo);
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				ajustarControles();
				if (data != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.exportar", fichero), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Lee las notas de un libro Excel exportado antes para el mismo examen; solo cambian las notas de
	 * los alumnos que están en el libro.
	 */
	private void btnImportarNotasActionPerformed() {
		final JFileChooser dialogo = getSelectorXlsx();
		// The chooser starts from the last workbook path used by either action.
		setSelectedFile(dialogo, importarExportar, true);

		if (dialogo.showOpenDialog(getContentPane()) != JFileChooser.APPROVE_OPTION) {
			tblNotas.requestFocus();
			return;
		}
		final String fichero = dialogo.getSelectedFile().getPath();
		// The chosen file becomes the next proposal for both export and import.
		importarExportar = fichero;

		cargandoDatos(Misc.getBundle("Notas.importando"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnImportarNotas") {
			final Long idExamen = getExamenDto().getId();
			// The table's DTOs are captured on creation and passed with the exam id and file to
			// importarNotasXls.
			final List<AlumnoNotaDto> dtos = getAlumnoNotaDtos();

			@Override
			protected Boolean construct() throws Exception {
				examenRepository.importarNotasXls(idExamen, fichero, dtos);
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				ajustarControles();
				if (data != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.importar"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					// The table is reloaded only after a successful import.
					cargarNotas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Vuelve a calcular todas las notas del examen con el modelo de cada fila, que se puede cambiar
	 * en la tabla cuando la hoja se leyó con un modelo equivocado, y con los criterios del examen.
	 */
	private void btnRecalcularActionPerformed() {
		// A model value still being edited is committed before the column is copied.
		stopEditing();
		cargandoDatos(Misc.getBundle("Notas.recalculando"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnRecalcular") {
			final Long idExamen = getExamenDto().getId();
			final List<AlumnoNotaDto> dtos = getAlumnoNotaDtos();
			final List<Integer> modelos = new ArrayList<>();

			{
				// The instance initialiser copies the model column when the worker is created;
				// index i of modelos matches index i of dtos because both walk the table rows in
				// order.
				for (int i = 0; i < modeloNotas.getRowCount(); i++) {
					modelos.add((Integer) modeloNotas.getValueAt(i, MODELO));
				}
			}

			@Override
			protected Boolean construct() throws Exception {
				final Examen examen = examenRepository.findById(idExamen).orElse(null);
				// Valid model numbers run from 1 to the exam's model count.
				final int totalModelos = examen.getModelos().size();
				for (int i = 0; i < dtos.size(); i++) {
					final Integer modelo = modelos.get(i);
					// Every row is checked before any recalculation, so one bad value aborts the
					// whole run; with 4 models, a row holding 5, 0 or nothing raises
					// ProcessException naming that student and the count 4.
					if (modelo == null || modelo < 1 || modelo > totalModelos) {
						throw new ProcessException(Misc.getBundle("Notas.msg.modelo", dtos.get(i).getNombreCompleto(), String.valueOf(totalModelos)));
					}
				}
				for (int i = 0; i < dtos.size(); i++) {
					final AlumnoNotaDto dto = dtos.get(i);
					final Correccion correccion = examenRepository.recalcularNota(examen, dto.getIdNota(), modelos.get(i));
					// Each DTO takes the model, mark and counts from its Correccion, ready for the
					// single bulk update below.
					dto.setModelo(correccion.getModelo());
					dto.setNota(correccion.getNota().getNota());
					dto.setAciertos(correccion.getAciertos());
					dto.setFallos(correccion.getFallos());
					dto.setBlancos(correccion.getBlancos());
				}
				// All DTOs are written in one updateNotas call after the loop.
				notaRepository.updateNotas(dtos);
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				ajustarControles();
				if (data != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.recalcular"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					// The table is reloaded to show the recalculated values.
					cargarNotas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Muestra la hoja de respuestas del alumno con las respuestas correctas, erróneas y anuladas
	 * marcadas.
	 */
	private void btnVerHojaActionPerformed() {
		// The selected row's DTO supplies the mark id, mark and model for the preview.
		final AlumnoNotaDto dto = getAlumnoNotaDto(tblNotas.getSelectedRow());
		cargandoDatos(CARGAR);
		final AbstractAplSwingWorker<File, Void> worker = new AbstractAplSwingWorker<File, Void>(CLASE + ".btnVerHoja") {
			final Long idCentro = cmbCentro.getSelectedItem().getId();
			final Long idExamen = getExamenDto().getId();

			@Override
			protected File construct() throws Exception {
				// The repository builds the preview as a file, which finished opens in a ShowHelp
				// window titled with the student's name.
				return examenRepository.previsualizarHojaRespuesta(idCentro, idExamen, dto.getIdNota(), dto.getNota(), dto.getModelo(), true);
			}

			@Override
			protected void finished(final File data) {
				ajustarControles();
				if (data != null) {
					new ShowHelp(data, Misc.getBundle("Notas.resultados", dto.getNombreCompleto()));
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarAsignaturas() {
		// The old subjects are removed before the query, so the combo is empty while the worker
		// runs.
		cmbAsignatura.removeAllItems();

		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
			@Override
			protected List<AsignaturaItemDto> construct() throws Exception {
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			protected void finished(final List<AsignaturaItemDto> lista) {
				// A null result and an empty list both go to mensajeAsignaturas, which also
				// empties the levels below and the table.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					// Filling and selecting under cargando keeps ItemHandler quiet; cargarCursos
					// is then called once, explicitly.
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
					// With no centre selected the cascade stops and nothing below is loaded.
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
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}

			@Override
			protected void finished(final List<CursoItemDto> lista) {
				// A null result stops the cascade; an empty list still calls cargarExamenes, which
				// returns at once without a course.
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
	 * Solo se listan los exámenes que ya tienen notas: los corregidos y los cerrados.
	 */
	private void cargarExamenes() {
		cmbExamen.removeAllItems();
		// The table belongs to the previous exam, so it is emptied and the buttons recomputed
		// before the new list is loaded.
		modeloNotas.removeAll();
		ajustarBotones();

		if (getCursoItemDto() == null) {
			return;
		}

		final AbstractAplSwingWorker<List<ExamenDto>, Void> worker = new AbstractAplSwingWorker<List<ExamenDto>, Void>(CLASE + ".cargarExamenes") {
			@Override
			public List<ExamenDto> construct() {
				// Test exams are listed once corrected or closed in either closed state.
				if (tipoProceso == TCapMisc.TipoProceso.TEST) {
					return examenRepository.findExamenes(getAsignaturaItemDto().getId(), getCursoItemDto().getId(), EstadoExamen.CORREGIDO,
							EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR);
				}
				// Every other process type lists the DESARROLLO corrected and closed states.
				return examenRepository.findExamenes(getAsignaturaItemDto().getId(), getCursoItemDto().getId(), EstadoExamen.DESARROLLO_CORREGIDO,
						EstadoExamen.DESARROLLO_CERRADO);
			}

			@Override
			public void finished(final List<ExamenDto> lista) {
				if (lista != null) {
					cargando = true;
					for (ExamenDto dto : lista) {
						cmbExamen.addItem(dto);
					}
					if (cmbExamen.getItemCount() == 0) {
						cargando = false;
						// With no exams the buttons are recomputed for an empty selection before
						// the message.
						ajustarBotones();
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbExamen);
						// The first exam fill that finds any exam ends the restore phase.
						seleccionarUltimo = false;
					} else {
						cmbExamen.setSelectedIndex(0);
					}
					cargando = false;
					// Loading the notes is the last step of the cascade.
					cargarNotas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga las notas del examen en el curso. La tabla muestra siempre el DNI completo, que es el que
	 * identifica al alumno; solo el informe lo oculta.
	 */
	private void cargarNotas() {
		// The table is emptied first, so a failed load or a missing exam leaves it empty.
		modeloNotas.removeAll();
		ajustarBotones();

		if (getExamenDto() == null) {
			return;
		}

		cargandoDatos(Misc.getBundle("Notas.cargando"));
		final AbstractAplSwingWorker<List<AlumnoNotaDto>, Void> worker = new AbstractAplSwingWorker<List<AlumnoNotaDto>, Void>(CLASE + ".cargarNotas") {
			// Course, exam and the name option are captured on creation, not read from Swing in
			// the background.
			final CursoItemDto cursoItemDto = getCursoItemDto();
			final ExamenDto examenDto = getExamenDto();
			final boolean mostrarNombre = chkMostrarNombre.isSelected();

			@Override
			protected List<AlumnoNotaDto> construct() throws Exception {
				return notaRepository.findNotas(cursoItemDto, examenDto, mostrarNombre, false);
			}

			@Override
			protected void finished(final List<AlumnoNotaDto> lista) {
				if (lista != null) {
					mostrarNotas(lista);
				}
				// ajustarControles runs after mostrarNotas so the count label and buttons reflect
				// the new rows, and also when the load returned null.
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	private AlumnoNotaDto getAlumnoNotaDto(final int fila) {
		// The DTO is read from the hidden column of the given row.
		return (AlumnoNotaDto) modeloNotas.getValueAt(fila, DTO);
	}

	private List<AlumnoNotaDto> getAlumnoNotaDtos() {
		// The list follows table row order, which the recalculation relies on to pair rows with
		// models.
		final List<AlumnoNotaDto> dtos = new ArrayList<>();
		for (int i = 0; i < modeloNotas.getRowCount(); i++) {
			dtos.add(getAlumnoNotaDto(i));
		}
		return dtos;
	}

	private AsignaturaItemDto getAsignaturaItemDto() {
		return cmbAsignatura.getSelectedItem();
	}

	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedItem();
	}

	private ExamenDto getExamenDto() {
		return cmbExamen.getSelectedItem();
	}

	/**
	 * Nombre propuesto para el libro de notas: el del examen, sin los caracteres que no admite un
	 * nombre de fichero.
	 */
	private String getNombreFichero() {
		// The name comes from the Notas.fichero bundle text filled with the exam description.
		String nombre = Misc.getBundle("Notas.fichero", getExamenDto().getDescripcion());
		for (Character c : MiscComponent.INVALID_CHARS) {
			// Each character listed in MiscComponent.INVALID_CHARS is replaced by an underscore.
			nombre = nombre.replace(c.charValue(), '_');
		}
		return nombre + "." + XLSX;
	}

	private JFileChooser getSelectorXlsx() {
		// A new chooser is built for each export or import, with the approve button, title, size
		// and xlsx filter set again.
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(Misc.getBundle("Notas.ficheroNotas"));
		dialogo.setPreferredSize(new java.awt.Dimension(800, 500));
		setFileFilter(dialogo, Misc.getBundle("Notas.filtroXlsx"), XLSX);
		return dialogo;
	}

	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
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

		getPanel("pnlNotas");
		tblNotas = getTable("tblNotas");
		// Double clicks are handled by MouseHandler.
		tblNotas.addMouseListener(new MouseHandler());

		// The shortcut numbers given to getText match the cases in KeyHandler.
		btnVerHoja = getButton("btnVerHoja", null, "ver18", AbstractKeyHandler.getText(32));
		btnAlumno = getButton("btnAlumno", null, "alumnos18", AbstractKeyHandler.getText(11));
		btnRecalcular = getButton("btnRecalcular", null, "calcular22", AbstractKeyHandler.getText(13));
		btnBorrarNota = getButton("btnBorrarNota", null, "borrar22", AbstractKeyHandler.getText(9));
		btnEstadisticas = getButton("btnEstadisticas", null, "resultados22", AbstractKeyHandler.getText(70));
		btnExportarNotas = getButton("btnExportarNotas", null, "exportar22", AbstractKeyHandler.getText(28));
		btnImportarNotas = getButton("btnImportarNotas", null, "importar22", AbstractKeyHandler.getText(27));
		btnCorreo = getButton("btnCorreo", null, "correo22", AbstractKeyHandler.getText(41));

		getPanel("pnlOpciones", "pnlOpciones.title");
		chkOcultarDni = getCheckBox("chkOcultarDni");
		chkMostrarNombre = getCheckBox("chkMostrarNombre");
		chkMostrarAciertos = getCheckBox("chkMostrarAciertos");
		chkMostrarCodigo = getCheckBox("chkMostrarCodigo");

		// The answer sheets, statistics and workbooks come from the correction of test sheets.
		if (tipoProceso != TCapMisc.TipoProceso.TEST) {
			btnVerHoja.setVisible(false);
			btnRecalcular.setVisible(false);
			btnEstadisticas.setVisible(false);
			btnExportarNotas.setVisible(false);
			btnImportarNotas.setVisible(false);
			btnCorreo.setVisible(false);
			chkMostrarAciertos.setVisible(false);
		}

		MiscComponent.setToolTip(texFichero, Misc.getBundle("Notas.texFichero.toolTipText"));
		MiscComponent.setToolTip(btnVer, Misc.getBundle("Notas.btnVer.toolTipText", AbstractKeyHandler.getText(18)));
		MiscComponent.setToolTip(btnImprimir, Misc.getBundle("Notas.btnImprimir.toolTipText", AbstractKeyHandler.getText(17)));
		MiscComponent.setToolTip(btnGuardar, Misc.getBundle("Notas.btnGuardar.toolTipText", AbstractKeyHandler.getText(14)));
	}

	private void iniciarTabla() {
		// The first and fifth configurations are the tick and model columns, the only ones
		// NotasTableModel lets the user edit.
		modeloNotas = new NotasTableModel(new ColumnConfig[] { new ColumnConfig("", Boolean.class, true),
				new ColumnConfig(Misc.getBundle("lblIdentificador.text"), Integer.class), new ColumnConfig(Misc.getBundle("lblDni.text"), String.class),
				new ColumnConfig(UserData.getInstance().getFormatoAlumno().getText(), String.class),
				new ColumnConfig(Misc.getBundle("lblModelo.text"), Integer.class, true), new ColumnConfig(Misc.getBundle("aciertos"), Integer.class),
				new ColumnConfig(Misc.getBundle("fallos"), Integer.class), new ColumnConfig(Misc.getBundle("blancos"), Integer.class),
				new ColumnConfig(Misc.getBundle("lblNota.text"), BigDecimal.class), new ColumnConfig(Misc.getBundle("lblCorreo.text"), String.class),
				new ColumnConfig("", AlumnoNotaDto.class) });
		// The DTO column has width 0, so it stays in the model for lookup but is not shown.
		MiscComponent.initTable(modeloNotas, tblNotas, new TableSelectionHandler(), new TCapTableCellRenderer(),
				new int[] { 3, 8, 10, 35, 6, 6, 6, 6, 6, 25, 0 }, new int[0]);
		// A ticked box is committed at once, so the selection is read as shown.
		((JCheckBox) tblNotas.getCellEditor(SELECCION).getComponent()).addItemListener(e -> {
			// The commit happens only while the tick box is the active editor, not on changes made
			// when rows are filled.
			if (tblNotas.getEditorComponent() instanceof JCheckBox) {
				tblNotas.editingStopped(null);
			}
		});
	}

	@PostConstruct
	private void init() {
		cargarCentros();
	}

	private void mensajeAsignaturas() {
		// The lower combos and the table are cleared so no marks from the previous centre stay in
		// view; the message names the centre's code.
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		cmbExamen.removeAllItems();
		modeloNotas.removeAll();
		ajustarBotones();
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void mostrarNotas(final List<AlumnoNotaDto> lista) {
		// One array sized to the model's columns is filled for each student before addRow.
		final Object[] datos = new Object[modeloNotas.getColumnCount()];
		for (AlumnoNotaDto dto : lista) {
			// Students who do not take mail have no address, so they start unmarked.
			datos[SELECCION] = dto.getCorreo() != null;
			datos[IDENTIFICADOR] = dto.getIdentificador();
			datos[DNI] = dto.getDni();
			datos[NOMBRE] = dto.getNombreCompleto();
			datos[MODELO] = dto.getModelo();
			datos[ACIERTOS] = dto.getAciertos();
			datos[FALLOS] = dto.getFallos();
			datos[BLANCOS] = dto.getBlancos();
			// The mark column shows the DTO's getNotaActa value.
			datos[NOTA] = dto.getNotaActa();
			datos[CORREO] = dto.getCorreo();
			datos[DTO] = dto;
			modeloNotas.addRow(datos);
		}
		// The first row is selected so the row actions are usable once the table is filled.
		if (tblNotas.getRowCount() != 0) {
			tblNotas.setSelectedRow(0);
		}
	}

	private void stopEditing() {
		// stopCellEditing writes the editor's value into the model, so code reading the model
		// afterwards sees the edit.
		if (tblNotas.isEditing()) {
			tblNotas.getCellEditor().stopCellEditing();
		}
	}

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// DESELECTED events are ignored, as are all events while a worker is filling combos.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (e.getSource() == cmbCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == cmbAsignatura) {
					cargarCursos();
				} else if (e.getSource() == cmbCurso) {
					cargarExamenes();
				} else if (e.getSource() == cmbExamen) {
					cargarNotas();
				}
			}
		}
	}

	private class KeyHandler extends AbstractAplReport.ReportKeyHandler {

		private KeyHandler() {
			super(Notas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Every key is offered to the main window's handler first.
			TCap.getInstance().fireKeyHandler(e);

			super.keyPressed(e);
			// A key already used by the base report handler is not mapped again here.
			if (e.isConsumed()) {
				return;
			}
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 9:
					btnBorrarNota.doClick();
					break;

				case 11:
					btnAlumno.doClick();
					break;

				case 13:
					btnRecalcular.doClick();
					break;

				case 27:
					btnImportarNotas.doClick();
					break;

				case 28:
					btnExportarNotas.doClick();
					break;

				case 32:
					btnVerHoja.doClick();
					break;

				case 41:
					btnCorreo.doClick();
					break;

				case 70:
					btnEstadisticas.doClick();
					break;

				default:
					// Unmatched codes return without consuming the event.
					return;
			}
			e.consume();
		}
	}

	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseClicked(final MouseEvent e) {
			// The marking and model columns are edited in place; a double click elsewhere shows the sheet.
			if (e.getClickCount() == 2 && tblNotas.getSelectedRow() != -1 && btnVerHoja.isVisible() && btnVerHoja.isEnabled()
					&& tblNotas.columnAtPoint(e.getPoint()) != SELECCION && tblNotas.columnAtPoint(e.getPoint()) != MODELO) {
				btnVerHoja.doClick();
			}
		}
	}

	/**
	 * Solo se editan la marca de envío y, mientras el examen está corregido, el modelo.
	 */
	private class NotasTableModel extends AplTableModel {
		private static final long serialVersionUID = 2315687016651438839L;

		public NotasTableModel(final ColumnConfig... config) {
			super(config);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// The tick column is always editable, so marking for mail works whatever the exam
			// state.
			if (column == SELECCION) {
				return true;
			}
			// The model column is editable only for test exams in CORREGIDO state, the same
			// condition under which btnRecalcular is enabled.
			return column == MODELO && tipoProceso == TCapMisc.TipoProceso.TEST && getExamenDto() != null
					&& getExamenDto().getEstado() == EstadoExamen.CORREGIDO;
		}
	}

	private class TableSelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Intermediate events while the selection is still changing are skipped, so the
			// buttons are recomputed once per change.
			if (!e.getValueIsAdjusting()) {
				ajustarBotones();
			}
		}
	}
}
