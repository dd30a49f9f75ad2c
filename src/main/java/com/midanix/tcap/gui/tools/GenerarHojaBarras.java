package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

/**
 * Genera la hoja de respuestas de la imagen.
 *
 */
public class GenerarHojaBarras {

    /**
     * Genera un código de barras con el codigo indicado.
     *
     * @param codigo
     * @return la imagen con el código de barras.
     */
    private BufferedImage generarBarras(final String codigo) {
        // Module width is four dots at this resolution: 4/150 inch, about 0.68 mm, so each bar
        // maps to whole device pixels.
        int DPI = 150;
        // One-bit binary image with no antialiasing and orientation 0, so the bars come out as
        // pure black and white.
        BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                DPI, BufferedImage.TYPE_BYTE_BINARY, false, 0);

        Code128Bean bean = new Code128Bean();
        bean.setModuleWidth(UnitConv.in2mm(4.0f / DPI));
        bean.doQuietZone(false);
        bean.setFontName("Arial"); //$NON-NLS-1$
        bean.setCodeset(1);
        bean.setBarHeight(30);
        bean.setFontSize(6);

        // Drawing happens before finish(); the bitmap is only complete after finish() is called.
        bean.generateBarcode(canvas, codigo);
        try {
            canvas.finish();
            return canvas.getBufferedImage();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Añade un código de barras a una imagen.
     *
     * @param base           imagen sobre la que se añade el código de barras.
     * @param codigo         código de barras.
     * @param nombre		 nombre que aparecerá en la hoja de respuestas
     * @param destino        imagen de destino.
     * @param isRespuestas   si el formulario es de respuestas o no
     *
     * @return si se ha generado correctamente.
     */
    private boolean generarHoja(final String base, final String codigo, final String nombre,
    		final String destino, final boolean isRespuestas) {
        // Pixel positions on the template; the barcode goes in a different place on answer sheets
        // than on other forms, while the name position is the same for both.
        Point pCodigo = isRespuestas ? new Point(1500, 650) : new Point(320, 800);
        Point pNombre = new Point(1220, 480);
        try {
            BufferedImage plantilla = ImageIO.read(new File(base));
            
            // The barcode is built before the null check below, so a null code reaches
            // generarBarras as well.
            BufferedImage barras = generarBarras(codigo);

            Graphics2D g2d = plantilla.createGraphics();
            g2d.setComposite(
                    AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

            // The barcode and the name are only drawn when a code is given; a name without a code
            // is never printed.
            if (codigo != null) {
                g2d.drawImage(barras, pCodigo.x , pCodigo.y, null);
                g2d.setFont(new Font("Arial", Font.PLAIN, 40)); //$NON-NLS-1$
                g2d.setColor(Color.BLACK);
                if (nombre != null) {
                	g2d.drawString(nombre, pNombre.x, pNombre.y);
                }
            }
            g2d.dispose();

            // The result is always written as JPEG, whatever extension the destination has; false
            // means no JPEG writer was available.
            return ImageIO.write(plantilla, "jpg", new File(destino)); //$NON-NLS-1$
        } catch (Exception e) {
            // Any failure to read, draw or write becomes a ProcessException, which aborts the
            // whole batch in generar.
            throw new ProcessException(Misc.getBundle("msg.errorFichero")//$NON-NLS-1$
                    , e);
        }
    }

    /**
     * Genera una hoja de respuestas por cada fila de la lista con la nueva imagen
     * de la imagen.
     *
     * @param ruta         ruta de generación de las imágenes. Si la ruta no contiene
     *                     la extensión del fichero, el fichero generado se llamará
     *                     igual que la ruta.  Si se especifica la extensión, el
     *                     nombre del fichero será el nombre de la ruta más el elemento
     *                     con el código de barras.
     * @param plantilla    imagen de la plantilla.
     * @param datos        filas con el código de barras y, opcionalmente, el nombre.
     * @param isRespuestas si el formulario es de respuestas o no
     * @return la lista de nombres de ficheros generados.
     */
    public List<String> generar(final String ruta, final String plantilla,
            final List<String[]> datos, final boolean isRespuestas) {
        final int CODIGO = 0;
        final int NOMBRE = 1;

        List<String> ficheros = new ArrayList<>();
        String fichero;
        for (String[] linea: datos) {
            // Only the file name part is checked for a dot, so a dot in a parent directory does
            // not count as an extension.
            if (new File(ruta).getName().lastIndexOf(".") == -1) { //$NON-NLS-1$
                // With no extension every row writes to the same temporary file, so each sheet
                // overwrites the one before and the name is listed once per row.
                fichero = Paths.get(System.getProperty("java.io.tmpdir") //$NON-NLS-1$
                        , ruta).toString();
            } else {
                // The code is put before the last dot: "hoja.jpg" with code "123" becomes
                // "hoja123.jpg" under the temp directory.
                fichero = Paths.get(System.getProperty("java.io.tmpdir") //$NON-NLS-1$
                        , ruta.substring(0, ruta.lastIndexOf(".")) //$NON-NLS-1$
                        + linea[CODIGO]
                        + ruta.substring(ruta.lastIndexOf("."))).toString(); //$NON-NLS-1$
            }

            // Rows with a single column get no name; an empty row makes linea[CODIGO] throw.
            if (generarHoja(plantilla, linea[CODIGO], (linea.length < 2) ? null : linea[NOMBRE], fichero, isRespuestas)) {
                // Only files that were written successfully are returned.
                ficheros.add(fichero);
            }
        }

        return ficheros;
    }

    /**
     * Carga el fichero CSV indicado.
     *
     * @param file      fichero CSV.
     * @param separador carácter separador.
     * @return lista con las líneas del fichero CSV separado por los carácteres
     * indicados.
     * @throws IOException si hay algún error en el proceso.
     */
    public static List<String[]> leerCSV(final String file, final char separador) throws Exception {
        List<String[]> myEntries = null;
        try {
            CSVParser parser = new CSVParserBuilder().withSeparator(separador).build();
            // The file's encoding is detected first so that non-ASCII names are read correctly;
            // try-with-resources closes the reader even on error.
            try (CSVReader reader = new CSVReaderBuilder(new FileReader(file, Charset.forName(FileMisc.getFileEncoding(file)))).withCSVParser(parser).build()) {
                myEntries = reader.readAll();
            }
            return myEntries;
        } catch (IOException ioe) {
            // The I/O error is logged and then rethrown unchanged to the caller.
            AplLogger.LOG.info(ioe.getLocalizedMessage());
            throw ioe;
        }
    }
}
