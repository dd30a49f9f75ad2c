/*
 * Search dialog that filters stored questions and lists the matches in a table. The centre,
 * subject, course and topic combos cascade: picking a value clears the next combo back to its
 * "all" entry and reloads it on a background worker. The `cargando` flag mutes the item handler
 * while some of those combos are filled. A search turns each filter into a repository argument,
 * with null meaning no filter, and each result row keeps its PreguntaDto in a hidden last column.
 * The public getters rebuild item DTOs or a PreguntaFindValue from that column for the selected
 * row.
 */
package com.midanix.tcap.gui.busquedas;

import com.midanix.base.model.FindValue;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.PreguntaDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each request for the bean its own dialog instance.
 */
@Component
@Scope ("prototype")
public class BuscarPreguntas extends AbstractAplSearch<AplTextField> {
    private static final long serialVersionUID = 8803619708187713751L;

    // Columnas de la tabla de resultados
    private static final int CENTRO = 1;

    private static final int ASIGNATURA = 2;

    private static final int CURSO = 3;

    private static final int TEMA = 4;

    private static final int TIPO = 5;

    private static final int DIFICULTAD = 6;

    private static final int PREGUNTA = 7;

    private static final int RESPUESTAS = 8;

    // Filled with the observations text but shown with an empty header.
    private static final int OBSERVACIONES = 9;
    // Columna con el DTO
    private static final int DTO = 10;
    // Acceso a datos
    @Autowired
    private AsignaturaRepository asignaturaRepository;

    @Autowired
    private CentroRepository centroRepository;

    @Autowired
    private CursoRepository cursoRepository;

    @Autowired
    private PreguntaRepository preguntaRepository;

    // Controles de pantalla
    private AplComboBox<Object> cmbCentro;

    private AplComboBox<Object> cmbAsignatura;

    private AplComboBox<Object> cmbCurso;

    private AplComboBox<String> cmbTema;

    private AplComboBox<TipoPregunta> cmbTipo;

    private AplComboBox<TipoIdiomaHoja> cmbIdioma;

    private AplComboBox<Integer> cmbDificultadDesde;

    private AplComboBox<Integer> cmbDificultadHasta;

    private AplTextField texPalabrasClave;

    private AplTextField texObservaciones;

    private AplTextField texEtiquetas;
    // Handlers de eventos
    private final ItemHandler itemHandler = new ItemHandler();

    // Maps each topic title shown in cmbTema to its Tema, so getTemaId can turn the selected title
    // back into an id. It is cleared whenever the topic combo is reset.
    private final Map<String, Tema> hTemas = new Hashtable<>();
    // Variables de estado
    private boolean cargando = false;

