/*
 * Provides a Spring prototype Swing dialog for picking a centre, subject, course and topic (with
 * question type and language filters), loading the matching questions into a checkbox table and
 * deleting the marked ones after confirmation. The combos cascade: each selection runs a
 * background worker that fills the next combo, and the last one calls the next loader, from
 * cargarCentros through cargarAsignaturas and cargarCursos to cargarTemas. The cargando flag
 * silences ItemHandler while combos are filled programmatically. The loaded DTOs live in lista and
 * are also held in a hidden table column, and seleccionadas counts the marked rows. Mark, unmark,
 * checkbox edits and the space key must keep the counter, the table cells and the DTO flags in
 * step. The constructor builds the widgets, and init, which runs after injection, starts the data
 * loading.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ventana para borrar preguntas.<br>
 * Prototype.
 */
@Component
@Scope("prototype")
//==============================================================================================
public class BorrarPreguntas extends AbstractAplDialog {

    //------------------------------------------------------------------------------------------
    // Constantes.
    //------------------------------------------------------------------------------------------

    private static final long serialVersionUID = -6953945760957173292L;

    /** Columna tabla. */
    private static final int TIPO = 0;

    /** Columna tabla. */
    private static final int DIFICULTAD = 1;

    /** Columna tabla. */
    private static final int PREGUNTA = 2;

    /** Columna tabla. */
    private static final int SELECCION = 3;

    /** Columna tabla. */
    private static final int DTO = 4;

    //------------------------------------------------------------------------------------------
    // Atributos.
    //------------------------------------------------------------------------------------------

    @Autowired
    private AsignaturaRepository asignaturaRepository;
    /**
     * Field injection happens after the constructor has run, so no repository may be used before
     * init; that is why all loading starts there.
     */
    @Autowired
    private CentroRepository centroRepository;
    @Autowired
    private CursoRepository cursoRepository;
    /**
     * Used whenever getIdioma returns null, both to find questions by topic ids and optional type
     * and to delete them by topic ids plus question ids.
     */
    @Autowired
    private PreguntaRepository preguntaRepository;
    /**
     * Used instead of preguntaRepository whenever getIdioma returns a language value, both for
     * loading and for deleting.
     */
    @Autowired
    private PreguntaIdiomaRepository preguntaIdiomaRepository;

    /** Combo. */
    private AplComboBox<CentroItemDto> cmbCentro;
    /** Combo. */
    private AplComboBox<AsignaturaItemDto> cmbAsignatura;
    /** Combo. */
    private AplComboBox<CursoItemDto> cmbCurso;
    /** Combo. */
    private AplComboBox<String> cmbTema;
    /** Combo. */
    private AplComboBox<TipoPregunta> cmbTipo;
    /** Combo. */
    private AplComboBox<TipoIdiomaHoja> cmbIdioma;

    /** Etiqueta. */
    private AplLabel lblPreguntasSeleccionadas;

    /** Tabla. */
    private AplTable tblPreguntas;

    /** Botón. */
    private JButton btnVerPreguntas;

    /** Botón. */
    private JButton btnLimpiar;

    /** Botón. */
    private JButton btnMarcar;

    /** Botón. */
    private JButton btnDesmarcar;

    /** Botón. */
    private JButton btnBorrarPreguntas;

    /** Gestor de eventos combos y listas. */
    private final ItemHandler itemHandler = new ItemHandler();

    /** Dto del centro por defecto. */
    private final CentroItemDto centroItemDto;
    /** Dto de la asignatura por defecto. */
    private final AsignaturaItemDto asignaturaItemDto;
    /** Dto del curso por defecto. */
    private final CursoItemDto cursoItemDto;

    /** Temas del curso seleccionado, por título. */
    private Map<String, Tema> hTemas = new Hashtable<>();

    /** Modelo de la tabla. */
    private AplTableModel modeloPreguntas;

