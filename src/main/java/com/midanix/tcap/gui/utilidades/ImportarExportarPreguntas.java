/*
 * Shows a dialog that either imports questions from a file into a centre, subject, course and
 * topic, or exports them to a file; the importar flag given to the constructor fixes which one.
 * The constructor builds the controls. The Spring post-construct hook then loads the saved
 * parameters, adjusts the control states and shows the window. Combo and checkbox listeners keep
 * the visible and enabled controls consistent with the question type, the file format and the
 * start options. Each button validates the form, builds an ImportExporter or reads an XLSX sheet,
 * and runs the work on a swing worker that passes the result to a further bean dialog.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.ProcessException;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.misc.TextDocument;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.ImportarExportarPreguntasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapMisc.Formato;
import com.midanix.tcap.gui.misc.TCapMisc.TipoComienzo;
import com.midanix.tcap.gui.tools.AbstractImportador;
import com.midanix.tcap.gui.tools.DatosExportarPreguntas;
import com.midanix.tcap.gui.tools.DatosImportarPreguntas;
import com.midanix.tcap.gui.tools.ImportExporter;
import com.midanix.tcap.gui.tools.PreguntaImporter;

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

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new dialog for every request of this bean, so each import
 * or export starts with its own form state.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ImportarExportarPreguntas extends AbstractImportador {

	private static final long serialVersionUID = 8944162642584360769L;

	/**
	 * Passed as the length to TextDocument for the single start-character fields.
	 */
	private static final int LENGTH_CARACTER = 1;
	/**
	 * Passed as the length to TextDocument for the two follow-up text fields.
	 */
	private static final int LENGTH_SEGUIDO = 5;

	/**
	 * Card names passed to the CardLayout of pnlBotones. CardLayout.show does nothing for an
	 * unknown name, so these must match that panel's cards.
	 */
	private static final String CARD_IMPORTAR = "cardImportar";
	private static final String CARD_EXPORTAR = "cardExportar";
	
	private AplComboBox<TipoPregunta> cmbTipo;
	private AplComboBox<TipoComienzo> cmbPreguntaComienza;
	private AplComboBox<TipoComienzo> cmbRespuestaComienza;
	private AplLabel lblRespuestas;
	private AplTextField texImagenes;
	private AplTextField texPreguntaComienza;
	private AplTextField texRespuestaComienza;
	private AplTextField texPreguntaSeguido;
	private AplTextField texRespuestaSeguido;
	private JButton btnImagenes;
	private JButton btnImportar;
	private JButton btnExportar;
	private JCheckBox chkPreguntaSecuencial;
	private JCheckBox chkRespuestaSecuencial;
	private JCheckBox chkPreguntaLineaBlanco;
	private JCheckBox chkRespuestaLineaBlanco;
	private JCheckBox chkPreguntaImagen;
	private JCheckBox chkRespuestaImagen;
	private JPanel pnlTxt;

	/**
	 * Reacts to the type, format and both start combos; ajustarControles also calls its format
	 * handler directly.
	 */
	private final ComboItemHandler comboItemHandler = new ComboItemHandler();
	/**
	 * Enables or disables the image-folder controls from the two image checkboxes.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Context passed unchanged to the import and export beans.
	 */
	private final CentroItemDto centroItemDto;
	private final AsignaturaItemDto asignaturaItemDto;
	private final CursoItemDto cursoItemDto;
	private final Long idTema;
	
	/**
	 * Chosen once at construction; it decides the visible button card, the format list, the hidden
	 * image controls and the behaviour of salir.
	 */
	private final boolean importar;
	/**
	 * Written inside the import worker by importarXLS or getLista and read straight after; null or
	 * empty means there is nothing to import.
	 */
	private List<PreguntaImporter> lista;

	public ImportarExportarPreguntas(final Window padre, final CentroItemDto centroItemDto, final AsignaturaItemDto asignaturaItemDto,
			final CursoItemDto cursoItemDto, final Long idTema, final boolean importar) {
		super(padre, "jfd/ImportarExportarPreguntas.jfd", "ImportarExportarPreguntas");

		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		this.idTema = idTema;
		this.importar = importar;

		// iniciarComponentes reads importar, so the fields above must be assigned first.
		iniciarComponentes();

		// Tab order across both the controls inherited from the base class and the ones built
		// here.
		setFocusTraversalPolicy(new java.awt.Component[] { cmbTipo, cmbFormato, texSeparador, texFichero, cmbPreguntaComienza, texPreguntaComienza, cmbRespuestaComienza,
				texRespuestaComienza, chkPreguntaSecuencial, chkRespuestaSecuencial, texPreguntaSeguido, texRespuestaSeguido, chkPreguntaLineaBlanco, chkRespuestaLineaBlanco,
				chkPreguntaImagen, chkRespuestaImagen, texImagenes });
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own buttons first; only the three buttons of this dialog are
		// dispatched here.
		super.actionPerformed(e);
		if (e.getSource() == btnImagenes) {
			btnImagenesActionPerformed();
		} else if (e.getSource() == btnImportar) {
			btnImportarActionPerformed();
		} else if (e.getSource() == btnExportar) {
			btnExportarActionPerformed();
		}
	}

	@Override
	public void salir() {
		// After an import, the questions view of the main TCap instance is also shown. After an
		// export the dialog only closes.
		super.salir();
		dispose();
		if (importar) {
			TCap.getInstance().mostrarFicha(TCap.getInstance().getPreguntas());
		}
	}

	@Override
	public void setFoco() {
		cmbTipo.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		// Re-applies the format rules and the image-checkbox rule. The question blank-line
		// checkbox is then forced off and disabled, and the answer one disabled, whatever was
		// loaded or chosen. ItemHandler ignores its event, so passing null is accepted.
		super.ajustarControles();
		comboItemHandler.handlerFormato();
		itemHandler.itemStateChanged(null);
		chkPreguntaLineaBlanco.setSelected(false);
		chkPreguntaLineaBlanco.setEnabled(false);
		chkRespuestaLineaBlanco.setEnabled(false);
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Each failing check shows a warning, focuses the offending field and returns false at once.
	 * Later checks run only when the earlier ones pass.
	 */
	protected boolean comprobar(final boolean importar) {
		if (!super.comprobar()) {
			return false;
		}

		File f = new File(texFichero.getText());

		if (importar) {

			// Import needs an existing regular file; a directory or a missing path is rejected.
			if (!f.isFile() || !f.exists()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficheroIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texFichero.requestFocus();
				return false;
			}

		} else {

			if (f.isDirectory()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texFichero.requestFocus();
				return false;
			}

			// When the parent folder is missing it is created, and the name check and the default
			// extension are skipped for that path.
			if (!f.getAbsoluteFile().getParentFile().exists()) {
				f.getAbsoluteFile().getParentFile().mkdirs();
			} else {
				if (!MiscComponent.checkValidFilename(getContentPane(), texFichero.getText())) {
					texFichero.requestFocus();
					return false;
				}

				// A name with no extension gets the one of the selected format. For example, with
				// CSV selected, a name typed without an extension is rewritten by
				// Misc.getFileWithExtension using the CSV extension.
				if (FilenameUtils.getExtension(texFichero.getText()).isEmpty()) {
					texFichero.setText(Misc.getFileWithExtension(f, cmbFormato.getSelectedItem().getExtension()));
				}
			}
		}

		switch (cmbFormato.getSelectedItem()) {
		case CSV:
			// The separator is only required for CSV; other formats never read it.
			if (texSeparador.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texSeparador.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texSeparador.requestFocus();
				return false;
			}
			break;
		case TXT:
			// An image folder is only checked on a TXT export with at least one image checkbox
			// set, and it must already be an existing directory.
			if (!importar && (chkPreguntaImagen.isSelected() || chkRespuestaImagen.isSelected())) {
				if (texImagenes.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texImagenes.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					texImagenes.requestFocus();
					return false;
				} else if (!new File(texImagenes.getText()).isDirectory()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					texImagenes.requestFocus();
					return false;
				}
			}
			// The question start text is required only when the start mode is CARACTER. The answer
			// start text is also checked, but only for TEST questions, because only TEST shows
			// answer controls.
			if (TipoComienzo.CARACTER.equals(cmbPreguntaComienza.getSelectedItem()) && texPreguntaComienza.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texPreguntaComienza.getToolTipText()), Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				texPreguntaComienza.requestFocus();
				return false;
			}
			if (cmbTipo.getSelectedItem() == TipoPregunta.TEST && TipoComienzo.CARACTER.equals(cmbRespuestaComienza.getSelectedItem()) && texRespuestaComienza.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texRespuestaComienza.getToolTipText()), Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				texRespuestaComienza.requestFocus();
				return false;
			}
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	protected ImportadorKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected void guardarParametros() {
		ImportarExportarPreguntasBean bean = new ImportarExportarPreguntasBean();

		bean.setFormato(cmbFormato.getSelectedItem());
		bean.setSeparador(texSeparador.getText());
		if (importar) {
			bean.setFichero(texFichero.getText());
		}
		bean.setPreguntaComienza(cmbPreguntaComienza.getSelectedItem());
		bean.setCaracterPregunta(texPreguntaComienza.getText());
		bean.setPreguntaSecuencial(chkPreguntaSecuencial.isSelected());
		bean.setPreguntaSeguido(texPreguntaSeguido.getText());
		bean.setPreguntaLineaBlanco(chkPreguntaLineaBlanco.isSelected());
		bean.setPreguntaImagen(chkPreguntaImagen.isSelected());
		bean.setRespuestaComienza(cmbRespuestaComienza.getSelectedItem());
		bean.setCaracterRespuesta(texRespuestaComienza.getText());
		bean.setRespuestaSecuencial(chkRespuestaSecuencial.isSelected());
		bean.setRespuestaSeguido(texRespuestaSeguido.getText());
		bean.setRespuestaLineaBlanco(chkRespuestaLineaBlanco.isSelected());
		bean.setRespuestaImagen(chkRespuestaImagen.isSelected());
		bean.setImagenes(texImagenes.getText());

		Misc.saveBean(ficheroBean, bean);
	}

	// private

	// ActionPerformed

	private void btnImagenesActionPerformed() {
		// Opens a folder-only chooser starting at the current image path, or at the chooser's
		// default location when the field is empty. Focus returns to the field whether or not a
		// folder was picked.
		JFileChooser dialogo = new JFileChooser();

		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texImagenes.getToolTipText());
		dialogo.setCurrentDirectory(texImagenes.isEmpty() ? null : new File(texImagenes.getText()));
		dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			texImagenes.setText(dialogo.getSelectedFile().toString());
		}
		texImagenes.requestFocus();
	}

	@SuppressWarnings("unchecked")
	private void btnImportarActionPerformed() {
		// Import validates the form, shows a loading state, and then runs the reading and the
		// import dialog on a worker.
		pnlGeneral.requestFocus();
		if (comprobar(true)) {
			cargandoDatos(Misc.getBundle("ImportarExportarPreguntas.importando"));

			AbstractAplSwingWorker<Proceso, Object> worker = new AbstractAplSwingWorker<Proceso, Object>(CLASE + ".btnImportar") {

				@Override
				public Proceso construct() throws Exception {

					// Starts as an empty array so that formats other than XLSX report no column
					// errors.
					String[] columnas = new String[(0)];

					// XLSX is read row by row here; every other format goes through the
					// ImportExporter built from the TXT/CSV options.
					if (cmbFormato.getSelectedItem() == Formato.XLSX) {
						columnas = importarXLS();
					} else {
						lista = getLista(cargarImportExporter());
					}
					// When importarXLS fails it returns null columns, but it also sets lista to
					// null, so the method returns here before the column loop runs.
					if (lista == null || lista.isEmpty()) {
						return Proceso.SIN_DATOS;
					}

					StringBuilder aux = new StringBuilder();

					// Empty header texts also end up in the unmatched list, but they are skipped
					// here so that blank columns are not reported.
					for (String col : columnas) {
						if (col.length() != 0) {
							aux.append(col).append("\n");
						}
					}
					if (aux.length() != 0) {
						// Unmatched headers are only reported; their columns were already ignored
						// when the rows were read, and the import goes on.
						ask((OptionDialog) new AplOptionPane(getContainer(), Misc.getBundle("msg.columnasErroneas", aux.toString()), Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE, AplOptionPane.Opcion.CONTINUE, 0));
					}

					// The questions read from the file, the chosen type and the context are handed
					// to the datosImportarPreguntas bean, whose answer decides the outcome.
					DatosImportarPreguntas datos = TCap.getBean("datosImportarPreguntas", DatosImportarPreguntas.class, TCap.getInstance(), centroItemDto,
							asignaturaItemDto, cursoItemDto, idTema, lista, cmbTipo.getSelectedItem());

					return ((boolean) ask(datos) ? Proceso.ACEPTADO : Proceso.CANCELADO);
				}

				@Override
				public void finished(final Proceso data) {
					// A null result only readjusts the controls, with no message.
					if (data == null) {

						ajustarControles();

					} else if (data == Proceso.ACEPTADO) {

						// On success a confirmation is shown and the dialog closes through salir,
						// which also opens the questions view.
						AplOptionPane.showDialog(getContainer(), Misc.getBundle("Importador.msg.importar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						salir();

					} else {

						if (data == Proceso.SIN_DATOS) {
							AplOptionPane.showDialog(getContainer(), Misc.getBundle("msg.errorImportarFichero"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
						}
						ajustarControles();
						setFoco();
					}
				}
			};
			worker.execute(getContentPane());
		}
	}

	@SuppressWarnings("unchecked")
	private void btnExportarActionPerformed() {
		// Export has no loading message. The worker only opens the export bean with a configured
		// ImportExporter.
		pnlGeneral.requestFocus();
		if (comprobar(false)) {
			AbstractAplSwingWorker<Proceso, Boolean> worker = new AbstractAplSwingWorker<Proceso, Boolean>(CLASE + ".btnExportar") {

				@Override
				public Proceso construct() throws IOException {
					// The exporter carries the file name, encoding, separator and start markers;
					// the images folder text is passed separately.
					DatosExportarPreguntas datos = TCap.getBean("datosExportarPreguntas", DatosExportarPreguntas.class, TCap.getInstance(), centroItemDto,
							asignaturaItemDto, cursoItemDto, getImporterExporter(), cmbTipo.getSelectedItem(), cmbFormato.getSelectedItem(), texImagenes.getText());

					return ((boolean) ask(datos) ? Proceso.ACEPTADO : Proceso.CANCELADO);
				}

				@Override
				protected void exceptionManagement(final Exception e) {
					// A ProcessException is shown as a warning; other exceptions get the default
					// handling.
					if (e instanceof ProcessException) {
						AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					} else {
						super.exceptionManagement(e);
					}
				}

				@Override
				public void finished(final Proceso data) {
					// A success message appears only for ACEPTADO. The controls are readjusted on
					// every outcome.
					if (data != null && data == Proceso.ACEPTADO) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Importador.msg.exportar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					}
					ajustarControles();
				}
			};
			worker.execute(getContentPane());
		}
	}

	// Metodos

	private ImportExporter cargarImportExporter() throws IOException {
		ImportExporter importador = new ImportExporter();

		// Only the first character of the separator field is used; an empty field gives a space.
		importador.setSeparator((texSeparador.isEmpty() ? ' ' : texSeparador.getText().charAt(0)));

		String codificacion = getCodificacion(true);

		// The encoding is set only when getCodificacion returns a value; otherwise ImportExporter
		// keeps its own.
		if (codificacion != null) {
			importador.setEncoding(codificacion);
		}

		importador.setFileName(texFichero.getText());

		// Start markers come from getComienza, so NUMERICO and ALFABETICO send fixed sample values
		// rather than typed text.
		importador.setStartQ(getComienza(cmbPreguntaComienza));
		importador.setStartQSeq(chkPreguntaSecuencial.isSelected());
		importador.setStartQFollowedBy(texPreguntaSeguido.getText(false));
		importador.setStartQFollowedByBlankLine(chkPreguntaLineaBlanco.isSelected());
		importador.setImageQ(chkPreguntaImagen.isSelected());
		importador.setStartA(getComienza(cmbRespuestaComienza));
		importador.setStartASeq(chkRespuestaSecuencial.isSelected());
		importador.setStartAFollowedBy(texRespuestaSeguido.getText(false));
		importador.setStartAFollowedByBlankLine(chkRespuestaLineaBlanco.isSelected());
		importador.setImageA(chkRespuestaImagen.isSelected());

		return importador;
	}

	private void cargarParametros() {
		// Restores the last saved options into the controls. Setting the combos fires their item
		// listeners, and init then calls ajustarControles to settle the final states.
		ImportarExportarPreguntasBean bean = getBean(ImportarExportarPreguntasBean.class);

		// The question type always starts as TEST, whatever was used before.
		cmbTipo.setSelectedItem(TipoPregunta.TEST);

		// XLSX and DOCX are removed from the export combo, so a saved XLSX or DOCX format falls
		// back to CSV when exporting.
		if (!importar && (bean.getFormato() == Formato.XLSX || bean.getFormato() == Formato.DOCX)) {
			cmbFormato.setSelectedItem(Formato.CSV);
		} else {
			cmbFormato.setSelectedItem(bean.getFormato());
		}
		texSeparador.setText(bean.getSeparador());
		texFichero.setText(Misc.getDefaultUserFolder());
		// Import restores the last file when one was saved; export always uses the default user
		// folder.
		texFichero.setText(importar && bean.getFichero() != null ? bean.getFichero() : Misc.getDefaultUserFolder());
		cmbPreguntaComienza.setSelectedItem(bean.getPreguntaComienza());
		texPreguntaComienza.setText(bean.getCaracterPregunta());
		chkPreguntaSecuencial.setSelected(bean.isPreguntaSecuencial());
		texPreguntaSeguido.setText(bean.getPreguntaSeguido());
		chkPreguntaLineaBlanco.setSelected(bean.isPreguntaLineaBlanco());
		chkPreguntaImagen.setSelected(bean.isPreguntaImagen());
		cmbRespuestaComienza.setSelectedItem(bean.getRespuestaComienza());
		texRespuestaComienza.setText(bean.getCaracterRespuesta());
		chkRespuestaSecuencial.setSelected(bean.isRespuestaSecuencial());
		texRespuestaSeguido.setText(bean.getRespuestaSeguido());
		chkRespuestaLineaBlanco.setSelected(bean.isRespuestaLineaBlanco());
		chkRespuestaImagen.setSelected(bean.isRespuestaImagen());
		texImagenes.setText(bean.getImagenes());
	}

	/**
	 * Turns a start mode into the marker text. NUMERICO gives "1" and ALFABETICO gives "A".
	 * CARACTER gives the character typed beside that same combo, which may be empty. Any other
	 * value throws.
	 */
	private String getComienza(final AplComboBox<TipoComienzo> cmb) {
		String s;

		switch (cmb.getSelectedItem()) {
		case NUMERICO:
			s = "1";
			break;
		case ALFABETICO:
			s = "A";
			break;
		case CARACTER:
			// The combo's identity picks the paired text field, so only the two start combos of
			// this dialog may be passed in.
			s = (cmb == cmbPreguntaComienza ? texPreguntaComienza.getText() : texRespuestaComienza.getText());
			break;
		default:
			throw new MatchException(null, null);
		}

		return s;
	}

	/**
	 * Mirrors cargarImportExporter, with two differences: the encoding is always set, even when
	 * getCodificacion(false) gives null, and the image flags are honoured only for TXT. For
	 * example, CSV with the question image box ticked still sends false.
	 */
	private ImportExporter getImporterExporter() throws IOException {
		ImportExporter exportador = new ImportExporter();

		exportador.setSeparator((texSeparador.isEmpty() ? ' ' : texSeparador.getText().charAt(0)));
		exportador.setEncoding(getCodificacion(false));
		exportador.setFileName(texFichero.getText());

		exportador.setStartQ(getComienza(cmbPreguntaComienza));
		exportador.setStartQFollowedBy(texPreguntaSeguido.getText(false));
		exportador.setStartQSeq(chkPreguntaSecuencial.isSelected());
		exportador.setStartQFollowedByBlankLine(chkPreguntaLineaBlanco.isSelected());
		exportador.setImageQ(cmbFormato.getSelectedItem() == Formato.TXT ? chkPreguntaImagen.isSelected() : false);
		exportador.setStartA(getComienza(cmbRespuestaComienza));
		exportador.setStartAFollowedBy(texRespuestaSeguido.getText(false));
		exportador.setStartASeq(chkRespuestaSecuencial.isSelected());
		exportador.setStartAFollowedByBlankLine(chkRespuestaLineaBlanco.isSelected());
		exportador.setImageA(cmbFormato.getSelectedItem() == Formato.TXT ? chkRespuestaImagen.isSelected() : false);

		return exportador;
	}

	/**
	 * Runs the importer that matches the selected format. Any format without a case here gives
	 * null, which the worker treats as no data.
	 */
	private List<PreguntaImporter> getLista(final ImportExporter importer) throws Exception {
		List<PreguntaImporter> list;

		switch (cmbFormato.getSelectedItem()) {
		case CSV:
			// For CSV, the entries are taken only when the run reports success; otherwise the
			// result is null.
			list = (importer.runImporterPreguntasCSV() ? importer.getDetailPreEntries() : null);
			break;
		case DOCX:
			list = importer.runImporterDocx();
			break;
		case GIFT:
			list = importer.runImporterGIFT();
			break;
		case TXT:
			list = importer.runImporterTxt(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
			break;
		default:
			list = null;
			break;
		}

		return list;
	}

	/**
	 * Builds one question from a data row. Cell i is read through header column i, so cells beyond
	 * the row's last cell or beyond the header are ignored. Null cells and unmatched headers are
	 * also skipped. When two headers share a name, the later cell wins.
	 */
	private PreguntaImporter getPregunta(final XSSFRow fila, final List<PreguntaField> columnas) {
		PreguntaImporter pregunta = new PreguntaImporter();
		DataFormatter formatter = new DataFormatter();

		for (int i = 0; i < fila.getLastCellNum() && i < columnas.size(); i++) {
			if (fila.getCell(i) != null && columnas.get(i) != null) {
				String valor = formatter.formatCellValue(fila.getCell(i));

				switch (columnas.get(i)) {
				case PREGUNTA:
					pregunta.setPregunta(valor);
					break;
				case ETIQUETAS:
					pregunta.setEtiquetas(valor);
					break;
				case DIFICULTAD:
					pregunta.setDificultad(valor);
					break;
				case RESPUESTA:
					// Strips at most one leading and one trailing double quote. For example, "B"
					// in quotes becomes B, and a lone quote becomes an empty string, because after
					// the first strip nothing is left to end with a quote.
					if (valor.startsWith("\"")) {
						valor = valor.substring(1);
					}
					if (valor.endsWith("\"")) {
						valor = valor.substring(0, valor.length() - 1);
					}
					pregunta.setRespuesta(valor);
					break;
				default:
					break;
				}
			}
		}

		return pregunta;
	}

	private void habilitarPnlTxt(final boolean habilitar) {
		// Only the panel and its direct children are toggled; components nested inside child
		// containers keep their state.
		pnlTxt.setEnabled(habilitar);
		for (java.awt.Component comp : pnlTxt.getComponents()) {
			comp.setEnabled(habilitar);
		}

		// The answer blank-line checkbox stays disabled even when the panel is enabled.
		chkRespuestaLineaBlanco.setEnabled(false);
	}

	/**
	 * Fills lista as a side effect and returns the header texts that matched no field. Errors are
	 * logged, set lista to null and give null.
	 */
	private String[] importarXLS() {
		try {
			XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(texFichero.getText()));
			// Only the first sheet is read, and its row 0 is the header. A sheet with no header
			// row makes getRow(0) null, and the resulting exception is handled by the catch below.
			XSSFSheet hoja = wb.getSheetAt(0);
			DataFormatter formatter = new DataFormatter();
			List<String> errores = new ArrayList<>();

			List<PreguntaField> columnas = new ArrayList<>();
			XSSFRow fila = hoja.getRow(0);

			for (int i = 0; i < fila.getLastCellNum(); i++) {
				String valor = formatter.formatCellValue(fila.getCell(i));
				boolean error = true;

				for (PreguntaField pf : PreguntaField.values()) {
					// Headers match field names ignoring case and surrounding spaces. For example,
					// " pregunta " maps to PREGUNTA, while "Preguntas" is unmatched.
					if (valor.trim().equalsIgnoreCase(pf.name())) {
						columnas.add(pf);
						error = false;
						break;
					}
				}
				if (error) {
					errores.add(valor);
					// Mantiene alineadas las columnas con la cabecera
					columnas.add(null);
				}
			}

			// A fresh list replaces any earlier result before the data rows are read.
			lista = new ArrayList<>();

			// Data rows run from 1 through getLastRowNum inclusive; rows POI reports as missing
			// are skipped rather than added empty.
			for (int i = 1; i <= hoja.getLastRowNum(); i++) {
				fila = hoja.getRow(i);
				if (fila != null) {
					lista.add(getPregunta(fila, columnas));
				}
			}

			wb.close();
			return errores.toArray(new String[0]);
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
			lista = null;
			return null;
		}
	}

	// init

	private void iniciarComponentes() {

		getLabel("lblTipo", "lblTipo.text");
		// The question type combo drives the answer controls through handlerTipo.
		cmbTipo = getComboBox("cmbTipo", TipoPregunta.validValues(), "cmbTipoPregunta.toolTipText");
		cmbTipo.addItemListener(comboItemHandler);

		// For export, XLSX and DOCX are removed from the inherited format combo after the listener
		// is attached.
		cmbFormato.addItemListener(comboItemHandler);
		if (!importar) {
			cmbFormato.removeItem(Formato.XLSX);
			cmbFormato.removeItem(Formato.DOCX);
		}

		lblFichero.setText(Misc.getBundle("ImportarExportarPreguntas.lblFichero.text"));
		MiscComponent.setToolTip(texFichero, Misc.getBundle("ImportarExportarPreguntas.texFichero.toolTipText"));

		pnlTxt = getPanel("pnlTxt", "Importador.pnlTxt.title");

		getLabel("lblPreguntas", "preguntas");

		lblRespuestas = getLabel("lblRespuestas", "respuestas");

		getLabel("lblComienza");
		cmbPreguntaComienza = getComboBox("cmbPreguntaComienza", TipoComienzo.values());
		cmbPreguntaComienza.addItemListener(comboItemHandler);
		texPreguntaComienza = getTextField("texPreguntaComienza");
		// The start text holds at most LENGTH_CARACTER characters.
		texPreguntaComienza.setDocument(new TextDocument(LENGTH_CARACTER));

		cmbRespuestaComienza = getComboBox("cmbRespuestaComienza", TipoComienzo.values());
		cmbRespuestaComienza.addItemListener(comboItemHandler);
		texRespuestaComienza = getTextField("texRespuestaComienza");
		texRespuestaComienza.setDocument(new TextDocument(LENGTH_CARACTER));

		getLabel("lblSecuencial", "ImportarExportarPreguntas.lblSecuencial.text");
		chkPreguntaSecuencial = getCheckBox("chkPreguntaSecuencial", "");
		MiscComponent.setToolTip(chkPreguntaSecuencial, Misc.getBundle("ImportarExportarPreguntas.chkPreguntaSecuencial.toolTipText"));
		chkRespuestaSecuencial = getCheckBox("chkRespuestaSecuencial", "");
		MiscComponent.setToolTip(chkRespuestaSecuencial, Misc.getBundle("ImportarExportarPreguntas.chkRespuestaSecuencial.toolTipText"));

		getLabel("lblSeguido");
		texPreguntaSeguido = getTextField("texPreguntaSeguido");
		// The follow-up texts hold at most LENGTH_SEGUIDO characters.
		texPreguntaSeguido.setDocument(new TextDocument(LENGTH_SEGUIDO));
		texRespuestaSeguido = getTextField("texRespuestaSeguido");
		texRespuestaSeguido.setDocument(new TextDocument(LENGTH_SEGUIDO));

		getLabel("lblLineaBlanco");
		chkPreguntaLineaBlanco = getCheckBox("chkPreguntaLineaBlanco", "");
		MiscComponent.setToolTip(chkPreguntaLineaBlanco, Misc.getBundle("ImportarExportarPreguntas.chkPreguntaLineaBlanco.toolTipText"));
		chkRespuestaLineaBlanco = getCheckBox("chkRespuestaLineaBlanco", "");
		MiscComponent.setToolTip(chkRespuestaLineaBlanco, Misc.getBundle("ImportarExportarPreguntas.chkRespuestaLineaBlanco.toolTipText"));

		getLabel("lblContieneImagen");
		chkPreguntaImagen = getCheckBox("chkPreguntaImagen", "");
		MiscComponent.setToolTip(chkPreguntaImagen, Misc.getBundle("ImportarExportarPreguntas.chkPreguntaImagen.toolTipText"));
		// Both image checkboxes share itemHandler, so either one toggles the folder controls.
		chkPreguntaImagen.addItemListener(itemHandler);
		chkRespuestaImagen = getCheckBox("chkRespuestaImagen", "");
		MiscComponent.setToolTip(chkRespuestaImagen, Misc.getBundle("ImportarExportarPreguntas.chkRespuestaImagen.toolTipText"));
		chkRespuestaImagen.addItemListener(itemHandler);

		AplLabel lblImagenes = getLabel("lblImagenes");
		texImagenes = getTextField("texImagenes", false);
		// The shortcut text for action 19 matches the action handled in KeyHandler.
		btnImagenes = getButton("btnImagenes", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		// The image folder is only used by export, so its label, field and button are hidden on
		// import.
		if (importar) {
			lblImagenes.setVisible(false);
			texImagenes.setVisible(false);
			btnImagenes.setVisible(false);
		}

		JPanel pnlBotones = getPanel("pnlBotones");
		// The shortcut texts 27 and 28 match the actions KeyHandler maps to these two buttons;
		// only the card for the current mode is shown.
		btnImportar = getButton("btnImportar", null, "importar22", AbstractKeyHandler.getText(27));
		btnExportar = getButton("btnExportar", null, "exportar22", AbstractKeyHandler.getText(28));
		((CardLayout) pnlBotones.getLayout()).show(pnlBotones, (importar ? CARD_IMPORTAR : CARD_EXPORTAR));

		setTitle(Misc.getBundle("ImportarExportarPreguntas.title." + (importar ? "importar" : "exportar")));

		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	// @PostConstruct

	@PostConstruct
	private void init() {
		// Parameters must be loaded before ajustarControles, because the enabled states it sets
		// depend on the loaded values. The window is shown last.
		cargarParametros();
		ajustarControles();
		setVisible(true);
	}

	/**
	 * Header texts in the first XLSX row are compared with these constant names; a header that
	 * matches none leaves a null column.
	 */
	private enum PreguntaField {
		PREGUNTA, ETIQUETAS, DIFICULTAD, RESPUESTA;
	}

	private class KeyHandler extends ImportadorKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			// The base handler runs first; then only action codes 19, 27 and 28 are handled here
			// and consumed. Other keys return without being consumed.
			super.keyPressed(e);

			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 19:
				// Action 19 opens the folder chooser only while the image path field has focus.
				if (e.getComponent() == texImagenes) {
					btnImagenes.doClick();
				}
				break;
			case 27:
				btnImportar.doClick();
				break;
			case 28:
				btnExportar.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}
	}

	private class ComboItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			java.awt.Component componente = (java.awt.Component) e.getSource();

			// Only SELECTED events count, so the DESELECTED event that comes with every change is
			// ignored. Any source other than the three combos named here is treated as the format
			// combo.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (componente == cmbPreguntaComienza) {
					handlerComienza(cmbPreguntaComienza, texPreguntaComienza);
				} else if (componente == cmbRespuestaComienza) {
					handlerComienza(cmbRespuestaComienza, texRespuestaComienza);
				} else if (componente == cmbTipo) {
					handlerTipo();
				} else {
					handlerFormato();
				}
			}
		}

		private void handlerComienza(final AplComboBox<TipoComienzo> cmb, final AplTextField tex) {
			// The text field is enabled only for CARACTER. Enabling it moves focus there;
			// otherwise its text is cleared, so the saved parameters keep no stale character.
			tex.setEnabled(TipoComienzo.CARACTER.equals(cmb.getSelectedItem()));
			if (tex.isEnabled()) {
				tex.requestFocus();
			} else {
				tex.setText(null);
			}
		}

		private void handlerTipo() {
			// Formats can be chosen only for TEST questions, and only TEST shows the answer
			// controls.
			cmbFormato.setEnabled(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
			lblRespuestas.setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
			cmbRespuestaComienza.setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
			texRespuestaComienza.setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
			chkRespuestaSecuencial.setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
			texRespuestaSeguido.setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
			chkRespuestaLineaBlanco.setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
			chkRespuestaImagen.setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);

			if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
				handlerFormato();
			} else {
				// Other types are forced to TXT. The combo fires a SELECTED event, and so runs
				// handlerFormato, only when this actually changes the selection.
				cmbFormato.setSelectedItem(Formato.TXT);
			}
		}

		private void handlerFormato() {
			// Export is disabled for XLSX; that format is removed from the combo in export mode
			// anyway.
			btnExportar.setEnabled(cmbFormato.getSelectedItem() != Formato.XLSX);

			switch (cmbFormato.getSelectedItem()) {
			case CSV:
				texSeparador.setEnabled(true);
				habilitarPnlTxt(false);
				break;
			case GIFT:
			// GIFT and XLSX use neither the separator nor the TXT options. DOCX falls to the
			// default case and leaves the controls as they are.
			case XLSX:
				texSeparador.setEnabled(false);
				habilitarPnlTxt(false);
				break;
			case TXT:
				texSeparador.setEnabled(false);
				// habilitarPnlTxt(true) enables every direct child of the panel. The calls that
				// follow re-apply the start-text and image rules, so their narrower states win.
				habilitarPnlTxt(true);
				handlerComienza(cmbRespuestaComienza, texRespuestaComienza);
				handlerComienza(cmbPreguntaComienza, texPreguntaComienza);
				itemHandler.itemStateChanged(null);
				break;
			default:
				break;
			}

			// A non-empty path that is not a directory gets the new format's extension, so
			// switching from CSV to TXT rewrites the name with the TXT extension. Directories are
			// left unchanged.
			if (!texFichero.isEmpty()) {
				File file = new File(texFichero.getText());

				if (!file.isDirectory()) {
					texFichero.setText(Misc.getFileWithExtension(file, cmbFormato.getSelectedItem().getExtension()));
				}
			}
		}
	}

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// The event is ignored, which is why callers may pass null. The folder field and
			// button are enabled when either image checkbox is set.
			texImagenes.setEnabled(chkPreguntaImagen.isSelected() || chkRespuestaImagen.isSelected());
			btnImagenes.setEnabled(chkPreguntaImagen.isSelected() || chkRespuestaImagen.isSelected());
		}
	}
}
