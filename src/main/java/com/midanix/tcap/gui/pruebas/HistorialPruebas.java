/*
 * Lets the user pick a centre, subject, course and question type, and lists the matching exams in
 * a table from which one exam can be opened. Loading runs as a chain of background workers: init
 * loads centres, whose completion selects one and loads subjects, which in turn selects one and
 * loads courses. ItemHandler restarts the chain from the changed combo, while the shared cargando
 * flag mutes it during programmatic filling. Values passed to the constructor preselect items
 * once. On exit, an empty table saves the chosen ids and returns to the calling window, while a
 * filled one is only cleared.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.HistorialPruebasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ConsultarPrueba;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class HistorialPruebas extends AbstractAplDialog {

    /**
     * Acts only on SELECTED events that happen outside programmatic filling. It clears any listed
     * exams, then reloads the dependent combo, so a course change only empties the table.
     */
    private class ItemHandler implements ItemListener {

        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {

                if (tblExamenes.getRowCount() != 0)
                    limpiarForm();

                if (e.getSource() == cmbCentro) {
                    cargarAsignaturas();
                } else if (e.getSource() == cmbAsignatura) {
                    cargarCursos();
                }
            }
        }
    }

    private class ImageLabelRenderer extends TCapTableCellRenderer {

        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            // The cell value is one of the shared state labels from getImagenEstado, so the same
            // instance paints every row with that state and its background must be reset on each
            // call.
            JLabel imagenTabla = (JLabel) value;
            if (isSelected)
                imagenTabla.setBackground(SELECTED);
            else if (row % 2 == 0)
                imagenTabla.setBackground(BASE);
            else
                imagenTabla.setBackground(TCapMisc.TABLE_SUBCOLOR);
            // The tooltip text comes from the EstadoExamen stored in the hidden column of the same
            // row.
            MiscComponent.setToolTip(imagenTabla, getEstadoExamen(row).toString());
            return imagenTabla;
        }
    }

    private class KeyHandler extends DialogKeyHandler {

        private KeyHandler() {
            super(HistorialPruebas.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // The application-wide handler and the base dialog handling run before this dialog's
            // own shortcuts.
            TCap.getInstance().fireKeyHandler(e);
            super.keyPressed(e);
            java.awt.Component componente = e.getComponent();

            // Exact equality means Ctrl+O works only when Ctrl is the sole modifier held.
            if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK)
                switch (e.getKeyCode()) {
                case KeyEvent.VK_O:
                    btnConsultarExamen.doClick();
                    e.consume();
                    break;
                }

            // Action codes returned by getAction
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            // Codes 42, 43 and 44 act only while the exam table has focus. Codes 16 and 18 are the
            // same ones used for the Limpiar and Ver exámenes button labels.
            case 42:
                if (componente == tblExamenes)
                    btnConsultarExamen.doClick();
                break;
            case 43:
                if (componente == tblExamenes)
                    cmbAsignatura.requestFocus();
                break;
            case 44:
                if (componente == tblExamenes)
                    cmbCurso.requestFocus();
                break;
            case 16:
                btnLimpiar.doClick();
                break;
            case 18:
                btnVerExamenes.doClick();
                break;
            }
        }
    }

    private class MouseHandler extends MouseAdapter {

        public void mouseClicked(final MouseEvent e) {
            // A double click opens the exam only if a row is actually selected.
            if (e.getClickCount() == 2)
                if (tblExamenes.getSelectedRow() != -1)
                    btnConsultarExamen.doClick();
        }
    }

    private static final long serialVersionUID = -6460982510088793790L;

    /**
     * These are column indexes into modeloExamenes and must follow the ColumnConfig order in
     * iniciarTabla. EXAMEN_ID and ESTADO_EXAMEN are given width 0 and only carry data for lookups.
     */
    private static final int TIPO = 0;

    private static final int FECHA = 1;

    private static final int DESCRIPCION = 2;

    private static final int ESTADO = 3;

    private static final int EXAMEN_ID = 4;

    private static final int ESTADO_EXAMEN = 5;

    @Autowired
    private AsignaturaRepository asignaturaRepository;

    @Autowired
    private CentroRepository centroRepository;

    @Autowired
    private CursoRepository cursoRepository;

    @Autowired
    private ExamenRepository examenRepository;

    private AplComboBox<CentroItemDto> cmbCentro;

    protected AplComboBox<AsignaturaItemDto> cmbAsignatura;

    protected AplComboBox<CursoItemDto> cmbCurso;

    private AplComboBox<TipoPregunta> cmbTipo;

    private AplTable tblExamenes;

    private JButton btnVerExamenes;

    private JButton btnLimpiar;

    private JButton btnConsultarExamen;

    /**
     * One listener instance is shared by the centre, subject and course combos and tells them
     * apart by event source.
     */
    private final ItemHandler itemHandler = new ItemHandler();

    private AplTableModel modeloExamenes;

    /**
     * Maps a subject id to its combo item, filled in cargarAsignaturas, so seleccionarAsignatura
     * can select by id.
     */
    private final Map<Long, AsignaturaItemDto> hAsignatura = new Hashtable<>();

    private final TipoPregunta tipoPregunta;

    private final CentroItemDto centroItemDto;

    /**
     * Non-final because it is set to null after its first use, so later subject reloads fall back
     * to the default selection.
     */
    private AsignaturaItemDto asignaturaItemDto;

    /**
     * Cleared after its first use just like asignaturaItemDto; while it is set, the course load
     * also runs the exam query automatically.
     */
    private CursoItemDto cursoItemDto;

    /**
     * The window to show again when the dialog closes; it may be null.
     */
    private final Window dialogo;

    /**
     * The state icon labels are created once and shared by every table row that has the same
     * state.
     */
    private JLabel imagenNuevo;

    private JLabel imagenCorregido;

    private JLabel imagenCerrado;

    private JLabel imagenCerradoSinCalcular;

    private JLabel imagenDesarrolloNuevo;

    private JLabel imagenDesarrolloCorregido;

    private JLabel imagenDesarrolloCerrado;

    /**
     * Set to true while worker callbacks fill and select combo items, so that ItemHandler does not
     * start overlapping reloads for those selections.
     */
    private boolean cargando = false;

    /**
     * On the first load the last subject and the last course are selected. After the first course
     * is chosen this way it turns false, and later loads pick the first item instead.
     */
    private boolean seleccionarUltimo = true;

    public HistorialPruebas(final Window padre) {
        // Opens with no preselection and no window to return to.
        this(padre, null, null, null, null, null);
    }

    public HistorialPruebas(final Window padre, final TipoPregunta tipoPregunta,
            final CentroItemDto centroItemDto, final AsignaturaItemDto asignaturaItemDto,
            final CursoItemDto cursoItemDto, final Window dialogo) {
        // The order matters: components must exist before the table, focus order and
        // ajustarControles use them. Data loading waits for init, because Spring injects the
        // repository fields only after the constructor returns.
        super(padre, "jfd/HistorialPruebas.jfd", "HistorialPruebas");
        this.tipoPregunta = tipoPregunta;
        this.centroItemDto = centroItemDto;
        this.asignaturaItemDto = asignaturaItemDto;
        this.cursoItemDto = cursoItemDto;
        this.dialogo = dialogo;

        iniciarComponentes();
        iniciarTabla();
        setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, cmbTipo });
        ajustarControles();
        cargarParametros();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base dialog handles its own actions first, then events from the three buttons are
        // dispatched by source.
        super.actionPerformed(e);
        if (e.getSource() == btnVerExamenes)
            btnVerExamenesActionPerformed();
        else if (e.getSource() == btnLimpiar)
            btnLimpiarActionPerformed();
        else if (e.getSource() == btnConsultarExamen)
            btnConsultarExamenActionPerformed();
    }

    /**
     * Clears the table and queries exams for the selected subject and course. It relies on both
     * being selected, and the button is enabled only when the course combo has items.
     */
    public void btnVerExamenesActionPerformed() {
        cargandoDatos(Misc.getBundle("cargandoExamenes"));
        limpiarForm();
        AbstractAplSwingWorker<List<ExamenDto>, Void> worker = new AbstractAplSwingWorker<List<ExamenDto>, Void>(CLASE + ".btnVerExamenes") {

            @Override
            public List<ExamenDto> construct() {
                return examenRepository.findExamenes(getAsignaturaItemDto().getId(),
                        getCursoItemDto().getId(),
                        cmbTipo.getSelectedItem() == TipoPregunta.NINGUNO ? null : cmbTipo.getSelectedItem());
            }

            @Override
            public void finished(final List<ExamenDto> lista) {
                // A null result leaves the table empty with no message. An empty list shows the
                // "no exams" notice. Either way, ajustarControles restores the cursor and the
                // buttons.
                if (lista != null) {
                    mostrarExamenes(lista);
                    if (tblExamenes.getRowCount() == 0)
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"),
                                Misc.getBundle("msg.informacion"),
                                JOptionPane.INFORMATION_MESSAGE);
                }
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    @Override
    public void salir() {
        // Exit is two-step: with rows listed it only clears them. Only an empty table saves the
        // selection, disposes the dialog and shows the GenerarPrueba or GenerarPruebaMatriz
        // caller, or the logo panel when there is no such caller.
        if (tblExamenes.getRowCount() == 0) {
            guardarParametros();
            dispose();
            if (dialogo instanceof GenerarPrueba)
                TCap.getInstance().mostrarFicha((GenerarPrueba) dialogo);
            else if (dialogo instanceof GenerarPruebaMatriz)
                TCap.getInstance().mostrarFicha((GenerarPruebaMatriz) dialogo);
            else
                TCap.getInstance().panelLogo();
        } else
            limpiarForm();
    }

    public void seleccionarAsignatura(final Long asignatura, final Long examen) {
        // Selects the subject by id through hAsignatura, then searches the hidden id column for
        // the exam. Setting i to the row count ends the loop at the first match.
        cmbAsignatura.setSelectedItem(hAsignatura.get(asignatura));
        if (examen != null)
            for (int i = 0; i < tblExamenes.getRowCount(); i++)
                if (getIdExamen(i).equals(examen)) {
                    tblExamenes.setSelectedRow(i);
                    i = tblExamenes.getRowCount();
                }
    }

    @Override
    public void setFoco() {
        // With an empty table the focus goes to the centre combo. Otherwise the first row is
        // selected if none is, and the table takes the focus.
        if (tblExamenes.getRowCount() == 0)
            cmbCentro.requestFocus();
        else {
            if (tblExamenes.getSelectedRow() == -1)
                tblExamenes.setSelectedRow(0);
            tblExamenes.requestFocus();
        }
    }

    @Override
    protected void ajustarControles() {
        // Restores the normal cursor after a load and enables Enter navigation. Ver exámenes and
        // Limpiar depend on the course combo having items, and opening an exam depends on the
        // table having rows.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();
        btnVerExamenes.setEnabled(cmbCurso.getItemCount() != 0);
        btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
        btnConsultarExamen.setEnabled(tblExamenes.getRowCount() != 0);
        // An empty table clears the status label. With 3 rows, for example, it shows the
        // totalExamenes text filled with "3".
        lblEstado.setText(tblExamenes.getRowCount() == 0 ? null
                : Misc.getBundle("totalExamenes", String.valueOf(tblExamenes.getRowCount())));
        setFoco();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    @Override
    protected void limpiarForm() {
        // Clears only the table and status, leaving the combos as they are.
        modeloExamenes.removeAll(); // NOSONAR
        btnConsultarExamen.setEnabled(false);
        lblEstado.setText(null);
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component campo) {
        return null;
    }

    private void btnConsultarExamenActionPerformed() {
        // Loads the full subject by the selected subject id (null if not found), then opens the
        // consultarPrueba view with the selected exam's id and state. Afterwards it re-runs the
        // exam query so the list reflects the current data.
        TCap.getBean("consultarPrueba", ConsultarPrueba.class, TCap.getInstance(), asignaturaRepository.findById(getAsignaturaItemDto().getId()).orElse(null), getIdExamen(tblExamenes.getSelectedRow()), getEstadoExamen(tblExamenes.getSelectedRow()));
        btnVerExamenesActionPerformed();
    }

    private void btnLimpiarActionPerformed() {
        // Index -1 is a deselection rather than a SELECTED event, so ItemHandler starts no reload
        // here.
        cmbCentro.setSelectedIndex(-1);
        cmbAsignatura.removeAllItems();
        cmbCurso.removeAllItems();
        btnVerExamenes.setEnabled(false);
        btnLimpiar.setEnabled(false);
        limpiarForm();
        setFoco();
    }

    private void cargarAsignaturas() {
        // The subject combo is emptied at once, and new items arrive only when the worker
        // finishes.
        cmbAsignatura.removeAllItems();
        AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
                CLASE + ".cargarAsignaturas") {

            @Override
            public List<AsignaturaItemDto> construct() {
                return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
            }

            @Override
            public void finished(final List<AsignaturaItemDto> lista) {
                // An empty or null list leads to mensajeAsignaturas. Otherwise the items are added
                // with the listener muted, and each one is also registered in hAsignatura by id.
                if (lista != null && lista.size() != 0) {
                    cargando = true;
                    for (AsignaturaItemDto dto : lista) {
                        cmbAsignatura.addItem(dto);
                        hAsignatura.put(dto.getId(), dto);
                    }
                    // The caller's subject is selected once and then dropped. Without one, the
                    // last item is chosen on the first load and the first item after that.
                    if (asignaturaItemDto != null) {
                        cmbAsignatura.setSelectedItem(asignaturaItemDto);
                        asignaturaItemDto = null;
                    } else {
                        if (seleccionarUltimo)
                            TCapMisc.selectLastItem(cmbAsignatura);
                        else
                            cmbAsignatura.setSelectedIndex(0);
                    }
                    cargando = false;
                    // Courses are loaded explicitly because the muted selection above did not
                    // reach ItemHandler.
                    cargarCursos();
                } else
                    mensajeAsignaturas();
            }
        };
        worker.queue(getContentPane());
    }

    private void cargarCentros() {
        AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
                CLASE + ".cargarCentros") {

            @Override
            public List<CentroItemDto> construct() {
                // Administrators and coordinators get every centre through a null filter. Other
                // users get only the centres of their group.
                return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
            }

            @Override
            public void finished(final List<CentroItemDto> lista) {
                if (lista != null && lista.size() != 0) {
                    cargando = true;
                    for (CentroItemDto dto : lista)
                        cmbCentro.addItem(dto);
                    // The caller's centre is selected if given, otherwise the last one. The
                    // subject load is then started by hand because selection happened while
                    // cargando was true.
                    if (centroItemDto != null)
                        cmbCentro.setSelectedItem(centroItemDto);
                    else
                        TCapMisc.selectLastItem(cmbCentro);
                    cargando = false;
                    cargarAsignaturas();
                } else {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
                            Misc.getBundle("msg.informacion"),
                            JOptionPane.INFORMATION_MESSAGE);
                    cmbCentro.setSelectedIndex(-1);
                }
            }
        };
        worker.queue(getContentPane());
    }

    private void cargarCursos() {
        cmbCurso.removeAllItems();
        AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
                CLASE + ".cargarCursos") {

            @Override
            protected List<CursoItemDto> construct() throws Exception {
                return cursoRepository.findCursos(getAsignaturaItemDto().getId());
            }

            @Override
            protected void finished(List<CursoItemDto> lista) {
                // Unlike the subject load, an empty list is accepted here: it leaves the combo
                // empty and disables both buttons.
                if (lista != null) {
                    cargando = true;
                    for (CursoItemDto dto : lista)
                        cmbCurso.addItem(dto);
                    // If the popup is open, hiding and reopening it makes it redraw with the newly
                    // added items.
                    if (cmbCurso.isPopupVisible()) {
                        cmbCurso.hidePopup();
                        cmbCurso.showPopup();
                    }
                    cargando = false;
                    btnVerExamenes.setEnabled(cmbCurso.getItemCount() != 0);
                    btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
                    // Selection happens after cargando is reset, so ItemHandler does see it,
                    // though for a course that only clears the table. A preselected course also
                    // clicks Ver exámenes to list its exams immediately.
                    if (cmbCurso.getItemCount() > 0) {
                        if (cursoItemDto != null) {
                            cmbCurso.setSelectedItem(cursoItemDto);
                            cursoItemDto = null;
                            btnVerExamenes.doClick();
                        } else if (seleccionarUltimo) {
                            TCapMisc.selectLastItem(cmbCurso);
                            seleccionarUltimo = false;
                        } else
                            cmbCurso.setSelectedIndex(0);
                    }
                }
            }
        };
        worker.queue(getContentPane());
    }

    private void cargarParametros() {
        // Reads the ids saved by guardarParametros and attaches each to its combo as the
        // "seleccionarId" client property.
        HistorialPruebasBean bean = getBean(HistorialPruebasBean.class);

        cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
        cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
        cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
    }

    private AsignaturaItemDto getAsignaturaItemDto() {
        // These getters return the current selection, which is null when nothing is selected.
        return cmbAsignatura.getSelectedItem();
    }

    private CentroItemDto getCentroItemDto() {
        return cmbCentro.getSelectedItem();
    }

    private CursoItemDto getCursoItemDto() {
        return cmbCurso.getSelectedItem();
    }

    private EstadoExamen getEstadoExamen(final int fila) {
        // The state and the id are read from the hidden columns filled by mostrarExamenes.
        return (EstadoExamen) modeloExamenes.getValueAt(fila, ESTADO_EXAMEN);
    }

    private Long getIdExamen(final int fila) {
        return (Long) modeloExamenes.getValueAt(fila, EXAMEN_ID);
    }

    /**
     * Maps an exam state to its shared icon label, and any other state to null. The test and
     * development variants use the same icon files, and the Tipo column tells them apart.
     */
    private JLabel getImagenEstado(final EstadoExamen estadoExamen) {
        JLabel imagen;

        switch (estadoExamen) {
        case NUEVO:
            imagen = imagenNuevo;
            break;
        case CORREGIDO:
            imagen = imagenCorregido;
            break;
        case CERRADO:
            imagen = imagenCerrado;
            break;
        case CERRADO_SIN_CALCULAR:
            imagen = imagenCerradoSinCalcular;
            break;
        case DESARROLLO_NUEVO:
            imagen = imagenDesarrolloNuevo;
            break;
        case DESARROLLO_CORREGIDO:
            imagen = imagenDesarrolloCorregido;
            break;
        case DESARROLLO_CERRADO:
            imagen = imagenDesarrolloCerrado;
            break;
        default:
            imagen = null;
        }
        return imagen;
    }

    private TipoPregunta getTipo(final EstadoExamen estado) {
        // Only the three DESARROLLO_ states count as development. Every other state, including
        // CERRADO_SIN_CALCULAR, is reported as TEST.
        return estado == EstadoExamen.DESARROLLO_NUEVO || estado == EstadoExamen.DESARROLLO_CORREGIDO
                || estado == EstadoExamen.DESARROLLO_CERRADO ? TipoPregunta.DESARROLLO : TipoPregunta.TEST;
    }

    private void guardarParametros() {
        // Each combo stores its selected id, or null when its index is -1, and the result is
        // written to ficheroBean for cargarParametros to read next time.
        HistorialPruebasBean bean = new HistorialPruebasBean();

        bean.setIdCentro(
                cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
        bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null
                : cmbAsignatura.getSelectedItem().getId());
        bean.setIdCurso(
                cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());

        Misc.saveBean(ficheroBean, bean);
    }

    private void iniciarComponentes() {
        getLabel("lblCentro", "lblCentro.text");
        cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        cmbCentro.addItemListener(itemHandler);
        // Prototype values give each combo a fixed width based on the placeholder length instead
        // of measuring every item.
        cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
        getLabel("lblAsignatura", "lblAsignatura.text");
        cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        cmbAsignatura.addItemListener(itemHandler);
        cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto(
                "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        getLabel("lblCurso", "lblCurso.text");
        cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cmbCurso.addItemListener(itemHandler);
        cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
        getLabel("lblTipo", "lblTipo.text");
        // cmbTipo gets no item listener, so changing the type does not clear the table and only
        // affects the next query.
        cmbTipo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
        // The button labels show the shortcuts for action codes 18 and 16, which KeyHandler maps
        // back to these buttons.
        btnVerExamenes = getButton("btnVerExamenes", "btnVerExamenes.toolTipText", "ver22",
                AbstractKeyHandler.getText(18));
        btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22",
                AbstractKeyHandler.getText(16));
        tblExamenes = getTable("tblExamenes");
        imagenNuevo = new JLabel(MiscComponent.getIcon("nuevo18.png"));
        imagenNuevo.setHorizontalAlignment(JLabel.CENTER);
        imagenNuevo.setOpaque(true);
        imagenCorregido = new JLabel(MiscComponent.getIcon("corregir18.png"));
        imagenCorregido.setHorizontalAlignment(JLabel.CENTER);
        imagenCorregido.setOpaque(true);
        imagenCerrado = new JLabel(MiscComponent.getIcon("cerrar18.png"));
        imagenCerrado.setHorizontalAlignment(JLabel.CENTER);
        imagenCerrado.setOpaque(true);
        imagenCerradoSinCalcular = new JLabel(MiscComponent.getIcon("cerrarSinDificultad18.png"));
        imagenCerradoSinCalcular.setHorizontalAlignment(JLabel.CENTER);
        imagenCerradoSinCalcular.setOpaque(true);
        imagenDesarrolloNuevo = new JLabel(MiscComponent.getIcon("nuevo18.png"));
        imagenDesarrolloNuevo.setHorizontalAlignment(JLabel.CENTER);
        imagenDesarrolloNuevo.setOpaque(true);
        imagenDesarrolloCorregido = new JLabel(MiscComponent.getIcon("corregir18.png"));
        imagenDesarrolloCorregido.setHorizontalAlignment(JLabel.CENTER);
        imagenDesarrolloCorregido.setOpaque(true);
        imagenDesarrolloCerrado = new JLabel(MiscComponent.getIcon("cerrar18.png"));
        imagenDesarrolloCerrado.setHorizontalAlignment(JLabel.CENTER);
        imagenDesarrolloCerrado.setOpaque(true);
        btnConsultarExamen = getButton("btnConsultarExamen", null, "prueba18",
                AbstractKeyHandler.getCtrlText(KeyEvent.VK_O));
    }

    private void iniciarTabla() {
        // Four visible columns are followed by the id and state columns, whose width of 0 in the
        // next call keeps them out of view.
        modeloExamenes = new AplTableModel(new ColumnConfig[] {
                new ColumnConfig(Misc.getBundle("lblTipo.text"), TipoPregunta.class),
                new ColumnConfig(Misc.getBundle("lblFecha.text"), Date.class),
                new ColumnConfig(Misc.getBundle("descripcion"), String.class),
                new ColumnConfig(Misc.getBundle("estado")),
                new ColumnConfig("", Long.class),
                new ColumnConfig("", EstadoExamen.class) });
        MiscComponent.initTable(modeloExamenes, tblExamenes, new TCapTableCellRenderer(),
                new int[] { 5, 5, 50, 5, 0, 0 });
        tblExamenes.addMouseListener(new MouseHandler());
        // Only the Estado column uses the image renderer. The row height of 26 leaves room for the
        // 18-pixel icons.
        tblExamenes.getColumnModel().getColumn(ESTADO).setCellRenderer(new ImageLabelRenderer());
        tblExamenes.setRowHeight(26);
    }

    @PostConstruct
    private void init() {
        // Runs once Spring has injected the repositories and starts the centre, subject, course
        // cascade. The type defaults to NINGUNO when the caller gave none.
        cargarCentros();
        cmbTipo.setSelectedItem(tipoPregunta == null ? TipoPregunta.NINGUNO : tipoPregunta);
    }

    private void mensajeAsignaturas() {
        // Resets the subject and course combos and disables both buttons, then names the selected
        // centre's code in the notice, so a centre must be selected when this runs.
        cmbAsignatura.setSelectedIndex(-1);
        cmbCurso.removeAllItems();
        btnVerExamenes.setEnabled(false);
        btnLimpiar.setEnabled(false);
        AplOptionPane.showDialog(getContentPane(), Misc
                .getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    private void mostrarExamenes(final List<ExamenDto> lista) {
        modeloExamenes.removeAll();// NOSONAR
        // A single array sized to the column count is refilled for each exam before addRow is
        // called. The date goes through TCapMisc.toDate, and the Tipo text is derived from the
        // state by getTipo.
        Object[] datos = new Object[modeloExamenes.getColumnCount()];

        for (ExamenDto dto : lista) {
            datos[TIPO] = getTipo(dto.getEstado()).getText();
            datos[FECHA] = TCapMisc.toDate(dto.getFecha());
            datos[DESCRIPCION] = dto.getDescripcion();
            datos[ESTADO] = getImagenEstado(dto.getEstado());
            datos[EXAMEN_ID] = dto.getId();
            datos[ESTADO_EXAMEN] = dto.getEstado();
            modeloExamenes.addRow(datos);
        }
    }
}
