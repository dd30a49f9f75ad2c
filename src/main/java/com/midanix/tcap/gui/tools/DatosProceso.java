/*
 * Gathers the failures from an exam-processing run and derives counts from them. cargar reads a
 * semicolon-separated failure file and turns three kinds of row into messages, and
 * cargarSecundario reads a line-based log with the start date, time, counts and one file/message
 * pair per uninterpreted image. Both record failures through addFallo, which appends to fallos for
 * text output and to resultados as FalloCorreccion objects. getTotal, getFallidos and getCorrectos
 * need cargarSecundario to have run first, because they unbox the counts it sets. The oposiciones
 * members exist only when the constructor gets false.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.image.CorregirErrorImagen;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.exam.ExParams;
import com.midanix.tcap.gui.tools.exam.ExResultado;
import com.midanix.tcap.gui.tools.exam.ProcessExam;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.io.FilenameUtils;

public class DatosProceso {
    /** Nombre del fichero de errores*/
    public static final String FICHERO_LOG = "tcap.err";

    /** Indice para obtener el fichero en el array de fallos*/
    public static final int FICHERO = 0;

    /** Indice para obtener la descripcion en el array de fallos*/
    public static final int DESCRIPCION = 1;

    public static final String MENSAJE_CAT = "No se pudo reconocer la imagen.";

    @Getter
    private Date fechaInicio;
    @Getter
    private Integer tiempoCat;
    @Getter
    private Integer interpretados;
    @Getter
    private Integer noInterpretados;
    @Getter
    private final List<String[]> fallos = new ArrayList<>();
    @Getter
    private final List<FalloCorreccion> resultados = new ArrayList<>();

    // oposiciones
    @Getter
    private List<String[]> fallosOposiciones;
    /**
     * A Hashtable rejects a null dni, and a later put for the same dni replaces the earlier data.
     */
    private Map<String, Object[]> hOposiciones;

    // CONSTRUCTOR
    public DatosProceso(final boolean isResultados) {
        // With true, both oposiciones collections stay null, so every oposiciones method would
        // throw NullPointerException.
        if(!isResultados) {
            fallosOposiciones = new ArrayList<>();
            hOposiciones = new Hashtable<>();
        }
    }

    /*************************************************************************************************************
     *
     * FUNCIONES
     */
    public void cargar() {
    	// return if the file does not exist
    	if(!Paths.get(ExParams.EXAM_FAIL + ".csv").toFile().exists())
    		return;
    	
        try {
            String filename = Paths.get(ExParams.EXAM_FAIL + ".csv").toString();
            // Fields are split on ';' and the escape character is set to '\0'. The first line is
            // skipped as a header, and the file's encoding is detected rather than assumed.
            CSVParser parser = new CSVParserBuilder().withSeparator(';').withEscapeChar('\0').build();
            CSVReader reader = new CSVReaderBuilder(new FileReader(filename, Charset.forName(FileMisc.getFileEncoding(filename))))
									.withCSVParser(parser).withSkipLines(1).build();

  			List<String[]> filas = reader.readAll();
  			if(filas.size() == 0) {
      			return;
      		}

  			// Matches a bracketed number followed by a comma, such as "[12,", taking the question
  			// number from doubtful-answer data in column 1.
  			Pattern patron = Pattern.compile("\\[\\d+,");
  			Matcher coincidencia;
  			String preguntas;
      		for(final String[] fila : filas) {
      			// Column 4 holds the failure text; rows that match none of the three branches add
      			// no failure.
      			if(fila[4].contains("300x300")) {
                    addFallo(null, false, fila[0], Misc.getBundle("DatosProceso.msg.ppp", new String[]{FilenameUtils.getName(fila[0])}));
      			} else if(fila[4].contains("Rectángulo erróneo") || fila[4].contains("Columnas detectadas")) {
                    addFallo(null, false, fila[0], Misc.getBundle("DatosProceso.msg.rectangulo", new String[]{FilenameUtils.getName(fila[0])}));
      			} else if(fila[4].contains("dudosas") && UserData.getInstance().isComprobarDudas()) {
        			coincidencia = patron.matcher(fila[1]);
        			preguntas = "";
        			while(coincidencia.find()) {
        				// substring(1) drops the '[' and keeps the comma, so "[3," and "[12," give
        				// "3," and "12,". The trailing comma and separator are cut off below.
        				preguntas = Misc.buildString(preguntas, coincidencia.group().substring(1, coincidencia.group().length()), " ");
        			}
                    // ELIMINAMOS LA ÚLTIMA COMA Y EL ÚLTIMO ESPACIO
                    addFallo(null, false, fila[0], Misc.getBundle("DatosProceso.msg.dudas",
						new String[]{FilenameUtils.getName(fila[0]), preguntas.substring(0, preguntas.length() - 2)}));
      			}
      		}
        } catch (Exception e) {
            // Any failure while reading or parsing, including an unreadable row, is wrapped in
            // InfrastructureException.
            throw new InfrastructureException(e);
        }
    }

    public void cargarSecundario() {
        String linea;
        BufferedReader br;
        try {
        	br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(ProcessExam.LOG_FILE)), "ISO-8859-1"));

            linea = br.readLine(); // fecha
            // The date and time are on separate lines and are joined with a space to fit the
            // "dd-MM-yyyy HH:mm" pattern.
            linea += " " + br.readLine();
            fechaInicio = MiscBase.parseDate(linea, "dd-MM-yyyy HH:mm");

            tiempoCat = Integer.valueOf(br.readLine()); // tiempo
            interpretados  = Integer.valueOf(br.readLine()); // interpretados
            noInterpretados  = Integer.valueOf(br.readLine()); // no interpretados

            String fichero = null;
            String msj = null;

            // The log must hold exactly noInterpretados file/message line pairs after the three
            // count lines; each pair becomes one failure.
            for(int i = 0; i < noInterpretados; i++) {
                fichero = br.readLine();
                msj = br.readLine();
                addFallo(null, false, fichero, msj.contains(MENSAJE_CAT) ? "No se pudo reconocer la imagen\"" + FilenameUtils.getName(fichero) + "\"" : msj);
            }

            br.close();
        } catch (Exception e) {
            throw new InfrastructureException(e);
        }
    }

    public void setData(final ExResultado resultado, final String dni, final Integer modelo) {
    	resultado.getExamen().getDni().setDni(dni);
    	resultado.getExamen().setTipo(modelo);
    }

    public void addFallo(final ExResultado resultado, final Long resultadoId, final boolean corregible, final CorregirErrorImagen imagen, final String fichero, final String mensaje) {
        fallos.add(new String[]{fichero, mensaje});
        // When an image is given, resultado must be non-null, and an image already set on it is
        // kept.
        if(imagen != null && resultado.getImagen() == null) {
            resultado.setImagen(imagen.getImagenIcon());
        }

        resultados.add(new FalloCorreccion(resultado, resultadoId, mensaje, fichero, imagen, corregible));
    }

    public void addFallo(final ExResultado resultado, final boolean corregible, final String fichero, final String mensaje) {
    	// The short form passes no id and no image, so resultado may be null here, as cargar and
    	// cargarSecundario do.
    	addFallo(resultado, null, corregible, null, fichero, mensaje);
    }

    public void saveLog(final String fichero) throws IOException {
        FileWriter out;
        out = new FileWriter(fichero);
        String ultimo = "";
        for(final String[] fallo : fallos) {
            // An empty file name writes only the " - message" line, so several messages can follow
            // one "Fichero:" header.
            if(!"".equals(fallo[0])) {
                out.write("Fichero: " + fallo[0] + "\n");
            }
            out.write(" - " + fallo[1] + "\n");
        }
        out.close();
    }

    public String getFallosText() {
        String mensajes = "";
        String ultimo = "";
        for(final String[] fallo : fallos) {
            if(!"".equals(fallo[0])) {
                mensajes = mensajes + "Fichero: " + fallo[0] + "\n";
            }
            mensajes = mensajes + " - " + fallo[1] + "\n";
        }

        return mensajes;
    }

    public Integer getTotal() {
        return interpretados + noInterpretados;
    }

    public Integer getFallidos() {
        // Each uninterpreted image from cargarSecundario added one failure, so the rest counts
        // failures from other sources. With noInterpretados 2 and five failures, this gives 3;
        // with interpretados 10, getCorrectos gives 7 and getTotal 12.
        return fallos.size() - noInterpretados;
    }

    public Integer getCorrectos() {
        return getInterpretados() - getFallidos();
    }

    /*
     * OPOSICIONES
     */
    public void addFalloOposiciones(final String mensaje) {
        fallosOposiciones.add(new String[]{mensaje, null});
    }

    public void addFalloOposiciones(final String mensaje, final String dni) {
        // Stores the message at index 0 and the dni at index 1; the one-argument form leaves the
        // dni null.
        fallosOposiciones.add(new String[]{mensaje, dni});
    }

    public void addGuardarOposiciones(final String dni, final Object... datos) {
        hOposiciones.put(dni, datos);
    }

    public Object[] getGuardarOposiciones(final String dni) {
        return hOposiciones.get(dni);
    }
}
