package com.midanix.tcap.gui.tools;

import com.midanix.components.AplComboBox;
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
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoExportarDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.gui.beans.ImportarExportarAlumnosBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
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
import javax.swing.table.TableColumnModel;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A new instance is built for each request, because the dialog keeps per-use state (selections,
 * list, aceptar).
 */
@Component
@Scope("prototype")
public class DatosExportarAlumnos extends AbstractAplDialog implements OptionDialog<Boolean> {

    private static final long serialVersionUID = 8171062235547566894L;

    /** Índice para los campos de observaciones en la tabla. */
    private static final int OBSERVACIONES_ALUMNO = AlumnoField.MOVIL.getIndiceTabla() + 1;

    /**
     * Objeto repositorio.
     */
    @Autowired
    private AlumnoCursoRepository alumnoCursoRepository;

    /** Objeto repositorio. */
    @Autowired
    private AsignaturaRepository asignaturaRepository;

    /** Objeto repositorio. */
    @Autowired
    private CentroRepository centroRepository;

    /** Objeto repositorio. */
    @Autowired
    private CursoRepository cursoRepository;

    // Controles

    /** Lista desplegable de centros. */
    private AplComboBox<CentroItemDto> cmbCentro;

    /** Lista desplegable de asignaturas. */
    private AplComboBox<AsignaturaItemDto> cmbAsignatura;

    /** Lista desplegable de cursos. */
    private AplComboBox<CursoItemDto> cmbCurso;

    /** Lista desplegable con el formato de los nombres. */
    private AplComboBox<TCapMisc.FormatoNombre> cmbFormato;

    /** Tabla con los alumnos a exportar. */
    private AplTable tblAlumnos;

    /** Botón para ver los alumnos con los valores seleccionados. */
    private JButton btnVerAlumnos;

    /** Botón para borrar los datos de la tabla. */
    private JButton btnLimpiar;

    /** Botón para aceptar el cuadro de diálogo. */
    private JButton btnAceptar;

    /** Casilla de verificación para ajustar si se guarda o no el identificador. */
    private JCheckBox chkIdentificador;

    /**
     * Casilla de verificación para ajustar si se guarda o no el número de identificación de usuario.
     */
    private JCheckBox chkNiu;

    /** Casilla de verificación para ajustar si se guarda o no el correo electrónico. */
    private JCheckBox chkCorreo;

    /** Casilla de verificación para ajustar si se guarda o no el número de móvil. */
    private JCheckBox chkMovil;

    /** Casilla de verificación para ajustar si se guarda o no las observaciones. */
    private JCheckBox chkObservaciones;

    /** Manejador de eventos. */
    private final ItemHandler itemHandler = new ItemHandler();

    // Variables

    /** Copia del bean para guardar los parámetros. */
    private final ImportarExportarAlumnosBean bean;

    /** Centro seleccionado. */
    private final CentroItemDto centroItemDto;

    /** Asignatura seleccionada. */
    private final AsignaturaItemDto asignaturaItemDto;

    /** Curso seleccionado. */
    private final CursoItemDto cursoItemDto;

    /** Modelo de datos para la tabla. */
    private AplTableModel modeloAlumnos;

    /** Lista con los alumnos. */
    private List<AlumnoCursoExportarDto> lista;

    /** Lista con la cabecera de la tabla. */
    private List<String> cabecera;

    /** Indica si se ha pulsado aceptar en el cuadro de diálogo. */
    private boolean aceptar = false;

    /** Indica si se están cargando los datos. */
    private boolean cargando = false;

    /**
     * Constructor del cuadro de diálogo para seleccionar los datos a exportar.
     * 
     * @param padre
     *            Ventana padre.
     * @param bean
     *            Objeto con los datos de los parámetros.
     * @param centro
     *            Centro seleccionado.
     * @param asignatura
     *            Asignatura seleccionada.
     * @param curso
     *            Curso seleccionado.
     */
    public DatosExportarAlumnos(final Window padre, final ImportarExportarAlumnosBean bean,
            final CentroItemDto centro, final AsignaturaItemDto asignatura, final CursoItemDto curso) {
        // The form layout and controls come from the named form file. Every getXxx name in
        // iniciarComponentes must exist there.
        super(padre, "jfd/DatosExportarAlumnos.jfd", "DatosExportarAlumnos");

        // The bean is written back in salir(), so the caller sees the chosen options through the
        // same object.
        this.bean = bean;
        this.centroItemDto = centro;
        this.asignaturaItemDto = asignatura;
        this.cursoItemDto = curso;

        // Inicia los componentes del formulario
        iniciarComponentes();

        // Orden del foco entre los componentes
        setFocusTraversalPolicy(new java.awt.Component[] {cmbCentro, cmbAsignatura, cmbCurso,
                cmbFormato});
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);

