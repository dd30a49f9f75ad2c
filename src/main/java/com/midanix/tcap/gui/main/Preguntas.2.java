package com.midanix.tcap.gui.main;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.image.PreguntaImagen;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this form its own instance, so the per-form state below
 * (selected question, language, combos) is not shared between windows.
 */
@Component
@Scope("prototype")
@Primary
@SuppressWarnings("serial")
public class Preguntas extends AbstractAplForm<Pregunta> {

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	protected PreguntaRepository preguntaRepository;

	@Autowired
	protected PreguntaIdiomaRepository preguntaIdiomaRepository;

	protected Pregunta pregunta;

	protected PreguntaIdioma preguntaIdioma;

	private AplCheckboxList<String> lisTemas;

	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplComboBox<TipoPregunta> cmbTipo;
	private AplComboBox<Integer> cmbDificultad;
	private AplImageField imgPregunta;

	private AplTable tblTemas;
	private AplTable tblExamenes;
	private AplTable tblCriterios;

	private AplTextArea texPreguntaTest;
	private AplTextArea texPreguntaDesarrollo;
	private AplTextArea texObservaciones;

	private AplTextField texEtiquetas;
	private AplTextField texRespuesta1;
	private AplTextField texRespuesta2;
	private AplTextField texRespuesta3;
	private AplTextField texRespuesta4;
	private AplTextField texRespuesta5;

	private AplTextField texPuntuacionTotal;

	private HTMLEditorPane htmlPreguntaTest;
	private HTMLEditorPane htmlPreguntaDesarrollo;

	private JButton btnIdiomaEs;
	private JButton btnIdiomaCa;
	private JButton btnIdiomaEn;
	private JButton btnIdiomaFr;
	private JButton btnIdiomaGl;
	private JButton btnIdiomaIt;

	private JButton btnBuscarEtiquetas;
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
	protected JButton btnImportar;
	protected JButton btnExportar;
	protected JButton btnHistorialPreguntas;
	protected JButton btnPreguntasPruebas;
	protected JButton btnBorrarPreguntas;
	protected JButton btnBorrarEtiquetas;

	private JCheckBox chkBasica;
	private JCheckBox chkBarajarRespuestas;

	private JRadioButton radPregunta;

	protected JTabbedPane tabbedPane;

	private JToggleButton btnLatexPreguntaTest;
	private JToggleButton btnLatexPreguntaDesarrollo;
	private JToggleButton btnLatexRespuestaDesarrollo;

	// centro, asignatura, curso, id de tema, id de pregunta, idioma
	private Object[] preguntaImportada;
	protected String idiomaSeleccionado;
	private int numeroPregunta;
	private int totalPreguntas;
	private int totalPreguntasIdioma;

	private final AplImageField[] imagenesRespuestas = new AplImageField[5];
	private final AplTextField[] respuestas = new AplTextField[5];
	private final JButton[] extendidas = new JButton[5];
	private final JCheckBox[] correctas = new JCheckBox[5];
	private final JRadioButton[] radiosRespuestas = new JRadioButton[5];
	private final JToggleButton[] latex = new JToggleButton[5];

	private CentroItemDto centroItemDto;
	private AsignaturaItemDto asignaturaItemDto;
	private CursoItemDto cursoItemDto;
	private Long idTema;
	private boolean cargando = false;
	private boolean modal = false;
	private boolean seleccionarUltimo = true;

