/*
 * A dialog lists a subject's exams in a table and lets the user pick one whose questions are to be
 * copied. The constructor builds the controls, fills the table from the given list and enables
 * Accept only when there are rows. Accepting runs a background worker that may ask whether to
 * delete a new exam, then replaces the contents of the caller's map with the result of
 * examenRepository.findCopiarPreguntas. On success the dialog closes. The caller then reads
 * isAceptar, isBarajarPreguntas and isBarajarRespuestas and uses the map it passed in.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ventana para copiar las preguntas de un exámen a otro
 *
 */
@Component
@Scope("prototype")
public class CopiarPreguntas extends AbstractAplDialog {
    private static final long serialVersionUID = 1977982154261758309L;
    // Índice de columna
    private static final int CURSO = 0;
    private static final int FECHA = 1;
    private static final int DESCRIPCION = 2;
    private static final int ESTADO = 3;
    /**
     * The exam id and state are kept in the model so the selected row can be looked up.
     * iniciarTabla gives these two columns width 0, so they are never shown.
     */
    private static final int EXAMEN_ID = 4;
    private static final int ESTADO_EXAMEN = 5;

    // Clases
    @Autowired private ExamenRepository examenRepository;

    // Controles de la ventana
    private AplTable tblExamenes;
    private JButton btnAceptar;
    private JCheckBox chkBarajarPreguntas;
    private JCheckBox chkBarajarRespuestas;

    private AplTableModel modeloExamenes;

    private JLabel imagenNuevo;
    private JLabel imagenCorregido;
    private JLabel imagenCerrado;
    private JLabel imagenCerradoSinCalcular;
    private JLabel imagenDesarrolloNuevo;
    private JLabel imagenDesarrolloCorregido;
    private JLabel imagenDesarrolloCerrado;

    // Variables
    private final Map<Long, PreguntaFindValue> hPreguntas;
    private final TipoPregunta tipoPregunta;
    private final Long idAsignatura;
    /**
     * Set to true only at the end of the worker's construct, after the map has been filled. If the
     * user cancels the question, it stays false.
     */
    private boolean aceptar = false;

    /**
     * Crea la ventana
     * 
     */
    public CopiarPreguntas(final Window padre, final Long idAsignatura, final List<ExamenDto> lista,
                        final Map<Long, PreguntaFindValue> hPreguntas, final TipoPregunta tipoPregunta) {
        super(padre, "jfd/CopiarPreguntas.jfd", "CopiarPreguntas");

        this.idAsignatura = idAsignatura;
        // The map belongs to the caller. It is not copied: the worker clears and refills this same
        // instance, so the caller sees the copied questions through its own reference.
        this.hPreguntas = hPreguntas;
        this.tipoPregunta = tipoPregunta;

        // The order is required. iniciarComponentes creates tblExamenes and the state labels.
        // iniciarTabla needs the table and creates modeloExamenes. mostrarExamenes fills that
        // model using the labels. ajustarControles enables Accept from the resulting row count.
        iniciarComponentes();
        iniciarTabla();
        mostrarExamenes(lista);
        ajustarControles();
    } // constructor

    /**
     * 
     * @see Control#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base class handles the other event sources first. Only btnAceptar is dispatched
        // here.
        super.actionPerformed(e);

        if (e.getSource() == btnAceptar) {
            btnAceptarActionPerformed();
        } // if
    } // actionPerformed

    /**
     * @return the aceptar true si se han copiado las preguntas false en otro caso
     */
    public boolean isAceptar() {
        return aceptar;
    } // isAceptar()

    /**
     * @return the barajarPreguntas true si se deben barajar
     */
    public boolean isBarajarPreguntas() {
        // The dialog never reads the checkboxes itself. Their state is only exposed for the caller
        // after the dialog closes.
        return chkBarajarPreguntas.isSelected();
    } // isBarajarPreguntas()

    /**
     * @return the barajarRespuestas true si se deben barajar las respuestas
     */
    public boolean isBarajarRespuestas() {
        return chkBarajarRespuestas.isSelected();
    } // isBarajarRespuestas()

    /**
     * Sale de la ventana
     * 
     * @see com.midanix.components.control.Control#salir()
     */
    @Override
    public void salir() {
        // finished calls this after a successful copy. Disposing ends the dialog, and the caller
        // then inspects its getters.
        dispose();
    } // salir()

