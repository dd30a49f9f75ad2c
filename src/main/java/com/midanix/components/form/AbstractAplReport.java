package com.midanix.components.form;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.eltima.components.ui.ELDateField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.oasis.JROdsExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOdsReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Clase abstract para la creación de formularios de informes.
 * 
 */
public abstract class AbstractAplReport extends AbstractAplDialog {

	private static final long serialVersionUID = -1964754311412372579L;

	/** Panel con el código y el nombre. */
	protected JPanel pnlDescripcion;

	/** Código hasta. */
	protected AplTextField texCodigoHasta;

	/** Código desde. */
	protected AplTextField texCodigoDesde;

	/** Etiqueta del nombre. */
	protected AplLabel lblDescripcion;

	/** Campo con el nombre del código. */
	protected AplTextField texDescripcion;

	/** Etiqueta <code>hasta</code>. */
	protected AplLabel lblCodigoHasta;

	/** Etiqueta <code>desde</code>. */
	protected AplLabel lblCodigoDesde;

	/** Etiqueta del código. */
	protected AplLabel lblCodigo;

	/** Botón limpiar. */
	protected JButton btnLimpiar;

	/** <i>Combo Box</i> con el formato de salida. */
	protected AplComboBox<EnumData.FormatoListado> cmbFormato;

	/** Campo con la ruta del fichero de salida. */
	protected AplTextField texFichero;

	/** Botón para examinar. */
	protected JButton btnExaminar;

	/** Botón ver. */
	protected JButton btnVer;

	/** Botón imprimir. */
	protected JButton btnImprimir;

	/** Botón guardar. */
	protected JButton btnGuardar;

	/** Panel de filtrado. */
	private JPanel pnlFiltros;

	/** Escuchador de cambios en un <code>JComboBox</code>. */
	private final ComboItemHandler comboItemHandler = new ComboItemHandler();

	/** Mapa con los parámetros del informe. */
	protected Map<String, Object> parametros;

	/** La extensión del formato. */
	protected String extension;

	/**
	 * Constructor que inicia los componentes comunes para los informes.
	 * 
	 * @param padre Ventana padre.
	 * 
	 */
	public AbstractAplReport(final Window padre, final String ruta, final String clase, final boolean ordenar, final boolean codigoDesdeHasta,
			final boolean descripcion, final boolean filtros, final boolean opciones, final boolean balance) {
		super(padre, ruta, clase);
		iniciarComponentes(ordenar, codigoDesdeHasta, descripcion, filtros, opciones, balance);
	}

	/**
	 * Constructor que inicia los componentes comunes para los informes.
	 * 
	 * @param padre Ventana padre.
	 * 
	 */
	public AbstractAplReport(final Window padre, final String ruta, final String clase, final boolean filtros, final boolean opciones, final boolean balance) {
		this(padre, ruta, clase, false, false, false, filtros, opciones, balance);
	}

	/**
	 * Constructor que inicia los componentes comunes para los informes.
	 * 
	 * @param padre Ventana padre.
	 * 
	 */
	public AbstractAplReport(final Window padre, final String ruta, final String clase, final boolean balance) {
		this(padre, ruta, clase, false, false, false, true, true, balance);
	}

	/**
	 * Constructor que inicia los componentes comunes para los informes.
	 * 
	 * @param padre Ventana padre.
	 * 
	 */
	public AbstractAplReport(final Window padre, final String ruta, final String clase) {
		this(padre, ruta, clase, false, false, false, true, true, false);
	}

	/** Carga los parámetros para la ejecución de un informe. */
	protected abstract void cargarParametros();

	/**
	 * Comprueba los datos antes de generar un informe.
	 * 
	 * @return {@code true} si los datos son correctos.
	 */
	protected abstract boolean comprobar();

	/**
	 * Obtiene el objeto que contiene el informe.
	 * 
	 * @return El informe a mostrar.
	 * 
	 * @throws JRException Si algún elemento del informe produce una excepción al procesar su contenido.
	 */
	protected abstract JasperPrint generarInforme() throws JRException;

