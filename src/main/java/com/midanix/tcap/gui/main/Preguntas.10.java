package com.midanix.tcap.gui.main;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.tools.ImageKeyHandler;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<TipoPregunta> cmbTipo;

	private AplImageField imgPregunta;
	private AplTable tblExamenes;
	private AplTable tblCriterios;
	private AplTextArea texPreguntaTest;
	private AplTextArea texPreguntaDesarrollo;
	private AplTextArea texRespuestaDesarrollo;
	private AplTextArea texObservaciones;
	private AplTextField texEtiquetas;
	private AplTextField texPuntuacionTotal;
	private HTMLEditorPane htmlPreguntaTest;
	private HTMLEditorPane htmlPreguntaDesarrollo;
	private HTMLEditorPane htmlRespuestaDesarrollo;

	private JButton btnBuscarEtiquetas;
	private JButton btnVerImagenPreguntaTest;
	private JButton btnVerImagenPreguntaDesarrollo;
	private JButton btnVerPreguntaTest;
	private JButton btnVerPreguntaDesarrollo;
	private JButton btnVerRespuestaDesarrollo;
	private JButton btnVerImagenRespuesta1;
	private JButton btnVerImagenRespuesta2;
	private JButton btnVerImagenRespuesta3;
	private JButton btnVerImagenRespuesta4;
	private JButton btnVerImagenRespuesta5;
	private JButton btnVerImagenRespuestaDesarrollo;

	private JButton btnImagenPregunta;
	private JButton btnImagenRespuesta1;
	private JButton btnImagenRespuesta2;
	private JButton btnImagenRespuesta3;
	private JButton btnImagenRespuesta4;
	private JButton btnImagenRespuesta5;
	private JButton btnInsertarCriterio;
	private JButton btnBorrarCriterio;
	private JButton btnSubir;
	private JButton btnBajar;

	protected JButton btnTraducir;
	protected JButton btnPrevisualizar;
	protected JButton btnHistorial;
	protected JButton btnImportar;
	protected JButton btnExportar;
	protected JButton btnHistorialPreguntas;
	protected JButton btnPreguntasPruebas;
	protected JButton btnBorrarPreguntas;
	protected JButton btnBorrarEtiquetas;

	private JCheckBox chkRespuesta5;

	private JRadioButton radPregunta;
	private JRadioButton radRespuesta1;
	private JRadioButton radRespuesta2;
	private JRadioButton radRespuesta3;
	private JRadioButton radRespuesta4;
	private JRadioButton radRespuesta5;

	protected JTabbedPane tabbedPane;

	private JToggleButton btnLatexPreguntaTest;
	private JToggleButton btnLatexPreguntaDesarrollo;
	private JToggleButton btnLatexRespuestaDesarrollo;

	private ImageKeyHandler imagePreguntaKeyHandler;
	private ImageKeyHandler imageRespuesta1KeyHandler;
	private ImageKeyHandler imageRespuesta2KeyHandler;
	private ImageKeyHandler imageRespuesta3KeyHandler;
	private ImageKeyHandler imageRespuesta4KeyHandler;
	private ImageKeyHandler imageRespuesta5KeyHandler;

	/**
	 * The five answer rows share one index across these arrays: respuestas[i], verFormulas[i],
	 * extendidas[i], correctas[i] and latex[i] all belong to answer i + 1. Keep all five arrays
	 * the same length and in the same order.
	 */
	private final AplTextField[] respuestas = new AplTextField[5];
	private final JButton[] verFormulas = new JButton[5];
	private final JButton[] extendidas = new JButton[5];
	private final JCheckBox[] correctas = new JCheckBox[5];
	private final JToggleButton[] latex = new JToggleButton[5];

	/**
	 * While true, ItemHandler ignores combo selections, so filling the centre, subject and course
	 * combos does not set off another chain of reloads.
	 */
	private boolean cargando = false;

	/**
	 * Form-wide key handler. Form-specific shortcuts run first, then the global dispatcher and the
	 * base handler, and then the mapped actions. So a key the base handler already consumed can
	 * still reach the checks below.
	 */
	private class KeyHandler extends AbstractAplForm.FormKeyHandler {

		private KeyHandler() {
			super(Preguntas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			final int accion;
			final java.awt.Component componente = e.getComponent();

			// En modo edición o alta
			if (((getEstado() == EDICION) || (getEstado() == ALTA))) {
				accion = getAction(e.getModifiersEx(), e.getKeyCode());
				if (componente == tblExamenes) {
					if (accion == 43) {
						// Se selecciona la pestaña de la pregunta
						tabbedPane.setSelectedIndex(0);
						e.consume();
					} else if (accion == 44) {
						// Se selecciona la pestaña de las imagenes
						tabbedPane.setSelectedIndex(1);
						imgPregunta.requestFocus();
						e.consume();
					}
				// En la tabla de los criterios de corrección ...
				} else if (componente == tblCriterios) {
					// Both actions that leave the criteria table first adjust the criteria, so the
					// totals are consistent before focus moves on.
					if ((accion == 43) || (accion == 44)) {
						// Se ajustan los criterios de corrección
						ajustarCriterios(false);
						e.consume();
					} else if (accion == 45) {
						// Se pincha automáticamente en la columna del porcentaje
						tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 1);
						e.consume();
					} else if (accion == 20) {
						// Se pincha el botón de insertar
						btnInsertarCriterio.doClick();
						e.consume();
					} else if (accion == 22) {
						// Se pincha el botón de borrar
						btnBorrarCriterio.doClick();
						e.consume();
					} else if (accion == 25) {
						// Se pincha el botón de subir
						btnSubir.doClick();
						e.consume();
					} else if (accion == 26) {
						// Se pincha el botón de bajar
						btnBajar.doClick();
						e.consume();
					}
				}
			}

			// Se despacha el evento global
			TCap.getInstance().fireKeyHandler(e);
			// This runs before the CTRL/ALT shortcuts below, which test getModifiersEx() for an
			// exact match. CTRL+SHIFT+F1 therefore matches none of the CTRL+F1..F5 branches.
			super.keyPressed(e);

			// Shortcut para las imagenes de las respuestas 1-5 si se pulsa CTRL + F1-F5
			if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F1)) {
				btnVerImagenRespuesta1.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F2)) {
				btnVerImagenRespuesta2.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F3)) {
				btnVerImagenRespuesta3.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F4)) {
				btnVerImagenRespuesta4.doClick();
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_F5)) {
				btnVerImagenRespuesta5.doClick();
				e.consume();
			// Shortcut para marcar/desmarcar la respuesta con la barra espaciadora si el foco está en un campo de texto
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && (e.getKeyCode() == KeyEvent.VK_SPACE) && (componente instanceof AplTextField)) {
				seleccionarRespuestas();
				e.consume();
			// Shortcut para la ventana de las fórmulas con CTRL + SHIFT + barra espaciadora si el foco está en el captor de texto
			} else if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) && (e.getKeyCode() == KeyEvent.VK_SPACE)) {
				clickLatex(componente);
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) && ((e.getKeyChar() >= '0') && (e.getKeyChar() <= '3') || (e.getKeyCode() == KeyEvent.VK_O))) {
				clickVerFormula(e);
				e.consume();
			} else if ((e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) && (e.getKeyChar() >= '0') && (e.getKeyChar() <= '3')) {
				clickExtendida(e);
				e.consume();
			// Shortcut para el historial de las preguntas si se pulsa CTRL + SHIFT + H
			} else 	if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) && (e.getKeyCode() == KeyEvent.VK_H)) {
				// Se pulsa el botón del historial
				btnHistorialPreguntas.doClick();
				e.consume();
			// Shortcut para ver las preguntas en los exámenes si se pulsa CTRL + SHIFT + U
			} else 	if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) && (e.getKeyCode() == KeyEvent.VK_U)) {
				// Se pulsa el botón de las preguntas en los exámenes
				btnPreguntasPruebas.doClick();
				e.consume();
			// Shortcut para borrar las etiquetas si se pulsa CTRL + SHIFT + E
			} else 	if ((e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) && (e.getKeyCode() == KeyEvent.VK_E)) {
				// Se pulsa el botón de borrar las etiquetas
				btnBorrarEtiquetas.doClick();
				e.consume();
			}

			// Shortcuts específicos
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 87:
					btnTraducir.doClick();
					break;
				case 71:
					btnPrevisualizar.doClick();
					break;
				case 83:
					btnHistorial.doClick();
					break;
				case 10:
					btnNuevo.doClick();
					break;
				case 15:
					if (componente == texEtiquetas) {
						btnBuscarEtiquetas.doClick();
					}
					break;
				case 27:
					btnImportar.doClick();
					break;
				case 28:
					btnExportar.doClick();
					break;
				case 29:
					// Tab 0 holds the question text, and the button pressed depends on its type.
					// For non-test questions, focus in the development question picks its image,
					// and anything else picks the development answer image.
					if (tabbedPane.getSelectedIndex() == 0) {
						// Se pulsa el botón adecuado según la perspectiva
						if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
							btnVerImagenPreguntaTest.doClick();
						} else {
							if ((componente == texPreguntaDesarrollo) || (componente == htmlPreguntaDesarrollo)) {
								btnVerImagenPreguntaDesarrollo.doClick();
							} else {
								btnVerImagenRespuestaDesarrollo.doClick();
							}
						}
					} else if (tabbedPane.getSelectedIndex() == 1) {
						// Se pulsa el botón correspondiente al radio seleccionado
						if (radPregunta.isSelected()) {
							btnImagenPregunta.doClick();
						} else if (radRespuesta1.isSelected()) {
							btnImagenRespuesta1.doClick();
						} else if (radRespuesta2.isSelected()) {
							btnImagenRespuesta2.doClick();
						} else if (radRespuesta3.isSelected()) {
							btnImagenRespuesta3.doClick();
						} else if (radRespuesta4.isSelected()) {
							btnImagenRespuesta4.doClick();
						} else if (radRespuesta5.isSelected()) {
							btnImagenRespuesta5.doClick();
						}
					}
					break;
				case 34:
					btnBorrarPreguntas.doClick();
					break;
				case -1:
					return;
				default:
					// Only one radio is expected to be selected, so only the first match gets the
					// event. If none is selected the key is dropped here.
					if (radPregunta.isSelected()) {
						imagePreguntaKeyHandler.keyPressed(e);
					} else if (radRespuesta1.isSelected()) {
						imageRespuesta1KeyHandler.keyPressed(e);
					} else if (radRespuesta2.isSelected()) {
						imageRespuesta2KeyHandler.keyPressed(e);
					} else if (radRespuesta3.isSelected()) {
						imageRespuesta3KeyHandler.keyPressed(e);
					} else if (radRespuesta4.isSelected()) {
						imageRespuesta4KeyHandler.keyPressed(e);
					} else if (radRespuesta5.isSelected()) {
						imageRespuesta5KeyHandler.keyPressed(e);
					}
					return;
			}
			e.consume();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			final java.awt.Component componente;

			// Estudiamos el caso de campos con fórmulas
			super.keyReleased(e);
			componente = e.getComponent();
			// Once an answer field has been emptied its formula button is switched off. Typing
			// text never switches it back on here.
			if (componente instanceof AplTextField aplTextField) {
				for (int i = 0; i < respuestas.length; i++) {
					if (respuestas[i] == aplTextField) {
						if (aplTextField.isEmpty()) {
							verFormulas[i].setEnabled(false);
						}
						return;
					}
				}
			}
		}

		/**
		 * Pincha el botón para ver la respuesta extendida correspondiente al número presionado.
		 * @param e El evento del teclado lanzado.
		 */
		private void clickExtendida(final KeyEvent e) {
			for (final JButton boton : extendidas) {
				if (boton.isEnabled()) {
					// Each button keeps its zero-based index as an Integer under the "" client
					// property. For example, index 2 is matched by the key char '3'. A button
					// without that property would throw here.
					if (String.valueOf(((Integer) boton.getClientProperty("")).intValue() + 1).equals(String.valueOf(e.getKeyChar()))) {
						boton.doClick();
						break;
					}
				}
			}
		}

		/**
		 * Pincha el botón de las fórmulas de la caja de texto en la que se haya pulsado las teclas
		 * CTRL + SHIFT + barra espaciadora.
		 * @param componente El componente que originó el evento (la caja de texto en la que pulsó las teclas).
		 */
		private void clickLatex(final java.awt.Component componente) {
			if ((componente == texPreguntaTest) || (componente == htmlPreguntaTest)) {
				btnLatexPreguntaTest.doClick();
			} else if ((componente == texPreguntaDesarrollo) || (componente == htmlPreguntaDesarrollo)) {
				btnLatexPreguntaDesarrollo.doClick();
			} else if ((componente == texRespuestaDesarrollo) || (componente == htmlRespuestaDesarrollo)) {
				btnLatexRespuestaDesarrollo.doClick();
			} else {
				// Any answer field that owns the focus gets its LaTeX toggle clicked. Normally
				// that is at most one field.
				for (int i = 0; i < respuestas.length; i++) {
					if (respuestas[i].isFocusOwner()) {
						latex[i].doClick();
					}
				}
			}
		}

		/**
		 * Pincha el botón para ver la fórmula correspondiente a la tecla presionada.
		 * @param e El evento del teclado lanzado.
		 */
		private void clickVerFormula(final KeyEvent e) {
			// Branch order matters. CTRL+O on tab 0 opens the question formula: the test one if it
			// is visible and enabled, otherwise the development one. Any other key goes through
			// the E check and then the per-answer buttons.
			if ((e.getKeyCode() != KeyEvent.VK_O) || (tabbedPane.getSelectedIndex() != 0)) {
				// A key code of VK_E never reaches this method, since the caller only forwards
				// chars '0'..'3' or VK_O. In practice this condition is always true, and the
				// per-answer loop runs.
				if ((e.getKeyCode() != KeyEvent.VK_E) || (tabbedPane.getSelectedIndex() != 0) || !btnVerRespuestaDesarrollo.isVisible() || !btnVerRespuestaDesarrollo.isEnabled()) {
					for (final JButton boton : verFormulas) {
						if (boton.isEnabled()) {
							if (String.valueOf(((Integer) boton.getClientProperty("")).intValue() + 1).equals(String.valueOf(e.getKeyChar()))) {
								boton.doClick();
								return;
							}
						}
					}
				} else {
					btnVerRespuestaDesarrollo.doClick();
				}
			} else {
				if (btnVerPreguntaTest.isVisible() && btnVerPreguntaTest.isEnabled()) {
					btnVerPreguntaTest.doClick();
				} else if (btnVerPreguntaDesarrollo.isVisible() && btnVerPreguntaDesarrollo.isEnabled()) {
					btnVerPreguntaDesarrollo.doClick();
				}
			}
		}

		/**
		 * Invierte el estado de la respuesta sobre la que está el foco.
		 */
		private void seleccionarRespuestas() {
			// Se buscan las cajas de respuesta
			for (int i = 0; i < respuestas.length; i++) {
				if (respuestas[i].isFocusOwner()) {
					correctas[i].setSelected(!correctas[i].isSelected());
				}
			}
		}
	}

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			final Object componente;

			// Only selections react here, not deselections, so each change loads data once.
			// Changes made while cargando is set are skipped.
			if ((e.getStateChange() == ItemEvent.SELECTED) && !cargando) {
				componente = e.getSource();
				if (componente == cmbCentro) {
					cargarAsignaturas();
				} else if (componente == cmbAsignatura) {
					cargarCursos();
				} else if (componente == cmbCurso) {
					cargarTemas();
				}
			}
		}
	}

	private class FocusHandler extends FocusAdapter {

		@Override
		public void focusGained(final FocusEvent e) {
			final java.awt.Component componente;

			// The jumps depend on the component focus came from, not the one gaining it. This
			// gives wrap-around tab order between the first and last fields of each mode.
			componente = e.getOppositeComponent();
			// En modo clave
			if (getEstado() == CLAVE) {
				if (componente == (cmbCurso)) {
					// Se selecciona el centro
					cmbCentro.requestFocus();
				} else if (componente == cmbCentro) {
					// Se selecciona el curso
					cmbCurso.requestFocus();
				}
			// En modo edición o alta
			} else if ((getEstado() == ALTA) || (getEstado() == EDICION)) {
				if (componente == chkRespuesta5) {
					// Se selecciona la pestaña de las imagenes
					tabbedPane.setSelectedIndex(1);
				} else if (componente == radRespuesta5) {
					// Se selecciona la pestaña de las opciones
					tabbedPane.setSelectedIndex(2);
				} else if (componente == tblExamenes) {
					// Se selecciona la pestaña de los exámenes
					tabbedPane.setSelectedIndex(3);
				} else if (componente == texObservaciones) {
					// Se selecciona el centro
					cmbCentro.requestFocus();
				}
			}
		}
	}

	private class CriteriosSelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(final ListSelectionEvent e) {

			// Waits for the final selection event so a mouse drag scrolls once, not on every
			// intermediate row.
			if (!e.getValueIsAdjusting()) {
				if (e.getSource().equals(tblCriterios.getSelectionModel())) {
					tblCriterios.scrollToSelection();
				}
			}
		}
	}

	/**
	 * Keys inside a criteria cell editor. Column 1 is the percentage and column 2 the text. Moving
	 * back or forward walks through (row, 1) → (row, 2) → (row + 1, 1).
	 */
	private class CriteriosCellKeyHandler extends AbstractAplForm.FormKeyHandler {

		private CriteriosCellKeyHandler() {
			super(Preguntas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {

			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 1:
					tblCriterios.editingStopped(null);
					break;
				case 46:
					if (tblCriterios.getSelectedColumn() == 2) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 1);
					} else {
						// At the first row there is no earlier cell to move back to, so editing is
						// cancelled instead.
						if (tblCriterios.getSelectedRow() > 0) {
							tblCriterios.editCellAt(tblCriterios.getSelectedRow() - 1, 2);
						} else {
							tblCriterios.editingCanceled(null);
						}
					}
					break;
				case 47:
					if (tblCriterios.getSelectedColumn() == 1) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 2);
					} else if (tblCriterios.getSelectedRow() < (tblCriterios.getRowCount() - 1)) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow() + 1, 1);
					}
					break;
				case 20:
					btnInsertarCriterio.doClick();
					break;
				case 22:
					btnBorrarCriterio.doClick();
					break;
				case 42:
					// Leaving column 2 moves to the next row's percentage. On the last row, or
					// outside columns 1 and 2, this inserts a new criterion instead.
					if (((tblCriterios.getSelectedRow() + 1) < tblCriterios.getRowCount()) && (tblCriterios.getEditingColumn() == 2)) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow() + 1, 1);
					} else if (tblCriterios.getEditingColumn() == 1) {
						tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 2);
					} else {
						btnInsertarCriterio.doClick();
					}
					break;
				case -1:
					return;
				// Unmapped actions go to the base form handler and are not consumed here.
				default:
					super.keyPressed(e);
					return;
			}
			e.consume();
		}
	}

	private class CriteriosCellFocusHandler implements FocusListener {

		@Override
		public void focusGained(final FocusEvent e) {

			if (getEstado() == EDICION || getEstado() == ALTA) {
				ajustarCriterios(true);
			}
		}

		@Override
		public void focusLost(final FocusEvent e) {

			if (getEstado() == EDICION || getEstado() == ALTA) {
				// Se actualiza la puntuación
				if (e.getComponent() instanceof AplDecimalField) {
					// Only decimal cells hold a score, so the total is recomputed only when one of
					// them loses focus.
					texPuntuacionTotal.setText(getPuntuacionTotal());
				}
				// Si se sale del grupo de la tabla y de sus botones
				if ((e.getOppositeComponent() != null) && (e.getOppositeComponent() != tblCriterios) && (e.getOppositeComponent() != btnInsertarCriterio) &&
					(e.getOppositeComponent() != btnBorrarCriterio) && (e.getOppositeComponent() != btnSubir) && (e.getOppositeComponent() != btnBajar)) {
					// También saltamos si se selecciona el RootPane porque entonces estamos cambiando de ventana
					if (e.getOppositeComponent() instanceof JRootPane) {
						return;
					}
					// Se ajustan los criterios y su puntuación
					ajustarCriterios(false);
				}
			}
		}
	}

	private class ChangeHandler implements ChangeListener {

		@Override
		public void stateChanged(final ChangeEvent e) {

			// Se pone el foco en el componente adecuado
			setFoco();
		}
	}

	private class CaretFocusHandler extends FocusAdapter {

		@Override
		public void focusLost(final FocusEvent e) {

			// The caret position is saved before the duplicate check repaints the fields.
			super.focusLost(e);
			// Se indica la posición del captor de texto en el campo
			setCaretPosition(e.getSource());
			// Comprobamos las respuestas repetidas
			comprobarRepetidas();
		}

		/**
		 * Comprueba si existen respuestas repetidas. En caso afirmativo las pinta según corresponda.
		 */
		private void comprobarRepetidas() {
			final List<String> lista;

			lista = new ArrayList<>();
			// Every background is reset first, then non-empty texts are compared exactly. A text
			// is marked only from its second occurrence onwards, and empty answers never count as
			// duplicates.
			for (final AplTextField respuesta : respuestas) {
				respuesta.setNullableBackground();
				if (!respuesta.isEmpty()) {
					if (lista.contains(respuesta.getText())) {
						marcarRepetidas(respuesta.getText());
					} else {
						lista.add(respuesta.getText());
					}
				}
			}
		}
	}
}
