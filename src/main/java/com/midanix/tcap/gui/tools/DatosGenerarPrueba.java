/*
 * Modal question-picking dialog that works in two modes, chosen by whether listaPregunta is null.
 * With a candidate list, rows from hPreguntas start checked and the other candidates start
 * unchecked; the user ticks questions, sees counters against totalPreguntas and can highlight rows
 * by typed tags. Accepting writes the ticked rows back into the caller's hPreguntas map. Without a
 * list, only the questions already in hPreguntas are shown, and the user reorders them by buttons
 * or drag; closing or previewing the whole test stores each row index as that question's orden.
 * The table model is the shared state, reached through the column constants, and construction must
 * build components and the table before loading rows.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection a fresh dialog, which matters because the constructor takes
 * per-call lists and maps.
 */
@Component
@Scope("prototype")
public class DatosGenerarPrueba extends AbstractAplDialog {

    /**
     * Reacts to the selection check box editor toggling. It keeps the seleccionadas counter in
     * step with the table and stamps newly ticked questions with the current time as their orden.
     */
    private class CheckBoxItemHandler implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Only the check box editor changes the count, but the counter labels are refreshed
            // either way.
            if (tblPreguntas.getEditorComponent() instanceof JCheckBox) {
                JCheckBox checkBox = (JCheckBox) tblPreguntas.getEditorComponent();
                int fila = tblPreguntas.getSelectedRow();
                if (checkBox.isSelected()) {
                    // TEST questions with more than one correct answer cannot be ticked: editing
                    // is stopped before the value is forced back to false, so the open editor
                    // cannot write true over it afterwards, and the counter is left untouched.
                    if (tipo == TipoPregunta.TEST && getFindValue(fila).getCorrectas() != null && getFindValue(fila).getCorrectas() > 1) {
                        tblPreguntas.editingStopped(null);
                        modeloPreguntas.setValueAt(false, fila, SELECCION);
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("DatosGenerarPrueba.msg.multirespuesta"), Misc.getBundle("msg.informacion"), 1);
                        return;
                    }
                    seleccionadas++;
                    getFindValue(fila).setOrden(new Date().getTime());
                } else {
                    seleccionadas--;
                }
            }
            setPreguntasSeleccionadas(seleccionadas);
            tblPreguntas.editingStopped(null);
        }
    }

    /**
     * Colours a row by how it stands against the rules, not by column. Rows that fail isEditable
     * or exceed respuestasMaximas always get ERROR, even when selected. Other rows get the
     * selection colour, the tag-match colour or BASE.
     */
    private class DatosGenerarPruebaTableCellRenderer extends TCapTableCellRenderer {

        @Override
        protected Color getBackgroundColor(boolean isSelected, int row, int column) {
            if (isSelected && isEditable(row) && !isRespuestaMaxima(row)) {
                return TCapMisc.IMPORT_SELECTED_COLOR;
            }
            if (isEditable(row) && !isRespuestaMaxima(row)) {
                if (isCoinicideEtiqueta(row)) {
                    return COLOR_ETIQUETA;
                }
                return BASE;
            }
            return ERROR;
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            java.awt.Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The check box, tags and topics columns are centred; all other columns keep the
            // renderer's default alignment.
            if (column == SELECCION || column == ETIQUETAS || column == TEMAS) {
                ((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
            }
            return componente;
        }

    }

    /**
     * Table model that renumbers the position column after a drag and limits editing to the
     * selection check box.
     */
    private class DatosGenerarPruebaTableModel extends AplTableModel {

        private static final long serialVersionUID = -4721330108506135476L;

        public DatosGenerarPruebaTableModel(ColumnConfig... config) {
            super(config);
        }

        @Override
        public void dragRow(int fromIndex, int toIndex) {
            // The row is moved first, so reordenar numbers the rows in their new order.
            super.dragRow(fromIndex, toIndex);
            reordenar();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Editing is allowed only in candidate mode, and only when the question has no
            // correct-answer count or passes isEditable.
            if (column == SELECCION && listaPregunta != null && (getFindValue(row).getCorrectas() == null || isEditable(row))) {
                return true;
            }
            return false;
        }

    }

    /**
     * Dialog key handler that adds check box toggling with space, Tab out of the table, clamped
     * arrow navigation and shortcuts for the dialog's buttons.
     */
    private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {

        private KeyHandler() {
            super(DatosGenerarPrueba.this);
        }

        @Override
        public void keyPressed(KeyEvent e) {
            super.keyPressed(e);
            int fila = tblPreguntas.getSelectedRow();
            // Space toggles the check box directly in the model and adjusts the counter the same
            // way the item listener does, then consumes the key so the table does not handle it as
            // well.
            if (e.getKeyCode() == KeyEvent.VK_SPACE && isEditable(fila)) {
                boolean sel = isSelected(fila);
                modeloPreguntas.setValueAt(!sel, fila, SELECCION);
                if (sel) {
                    seleccionadas--;
                } else {
                    seleccionadas++;
                    getFindValue(tblPreguntas.getSelectedRow()).setOrden(new Date().getTime());
                }
                setPreguntasSeleccionadas(seleccionadas);
                e.consume();
            } else if (e.getKeyCode() == KeyEvent.VK_TAB && e.getComponent() == tblPreguntas) {
                texEtiquetas.requestFocus();
            } else if (listaPregunta != null && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)) {
                seleccionarFila(e.getKeyCode());
                e.consume();
            }
            // Each case code matches the code passed to AbstractKeyHandler.getText for that
            // button's tooltip in iniciarComponentes. An unmatched code returns without consuming
            // the event, while a matched one clicks the button and consumes it.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case 20:
                    btnMarcar.doClick();
                    break;

                case 22:
                    btnDesmarcar.doClick();
                    break;

                case 5:
                    btnPrincipio.doClick();
                    break;

                case 25:
                    btnSubir.doClick();
                    break;

                case 26:
                    btnBajar.doClick();
                    break;

                case 8:
                    btnFinal.doClick();
                    break;

                case AbstractKeyHandler.PREVISUALIZAR:
                    btnPrevisualizarPregunta.doClick();
                    break;

                case 16:
                    btnPrevisualizarExamen.doClick();
                    break;

                case AbstractKeyHandler.FORMULARIO:
                    btnPregunta.doClick();
                    break;

                case 82:
                    btnAceptar.doClick();
                    break;

                default:
                    return;
            }
            e.consume();
        }

        /**
         * Moves the selection one row up or down and stops at the ends: up on row 0 stays on 0,
         * and down on the last row stays there. With no selection (-1) nothing changes.
         */
        private void seleccionarFila(int keyCode) {
            int fila = tblPreguntas.getSelectedRow();
            if (fila != -1) {
                if (keyCode == KeyEvent.VK_UP) {
                    if (fila != 0) {
                        fila--;
                    }
                } else {
                    if (fila != tblPreguntas.getRowCount() - 1) {
                        fila++;
                    }
                }
                tblPreguntas.setSelectedRow(fila);
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            super.keyReleased(e);
            // Every key release in the tags field recomputes the highlight for all rows, and
            // clearing the field resets every row's match flag.
            if (e.getComponent() == texEtiquetas) {
                if (texEtiquetas.isEmpty()) {
                    desmarcarEtiquetas();
                } else {
                    marcarEtiquetas();
                }
            }
        }

    }

    private class MouseHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            java.awt.Component componente = e.getComponent();
            // A double click on the table opens the selected question's editor through the same
            // button as the shortcut.
            if (e.getClickCount() == 2 && componente == tblPreguntas) {
                btnPregunta.doClick();
            }
        }

    }

    private class PreguntasSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Scrolling waits until the selection has settled and is skipped on an empty table.
            if (!e.getValueIsAdjusting() && tblPreguntas.getRowCount() != 0) {
                tblPreguntas.scrollToSelection();
            }
        }

    }

    private static final long serialVersionUID = -7540339720596985402L;

    /**
     * Model column indexes in the order of the ColumnConfig list in iniciarTabla. Column 0, the
     * row number, is reached as SELECCION - 1, and FIND_VALUE holds the row's PreguntaFindValue
     * itself.
     */
    private static final int SELECCION = 1;
    private static final int DIFICULTAD = 2;
    private static final int ETIQUETAS = 3;
    private static final int EXAMENES = 4;
    private static final int TEMAS = 5;
    private static final int CORRECTAS = 6;
    private static final int TEXTO = 7;
    private static final int FIND_VALUE = 8;
    private static final int COINCIDE_ETIQUETA = 9;

    /**
     * The tag-match highlight reuses the selection colour of TipoOperacion.MODIFICACION; the
     * legend label in iniciarComponentes uses the same colour.
     */
    private static final Color COLOR_ETIQUETA = TipoOperacion.MODIFICACION.getSeleccion();

    /**
     * Card names inside pnlSeleccionar; ajustarPaneles shows the move card when there is no
     * candidate list and the mark card otherwise.
     */
    private static final String CARD_MARCAR = "cardMarcar";
    private static final String CARD_MOVER = "cardMover";

    @Autowired
    private PreguntaRepository preguntaRepository;

    private AplLabel lblColorErroneas;
    private AplLabel lblErroneas;
    private AplLabel lblColorCoincide;
    private AplLabel lblCoincide;
    private AplLabel lblPreguntasSeleccionadas;
    private AplLabel lblPreguntasNoSeleccionadas;
    private AplTable tblPreguntas;
    private AplTextField texEtiquetas;
    private JButton btnMarcar;
    private JButton btnDesmarcar;
    private JButton btnPrincipio;
    private JButton btnSubir;
    private JButton btnBajar;
    private JButton btnFinal;
    private JButton btnAceptar;
    private JButton btnPregunta;
    private JButton btnPrevisualizarPregunta;
    private JButton btnPrevisualizarExamen;
    private JList<String> lisTemas;
    private JPanel pnlEtiquetas;
    private JPanel pnlSeleccionar;

    private AplTableModel modeloPreguntas;

    /**
     * Null means reorder mode; non-null holds the candidates for candidate mode.
     */
    private final List<PreguntaFindValue> listaPregunta;
    /**
     * Caller's map of chosen questions keyed by id. The dialog changes it in place on accept and
     * in ordenarPreguntas, so the caller sees the result after the dialog closes.
     */
    private final Map<Long, PreguntaFindValue> hPreguntas;
    private final List<Tema> temas;
    private final TipoPregunta tipo;
    private final int totalPreguntas;
    private final int respuestasMaximas;

    /**
     * Running count of ticked rows shown by setPreguntasSeleccionadas. It starts at
     * hPreguntas.size() because every map entry is loaded ticked.
     */
    private int seleccionadas;

    /**
     * The steps run in a fixed order: the components must exist before the table is built, and the
     * table model must exist before topics and rows are loaded and the controls are adjusted.
     */
    public DatosGenerarPrueba(Window padre, List<PreguntaFindValue> listaPregunta, Map<Long, PreguntaFindValue> hPreguntas, int totalPreguntas, int respuestasMaximas, List<Tema> temas,
            TipoPregunta tipo) {
        super(padre, "jfd/DatosGenerarPrueba.jfd", "DatosGenerarPrueba");
        this.listaPregunta = listaPregunta;
        this.hPreguntas = hPreguntas;
        this.totalPreguntas = totalPreguntas;
        this.respuestasMaximas = respuestasMaximas;
        this.temas = temas;
        this.tipo = tipo;
        seleccionadas = hPreguntas.size();
        iniciarComponentes();
        iniciarTabla();
        cargarTemas();
        cargarPreguntas();
        ajustarControles();
    }

    /**
     * Reorder-mode constructor: with no candidate list, totalPreguntas is 0 and the maximum answer
     * count is 5.
     */
    public DatosGenerarPrueba(Window padre, Map<Long, PreguntaFindValue> hPreguntas, List<Tema> temas, TipoPregunta tipo) {
        this(padre, null, hPreguntas, 0, 5, temas, tipo);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == btnAceptar) {
            btnAceptarActionPerformed();
        } else if (e.getSource() == btnMarcar) {
            marcar(true);
        } else if (e.getSource() == btnDesmarcar) {
            marcar(false);
        } else if (e.getSource() == btnPrincipio) {
            btnPrincipioActionPerformed();
        } else if (e.getSource() == btnSubir) {
            btnSubirActionPerformed();
        } else if (e.getSource() == btnBajar) {
            btnBajarActionPerformed();
        } else if (e.getSource() == btnFinal) {
            btnFinalActionPerformed();
        } else if (e.getSource() == btnPrevisualizarPregunta) {
            btnPrevisualizarActionPerformed(true);
        } else if (e.getSource() == btnPrevisualizarExamen) {
            btnPrevisualizarActionPerformed(false);
        } else if (e.getSource() == btnPregunta) {
            btnPreguntaActionPerformed();
        }
    }

    @Override
    public void salir() {
        // In reorder mode, closing always keeps the current order by writing row indexes into
        // hPreguntas, with no prompt.
        if (listaPregunta == null) {
            ordenarPreguntas();
            dispose();
        } else {
            int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"), 3, AplOptionPane.Opcion.YES_NO_CANCEL,
                    2);
            // An answer of 0 goes through the accept path, which validates and saves. An answer of
            // 1 closes without changing hPreguntas. Any other answer keeps the dialog open and
            // returns focus.
            if (opcion == 0) {
                btnAceptar.doClick();
            } else if (opcion == 1) {
                dispose();
            } else {
                setFoco();
                return;
            }
        }
    }

    @Override
    public void setFoco() {
        if (listaPregunta != null) {
            texEtiquetas.requestFocus();
        } else if (tblPreguntas.getRowCount() != 0) {
            tblPreguntas.requestFocus();
        }
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        MiscComponent.setFocusEnter(getContentPane(), false);

        // Tag filter, colour legends and accept are shown only in candidate mode; the whole-test
        // preview only in reorder mode.
        pnlEtiquetas.setVisible(listaPregunta != null);
        lblColorErroneas.setVisible(listaPregunta != null);
        lblErroneas.setVisible(listaPregunta != null);
        lblColorCoincide.setVisible(listaPregunta != null);
        lblCoincide.setVisible(listaPregunta != null);
        btnAceptar.setVisible(listaPregunta != null);
        btnPrevisualizarExamen.setVisible(listaPregunta == null);
        ajustarPaneles();
        // Selecting row 0 here is why the preview callback restores its saved row after calling
        // this method.
        tblPreguntas.setSelectedRow(0);
        lblEstado.setText(Misc.getBundle("totalPreguntas", Integer.toString(tblPreguntas.getRowCount())));

        setFoco();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
    }

    protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    protected Set<ConstraintViolation<?>> validar(java.awt.Component componente) {
        return null;
    }

    private void ajustarPaneles() {
        ((CardLayout) pnlSeleccionar.getLayout()).show(pnlSeleccionar, listaPregunta == null ? CARD_MOVER : CARD_MARCAR);
    }

    /**
     * Validates, then commits the ticks. First it counts ticked rows and notes whether any ticked
     * row has more answers than respuestasMaximas. Each warning needs answer 0 to continue. For
     * example, with totalPreguntas 10 and 12 ticked rows, the second prompt appears. Ticked rows
     * are then put into hPreguntas and unticked rows that were in it are removed.
     */
    private void btnAceptarActionPerformed() {
        int preguntasSeleccionadas = 0;
        boolean msj = false;
        for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
            if (isSelected(i)) {
                preguntasSeleccionadas++;
                if (isRespuestaMaxima(i)) {
                    msj = true;
                }
            }
        }
        if (msj && AplOptionPane.showDialog(this, Misc.getBundle("DatosGenerarPrueba.msg.respuestasMaximas", String.valueOf(respuestasMaximas)), Misc.getBundle("DatosGenerarPrueba.title"),
                3, AplOptionPane.Opcion.YES_NO, 1) != 0) {
            return;
        }
        if (preguntasSeleccionadas > totalPreguntas && AplOptionPane.showDialog(this, Misc.getBundle("DatosGenerarPrueba.msg.totalPreguntas"), Misc.getBundle("DatosGenerarPrueba.title"),
                3,
                AplOptionPane.Opcion.YES_NO, 1) != 0) {
            return;
        }
        for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
            PreguntaFindValue fv = getFindValue(i);
            if (isSelected(i)) {
                hPreguntas.put(fv.getId(), fv);
            } else if (hPreguntas.get(fv.getId()) != null) {
                hPreguntas.remove(fv.getId());
            }
        }
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle(preguntasSeleccionadas == 0 ? "DatosGenerarPrueba.msg.noPreguntas" : "DatosGenerarPrueba.msg.generar"),
                Misc.getBundle("msg.informacion"), 1);
        dispose();
    }

    private void btnBajarActionPerformed() {
        int fila = tblPreguntas.getSelectedRow();
        // The move buttons do nothing when the row is already at the relevant end. Each successful
        // move reselects the moved row and renumbers column 0.
        if (fila < tblPreguntas.getRowCount() - 1) {
            modeloPreguntas.moveRow(fila, fila, fila + 1);
            tblPreguntas.setSelectedRow(fila + 1);
            reordenar();
        }
    }

    private void btnFinalActionPerformed() {
        int fila = tblPreguntas.getSelectedRow();
        if (fila < tblPreguntas.getRowCount() - 1) {
            modeloPreguntas.moveRow(fila, fila, tblPreguntas.getRowCount() - 1);
            tblPreguntas.setSelectedRow(tblPreguntas.getRowCount() - 1);
            reordenar();
        }
    }

    /**
     * Opens the question editor for the selected row's id, then copies the edited tags, plain-text
     * question and answer counts back into the row's value object and visible cells. For example,
     * 4 answers with 1 correct gives "1/4".
     */
    @SuppressWarnings("unchecked")
    private void btnPreguntaActionPerformed() {
        if (tblPreguntas.getSelectedRow() != -1) {
            int fila = tblPreguntas.getSelectedRow();
            PreguntaFindValue fv = getFindValue(fila);
            Pregunta pregunta = TCap.getBean("modificarPregunta", ModificarPregunta.class, TCap.getInstance(), fv.getId(), true).getPreguntaModificada();
            fv.setEtiquetas(Etiqueta.convertToString(pregunta.getEtiquetas()));
            fv.setCuestion(Misc.html2text(pregunta.getCuestion()));
            // The correct-answer count is recomputed from the edited question's answers rather
            // than kept from the old value object.
            fv.setCorrectas((int) pregunta.getRespuestasOrdenadas().stream().filter(Respuesta::isCorrecta).count());
            fv.setNumRespuestas(pregunta.getRespuestasOrdenadas().size());
            modeloPreguntas.setValueAt(fv.getEtiquetas(), fila, ETIQUETAS);
            modeloPreguntas.setValueAt(fv.getCorrectas() + "/" + fv.getNumRespuestas(), fila, CORRECTAS);
            modeloPreguntas.setValueAt(fv.getCuestion(), fila, TEXTO);
            modeloPreguntas.setValueAt(fv, tblPreguntas.getSelectedRow(), FIND_VALUE);
        }
    }

    private void btnPrevisualizarActionPerformed(boolean pregunta) {
        // The row is saved before starting, because finished calls ajustarControles, which selects
        // row 0.
        final int fila = tblPreguntas.getSelectedRow();
        cargandoDatos(Misc.getBundle(pregunta ? "previsualizandoPregunta" : "DatosGenerarPrueba.previsualizando"));

        AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".previsualizar") {

            @Override
            public JasperPrint construct() throws JRException {
                List<PreguntaFindValue> lista;
                // A single-question preview looks the question up by id; if it is not found, the
                // list is null and the report is null, which shows the no-data message.
                if (pregunta) {
                    Pregunta aux = preguntaRepository.findById(getFindValue(tblPreguntas.getSelectedRow()).getId()).orElse(null);
                    lista = aux == null ? null : preguntaRepository.previsualizar(aux);
                } else {
                    // For the whole-test preview, hPreguntas first gets the table's current order
                    // as orden values.
                    ordenarPreguntas();
                    lista = preguntaRepository.previsualizar(hPreguntas);
                }
                return generarInforme(lista);
            }

            @Override
            public void finished(JasperPrint data) {
                if (data == null) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos"), Misc.getBundle("msg.aviso"), 2);
                } else {
                    new JasperViewer(TCap.getInstance(), data, Misc.getComponentBundle("visor"));
                }
                ajustarControles();
                tblPreguntas.setSelectedRow(fila);
            }
        };
        worker.execute(getContentPane());
    }

    private void btnPrincipioActionPerformed() {
        int fila = tblPreguntas.getSelectedRow();
        if (fila > 0) {
            modeloPreguntas.moveRow(fila, fila, 0);
            tblPreguntas.setSelectedRow(0);
            reordenar();
        }
    }

    private void btnSubirActionPerformed() {
        int fila = tblPreguntas.getSelectedRow();
        if (fila > 0) {
            modeloPreguntas.moveRow(fila, fila, fila - 1);
            tblPreguntas.setSelectedRow(fila - 1);
            reordenar();
        }
    }

    /**
     * Loads the rows. Questions already in hPreguntas come first, sorted by PreguntaFindValue's
     * own ordering and ticked. Then, in candidate mode, every candidate not already in the map
     * follows unticked. The same datos array is filled for every row, and i gives the 1-based
     * number in column 0.
     */
    private void cargarPreguntas() {
        int i = 0;
        Object[] datos = new Object[modeloPreguntas.getColumnCount()];
        List<PreguntaFindValue> aux = new ArrayList<PreguntaFindValue>(hPreguntas.values());
        Collections.sort(aux);
        for (PreguntaFindValue fv : aux) {
            i++;
            datos[0] = i;
            datos[1] = Boolean.TRUE;
            // Difficulty is shown one higher than stored, so a stored 0 appears as 1.
            datos[2] = fv.getDificultad() + 1;
            datos[3] = fv.getEtiquetas();
            datos[4] = fv.getExamenes();
            datos[5] = fv.getCapitulosTexto();
            if (fv.getCorrectas() != null) {
                datos[6] = fv.getCorrectas() + "/" + fv.getNumRespuestas();
            }
            datos[7] = Misc.html2text(fv.getCuestion());
            datos[8] = fv;
            datos[9] = false;
            modeloPreguntas.addRow(datos);
        }
        if (listaPregunta != null) {
            for (PreguntaFindValue fv : listaPregunta) {
                if (hPreguntas.get(fv.getId()) == null) {
                    i++;
                    datos[0] = i;
                    datos[1] = Boolean.FALSE;
                    datos[2] = fv.getDificultad() + 1;
                    datos[3] = fv.getEtiquetas();
                    datos[4] = fv.getExamenes();
                    datos[5] = fv.getCapitulosTexto();
                    if (fv.getCorrectas() != null) {
                        datos[6] = fv.getCorrectas() + "/" + fv.getNumRespuestas();
                    }
                    datos[7] = Misc.html2text(fv.getCuestion());
                    datos[8] = fv;
                    datos[9] = false;
                    modeloPreguntas.addRow(datos);
                }
            }
            // Counters are shown at load only in candidate mode, where totalPreguntas is
            // meaningful.
            setPreguntasSeleccionadas(seleccionadas);
        }
        // The width array hides the row number in reorder mode and the correct-answers column
        // unless the type is TEST.
        MiscComponent.resizeTableColumns(tblPreguntas, modeloPreguntas,
                new int[] {listaPregunta == null ? 0 : 5, 8, 10, 10, 8, tipo == TipoPregunta.TEST ? 8 : 0, 120, 0, 0}, new int[0]);
    }

    private void cargarTemas() {
        DefaultListModel<String> listModel = new DefaultListModel<String>();
        temas.forEach((t) -> {
            // Each topic is shown as " chapter - title" with a leading space.
            listModel.addElement(" " + t.getCapitulo() + " - " + t.getTitulo());
        });
        lisTemas.setModel(listModel);
    }

    private void desmarcarEtiquetas() {
        for (int i = 0; i < modeloPreguntas.getRowCount(); i++) {
            modeloPreguntas.setValueAt(false, i, COINCIDE_ETIQUETA);
        }
        tblPreguntas.repaint();
    }

    /**
     * Fills the single- or double-column preview report, chosen by the user's setting. It returns
     * null for a null or empty list, which finished turns into the no-data message.
     */
    private JasperPrint generarInforme(List<PreguntaFindValue> lista) throws JRException {
        if (lista != null && !lista.isEmpty()) {
            Map<String, Object> parametros = TCapMisc.getDefaultParameters();
            parametros.put("previsualizacion", Boolean.TRUE);
            return JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/" + (UserData.getInstance().isDobleColumna() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper")),
                    parametros, new DataSource(lista));
        } else {
            return null;
        }
    }

    private String getEtiquetas(int fila) {
        return (String) modeloPreguntas.getValueAt(fila, ETIQUETAS);
    }

    /**
     * Reads the value object stored in the FIND_VALUE column for the given row.
     */
    private PreguntaFindValue getFindValue(int fila) {
        return (PreguntaFindValue) modeloPreguntas.getValueAt(fila, FIND_VALUE);
    }

    private void iniciarComponentes() {
        pnlEtiquetas = getPanel("pnlEtiquetas");
        getLabel("lblEtiquetas", "lblEtiquetas.text");
        texEtiquetas = getTextField("texEtiquetas", "texEtiquetas.toolTipText");
        texEtiquetas.setTextPrompt(Misc.getBundle("ejemploEtiquetas"));
        getLabel("lblTemas", "lblTemas.text");
        lisTemas = getList("lisTemas", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, "lisTemas.toolTipText");
        // La lista de temas es solo informativa: se impide seleccionar elementos
        lisTemas.setSelectionModel(new DefaultListSelectionModel() {

            private static final long serialVersionUID = 1L;

            @Override
            public void setSelectionInterval(int index0, int index1) {
                super.removeSelectionInterval(index0, index1);
            }
        });
        tblPreguntas = getTable("tblPreguntas");
        tblPreguntas.addMouseListener(new MouseHandler());
        pnlSeleccionar = getPanel("pnlSeleccionar");
        // The tooltip codes here are the same ones the KeyHandler switch maps back to these
        // buttons.
        btnMarcar = getButton("btnMarcar", null, "marcar18", AbstractKeyHandler.getText(20));
        btnDesmarcar = getButton("btnDesmarcar", null, "desmarcar18", AbstractKeyHandler.getText(22));
        btnPrincipio = getButton("btnPrincipio", null, "principio18", AbstractKeyHandler.getText(5));
        btnSubir = getButton("btnSubir", null, "subir18", AbstractKeyHandler.getText(25));
        btnBajar = getButton("btnBajar", null, "bajar18", AbstractKeyHandler.getText(26));
        btnFinal = getButton("btnFinal", null, "final18", AbstractKeyHandler.getText(8));
        lblColorErroneas = getLabel("lblColorErroneas", "");
        lblColorErroneas.setBackground(AplTableCellRenderer.ERROR_SELECTED);
        lblErroneas = getLabel("lblErroneas");
        lblColorCoincide = getLabel("lblColorCoincide", "");
        lblColorCoincide.setBackground(COLOR_ETIQUETA);
        lblCoincide = getLabel("lblCoincide");
        lblPreguntasSeleccionadas = getLabel("lblPreguntasSeleccionadas", "");
        lblPreguntasNoSeleccionadas = getLabel("lblPreguntasNoSeleccionadas", "");
        btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(82));
        btnPregunta = getButton("btnPregunta", null, "preguntas22", AbstractKeyHandler.getText(AbstractKeyHandler.FORMULARIO));
        btnPrevisualizarPregunta = getButton("btnPrevisualizarPregunta", "btnPrevisualizarPregunta.toolTipText", "ver22", AbstractKeyHandler.getText(AbstractKeyHandler.PREVISUALIZAR));
        btnPrevisualizarExamen = getButton("btnPrevisualizarExamen", null, "prueba22", AbstractKeyHandler.getText(16));
        // The title depends on the mode: the questions title in reorder mode, the results title
        // when there is a candidate list.
        setTitulo(listaPregunta == null ? Misc.getBundle("DatosGenerarPrueba.title.preguntas") : Misc.getBundle("DatosGenerarPrueba.title.resultados"));
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 6);
    }

    private void iniciarTabla() {
        // The ten column configs must stay in the same order as the column index constants.
        modeloPreguntas = new DatosGenerarPruebaTableModel(new ColumnConfig("", Integer.class), new ColumnConfig("", Boolean.class),
                new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class), new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblExamenes.text"), String.class), new ColumnConfig(Misc.getBundle("lblTemas.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblCorrectas.text"), String.class), new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig("", PreguntaFindValue.class), new ColumnConfig("", Boolean.class));
        MiscComponent.initBasicTable(modeloPreguntas, tblPreguntas, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, null, new DatosGenerarPruebaTableCellRenderer());
        // Removal works by view index, so the higher column, FIND_VALUE, is removed before TEXTO;
        // otherwise index 7 would no longer point at the text column. The columns stay in the
        // model and are still read and written there.
        tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(FIND_VALUE));
        tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(TEXTO));
        // In reorder mode sorting is off so the view order is the user's order, and drag is on for
        // moving rows.
        if (listaPregunta == null) {
            tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(0));
            tblPreguntas.setColumnSorting(false);
            tblPreguntas.setDragEnabled(true);
        }
        ((JCheckBox) tblPreguntas.getCellEditor(tblPreguntas.convertColumnIndexToView(SELECCION)).getComponent()).addItemListener(new CheckBoxItemHandler());
        tblPreguntas.addListSelectionListener(new PreguntasSelectionHandler());
    }

    private Boolean isCoinicideEtiqueta(int fila) {
        return (Boolean) modeloPreguntas.getValueAt(fila, COINCIDE_ETIQUETA);
    }

    /**
     * DESARROLLO questions can always be ticked. Any other type needs a non-null, non-zero
     * correct-answer count, so a TEST question with 0 correct answers is rendered as an error and
     * skipped by marcar.
     */
    private boolean isEditable(int fila) {
        if (tipo == TipoPregunta.DESARROLLO) {
            return true;
        } else {
            Integer correctas = getFindValue(fila).getCorrectas();
            if (correctas == null || correctas == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the question has more answers than allowed; with the default of 5, a question with
     * 6 answers is flagged.
     */
    private boolean isRespuestaMaxima(int row) {
        if (getFindValue(row).getNumRespuestas() > respuestasMaximas) {
            return true;
        }
        return false;
    }

    private boolean isSelected(int fila) {
        return (Boolean) modeloPreguntas.getValueAt(fila, SELECCION);
    }

    /**
     * Stops any open edit first so the editor cannot write its old value back afterwards. Only
     * editable rows are changed; each gets its row index as orden, and the counter becomes the
     * number of editable rows when ticking, or 0 when unticking.
     */
    private void marcar(boolean marcar) {
        tblPreguntas.editingStopped(null);
        int marcadas = 0;
        for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
            if (isEditable(i)) {
                modeloPreguntas.setValueAt(marcar, i, SELECCION);
                getFindValue(i).setOrden((long) i);
                marcadas++;
            }
        }
        seleccionadas = marcar ? marcadas : 0;
        setPreguntasSeleccionadas(seleccionadas);
    }

    /**
     * Flags a row when any tag typed in the field is a substring of one of the row's tag names.
     * For example, typing "geo" matches a row tag "geografia". The typed text is parsed again for
     * each row, and the scan of a row's tags stops at the first match.
     */
    private void marcarEtiquetas() {
        boolean coincide = false;
        for (int i = 0; i < modeloPreguntas.getRowCount(); i++) {
            Set<Etiqueta> etiquetas = Etiqueta.convertToSet(texEtiquetas.getText());
            siguiente: for (Etiqueta aux : Etiqueta.convertToSet(getEtiquetas(i))) {
                if (coincide) {
                    break;
                } else {
                    for (Etiqueta aux2 : etiquetas) {
                        if (aux.getNombre().contains(aux2.getNombre())) {
                            coincide = true;
                            continue siguiente;
                        }
                    }
                }
            }
            modeloPreguntas.setValueAt(coincide, i, COINCIDE_ETIQUETA);
            // The flag is reset so that a match on one row does not carry over to the next.
            coincide = false;
        }
        tblPreguntas.repaint();
    }

    /**
     * Rebuilds hPreguntas from the table, so afterwards it holds exactly the table's rows, each
     * with its row index as orden: row 0 gets 0, row 1 gets 1, and so on.
     */
    private void ordenarPreguntas() {
        hPreguntas.clear();
        for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
            PreguntaFindValue fv = getFindValue(i);
            fv.setOrden((long) i);
            hPreguntas.put(fv.getId(), fv);
        }
    }

    // Renumerar las preguntas según su posición en la tabla
    private void reordenar() {
        for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
            // The number goes into column 0, one-based, so row 0 shows 1.
            modeloPreguntas.setValueAt(i + 1, i, SELECCION - 1);
        }
    }

    /**
     * Colours the counters against totalPreguntas. For example, with a target of 10: 7 ticked
     * shows 3 not selected in red; 12 ticked turns the ticked count red and shows 0 not selected;
     * exactly 10 leaves both black.
     */
    private void setPreguntasSeleccionadas(int seleccionadas) {
        int noSeleccionadas = totalPreguntas - seleccionadas;
        boolean error = noSeleccionadas < 0;
        lblPreguntasSeleccionadas.setForeground(error ? Color.RED : Color.BLACK);
        lblPreguntasSeleccionadas.setText(Misc.getBundle("lblPreguntasSeleccionadas.text", String.valueOf(seleccionadas)));
        lblPreguntasNoSeleccionadas.setForeground(noSeleccionadas > 0 ? Color.RED : Color.BLACK);
        lblPreguntasNoSeleccionadas.setText(Misc.getBundle("lblPreguntasNoSeleccionadas.text", error ? "0" : String.valueOf(noSeleccionadas)));
    }

}