	/**
	 * Loads the question stored by setPreguntaImportada in a background worker. If nothing is
	 * pending, it only refreshes the language controls and returns without querying.
	 */
	public void buscarPregunta() {
		if (preguntaImportada == null) {
			mostrarIdioma(UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO
					|| UserData.getInstance().isPreguntarIdioma());
			if (UserData.getInstance().isPreguntarIdioma()) {
				establecerIdiomaBase();
			}
			// With no base language configured, any selected translation is dropped and the base
			// question is shown again.
			if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO && idiomaSeleccionado != null) {
				idiomaSeleccionado = null;
				buscarCodigo(pregunta);
			}
			return;
		}
		// Runs in the background and fills pregunta, preguntaIdioma and the counters. The combos
		// and the state are updated later in finished(), on the event thread.
		cargandoDatos(Misc.getBundle("Preguntas.cargando", new String[0]));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE
				+ ".buscarPregunta") {
			@Override
			public Boolean construct() {
				centroItemDto = (CentroItemDto) preguntaImportada[0];
				asignaturaItemDto = (AsignaturaItemDto) preguntaImportada[1];
				cursoItemDto = (CursoItemDto) preguntaImportada[2];
				idTema = (Long) preguntaImportada[3];
				TipoIdiomaHoja idioma = (TipoIdiomaHoja) preguntaImportada[5];
				// A translation is loaded only when a base language is configured and the imported
				// language differs from it. Otherwise idiomaSeleccionado stays null, which means
				// the base question itself.
				idiomaSeleccionado = UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO
						&& !UserData.getInstance().getIdiomaBase().equals(idioma) ? idioma
								.toValue() : null;
				// An unknown id leaves pregunta null, and finished() then returns the form to
				// CLAVE.
				pregunta = preguntaRepository.findById((Long) preguntaImportada[4]).orElse(null);
				if (pregunta != null) {
					numeroPregunta = pregunta.getOrden(idTema);
					totalPreguntas = preguntaRepository.findTotalPreguntas(idTema);
				}
				preguntaIdioma = idiomaSeleccionado == null ? null : preguntaIdiomaRepository
						.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
				if (preguntaIdioma != null) {
					totalPreguntasIdioma = preguntaIdiomaRepository.findTotalPreguntas(idTema, idiomaSeleccionado);
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (pregunta == null) {
						setEstado(CLAVE);
					} else {
						setEstado(CONSULTA);
						// Slots 0-2 are null when the question came from
						// setPreguntaImportada(Long, TipoIdiomaHoja). In that case the centre,
						// subject and course combos keep their current selection.
						if (centroItemDto != null) {
							seleccionarCentroAsignaturaCurso();
						}
						mostrarDatos();
					}
				}
				// The pending import is always consumed, even on failure. A later call without a
				// new import takes the language-only path.
				preguntaImportada = null;
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	public void cargarAsignaturas() {
		cmbAsignatura.removeAllItems();
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(((CentroItemDto) cmbCentro.getSelectedItem()).getId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				// An empty or null result leaves the subject combo empty and does not load
				// courses.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					// Marks the combo as being filled by code while items are added and selected.
					// It is reset before cargarCursos so the course load runs normally.
					cargando = true;
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					// A subject carried over from an import takes precedence and is used once.
					// Otherwise the last item is chosen, or the first when seleccionarUltimo is
					// false.
					if (asignaturaItemDto != null) {
						cmbAsignatura.setSelectedItem(asignaturaItemDto);
						asignaturaItemDto = null;
					} else if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbAsignatura);
					} else {
						cmbAsignatura.setSelectedIndex(0);
					}
					cargando = false;
					cargarCursos();
				}
			}
		};
		worker.queue(getContentPane());
	}

	@Override
	public void salir() {
		switch (getEstado()) {
		case EDICION:
			int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar", new String[0]),
					Misc.getBundle("msg.salir", new String[0]), 3,
					AplOptionPane.Opcion.YES_NO, 1);
			// 0 saves through the save button, 1 discards the edits, and any other answer (dialog
			// closed) keeps editing.
			if (opcion == 0) {
				btnGuardar.doClick();
			} else if (opcion == 1) {
				// A translation that was never stored (null id) is discarded together with its
				// language, so the base question is shown again.
				if (preguntaIdioma != null && preguntaIdioma.getId() == null) {
					preguntaIdioma = null;
					idiomaSeleccionado = null;
				}
				setEstado(CONSULTA);
				mostrarDatos();
				ajustarControles();
			} else {
				setFoco();
			}
			break;
		case ALTA:
		case CONSULTA:
			// Leaving a question also leaves any translation, so the next search starts from the
			// base language.
			preguntaIdioma = null;
			idiomaSeleccionado = null;
			setEstado(CLAVE);
			ajustarControles();
			break;
		case CLAVE:
			guardarParametros();
			// A modal instance closes its window; the logo panel is shown in either case.
			if (modal) {
				dispose();
			}
			TCap.getInstance().panelLogo();
			break;
		default:
			break;
		}
	}

	@Override
	public void setFoco() {
		switch (getEstado()) {
		case ALTA:
		case EDICION:
			switch (tabbedPane.getSelectedIndex()) {
			case 0:
				if (cmbTipo.isEnabled()) {
					cmbTipo.requestFocus();
				} else if (preguntaIdioma == null) {
					cmbDificultad.requestFocus();
				} else {
					ajustarFoco();
				}
				return;
			case 1:
				radPregunta.requestFocus();
				return;
			case 2:
				tblExamenes.requestFocus();
				return;
			case 3:
				texObservaciones.requestFocus();
				return;
			case 4:
				tblCriterios.requestFocus();
				return;
			default:
				return;
			}
		case CLAVE:
			cmbCentro.requestFocus();
			return;
		case CONSULTA:
			// In consult mode, the first row is selected when no row is selected yet, so the table
			// never takes focus without a selection.
			if (tabbedPane.getSelectedIndex() == 2 && tblExamenes.getRowCount() != 0) {
				tblExamenes.setSelectedRow(tblExamenes.getSelectedRow() == -1 ? 0 : tblExamenes.getSelectedRow());
				tblExamenes.requestFocus();
			} else if (tabbedPane.getSelectedIndex() == 4 && tblCriterios.getRowCount() != 0) {
				tblCriterios.setSelectedRow(tblCriterios.getSelectedRow() == -1 ? 0 : tblCriterios.getSelectedRow());
				tblCriterios.requestFocus();
				texPuntuacionTotal.setText(getPuntuacionTotal());
			} else {
				pnlGeneral.requestFocus();
			}
			return;
		default:
			pnlGeneral.requestFocus();
			return;
		}
	}

	/**
	 * Only the topic, question and language are set. Slots 0-2 stay null, and the current idTema
	 * is reused as the topic.
	 */
	public void setPreguntaImportada(final Long idPregunta, final TipoIdiomaHoja idioma) {
		preguntaImportada = new Object[6];
		preguntaImportada[3] = idTema;
		preguntaImportada[4] = idPregunta;
		preguntaImportada[5] = idioma;
	}

	/**
	 * The centre selection is cleared first. The array must follow the order centre, subject,
	 * course, topic id, question id, language.
	 */
	public void setPreguntaImportada(final Object... pregunta) {
		cmbCentro.setSelectedIndex(-1);
		preguntaImportada = pregunta;
	}

	@Override
	protected Pregunta actualizar() throws Exception {
		pregunta.setTipo((TipoPregunta) cmbTipo.getSelectedItem());
		// The combo shows a 1-based difficulty and the entity stores it 0-based; for example, a
		// selected 3 is saved as 2.
		pregunta.setDificultad(((Integer) cmbDificultad.getSelectedItem()).intValue() - 1);
		pregunta.setBasica(chkBasica.isSelected());
		pregunta.setBarajar(chkBarajarRespuestas.isSelected());
		// Tags are synced with the text field. Tags missing from the text are collected first and
		// removed afterwards, because removing them while iterating pregunta.getEtiquetas() would
		// change the collection under the loop. Then every tag in the text is added.
		Set<Etiqueta> etiquetas = Etiqueta.convertToSet(texEtiquetas.getText());
		List<Etiqueta> borrar = new ArrayList<>();
		pregunta.getEtiquetas().forEach(etiqueta -> {
			if (!etiquetas.contains(etiqueta)) {
				borrar.add(etiqueta);
			}
		});
		borrar.forEach(etiqueta -> {
			pregunta.removeEtiqueta(etiqueta);
		});
		etiquetas.forEach(etiqueta -> {
			pregunta.addEtiqueta(etiqueta);
		});
		// For the type being edited, the LaTeX toggle decides whether the plain text area or the
		// HTML editor is the source of the question.
		if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
			pregunta.setCuestion(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest
					.getText());
			pregunta.setLatex(btnLatexPreguntaTest.isSelected());
			actualizarRespuestas();
		} else {
			pregunta.setCuestion(btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo.getText()
					: htmlPreguntaDesarrollo.getText());
			pregunta.setLatex(btnLatexPreguntaDesarrollo.isSelected());
			actualizarRespuestaDesarrollo();
			actualizarCriterios();
		}
		// With no icon, the stored image is removed. Only an icon with a description is saved as a
		// new image; an icon without one leaves the existing image as it is.
		if (imgPregunta.getImageIcon() == null) {
			pregunta.removeImagen(null);
		} else if (imgPregunta.getImageIcon().getDescription() != null) {
			PreguntaImagen imagen = new PreguntaImagen(imgPregunta.getImageIcon(), imgPregunta.getOriginal());
			imagen.setPregunta(pregunta);
			pregunta.addImagen(imagen);
		}
		actualizarTemas();
		pregunta.setObservaciones(texObservaciones.getText());
		// The entity is read back after update so the caller gets its persisted state. The result
		// can be null if the row is no longer found.
		Pregunta actualizada = preguntaRepository.update(pregunta);
		return preguntaRepository.findById(actualizada.getId()).orElse(null);
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		boolean clave = getEstado() == CLAVE;
		boolean consulta = getEstado() == CONSULTA;
		boolean edicion = getEstado() == EDICION;
		boolean alta = getEstado() == ALTA;

		// Enter moves focus through the key fields in CLAVE and through the tabs while editing; in
		// other states it does not.
		MiscComponent.setFocusEnter(clave ? getContentPane() : tabbedPane, clave || edicion || alta);
		btnIdiomaEs.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaCa.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaEn.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaFr.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaGl.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		btnIdiomaIt.setEnabled(UserData.getInstance().getIdiomaBase() != null && consulta);
		cmbCentro.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		cmbAsignatura.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		cmbCurso.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		tblTemas.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		lisTemas.setEnabled(preguntaIdioma == null && (clave || edicion || alta));
		cmbTipo.setEnabled(alta);
		cmbDificultad.setEnabled(preguntaIdioma == null && (edicion || alta));
		texEtiquetas.setEnabled(preguntaIdioma == null && (edicion || alta));
		chkBasica.setEnabled(edicion || alta);
		chkBarajarRespuestas.setEnabled(preguntaIdioma == null && (edicion || alta));
		// While editing a translation, an answer field is editable only if it already has text, so
		// a translation cannot add answers.
		texRespuesta1.setEnabled((preguntaIdioma == null || !texRespuesta1.isEmpty()) && (edicion || alta));
		texRespuesta2.setEnabled((preguntaIdioma == null || !texRespuesta2.isEmpty()) && (edicion || alta));
		texRespuesta3.setEnabled((preguntaIdioma == null || !texRespuesta3.isEmpty()) && (edicion || alta));
		texRespuesta4.setEnabled((preguntaIdioma == null || !texRespuesta4.isEmpty()) && (edicion || alta));
		texRespuesta5.setEnabled((preguntaIdioma == null || !texRespuesta5.isEmpty()) && (edicion || alta));
		texObservaciones.setEnabled(preguntaIdioma == null && (edicion || alta));
		radPregunta.setEnabled(consulta || edicion || alta);
		radPregunta.setSelected(consulta || edicion || alta);
		imgPregunta.setEnabled(edicion || alta);
		for (int i = 0; i < correctas.length; i++) {
			setCaretPosition(respuestas[i]);
			correctas[i].setEnabled(preguntaIdioma == null
					&& (edicion || alta || correctas[i].getIcon() != null));
			// In consult mode the extended-answer button works only for non-empty answers. While
			// editing, the same translation rule as the text fields applies.
			extendidas[i].setEnabled(consulta && !respuestas[i].isEmpty() || (preguntaIdioma == null || !respuestas[i]
					.isEmpty()) && (edicion || alta));
			radiosRespuestas[i].setEnabled(consulta && !respuestas[i].isEmpty() || edicion || alta);
			imagenesRespuestas[i].setEnabled(edicion || alta);
			latex[i].setEnabled(preguntaIdioma == null && (edicion || alta));
		}
		// Essay questions use the first radio for their single answer, so it stays enabled in
		// consult mode even when empty.
		if (cmbTipo.getSelectedItem() == TipoPregunta.DESARROLLO) {
			radiosRespuestas[0].setEnabled(consulta || edicion || alta);
		}
		tblCriterios.setEnabled(consulta || edicion || alta);
		btnBuscarEtiquetas.setEnabled(preguntaIdioma == null && (edicion || alta));
		btnImagenPregunta.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta1.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta2.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta3.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta4.setEnabled(consulta || edicion || alta);
		btnImagenRespuesta5.setEnabled(consulta || edicion || alta);
		btnLatexPreguntaTest.setEnabled(preguntaIdioma == null && (edicion || alta));
		btnLatexPreguntaDesarrollo.setEnabled(preguntaIdioma == null && (edicion || alta));
		btnLatexRespuestaDesarrollo.setEnabled(preguntaIdioma == null && (edicion || alta));
		btnInsertarCriterio.setEnabled(edicion || alta);
		btnBorrarCriterio.setEnabled(edicion || alta);
		btnSubir.setEnabled(edicion || alta);
		btnBajar.setEnabled(edicion || alta);
		// These flags keep the state set by super.ajustarControles() and are switched off only for
		// an unsaved translation.
		btnBorrar.setEnabled((preguntaIdioma == null || preguntaIdioma.getId() != null) && btnBorrar.isEnabled());
		btnRefrescar.setEnabled((preguntaIdioma == null || preguntaIdioma.getId() != null) && btnRefrescar.isEnabled());
		// New is offered from CLAVE only once a course is chosen, and never while a translation is
		// shown.
		btnNuevo.setEnabled(preguntaIdioma == null && (clave && cmbCurso.getSelectedItem() != null || consulta));
		btnTraducir.setEnabled(preguntaIdioma == null && consulta);
		btnImportar.setEnabled(clave || consulta);
		btnExportar.setEnabled(clave || consulta);
		btnHistorialPreguntas.setEnabled(clave);
		btnPreguntasPruebas.setEnabled(clave);
		btnBorrarPreguntas.setEnabled(clave);
		btnBorrarEtiquetas.setEnabled(clave);
		ajustarBotones();
		ajustarHtml();
		ajustarNavegacion();
		// Returning to CLAVE always resets the view to the first tab.
		if (clave) {
			tabbedPane.setSelectedIndex(0);
		} else if (consulta) {
			mostrarPaginacion();
			mostrarDimensiones();
		}
		setFoco();
	}

	/**
	 * Focuses whichever question editor is visible for the current type and LaTeX toggle.
	 */
	protected void ajustarFoco() {
		JComponent componente = null;
		if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
			componente = btnLatexPreguntaTest.isSelected() ? texPreguntaTest : htmlPreguntaTest;
		} else {
			componente = btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo : htmlPreguntaDesarrollo;
		}
		componente.requestFocus();
	}

}
