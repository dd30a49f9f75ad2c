/*
 * Builds a grade listing for one course. The user picks a centre, a subject in that centre, a
 * course for that subject, an optional date range and a sheet language, and the report is filled
 * from the exam dates and student grades found for that course. After Spring construction the
 * centre list loads through a worker, and each finished load starts the next one: centre, then
 * subject, then course. A shared flag stops the combo listener from starting extra loads while a
 * combo is being filled. The number of exam dates set by setParametros picks a portrait or
 * landscape template, and on exit the chosen ids, format and file are saved to a bean.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.beans.ListadoNotasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ListadoNotas extends AbstractAplReport
{

	private static final long serialVersionUID = 9203739203373346766L;
	/**
	 * Up to this many exam dates fit the portrait template; a course with 4 dates prints on
	 * ListadoNotas.jasper.
	 */
	private static final int MAX_FECHAS = 6;
	/**
	 * Twelve dates at most: 7 to 12 dates use the landscape template, and 13 or more produce no
	 * report.
	 */
	private static final int MAX_FECHAS_HORIZONTAL = 2 * MAX_FECHAS;
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private NotaRepository notaRepository;
	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<TipoIdiomaHoja> cmbIdioma;
	private AplDateField texFechaDesde, texFechaHasta;
	/**
	 * One listener serves both the centre and subject combos and tells them apart by event source;
	 * the course combo has no listener.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Count of exam-date columns, set by setParametros and read by generarInforme and sinDatos.
	 */
	private int numFechas;
	/**
	 * cargando is true while a worker fills a combo, so the selection events that filling causes
	 * do not start cascading loads; seleccionarUltimo stays true until the first course load
	 * finishes, so only that first chain selects the last item instead of the first.
	 */
	private boolean cargando = false, seleccionarUltimo = true;
	/**
	 * Filled by generarInforme before setParametros turns each entry into a date parameter.
	 */
	private List<ExamenDto> examenes;

	/**
	 * Create the frame.
	 * @param padre
	 */
	public ListadoNotas(final Window padre)
	{
		// Component lookups in iniciarComponentes depend on this form description, and the combo
		// fields must be assigned before the focus policy below uses them.
		super(padre, "jfd/ListadoNotas.jfd", "ListadoNotas", false, false, false);
		iniciarComponentes();

		// Tab order runs through the filters top to bottom and ends at the output format, language
		// and file.
		setFocusTraversalPolicy(new java.awt.Component[]
		{ cmbCentro, cmbAsignatura, cmbCurso, texFechaDesde.getTextField(), texFechaHasta.getTextField(), cmbFormato,
				cmbIdioma, texFichero });

		ajustarControles();
		// Runs last so the combos it writes to already exist; the lists themselves are still empty
		// until init starts loading.
		cargarParametros();
	}

	/**
	 * salir
	 */
	@Override
	public void salir()
	{
		// Parameters are read from the controls before dispose, while the selections are still
		// there.
		guardarParametros();
		dispose();
		TCap.getInstance().panelLogo();
	}

	/**
	 * setFoco
	 */
	@Override
	public void setFoco()
	{
		cmbCentro.requestFocus();
	}

	/**
	 * ajustarControles
	 */
	@Override
	protected void ajustarControles()
	{
		super.ajustarControles();

		// Evaluation mode locks the format; cargarParametros also forces PDF in that mode.
		if (UserData.getInstance().isModoEvaluacion())
		{
			cmbFormato.setEnabled(false);
		}

		// Viewing, printing and saving need a course, so these stay disabled while the course list
		// is empty.
		btnExaminar.setEnabled(cmbCurso.getItemCount() != 0);
		btnVer.setEnabled(cmbCurso.getItemCount() != 0);
		btnImprimir.setEnabled(cmbCurso.getItemCount() != 0);
		btnGuardar.setEnabled(cmbCurso.getItemCount() != 0);
		setFoco();
	}

	/**
	 * Muestra la ayuda
	 */
	protected void ayuda()
	{
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
			Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * cargarParametros
	 */
	protected void cargarParametros()
	{
		ListadoNotasBean bean = getBean(ListadoNotasBean.class);
		// Saved ids are only stored as a "seleccionarId" client property on each combo, not
		// selected here, because the items are loaded later by workers.
		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
		// Forzar formato pdf en modo evaluación
		cmbFormato
			.setSelectedItem(UserData.getInstance().isModoEvaluacion() ? EnumData.FormatoListado.PDF : bean.getFormato());
		cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaHoja());

		// With no saved file the default is the user folder plus the bundle's listing name, and
		// the extension comes from the saved format, or from PDF when none was saved.
		if (bean.getFichero() == null)
		{
			texFichero.setText(Paths
				.get(Misc.getDefaultUserFolder(), Misc.getBundle("ListadoNotas.listado") + "." + (bean.getFormato() == null
					? EnumData.FormatoListado.PDF.getExtension()
					: bean.getFormato().getExtension()))
				.toString());
		}
		else
		{
			texFichero.setText(bean.getFichero());
		}
	}

	/**
	 * comprobar
	 */
	protected boolean comprobar()
	{
		// The subject is required; the date order is checked only when both dates are filled, so
		// an open-ended range passes.
		if (cmbAsignatura.getSelectedIndex() == -1)
		{
			AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.requerido", cmbAsignatura.getToolTipText()), Misc.getBundle("msg.aviso"),
				JOptionPane.WARNING_MESSAGE);
			cmbAsignatura.requestFocus();
			return false;
		}
		else if (!texFechaDesde.isEmpty() && !texFechaHasta.isEmpty() && texFechaDesde.isGreater(texFechaHasta))
		{
			AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("ListadoNotas.msg.rangoFechas"),
				Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texFechaDesde.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * createKeyHandler
	 */
	@Override
	protected ReportKeyHandler createKeyHandler()
	{
		return new KeyHandler();
	}

	/**
	 * generarInforme
	 * @return
	 */
	protected JasperPrint generarInforme() throws JRException
	{
		// Exam dates are fetched first and handed to listadoNotas, so both queries use the same
		// course and range and the student rows match the date columns.
		examenes = notaRepository.findFechas(cmbCurso.getSelectedItem().getId(), texFechaDesde.getValue(),
			texFechaHasta.getValue());
		List<AlumnoNotaDto> lista = notaRepository.listadoNotas(cmbCurso.getSelectedItem().getId(),
			texFechaDesde.getValue(), texFechaHasta.getValue(), examenes);

		// An empty result returns null before setParametros runs, so numFechas keeps its previous
		// value.
		if (lista == null || lista.isEmpty())
		{
			return null;
		}
		else
		{
			setParametros();

			// Example: 9 dates is over MAX_FECHAS, so the landscape template is used; 13 dates
			// exceeds 12 and returns null.
			if (numFechas <= MAX_FECHAS_HORIZONTAL)
			{

				return rellenarInforme(
					"/jasper/" + (numFechas > MAX_FECHAS ? "ListadoNotasHorizontal.jasper" : "ListadoNotas.jasper"), parametros,
					lista);
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * guardarParametros
	 */
	protected void guardarParametros()
	{
		ListadoNotasBean bean = new ListadoNotasBean();

		bean.setIdCentro(
			cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1
			? null
			: cmbAsignatura.getSelectedItem().getId());
		bean.setIdCurso(
			cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());
		bean.setFormato(cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		Misc.saveBean(ficheroBean, bean);
	}

	/**
	 * setParametros
	 */
	protected void setParametros()
	{
		// A fresh default map on each run, so parameters such as fecha7 from an earlier, larger
		// run are not carried over.
		parametros = TCapMisc.getDefaultParameters();

		parametros.put(JRParameter.REPORT_LOCALE, Locale.of(cmbIdioma.getSelectedItem().toValue()));

		// The full subject entity is loaded by the selected id to get its centre logo, names and
		// codes.
		Asignatura asignatura = asignaturaRepository.findById(getAsignaturaItemDto().getId()).orElse(null);

		if (asignatura.getCentro().getImagen() != null)
		{
			parametros.put("logo", asignatura.getCentro().getImagen().getImagenIcon().getImage());
		}

		parametros.put("textoCentro",
			asignatura.getCentro().getNombre() + " (" + asignatura.getCentro().getCodigo() + ")");
		parametros.put("textoAsignatura", asignatura.getNombre() + " (" + asignatura.getCodigo() + ")");
		parametros.put("curso", cmbCurso.getSelectedItem());
		// Counter reset, then each exam becomes fecha0, fecha1 and so on, formatted dd/MM; after
		// the loop it equals the number of exams.
		numFechas = 0;

		for (ExamenDto dto : examenes)
		{
			parametros.put("fecha" + numFechas++,
				Misc.formatDate(TCapMisc.toDate(dto.getFecha()), Misc.getLocale(), "dd/MM"));
		}

		// "alumno" is true when TCap has no project loaded.
		parametros.put("alumno", TCap.getInstance().getProyecto() == null);

	}

	/**
	 * sinDatos
	 */
	@Override
	protected void sinDatos()
	{
		// Tells apart a really empty result from too many dates, both of which reach here as a
		// null report; with 13 dates the message quotes the limit of 12.
		if (numFechas <= MAX_FECHAS_HORIZONTAL)
		{
			super.sinDatos();
		}
		else
		{
			AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("ListadoNotas.msg.maxFechas", String.valueOf(MAX_FECHAS_HORIZONTAL)),
				Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * validar
	 * @param component
	 * @return
	 */
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component)
	{
		return null;
	}

	/**
	 * cargarAsignaturas
	 */
	private void cargarAsignaturas()
	{
		// Old subjects are cleared before the query so the list only ever holds the current
		// centre's subjects.
		cmbAsignatura.removeAllItems();
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas")
		{
			@Override
			protected List<AsignaturaItemDto> construct() throws Exception
			{
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			protected void finished(final List<AsignaturaItemDto> lista)
			{
				// No subjects: mensajeAsignaturas clears the subject selection, the courses and
				// the action buttons and reports the centre code; the course load is not chained.
				if (lista == null || lista.size() == 0)
				{
					mensajeAsignaturas();
				}
				else
				{
					// Guarded filling, then one explicit cargarCursos, so courses load once for
					// the final selection and not for each item added.
					cargando = true;
					for (AsignaturaItemDto dto : lista)
					{
						cmbAsignatura.addItem(dto);
					}

					if (seleccionarUltimo)
					{
						TCapMisc.selectLastItem(cmbAsignatura);
					}
					else
					{
						cmbAsignatura.setSelectedIndex(0);
					}

					cargando = false;
					cargarCursos();
				}
			}
		};

		worker.queue(getContentPane());
	}

	/**
	 * cargarCentros
	 */
	private void cargarCentros()
	{
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros")
		{
			@Override
			public List<CentroItemDto> construct()
			{
				// A null group id lists every centre for admins and coordinators; other users only
				// get their group's centres.
				return centroRepository
					.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista)
			{
				if (lista == null || lista.size() == 0)
				{
					AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.noExistenCentros"),
						Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// An empty centre list ends the chain here, so subjects and courses are never
					// loaded.
					cmbCentro.setSelectedIndex(-1);
				}
				else
				{
					cargando = true;
					for (CentroItemDto dto : lista)
					{
						cmbCentro.addItem(dto);
					}

					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;

					cargarAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * cargarCursos
	 */
	private void cargarCursos()
	{
		// Emptied at once so the buttons and selection do not refer to the previous subject's
		// courses while the query runs.
		cmbCurso.removeAllItems();
		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos")
		{
			@Override
			protected List<CursoItemDto> construct() throws Exception
			{
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}

			@Override
			protected void finished(final List<CursoItemDto> lista)
			{
				// A null result leaves the combo empty and the buttons in their current state.
				if (lista != null)
				{

					for (CursoItemDto dto : lista)
					{
						cmbCurso.addItem(dto);
					}

					// Reopening an open popup makes it show the newly added courses.
					if (cmbCurso.isPopupVisible())
					{
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}

					btnExaminar.setEnabled(cmbCurso.getItemCount() != 0);
					btnVer.setEnabled(cmbCurso.getItemCount() != 0);
					btnImprimir.setEnabled(cmbCurso.getItemCount() != 0);
					btnGuardar.setEnabled(cmbCurso.getItemCount() != 0);

					if (seleccionarUltimo)
					{
						TCapMisc.selectLastItem(cmbCurso);
						// Cleared here, at the end of the first centre–subject–course chain, so
						// later user changes default to the first course.
						seleccionarUltimo = false;
					}
					else if (cmbCurso.getItemCount() != 0)
					{
						cmbCurso.setSelectedIndex(0);
					}
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * getAsignaturaItemDto
	 * @return
	 */
	private AsignaturaItemDto getAsignaturaItemDto()
	{
		return cmbAsignatura.getSelectedItem();
	}

	/**
	 * iniciarComponentes
	 */
	private void iniciarComponentes()
	{
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// Prototype values fix each combo's width without measuring the loaded items.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

		AplLabel lblFecha = getLabel("lblFechas");
		texFechaDesde = getDateField("texFechaDesde", lblFecha);
		texFechaHasta = getDateField("texFechaHasta", null);

		getPanel("pnlNotas");

		getLabel("lblIdioma", "lblIdioma.text");
		cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.values(), "cmbIdioma.toolTipText");
		// The row count is taken before NINGUNO is removed, so every remaining language fits
		// without scrolling.
		cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount());
		cmbIdioma.removeItem(TipoIdiomaHoja.NINGUNO);

		MiscComponent.setToolTip(texFichero, Misc.getBundle("ListadoNotas.texFichero.toolTipText"));
		MiscComponent.setToolTip(btnVer, Misc.getBundle("ListadoNotas.btnVer.toolTipText", AbstractKeyHandler.getText(18)));
		MiscComponent.setToolTip(btnImprimir,
			Misc.getBundle("ListadoNotas.btnImprimir.toolTipText", AbstractKeyHandler.getText(17)));
		MiscComponent.setToolTip(btnGuardar,
			Misc.getBundle("ListadoNotas.btnGuardar.toolTipText", AbstractKeyHandler.getText(14)));
	}

	/**
	 * init
	 */
	@PostConstruct
	private void init()
	{
		// Injected repositories are only available after construction, so the loading chain starts
		// here and not in the constructor.
		cargarCentros();
	}

	/**
	 * mensajeAsignaturas
	 */
	private void mensajeAsignaturas()
	{
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		btnExaminar.setEnabled(false);
		btnVer.setEnabled(false);
		btnImprimir.setEnabled(false);
		btnGuardar.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(),
			Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
			Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * ItemHandler
	 */
	private class ItemHandler implements ItemListener
	{

		@Override
		public void itemStateChanged(final ItemEvent e)
		{
			// Only SELECTED events count, because each change also fires DESELECTED and would
			// otherwise load twice.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando)
			{
				if (e.getSource() == cmbCentro)
				{
					cargarAsignaturas();
				}
				else if (e.getSource() == cmbAsignatura)
				{
					cargarCursos();
				}
			}
		}
	}

	/**
	 * KeyHandler
	 */
	private class KeyHandler extends AbstractAplReport.ReportKeyHandler {

		/**
		 * Instancia un nuevo manejador de eventos de teclado.
		 */
		private KeyHandler() {
			super(ListadoNotas.this);
		}

		/**
		 * keyPressed
		 * @param e
		 */
		@Override
		public void keyPressed(final KeyEvent e)
		{
			// Keys go first to the application-wide handler in TCap and then to the report's own
			// handling.
			TCap.getInstance().fireKeyHandler(e);

			super.keyPressed(e);
		}
	}
}