    // Controls are built here, but no data is loaded, because the autowired repositories are only
    // set after construction; loading happens in init.
    public BuscarPreguntas(final Window padre) {
        super(padre, "jfd/BuscarPreguntas.jfd", "BuscarPreguntas", null, false, false, false);

        iniciarComponentes();

        // Tab order follows the filter layout from centre to tags.
        setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, cmbTema, cmbTipo, cmbIdioma, cmbDificultadDesde, cmbDificultadHasta, texPalabrasClave,
                texObservaciones, texEtiquetas });
    }

    public AsignaturaItemDto getAsignaturaItemDto() {
        // Each selection getter returns null when no row is selected; otherwise it reads the DTO
        // from the hidden DTO column of that row.
        if (tblResultado.getSelectedRow() != -1) {
            PreguntaDto dto = (PreguntaDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), DTO);

            return new AsignaturaItemDto(dto.getIdAsignatura(), dto.getCodigoAsignatura(), dto.getNombreAsignatura());
        } else
            return null;
    }

    public CentroItemDto getCentroItemDto() {
        if (tblResultado.getSelectedRow() != -1) {
            PreguntaDto dto = (PreguntaDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), DTO);

            return new CentroItemDto(dto.getIdCentro(), dto.getCodigoCentro(), dto.getNombreCentro());
        } else
            return null;
    }

    public CursoItemDto getCursoItemDto() {
        if (tblResultado.getSelectedRow() != -1) {
            PreguntaDto dto = (PreguntaDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), DTO);

            return new CursoItemDto(dto.getIdCurso(), dto.getCodigoCurso());
        } else
            return null;
    }

    @Deprecated
    public FindValue getFindValue() {
        // Always returns null; selection data for questions comes from getPreguntaFindValue
        // instead.
        return null;
    }

    public PreguntaFindValue getPreguntaFindValue() {
        if (tblResultado.getSelectedRow() != -1) {
            PreguntaDto dto = (PreguntaDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), DTO);

            // Carries the topic id, question id and language of the selected question.
            return new PreguntaFindValue(dto.getIdTema(), dto.getId(), dto.getIdioma());
        } else
            return null;
    }

    public void setFoco() {
        // Centro
        cmbCentro.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();

        if (cmbIdioma != null)
            cmbIdioma.setEnabled(UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO);

        // The status label is cleared when there are no rows; otherwise it shows the bundle text
        // "totalPreguntas" with the row count, for example "25" for 25 rows.
        lblEstado.setText((tblResultado.getRowCount() == 0) ? null : Misc.getBundle("totalPreguntas", String.valueOf(tblResultado.getRowCount())));
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected List<PreguntaDto> buscarResultados() {
        // Each combo at index 0 ("all") yields null, and a type of NINGUNO also becomes null, so
        // those filters are dropped. The difficulty combos hold 1..10, and getValor sends them as
        // 0..9. For example, a range of 3 to 7 is sent as 2 and 6.
        return preguntaRepository.findPreguntasBusqueda(
                getCentroId(),
                getAsignaturaId(),
                getCursoId(),
                getTemaId(),
                cmbTipo.getSelectedItem() == TipoPregunta.NINGUNO ? null : cmbTipo.getSelectedItem(),
                        getIdioma(),
                        getValor(cmbDificultadDesde),
                        getValor(cmbDificultadHasta),
                        texPalabrasClave.getText(),
                        texObservaciones.getText(),
                        texEtiquetas.getText());
    }

    @Override
    protected SearchKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    // Left empty, since isNavegacion returns false and results are not paged.
    @Override
    protected void buscarUltimaPagina() {
    }

    protected void iniciarComponentes() {
        JPanel pnlFiltros = getPanel("pnlFiltros", "lblPregunta.text");

        // Centro
        getLabel("lblCentro", "lblCentro.text");
        // The "all" entry is added before the listener is attached, so selecting it does not reach
        // the handler.
        cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        cmbCentro.addItem(Misc.getBundle("todos"));
        cmbCentro.addItemListener(itemHandler);
        // Prototype strings fix each combo's preferred width by character count, independently of
        // the items loaded later.
        cmbCentro.setPrototypeDisplayValue("XXXXXXXXXX");
        // Asignatura
        getLabel("lblAsignatura", "lblAsignatura.text");
        cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        // Here the listener is attached before "todas" is added, so ItemHandler can be called
        // while cmbCurso is still null; the null checks in the handler cover that case.
        cmbAsignatura.addItemListener(itemHandler);
        cmbAsignatura.addItem(Misc.getBundle("todas"));
        cmbAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
        // Curso
        getLabel("lblCurso", "lblCurso.text");
        cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cmbCurso.addItem(Misc.getBundle("todos"));
        cmbCurso.addItemListener(itemHandler);
        cmbCurso.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
        // Tema
        getLabel("lblTema", "lblTema.text");
        cmbTema = getComboBox("cmbTema", "cmbTema.toolTipText");
        cmbTema.addItem(Misc.getBundle("todos"));
        cmbTema.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
        // Tipo
        getLabel("lblTipo", "lblTipo.text");
        cmbTipo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
        // Idioma y dificultad
        AplLabel lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
        cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.valuesIdiomas(), "cmbIdioma.toolTipText");
        // Shows every language in the drop-down list without a scroll bar.
        cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount()); // Sólo idiomas
        AplLabel lblDificultad = getLabel("lblDificultad", "lblDificultad.text");
        AplLabel lblDificultadDesde = getLabel("lblDificultadDesde", "desde");
        cmbDificultadDesde = getComboBox("cmbDificultadDesde");
        AplLabel lblDificultadHasta = getLabel("lblDificultadHasta", "hasta");
        cmbDificultadHasta = getComboBox("cmbDificultadHasta");
        // Si no es multidioma el idioma no aparece
        if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO) {
            pnlFiltros.remove(lblIdioma);
            pnlFiltros.add(lblDificultad, "cell 10 0,alignx right,growx 0");
            JPanel pnl = (JPanel) cmbIdioma.getParent();
            pnl.remove(cmbIdioma);
            pnl.remove(lblDificultad);
            ((MigLayout) pnl.getLayout()).setColumnConstraints("[fill][30:n,fill][fill][30:n,fill]");
            pnl.add(lblDificultadDesde, "cell 0 0,alignx right,growx 0");
            pnl.add(cmbDificultadDesde, "cell 1 0");
            pnl.add(lblDificultadHasta, "cell 2 0,alignx right,growx 0");
            pnl.add(cmbDificultadHasta, "cell 3 0");
        }

        // Palabras clave
        getLabel("lblPalabrasClave", "lblTexto.text");
        texPalabrasClave = getTextField("texPalabrasClave");

        // Observaciones
        getLabel("lblObservaciones", "lblObservaciones.text");
        texObservaciones = getTextField("texObservaciones", "texObservaciones.toolTipText");

        // Etiquetas
        getLabel("lblEtiquetas", "lblEtiquetas.text");
        texEtiquetas = getTextField("texEtiquetas", "texEtiquetas.toolTipText");
        // The prompt shows example tags while the field is empty.
        texEtiquetas.setTextPrompt(Misc.getBundle("ejemploEtiquetas"));

        // Título de la ventana
        setTitle(getTitulo());

        // Tamaño de la ventana
        MiscComponent.setWindowSize(this, 6);
    }

    @Override
    protected void iniciarTabla() {
        // Column 9 has an empty header for the observations, and column 10 has an empty header for
        // the DTO.
        modeloTabla = new AplTableModel(
                new ColumnConfig("", Integer.class),
                new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblTema.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblDificultad.text"), Integer.class),
                new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig(Misc.getBundle("respuestas"), Long.class),
                new ColumnConfig("", String.class), // Oculta la columna de
                // Observaciones
                new ColumnConfig("", PreguntaDto.class));

        // The renderer centres the type and question columns.
        MiscComponent.initBasicTable(modeloTabla, tblResultado, new BuscarPreguntasTableCellRenderer());
    }

    @Override
    protected boolean isNavegacion() {
        return false;
    }

    @Override
    protected void mostrarResultados(final List<?> list) {
        // The datos array is refilled for every DTO before addRow, and i gives the visible row
        // number starting at 1.
        int i = 0;
        Object[] datos = new Object[modeloTabla.getColumnCount()];

        for (PreguntaDto dto : cast(PreguntaDto.class, list)) {
            i++;
            datos[0] = i; // #
            datos[CENTRO] = dto.getCodigoCentro();
            datos[ASIGNATURA] = dto.getCodigoAsignatura();
            datos[CURSO] = dto.getCodigoCurso();
            datos[TEMA] = dto.getTituloTema();
            datos[TIPO] = dto.getTipo().getText();
            // Stored difficulty 0..9 is shown as 1..10, so a stored 4 appears as 5.
            datos[DIFICULTAD] = dto.getDificultad() + 1; // De 0..9 a 1..10
            // The question is stored as HTML and converted to plain text for the cell.
            datos[PREGUNTA] = Misc.html2text(dto.getCuestion());
            datos[RESPUESTAS] = dto.getRespuestas();
            datos[OBSERVACIONES] = dto.getObservaciones();
            datos[DTO] = dto;
            modeloTabla.addRow(datos);
        }
        // Ajusta la anchura de las columnas
        MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] { 15, 20, 20, 60, 12, 12, 100, 12, 0, 0 });
    }

    @Override
    protected void setValoresDefecto() {
        // cmbCurso is not reset here directly; it changes only through the item handler when the
        // centre or subject selection changes.
        modeloTabla.removeAll();
        cmbCentro.setSelectedIndex(0);
        cmbAsignatura.setSelectedIndex(0);
        cmbTema.setSelectedIndex(0);
        cmbTipo.setSelectedItem(TipoPregunta.NINGUNO);
        // Selecting the base language makes getIdioma return null, so the default search does not
        // filter by language.
        cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaBase());
        // The defaults cover the full range 1..10, which is sent as 0..9.
        cmbDificultadDesde.setSelectedItem(1);
        cmbDificultadHasta.setSelectedItem(10);
        lblEstado.setText(null);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    // Loads the subjects of the selected centre on a worker and appends them after the "todas"
    // entry. It runs only when a real centre is selected, so getCentroId is not null here. Unlike
    // the centre and course loaders, it does not set cargando.
    private void cargarAsignaturas() {
        AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
            @Override
            public List<AsignaturaItemDto> construct() {
                return asignaturaRepository.findAsignaturas(getCentroId());
            }

            @Override
            public void finished(final List<AsignaturaItemDto> lista) {
                if (lista != null)
                    for (AsignaturaItemDto dto : lista)
                        cmbAsignatura.addItem(dto);
            }
        };
        worker.queue(getContentPane());
    }

    private void ajustarLimpiar() {
        // Limpiar is enabled when a centre is chosen, any text filter has text, or the table has
        // rows.
        btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() != 0 || !texPalabrasClave.isEmpty() || !texObservaciones.isEmpty() || !texEtiquetas.isEmpty() || tblResultado.getRowCount() != 0);
    }

    private void cargarCentros() {
        AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
            @Override
            public List<CentroItemDto> construct() {
                // Admins and coordinators pass null instead of the user's group id; any other user
                // passes their group id.
                return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
            }

            @Override
            public void finished(final List<CentroItemDto> lista) {
                if (lista != null) {
                    // Muting the handler keeps the added centres from triggering subject loads.
                    cargando = true;
                    for (CentroItemDto dto : lista)
                        cmbCentro.addItem(dto);
                    cargando = false;
                }
                // After the first fill, the controls are refreshed and Limpiar is left disabled
                // because no filter is set yet.
                ajustarControles();
                btnLimpiar.setEnabled(false);
            }
        };
        worker.queue(getContentPane());
    }

    private void cargarCursos() {
        AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {
            @Override
            public List<CursoItemDto> construct() {
                // Called only when a subject other than "todas" is selected, so the subject id is
                // not null.
                return cursoRepository.findCursos(getAsignaturaId());
            }

            @Override
            public void finished(final List<CursoItemDto> lista) {
                if (lista != null) {
                    cargando = true;
                    for (CursoItemDto dto : lista)
                        cmbCurso.addItem(dto);
                    cargando = false;
                }
            }
        };
        worker.queue(getContentPane());
    }

    private void cargarDatos() {
        cmbTipo.setSelectedItem(TipoPregunta.NINGUNO);
        // Both difficulty combos get the values 1 to 10; the repository receives them minus one.
        for (int i = 0; i < 10; i++) {
            cmbDificultadDesde.addItem((i + 1));
            cmbDificultadHasta.addItem((i + 1));
        }
        cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaBase());
        cmbDificultadDesde.setSelectedItem(1);
        cmbDificultadHasta.setSelectedItem(10);
    }

    private void cargarTemas() {
        // Loads the selected course with findById and lists its topics in the order
        // getTemasOrdenados returns. An absent course maps to null, and finished then adds
        // nothing.
        AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso, Void>(CLASE + ".cargarTemas") {
            @Override
            public Curso construct() {
                return cursoRepository.findById(getCursoId()).orElse(null);
            }

            @Override
            public void finished(final Curso curso) {
                if (curso != null)
                    for (Tema tema : curso.getTemasOrdenados()) {
                        cmbTema.addItem(tema.getTitulo());
                        // Titles are map keys, so a later topic with the same title replaces the
                        // earlier one in hTemas.
                        hTemas.put(tema.getTitulo(), tema);
                    }
            }
        };
        worker.queue(getContentPane());
    }

    private Long getAsignaturaId() {
        // Index 0 is the "todas" entry and maps to null, meaning no subject filter; getCentroId
        // and getCursoId follow the same rule.
        return (cmbAsignatura.getSelectedIndex() == 0) ? null : ((AsignaturaItemDto) cmbAsignatura.getSelectedItem()).getId();
    }

    private Long getCentroId() {
        return (cmbCentro.getSelectedIndex() == 0) ? null : ((CentroItemDto) cmbCentro.getSelectedItem()).getId();
    }

    private Long getCursoId() {
        return (cmbCurso.getSelectedIndex() == 0) ? null : ((CursoItemDto) cmbCurso.getSelectedItem()).getId();
    }

    private String getIdioma() {
        // Si no es multidioma no hay que filtrar
        return (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO) || (cmbIdioma.getSelectedItem() == UserData.getInstance().getIdiomaBase()) ? null : cmbIdioma
                .getSelectedItem().toValue();
    }

    private Long getTemaId() {
        // Index 0 means all topics. Otherwise the selected title is looked up in hTemas, which
        // cargarTemas filled with the same titles.
        return (cmbTema.getSelectedIndex() == 0) ? null : hTemas.get(cmbTema.getSelectedItem()).getId();
    }

    private Integer getValor(final AplComboBox<Integer> combo) {
        // Converts the shown 1..10 back to the stored 0..9; selecting 10 gives 9.
        return (combo.getSelectedItem() - 1);
    }

    // Runs after Spring has injected the repositories. It fills the fixed combos, starts loading
    // centres on a worker and shows the dialog while that load is in progress.
    @PostConstruct
    private void init() {
        cargarDatos();
        cargarCentros();
        setVisible(true);
    }

    private class BuscarPreguntasTableCellRenderer extends TCapTableCellRenderer {
        public BuscarPreguntasTableCellRenderer() {
            // The constructor passes the PREGUNTA column index to TCapTableCellRenderer.
            super(new int[] { PREGUNTA });
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            // Only alignment is changed here, and only for the type and question columns; every
            // other cell keeps the base renderer's output.
            java.awt.Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (column == TIPO)
                ((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(JLabel.CENTER);
            if (column == PREGUNTA)
                ((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(JLabel.CENTER);
            return componente;
        }
    }

    // One instance is shared by the centre, subject and course combos, and it tells them apart by
    // the event source.
    private class ItemHandler implements ItemListener {
        public ItemHandler() {
            // Nothing to do
        }

        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Only SELECTED events are handled, and none while cargando is set.
            if ((e.getStateChange() == ItemEvent.SELECTED) && !cargando) {
                Object componente = e.getSource();

                if (componente == cmbCentro) {
                    if (cmbAsignatura != null) {
                        // Clearing a combo and re-adding its "all" entry returns it to index 0;
                        // with a standard Swing combo model this raises a new selection event for
                        // that combo, which then resets the next combo in the chain.
                        cmbAsignatura.removeAllItems();
                        cmbAsignatura.addItem(Misc.getBundle("todas"));
                        ajustarLimpiar();
                        if (cmbCentro.getSelectedIndex() != 0)
                            cargarAsignaturas();
                    }
                } else if (componente == cmbAsignatura) {
                    if (cmbCurso != null) {
                        cmbCurso.removeAllItems();
                        cmbCurso.addItem(Misc.getBundle("todos"));
                        if (cmbAsignatura.getSelectedIndex() != 0)
                            cargarCursos();
                    }
                } else if (componente == cmbCurso)
                    if (cmbTema != null) {
                        cmbTema.removeAllItems();
                        cmbTema.addItem(Misc.getBundle("todos"));
                        // Old topics are dropped from the map together with the combo items, so
                        // getTemaId cannot return an id from a previous course.
                        hTemas.clear();
                        if (cmbCurso.getSelectedIndex() != 0)
                            cargarTemas();
                    }
            }
        }
    }

    // Only key releases in text fields update Limpiar, since typing changes the text-filter part
    // of its condition.
    private class KeyHandler extends SearchKeyHandler {
        private KeyHandler() {
            super(BuscarPreguntas.this);
        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getComponent() instanceof AplTextField)
                ajustarLimpiar();
        }
    }
}
