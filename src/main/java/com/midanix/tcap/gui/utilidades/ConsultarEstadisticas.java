package com.midanix.tcap.gui.utilidades;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.CustomExamenRepositoryImpl;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.ExamenEstadisticasDto;
import com.midanix.tcap.gui.beans.ConsultarEstadisticasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each request for the bean its own dialog, with its own exam and course
 * state.
 */
@Component
@Scope("prototype")
public class ConsultarEstadisticas extends AbstractAplDialog {
	
	private static final long	serialVersionUID	= 8601527916065448820L;
	
	/** Tipo de estadisticas. */
	private enum TipoEstadisticas {
		EXAMEN,
		ESTADISTICAS,
		AMBOS
	}
	
	/**
	 * This path is relative to the process working directory, not the classpath.
	 */
	private static String	PLANTILLA	= "./etc/TCap.xlsx";
	
	@Autowired
	private ExamenRepository	examenRepository;
	
	/* Controles. */
	private AplComboBox<TCapMisc.TipoGrafica>	cmbGrafica;
	private AplTextField				texFichero;
	private ButtonGroup					grpEstadisticas;
	private JButton						btnExaminar;
	private JButton						btnVer;
	private JButton						btnImprimir;
	private JButton						btnGuardar;
	private JButton						btnGenerarEstadisticas;
	/** Parametros del informe. */
	private Map<String, Object>			parametros;
	/** Asignatura. */
	private final Asignatura			asignatura;
	/** Curso. */
	private final CursoItemDto			cursoItemDto;
	private final ExamenDto				examenDto;
	private final int					totalAlumnos;
	
	/**
	 * Constructor.
	 * 
	 * @param padre
	 *            Padre del dialogo.
	 * @param asignatura
	 * @param cursoItemDto
	 * @param examenDto
	 * @param totalAlumnos
	 */
	public ConsultarEstadisticas(final Window padre, final Asignatura asignatura, final CursoItemDto cursoItemDto,
		final ExamenDto examenDto, final int totalAlumnos) {
		super(padre, "jfd/ConsultarEstadisticas.jfd", "ConsultarEstadisticas");
		// Inicializacion
		this.asignatura = asignatura;
		this.cursoItemDto = cursoItemDto;
		this.examenDto = examenDto;
		this.totalAlumnos = totalAlumnos;
		// Iniciar Componentes
		iniciarComponentes();
		// Focus order covers only the chart combo and the path field. Buttons are reached by mouse
		// or shortcuts.
		setFocusTraversalPolicy(new java.awt.Component[] { cmbGrafica, texFichero });
		// Ajustar controles
		ajustarControles();
		// Cargar parametros
		cargarParametros();
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Buttons are matched by identity. Any other source falls through to the base dialog.
		if (e.getSource() == btnExaminar) {
			btnExaminarActionPerformed();
		} else if (e.getSource() == btnVer) {
			btnVerActionPerformed();
		} else if (e.getSource() == btnImprimir) {
			btnImprimirActionPerformed();
		} else if (e.getSource() == btnGuardar) {
			btnGuardarActionPerformed();
		} else if (e.getSource() == btnGenerarEstadisticas) {
			btnGenerarEstadisticasActionPerformed();
		} else {
			super.actionPerformed(e);
		}
	}
	
	@Override
	public void salir() {
		// Parameters are saved before dispose, while the combo and text field still hold the
		// user's values.
		guardarParametros();
		dispose();
	}
	
	@Override
	public void setFoco() {
		cmbGrafica.requestFocus();
	}
	
	/**
	 * Ajustar Controles.
	 */
	@Override
	protected void ajustarControles() {
		// Cursor de entrada
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		// Establecer FocusEnter
		MiscComponent.setFocusEnter(getContentPane(), true);
		
		// Pasar al estado de cargada y activa
		ajustarCarga();
		
		// Activar los controles
		controles.activar();
		
		// Establecer el foco
		setFoco();
	}
	
