package com.midanix.tcap.gui.tools;

import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AbstractEditorDelegate;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellEditor;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.RespuestaDesarrolloRepository;
import com.midanix.tcap.db.repository.RespuestaRepository;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.persistence.Tuple;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Formulario que muestra los datos de la versión actual de una pregunta y las
 * modificaciones que se han realizado en sus datos y en los de sus respuestas, en
 * el caso de una pregunta de tipo test y la única respuesta que ha tenido una
 * pregunta, en el caso de ser de tipo desarrollo.
 */
@Component
@Scope("prototype")
public class HistorialPregunta extends AbstractAplDialog {

    private static final long serialVersionUID = -2935277317747712472L;

    // Constantes de las columnas de la tabla de pregunta
    private static final int OPERACION_PREGUNTA = 0, FECHA = 1, HORA = 2,
            USUARIO = 3,
            DIFICULTAD = 4, CUESTION = 5, PREGUNTA_EXTENDIDA = 6, BARAJAR = 7,
            LATEX_PREGUNTA = 8, ICONO_PREGUNTA = 9, REVISION_PREGUNTA = 10,
            IMAGEN_PREGUNTA = 11,
            IS_CUESTION_MOD = 12, ID = 13;
    // Constantes de las columnas de la tabla de respuestas
    private static final int OPERACION_RESPUESTA = 0, RESPUESTA = 1, TEXTO = 2,
            RESPUESTA_EXTENDIDA = 3, CORRECTA = 4, LATEX_RESPUESTA = 5,
            ICONO_RESPUESTA = 6,
            REVISION_RESPUESTA = 7, IMAGEN_RESPUESTA = 8, IS_TEXTO_MOD = 9;

    @Autowired
    private PreguntaRepository preguntaRepository;

    @Autowired
    private RespuestaRepository respuestaRepository;

    @Autowired
    private RespuestaDesarrolloRepository respuestaDesarrolloRepository;

    private AplTable tblPregunta, tblRespuestas;

    private class ExtendidoButtonDelegate extends AbstractEditorDelegate<Void, JButton> {

        private static final long serialVersionUID = 8324572593580126693L;

        /**
         * Constructor de un objeto.
         *
         * @param editor Editor de celdas al que está asociado.
         * @param boton Botón del editor.
         */
        public ExtendidoButtonDelegate(final AplTableCellEditor editor,
                final JButton boton) {
            super(editor, boton);

            getComponent().addActionListener(this);
        }

        public void setValue(final Object value) {
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // One delegate class serves both tables; the button that fired tells which table and
            // columns to read.
            boolean isPregunta = e.getSource()
                    == botonPreguntaExtendida;
            AplTable tabla = isPregunta? tblPregunta: tblRespuestas;
            Integer respuesta = null;
            String texto = null;
            Boolean latex;

            // Editing is stopped before reading so the button cell does not stay in editor mode
            // once the extended text dialog opens.
            tabla.editingStopped(null);

			if (isPregunta) {
				// Reads the selected row, not the editing row; this assumes clicking the button
				// also selected that row.
				texto = (String) modeloPregunta.getValueAt(tblPregunta.getSelectedRow(), CUESTION);
				latex = (Boolean) modeloPregunta.getValueAt(tblPregunta.getSelectedRow(), LATEX_PREGUNTA);
			} else {
				respuesta = (Integer) modeloRespuestas.getValueAt(tblRespuestas.getSelectedRow(),
						RESPUESTA);
				texto = (String) modeloRespuestas.getValueAt(tblRespuestas.getSelectedRow(),
						TEXTO);
				latex = (Boolean) modeloRespuestas.getValueAt(tblRespuestas.getSelectedRow(),
						LATEX_RESPUESTA);
			}

            // The answer number is shown only for answers with an order; questions and essay
            // answers pass null.
            new TextoExtendido(TCap.getInstance(),
                    respuesta == null? null: String.valueOf(respuesta),
                    texto,
                    latex, true, false);
        }