	/**
	 * Guarda los parámetros para un informe.
	 * 
	 */
	protected abstract void guardarParametros();

	@Override
	protected void ajustarControles() {
		// Controls are restored after a worker finishes: the busy cursor is reset, Enter moves
		// focus, and focus returns to the output file field.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		texFichero.requestFocus();
	}

	@Deprecated
	public String getRutaFichero(final String beanFichero, final String nombre) {
		return getRutaFichero(beanFichero, nombre, extension);
	}

	/**
	 * Obtiene el nombre de un fichero con extensión.
	 * 
	 * @param beanFichero Ruta del fichero.
	 * @param nombre Nombre del informe.
	 * @param ext Extensión del fichero
	 * 
	 * @return La ruta del fichero.
	 * 
	 */
	@Deprecated
	public String getRutaFichero(final String beanFichero, final String nombre, final String ext) {
		// A null folder falls back to the user's default folder. The result is folder, separator,
		// name, dot and extension joined together.
		return Misc.buildString(beanFichero == null ? Misc.getDefaultUserFolder() : beanFichero, File.separator, nombre, ".", ext);
	}

	/**
	 * Devuelve un objeto con un informe con el nombre especificado al crearlo.
	 * 
	 * @param plantilla Fichero que contiene el diseño del informe.
	 * @param parametros Parámetros directos para el diseño del informe.
	 * @param lista Lista con los datos para el informe.
	 * @param nombre Nombre con el que se identifica un informe al crearlo.
	 * 
	 * @return El informe.
	 * 
	 * @throws JRException Si algún elemento del informe produce una excepción al procesar su contenido.
	 */
	protected JasperPrint rellenarInforme(final String plantilla, final Map<String, Object> parametros, final List<?> lista, final String nombre)
			throws JRException {
		// The template is loaded as a classpath resource relative to the concrete subclass, so the
		// path must resolve from that class's package.
		JasperPrint jasperPrint = JasperFillManager.fillReport(getClass().getResourceAsStream(plantilla), parametros, new DataSource(lista));
		if (nombre != null) {
			jasperPrint.setName(nombre);
		}
		return jasperPrint;
	}

	/**
	 * Devuelve un objeto con un informe sin un nombre específico.
	 * 
	 * @param plantilla Cadena con la ruta del informe.
	 * @param parametros Parámetros para el diseño del informe.
	 * @param lista Lista con los datos para el informe.
	 * 
	 * @return El informe.
	 * 
	 * @throws JRException Si algún elemento del informe produce una excepción al procesar su contenido.
	 */
	protected JasperPrint rellenarInforme(final String plantilla, final Map<String, Object> parametros, final List<?> lista) throws JRException {
		return rellenarInforme(plantilla, parametros, lista, null);
	}

	/**
	 * Reinicia los campos y reestablece los valores por defecto.<br>
	 * Solo se limpian los que se encuentren en el panel de filtros o en el panel descripción.
	 * 
	 */
	private void limpiar() {
		for (int i = 0; i < controles.size(); i++) {
			Object component = controles.get(i);
			// JEditorPane is skipped so rich-text panes keep their content. Only text fields and
			// date fields inside the filter or description panels are cleared, then the defaults
			// are restored.
			if (component instanceof JTextComponent && !(component instanceof JEditorPane) && comprobarPanel(component)) {
				((JTextComponent) component).setText(null);
			} else if (component instanceof ELDateField && comprobarPanel(component)) {
				((ELDateField) component).setValue(null);
			}
		}
		setValoresDefecto();
		setFoco();
	}

	/**
	 * This walks up the parent chain until it reaches pnlGeneral (answer false) or pnlFiltros or
	 * pnlDescripcion (answer true). A component with neither ancestor reaches a null parent, and
	 * the cast and getParent call then fail.
	 */
	private boolean comprobarPanel(final Object component) {
		Container aux = (Container) component;
		if (aux.getParent() == pnlGeneral) {
			return false;
		}
		if (aux.getParent() instanceof JPanel) {
			// The null check on pnlDescripcion is needed because it only exists when
			// codigoDesdeHasta was requested. pnlFiltros may also be null, but comparing against
			// null is harmless there.
			if (aux.getParent() == pnlFiltros || pnlDescripcion != null && aux.getParent() == pnlDescripcion) {
				return true;
			}
		}
		return comprobarPanel(aux.getParent());
	}

