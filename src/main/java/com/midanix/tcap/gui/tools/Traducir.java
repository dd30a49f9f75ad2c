/*
 * A dialog that shows a question and its answers in the user's base language beside a machine
 * translation into a chosen language, and saves the edited translation. The constructor runs in a
 * fixed order: it builds the widgets and the parallel row arrays, copies the base text in,
 * translates the question and each answer into a new PreguntaIdioma, then enables the controls
 * that apply. The user edits the translated side and can open any answer in a larger editor, by
 * button or by digit shortcut. On accept, a background worker writes the edited text back into
 * that PreguntaIdioma, stores it through the repository, marks the question as imported for that
 * language and closes the dialog.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container create a new instance for each request of this bean,
 * so every translation gets its own dialog state.
 */
@Component
@Scope("prototype")
@SuppressWarnings("rawtypes")
public class Traducir extends AbstractAplDialog {

	private static final long serialVersionUID = -328128497124944997L;

	/**
	 * Adds the digit shortcuts for the answer editors, and the accept shortcut, on top of the
	 * dialog's own key handling.
	 */
	private class KeyHandler extends DialogKeyHandler {

		private KeyHandler() {
			super(Traducir.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Ctrl+digit opens the base answer, Alt+digit the translated one
			if ((e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK || e.getModifiersEx() == InputEvent.ALT_DOWN_MASK) && (e.getKeyChar() >= '0' && e.getKeyChar() <= '9')) {
				// Passing true for Ctrl searches the base-side buttons and false for Alt searches
				// the translated side, so Ctrl+3 clicks the third base button if it is enabled.
				clickExtendida(e, e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK);
				e.consume();
			} else
				switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
					case 14:
						btnAceptar.doClick();
						e.consume();
						break;
				}
		}

	}

	/**
	 * Client property key whose value is the digit string that clickExtendida compares with the
	 * typed key.
	 */
	private static final String INDICE = "indice";

	@Autowired
	private PreguntaIdiomaRepository preguntaIdiomaRepository;

	/**
	 * Source question whose base-language text is shown on the left and translated on the right.
	 */
	private final Pregunta pregunta;
	/**
	 * Stays null until traducirPregunta builds it in the constructor, and
	 * btnAceptarActionPerformed later writes the edited text into it.
	 */
	private PreguntaIdioma preguntaIdioma;

	private AplTextArea texPreguntaBase;
	private AplTextArea texPreguntaTraducir;

	private AplTextField texRespuestaBase1;
	private AplTextField texRespuestaBase2;
	private AplTextField texRespuestaBase3;
	private AplTextField texRespuestaBase4;
	private AplTextField texRespuestaBase5;

	private AplTextField texRespuestaTraducir1;
	private AplTextField texRespuestaTraducir2;
	private AplTextField texRespuestaTraducir3;
	private AplTextField texRespuestaTraducir4;
	private AplTextField texRespuestaTraducir5;

	private JButton btnExtendidaBase1;
	private JButton btnExtendidaBase2;
	private JButton btnExtendidaBase3;
	private JButton btnExtendidaBase4;
	private JButton btnExtendidaBase5;

	private JButton btnExtendidaTraducir1;
	private JButton btnExtendidaTraducir2;
	private JButton btnExtendidaTraducir3;
	private JButton btnExtendidaTraducir4;
	private JButton btnExtendidaTraducir5;

	private JButton btnAceptar;

	private JCheckBox chkRespuestaBase1;
	private JCheckBox chkRespuestaBase2;
	private JCheckBox chkRespuestaBase3;
	private JCheckBox chkRespuestaBase4;
	private JCheckBox chkRespuestaBase5;

	private JCheckBox chkRespuestaTraducir1;
	private JCheckBox chkRespuestaTraducir2;
	private JCheckBox chkRespuestaTraducir3;
	private JCheckBox chkRespuestaTraducir4;
	private JCheckBox chkRespuestaTraducir5;

	/**
	 * Parallel arrays where index i is answer row i+1 on each side. Loops over them assume the
	 * question has at most five ordered answers, because a sixth answer would index past the end.
	 */
	private final AplTextField[] respuestasBase = new AplTextField[5];
	private final AplTextField[] respuestasTraducir = new AplTextField[5];
	private final JButton[] extendidasBase = new JButton[5];
	private final JButton[] extendidasTraducir = new JButton[5];
	private final JCheckBox[] correctasBase = new JCheckBox[5];
	private final JCheckBox[] correctasTraducir = new JCheckBox[5];

