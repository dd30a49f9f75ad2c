/*
 * Runs the settings dialog, whose four tabs (general, questions, exams, mail) edit the
 * application-wide UserData values. The constructor builds the controls from the form and loads
 * them from UserData, then derives which controls are enabled; item, focus and key handlers keep
 * dependent fields, the DNI preview and tab switching in step while the user edits. On accept,
 * comprobar validates the fields and fills in defaults, and a worker copies every control into
 * UserData on the event thread and may change the base language of stored questions.
 * guardarPropiedades then mirrors UserData into the shared TCapBean and writes it to the
 * configuration file. Two more workers test the ImageMagick/MiKTeX paths and send a test mail over
 * SMTP or OAuth2.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.oauth2.MakeOAuth2UsingGoogle;
import com.midanix.base.oauth2.OAuth2Exception;
import com.midanix.base.oauth2.OAuth2Global;
import com.midanix.base.tool.FileCrypto;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.components.misc.TextDocument;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;
import com.midanix.tcap.gui.tools.MailUtilities;
import com.midanix.tcap.gui.tools.ShowHelp;
import com.inet.jortho.FileUserDictionary;
import com.inet.jortho.SpellChecker;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.NoSuchFileException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class Propiedades extends AbstractAplDialog {

	private static final long serialVersionUID = -1614440371957202001L;
	/**
	 * Tab indexes. They must match the order in which iniciarComponentes calls iniciarTab
	 * (pnlTCap, pnlPreguntas, pnlExamenes, pnlCorreo), because setFoco, comprobar, KeyHandler and
	 * FocusHandler select and test tabs by these numbers.
	 */
	private static final int TAB_TCAP = 0;
	private static final int TAB_PREGUNTAS = 1;
	private static final int TAB_EXAMENES = 2;
	private static final int TAB_CORREO = 3;

	// Valores por defecto
	/**
	 * Resolucion de las imagenes.
	 */
	public static final int RESOLUCION = 72;

	/**
	 * Número de decimales predefinidos de las notas.
	 */
	public static final int DECIMALES_NOTAS = 3;

	/**
	 * Valor que se usa en las estadisticas.
	 */
	public static final int VALOR_ESTADISTICAS = 27;

	/**
	 * Número de alumnos que se usa en las estadisticas.
	 */
	public static final int ALUMNOS_ESTADISTICAS = 45;

	/**
	 * Dias a partir de los que se genera el aviso.
	 */

	public static final int DIAS_AVISO = 30;

	/**
	 * Umbral inferior de las correctas.
	 */
	public static final int UMBRAL_INFERIOR_CORRECTAS = 23;

	/**
	 * Umbral inferior de las anuladas.
	 */
	public static final int UMBRAL_INFERIOR_ANULADAS = 130;

	/**
	 * Area mínima de las columnas.
	 */
	public static final int AREA_MINIMA_COLUMNAS = 100000;

	/**
	 * Spring injects this field after the constructor has run, so the constructor and the methods
	 * it calls cannot use it. Only the save worker uses it, to change the base language of stored
	 * questions.
	 */
	@Autowired
	private PreguntaRepository preguntaRepository;

	private AplComboBox<TCapMisc.FormatoAlumno> cmbFormatoAlumno;
	private AplComboBox<String> cmbFormatoFecha;
	private AplComboBox<String> cmbIdioma;
	private AplComboBox<FormatoPlantilla> cmbFormatoPlantilla;
	private AplComboBox<TipoIdiomaHoja> cmbIdiomaHoja;
	private AplComboBox<String> cmbIdiomaDiccionario;
	private AplComboBox<TipoIdiomaHoja> cmbIdiomaBase;
	private AplComboBox<TipoIdiomaHoja> cmbIdiomaTraducir;
	/**
	 * Enabled and disabled together with cmbIdiomaDiccionario by chkCorrectorActionPerformed.
	 */
	private AplLabel lblIdiomaDiccionario;
	private AplTextField texUsuario;
	private AplTextField texDecimalesNotas;
	private AplTextField texIdentificador;
	private AplTextField texSimbolo;
	private AplTextField texCaracteresInicio;
	private AplTextField texCaracteresFinal;
	private AplTextField texEjemplo;
	private AplTextField texVistaPrevia;
	private AplTextField texValorEstadisticas;
	private AplTextField texAlumnosEstadisticas;
	private AplTextField texDiasAviso;
	/**
	 * Required working directory. It is stored through the static UserData.setDirectorio, not on
	 * the UserData instance.
	 */
	private AplTextField texDirectorio;
	private AplTextField texDirectorioImageMagick;
	private AplTextField texDirectorioMiKTeX;
	private AplTextField texClaveGoogle;
	private AplTextField texResolucion;
	private AplTextField texImagen;
	private AplTextField texInferiorCorrectas;
	private AplTextField texInferiorAnuladas;
	private AplTextField texAreaColumnas;
	private AplTextField texServidor;
	private AplTextField texPuerto;
	private AplTextField texServidorApoderado;
	private AplTextField texPuertoApoderado;
	private AplTextField texUsuarioCorreo;
	private AplTextField texRemitente;
	private AplTextField texNombre;
	private AplTextField texAsunto;
	/**
	 * Group of the four connection-type radio buttons, taken from radSSLTLS's model in
	 * iniciarComponentes. Each button carries a TCapMisc.TipoConexion value, and MiscComponent
	 * reads and sets the selection through this group.
	 */
	private ButtonGroup grpTipoConexion;
	private HTMLEditorPane htmlInstrucciones;
	private HTMLEditorPane htmlCuerpo;

	private JButton btnExaminarDirectorio;
	private JButton btnRestablecerAlumnos;
	private JButton btnExaminarImageMagick;
	private JButton btnExaminarMiKTeX;
	private JButton btnComprobarMiKTeX;
	private JButton btnExaminarImagen;
	private JButton btnRestablecerInferiorCorrectas;
	private JButton btnRestablecerInferiorAnuladas;
	private JButton btnRestablecerAreaColumnas;
	private JButton btnComprobarCorreo;
	private JButton btnAceptar;

	private JCheckBox chkVincularPreguntas;
	private JCheckBox chkValidarDni;
	private JCheckBox chkModificarIdentificador;
	private JCheckBox chkModelo;
	private JCheckBox chkExportarDni;
	private JCheckBox chkExportarRespuesta;
	private JCheckBox chkInvertirCaracteres;
	private JCheckBox chkEstadisticasEspeciales;
	private JCheckBox chkCorrector;
	private JCheckBox chkLatex;
	private JCheckBox chkNegrita;
	private JCheckBox chkSaltoLinea;
	private JCheckBox chkAjustarAncho;
	private JCheckBox chkDobleColumna;
	private JCheckBox chkInterlineado;
	private JCheckBox chkInstrucciones;
	private JCheckBox chkOmitirInfo;
	private JCheckBox chkComprobarHojaRespuestas;
	private JCheckBox chkCorregirSinAlumno;
	private JCheckBox chkDinamica;
	private JCheckBox chkComprobarDudas;
	private JCheckBox chkCalcularIdentificador;
	private JCheckBox chkCorreoFiable;
	private JCheckBox chkAcuseRecibo;

	/**
	 * Its characters are turned into a String for UserData. guardarPropiedades encrypts it only
	 * for the stored bean.
	 */
	private JPasswordField texClave;

	private JRadioButton radSSLTLS;
	private JRadioButton radSTARTTLS;
	private JRadioButton radOAuth2;

	private JTabbedPane tabbedPane;

	/**
	 * While selected, the password is shown as plain text; see btnMostrarClaveActionPerformed.
	 */
	private JToggleButton btnMostrarClave;

	/**
	 * Outcomes of TCapMisc.checkMiktex. Each carries a bundle message and the JOptionPane message
	 * type, and btnComprobarMiKTeXActionPerformed passes both straight to its result dialog. The
	 * messages are read from the bundle once, when the enum is first used, so they follow the
	 * locale active at that moment.
	 */
	@RequiredArgsConstructor
	public enum TipoMiktex {
		ERROR_DIRECTORIO(Misc.getBundle("Propiedades.msg.directorio"), JOptionPane.WARNING_MESSAGE),
		ERROR_DVI(Misc.getBundle("Propiedades.msg.dvi"), JOptionPane.WARNING_MESSAGE),
		ERROR(Misc.getBundle("Propiedades.msg.error"), JOptionPane.WARNING_MESSAGE),
		/**
		 * The only outcome shown as information rather than as a warning.
		 */
		VALIDO(Misc.getBundle("Propiedades.msg.valido"), JOptionPane.INFORMATION_MESSAGE);

		@Getter private final String mensaje;
		@Getter private final int error;

		/**
		 * Title for the result dialog: the warning title for the three error outcomes and the
		 * information title for VALIDO.
		 */
		public String getTitulo() {
			return error == JOptionPane.WARNING_MESSAGE ? Misc.getBundle("msg.aviso")
					: Misc.getBundle("msg.informacion");
		}
	}

	/**
	 * These handlers are kept in fields so that ajustarControles can call them directly with a
	 * null event to refresh dependent controls, besides being registered as listeners.
	 */
	private final EstadisticasItemHandler estadisticasItemHandler = new EstadisticasItemHandler();
	private final TipoConexionItemHandler tipoConexionItemHandler = new TipoConexionItemHandler();
	private final IdiomaItemHandler idiomaItemHandler = new IdiomaItemHandler();
	/**
	 * Settings bean handed in by the caller. guardarPropiedades overwrites its fields from
	 * UserData and saves this same object, so the caller's reference holds the saved values
	 * afterwards.
	 */
	private final TCapBean bean;
	/**
	 * Set once the user agrees to restart after a display-language change. It stops
	 * actualizarIdioma from asking again, and it makes a successful save end the application with
	 * System.exit(0).
	 */
	private boolean reiniciar;
	/**
	 * Holds the OAuth2 defaults; TipoConexionItemHandler writes its host and port into the server
	 * fields. enviarCorreoOAuth2 sets the message fields on each mail test, so values from an
	 * earlier test stay in it until they are overwritten.
	 */
	private final OAuth2Global oAuth2Global = OAuth2Global.builder().build();

	/**
	 * The super constructor loads the form description from jfd/Propiedades.jfd. The steps below
	 * depend on their order: the controls must exist before the traversal list is built and before
	 * loading, and ajustarControles must run after cargarPropiedades because it reads the loaded
	 * selections to decide what is enabled.
	 */
	public Propiedades(final Window padre, final TCapBean bean) {
		super(padre, "jfd/Propiedades.jfd", "Propiedades");
		this.bean = bean;

		// Creates every control field. Each later step dereferences these fields.
		iniciarComponentes();

		// Orden de traversal por defecto de los tabulados
		setFocusTraversalPolicy(new java.awt.Component[] {
				texUsuario,
				chkVincularPreguntas,
				cmbFormatoAlumno,
				chkValidarDni,
				chkModificarIdentificador,
				texDecimalesNotas,
				chkModelo,
				chkExportarDni,
				chkExportarRespuesta,
				texIdentificador,
				texSimbolo,
				chkInvertirCaracteres,
				texCaracteresInicio,
				texCaracteresFinal,
				texEjemplo,
				texVistaPrevia,
				texValorEstadisticas,
				chkEstadisticasEspeciales,
				texAlumnosEstadisticas,
				cmbFormatoFecha,
				cmbIdioma,
				texDiasAviso,
				texDirectorio,
				cmbFormatoPlantilla,
				cmbIdiomaHoja,
				chkCorrector,
				cmbIdiomaDiccionario,
				tabbedPane,
				chkLatex,
				texResolucion,
				texDirectorioImageMagick,
				texDirectorioMiKTeX,
				cmbIdiomaBase,
				cmbIdiomaTraducir,
				texClaveGoogle,
				tabbedPane,
				chkNegrita,
				chkSaltoLinea,
				chkAjustarAncho,
				chkDobleColumna,
				chkInterlineado,
				chkInstrucciones,
				chkOmitirInfo,
				texImagen,
				htmlInstrucciones,
				chkComprobarHojaRespuestas,
				chkCorregirSinAlumno,
				chkDinamica,
				chkComprobarDudas,
				chkCalcularIdentificador,
				texInferiorCorrectas,
				texInferiorAnuladas,
				texAreaColumnas,
				tabbedPane,
				radSSLTLS,
				chkCorreoFiable,
				chkAcuseRecibo,
				texServidor,
				texPuerto,
				texServidorApoderado,
				texPuertoApoderado,
				texUsuarioCorreo,
				texClave,
				texRemitente,
				texAsunto,
				htmlCuerpo,
				tabbedPane });

		MiscComponent.setFocusEnter(tabbedPane, true);
		// Copies UserData into the controls. This also runs validarImageMagick and validarMiKTeX,
		// which set the validity flags that isImageMagickValido and isMiKTeXValido unbox later.
		cargarPropiedades();
		// Derives the enabled states from the values just loaded. For example, the students field
		// stays disabled unless special statistics were saved as on.
		ajustarControles();
		setFoco();
	}

	/**
	 * The base dialog handles every event first; this method then dispatches on the source by
	 * identity. Each Restablecer button writes its constant default into its field (for example
	 * ALUMNOS_ESTADISTICAS, 45) and moves focus there, without validating anything.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnExaminarDirectorio) {
			btnExaminarDirectorioActionPerformed();
		} else if (e.getSource() == chkCorrector) {
			chkCorrectorActionPerformed();
		} else if (e.getSource() == btnRestablecerAlumnos) {
			texAlumnosEstadisticas.setNumber(ALUMNOS_ESTADISTICAS);
			texAlumnosEstadisticas.requestFocus();
		} else if (e.getSource() == btnExaminarImageMagick) {
			btnExaminarImageMagickActionPerformed();
		} else if (e.getSource() == btnExaminarMiKTeX) {
			btnExaminarMiKTeXActionPerformed();
		} else if (e.getSource() == btnComprobarMiKTeX) {
			btnComprobarMiKTeXActionPerformed();
		} else if (e.getSource() == btnExaminarImagen) {
			btnExaminarImagenActionPerformed();
		} else if (e.getSource() == btnRestablecerInferiorCorrectas) {
			texInferiorCorrectas.setNumber(UMBRAL_INFERIOR_CORRECTAS);
			texInferiorCorrectas.requestFocus();
		} else if (e.getSource() == btnRestablecerInferiorAnuladas) {
			texInferiorAnuladas.setNumber(UMBRAL_INFERIOR_ANULADAS);
			texInferiorAnuladas.requestFocus();
		} else if (e.getSource() == btnRestablecerAreaColumnas) {
			texAreaColumnas.setNumber(AREA_MINIMA_COLUMNAS);
			texAreaColumnas.requestFocus();
		} else if (e.getSource() == btnMostrarClave) {
			// Passing true moves focus back to the password field after the toggle.
			btnMostrarClaveActionPerformed(true);
		} else if (e.getSource() == btnComprobarCorreo) {
			btnComprobarCorreoActionPerformed();
		} else if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}
	}

	/**
	 * Closes without saving. btnAceptarActionPerformed calls it only after guardarPropiedades has
	 * written the file.
	 */
	@Override
	public void salir() {
		dispose();
	}

	/**
	 * Moves focus to the first control of the selected tab. ChangeHandler calls it on every tab
	 * change, and an index outside the four tabs does nothing.
	 */
	@Override
	public void setFoco() {
		switch (tabbedPane.getSelectedIndex()) {
		case TAB_TCAP -> texUsuario.requestFocus();
		case TAB_PREGUNTAS -> chkLatex.requestFocus();
		case TAB_EXAMENES -> chkNegrita.requestFocus();
		case TAB_CORREO -> radSSLTLS.requestFocus();
		default -> {
		}
		}
	}

	// Protegidos
	@Override
	protected void ajustarControles() {
		// Restores the normal state after loading and after each worker finishes: default cursor,
		// ajustarCarga and controles.activar, then every dependent enabled state is derived again
		// from the current values. The null events below make EstadisticasItemHandler refresh, and
		// they make TipoConexionItemHandler refresh while keeping the loaded server and port.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		ajustarCarga();
		controles.activar();
		estadisticasItemHandler.itemStateChanged(null);
		tipoConexionItemHandler.itemStateChanged(null);
		// The template format and the preview field are always disabled here; only
		// actualizarVistaPrevia writes the preview.
		cmbFormatoPlantilla.setEnabled(false);
		texVistaPrevia.setEnabled(false);
		chkCorrectorActionPerformed();
		ajustarTraduccion();
	}

	/**
	 * Shows one fixed information message instead of help pages.
	 */
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(
				this,
				Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Supplies the KeyHandler below, which adds this dialog's shortcuts on top of the base
	 * dialog's keys.
	 */
	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/**
	 * Returns null for any component; the checks before saving are made in comprobar.
	 */
	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	// Privados
	private void activarSpell() {
		// Does nothing while the spell checker is off. Otherwise the user dictionary provider is
		// installed once, in the home directory, and kept for later calls. Then the dictionaries
		// listed in dictionaries.cnf are registered for the stored dictionary language code.
		// guardarPropiedades calls this after it has saved that code.
		if (UserData.getInstance().isCorrectorOrtografico()) {
			if (SpellChecker.getUserDictionaryProvider() == null) {
				SpellChecker.setUserDictionaryProvider(new FileUserDictionary(Misc.getHomeDir()));
			}
			SpellChecker.registerDictionaries( // NOPMD
					getClass().getResource("/dictionaries/dictionaries.cnf"),
					UserData.getInstance().getIdiomaDiccionario());
		}
	}

	private void actualizarDiccionario() {
		// Maps the chosen combo name back to its Locale through TCap.getIdiomas and stores only
		// the language code. While the checker is off, the previously stored code is kept.
		if (chkCorrector.isSelected()) {
			UserData.getInstance().setIdiomaDiccionario(
					TCap.getIdiomas().get(cmbIdiomaDiccionario.getSelectedItem()).getLanguage());
		}
	}

	private void actualizarIdioma() {
		// Works out the display locale to store. aux starts as the Locale of the name chosen in
		// cmbIdioma. The first dialog offers to use the sheet language as the display language
		// when that language is one of TCapMisc's languages and differs both from the stored sheet
		// language and from aux's string form. The locale is stored at the end whatever the
		// answers are.
		String hoja = cmbIdiomaHoja.getSelectedItem().toValue();
		Locale aux = TCap.getIdiomas().get(cmbIdioma.getSelectedItem());

		if (TCapMisc.getIdiomas().contains(hoja) && !hoja.equals(UserData.getInstance().getIdiomaHoja().toValue())
				&& !hoja.equals(aux.toString()) &&
				AplOptionPane.showDialog(
						getContentPane(),
						Misc.getBundle("Propiedades.msg.cambiarIdioma"),
						Misc.getBundle("Propiedades.title"),
						JOptionPane.QUESTION_MESSAGE,
						AplOptionPane.Opcion.YES_NO,
						JOptionPane.YES_OPTION) == JOptionPane.YES_OPTION) {
			// Locale.of uses the sheet's stored value as a language code.
			aux = Locale.of(hoja);
		}

		// A restart is offered only when the stored locale would change and the user has not
		// already accepted one; the default answer is No. For example, with es stored and en
		// chosen the user is asked, and a Yes makes the successful save exit the application.
		if (!UserData.getInstance().getLocale().equals(aux)
				&& !reiniciar
				&& AplOptionPane.showDialog(
						getContentPane(),
						Misc.getBundle("Propiedades.msg.reiniciar"),
						Misc.getBundle("msg.informacion"),
						JOptionPane.QUESTION_MESSAGE,
						AplOptionPane.Opcion.YES_NO,
						JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
			reiniciar = true;
		}

		UserData.getInstance().setLocale(aux);
	}

	private void actualizarVistaPrevia() {
		// Shows how a hidden DNI will look with the current symbol, inversion and character
		// counts. When no example is typed it uses 12345678A, the same text as the field's prompt.
		// KeyHandler.keyReleased and the inversion listener call this so that the preview follows
		// each edit.
		texVistaPrevia.setText(TCapMisc.getDniOculto(
				texEjemplo.isEmpty() ? "12345678A" : texEjemplo.getText(),
				texSimbolo.getText(),
				chkInvertirCaracteres.isSelected(),
				texCaracteresInicio.getNumber(true),
				texCaracteresFinal.getNumber(true)));
	}

	private void ajustarTraduccion() {
		// Translation needs a base language. With base NINGUNO the target combo is disabled and
		// cleared, and the Google key field is enabled only when both base and target are set to a
		// language.
		final boolean habilitar = cmbIdiomaBase.getSelectedItem() != TipoIdiomaHoja.NINGUNO;
		cmbIdiomaTraducir.setEnabled(habilitar);
		texClaveGoogle.setEnabled(habilitar && cmbIdiomaTraducir.getSelectedItem() != TipoIdiomaHoja.NINGUNO);

		if (!habilitar) {
			// Clearing with index -1 fires only a deselection, which IdiomaItemHandler ignores, so
			// this method is not re-entered.
			cmbIdiomaTraducir.setSelectedIndex(-1);
		}
	}

	private void btnAceptarActionPerformed() {
		// Saving runs in steps. comprobar validates and fills in defaults on the event thread.
		// comprobarIdiomaBase asks whether the questions' base language should change. A worker
		// then copies the controls and, when asked, updates the repository. The loading message
		// appears only when the repository will be touched.
		if (comprobar()) {
			final boolean idiomaBase = comprobarIdiomaBase();

			if (idiomaBase) {
				cargandoDatos(Misc.getBundle("estableciendoIdioma"));
			}

			// Read here, on the event thread, so that construct does not read the combo outside
			// invokeAndWait. It is null when the base language stays the same.
			final String valorIdiomaBase = idiomaBase ? cmbIdiomaBase.getSelectedItem().toValue() : null;

			// construct() copies every field into the shared UserData on the event thread, because
			// it reads Swing components and can show dialogs from actualizarIdioma.
			final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".btnAceptar") {

				@Override
				public Boolean construct() throws Exception {
					// invokeAndWait throws an Error when called on the event thread, so construct
					// runs on another thread and blocks here until the copy, and any dialog shown
					// by actualizarIdioma, has finished.
					SwingUtilities.invokeAndWait(() -> {
					UserData.getInstance().setProfesor(texUsuario.getText());
					UserData.getInstance().setVincularPreguntas(chkVincularPreguntas.isSelected());

					if (!cmbFormatoAlumno.getSelectedItem().equals(UserData.getInstance().getFormatoAlumno())) {
						UserData.getInstance().setFormatoAlumno(cmbFormatoAlumno.getSelectedItem());
					}

					UserData.getInstance().setValidarDni(chkValidarDni.isSelected());
					UserData.getInstance().setModificarIdentificador(chkModificarIdentificador.isSelected());
					UserData.getInstance().setFormatoPlantilla(cmbFormatoPlantilla.getSelectedItem());
					UserData.getInstance().setIdiomaHoja(cmbIdiomaHoja.getSelectedItem());
					UserData.getInstance().setDecimalesNotas(texDecimalesNotas.getNumber());
					UserData.getInstance().setModelo(chkModelo.isSelected());
					UserData.getInstance().setExportarDni(chkExportarDni.isSelected());
					UserData.getInstance().setExportarRespuesta(chkExportarRespuesta.isSelected());
					UserData.getInstance().setIdentificador(texIdentificador.getText());
					UserData.getInstance().setSimbolo(texSimbolo.getText());
					UserData.getInstance().setInvertirCaracteres(chkInvertirCaracteres.isSelected());
					UserData.getInstance().setCaracteresInicio(texCaracteresInicio.getNumber());
					UserData.getInstance().setCaracteresFinal(texCaracteresFinal.getNumber());
					UserData.getInstance().setEjemplo(texEjemplo.getText());
					UserData.getInstance().setValorEstadisticas(texValorEstadisticas.getNumber());
					UserData.getInstance().setEstadisticasEspeciales(chkEstadisticasEspeciales.isSelected());
					UserData.getInstance().setAlumnosEstadisticas(texAlumnosEstadisticas.getNumber());
					// Stores the chosen text, which is one of the three fixed patterns added in
					// iniciarComponentes.
					UserData.getInstance().setFormatoFecha(cmbFormatoFecha.getSelectedItem().toString());
					// Runs after the sheet language has been stored above and before the remaining
					// fields. It may show dialogs and set reiniciar.
					actualizarIdioma();
					UserData.getInstance().setDiasAviso(texDiasAviso.getNumber());
					UserData.setDirectorio(texDirectorio.getText());
					UserData.getInstance().setCorrectorOrtografico(chkCorrector.isSelected());
					// Must follow setCorrectorOrtografico. It reads the checkbox directly and
					// keeps the old code while the checkbox is unchecked.
					actualizarDiccionario();
					UserData.getInstance().setLatex(chkLatex.isSelected());
					// Stores both tool paths and updates the application-wide ImageMagick path and
					// MiKTeX validity from the current validity flags.
					configuracionMiKTeX();
					UserData.getInstance().setIdiomaTraducir(cmbIdiomaTraducir.getSelectedItem());
					UserData.getInstance().setClaveGoogle(texClaveGoogle.getText());
					UserData.getInstance().setNegrita(chkNegrita.isSelected());
					UserData.getInstance().setSaltoLinea(chkSaltoLinea.isSelected());
					UserData.getInstance().setAjustarAncho(chkAjustarAncho.isSelected());
					UserData.getInstance().setDobleColumna(chkDobleColumna.isSelected());
					UserData.getInstance().setInterlineado(chkInterlineado.isSelected());
					UserData.getInstance().setInstruccionesAparte(chkInstrucciones.isSelected());
					UserData.getInstance().setOmitirInfo(chkOmitirInfo.isSelected());
					UserData.getInstance().setResolucion(texResolucion.getNumber());
					UserData.getInstance().setImagen(texImagen.getText());
					UserData.getInstance().setInstrucciones(htmlInstrucciones.getText());
					UserData.getInstance().setComprobarHojaRespuestas(chkComprobarHojaRespuestas.isSelected());
					UserData.getInstance().setCorregirSinAlumno(chkCorregirSinAlumno.isSelected());
					UserData.getInstance().setDinamica(chkDinamica.isSelected());
					UserData.getInstance().setComprobarDudas(chkComprobarDudas.isSelected());
					UserData.getInstance().setCalcularIdentificador(chkCalcularIdentificador.isSelected());
					UserData.getInstance().setUmbralInferiorCorrectas(texInferiorCorrectas.getNumber());
					UserData.getInstance().setUmbralInferiorAnuladas(texInferiorAnuladas.getNumber());
					UserData.getInstance().setAreaMinimaColumnas(texAreaColumnas.getNumber());
					UserData.getInstance().setTipoConexion(
							(TCapMisc.TipoConexion) MiscComponent.getSelectedOption(grpTipoConexion));
					UserData.getInstance().setCorreoFiable(chkCorreoFiable.isSelected());
					UserData.getInstance().setAcuseRecibo(chkAcuseRecibo.isSelected());
					UserData.getInstance().setServidor(texServidor.getText());
					UserData.getInstance().setPuerto(texPuerto.getText());
					UserData.getInstance().setServidorApoderado(texServidorApoderado.getText());
					UserData.getInstance().setPuertoApoderado(texPuertoApoderado.getText());
					UserData.getInstance().setUsuarioCorreo(texUsuarioCorreo.getText());
					// UserData holds the password in plain form; only guardarPropiedades encrypts
					// it, for the file.
					UserData.getInstance().setClave(String.valueOf(texClave.getPassword()));
					UserData.getInstance().setRemitente(texRemitente.getText());
					UserData.getInstance().setAsunto(texAsunto.getText());
					UserData.getInstance().setCuerpo(htmlCuerpo.getText());
					});

					// The repository call runs on the worker thread, and a result of -1 counts as
					// failure. Without a base-language change the result is simply true.
					return idiomaBase ? preguntaRepository.setIdiomaBase(valorIdiomaBase) != -1 : true;
				}

				@Override
				public void finished(final Boolean data) {
					// A null or false result leaves the dialog open and calls ajustarControles to
					// re-enable it. The values already copied into UserData stay there, but the
					// configuration file is not written.
					if ((data != null) && data) {
						if (idiomaBase) {
							AplOptionPane.showDialog(
									getContentPane(),
									Misc.getBundle("msg.actualizarIdioma"),
									Misc.getBundle("msg.informacion"),
									JOptionPane.INFORMATION_MESSAGE);

							// The new base language reaches UserData only after the repository has
							// accepted it. The start-up question about the base language is then
							// switched off.
							UserData.getInstance().setIdiomaBase(cmbIdiomaBase.getSelectedItem());
							UserData.getInstance().setPreguntarIdioma(false);
							TCap.getInstance().guardarIdiomaBase();
						}
						// Writes everything to the configuration file, including any new base
						// language set just above.
						guardarPropiedades();

						// Exiting here is how the new display locale takes effect; the file has
						// already been saved at this point.
						if (reiniciar) {
							System.exit(0);
						} else {
							// comprobarCopia runs only when TCapMisc reports a local host.
							if (TCapMisc.isLocalHost()) {
								TCap.getInstance().comprobarCopia();
							}
							ajustarCarga();
							salir();
						}
					} else {
						ajustarControles();
					}
				}
			};
			worker.queue(getContentPane());
		}
	}

	private void btnComprobarCorreoActionPerformed() {
		// Sends a test message to the user's own address (UserData.getCorreo) using the settings
		// as typed, without saving them. OAuth2 goes through enviarCorreoOAuth2; the other
		// connection types build a MailUtilities from the fields.
		if (!comprobarCorreo()) {
			return;
		}

		cargandoDatos(Misc.getBundle("Propiedades.comprobandoCorreo"));

		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".btnComprobarCorreo") {

			@Override
			public Boolean construct() throws Exception {
				if (radOAuth2.isSelected()) {
					return enviarCorreoOAuth2();
				}
				final List<String> lista = new ArrayList<>();
				lista.add(UserData.getInstance().getCorreo());
				// A new MailUtilities is built for each test from the fields on screen, not from
				// the saved UserData values.
				final MailUtilities mu = new MailUtilities();
				mu.setMailServer(texServidor.getText());
				// The same port text is given for plain SMTP and for SMTPS. The SSL/TLS and
				// STARTTLS radio buttons are passed as separate flags.
				mu.setSmtpPortNumber(texPuerto.getText());
				mu.setSmtpsPortNumber(texPuerto.getText());
				mu.setSmtps(radSSLTLS.isSelected());
				mu.setTls(radSTARTTLS.isSelected());
				mu.setSmtpTrust(chkCorreoFiable.isSelected());
				mu.setMyProxy(texServidorApoderado.getText());
				mu.setMyProxyPort(texPuertoApoderado.getText());
				mu.setUser(texUsuarioCorreo.getText());
				mu.setPass(String.valueOf(texClave.getPassword()));
				mu.setFrom(texRemitente.getText());

				// The display name is set only when the name field is not empty; that field shares
				// the user name's document.
				if (!texNombre.isEmpty()) {
					mu.setFullName(texNombre.getText());
				}

				return mu.enviarEmail(
						lista,
						Misc.getBundle("Propiedades.asunto"),
						Misc.getBundle("Propiedades.cuerpo"),
						chkAcuseRecibo.isSelected());
			}

			// Replaces known failures with bundle messages: any authentication failure, and an
			// InfrastructureException whose message mentions STARTTLS. Any other failure shows the
			// exception's own localized message in the warning.
			@Override
			protected void exceptionManagement(final Exception e) {
				String error = e.getLocalizedMessage();

				if (e instanceof AuthenticationFailedException) {
					error = Misc.getBundle("MailUtilities.msg.error");
				} else if ((e instanceof InfrastructureException) && error.contains("STARTTLS")) {
					error = Misc.getBundle("MailUtilities.msg.errorConexion");
				}

				AplOptionPane.showDialog(
						getContentPane(),
						error,
						Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(final Boolean data) {
				// On success the dialog names the address the message went to. In every case the
				// controls are re-enabled and focus goes to the first mail field for the
				// connection type.
				if ((data != null) && data) {
					AplOptionPane.showDialog(
							getContentPane(),
							Misc.getBundle("Propiedades.msg.correo", UserData.getInstance().getCorreo()),
							Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
				}
				ajustarControles();
				setFocoCorreo();
			}
		};
		worker.queue(getContentPane());
	}

	private void btnComprobarMiKTeXActionPerformed() {
		// Both validity flags set by validarImageMagick and validarMiKTeX must be true before the
		// slower check starts. Otherwise a warning is shown, and focus goes to the ImageMagick
		// field if it is invalid, else to the MiKTeX field.
		if (!isImageMagickValido() || !isMiKTeXValido()) {
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("msg.directorioIncorrecto"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);

			if (!isImageMagickValido()) {
				texDirectorioImageMagick.requestFocus();
			} else {
				texDirectorioMiKTeX.requestFocus();
			}
			return;
		}

		cargandoDatos(Misc.getBundle("Propiedades.comprobandoMiKTeX"));

		final AbstractAplSwingWorker<TipoMiktex, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".btnComprobarMiKTeX") {

			@Override
			public TipoMiktex construct() throws Exception {
				// Returns the TipoMiktex outcome shown to the user in finished. The third argument
				// is passed as true.
				return TCapMisc.checkMiktex(texDirectorioImageMagick.getText(), texDirectorioMiKTeX.getText(), true);
			}

			@Override
			public void finished(final TipoMiktex data) {
				if (data != null) {
					AplOptionPane.showDialog(
							getContentPane(),
							data.getMensaje(),
							data.getTitulo(),
							data.getError());
				}
				ajustarControles();

				// Focus goes to the ImageMagick field only for ERROR_DIRECTORIO with the
				// ImageMagick flag false. Any other outcome, null included, focuses the MiKTeX
				// field.
				if ((data != TipoMiktex.ERROR_DIRECTORIO) || isImageMagickValido()) {
					texDirectorioMiKTeX.requestFocus();
				} else {
					texDirectorioImageMagick.requestFocus();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void btnExaminarImageMagickActionPerformed() {
		// Opens a chooser limited to directories. It starts in the typed directory or, when the
		// field is empty, in the user's default directory, because of the null argument. A chosen
		// folder is validated at once, so the flag and the background colour match the new text.
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texDirectorioImageMagick.getToolTipText());
		dialogo.setCurrentDirectory(texDirectorioImageMagick.isEmpty() ? null : new File(texDirectorioImageMagick.getText()));
		dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (dialogo.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			texDirectorioImageMagick.setText(dialogo.getSelectedFile().toString());
			validarImageMagick();
		}
		texDirectorioImageMagick.requestFocus();
	}

	private void btnExaminarMiKTeXActionPerformed() {
		// Works like the ImageMagick chooser, but for the MiKTeX field and its validity flag.
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texDirectorioMiKTeX.getToolTipText());
		dialogo.setCurrentDirectory(texDirectorioMiKTeX.isEmpty() ? null : new File(texDirectorioMiKTeX.getText()));
		dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (dialogo.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			texDirectorioMiKTeX.setText(dialogo.getSelectedFile().toString());
			validarMiKTeX();
		}
		texDirectorioMiKTeX.requestFocus();
	}

	private void btnExaminarDirectorioActionPerformed() {
		// The directory is not validated here; comprobar checks on save that the folder exists.
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texDirectorio.getToolTipText());
		dialogo.setCurrentDirectory(texDirectorio.isEmpty() ? null : new File(texDirectorio.getText()));
		dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (dialogo.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			texDirectorio.setText(dialogo.getSelectedFile().toString());
		}
		texDirectorio.requestFocus();
	}

	private void btnExaminarImagenActionPerformed() {
		// Lists only files whose suffixes ImageIO can read. Cancelling leaves the text unchanged.
		// comprobar checks the image itself on save.
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texImagen.getToolTipText());
		dialogo.setFileFilter(
				new FileNameExtensionFilter(
						Misc.getComponentBundle("jfc.image.description"), //$NON-NLS-1$
						ImageIO.getReaderFileSuffixes()));
		setSelectedFile(dialogo, texImagen.getText(), true);

		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			texImagen.setText(dialogo.getSelectedFile().getPath());
		}
		texImagen.requestFocus();
	}

	private void btnMostrarClaveActionPerformed(final boolean focus) {
		// When the toggle is selected, the echo char is set to 0 so the password shows as plain
		// text. Otherwise the look-and-feel's echo char is restored from UIManager. The icon and
		// the tooltip, which gets the .ocultar suffix while selected, change with the state.
		MiscComponent.setButtonIcon(
				btnMostrarClave,
				btnMostrarClave.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(
				btnMostrarClave,
				Misc.getBundle("btnMostrarClave.toolTipText" + (btnMostrarClave.isSelected() ? ".ocultar" : ""),
						AbstractKeyHandler.getText(11)));
		texClave.setEchoChar(btnMostrarClave.isSelected() ? (char) 0
				: (Character) UIManager.get("PasswordField.echoChar")); //$NON-NLS-1$
		if (focus) {
			texClave.requestFocus();
		}
	}

	private void cargarDiccionario() {
		// Fills the dictionary combo from the bundled dictionary resources. The language code is
		// the text between the last underscore and the last dot, so a name such as
		// dictionary_de.ortho gives de, and a name without an underscore keeps everything before
		// the dot. Every language-map key whose Locale has that language is added, so one
		// dictionary can add several names.
		final Map<String, Locale> hIdiomas = TCap.getIdiomas();

		try {
			for (final String diccionario : FileMisc.scanResources("/dictionaries", "ortho", false)) {
				final String idioma = diccionario.substring(diccionario.lastIndexOf("_") + 1, diccionario.lastIndexOf("."));

				for (final String key : hIdiomas.keySet()) {
					final Locale region = hIdiomas.get(key);

					if (region.getLanguage().equals(idioma)) {
						cmbIdiomaDiccionario.addItem(key);
					}
				}
			}
		} catch (final URISyntaxException e) {
			// A failed resource scan is only printed; the combo keeps whatever entries were added
			// before the failure.
			e.printStackTrace();
		}
	}
	
	private void cargarIdioma() {
		// Lists the language names in alphabetical order of the map keys. Selection is by name, so
		// callers go through TCap.getIdiomas to reach the Locale.
		final List<String> lista = new ArrayList<>(TCap.getIdiomas().keySet());
		Collections.sort(lista);
		cmbIdioma.setModel(new DefaultComboBoxModel<>(lista.toArray(new String[lista.size()])));
	}
	
	private void cargarPropiedades() {
		// Copies every setting from UserData into its control. It runs once, from the constructor,
		// and never writes back to UserData.
		texUsuario.setText(UserData.getInstance().getProfesor());
		chkVincularPreguntas.setSelected(UserData.getInstance().isVincularPreguntas());
		cmbFormatoAlumno.setSelectedItem(UserData.getInstance().getFormatoAlumno());
		chkValidarDni.setSelected(UserData.getInstance().isValidarDni());
		chkModificarIdentificador.setSelected(UserData.getInstance().isModificarIdentificador());
		texDecimalesNotas.setNumber(UserData.getInstance().getDecimalesNotas());
		chkModelo.setSelected(UserData.getInstance().isModelo());
		chkExportarDni.setSelected(UserData.getInstance().isExportarDni());
		chkExportarRespuesta.setSelected(UserData.getInstance().isExportarRespuesta());
		texIdentificador.setText(UserData.getInstance().getIdentificador());
		texSimbolo.setText(UserData.getInstance().getSimbolo());
		chkInvertirCaracteres.setSelected(UserData.getInstance().isInvertirCaracteres());
		texCaracteresInicio.setNumber(UserData.getInstance().getCaracteresInicio());
		texCaracteresFinal.setNumber(UserData.getInstance().getCaracteresFinal());
		texEjemplo.setText(UserData.getInstance().getEjemplo());
		texValorEstadisticas.setNumber(UserData.getInstance().getValorEstadisticas());
		chkEstadisticasEspeciales.setSelected(UserData.getInstance().isEstadisticasEspeciales());
		texAlumnosEstadisticas.setNumber(UserData.getInstance().getAlumnosEstadisticas());
		cmbFormatoFecha.setSelectedItem(UserData.getInstance().getFormatoFecha());
		// Idioma
		final Map<String, Locale> hIdiomas = TCap.getIdiomas();
		final Locale aux = UserData.getInstance().getLocale();

		// Selects the first name, in the map's iteration order, whose Locale equals the stored
		// one. With no match the combo keeps the first entry, which the DefaultComboBoxModel built
		// in cargarIdioma selects by default.
		for (final String idioma : hIdiomas.keySet()) {
			if (hIdiomas.get(idioma).equals(aux)) {
				cmbIdioma.setSelectedItem(idioma);
				break;
			}
		}
		texDiasAviso.setNumber(UserData.getInstance().getDiasAviso());
		texDirectorio.setText(UserData.getDirectorio());
		cmbFormatoPlantilla.setSelectedItem(UserData.getInstance().getFormatoPlantilla());
		cmbIdiomaHoja.setSelectedItem(UserData.getInstance().getIdiomaHoja());

		// With the checker on, the name is chosen twice. First the loop selects the key whose
		// Locale equals the stored code. Then the code's display name in the user's locale is
		// selected, which replaces the first choice when that name is one of the items. Later,
		// ajustarControles calls chkCorrectorActionPerformed, which selects a name once more.
		if (UserData.getInstance().isCorrectorOrtografico()) {
			chkCorrector.setSelected(true);
			String auxDiccionario = UserData.getInstance().getIdiomaDiccionario();

			for (final String idioma : hIdiomas.keySet()) {
				if (hIdiomas.get(idioma).equals(Locale.of(auxDiccionario))) {
					cmbIdiomaDiccionario.setSelectedItem(idioma);
					break;
				}
			}
			cmbIdiomaDiccionario.setSelectedItem(Locale.of(UserData.getInstance().getIdiomaDiccionario())
					.getDisplayLanguage(UserData.getInstance().getLocale()));
		} else {
			// With the checker off the combo is disabled and emptied, and actualizarDiccionario
			// will then leave the stored code unchanged.
			chkCorrector.setSelected(false);
			cmbIdiomaDiccionario.setEnabled(false);
			cmbIdiomaDiccionario.setSelectedIndex(-1);
		}
		chkLatex.setSelected(UserData.getInstance().isLatex());
		texDirectorioImageMagick.setText(UserData.getInstance().getDirectorioImageMagick());
		// Each path is validated right after it is loaded, so the validity flags exist before
		// anything unboxes them.
		validarImageMagick();
		texDirectorioMiKTeX.setText(UserData.getInstance().getDirectorioMiKTeX());
		validarMiKTeX();
		// The base language is set before the target. Its selection event runs ajustarTraduccion,
		// which clears the target when the base is NINGUNO.
		cmbIdiomaBase.setSelectedItem(UserData.getInstance().getIdiomaBase());
		cmbIdiomaTraducir.setSelectedItem(UserData.getInstance().getIdiomaTraducir());
		texClaveGoogle.setText(UserData.getInstance().getClaveGoogle());
		chkNegrita.setSelected(UserData.getInstance().isNegrita());
		chkSaltoLinea.setSelected(UserData.getInstance().isSaltoLinea());
		chkAjustarAncho.setSelected(UserData.getInstance().isAjustarAncho());
		chkDobleColumna.setSelected(UserData.getInstance().isDobleColumna());
		chkInterlineado.setSelected(UserData.getInstance().isInterlineado());
		chkInstrucciones.setSelected(UserData.getInstance().isInstruccionesAparte());
		chkOmitirInfo.setSelected(UserData.getInstance().isOmitirInfo());
		texResolucion.setNumber(UserData.getInstance().getResolucion());
		texImagen.setText(UserData.getInstance().getImagen());
		htmlInstrucciones.setText(UserData.getInstance().getInstrucciones());
		chkComprobarHojaRespuestas.setSelected(UserData.getInstance().isComprobarHojaRespuestas());
		chkCorregirSinAlumno.setSelected(UserData.getInstance().isCorregirSinAlumno());
		chkDinamica.setSelected(UserData.getInstance().isDinamica());
		chkComprobarDudas.setSelected(UserData.getInstance().isComprobarDudas());
		chkCalcularIdentificador.setSelected(UserData.getInstance().isCalcularIdentificador());
		texInferiorCorrectas.setNumber(UserData.getInstance().getUmbralInferiorCorrectas());
		texInferiorAnuladas.setNumber(UserData.getInstance().getUmbralInferiorAnuladas());
		texAreaColumnas.setNumber(UserData.getInstance().getAreaMinimaColumnas());
		// Server and port are loaded after the connection type, so the saved values are the ones
		// shown whatever the type's handler writes when the selection changes.
		MiscComponent.setSelectedButton(grpTipoConexion, UserData.getInstance().getTipoConexion());
		chkCorreoFiable.setSelected(UserData.getInstance().isCorreoFiable());
		chkAcuseRecibo.setSelected(UserData.getInstance().isAcuseRecibo());
		texServidor.setText(UserData.getInstance().getServidor());
		texPuerto.setText(UserData.getInstance().getPuerto());
		texServidorApoderado.setText(UserData.getInstance().getServidorApoderado());
		texPuertoApoderado.setText(UserData.getInstance().getPuertoApoderado());
		texUsuarioCorreo.setText(UserData.getInstance().getUsuarioCorreo());
		texClave.setText(UserData.getInstance().getClave());
		texRemitente.setText(UserData.getInstance().getRemitente());
		// texNombre shares texUsuario's document (see iniciarComponentes), so this writes the same
		// text again.
		texNombre.setText(UserData.getInstance().getProfesor());
		texAsunto.setText(UserData.getInstance().getAsunto());
		htmlCuerpo.setText(UserData.getInstance().getCuerpo());
		tabbedPane.setSelectedIndex(TAB_TCAP);
		// Runs last because it reads the symbol, example and character-count fields loaded above.
		actualizarVistaPrevia();
	}

	/**
	 * Validates the fields in tab order and stops at the first problem: it switches to that
	 * field's tab, shows a warning and focuses the field. An empty numeric field is not an error;
	 * it receives its default here, so the values copied afterwards are always filled in. Ranges
	 * checked: decimals 0 to 6, statistics value 20 to 35, students 40 to 50, resolution 72 to
	 * 300, correct threshold 20 to 35, annulled threshold 85 to 180, column area 65000 to 100000.
	 */
	private boolean comprobar() {
		if (texUsuario.isEmpty()) {
			tabbedPane.setSelectedIndex(TAB_TCAP);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("msg.requerido", texUsuario.getToolTipText()),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texUsuario.requestFocus();
			return false;
		}

		// For example, an empty field becomes 3 (DECIMALES_NOTAS), while 7 is rejected.
		if (texDecimalesNotas.isEmpty()) {
			texDecimalesNotas.setNumber(DECIMALES_NOTAS);
		} else if ((texDecimalesNotas.getNumber(true) < 0) || (texDecimalesNotas.getNumber(true) > 6)) {
			tabbedPane.setSelectedIndex(TAB_TCAP);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.decimalesNotas"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texDecimalesNotas.requestFocus();
			return false;
		}

		// Identifier and symbol fall back to DI and *; neither has any other check.
		if (texIdentificador.isEmpty()) {
			texIdentificador.setText("DI");
		}

		if (texSimbolo.isEmpty()) {
			texSimbolo.setText("*");
		}

		if (texValorEstadisticas.isEmpty()) {
			texValorEstadisticas.setNumber(VALOR_ESTADISTICAS);
		} else if ((texValorEstadisticas.getNumber(true) < 20)
				|| (texValorEstadisticas.getNumber(true) > 35)) {
			tabbedPane.setSelectedIndex(TAB_TCAP);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.valorEstadisticas"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texValorEstadisticas.requestFocus();

			return false;
		}

		if (texAlumnosEstadisticas.isEmpty()) {
			texAlumnosEstadisticas.setNumber(ALUMNOS_ESTADISTICAS);
		} else if ((texAlumnosEstadisticas.getNumber(true) < 40)
				|| (texAlumnosEstadisticas.getNumber(true) > 50)) {
			tabbedPane.setSelectedIndex(TAB_TCAP);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.alumnosEstadisticas"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texAlumnosEstadisticas.requestFocus();

			return false;
		}

		// An empty warning-days field becomes 0, and no range is enforced.
		if (texDiasAviso.isEmpty()) {
			texDiasAviso.setNumber(0);
		}

		// The working directory is required and must already exist as a folder; it is never
		// created here.
		if (texDirectorio.isEmpty()) {
			tabbedPane.setSelectedIndex(TAB_TCAP);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("msg.requerido", texDirectorio.getToolTipText()),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texDirectorio.requestFocus();
			return false;
		} else if (!new File(texDirectorio.getText()).isDirectory()) {
			tabbedPane.setSelectedIndex(TAB_TCAP);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("msg.directorioIncorrecto"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texDirectorio.requestFocus();
			return false;
		}

		// The tool paths are optional, but a non-empty one must be an existing folder. This is
		// only a folder test; the stricter path checks are the flags set by validarImageMagick and
		// validarMiKTeX.
		if (!texDirectorioImageMagick.isEmpty() && !new File(texDirectorioImageMagick.getText()).isDirectory()) {
			tabbedPane.setSelectedIndex(TAB_PREGUNTAS);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("msg.directorioIncorrecto"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texDirectorioImageMagick.requestFocus();
			return false;
		}

		if (!texDirectorioMiKTeX.isEmpty() && !new File(texDirectorioMiKTeX.getText()).isDirectory()) {
			tabbedPane.setSelectedIndex(TAB_PREGUNTAS);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("msg.directorioIncorrecto"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texDirectorioMiKTeX.requestFocus();
			return false;
		}

		// The two translation languages must differ. A cleared target (null, as ajustarTraduccion
		// leaves it when the base is NINGUNO) passes. The same language chosen for both is
		// rejected.
		if ((cmbIdiomaTraducir.getSelectedItem() != null)
				&& Misc.equals(cmbIdiomaBase.getSelectedItem(), cmbIdiomaTraducir.getSelectedItem())) {
			tabbedPane.setSelectedIndex(TAB_PREGUNTAS);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.idiomaDistinto"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			cmbIdiomaTraducir.requestFocus();
			return false;
		}

		// RESOLUCION is both the default and the lower bound: an empty field becomes 72, and 71 or
		// 301 is rejected.
		if (texResolucion.isEmpty()) {
			texResolucion.setNumber(RESOLUCION);
		} else if ((texResolucion.getNumber(true) < RESOLUCION)
				|| (texResolucion.getNumber(true) > 300)) {
			tabbedPane.setSelectedIndex(TAB_EXAMENES);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.resolucion"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texResolucion.requestFocus();
			return false;
		}

		// A header image is optional. A given path must be an existing file, not a folder, and
		// AbstractGenerarHoja.comprobarImagen must return null; any message it returns is shown as
		// it is.
		if (!texImagen.isEmpty()) {
			if (!new File(texImagen.getText()).exists() || new File(texImagen.getText()).isDirectory()) {
				tabbedPane.setSelectedIndex(TAB_EXAMENES);
				AplOptionPane.showDialog(
						getContentPane(),
						Misc.getBundle("msg.imagenIncorrecta"),
						Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				texImagen.requestFocus();
				return false;
			}

			final String msj = AbstractGenerarHoja.comprobarImagen(texImagen.getText());

			if (msj != null) {
				tabbedPane.setSelectedIndex(TAB_EXAMENES);
				AplOptionPane.showDialog(
						getContentPane(),
						msj,
						Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				texImagen.requestFocus();
				return false;
			}
		}

		if (texInferiorCorrectas.isEmpty()) {
			texInferiorCorrectas.setNumber(UMBRAL_INFERIOR_CORRECTAS);
		} else if ((texInferiorCorrectas.getNumber(true) < 20) || (texInferiorCorrectas.getNumber(true) > 35)) {
			tabbedPane.setSelectedIndex(TAB_EXAMENES);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.umbralInferiorCorrectas"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texInferiorCorrectas.requestFocus();
			return false;
		}

		if (texInferiorAnuladas.isEmpty()) {
			texInferiorAnuladas.setNumber(UMBRAL_INFERIOR_ANULADAS);
		} else if ((texInferiorAnuladas.getNumber(true) < 85)
				|| (texInferiorAnuladas.getNumber(true) > 180)) {
			tabbedPane.setSelectedIndex(TAB_EXAMENES);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.umbralInferiorAnuladas"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texInferiorAnuladas.requestFocus();
			return false;
		} else if (texInferiorAnuladas.getNumber(true) > 150) {
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.umbralAnuladas150"),
					Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE);
		}

		// AREA_MINIMA_COLUMNAS is both the default and the upper bound: an empty field becomes
		// 100000, and 64999 or 100001 is rejected.
		if (texAreaColumnas.isEmpty()) {
			texAreaColumnas.setNumber(AREA_MINIMA_COLUMNAS);
		} else if ((texAreaColumnas.getNumber(true) < 65000)
				|| (texAreaColumnas.getNumber(true) > AREA_MINIMA_COLUMNAS)) {
			tabbedPane.setSelectedIndex(TAB_EXAMENES);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.areaMinimaColumnas"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texAreaColumnas.requestFocus();
			return false;
		}

		// The Google key check may contact the translation service, so it runs after all the local
		// checks; the HTML body check comes last.
		return comprobarClaveGoogle() && comprobarCuerpoMensaje();
	}

	private boolean comprobarClaveGoogle() {
		// An empty key is accepted without contacting the service. Otherwise a short
		// Spanish-to-English translation is attempted with the key. The key is refused only when
		// the reply or error text contains both code=400 and API key not valid; any other reply is
		// accepted.
		if (texClaveGoogle.isEmpty()) {
			return true;
		}

		String texto;
		try {
			texto = new GoogleTranslate(texClaveGoogle.getText()).translate("comprobar clave", "es", "en");
		} catch (final InfrastructureException e) {
			// Si el servicio responde con un error, su descripción dice si la clave no es válida;
			// si no se llega a él (la excepción tiene causa), el error sigue como antes
			if (e.getCause() != null) {
				// The rethrown exception propagates out of comprobar and
				// btnAceptarActionPerformed, so nothing is saved.
				throw e;
			}
			texto = e.getMessage();
		}

		if (texto.contains("code=400") && texto.contains("API key not valid")) {
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("Propiedades.msg.errorClaveGoogle"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texClaveGoogle.requestFocus();
			return false;
		}
		return true;
	}

	private boolean comprobarCorreo() {
		// Checks the required mail fields in a fixed order (server, port, user, password, sender)
		// and reports only the first empty one, naming it by its tooltip text. A password made
		// only of spaces counts as empty. The connection type is not consulted.
		JTextComponent componente = null;

		if (texServidor.isEmpty()) {
			componente = texServidor;
		} else if (texPuerto.isEmpty()) {
			componente = texPuerto;
		} else if (texUsuarioCorreo.isEmpty()) {
			componente = texUsuarioCorreo;
		} else if (String.valueOf(texClave.getPassword()).trim().length() == 0) {
			componente = texClave;
		} else if (texRemitente.isEmpty()) {
			componente = texRemitente;
		}

		if (componente != null) {
			tabbedPane.setSelectedIndex(TAB_CORREO);
			AplOptionPane.showDialog(
					getContentPane(),
					Misc.getBundle("msg.requerido", componente.getToolTipText()),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			componente.requestFocus();
			return false;
		}
		return true;
	}

	private boolean comprobarCuerpoMensaje() {
		// When ShowHelp.checkHTML rejects the body, the user is asked. An answer of 1 keeps the
		// dialog open on the mail tab with the body focused; any other answer lets the save go on
		// with the body unchanged.
		if (!ShowHelp.checkHTML(htmlCuerpo.getText()) &&
				(AplOptionPane.showDialog(
						getContentPane(),
						Misc.getBundle("Propiedades.msg.cuerpoMensaje"),
						Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE,
						AplOptionPane.Opcion.OK_CANCEL,
						1) == 1)) {
			tabbedPane.setSelectedIndex(TAB_CORREO);
			htmlCuerpo.requestFocus();
			return false;
		}
		return true;
	}

	private boolean comprobarIdiomaBase() {
		// Returns true only when the chosen base language differs from the stored one and the user
		// confirms with Yes, the default answer. An unchanged choice asks nothing.
		if (Misc.equals(UserData.getInstance().getIdiomaBase(), cmbIdiomaBase.getSelectedItem())) {
			return false;
		}

		if (AplOptionPane.showDialog(
				getContentPane(),
				Misc.getBundle("Propiedades.msg.cambiarIdiomaBase", cmbIdiomaBase.getSelectedItem().getText()),
				Misc.getBundle("Propiedades.title"),
				JOptionPane.QUESTION_MESSAGE,
				AplOptionPane.Opcion.YES_NO,
				JOptionPane.YES_OPTION) == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	private void configuracionMiKTeX() {
		// Stores both paths exactly as typed and sets AplImageField's ImageMagick path for the
		// whole application. TCapMisc's MiKTeX flag is true only when both validity flags are
		// true. Those flags reflect the text as it was when validarImageMagick or validarMiKTeX
		// last ran.
		final String imageMagickPath = texDirectorioImageMagick.getText();
		final String miktex = texDirectorioMiKTeX.getText();
		UserData.getInstance().setDirectorioImageMagick(imageMagickPath);
		AplImageField.setImageMagickPath(imageMagickPath);
		UserData.getInstance().setDirectorioMiKTeX(miktex);
		TCapMisc.setValidMiktexConfig(isImageMagickValido() && isMiKTeXValido());
	}

	private void chkCorrectorActionPerformed() {
		// Called from actionPerformed on a click and from ajustarControles. On enabling, the
		// stored code chooses the item: for es the language's own name, español, becomes Español.
		// Unchecking clears the selection.
		lblIdiomaDiccionario.setEnabled(chkCorrector.isSelected());
		cmbIdiomaDiccionario.setEnabled(chkCorrector.isSelected());
		if (chkCorrector.isSelected()) {
			// Selects the dictionary language by its name in that language, with the first letter
			// capitalised, as the combo lists it (TCap.getIdiomas).
			cmbIdiomaDiccionario.setSelectedItem(
					Misc.firstToUpper(Locale.of(UserData.getInstance().getIdiomaDiccionario())
							.getDisplayLanguage(Locale.of(UserData.getInstance().getIdiomaDiccionario()))));
		} else {
			cmbIdiomaDiccionario.setSelectedIndex(-1);
		}
	}

	private boolean enviarCorreoOAuth2() {
		// Fills the shared oAuth2Global with the typed user and sender, the user's own address as
		// the only recipient, and the bundle test subject and body. It then obtains an access
		// token and sends the message with it. Each listed failure is printed and makes the method
		// return false.
		oAuth2Global.setUsername(texUsuarioCorreo.getText());
		oAuth2Global.setFrom(texRemitente.getText());
		oAuth2Global.setTo(Arrays.asList(new String[] { UserData.getInstance().getCorreo() }));
		oAuth2Global.setSubject(Misc.getBundle("Propiedades.asunto"));
		oAuth2Global.setBody(Misc.getBundle("Propiedades.cuerpo"));
		final MakeOAuth2UsingGoogle makeOAuth2 = new MakeOAuth2UsingGoogle();

		try {
			final String accessToken = makeOAuth2.getOAuth2AccessToken(oAuth2Global);
			makeOAuth2.sendMessage(oAuth2Global, accessToken);
			return true;
		} catch (GeneralSecurityException | IOException | OAuth2Exception | MessagingException | NumberFormatException e) {
			e.printStackTrace();

			// NoSuchFileException is caught through the IOException branch. Only a missing file
			// whose message names client_secret is reported to the user, with the home directory
			// in the message.
			if ((e instanceof NoSuchFileException) && e.getLocalizedMessage().contains("client_secret")) {
				AplOptionPane.showDialog(
						getContentPane(),
						Misc.getBundle("Propiedades.msg.errorOAuth", Misc.getHomeDir()),
						Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
	}

	private void guardarPropiedades() {
		// When the home directory is missing and cannot be created, the method returns at once and
		// writes nothing. Otherwise it mirrors UserData, already updated by the save worker, into
		// the bean and writes it to the configuration file.
		if (!new File(Misc.getHomeDir()).exists() && !new File(Misc.getHomeDir()).mkdirs()) {
			return;
		}
		bean.setEmail(UserData.getInstance().getCorreo());
		bean.setProfesor(UserData.getInstance().getProfesor());
		bean.setVincularPreguntas(UserData.getInstance().isVincularPreguntas());
		bean.setFormatoAlumno(UserData.getInstance().getFormatoAlumno());
		bean.setValidarDni(UserData.getInstance().isValidarDni());
		bean.setModificarIdentificador(UserData.getInstance().isModificarIdentificador());
		bean.setFormatoPlantilla(UserData.getInstance().getFormatoPlantilla());
		bean.setIdiomaHoja(UserData.getInstance().getIdiomaHoja());
		bean.setDecimalesNotas(UserData.getInstance().getDecimalesNotas());
		bean.setModelo(UserData.getInstance().isModelo());
		bean.setExportarDni(UserData.getInstance().isExportarDni());
		bean.setExportarRespuesta(UserData.getInstance().isExportarRespuesta());
		bean.setIdentificador(UserData.getInstance().getIdentificador());
		bean.setSimbolo(UserData.getInstance().getSimbolo());
		bean.setInvertirCaracteres(UserData.getInstance().isInvertirCaracteres());
		bean.setCaracteresInicio(UserData.getInstance().getCaracteresInicio());
		bean.setCaracteresFinal(UserData.getInstance().getCaracteresFinal());
		bean.setEjemplo(UserData.getInstance().getEjemplo());
		bean.setValorEstadisticas(UserData.getInstance().getValorEstadisticas());
		bean.setEstadisticasEspeciales(UserData.getInstance().isEstadisticasEspeciales());
		bean.setAlumnosEstadisticas(UserData.getInstance().getAlumnosEstadisticas());
		bean.setFormatoFecha(UserData.getInstance().getFormatoFecha());
		// The locale is stored in its toString form, such as es or en_US.
		bean.setIdioma(UserData.getInstance().getLocale().toString());
		bean.setDiasAviso(UserData.getInstance().getDiasAviso());
		bean.setDirectorio(UserData.getDirectorio());
		bean.setCorrectorOrtografico(UserData.getInstance().isCorrectorOrtografico());
		bean.setIdiomaDiccionario(UserData.getInstance().getIdiomaDiccionario());
		// Placed after the dictionary settings so that the spell checker is registered for the
		// language just stored.
		activarSpell();
		// Besides the dialog's own values, the current component colours are saved as RGB text.
		bean.setColorClave(Misc.getRGBColor(MiscComponent.getKeyColor()));
		bean.setColorTexto(Misc.getRGBColor(MiscComponent.getTextColor()));
		bean.setColorConsulta(Misc.getRGBColor(MiscComponent.getReadOnlyColor()));
		bean.setColorNoNull(Misc.getRGBColor(MiscComponent.getNotNullableColor()));
		bean.setLatex(UserData.getInstance().isLatex());
		bean.setDirectorioImageMagick(UserData.getInstance().getDirectorioImageMagick());
		bean.setDirectorioMiKTeX(UserData.getInstance().getDirectorioMiKTeX());
		bean.setIdiomaBase(UserData.getInstance().getIdiomaBase());
		bean.setIdiomaTraducir(UserData.getInstance().getIdiomaTraducir());
		bean.setClaveGoogle(UserData.getInstance().getClaveGoogle());
		bean.setNegrita(UserData.getInstance().isNegrita());
		bean.setSaltoLinea(UserData.getInstance().isSaltoLinea());
		bean.setAjustarAncho(UserData.getInstance().isAjustarAncho());
		bean.setDobleColumna(UserData.getInstance().isDobleColumna());
		bean.setInterlineado(UserData.getInstance().isInterlineado());
		bean.setInstruccionesAparte(UserData.getInstance().isInstruccionesAparte());
		bean.setOmitirInfo(UserData.getInstance().isOmitirInfo());
		bean.setResolucion(UserData.getInstance().getResolucion());
		bean.setImagen(UserData.getInstance().getImagen());
		bean.setInstrucciones(UserData.getInstance().getInstrucciones());
		bean.setComprobarHojaRespuestas(UserData.getInstance().isComprobarHojaRespuestas());
		bean.setCorregirSinAlumno(UserData.getInstance().isCorregirSinAlumno());
		bean.setDinamica(UserData.getInstance().isDinamica());
		bean.setComprobarDudas(UserData.getInstance().isComprobarDudas());
		bean.setCalcularIdentificador(UserData.getInstance().isCalcularIdentificador());
		bean.setUmbralInferiorCorrectas(UserData.getInstance().getUmbralInferiorCorrectas());
		bean.setUmbralInferiorAnuladas(UserData.getInstance().getUmbralInferiorAnuladas());
		bean.setAreaMinimaColumnas(UserData.getInstance().getAreaMinimaColumnas());
		// The window size comes from UserData, not from this dialog.
		bean.setAncho(UserData.getInstance().getAncho());
		bean.setAlto(UserData.getInstance().getAlto());
		bean.setTipoConexion(UserData.getInstance().getTipoConexion());
		bean.setCorreoFiable(UserData.getInstance().isCorreoFiable());
		bean.setAcuseRecibo(UserData.getInstance().isAcuseRecibo());
		bean.setServidor(UserData.getInstance().getServidor());
		bean.setPuerto(UserData.getInstance().getPuerto());
		bean.setServidorApoderado(UserData.getInstance().getServidorApoderado());
		bean.setPuertoApoderado(UserData.getInstance().getPuertoApoderado());
		bean.setUsuario(UserData.getInstance().getUsuarioCorreo());
		// Only the stored copy is encrypted; UserData keeps the plain password.
		bean.setClave(FileCrypto.encrypt(UserData.getInstance().getClave()));
		bean.setRemitente(UserData.getInstance().getRemitente());
		bean.setAsunto(UserData.getInstance().getAsunto());
		bean.setCuerpo(UserData.getInstance().getCuerpo());
		// Saves the same bean object the caller passed in.
		Misc.saveBean(Misc.getConfigFilename(), bean);
	}

	private void iniciarComponentes() {
		// Looks up each control of the form by name through the base dialog's getters, tab by tab,
		// and attaches the listeners. The numbers passed to AbstractKeyHandler.getText are the
		// same action numbers that KeyHandler.keyPressed maps to these buttons.
		tabbedPane = getTabbedPane("tabbedPane");
		// ChangeHandler refocuses on each tab change. FocusHandler switches tabs when traversal
		// reaches the tab pane itself.
		tabbedPane.addChangeListener(new ChangeHandler());
		tabbedPane.addFocusListener(new FocusHandler());
		iniciarTab(tabbedPane, TAB_TCAP, "pnlTCap");
		getLabel("lblUsuario", "lblUsuario.text");
		texUsuario = getTextField("texUsuario", "texUsuario.toolTipText");
		texUsuario.setTextPrompt(Misc.getBundle("texUsuario.textPrompt"));
		getPanel("pnlAsignaturas");
		chkVincularPreguntas = getCheckBox("chkVincularPreguntas");
		getPanel("pnlAlumnos");
		getLabel("lblFormatoAlumno");
		cmbFormatoAlumno = getComboBox("cmbFormatoAlumno", TCapMisc.FormatoAlumno.values());
		chkValidarDni = getCheckBox("chkValidarDni");
		chkModificarIdentificador = getCheckBox("chkModificarIdentificador");
		// The identifier option is shown only while no project is open.
		chkModificarIdentificador.setVisible(TCap.getInstance().getProyecto() == null);
		getPanel("pnlNotas");
		getLabel("lblDecimalesNotas");
		texDecimalesNotas = getTextField("texDecimalesNotas");
		chkModelo = getCheckBox("chkModelo");
		chkExportarDni = getCheckBox("chkExportarDni");
		chkExportarRespuesta = getCheckBox("chkExportarRespuesta");
		getLabel("lblIdentificador");
		texIdentificador = getTextField("texIdentificador");
		getPanel("pnlConfiguracionDni");
		getLabel("lblSimbolo");
		texSimbolo = getTextField("texSimbolo");
		texSimbolo.setDocument(new TextDocument(1));
		texSimbolo.setHorizontalAlignment(SwingConstants.CENTER);
		chkInvertirCaracteres = getCheckBox("chkInvertirCaracteres");
		chkInvertirCaracteres.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				((AplLabel) texCaracteresInicio.getClientProperty("")).setText(
						Misc.getBundle("Propiedades.caracteresInicio" + (chkInvertirCaracteres.isSelected() ? ".ocultar" : "")));
				((AplLabel) texCaracteresFinal.getClientProperty("")).setText(
						Misc.getBundle("Propiedades.caracteresFinal" + (chkInvertirCaracteres.isSelected() ? ".ocultar" : "")));
				actualizarVistaPrevia();
			}
		});
		getLabel("lblEjemplo");
		texEjemplo = getTextField("texEjemplo");
		texEjemplo.setTextPrompt("12345678A");
		getLabel("lblVistaPrevia");
		texVistaPrevia = getTextField("texVistaPrevia");
		final AplLabel lblCaracteresInicio = getLabel("lblCaracteresInicio", "Propiedades.caracteresInicio");
		texCaracteresInicio = getTextField("texCaracteresInicio", "Propiedades.caracteresInicio");
		texCaracteresInicio.setDocument(new NumericDocument(2));
		// The label is kept on the field under the same client-property key that the directory
		// fields use for their validity flag; the inversion listener reads it back from there.
		texCaracteresInicio.putClientProperty("", lblCaracteresInicio);
		final AplLabel lblCaracteresFinal = getLabel("lblCaracteresFinal", "Propiedades.caracteresFinal");
		texCaracteresFinal = getTextField("texCaracteresFinal", "Propiedades.caracteresFinal");
		texCaracteresFinal.setDocument(new NumericDocument(2));
		texCaracteresFinal.putClientProperty("", lblCaracteresFinal);
		getPanel("pnlEstadisticas");
		getLabel("lblValorEstadisticas");
		texValorEstadisticas = getTextField("texValorEstadisticas", null);
		chkEstadisticasEspeciales = getCheckBox("chkEstadisticasEspeciales");
		chkEstadisticasEspeciales.addItemListener(estadisticasItemHandler);
		getLabel("lblAlumnosEstadisticas");
		texAlumnosEstadisticas = getTextField("texAlumnosEstadisticas", null);
		btnRestablecerAlumnos = getButton(
				"btnRestablecerAlumnos",
				null,
				"refrescar18",
				AbstractKeyHandler.getText(13));
		getPanel("pnlConfiguracion");
		getLabel("lblFormatoFecha");
		cmbFormatoFecha = getComboBox("cmbFormatoFecha");
		// These three patterns are the only choices, and the chosen text is stored as it is.
		cmbFormatoFecha.addItem("dd/MM/yyyy");
		cmbFormatoFecha.addItem("MM/dd/yyyy");
		cmbFormatoFecha.addItem("yyyy/MM/dd");
		getLabel("lblIdioma", "lblIdioma.text");
		cmbIdioma = getComboBox("cmbIdioma");
		// Fills the language combo before cargarPropiedades selects from it.
		cargarIdioma();
		getLabel("lblDiasAviso");
		texDiasAviso = getTextField("texDiasAviso", null);
		getLabel("lblDirectorio");
		texDirectorio = getTextField("texDirectorio");
		btnExaminarDirectorio = getButton(
				"btnExaminarDirectorio",
				"btnExaminar.toolTipText",
				"examinar18",
				AbstractKeyHandler.getText(19));
		getPanel("pnlHojas");
		getLabel("lblFormatoPlantilla", "lblFormato.text");
		cmbFormatoPlantilla = getComboBox("cmbFormatoPlantilla", FormatoPlantilla.values());
		getLabel("lblIdiomaHoja", "lblIdioma.text");
		cmbIdiomaHoja = getComboBox("cmbIdiomaHoja", TipoIdiomaHoja.values());
		// Lets the drop-down show every sheet language without scrolling.
		cmbIdiomaHoja.setMaximumRowCount(cmbIdiomaHoja.getItemCount());
		getPanel("pnlCorrector");
		chkCorrector = getCheckBox("chkCorrector");
		lblIdiomaDiccionario = getLabel("lblIdiomaDiccionario");
		cmbIdiomaDiccionario = getComboBox("cmbIdiomaDiccionario");
		// The dictionary names must be in place before cargarPropiedades and
		// chkCorrectorActionPerformed select one.
		cargarDiccionario();
		iniciarTab(tabbedPane, TAB_PREGUNTAS, "pnlPreguntas");
		chkLatex = getCheckBox("chkLatex");
		getPanel("pnlConfiguracionImageMagick");
		getLabel("lblDirectorioImageMagick");
		texDirectorioImageMagick = getTextField("texDirectorioImageMagick", false);
		texDirectorioImageMagick.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent e) {
				final java.awt.Component componente = e.getOppositeComponent();

				if ((componente != null) && (componente != btnExaminarImageMagick)) {
					validarImageMagick();
				}
			}
		});
		btnExaminarImageMagick = getButton(
				"btnExaminarImageMagick",
				"btnExaminar.toolTipText",
				"examinar18",
				AbstractKeyHandler.getText(19));
		getLabel("lblDirectorioMiKTeX");
		texDirectorioMiKTeX = getTextField("texDirectorioMiKTeX", false);
		texDirectorioMiKTeX.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent e) {
				final java.awt.Component componente = e.getOppositeComponent();

				if ((componente != null) && (componente != btnExaminarMiKTeX)) {
					validarMiKTeX();
				}
			}
		});
		btnExaminarMiKTeX = getButton(
				"btnExaminarMiKTeX",
				"btnExaminar.toolTipText",
				"examinar18",
				AbstractKeyHandler.getText(19));
		// KeyHandler triggers this button for the COMPROBAR_MIKTEX action.
		btnComprobarMiKTeX = getButton(
				"btnComprobarMiKTeX",
				null,
				"guardar22",
				AbstractKeyHandler.getText(AbstractKeyHandler.COMPROBAR_MIKTEX));
		getPanel("pnlTraduccion");
		getLabel("lblIdiomaBase");
		// Base and target offer the same list, NINGUNO included, and both use idiomaItemHandler,
		// so a change in either one runs ajustarTraduccion.
		cmbIdiomaBase = getComboBox("cmbIdiomaBase", TipoIdiomaHoja.valuesIdiomasNinguno());
		cmbIdiomaBase.setMaximumRowCount(cmbIdiomaBase.getItemCount());
		cmbIdiomaBase.addItemListener(idiomaItemHandler);
		getLabel("lblTraducir", "lblTraducir.text");
		cmbIdiomaTraducir = getComboBox("cmbIdiomaTraducir", TipoIdiomaHoja.valuesIdiomasNinguno(),
				"cmbIdiomaTraducir.toolTipText");
		cmbIdiomaTraducir.setMaximumRowCount(cmbIdiomaTraducir.getItemCount());
		cmbIdiomaTraducir.addItemListener(idiomaItemHandler);
		getLabel("lblClaveGoogle");
		texClaveGoogle = getTextField("texClaveGoogle");
		texClaveGoogle.setTextPrompt(Misc.getBundle("Propiedades.claveGoogle"));
		iniciarTab(tabbedPane, TAB_EXAMENES, "pnlExamenes");
		chkNegrita = getCheckBox("chkNegrita", "chkNegrita.text");
		chkSaltoLinea = getCheckBox("chkSaltoLinea", "chkSaltoLinea.text");
		chkAjustarAncho = getCheckBox("chkAjustarAncho", "chkAjustarAncho.text");
		chkDobleColumna = getCheckBox("chkDobleColumna", "chkDobleColumna.text");
		chkInterlineado = getCheckBox("chkInterlineado", "chkInterlineado.text");
		chkInstrucciones = getCheckBox("chkInstrucciones", "chkInstrucciones.text");
		chkOmitirInfo = getCheckBox("chkOmitirInfo", "chkOmitirInfo.text");
		getLabel("lblResolucion");
		texResolucion = getTextField("texResolucion");
		getLabel("lblImagen", "lblImagenCabecera.text");
		texImagen = getTextField("texImagen", "texImagenCabecera.toolTipText", false);
		btnExaminarImagen = getButton(
				"btnExaminarImagen",
				"btnExaminar.toolTipText",
				"examinar18",
				AbstractKeyHandler.getText(19));
		getLabel("lblInstrucciones", "lblInstruccionesExamen.text");
		htmlInstrucciones = getHtmlEditorPane("htmlInstrucciones", "htmlInstruccionesExamen.toolTipText");
		getPanel("pnlCorreccion");
		chkComprobarHojaRespuestas = getCheckBox("chkComprobarHojaRespuestas");
		chkCorregirSinAlumno = getCheckBox("chkCorregirSinAlumno");
		chkDinamica = getCheckBox("chkDinamica");
		chkComprobarDudas = getCheckBox("chkComprobarDudas");
		chkCalcularIdentificador = getCheckBox("chkCalcularIdentificador");
		getPanel("pnlUmbrales");
		getLabel("lblInferiorCorrectas");
		texInferiorCorrectas = getTextField("texInferiorCorrectas");
		btnRestablecerInferiorCorrectas = getButton(
				"btnRestablecerInferiorCorrectas",
				null,
				"refrescar18",
				AbstractKeyHandler.getText(13));
		getLabel("lblInferiorAnuladas");
		texInferiorAnuladas = getTextField("texInferiorAnuladas");
		btnRestablecerInferiorAnuladas = getButton(
				"btnRestablecerInferiorAnuladas",
				null,
				"refrescar18",
				AbstractKeyHandler.getCtrlText(KeyEvent.VK_F6));
		getLabel("lblAreaColumnas");
		texAreaColumnas = getTextField("texAreaColumnas");
		btnRestablecerAreaColumnas = getButton(
				"btnRestablecerAreaColumnas",
				null,
				"refrescar18",
				AbstractKeyHandler.getCtrlText(KeyEvent.VK_F7));
		iniciarTab(tabbedPane, TAB_CORREO, "pnlCorreo");
		getPanel("pnlConfiguracionServidor");
		getPanel("pnlTipoConexion");
		radSSLTLS = getRadioButton("radSSLTLS", TCapMisc.TipoConexion.SSL_TLS);
		radSSLTLS.addItemListener(tipoConexionItemHandler);
		radSTARTTLS = getRadioButton("radSTARTTLS", TCapMisc.TipoConexion.STARTTLS);
		radSTARTTLS.addItemListener(tipoConexionItemHandler);
		radOAuth2 = getRadioButton("radOAuth2", TCapMisc.TipoConexion.OAUTH2);
		radOAuth2.addItemListener(tipoConexionItemHandler);
		// radNinguno needs no field, because its selection is read through the group as
		// TipoConexion.NINGUNO.
		final JRadioButton radNinguno = getRadioButton("radNinguno", TCapMisc.TipoConexion.NINGUNO);
		radNinguno.addItemListener(tipoConexionItemHandler);
		// The group is taken from the first button's model, so all four buttons must share one
		// ButtonGroup in the form.
		grpTipoConexion = ((DefaultButtonModel) radSSLTLS.getModel()).getGroup();
		chkCorreoFiable = getCheckBox("chkCorreoFiable");
		chkAcuseRecibo = getCheckBox("chkAcuseRecibo", "chkAcuseRecibo.text");
		getLabel("lblServidor");
		texServidor = getTextField("texServidor", false);
		getLabel("lblPuerto");
		texPuerto = getTextField("texPuerto");
		texPuerto.setDocument(new NumericDocument());
		getLabel("lblServidorApoderado");
		texServidorApoderado = getTextField("texServidorApoderado", false);
		getLabel("lblPuertoApoderado", "Propiedades.lblPuerto.text");
		texPuertoApoderado = getTextField("texPuertoApoderado");
		texPuertoApoderado.setDocument(new NumericDocument());
		getLabel("lblUsuarioCorreo", "lblUsuario.text");
		texUsuarioCorreo = getTextField("texUsuarioCorreo", false);
		getLabel("lblClave");
		texClave = getPasswordField("texClave");
		btnMostrarClave = getToggleButton(
				"btnMostrarClave",
				"btnMostrarClave.toolTipText",
				"ocultar18",
				AbstractKeyHandler.getText(11));
		// Starts unselected, matching the ocultar18 icon and the hidden echo char.
		btnMostrarClave.setSelected(false);
		getLabel("lblRemitente", "lblRemitente.text");
		texRemitente = getTextField("texRemitente", "texRemitente.toolTipText");
		getLabel("lblNombre", "lblNombreRemitente.text");
		texNombre = getTextField("texNombre", "texNombreRemitente.toolTipText");
		// Shares the user name's document: the sender name always shows the teacher name, and
		// editing either field changes both.
		texNombre.setDocument(texUsuario.getDocument());
		getLabel("lblAsunto", "lblAsunto.text");
		texAsunto = getTextField("texAsunto", "texAsunto.toolTipText");
		btnComprobarCorreo = getButton(
				"btnComprobarCorreo",
				null,
				"correo22",
				AbstractKeyHandler.getText(41));
		getPanel("pnlConfiguracionCorreo");
		getLabel("lblCuerpo", "lblCuerpo.text");
		htmlCuerpo = getHtmlEditorPane("htmlCuerpo", "htmlCuerpo.toolTipText");
		btnAceptar = getButton(
				"btnAceptar",
				"btnAceptar.toolTipText",
				"guardar22",
				AbstractKeyHandler.getText(82));
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Unboxes the flag written by validarImageMagick, so that method must have run at least once;
	 * cargarPropiedades runs it in the constructor.
	 */
	private boolean isImageMagickValido() {
		return (boolean) texDirectorioImageMagick.getClientProperty("");
	}

	/**
	 * Unboxes the flag written by validarMiKTeX; cargarPropiedades runs that method first.
	 */
	private boolean isMiKTeXValido() {
		return (boolean) texDirectorioMiKTeX.getClientProperty("");
	}

	private boolean isOAuth2() {
		return (TCapMisc.TipoConexion) MiscComponent.getSelectedOption(grpTipoConexion) == TCapMisc.TipoConexion.OAUTH2;
	}

	private void setFocoCorreo() {
		// Under OAuth2 the server and port fields are disabled, so focus goes to the mail user
		// field instead.
		if (isOAuth2()) {
			texUsuarioCorreo.requestFocus();
		} else {
			texServidor.requestFocus();
		}
	}

	private void validarImageMagick() {
		// Stores the TCapMisc check result as the field's flag. The field is painted in the error
		// colour only when its text is not empty and the check fails; the normal colour is copied
		// from texIdentificador.
		final boolean aux = TCapMisc.checkImageMagickPath(texDirectorioImageMagick.getText());
		texDirectorioImageMagick.putClientProperty("", aux);
		texDirectorioImageMagick.setBackground(
				(aux || texDirectorioImageMagick.isEmpty()) ? texIdentificador.getBackground() : AplTableCellRenderer.ERROR);
	}

	private void validarMiKTeX() {
		// Works like validarImageMagick, for the MiKTeX path and its flag.
		final boolean aux = TCapMisc.checkMiktexPath(texDirectorioMiKTeX.getText());
		texDirectorioMiKTeX.putClientProperty("", aux);
		texDirectorioMiKTeX.setBackground(
				(aux || texDirectorioMiKTeX.isEmpty()) ? texIdentificador.getBackground() : AplTableCellRenderer.ERROR);
	}

	/**
	 * Every tab change, whether by click, by code or by FocusHandler, moves focus to that tab's
	 * first control.
	 */
	private class ChangeHandler implements ChangeListener {

		@Override
		public void stateChanged(final ChangeEvent e) {
			setFoco();
		}
	}

	/**
	 * Runs when the tab pane itself gains focus during traversal, and uses the opposite component
	 * to tell where focus came from. In the traversal list the pane follows the last controls of
	 * each tab. Arriving from those selects the next tab, wrapping from mail to general. Arriving
	 * from a tab's first focused control selects the previous tab and puts focus on that tab's
	 * last enabled control.
	 */
	private class FocusHandler extends FocusAdapter {

		@Override
		public void focusGained(final FocusEvent e) {
			final java.awt.Component componente = e.getOppositeComponent();

			if (componente != null) {
				if ((componente == cmbIdiomaHoja) || (componente == chkCorrector)
						|| (componente == cmbIdiomaDiccionario)) {
					tabbedPane.setSelectedIndex(TAB_PREGUNTAS);
				} else if ((componente == cmbIdiomaBase) || (componente == cmbIdiomaTraducir)
						|| (componente == texClaveGoogle)) {
					tabbedPane.setSelectedIndex(TAB_EXAMENES);
				} else if (componente == texAreaColumnas) {
					tabbedPane.setSelectedIndex(TAB_CORREO);
				} else if (componente == htmlCuerpo.getEditorPane()) {
					tabbedPane.setSelectedIndex(TAB_TCAP);
				} else if ((componente == texServidor) || (componente == texUsuarioCorreo)) {
					// Selecting the tab makes ChangeHandler ask for the tab's first control; the
					// request that follows asks for the last one instead.
					tabbedPane.setSelectedIndex(TAB_EXAMENES);
					texAreaColumnas.requestFocus();
				} else if (componente == chkNegrita) {
					tabbedPane.setSelectedIndex(TAB_PREGUNTAS);

					if (texClaveGoogle.isEnabled()) {
						texClaveGoogle.requestFocus();
					} else if (cmbIdiomaTraducir.isEnabled()) {
						cmbIdiomaTraducir.requestFocus();
					} else {
						cmbIdiomaBase.requestFocus();
					}
				} else if (componente == chkLatex) {
					tabbedPane.setSelectedIndex(TAB_TCAP);

					if (cmbIdiomaDiccionario.isEnabled()) {
						cmbIdiomaDiccionario.requestFocus();
					} else {
						cmbIdiomaHoja.requestFocus();
					}
				} else if (componente == texUsuario) {
					tabbedPane.setSelectedIndex(TAB_CORREO);
					htmlCuerpo.requestFocus();
				}
			}
		}
	}

	/**
	 * Enables the students field and its reset button only while special statistics are on. The
	 * event is never read, so ajustarControles can call this with null.
	 */
	private class EstadisticasItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			texAlumnosEstadisticas.setEnabled(chkEstadisticasEspeciales.isSelected());
			btnRestablecerAlumnos.setEnabled(chkEstadisticasEspeciales.isSelected());
		}
	}

	/**
	 * Reacts only to SELECTED. A combo change also fires DESELECTED for the old item, so
	 * ajustarTraduccion runs only once per change.
	 */
	private class IdiomaItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				ajustarTraduccion();
			}
		}
	}

	/**
	 * Adds this dialog's shortcuts to the base dialog's key handling and refreshes the DNI preview
	 * when a key is released.
	 */
	private class KeyHandler extends DialogKeyHandler {

		private KeyHandler() {
			super(Propiedades.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			final java.awt.Component componente = e.getComponent();
			// The base handler runs first, and the shortcuts below are checked whether or not it
			// acted.
			super.keyPressed(e);

			// getModifiersEx must equal exactly CTRL_DOWN_MASK, so Ctrl+Shift+F6 does not trigger
			// the reset.
			if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F6)) {
				btnRestablecerInferiorAnuladas.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F7)) {
				btnRestablecerAreaColumnas.doClick();
				e.consume();
			}

			// Actions matched below are consumed at the end, while unmatched ones return without
			// consuming. Case 13 resets the students count on the general tab while special
			// statistics are on, or the correct-answer threshold on the exams tab. On any other
			// tab it does nothing but is still consumed.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 11:
				if (tabbedPane.getSelectedIndex() == TAB_CORREO) {
					btnMostrarClave.doClick();
				}
				break;
			case 13:
				if ((tabbedPane.getSelectedIndex() == TAB_TCAP) && chkEstadisticasEspeciales.isSelected()) {
					btnRestablecerAlumnos.doClick();
				} else if (tabbedPane.getSelectedIndex() == TAB_EXAMENES) {
					btnRestablecerInferiorCorrectas.doClick();
				}
				break;
			case AbstractKeyHandler.COMPROBAR_MIKTEX:
				btnComprobarMiKTeX.doClick();
				break;
			// Opens the chooser that belongs to the focused field; for any other field nothing
			// happens.
			case 19:
				if (componente == texDirectorio) {
					btnExaminarDirectorio.doClick();
				} else if (componente == texDirectorioImageMagick) {
					btnExaminarImageMagick.doClick();
				} else if (componente == texDirectorioMiKTeX) {
					btnExaminarMiKTeX.doClick();
				} else if (componente == texImagen) {
					btnExaminarImagen.doClick();
				}
				break;
			case 41:
				btnComprobarCorreo.doClick();
				break;
			case 82:
				btnAceptar.doClick();
				break;
			// Inside either HTML editor these actions are left unconsumed so that the editor keeps
			// the key; elsewhere they are consumed.
			case 42:
			case 43:
				// En los editores HTML la tecla se deja pasar
				if (SwingUtilities.isDescendingFrom(componente, htmlInstrucciones)
						|| SwingUtilities.isDescendingFrom(componente, htmlCuerpo)) {
					return;
				}
				break;
			default:
				return;
			}
			e.consume();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Uses the key release so that the document already holds the typed character when the
			// preview is computed again.
			final java.awt.Component componente = e.getComponent();

			if ((componente == texSimbolo) || (componente == texCaracteresInicio)
					|| (componente == texCaracteresFinal) || (componente == texEjemplo)) {
				actualizarVistaPrevia();
			}
		}
	}

	private class TipoConexionItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Runs for the newly selected button and for the null refresh from ajustarControles.
			// The deselection of the old button is skipped. Under OAuth2 the fields that only
			// plain SMTP uses are disabled.
			if ((e == null) || (e.getStateChange() == ItemEvent.SELECTED)) {
				final TCapMisc.TipoConexion tipoConexion =
						(TCapMisc.TipoConexion) MiscComponent.getSelectedOption(grpTipoConexion);
				final boolean isOAuth2 = isOAuth2();
				chkCorreoFiable.setEnabled(!isOAuth2);
				chkAcuseRecibo.setEnabled(!isOAuth2);
				texServidor.setEnabled(!isOAuth2);
				texPuerto.setEnabled(!isOAuth2);
				texServidorApoderado.setEnabled(!isOAuth2);
				texPuertoApoderado.setEnabled(!isOAuth2);
				// The port follows the connection type: 465 for SSL/TLS, 587 for STARTTLS, the
				// oAuth2Global default for OAuth2, and 25 otherwise.
				String puerto = "25";

				if (tipoConexion == TCapMisc.TipoConexion.SSL_TLS) {
					puerto = "465";
				} else if (tipoConexion == TCapMisc.TipoConexion.STARTTLS) {
					puerto = "587";
				} else if (tipoConexion == TCapMisc.TipoConexion.OAUTH2) {
					puerto = oAuth2Global.getPort();
				}
				// The refresh (null event) keeps the saved server and port; a change of type sets them.
				if (e != null) {
					// For every type except OAuth2 the server text stays as it is and only the
					// port is replaced, so switching from SSL/TLS to STARTTLS turns 465 into 587.
					texServidor.setText(
							tipoConexion == TCapMisc.TipoConexion.OAUTH2 ? oAuth2Global.getHost() : texServidor.getText());
					texPuerto.setText(puerto);
				}
				// After a type change focus goes to the first mail field that can be edited, which
				// depends on whether OAuth2 is selected.
				setFocoCorreo();
			}
		}
	}
}
