/*
 * Builds a dialog where the user sets a barcode range, a header image, an output format, a sheet
 * language and a target file, then generates sheet files and reports the result. The header is
 * either a chosen image stretched to 2800x320 or text plus an optional logo rendered by Font2Img.
 * Concrete subclasses supply the subject, the exam description, the answer-sheet compatibility
 * check, the file generation and the saving of barcodes and parameters. Shared state (imagen,
 * texto1, texto2, cabecera and beanCabeceraPlantilla) carries the last header inputs between the
 * header dialog, the preview and reloads. beanCabeceraPlantilla must be set before cargarDatos
 * runs, and codigosBarra must be set before any range check.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.CodigoBarras;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.beans.GenerarHojaIdentificacionBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

/**
 * Turns button clicks and key shortcuts into calls to the abstract hooks below. Every file written
 * during generation is checked to exist before barcodes are stored.
 */
public abstract class AbstractGenerarHoja extends AbstractAplDialog
{
    private static final long serialVersionUID = 3351166424189142437L;
    public static final int BMP = 0;
    public static final int JPG = 1;
    public static final String PLANTILLA = Misc.getBundle("plantilla");

    /**
     * Imagen de la cabecera vacia.
     */
    private static final String CABECERA_VACIA = "/img/plantillas/cabecera.jpg";
    protected AplComboBox<FormatoPlantilla> cmbFormato;
    protected AplComboBox<TipoIdiomaHoja> cmbIdioma;
    protected AplImageField imgImagen;
    /**
     * Shown only when the entered start-to-final range overlaps none of the ranges held in
     * codigosBarra.
     */
    private AplLabel lblNoUtilizado;
    protected AplTextField texCodigoBarrasInicial;
    protected AplTextField texCantidad;
    protected AplTextField texCodigoBarrasFinal;
    protected AplTextField texPreguntas;
    protected AplTextField texRespuestas;
    protected AplTextField texColumnas;
    protected AplTextField texPreguntasColumna;
    protected AplTextField texFichero;
    protected ButtonGroup grpTipoPlantilla;
    private JButton btnVerImagen;
    protected JButton btnInsertarImagen;
    protected JButton btnBorrarImagen;
    protected JButton btnIncrementar;
    protected JButton btnHistorial;
    protected JButton btnExaminar;
    protected JButton btnGuardar;
    protected JButton btnVer;
    protected JButton btnImprimir;
    protected JRadioButton rad140x2;
    /**
     * Protected so subclasses can attach or call it. cargarDatos also calls it directly with a
     * null event to force the file extension to follow the restored format.
     */
    protected final FormatoItemHandler formatoItemHandler = new FormatoItemHandler();
    private final FocusHandler focusHandler = new FocusHandler();
    private final TipoPlantillaItemHandler tipoPlantillaItemHandler = new TipoPlantillaItemHandler();
    /**
     * Each value is a list of {start, end} string pairs. ajustarCodigosBarra flattens all the
     * lists together, so this map must not be null once both range fields hold text.
     */
    protected Map<Long, List<String[]>> codigosBarra;
    /**
     * Read from the bundle under clase + ".tituloCabecera" and used as the title of the header
     * editor dialog.
     */
    private final String tituloCabecera;
    /**
     * Used both as the name under which CabeceraPlantillaBean is reloaded and as an argument to
     * the header dialog, so both sides refer to the same stored bean.
     */
    private final String tituloBean;
    /**
     * When true, the answer-sheet panel is never built. rad140x2, grpTipoPlantilla and the four
     * dynamic-layout fields then stay null, TipoPlantillaItemHandler returns at once, and the
     * answer-sheet check is skipped on save.
     */
    private final boolean avanzado;
    /**
     * Built from a classpath URL, so its description is that URL's text. isCabeceraVacia relies on
     * this when it tests the description against CABECERA_VACIA.
     */
    protected final ImageIcon cabeceraVacia;
    /**
     * Logo of the last header built. Together with texto1 and texto2 it prefills the header dialog
     * and is cleared when the header is deleted.
     */
    protected ImageIcon imagen;
    protected String texto1;
    protected String texto2;
    protected CabeceraPlantillaBean beanCabeceraPlantilla;
    protected GenerarHojaIdentificacionBean beanGenerarHojaIdentificacion;
    // fichero con la imagen de la cabecera
    private File cabecera;

    /**
     * avanzado and cabeceraVacia are assigned before iniciarComponentes because that method reads
     * avanzado and places cabeceraVacia in imgImagen.
     */
    public AbstractGenerarHoja(final Window padre, final String ruta, final String clase, final String tituloBean, final boolean avanzado)
    {
        super(padre, ruta, clase);
        tituloCabecera = Misc.getBundle(clase + ".tituloCabecera");
        this.tituloBean = tituloBean;
        this.avanzado = avanzado;
        cabeceraVacia = new ImageIcon(getClass().getResource(CABECERA_VACIA));
        iniciarComponentes();
    }

