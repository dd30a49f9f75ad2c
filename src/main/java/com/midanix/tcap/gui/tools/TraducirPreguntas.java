/*
 * Shows a dialog with two side-by-side tables, one listing the base-language questions from
 * `lista` and one listing their translations from `listaTraducir`, each as a question row followed
 * by its sorted answer rows. A boolean column marks question rows so both renderers can give them
 * a different background. Scroll and selection listeners copy row index and scroll position from
 * each table to the other, so row n on the left is read against row n on the right. The accept
 * button saves every translation through the repository in a background worker, then closes the
 * dialog and shows the questions form. The constructor needs its steps in order: the tables are
 * looked up first, then their models are built, and only then are rows loaded.
 */
package com.midanix.tcap.gui.tools;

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
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TraducirPreguntas extends AbstractAplDialog {

    private static final long serialVersionUID = -561457304131218620L;

    /**
     * Column indices shared by both table models: the displayed text and the question/answer flag
     * read by the renderers.
     */
    private static final int TEXTO = 0;
    private static final int TIPO = 1;

    /**
     * If Spring creates this bean, field injection happens after the constructor runs, so the
     * repository is only used later, from the save worker.
     */
    @Autowired
    private PreguntaIdiomaRepository preguntaIdiomaRepository;

    private AplTable tblPreguntasBase;
    private AplTable tblPreguntasTraducir;
    private JButton btnAceptar;

    /**
     * `lista` feeds the left table and gives the id used after saving; the `listaTraducir` entries
     * are the objects that get persisted.
     */
    private final List<Pregunta> lista;
    private final List<PreguntaIdioma> listaTraducir;
    private final TipoIdiomaHoja idiomaTraducir;

    private AplTableModel modeloPreguntasBase;
    private AplTableModel modeloPreguntasTraducir;

    /**
     * Counts only base question rows, not answers, and is shown in the status label.
     */
    private int totalPreguntas = 0;

    public TraducirPreguntas(final Window padre, final List<Pregunta> lista, final List<PreguntaIdioma> listaTraducir,
            final TipoIdiomaHoja idiomaTraducir) {
        // The parent dialog loads the form layout that the `getLabel`, `getTable` and `getButton`
        // lookups below read from.
        super(padre, "jfd/TraducirPreguntas.jfd", "TraducirPreguntas");
        this.lista = lista;
        this.listaTraducir = listaTraducir;
        this.idiomaTraducir = idiomaTraducir;
        iniciarComponentes();
        iniciarTabla();
        ajustarControles();
        // Loading rows last ensures both models exist and ends with `setFoco`, which selects row 0
        // in both tables.
        cargarPreguntas();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        // Other sources and keys are handled by the superclass first; only the accept button is
        // handled here.
        if (e.getSource() == btnAceptar) {
            btnAceptarActionPerformed();
        }
    }

    @Override
    public void salir() {
        dispose();
    }

    @Override
    public final void setFoco() {
        // Selecting a row in the translation table fires its selection handler, which selects the
        // same index in the base table.
        tblPreguntasTraducir.setSelectedRow(0);
        tblPreguntasTraducir.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // Pressing Enter moves focus between components; `controles.activar` then re-enables the
        // controls, which is also how a failed save restores the dialog.
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    protected DialogKeyHandler createKeyHandler() {
        // The key handler links action code 14 to the accept button.
        return new KeyHandler();
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    private void btnAceptarActionPerformed() {
        // The dialog is set to a busy state before the worker starts, and `finished` either closes
        // it or calls `ajustarControles` to restore it.
        cargandoDatos("guardar");
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar") {
            @Override
            public Boolean construct() {
                // Runs off the event thread and calls `update` on each `PreguntaIdioma` in list
                // order, so edits made to those objects before accepting are what get stored.
                for (PreguntaIdioma pid : listaTraducir) {
                    preguntaIdiomaRepository.update(pid);
                }
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // Anything other than TRUE leaves the dialog open and re-enables the controls.
                if (data != null && data.booleanValue()) {
                    AplOptionPane.showDialog(getContainer(), Misc.getBundle("msg.traducir"),
                            Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    // Uses the id of the first base question, so `lista` must not be empty here or
                    // `get(0)` throws.
                    TCap.getInstance().getPreguntas().setPreguntaImportada(lista.get(0).getId(), idiomaTraducir);
                    // The dialog is disposed before the questions form is brought forward.
                    TraducirPreguntas.this.salir();
                    TCap.getInstance().mostrarFicha(TCap.getInstance().getPreguntas());
                } else {
                    TraducirPreguntas.this.ajustarControles();
                }
            }
        };
        worker.execute(getContentPane());
    }

    private void cargarPreguntas() {
        // One row array is refilled before each `addRow`, with the text and the flag both set
        // every time.
        Object[] datos = new Object[modeloPreguntasBase.getColumnCount()];
        int i = 0;
        // For example, two questions with three and two answers give rows Q1,a,a,a,Q2,a,a, so the
        // table has 7 rows and `totalPreguntas` ends at 2.
        for (Pregunta pre : lista) {
            totalPreguntas++;
            datos[TEXTO] = Misc.html2text(pre.getCuestion());
            datos[TIPO] = true;
            modeloPreguntasBase.addRow(datos);
            for (Respuesta res : pre.getRespuestasOrdenadas()) {
                datos[TEXTO] = Misc.html2text(res.getTexto());
                datos[TIPO] = false;
                modeloPreguntasBase.addRow(datos);
            }
        }
        // The translation rows are built in the same pattern, so rows pair up with the base table
        // only if each `PreguntaIdioma` is in the same order and has the same number of answers.
        for (PreguntaIdioma pid : listaTraducir) {
            i++;
            datos[TEXTO] = i;
            datos[TEXTO] = Misc.html2text(pid.getCuestion());
            datos[TIPO] = true;
            modeloPreguntasTraducir.addRow(datos);
            for (RespuestaIdioma rid : pid.getRespuestasOrdenadas()) {
                i++;
                datos[TEXTO] = i;
                datos[TEXTO] = Misc.html2text(rid.getTexto());
                datos[TIPO] = false;
                modeloPreguntasTraducir.addRow(datos);
            }
        }
        lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(totalPreguntas)));
        setFoco();
    }

    private void iniciarComponentes() {
        final JLabel lblIdiomaBase = getLabel("lblIdiomaBase", "", new String[0]);
        // Both language headings are shown in upper case: the user's base language here and the
        // target language below.
        lblIdiomaBase.setText(UserData.getInstance().getIdiomaBase().getText().toUpperCase());
        tblPreguntasBase = getTable("tblPreguntasBase");
        final JLabel lblIdiomaTraducir = getLabel("lblIdiomaTraducir", "", new String[0]);
        lblIdiomaTraducir.setText(idiomaTraducir.getText().toUpperCase());
        tblPreguntasTraducir = getTable("tblPreguntasTraducir");
        // The tooltip shortcut is the text for action 14, the same code `KeyHandler` checks.
        btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
                new String[] {AbstractKeyHandler.getText(14)});
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 6);
    }

    private void iniciarTabla() {
        // The models are identical: a text column and a Boolean flag column in the `TEXTO`/`TIPO`
        // positions.
        modeloPreguntasBase = new AplTableModel(new ColumnConfig[] {
                new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig("", Boolean.class)});
        modeloPreguntasTraducir = new AplTableModel(new ColumnConfig[] {
                new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig("", Boolean.class)});
        MiscComponent.initTable(modeloPreguntasBase, tblPreguntasBase, new PreguntasBaseSelectionHandler(),
                new PreguntasBaseTableCellRenderer(), new int[] {40, 0}, new int[] {0});
        MiscComponent.initTable(modeloPreguntasTraducir, tblPreguntasTraducir, new PreguntasTraducirSelectionHandler(),
                new PreguntasTraducirTableCellRenderer(), new int[] {40, 0}, new int[] {0});
        // Sorting stays off because row order encodes the question/answer grouping and the
        // row-by-row pairing between the two tables.
        tblPreguntasBase.setColumnSorting(false);
        tblPreguntasTraducir.setColumnSorting(false);
        // Each bar copies its value to the other; the echo stops because setting a bar to the
        // value it already has fires no further adjustment event.
        tblPreguntasBase.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new PreguntasBaseScrollListener());
        tblPreguntasTraducir.getScrollPane().getVerticalScrollBar()
                .addAdjustmentListener(new PreguntasTraducirScrollListener());
    }

    // *************************************************************************
    // *************************************************************************

    /**
     * Sincroniza el desplazamiento vertical de la otra tabla con el de esta.
     */
    private class PreguntasBaseScrollListener implements AdjustmentListener {
        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {
            // Copies the raw scroll position, so the same rows show only while both tables have
            // equal row heights.
            tblPreguntasTraducir.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
        }
    }

    // *************************************************************************
    // *************************************************************************

    /**
     * Utilizaremos este Scroll para que se visualice la misma fila en ambas tablas.
     */
    private class PreguntasTraducirScrollListener implements AdjustmentListener {
        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {
            // Mirror of the base listener, so scrolling either table moves both.
            tblPreguntasBase.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
        }
    }

    // *************************************************************************
    // *************************************************************************

    /**
     * Para permitir dos tipos de fondo: normal y selección de una fila con diferente color.
     */
    private class PreguntasBaseTableCellRenderer extends TCapTableCellRenderer {
        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
            // A selected row always uses the selection color; otherwise question rows (`TIPO`
            // true) get `TCapMisc.TABLE_SELECTED_COLOR` and answer rows the base color.
            final boolean isPregunta = (boolean) modeloPreguntasBase.getValueAt(row, TIPO);
            return isSelected ? AplTableCellRenderer.SELECTED : isPregunta ? TCapMisc.TABLE_SELECTED_COLOR : AplTableCellRenderer.BASE;
        }
    }

    // *************************************************************************
    // *************************************************************************

    /**
     * Para seleccionar la misma fila de origen en la otra tabla.
     */
    private class PreguntasTraducirSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Copies the row index, not the content; the base handler then fires back and
            // reselects the same index, which changes nothing.
            tblPreguntasBase.setSelectedRow(tblPreguntasTraducir.getSelectedRow());
            tblPreguntasBase.scrollToSelection();
        }
    }

    // *************************************************************************
    // *************************************************************************

    /**
     * Para que, si es una pregunta se muestre con el fondo diferente al resto de elementos.
     */
    private class PreguntasTraducirTableCellRenderer extends TCapTableCellRenderer {
        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
            // Same color rule as the base renderer, read from the translation model.
            final boolean isPregunta = (boolean) modeloPreguntasTraducir.getValueAt(row, TIPO);
            return isSelected ? AplTableCellRenderer.SELECTED : isPregunta ? TCapMisc.TABLE_SELECTED_COLOR : AplTableCellRenderer.BASE;
        }
    }

    // *************************************************************************
    // *************************************************************************

    /**
     * Para seleccionar la misma de fila de destino en la otra tabla.
     */
    private class PreguntasBaseSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Keeps the translation row matching the base row the user picked, then scrolls it
            // into view.
            tblPreguntasTraducir.setSelectedRow(tblPreguntasBase.getSelectedRow());
            tblPreguntasTraducir.scrollToSelection();
        }
    }

    // *************************************************************************
    // *************************************************************************

    private class KeyHandler extends DialogKeyHandler {
        private KeyHandler() {
            super(TraducirPreguntas.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // Action 14 clicks the accept button and consumes the key so nothing else handles it.
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 14) {
                btnAceptar.doClick();
                e.consume();
            }
        }
    }

}