	/** Selecciona el fichero en el que se va a guardar un informe. */
	private void examinar() {
		JFileChooser dialogo = new JFileChooser();
		dialogo.setApproveButtonText(Misc.getComponentBundle("jfc.approveButton.text"));
		dialogo.setApproveButtonMnemonic(Misc.getComponentBundle("jfc.approveButton.mnemonic").charAt(0));
		dialogo.setDialogTitle(texFichero.getToolTipText());
		dialogo.setPreferredSize(new Dimension(800, 500));
		// The filter of the current format is preselected so the chooser opens on the extension
		// already in use.
		setFileFilters(dialogo, EnumData.FormatoListado.getFiltersMap(), cmbFormato.getSelectedItem().getText());
		setSelectedFile(dialogo, texFichero.getText());
		dialogo.addPropertyChangeListener(new MiscComponent.JFileChooserListener());

		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			String ruta = dialogo.getSelectedFile().getPath();
			// The chosen filter decides the format, so picking a file under another filter
			// switches cmbFormato. That switch fires ComboItemHandler, which rewrites the
			// extension, and the next line then replaces the text with the chooser's path.
			cmbFormato.setSelectedItem(EnumData.FormatoListado.get(((FileNameExtensionFilter) dialogo.getFileFilter())
					.getExtensions()[0]));
			texFichero.setText(ruta);
		}
		texFichero.requestFocus();
	}

	protected String comprobarFichero() {
		// A null result means the check failed. Focus then returns to the field and the caller
		// aborts. Otherwise the normalised path is written back into the field.
		String fichero = MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true, cmbFormato.getSelectedItem().getExtension());
		if (fichero == null) {
			texFichero.requestFocus();
		} else {
			texFichero.setText(fichero);
		}
		return fichero;
	}

	/** Guarda un informe en un fichero con el nombre especificado. */
	private void guardar() {
		if (comprobar()) {
			// The file is validated before the worker starts, so the slow report generation never
			// runs for a path that would be rejected.
			final String fichero = comprobarFichero();
			if (fichero != null) {
				cargandoDatos("guardar");
				// construct runs generarInforme off the event thread, while finished runs the
				// export and dialogs afterwards. A null report means no data, and the export is
				// skipped.
				AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".guardar") {
					@Override
					public JasperPrint construct() throws JRException {
						return generarInforme();
					}

					@Override
					public void finished(final JasperPrint data) {
						if (data == null) {
							sinDatos();
						} else if (exportarJasper(AbstractAplReport.this, data, fichero, getFormatoListado())) {
							AplOptionPane.showDialog(getContainer(), Misc.getComponentBundle("msg.guardarInforme"),
									Misc.getComponentBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						}
						// Controls are restored on every path, including no data and a failed
						// export, to undo the state set by cargandoDatos.
						AbstractAplReport.this.ajustarControles();
					}
				};
				worker.queue(getContentPane());
			}
		}
	}

	/**
	 * Devuelve el tipo de formato para un informe.
	 * 
	 * @return Tipo de formato.
	 * 
	 * @see EnumData.FormatoListado
	 */
	protected EnumData.FormatoListado getFormatoListado() {
		// The valueOf call relies on the upper-cased extension matching a constant name, for
		// example "pdf" becomes PDF. An extension with no matching constant throws
		// IllegalArgumentException.
		return EnumData.FormatoListado.valueOf(extension.toUpperCase(Misc.getLocale()));
	}

	/**
	 * Exporta un informe a un formato determinado.
	 * 
	 * @param parent Componente padre.
	 * @param jasperPrint El informe Jasper.
	 * @param fichero Nombre del fichero con el formato deseado.
	 * @param formato Tipo de formato deseado para el informe.
	 * 
	 * @return {@code true} si se ha completado la exportación, en caso contrario {@code false}.
	 * 
	 */
	public static boolean exportarJasper(final Component parent, final JasperPrint jasperPrint, final String fichero, final EnumData.FormatoListado formato) {
		try {
			// Any format without a case here, such as GIFT, writes nothing yet still returns true,
			// so guardar shows the saved message. A null format throws and is reported through the
			// error dialog.
			switch (formato) {
				case PDF:
					JasperExportManager.exportReportToPdfFile(jasperPrint, fichero);
					break;
				case DOCX: {
					JRDocxExporter docx = new JRDocxExporter();
					docx.setExporterInput(new SimpleExporterInput(jasperPrint));
					docx.setExporterOutput(new SimpleOutputStreamExporterOutput(fichero));
					docx.exportReport();
					break;
				}
				case TXT: {
					JRTextExporter text = new JRTextExporter();
					text.setExporterInput(new SimpleExporterInput(jasperPrint));
					text.setExporterOutput(new SimpleWriterExporterOutput(fichero));
					text.exportReport();
					break;
				}
				case XLSX: {
					JRXlsxExporter xlsx = new JRXlsxExporter();
					xlsx.setExporterInput(new SimpleExporterInput(jasperPrint));
					xlsx.setExporterOutput(new SimpleOutputStreamExporterOutput(fichero));
					xlsx.exportReport();
					break;
				}
				case ODT: {
					JROdtExporter odt = new JROdtExporter();
					odt.setExporterInput(new SimpleExporterInput(jasperPrint));
					odt.setExporterOutput(new SimpleOutputStreamExporterOutput(fichero));
					odt.exportReport();
					break;
				}
				case ODS: {
					JROdsExporter ods = new JROdsExporter();
					ods.setExporterInput(new SimpleExporterInput(jasperPrint));
					ods.setExporterOutput(new SimpleOutputStreamExporterOutput(fichero));
					SimpleOdsReportConfiguration odsConfiguration = new SimpleOdsReportConfiguration();
					// With one page per sheet turned off, the whole report goes into a single
					// spreadsheet sheet instead of one sheet per page.
					odsConfiguration.setOnePagePerSheet(false);
					ods.setConfiguration(odsConfiguration);
					ods.exportReport();
					break;
				}
				case PPTX: {
					JRPptxExporter pptx = new JRPptxExporter();
					pptx.setExporterInput(new SimpleExporterInput(jasperPrint));
					pptx.setExporterOutput(new SimpleOutputStreamExporterOutput(fichero));
					pptx.exportReport();
					break;
				}
				default:
					break;
			}

			// Success is only reported after the exporter returns. Every failure falls to the
			// catch, which shows the message and returns false, so guardar does not confirm the
			// save.
			return true;
		} catch (Exception e) {
			// Only the text after the first colon of the message is shown, which drops a leading
			// type prefix such as "java.io.IOException: ". With no colon, the whole message is
			// shown. A null localized message makes this line throw out of the catch.
			final String error = e.getLocalizedMessage().indexOf(":") == -1 ? e.getLocalizedMessage()
					: e.getLocalizedMessage().substring(e.getLocalizedMessage().indexOf(":") + 1);
			AplOptionPane.showDialog(parent, error, Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
		}

		return false;
	}

	/** Imprime un informe una vez comprobado. */
	protected void imprimir() {
		if (comprobar()) {
			cargandoDatos("cargar");
			AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".imprimir") {
				@Override
				public JasperPrint construct() throws JRException {
					return generarInforme();
				}

				@Override
				public void finished(final JasperPrint data) {
					if (data == null) {
						sinDatos();
					} else {
						try {
							// Passing true shows the system print dialog first. Print errors are
							// only logged, and the user is not told.
							JasperPrintManager.printReport(data, true);
						} catch (Exception e) {
							AplLogger.LOG.error(e.getLocalizedMessage(), e);
						}
					}
					AbstractAplReport.this.ajustarControles();
				}
			};
			worker.queue(getContentPane());
		}
	}

	/**
	 * Inicia los componentes.
	 * 
	 */
	private void iniciarComponentes(final boolean ordenar, final boolean codigoDesdeHasta, final boolean descripcion, final boolean filtros,
			final boolean opciones, final boolean balance) {
		if (codigoDesdeHasta) {
			pnlDescripcion = getPanel("pnlDescripcion", "descripcion");
			lblCodigo = getLabel("lblCodigo", "codigo");
			lblCodigoDesde = getLabel("lblCodigoDesde", "desde");
			lblCodigoHasta = getLabel("lblCodigoHasta", "hasta");

			texCodigoDesde = (AplTextField) getFormCreator().getTextField("texCodigoDesde");
			texCodigoDesde.addKeyListener(getKeyHandler());

			texCodigoHasta = (AplTextField) getFormCreator().getTextField("texCodigoHasta");
			texCodigoHasta.addKeyListener(getKeyHandler());

		}

		if (descripcion) {
			lblDescripcion = getLabel("lblDescripcion", "descripcion");
			texDescripcion = getTextField("texDescripcion", "descripcion");
		}

		if (filtros) {
			pnlFiltros = getPanel("pnlFiltros", "pnlFiltrosListado.title" + (balance ? ".balance" : ""));
		}

		if (opciones) {
			getPanel("pnlOpciones", "pnlOpciones.title" + (balance ? ".balance" : ""));
			btnLimpiar = getButton("btnLimpiar", "btnLimpiarListado.toolTipText" + (balance ? ".balance" : ""), "limpiar22",
					AbstractKeyHandler.getText(16));
		}

		getLabel("lblFormato", "lblFormato.text");
		cmbFormato = getComboBox("cmbFormato", EnumData.FormatoListado.values(), "cmbFormato.toolTipText");
		cmbFormato.removeItem(EnumData.FormatoListado.TXT);
		cmbFormato.removeItem(EnumData.FormatoListado.PPTX);
		cmbFormato.removeItem(EnumData.FormatoListado.GIFT);
		// TXT, PPTX and GIFT are removed just above, so this count of values minus two is one row
		// more than the items left. It is the visible row count only, not the item count.
		cmbFormato.setMaximumRowCount(EnumData.FormatoListado.values().length - 2);
		cmbFormato.addItemListener(comboItemHandler);
		// The initial format is read here because the item listener only fires on later selection
		// changes. Without this line, getFormatoListado would call toUpperCase on a null
		// extension.
		extension = cmbFormato.getSelectedItem().getExtension();

		getLabel("lblUbicacion", "lblUbicacion.text");
		texFichero = getTextField("texFichero", "texFichero.toolTipText" + (balance ? ".balance" : ""), false);
		texFichero.setDocumentType(AbstractAplField.DocumentType.TEXT);

		btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		btnVer = getButton("btnVer", "btnVer.toolTipText" + (balance ? ".balance" : ""), "ver22", AbstractKeyHandler.getText(18));
		btnImprimir = getButton("btnImprimir", "btnImprimir.toolTipText" + (balance ? ".balance" : ""), "imprimir22",
				AbstractKeyHandler.getText(17));
		btnGuardar = getButton("btnGuardar", "btnGuardarListado.toolTipText" + (balance ? ".balance" : ""), "salvar22",
				AbstractKeyHandler.getText(14));
	}

	/** Establece los parámentros para un informe. */
	public void setTextos(final String[] parametros, final String... param) {
		// The array must hold at least five entries, in this order: panel title, description
		// label, description tooltip, from-code tooltip, to-code tooltip. Any entry may be null to
		// keep its current text.
		setTextos(parametros[0], parametros[1], parametros[2], parametros[3], parametros[4], param);
	}

	/** Establece los parámentros nuevos. */
	private void setTextos(final String pnl, final String descripcion, final String descripcionToolTip, final String codigoDesdeToolTip,
			final String codigoHastaToolTip, final String... param) {
		if (pnl != null && pnlDescripcion != null) {
			((TitledBorder) pnlDescripcion.getBorder()).setTitle(Misc.getBundle(pnl, param));
		}
		if (descripcion != null) {
			// A non-null key here requires the description fields to have been created. Otherwise
			// lblDescripcion is null.
			lblDescripcion.setText(Misc.getBundle(descripcion));
		}
		if (descripcionToolTip != null) {
			MiscComponent.setToolTip(texDescripcion, Misc.getBundle(descripcionToolTip, param));
		}
		// Both tooltips must be given for either to be set. Passing one without the other leaves
		// both unchanged.
		if (codigoDesdeToolTip != null && codigoHastaToolTip != null) {
			MiscComponent.setToolTip(texCodigoDesde, Misc.getBundle(codigoDesdeToolTip, param));
			MiscComponent.setToolTip(texCodigoHasta, Misc.getBundle(codigoHastaToolTip, param));
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnLimpiar) {
			limpiar();
		} else if (e.getSource() == btnExaminar) {
			examinar();
		} else if (e.getSource() == btnVer) {
			ver();
		} else if (e.getSource() == btnImprimir) {
			imprimir();
		} else if (e.getSource() == btnGuardar) {
			guardar();
		}
	}

	protected void sinDatos() {
		AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos"), Misc.getComponentBundle("msg.aviso"),
				JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Carga los parámetros para un informe.
	 * 
	 */
	protected abstract void setParametros();

	/**
	 * Muestra un informe comprobado previamente.
	 * 
	 */
	private void ver() {
		ver(CLASE + ".cargando");
	}

	/**
	 * Muestra un informe previa comprobación del mismo.
	 * 
	 */
	private void ver(final String texto, final String... param) {
		if (comprobar()) {
			// If the text has no bundle entry, the generic "cargar" key is used instead.
			cargandoDatos(Misc.existsBundle(texto, param) ? Misc.getBundle(texto, param) : "cargar");
			AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".ver") {
				@Override
				public JasperPrint construct() throws JRException {
					return generarInforme();
				}

				@Override
				public void finished(final JasperPrint data) {
					if (data == null) {
						sinDatos();
					} else {
						new JasperViewer(AbstractAplReport.this, data, Misc.getComponentBundle("visor"));
					}
					AbstractAplReport.this.ajustarControles();
				}
			};
			worker.queue(getContentPane());
		}
	}

	@Override
	public void salir() {
		// Parameters are saved before dispose so the current selections survive the dialog
		// closing.
		guardarParametros();
		dispose();
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new ReportKeyHandler();
	}

	/** Escuchador de teclas. */
	protected class ReportKeyHandler extends DialogKeyHandler {

		/** Construye el escuchador del teclado. */
		protected ReportKeyHandler() {
			super();
		}

		/** Construye el escuchador del teclado de un informe. */
		protected ReportKeyHandler(final AbstractAplReport informe) {
			super(informe);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);

			// These action codes match the AbstractKeyHandler.getText numbers given to each button
			// in iniciarComponentes. Unhandled codes return without consuming the event, so it
			// goes on to other listeners.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 14:
					btnGuardar.doClick();
					break;
				case 17:
					btnImprimir.doClick();
					break;
				case 18:
					btnVer.doClick();
					break;
				case 16:
					// btnLimpiar only exists when opciones was true. Otherwise this shortcut
					// throws a NullPointerException.
					btnLimpiar.doClick();
					break;
				case 19:
					// Browse only triggers while the file field has focus, so the same key stays
					// free in other fields.
					if (e.getComponent() == texFichero) {
						btnExaminar.doClick();
					}
					break;
				default:
					return;
			}

			e.consume();
		}
	}

	/** Escuchador de un <code>JComboBox</code>. */
	private class ComboItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			Component component = (Component) e.getSource();
			if (component == cmbFormato) {
				// Only SELECTED is handled, because each change also fires a DESELECTED event for
				// the old item. The extension of a file path is swapped, for example "a.pdf"
				// becomes "a.xlsx". Empty text and directories are left untouched.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					extension = cmbFormato.getSelectedItem().getExtension();
					if (!texFichero.isEmpty()) {
						File file = new File(texFichero.getText());
						if (!file.isDirectory()) {
							texFichero.setText(Misc.getFileWithExtension(file, extension));
						}
					}
				}
			}
		}
	}
}