        if (e.getSource() == btnVerAlumnos) {
            btnVerAlumnosActionPerformed();
        } else if (e.getSource() == btnLimpiar) {
            btnLimpiarActionPerformed();
        } else if (e.getSource() == btnAceptar) {
            btnAceptarActionPerformed();
        }
    }

    /**
     * Devuelve la lista de alumnos a mostrar o exportar.
     * 
     * @return la lista de alumnos a mostrar o exportar.
     */
    public List<AlumnoCursoExportarDto> getAlumnos() {
        return lista;
    }

    /**
     * Devuelve la lista con los nombres de las columnas a mostrar o exportar.
     * 
     * @return la lista con los nombres de las columnas a mostrar o exportar.
     */
    public List<String> getCabecera() {
        return cabecera;
    }

    @Override
    public Boolean getValue() {
        return isAceptar();
    }

    /**
     * Indica si se ha pulsado el botón Aceptar.
     * 
     * @return <code>true</code> si se ha pulsado el botón Aceptar; <code>false</code> en otro caso.
     */
    public boolean isAceptar() {
        return aceptar;
    }

    @Override
    public void salir() {
        // The curso combo and the table are emptied before the parameters are saved. The checkbox
        // and format choices are stored in the bean whether the dialog was accepted or closed.
        cmbCurso.removeAllItems();
        modeloAlumnos.removeAll();

        // Guardar los parámetros de configuración
        guardarParametros();

        // Se cierra la ventana
        dispose();
    }

    @Override
    public final void setFoco() {
        cmbCentro.requestFocus();
    }

    /**
     * Muestra el cuadro de diálogo.
     */
    public void showDialog() {
        setVisible(true);
    }

    @Override
    protected void ajustarControles() {
        // Cursor por defecto
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        MiscComponent.setFocusEnter(this, true);
        ajustarCarga();
        limpiarForm();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this,
                Misc.getBundle("msg.enDesarrolloAyuda", new String[0]),
                Misc.getBundle("msg.informacion", new String[0]),
                JOptionPane.INFORMATION_MESSAGE);
    }

    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    @Override
    protected void limpiarForm() {
        modeloAlumnos.removeAll();
        lblEstado.setText(null);

        // Actualiza el estado de los botones
        ajustarBotones();
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        // No bean validation is done for this dialog.
        return null;
    }

    /**
     * Actualiza el estado de los botones Aceptar, Ver alumnos y Limpiar.
     */
    private void ajustarBotones() {
        // Aceptar needs at least one row to export. Ver alumnos and Limpiar need a course to
        // query.
        btnAceptar.setEnabled(tblAlumnos.getRowCount() != 0);
        btnVerAlumnos.setEnabled(cmbCurso.getItemCount() != 0);
        btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
    }

    /**
     * Acción del botón Aceptar.
     */
    private void btnAceptarActionPerformed() {
        // Indica que se ha aceptado el cuadro de diálogo
        this.aceptar = true;

        // Guardar los parámetros de configuración y sale
        salir();
    }

    /**
     * Acción del botón Limpiar.
     */
    private void btnLimpiarActionPerformed() {
        // Limpiar resets the options to the values held in the bean, i.e. those saved by the last
        // salir(), not to the ones currently ticked.
        chkIdentificador.setSelected(bean.isIdentificador());
        chkNiu.setSelected(bean.isNiu());
        chkCorreo.setSelected(bean.isCorreo());
        chkMovil.setSelected(bean.isMovil());
        chkObservaciones.setSelected(bean.isObservaciones());

        // Centro
        cmbCentro.setSelectedIndex(-1);

        // Asignatura
        cmbAsignatura.removeAllItems();

        // Curso
        cmbCurso.removeAllItems();

        // Formato
        cmbFormato.setSelectedItem(bean.getFormatoNombre());

        // Actualiza el estado de los botones Ver alumnos y Limpiar
        btnVerAlumnos.setEnabled(false);
        btnLimpiar.setEnabled(false);

        limpiarForm();

        setFoco();
    }

    /**
     * Acción del botón Ver alumnos.
     */
    private void btnVerAlumnosActionPerformed() {
        // The table is rebuilt on every search, so the visible columns follow the checkboxes and
        // format chosen at this moment.
        limpiarForm();
        iniciarTabla();

        // Búsqueda en segundo plano
        final AbstractAplSwingWorker<Boolean, Void> worker =
                new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerAlumnos") {

                    @Override
                    protected Boolean construct() throws Exception {
                        // The course comes from the current combo selection. Ver alumnos is only
                        // enabled when the combo has items.
                        lista = alumnoCursoRepository.findAlumnosExportar(cmbCurso.getSelectedItem()
                                .getId());
                        return true;
                    }

                    @Override
                    protected void finished(final Boolean data) {
                        // Comprobamos el resultado de la consulta
                        if (data == null || lista.isEmpty()) {
                            // No se obtuvo ningún resultado
                            AplOptionPane.showDialog(getContentPane(),
                                    Misc.getBundle("DatosExportarAlumnos.msg.sinResultados", new String[0]),
                                    Misc.getBundle("msg.aviso", new String[0]),
                                    JOptionPane.WARNING_MESSAGE);
                        } else {
                            // Se muestran los alumnos
                            mostrarAlumnos();
                        }

                        // Actualiza el estado de los botones Aceptar, Ver alumnos y
                        // Limpiar
                        ajustarBotones();
                    }
                };

        // Ejecuta la búsqueda
        worker.queue(getContentPane());
    }

    /**
     * Carga las asignaturas del centro seleccionado.
     */
    private void cargarAsignaturas() {
        cmbAsignatura.removeAllItems();

        // Buscar las asignaturas del centro seleccionado
        // (Segundo plano)
        AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker =
                new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
                    @Override
                    public List<AsignaturaItemDto> construct() {
                        return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
                    }

                    @Override
                    public void finished(final List<AsignaturaItemDto> lista) {
                        if (lista == null || lista.size() == 0) {
                            // With no asignaturas the curso combo is cleared as well, and both
                            // query buttons are disabled.
                            mensajeAsignaturas();
                        } else {
                            // Se cargan las asignaturas
                            cargando = true;
                            for (final AsignaturaItemDto asignatura : lista) {
                                cmbAsignatura.addItem(asignatura);
                            }

                            // Selecciona la asignatura indicada
                            cmbAsignatura.setSelectedItem(asignaturaItemDto);
                            cargando = false;

                            // Carga la lista de cursos
                            cargarCursos();
                        }
                    }
                };
        worker.queue(getContentPane());
    }

    /**
     * Carga la cabecera con los textos de cada columna.
     */
    private void cargarCabecera() {
        cabecera = new ArrayList<>();
        cabecera.add(AlumnoField.DNI.getTexto());
        cabecera.add(AlumnoField.IDENTIFICADOR.getTexto());
        cabecera.add(AlumnoField.NIU.getTexto());
        cabecera.add(AlumnoField.NOMBRE.getTexto());
        cabecera.add(AlumnoField.APELLIDOS.getTexto());
        cabecera.add(AlumnoField.APELLIDO_1.getTexto());
        cabecera.add(AlumnoField.APELLIDO_2.getTexto());
        cabecera.add(AlumnoField.NOMBRE_COMPLETO.getTexto());
        cabecera.add(AlumnoField.CORREO.getTexto());
        cabecera.add(AlumnoField.SEXO.getTexto());
        cabecera.add(AlumnoField.MOVIL.getTexto());
        cabecera.add(AlumnoField.OBSERVACIONES.getTexto());
    }

    /**
     * Carga la lista de de centros según su grupo.
     */
    private void cargarCentros() {
        // Centros del grupo (Segundo plano)
        final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker =
                new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
                    @Override
                    public List<CentroItemDto> construct() {
                        // Admins and coordinators pass null, meaning no group filter. Other users
                        // only see the centres of their own group.
                        return centroRepository.findCentros(UserData.getInstance()
                                .isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo()
                                .getId());
                    }

                    @Override
                    public void finished(final List<CentroItemDto> lista) {
                        if (lista == null || lista.size() == 0) {
                            AplOptionPane.showDialog(getContentPane(),
                                    Misc.getBundle("msg.noExistenCentros", new String[0]),
                                    Misc.getBundle("msg.informacion", new String[0]),
                                    JOptionPane.INFORMATION_MESSAGE);

                            cmbCentro.setSelectedIndex(-1);
                        } else {
                            // Se cargan los centros
                            cargando = true;
                            for (final CentroItemDto centro : lista) {
                                cmbCentro.addItem(centro);
                            }

                            // Selecciona el centro indicado
                            cmbCentro.setSelectedItem(centroItemDto);
                            cargando = false;

                            // Carga la lista de asignaturas
                            cargarAsignaturas();
                        }
                    }
                };
        worker.queue(getContentPane());
    }

    /**
     * Carga la lista de cursos para el centro y asignatura seleccionados (si los hay).
     */
    private void cargarCursos() {
        cmbCurso.removeAllItems();

        // Buscar los cursos de la asignatura seleccionada
        // (Segundo plano)
        final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker =
                new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {
                    @Override
                    public List<CursoItemDto> construct() {
                        return cursoRepository.findCursos(getAsignaturaItemDto().getId());
                    }

                    @Override
                    public void finished(final List<CursoItemDto> lista) {
                        // On a null result the combo stays empty and the buttons keep their
                        // previous state. An empty list leaves Ver alumnos and Limpiar disabled.
                        if (lista == null) {
                            return;
                        }

                        // Se cargan los cursos
                        cargando = true;
                        for (final CursoItemDto curso : lista) {
                            cmbCurso.addItem(curso);
                        }

                        // Selecciona el curso indicado
                        cmbCurso.setSelectedItem(cursoItemDto);
                        cargando = false;

                        // Actualiza el estado de los botones Ver alumnos y Limpiar
                        btnVerAlumnos
                                .setEnabled(cmbCurso.getItemCount() != 0);
                        btnLimpiar
                                .setEnabled(cmbCurso.getItemCount() != 0);
                    }
                };
        worker.queue(getContentPane());
    }

    /**
     * Carga los parámetros de configuración.
     */
    private void cargarParametros() {
        chkIdentificador.setSelected(bean.isIdentificador());
        chkNiu.setSelected(bean.isNiu());
        chkCorreo.setSelected(bean.isCorreo());
        chkMovil.setSelected(bean.isMovil());
        chkObservaciones.setSelected(bean.isObservaciones());
        cmbFormato.setSelectedItem(bean.getFormatoNombre());
    }

    /**
     * Devuelve la asignatura seleccionada.
     * 
     * @return la asignatura seleccionada.
     */
    private AsignaturaItemDto getAsignaturaItemDto() {
        return cmbAsignatura.getSelectedItem();
    }

    /**
     * Devuelve el centro seleccionado.
     * 
     * @return el centro seleccionado.
     */
    private CentroItemDto getCentroItemDto() {
        return cmbCentro.getSelectedItem();
    }

    /**
     * Guarda los parámetros de configuración.
     */
    private void guardarParametros() {
        // Formato de nombre y apellidos
        bean.setFormatoNombre(cmbFormato.getSelectedItem());

        bean.setIdentificador(chkIdentificador.isSelected());
        bean.setNiu(chkNiu.isSelected());
        bean.setCorreo(chkCorreo.isSelected());
        bean.setMovil(chkMovil.isSelected());
        bean.setObservaciones(chkObservaciones.isSelected());
    }

    /**
     * Inicia los componentes del jFormDesigner.
     */
    private void iniciarComponentes() {
        // Campos con textos
        getPanel("pnlCampos");

        // Identificador
        chkIdentificador = getCheckBox("chkIdentificador", "", new String[0]);
        chkIdentificador.setText(AlumnoField.IDENTIFICADOR.getTexto());

        // NIU
        chkNiu = getCheckBox("chkNiu", "", new String[0]);
        chkNiu.setText(AlumnoField.NIU.getTexto());

        // Correo
        chkCorreo = getCheckBox("chkCorreo", "", new String[0]);
        chkCorreo.setText(AlumnoField.CORREO.getTexto());

        // Teléfono móvil
        chkMovil = getCheckBox("chkMovil", "", new String[0]);
        chkMovil.setText(AlumnoField.MOVIL.getTexto());

        // Observaciones
        chkObservaciones = getCheckBox("chkObservaciones", "", new String[0]);
        chkObservaciones.setText(AlumnoField.OBSERVACIONES.getTexto());

        // Centro
        getLabel("lblCentro", "lblCentro.text", new String[0]);
        cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");

        // Gestiona los eventos de la lista desplegable
        cmbCentro.addItemListener(itemHandler);

        // Establece el texto prototipo del combo
        cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

        // Asignatura
        getLabel("lblAsignatura", "lblAsignatura.text", new String[0]);
        cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");

        // Gestiona los eventos de la lista desplegable
        cmbAsignatura.addItemListener(itemHandler);

        // Establece el texto prototipo del combo
        cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto(
                "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

        // Curso
        getLabel("lblCurso", "lblCurso.text", new String[0]);
        cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");

        // Gestiona los eventos de la lista desplegable
        cmbCurso.addItemListener(itemHandler);

        // Establece el texto prototipo del combo
        cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

        // Formato del nombre
        getLabel("lblFormato", "Propiedades.lblFormatoAlumno.text", new String[0]);

        // Lista desplegable
        cmbFormato = getComboBox("cmbFormato",
                TCapMisc.FormatoNombre.values(),
                "Propiedades.cmbFormatoAlumno.toolTipText");

        // Ver alumnos
        btnVerAlumnos = getButton("btnVerAlumnos", "btnVerAlumnos.toolTipText",
                "ver22", new String[] {AbstractKeyHandler.getText(18)});

        // Limpiar
        btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText",
                "limpiar22", new String[] {AbstractKeyHandler.getText(16)});

        // Tabla
        tblAlumnos = getTable("tblAlumnos");

        // Aceptar
        btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText",
                "guardar22", new String[] {AbstractKeyHandler.getText(14)});

        // Establece el título del cuadro de diálogo
        setTitle(getTitulo());

        // Establece el tamaño de la ventana
        MiscComponent.setWindowSize(this, 6);
    }

    /**
     * Inicia la tabla de alumnos.
     */
    private void iniciarTabla() {
        // Modelo de la tabla
        final ColumnConfig[] columnConfigs =
                new ColumnConfig[] {
                        new ColumnConfig("", Integer.class),
                        new ColumnConfig(AlumnoField.DNI.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.IDENTIFICADOR.getTexto(), Integer.class),
                        new ColumnConfig(AlumnoField.NIU.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.NOMBRE.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.APELLIDOS.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.APELLIDO_1.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.APELLIDO_2.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.NOMBRE_COMPLETO.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.CORREO.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.SEXO.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.MOVIL.getTexto(), String.class),
                        new ColumnConfig(AlumnoField.OBSERVACIONES.getTexto(), String.class)};

        // Inicia la tabla
        modeloAlumnos = new AplTableModel(columnConfigs);
        MiscComponent.initBasicTable(modeloAlumnos, tblAlumnos, new TCapTableCellRenderer());

        // Carga la cabecera
        cargarCabecera();

        // Elimina las columnas innecesarias según las opciones seleccionadas
        TableColumnModel tcm = tblAlumnos.getColumnModel();
        // La columna 0 (número de fila) la muestra la cabecera de filas; sin ella en la tabla, la
        // posición de cada campo es su índice (AlumnoField.getIndice), como suponen las de abajo.
        tcm.removeColumn(tcm.getColumn(0));

        // Si se han seleccionado no ver el campo de las observaciones
        if (!chkObservaciones.isSelected()) {
            // Columns are removed from the highest position down (observaciones, móvil, sexo,
            // correo, the name group, NIU, identificador). Each removal shifts only the columns to
            // its right, so every later index still points at the intended column. Keep this order
            // when adding or moving a removal.
            tcm.removeColumn(tcm.getColumn(OBSERVACIONES_ALUMNO - 1));
            // The header list drops the same entry as the column model. getCabecera() then lists
            // exactly the visible columns, in the same order.
            cabecera.remove(OBSERVACIONES_ALUMNO - 1);
        }

        // Si se ha seleccionado no ver el campo del móvil
        if (!chkMovil.isSelected()) {
            tcm.removeColumn(tcm.getColumn(AlumnoField.MOVIL.getIndice()));
            cabecera.remove(AlumnoField.MOVIL.getIndice());
        }

        // Siempre se elimina el sexo
        tcm.removeColumn(tcm.getColumn(AlumnoField.SEXO.getIndice()));
        // Sexo is always loaded into the rows but is never shown or listed in the header.
        cabecera.remove(AlumnoField.SEXO.getIndice());

        // Si se ha seleccionado no ver el campo del correo electrónico
        if (!chkCorreo.isSelected()) {
            tcm.removeColumn(tcm.getColumn(AlumnoField.CORREO.getIndice()));
            cabecera.remove(AlumnoField.CORREO.getIndice());
        }

        // Se eliminan las columnas que no corresponden al formato seleccionado
        switch (cmbFormato.getSelectedItem()) {
            // Each case removes columns from highest to lowest position, so the indices stay valid
            // within the case. A format not listed here keeps every name column.
            case NOMBRE_APELLIDOS:
                tcm.removeColumn(tcm.getColumn(AlumnoField.NOMBRE_COMPLETO.getIndice()));
                tcm.removeColumn(tcm.getColumn(AlumnoField.APELLIDO_2.getIndice()));
                tcm.removeColumn(tcm.getColumn(AlumnoField.APELLIDO_1.getIndice()));
                cabecera.remove(AlumnoField.NOMBRE_COMPLETO.getIndice());
                cabecera.remove(AlumnoField.APELLIDO_2.getIndice());
                cabecera.remove(AlumnoField.APELLIDO_1.getIndice());
                break;
            // Keeps nombre, primer apellido and segundo apellido; drops the combined surname and
            // full name columns.
            case NOMBRE_APELLIDO1_APELLIDO2:
                tcm.removeColumn(tcm.getColumn(AlumnoField.NOMBRE_COMPLETO.getIndice()));
                tcm.removeColumn(tcm.getColumn(AlumnoField.APELLIDOS.getIndice()));
                cabecera.remove(AlumnoField.NOMBRE_COMPLETO.getIndice());
                cabecera.remove(AlumnoField.APELLIDOS.getIndice());
                break;
            // Keeps only the full name column.
            case NOMBRE_COMPLETO:
                tcm.removeColumn(tcm.getColumn(AlumnoField.APELLIDO_2.getIndice()));
                tcm.removeColumn(tcm.getColumn(AlumnoField.APELLIDO_1.getIndice()));
                tcm.removeColumn(tcm.getColumn(AlumnoField.APELLIDOS.getIndice()));
                tcm.removeColumn(tcm.getColumn(AlumnoField.NOMBRE.getIndice()));
                cabecera.remove(AlumnoField.APELLIDO_2.getIndice());
                cabecera.remove(AlumnoField.APELLIDO_1.getIndice());
                cabecera.remove(AlumnoField.APELLIDOS.getIndice());
                cabecera.remove(AlumnoField.NOMBRE.getIndice());
                break;
            default:
                break;
        }

        // Si se ha seleccionado no ver el campo del NIU
        if (!chkNiu.isSelected()) {
            tcm.removeColumn(tcm.getColumn(AlumnoField.NIU.getIndice()));
            cabecera.remove(AlumnoField.NIU.getIndice());
        }

        // Si se ha seleccionado no ver el campo del identificador
        if (!chkIdentificador.isSelected()) {
            tcm.removeColumn(tcm.getColumn(AlumnoField.IDENTIFICADOR.getIndice()));
            cabecera.remove(AlumnoField.IDENTIFICADOR.getIndice());
        }
    }

    /**
     * Muestra un mensaje indicando que no existen asignaturas en el centro seleccionado.
     */
    private void mensajeAsignaturas() {
        // The centre is read again here for the message. This method is only called after a centre
        // was selected.
        cmbAsignatura.setSelectedIndex(-1);
        cmbCurso.removeAllItems();

        // Actualiza el estado de los botones Ver alumnos y Limpiar
        btnVerAlumnos.setEnabled(false);
        btnLimpiar.setEnabled(false);

        AplOptionPane.showDialog(getContentPane(),
                Misc.getBundle("msg.noExistenAsignaturas",
                        new String[] {cmbCentro.getSelectedItem().getCodigo()}),
                Misc.getBundle("msg.informacion", new String[0]),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Muestra los resultados de la búsqueda.
     */
    private void mostrarAlumnos() {
        // Indice de la tabla.
        int i = 0;

        // Añadir los alumnos a la tabla
        Object[] datos = new Object[modeloAlumnos.getColumnCount()];

        // Se añaden todos los alumnos a la tabla
        for (final AlumnoCursoExportarDto dto : lista) {
            // Column 0 holds a 1-based row number. For example, the third student gets 3.
            i++;
            datos[0] = i;
            datos[AlumnoField.DNI.getIndiceTabla()] = dto.getDni();
            datos[AlumnoField.IDENTIFICADOR.getIndiceTabla()] = dto.getIdentificador();
            datos[AlumnoField.NIU.getIndiceTabla()] = dto.getNiu();
            datos[AlumnoField.NOMBRE.getIndiceTabla()] = dto.getNombre();
            datos[AlumnoField.APELLIDOS.getIndiceTabla()] = dto.getApellidos();
            datos[AlumnoField.APELLIDO_1.getIndiceTabla()] = dto.getApellido1();
            datos[AlumnoField.APELLIDO_2.getIndiceTabla()] = dto.getApellido2();
            datos[AlumnoField.NOMBRE_COMPLETO.getIndiceTabla()] = dto.getNombreCompleto();
            datos[AlumnoField.CORREO.getIndiceTabla()] = dto.getCorreo();
            datos[AlumnoField.SEXO.getIndiceTabla()] = dto.getSexo();
            datos[AlumnoField.MOVIL.getIndiceTabla()] = dto.getMovil();
            // The observations go in the slot right after móvil, matching the last ColumnConfig of
            // iniciarTabla.
            datos[OBSERVACIONES_ALUMNO] = dto.getObservaciones();

            // Añade la fila a la tabla
            modeloAlumnos.addRow(datos);
        }

        // Muestra el total de alumnos encontrados
        lblEstado.setText(
                Misc.getBundle("totalAlumnos", new String[] {String.valueOf(tblAlumnos.getRowCount())}));

        // Ajusta el ancho de las columnas
        MiscComponent.resizeTableColumns(tblAlumnos, modeloAlumnos);

        // Selecciona la primera fila de la tabla
        if (tblAlumnos.getRowCount() != 0) {
            // The first row is selected and focused only when there are rows.
            tblAlumnos.setSelectedRow(0);
            tblAlumnos.requestFocus();
        }
    }

    /**
     * Runs once the bean is built, after the constructor has created the controls. Parameters are
     * loaded before iniciarTabla so the columns follow the saved options.
     */
    @PostConstruct
    private void init() {
        // Inicia las variables
        aceptar = false;
        cargando = false;

        // Carga los parámetros de configuración
        cargarParametros();

        // Configura la tabla
        iniciarTabla();

        // Inicia los controles del cuadro de diálogo
        ajustarControles();

        // Carga la lista de centros
        cargarCentros();

        // Establece el foco en el primer control
        setFoco();
    }

    /**
     * Manejador de eventos del teclado.
     */
    private class KeyHandler extends DialogKeyHandler {
        /**
         * Constructor por defecto.
         */
        private KeyHandler() {
            super(DatosExportarAlumnos.this);
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
         */
        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);

            // The action codes 18, 16 and 14 are the same ones whose texts label the Ver alumnos,
            // Limpiar and Aceptar buttons. Changing one means changing both places.
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 18) {
                btnVerAlumnos.doClick();
                e.consume();
            } else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 16) {
                btnLimpiar.doClick();
                e.consume();
            } else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 14) {
                btnAceptar.doClick();
                e.consume();
            }
        }
    }

    /**
     * Manejador de los eventos de las listas desplegables.
     */
    private class ItemHandler implements ItemListener {

        /*
         * (non-Javadoc)
         * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
         */
        @Override
        // Gestiona el evento generado
        public void itemStateChanged(final ItemEvent e) {
            // Selections made while a combo is being filled (cargando is true) are ignored.
            // Without this, each addItem and the preset setSelectedItem would start another load
            // and the chained loads would run twice.
            if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
                // Limpia el formulario
                if (tblAlumnos.getRowCount() != 0) {
                    // Any change of centro, asignatura or curso empties the table, so rows from
                    // another course cannot be accepted.
                    limpiarForm();
                }

                // A change in cmbCurso only clears the table. Nothing is reloaded until Ver
                // alumnos is pressed.
                if (e.getSource() == cmbCentro) {
                    // Carga las asignaturas del centro seleccionado
                    cargarAsignaturas();
                } else if (e.getSource() == cmbAsignatura) {
                    // Carga los cursos de la asignatura seleccionada
                    cargarCursos();
                }
            }
        }
    }
}
