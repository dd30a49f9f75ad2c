/*
 * Shows a dialog listing previously generated barcode ranges. Spring creates it as a prototype.
 * The constructor builds the table. After injection, init queues a background load through the
 * repository and shows the window. When that load finishes, each DTO becomes a table row and focus
 * is set according to whether rows exist. The list field is filled by the worker and read by
 * mostrarDatos, so it is only valid after the worker's finished step.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.CodigoBarrasRepository;
import com.midanix.tcap.db.repository.dto.CodigosBarraDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Historial de códigos de barras generados.
 *
 */
@Component
@Scope("prototype")
public class HistorialCodigosBarra extends AbstractAplDialog {

    /**
     * Identificador de versión del serializador.
     */
    private static final long serialVersionUID = 6410990705958303779L;
    /**
     * Column indexes used by mostrarDatos; they must follow the order of the ColumnConfig entries
     * in iniciarTabla, or values land under the wrong header.
     */
    private static final int CENTRO = 0;
    private static final int ASIGNATURA = 1;
    private static final int CURSO = 2;
    private static final int EXAMEN = 3;
    private static final int CODIGO_INICIAL = 4;
    private static final int CODIGO_FINAL = 5;

    /**
     * Repositorio de códigos de barras.
     */
    @Autowired
    private CodigoBarrasRepository codigoBarrasRepository;

    /**
     * Tabla con los resultados de la consulta.
     */
    private AplTable tblResultados;

    /**
     * Modelo de la tabla de resultados.
     */
    private AplTableModel modeloTabla;

    /**
     * Consulta realizada.
     */
    private List<CodigosBarraDto> lista;

    /**
     * Constructor de la ventana.
     *
     * @param padre ventana padre.
     */
    public HistorialCodigosBarra(final Window padre) {
        super(padre, "jfd/HistorialCodigosBarra.jfd", "HistorialCodigosBarra"); //$NON-NLS-1$ //$NON-NLS-2$

        // iniciarComponentes must run before iniciarTabla because it assigns tblResultados. No
        // data is loaded here, because the repository is field-injected by Spring only after the
        // constructor returns.
        iniciarComponentes();
        iniciarTabla();
        ajustarControles();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.midanix.components.form.AbstractAplDialog#salir()
     */
    @Override
    public void salir() {
        dispose();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.midanix.components.form.AbstractAplDialog#setFoco()
     */
    @Override
    public final void setFoco() {
        // With results, selects the first row and focuses the table; with an empty table, focus
        // goes to the exit button instead.
        if (tblResultados.getRowCount() != 0) {
            tblResultados.setSelectedRow(0);
            tblResultados.requestFocus();
        } else {
            btnSalir.requestFocus();
        }
    }

    /**
     * Presenta la ayuda.
     */
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda") //$NON-NLS-1$
            , Misc.getBundle("msg.informacion") //$NON-NLS-1$
            , 1);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.midanix.components.form.AbstractAplDialog#validar(java.awt.Component)
     */
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    /**
     * Carga los datos.
     */
    private void cargarDatos() {
        cargandoDatos(Misc.getComponentBundle("cargar")); //$NON-NLS-1$

        // construct stores the repository result in lista and returns true; finished later
        // receives that value and updates the table.
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".cargarDatos") { //$NON-NLS-1$

            @Override
            protected Boolean construct() throws Exception {
                lista = codigoBarrasRepository.findHistorial();
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // The table is filled only when both the returned flag and lista are non-null;
                // otherwise the table keeps its current rows.
                if (data != null && lista != null) {
                    mostrarDatos();
                    ajustarControles();
                    // An empty history still counts as a successful load, so the user gets an
                    // information message instead of a silent empty table.
                    if (tblResultados.getRowCount() == 0) {
                    	AplOptionPane.showDialog(getContentPane(), Misc.getBundle("HistorialCodigosBarra.msg.noExisten") //$NON-NLS-1$
                                , Misc.getBundle("msg.informacion") //$NON-NLS-1$
                                , 1);
                    }
                }
                // Runs whether or not the load succeeded, so focus always lands on the table or
                // the exit button.
                setFoco();
            }
        };

        worker.queue(getContentPane());
    }

    /**
     * Inicia lo componentes gráficos de la ventana.
     */
    private void iniciarComponentes() {
        tblResultados = getTable("tblResultados"); //$NON-NLS-1$

        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    /**
     * Inicia la tabla de resultados.
     */
    private void iniciarTabla() {
        // Six text columns in a fixed order: centre, subject, course, exam, initial code, final
        // code. The index constants above depend on this order.
        modeloTabla = new AplTableModel(new ColumnConfig[]{
            new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class) //$NON-NLS-1$
            ,new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class) //$NON-NLS-1$
            ,new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class) //$NON-NLS-1$
            ,new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class) //$NON-NLS-1$
            ,new ColumnConfig(Misc.getBundle("lblInicial.text"), String.class) //$NON-NLS-1$
            ,new ColumnConfig(Misc.getBundle("lblFinal.text"), String.class)}); //$NON-NLS-1$

        // The width array has one entry per column, in the same order, so centre gets 20 and exam
        // description gets 50. Adding a column means adding a width here too.
        MiscComponent.initTable(modeloTabla, tblResultados
            , new TCapTableCellRenderer()
                , new int[]{20, 40, 15, 50, 15, 15}, new int[]{});
    }

    /**
     * Carga la ventana.
     */
    @PostConstruct
    private void init() {
        // Runs after Spring injection, so codigoBarrasRepository is set by now. cargarDatos only
        // queues the worker, so the window may become visible before the rows arrive.
        cargarDatos();
        setVisible(true);
    }

    /**
     * Muestra los datos de la consulta.
     */
    private void mostrarDatos() {
        // One array sized to the model's six columns is refilled for each DTO and passed to addRow
        // once per entry.
        Object[] datos = new Object[modeloTabla.getColumnCount()];
        for (CodigosBarraDto dto: lista) {
            datos[CENTRO] = dto.getCodigoCentro();
            datos[ASIGNATURA] = dto.getCodigoAsignatura();
            datos[CURSO] = dto.getCodigoCurso();
            datos[EXAMEN] = dto.getDescripcionExamen();
            datos[CODIGO_INICIAL] = dto.getCodigoInicial();
            datos[CODIGO_FINAL] = dto.getCodigoFinal();
            modeloTabla.addRow(datos);
        }
    }
}