	private final TipoIdiomaHoja idiomaTraducir;

	/**
	 * Set to true only after a successful save, so callers can tell through isAceptar whether the
	 * dialog closed with a stored translation.
	 */
	private boolean aceptar = false;

	/**
	 * iniciarComponentes must run first because cargarPregunta and traducirPregunta write into the
	 * fields and arrays it creates. Translation runs here, on the calling thread, before the
	 * dialog is shown. ajustarControles runs last because it enables rows based on the base text
	 * loaded just before.
	 */
	public Traducir(final Window padre, final Pregunta pregunta, final TipoIdiomaHoja idiomaTraducir) {
		super(padre, "jfd/Traducir.jfd", "Traducir");
		this.pregunta = pregunta;
		this.idiomaTraducir = idiomaTraducir;
		iniciarComponentes();
		// Focus cycles only through the editable translated fields, so the read-only base side is
		// skipped.
		setFocusTraversalPolicy(new java.awt.Component[] {
				texPreguntaTraducir,
				texRespuestaTraducir1,
				texRespuestaTraducir2,
				texRespuestaTraducir3,
				texRespuestaTraducir4,
				texRespuestaTraducir5
		});
		cargarPregunta();
		traducirPregunta();
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnAceptar)
			btnAceptarActionPerformed();
	}

	public boolean isAceptar() {
		return aceptar;
	}

	/**
	 * Closes the dialog and shows the questions screen again. The success path of the save calls
	 * it as well.
	 */
	@Override
	public void salir() {
		dispose();
		TCap.getInstance().mostrarFicha(TCap.getInstance().getPreguntas());
	}

	@Override
	final public void setFoco() {
		texPreguntaTraducir.requestFocus();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void ajustarControles() {

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);

		ajustarCarga();

		controles.desactivar();
		texPreguntaTraducir.setEnabled(true);

		for (int i = 0; i < respuestasTraducir.length; i++) {
			extendidasBase[i].setEnabled(!respuestasBase[i].isEmpty());
			respuestasTraducir[i].setEnabled(!respuestasBase[i].isEmpty());
			extendidasTraducir[i].setEnabled(!respuestasBase[i].isEmpty());
		}

		btnAceptar.setEnabled(true);

		btnAyuda.setEnabled(true);
		btnSalir.setEnabled(true);

		// Moves the caret to the start, so long answers show their first characters rather than
		// their end.
		setCaretPosition();

		setFoco();

	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(
				this,
				Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * cargandoDatos is called before the worker starts. construct runs in the background, and
	 * finished decides between closing the dialog and restoring the controls.
	 */
	private void btnAceptarActionPerformed() {
		cargandoDatos("guardar");
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar") {
			@Override
			public Boolean construct() {
				int i = 0;
				final HTMLEditorPane htmlEditorPane = new HTMLEditorPane();
				// The question text and each answer text pass through HTMLEditorPane.convertText
				// before they are stored on the entities.
				preguntaIdioma.setCuestion(htmlEditorPane.convertText(texPreguntaTraducir.getText()));
				// Counter i pairs the k-th answer returned by getRespuestasOrdenadas with
				// respuestasTraducir[k]. This relies on that order matching the order of
				// pregunta's answers that traducirPregunta used to fill the fields.
				for (final RespuestaIdioma rid : preguntaIdioma.getRespuestasOrdenadas()) {
					rid.setTexto(htmlEditorPane.convertText(respuestasTraducir[i].getText()));
					++i;
				}
				preguntaIdiomaRepository.update(preguntaIdioma);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// Any result other than true puts the controls back through ajustarControles, so
				// the user can try again.
				if (data != null && data) {
					AplOptionPane.showDialog(
							getContainer(),
							Misc.getBundle("msg.traducir"),
							Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					// Records in the questions list that this question now has a translation in
					// idiomaTraducir, before the dialog closes.
					TCap.getInstance().getPreguntas().setPreguntaImportada(pregunta.getId(), idiomaTraducir);
					aceptar = true;
					salir();
				} else
					ajustarControles();
			}
		};
		worker.execute(getContentPane());
	}

	private void btnExtendidasBaseActionPerformed(final ActionEvent e) {
		// Client property "" holds the zero-based row index set in cargarArrays, so one listener
		// serves all five base buttons.
		final int i = (int) ((JButton) e.getSource()).getClientProperty("");
		mostrarRespuestaExtendida(i, true);
		// Focus goes back to the field only in the edit or insert states.
		if (getEstado() == EDICION || getEstado() == ALTA)
			respuestasBase[i].requestFocus();
	}

	private void btnExtendidasTraducirActionPerformed(final ActionEvent e) {
		// Reads the same zero-based index as the base handler, but opens the translated row.
		final int i = (int) ((JButton) e.getSource()).getClientProperty("");
		mostrarRespuestaExtendida(i, false);
		if (getEstado() == EDICION || getEstado() == ALTA)
			respuestasTraducir[i].requestFocus();
	}

	/**
	 * Links the individually named widgets to the indexed arrays, numbers the tooltips from 1, and
	 * registers one shared listener per side for the expand buttons.
	 */
	private void cargarArrays() {

		respuestasBase[0] = texRespuestaBase1;
		respuestasBase[1] = texRespuestaBase2;
		respuestasBase[2] = texRespuestaBase3;
		respuestasBase[3] = texRespuestaBase4;
		respuestasBase[4] = texRespuestaBase5;
		for (int i = 0; i < respuestasBase.length; i++)
			MiscComponent.setToolTip(respuestasBase[i], Misc.getBundle("texRespuestaTest.toolTipText", String.valueOf(i + 1)));

		correctasBase[0] = chkRespuestaBase1;
		correctasBase[1] = chkRespuestaBase2;
		correctasBase[2] = chkRespuestaBase3;
		correctasBase[3] = chkRespuestaBase4;
		correctasBase[4] = chkRespuestaBase5;

		extendidasBase[0] = btnExtendidaBase1;
		extendidasBase[1] = btnExtendidaBase2;
		extendidasBase[2] = btnExtendidaBase3;
		extendidasBase[3] = btnExtendidaBase4;
		extendidasBase[4] = btnExtendidaBase5;

		respuestasTraducir[0] = texRespuestaTraducir1;
		respuestasTraducir[1] = texRespuestaTraducir2;
		respuestasTraducir[2] = texRespuestaTraducir3;
		respuestasTraducir[3] = texRespuestaTraducir4;
		respuestasTraducir[4] = texRespuestaTraducir5;
		for (int i = 0; i < respuestasTraducir.length; i++)
			MiscComponent.setToolTip(respuestasTraducir[i], Misc.getBundle("texRespuestaTest.toolTipText", String.valueOf(i + 1)));

		correctasTraducir[0] = chkRespuestaTraducir1;
		correctasTraducir[1] = chkRespuestaTraducir2;
		correctasTraducir[2] = chkRespuestaTraducir3;
		correctasTraducir[3] = chkRespuestaTraducir4;
		correctasTraducir[4] = chkRespuestaTraducir5;

		extendidasTraducir[0] = btnExtendidaTraducir1;
		extendidasTraducir[1] = btnExtendidaTraducir2;
		extendidasTraducir[2] = btnExtendidaTraducir3;
		extendidasTraducir[3] = btnExtendidaTraducir4;
		extendidasTraducir[4] = btnExtendidaTraducir5;

		final ActionListener extendidaBaseActionHandler = this::btnExtendidasBaseActionPerformed;
		final ActionListener extendidaTraducirActionHandler = this::btnExtendidasTraducirActionPerformed;

		for (int i = 0; i < extendidasTraducir.length; i++) {
			MiscComponent.setToolTip(extendidasBase[i], Misc.getBundle("btnExtendida.toolTipText.base", String.valueOf(i + 1)));
			extendidasBase[i].putClientProperty("", i);
			// Rows 0 to 8 get the digits "1" to "9" and a tenth row would get "0". With five rows
			// the values are "1" to "5", so row 0 answers to the key 1.
			extendidasBase[i].putClientProperty(INDICE, i < 9 ? String.valueOf(i + 1) : "0");
			extendidasBase[i].addActionListener(extendidaBaseActionHandler);
			MiscComponent.setToolTip(extendidasTraducir[i], Misc.getBundle("btnExtendida.toolTipText", String.valueOf(i + 1)));
			extendidasTraducir[i].putClientProperty("", i);
			extendidasTraducir[i].putClientProperty(INDICE, i < 9 ? String.valueOf(i + 1) : "0");
			extendidasTraducir[i].addActionListener(extendidaTraducirActionHandler);
		}

	}

	/**
	 * Fills the base side from pregunta, converting its HTML to plain text and copying each
	 * answer's correct flag into the matching checkbox in answer order.
	 */
	private void cargarPregunta() {
		int i = 0;
		texPreguntaBase.setText(Misc.html2text(pregunta.getCuestion()));
		for (final Respuesta res : pregunta.getRespuestasOrdenadas()) {
			respuestasBase[i].setText(Misc.html2text(res.getTexto()));
			correctasBase[i].setSelected(res.isCorrecta());
			++i;
		}
	}

	/**
	 * Clicks the first enabled button whose INDICE equals the typed character. Disabled rows are
	 * skipped, so a shortcut for an empty answer does nothing.
	 */
	private void clickExtendida(final KeyEvent e, final boolean base) {
		for (final JButton boton : base ? extendidasBase : extendidasTraducir)
			if (boton.isEnabled() && boton.getClientProperty(INDICE).toString().equals(String.valueOf(e.getKeyChar()))) {
				boton.doClick();
				break;
			}
	}

	private void iniciarComponentes() {

		final JLabel lblIdiomaBase = getLabel("lblIdiomaBase", "");
		lblIdiomaBase.setText(UserData.getInstance().getIdiomaBase().getText().toUpperCase());

		getPanel("pnlPreguntaBase", "Preguntas.pnlPregunta.title");

		texPreguntaBase = getTextArea("texPreguntaBase", Pregunta.class, "cuestion", "htmlTextoPregunta.toolTipText");

		getPanel("pnlRespuestasBase", "pnlRespuestas.title");

		texRespuestaBase1 = getTextField("texRespuestaBase1", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		texRespuestaBase2 = getTextField("texRespuestaBase2", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		texRespuestaBase3 = getTextField("texRespuestaBase3", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		texRespuestaBase4 = getTextField("texRespuestaBase4", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		texRespuestaBase5 = getTextField("texRespuestaBase5", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");

		chkRespuestaBase1 = getCheckBox("chkRespuestaBase1", "");
		chkRespuestaBase2 = getCheckBox("chkRespuestaBase2", "");
		chkRespuestaBase3 = getCheckBox("chkRespuestaBase3", "");
		chkRespuestaBase4 = getCheckBox("chkRespuestaBase4", "");
		chkRespuestaBase5 = getCheckBox("chkRespuestaBase5", "");

		btnExtendidaBase1 = getButton("btnExtendidaBase1", "", "expandir18");
		btnExtendidaBase2 = getButton("btnExtendidaBase2", "", "expandir18");
		btnExtendidaBase3 = getButton("btnExtendidaBase3", "", "expandir18");
		btnExtendidaBase4 = getButton("btnExtendidaBase4", "", "expandir18");
		btnExtendidaBase5 = getButton("btnExtendidaBase5", "", "expandir18");

		final JLabel lblIdiomaTraducir = getLabel("lblIdiomaTraducir", "");
		lblIdiomaTraducir.setText(idiomaTraducir.getText().toUpperCase());

		getPanel("pnlPreguntaTraducir", "Preguntas.pnlPregunta.title");

		texPreguntaTraducir = getTextArea("texPreguntaTraducir", Pregunta.class, "cuestion", "htmlTextoPregunta.toolTipText");

		getPanel("pnlRespuestasTraducir", "pnlRespuestas.title");

		texRespuestaTraducir1 = getTextField("texRespuestaTraducir1", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		texRespuestaTraducir2 = getTextField("texRespuestaTraducir2", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		texRespuestaTraducir3 = getTextField("texRespuestaTraducir3", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		texRespuestaTraducir4 = getTextField("texRespuestaTraducir4", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		texRespuestaTraducir5 = getTextField("texRespuestaTraducir5", Respuesta.class, "texto", AbstractAplField.DocumentType.TEXT, "");

		chkRespuestaTraducir1 = getCheckBox("chkRespuestaTraducir1", "");
		chkRespuestaTraducir2 = getCheckBox("chkRespuestaTraducir2", "");
		chkRespuestaTraducir3 = getCheckBox("chkRespuestaTraducir3", "");
		chkRespuestaTraducir4 = getCheckBox("chkRespuestaTraducir4", "");
		chkRespuestaTraducir5 = getCheckBox("chkRespuestaTraducir5", "");

		btnExtendidaTraducir1 = getButton("btnExtendidaTraducir1", "", "expandir18");
		btnExtendidaTraducir2 = getButton("btnExtendidaTraducir2", "", "expandir18");
		btnExtendidaTraducir3 = getButton("btnExtendidaTraducir3", "", "expandir18");
		btnExtendidaTraducir4 = getButton("btnExtendidaTraducir4", "", "expandir18");
		btnExtendidaTraducir5 = getButton("btnExtendidaTraducir5", "", "expandir18");

		cargarArrays();

		btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));

		setTitle(getTitulo());

		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Opens TextoExtendido titled with the one-based row number and the field's current text,
	 * read-only in the CONSULTA state. Outside that state, the text read back after construction
	 * replaces the field's text.
	 */
	private void mostrarRespuestaExtendida(final int indice, final boolean base) {

		final AplTextField[] respuestas = base ? respuestasBase : respuestasTraducir;

		final TextoExtendido respuestaExtendida = new TextoExtendido(
				TCap.getInstance(),
				String.valueOf(indice + 1),
				respuestas[indice].getText(),
				false,
				getEstado() == CONSULTA);

		if (getEstado() != CONSULTA) {
			respuestas[indice].setText(respuestaExtendida.getTexto());
			// A Respuesta is updated only when one is attached to the field under the "" client
			// property.
			Respuesta respuesta = (Respuesta) respuestas[indice].getClientProperty("");
			if (respuesta != null)
				respuesta.setTexto(respuestaExtendida.getTexto());
		}

	}

	/**
	 * Resets the caret on both sides of each row whose base text is not null.
	 */
	private void setCaretPosition() {
		for (int i = 0; i < respuestasBase.length; i++)
			if (respuestasBase[i].getText() != null) {
				respuestasBase[i].setCaretPosition(0);
				respuestasTraducir[i].setCaretPosition(0);
			}
	}

	/**
	 * Issues one translate call for the question and one for each answer, in sequence, so a
	 * four-answer question makes five calls before the dialog appears.
	 */
	private void traducirPregunta() {
		final TipoIdiomaHoja idiomaBase = UserData.getInstance().getIdiomaBase();
		final GoogleTranslate translator = TCapMisc.getGoogleTranslator();
		final LinkedHashSet<RespuestaIdioma> respuestas = new LinkedHashSet<>();
		RespuestaIdioma rid = null;
		int i = 0;
		// The raw question text, not its html2text form, is translated from the base language
		// value to the target value. The result is converted to plain text only for display.
		String aux = translator.translate(pregunta.getCuestion(), idiomaBase.toValue(), idiomaTraducir.toValue());
		preguntaIdioma = PreguntaIdioma.builder()
				.pregunta(pregunta)
				.cuestion(aux)
				.idioma(idiomaTraducir.toValue())
				.build();
		texPreguntaTraducir.setText(Misc.html2text(preguntaIdioma.getCuestion()));
		// Each translated answer copies correcta, latex and orden from its source answer, so only
		// the text differs from the base.
		for (final Respuesta res : pregunta.getRespuestasOrdenadas()) {
			rid = RespuestaIdioma.builder()
					.preguntaIdioma(preguntaIdioma)
					.correcta(res.isCorrecta())
					.latex(res.isLatex())
					.orden(res.getOrden())
					.texto(translator.translate(res.getTexto(), idiomaBase.toValue(), idiomaTraducir.toValue()))
					.build();
			// LinkedHashSet keeps the answers in the order they were added, which is the order of
			// the source question's answers.
			respuestas.add(rid);
			respuestasTraducir[i].setText(Misc.html2text(rid.getTexto()));
			correctasTraducir[i].setSelected(rid.isCorrecta());
			++i;
		}
		// The set is attached only after the loop, once every answer has been translated.
		preguntaIdioma.setRespuestas(respuestas);
	}

}
