/*
 * Shows a dialog that lists the students of one course, each with a checkbox, so the caller can
 * pick a subset and then read `isAceptar` and `getAlumnos` once the dialog is closed. The rows are
 * loaded from `AlumnoCursoRepository` only after Spring has injected it, through the
 * `@PostConstruct` `init`. A row starts checked when its DTO is in the list given to the
 * constructor, or always when that list is null. The field `seleccionados` holds a running count
 * of checked rows. The mark-all and clear-all buttons, the checkbox editor listener and the minus
 * key each change that count and then refresh the label.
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
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so each dialog keeps its own
 * course id, preselection list and counter.
 */
@Component
@Scope("prototype")
public class SeleccionarAlumnos extends AbstractAplDialog {
    private static final long serialVersionUID = -1110209085006436496L;
    /**
     * Column indexes in the table model: the checkbox, the displayed name, and a column that holds
     * the `AlumnoCursoDto` itself, whose entry in the width array passed to `initTable` is 0.
     */
    private static final int SELECCION = 0;
    private static final int NOMBRE = 1;
    private static final int DTO = 2;
    @Autowired
    private AlumnoCursoRepository alumnoCursoRepository;
    private AplLabel lblSeleccionados;
    private AplLabel lblTotal;
    private AplTable tblAlumnos;
    private JButton btnMarcar;
    private JButton btnDesmarcar;
    private JButton btnAceptar;
    private AplTableModel modeloAlumnos;
    /**
     * Students to preselect; null means every loaded student starts checked. Matching uses
     * `List.contains`, so it depends on `AlumnoCursoDto.equals`.
     */
    private final List<AlumnoCursoDto> dtos;
    private final Long idCurso;
    /**
     * The count is kept by hand rather than recomputed from the model. Any path that changes a
     * checkbox must adjust it and then call `setSeleccionados`.
     */
    private int seleccionados;
    private boolean aceptar = false;

