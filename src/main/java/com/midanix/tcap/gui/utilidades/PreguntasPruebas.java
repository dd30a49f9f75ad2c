package com.midanix.tcap.gui.utilidades;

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
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.PreguntasPruebasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ModificarPregunta;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PreguntasPruebas extends AbstractAplReport {
	private static final long serialVersionUID = 2550672655087498096L;
	
	/**
	 * Column indexes into each table row. They must follow the order of the ColumnConfig array in
	 * iniciarTabla. DTO keeps the whole result object in a column of width 0, so the row can later
	 * be traced back to its question.
	 */
	private static final int CENTRO = 0;
	private static final int ASIGNATURA = 1;
	private static final int CURSO = 2;
	private static final int TEMA = 3;
	private static final int FECHA = 4;
	private static final int EXAMEN = 5;
	private static final int PREGUNTA = 6;
	private static final int DTO = 7;
	
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;
	@Autowired
	private PreguntaDesarrolloEnExamenRepository preguntaDesarolloEnExamenRepository;

	private AplComboBox<Object> cmbCentro;
	private AplComboBox<Object> cmbAsignatura;
	private AplComboBox<Object> cmbCurso;
	private AplComboBox<String> cmbTema;
	private AplComboBox<TipoPregunta> cmbTipo;
	private AplDateField texFechaDesde;
	private AplDateField texFechaHasta;
	private AplTable tblPreguntas;
	private JButton btnVerPreguntas;
	private JButton btnPregunta;
	
	private final ItemHandler itemHandler = new ItemHandler();
	private final FechasFocusHandler fechasFocusHandler = new FechasFocusHandler();
	/**
	 * Maps a tema title to its entity, because cmbTema holds only titles. If two temas share a
	 * title, the last one loaded wins. The map is cleared every time the curso changes.
	 */
	private final Map<String, Tema> hTemas = new Hashtable<>();
	protected AplTableModel modeloPreguntas;
	/**
	 * Written by the search worker and read by generarInforme, so a report always uses the last
	 * search's results. It is null until the first search finishes.
	 */
	private List<PreguntasUtilizadasExamenesDto> lista;
	/**
	 * While true, ItemHandler ignores selection events. This stops a loader's addItem calls from
	 * restarting the cascade.
	 */
	private boolean cargando = false;

	public PreguntasPruebas(final Window padre) {
		// Inicializo la clase padre
		super(padre, "jfd/PreguntasPruebas.jfd", "PreguntasPruebas", false, false, false);
	
		// Inicializo los componentes de la pantalla
		iniciarComponentes();
		
		// Inicializo la tabla
		iniciarTabla();
		
		// Establezo el tipo de recorrido de la pantalla
		setFocusTraversalPolicy(new java.awt.Component[] {cmbCentro, cmbAsignatura, cmbCurso, cmbTema, cmbTipo,
				texFechaDesde.getTextField(), texFechaHasta.getTextField(),
				cmbFormato, texFichero});
		
		// Se ajusta el estado de los controles
		ajustarControles();
		
		// Cargo los parámetros previamente guardados
		cargarParametros();
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if(e.getSource() == btnVerPreguntas) btnVerPreguntasActionPerformed();
		else if(e.getSource() == btnLimpiar) btnLimpiarActionPerformed();
		else if(e.getSource() == btnPregunta) btnPreguntaActionPerformed();
	}
	
	/**
	 * Closing is two-step. While results are on screen, the first exit only clears them.
	 * Parameters are saved and the window closes only when the table is empty.
	 */
	@Override
	public void salir() {
		// Si NO hay preguntas en pantalla
		if(tblPreguntas.getRowCount() == 0) {
			// Guardo los parámetros
			guardarParametros();
			
			// Y cierro la ventana
			dispose();
		}
		else {
			// Se limpia el formulario
			limpiarForm();

			// Se establece el foco
			setFoco();
		}
	}
	
	/**
	 * With results on screen, focus goes to the first row so keyboard actions apply to it.
	 * Otherwise it returns to the first filter.
	 */
	@Override
	public void setFoco() {
		if(tblPreguntas.getRowCount() != 0) {
			tblPreguntas.setSelectedRow(0);
			tblPreguntas.requestFocus();
		}
		else cmbCentro.requestFocus();
	}
	
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		
		ajustarLimpiar();
		ajustarOpciones(tblPreguntas.getRowCount() != 0);

		// Se muestra o no el total de preguntas
		lblEstado.setText(tblPreguntas.getRowCount() == 0 ? null : Misc.getBundle("totalPreguntas", String.valueOf(tblPreguntas.getRowCount())));
		
		// Se establece el foco
		setFoco();
	}
	
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);	
	}
	
	/**
	 * With no saved file name, it defaults to the user folder plus the localized list name. The
	 * extension comes from the saved format, or PDF when none was saved.
	 */
	@Override
	@SuppressWarnings("resource")
	protected void cargarParametros() {
		// Parámetros guardados previamente
		final PreguntasPruebasBean bean = getBean(PreguntasPruebasBean.class);

		// Se recuerda el formato del listado
		cmbFormato.setSelectedItem(bean.getFormato());
		
		// Se recuerda el nombre del fichero
		if(bean.getFichero() == null) texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("PreguntasPruebas.listado") + "." + (bean.getFormato() == null ? EnumData.FormatoListado.PDF.getExtension() : bean.getFormato().getExtension())).toString());
		else texFichero.setText(bean.getFichero());
	}
	
	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new KeyHandler();
	}
	
	/**
	 * The range is checked only when both dates are filled. An open-ended range, where either date
	 * is empty, always passes.
	 */
	@Override
	protected boolean comprobar() {
		if(!texFechaDesde.isEmpty() && !texFechaHasta.isEmpty() && texFechaDesde.isGreater(texFechaHasta)) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ListadoNotas.msg.rangoFechas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			
			// Se establece el foco en el primer campo de fecha
			texFechaDesde.requestFocus();
			
			return false;
		}
		else return true;
	}
	
	/**
	 * Returns null when there are no search results, so no report is filled from an empty list.
	 */
	@Override
	protected JasperPrint generarInforme() throws JRException {
		if(lista != null && !lista.isEmpty()) {
			setParametros();
			
			return rellenarInforme("/jasper/PreguntasPruebas.jasper", parametros, lista);
		}
		else return null;
	}

	@Override
	protected void guardarParametros() {
		// Instancio el bean de parámetros guardados
		final PreguntasPruebasBean bean = getBean(PreguntasPruebasBean.class);
		
		// Almaceno el formato del listado
		bean.setFormato(cmbFormato.getSelectedItem());
		
		// Almaceno el nombre del fichero
		bean.setFichero(texFichero.getText());	

		// Guardo los datos en disco
		Misc.saveBean(ficheroBean, bean);
	}

	@Override
	protected void limpiarForm() {
		modeloPreguntas.removeAll();
		ajustarOpciones(false);
		lblEstado.setText(null);
	}
	
	protected void setParametros() {
		// Se establecen los parámetros para JasperReports
		parametros = TCapMisc.getDefaultParameters();
		
		// The logo is added only when a specific centro is selected. With "all" the default
		// parameters are used unchanged.
		if(getCentroItemDto() != null) {
			// Instancio el centro
			Centro centro = centroRepository.findById(getCentroItemDto().getId()).orElse(null);
			
			// Si el centro tiene imagen
			if(centro.getImagen() != null) parametros.put("logo", centro.getImagen().getImagenIcon().getImage());
		}
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}
	
	private void ajustarOpciones(final boolean activar) {
		btnPregunta.setEnabled(activar);
		cmbFormato.setEnabled(activar);
		texFichero.setEnabled(activar);
		btnExaminar.setEnabled(activar);
		btnVer.setEnabled(activar);
		btnImprimir.setEnabled(activar);
		btnGuardar.setEnabled(activar);
	}
	
	/**
	 * Clear is enabled only when there is something to clear: a chosen centro, either date, or
	 * shown results. The asignatura, curso and tema filters are not checked on their own, since
	 * they depend on the centro.
	 */
	private void ajustarLimpiar() {
		btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() != 0 || !texFechaDesde.isEmpty() || !texFechaHasta.isEmpty() || tblPreguntas.getRowCount() != 0);
	}
	
	/**
	 * Setting centro back to index 0 already cascades the reset through the dependent combos via
	 * ItemHandler. The direct resets cover the case where centro was already at index 0 and no
	 * event fires.
	 */
	private void btnLimpiarActionPerformed() {
		cmbCentro.setSelectedIndex(0);
		cmbAsignatura.setSelectedIndex(0);
		cmbCurso.setSelectedIndex(0);
		cmbTema.setSelectedIndex(0);
		texFechaDesde.setValue(null);
		texFechaHasta.setValue(null);
		
		btnLimpiar.setEnabled(false);
		
		limpiarForm();
		setFoco();
	}
	
	/**
	 * Opens the editor for the question in the selected row, read from the hidden DTO column. It
	 * needs a selected row; the button is enabled only while results exist, and setFoco selects
	 * row 0.
	 */
	private void btnPreguntaActionPerformed() {
		// Se muestra la pantalla de modificación de la pregunta
		TCap.getBean("modificarPregunta", ModificarPregunta.class, TCap.getInstance(), ((PreguntasUtilizadasExamenesDto)modeloPreguntas.getValueAt(tblPreguntas.getSelectedRow(), DTO)).getIdPregunta(), false);		
		
		// Se establece el foco en la tabla de preguntas
		tblPreguntas.requestFocus();
	}
	
	/**
	 * The table is emptied before the query starts, so old rows are never shown with new filters.
	 * Filter values are read inside the worker at query time.
	 */
	private void btnVerPreguntasActionPerformed() {
		// Se indica que se están cargando datos
		cargandoDatos(Misc.getBundle("cargandoPreguntas"));
		
		// Se limpia el formulario
		limpiarForm();
		
		// Se instancia el worker
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".btnVerPreguntas") {
			@Override
			protected Boolean construct() throws Exception {
				// Se obtienen las preguntas
				if(cmbTipo.getSelectedItem() == TipoPregunta.TEST) lista = preguntaEnExamenRepository.findPreguntasExamenes(getCentroItemDto() == null ? null : getCentroItemDto().getId(),
						getAsignaturaItemDto() == null ? null : getAsignaturaItemDto().getId(),
						getCursoId(),
						getTemaId(),
						texFechaDesde.getValue(),
						texFechaHasta.getValue());
				else lista = preguntaDesarolloEnExamenRepository.findPreguntasExamenes(getCentroItemDto() == null ? null : getCentroItemDto().getId(),
						getAsignaturaItemDto() == null ? null : getAsignaturaItemDto().getId(),
						getCursoId(),
						getTemaId(),
						texFechaDesde.getValue(),
						texFechaHasta.getValue());
				
				return true;
			}
			
			@Override
			protected void finished(final Boolean data) {
				// A null result means the worker did not complete. The table is then left empty,
				// but the controls are still readjusted.
				if(data != null && lista != null) {
					// Se muestran las preguntas
					mostrarPreguntas();
					
					// Si no existen preguntas
					if(tblPreguntas.getRowCount() == 0) AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenPreguntas"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
				}

				// Se ajusta el estado de los controles
				ajustarControles();
			}
		};

		// Se ejecuta el worker
		worker.queue(getContentPane());	
	}
	
	private void cargarAsignaturas() {
		// Called only when a real centro is selected, so getCentroItemDto is not null here.
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
			}
			
			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				if(lista != null) {
					for(final AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					} 
				}
			}
		};
		
		// Se ejecuta el worker
		worker.queue(getContentPane());
	}

	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}
			
			@Override
			public void finished(final List<CentroItemDto> lista) {
				// Centros are added after the existing "all" entry. While they are added, cargando
				// hides the events, so no asignatura load is started.
				if(lista != null) {
					// Se indica que se están leyendo los centros, de forma que al añadirlos no salte el evento de cambio del combo de centros
					cargando = true;
					
					// Se añaden todos los centros al combo
					for(final CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					
					// Se indica que se han terminado de leer los centros
					cargando = false;
				}
				
				ajustarControles();
			}
		};
		
		// Se ejecuta el worker
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		// Called only with a real asignatura selected. Results are added after the "all" entry.
		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarCursos") {
			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}
			
			@Override
			public void finished(final List<CursoItemDto> lista) {
				if(lista != null) {
					// Se indica que se están leyendo los cursos, de forma que al añadirlos no salte el evento de cambio del combo de cursos
					cargando = true;
					
					// Se añaden todos los cursos al combo
					for(final CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					
					// Se indica que se han terminado de leer los cursos
					cargando = false;
				}
			}
		};
		
		// Se ejecuta el worker
		worker.queue(getContentPane());
	}

	private void cargarTemas() {
		// Loads the whole curso to get its temas in their defined order. Each title is stored both
		// in the combo and in hTemas so getTemaId can resolve it.
		final AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarTemas") {
			@Override
			public Curso construct() {
				return cursoRepository.findById(getCursoItemDto().getId()).orElse(null);
			}
			
			@Override
			public void finished(final Curso curso) {
				if(curso != null) {
					// Se indica que se están leyendo los temas, de forma que al añadirlos no salte el evento de cambio del combo de temas
					cargando = true;
					
					// Se añaden todos los temas al combo
					curso.getTemasOrdenados().forEach(t -> {
						cmbTema.addItem(t.getTitulo());
						hTemas.put(t.getTitulo(), t);
					});
					
					// Se indica que se han terminado de leer los temas
					cargando = false;
				}				
			}
		};
		
		// Se ejecuta el worker
		worker.queue(getContentPane());
	}
	
	/**
	 * Index 0 in every filter combo is the "all" placeholder, a plain String. That is why the cast
	 * is only attempted for other indexes, and why null means no filter.
	 */
	private AsignaturaItemDto getAsignaturaItemDto() {
		return cmbAsignatura.getSelectedIndex() == 0 ? null : (AsignaturaItemDto)cmbAsignatura.getSelectedItem();
	}

	private CentroItemDto getCentroItemDto() {
		return cmbCentro.getSelectedIndex() == 0 ? null : (CentroItemDto)cmbCentro.getSelectedItem();
	}

	private Long getCursoId() {
		return getCursoItemDto() == null ? null : getCursoItemDto().getId();
	}

	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedIndex() == 0 ? null : (CursoItemDto)cmbCurso.getSelectedItem();
	}

	/**
	 * Index 0 is the "all" entry and means no filter. Any other title must be in hTemas, which
	 * cargarTemas fills in step with the combo.
	 */
	private Long getTemaId() {
		return cmbTema.getSelectedIndex() == 0 ? null : hTemas.get(cmbTema.getSelectedItem()).getId();
	}

	private void iniciarComponentes() {
		// Se obtiene lo componentes
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItem(Misc.getBundle("todos"));
		cmbCentro.addItemListener(itemHandler);
		cmbCentro.setPrototypeDisplayValue("XXXXXXXXXX");
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItem(Misc.getBundle("todas"));
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItem(Misc.getBundle("todos"));
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
		getLabel("lblTema", "lblTema.text");
		cmbTema = getComboBox("cmbTema", "cmbTema.toolTipText");
		cmbTema.addItem(Misc.getBundle("todos"));
		cmbTema.addItemListener(itemHandler);
		cmbTema.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		getLabel("lblTipo", "lblTipo.text");
		cmbTipo = getComboBox("cmbTipo", TipoPregunta.validValues(), "cmbTipoPregunta.toolTipText");
		final AplLabel lblFechas = getLabel("lblFechas", "ListadoNotas.lblFechas.text");
		texFechaDesde = getDateField("texFechaDesde", lblFechas, "ListadoNotas.texFechaDesde.toolTipText");
		texFechaDesde.addFocusListener(fechasFocusHandler);
		texFechaHasta = getDateField("texFechaHasta", null, "ListadoNotas.texFechaHasta.toolTipText");
		texFechaHasta.addFocusListener(fechasFocusHandler);
		btnVerPreguntas = getButton("btnVerPreguntas", "btnVerPreguntas.toolTipText", "ver22", AbstractKeyHandler.getText(18));
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));
		tblPreguntas = getTable("tblPreguntas");
		btnPregunta = getButton("btnPregunta", "DatosGenerarPrueba.btnPregunta.toolTipText", "preguntas18", AbstractKeyHandler.getText(KeyEvent.VK_T));
		getPanel("pnlPreguntasExamenes");
		
		// Se traducen los elementos de la pantalla
		MiscComponent.setToolTip(texFichero, Misc.getBundle("PreguntasPruebas.texFichero.toolTipText"));
		MiscComponent.setToolTip(btnVer, Misc.getBundle("PreguntasPruebas.btnVer.toolTipText", AbstractKeyHandler.getText(18)));
		MiscComponent.setToolTip(btnImprimir, Misc.getBundle("PreguntasPruebas.btnImprimir.toolTipText", AbstractKeyHandler.getText(17)));
		MiscComponent.setToolTip(btnGuardar, Misc.getBundle("PreguntasPruebas.btnGuardar.toolTipText", AbstractKeyHandler.getText(14)));
		
		// Se establece el título de la ventana
		setTitle(getTitulo());
		
		// Se establece el tamaño de la ventana
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * There are nine columns. The last two have width 0, so they are hidden from the user while
	 * their data stays in the model.
	 */
	private void iniciarTabla() {
		// Se inicializa el modelo de datos
		modeloPreguntas = new AplTableModel(new ColumnConfig[] {new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblTema.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblPregunta.text"), String.class),
				new ColumnConfig("", Long.class),
				new ColumnConfig("", Long.class),
				});
		MiscComponent.initTable(modeloPreguntas, tblPreguntas, new PreguntasPruebasTableCellRenderer(), new int[] {20, 30, 35, 35, 22, 50, 80, 0, 0}, new int[0]);
	}
	
	/**
	 * Runs after Spring has injected the repositories. The constructor cannot load centros because
	 * the repositories are not set yet. The window is shown only after the type defaults to TEST.
	 */
	@PostConstruct
	private void init() {
		// Se cargan los centros
		cargarCentros();
		
		// Establezco por defecto el tipo de pregunta tipo test
		cmbTipo.setSelectedItem(TipoPregunta.TEST);
		
		// Se muestra la ventana
		setVisible(true);
	}
	
	/**
	 * One array is refilled for every result and passed to addRow. The question text is HTML and
	 * is converted to plain text for the table.
	 */
	private void mostrarPreguntas() {
		// Se rellena el modelo 
		final Object[] datos = new Object[modeloPreguntas.getColumnCount()];
		for(final PreguntasUtilizadasExamenesDto dto : lista) {
			datos[CENTRO] = dto.getCodigoCentro();
			datos[ASIGNATURA] = dto.getCodigoAsignatura();
			datos[CURSO] = dto.getCodigoCurso();
			datos[TEMA] = dto.getTituloTema();
			datos[FECHA] = dto.getFechaExamen();
			datos[EXAMEN] = dto.getDescripcionExamen();
			datos[PREGUNTA] = Misc.html2text(dto.getCuestionPregunta());
			datos[DTO] = dto;
			
			modeloPreguntas.addRow(datos);
		}		
	}

	/**
	 * Editing a date makes any shown results stale, so they are cleared when a date field loses
	 * focus.
	 */
	private class FechasFocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			// Si hay resultados
			if(tblPreguntas.getRowCount() != 0) {
				// Se limpia el formulario
				limpiarForm();
			}
		}
	}
	
	private class ItemHandler implements ItemListener {
		@Override
		@SuppressWarnings("resource")
		public void itemStateChanged(final ItemEvent e) {
			// Ignores deselection events and the bursts fired while a loader fills a combo.
			// Removing all items and adding the "all" entry does fire SELECTED, which is what
			// drives the cascade below: resetting centro resets asignatura, which resets curso,
			// which resets tema.
			if(e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				final Object componente = e.getSource();

				// Si hay resultados
				if(tblPreguntas.getRowCount() != 0) {
					// Se limpia el formulario
					limpiarForm();
				}
				
				// Dependiendo del componente seleccionado se limpian los combos dependientes y se cargan los siguientes
				if(componente == cmbCentro) {
					cmbAsignatura.removeAllItems();
					cmbAsignatura.addItem(Misc.getBundle("todas"));
					
					ajustarLimpiar();
					
					if(getCentroItemDto() != null) cargarAsignaturas();
				}
				else if(componente == cmbAsignatura) {
					cmbCurso.removeAllItems();
					cmbCurso.addItem(Misc.getBundle("todos"));
					
					if(getAsignaturaItemDto() != null) cargarCursos();
				}
				else if(componente == cmbCurso) {
					cmbTema.removeAllItems();
					cmbTema.addItem(Misc.getBundle("todos"));
					
					hTemas.clear();
					
					if(getCursoItemDto() != null) cargarTemas();
				}
			}
		}
	}
	
	private class KeyHandler extends ReportKeyHandler {
		private KeyHandler() {
			super(PreguntasPruebas.this);
		}

		/**
		 * The main window is notified first. Ctrl+U fires only when Ctrl is the only modifier
		 * held.
		 */
		@Override
		public void keyPressed(final KeyEvent e) {
			// Se notifica que se ha pulsado una tecla
			TCap.getInstance().fireKeyHandler(e);
			
			super.keyPressed(e);
			final java.awt.Component componente = e.getComponent();
			
			// Se comprueban las teclas de acceso rápido
			if(e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_U) {
				btnPregunta.doClick();

				e.consume();
			}
			
			// Handled actions consume the event at the end. Unhandled ones return early and leave
			// it for other listeners.
			switch(getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 43:
					if(componente == tblPreguntas) {
						if(cmbFormato.isEnabled()) cmbFormato.requestFocus();
						else cmbAsignatura.requestFocus();
					}
					break;
					
				case 16: btnLimpiar.doClick(); break;
				// The same action searches while the table is empty and opens the report view once
				// there are results.
				case 18: if(tblPreguntas.getRowCount() == 0) btnVerPreguntas.doClick(); else btnVer.doClick(); break;

				default: return;
			}
			
			e.consume();
		}
		
		/**
		 * Typing into a date field changes whether Clear should be enabled. The event comes from
		 * the field's inner text field, so its parent is checked.
		 */
		@Override
		public void keyReleased(final KeyEvent e) {
			if(e.getComponent().getParent() instanceof AplDateField) ajustarLimpiar();
		}
	}
	
	/**
	 * Centres only the date column; every other column keeps the base renderer's alignment.
	 */
	private class PreguntasPruebasTableCellRenderer extends TCapTableCellRenderer {
		@Override
	    public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {	
	        final java.awt.Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

	        // Si es la columna fecha
	        if(column == FECHA) ((AplTableCellRenderer.InertLabel)componente).setHorizontalAlignment(SwingConstants.CENTER);
	       
	        return componente;
		}
	}
}
