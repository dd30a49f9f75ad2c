/*
 * A dialog for editing one text, either as plain LaTeX in a text area or as rich HTML in an editor
 * pane, with a CardLayout showing only the editor for the chosen mode. The constructor stores its
 * arguments, looks up the components, sets their enabled state, loads the initial text into the
 * visible editor and then shows the window. Accepting, by button or by the R key shortcut, copies
 * the active editor's text into texto and disposes the dialog, so callers read the result through
 * getTexto. In consulta mode both editors and the accept button are disabled.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.gui.main.TCap;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

/**
 * Ventana que permite introducir texto de manera plana (LaTeX) o enriquecida (HTML).
 */

public class TextoExtendido extends AbstractAplDialog {

	/** Número de serie. */
	private static final long serialVersionUID = -8036866116966856217L;

	/**
	 * Card names passed to the CardLayout of pnlTexto: CARD_AREA is shown for LaTeX, CARD_HTML
	 * otherwise.
	 */
	private static final String CARD_HTML = "cardHtml";
	private static final String CARD_AREA = "cardArea";
	
	private AplTextArea texTexto;
	private HTMLEditorPane htmlTexto;
	private JButton btnAceptar;

	private JPanel pnlTexto;
	/**
	 * Holds the initial text and is replaced only on accept, so closing any other way leaves the
	 * original value for getTexto.
	 */
	private String texto;

	/**
	 * Null means the text belongs to a question; otherwise it identifies an answer and is used in
	 * the title and component lookups.
	 */
	private final String indice;
	private final boolean latex;
	private final boolean consulta;
	private final boolean aceptarVisible;
	
	
	/**
	 * Same as the full constructor with the accept button visible.
	 */
	public TextoExtendido(final Window padre, final String indice, final String texto, final boolean latex, final boolean consulta) {
		this(padre, indice, texto, latex, consulta, true);
	}

	public TextoExtendido(final Window padre, final String indice, final String texto, final boolean latex, final boolean consulta, final boolean aceptarVisible) {
		super(padre, "jfd/TextoExtendido.jfd", "TextoExtendido");
		this.indice = indice;
		this.texto = texto;
		this.latex = latex;
		this.consulta = consulta;
		this.aceptarVisible = aceptarVisible;

		setTitulo(indice == null ? Misc.getBundle(CLASE + ".title") : Misc.getBundle(CLASE + ".title.respuesta", indice));

		// Must run before ajustarControles and cargarDatos, which use the fields it assigns.
		iniciarComponentes(indice == null);

		// Ajuste de controles.
		ajustarControles();

		// Carga de datos.
		cargarDatos();

		// Mostrar la ventana.
		setVisible(true);

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);

		if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}
	}

	/**
	 * @return El texto introducido.
	 */
	public String getTexto() {
		return this.texto;
	}
	
	@Override
	public void salir() {
		dispose();

	}

	@Override
	public void setFoco() {
		if (latex) {
			this.texTexto.requestFocus();
		} else {
			this.htmlTexto.requestFocus();
		}

	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();

		// Only the editor of the current mode can be enabled, and none in consulta mode; e.g.
		// latex=true, consulta=false enables the text area and accept but leaves the HTML pane
		// disabled.
		this.texTexto.setEnabled(latex && !consulta);
		this.htmlTexto.setEnabled(!latex && !consulta);
		this.btnAceptar.setEnabled(!consulta);

	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);

	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();

	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final Component component) {
		// No se valida nada.
		return null;

	}

	/**
	 * Reads only the editor of the active mode, so text in the hidden card is ignored.
	 */
	private void btnAceptarActionPerformed() {
		// Asignamos el texto.
		this.texto = latex ? texTexto.getText() : htmlTexto.getText();
		
		salir();

	}

	/**
	 * Switches the card first, then loads texto into the visible editor only.
	 */
	private void cargarDatos() {
		((CardLayout)this.pnlTexto.getLayout()).show(this.pnlTexto, latex ? CARD_AREA : CARD_HTML);
		
		if (latex) {
			this.texTexto.setText(texto);
		} else {
			this.htmlTexto.setText(texto);
		}
		
	}

	private void iniciarComponentes(final boolean pregunta) {
		this.pnlTexto = getPanel("pnlTexto");
		// A question binds both editors to Pregunta.cuestion; an answer binds them to
		// Respuesta.texto, passing indice as an extra argument.
		this.htmlTexto = pregunta ?
				getHtmlEditorPane("htmlTexto", Pregunta.class, "cuestion", "lblPregunta.text") :
				getHtmlEditorPane("htmlTexto", Respuesta.class, "texto", null, indice);
		this.texTexto = pregunta ?
				getTextArea("texTexto", Pregunta.class, "cuestion", "TextoExtendido.texTexto.toolTipText.pregunta") :
					getTextArea("texTexto", Respuesta.class, "texto",  "TextoExtendido.texTexto.toolTipText.respuesta", indice);
	
		// Botón aceptar.
		this.btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
				AbstractKeyHandler.getText(KeyEvent.VK_R));
		// Only hides the button; its enabled state is set separately in ajustarControles.
		this.btnAceptar.setVisible(aceptarVisible);

		// Título.
		setTitle(getTitulo());

		// Tamaño de la ventana.
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());

	}

	/**
	 * Manejador de las combinaciones de teclas de eventos de teclado.
	 */
	private class KeyHandler extends DialogKeyHandler {

		private KeyHandler() {
			super(TextoExtendido.this);
		}

		/** {@inheritDoc} */
		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);

			// getAction maps the modifiers and key code to an action code; R clicks the accept
			// button, so it follows the same path as a mouse click, including the button's enabled
			// state.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {

			case KeyEvent.VK_R:
				btnAceptar.doClick();
				// Consumed so the key does not also reach the focused editor.
				e.consume();
				break;

			default:
				break;
			}
		}
	}

}
