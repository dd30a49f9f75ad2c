package com.midanix.tcap.gui.main;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.Traducir;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import net.sf.jasperreports.engine.JasperPrint;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Primary
@Component
@Scope("prototype")
public class Preguntas extends AbstractAplForm<Pregunta> {

	// Entidades.
	protected Pregunta pregunta;
	protected PreguntaIdioma preguntaIdioma;
	private PreguntaIdioma preguntaIdiomaAnterior;

	// Controles.
	private AplComboBox<TipoPregunta> cmbTipo;
	private AplImageField imgRespuesta1;
	private AplImageField imgRespuesta2;
	private AplImageField imgRespuesta3;
	private AplImageField imgRespuesta4;
	private AplImageField imgRespuesta5;
	private AplTable tblCriterios;
	private AplTextArea texPreguntaTest;
	private AplTextArea texPreguntaDesarrollo;
	private AplTextArea texRespuestaDesarrollo;
	private AplTextField texRespuesta1;
	private AplTextField texRespuesta2;
	private AplTextField texRespuesta3;
	private AplTextField texRespuesta4;
	private AplTextField texRespuesta5;
	private AplTextField texPuntuacionTotal;
	private HTMLEditorPane htmlPreguntaTest;
	private HTMLEditorPane htmlPreguntaDesarrollo;
	private HTMLEditorPane htmlRespuestaDesarrollo;
	private JButton btnIdiomaEs;
	private JButton btnIdiomaCa;
	private JButton btnIdiomaEn;
	private JButton btnIdiomaFr;
	private JButton btnIdiomaGl;
	private JButton btnIdiomaIt;
	private JButton btnVerImagenRespuesta1;
	private JButton btnVerImagenRespuesta2;
	private JButton btnVerImagenRespuesta3;
	private JButton btnVerImagenRespuesta4;
	private JButton btnVerImagenRespuesta5;
	private JButton btnVerFormula1;
	private JButton btnVerFormula2;
	private JButton btnVerFormula3;
	private JButton btnVerFormula4;
	private JButton btnVerFormula5;
	private JButton btnExtendida1;
	private JButton btnExtendida2;
	private JButton btnExtendida3;
	private JButton btnExtendida4;
	private JButton btnExtendida5;
	private JButton btnImagenRespuesta1;
	private JButton btnImagenRespuesta2;
	private JButton btnImagenRespuesta3;
	private JButton btnImagenRespuesta4;
	private JButton btnImagenRespuesta5;
	private JButton btnBorrarCriterio;
	private JButton btnSubir;
	private JButton btnBajar;
	private JCheckBox chkRespuesta1;
	private JCheckBox chkRespuesta2;
	private JCheckBox chkRespuesta3;
	private JCheckBox chkRespuesta4;
	private JCheckBox chkRespuesta5;
	private JPanel pnlTest;
	private JPanel pnlDesarrollo;
	private JPanel pnlRespuesta;
	private JRadioButton radPregunta;
	private JRadioButton radRespuesta1;
	private JRadioButton radRespuesta2;
	private JRadioButton radRespuesta3;
	private JRadioButton radRespuesta4;
	private JRadioButton radRespuesta5;
	protected JTabbedPane tabbedPane;
	private JToggleButton btnLatexPreguntaTest;
	private JToggleButton btnLatexPreguntaDesarrollo;
	private JToggleButton btnLatexRespuesta1;
	private JToggleButton btnLatexRespuesta2;
	private JToggleButton btnLatexRespuesta3;
	private JToggleButton btnLatexRespuesta4;
	private JToggleButton btnLatexRespuesta5;
	private JToggleButton btnLatexRespuestaDesarrollo;

	// Listeners.
	private final CaretFocusHandler caretFocusHandler = new CaretFocusHandler();

	// Atributos.
	protected AplTableModel modeloCriterios;
	protected String idiomaSeleccionado;
	private String idiomaAnterior;

	// Otros.
	private final AplImageField[] imagenesRespuestas = new AplImageField[5];
	private final AplTextField[] respuestas = new AplTextField[5];
	private final JButton[] idiomas = new JButton[6];
	private final JButton[] verImagenesRespuestas = new JButton[5];
	private final JButton[] verFormulas = new JButton[5];
	private final JButton[] extendidas = new JButton[5];
	private final JButton[] botonesImagenesRespuestas = new JButton[5];
	private final JCheckBox[] correctas = new JCheckBox[5];
	private final JRadioButton[] radiosRespuestas = new JRadioButton[5];
	private final JToggleButton[] latex = new JToggleButton[5];