    /**
     * Convenience constructor that builds the non-advanced variant, which includes the
     * answer-sheet layout panel.
     */
    public AbstractGenerarHoja(final Window padre, final String ruta, final String clase, final String tituloBean)
    {
        this(padre, ruta, clase, tituloBean, false);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The parent's handling runs first, then the event source picks one action. A source that
        // matches no button here does nothing more.
        super.actionPerformed(e);
        if (e.getSource() == btnExaminar)
        {
            btnExaminarActionPerformed();
        }
        else if (e.getSource() == btnVerImagen)
        {
            btnVerImagenActionPerformed();
        }
        else if (e.getSource() == btnInsertarImagen)
        {
            btnInsertarImagenActionPerformed();
        }
        else if (e.getSource() == btnBorrarImagen)
        {
            btnBorrarImagenActionPerformed();
        }
        else if (e.getSource() == btnIncrementar)
        {
            btnIncrementarActionPerformed();
        }
        else if (e.getSource() == btnHistorial)
        {
            btnHistorialActionPerformed();
        }
        else if (e.getSource() == btnGuardar)
        {
            btnGuardarActionPerformed();
        }
        else if (e.getSource() == btnVer)
        {
            ver();
        }
        else if (e.getSource() == btnImprimir)
        {
            imprimir();
        }
    }

    /**
     * @param fichero Ruta de fichero de imagen
     *
     * @return {@code null}: Correcto
     *         {@code otro valor}: Mensaje de error
     */
    public static String comprobarImagen(final String fichero)
    {
        // ImageIcon reports a height of -1 when the file could not be loaded as an image. Only
        // then is conversion attempted, and a ClassCastException during conversion is returned as
        // the error text for the caller to show.
        ImageIcon imagenSeleccionar = new ImageIcon(fichero);
        if (imagenSeleccionar.getIconHeight() == -1)
        {
            try
            {
                imagenSeleccionar = AplImageField.convertToReadable(imagenSeleccionar);
            }
            catch (ClassCastException e)
            {
                // se muestra en el procedimiento que lo llamo
                return e.getMessage();
            }
        }
        return null;
    }

