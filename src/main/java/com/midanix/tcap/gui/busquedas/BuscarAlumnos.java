/*
 * A search dialog for course enrolments with cascading filters: centre, then subject, then course,
 * plus DNI, identifier and name fields. Choosing a centre reloads the subject combo and choosing a
 * subject reloads the course combo, each through a background worker. Results from
 * alumnoCursoRepository fill a table whose last column holds the course id. getAlumnoCurso turns
 * the selected row back into an enrolment by looking up that course id and the DNI. The cargando
 * flag is shared between the loaders and the item listener so that filling a combo does not start
 * another reload.
 */
package com.midanix.tcap.gui.busquedas;

import com.midanix.base.model.FindValue;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoFindDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean a new dialog instead of a shared singleton.
 */
@Component
@Scope("prototype")
public class BuscarAlumnos extends AbstractAplSearch<AplTextField> {

    private static final long serialVersionUID = -8037783258885398461L;

    /**
     * Column indexes into modeloTabla, in the same order as the ColumnConfig array in
     * iniciarTabla. Index 0 holds the running row number, and ID_CURSO (7) is the column marked as
     * hidden.
     */
    private static final int CENTRO = 1;

    private static final int ASIGNATURA = 2;

    private static final int CURSO = 3;

    private static final int DNI = 4;

    private static final int IDENTIFICADOR = 5;

    private static final int NOMBRE = 6;

    private static final int ID_CURSO = 7;

    /**
     * Injected after the constructor returns, so these repositories can only be used from init
     * onwards, never from the constructor or iniciarComponentes.
     */
    @Autowired
    private AlumnoCursoRepository alumnoCursoRepository;

    @Autowired
    private AsignaturaRepository asignaturaRepository;

    @Autowired
    private CentroRepository centroRepository;

    @Autowired
    private CursoRepository cursoRepository;

    /**
     * Typed Object because index 0 holds a placeholder bundle string while later entries are item
     * DTOs. The getXxxId methods depend on that layout.
     */
    private AplComboBox<Object> cmbCentro;

    private AplComboBox<Object> cmbAsignatura;

    private AplComboBox<Object> cmbCurso;

    private AplTextField texDni;

    private AplTextField texIdentificador;

    /**
     * One listener is shared by all three combos and tells them apart by event source.
     */
    private final ItemHandler itemHandler = new ItemHandler();

    /**
     * Set to true while a loader adds items, so the item events fired by addItem do not start
     * cascading reloads.
     */
    private boolean cargando = false;