    public SeleccionarAlumnos(final Window padre, final Long idCurso, final List<AlumnoCursoDto> dtos) {
        super(padre, "jfd/SeleccionarAlumnos.jfd", "SeleccionarAlumnos");
        this.idCurso = idCurso;
        this.dtos = dtos;
        iniciarComponentes();
        iniciarTabla();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == this.btnMarcar)
            btnMarcarActionPerformed();
        else if (e.getSource() == this.btnDesmarcar)
            btnDesmarcarActionPerformed();
        else if (e.getSource() == this.btnAceptar)
            btnAceptarActionPerformed();
    }

    /**
     * Walks every row and collects the DTO from the third column of each checked row, in row
     * order. With nothing checked it returns an empty list.
     */
    public List<AlumnoCursoDto> getAlumnos() {
        List<AlumnoCursoDto> alumnos = new ArrayList<>();

        for (int i = 0; i < this.tblAlumnos.getRowCount(); i++) {
            if (isSelected(i))
                alumnos.add((AlumnoCursoDto) this.modeloAlumnos.getValueAt(i, DTO));
        }
        return alumnos;
    }

    public boolean isAceptar() {
        return this.aceptar;
    }

    @Override
    public void salir() {
        dispose();
    }

    @Override
    public void setFoco() {
        this.tblAlumnos.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        MiscComponent.setFocusEnter(getContentPane(), false);
        // Both bulk buttons are disabled on an empty table. The loading worker calls this method
        // after filling the rows, so the buttons match the loaded count.
        this.btnMarcar.setEnabled(this.tblAlumnos.getRowCount() != 0);
        this.btnDesmarcar.setEnabled(this.tblAlumnos.getRowCount() != 0);
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    /**
     * Nothing on this form is validated, so null is returned to the base class.
     */
    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    private void btnAceptarActionPerformed() {
        // The flag is set before `salir` disposes the dialog, so `isAceptar` reads true
        // afterwards.
        this.aceptar = true;
        salir();
    }

    private void btnDesmarcarActionPerformed() {
        for (int i = 0; i < this.tblAlumnos.getRowCount(); i++) {
            this.modeloAlumnos.setValueAt(false, i, SELECCION);
        }
        this.seleccionados = 0;
        setSeleccionados();
    }

    private void btnMarcarActionPerformed() {
        for (int i = 0; i < this.tblAlumnos.getRowCount(); i++) {
            this.modeloAlumnos.setValueAt(true, i, SELECCION);
        }
        // The counter is overwritten rather than adjusted. For example, with 12 rows it becomes 12
        // whatever it held before.
        this.seleccionados = this.tblAlumnos.getRowCount();
        setSeleccionados();
    }

    private void cargarAlumnos(final Long idCurso) {
        // `construct` fetches the course's students. `finished` passes a non-null result to
        // `mostrarAlumnos` and calls `ajustarControles` either way, so the buttons reflect the
        // final row count even when nothing was loaded.
        AbstractAplSwingWorker<List<AlumnoCursoDto>, Void> worker = new AbstractAplSwingWorker<List<AlumnoCursoDto>, Void>(CLASE + ".cargarAlumnos") {
            @Override
            protected List<AlumnoCursoDto> construct() throws Exception {
                return SeleccionarAlumnos.this.alumnoCursoRepository.findAlumnos(idCurso);
            }

            @Override
            protected void finished(final List<AlumnoCursoDto> lista) {
                if (lista != null) {
                    mostrarAlumnos(lista);
                }
                ajustarControles();
            }
        };
        worker.queue(getContentPane());
    }

    private void iniciarComponentes() {
        this.tblAlumnos = getTable("tblAlumnos");
        // The codes passed to `getText` (20, 22 and `VK_R`) are the same cases `KeyHandler`
        // switches on to click these buttons.
        this.btnMarcar = getButton("btnMarcar", "btnMarcarAlumnos.toolTipText", "marcar18", AbstractKeyHandler.getText(20));
        this.btnDesmarcar = getButton("btnDesmarcar", "btnDesmarcarAlumnos.toolTipText", "desmarcar18", AbstractKeyHandler.getText(22));
        this.lblSeleccionados = getLabel("lblSeleccionados", "");
        this.lblTotal = getLabel("lblTotal", "");
        this.btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(KeyEvent.VK_R));
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    private void iniciarTabla() {
        // The first column is a Boolean marked editable with `true`. The second column's header
        // comes from the user's configured student-name format. The third column carries the DTO
        // that `getAlumnos` returns.
        this.modeloAlumnos = new AplTableModel(new ColumnConfig[] {
                                                   new ColumnConfig("", Boolean.class, true),
                                                   new ColumnConfig(UserData.getInstance().getFormatoAlumno().getText(), String.class),
                                                   new ColumnConfig("", AlumnoCursoDto.class) });
        MiscComponent.initTable(this.modeloAlumnos, this.tblAlumnos, new TCapTableCellRenderer(), new int[] { 5, 45, 0 }, new int[0]);
        ((JCheckBox) this.tblAlumnos.getCellEditor(SELECCION).getComponent()).addItemListener(new CheckBoxItemHandler());
        this.tblAlumnos.setDefaultRenderByConfig(new SeleccionarAlumnosTableCellRenderer());
    }

    /**
     * Runs after field injection, which is the first point where `alumnoCursoRepository` can be
     * used.
     */
    @PostConstruct
    private void init() {
        cargarAlumnos(this.idCurso);
    }

    private boolean isSelected(final int fila) {
        // Casts the cell to Boolean and unboxes it; the cells hold the Boolean values set in
        // `mostrarAlumnos` and by the bulk buttons.
        return (Boolean) this.modeloAlumnos.getValueAt(fila, SELECCION);
    }

    /**
     * Fills one array per student and adds it as a row. For example, with preselection [A, C] and
     * loaded [A, B, C], rows A and C start checked, B does not, and `seleccionados` rises by 2. It
     * is incremented, not reset.
     */
    private void mostrarAlumnos(final List<AlumnoCursoDto> lista) {
        Object[] datos = new Object[this.modeloAlumnos.getColumnCount()];

        for (AlumnoCursoDto dto : lista) {
            if ((this.dtos != null) && !this.dtos.contains(dto))
                datos[SELECCION] = false;
            else {
                this.seleccionados++;
                datos[SELECCION] = true;
            }
            datos[NOMBRE] = dto.getNombreCompleto();
            datos[DTO] = dto;
            this.modeloAlumnos.addRow(datos);
        }
        setSeleccionados();
        // The total is taken from the table's row count after all rows are added. The first row is
        // then selected and focused only when at least one row exists.
        this.lblTotal.setText(Misc.getBundle("totalAlumnos",
                                             String.valueOf(this.tblAlumnos.getRowCount())));
        if (this.tblAlumnos.getRowCount() != 0) {
            this.tblAlumnos.setSelectedRow(0);
            this.tblAlumnos.requestFocus();
        }
    }

    private void setSeleccionados() {
        // Formats the bundle message with the current counter value.
        this.lblSeleccionados.setText(Misc.getBundle("SeleccionarAlumnos.lblSeleccionados.text",
                                                     String.valueOf(this.seleccionados)));
    }

    /**
     * Reacts to state changes of the checkbox editor: it adds or subtracts one from the counter,
     * then calls `editingStopped(null)` so `JTable` commits the editor value to the model and
     * removes the editor.
     */
    private class CheckBoxItemHandler implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Acts only while the table's active editor is a checkbox; other item events leave the
            // counter alone.
            if (SeleccionarAlumnos.this.tblAlumnos.getEditorComponent() instanceof JCheckBox) {
                JCheckBox chk = (JCheckBox) SeleccionarAlumnos.this.tblAlumnos.getEditorComponent();

                if (chk.isSelected())
                    SeleccionarAlumnos.this.seleccionados++;
                else
                    SeleccionarAlumnos.this.seleccionados--;
                setSeleccionados();
                SeleccionarAlumnos.this.tblAlumnos.editingStopped(null);
            }
        }
    }

    private class KeyHandler extends DialogKeyHandler {
        private KeyHandler() {
            super(SeleccionarAlumnos.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // `getAction` maps the modifiers and key code to an action code. Codes it does not
            // handle return before `e.consume()`, so those keys are left unconsumed.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case 20:
                SeleccionarAlumnos.this.btnMarcar.doClick();
                break;
            case 22:
                SeleccionarAlumnos.this.btnDesmarcar.doClick();
                break;
            case KeyEvent.VK_MINUS:
                // Minus toggles the selected row directly in the model and moves the counter the
                // opposite way from the old value. For example, a checked row becomes unchecked
                // and the count goes from 5 to 4.
                boolean sel = SeleccionarAlumnos.this.isSelected(SeleccionarAlumnos.this.tblAlumnos.getSelectedRow());

                SeleccionarAlumnos.this.modeloAlumnos.setValueAt(!sel, SeleccionarAlumnos.this.tblAlumnos.getSelectedRow(),
                                                                 SELECCION);
                if (sel)
                    SeleccionarAlumnos.this.seleccionados--;
                else
                    SeleccionarAlumnos.this.seleccionados++;
                setSeleccionados();
                break;
            case KeyEvent.VK_R:
                SeleccionarAlumnos.this.btnAceptar.doClick();
                break;
            default:
                return;
            }
            // Only the handled actions reach this line and consume the key.
            e.consume();
        }
    }

    /**
     * The background depends only on whether the cell is selected, using the `SELECTED` and `BASE`
     * colours.
     */
    private class SeleccionarAlumnosTableCellRenderer extends TCapTableCellRenderer {
        @Override
        protected Color getBackgroundColor(final boolean isSelected,
                                           final int row,
                                           final int column) {
            return isSelected ? SELECTED : BASE;
        }
    }
}