    /**
     * @see com.midanix.components.control.Control#setFoco()
     */
    @Override
    public void setFoco() {
        tblExamenes.requestFocus();
    } // setFoco()

    /**
     * Ajusta los controles de la ventana
     * 
     * @see AbstractAplDialog#ajustarControles()
     */
    @Override
    protected void ajustarControles() {
        // Determina el cursor
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // This also runs from the worker's finished when the copy did not complete. It therefore
        // has to bring the window back from the loading state set by cargandoDatos, not only set
        // it up at start.
        ajustarCarga();
        controles.activar();

        // With an empty list the button stays disabled. The worker's lookups by selected row are
        // then reached only when rows exist and mostrarExamenes has selected the first one.
        btnAceptar.setEnabled(tblExamenes.getRowCount() != 0);

        setFoco();
    } // ajustarControles()

    /**
     * 
     * @see com.midanix.components.control.AbstractControl#ayuda()
     */
    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                        Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    } // ayuda()

    /**
     * Crea el handler del teclado
     * 
     * @return el handler de teclado
     */
    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    } // createKeyHandler()

    /**
     * Valida el control
     * <p>
     * Devuelve null porque no hay datos que validar
     * 
     * @return siempre devuelve null
     * @see com.midanix.components.control.AbstractControl#validar(java.awt.Component)
     */
    @Override
    @SuppressWarnings("unused")
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    } // validar()

    /**
     * Copia las preguntas del examen seleccionado
     */
    private void btnAceptarActionPerformed() {
        // The loading message is shown before the worker is queued, so the window reflects the
        // pending copy while construct runs.
        cargandoDatos(Misc.getBundle("CopiarPreguntas.copiando"));

        AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".btnAceptar") {
            // Set from the user's answer and read twice afterwards: once to build the repository
            // argument and once to decide whether the exam is deleted.
            boolean borrarNuevo = false;

            @Override
            protected Boolean construct() throws Exception {
                // Si el examen es nuevo pregunta si lo quiere borrar
                EstadoExamen estado = getEstadoExamen(tblExamenes.getSelectedRow());
                // Only the two "new" states trigger the question. Exams in any other state are
                // copied directly with borrarNuevo left false.
                if (estado == EstadoExamen.NUEVO || estado == EstadoExamen.DESARROLLO_NUEVO) {
                    // Muestra mensaje
                    int opcion = ask((OptionDialog)new AplOptionPane(getContentPane(), Misc.getBundle("CopiarPreguntas.msg.borrarNuevo", getDescripcion()),
                            Misc.getBundle("CopiarPreguntas.title"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO_CANCEL, 2));

                    // Yes deletes the exam after copying. No copies and keeps it. Cancel, or
                    // closing the dialog (-1), returns false before anything is touched, so the
                    // caller's map stays as it was and finished calls ajustarControles.
                    if (opcion == JOptionPane.YES_OPTION) {
                        borrarNuevo = true;
                    }
                    else {
                        if (opcion == JOptionPane.CANCEL_OPTION || opcion == -1) {
                            return false;
                        }
                    } // if...else
                } // if

                // The map is cleared only after the user has confirmed. Its old entries are fully
                // replaced by the repository result rather than merged with it.
                hPreguntas.clear();
                // The last argument is true when the source exam is kept and false when it is
                // about to be deleted.
                hPreguntas.putAll(examenRepository.findCopiarPreguntas(idAsignatura, getExamenId(), tipoPregunta, !borrarNuevo));

                // The questions are read first. Deleting beforehand would leave
                // findCopiarPreguntas with an exam id that no longer exists.
                if (borrarNuevo) {
                    // Borra el examen
                    examenRepository.delete(getExamenId());
                } // if

                aceptar = true;
                return true;
            } // construct()

            @Override
            @SuppressWarnings("synthetic-access")
            protected void finished(final Boolean data) {
                // A null result is treated like false: the dialog stays open and its controls are
                // restored.
                if (data != null && data) {
                    salir();
                }
                else {
                    ajustarControles();
                } // if...else
            } // finished()
        };
        worker.queue(getContentPane());
    } // btnAceptarActionPerformed()

    /**
     * Devuelve la descripción del examem
     * 
     * @return the descripcion la descripción
     */
    private String getDescripcion() {
        // Reads from the currently selected row. The worker uses it to name the exam in the delete
        // question.
        return (String)modeloExamenes.getValueAt(tblExamenes.getSelectedRow(), DESCRIPCION);
    } // getDescripcion()

    /**
     * 
     * @return the estadoExamen
     */
    private EstadoExamen getEstadoExamen(final int fila) {
        // Takes an explicit row instead of the selection. The renderer calls it for every painted
        // row, not only the selected one.
        return (EstadoExamen)modeloExamenes.getValueAt(fila, ESTADO_EXAMEN);
    } // getEstadoExamen()

    /**
     * 
     * @return the examenId
     */
    private Long getExamenId() {
        return (Long)modeloExamenes.getValueAt(tblExamenes.getSelectedRow(), EXAMEN_ID);
    } // getExamenId()

    /**
     * Devuelve la imagen según el estado
     *
     * @param estadoExamen el estado del examen
     * @return the imagen
     */
    private JLabel getImagenEstado(final EstadoExamen estadoExamen) {
        JLabel imagen;

        // Each state maps to its own JLabel instance, even where icons repeat (nuevo18 for NUEVO
        // and DESARROLLO_NUEVO). One label object is therefore shared by every row in that state.
        // States not listed give null.
        switch (estadoExamen) {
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
            case NUEVO:
                imagen = imagenNuevo;
                break;
            default:
                imagen = null;
                break;
        } // switch

        return imagen;
    } // getImagenEstado()

    /**
     * Inicia los componentes de la ventana
     */
    private void iniciarComponentes() {
        // Datos de configuración
        chkBarajarPreguntas = getCheckBox("chkBarajarPreguntas", "chkBarajarPreguntas.text");
        chkBarajarRespuestas = getCheckBox("chkBarajarRespuestas", "chkBarajarRespuestas.text");

        tblExamenes = getTable("tblExamenes");

        // Imágenes de estado
        imagenNuevo = new JLabel(MiscComponent.getIcon("nuevo18.png"));
        imagenNuevo.setHorizontalAlignment(SwingConstants.CENTER);
        // JLabel is not opaque by default. Without this, the background colours set by
        // ImageLabelRenderer would not be painted.
        imagenNuevo.setOpaque(true);

        imagenCorregido = new JLabel(MiscComponent.getIcon("corregir18.png"));
        imagenCorregido.setHorizontalAlignment(SwingConstants.CENTER);
        imagenCorregido.setOpaque(true);

        imagenCerrado = new JLabel(MiscComponent.getIcon("cerrar18.png"));
        imagenCerrado.setHorizontalAlignment(SwingConstants.CENTER);
        imagenCerrado.setOpaque(true);

        imagenCerradoSinCalcular = new JLabel(MiscComponent.getIcon("cerrarSinDificultad18.png"));
        imagenCerradoSinCalcular.setHorizontalAlignment(SwingConstants.CENTER);
        imagenCerradoSinCalcular.setOpaque(true);

        imagenDesarrolloNuevo = new JLabel(MiscComponent.getIcon("nuevo18.png"));
        imagenDesarrolloNuevo.setHorizontalAlignment(SwingConstants.CENTER);
        imagenDesarrolloNuevo.setOpaque(true);

        imagenDesarrolloCorregido = new JLabel(MiscComponent.getIcon("corregir18.png"));
        imagenDesarrolloCorregido.setHorizontalAlignment(SwingConstants.CENTER);
        imagenDesarrolloCorregido.setOpaque(true);

        imagenDesarrolloCerrado = new JLabel(MiscComponent.getIcon("cerrar18.png"));
        imagenDesarrolloCerrado.setHorizontalAlignment(SwingConstants.CENTER);
        imagenDesarrolloCerrado.setOpaque(true);

        // Botonera
        btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(KeyEvent.VK_R));

        // The title and window size are set after all controls exist. The size is taken relative
        // to the main application panel.
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    } // iniciarComponentes()

    /**
     * Inicia la tabla
     */
    private void iniciarTabla() {
        // Columns are declared in the same order as the index constants above: CURSO 0 through
        // ESTADO_EXAMEN 5. The two trailing columns have blank headers because they are hidden.
        modeloExamenes = new AplTableModel(new ColumnConfig[] {
                new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblFecha.text"), Date.class),
                new ColumnConfig(Misc.getBundle("descripcion"), String.class),
                new ColumnConfig(Misc.getBundle("estado")),
                new ColumnConfig("", Long.class),
                new ColumnConfig("", EstadoExamen.class)});

        // The width array follows the column order. The final two zeros hide EXAMEN_ID and
        // ESTADO_EXAMEN.
        MiscComponent.initTable(modeloExamenes, tblExamenes, new TCapTableCellRenderer(), new int[] {12, 10, 60, 8, 0, 0},
                new int[] {2});
        tblExamenes.addMouseListener(new MouseHandler());

        // ESTADO cells hold the JLabel itself instead of text, so they need a renderer that
        // returns that label as the component.
        tblExamenes.getColumnModel().getColumn(ESTADO).setCellRenderer(new ImageLabelRenderer());

        // Altura de la línea
        tblExamenes.setRowHeight(26);
    } // iniciarTabla()

    /**
     * Muestra los examenes
     *
     * @param lista los valores a mostrar
     */
    private void mostrarExamenes(final List<ExamenDto> lista) {
        // Borra
        modeloExamenes.removeAll();

        // One array sized to the model's six columns is refilled for each exam before each addRow
        // call.
        Object[] datos = new Object[modeloExamenes.getColumnCount()];

        for (ExamenDto dto: lista) {
            datos[CURSO] = dto.getCodigoCurso();
            datos[FECHA] = TCapMisc.toDate(dto.getFecha());
            datos[DESCRIPCION] = dto.getDescripcion();
            // Both the label (for display) and the raw state (for lookups and the tooltip) are
            // stored in the same row.
            datos[ESTADO] = getImagenEstado(dto.getEstado());
            datos[EXAMEN_ID] = dto.getId();
            datos[ESTADO_EXAMEN] = dto.getEstado();

            modeloExamenes.addRow(datos);
        } // for

        // Selecciona la primera
        if (tblExamenes.getRowCount() != 0) {
            // Preselecting row 0 means getSelectedRow is valid if the user accepts right away.
            tblExamenes.setSelectedRow(0);
        } // if
    } // mostrarExamenes()

    /**
     * Maneja los eventos del ratón
     */
    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseClicked(final MouseEvent e) {
            // A double click on a selected row goes through doClick. It follows exactly the same
            // path as pressing Accept.
            if (e.getClickCount() == 2 && tblExamenes.getSelectedRow() != -1) {
                btnAceptar.doClick();
            } // if
        } // mouseClicked()
    } // class MouseHandler

    /**
     * Maneja las teclas de función
     */
    private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {
        private KeyHandler() {
            super(CopiarPreguntas.this);
        } // constructor

        @Override
        @SuppressWarnings("synthetic-access")
        public void keyPressed(final KeyEvent e) {
            // The base dialog handler processes the key first. The checks below only add the
            // Accept shortcuts.
            super.keyPressed(e);

            // Según la tecla
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42 &&
                            e.getComponent() == tblExamenes) {
                btnAceptar.doClick();
                e.consume();
            } // if

            // The VK_R action also accepts. This matches the shortcut text passed to getButton
            // when btnAceptar was created.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case KeyEvent.VK_R:
                    btnAceptar.doClick();
                    e.consume();
                    break;
                default:
                    break;
            } // switch
        } // keyPressed()
    } // class KeyHandler

    /**
     * Clase para renderizar la tabla con imágenes
     */
    private class ImageLabelRenderer extends TCapTableCellRenderer {
        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                                final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            // The value is the shared label from getImagenEstado. Its background is reset on every
            // call, because the same label may last have been painted for another row.
            JLabel imagenTabla = ((JLabel)value);

            if (isSelected) {
                imagenTabla.setBackground(SELECTED);
            }
            else {
                // Unselected rows alternate colours. For example, row 0 gets BASE, row 1
                // TABLE_SUBCOLOR and row 2 BASE again.
                if (row % 2 == 0) {
                    imagenTabla.setBackground(BASE);
                }
                else {
                    imagenTabla.setBackground(TCapMisc.TABLE_SUBCOLOR);
                } // if..else
            } // if...else

            // Muestra el mensaje del examen
            MiscComponent.setToolTip(imagenTabla, getEstadoExamen(row).toString());

            // The tooltip text comes from the hidden ESTADO_EXAMEN column of the same row. It is
            // set on the shared label just before it is returned for painting.
            return imagenTabla;
        } // getTableCellRendererComponent()
    } // class ImageLabelRenderer
} // class CopiarPreguntas