    /** Lista de preguntas. */
    private List<PreguntaDatosDto> lista;

    /** Para controlar las preguntas seleccionadas. */
    private int seleccionadas;

    /** Para que no efectue acciones. */
    private boolean cargando = false;

    //------------------------------------------------------------------------------------------
    // Construcción.
    //------------------------------------------------------------------------------------------

    /**
     * Constructor.
     * @param padre Ventana padre.
     * @param centroItemDto Dto del centro por defecto.
     * @param asignaturaItemDto Dto de la asignatura por defecto.
     * @param cursoItemDto Dto del curso por defecto.
     */
    public BorrarPreguntas(final Window padre, final CentroItemDto centroItemDto, final AsignaturaItemDto asignaturaItemDto,
            final CursoItemDto cursoItemDto) {
        super(padre, "jfd/BorrarPreguntas.jfd", "BorrarPreguntas");
        // The default DTOs are stored first because the loaders later pass them to setSelectedItem
        // to preselect the centre, subject and course.
        this.centroItemDto = centroItemDto;
        this.asignaturaItemDto = asignaturaItemDto;
        this.cursoItemDto = cursoItemDto;
        // Widgets must exist before iniciarTabla uses tblPreguntas and before the focus policy
        // lists the combos. ajustarControles reads combo and table counts, so it runs last. With
        // nothing loaded yet it disables everything except the combos.
        iniciarComponentes();
        iniciarTabla();
        // Focus traversal covers only the six combos; the table and buttons are reached through
        // setFoco and the key shortcuts.
        setFocusTraversalPolicy(new java.awt.Component[] {cmbCentro, cmbAsignatura, cmbCurso, cmbTema, cmbTipo, cmbIdioma});
        ajustarControles();
    }