    public BuscarAlumnos(final Window padre) {
        super(padre, "jfd/BuscarAlumnos.jfd", "BuscarAlumnos", null,
                                // No tiene panel especial
                                false,
                                // No tiene panel de navegación
                                false,
                                // Muestra el botón de estadisticas
                                true);
        // Must run before the focus order is set, otherwise the array would hold null components.
        iniciarComponentes();
        setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, texDni, texIdentificador,
                texDescripcion });
    }

    public AlumnoCurso getAlumnoCurso() {
        // With no row selected there is nothing to look up, so null is returned.
        if (tblResultado.getSelectedRow() == -1) {
            return null;
        }
        // The course id comes from the hidden column. Together with the DNI it identifies the
        // enrolment, and null is returned when the repository finds none.
        final Long idCurso = (Long) modeloTabla.getValueAt(tblResultado.getSelectedRow(), ID_CURSO);
        final String dni = (String) modeloTabla.getValueAt(tblResultado.getSelectedRow(), DNI);
        return alumnoCursoRepository.findByIdCursoAndDni(idCurso, dni).orElse(null);
    }

    @Deprecated
    public FindValue getFindValue() {
        // No se usa
        return null;
    }

    /** La ficha es la de Alumnos, que abre la búsqueda y muestra el alumno de la fila elegida. */
    @Override
    protected void abrirFicha() {
        // Does nothing without a selected row. It saves the parameters before dispose so they are
        // stored before the window goes away.
        if (tblResultado.getSelectedRow() != -1) {
            guardarParametros();
            dispose();
        }
    }

    @Override
    public void setFoco() {
        cmbCentro.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        // An empty table clears the status label; otherwise it shows the row count, for example 12
        // rows gives the totalAlumnos text with "12".
        lblEstado.setText(tblResultado.getRowCount() == 0 ? null
                : Misc.getBundle("totalAlumnos", String.valueOf(tblResultado.getRowCount())));
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected List<AlumnoCursoFindDto> buscarResultados() {
        // A null id for any combo means no filter on that field. The identifier is passed as a
        // number because its field is numeric.
        return alumnoCursoRepository.findAlumnosBusqueda(getCentroId(), getAsignaturaId(), getCursoId(),
                texDni.getText(), texIdentificador.getNumber(), texDescripcion.getText());
    }

    @Override
    protected void buscarUltimaPagina() {
    }

    @Override
    protected SearchKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    @Override
    protected void iniciarTabla() {
        // Configura la tabla
        modeloTabla = new AplTableModel(new ColumnConfig[] { new ColumnConfig("", Integer.class),
                new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblDni.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblIdentificador.text"), Integer.class),
                new ColumnConfig(UserData.getInstance().getFormatoAlumno().getText(), String.class),
                // Columnas ocultas
                new ColumnConfig("", Long.class) });
        MiscComponent.initBasicTable(modeloTabla, tblResultado, new TCapTableCellRenderer());
    }

    @Override
    protected boolean isNavegacion() {
        return false;
    }

    @Override
    protected void mostrarResultados(final List<?> list) {
        // Numbering continues across pages. For example, with paginaActual 2 and a page size of
        // 50, cont starts at 50 and the first row shows 51.
        int cont = (paginaActual - 1) * getPaginacion();
        Object[] datos = new Object[modeloTabla.getColumnCount()];
        for (final AlumnoCursoFindDto alumno : cast(AlumnoCursoFindDto.class, list)) {
            cont++;
            datos[0] = cont;
            datos[CENTRO] = alumno.getCodigoCentro();
            datos[ASIGNATURA] = alumno.getCodigoAsignatura();
            datos[CURSO] = alumno.getCodigoCurso();
            datos[DNI] = alumno.getDni();
            datos[IDENTIFICADOR] = alumno.getIdentificador();
            datos[NOMBRE] = alumno.getNombreCompleto();
            datos[ID_CURSO] = alumno.getIdCurso();
            modeloTabla.addRow(datos);
        }
        // The last width is 0, which fits the hidden course id column.
        MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] { 12, 15, 15, 10, 10, 30, 0 },
                new int[0]);
    }

    @Override
    protected void setValoresDefecto() {
        modeloTabla.removeAll();
        // Resetting the centre makes the item listener rebuild the subject combo, which in turn
        // resets the course combo. This holds only when the selection actually changes.
        cmbCentro.setSelectedIndex(0);
        cmbAsignatura.setSelectedIndex(0);
        lblEstado.setText(null);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
        // Returns null, so no field constraints are checked.
        return null;
    }

    private void ajustarLimpiar() {
        // El botón Limpiar estará activo solamente si hay algún dato relleno
        btnLimpiar.setEnabled(
                (cmbCentro.getSelectedIndex() != 0) || (!texDni.isEmpty()) || (!texIdentificador.isEmpty())
                        || (!texDescripcion.isEmpty()) || (tblResultado.getRowCount() != 0));
    }

    /**
     * Carga las asignaturas del centro seleccionado.
     *
     */
    private void cargarAsignaturas() {
        // construct queries the repository and finished appends the results after the placeholder
        // already in the combo. A null list leaves the combo untouched.
        AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
                CLASE + ".cargarAsignaturas") {

            @Override
            public List<AsignaturaItemDto> construct() {
                // The centre id is read when the worker runs, so it reflects the selection current
                // at that moment.
                return asignaturaRepository.findAsignaturas(getCentroId());
            }

            @Override
            public void finished(final List<AsignaturaItemDto> lista) {
                if (lista != null) {
                    for (final AsignaturaItemDto asignatura : lista) {
                        cmbAsignatura.addItem(asignatura);
                    }
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Carga los centros del usuario.
     *
     */
    private void cargarCentros() {
        AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
                CLASE + ".cargarCentros") {

            @Override
            public List<CentroItemDto> construct() {
                // Administrators and coordinators pass null to get every centre, and other users
                // get only their group's centres.
                return centroRepository
                        .findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData
                                .getInstance().getGrupo().getId());
            }

            @Override
            public void finished(final List<CentroItemDto> lista) {
                if (lista != null) {
                    // Guards the listener while centres are appended, so no subject load starts
                    // during the fill.
                    cargando = true;
                    for (final CentroItemDto centro : lista) {
                        cmbCentro.addItem(centro);
                    }
                    cargando = false;
                }
                // Runs even when the list is null. Limpiar is then disabled because no filter has
                // been chosen yet.
                ajustarControles();
                // Al cargar deja desactivado el botón de Limpiar
                btnLimpiar.setEnabled(false);
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Carga los cursos que existen en la asignatura seleccionada.
     *
     */
    private void cargarCursos() {
        AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
                CLASE + ".cargarCursos") {

            @Override
            public List<CursoItemDto> construct() {
                // Courses are filtered by the selected subject, or by null when the placeholder is
                // selected.
                return cursoRepository.findCursos(getAsignaturaId());
            }

            @Override
            public void finished(final List<CursoItemDto> lista) {
                if (lista != null) {
                    cargando = true;
                    for (final CursoItemDto curso : lista) {
                        cmbCurso.addItem(curso);
                    }
                    cargando = false;
                }
            }
        };
        worker.queue(getContentPane());
    }

    private Long getAsignaturaId() {
        // Index 0 is the "todas" placeholder and maps to null, meaning no filter. Any other index
        // is cast to the item DTO.
        return cmbAsignatura.getSelectedIndex() == 0 ? null : ((AsignaturaItemDto) cmbAsignatura.getSelectedItem())
                .getId();
    }

    private Long getCentroId() {
        return cmbCentro.getSelectedIndex() == 0 ? null : ((CentroItemDto) cmbCentro.getSelectedItem()).getId();
    }

    private Long getCursoId() {
        return cmbCurso.getSelectedIndex() == 0 ? null : ((CursoItemDto) cmbCurso.getSelectedItem()).getId();
    }

    private void iniciarComponentes() {
        // Paneles
        getPanel("pnlFiltros", "lblAlumno.text");
        // Componentes
        getLabel("lblCentro", "lblCentro.text");
        cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        cmbCentro.addItem(Misc.getBundle("todos"));
        cmbCentro.addItemListener(itemHandler);
        // The prototype value fixes the combo width so that it does not depend on the loaded item
        // texts.
        cmbCentro.setPrototypeDisplayValue("XXXXXXXXXX");

        getLabel("lblAsignatura", "lblAsignatura.text");
        cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        // Here the listener is added before the placeholder, so adding "todas" fires a SELECTED
        // event. The cmbCurso null check in the listener skips that event, because cmbCurso has
        // not been created yet.
        cmbAsignatura.addItemListener(itemHandler);
        cmbAsignatura.addItem(Misc.getBundle("todas"));
        cmbAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        getLabel("lblCurso", "lblCurso.text");
        cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cmbCurso.addItem(Misc.getBundle("todos"));
        cmbCurso.addItemListener(itemHandler);
        cmbCurso.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");

        getLabel("lblDni", "lblDni.text");
        // Binds the field's document type to the dni property of Alumno.
        texDni = getTextField("texDni", Alumno.class, "dni", AbstractAplField.DocumentType.TEXT, "texDni.toolTipText");

        getLabel("lblIdentificador", "lblIdentificador.text");
        texIdentificador = getTextField("texIdentificador", Alumno.class, "identificador",
                AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");

        // Sobrecarga el valores definidos en el jfd
        lblDescripcion.setText(UserData.getInstance().getFormatoAlumno().getText());
        // The name filter reuses texDescripcion, bound to Alumno.nombre and labelled with the
        // user's name format.
        texDescripcion.setDocumentType(Alumno.class, "nombre", AbstractAplField.DocumentType.TEXT);
        MiscComponent.setToolTip(texDescripcion, UserData.getInstance().getFormatoAlumno().getText());

        // Título del formulario
        setTitle(getTitulo());
        // Ajusta el tamaño del formulario
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    /**
     * Runs after injection, so the repositories are ready. The window is shown at once while the
     * centres load in the background.
     */
    @PostConstruct
    private void init() {
        cargarCentros();
        setVisible(true);
    }

    private class ItemHandler implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Deselection events and events raised during a fill are ignored.
            if ((e.getStateChange() == ItemEvent.SELECTED) && (!cargando)) {
                final Object componente = e.getSource();
                // Changing the centre empties the subjects and restores the placeholder, and the
                // "todas" selection this causes then clears the courses. Subjects are loaded only
                // for a real centre.
                if ((componente == cmbCentro) && (cmbAsignatura != null)) {
                    cmbAsignatura.removeAllItems();
                    cmbAsignatura.addItem(Misc.getBundle("todas"));
                    ajustarLimpiar();
                    if (cmbCentro.getSelectedIndex() != 0) {
                        cargarAsignaturas();
                    }
                } else if ((componente == cmbAsignatura) && (cmbCurso != null)) {
                    // Courses are cleared the same way, and loaded only when a real subject is
                    // chosen.
                    cmbCurso.removeAllItems();
                    cmbCurso.addItem(Misc.getBundle("todos"));
                    if (cmbAsignatura.getSelectedIndex() != 0) {
                        cargarCursos();
                    }
                }
            }
        }
    }

    private class KeyHandler extends SearchKeyHandler {

        private KeyHandler() {
            super(BuscarAlumnos.this);
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Only releases in text fields refresh Limpiar. Combo changes go through the item
            // listener instead.
            if (e.getComponent() instanceof AplTextField) {
                // Se activa el botón Limpiar si hay contenido en el texto
                ajustarLimpiar();
            }
        }
    }
}