    /**
     * Genera una cabecera a partir de una imagen.
     * Se cambia el tamano a (anchura = 2800 px, altura = 320).
     *
     * @param fichero Ruta de fichero de imagen
     *
     * @return el fichero con la imagen con formato jpg
     */
    public static File generarCabecera(final String fichero)
    {
        // The image is stretched to exactly 2800x320 whatever its aspect ratio. Because the buffer
        // is TYPE_INT_RGB and starts all black, any transparent areas of the source come out black
        // in the JPEG.
        Image image = new ImageIcon(fichero).getImage();
        BufferedImage buffer = new BufferedImage(2800, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = buffer.createGraphics();
        g.drawImage(image, 0, 0, 2800, 320, null);
        try
        {
            // Any failure while creating or writing the file is logged and turned into a null
            // return, which the caller receives instead of a file.
            File jpgFile = FileMisc.createSessionFile("header", "jpg");
            ImageIO.write(buffer, "jpg", jpgFile);
            return jpgFile;
        }
        catch (Exception e)
        {
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    @Override
    public void salir()
    {
        // Parameters are saved before dispose so the current field values are still available.
        // After that, the main window goes back to its logo panel.
        guardarParametros();
        dispose();
        TCap.getInstance().panelLogo();
    }

    /**
     * Closed-interval overlap test against every stored range. For example, the range 1000-1049
     * against {1040,1100} overlaps because 1049>=1040 and 1000<=1100, so the label is hidden.
     * Against {1050,1100}, 1049>=1050 is false, so there is no overlap. With no stored ranges the
     * label is shown. It returns early while either end is empty.
     */
    protected void ajustarCodigosBarra()
    {
        if (texCodigoBarrasInicial.isEmpty() || texCodigoBarrasFinal.isEmpty())
        {
            return;
        }
        List<String[]> lista = codigosBarra.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // Both ends are parsed as int, so text beyond the int range throws NumberFormatException
        // here.
        int inicio = Integer.parseInt(texCodigoBarrasInicial.getText());
        int fin = Integer.parseInt(texCodigoBarrasFinal.getText());
        boolean existe = lista.stream().anyMatch((String[] aux) ->
        {
            int auxInicio = Integer.parseInt(aux[0]);
            int auxFin = Integer.parseInt(aux[1]);
            if (fin >= auxInicio && inicio <= auxFin)
            {
                return true;
            }
            return false;
        });
        // mostrar si no esta utilizado
        lblNoUtilizado.setVisible(!existe);
    }

    @Override
    protected void ajustarControles()
    {
        // Restores the idle state after loading or saving. The final code is always derived, the
        // format is locked, and view/print stay disabled until a save succeeds.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();
        texCodigoBarrasFinal.setEnabled(false);
        cmbFormato.setEnabled(false);
        btnVer.setEnabled(false);
        btnImprimir.setEnabled(false);
        // A null event makes the handler only update which dynamic-layout fields are enabled,
        // without stashing or restoring their values.
        tipoPlantillaItemHandler.itemStateChanged(null);
        ajustarIconos();
    }

    protected void ajustarIconos()
    {
        ajustarIconos(isCabeceraVacia(imgImagen));
    }

    /**
     * View and delete are enabled only when a real header, not the placeholder, is shown. The
     * insertar flag is passed on to TCapMisc to set up the insert button.
     */
    protected void ajustarIconos(final boolean insertar)
    {
        btnVerImagen.setEnabled(!isCabeceraVacia(imgImagen));
        btnBorrarImagen.setEnabled(!isCabeceraVacia(imgImagen));
        TCapMisc.setInsertImageButton(imgImagen, btnInsertarImagen, insertar);
    }

    protected void ayuda()
    {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Final code = initial + quantity - 1. For example, 10000000 with quantity 50 gives 10000049.
     * An empty start, an empty quantity or a quantity of zero clears the final field instead.
     */
    protected void calcularCodigoFinal()
    {
        if (texCodigoBarrasInicial.isEmpty() || texCantidad.isEmpty() || texCantidad.getNumber().intValue() == 0)
        {
            texCodigoBarrasFinal.setText(null);
        }
        else
        {
            texCodigoBarrasFinal.setText(String.valueOf(Integer.parseInt(texCodigoBarrasInicial.getText()) + texCantidad.getNumber().intValue() - 1));
        }
    }

    /**
     * Carga en los campos correspondientes el codigo minimo y el maximo de la lista.
     *
     * @param codigosBarra String {Inicio, final}
     */
    protected void cargarCodigosBarra(final List<String[]> codigosBarra)
    {
        String auxInicio = null;
        String auxFin = null;
        if (codigosBarra != null)
        {
            ArrayList<String> inicio = new ArrayList<String>();
            ArrayList<String> fin = new ArrayList<String>();
            for (String[] cb : codigosBarra)
            {
                inicio.add(cb[0]);
                fin.add(cb[1]);
            }
            auxInicio = Collections.min(inicio);
            auxFin = Collections.max(fin);
            texCodigoBarrasInicial.setText(auxInicio);
            texCodigoBarrasFinal.setText(auxFin);
            texCantidad.setNumber(Integer.parseInt(auxFin) - Integer.parseInt(auxInicio) + 1);
        }
        else
        {
            // With no list, the start and quantity stored in the identification bean are restored
            // and the final code is recomputed, so that bean must already be loaded.
            texCodigoBarrasInicial.setText(beanGenerarHojaIdentificacion.getCodigoInicial());
            texCantidad.setNumber(beanGenerarHojaIdentificacion.getCantidad());
            calcularCodigoFinal();
        }
        // Records on the start field whether the shown range came from a stored list (true) or
        // from the bean defaults (false).
        texCodigoBarrasInicial.putClientProperty("", auxInicio != null && auxFin != null);
        ajustarCodigosBarra();
    }

    protected void cargarDatos()
    {
        // The language and format are restored from user preferences. The format handler then
        // aligns the file extension, and the header is rebuilt from beanCabeceraPlantilla, which
        // must already be loaded.
        cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaHoja());
        cmbFormato.setSelectedItem(UserData.getInstance().getFormatoPlantilla());
        formatoItemHandler.itemStateChanged(null);
        cargarCabecera();
    }

    protected abstract void cargarParametros();

    /**
     * @return {@code true}: Correcto
     *         {@code false}: Incorrecto
     */
    protected boolean comprobar()
    {
        // The base check only validates the output file. Subclasses can override it to add their
        // own checks.
        return comprobarFichero();
    }

    protected abstract boolean comprobarAsignatura();

    /**
     * Checks in order: start present, start at least 8 characters, quantity present, quantity at
     * most 1000. The first failure shows a warning, moves focus to the offending field and returns
     * false.
     */
    protected boolean comprobarCodigosBarra()
    {
        if (texCodigoBarrasInicial.isEmpty())
        {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", new String[]
            {
                texCodigoBarrasInicial.getToolTipText()
            }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            texCodigoBarrasInicial.requestFocus();
            return false;
        }
        if (texCodigoBarrasInicial.getText().length() < 8)
        {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.codigoBarras"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            texCodigoBarrasInicial.requestFocus();
            return false;
        }
        if (texCantidad.isEmpty())
        {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", new String[]
            {
                texCantidad.getToolTipText()
            }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            texCantidad.requestFocus();
            return false;
        }
        if (texCantidad.getNumber().intValue() > 1000)
        {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.cantidad"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            texCantidad.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * @return {@code true}: Incompatible
     *         {@code false}: Compatible
     */
    protected abstract boolean comprobarHojaRespuestas();

    @Override
    protected DialogKeyHandler createKeyHandler()
    {
        return new AbstractGenerarHojaKeyHandler();
    }

    protected abstract boolean existeCodigosBarra();

    protected List<String[]> generarCodigosBarra(final String codigo, final Integer cantidad)
    {
        List<String[]> lista = new ArrayList<String[]>();
        // Produces one single-element array per code, from codigo up to codigo+cantidad-1. For
        // example, "100" with 3 gives {"100"},{"101"},{"102"}. A cantidad of 0 gives an empty
        // list, and a null cantidad fails on unboxing.
        for (int i = Integer.parseInt(codigo); i < Integer.parseInt(codigo) + cantidad; i++)
        {
            lista.add(new String[]
            {
                String.valueOf(i)
            });
        }
        return lista;
    }

    protected String generarLogo(final ImageIcon logo)
    {
        // A null logo yields null. Otherwise the icon is painted onto an RGB buffer so it can be
        // written as JPEG. The icon must have positive width and height or the BufferedImage
        // constructor throws.
        if (logo == null)
        {
            return null;
        }
        BufferedImage bf = new BufferedImage(logo.getIconWidth(), logo.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bf.createGraphics();
        logo.paintIcon(null, g, 0, 0);
        try
        {
            File jpgFile = FileMisc.createSessionFile("logo", "jpg");
            ImageIO.write(bf, "jpg", jpgFile);
            return jpgFile.getPath();
        }
        catch (Exception e)
        {
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * @return el listado de rutas de los ficheros generados
     */
    protected abstract List<String> generarPlantilla();

    protected abstract void guardarCodigosBarras();

    protected abstract void guardarParametros();

    protected abstract Asignatura getAsignatura();

    protected abstract String getDescripcionExamen();

    protected FormatoPlantilla getFormatoPlantilla()
    {
        return cmbFormato.getSelectedItem();
    }

    protected Font getFuente1()
    {
        // Builds the font for the first header line from the bean's bold, italic, family and size
        // settings. getFuente2 does the same for the second line.
        return TCapMisc.getFont(beanCabeceraPlantilla.isNegrita1(), beanCabeceraPlantilla.isCursiva1(), beanCabeceraPlantilla.getFuente1(), beanCabeceraPlantilla.getTamano1());
    }

    protected Font getFuente2()
    {
        return TCapMisc.getFont(beanCabeceraPlantilla.isNegrita2(), beanCabeceraPlantilla.isCursiva2(), beanCabeceraPlantilla.getFuente2(), beanCabeceraPlantilla.getTamano2());
    }

    protected void imprimir()
    {
        // Acts only if the file in the path field exists. A missing file is skipped silently, and
        // focus is restored either way.
        File plantilla = new File(texFichero.getText());
        if (plantilla.exists())
        {
            Misc.printFile(plantilla);
        }
        setFoco();
    }

    protected void setCabecera(final File cabecera)
    {
        this.cabecera = cabecera;
    }

    protected void setTextoFichero()
    {
        // Keeps the folder and base name and swaps the extension for the selected format's. For
        // example, /tmp/hoja.pdf with a format whose extension is "jpg" becomes /tmp/hoja.jpg.
        File fichero = new File(texFichero.getText());
        texFichero.setText(Misc.buildString(FilenameUtils.getFullPath(fichero.getPath()), FilenameUtils.getBaseName(fichero.getPath()), ".", cmbFormato.getSelectedItem().getExtension()));
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final Component component)
    {
        // Returning null here means this dialog reports no bean-validation violations.
        return null;
    }

    protected void ver()
    {
        // Like imprimir, this opens the file only if it exists and then restores focus.
        File plantilla = new File(texFichero.getText());
        if (plantilla.exists())
        {
            Misc.openFile(plantilla);
        }
        setFoco();
    }

    private void btnBorrarImagenActionPerformed()
    {
        // Puts the placeholder back and drops the stored inputs, so the next header dialog starts
        // blank. Passing true sets the insert button to its insert state.
        imgImagen.setImageIcon(cabeceraVacia);
        imagen = null;
        texto1 = null;
        texto2 = null;
        ajustarIconos(true);
    }

    private void btnExaminarActionPerformed()
    {
        JFileChooser dialogo = new JFileChooser();
        TCapMisc.setApproveButton(dialogo);
        dialogo.setDialogTitle(texFichero.getToolTipText());
        // The chooser offers a filter per format and preselects the current format's filter. On
        // approval, the chosen filter's first extension selects the format. That can fire
        // FormatoItemHandler on the old path before the chosen path replaces it.
        setFileFilters(dialogo, FormatoPlantilla.getFiltersMap(FormatoPlantilla.PDF), cmbFormato.getSelectedItem().getText());
        setSelectedFile(dialogo, texFichero.getText());
        dialogo.addPropertyChangeListener(new MiscComponent.JFileChooserListener());
        if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION)
        {
            String ruta = dialogo.getSelectedFile().getPath();
            cmbFormato.setSelectedItem(FormatoPlantilla.get(((FileNameExtensionFilter) dialogo.getFileFilter()).getExtensions()[0]));
            texFichero.setText(ruta);
        }
        texFichero.requestFocus();
    }

    private void btnGuardarActionPerformed()
    {
        // Validation runs before the worker starts. A subclass reporting existing barcodes also
        // stops the save.
        if (!comprobar() || existeCodigosBarra())
        {
            return;
        }

        cargandoDatos(Misc.getBundle(CLASE + ".guardando"));
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnGuardar")
        {
            // si mostrar aviso por plantilla o generico
            boolean errorPlantilla;

            @Override
            public Boolean construct() throws Exception
            {
                // comprobar la hoja de respuestas si no es modo avanzado
                if (!avanzado && UserData.getInstance().isComprobarHojaRespuestas() && comprobarHojaRespuestas())
                {
                    errorPlantilla = true;
                    return false;
                }
                List<String> lista = generarPlantilla();
                // A null list or any listed file that does not exist counts as failure. An empty
                // list passes the existence check but stores no barcodes.
                if (lista == null || !comprobarFicheros(lista))
                {
                    return false;
                }
                else
                {
                    // Barcodes are stored only when files were produced and a project is open.
                    if (lista.size() > 0 && TCap.getInstance().getProyecto() != null)
                    {
                        guardarCodigosBarras();
                    }
                }
                return true;
            }

            @Override
            protected void exceptionManagement(final Exception e)
            {
                // An ArrayIndexOutOfBoundsException is reported as an import error. Any other
                // exception is reported as a generic file error.
                if (e instanceof ArrayIndexOutOfBoundsException)
                {
                    AplOptionPane.showDialog(getContainer(), Misc.getBundle("msg.errorImportarFichero"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                }
                else
                {
                    AplOptionPane.showDialog(AbstractGenerarHoja.this.getContentPane(), Misc.getBundle("msg.errorFichero"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                }
            }

            @Override
            public void finished(final Boolean data)
            {
                // ajustarControles runs first and disables view/print. A null result then shows no
                // message and leaves them disabled. Otherwise they are enabled only when
                // generation succeeded.
                ajustarControles();
                if (data != null)
                {
                    if (data)
                    {
                        AplOptionPane.showDialog(AbstractGenerarHoja.this.getContentPane(), Misc.getBundle(CLASE + ".msg.guardar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    }
                    // mostrar segun error
                    else if (errorPlantilla)
                    {
                        AplOptionPane.showDialog(getContainer(), Misc.getBundle("msg.errorPlantilla"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    }
                    else
                    {
                        AplOptionPane.showDialog(AbstractGenerarHoja.this.getContentPane(), Misc.getBundle("msg.errorFichero"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    }
                    btnVer.setEnabled(data);
                    btnImprimir.setEnabled(data);
                }
                setFoco();
            }
        };
        worker.queue(getContentPane());
    }

    private void btnHistorialActionPerformed()
    {
        TCap.getBean("historialCodigosBarra", HistorialCodigosBarra.class, TCap.getInstance());
    }

    private void btnIncrementarActionPerformed()
    {
        // actualizar el valor
        texCodigoBarrasInicial.setText(String.valueOf(Integer.valueOf(texCodigoBarrasInicial.getText()) + texCantidad.getNumber(true).intValue()));
        calcularCodigoFinal();
        ajustarCodigosBarra();
    }

    private void btnInsertarImagenActionPerformed()
    {
        // A header can only be edited once the subclass confirms a subject is chosen.
        if (!comprobarAsignatura())
        {
            return;
        }

        // The second text comes from the stored texto2 only while a real header is shown.
        // Otherwise the exam description is used. The boolean argument tells the dialog whether a
        // header already exists.
        CabeceraPlantilla cabeceraPlantilla = new CabeceraPlantilla(TCap.getInstance(), tituloCabecera, imagen, getAsignatura(), texto1, (texto2 != null && !isCabeceraVacia(imgImagen)) ? texto2 : getDescripcionExamen(), !isCabeceraVacia(imgImagen), tituloBean);
        cabecera = cabeceraPlantilla.getCabecera();
        // The bean is reloaded after the dialog closes because the dialog may have changed the
        // stored header settings.
        beanCabeceraPlantilla = Misc.loadBean(CabeceraPlantillaBean.class, tituloBean);
        if (cabecera != null)
        {
            imgImagen.setImageIcon(new ImageIcon(cabecera.getPath()));
            imagen = cabeceraPlantilla.getImageIcon();
            texto1 = cabeceraPlantilla.getTexto1();
            texto2 = cabeceraPlantilla.getTexto2();
        }
        else
        {
            // ha seleccionado la opcion borrar del panel cabecera
            if (cabeceraPlantilla.isBorrarImagen())
            {
                imgImagen.setImageIcon(cabeceraVacia);
            }
        }
        ajustarIconos();
    }

    private void btnVerImagenActionPerformed()
    {
        imgImagen.showImageInNewFrame();
    }

    /**
     * Genera la cabecera a partir de los datos guardados y la muestra en imgImagen.
     */
    private void cargarCabecera()
    {
        // Selected-image mode regenerates the stretched 2800x320 JPEG from the stored path.
        if (beanCabeceraPlantilla.isSeleccionar())
        {
            setCabecera(generarCabecera(beanCabeceraPlantilla.getImagenSeleccionar()));
            imgImagen.setImageIcon(new ImageIcon(cabecera.getPath()));
        }
        else
        {
            // Text mode runs only when there is at least one text or a logo path. Font2Img's
            // comprobar returns the list of problems, and the file is generated only when that
            // list is empty. Otherwise the problems are shown. Exceptions are logged.
            if (comprobarCabecera())
            {
                try
                {
                    // This uses a JDK temporary file, unlike the session files written by
                    // generarCabecera and generarLogo.
                    File aux = File.createTempFile("header", ".jpg");
                    Font2Img font2Img = new Font2Img(aux.getPath(), beanCabeceraPlantilla.getTexto1(), beanCabeceraPlantilla.getTexto2(), getFuente1(), getFuente2(), beanCabeceraPlantilla.isCentrado1(), beanCabeceraPlantilla.isCentrado2(), getImagen() == null ? null : getImagen().getImage());
                    List<String> lista = font2Img.comprobar();
                    if (lista.isEmpty())
                    {
                        File cabecera = font2Img.generarFichero();
                        setCabecera(cabecera);
                        imgImagen.setImageIcon(new ImageIcon(cabecera.getPath()));
                        imagen = getImagen();
                        texto1 = beanCabeceraPlantilla.getTexto1();
                        texto2 = beanCabeceraPlantilla.getTexto2();
                        ajustarIconos();
                    }
                    else
                    {
                        TCapMisc.mostrarErrorCabecera(getContentPane(), lista);
                        setFoco();
                    }
                }
                catch (Exception e)
                {
                    AplLogger.LOG.error(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    private boolean comprobarCabecera()
    {
        // False only when both texts are null or empty and no logo path is stored.
        if ((beanCabeceraPlantilla.getTexto1() == null || beanCabeceraPlantilla.getTexto1().isEmpty()) && (beanCabeceraPlantilla.getTexto2() == null || beanCabeceraPlantilla.getTexto2().isEmpty()) && beanCabeceraPlantilla.getImagen() == null)
        {
            return false;
        }
        return true;
    }

    private boolean comprobarFichero()
    {
        pnlGeneral.requestFocus();
        // checkFile shows its own messages and returns null on rejection. An accepted path is
        // written back, since it may differ from what was typed.
        String fichero = MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true, cmbFormato.getSelectedItem().getExtension());
        if (fichero == null)
        {
            texFichero.requestFocus();
            return false;
        }
        else
        {
            // siempre actualizar la ruta
            texFichero.setText(fichero);
            return true;
        }
    }

    private boolean comprobarFicheros(final List<String> data)
    {
        // All paths must exist. An empty list therefore counts as success.
        for (String aux : data)
        {
            if (!new File(aux).exists())
            {
                return false;
            }
        }
        return true;
    }

    private boolean isCabeceraVacia(final AplImageField imageField)
    {
        // Icons built from a file path carry that path as description, so generated headers count
        // as non-empty. Only a null icon, a missing description or the placeholder resource counts
        // as empty.
        if (imageField.getImageIcon() == null || imageField.getImageIcon().getDescription() == null || imageField.getImageIcon().getDescription().endsWith(CABECERA_VACIA))
        {
            return true;
        }
        return false;
    }

    /**
     * Obtiene los componentes del dialogo y asigna los listeners.
     */
    private void iniciarComponentes()
    {
        getLabel("lblCabecera", "lblCabecera.text");
        imgImagen = getImageField("imgImagen");
        imgImagen.setImageIcon(cabeceraVacia);
        btnVerImagen = getButton("btnVerImagen", "btnVerImagen.toolTipText", "ver18", AbstractKeyHandler.getText(29));
        btnVerImagen.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(final FocusEvent e)
            {
                TCapMisc.focusLostImage(e);
            }
        });
        btnInsertarImagen = getButton("btnInsertarImagen", "btnInsertarImagen.toolTipText", "crear18", AbstractKeyHandler.getText(20));
        btnBorrarImagen = getButton("btnBorrarImagen", "btnBorrarImagen.toolTipText", "borrar18", AbstractKeyHandler.getText(22));
        getLabel("lblInicial", "lblInicial.text");
        texCodigoBarrasInicial = getTextField("texCodigoBarrasInicial", CodigoBarras.class, "codigoInicial", AbstractAplField.DocumentType.TEXT, AplTextField.NUMBERS, "texCodigoBarrasInicial.toolTipText");
        texCodigoBarrasInicial.addFocusListener(focusHandler);
        btnIncrementar = getButton("btnIncrementar", "GenerarHojaRespuestas.btnIncrementar.toolTipText", "crear18", AbstractKeyHandler.getText(10));
        getLabel("lblCantidad", "lblCantidad.text");
        texCantidad = getTextField("texCantidad", "texCantidad.toolTipText");
        texCantidad.addFocusListener(focusHandler);
        getLabel("lblFinal", "lblFinal.text");
        texCodigoBarrasFinal = getTextField("texCodigoBarrasFinal", "texCodigoBarrasFinal.toolTipText");
        lblNoUtilizado = getLabel("lblNoUtilizado", "GenerarHojaRespuestas.lblNoUtilizado.text");
        lblNoUtilizado.setVisible(false);
        btnHistorial = getButton("btnHistorial", "GenerarHojaRespuestas.btnHistorial.toolTipText", "historial18", AbstractKeyHandler.getText(83));
        // The history button appears only when a project is open, the same condition under which
        // barcodes are saved.
        btnHistorial.setVisible(TCap.getInstance().getProyecto() != null);
        if (!avanzado)
        {
            getPanel("pnlHojaRespuestas", "pnlHojaRespuestas.title");
            rad140x2 = getRadioButton("rad140x2", TipoPlantilla.HR_140x2, "");
            rad140x2.setText(TipoPlantilla.HR_140x2.getTexto());
            rad140x2.addItemListener(tipoPlantillaItemHandler);
            JRadioButton rad176x2 = getRadioButton("rad176x2", TipoPlantilla.HR_176x2, "");
            rad176x2.setText(TipoPlantilla.HR_176x2.getTexto());
            rad176x2.addItemListener(tipoPlantillaItemHandler);
            JRadioButton rad120x3 = getRadioButton("rad120x3", TipoPlantilla.HR_120x3, "");
            rad120x3.setText(TipoPlantilla.HR_120x3.getTexto());
            rad120x3.addItemListener(tipoPlantillaItemHandler);
            JRadioButton rad154x3 = getRadioButton("rad154x3", TipoPlantilla.HR_154x3, "");
            rad154x3.setText(TipoPlantilla.HR_154x3.getTexto());
            rad154x3.addItemListener(tipoPlantillaItemHandler);
            JRadioButton rad100x4 = getRadioButton("rad100x4", TipoPlantilla.HR_100x4, "");
            rad100x4.setText(TipoPlantilla.HR_100x4.getTexto());
            rad100x4.addItemListener(tipoPlantillaItemHandler);
            JRadioButton rad132x4 = getRadioButton("rad132x4", TipoPlantilla.HR_132x4, "");
            rad132x4.setText(TipoPlantilla.HR_132x4.getTexto());
            rad132x4.addItemListener(tipoPlantillaItemHandler);
            JRadioButton rad80x5 = getRadioButton("rad80x5", TipoPlantilla.HR_80x5, "");
            rad80x5.setText(TipoPlantilla.HR_80x5.getTexto());
            rad80x5.addItemListener(tipoPlantillaItemHandler);
            JRadioButton rad110x5 = getRadioButton("rad110x5", TipoPlantilla.HR_110x5, "");
            rad110x5.setText(TipoPlantilla.HR_110x5.getTexto());
            rad110x5.addItemListener(tipoPlantillaItemHandler);
            JRadioButton radDinamica = getRadioButton("radDinamica", TipoPlantilla.DINAMICA, "radDinamica.text");
            radDinamica.addItemListener(tipoPlantillaItemHandler);
            // The group is taken from the first radio button's model. This relies on
            // getRadioButton having put all the layout options in one group.
            grpTipoPlantilla = ((DefaultButtonModel) rad140x2.getModel()).getGroup();
            // panel personalizado
            getLabel("lblPreguntas", "lblPreguntas.text");
            texPreguntas = getTextField("texPreguntas", "texPreguntas.toolTipText");
            getLabel("lblRespuestas", "lblRespuestas.text");
            texRespuestas = getTextField("texRespuestas", "texRespuestas.toolTipText");
            getLabel("lblColumnas", "lblColumnas.text");
            texColumnas = getTextField("texColumnas", "texColumnas.toolTipText");
            getLabel("lblPreguntasColumna", "lblPreguntasColumna.text");
            texPreguntasColumna = getTextField("texPreguntasColumna", "texPreguntasColumna.toolTipText");
            // Without the dynamic option, its radio button and field panel are hidden and the
            // MigLayout constraints are rewritten so the remaining options keep their spacing.
            if (!UserData.getInstance().isDinamica())
            {
                radDinamica.setVisible(false);
                texPreguntas.getParent().setVisible(false);
                ((MigLayout) radDinamica.getParent().getLayout()).setColumnConstraints("[grow,fill]rel[fill]unrel[fill]unrel[fill]unrel[fill]unrel[fill]unrel[fill]unrel[fill]unrel[fill]0[fill]unrel[grow,fill]");
                ((MigLayout) radDinamica.getParent().getLayout()).setRowConstraints("rel[center]0[center]rel");
            }
        }
        getLabel("lblFormato", "lblFormato.text");
        cmbFormato = getComboBox("cmbFormato", FormatoPlantilla.values(), "cmbFormato.toolTipText");
        cmbFormato.addItemListener(formatoItemHandler);
        getLabel("lblIdioma", "lblIdioma.text");
        cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.values(), "cmbIdioma.toolTipText");
        // The row count is set before NINGUNO is removed, so the list has room for every remaining
        // language without scrolling.
        cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount());
        // se elimina la opcion NINGUNO
        cmbIdioma.removeItem(TipoIdiomaHoja.NINGUNO);
        getLabel("lblUbicacion", "lblUbicacion.text");
        texFichero = getTextField("texFichero", "texFichero.toolTipText", false);
        btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
    }

    private ImageIcon getImagen()
    {
        // Returns null when no logo path is stored or when the file at that path no longer exists.
        if (beanCabeceraPlantilla.getImagen() != null)
        {
            File imagen = new File(beanCabeceraPlantilla.getImagen());
            if (imagen.exists())
            {
                return new ImageIcon(imagen.getPath());
            }
        }
        return null;
    }

    /**
     * KeyHandler del dialogo.
     */
    protected class AbstractGenerarHojaKeyHandler extends DialogKeyHandler
    {
        protected AbstractGenerarHojaKeyHandler()
        {
            super(AbstractGenerarHoja.this);
        }

        /**
         * The main window and the parent dialog see the key first. A mapped action then clicks its
         * button and the event is consumed. Unmapped actions return without consuming. Both 20 and
         * 21 trigger the header insert, and 19 works only while the file path field has focus.
         */
        @Override
        public void keyPressed(final KeyEvent e)
        {
            // MAIN
            TCap.getInstance().fireKeyHandler(e);
            // padre
            super.keyPressed(e);
            switch (getAction(e.getModifiersEx(), e.getKeyCode()))
            {
                case 20:
                case 21:
                    btnInsertarImagen.doClick();
                    break;
                case 29:
                    btnVerImagen.doClick();
                    break;
                case 22:
                    btnBorrarImagen.doClick();
                    break;
                case 19:
                {
                    if (e.getComponent() == texFichero)
                    {
                        btnExaminar.doClick();
                    }
                    break;
                }
                case 10:
                    btnIncrementar.doClick();
                    break;
                case 83:
                    btnHistorial.doClick();
                    break;
                case 14:
                    btnGuardar.doClick();
                    break;
                case 18:
                    btnVer.doClick();
                    break;
                case 17:
                    btnImprimir.doClick();
                    break;
                default:
                    return;
            }
            e.consume();
        }
    }

    /**
     * Leaving the start or quantity field recomputes the final code and refreshes the overlap
     * label.
     */
    private class FocusHandler extends FocusAdapter
    {
        @Override
        public void focusLost(final FocusEvent e)
        {
            calcularCodigoFinal();
            ajustarCodigosBarra();
        }
    }

    /**
     * Runs on a direct null call or on a selection, ignoring the matching deselection event so
     * each format change is handled once. An empty path does nothing. View/print are disabled
     * because no file exists yet for the new format. A directory path is left unchanged.
     */
    public class FormatoItemHandler implements ItemListener
    {
        @Override
        public void itemStateChanged(final ItemEvent e)
        {
            // si no hay ruta no se realizan acciones
            if (e == null || e.getStateChange() == ItemEvent.SELECTED)
            {
                if (texFichero.isEmpty())
                {
                    return;
                }
                // deshabilitar siempre los botones
                btnVer.setEnabled(false);
                btnImprimir.setEnabled(false);
                // si es directorio no hacer el resto
                File fichero = new File(texFichero.getText());
                if (fichero.isDirectory())
                {
                    return;
                }
                // si se cambia el formato cambiar la extension
                setTextoFichero();
            }
        }
    }

    /**
     * When the dynamic option is left, the four dynamic values are stashed under client property
     * "" and cleared. They are restored when it is chosen again, provided questions or answers
     * were stashed. For example, 60 questions and 4 answers survive a switch to 140x2 and back.
     */
    private class TipoPlantillaItemHandler implements ItemListener
    {
        @Override
        public void itemStateChanged(final ItemEvent e)
        {
            if (avanzado)
            {
                return;
            }
            boolean dinamica = MiscComponent.getSelectedOption(grpTipoPlantilla) == TipoPlantilla.DINAMICA;
            texPreguntas.setEnabled(dinamica);
            texRespuestas.setEnabled(dinamica);
            texColumnas.setEnabled(dinamica);
            texPreguntasColumna.setEnabled(dinamica);
            if (e != null && e.getStateChange() == ItemEvent.SELECTED)
            {
                if (dinamica)
                {
                    Integer p = (Integer) texPreguntas.getClientProperty("");
                    Integer r = (Integer) texRespuestas.getClientProperty("");
                    Integer c = (Integer) texColumnas.getClientProperty("");
                    Integer pc = (Integer) texPreguntasColumna.getClientProperty("");
                    if (p != null || r != null)
                    {
                        texPreguntas.setNumber(p);
                        texRespuestas.setNumber(r);
                        texColumnas.setNumber(c);
                        texPreguntasColumna.setNumber(pc);
                    }
                    texPreguntas.requestFocus();
                }
                else
                {
                    if (!texPreguntas.isEmpty() || !texRespuestas.isEmpty())
                    {
                        // utilizado en tipoPlantillaItemHandler
                        texPreguntas.putClientProperty("", texPreguntas.getNumber());
                        texRespuestas.putClientProperty("", texRespuestas.getNumber());
                        texColumnas.putClientProperty("", texColumnas.getNumber());
                        texPreguntasColumna.putClientProperty("", texPreguntasColumna.getNumber());
                        texPreguntas.setText(null);
                        texRespuestas.setText(null);
                        texColumnas.setText(null);
                        texPreguntasColumna.setText(null);
                    }
                }
            }
        }
    }
}
