package com.midanix.tcap.gui.main;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Criterio;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaDesarrollo;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ModificarPregunta;
import com.midanix.tcap.gui.tools.TextoExtendido;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {
	protected Pregunta pregunta;

	private AplCheckboxList<String> lisTemas;
	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<TipoPregunta> cmbTipo;

	private AplImageField imgPregunta;
	private AplImageField imgRespuesta1;

	private AplLabel lblIdioma;

	private AplTable tblTemas;
	private AplTable tblExamenes;
	private AplTable tblCriterios;
	private AplTextArea texRespuestaDesarrollo;
	private AplTextField texIdioma;
	private AplTextField texPuntuacionTotal;

	private ButtonGroup grpImagenes;

	private HTMLEditorPane htmlRespuestaDesarrollo;

	private JButton btnInsertarCriterio;
	protected JButton btnTraducir;
	protected JButton btnHistorial;
	protected JButton btnHistorialPreguntas;
	protected JButton btnPreguntasPruebas;
	protected JButton btnBorrarPreguntas;
	protected JButton btnBorrarEtiquetas;

	private JPanel pnlIdioma;
	private JPanel pnlRespuesta;

	private JToggleButton btnLatexRespuestaDesarrollo;

	protected AplTableModel modeloTemas;
	protected AplTableModel modeloExamenes;
	protected AplTableModel modeloCriterios;

	protected String idiomaSeleccionado;
	
	private final AplImageField[] imagenesRespuestas = new AplImageField[5];
	private final AplTextField[] respuestas = new AplTextField[5];
	private final JButton[] idiomas = new JButton[6];
	private final JCheckBox[] correctas = new JCheckBox[5];
	private final JToggleButton[] latex = new JToggleButton[5];

	private class TemasTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
			return isSelected ? SELECTED : BASE;
		}
	}

	private class PreguntasTableModel extends AplTableModel {
		private static final long serialVersionUID = 2259765798341686978L;

		public PreguntasTableModel(final ColumnConfig... config) {
			super(config);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// Cells are editable only while adding or editing, and never in column 0, which holds
			// the order.
			return (getEstado() == EDICION || getEstado() == ALTA) && column != 0;
		}
	}

	private class PreguntasTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected void setValue(final JComponent componente, final Object value) {
			if (value instanceof BigDecimal) {
				((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.RIGHT);
				((AplTableCellRenderer.InertLabel) componente).setText(MiscBase.formatNumber(
						UserData.getInstance().getDecimalesNotas().intValue(), (BigDecimal) value));
			} else {
				super.setValue(componente, value);
			}
		}
	}

	private class CriteriosSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting() && e.getSource().equals(tblCriterios.getSelectionModel())) {
				tblCriterios.scrollToSelection();
			}
		}
	}

	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;
	@Autowired
	private PreguntaDesarrolloEnExamenRepository preguntaDesarrolloEnExamenRepository;

	private int numeroPregunta;
	private int totalPreguntas;
	private int totalPreguntasIdioma;
	private CursoItemDto cursoItemDto;

	private void iniciarTablaCriterios() {
		modeloCriterios = new PreguntasTableModel(
				new ColumnConfig(Misc.getBundle("orden"), Criterio.class, "orden"),
				new ColumnConfig(Misc.getBundle("Preguntas.criterio"), Criterio.class, "descripcion"),
				new ColumnConfig(Misc.getBundle("Preguntas.puntuacion"), Criterio.class, "puntuacion"),
				new ColumnConfig("", Criterio.class)
		);

		MiscComponent.initTable(modeloCriterios, tblCriterios, new PreguntasTableCellRenderer(),
				new int[] { 10, 120, 20, 0 });
		tblCriterios.setColumnSorting(false);
		tblCriterios.addCellKeyListener(new CriteriosCellKeyHandler());
		tblCriterios.addCellFocusListener(new CriteriosCellFocusHandler());
		tblCriterios.addListSelectionListener(new CriteriosSelectionHandler());

		tblCriterios.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Focusing an empty criteria table inserts a first criterion; when focus arrives
				// from a panel, editing starts on the description of the selected row or of row 0.
				if (tblCriterios.getRowCount() == 0) {
					btnInsertarCriterio.doClick();
				} else if (e.getOppositeComponent() instanceof JPanel) {
					tblCriterios.editCellAt(tblCriterios.getSelectedRow() == -1 ? 0 : tblCriterios.getSelectedRow(), 1);
				}
			}
		});
	}

	private void iniciarTablaExamenes() {
		modeloExamenes = new AplTableModel(
				new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class)
		);

		MiscComponent.initTable(modeloExamenes, tblExamenes, new TCapTableCellRenderer(), new int[] { 10, 50, 50, 15 });
	}

	private void iniciarTablaTemas() {
		modeloTemas = new AplTableModel(
				new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblTema.text"), String.class),
				new ColumnConfig("", Tema.class)
		);

		MiscComponent.initTable(modeloTemas, tblTemas, new TemasTableCellRenderer(), new int[] { 8, 20, 10, 40, 0 });
	}

	@PostConstruct
	private void init() {
		// ModificarPregunta skips loading centres; every other instance loads them after
		// injection.
		if (!(this instanceof ModificarPregunta)) {
			cargarCentros();
		}
	}

	private boolean isUtilidad(Object aux) {
		return (aux == btnHistorial || aux == btnHistorialPreguntas || aux == btnPreguntasPruebas
				|| aux == btnBorrarPreguntas || aux == btnBorrarEtiquetas);
	}

	private void limpiarCheckBox(final JCheckBox chk) {
		chk.setIcon(null);
		chk.setMargin(new Insets(2, 2, 2, 2));
	}

	private void limpiarIdiomas() {
		for (JButton boton : idiomas) {
			// The original icons are kept as client properties on each language button so they can
			// be restored here after being replaced.
			boton.setIcon((ImageIcon) boton.getClientProperty("icon"));
			boton.setDisabledIcon((ImageIcon) boton.getClientProperty("disabledIcon"));
		}
	}

	/**
	 * Se borra el texto de las respuestas, se desmarcan las respuestas correctas y se quitan las imagenes.
	 * Las respuestas quedan con el color base.
	 */
	private void limpiarRespuestas() {
		for (int i = 0; i < respuestas.length; i++) {
			respuestas[i].setText(null);
			// The stored answer entity is dropped so a later extended edit cannot write into the
			// previous question's answer.
			respuestas[i].putClientProperty("", null);
			respuestas[i].setNullableBackground();
			correctas[i].setSelected(false);
			imagenesRespuestas[i].setImageIcon(null);
			limpiarCheckBox(correctas[i]);
		}

		// The image button group is cleared so no answer image remains selected.
		grpImagenes.clearSelection();
	}

	private void marcarRepetidas(final String texto) {
		for (AplTextField respuesta : respuestas) {
			if (!respuesta.isEmpty() && respuesta.getText().equals(texto)) {
				respuesta.setBackground(AplTableCellRenderer.ERROR);
			}
		}
	}

	private void mensajeAsignaturas() {
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		lisTemas.removeAll();

		btnPrimero.setEnabled(false);
		btnUltimo.setEnabled(false);
		btnNuevo.setEnabled(false);

		// This assumes a centre is selected, since its code is read from the selected item.
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas",
				((CentroItemDto) cmbCentro.getSelectedItem()).getCodigo()), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void mostrarCriterios() {
		modeloCriterios.removeAll();
		texPuntuacionTotal.setText(null);

		// With no criteria the total score is left empty.
		if (pregunta.getCriterios().isEmpty()) {
			return;
		}

		// One array is reused for every row, so addRow must take the values at call time rather
		// than keep the array.
		Object[] datos = new Object[modeloCriterios.getColumnCount()];
		for (Criterio criterio : pregunta.getCriteriosOrdenados()) {
			datos[0] = criterio.getOrden();
			datos[1] = criterio.getDescripcion();
			datos[2] = criterio.getPuntuacion();
			// Criteria without an id get null in the hidden last column, so only persisted
			// criteria carry their entity in the row.
			datos[3] = criterio.getId() == null ? null : criterio;
			modeloCriterios.addRow(datos);
		}
		texPuntuacionTotal.setText(getPuntuacionTotal());
	}

	private void mostrarExamenes() {
		modeloExamenes.removeAll();

		// Test questions look up exams through the test repository; every other type uses the
		// essay repository.
		List<PreguntaEnExamenFechaDto> lista = pregunta.getTipo() == TipoPregunta.TEST ? preguntaEnExamenRepository.findExamenes(pregunta.getId()) : preguntaDesarrolloEnExamenRepository.findExamenes(pregunta.getId());
		if (lista.isEmpty()) {
			return;
		}

		Object[] datos = new Object[modeloExamenes.getColumnCount()];
		for (PreguntaEnExamenFechaDto dto : lista) {
			datos[0] = TCapMisc.toDate(dto.getFecha());
			datos[1] = dto.getDescripcion();
			datos[2] = dto.getCodigoAsignatura();
			datos[3] = dto.getCodigoCurso();
			modeloExamenes.addRow(datos);
		}
	}

	private void mostrarIdioma(final boolean inicio) {
		// The language controls are shown when a base language is set, or always at start-up.
		boolean visible = UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO || inicio;

		pnlIdioma.setVisible(visible);
		lblIdioma.setVisible(visible);
		texIdioma.setVisible(visible);
		btnTraducir.setVisible(visible);

		// The column constraints are swapped with visibility so hidden language columns collapse
		// to zero gap instead of leaving space.
		MigLayout layout = (MigLayout) lblIdioma.getParent().getLayout();
		if (visible) {
			layout.setColumnConstraints("rel[fill][80,fill]unrel[fill][100:n,fill]unrel[fill][45:n,fill]unrel[fill][grow,fill][fill][fill]0[fill]");
		} else {
			layout.setColumnConstraints("rel[fill][80,fill]unrel[fill]0[fill]0[fill][45:n,fill]unrel[fill][grow,fill][fill][fill]0[fill]");
		}
	}

	private void mostrarDimensiones() {
		ImageIcon img = imgPregunta.getImageIcon();
		// The size tooltip is used only for a real image, not the default placeholder.
		if (img != null && !DefaultImage.isDefault(img)) {
			MiscComponent.setToolTip(imgPregunta, Misc.getBundle("imgPregunta.toolTipText.dim", String.valueOf(img.getIconWidth()), String.valueOf(img.getIconHeight())));
		} else {
			MiscComponent.setToolTip(imgPregunta, Misc.getBundle("imgPregunta.toolTipText"));
		}

		// Test questions show tooltips for all five answer images; any other type uses only the
		// first image slot.
		for (int i = 0; i < (cmbTipo.getSelectedItem() == TipoPregunta.TEST ? imagenesRespuestas.length : 1); i++) {
			img = imagenesRespuestas[i].getImageIcon();
			if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
				if (img != null && !DefaultImage.isDefault(img)) {
					MiscComponent.setToolTip(imagenesRespuestas[i], Misc.getBundle("imgRespuestas.toolTipText.dim", String.valueOf(i + 1),
							String.valueOf(img.getIconWidth()), String.valueOf(img.getIconHeight())));
				} else {
					MiscComponent.setToolTip(imagenesRespuestas[i], Misc.getBundle("imgRespuestas.toolTipText", String.valueOf(i + 1)));
				}
			} else {
				if (img != null && !DefaultImage.isDefault(img)) {
					MiscComponent.setToolTip(imagenesRespuestas[i], Misc.getBundle("imgRespuesta.toolTipText.dim",
							String.valueOf(img.getIconWidth()), String.valueOf(img.getIconHeight())));
				} else {
					MiscComponent.setToolTip(imagenesRespuestas[i], Misc.getBundle("imgRespuesta.toolTipText"));
				}
			}
		}
	}

	/**
	 * Si se está mostrando una pregunta traducida, se muestra la paginación entre paréntesis después.
	 */
	private void mostrarPaginacion() {
		lblEstado.setText(Misc.getBundle("paginacion", String.valueOf(numeroPregunta), String.valueOf(totalPreguntas)));

		// The translated pagination is appended only when the language stored on the language
		// field matches the selected one; for example, question 3 of 40 with 12 translated reads
		// as "3/40 (EN: 3/12)" in the bundle's format.
		if (idiomaSeleccionado != null && idiomaSeleccionado.equals((String) texIdioma.getClientProperty(""))) {
			lblEstado.setText(Misc.buildString(lblEstado.getText(), " (", texIdioma.getText(), ": ",
					Misc.getBundle("paginacion", String.valueOf(numeroPregunta), String.valueOf(totalPreguntasIdioma)), ")"));
		}
	}

	private void mostrarRespuestas() {
		limpiarRespuestas();

		Insets margen = new Insets(0, 0, 0, 0);
		List<String> lista = new ArrayList<>();

		int i = 0;
		for (Respuesta respuesta : pregunta.getRespuestasOrdenadas()) {
			// Only five answer slots exist (the arrays hold 5), so any answer beyond the fifth in
			// order is not shown.
			if (i > 4) {
				break;
			}

			RespuestaIdioma respuestaIdioma = getRespuestaIdioma(respuesta);
			respuestas[i].setText(getTextoRespuesta(respuesta, respuestaIdioma));

			correctas[i].setSelected(respuesta.isCorrecta());

			latex[i].setSelected(respuesta.isLatex());
			cambiarBtnLatex(latex[i]);

			// Si la respuesta es #onlyImage, puede haber más de una y no debe marcarse como repetida.
			if (!"#onlyImage".equals(respuesta.getTexto())) {
				// The first occurrence of a text is only recorded; when a later duplicate appears,
				// every non-empty field with that text is painted with the error colour, including
				// the first.
				if (lista.contains(respuesta.getTexto())) {
					marcarRepetidas(respuesta.getTexto());
				} else {
					lista.add(respuesta.getTexto());
				}
			}

			// In consult mode a correct answer is shown with an icon and zero margin; in any other
			// mode the check box is reset so editing shows the plain box.
			if (getEstado() == CONSULTA) {
				if (respuesta.isCorrecta()) {
					correctas[i].setIcon(MiscComponent.getIcon("correcto16.png"));
					correctas[i].setMargin(margen);
				}
			} else {
				limpiarCheckBox(correctas[i]);
			}

			// Se muestra la imagen de la traducción si la tiene, si no la de la respuesta, y si no hay ninguna la imagen por defecto.
			if (respuesta.getImagen() == null && (respuestaIdioma == null || respuestaIdioma.getImagen() == null)) {
				imagenesRespuestas[i].setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
			} else {
				if (respuestaIdioma != null && respuestaIdioma.getImagen() != null) {
					imagenesRespuestas[i].setImageIcon(respuestaIdioma.getImagen().getImagenIcon(), respuestaIdioma.getImagen().getOriginalIcon());
				} else {
					imagenesRespuestas[i].setImageIcon(respuesta.getImagen().getImagenIcon(), respuesta.getImagen().getOriginalIcon());
				}
			}

			// The index advances only here, after the answer has been stored as the field's client
			// property; limpiarRespuestas clears that property, and mostrarRespuestaExtendida
			// reads it back to write edited text into the entity.
			respuestas[i++].putClientProperty("", respuesta);
		}
	}

	private void mostrarRespuestaDesarrollo() {
		limpiarRespuestas();

		if (pregunta.getRespuestaDesarrollo() == null) {
			return;
		}

		RespuestaDesarrollo respuestaDesarrollo = pregunta.getRespuestaDesarrollo();
		// LaTeX text goes to the plain text area and other text to the HTML editor, and the card
		// shown below must match the same flag or the filled component stays hidden.
		if (respuestaDesarrollo.isLatex()) {
			texRespuestaDesarrollo.setText(respuestaDesarrollo.getTexto());
		} else {
			htmlRespuestaDesarrollo.setText(respuestaDesarrollo.getTexto());
		}

		btnLatexRespuestaDesarrollo.setSelected(respuestaDesarrollo.isLatex());
		cambiarBtnLatex(btnLatexRespuestaDesarrollo);

		if (respuestaDesarrollo.getImagen() == null) {
			imgRespuesta1.setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
		} else {
			imgRespuesta1.setImageIcon(respuestaDesarrollo.getImagen().getImagenIcon(), respuestaDesarrollo.getImagen().getOriginalIcon());
		}

		((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta,
				respuestaDesarrollo.isLatex() ? "cardRespuestaArea" : "cardRespuestaHtml");
	}
	
	private void mostrarRespuestaExtendida(final int indice) {
		TextoExtendido respuestaExtendida = new TextoExtendido(TCap.getInstance(), String.valueOf(indice + 1), respuestas[indice].getText(),
				latex[indice].isSelected(), getEstado() == CONSULTA);

		// In consult mode the dialog is read-only, so its text is not copied back to the field or
		// the entity.
		if (getEstado() != CONSULTA) {
			respuestas[indice].setText(respuestaExtendida.getTexto());

			Respuesta respuesta = (Respuesta) respuestas[indice].getClientProperty("");
			if (respuesta != null) {
				respuesta.setTexto(respuestaExtendida.getTexto());
			}
		}
	}

	private void mostrarTemas() {
		modeloTemas.removeAll();

		Object[] datos = new Object[modeloTemas.getColumnCount()];
		for (Tema tema : pregunta.getTemasOrdenados()) {
			datos[0] = tema.getCurso().getAsignatura().getCentro().getCodigo();
			datos[1] = tema.getCurso().getAsignatura().getNombre();
			datos[2] = tema.getCurso().getCodigo();
			datos[3] = tema.getTitulo();
			datos[4] = tema;
			modeloTemas.addRow(datos);
		}

		// Topic selection in the list is refreshed only when no course was remembered or the combo
		// still shows that course.
		if (cursoItemDto == null || Misc.equals(cmbCurso.getSelectedItem(), cursoItemDto)) {
			seleccionarTemas();
		}
	}

	/**
	 * Intercambia la descripción y la puntuación de la fila seleccionada con las de la fila indicada,
	 * y selecciona esta.
	 *
	 * @param filaAux
	 */
	private void moverFila(final int filaAux) {
		String titulo;
		BigDecimal puntuacion;
		String tituloAux;
		BigDecimal puntuacionAux;
		int fila;

		// Editing is cancelled first so a pending cell edit is not written into either row after
		// the swap.
		tblCriterios.editingCanceled(null);
		fila = tblCriterios.getSelectedRow();
		titulo = getDescripcionCriterio(fila);
		tituloAux = getDescripcionCriterio(filaAux);
		puntuacion = getPuntuacionCriterio(fila);
		puntuacionAux = getPuntuacionCriterio(filaAux);
		// Only description and score are swapped; the order column keeps its value, so the rows
		// change position while the numbering stays in sequence.
		setDescripcionCriterio(titulo, filaAux);
		setDescripcionCriterio(tituloAux, fila);
		setPuntuacionCriterio(puntuacion, filaAux);
		setPuntuacionCriterio(puntuacionAux, fila);
		// Selection follows the moved row so repeated moves keep shifting the same criterion.
		tblCriterios.setSelectedRow(filaAux);
	}
}