    //------------------------------------------------------------------------------------------
    // Implementación interfaz.
    //------------------------------------------------------------------------------------------

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base class handles the event first, then the source is matched by identity.
        // KeyHandler shortcuts also arrive here, because they call doClick on these same buttons.
        super.actionPerformed(e);
        if (e.getSource() == btnVerPreguntas) {
            btnVerPreguntasActionPerformed();
        } else if (e.getSource() == btnLimpiar) {
            btnLimpiarActionPerformed();
        } else if (e.getSource() == btnMarcar) {
            btnMarcarActionPerformed();
        } else if (e.getSource() == btnDesmarcar) {
            btnDesmarcarActionPerformed();
        } else if (e.getSource() == btnBorrarPreguntas) {
            btnBorrarPreguntasActionPerformed();
        }
    }

    @Override
    public void salir() {
        // An exit with an empty table closes the dialog. With rows shown, the first exit only
        // clears the table and keeps the combos, so a second exit is needed to close.
        if (tblPreguntas.getRowCount() == 0) {
            dispose();
        } else {
            limpiarForm();
            setFoco();
        }
    }

    @Override
    public void setFoco() {
        // The first row is selected so that the space and arrow keys in KeyHandler have a row to
        // act on.
        if (tblPreguntas.getRowCount() != 0) {
            tblPreguntas.setSelectedRow(0);
            tblPreguntas.requestFocus();
        } else {
            cmbCentro.requestFocus();
        }
    }

    //------------------------------------------------------------------------------------------
    // Implementación abstractos.
    //------------------------------------------------------------------------------------------

    @Override
    protected void ajustarControles() {
        // Runs at the end of the view and delete workers, so it restores the default cursor and
        // re-derives every button from the current counts. For example, after 12 questions load,
        // Marcar, Desmarcar and Borrar are enabled and the status shows a total of 12.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();
        btnVerPreguntas.setEnabled(cmbTema.getItemCount() != 0);
        btnLimpiar.setEnabled(cmbTema.getItemCount() != 0);
        btnMarcar.setEnabled(tblPreguntas.getRowCount() != 0);
        btnDesmarcar.setEnabled(tblPreguntas.getRowCount() != 0);
        btnBorrarPreguntas.setEnabled(tblPreguntas.getRowCount() != 0);
        // A null text clears the status bar when there are no rows.
        lblEstado.setText(tblPreguntas.getRowCount() == 0 ? null
                : Misc.getBundle("totalPreguntas", new String[]{String.valueOf(tblPreguntas.getRowCount())}));
        setFoco();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
                1);
    }

    /**
     * Supplies the KeyHandler inner class, which adds row toggling, arrow navigation and the
     * button shortcuts on top of the dialog's base key handling.
     */
    protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    @Override
    protected void limpiarForm() {
        // Only the table and its labels are reset; the combos keep their values. lista and
        // seleccionadas stay as they are until the next load replaces them.
        modeloPreguntas.removeAll();
        btnMarcar.setEnabled(false);
        btnDesmarcar.setEnabled(false);
        btnBorrarPreguntas.setEnabled(false);
        lblPreguntasSeleccionadas.setText(null);
        lblEstado.setText(null);
    }

    /**
     * Returns null; there are no bean constraints to check in this dialog.
     */
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    //------------------------------------------------------------------------------------------
    // Acciones.
    //------------------------------------------------------------------------------------------

    /**
     * Borra las preguntas seleccionadas.
     */
    private void btnBorrarPreguntasActionPerformed() {
        final String msj = seleccionadas == tblPreguntas.getRowCount()
                ? Misc.getBundle("BorrarPreguntas.msg.confirmarBorrar", new String[]{getTituloTema()})
                : Misc.getBundle("BorrarPreguntas.msg.confirmarBorrarSeleccion",
                        new String[]{String.valueOf(seleccionadas), getTituloTema()});
        // Only a return of 0 starts the deletion; any other answer just returns focus to the
        // table.
        if ((AplOptionPane.showDialog(getContentPane(), msj, Misc.getBundle("BorrarPreguntas.title"),
                3, AplOptionPane.Opcion.YES_NO, 1)) == 0) {
            cargandoDatos(Misc.getBundle("BorrarPreguntas.borrando"));
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE
                    + ".btnBorrarPreguntas") {
                String totalPreguntas;

                @Override
                protected Boolean construct() throws Exception {
                    // The ids come from the selection flags in lista, not from the table cells, so
                    // every toggling path must update the DTO as well. The HashSet collapses
                    // duplicate ids, and totalPreguntas reports how many distinct ids were sent.
                    final Set<Long> ids = new HashSet<>(
                            lista.stream().filter(p -> p.isSeleccion()).map(PreguntaDatosDto::getId).collect(Collectors.toList()));
                    totalPreguntas = String.valueOf(ids.size());
                    // With no language chosen, the delete is limited to the current topic ids;
                    // with a language, only the question ids go to preguntaIdiomaRepository.
                    if (getIdioma() == null) {
                        preguntaRepository.deletePreguntas(getIdTemas(), ids);
                    } else {
                        preguntaIdiomaRepository.deleteAllById(ids);
                    }
                    return true;
                }

                @Override
                protected void finished(final Boolean data) {
                    // The success message and table clear happen only on a non-null result.
                    // ajustarControles runs in every case so the cursor and buttons are restored.
                    if (data != null) {
                        AplOptionPane.showDialog(getContentPane(),
                                Misc.getBundle("BorrarPreguntas.msg.preguntasBorradas", new String[] {totalPreguntas}),
                                Misc.getBundle("msg.informacion"), 1);
                        limpiarForm();
                    }
                    ajustarControles();
                }
            };
            worker.queue(getContentPane());
        } else {
            setFoco();
        }
    }

    /**
     * Desmarcar.
     */
    private void btnDesmarcarActionPerformed() {
        // Clears both the cell value and the DTO flag of every row and sets the counter to 0, so
        // the label and a later delete both see nothing marked.
        seleccionadas = 0;
        setPreguntasSeleccionadas();
        for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
            modeloPreguntas.setValueAt(Boolean.FALSE, i, SELECCION);
            getDto(i).setSeleccion(false);
        }
    }

    /**
     * Limpia.
     */
    private void btnLimpiarActionPerformed() {
        // Deselecting the centre produces no SELECTED event, so ItemHandler does not reload
        // anything. The dependent combos are emptied by hand and the buttons disabled until a new
        // centre is picked.
        cmbCentro.setSelectedIndex(-1);
        cmbAsignatura.removeAllItems();
        cmbCurso.removeAllItems();
        cmbTema.removeAllItems();
        btnVerPreguntas.setEnabled(false);
        btnLimpiar.setEnabled(false);
        limpiarForm();
        setFoco();
    }

    /**
     * Marcar.
     */
    private void btnMarcarActionPerformed() {
        // The counter is set to the row count, matching the TRUE written into every cell and DTO
        // below.
        seleccionadas = tblPreguntas.getRowCount();
        setPreguntasSeleccionadas();
        for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
            modeloPreguntas.setValueAt(Boolean.TRUE, i, SELECCION);
            getDto(i).setSeleccion(true);
        }
    }

    /**
     * Ver preguntas.
     */
    private void btnVerPreguntasActionPerformed() {
        // The table is cleared before the worker starts, so an empty result leaves an empty table
        // rather than stale rows.
        cargandoDatos(Misc.getBundle("cargandoPreguntas"));
        limpiarForm();
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerPreguntas") {
            @Override
            protected Boolean construct() throws Exception {
                final String idioma = getIdioma();
                // In the base language, TipoPregunta.NINGUNO is sent as null and any other type is
                // passed through. When a language is chosen, the type combo is not used and the
                // language value goes to preguntaIdiomaRepository.
                lista = idioma == null
                        ? preguntaRepository.findPreguntas(getIdTemas(), cmbTipo.getSelectedItem() == TipoPregunta.NINGUNO
                                ? null : cmbTipo.getSelectedItem())
                        : preguntaIdiomaRepository.findPreguntas(getIdTemas(), idioma);
                // mostrarPreguntas marks every row TRUE, so the counter starts at the full list
                // size, for example 12 for 12 questions.
                seleccionadas = lista.size();
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // Rows are added only when the query produced a list. An empty list shows the "no
                // questions" message, otherwise the label shows the marked count.
                if (data != null && lista != null) {
                    mostrarPreguntas();
                    if (tblPreguntas.getRowCount() == 0) {
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenPreguntas"),
                                Misc.getBundle("msg.informacion"), 1);
                    } else {
                        setPreguntasSeleccionadas();
                    }
                }
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    //------------------------------------------------------------------------------------------
    // Métodos.
    //------------------------------------------------------------------------------------------

    /**
     * Carga asignaturas.
     */
    private void cargarAsignaturas() {
        // The subject combo is emptied before the query so stale subjects never show while it
        // runs; the centre is read from cmbCentro inside the background step.
        cmbAsignatura.removeAllItems();
        AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE
                + ".cargarAsignaturas") {
            @Override
            public List<AsignaturaItemDto> construct() {
                return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
            }

            @Override
            public void finished(final List<AsignaturaItemDto> lista) {
                if (lista != null && lista.size() != 0) {
                    // cargando is raised while items are added and the default is selected so
                    // ItemHandler ignores those SELECTED events. cargarCursos is then called
                    // exactly once, explicitly, to continue the chain.
                    cargando = true;
                    for (final AsignaturaItemDto dto : lista) {
                        cmbAsignatura.addItem(dto);
                    }
                    cmbAsignatura.setSelectedItem(asignaturaItemDto);
                    cargando = false;
                    cargarCursos();
                } else {
                    // An empty or missing list clears the subject and course combos and tells the
                    // user which centre has no subjects.
                    mensajeAsignaturas();
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Carga centros.
     */
    private void cargarCentros() {
        AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE
                + ".cargarCentros") {
            @Override
            public List<CentroItemDto> construct() {
                // Administrators and coordinators pass null as the group; any other user passes
                // the id of their own group.
                return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
            }

            @Override
            public void finished(final List<CentroItemDto> lista) {
                if (lista != null && lista.size() != 0) {
                    cargando = true;
                    for (final CentroItemDto dto : lista) {
                        cmbCentro.addItem(dto);
                    }
                    cmbCentro.setSelectedItem(centroItemDto);
                    cargando = false;
                    cargarAsignaturas();
                } else {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
                            1);
                    // With no centres, the combo is left with no selection, so no subject load is
                    // triggered.
                    cmbCentro.setSelectedIndex(-1);
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Carga cursos.
     */
    private void cargarCursos() {
        // There is no else branch: an empty course list leaves cmbCurso empty and cargarTemas is
        // not called, so the topic combo stays empty.
        cmbCurso.removeAllItems();
        AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE
                + ".cargarCursos") {
            @Override
            public List<CursoItemDto> construct() {
                return cursoRepository.findCursos(getAsignaturaItemDto().getId());
            }

            @Override
            public void finished(final List<CursoItemDto> lista) {
                if (lista != null && lista.size() != 0) {
                    cargando = true;
                    for (final CursoItemDto dto : lista) {
                        cmbCurso.addItem(dto);
                    }
                    cmbCurso.setSelectedItem(cursoItemDto);
                    cargando = false;
                    cargarTemas();
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Carga los temas.
     */
    private void cargarTemas() {
        // Items are only appended here; callers rely on ItemHandler having already emptied cmbTema
        // and hTemas before the course changed.
        AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso, Void>(CLASE + ".cargarTemas") {
            @Override
            public Curso construct() {
                return cursoRepository.findById(getCursoItemDto().getId()).orElse(null);
            }

            @Override
            public void finished(final Curso curso) {
                if (curso != null) {
                    cargando = true;
                    cmbTema.addItem(Misc.getBundle("todos"));
                    curso.getTemasOrdenados().forEach(t -> {
                        cmbTema.addItem(t.getTitulo());
                        hTemas.put(t.getTitulo(), t);
                    });
                    cargando = false;
                    btnVerPreguntas.setEnabled(cmbTema.getItemCount() != 0);
                    btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * @return Asignatura cmbAsignatura.
     */
    private AsignaturaItemDto getAsignaturaItemDto() {
        // Returns null when the combo has no selection.
        return cmbAsignatura.getSelectedItem();
    }

    /**
     * @return Centro cmbCentro.
     */
    private CentroItemDto getCentroItemDto() {
        return cmbCentro.getSelectedItem();
    }

    /**
     * @return Curso cmbCurso.
     */
    private CursoItemDto getCursoItemDto() {
        return cmbCurso.getSelectedItem();
    }

    /**
     * Devuelve el dto.
     * @param fila Número de fila.
     * @return El dto de la fila seleccionada.
     */
    private PreguntaDatosDto getDto(final int fila) {
        // Reads the DTO from the hidden last column, which holds the same object that lista holds
        // for that row.
        return (PreguntaDatosDto) modeloPreguntas.getValueAt(fila, DTO);
    }

    /**
     * Devuelve el idioma seleccionado, excepto si el idioma base es el mismo que el seleccionado.
     *
     * @return El idioma seleccionado.
     */
    private String getIdioma() {
        // Returns null when the user has no base language or the chosen language equals the base
        // one. Otherwise it returns the combo value's toValue string, and both load and delete
        // switch to preguntaIdiomaRepository.
        return UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO
                || cmbIdioma.getSelectedItem() == UserData.getInstance().getIdiomaBase() ? null
                        : cmbIdioma.getSelectedItem().toValue();
    }

    /**
     * Devuelve los ids del tema seleccionado, o de todos los temas si se eligen todos.
     * @return Los ids de los temas.
     */
    private Set<Long> getIdTemas() {
        if (cmbTema.getSelectedIndex() == 0) {
            return new HashSet<>(hTemas.values().stream().map(t -> t.getId()).collect(Collectors.toList()));
        } else {
            return new HashSet<>(Arrays.asList(hTemas.get(cmbTema.getSelectedItem()).getId()));
        }
    }

    /**
     * Devuelve el título del tema seleccionado. Si todos, el código del curso.
     * @return El título del tema seleccionado.
     */
    private String getTituloTema() {
        return cmbTema.getSelectedIndex() == 0 ? cmbCurso.getSelectedItem().getCodigo()
                : hTemas.get(cmbTema.getSelectedItem()).getTitulo();
    }

    /**
     * Inicia componentes.
     */
    private void iniciarComponentes() {
        // Only the centre, subject, course, topic and language combos get itemHandler. cmbTipo has
        // none, so changing the type does not clear rows already loaded. Prototype values fix each
        // combo's preferred width without measuring its items.
        getLabel("lblCentro", "lblCentro.text");
        cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        cmbCentro.addItemListener(itemHandler);
        cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
        getLabel("lblAsignatura", "lblAsignatura.text");
        cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        cmbAsignatura.addItemListener(itemHandler);
        cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        getLabel("lblCurso", "lblCurso.text");
        cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cmbCurso.addItemListener(itemHandler);
        cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
        getLabel("lblTema", "lblTema.text");
        cmbTema = getComboBox("cmbTema", "cmbTema.toolTipText");
        cmbTema.addItemListener(itemHandler);
        cmbTema.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
        getLabel("lblTipo", "lblTipo.text");
        cmbTipo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
        AplLabel lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
        cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.valuesIdiomas(), "cmbIdioma.toolTipText");
        // The drop-down shows every language without scrolling.
        cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount());
        cmbIdioma.addItemListener(itemHandler);
        // Sin idioma base se oculta el combo de idioma y se reajustan las columnas
        if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO) {
            // The replacement column constraints set below define five label/field column pairs
            // separated by unrelated gaps, with the second and fourth fields allowed to grow.
            lblIdioma.setVisible(false);
            cmbIdioma.setVisible(false);
            ((MigLayout) ((JPanel) lblIdioma.getParent()).getLayout()).setColumnConstraints(new StringBuffer()
                    .append("[").append("fill").append("][").append("100:n,fill").append("]unrel[").append("fill")
                    .append("][").append("450:n,grow,fill").append("]unrel[").append("fill").append("][").append("150:n,fill")
                    .append("]unrel[").append("fill").append("][").append("200:n,grow,fill").append("]unrel[").append("fill")
                    .append("][").append("80,fill").append("]").toString());
        }
        // The numeric codes given to AbstractKeyHandler.getText for each button match the case
        // labels in KeyHandler.keyPressed, so changing one requires changing the other.
        btnVerPreguntas = getButton("btnVerPreguntas", "btnVerPreguntas.toolTipText", "ver22",
                new String[]{AbstractKeyHandler.getText(18)});
        btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22",
                new String[]{AbstractKeyHandler.getText(16)});
        tblPreguntas = getTable("tblPreguntas");
        lblPreguntasSeleccionadas = getLabel("lblPreguntasSeleccionadas", "");
        btnMarcar = getButton("btnMarcar", null, "marcar18", new String[]{AbstractKeyHandler.getText(20)});
        btnDesmarcar = getButton("btnDesmarcar", null, "desmarcar18", new String[]{AbstractKeyHandler.getText(22)});
        btnBorrarPreguntas = getButton("btnBorrarPreguntas", null, "borrar22", new String[]{AbstractKeyHandler.getText(9)});
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    /**
     * Inicia tabla.
     */
    private void iniciarTabla() {
        // The five columns must stay in the order of the TIPO, DIFICULTAD, PREGUNTA, SELECCION and
        // DTO constants, since every cell access uses them as indexes.
        modeloPreguntas = new AplTableModel(new ColumnConfig[]{
            new ColumnConfig(Misc.getBundle("lblTipo.text"), TipoPregunta.class),
            new ColumnConfig(Misc.getBundle("lblDificultad.text"), Integer.class),
            new ColumnConfig(Misc.getBundle("lblPregunta.text"), String.class),
            new ColumnConfig("", Boolean.class, true),
            new ColumnConfig("", PreguntaDatosDto.class),
        });
        // The DTO column gets width 0, keeping the object out of view while getDto can still read
        // it. The checkbox editor of the selection column then gets CheckBoxItemHandler, so clicks
        // update the counter and the DTO flag.
        MiscComponent.initTable(modeloPreguntas, tblPreguntas, new BorrarPreguntasTableCellRenderer(),
                new int[]{10, 8, 120, 5, 0}, new int[0]);
        ((JCheckBox) tblPreguntas.getCellEditor(SELECCION).getComponent()).addItemListener(new CheckBoxItemHandler());
    }

    @PostConstruct
    private void init() {
        // Runs after injection, so repositories are available. cargarCentros only queues its
        // worker; the type and language defaults are set meanwhile, and the language change passes
        // through ItemHandler without reloading any combo.
        cargarCentros();
        cmbTipo.setSelectedItem(TipoPregunta.NINGUNO);
        cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaBase());
        setVisible(true);
    }

    /**
     * Aviso de no existencia de asignaturas.
     */
    private void mensajeAsignaturas() {
        // Clears the subject selection and the courses, disables the query buttons, and names the
        // centre's code in the message.
        cmbAsignatura.setSelectedIndex(-1);
        cmbCurso.removeAllItems();
        btnVerPreguntas.setEnabled(false);
        btnLimpiar.setEnabled(false);
        AplOptionPane.showDialog(getContentPane(),
                Misc.getBundle("msg.noExistenAsignaturas", new String[]{cmbCentro.getSelectedItem().getCodigo()}),
                Misc.getBundle("msg.informacion"), 1);
    }

    /**
     * Muestra las preguntas en la tabla.
     */
    private void mostrarPreguntas() {
        // Stored difficulty is shifted by one for display, so a stored 0 shows as 1. Question text
        // is converted from HTML to plain text, and every row starts marked to match
        // seleccionadas.
        final Object linea[] = new Object[modeloPreguntas.getColumnCount()];
        for (final PreguntaDatosDto dto : lista) {
            linea[TIPO] = dto.getTipo().getText();
            linea[DIFICULTAD] = dto.getDificultad() + 1;
            linea[PREGUNTA] = Misc.html2text(dto.getCuestion());
            linea[SELECCION] = Boolean.TRUE;
            linea[DTO] = dto;
            modeloPreguntas.addRow(linea);
        }
    }

    /**
     * Muestra el número de preguntas seleccionadas.
     */
    private void setPreguntasSeleccionadas() {
        // Refreshes the label from the counter only; callers must update seleccionadas first.
        lblPreguntasSeleccionadas.setText(Misc.getBundle("lblPreguntasSeleccionadas.text", new String[]{String.valueOf(seleccionadas)}));
    }

    //------------------------------------------------------------------------------------------
    // Clases privadas.
    //------------------------------------------------------------------------------------------

    //==========================================================================================
    /**
     * Gestiona los eventos de los comboboxs.
     */
    private class ItemHandler implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Deselection events and events fired while cargando is set are ignored. A change of
            // centre, subject or course empties the topic combo and map. Any change, including
            // topic or language, clears loaded rows so the table never shows questions for another
            // filter. Only the three upper combos trigger a reload of the next level.
            if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
                final Object componente = e.getSource();
                if (componente != cmbTema && componente != cmbIdioma) {
                    cmbTema.removeAllItems();
                    hTemas.clear();
                }
                if (tblPreguntas.getRowCount() != 0)
                    limpiarForm();
                if (componente == cmbCentro)
                    cargarAsignaturas();
                else if (componente == cmbAsignatura)
                    cargarCursos();
                else if (componente == cmbCurso)
                    cargarTemas();
            }
        }
    }

    //==========================================================================================
    /**
     * Conmuta la selección.
     */
    private class CheckBoxItemHandler implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Acts only while the table's editor component is the checkbox. Each toggle moves the
            // counter by one, for example 12 to 11 when a tick is removed. The flag is written to
            // the DTO of the selected row, and editing is stopped so the new value is committed.
            if (tblPreguntas.getEditorComponent() instanceof JCheckBox) {
                final JCheckBox checkBox = (JCheckBox) tblPreguntas.getEditorComponent();
                if (checkBox.isSelected()) {
                    seleccionadas++;
                } else {
                    seleccionadas--;
                }
                setPreguntasSeleccionadas();
                getDto(tblPreguntas.getSelectedRow()).setSeleccion(checkBox.isSelected());
                tblPreguntas.editingStopped(null);
            }
        }
    }

    //==========================================================================================
    /**
     * Centra la columna de dificultad.
     */
    private class BorrarPreguntasTableCellRenderer extends TCapTableCellRenderer {
        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column) {
            // The cast relies on the parent renderer returning an AplTableCellRenderer.InertLabel;
            // only the difficulty column is centred.
            java.awt.Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (column == DIFICULTAD) {
                ((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
            }
            return componente;
        }
    }

    //==========================================================================================
    /**
     * Gestiona las teclas.
     */
    private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {
        //------------
        // Constructor.
        //------------

        /**
         * Constructor.
         */
        private KeyHandler() {
            // Passes the outer dialog so the base handler acts on this window.
            super(BorrarPreguntas.this);
        }

        //--------------------------------
        // Implementación de KeyListener.
        //--------------------------------

        @Override
        public void keyPressed(final KeyEvent e) {
            // The key goes first to the application-wide handler and then to the dialog's base
            // handling, before the table-specific keys below.
            TCap.getInstance().fireKeyHandler(e);
            super.keyPressed(e);
            int fila = tblPreguntas.getSelectedRow();
            // Space toggles the selected row: the current Boolean is negated in the cell, the
            // counter moves the opposite way and the DTO flag is synced. For example, a marked row
            // with 12 marked becomes unmarked with 11.
            if (fila != -1 && e.getKeyCode() == KeyEvent.VK_SPACE) {
                final Boolean sel = (Boolean) modeloPreguntas.getValueAt(fila, SELECCION);
                modeloPreguntas.setValueAt(!sel, fila, SELECCION);
                if (sel) {
                    seleccionadas--;
                } else {
                    seleccionadas++;
                }
                setPreguntasSeleccionadas();
                getDto(fila).setSeleccion(!sel);
                e.consume();
            } else if (fila != -1 && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    if (fila != 0)
                        fila--;
                } else if (fila != tblPreguntas.getRowCount() - 1) {
                    fila++;
                }
                tblPreguntas.setSelectedRow(fila);
                e.consume();
            }
            // getAction turns the modifiers and key code into a code. A matching code clicks the
            // corresponding button, which reaches actionPerformed. Any other code returns without
            // consuming the event, so the key keeps its normal behaviour.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case 9:
                    btnBorrarPreguntas.doClick();
                    break;
                case 16:
                    btnLimpiar.doClick();
                    break;
                case 18:
                    btnVerPreguntas.doClick();
                    break;
                case 20:
                    btnMarcar.doClick();
                    break;
                case 22:
                    btnDesmarcar.doClick();
                    break;
                default:
                    return;
            }
            e.consume();
        }
    }
}