	/**
	 * Dependiendo del parámetro, los criterios se activan o se desactivan.
	 * 
	 * @param activar
	 */
	private void ajustarCriterios(final boolean activar) {
		// Editing is stopped before rows are removed, otherwise a half-edited cell could write
		// into a row that no longer exists.
		if (!activar) {
			// Para evitar problemas, se finaliza la edición de las celdas y se quita la selección.
			tblCriterios.editingStopped(null);
			tblCriterios.clearSelection();

			// Se eliminan las filas sin texto.
			for (int i = tblCriterios.getRowCount() - 1; i >= 0; i--) {
				// Column 1 holds the criterion text; a row left null after insertion is dropped
				// when criteria are disabled.
				if (tblCriterios.getValueAt(i, 1) == null) {
					modeloCriterios.removeRow(i);
				}
			}
		}

		btnBorrarCriterio.setEnabled(activar);
		btnSubir.setEnabled(activar);
		btnBajar.setEnabled(activar);
	}

	/**
	 * Se activan uno de los dos controles, o el de html o el latex.
	 */
	private void ajustarHtml() {
		final boolean edicion = getEstado() == EDICION;
		final boolean alta = getEstado() == ALTA;
		texPreguntaTest.setEnabled((edicion || alta) && btnLatexPreguntaTest.isSelected());
		htmlPreguntaTest.setEnabled((edicion || alta) && !btnLatexPreguntaTest.isSelected());
		texPreguntaDesarrollo.setEnabled((edicion || alta) && btnLatexPreguntaDesarrollo.isSelected());
		htmlPreguntaDesarrollo.setEnabled((edicion || alta) && !btnLatexPreguntaDesarrollo.isSelected());
		texRespuestaDesarrollo.setEnabled((edicion || alta) && btnLatexRespuestaDesarrollo.isSelected());
		htmlRespuestaDesarrollo.setEnabled((edicion || alta) && !btnLatexRespuestaDesarrollo.isSelected());
	}

