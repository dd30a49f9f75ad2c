/*
 * Previews a list of parsed questions for import, lets the user pick centre, subject, course and
 * topic, can machine-translate the list, and then stores it through the question repositories.
 * After Spring injection, init flattens the list into table rows with convertir and
 * cargarPreguntas, which also count repeated answers and test questions without a correct answer.
 * It then fills the centre combo, whose loader chains into subjects, courses and topics in that
 * order, each load running on a background worker. The cargando flag keeps ItemHandler from
 * reacting while those loaders fill combos. Accepting runs comprobar, asks for confirmation and
 * imports on a worker.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class DatosImportarPreguntas extends AbstractAplDialog implements OptionDialog<Boolean> {
	private static final long serialVersionUID = 578183582205808317L;

	/**
	 * Model column indexes shared by all three table models; column 0 holds the 1-based row
	 * number. SIN_CORRECTA and REPETIDA stay in the model but are removed from the views in
	 * iniciarTabla.
	 */
	private static final int TIPO = 1;
	private static final int ETIQUETA = 2;
	private static final int DIFICULTAD = 3;
	private static final int LATEX = 4;
	private static final int TEXTO = 5;
	private static final int SIN_CORRECTA = 6;
	private static final int REPETIDA = 7;

	/**
	 * Localised type labels written into the TIPO column. Rows are later classified by comparing
	 * that column with these strings through equals, so these texts must differ from each other.
	 */
	private static final String PREGUNTA = Misc.getBundle("DatosImportarPreguntas.pregunta");
	private static final String RESPUESTA = Misc.getBundle("DatosImportarPreguntas.respuesta");
	private static final String RESPUESTA_CORRECTA = Misc.getBundle("DatosImportarPreguntas.respuestaCorrecta");
	private static final String RESPUESTA_INCORRECTA = Misc.getBundle("DatosImportarPreguntas.respuestaIncorrecta");

	/**
	 * Card names in the CardLayout of pnlPreguntas: one card shows a single table, the other shows
	 * the base and translated tables side by side.
	 */
	private static final String CARD_PREGUNTAS = "cardPreguntas";
	private static final String CARD_PREGUNTAS_TRADUCIR = "cardPreguntasTraducir";

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private PreguntaRepository preguntaRepository;

	@Autowired
	private PreguntaIdiomaRepository preguntaIdiomaRepository;

	/**
	 * Centre, subject and course combos form a cascade: a user selection in one reloads the next
	 * through ItemHandler.
	 */
	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	/**
	 * Holds topic titles; the matching Tema entity is looked up in hTemas by the selected title.
	 */
	private AplComboBox<String> cmbTema;
	private AplComboBox<TipoIdiomaHoja> cmbIdioma;
	private AplComboBox<TipoIdiomaHoja> cmbTraducir;
	private AplLabel lblRepetidas;
	private AplLabel lblSinCorrecta;
	private AplTable tblPreguntas;
	private AplTable tblPreguntasBase;
	private AplTable tblPreguntasTraducir;
	private JButton btnTraducir;
	private JButton btnAceptar;
	private JCheckBox chkBarajarPreguntas;
	private JCheckBox chkBarajarRespuestas;
	private JPanel pnlPreguntas;

	/**
	 * itemHandler drives the centre, subject and course cascade; idiomaItemHandler ties the
	 * translation combo to the language combo.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	private final IdiomaItemHandler idiomaItemHandler = new IdiomaItemHandler();

	/**
	 * Initial selections passed in by the caller; each loader reselects them after filling its
	 * combo.
	 */
	private final CentroItemDto centroItemDto;
	private final AsignaturaItemDto asignaturaItemDto;
	private final CursoItemDto cursoItemDto;
	private final Long idTema;
	private final List<PreguntaImporter> lista;
	private final TipoPregunta tipoPregunta;
	/**
	 * Maps topic title to entity for the currently loaded course. If two topics share a title, the
	 * later one overwrites the earlier entry.
	 */
	private final Map<String, Tema> hTemas = new Hashtable<>();

	/**
	 * Filled by the translation worker with translated entries of lista; imported only when
	 * traducir is set and the language equals the base language.
	 */
	private List<PreguntaImporter> listaTraducir;
	private AplTableModel modeloPreguntas;
	private AplTableModel modeloPreguntasBase;
	private AplTableModel modeloPreguntasTraducir;
	private boolean aceptar = false;
	private boolean traducir = false;
	/**
	 * True while a loader is adding items and reselecting. It suppresses ItemHandler so
	 * programmatic selections do not start a second load, because each loader already calls the
	 * next one itself.
	 */
	private boolean cargando = false;
	/**
	 * Counts from the latest cargarPreguntas call. Each call overwrites them, so after a
	 * translation they describe the translated list.
	 */
	private int totalSinCorrecta;
	private int totalRepetidas;
	private int totalPreguntas;

	public DatosImportarPreguntas(final Window padre,
			final CentroItemDto centroItemDto,
			final AsignaturaItemDto asignaturaItemDto,
			final CursoItemDto cursoItemDto,
			final Long idTema,
			final List<PreguntaImporter> lista,
			final TipoPregunta tipoPregunta) {
		super(padre, "jfd/DatosImportarPreguntas.jfd", "DatosImportarPreguntas");

		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		this.idTema = idTema;
		this.lista = lista;
		this.tipoPregunta = tipoPregunta;
		// Translation starts active only when the user's stored translation language is set and is
		// not NINGUNO.
		this.traducir = UserData.getInstance().getIdiomaTraducir() != null && UserData.getInstance().getIdiomaTraducir() != TipoIdiomaHoja.NINGUNO;

		// Components and table models are created here, but no data is loaded yet. Loading happens
		// in init, after the repositories have been injected.
		iniciarComponentes();
		iniciarTabla();
		// Keyboard focus order across the selection controls.
		setFocusTraversalPolicy(new java.awt.Component[] {
				cmbCentro, cmbAsignatura, cmbCurso, cmbTema,
				cmbIdioma, cmbTraducir, chkBarajarPreguntas, chkBarajarRespuestas
		});
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base dialog handles its own buttons first; only the translate and accept buttons are
		// dispatched here.
		super.actionPerformed(e);
		if (e.getSource() == btnTraducir) {
			btnTraducirActionPerformed();
		} else if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}
	}

	@Override
	public Boolean getValue() {
		// True only after a successful import; the accept worker sets it just before closing.
		return aceptar;
	}

	@Override
	public void salir() {
		// Clears the single-table model before closing; the other two models are left as they are.
		modeloPreguntas.removeAll();
		dispose();
	}

	@Override
	public final void setFoco() {
		// Focuses the first row of whichever table is on the visible card.
		if (traducir) {
			tblPreguntasBase.setSelectedRow(0);
			tblPreguntasBase.requestFocus();
		} else {
			tblPreguntas.setSelectedRow(0);
			tblPreguntas.requestFocus();
		}
	}

	public void showDialog() {
		setVisible(true);
	}

	@Override
	protected void ajustarControles() {
		// Restores the normal cursor and re-enables the controls after a background load.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				1);
	}

	protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
		// Returns null, meaning this dialog supplies no bean-validation violations.
		return null;
	}

	private void btnAceptarActionPerformed() {
		// Stops on the first failed check; comprobar has already shown a message and moved focus.
		if (!comprobar()) {
			return;
		}

		// The confirmation text lists the question count and the target language, plus the
		// translation language when translation is active.
		final String msj = traducir ? Misc.getBundle("DatosImportarPreguntas.msg.importarTraducir",
				new String[] {
						String.valueOf(totalPreguntas),
						cmbIdioma.getSelectedItem().getText(),
						cmbTraducir.getSelectedItem().getText()
				})
				: Misc.getBundle("DatosImportarPreguntas.msg.importar",
						new String[] {
								String.valueOf(totalPreguntas),
								cmbIdioma.getSelectedItem().getText()
						});
		// With no base language configured the import starts without asking; otherwise a dialog
		// answer of 0 is taken as consent.
		boolean importar = UserData.getInstance()
				.getIdiomaBase() == TipoIdiomaHoja.NINGUNO
				|| AplOptionPane.showDialog(this,
						msj,
						Misc.getBundle("DatosImportarPreguntas.title"),
						3,
						AplOptionPane.Opcion.YES_NO,
						1) == 0;

		if (importar) {
			cargandoDatos("cargar");
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
					CLASE + ".btnAceptar") {
				final Tema tema;
				Pregunta preguntaImportada;
				{
					// The topic entity is read from hTemas by the selected title when the worker
					// is created, and used by both construct and finished.
					tema = hTemas.get(cmbTema.getSelectedItem());
				}

				@Override
				public Boolean construct() {
					// Three cases. With no base language, or when the chosen language equals the
					// base, questions are stored through preguntaRepository, with a null language
					// in the first case. When the chosen language differs from the base, only
					// preguntaIdiomaRepository stores them. When the languages match and
					// translation is on, the translated list is also stored for the target
					// language.
					if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO
							|| UserData.getInstance().getIdiomaBase() == cmbIdioma.getSelectedItem()) {
						preguntaImportada = preguntaRepository.importar(
								lista,
								tipoPregunta,
								tema,
								UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO ? null
										: cmbIdioma.getSelectedItem().toValue(),
								chkBarajarPreguntas.isSelected(),
								chkBarajarRespuestas.isSelected());
					}

					if (UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO
							&& cmbIdioma.getSelectedItem() != UserData.getInstance().getIdiomaBase()) {
						preguntaImportada = preguntaIdiomaRepository.importar(
								lista,
								tipoPregunta,
								tema,
								cmbIdioma.getSelectedItem().toValue());
					} else if (traducir) {
						// The return value is ignored, so preguntaImportada keeps the question
						// from the base import.
						preguntaIdiomaRepository.importar(
								listaTraducir,
								tipoPregunta,
								tema,
								cmbTraducir.getSelectedItem().toValue());
					}

					return true;
				}

				@Override
				public void finished(final Boolean data) {
					// A null result puts the dialog back in an editable state. A true result tells
					// the main question view which question was imported and closes the dialog
					// with aceptar set.
					if (data == null) {
						ajustarControles();
						setFoco();
					} else if (data) {
						TCap.getInstance().getPreguntas().setPreguntaImportada(cmbCentro.getSelectedItem(),
								cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem(), tema.getId(),
								preguntaImportada.getId(), cmbIdioma.getSelectedItem());
						aceptar = true;
						dispose();
					}
				}
			};
			worker.queue(getContentPane());
		} else {
			setFoco();
		}
	}

	private void btnTraducirActionPerformed() {
		cargandoDatos(Misc.getBundle("traduciendo"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
				CLASE + ".btnTraducir") {
			final GoogleTranslate translator = TCapMisc.getGoogleTranslator();

			@Override
			public Boolean construct() {
				// A new list is built on each run, so a second translation replaces the earlier
				// one.
				listaTraducir = new ArrayList<>();
				for (final PreguntaImporter pi : lista) {
					// Each entry is cloned before its texts are replaced with translations.
					final PreguntaImporter aux = pi.clone();
					aux.setPregunta(getTraduccion(aux.getPregunta()));
					for (final Integer key : aux.getRespuestas().keySet()) {
						// Each answer value is an array whose index 1 holds the text; index 0
						// holds the type code read by convertir.
						aux.getRespuestas().get(key)[1] = getTraduccion(aux.getRespuestas().get(key)[1]);
					}
					listaTraducir.add(aux);
				}
				return true;
			}

			private String getTraduccion(final String texto) {
				// Translates from the user's base language to the language selected in
				// cmbTraducir, one call per question and per answer.
				return translator.translate(texto,
						UserData.getInstance().getIdiomaBase().toValue(),
						cmbTraducir.getSelectedItem().toValue());
			}

			@Override
			public void finished(final Boolean data) {
				// On failure a warning is shown. On success the translated table is refilled from
				// listaTraducir, which also recomputes the counters and status labels from the
				// translated list.
				ajustarControles();
				if (data == null) {
					AplOptionPane.showDialog(DatosImportarPreguntas.this,
							Misc.getBundle("msg.errorTraducir"),
							Misc.getBundle("msg.aviso"),
							2);
					setFoco();
				} else if (data) {
					modeloPreguntasTraducir.removeAll();
					cargarPreguntas(modeloPreguntasTraducir, tblPreguntasTraducir, listaTraducir);
					tblPreguntasTraducir.setSelectedRow(0);
					tblPreguntasTraducir.requestFocus();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarAsignaturas() {
		// Cleared before the query so stale subjects of the previous centre are not shown while
		// loading.
		cmbAsignatura.removeAllItems();
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				// Queries subjects for the centre currently selected in the combo, not for the
				// initial centreItemDto.
				return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				// With no subjects, the downstream combos are cleared, accept is disabled and the
				// chain stops here.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
					return;
				}

				cargando = true;

				for (final AsignaturaItemDto dto : lista) {
					cmbAsignatura.addItem(dto);
				}

				// Reselects the caller's subject if it is among the loaded items, then continues
				// the chain with courses.
				cmbAsignatura.setSelectedItem(asignaturaItemDto);

				cargando = false;

				cargarCursos();
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCentros() {
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
				CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Administrators and coordinators get every centre (null filter); other users get
				// only the centres of their group.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null
						: UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"),
							1);
					// With no centres nothing further is loaded, so subject, course and topic stay
					// empty.
					cmbCentro.setSelectedIndex(-1);
					return;
				}

				cargando = true;

				for (final CentroItemDto dto : lista) {
					cmbCentro.addItem(dto);
				}

				// Selecting the caller's centre while cargando is true avoids a second subject
				// load; cargarAsignaturas is called explicitly below.
				cmbCentro.setSelectedItem(centroItemDto);

				cargando = false;

				cargarAsignaturas();
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		cmbCurso.removeAllItems();
		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
				CLASE + ".cargarCursos") {
			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}

			@Override
			public void finished(final List<CursoItemDto> lista) {
				// Only a null result stops the chain. An empty list still goes on to cargarTemas,
				// which then returns early because no course is selected.
				if (lista == null) {
					return;
				}

				cargando = true;

				for (final CursoItemDto dto : lista) {
					cmbCurso.addItem(dto);
				}

				cmbCurso.setSelectedItem(cursoItemDto);

				cargando = false;

				cargarTemas();
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarPreguntas(final AplTableModel modelo, final AplTable tabla, final List<PreguntaImporter> lista) {
		// The same datos array is reused for every row; each branch sets only the columns it
		// needs. SIN_CORRECTA therefore stays true on answer rows, which is harmless because it is
		// read only for question rows.
		final Object[] datos = new Object[modelo.getColumnCount()];
		final List<PreguntaImporter> aux = new ArrayList<>();
		final List<String> respuestas = new ArrayList<>();
		int indicePreguntas = 0;
		int indiceRespuestas = 0;
		int i = 0;
		boolean respuestaCorrecta = false;

		totalSinCorrecta = totalRepetidas = totalPreguntas = 0;

		// Converts clones of the entries instead of the entries of lista.
		lista.forEach(pi -> aux.add(pi.clone()));

		for (final Object object : convertir(aux)) {
			i++;
			// Row numbers are 1-based, so row number i is model row i - 1. That is why the
			// question row is addressed below as indicePreguntas - 1.
			datos[0] = i;
			datos[TIPO] = getTipo(((Object[]) object)[0]);
			datos[ETIQUETA] = datos[TIPO].equals(PREGUNTA) ? ((Object[]) object)[1] : null;
			datos[DIFICULTAD] = ((Object[]) object)[2];
			datos[LATEX] = isLatex(((Object[]) object)[3]);
			datos[TEXTO] = ((Object[]) object)[4];

			if (datos[TIPO].equals(PREGUNTA)) {
				// For a test, reaching a new question first closes the previous one: if no correct
				// answer was seen, its row gets SIN_CORRECTA = false. For example, with Q, A, A, Q
				// the first question row (index 0) is marked when the second Q arrives.
				if (tipoPregunta == TipoPregunta.TEST && totalPreguntas > 0 && !respuestaCorrecta) {
					modelo.setValueAt(false, indicePreguntas - 1, SIN_CORRECTA);
					totalSinCorrecta++;
				}

				// A question starts as valid (true), and the per-question answer state is reset.
				datos[SIN_CORRECTA] = true;
				datos[REPETIDA] = null;
				totalPreguntas++;
				indicePreguntas = i;
				indiceRespuestas = 0;
				respuestas.clear();
				respuestaCorrecta = false;
			} else {
				// Image-only answers show a localised label, looked up with the marker minus its
				// leading '#', and are never counted as repeats.
				if ("#onlyImage".equals(datos[TEXTO])) {
					datos[TEXTO] = Misc.getBundle("#onlyImage".substring(1));
					datos[REPETIDA] = false;
				} else {
					if (respuestas.contains(datos[TEXTO])) {
						// A repeated text marks both the new row and the earlier row. The earlier
						// row is found by adding that text's position in respuestas to
						// indicePreguntas, the index of the first answer row.
						modelo.setValueAt(true, indicePreguntas + respuestas.indexOf(datos[TEXTO]), REPETIDA);
						datos[REPETIDA] = true;

						aux.get(totalPreguntas - 1).getRespuestas().remove(Integer.valueOf(indiceRespuestas));

						totalRepetidas++;
					} else {
						respuestas.add(datos[TEXTO].toString());
						datos[REPETIDA] = false;
					}
				}

				if (datos[TIPO].equals(RESPUESTA_CORRECTA)) {
					respuestaCorrecta = true;
				}

				indiceRespuestas++;
			}

			modelo.addRow(datos);
		}

		// The last question has no following Q to trigger the check above, so it is checked here
		// once the loop ends.
		if (tipoPregunta == TipoPregunta.TEST && totalPreguntas > 0 && !respuestaCorrecta) {
			modelo.setValueAt(false, indicePreguntas - 1, SIN_CORRECTA);
			totalSinCorrecta++;
		}

		// Repeats are shown in the error colour and questions without a correct answer in the info
		// colour; either turns black when its count is zero.
		lblRepetidas.setForeground(totalRepetidas > 0 ? TCapMisc.TEXT_ERROR_COLOR
				: Color.BLACK);
		lblRepetidas.setText(Misc.getBundle("DatosImportarPreguntas.lblRepetidas.text", new String[] { String.valueOf(totalRepetidas) }));
		lblSinCorrecta.setForeground(totalSinCorrecta > 0 ? TCapMisc.TEXT_INFO_COLOR
				: Color.BLACK);
		lblSinCorrecta.setText(Misc.getBundle("DatosImportarPreguntas.lblSinCorrecta.text", new String[] { String.valueOf(totalSinCorrecta) }));
		lblEstado.setText(Misc.getBundle("totalPreguntas", new String[] { String.valueOf(totalPreguntas) }));

		MiscComponent.resizeTableColumns(tabla, modelo,
				new int[] {
						15,
						15,
						10,
						10,
						120,
						0,
						0
				},
				new int[0]);

		setFoco();
	}

	private void cargarTemas() {
		// Both the lookup map and the combo are emptied first, so a course without topics leaves
		// no stale entries.
		hTemas.clear();
		cmbTema.removeAllItems();
		if (getCursoItemDto() == null) {
			return;
		}
		AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso, Void>(
				CLASE + ".cargarTemas") {
			@Override
			public Curso construct() {
				// Loads the full course entity to read its ordered topics; an unknown id yields
				// null and adds nothing.
				return cursoRepository.findById(getCursoItemDto().getId()).orElse(null);
			}

			@Override
			public void finished(final Curso curso) {
				if (curso != null) {
					// Titles are added in the course's topic order; the map lets the accept worker
					// turn the selected title back into a Tema.
					curso.getTemasOrdenados().forEach(t -> {
						cmbTema.addItem(t.getTitulo());
						hTemas.put(t.getTitulo(), t);
					});

					if (idTema != null) {
						// The given idTema is selected only when it belongs to the loaded
						// course.
						hTemas.values()
								.stream()
								.filter(t -> t.getId().equals(idTema))
								.findFirst()
								.ifPresent(t -> cmbTema.setSelectedItem(t.getTitulo()));
					}
				}
			}
		};
		worker.queue(getContentPane());
	}

	private boolean comprobar() {
		// Checks run in order centre, subject, course, topic; the first missing one shows a
		// warning and takes focus.
		if (cmbCentro.getSelectedIndex() == -1) {
			AplOptionPane.showDialog(this,
					Misc.getBundle("DatosImportarPreguntas.msg.sinCentro"),
					Misc.getBundle("msg.aviso"),
					2);
			cmbCentro.requestFocus();
			return false;
		}

		if (cmbAsignatura.getSelectedIndex() == -1) {
			AplOptionPane.showDialog(this,
					Misc.getBundle("DatosImportarPreguntas.msg.sinAsignatura"),
					Misc.getBundle("msg.aviso"),
					2);
			cmbAsignatura.requestFocus();
			return false;
		}

		if (cmbCurso.getSelectedIndex() == -1) {
			AplOptionPane.showDialog(this,
					Misc.getBundle("DatosImportarPreguntas.msg.sinCurso"),
					Misc.getBundle("msg.aviso"),
					2);
			cmbCurso.requestFocus();
			return false;
		}

		if (cmbTema.getSelectedIndex() == -1) {
			AplOptionPane.showDialog(this,
					Misc.getBundle("DatosImportarPreguntas.msg.sinTema"),
					Misc.getBundle("msg.aviso"),
					2);
			cmbTema.requestFocus();
			return false;
		}

		// Repeated answers or questions without a correct answer only need the user's consent. An
		// answer of 1 cancels and returns focus to the table.
		if (totalRepetidas != 0
				&& AplOptionPane.showDialog(this,
						Misc.getBundle("DatosImportarPreguntas.msg.repetidas"),
						Misc.getBundle("msg.aviso"),
						2,
						AplOptionPane.Opcion.YES_NO,
						1) == 1) {
			setFoco();
			return false;
		}

		if (totalSinCorrecta != 0
				&& AplOptionPane.showDialog(this,
						Misc.getBundle("DatosImportarPreguntas.msg.sinCorrecta",
								new String[] { String.valueOf(totalSinCorrecta) }),
						Misc.getBundle("msg.aviso"),
						2,
						AplOptionPane.Opcion.YES_NO,
						1) == 1) {
			setFoco();
			return false;
		}

		// When translating, both tables must have the same number of rows. An empty translated
		// table fails this unless the base table is empty too, so a translation must be run first.
		if (traducir && tblPreguntasBase.getRowCount() != tblPreguntasTraducir.getRowCount()) {
			AplOptionPane.showDialog(this,
					Misc.getBundle("DatosImportarPreguntas.msg.traducir"),
					Misc.getBundle("msg.aviso"),
					2);
			tblPreguntasBase.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Flattens each entry into one question row followed by one row per answer, each shaped as
	 * {type code, tags, difficulty, latex, text}.
	 */
	private List<Object[]> convertir(final List<?> lista) {
		final List<Object[]> l = new ArrayList<>();

		for (final PreguntaImporter preguntaImporter : (List<PreguntaImporter>) lista) {
			// Tags are trimmed and whitespace runs collapsed, so "  a   b " becomes "a b";
			// difficulty is turned into a string.
			l.add(new Object[] {
					"Q",
					preguntaImporter.getEtiquetas() == null ? null
							: preguntaImporter.getEtiquetas().trim().replaceAll("\\s+", " "),
					preguntaImporter.getValorDificultad() == null ? null
							: preguntaImporter.getValorDificultad().toString(),
					preguntaImporter.getLatex(),
					preguntaImporter.getPregunta()
			});
			for (final Integer key : preguntaImporter.getRespuestas().keySet()) {
				String aux = preguntaImporter.getRespuestas().get(key)[1];
				// An answer with empty or null text but an image for the same key gets the
				// #onlyImage marker, which cargarPreguntas replaces with a label.
				if ((aux == null || aux.length() == 0)
						&& preguntaImporter.getRespuestaImagen().get(key) != null) {
					aux = "#onlyImage";
				}

				l.add(new Object[] {
						preguntaImporter.getRespuestas().get(key)[0],
						null,
						null,
						preguntaImporter.getRespuestaLatex().get(key),
						aux
				});
			}
		}

		return l;
	}

	private AsignaturaItemDto getAsignaturaItemDto() {
		return cmbAsignatura.getSelectedItem();
	}

	private CentroItemDto getCentroItemDto() {
		return cmbCentro.getSelectedItem();
	}

	private java.awt.Component getColumnTableCellRendererComponent(final java.awt.Component componente,
			final int column) {
		// Centres the tags column. The column index is the view index, which for ETIQUETA equals
		// the model index because only later columns are removed from the view.
		if (column == ETIQUETA) {
			((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
		}
		return componente;
	}

	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedItem();
	}

	private Color getModelBackgroundColor(final AplTableModel modelo, final boolean isSelected, final int row,
			final int column) {
		// Column 1 is TIPO. REPETIDA is read only for answer rows, because question rows hold null
		// there and would fail the unboxing.
		final boolean isPregunta = modelo.getValueAt(row, 1).toString().equals(PREGUNTA);
		final Boolean isPreguntaValida = (Boolean) modelo.getValueAt(row, SIN_CORRECTA);
		final boolean isRespuestaRepetida = !isPregunta && (Boolean) modelo.getValueAt(row, REPETIDA);
		final boolean isRespuestaCorrecta = modelo.getValueAt(row, 1).toString().equals(RESPUESTA_CORRECTA);

		// Priority: a question without a correct answer, then a repeated answer, then any
		// selection, then question rows, correct answers and finally the default background.
		if (isPregunta && !isPreguntaValida) {
			return isSelected ? TipoOperacion.MODIFICACION.getSeleccion()
					: TipoOperacion.MODIFICACION.getColor();
		}

		if (isRespuestaRepetida) {
			return isSelected ? AplTableCellRenderer.ERROR_SELECTED
					: AplTableCellRenderer.ERROR;
		}

		if (isSelected) {
			return TCapMisc.IMPORT_SELECTED_COLOR;
		}

		if (isPregunta) {
			return TipoOperacion.CREACION.getSeleccion();
		}

		if (isRespuestaCorrecta) {
			return TipoOperacion.CREACION.getColor();
		}

		return AplTableCellRenderer.BASE;
	}

	private String getTipo(final Object s) {
		// "Q" always marks a question. For tests, "A+" is a correct answer, "A" an incorrect one
		// and any other code gives null; for other question types every non-"Q" code is a plain
		// answer.
		if ("Q".equals(s)) {
			return PREGUNTA;
		}

		if (tipoPregunta == TipoPregunta.TEST) {
			if ("A+".equals(s)) {
				return RESPUESTA_CORRECTA;
			} else if ("A".equals(s)) {
				return RESPUESTA_INCORRECTA;
			} else {
				return null;
			}
		}
		return RESPUESTA;
	}

	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// Prototype values set the combo widths independently of the loaded items.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXX"));

		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

		getLabel("lblTema", "lblTema.text");
		cmbTema = getComboBox("cmbTema", "cmbTema.toolTipText");
		cmbTema.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");

		final AplLabel lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
		cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.valuesIdiomas(), "cmbIdioma.toolTipText");
		// Sized to show every language without scrolling.
		cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount());
		cmbIdioma.addItemListener(idiomaItemHandler);

		final AplLabel lblTraducir = getLabel("lblTraducir", "lblTraducir.text");
		cmbTraducir = getComboBox("cmbTraducir", TipoIdiomaHoja.valuesIdiomasNinguno(), "cmbIdioma.toolTipText");
		cmbTraducir.setMaximumRowCount(cmbTraducir.getItemCount());
		// The base language is taken out of the translation targets so text is never translated
		// into its own language.
		cmbTraducir.removeItem(UserData.getInstance().getIdiomaBase());
		cmbTraducir.addItemListener(idiomaItemHandler);

		chkBarajarPreguntas = getCheckBox("chkBarajarPreguntas", "chkBarajarPreguntas.text");
		chkBarajarRespuestas = getCheckBox("chkBarajarRespuestas", "chkBarajarRespuestas.text");

		// Without a base language the language controls are hidden and the layout columns are
		// redefined; with one, the shuffle checkboxes are hidden instead, because shuffling is
		// passed only to the base-language import.
		if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO) {
			lblIdioma.setVisible(false);
			cmbIdioma.setVisible(false);
			lblTraducir.setVisible(false);
			cmbTraducir.setVisible(false);
			((MigLayout) lblIdioma.getParent().getLayout())
					.setColumnConstraints("[fill][100:n,fill]unrel[fill][450:n,grow,fill]unrel[fill][140:n,fill]unrel[fill][200:n,grow,fill]0[fill]0[fill]0[fill]0[fill]");
		} else {
			chkBarajarPreguntas.setVisible(false);
			chkBarajarRespuestas.setVisible(false);
		}

		pnlPreguntas = getPanel("pnlPreguntas");
		tblPreguntas = getTable("tblPreguntas");
		tblPreguntasBase = getTable("tblPreguntasBase");
		tblPreguntasTraducir = getTable("tblPreguntasTraducir");
		// The translate and accept buttons share action codes 87 and 14 with KeyHandler.
		btnTraducir = getButton("btnTraducir", "btnTraducir.toolTipText", "traducir22",
				AbstractKeyHandler.getText(87));

		// The colour swatches next to the counters use the same colours the table renderers use
		// for repeated answers and questions without a correct answer.
		getLabel("lblColorRepetidas", "").setBackground(AplTableCellRenderer.ERROR_SELECTED);
		lblRepetidas = getLabel("lblRepetidas", "");
		getLabel("lblColorSinCorrecta", "").setBackground(TipoOperacion.MODIFICACION.getSeleccion());
		lblSinCorrecta = getLabel("lblSinCorrecta", "");

		// Essay questions have no answers to shuffle or check, so the panels holding those
		// controls and counters are hidden.
		if (tipoPregunta == TipoPregunta.DESARROLLO) {
			chkBarajarPreguntas.getParent().setVisible(false);
			lblRepetidas.getParent().setVisible(false);
		}

		btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
				AbstractKeyHandler.getText(14));

		setTitle(getTitulo());

		MiscComponent.setWindowSize(this, 6);
	}

	/**
	 * Runs after Spring has injected the repositories, which cargarCentros needs; the constructor
	 * only builds components.
	 */
	@PostConstruct
	private void init() {
		aceptar = cargando = false;
		totalSinCorrecta = totalRepetidas = totalPreguntas = 0;
		hTemas.clear();

		((CardLayout) pnlPreguntas.getLayout()).show(pnlPreguntas,
				traducir ? CARD_PREGUNTAS_TRADUCIR : CARD_PREGUNTAS);

		cargarPreguntas(modeloPreguntas, tblPreguntas, lista);
		// Both single and base tables are filled from the same list, so the counters end up
		// describing that list.
		cargarPreguntas(modeloPreguntasBase, tblPreguntasBase, lista);
		cargarCentros();

		// Selecting the languages fires IdiomaItemHandler, which enables the translation combo and
		// switches the card to match.
		cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaBase());
		cmbTraducir.setSelectedItem(traducir ? UserData.getInstance().getIdiomaTraducir() : TipoIdiomaHoja.NINGUNO);
	}

	private boolean isLatex(final Object latex) {
		// Null or Boolean.FALSE gives false; Boolean.TRUE gives true.
		return (Boolean) latex != null && (Boolean) latex != Boolean.FALSE;
	}

	private void iniciarTabla() {
		modeloPreguntas = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig("", Integer.class), // 0
				new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class), // 1
				new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class), // 2
				new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class), // 3
				new ColumnConfig("LaTeX", Boolean.class), // 4
				new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class), // 5
				new ColumnConfig("", Boolean.class), // 6
				new ColumnConfig("", Boolean.class) // 7
		});

		modeloPreguntasBase = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig("", Integer.class), // 0
				new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class), // 1
				new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class), // 2
				new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class), // 3
				new ColumnConfig("LaTeX", Boolean.class), // 4
				new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class), // 5
				new ColumnConfig("", Boolean.class), // 6
				new ColumnConfig("", Boolean.class) // 7
		});

		modeloPreguntasTraducir = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig("", Integer.class), // 0
				new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class), // 1
				new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class), // 2
				new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class), // 3
				new ColumnConfig("LaTeX", Boolean.class), // 4
				new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class), // 5
				new ColumnConfig("", Boolean.class), // 6
				new ColumnConfig("", Boolean.class) // 7
		});

		// The base and translated tables get selection handlers that keep their selected rows
		// aligned; the single table has none.
		MiscComponent.initBasicTable(modeloPreguntas, tblPreguntas, 0, null,
				new PreguntasTableCellRenderer());
		MiscComponent.initBasicTable(modeloPreguntasBase, tblPreguntasBase, 0,
				new PreguntasBaseSelectionHandler(),
				new PreguntasBaseTableCellRenderer());
		MiscComponent.initBasicTable(modeloPreguntasTraducir, tblPreguntasTraducir, 0,
				new PreguntasTraducirSelectionHandler(),
				new PreguntasTraducirTableCellRenderer());

		// Sorting is turned off so rows stay in the order cargarPreguntas adds them, which the
		// row-based marks and renderers rely on.
		tblPreguntas.setColumnSorting(false);
		tblPreguntasBase.setColumnSorting(false);
		tblPreguntasTraducir.setColumnSorting(false);
		// The two scroll bars mirror each other. The echo stops because setting a scroll bar to
		// its current value fires no further adjustment event.
		tblPreguntasBase.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new PreguntasBaseScrollListener());
		tblPreguntasTraducir.getScrollPane().getVerticalScrollBar()
				.addAdjustmentListener(new PreguntasTraducirScrollListener());
		// Columns are removed from the view only and stay in the model. SIN_CORRECTA goes first;
		// REPETIDA then shifts to view index 6 and is removed through the same index.
		tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(SIN_CORRECTA));
		tblPreguntasBase.getColumnModel().removeColumn(tblPreguntasBase.getColumnModel().getColumn(SIN_CORRECTA));
		tblPreguntasTraducir.getColumnModel().removeColumn(tblPreguntasTraducir.getColumnModel().getColumn(SIN_CORRECTA));
		tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(SIN_CORRECTA));
		tblPreguntasBase.getColumnModel().removeColumn(tblPreguntasBase.getColumnModel().getColumn(SIN_CORRECTA));
		tblPreguntasTraducir.getColumnModel().removeColumn(tblPreguntasTraducir.getColumnModel().getColumn(SIN_CORRECTA));
	}

	private void mensajeAsignaturas() {
		// Clears the subject selection and all downstream data, and disables accept, before
		// telling the user the centre has no subjects.
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		cmbTema.removeAllItems();
		btnAceptar.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas",
						new String[] { cmbCentro.getSelectedItem().getCodigo() }),
				Misc.getBundle("msg.informacion"),
				1);
	}

	private class IdiomaItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (e.getSource() == cmbIdioma) {
					// Translation is possible only when importing in the base language; choosing
					// another language disables it and resets the target to NINGUNO, which fires
					// the branch below.
					final boolean habilitar = cmbIdioma.getSelectedItem() == UserData.getInstance().getIdiomaBase();
					cmbTraducir.setEnabled(habilitar);
					if (!habilitar) {
						cmbTraducir.setSelectedItem(TipoIdiomaHoja.NINGUNO);
					}
				} else if (e.getSource() == cmbTraducir) {
					// Changing the target language switches the card and clears translated rows
					// from an earlier target, so comprobar requires a new translation.
					traducir = cmbTraducir.getSelectedItem() != TipoIdiomaHoja.NINGUNO;
					((CardLayout) pnlPreguntas.getLayout()).show(pnlPreguntas,
							traducir ? CARD_PREGUNTAS_TRADUCIR : CARD_PREGUNTAS);
					if (traducir && tblPreguntasTraducir.getRowCount() != 0) {
						modeloPreguntasTraducir.removeAll();
					}
				}
			}
		}
	}

	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Ignored while a loader is filling combos. Accept stays enabled only while the course
			// combo has items.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				final Object componente = e.getSource();
				btnAceptar.setEnabled(cmbCurso.getItemCount() != 0);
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

	private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {
		private KeyHandler() {
			super(DatosImportarPreguntas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Action 87 triggers translation and 14 triggers accept, through the same buttons as
			// the mouse.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 87) {
				btnTraducir.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 14) {
				btnAceptar.doClick();
				e.consume();
			}
		}
	}

	private class PreguntasBaseScrollListener implements AdjustmentListener {
		@Override
		public void adjustmentValueChanged(final AdjustmentEvent e) {
			tblPreguntasTraducir.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
		}
	}

	private class PreguntasBaseSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Keeps the translated table on the same row as the base table so each question lines
			// up with its translation.
			tblPreguntasTraducir.setSelectedRow(tblPreguntasBase.getSelectedRow());
			tblPreguntasTraducir.scrollToSelection();
		}
	}

	private class PreguntasBaseTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
			// Colours come from the base model, read by the row index the renderer receives.
			return getModelBackgroundColor(modeloPreguntasBase, isSelected, row, column);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table,
				final Object value,
				final boolean isSelected,
				final boolean hasFocus,
				final int row,
				final int column) {
			return getColumnTableCellRendererComponent(super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus,
					row, column), column);
		}
	}

	private class PreguntasTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
			// Same colouring as the other renderers, read from the single-table model.
			return getModelBackgroundColor(modeloPreguntas, isSelected, row, column);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table,
				final Object value,
				final boolean isSelected,
				final boolean hasFocus,
				final int row,
				final int column) {
			return getColumnTableCellRendererComponent(super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus,
					row, column), column);
		}
	}

	private class PreguntasTraducirScrollListener implements AdjustmentListener {
		@Override
		public void adjustmentValueChanged(final AdjustmentEvent e) {
			tblPreguntasBase.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
		}
	}

	private class PreguntasTraducirSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Mirrors PreguntasBaseSelectionHandler in the other direction.
			tblPreguntasBase.setSelectedRow(tblPreguntasTraducir.getSelectedRow());
			tblPreguntasBase.scrollToSelection();
		}
	}

	private class PreguntasTraducirTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
			// Same colouring rules applied to the translated model, so repeats and questions
			// without a correct answer in the translation are highlighted too.
			return getModelBackgroundColor(modeloPreguntasTraducir, isSelected, row, column);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table,
				final Object value,
				final boolean isSelected,
				final boolean hasFocus,
				final int row,
				final int column) {
			return getColumnTableCellRendererComponent(super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus,
					row, column), column);
		}
	}
}
