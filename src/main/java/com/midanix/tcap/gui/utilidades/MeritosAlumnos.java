/*
 * A Swing dialog, made as a Spring prototype bean, where a student's scores for one course merit
 * scheme are entered, viewed, edited and deleted. At startup it builds input panels from the
 * scheme's ordered details, with one tab per CONCURSO group when CONCURSO details exist. It then
 * loads the course's students in the background and loads the selected student's stored record.
 * Each edit recomputes per-merit scores, CONCURSO totals and a grand total from values kept as
 * client properties on the inputs. State moves between ALTA, CONSULTA, EDICION and BAJA, and
 * ajustarControles sets the enabled controls and focus after each change.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;
import com.midanix.tcap.db.entity.MeritoDet;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoMerito;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes every lookup create a new dialog, so each one keeps its own record, inputs
 * and state.
 */
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class MeritosAlumnos extends AbstractAplDialog {
	private static final long serialVersionUID = 2411718191701218335L;

	/**
	 * Number of decimals of MeritoDet.puntuacionMaxima; every score label, CONCURSO total and
	 * grand total is formatted with it, so all shown scores use that one precision.
	 */
	private static final int DECIMALES_PUNT_MAXIMA =
															   MiscComponent.getFractionLength(MeritoDet.class,
																											   "puntuacionMaxima");
	/**
	 * Client property keys set on the generated inputs and score labels. FocusHandler,
	 * ValidatorHandler and crearPanel read them back, so each input carries its own detail id,
	 * parent merit, rate and cap.
	 */
	private static final String ID = "id";
	private static final String ID_PADRE = "idPadre";
	private static final String ID_CONCURSO = "idConcurso";
	private static final String PUNTUACION_MAXIMA = "puntuacionMaxima";
	private static final String PUNTUACION = "puntuacion";
	private static final String PUNTUACION_ANUAL = "puntuacionAnual";
	private static final String PUNTUACION_DIARIA = "puntuacionDiaria";
	private static final String PUNTUACION_HORA = "puntuacionHora";
	private static final String VALORAR = "valorar";

	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired
	private MeritoRepository meritoRepository;

	/**
	 * Stored record of the selected student. It is null in ALTA until a save returns one, and it
	 * is replaced by each load, save or refresh.
	 */
	private MeritoAlumno meritoAlumno;

	private AplComboBox<AlumnoCursoDto> cmbAlumno;
	private AplLabel lblPuntuacionTotal;

	private AplTextField texCentro;
	private AplTextField texAsignatura;
	private AplTextField texCurso;
	private AplTextField texMerito;
	private AplTextField texPuntuacionTotal;

	private JButton btnEditar;
	private JButton btnBorrar;
	private JButton btnRefrescar;
	private JButton btnGuardar;

	private JPanel pnlMeritos;
	private JTabbedPane tabbedPane;

	private final ItemHandler itemHandler = new ItemHandler();
	private final FocusHandler focusHandler = new FocusHandler();
	private final ChangeHandler changeHandler = new ChangeHandler();
	private final ValidatorHandler validatorHandler = new ValidatorHandler();

	/**
	 * Context given by the caller. The curso id selects the students, meritoCurso defines the
	 * panels, and alumnoCurso picks the student selected first; the rest is only shown in
	 * read-only header fields.
	 */
	private final CentroItemDto centroItemDto;
	private final AsignaturaItemDto asignaturaItemDto;
	private final CursoItemDto cursoItemDto;
	private final Merito meritoCurso;
	private final AlumnoCurso alumnoCurso;

	/**
	 * Every generated text field and detail combo, in creation order. The two fields of one detail
	 * (amount and days) are always adjacent, and actualizar and mostrarDatos rely on that to pair
	 * them; the order is also the focus traversal order.
	 */
	private List<java.awt.Component> componentes;
	/**
	 * Total field per CONCURSO detail id. It stays null when the scheme has no CONCURSO detail, so
	 * every use checks for null first.
	 */
	private Map<Long, AplTextField> totales;
	/**
	 * Score label per MERITO detail id, in layout order. Each label holds its cap and its CONCURSO
	 * id as client properties, and its text is the score that actualizar saves.
	 */
	private Map<Long, JLabel> puntuaciones;

	/**
	 * Set while the student combo is being filled, so that ItemHandler does not start a search for
	 * every item added.
	 */
	private boolean cargando = false;

	/**
	 * Only builds the fixed controls from the form file; data loading waits for init, which runs
	 * after the repositories are injected.
	 */
	public MeritosAlumnos(final Window padre, final CentroItemDto centroItemDto,
												final AsignaturaItemDto asignaturaItemDto, final CursoItemDto cursoItemDto,
												final Merito meritoCurso, final AlumnoCurso alumnoCurso) {
		super(padre, "jfd/MeritosAlumnos.jfd", "MeritosAlumnos");

		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		this.meritoCurso = meritoCurso;
		this.alumnoCurso = alumnoCurso;

		iniciarComponentes();
	}

	/**
	 * The base class handles its own actions first, then the four buttons are dispatched by event
	 * source.
	 */
	@Override
	public void actionPerformed(final ActionEvent evt) {
		super.actionPerformed(evt);

		if (evt.getSource() == btnEditar) {
			btnEditarActionPerformed();
		} else if (evt.getSource() == btnBorrar) {
			btnBorrarActionPerformed();
		} else if (evt.getSource() == btnRefrescar) {
			btnRefrescarActionPerformed();
		} else if (evt.getSource() == btnGuardar) {
			btnGuardarActionPerformed();
		}
	}

	/**
	 * Closing in ALTA or CONSULTA just disposes the dialog. In EDICION the user chooses: Yes saves
	 * through the save button, No drops the edits by going back to CONSULTA and redrawing
	 * meritoAlumno, and any other answer keeps the dialog open and refocuses it. Other states do
	 * nothing.
	 */
	@Override
	public void salir() {
		switch (getEstado()) {
		case ALTA:
		case CONSULTA:
			dispose();
			break;
		case EDICION: {
			final var opcion = AplOptionPane.showDialog(this,
																									Misc.getBundle("msg.guardar"),
																									Misc.getBundle("msg.salir"),
																									JOptionPane.QUESTION_MESSAGE,
																									AplOptionPane.Opcion.YES_NO_CANCEL,
																									JOptionPane.CANCEL_OPTION);
			if (opcion == JOptionPane.YES_OPTION) {
				btnGuardar.doClick();
			} else if (opcion == JOptionPane.NO_OPTION &&
								 getEstado() == Estado.EDICION) {
				setEstado(Estado.CONSULTA);
				mostrarDatos();
				ajustarControles();
			} else {
				setFoco();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * In ALTA or EDICION focus goes to the first input. With tabs, ChangeHandler is reused with a
	 * null event to focus the first input of the selected tab. CONSULTA focuses the student combo.
	 */
	@Override
	public void setFoco() {
		switch (getEstado()) {
		case ALTA, EDICION:
			if (tabbedPane == null) {
				componentes.get(0).requestFocus();
			} else {
				changeHandler.stateChanged(null);
			}
			break;
		case CONSULTA:
			cmbAlumno.requestFocus();
			break;
		default:
			pnlGeneral.requestFocus();
			break;
		}
	}

	/**
	 * Runs after every state change and every worker finishes: it restores the cursor and ends the
	 * loading display, then enables controls for the current state and sets focus.
	 */
	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		MiscComponent.setFocusEnter(getContentPane(), true);

		ajustarCarga();
		controles.activar();

		final var consulta = getEstado() == Estado.CONSULTA;
		final var edicion = getEstado() == Estado.EDICION;
		final var alta = getEstado() == Estado.ALTA;

		// Header and total fields are read-only in every state. The student combo is locked during
		// EDICION so the record being edited cannot change underneath.
		texCentro.setEnabled(false);
		texAsignatura.setEnabled(false);
		texCurso.setEnabled(false);
		texMerito.setEnabled(false);
		cmbAlumno.setEnabled(consulta || alta);
		texPuntuacionTotal.setEnabled(false);
		componentes.forEach(c -> c.setEnabled(edicion || alta));
		if (totales != null) {
			totales.forEach((id, tex) -> tex.setEnabled(false));
		}

		// Buttons follow the state: edit only from CONSULTA, delete from CONSULTA or EDICION,
		// refresh only in EDICION, save in EDICION or ALTA.
		btnEditar.setEnabled(consulta);
		btnBorrar.setEnabled(consulta || edicion);
		btnRefrescar.setEnabled(edicion);
		btnGuardar.setEnabled(edicion || alta);

		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this,
														 Misc.getBundle("msg.enDesarrolloAyuda"),
														 Misc.getBundle("msg.informacion"),
														 JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected void limpiarForm() {
		super.limpiarForm();
		meritoAlumno = null;
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Runs on the worker thread and packs the inputs into the record. For each detail id it stores
	 * an Integer array: slot 0 holds the first field, and slot 1 holds the second field for the
	 * same id. A chosen combo entry stores its detail id with {1}. Scores are taken from the
	 * labels, so FocusHandler must refresh them first. Returns the saved record, or null when the
	 * repository returns none.
	 */
	private MeritoAlumno actualizar() throws Exception {
		if (getEstado() == Estado.ALTA) {
			meritoAlumno = MeritoAlumno.builder()
																 .alumnoCurso(cmbAlumno.getSelectedItem().getAlumnoCurso())
																 .build();
		}

		// Example: detail 7 with an amount field of 3 and a days field of 20 gives 7 -> [3, 20].
		// An empty amount field with 20 days gives [null, 20], and a single empty field gives
		// [null].
		final var mapMeritos = new LinkedHashMap<Long, Integer[]>();
		final var mapPuntuaciones = new LinkedHashMap<Long, BigDecimal>();

		for (final var c : componentes) {
			if (c instanceof AplTextField tex) {
				final var id = (Long) tex.getClientProperty(ID);
				final var valores = mapMeritos.get(id);

				if (valores == null) {
					mapMeritos.put(id,
												 tex.isEmpty() ? new Integer[1] :
																				 new Integer[] {Integer.valueOf(tex.getText())});
				} else {
					final var aux = new Integer[2];

					aux[0] = valores[0];
					aux[1] = tex.isEmpty() ? null : Integer.valueOf(tex.getText());

					mapMeritos.put(id, aux);
				}
			} else {
				@SuppressWarnings("unchecked")
				final var cmb = (AplComboBox<MeritoDet>) c;

				// Index 0 is the blank entry, so a group with no choice stores nothing.
				if (cmb.getSelectedIndex() != 0) {
					mapMeritos.put(cmb.getSelectedItem().getId(), new Integer[] {1});
				}
			}
		}
		// Label texts are parsed back to numbers, so the saved scores equal what is shown, caps
		// already applied.
		for (final var meritoId : puntuaciones.keySet()) {
			mapPuntuaciones.put(meritoId,
													MiscBase.parseBigDecimal(puntuaciones.get(meritoId).getText()));
		}

		meritoAlumno.setMeritos(mapMeritos);
		meritoAlumno.setPuntuaciones(mapPuntuaciones);

		return meritoRepository.saveMeritosAlumno(meritoAlumno).orElse(null);
	}

	/**
	 * Confirmation is asked only if the switch to BAJA is accepted. On Yes the record is deleted
	 * in the background and the form is cleared for a new entry in ALTA; otherwise the dialog goes
	 * to EDICION.
	 */
	private void btnBorrarActionPerformed() {
		if (setEstado(Estado.BAJA) &&
				AplOptionPane.showDialog(this,
																 Misc.getBundle("MeritosAlumnos.msg.confirmarBorrar",
																								 cmbAlumno.getSelectedItem().toString()),
																 Misc.getBundle("msg.borrar"),
																 JOptionPane.QUESTION_MESSAGE,
																 AplOptionPane.Opcion.YES_NO,
																 JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
			cargandoDatos(Misc.getBundle("MeritosAlumnos.borrando"));

			final var worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE +
																																	 ".borrar") {

				@Override
				public Boolean construct() {
					meritoRepository.deleteMeritosAlumno(meritoAlumno.getId());
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					limpiarComponentes();
					setEstado(Estado.ALTA);
					ajustarControles();
				}
			};
			worker.queue(this);
		} else {
			setEstado(Estado.EDICION);
			ajustarControles();
		}
	}

	/**
	 * Reloads the stored record before editing so the inputs show what is saved now. When no
	 * record is found, the inputs keep their values and the state stays EDICION.
	 */
	private void btnEditarActionPerformed() {
		if (setEstado(Estado.EDICION)) {
			cargandoDatos(Misc.getBundle("MeritosAlumnos.cargando"));

			final var worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE +
																																	 ".editar") {

				@Override
				public Boolean construct() {
					meritoAlumno = meritoRepository.findMeritosAlumno(cmbAlumno.getSelectedItem()
																																		 .getAlumnoCurso()).orElse(null);

					return true;
				}

				@Override
				public void finished(final Boolean data) {
					if (data != null && meritoAlumno != null) {
						mostrarDatos();
					}

					ajustarControles();
				}
			};
			worker.queue(this);
		}
	}

	/**
	 * Moving focus to the general panel makes the current field lose focus, which runs its input
	 * verifier and FocusHandler. The explicit focusLost(null) then recomputes every score so the
	 * labels read by actualizar are current.
	 */
	private void btnGuardarActionPerformed() {
		pnlGeneral.requestFocus();
		focusHandler.focusLost(null);

		cargandoDatos(Misc.getBundle("MeritosAlumnos.guardando"));

		final var worker = new AbstractAplSwingWorker<Boolean, Integer>(CLASE +
																																		".guardar") {

			@Override
			public Boolean construct() throws Exception {
				// On a failed save the stored record is read again so that meritoAlumno matches
				// the repository, and then the original error is rethrown. A failure of that
				// second read is only logged.
				try {
					meritoAlumno = actualizar();
				} catch (final Exception e) {
					try {
						meritoAlumno =
												 meritoRepository.findMeritosAlumno(cmbAlumno.getSelectedItem()
																																		 .getAlumnoCurso()).orElse(null);
					} catch (final Exception e2) {
						AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
					}

					throw e;
				}

				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// Only a non-null result together with a record moves to CONSULTA and redraws from
				// the saved record. Otherwise the current state is kept, so the entered values
				// remain for another try.
				setEstado(data != null && meritoAlumno != null ? Estado.CONSULTA :
																												 getEstado());
				if (getEstado() == Estado.CONSULTA) {
					mostrarDatos();
				}

				ajustarControles();
			}
		};
		worker.queue(this);
	}

	/**
	 * Drops unsaved edits by reading the stored record again; without a record the inputs keep
	 * their values.
	 */
	private void btnRefrescarActionPerformed() {
		cargandoDatos(Misc.getBundle("MeritosAlumnos.refrescando"));

		final var worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE +
																																 ".refrescar") {

			@Override
			public Boolean construct() {
				meritoAlumno = meritoRepository.findMeritosAlumno(cmbAlumno.getSelectedItem()
																																	 .getAlumnoCurso()).orElse(null);

				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null && meritoAlumno != null) {
					mostrarDatos();
				}

				ajustarControles();
			}
		};
		worker.queue(this);
	}

	/**
	 * Fills the student combo for the course in the background, then loads the selected student's
	 * record. An empty list leaves the combo empty and starts no search.
	 */
	private void cargarAlumnos() {
		cmbAlumno.removeAllItems();

		final var worker = new AbstractAplSwingWorker<List<AlumnoCursoDto>, Void>(CLASE +
																																							".cargarAlumnos") {

			@Override
			protected List<AlumnoCursoDto> construct() throws Exception {
				return alumnoCursoRepository.findAlumnos(cursoItemDto.getId());
			}

			@Override
			protected void finished(final List<AlumnoCursoDto> lista) {
				if (lista.isEmpty()) {
					return;
				}

				// cargando keeps ItemHandler from searching on each selection change caused by
				// adding or preselecting items; the search runs once after the loop.
				cargando = true;

				for (final var dto : lista) {
					cmbAlumno.addItem(dto);
				}
				// The preselected student is found by comparing each combo item's id with the
				// student id of alumnoCurso. If none matches, the selection stays on the first
				// item added.
				if (alumnoCurso != null) {
					for (var i = 0; i < cmbAlumno.getItemCount(); i++) {
						if (cmbAlumno.getItemAt(i).getId().equals(alumnoCurso.getAlumno().getId())) {
							cmbAlumno.setSelectedIndex(i);
							break;
						}
					}
				}

				cargando = false;

				buscarMeritosAlumno();
			}
		};
		worker.queue(this.getContentPane());
	}

	/**
	 * Clears the inputs first so the previous student's values never show, then loads the record.
	 * A stored record gives CONSULTA with its values; no record gives ALTA with an empty form.
	 */
	private void buscarMeritosAlumno() {
		cargandoDatos();

		limpiarComponentes();

		final var worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE +
																																 ".buscarMeritosAlumno") {

			@Override
			protected Boolean construct() throws Exception {
				meritoAlumno = meritoRepository.findMeritosAlumno(cmbAlumno.getSelectedItem()
																																	 .getAlumnoCurso()).orElse(null);

				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				setEstado(data != null && meritoAlumno != null ? Estado.CONSULTA :
																												 Estado.ALTA);
				if (getEstado() == Estado.CONSULTA) {
					mostrarDatos();
				}

				ajustarControles();
			}
		};
		worker.queue(this.getContentPane());
	}

	/**
	 * Builds the input panels from the scheme's ordered details and fills componentes and
	 * puntuaciones. Every later step needs both, so this must run before any student data is
	 * shown.
	 */
	private void cargarMeritosCurso() {
		if (meritoCurso == null) {
			return;
		}

		final var detalles = new ArrayList<MeritoDet>(meritoCurso.getDetallesOrdenados());
		var inicio = 0;

		componentes = new ArrayList<>();
		puntuaciones = new LinkedHashMap<>();

		// When a CONCURSO detail exists, the list is cut into groups that each start at a CONCURSO
		// detail. Example: [C1, M1, D1, C2, M2, D2] with C1 and C2 of type CONCURSO. At i = 3 the
		// group [C1, M1, D1] is closed and inicio becomes 3; after the loop [C2, M2, D2] is added.
		// A group's first detail names its tab and its total, and the rest fill the tab.
		if (detalles.stream().anyMatch(d -> d.getTipo().equals(TipoMerito.CONCURSO))) {
			final var concursos = new ArrayList<List<MeritoDet>>();

			for (var i = 1; i < detalles.size(); i++) {
				if (detalles.get(i).getTipo().equals(TipoMerito.CONCURSO)) {
					if (inicio < i) {
						concursos.add(new ArrayList<>(detalles.subList(inicio, i)));
					}
					inicio = i;
				}
			}
			if (inicio < detalles.size()) {
				concursos.add(new ArrayList<>(detalles.subList(inicio, detalles.size())));
			}

			tabbedPane = new JTabbedPane();
			tabbedPane.addChangeListener(changeHandler);

			pnlMeritos.add(tabbedPane, "cell 0 3 6 1");

			totales = new LinkedHashMap<>();

			final var layout = (MigLayout) pnlMeritos.getLayout();
			var fila = 4;

			// Each group also gets a total row below the tabs, starting at row 4, so one row
			// constraint is appended per group. With two groups the totals sit on rows 4 and 5 and
			// the grand total on row 6.
			for (final var c : concursos) {
				tabbedPane.addTab(c.get(0).getDescripcion(),
													crearPanel(c.get(0).getId(), c.subList(1, c.size())));

				layout.setRowConstraints(layout.getRowConstraints().toString() + "[]");

				crearTotal(c.get(0), fila);
				fila++;
			}

			pnlMeritos.add(lblPuntuacionTotal, "cell 3 " + fila + " 2 1");
			pnlMeritos.add(texPuntuacionTotal, "cell 5 " + fila);
		} else {
			pnlMeritos.add(crearPanel(null, detalles), "cell 0 3 6 1");
		}

		// Focus traversal follows the order of componentes.
		controles.iniciarLista();

		this.
				setFocusTraversalPolicy(new CustomFocusPolicy(componentes.toArray(new java.awt.Component[0])));

		MiscComponent.setFocusEnter(tabbedPane == null ? this : tabbedPane, true);

		// A dialog taller than 775 pixels is fixed at 825 high and made 50 wider before packing.
		if (getPreferredSize().height > 775) {
			setPreferredSize(new Dimension(getPreferredSize().width + 50, 825));
		}
		pack();
		setLocationRelativeTo(TCap.getInstance().getPanel());
	}

	/**
	 * The blank first item means no entry of the group is chosen. The combo carries its parent
	 * MERITO id so FocusHandler can add the chosen entry's score to that merit.
	 */
	private AplComboBox<Object> crearComboBox(final Long idPadre, final List<MeritoDet> agrupar) {
		final var cmb = new AplComboBox<Object>();

		cmb.addKeyListener(getKeyHandler());
		cmb.addItemListener(itemHandler);
		cmb.addItem(" ");
		cmb.putClientProperty(ID_PADRE, idPadre);
		agrupar.forEach(elemento -> cmb.addItem(elemento));

		componentes.add(cmb);

		return cmb;
	}

	/**
	 * Lays out one panel of details inside a scroll pane. A MERITO detail opens a section with a
	 * bold title, its score label and a separator, and the details after it belong to it through
	 * idPadre. Consecutive grouped details become one combo. Other details get an amount field
	 * with a unit label, plus a second days field when a daily rate exists. An empty list gives an
	 * empty scroll pane.
	 */
	private JScrollPane crearPanel(final Long idConcurso, final List<MeritoDet> detalles) {
		final var scrollPane = new JScrollPane();
		final var pnl = new JPanel();
		var filas = "";
		var anteriorAgrupar = true;

		scrollPane.setViewportView(pnl);

		if (detalles.isEmpty()) {
			return scrollPane;
		}

		// The row spec is built first so that MigLayout has one row per placed line. A MERITO adds
		// a title row of at least 22 and a separator row, with a para gap before it after an
		// ungrouped detail and an unrel gap otherwise. A grouped detail adds a row only when the
		// spec does not already end with [].
		for (final var med : detalles) {
			filas += med.getTipo() == TipoMerito.MERITO ? Misc.buildString(anteriorAgrupar ?
																																													"unrel" :
																																													"para",
																																		 "[22:n][]",
																																		 "unrel") :
																										med.isAgrupar() && filas.endsWith("[]") ? "" : "[]";
			anteriorAgrupar = med.isAgrupar();
		}
		// The spec always begins with an unrel gap and ends with a gap of 15.
		filas = Misc.buildString(filas.startsWith("unrel") ? "" : "unrel", filas, "15");

		pnl.setLayout(new MigLayout("insets 0,hidemode 3",
																"para[30,fill][fill]para[fill][fill]para[fill][fill]0[grow,fill]para[fill]para",
																filas));

		var fila = 0;
		Long idPadre = null;
		List<MeritoDet> agrupar = null;

		for (final var med : detalles) {
			// A grouped run ends at the first ungrouped detail; its combo goes on the current row,
			// which is then used up.
			if (agrupar != null && !med.isAgrupar()) {
				pnl.add(crearComboBox(idPadre, agrupar), "cell 2 " + fila++ + " 4 1");
				agrupar = null;
			}

			if (med.getTipo() == TipoMerito.MERITO) {
				final var descripcion = new JLabel(Misc.buildString(med.getDescripcion(),
																														" ",
																														Misc.getBundle("MeritosAlumnos.maximoPuntos",
																																					 MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA,
																																																 med.getPuntuacionMaxima()))));

				descripcion.setFont(descripcion.getFont().deriveFont(descripcion.getFont().getStyle() | Font.BOLD));
				pnl.add(descripcion, "cell 0 " + fila + " 7 1");

				final var lbl = new JLabel();

				lbl.setFont(descripcion.getFont());
				lbl.putClientProperty(PUNTUACION_MAXIMA, med.getPuntuacionMaxima());
				lbl.putClientProperty(ID_CONCURSO, idConcurso);
				puntuaciones.put(med.getId(), lbl);

				pnl.add(lbl, "cell 7 " + fila++);
				// The details that follow attach their inputs to this MERITO until the next one.
				idPadre = med.getId();

				pnl.add(new JSeparator(), "cell 0 " + fila + " 8 1");
			} else {
				// Grouped details take no row of their own; they are only collected for the combo.
				if (med.isAgrupar()) {
					if (agrupar == null) {
						agrupar = new ArrayList<>();
					}
					agrupar.add(med);
					continue;
				}
				// The amount field exists only if some rate or cap is set. The unit label uses the
				// same priority as the rate chosen in crearTextField: quantity, years, hours, else
				// points.
				if (med.getPuntuacionMaxima() != null ||
						med.getPuntuacion() != null ||
						med.getPuntuacionAnual() != null ||
						med.getPuntuacionHora() != null) {
					pnl.add(new JLabel(med.getDescripcion()), "cell 1 " + fila);
					pnl.add(crearTextField(idPadre, med, false), "cell 2 " + fila);

					var texto = "";

					if (med.getPuntuacion() != null) {
						texto = "MeritosAlumnos.cantidad";
					} else if (med.getPuntuacionAnual() != null) {
						texto = "MeritosAlumnos.anios";
					} else if (med.getPuntuacionHora() != null) {
						texto = "MeritosAlumnos.horas";
					} else {
						texto = "MeritosAlumnos.puntos";
					}
					pnl.add(new JLabel(Misc.getBundle(texto)), "cell 3 " + fila);
				}
				// A daily rate adds a second field for the same detail, created right after the
				// first so the two stay adjacent in componentes.
				if (med.getPuntuacionDiaria() != null) {
					pnl.add(crearTextField(idPadre, med, true), "cell 4 " + fila);
					pnl.add(new JLabel(Misc.getBundle("MeritosAlumnos.dias")), "cell 5 " + fila);
				}
			}
			fila++;
		}
		// A grouped run at the end of the list still needs its combo.
		if (agrupar != null) {
			pnl.add(crearComboBox(idPadre, agrupar), "cell 2 " + fila + " 4 1");
			agrupar = null;
		}
		return scrollPane;
	}

	/**
	 * Creates a numeric input for one detail and stores on it everything FocusHandler needs:
	 * detail id, parent merit, whether the typed value is itself the score, one rate and the cap.
	 * The days field gets only the daily rate; the other field gets the first non-null of the
	 * quantity, yearly and hourly rates.
	 */
	private AplTextField crearTextField(final Long idPadre, final MeritoDet med,
																			final boolean isPuntuacionDiaria) {
		final var tex = new AplTextField();

		tex.addKeyListener(getKeyHandler());
		tex.setDocument(new NumericDocument(3));
		tex.setHorizontalAlignment(SwingConstants.TRAILING);
		tex.addFocusListener(focusHandler);

		tex.putClientProperty(ID, med.getId());
		tex.putClientProperty(ID_PADRE, idPadre);
		tex.putClientProperty(VALORAR, med.isValorar());

		// Only fields whose value is itself the score are checked against their cap when focus
		// leaves them.
		if (med.isValorar()) {
			tex.setInputVerifier(validatorHandler);
		}

		if (isPuntuacionDiaria) {
			tex.putClientProperty(PUNTUACION_DIARIA, med.getPuntuacionDiaria());
		} else if (med.getPuntuacion() != null) {
			tex.putClientProperty(PUNTUACION, med.getPuntuacion());
		} else if (med.getPuntuacionAnual() != null) {
			tex.putClientProperty(PUNTUACION_ANUAL, med.getPuntuacionAnual());
		} else if (med.getPuntuacionHora() != null) {
			tex.putClientProperty(PUNTUACION_HORA, med.getPuntuacionHora());
		}
		if (med.getPuntuacionMaxima() != null) {
			tex.putClientProperty(PUNTUACION_MAXIMA, med.getPuntuacionMaxima());
		}

		componentes.add(tex);

		return tex;
	}

	/**
	 * Adds the bold name and the total field of one CONCURSO group on the given row of pnlMeritos,
	 * keyed by the CONCURSO detail id that the score labels carry.
	 */
	private void crearTotal(final MeritoDet concurso, final int fila) {
		final var lbl = new JLabel(concurso.getDescripcion());

		lbl.setHorizontalAlignment(SwingConstants.TRAILING);
		lbl.setFont(lbl.getFont().deriveFont(lbl.getFont().getStyle() | Font.BOLD));

		pnlMeritos.add(lbl, "cell 3 " + fila + " 2 1");

		final var tex = new AplTextField();

		tex.setHorizontalAlignment(SwingConstants.TRAILING);
		tex.setMargin(new Insets(3, 7, 3, 18));

		totales.put(concurso.getId(), tex);

		pnlMeritos.add(tex, "cell 5 " + fila);
	}

	/**
	 * Binds the fixed controls from the form file and grants full permission.
	 */
	private void iniciarComponentes() {
		this.setPermiso(Permiso.CONTROL_TOTAL);

		getLabel("lblCentro", "lblCentro.text");
		texCentro = getTextField("texCentro", Centro.class, "nombre",
														 AbstractAplField.DocumentType.TEXT, "lblCentro.text");

		getLabel("lblAsignatura", "lblAsignatura.text");
		texAsignatura = getTextField("texAsignatura", Asignatura.class, "nombre",
																 AbstractAplField.DocumentType.TEXT, "lblAsignatura.text");

		getLabel("lblCurso", "lblCurso.text");
		texCurso = getTextField("texCurso", Curso.class, "codigo",
														AbstractAplField.DocumentType.TEXT, "lblCurso.text");

		getLabel("lblMerito", "lblMerito.text");
		texMerito = getTextField("texMerito", Merito.class, "nombre",
														 AbstractAplField.DocumentType.TEXT, "lblMerito.text");

		getLabel("lblAlumno", "lblAlumno.text");
		cmbAlumno = getComboBox("cmbAlumno", "MeritosAlumnos.cmbAlumno.toolTipText");
		cmbAlumno.addItemListener(itemHandler);

		pnlMeritos = getPanel("pnlMeritos");

		lblPuntuacionTotal = getLabel("lblPuntuacionTotal", "lblPuntuacionTotal.text");

		texPuntuacionTotal = getTextField("texPuntuacionTotal", "texPuntuacionTotal.toolTipText");
		texPuntuacionTotal.setMargin(new Insets(3, 7, 3, 18));

		// Action codes of AbstractKeyHandler, the same ones handled in KeyHandler
		btnEditar = getButton("btnEditar", null, "editar22", AbstractKeyHandler.getText(11));
		btnBorrar = getButton("btnBorrar", null, "borrar22", AbstractKeyHandler.getText(9));
		btnRefrescar = getButton("btnRefrescar", null, "refrescar22", AbstractKeyHandler.getText(13));
		btnGuardar = getButton("btnGuardar", null, "guardar22", AbstractKeyHandler.getText(14));

		setTitle(getTitulo());
	}

	/**
	 * Runs after Spring injects the repositories, so the loading that needs them happens here and
	 * not in the constructor. Panels are built before the students load because the search that
	 * follows clears and fills componentes and puntuaciones.
	 */
	@PostConstruct
	private void init() {
		texCentro.setText(centroItemDto.toString());
		texAsignatura.setText(asignaturaItemDto.toString());
		texCurso.setText(cursoItemDto.toString());
		texMerito.setText(Misc.buildString(meritoCurso.getCodigo(), " - ", meritoCurso.getNombre()));

		cargarMeritosCurso();
		cargarAlumnos();
		setVisible(true);
	}

	/**
	 * Resets every input and shows zero for every score, every CONCURSO total and the grand total.
	 */
	private void limpiarComponentes() {
		componentes.forEach(c -> {
			if (c instanceof AplTextField) {
				((AplTextField) c).setText(null);
			} else {
				((AplComboBox<?>) c).setSelectedIndex(0);
			}
		});
		puntuaciones.forEach((id, lbl) -> lbl.setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA,
																																				BigDecimal.ZERO)));
		if (totales != null) {
			totales.forEach((id,
											 tex) -> tex.setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA,
																																 BigDecimal.ZERO)));
		}
		texPuntuacionTotal.setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA, BigDecimal.ZERO));
	}

	/**
	 * Fills the inputs from meritoAlumno. A text field whose id equals that of the field just
	 * before it is the detail's second field and reads slot 1; any other field reads slot 0. A
	 * combo selects its first entry whose id is stored, or else the blank entry. Scores come from
	 * the record, not from a recomputation.
	 */
	private void mostrarDatos() {
		final var mapMeritos = meritoAlumno.getMeritos();

		Long idAnterior = null;

		for (final var c : componentes) {
			if (c instanceof AplTextField tex) {
				final var id = (Long) tex.getClientProperty(ID);
				final var valores = mapMeritos.get(id);

				if (valores != null) {
					final var indice = idAnterior != null && idAnterior.equals(id) ? 1 : 0;

					tex.setText(valores[indice] == null ? null : String.valueOf(valores[indice]));
				} else {
					tex.setText(null);
				}
				idAnterior = id;
			} else {
				@SuppressWarnings("unchecked")
				final var cmb = (AplComboBox<MeritoDet>) c;

				cmb.setSelectedIndex(0);
				for (var i = 1; i < cmb.getItemCount(); i++) {
					if (mapMeritos.containsKey(cmb.getItemAt(i).getId())) {
						cmb.setSelectedIndex(i);
						break;
					}
				}
			}
		}
		mostrarTotales(true);
	}

	/**
	 * Shows the per-merit scores, the CONCURSO totals and the grand total. With consulta true the
	 * scores come from the stored record; otherwise they come from the label texts FocusHandler
	 * has just written. Missing scores are skipped and add nothing.
	 */
	private void mostrarTotales(final boolean consulta) {
		var mapTotales = new HashMap<Long, List<BigDecimal>>();
		var total = BigDecimal.ZERO;

		for (final var meritoId : puntuaciones.keySet()) {
			final var lbl = puntuaciones.get(meritoId);
			final var aux = consulta ? meritoAlumno.getPuntuaciones().get(meritoId) :
																		MiscBase.parseBigDecimal(lbl.getText());

			if (aux == null) {
				continue;
			}

			lbl.setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA, aux));
			total = total.add(aux);

			// Scores are grouped by the CONCURSO id on their label, and only when totals exist.
			// For example, two merits of one CONCURSO scoring 1.5 and 2 give a total of 3.5.
			if (totales != null) {
				Long idConcurso = (Long) lbl.getClientProperty(ID_CONCURSO);
				var valores = mapTotales.get(idConcurso);

				if (valores == null) {
					valores = new ArrayList<>();
				}
				valores.add(aux);
				mapTotales.put(idConcurso, valores);
			}
		}
		for (final var id : mapTotales.keySet()) {
			final var aux = mapTotales.get(id).stream().reduce(BigDecimal.ZERO, BigDecimal::add);

			totales.get(id).setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA, aux));
		}
		texPuntuacionTotal.setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA, total));
	}

	/**
	 * Selecting a student loads that student's record, and selecting in a detail combo recomputes
	 * the scores. Nothing runs while cargando is set, and deselection events are ignored.
	 */
	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent evt) {
			if (evt.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (evt.getSource() == cmbAlumno) {
					buscarMeritosAlumno();
				} else if (evt.getSource() instanceof AplComboBox<?>) {
					focusHandler.focusLost(null);
				}
			}
		}
	}

	/**
	 * Forwards every key to the application-wide handler and to the base handler, then maps
	 * shortcuts to buttons for the current state. Only a handled shortcut consumes the event.
	 */
	private class KeyHandler extends DialogKeyHandler {

		private KeyHandler() {
			super(MeritosAlumnos.this);
		}

		@Override
		public void keyPressed(final KeyEvent evt) {
			TCap.getInstance().fireKeyHandler(evt);

			super.keyPressed(evt);

			// Action codes of AbstractKeyHandler: 9 borrar, 11 editar, 13 refrescar, 14 guardar
			if (getEstado() == Estado.CONSULTA) {
				switch (getAction(evt.getModifiersEx(), evt.getKeyCode())) {
				case 11:
					btnEditar.doClick();
					break;
				case 9:
					btnBorrar.doClick();
					break;
				default:
					return;
				}
			} else if (getEstado() == Estado.EDICION || getEstado() == Estado.ALTA) {
				switch (getAction(evt.getModifiersEx(), evt.getKeyCode())) {
				case 13:
					btnRefrescar.doClick();
					break;
				case 14:
					btnGuardar.doClick();
					break;
				case 9:
					btnBorrar.doClick();
					break;
				default:
					return;
				}
			} else {
				return;
			}
			evt.consume();
		}
	}

	/**
	 * Recomputes all scores whenever an input loses focus, and also when the save button or a
	 * detail combo calls it with a null event. Outside EDICION and ALTA it does nothing.
	 */
	private class FocusHandler extends FocusAdapter {

		@Override
		public void focusLost(FocusEvent evt) {
			if (getEstado() != EDICION && getEstado() != ALTA) {
				return;
			}
			if (evt != null && evt.getComponent() instanceof AplTextField) {
				final var tex = (AplTextField) evt.getComponent();
				tex.setHorizontalAlignment(SwingConstants.TRAILING);
			}

			// Each input's score is added to the list of its parent MERITO. A text field scores
			// its typed value when VALORAR is set; otherwise it scores the value times its one
			// rate (zero if none), capped by its own maximum. A combo adds its chosen entry's
			// score, or zero.
			var mapPuntuaciones = new HashMap<Long, List<BigDecimal>>();

			for (final var c : componentes) {
				var aux = BigDecimal.ZERO;
				Long idPadre;
				BigDecimal puntuacion;

				if (c instanceof AplTextField tex) {
					if (tex.isEmpty()) {
						continue;
					}

					final var valor = Integer.parseInt(tex.getText());

					idPadre = (Long) tex.getClientProperty(ID_PADRE);

					if ((BigDecimal) tex.getClientProperty(PUNTUACION) != null) {
						aux = (BigDecimal) tex.getClientProperty(PUNTUACION);
					} else if ((BigDecimal) tex.getClientProperty(PUNTUACION_ANUAL) != null) {
						aux = (BigDecimal) tex.getClientProperty(PUNTUACION_ANUAL);
					} else if ((BigDecimal) tex.getClientProperty(PUNTUACION_DIARIA) != null) {
						aux = (BigDecimal) tex.getClientProperty(PUNTUACION_DIARIA);
					} else if ((BigDecimal) tex.getClientProperty(PUNTUACION_HORA) != null) {
						aux = (BigDecimal) tex.getClientProperty(PUNTUACION_HORA);
					}

					// Example: 3 years at a yearly rate of 0.5 gives 1.5, and a field cap of 1
					// lowers it to 1.
					puntuacion = (Boolean) tex.getClientProperty(VALORAR) ? BigDecimal.valueOf(valor) :
																													aux.multiply(BigDecimal.valueOf(valor));

					if ((BigDecimal) tex.getClientProperty(PUNTUACION_MAXIMA) != null) {
						aux = (BigDecimal) tex.getClientProperty(PUNTUACION_MAXIMA);
						puntuacion = puntuacion.min(aux);
					}
				} else {
					@SuppressWarnings("unchecked")
					final var cmb = (AplComboBox<MeritoDet>) c;

					idPadre = (Long) cmb.getClientProperty(ID_PADRE);
					puntuacion = cmb.getSelectedIndex() == 0 ? BigDecimal.ZERO : cmb.getSelectedItem()
																																					 .getPuntuacion();
				}

				var valores = mapPuntuaciones.get(idPadre);

				if (valores == null) {
					valores = new ArrayList<>();
				}
				valores.add(puntuacion);
				mapPuntuaciones.put(idPadre, valores);
			}

			// Each merit's sum is capped by the merit's maximum; for example, 1 and 4.5 under a
			// cap of 5 show 5. Merits with no filled input show zero.
			for (final var id : mapPuntuaciones.keySet()) {
				final var puntuacion = mapPuntuaciones.get(id).stream()
																					.reduce(BigDecimal.ZERO, BigDecimal::add);
				final var lbl = puntuaciones.get(id);

				lbl.setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA,
																					puntuacion.min((BigDecimal) lbl.getClientProperty(PUNTUACION_MAXIMA))));
			}
			for (final var meritoId : puntuaciones.keySet()) {
				if (!mapPuntuaciones.containsKey(meritoId)) {
					final var lbl = puntuaciones.get(meritoId);

					lbl.setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA, BigDecimal.ZERO));
				}
			}

			// The totals are then rebuilt from the label texts just written.
			mostrarTotales(false);
		}

		/**
		 * While editing, a focused field is left-aligned; focusLost sets it back to trailing.
		 */
		@Override
		public void focusGained(final FocusEvent evt) {
			if ((getEstado() == EDICION || getEstado() == ALTA) && evt != null &&
					evt.getComponent() instanceof AplTextField) {
				final var tex = (AplTextField) evt.getComponent();
				tex.setHorizontalAlignment(SwingConstants.LEADING);
			}
		}
	}

	/**
	 * While editing, focuses the first text field or combo of the selected tab. The panel is
	 * reached through the tab's scroll pane and viewport, matching how crearPanel builds each tab.
	 */
	private class ChangeHandler implements ChangeListener {

		@Override
		public void stateChanged(final ChangeEvent evt) {
			if (getEstado() == EDICION || getEstado() == ALTA) {
				final int indice = tabbedPane.getSelectedIndex();
				final JScrollPane scroll = (JScrollPane) tabbedPane.getComponentAt(indice);
				final JPanel panel = (JPanel) ((JViewport) scroll.getComponent(0)).getComponent(0);

				for (final java.awt.Component c : panel.getComponents()) {
					if (c instanceof AplTextField || c instanceof AplComboBox<?>) {
						c.requestFocus();
						break;
					}
				}
			}
		}
	}

	/**
	 * After a warning, keeps focus in a VALORAR field whose typed value exceeds its cap; for
	 * example, 3 against a cap of 2 is refused. Empty fields always pass.
	 */
	private class ValidatorHandler extends InputVerifier {

		@Override
		public boolean verify(final JComponent input) {
			final var tex = (AplTextField) input;

			if (((Boolean) tex.getClientProperty(VALORAR)) && !tex.isEmpty()) {
				if (new BigDecimal(tex.getText()).compareTo((BigDecimal) tex
						.getClientProperty(PUNTUACION_MAXIMA)) > 0) {
					AplOptionPane.showDialog(getContentPane(),
																	 Misc.getBundle("MeritosAlumnos.msg.puntuacionMaxima"),
																	 Misc.getBundle("msg.aviso"),
																	 JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
			return true;
		}
	}
}