        @Override
        public Void getCellEditorValue() {
            return null;
        }
    }

    private class ButtonDelegate extends AbstractEditorDelegate<Void, JButton> {

        private static final long serialVersionUID = -4285464787999811767L;

        /**
         * Constructor de un objeto.
         *
         * @param editor Editor de celdas al que está asociado.
         * @param boton Botón del editor.
         */
        public ButtonDelegate(final AplTableCellEditor editor,
                final JButton boton) {
            super(editor, boton);

            getComponent().addActionListener(this);
        }

        public void setValue(final Object value) {
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            boolean isPregunta = e.getSource() == botonImagenPregunta;
            AplTable tabla = isPregunta? tblPregunta: tblRespuestas;
            AplTableModel modelo = isPregunta? modeloPregunta:
                    modeloRespuestas;
            // The image is read from the editing row before editingStopped, since that row index
            // is no longer valid once editing has stopped.
            byte[] imagen = (byte[]) getImagen(modelo, tabla.getEditingRow());
            tabla.editingStopped(null);

            // Cells with no image are not editable, so a null here only happens if the data
            // changed after editing began.
            if (imagen != null) {
                AplImageField aplImageField =
                        new AplImageField(new ImageIcon(imagen));

                aplImageField.setForm(HistorialPregunta.this);
                aplImageField.showImageInNewFrame();
            }
        }

        @Override
        public Void getCellEditorValue() {
            return null;
        }
    }

    // Sirven para simular las celdas de la tabla
    private final ExtendidaButtonRenderer extendidaButtonRenderer =
            new ExtendidaButtonRenderer();
    private final ImageButtonRenderer imageButtonRenderer =
            new ImageButtonRenderer();

    // Modelos de las dos tablas que se muestran
    private AplTableModel modeloPregunta, modeloRespuestas;

    // Mapa con los datos de las respuestas por su orden
    private final Map<Integer, Object[]> hRespuestas = new LinkedHashMap<>();

    // Identificador de la pregunta de la que se muestra su historial y tipo
    private final Long idPregunta;
    private final TipoPregunta tipo;

    // Etiquetas que se usan en las celdas de texto extendido y de imagen
    private JLabel iconoImagen;
    private JLabel iconoExtendida;

    // Botones para abrir en otro diálogo cuestión y respuestas y ver las imagenes
    // de pregunta y respuestas
    private JButton botonPreguntaExtendida, botonRespuestaExtendida,
            botonImagenPregunta, botonImagenRespuesta;

    // Iconos que se usan para desplegar un texto o una imagen
    private final Icon extendido = MiscComponent.getIcon("expandir18.png"),
            activado = MiscComponent.getIcon("ver18.png"),
            desactivado = MiscComponent.getIcon("ver18Disabled.png");

    /**
     * Constructor de un objeto.
     *
     * @param padre Diálogo padre del que se muestra.
     * @param idPregunta Identificador de la pregunta.
     * @param tipo Tipo de pregunta.
     */
    public HistorialPregunta(final Window padre, final Long idPregunta,
            final TipoPregunta tipo) {
        // The form layout comes from the named jfd resource; component names used by getTable and
        // getLabel must match it.
        super(padre, "jfd/HistorialPregunta.jfd", "HistorialPregunta");

        this.idPregunta = idPregunta;
        this.tipo = tipo;

        // Components must exist before the table models are built, because the models and
        // renderers use the shared labels and buttons.
        iniciarComponentes();
        iniciarTablaPregunta();
        iniciarTablaRespuestas();
    }

    @Override
    public void salir() {
        dispose();
    }