	/**
	 * Ayuda.
	 */
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
			Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Crear el keyHandler del dialogo.
	 * 
	 * @return Key handler.
	 */
	@Override
	protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}
	
	protected TipoEstadisticas getTipoEstadisticas() {
		// Returns whichever value MiscComponent associates with the selected radio button, cast to
		// TipoEstadisticas.
		return (TipoEstadisticas) MiscComponent.getSelectedOption(grpEstadisticas);
	}
	
	/**
	 * Validar los controles del dialogo.
	 * 
	 * @param component
	 *            Componente a validar si es nulo valida todos.
	 * @return controles erroneos.
	 */
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}
	
	/**
	 * Examinar.
	 */
	private void btnExaminarActionPerformed() {
		// Inicializar
		JFileChooser dialogo = new JFileChooser();
		// Aplicar estilo al dialogo
		TCapMisc.setApproveButton(dialogo);
		// Seleccionar descripcion
		dialogo.setDialogTitle(texFichero.getToolTipText());
		// Establecer los filtros que queremos que se puedan elegir.
		setFileFilter(dialogo, Misc.getComponentBundle("FormatoListado.PPTX"), "pptx");
		// Establecer el fichero por defecto
		setSelectedFile(dialogo, texFichero.getText());
		// No queremos el All Files como opcion en el filtro.
		dialogo.addPropertyChangeListener(new MiscComponent.JFileChooserListener());
		// Mostrar el diÁlogo.
		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			// Asignar fichero seleccionado
			texFichero.setText(dialogo.getSelectedFile().getPath());
		}
		// Establecer el foco
		texFichero.requestFocus();
	}
	
	/**
	 * Imprimir.
	 */
	private void btnImprimirActionPerformed() {
		// Advertir que se va a proceder a la impresiÛn
		cargandoDatos(Misc.getBundle("ConsultarEstadisticas.imprimiendo"));
		
		final AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE
			+ ".imprimir") {
			@Override
			public JasperPrint construct() throws JRException {
				return generarInforme();
			}
			
			@Override
			public void finished(final JasperPrint data) {
				if (data != null) {
					try {
						// Imprimir el informe
						JasperPrintManager.printReport(data, true);
					} catch (Exception e) {
						AplLogger.LOG.error(e.getLocalizedMessage(), e);
					}
				}
				
				// Always runs, even when printing fails or there is no data, to undo the busy
				// state set by cargandoDatos.
				ConsultarEstadisticas.this.ajustarControles();
			};
		};
		// Procesar la peticiÛn
		worker.queue(getContentPane());
	}
	
	private void btnGenerarEstadisticasActionPerformed() {
		int minimo = 8;
		
		// Statistics need at least 8 students. With 7 or fewer, only the information message
		// appears, and no worker or file is created.
		if (totalAlumnos < minimo) {
			AplOptionPane.showDialog(this, Misc.getBundle("ConsultarEstadisticas.msg.alumnos"),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Advertir que se va a proceder a la generacion
		cargandoDatos(Misc.getBundle("ConsultarEstadisticas.generando"));
		
		// Generacion asincrona
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE
			+ ".btnGenerarEstadisticas") {
			
			// Read from the text field when the worker is built, on the event thread, so
			// construct() never touches the Swing control from the background thread.
			String	fichero	= texFichero.getText();
			
			@Override
			public Boolean construct() throws Exception {
				// Swaps the extension for xlsx and keeps the folder and base name, so
				// "/home/u/datos.pptx" becomes "/home/u/datos.xlsx". Reassigning the field lets
				// finished() open the same path the repository wrote.
				fichero = FilenameUtils.getFullPath(fichero).concat(FilenameUtils.getBaseName(fichero)).concat(".")
					.concat(EnumData.FormatoListado.XLSX.getExtension());
				
				// If the exam no longer exists, findById yields null and that null is passed on to
				// the generator as is.
				examenRepository.generarEstadisticas(cursoItemDto,
					examenRepository.findById(examenDto.getId()).orElse(null),
					examenRepository.findFormula(examenDto.getId()),
					examenRepository.findTablaResultados(examenDto.getId()), fichero, PLANTILLA);
				
				return true;
			}
			
			@Override
			protected void exceptionManagement(Exception e) {
				// Some exceptions carry no message, so toString() keeps the warning dialog from
				// being empty.
				String error = e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage();
				
				AplOptionPane.showDialog(ConsultarEstadisticas.this.getContentPane(), error,
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			}
			
			@Override
			public void finished(final Boolean data) {
				// Controls are restored first, so the dialog is usable again even if opening the
				// file fails.
				ConsultarEstadisticas.this.ajustarControles();
				
				// Null means construct() did not complete, so there is no file to open.
				if (data != null) {
					try {
						// Abrir el fichero generado
						Misc.openFile(new File(fichero));
					} catch (Exception e) {
						AplOptionPane.showDialog(ConsultarEstadisticas.this.getContentPane(),
							Misc.getBundle("ConsultarEstadisticas.msg.error"), Misc.getBundle("msg.aviso"),
							JOptionPane.WARNING_MESSAGE);
					}
				}
				
			};
		};
		// Procesar la peticiÛn
		worker.execute(getContentPane());
	}
	
	/**
	 * Guardar.
	 */
	private void btnGuardarActionPerformed() {
		// A null result means checkFile rejected the path. Nothing is generated, and focus goes
		// back to the path field.
		final String fichero = comprobar();
		// Controles correctos para proceder al guardado
		if (fichero != null) {
			// Advertir que se va a proceder al guardado
			cargandoDatos(Misc.getBundle("ConsultarEstadisticas.guardando"));
			// Guardado asincrono
			final AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(
				CLASE + ".guardar") {
				/**
				 * Informe.
				 */
				@Override
				public JasperPrint construct() throws JRException {
					return generarInforme();
				}
				
				@Override
				public void finished(final JasperPrint data) {
					// Short-circuit: export runs only when a report exists, and the confirmation
					// appears only when the export reports success.
					if ((data != null)
						&& (AbstractAplReport.exportarJasper(ConsultarEstadisticas.this, data, fichero,
							EnumData.FormatoListado.PPTX))) {
						AplOptionPane.showDialog(ConsultarEstadisticas.this.getContentPane(),
							Misc.getComponentBundle("msg.guardarInforme"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					}
					ConsultarEstadisticas.this.ajustarControles();
				};
			};
			// Procesar la petici√≥n
			worker.queue(getContentPane());
		}
	}
	
	/**
	 * Ver.
	 */
	private void btnVerActionPerformed() {
		// Advertir que se va a proceder a la carga
		cargandoDatos(Misc.getBundle("ConsultarEstadisticas.cargando"));
		// Carga asincrona
		final AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE
			+ ".ver") {
			/**
			 * Informe.
			 */
			@Override
			public JasperPrint construct() throws JRException {
				return generarInforme();
			}
			
			@Override
			public void finished(final JasperPrint data) {
				if (data != null) {
					// Inicializamos el visor de informes y mostramos el informe
					new JasperViewer(TCap.getInstance(), data,
						Misc.getComponentBundle("visor"));
				}
				ConsultarEstadisticas.this.ajustarControles();
			};
		};
		// Proceso de petici√≥n.
		worker.queue(getContentPane());
	}
	
	private void cargarParametros() {
		// Restores the chart type and path saved by guardarParametros when the dialog last closed.
		final ConsultarEstadisticasBean bean = getBean(ConsultarEstadisticasBean.class);
		cmbGrafica.setSelectedItem(bean.getTipoGrafica());
		// On first use, with no saved path, the field starts at the user's default folder.
		texFichero.setText(bean.getEstadisticas() == null ? Misc.getDefaultUserFolder() : bean.getEstadisticas());
	}
	
	private String comprobar() {
		// The path is checked against the pptx extension, the same format used by Save.
		String fichero = MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true,
			EnumData.FormatoListado.PPTX.getExtension());
		if (fichero == null) {
			texFichero.requestFocus();
		}
		return fichero;
	}
	
	/**
	 * Generar informe.
	 * 
	 * @return Gener un informe.
	 * @throws JRException
	 */
	private JasperPrint generarInforme() throws JRException {
		List<ExamenEstadisticasDto> lista = examenRepository.findEstadisticas(examenDto.getId());
		
		// No statistics rows means no report. Each finished() checks for null, so nothing is
		// shown, printed or saved, but the controls are still re-enabled.
		if (lista == null || lista.isEmpty()) {
			return null;
		}
		
		// Formar la lista con los parametros necesarios
		setParametros();
		
		// Relleno del informe general
		
		JasperPrint jasperPrint = rellenarInforme(
			"/jasper/" + cmbGrafica.getSelectedItem().getPlantilla(), parametros, lista);
		
		return generarResumenTotales(jasperPrint);
	}
	
	/**
	 * Generar resumen estadisticas.
	 * 
	 * @param jasperPrint
	 * @return Jasper report.
	 * @throws JRException
	 */
	private JasperPrint generarResumenTotales(final JasperPrint jasperPrint) throws JRException {
		// Relleno del informe resumen
		// Obtener formula para recuperar la informaciÛn.
		Formula formula = examenRepository.findFormula(examenDto.getId());
		List<CustomExamenRepositoryImpl.Estadistica> listaResumen = examenRepository.findEstadisticaResumen(formula);
		List<ExamenEstadisticasDto> listaTotales = examenRepository.findEstadisticaTotal(examenDto.getId());
		
		if (listaResumen != null && !listaResumen.isEmpty()) {
			JasperPrint jasperResumen = rellenarInforme("/jasper/EstadisticasResumen.jasper", null, listaResumen);
			if (jasperResumen != null) {
				// Only the first page of the summary report is appended. Any further pages it
				// fills are dropped.
				jasperPrint.addPage(jasperResumen.getPages().get(0));
			}
		}
		
		// With no totals rows, the report is returned with just the main pages and, if present,
		// the summary page.
		if (listaTotales == null || listaTotales.isEmpty()) {
			return jasperPrint;
		}
		
		JasperPrint jasperTotales = rellenarInforme("/jasper/EstadisticasTotales.jasper", null, listaTotales);
		if (jasperTotales != null) {
			// Every page of the totals report is appended after the main and summary pages, in
			// fill order.
			for (JRPrintPage pagina : jasperTotales.getPages()) {
				jasperPrint.addPage(pagina);
			}
			return jasperPrint;
		}
		
		return jasperPrint;
	}
	
	/**
	 * Guardar Parametros.
	 */
	private void guardarParametros() {
		// Inicializaciones
		final ConsultarEstadisticasBean bean = new ConsultarEstadisticasBean();
		
		// The chart type and path are kept for the next time the dialog opens.
		bean.setTipoGrafica(cmbGrafica.getSelectedItem());
		bean.setEstadisticas(texFichero.getText());
		
		// Guardar los parametros
		Misc.saveBean(ficheroBean, bean);
	}
	
	private void iniciarComponentes() {
		// Grafica
		getLabel("lblGrafica", "lblGrafica.text");
		cmbGrafica = getComboBox("cmbGrafica", TCapMisc.TipoGrafica.values(), "cmbGrafica.toolTipText");
		getLabel("lblUbicacion", "lblUbicacion.text");
		texFichero = getTextField("texFichero", null, false);
		texFichero.setDocumentType(AbstractAplField.DocumentType.TEXT);
		// The numeric action codes passed to getText must match the case labels in KeyHandler: 19
		// Browse, 18 View, 17 Print, 14 Save.
		btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18",
			AbstractKeyHandler.getText(19));
		btnVer = getButton("btnVer", null, "ver22", AbstractKeyHandler.getText(18));
		btnImprimir = getButton("btnImprimir", null, "imprimir22", AbstractKeyHandler.getText(17));
		btnGuardar = getButton("btnGuardar", null, "salvar22", AbstractKeyHandler.getText(14));
		// Shown as Ctrl+Shift+R, which KeyHandler handles explicitly because it has no numeric
		// action code.
		btnGenerarEstadisticas = getButton("btnGenerarEstadisticas", null, "xlsx22",
			AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_R));
		
		setTitle(getTitulo());
		
		// Ajustar la ventana
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}
	
	/**
	 * Rellenar el informe.
	 * 
	 * @param plantilla
	 *            Plantilla.
	 * @param parametros
	 *            Parametros.
	 * @param lista
	 *            Lista de datos.
	 * @throws JRException
	 */
	private JasperPrint rellenarInforme(final String plantilla, final Map<String, Object> parametros, final List<?> lista)
		throws JRException {
		// Inicializar el informe
		return JasperFillManager.fillReport(this.getClass().getResourceAsStream(plantilla), parametros,
			new DataSource((List) lista));
	}
	
	/**
	 * Set parametros del informe.
	 */
	private void setParametros() {
		
		// Lista de parámetros a usar en el informe.
		parametros = TCapMisc.getDefaultParameters();
		// Otros parÔøΩmetros propios del informe
		parametros.put("textoCentro", asignatura.getCentro().getNombre() + " (" + asignatura.getCentro().getCodigo()
			+ ")");
		
		parametros.put("textoAsignaturaCurso",
			asignatura.getNombre() + " (" + asignatura.getCodigo()
				+ (cursoItemDto == null ? ")" : ") - " + cursoItemDto.toString()));
		
		// The exam date is converted and formatted as a display string before it reaches the
		// report.
		parametros.put("fecha", Misc.formatDate(TCapMisc.toDate(examenDto.getFecha())));
		parametros.put("tarea", examenDto.getDescripcion());
	}
	
	/**
	 * Eventos de control.
	 * 
	 */
	private class KeyHandler extends DialogKeyHandler {
		
		/**
		 * Constructor.
		 */
		private KeyHandler() {
			super(ConsultarEstadisticas.this);
		};
		
		/**
		 * Evento de tecla pulsada.
		 */
		@Override
		public void keyPressed(final KeyEvent e) {
			// Lanzar el evento al padre
			TCap.getInstance().fireKeyHandler(e);
			// Procesar la tecla en el di√°logo
			super.keyPressed(e);
			// Procesar los eventos de tecla del dialogo
			if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK))
				&& (e.getKeyCode() == KeyEvent.VK_R)) {
				// doClick goes through actionPerformed, so the shortcut follows the same path as
				// pressing the button, including the minimum-student check.
				btnGenerarEstadisticas.doClick();
				// Consumir el evento para limpiar el buffer de eventos.
				e.consume();
			}
			// getAction maps the modifiers and key code to the same numbers used for the button
			// shortcut texts.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 18:
					btnVer.doClick();
					break;
				case 17:
					btnImprimir.doClick();
					break;
				case 14:
					btnGuardar.doClick();
					break;
				case 19:
					// Browse reacts only when the path field has focus, so the same key elsewhere
					// in the dialog does nothing.
					if (e.getComponent() == texFichero) {
						btnExaminar.doClick();
					}
					break;
				default:
					// Returning here leaves unhandled keys unconsumed, so other listeners still
					// receive them.
					return;
			}
			
			// Consumir el evento para limpiar el buffer de eventos.
			e.consume();
		};
	}
	
}
