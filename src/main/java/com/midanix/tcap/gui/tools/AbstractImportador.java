package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.FileMisc;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.validation.ConstraintViolation;

public abstract class AbstractImportador extends AbstractAplDialog {

	private static final long	serialVersionUID	= 1916960854841676766L;

	public static enum CharSet {
		UTF_8("UTF-8"), ISO_8859_1("ISO-8859-1");

		/**
		 * Looks up a charset by its exact name, which is case-sensitive. "WINDOWS-1252" is treated
		 * as ISO-8859-1, and any other name, null included, returns null.
		 */
		public static CharSet get(final String texto) {
			for (CharSet charSet : values()) {
				if (charSet.texto.equals(texto)) {
					return charSet;
				}
			}
			if ("WINDOWS-1252".equals(texto)) {
				return ISO_8859_1;
			}
			return null;
		}

		String	texto;

		public String getText() {
			return texto;
		}

		/**
		 * Constructor de la clase
		 *
		 * @param texto
		 */
		CharSet(final String texto) {
			this.texto = texto;
		}
	}

	protected static enum Proceso {
		ACEPTADO, CANCELADO, SIN_DATOS
	}

	public static final String	DEFAULT_SEPARADOR	= ";";
	public static final int		LENGTH_SEPARADOR	= 1;

	/** Combos y selecciones */
	protected AplComboBox<TCapMisc.Formato> cmbFormato;
	protected AplLabel lblFichero;
	protected AplTextField texFichero;
	protected AplTextField texSeparador;

	/** Botones */
	protected JButton btnExaminar;

	/**
	 * Constructor de la clase
	 *
	 */
	public AbstractImportador(final Window padre, final String bundle, final String className) {
		super(padre, bundle, className);
		iniciarComponentes();
	}

	/**
	 * Ajusta los controles del dialogo
	 *
	 */
	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);

		// The subclass's load settings must be applied before the controls are activated, so that
		// activation sees the final state.
		ajustarCarga();

		controles.activar();

		setFoco();
	}

	/**
	 * Guarda los parametros de la aplicación relacionados con el importador
	 */
	protected abstract void guardarParametros();

	@Override
	public void salir() {
		// Leaving the dialog always saves the importer's parameters, whatever the outcome.
		guardarParametros();
	}

	/**
	 * Validador
	 *
	 * @param componente componente a validar
	 * @return null
	 */
	protected Set<ConstraintViolation<?>> validar(final Component componente) {
		return null;
	}

	/**
	 * Comprueba que se ha indicado el fichero
	 *
	 * @return verdadero si todo correcto
	 */
	protected boolean comprobar() {
		// The file field is the only required field checked here. When it is empty, the user gets
		// a warning and focus returns to the field.
		if (texFichero.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", new String[] { texFichero.getToolTipText() }), Misc.getBundle("msg.aviso"),
					2);
			texFichero.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Inicia los componentes del formulario
	 *
	 */
	private void iniciarComponentes() {
		// Etiquetas
		getLabel("lblFormato", "lblFormato.text");
		// Combos
		cmbFormato = getComboBox("cmbFormato", TCapMisc.Formato.values(CLASE), "cmbFormato.toolTipText");
		// The dialog starts with no format selected.
		cmbFormato.setSelectedIndex(-1);
		// Etiquetas
		getLabel("lblSeparador", "lblSeparador.text");
		// Caja de texto
		texSeparador = getTextField("texSeparador", "texSeparador.toolTipText");
		// The separator field accepts at most LENGTH_SEPARADOR characters, that is one.
		TextDocument documento = new TextDocument(LENGTH_SEPARADOR);
		texSeparador.setDocument(documento);
		// Etiquetas
		lblFichero = getLabel("lblFichero", "lblFichero.text");
		// Caja de texto
		texFichero = getTextField("texFichero", "texFichero.toolTipText", false);
		// Botones
		btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent ev) {
		super.actionPerformed(ev);
		if (ev.getSource() == btnExaminar) {
			btnExaminarActionPerformed();
		}
	}

	/**
	 * Visualiza un 'jfilechooser' para que el usuario selecione el fichero
	 *
	 */
	private void btnExaminarActionPerformed() {
		JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texFichero.getToolTipText());
		// Uses the selected format's text when a format is chosen; with nothing selected no
		// format text is passed.
		TCapMisc.Formato formato = cmbFormato.getSelectedItem();
		setFileFilters(dialogo, TCapMisc.Formato.getFiltersMap(CLASE), formato != null ? formato.getText() : null);
		setSelectedFile(dialogo, texFichero.getText(), true);
		dialogo.addPropertyChangeListener(new MiscComponent.JFileChooserListener());
		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			String ruta = dialogo.getSelectedFile().getPath();
			// Syncs the format combo with the filter the user picked, matching on the filter's
			// description.
			cmbFormato.setSelectedItem(TCapMisc.Formato.get(((FileNameExtensionFilter) dialogo.getFileFilter()).getDescription()));
			texFichero.setText(ruta);
		}
		// Focus returns to the file field whether the chooser was accepted or cancelled.
		texFichero.requestFocus();
	}

	/**
	 * For an existing file this returns the detected encoding. When importing, an empty detection
	 * result becomes null. A path that does not exist returns UTF-8.
	 */
	protected String getCodificacion(final boolean importar) throws IOException {
		File fichero = new File(texFichero.getText());
		if (fichero.exists()) {
			String codificacion = FileMisc.getFileEncoding(fichero.getPath());
			return importar ? (codificacion.length() != 0 ? codificacion : null) : codificacion;
		}
		return CharSet.UTF_8.getText();
	}

	@Override
	public void setFoco() {
		cmbFormato.requestFocus();
	}

	/**
	 * Method createKeyHandler.
	 *
	 * @return DialogKeyHandler
	 */
	protected DialogKeyHandler createKeyHandler() {
		return new ImportadorKeyHandler();
	}

	/**
	 * Controlador de teclado del importador
	 * <ul>
	 * <li>La accion de examinar sobre el campo del fichero pulsa el boton de examinar</li>
	 * </ul>
	 */
	protected class ImportadorKeyHandler extends DialogKeyHandler {
		/**
		 * Constructor de la clase
		 *
		 */
		protected ImportadorKeyHandler() {
			super(AbstractImportador.this);
		}

		/**
		 * Controlador de teclado para todos los controles del dialogo
		 */
		@Override
		public void keyPressed(final KeyEvent ev) {
			/** Aviso para otros KeyHandler */
			TCap.getInstance().fireKeyHandler(ev);
			super.keyPressed(ev);

			// Action 19 is the same key action shown on the browse button. On the file field it
			// clicks the button, and on any field the event is consumed.
			if (getAction(ev.getModifiersEx(), ev.getKeyCode()) == 19) {
				if (ev.getComponent() == texFichero) {
					btnExaminar.doClick();
				}
				ev.consume();
			}
		}
	}
}