	/**
	 * Si no existe la traducción de la pregunta al idioma seleccionado, se ofrece traducirla o se anula el
	 * cambio de idioma.
	 * 
	 * @param navegacion
	 *            Se activa cuando se cambia de una pregunta a otra.
	 * @return false si se ha aceptado la traducción o si la pregunta es de desarrollo.
	 */
	private boolean ajustarPreguntaIdioma(final boolean navegacion) {
		// No existe la traducción al idioma seleccionado.
		if (idiomaSeleccionado != null && preguntaIdioma == null) {
			/*
			 * Si se cambia a un idioma que no es el base, y el tipo de pregunta es Desarrollo, se ignora la
			 * traducción, ya que no puede haber traducciones de desarrollo.
			 */
			if (cmbTipo.getSelectedItem() == TipoPregunta.DESARROLLO) {
				// Only the base language may hold an essay question, so the language change is
				// rolled back by restoring both the previous language code and its translation.
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noIdiomaDesarrollo"),
						Misc.getBundle("msg.informacion"), 1);
				// Se anula el cambio de idioma.
				idiomaSeleccionado = idiomaAnterior;
				preguntaIdioma = preguntaIdiomaAnterior;
				ajustarControles();
				return false;
			}

			// Se pregunta acerca de si se quiere traducir.
			if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.traducir",
					Misc.getBundle("Preguntas.msg.noIdioma")), Misc.getBundle("Preguntas.title"),
					3, AplOptionPane.Opcion.YES_NO, 1) == 0) {
				// Controls are refreshed before the translation dialog opens, so the dialog starts
				// from the screen's current state.
				ajustarControles();

				// Se realiza la traducción.
				final Traducir traducir = TCap.getBean("traducir", Traducir.class, TCap.getInstance(), pregunta,
						TipoIdiomaHoja.getValue(idiomaSeleccionado));
				traducir.setVisible(true);
				// An accepted translation returns false; every other path, including a rejected
				// translation, returns true.
				if (traducir.isAceptar()) {
					return false;
				}

				// Se anula el cambio de idioma.
				idiomaSeleccionado = idiomaAnterior;
				preguntaIdioma = preguntaIdiomaAnterior;
				// After a cancelled translation, only the pagination is refreshed, not the whole
				// set of controls.
				mostrarPaginacion();
			} else if (navegacion) {
				// Al cambiar de registro se vuelve al idioma base.
				idiomaSeleccionado = null;
				ajustarControles();
			} else {
				// Se anula el cambio de idioma.
				idiomaSeleccionado = idiomaAnterior;
				preguntaIdioma = preguntaIdiomaAnterior;
				ajustarControles();
			}
			// True here means the requested translation did not exist and the language change was
			// handled without translating.
			return true;
		}
		return true;
	}

	/**
	 * Se intercambia la fila seleccionada con la fila inferior.
	 */
	private void btnBajarActionPerformed() {
		// The last row has no row below it, so nothing moves; with no selection (-1) the target is
		// row 0.
		if (tblCriterios.getSelectedRow() < tblCriterios.getRowCount() - 1) {
			moverFila(tblCriterios.getSelectedRow() + 1);
		}
	}

	/**
	 * Se borra el criterio seleccionado de la tabla, se reajusta la numeración y se selecciona otro
	 * criterio si existe. Luego, además, se vuelve a recalcular el total. Si no hemos seleccionado ningún
	 * criterio no hay acción.
	 */
	private void btnBorrarCriterioActionPerformed() {
		// Se cancela la edición y se comprueba si hay elementos seleccionados para borrar.
		tblCriterios.editingStopped(null);
		// The row index is kept before removal, because the selection changes once the row is
		// gone.
		final int fila = tblCriterios.getSelectedRow();
		if (fila == -1) {
			return;
		}

		// Rows added in the table may have no criterion entity yet; only existing ones are removed
		// from the question.
		if (pregunta != null && getCriterio(fila) != null) {
			pregunta.removeCriterio(getCriterio(fila));
		}

		modeloCriterios.removeRow(tblCriterios.getSelectedRow());

		// Column 0 is renumbered from 1 so the numbers stay consecutive; e.g. deleting row 2 of 4
		// leaves 1, 2, 3.
		for (int i = 0; i < tblCriterios.getRowCount(); i++) {
			tblCriterios.setValueAt(i + 1, i, 0);
		}

		// Si se ha borrado el último criterio se desactivan los criterios, en caso contrario se selecciona
		// algún criterio.
		if (tblCriterios.getRowCount() == 0) {
			ajustarCriterios(false);
			setFoco();
		} else {
			/*
			 * Se selecciona el criterio que ocupa la posición del borrado, o el último si se ha borrado el
			 * último. Se usa la variable fila para no buscar varias veces el seleccionado.
			 */
			tblCriterios.setSelectedRow(fila == 0 ? 0
					: fila == tblCriterios.getRowCount() ? tblCriterios.getRowCount() - 1 : fila);
			tblCriterios.requestFocus();
		}
		// Se vuelve a calcular el total.
		texPuntuacionTotal.setText(getPuntuacionTotal());
	}

	/**
	 * Se muestran las etiquetas.
	 */
	private void btnBuscarEtiquetasActionPerformed() {
		seleccionarEtiquetas(true);
	}

	/**
	 * Solo puede haber una respuesta marcada como correcta.
	 * 
	 * @param e
	 */
	private void btnCorrectaActionPerformed(final ActionEvent e) {
		final JCheckBox aux = (JCheckBox) e.getSource();

		// Si se deselecciona no hay que hacer nada.
		if (!aux.isSelected()) {
			return;
		}

		// Solo una correcta.
		for (final JCheckBox correcta : correctas) {
			// Every box except the one just ticked is cleared, so at most one answer is marked
			// correct.
			if (!aux.equals(correcta)) {
				correcta.setSelected(false);
			}
		}
	}

	/**
	 * Se muestra el texto asociado a la respuesta, al botón desde donde se ha llamado.
	 * 
	 * @param e
	 */
	private void btnExtendidasActionPerformed(final ActionEvent e) {
		// The client property with the empty key holds the answer index (0 to 4) set in
		// cargarArrays.
		final int i = (int) ((JButton) e.getSource()).getClientProperty("");
		mostrarRespuestaExtendida(i);

		// Se da el foco a la respuesta.
		if (getEstado() == EDICION || getEstado() == ALTA) {
			respuestas[i].requestFocus();
		}
	}

	/**
	 * Se elige el idioma desde el cual trabajar.
	 * 
	 * @param tipo
	 */
	private void btnIdiomaActionPerformed(final TipoIdiomaHoja tipo) {
		// Si seleccionamos el idioma que ya tenemos no hacer nada
		if (tipo.toValue().equals(idiomaSeleccionado)) {
			return;
		}

		// Si se selecciona el idioma base se guarda null.
		idiomaSeleccionado = UserData.getInstance().getIdiomaBase().equals(tipo) ? null : tipo.toValue();
		// The question is reloaded so the translation for the new language is fetched.
		buscarCodigo(pregunta);
	}

	/**
	 * Se inserta un criterio vacío al final de la tabla y se empieza su edición.
	 */
	private void btnInsertarCriterioActionPerformed() {
		// Only column 0 (its position, one past the current count) is filled; column 1 stays null
		// until edited.
		final Object[] datos = new Object[modeloCriterios.getColumnCount()];
		datos[0] = tblCriterios.getRowCount() + 1;
		modeloCriterios.addRow(datos);
		// Editing starts on the text column of the new last row.
		tblCriterios.editCellAt(tblCriterios.getRowCount() - 1, 1);
	}

	/**
	 * Se activan uno de los dos controles, o el de html o el latex.
	 * 
	 * @param toggleButton
	 * @param button
	 * @param area
	 * @param html
	 */
	private void btnLatexActionPerformed(final JToggleButton toggleButton, final JButton button,
			final AplTextArea area, final HTMLEditorPane html) {
		// Para definir el estado de los controles.
		final boolean isLatex = toggleButton.isSelected();
		// The preview-formula button is only useful in LaTeX mode.
		button.setEnabled(isLatex);
		cambiarBtnLatex(toggleButton);

		// Se activan o desactivan los controles.
		if (area != null && html != null) {
			area.setEnabled(isLatex);
			html.setEnabled(!isLatex);

			// Se transfieren los datos de un control a otro.
			if (isLatex) {
				// Text is copied into the control that becomes active, so switching modes keeps
				// the content.
				area.setText(html.getText());
			} else {
				html.setText(area.getText());
			}
		}

		// Se cambia el modo de mostrar (panel tipo card).
		if (toggleButton == btnLatexPreguntaTest) {
			((CardLayout) pnlTest.getLayout()).show(pnlTest, isLatex ? "cardTestArea" : "cardTestHtml");
		} else if (toggleButton == btnLatexPreguntaDesarrollo) {
			((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo,
					isLatex ? "cardDesarrolloArea" : "cardDesarrolloHtml");
		} else if (toggleButton == btnLatexRespuestaDesarrollo) {
			((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta,
					isLatex ? "cardRespuestaArea" : "cardRespuestaHtml");
		}

		// Se da el foco a un control, dependiendo del botón latex podrá ser el area o el html.
		if (area != null && html != null) {
			if (isLatex) {
				area.requestFocus();
			} else {
				html.requestFocus();
			}
		}
	}

	/**
	 * Se activa o desactiva el modo latex de una respuesta.
	 * 
	 * @param e
	 */
	private void btnLatexRespuestasActionPerformed(final ActionEvent e) {
		// The index comes from the client property with the empty key, set in cargarArrays.
		final int i = (int) ((JToggleButton)e.getSource()).getClientProperty("");
		
		verFormulas[i].setEnabled(latex[i].isSelected());
		cambiarBtnLatex(latex[i]);
		respuestas[i].requestFocus();
	}

	/**
	 * Se previsualiza el informe con los datos de la pregunta en los controles y sin guardar.
	 */
	private void btnPrevisualizarActionPerformed() {
		// The loading message is shown before the worker starts; finished restores the controls
		// through ajustarControles.
		cargandoDatos(Misc.getBundle("previsualizandoPregunta"));
		final AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE
				+ ".btnPrevisualizarPregunta") {
			@Override
			public JasperPrint construct() throws Exception {
				// The report is built off the event thread from the unsaved contents of the
				// controls.
				return generarInforme(getPreguntaPrevisualizar());
			}

			@Override
			public void finished(final JasperPrint data) {
				// A null report means there was no data to show, and a warning is displayed
				// instead of the viewer.
				if (data == null) {
					AplOptionPane.showDialog(Preguntas.this.getContentPane(),
							Misc.getComponentBundle("msg.sinDatos"), Misc.getBundle("msg.aviso"),
							2);
				} else {
					new JasperViewer(TCap.getInstance(), data, Misc.getComponentBundle("visor"));
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Se intercambia la fila seleccionada con la fila superior.
	 */
	private void btnSubirActionPerformed() {
		if (tblCriterios.getSelectedRow() > 0) {
			moverFila(tblCriterios.getSelectedRow() - 1);
		}
	}

	/**
	 * Muestra el panel de pestañas Imágenes y se selecciona la imagen asociada al botón en cuestión.
	 * 
	 * @param e
	 */
	private void btnVerImagenesActionPerformed(final ActionEvent e) {
		// Tab index 1 is the Images tab; reordering the tabs would break this.
		tabbedPane.setSelectedIndex(1);
		// A null event means the request came from the question itself, not from an answer button.
		if (e == null) {
			radPregunta.setSelected(true);
		} else {
			final int i = (int) ((JButton) e.getSource()).getClientProperty("");
			radiosRespuestas[i].setSelected(true);
		}
	}

	/**
	 * Se muestra la fórmula del campo.
	 * 
	 * @param componente
	 */
	private void btnVerActionPerformed(final JTextComponent componente) {
		// El campo está en blanco.
		if (!comprobarCampo(componente)) {
			return;
		}

		// Se ofrece la fórmula.
		TCapMisc.mostrarFormula(getContentPane(), componente.getText(), null);

		// Se da el foco al campo.
		if (getEstado() == EDICION || getEstado() == ALTA) {
			componente.requestFocus();
		}
	}

	/**
	 * Se muestra la fórmula asociada a una respuesta.
	 * 
	 * @param e
	 */
	private void btnVerFormulasActionPerformed(final ActionEvent e) {
		final int i = (int) ((JButton) e.getSource()).getClientProperty("");
		// El campo está en blanco.
		if (!comprobarCampo(respuestas[i])) {
			return;
		}

		// Se ofrece la fórmula.
		TCapMisc.mostrarFormula(getContentPane(), respuestas[i].getText(), null);

		// Se da el foco a la respuesta.
		if (getEstado() == EDICION || getEstado() == ALTA) {
			respuestas[i].requestFocus();
		}
	}

	/**
	 * Se cambia el ToolTipText y el icono.
	 * 
	 * @param toggleButton
	 */
	private void cambiarBtnLatex(final JToggleButton toggleButton) {
		// Se actualiza el ToolTipText.
		String bundle = "btnLatex.toolTipText.desactivado";
		if (toggleButton.isSelected()) {
			bundle = "btnLatex.toolTipText.activado";
		}
		// The tooltip shows the Ctrl+Shift+Space shortcut for the current LaTeX state.
		MiscComponent.setToolTip(toggleButton, Misc.getBundle(bundle, AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_SPACE)));

		// Se actualiza el icono.
		MiscComponent.setButtonIcon(toggleButton, toggleButton.isSelected() ? "latex18" : "noLatex18");
	}

	/**
	 * Se cargan los arrays de componentes.
	 * 
	 * Se inicializan los textField de respuestas y se asignan las acciones de los botones de cada
	 * respuesta.
	 */
	private void cargarArrays() {
		// Botones de abrir las imágenes de las respuestas.
		verImagenesRespuestas[0] = btnVerImagenRespuesta1;
		verImagenesRespuestas[1] = btnVerImagenRespuesta2;
		verImagenesRespuestas[2] = btnVerImagenRespuesta3;
		verImagenesRespuestas[3] = btnVerImagenRespuesta4;
		verImagenesRespuestas[4] = btnVerImagenRespuesta5;
		//  Evento (Se asigna un número con el índice).
		final ActionListener verImagenesActionHandler = this::btnVerImagenesActionPerformed;
		// Each button stores its index under the empty key, so one shared listener can find which
		// answer was clicked.
		for (int i = 0; i < verImagenesRespuestas.length; i++) {
			verImagenesRespuestas[i].putClientProperty("", i);
			verImagenesRespuestas[i].addActionListener(verImagenesActionHandler);
		}

		// Campos de texto de las respuestas.
		respuestas[0] = texRespuesta1;
		respuestas[1] = texRespuesta2;
		respuestas[2] = texRespuesta3;
		respuestas[3] = texRespuesta4;
		respuestas[4] = texRespuesta5;
		// Se asigna el tooltip y el control del foco.
		for (int i = 0; i < respuestas.length; i++) {
			MiscComponent.setToolTip(respuestas[i],
					Misc.getBundle("texRespuestaTest.toolTipText", String.valueOf(i + 1)));
			// The focus handler controls the caret of the answer fields when they gain focus.
			respuestas[i].addFocusListener(caretFocusHandler);
		}

		// Casillas de respuesta correcta.
		correctas[0] = chkRespuesta1;
		correctas[1] = chkRespuesta2;
		correctas[2] = chkRespuesta3;
		correctas[3] = chkRespuesta4;
		correctas[4] = chkRespuesta5;
		// Evento (El atajo de teclado para el tooltip).
		final ActionListener correctaActionHandler = this::btnCorrectaActionPerformed;
		for (final JCheckBox correcta : correctas) {
			MiscComponent.setToolTip(correcta, AbstractKeyHandler.getCtrlText(KeyEvent.VK_SPACE));
			correcta.addActionListener(correctaActionHandler);
		}

		// Se manejan los toggles de latex.
		latex[0] = btnLatexRespuesta1;
		latex[1] = btnLatexRespuesta2;
		latex[2] = btnLatexRespuesta3;
		latex[3] = btnLatexRespuesta4;
		latex[4] = btnLatexRespuesta5;
		// Evento (Se añade el índice de la respuesta).
		final ActionListener latexActionHandler = this::btnLatexRespuestasActionPerformed;
		for (int i = 0; i < latex.length; i++) {
			// Every LaTeX toggle starts with the "off" tooltip; cambiarBtnLatex updates it when
			// the toggle changes.
			MiscComponent.setToolTip(latex[i],
					Misc.getBundle("btnLatex.toolTipText.desactivado", AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_SPACE)));
			latex[i].putClientProperty("", i);
			latex[i].addActionListener(latexActionHandler);
		}

		// Se manejan los botones de ver fórmula.
		verFormulas[0] = btnVerFormula1;
		verFormulas[1] = btnVerFormula2;
		verFormulas[2] = btnVerFormula3;
		verFormulas[3] = btnVerFormula4;
		verFormulas[4] = btnVerFormula5;
		// Evento (Se añade el índice de la respuesta).
		final ActionListener verActionHandler = this::btnVerFormulasActionPerformed;
		for (int i = 0; i < verFormulas.length; i++) {
			MiscComponent.setToolTip(verFormulas[i],
					Misc.getBundle("btnVerFormula.toolTipText", String.valueOf(i + 1)));
			verFormulas[i].putClientProperty("", i);
			verFormulas[i].addActionListener(verActionHandler);
		}

		// Se manejan los botones Extendidas.
		extendidas[0] = btnExtendida1;
		extendidas[1] = btnExtendida2;
		extendidas[2] = btnExtendida3;
		extendidas[3] = btnExtendida4;
		extendidas[4] = btnExtendida5;
		// Evento (Se añade el índice de la respuesta).
		final ActionListener extendidaActionHandler = this::btnExtendidasActionPerformed;
		for (int i = 0; i < extendidas.length; i++) {
			MiscComponent.setToolTip(extendidas[i],
					Misc.getBundle("btnExtendida.toolTipText", String.valueOf(i + 1)));
			extendidas[i].putClientProperty("", i);
			extendidas[i].addActionListener(extendidaActionHandler);
		}

		// Se manejan los radios de las respuestas.
		radiosRespuestas[0] = radRespuesta1;
		radiosRespuestas[1] = radRespuesta2;
		radiosRespuestas[2] = radRespuesta3;
		radiosRespuestas[3] = radRespuesta4;
		radiosRespuestas[4] = radRespuesta5;
		for (int i = 0; i < radiosRespuestas.length; i++) {
			radiosRespuestas[i].setText(Misc.getBundle("radRespuestas.text", String.valueOf(i + 1)));
		}

		// Se manejan las imágenes de la pestaña Imagen, y los botones de las imágenes.
		imagenesRespuestas[0] = imgRespuesta1;
		imagenesRespuestas[1] = imgRespuesta2;
		imagenesRespuestas[2] = imgRespuesta3;
		imagenesRespuestas[3] = imgRespuesta4;
		imagenesRespuestas[4] = imgRespuesta5;
		for (int i = 0; i < imagenesRespuestas.length; i++) {
			MiscComponent.setToolTip(imagenesRespuestas[i],
					Misc.getBundle("imgRespuestas.toolTipText", String.valueOf(i + 1)));
		}
		botonesImagenesRespuestas[0] = btnImagenRespuesta1;
		botonesImagenesRespuestas[1] = btnImagenRespuesta2;
		botonesImagenesRespuestas[2] = btnImagenRespuesta3;
		botonesImagenesRespuestas[3] = btnImagenRespuesta4;
		botonesImagenesRespuestas[4] = btnImagenRespuesta5;

		// Botones de idiomas.
		idiomas[0] = btnIdiomaEs;
		idiomas[1] = btnIdiomaCa;
		idiomas[2] = btnIdiomaEn;
		idiomas[3] = btnIdiomaFr;
		idiomas[4] = btnIdiomaGl;
		idiomas[5] = btnIdiomaIt;
	}

}