    @Override
    public final void setFoco() {
        // Selecting row 0 fires TableSelectionHandler, which loads the answers of the latest
        // listed revision; with no audit rows this selection has nothing to select.
        tblPregunta.setSelectedRow(0);
        tblPregunta.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();

        // The answers table starts empty; it is filled only when a question row is selected.
        modeloRespuestas.removeAll();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this,
                Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    protected Set<ConstraintViolation<?>> validar(
            final java.awt.Component component) {
        // No se realiza ninguna validación, no hay datos que introducir
        return null;
    }

    /**
     * Obtiene el historial de una pregunta.
     *
     * @param idPregunta Identificador de la pregunta.
     */
    private void cargarPregunta(final Long idPregunta) {
        modeloPregunta.removeAll();

        List<Tuple> tuples = preguntaRepository.findAuditById(idPregunta);
        // One buffer is reused for every row, so this relies on addRow copying the array or
        // reading it immediately; the loop overwrites every column of it on each pass.
        Object[] datos = new Object[modeloPregunta.getColumnCount()];
        // Carries the image from one audit row to the next, so a revision that does not touch the
        // image still shows the last known one; the tuples must therefore come in revision order.
        Object imagen = null;

        for (Tuple tuple : tuples) {
            TipoOperacion operacionImagen = tuple.get("revisionTypeImagen")
                    == null?
                        null:
                        TipoOperacion.getOperacion((byte) tuple.get("revisionTypeImagen"));

            // The operation text, not the enum, is stored in the cell; renderers and getOperacion
            // turn it back into a TipoOperacion, so the text must map back one to one.
            datos[OPERACION_PREGUNTA] = TipoOperacion.getOperacion((byte) tuple.get("revisionType"))
                    .getText();
            datos[FECHA] = TCapMisc.formatTimestampToDate((Timestamp) tuple.get("timestamp"));
            datos[HORA] = TCapMisc.formatTimestampToTime((Timestamp) tuple.get("timestamp"));
            datos[USUARIO] = tuple.get("userName");
            // Stored difficulty is zero based; a stored 0 is shown as 1.
            datos[DIFICULTAD] = ((Integer) tuple.get("dificultad")) + 1;
            datos[CUESTION] = Misc.html2text((String) tuple.get("cuestion"));
            datos[PREGUNTA_EXTENDIDA] = iconoExtendida;
            // Flags come as the char 'T' for true; any other char, including 'F', reads as false.
            // A null here would throw when unboxing.
            datos[BARAJAR] = (char) tuple.get("esBarajar") == 'T';
            datos[LATEX_PREGUNTA] = (char) tuple.get("esLatex") == 'T';
            datos[ICONO_PREGUNTA] = iconoImagen;
            datos[REVISION_PREGUNTA] = tuple.get("revisionId");

            // Si no hay operación sobre la imagen ni imagen anterior, o se ha
            // borrado, no se asigna ninguna imagen; si se ha creado o
            // modificado, se toma la nueva o, en su defecto, la original.
            // En otro caso se mantiene la imagen anterior del historial
            if ((operacionImagen == null && imagen == null) ||
                        operacionImagen == TipoOperacion.BORRADO) {
                imagen = null;
            }
            else if (operacionImagen == TipoOperacion.CREACION ||
                    operacionImagen == TipoOperacion.MODIFICACION) {
                // A creation or modification may leave "imagen" null, in which case "original" is
                // used; if both are null the row shows the disabled icon and its image cell is not
                // editable.
                imagen = tuple.get("imagen");

                if (imagen == null) {
                    imagen = tuple.get("original");
                }
            }

            datos[IMAGEN_PREGUNTA] = imagen;
            datos[IS_CUESTION_MOD] = tuple.get("cuestionMod");
            datos[ID] = tuple.get("id");

            modeloPregunta.addRow(datos);
        }
    }

    /**
     * Obtiene el historial de las respuestas de la pregunta seleccionada, si la
     * tiene.
     */
    private void cargarRespuestas() {
        modeloRespuestas.removeAll();
        hRespuestas.clear();

        // ID and REVISION_PREGUNTA hold BigInteger values from the query; changing the query's
        // numeric type breaks these casts.
        Long idPregunta =
                ((BigInteger) modeloPregunta.getValueAt(tblPregunta.getSelectedRow(),
                        ID)).longValue();
        BigInteger revisionPregunta =
                (BigInteger) modeloPregunta.getValueAt(tblPregunta.getSelectedRow(),
                        REVISION_PREGUNTA);
        boolean test = tipo == TipoPregunta.TEST;
        List<Tuple> tuples = test?
                respuestaRepository.findAuditByIdPregunta(idPregunta, revisionPregunta):
                    respuestaDesarrolloRepository.findAuditByIdPregunta(idPregunta, revisionPregunta);
        // Unlike in cargarPregunta, the image is not carried between rows here: a row with no
        // image operation always shows no image.
        Object imagen = null;

        for (Tuple tuple : tuples) {
            // El índice en las pregutnas de tipo desarrollo carece de sentido
            Integer orden = test? (Integer) tuple.get("orden") + 1: null;
            BigInteger revision = (BigInteger) tuple.get("revisionId");
            TipoOperacion operacion =
                    TipoOperacion.getOperacion((byte) tuple.get("revisionType"));
            TipoOperacion operacionImagen = tuple.get("revisionTypeImagen") == null?
                    null:
                        TipoOperacion.getOperacion((byte) tuple.get("revisionTypeImagen"));
            // A new array per row is needed because each one is kept in hRespuestas until the loop
            // ends.
            Object[] datos = new Object[modeloRespuestas.getColumnCount()];

            // La operación de respuesta es 'Ninguna' cuando la revisión de la
            // respuesta no coincide con la de la pregunta
            datos[OPERACION_RESPUESTA] = revision.equals(revisionPregunta)?
                    operacion.getText():
                        TipoOperacion.NINGUNA.getText();
            datos[RESPUESTA] = orden;
            datos[TEXTO] = Misc.html2text((String) tuple.get("texto"));
            datos[RESPUESTA_EXTENDIDA] = iconoExtendida;
            datos[CORRECTA] = test? (char) tuple.get("esCorrecta") == 'T':
                null;
            datos[LATEX_RESPUESTA] = (char) tuple.get("esLatex") == 'T';
            datos[ICONO_RESPUESTA] = iconoImagen;
            datos[REVISION_RESPUESTA] = revision;

            // Sin operación sobre la imagen o con la imagen borrada no hay
            // imagen; si se ha creado o modificado, se toma la nueva o la original
            if (operacionImagen == null || operacionImagen == TipoOperacion.BORRADO) {
                imagen = null;
            }
            else if (operacionImagen == TipoOperacion.CREACION ||
                    operacionImagen == TipoOperacion.MODIFICACION) {
                imagen = tuple.get("imagen");

                if (imagen == null) {
                    imagen = tuple.get("original");
                }
            }

            datos[IMAGEN_RESPUESTA] = imagen;
            datos[IS_TEXTO_MOD] = tuple.get("textoMod");

            // Una respuesta borrada en una revisión distinta de la de la
            // pregunta no se muestra; en otro caso, sí
            if (!revision.equals(revisionPregunta) && operacion == TipoOperacion.BORRADO) {
                hRespuestas.remove(orden);
            }
            else {
                // LinkedHashMap keeps first insertion order; a replaced key stays in its original
                // position, while a removed and re-added key moves to the end.
                hRespuestas.put(orden, datos);
            }
        }

        // Para mostrar los datos en la tabla de respuestas, se usa el orden
        // como clave; el valor es el vector de cada fila
        hRespuestas.values().forEach(v -> modeloRespuestas.addRow(v));
    }

    /**
     * Obtiene el valor de la columna 'Imagen' del modelo de la tabla que se
     * indique, para una fila dada.
     *
     * @param modelo Modelo de datos de la tabla.
     * @param fila Índice de la fila.
     * @return Imagen de la fila.
     */
    private Object getImagen(final AplTableModel modelo, final int fila) {
        // Selects the image column by which model is given; any model other than modeloPregunta is
        // read with the answers' column index.
        return modelo.getValueAt(fila, modelo == modeloPregunta?
                IMAGEN_PREGUNTA:
                    IMAGEN_RESPUESTA);
    }

    /**
     * Devuelve la operación efectuada en una pregunta o sobre una respuesta.
     *
     * @param modelo Modelo de datos de la tabla.
     * @param fila Índice de la fila.
     * @param columna Índice de la columna.
     * @return Operación efectuada.
     */
    private TipoOperacion getOperacion(final AplTableModel modelo,
            final int fila, final int columna) {
        // Fails if the cell text does not match a known operation, since callers use the result
        // without a null check.
        return TipoOperacion.getOperacion((String) modelo.getValueAt(fila, columna));
    }

    /**
     * Obtiene los componentes del formulario y los inicializa.
     */
    private void iniciarComponentes() {
        getLabel("lblPregunta", "lblPregunta.text");
        tblPregunta = getTable("tblPregunta");

        // Etiquetas y botones de las celdas
        iconoExtendida = new JLabel();
        iconoExtendida.setHorizontalAlignment(SwingConstants.CENTER);
        iconoExtendida.setOpaque(true);

        botonPreguntaExtendida = new JButton(MiscComponent.getIcon("expandir18.png"));
        botonPreguntaExtendida.setContentAreaFilled(false);
        botonPreguntaExtendida.setFocusPainted(false);

        botonRespuestaExtendida = new JButton(MiscComponent.getIcon("expandir18.png"));
        botonRespuestaExtendida.setContentAreaFilled(false);
        botonRespuestaExtendida.setFocusPainted(false);

        iconoImagen = new JLabel();
        iconoImagen.setHorizontalAlignment(SwingConstants.CENTER);
        iconoImagen.setOpaque(true);

        botonImagenPregunta = new JButton(MiscComponent.getIcon("ver18.png"));
        botonImagenPregunta.setContentAreaFilled(false);
        botonImagenPregunta.setFocusPainted(false);

        botonImagenRespuesta = new JButton(MiscComponent.getIcon("ver18.png"));
        botonImagenRespuesta.setContentAreaFilled(false);
        botonImagenRespuesta.setFocusPainted(false);

        // Tabla de respuestas
        getLabel("lblRespuestas", tipo == TipoPregunta.TEST? "respuestas":
            "lblRespuesta.text");

        tblRespuestas = getTable("tblRespuestas");

        setTitle(getTitulo());

        // Window size preset taken from a shared helper; the number is that helper's size code.
        MiscComponent.setWindowSize(this, 6);
    }

    /**
     * Inicializa la tabla de datos de la pregunta.
     */
    private void iniciarTablaPregunta() {
        modeloPregunta = new PreguntaTableModel(
                new ColumnConfig(Misc.getBundle("lblOperacion.text"),
                        String.class),
                new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
                new ColumnConfig(Misc.getBundle("hora"), String.class),
                new ColumnConfig(Misc.getBundle("lblUsuario.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblDificultad.text"),
                        Integer.class),
                new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig("", Object.class),
                new ColumnConfig(Misc.getBundle("chkBarajarRespuestas.text"),
                        Boolean.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.latex"),
                        Boolean.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.imagen"),
                        Object.class),
                new ColumnConfig("Revisión", BigInteger.class),
                new ColumnConfig("", Object.class),
                new ColumnConfig("", Boolean.class),
                new ColumnConfig("", BigInteger.class)
        );

        // Width array has one entry per column (14); the trailing zeros hide revision, image,
        // modified flag and ID, which are kept only for lookups.
        MiscComponent.initTable(modeloPregunta, tblPregunta,
                new TableSelectionHandler(), new PreguntaTableCellRenderer(),
                new int[]{20, 20, 15, 20, 15, 200, 15, 25, 15, 15, 0, 0, 0, 0}, new int[0]);

        // Renderizado y edición de las columnas 'Extendida' e 'Imagen', y alto
        // de fila para que el icono de la celda se vea entero
        tblPregunta.getColumnModel().getColumn(PREGUNTA_EXTENDIDA).setCellRenderer(extendidaButtonRenderer); // Función renderizado botón
        tblPregunta.setColumnEditor(PREGUNTA_EXTENDIDA,
                new PreguntaExtendidaEditor(tblPregunta.getColumnConfig(PREGUNTA_EXTENDIDA))); // Evento del botón
        tblPregunta.getColumnModel().getColumn(ICONO_PREGUNTA).setCellRenderer(imageButtonRenderer);
        tblPregunta.setColumnEditor(ICONO_PREGUNTA,
                new ImagePreguntaEditor(tblPregunta.getColumnConfig(ICONO_PREGUNTA)));
        // 26 pixels leaves room for the 18 pixel icons used in the button cells.
        tblPregunta.setRowHeight(26);
    }

    /**
     * Inicializa la tabla de datos de la respuesta de la pregunta.
     */
    private void iniciarTablaRespuestas() {
        modeloRespuestas = new RespuestasTableModel(
                new ColumnConfig(Misc.getBundle("lblOperacion.text"),
                        String.class),
                new ColumnConfig(Misc.getBundle("lblRespuesta.text"),
                        Integer.class),
                new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig("", Object.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.correcta"),
                        Boolean.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.latex"),
                        Boolean.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.imagen"),
                        Object.class, true),
                new ColumnConfig("Revisión", BigInteger.class),
                new ColumnConfig("", Object.class),
                new ColumnConfig("", Boolean.class)
        );

        // 10 widths, one per answer column; for essay questions the order and correct columns get
        // width 0 because they hold null there.
        MiscComponent.initTable(modeloRespuestas, tblRespuestas,
                new RespuestaTableCellRenderer(),
                tipo == TipoPregunta.TEST?
                    new int[]{20, 15, 200, 15, 15, 15, 15, 0, 0, 0}:
                        new int[]{20, 0, 200, 15, 0, 15, 15, 0, 0, 0} , new int[0]);

        // Renderizado y edición de las columnas 'Extendida' e 'Imagen', y alto
        // de fila para que el icono de la celda se vea entero
        tblRespuestas.getColumnModel().getColumn(RESPUESTA_EXTENDIDA)
            .setCellRenderer(extendidaButtonRenderer); // Función renderizado botón
        tblRespuestas.setColumnEditor(RESPUESTA_EXTENDIDA,
                new RespuestaExtendidaEditor(tblRespuestas.getColumnConfig(RESPUESTA_EXTENDIDA))); // Evento del botón
        tblRespuestas.getColumnModel().getColumn(ICONO_RESPUESTA)
            .setCellRenderer(imageButtonRenderer);
        tblRespuestas.setColumnEditor(ICONO_RESPUESTA,
                new ImageRespuestaEditor(tblRespuestas.getColumnConfig(ICONO_RESPUESTA)));
        tblRespuestas.setRowHeight(26);
    }

    @PostConstruct
    private void init() {
        // Runs after injection because the repositories are not available yet in the constructor,
        // which only builds components.
        ajustarControles();

        // Se carga el historial de la pregunta
        cargarPregunta(idPregunta);

        setFoco();
        // The dialog is shown from init, so obtaining a bean already displays it.
        setVisible(true);
    }

    /**
     * Pinta el icono de una celda de la columna 'Extendida' de una tabla.
     */
    private class ExtendidaButtonRenderer extends TCapTableCellRenderer {

        @Override
        public java.awt.Component getTableCellRendererComponent(
                final JTable table, final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column) {
            // The same label is reused for every cell, so background and icon must be set on each
            // call; its colour follows the row's operation.
            String aux = table == tblPregunta?
                    (String) modeloPregunta.getValueAt(row, OPERACION_PREGUNTA):
                        (String) modeloRespuestas.getValueAt(row, OPERACION_RESPUESTA);
            TipoOperacion operacion = TipoOperacion.getOperacion(aux);

            iconoExtendida.setBackground(isSelected? operacion.getSeleccion():
                operacion.getColor());
            iconoExtendida.setIcon(extendido);

            return iconoExtendida;
        }
    }

    /**
     * Pinta el icono de una celda de la columna 'Imagen' de una tabla.
     */
    private class ImageButtonRenderer extends TCapTableCellRenderer {

        @Override
        public java.awt.Component getTableCellRendererComponent(
                final JTable table, final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column) {
            String aux = table == tblPregunta?
                    (String) modeloPregunta.getValueAt(row, OPERACION_PREGUNTA):
                        (String) modeloRespuestas.getValueAt(row, OPERACION_RESPUESTA);
            TipoOperacion operacion = TipoOperacion.getOperacion(aux);

            iconoImagen.setBackground(isSelected? operacion.getSeleccion():
                operacion.getColor());

            // Se comprueba si hay imagen
            Object imagen = table == tblPregunta?
                    getImagen(modeloPregunta, row):
                        getImagen(modeloRespuestas, row);

            // The disabled icon marks rows where the column has no image, matching the cells
            // isCellEditable rejects.
            iconoImagen.setIcon(imagen == null? desactivado: activado);

            return iconoImagen;
        }
    }

    /**
     * Función de edición y de pintado de la celda de pregunta del botón que abre en
     * otro diálogo su cuestión.
     */
    private class PreguntaExtendidaEditor extends AplTableCellEditor {

        private static final long serialVersionUID = 3160613105941665988L;

        /**
         * Constructor de un objeto.
         *
         * @param column Configuración de la columna.
         */
        public PreguntaExtendidaEditor(final ColumnConfig column) {
            super(column);
        }

        protected void setEditor(final ColumnConfig config) {
            delegate = new ExtendidoButtonDelegate(this,
                    botonPreguntaExtendida);
        }
    }

    /**
     * Función de edición y de pintado de la celda de respuesta del botón que abre
     * en otro diálogo su texto.
     */
    private class RespuestaExtendidaEditor extends AplTableCellEditor {

        private static final long serialVersionUID = -3914474624979551730L;

        /**
         * Constructor de un objeto.
         *
         * @param column Configuración de la columna.
         */
        public RespuestaExtendidaEditor(final ColumnConfig column) {
            super(column);
        }

        protected void setEditor(final ColumnConfig config) {
            delegate = new ExtendidoButtonDelegate(this, botonRespuestaExtendida);
        }
    }

    /**
     * Función de edición y de pintado de la celda de la columna 'Imagen' con la
     * imagen de pregunta, si la tiene.
     */
    private class ImagePreguntaEditor extends AplTableCellEditor {

        private static final long serialVersionUID = 9055848367220422969L;

        /**
         * Constructor de un objeto.
         *
         * @param column Configuración de la columna.
         */
        public ImagePreguntaEditor(final ColumnConfig column) {
            super(column);
        }

        protected void setEditor(final ColumnConfig config) {
            delegate = new ButtonDelegate(this, botonImagenPregunta);
        }
    }

    /**
     * Función de edición y de pintado de la celda de la columna 'Imagen' con la
     * imagen de respuesta, si la tiene.
     */
    private class ImageRespuestaEditor extends AplTableCellEditor {

        private static final long serialVersionUID = 7780112480433106049L;

        /**
         * Constructor de un objeto.
         *
         * @param column Configuración de la columna.
         */
        public ImageRespuestaEditor(final ColumnConfig column) {
            super(column);
        }

        protected void setEditor(final ColumnConfig config) {
            delegate = new ButtonDelegate(this, botonImagenRespuesta);
        }
    }

    /**
     * Función de pintado de las celdas de la tabla de preguntas.
     */
    private class PreguntaTableCellRenderer extends TCapTableCellRenderer {

        @Override
        public java.awt.Component getTableCellRendererComponent(
                final JTable table, final Object value,
                final boolean isSelected, final boolean hasFocus, final int row,
                final int column) {
            java.awt.Component componente = super.getTableCellRendererComponent(table,
                    value, isSelected, hasFocus, row, column);

            // Centra las columnas Fecha, Hora y Dificultad
            if (column == FECHA || column == HORA || column == DIFICULTAD) {
                ((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
            }

            if (column == CUESTION) {
                // Si la cuestión se ha modificado, el texto se muestra en
                // otro color
				if (getOperacion(modeloPregunta, row, OPERACION_PREGUNTA) == TipoOperacion.MODIFICACION
						&& (boolean) modeloPregunta.getValueAt(row,IS_CUESTION_MOD)) {
					((AplTableCellRenderer.InertLabel) componente).setForeground(new Color(143, 59, 236));
                }
            }

            return componente;
        }

        @Override
        protected Color getBackgroundColor(final boolean isSelected,
                final int row, final int column) {
            TipoOperacion operacion = getOperacion(modeloPregunta, row,
                    OPERACION_PREGUNTA);

            return isSelected? operacion.getSeleccion(): operacion.getColor();
        }
    }

    /**
     * Función de pintado de las celdas de la tabla de respuestas.
     */
    private class RespuestaTableCellRenderer extends TCapTableCellRenderer {

        @Override
        public java.awt.Component getTableCellRendererComponent(
                final JTable table, final Object value,
                final boolean isSelected, final boolean hasFocus, final int row,
                final int column) {
            java.awt.Component componente = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);

            // Centra la columna Respuesta
            if (column == RESPUESTA) {
                ((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
            }

            if (column == TEXTO) {
                // Si el texto de la respuesta se ha modificado, se muestra en
                // otro color
				if (getOperacion(modeloRespuestas, row, OPERACION_RESPUESTA) == TipoOperacion.MODIFICACION
						&& (boolean) modeloRespuestas.getValueAt(row,IS_TEXTO_MOD)) {
					((AplTableCellRenderer.InertLabel) componente).setForeground(new Color(143, 59, 236));
                }
            }

            return componente;
        }

        @Override
        protected Color getBackgroundColor(final boolean isSelected,
                final int row, final int column) {
            TipoOperacion operacion = getOperacion(modeloRespuestas, row,
                    OPERACION_RESPUESTA);

            return isSelected? operacion.getSeleccion(): operacion.getColor();
        }
    }

    /**
     * Modelo de datos de la tabla de preguntas.
     */
    private class PreguntaTableModel extends AplTableModel {

        private static final long serialVersionUID = 5518256326773641386L;

        /**
         * Constructor de un objeto.
         *
         * @param config Configuración de las columnas.
         */
        public PreguntaTableModel(final ColumnConfig... config) {
            super(config);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            // Image cells are editable only when an image exists, so the view button can be
            // clicked only with something to show; extended text is always clickable.
            return (column == ICONO_PREGUNTA &&
                    getImagen(modeloPregunta, row) != null) ||
                    column == PREGUNTA_EXTENDIDA;
        }
    }

    /**
     * Modelo de datos de la tabla de respuestas.
     */
    private class RespuestasTableModel extends AplTableModel {

        private static final long serialVersionUID = 8905197027739186713L;

        /**
         * Constructor de un objeto.
         *
         * @param config Configuración de las columnas.
         */
        public RespuestasTableModel(final ColumnConfig... config) {
            super(config);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            return (column == ICONO_RESPUESTA &&
                    getImagen(modeloRespuestas, row) != null) ||
                    column == RESPUESTA_EXTENDIDA;
        }
    }

    /**
     * Selección de la tabla de pregunta, que carga los datos de la tabla de
     * respuestas.
     */
    private class TableSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Skips intermediate selection events and the empty selection that removeAll can
            // cause, so answers are loaded once per real selection.
            if (!e.getValueIsAdjusting() && tblPregunta.getSelectedRow() != -1) {
                cargarRespuestas();
            }
        }
    }
}
