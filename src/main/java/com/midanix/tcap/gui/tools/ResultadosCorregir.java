/*
 * Shows the outcome of a correction run by splitting the FalloCorreccion entries of DatosProceso
 * into two tables: an error table of rows that can still be corrected and an information table for
 * the rest. The constructor builds both tables, fills them and sets the count labels. Each error
 * row can be opened in a CorregirHojaPrueba dialog, and when that dialog reports success the row
 * is removed and any stored CorregirError for it is deleted. Information rows open their file or
 * launch an external image editor. On exit the rows still left are saved as CorregirError records
 * for the exam in a background worker, or the exam's stored errors are deleted when both tables
 * are empty.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.CorregirError;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.CorregirErrorRepository;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.zaxxer.nuprocess.NuAbstractProcessHandler;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ResultadosCorregir extends AbstractAplDialog {
    private static final long serialVersionUID = -821472021799710940L;

    /**
     * Column indices in modeloErrores: the message text and the FalloCorreccion object that the
     * other methods read back.
     */
    private static final int ERRORES = 0;
    private static final int FALLO = 1;

    /**
     * Column indices in modeloInformacion: message text, number of failed sheets counted by
     * getNumFallidos, and the FalloCorreccion object.
     */
    private static final int INFORMACION = 0;
    private static final int NUM_FALLIDOS = 1;
    private static final int FALLO_INFORMACION = 2;

    @Autowired
    private CorregirErrorRepository corregirErrorRepository;

    private AplLabel lblCorregidos;
    private AplLabel lblErrores;
    private AplLabel lblInformacion;
    private AplTable tblErrores;
    private AplTable tblInformacion;
    private JButton btnEditar;
    private JButton btnVer;
    private JButton btnEditarHoja;

    private final MouseHandler mouseHandler = new MouseHandler();

    /**
     * Previously stored errors for the exam, or null when the second constructor is used;
     * guardarErrores looks up rows that carry an idError in this list.
     */
    private final List<CorregirError> errores;
    private final DatosProceso datos;
    private final CursoItemDto cursoItemDto;
    private final Long idExamen;
    private final TipoPlantilla tipoPlantilla;
    private final TipoIdentificacion tipoIdentificacion;
    private final Formula formula;
    private final boolean renombrar;
    private final boolean ps;

    private AplTableModel modeloErrores;
    private AplTableModel modeloInformacion;

    public ResultadosCorregir(final Window padre,
                              final List<CorregirError> errores,
                              final DatosProceso datos,
                              final CursoItemDto cursoItemDto,
                              final Long idExamen,
                              final TipoPlantilla tipoPlantilla,
                              final TipoIdentificacion tipoIdentificacion,
                              final Formula formula,
                              final boolean renombrar,
                              final boolean ps) {
        // The order is required: components must exist before the tables are configured, the
        // tables must exist before cargarDatos fills them, and ajustarControles runs last because
        // it enables btnEditar and picks focus from the row counts.
        super(padre, "jfd/ResultadosCorregir.jfd", "ResultadosCorregir");
        this.errores = errores;
        this.datos = datos;
        this.cursoItemDto = cursoItemDto;
        this.idExamen = idExamen;
        this.tipoPlantilla = tipoPlantilla;
        this.tipoIdentificacion = tipoIdentificacion;
        this.formula = formula;
        this.renombrar = renombrar;
        this.ps = ps;
        iniciarComponentes();
        iniciarTabla();
        iniciarTablaInformacion();
        cargarDatos();
        ajustarControles();
    }

    public ResultadosCorregir(final Window padre,
                              final DatosProceso datos,
                              final CursoItemDto cursoDto,
                              final Long idExamen,
                              final TipoPlantilla tipoPlantilla,
                              final TipoIdentificacion tipoIdentificacion,
                              final Formula formula,
                              final boolean renombrar,
                              final boolean ps) {
        // Passing null for errores means that leaving with both tables empty does not call
        // deleteErrores for the exam.
        this(padre, null, datos, cursoDto, idExamen, tipoPlantilla, tipoIdentificacion, formula, renombrar, ps);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == btnEditar) {
            btnEditarActionPerformed();
        } else if (e.getSource() == btnVer) {
            btnVerActionPerformed();
        } else if (e.getSource() == btnEditarHoja) {
            btnEditarHojaActionPerformed();
        }
    }

    @Override
    public void salir() {
        // Closing is routed through guardarErrores, which disposes the dialog either at once or
        // when its save worker finishes.
        guardarErrores();
    }

    @Override
    public void setFoco() {
        // Focus goes to the first error row if there is one, otherwise to the first information
        // row, and otherwise to the exit button.
        if (tblErrores.getRowCount() != 0) {
            tblErrores.setSelectedRow(0);
            tblErrores.requestFocus();
        } else if (tblInformacion.getRowCount() != 0) {
            tblInformacion.setSelectedRow(0);
            tblInformacion.requestFocus();
        } else {
            btnSalir.requestFocus();
        }
    }

    @Override
    protected void ajustarControles() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);

        ajustarCarga();
        controles.activar();

        // The total is shown only when the run recorded a tiempoCat; otherwise the status text is
        // cleared.
        lblEstado.setText(datos.getTiempoCat() == null
                ? null
                : Misc.getBundle("lblTotal.text", new String[]{datos.getTotal().toString()}));

        btnEditar.setEnabled(tblErrores.getRowCount() != 0);

        setFoco();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    private void actualizarFicheros() {
        // Updates the labels that depend on the error table, so it is called again after each row
        // is removed in btnEditarActionPerformed; the error count turns red while any error row is
        // left.
        lblCorregidos.setText(datos.getTiempoCat() == null
                ? null
                : Misc.getBundle("lblCorregidos.text", new String[]{getCorregidos()}));
        lblErrores.setForeground(tblErrores.getRowCount() > 0 ? Color.RED : Color.BLACK);
        lblErrores
                .setText(Misc.getBundle("lblErrores.text", new String[]{String.valueOf(tblErrores.getRowCount())}));
    }

    private void btnEditarActionPerformed() {
        // Reads the FalloCorreccion from the hidden column of the selected row, then rejects it
        // with a warning if it is not correctable or has no sheet image.
        int fila = tblErrores.getSelectedRow();
        FalloCorreccion falloCorreccion = getFalloCorreccionErrores(fila);

        if (!falloCorreccion.isCorregible()) {
            AplOptionPane.showDialog(getContentPane(), falloCorreccion.getMensaje(), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        } else if (falloCorreccion.getImageIcon() == null) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.errorHojaRespuesta"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            tblErrores.requestFocus();
            return;
        }

        // The CorregirHojaPrueba bean gets the failure and the exam settings; setVisible is
        // expected to block until the user closes it, after which isCorregido is read.
        CorregirHojaPrueba corregirHojaPrueba = TCap.getBean("corregirHojaPrueba",
                CorregirHojaPrueba.class, TCap.getInstance(), falloCorreccion, cursoItemDto, idExamen, tipoPlantilla,
                tipoIdentificacion, formula, renombrar, ps);
        corregirHojaPrueba.setVisible(true);

        if (corregirHojaPrueba.isCorregido()) {
            // Rows built during this run carry no idError, so only rows that came from stored
            // errors have a database record to delete.
            if (falloCorreccion.getIdError() != null) {
                corregirErrorRepository.delete(falloCorreccion.getIdError());
            }
            modeloErrores.removeRow(fila);

            actualizarFicheros();

            // Once no errors are left, the dialog closes through the exit button if the
            // information table is also empty; otherwise focus moves there.
            if (tblErrores.getRowCount() == 0) {
                btnEditar.setEnabled(false);
                if (tblInformacion.getRowCount() == 0) {
                    btnSalir.doClick();
                } else {
                    tblInformacion.setSelectedRow(0);
                    tblInformacion.requestFocus();
                }
            } else {
                // Keeps the same index selected, or the last row if the removed row was last, for
                // example removing index 2 of 3 rows leaves 2 rows and selects index 1.
                tblErrores.setSelectedRow(fila > tblErrores.getRowCount() - 1 ? tblErrores.getRowCount() - 1 : fila);
                tblErrores.requestFocus();
            }
        }
    }

    private void btnEditarHojaActionPerformed() {
        // The process is started without a shell, so the path must not contain shell escapes
        String paint = MiscComponent.isWindowsOS() ? "mspaint.exe" : "/Applications/Paint S.app/Contents/MacOS/Paint S";
        NuProcessBuilder builder = new NuProcessBuilder(new String[]{paint,
                getFalloCorreccionInformacion(tblInformacion.getSelectedRow()).getFichero()});
        // The listener handles no process events; the editor runs on its own and the dialog does
        // not wait for it.
        builder.setProcessListener(new NuAbstractProcessHandler() {
        });
        builder.start();
        tblInformacion.requestFocus();
    }

    private void btnVerActionPerformed() {
        // Opens the selected information row's file with Misc.openFile after turning its path
        // string into a File.
        Misc.openFile(Paths.get(getFalloCorreccionInformacion(tblInformacion.getSelectedRow()).getFichero()).toFile());
        tblInformacion.requestFocus();
    }

    private void cargarDatos() {
        // mostrarErrores must fill both models first, because the labels read the row counts and
        // getTotalFallidos.
        mostrarErrores();

        actualizarFicheros();
        lblInformacion.setForeground(tblInformacion.getRowCount() > 0 ? TCapMisc.TEXT_INFO_COLOR : Color.BLACK);
        lblInformacion
                .setText(Misc.getBundle("lblInformacion.text", new String[]{String.valueOf(getTotalFallidos())}));
    }

    private String getCorregidos() {
        // Corrected sheets equal the total minus error rows minus the failed sheets in the
        // information table, for example 30 - 2 - (3 + 1) = 24.
        return String.valueOf(datos.getTotal() - tblErrores.getRowCount() - getTotalFallidos());
    }

    private FalloCorreccion getFalloCorreccionErrores(final int fila) {
        return (FalloCorreccion) modeloErrores.getValueAt(fila, FALLO);
    }

    private FalloCorreccion getFalloCorreccionInformacion(final int fila) {
        return (FalloCorreccion) modeloInformacion.getValueAt(fila, FALLO_INFORMACION);
    }

    private int getNumFallidos(final String mensaje) {
        // Counts image file names in the lowercased message, so "a.jpg, b.JPEG" gives 2, and a
        // message with no image name still counts as one failed sheet.
        String aux = mensaje.toLowerCase(Misc.getLocale());
        int imagenes = StringUtils.countMatches(aux, ".jpg") + StringUtils.countMatches(aux, ".jpeg");
        return imagenes == 0 ? 1 : imagenes;
    }

    /**
     * Adds up the per-row failed-sheet counts stored in the NUM_FALLIDOS column, so one
     * information row can stand for several sheets.
     */
    private int getTotalFallidos() {
        int numFallidos = 0;

        for (int i = 0; i < tblInformacion.getRowCount(); i++) {
            numFallidos += ((Integer) modeloInformacion.getValueAt(i, NUM_FALLIDOS)).intValue();
        }

        return numFallidos;
    }

    private void guardarErrores() {
        // With nothing left to keep, stored errors are deleted only if the dialog was opened with
        // a stored error list, and the dialog closes without starting a worker.
        if (tblErrores.getRowCount() == 0 && tblInformacion.getRowCount() == 0) {
            if (errores != null) {
                corregirErrorRepository.deleteErrores(idExamen);
            }

            dispose();

            return;
        }

        // Otherwise the remaining rows are collected and saved off the event thread while a
        // loading message is shown.
        cargandoDatos(Misc.getBundle("guardandoErrores"));
        AbstractAplSwingWorker<Integer, Void> worker = new AbstractAplSwingWorker<Integer, Void>(
                CLASE + ".guardarErrores") {
            @Override
            protected Integer construct() throws Exception {
                List<CorregirError> lista = new ArrayList<>();

                for (int i = 0; i < tblErrores.getRowCount(); i++) {
                    FalloCorreccion fallo = getFalloCorreccionErrores(i);

                    // Only correctable error rows are saved; rows with no idError become new
                    // CorregirError records, and the others reuse the matching stored entity found
                    // by id.
                    if (fallo.isCorregible()) {
                        Long idError = fallo.getIdError();

                        if (idError == null) {
                            lista.add(new CorregirError(fallo));
                        } else {
                            lista.add(errores.stream().filter(e -> e.getId().equals(idError)).findFirst().orElse(null));
                        }
                    }
                }

                // Every information row is saved, new ones from their message and file name only.
                for (int i = 0; i < tblInformacion.getRowCount(); i++) {
                    FalloCorreccion fallo = getFalloCorreccionInformacion(i);
                    Long idError = fallo.getIdError();

                    if (idError == null) {
                        lista.add(new CorregirError(fallo.getMensaje(), fallo.getFichero()));
                    } else {
                        lista.add(errores.stream().filter(e -> e.getId().equals(idError)).findFirst().orElse(null));
                    }
                }

                if (!lista.isEmpty()) {
                    // saveErrores is called only when there is something to save; the returned
                    // size tells finished whether to warn.
                    corregirErrorRepository.saveErrores(idExamen, tipoIdentificacion, lista);
                }

                return lista.size();
            }

            @Override
            protected void finished(final Integer data) {
                // The warning that results were kept is shown only when at least one record was
                // collected, and the dialog is disposed either way.
                if (data != null && data.intValue() > 0) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.resultados"),
                            Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                }

                dispose();
            }
        };
        worker.execute(getContentPane());
    }

    private void iniciarComponentes() {
        // Binds the components declared in the jfd form by name; the button texts include the
        // shortcut each button answers to in KeyHandler.
        lblCorregidos = getLabel("lblCorregidos", "lblCorregidos.text");
        lblErrores = getLabel("lblErrores", "lblErrores.text");
        tblErrores = getTable("tblErrores");
        btnEditar = getButton("btnEditar", null, "editar18", new String[]{AbstractKeyHandler.getCtrlText(KeyEvent.VK_H)});
        lblInformacion = getLabel("lblInformacion", "lblInformacion.text");
        tblInformacion = getTable("tblInformacion");
        btnVer = getButton("btnVer", null, "ver18", new String[]{AbstractKeyHandler.getText(18)});
        btnEditarHoja = getButton("btnEditarHoja", null, "editar18",
                new String[]{AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_H)});

        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    private void iniciarTabla() {
        // The second column, given width 0, holds the FalloCorreccion object that
        // getFalloCorreccionErrores reads by index FALLO.
        modeloErrores = new AplTableModel(
                new ColumnConfig(Misc.getBundle("ResultadosCorregir.errores"), String.class),
                new ColumnConfig("", FalloCorreccion.class));

        MiscComponent.initTable(modeloErrores, tblErrores, new TCapTableCellRenderer(), new int[]{50, 0},
                new int[]{0});
        // Sorting is turned off, so view rows stay equal to model rows, which the row-index
        // lookups and removeRow depend on.
        tblErrores.setColumnSorting(false);
        tblErrores.addMouseListener(mouseHandler);
    }

    private void iniciarTablaInformacion() {
        modeloInformacion = new AplTableModel(
                new ColumnConfig(Misc.getBundle("ResultadosCorregir.informacion"), String.class),
                new ColumnConfig("", Integer.class), new ColumnConfig("", FalloCorreccion.class));

        // The TableSelectionHandler keeps btnVer and btnEditarHoja enabled only while the selected
        // row has a file.
        MiscComponent.initTable(modeloInformacion, tblInformacion, new TableSelectionHandler(),
                new TCapTableCellRenderer(), new int[]{150, 0, 0}, new int[0]);
        tblInformacion.setColumnSorting(false);
        tblInformacion.addMouseListener(mouseHandler);
    }

    private void mostrarErrores() {
        Object[] datos = new Object[modeloErrores.getColumnCount()];
        Object[] datosInformacion = new Object[modeloInformacion.getColumnCount()];

        for (FalloCorreccion falloCorreccion : this.datos.getResultados()) {
            // A result goes to the error table only if it is correctable and has a resultado;
            // everything else, including correctable results without one, goes to the information
            // table.
            if (falloCorreccion.isCorregible() && falloCorreccion.getResultado() != null) {
                datos[ERRORES] = falloCorreccion.getMensaje();
                datos[FALLO] = falloCorreccion;
                modeloErrores.addRow(datos);
            } else {
                datosInformacion[INFORMACION] = falloCorreccion.getMensaje();
                datosInformacion[NUM_FALLIDOS] = getNumFallidos(falloCorreccion.getMensaje());
                datosInformacion[FALLO_INFORMACION] = falloCorreccion;
                modeloInformacion.addRow(datosInformacion);
            }
        }

        // With information rows present, auto resize is turned off so the columns keep their set
        // widths.
        if (tblInformacion.getRowCount() != 0) {
            tblInformacion.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        }
    }

    private class KeyHandler extends DialogKeyHandler {
        private KeyHandler() {
            super(ResultadosCorregir.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);

            // The modifier check is an exact match, so Ctrl+Shift+H does not also fire the Ctrl+H
            // branch.
            if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_H) {
                btnEditar.doClick();
                e.consume();
            }

            if (e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)
                    && e.getKeyCode() == KeyEvent.VK_H) {
                btnEditarHoja.doClick();
                e.consume();
            }

            // Action codes resolved by the key handler
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                // Action 18 opens the file only when the information table has focus; action 42
                // edits from the error table or opens the file from the information table.
                case 18:
                    if (e.getComponent() == tblInformacion) {
                        btnVer.doClick();
                    }
                    break;
                case 42:
                    if (e.getComponent() == tblErrores) {
                        btnEditar.doClick();
                    } else if (e.getComponent() == tblInformacion) {
                        btnVer.doClick();
                    }
                    break;
                default:
                    // Other actions return without consuming the event; both handled cases consume
                    // it even when no button was clicked.
                    return;
            }
            e.consume();
        }
    }

    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseClicked(final MouseEvent e) {
            // A double click acts only when the clicked table has a selected row: it edits from
            // the error table or opens the file from the information table.
            if (e.getClickCount() == 2) {
                if (e.getComponent() == tblErrores && tblErrores.getSelectedRow() != -1) {
                    btnEditar.doClick();
                } else if (e.getComponent() == tblInformacion && tblInformacion.getSelectedRow() != -1) {
                    btnVer.doClick();
                }
            }
        }
    }

    private class TableSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Waits for the final selection event so that the buttons are updated only once per
            // change.
            if (!e.getValueIsAdjusting()) {
                boolean habilitar = getFalloCorreccionInformacion(tblInformacion.getSelectedRow()).getFichero() != null;
                btnVer.setEnabled(habilitar);
                btnEditarHoja.setEnabled(habilitar);
            }
        }
    }
}
