/*
 * Drives an external exam-recognition executable through files: settings held in instance fields
 * are packed into a fixed-layout binary session record, the executable is launched with a
 * positional argument list and awaited, and the binary results file it leaves is decoded into
 * ExResultado objects. The expected order is to configure the fields (setModoTCapTmc can fill
 * placeholders), then call runTCapTmc, then runFileReader. All instances share the same session,
 * results and log paths under TMC_HOME. The files under TMC_FOLDER get exe or dll extensions
 * before each launch and jar afterwards. The nested Struct classes define the byte layouts that
 * both sides must agree on.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.misc.ProcessHandler;
import com.midanix.tcap.gui.misc.UserData;
import com.zaxxer.nuprocess.NuProcess;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javolution.io.Struct;

public class ProcessExam {

    /**
     * Template formats: value is the code handed to the executable as the format argument (BMP
     * sends "1", JPEG and PDF both send "0"), and extensiones are the file suffixes that map back
     * to a constant.
     */
    public enum FormatoPlantilla {

        BMP("1", "bmp"),
        JPEG("0", "jpg", "jpeg"),
        PDF("0", "pdf");

        private final String value;
        private final String[] extensiones;

        FormatoPlantilla(final String value, final String... extensiones) {
            this.value = value;
            this.extensiones = extensiones;
        }

        /**
         * Derived from the constant name, not from extensiones, so JPEG yields "jpeg" even though
         * "jpg" is listed first.
         */
        public String getExtension() {
            return name().toLowerCase(Misc.getLocale());
        }

        public String[] getExtensiones() {
            return extensiones;
        }

        public String getValue() {
            return this.value;
        }

        public String getText() {
            return Misc.getBundle("FormatoPlantilla." + name());
        }

        /**
         * Only the "GenerarCodigos" caller is limited to JPEG and PDF; any other string, including
         * null, gets all three constants because "GenerarCodigos".equals(null) is false.
         */
        public static FormatoPlantilla[] values(final String clase) {
            if ("GenerarCodigos".equals(clase)) {
                return new FormatoPlantilla[]{JPEG, PDF};
            }
            return values();
        }

        /**
         * Exact, case-sensitive match over every listed suffix in declaration order: "jpg" and
         * "jpeg" both give JPEG, while "JPG" or an unknown suffix gives null, so callers must
         * handle null.
         */
        public static FormatoPlantilla get(final String extension) {
            for (FormatoPlantilla p : values()) {
                for (String ext : p.extensiones) {
                    if (ext.equals(extension)) {
                        return p;
                    }
                }
            }
            return null;
        }

        /**
         * Builds filters keyed by the localized text, in the order of values(clase), which the
         * LinkedHashMap keeps; if two constants localized to the same text, the later one would
         * replace the earlier entry. The arrays put in the map are the enum's own arrays, not
         * copies.
         */
        public static LinkedHashMap<String, String[]> getFiltersMap(final String clase) {
            LinkedHashMap<String, String[]> map = new LinkedHashMap<>();
            for (FormatoPlantilla aux : values(clase)) {
                map.put(aux.getText(), aux.extensiones);
            }
            return map;
        }
    }
    /**
     * Resolved against the working directory at class load, so starting the program from another
     * directory points at a different executable folder; TMC_HOME, by contrast, sits under the
     * home directory and holds the session, results and log files.
     */
    public  final static String TMC_FOLDER = Paths.get(System.getProperty("user.dir"), "TCapTmc").toString();
    private static final String TMC = Paths.get(TMC_FOLDER, "tcap_tmc.exe").toString();
    public static final String TMC_HOME = Paths.get(Misc.getHomeDir(), "TCapTmc").toString();
    private static final String TMP_FOLDER = System.getProperty("java.io.tmpdir");
    private static final String SESSION_NAME = "tcap_tmc";
    private static final String SESSION_FILE = Paths.get(TMC_HOME, "tcap_tmc.ses").toString();
    private static final String RESULTS_FILE = Paths.get(TMC_HOME, "tcap_tmc.dat").toString();
    public static final String LOG_FILE = Paths.get(TMC_HOME, "tcap_tmc.err").toString();
    /**
     * Written into the session record only when okUsarDniFile is true.
     */
    public static final String IDENTIFIERS_FILE = Paths.get(TMP_FOLDER, "identifiers.csv").toString();
    private static final String MODE = "0";

    static {
        // Runs once when the class is initialized: if the folder cannot be created, the unchecked
        // ProcessException aborts class initialization, the JVM reports an
        // ExceptionInInitializerError, and the class cannot be used afterwards.
        if (!new File(TMC_HOME).exists()) {
            if (!new File(TMC_HOME).mkdirs()) {
                throw new ProcessException(Misc.getBundle("ProcessExam.error.mkdir"));
            }
        }
    }

    /**
     * NDNI sizes the identifier string field at NDNI + 1 bytes; NPREG and NRESP are the fixed
     * question and answer dimensions of every test matrix in the binary layouts, so changing them
     * changes the record sizes.
     */
    public static final int NDNI = 15;
    public static final int NCAR = 19;
    public static final int APN = 3;
    public static final int NPREG = 200;
    public static final int NRESP = 46;
    public static final int OPCION_CREAR_PLANTILLA = 0;
    public static final int OPCION_RECONOCIMIENTO = 1;
    /**
     * The default answerType of 0 equals RES_LETRA, and the default opcion of 1 equals
     * OPCION_RECONOCIMIENTO.
     */
    public static final int RES_LETRA = 0;
    public static final int RES_NUMERO = 1;

    // SESSION VALUES
    // Seccion de imprimir plantilla 
    private String filenamePlantilla;
    private FormatoPlantilla plantillaFormat = FormatoPlantilla.JPEG;

    // Seccion de reconocimiento
    private String scannedFolder = null; // Carpeta con los exámenes a corregir
    private boolean okDni = true;
    private TipoIdentificacion tipoIdentificador = null;
    private boolean okNombre = true;
    private boolean barras = false;
    private int totalPreguntas = 0;
    private int totalRespuestas = 0;
    private boolean okMultiTest = true;
    private boolean okTotal = true;
    private boolean okCorregir = false;
    private boolean okCondicion = false;
    private BigDecimal fallo = BigDecimal.ZERO;
    private BigDecimal blanco = BigDecimal.ZERO;
    private boolean okRefInterna = false;
    private boolean okUsarTest1 = false;
    private String externalFile;
    private int sal1 = 0;
    private int sal2 = 0;
    private int sal3 = 0;
    private int salc = 0;
    private int salr = 0;
    private boolean okUsarDniFile = true;
    /**
     * Indexed as test[question][answer]; java2Ses writes it transposed into the session matrix,
     * which is laid out as [answer][question].
     */
    private boolean[][] test; // Respuestas NPREG*NRESP
    private boolean okConfigura = true;
    /**
     * opcion becomes the second command-line argument and answerType the fourteenth, both through
     * toString; answerType can be set to null through its setter, which would make runTCapTmc
     * throw NullPointerException.
     */
    private Integer opcion = 1, answerType = 0;
    private String headerFile;

    public FormatoPlantilla getPlantillaFormat() {
        return plantillaFormat;
    }

    public void setPlantillaFormat(final FormatoPlantilla plantillaFormat) {
        this.plantillaFormat = plantillaFormat;
    }

    public String getFilenamePlantilla() {
        return filenamePlantilla;
    }

    public void setFilenamePlantilla(final String filenamePlantilla) {
        this.filenamePlantilla = filenamePlantilla;
    }

    public String getScannedFolder() {
        return scannedFolder;
    }

    public void setScannedFolder(final String scannedFolder) {
        // Normalizes the path to end with a separator, so the folder handed to the executable
        // always ends with one: "scans" becomes "scans" plus File.separator, a path that already
        // ends with one is kept, and a null argument throws NullPointerException.
        if (scannedFolder.endsWith(File.separator)) {
            this.scannedFolder = scannedFolder;
        } else {
            this.scannedFolder = scannedFolder + File.separator;
        }
    }

    public Integer getOpcion() {
        return opcion;
    }

    public void setOpcion(final int opcion) {
        this.opcion = opcion;
    }

    public boolean isOkDni() {
        return okDni;
    }

    public void setOkDni(final boolean okDni) {
        this.okDni = okDni;
    }

    public boolean isOkNombre() {
        return okNombre;
    }

    public void setOkNombre(final boolean okNombre) {
        this.okNombre = okNombre;
    }

    public int getTotalPreguntas() {
        return totalPreguntas;
    }

    public void setTotalPreguntas(final int totalPreguntas) {
        this.totalPreguntas = totalPreguntas;
    }

    public int getTotalRespuestas() {
        return totalRespuestas;
    }

    public void setTotalRespuestas(final int totalRespuestas) {
        this.totalRespuestas = totalRespuestas;
    }

    public boolean isOkMultiTest() {
        return okMultiTest;
    }

    public void setOkMultiTest(final boolean okMultiTest) {
        this.okMultiTest = okMultiTest;
    }

    public boolean isOkTotal() {
        return okTotal;
    }

    public void setOkTotal(final boolean okTotal) {
        this.okTotal = okTotal;
    }

    public boolean isOkCorregir() {
        return okCorregir;
    }

    public void setOkCorregir(final boolean okCorregir) {
        this.okCorregir = okCorregir;
    }

    public boolean isOkCondicion() {
        return okCondicion;
    }

    public void setOkCondicion(final boolean okCondicion) {
        this.okCondicion = okCondicion;
    }

    public BigDecimal getFallo() {
        return fallo;
    }

    public void setFallo(final BigDecimal fallo) {
        this.fallo = fallo;
    }

    public BigDecimal getBlanco() {
        return blanco;
    }

    public void setBlanco(final BigDecimal blanco) {
        this.blanco = blanco;
    }

    public boolean isOkRefInterna() {
        return okRefInterna;
    }

    public void setOkRefInterna(final boolean okRefInterna) {
        this.okRefInterna = okRefInterna;
    }

    public boolean isOkUsarTest1() {
        return okUsarTest1;
    }

    public void setOkUsarTest1(final boolean okUsarTest1) {
        this.okUsarTest1 = okUsarTest1;
    }

    public String getExternalFile() {
        return externalFile;
    }

    public void setExternalFile(final String externalFile) {
        this.externalFile = externalFile;
    }

    public int getSal1() {
        return sal1;
    }

    public void setSal1(final int sal1) {
        this.sal1 = sal1;
    }

    public int getSal2() {
        return sal2;
    }

    public void setSal2(final int sal2) {
        this.sal2 = sal2;
    }

    public int getSal3() {
        return sal3;
    }

    public void setSal3(final int sal3) {
        this.sal3 = sal3;
    }

    public int getSalc() {
        return salc;
    }

    public void setSalc(final int salc) {
        this.salc = salc;
    }

    public int getSalr() {
        return salr;
    }

    public void setSalr(final int salr) {
        this.salr = salr;
    }

    public boolean isOkUsarDniFile() {
        return okUsarDniFile;
    }

    public void setOkUsarDniFile(final boolean okUsarDniFile) {
        this.okUsarDniFile = okUsarDniFile;
    }

    public boolean[][] getTest() {
        // Copies only the outer array, so callers share the row arrays with this object; it throws
        // NullPointerException if setTest was never given a non-null matrix.
        return Arrays.copyOf(test, test.length);
    }

    public void setTest(final boolean[]... test) {
        // A null matrix is ignored and the previous one is kept; rows are shared, not copied.
        if (test != null) {
            this.test = Arrays.copyOf(test, test.length);
        }
    }

    public boolean isOkConfigura() {
        return okConfigura;
    }

    public void setOkConfigura(final boolean okConfigura) {
        this.okConfigura = okConfigura;
    }

    public Integer getAnswerType() {
        return answerType;
    }

    public void setAnswerType(final Integer answerType) {
        this.answerType = answerType;
    }

    public boolean isBarras() {
        return barras;
    }

    public void setBarras(final boolean barras) {
        this.barras = barras;
    }

    public TipoIdentificacion getTipoIdentificador() {
        return tipoIdentificador;
    }

    public void setTipoIdentificador(final TipoIdentificacion tipoIdentificador) {
        this.tipoIdentificador = tipoIdentificador;
    }

    /**
     * Defaults to a single space, not null; getFicheroDiseno substitutes "patron.csv" only after
     * an explicit setFicheroDiseno(null).
     */
    private String ficheroDiseno = " ";

    public String getFicheroDiseno() {
        return ficheroDiseno == null ? "patron.csv" : ficheroDiseno;
    }

    public void setFicheroDiseno(final String ficheroDiseno) {
        this.ficheroDiseno = ficheroDiseno;
    }

    private boolean anonimo = false;

    public boolean isAnonimo() {
        return anonimo;
    }

    public void setAnonimo(final boolean anonimo) {
        this.anonimo = anonimo;
    }

    private boolean hojaRespuestas = false;

    public boolean isHojaRespuestas() {
        return hojaRespuestas;
    }

    public void setHojaRespuestas(final boolean hojaRespuestas) {
        this.hojaRespuestas = hojaRespuestas;
    }

    public void setIdioma(final TipoIdiomaHoja idioma) {
        this.idioma = idioma;
    }

    /**
     * Field initializers run at construction whatever their textual position, so every new
     * instance takes the user's current sheet language from UserData.
     */
    private TipoIdiomaHoja idioma = UserData.getInstance().getIdiomaHoja();

    public TipoIdiomaHoja getIdioma() {
        return idioma;
    }

    public String getHeaderFile() {
        return headerFile;
    }

    public void setHeaderFile(final String headerFile) {
        this.headerFile = headerFile;
    }

    /**
     * Writes a new session file, removing any previous session and results files.
     *
     * @throws IOException
     */
    public final void generateSessionFile() throws IOException {

        // The old results file is removed along with the old session, so a results file found
        // later was written after this session.
        if (new File(SESSION_FILE).exists()) {
            new File(SESSION_FILE).delete();
        }
        if (new File(RESULTS_FILE).exists()) {
            new File(RESULTS_FILE).delete();
        }
        // try-with-resources closes the stream once java2Ses has written the whole record, and
        // also when writing fails.
        try (FileOutputStream writer = new FileOutputStream(SESSION_FILE)) {
            java2Ses(writer);
        }
    }

    /**
     * Argument order is positional and must match what tcap_tmc expects. The session file is
     * regenerated first, then the folder's files get exe or dll extensions so that TMC exists
     * under its .exe name, and execProgram blocks until the tool finishes.
     */
    public void runTCapTmc() throws IOException {
        generateSessionFile();

        List<String> lista = new ArrayList<>();

        renameFiles(false);
        lista.add(TMC);
        lista.add(getOpcion().toString());

        lista.add(getFilenamePlantilla());
        lista.add(getPlantillaFormat().getValue());
        lista.add(TMC_HOME + File.separator);
        lista.add(SESSION_NAME);
        // A date-based token recomputed on every run; see getHello.
        lista.add(getHello());
        lista.add(MODE);

        lista.add(getScannedFolder());

        lista.add(TMC_FOLDER + File.separator);
        lista.add(LOG_FILE);

        // headerFile is added as it is; setModoTCapTmc replaces null with "no-header".
        lista.add(headerFile);
        lista.add(TMC_HOME + File.separator);
        lista.add(getAnswerType().toString());

        // Resource paths depend on the language plus the barcode, anonymous and answer-sheet
        // flags; every later argument follows them, so their count shifts the positions of those
        // arguments.
        lista.addAll(getIdioma().getRutas(isBarras(), isAnonimo(), isHojaRespuestas()));
        // Only the barcode identifier type sends "13"; every other type, including null, sends
        // "14".
        if (getTipoIdentificador() == TipoIdentificacion.CODIGO_BARRAS) {
            lista.add("13");
        } else {
            lista.add("14");
        }
        // Parametros fijos esperados por tcap_tmc
        lista.add("0");
        lista.add("0");
        lista.add(getFicheroDiseno());
        lista.add("60");
        lista.add("4");
        lista.add("4");

        lista.add("1");
        lista.add("0");
        lista.add("0");
        lista.add("0");
        lista.add("0");
        lista.add("0");
        lista.add("0");
        lista.add("60");
        lista.add("0");

        execProgram(lista);
    }

    /**
     * Renames every file in the TMC folder.
     *
     * @param isJar true to give every file the jar extension; otherwise files
     * whose name contains "lib" get dll and the rest exe.
     * @throws java.io.IOException
     */
    private void renameFiles(final boolean isJar) throws IOException {
        // The listing is collected into a set before any rename, so the directory is fully read
        // before entries change name; directories are included. A name containing "lib" anywhere,
        // such as "mylib.jar", becomes a dll and the rest become exe; with isJar, every entry
        // becomes jar.
        for (final File file : Files
                .list(Paths.get(TMC_FOLDER))
                .map(Path::toFile)
                .collect(Collectors.toSet())) {
            file.renameTo(Paths.get(Misc.getFileWithExtension(file, isJar ? "jar" : (file.getName().contains("lib") ? "dll" : "exe"))).toFile());
        }
    }

    /**
     * Builds "Hello" + two-digit week of year + year + two-digit day of month + two-digit month +
     * "World", with week numbering from the Spanish locale's calendar rules. Example: week 5, day
     * 3 and Calendar.MONTH 0 give "Hello05", then the year, then "0301World".
     */
    private String getHello() {
        String retorno = "Hello";

        // Semana del año, año, dia y mes, con ceros a la izquierda
        Calendar now = Calendar.getInstance(Locale.of("es", "ES"));
        if (now.get(Calendar.WEEK_OF_YEAR) < 10) {
            retorno += "0";
        }
        retorno += now.get(Calendar.WEEK_OF_YEAR);

        retorno += now.get(Calendar.YEAR);

        if (now.get(Calendar.DAY_OF_MONTH) < 10) {
            retorno += "0";
        }
        retorno += now.get(Calendar.DAY_OF_MONTH);

        // MONTH is zero-based, so the padding test is against 9: index 8 prints as "09", while
        // index 9 prints as "10" with no padding.
        if (now.get(Calendar.MONTH) < 9) {
            retorno += "0";
        }
        retorno += (now.get(Calendar.MONTH) + 1) + "World";

        return retorno;
    }

    public String execProgram(final List<String> lista) {
        // Serialized per instance, so two runs through the same object cannot overlap on the
        // shared session file. It launches the command with ProcessHandler as the listener, waits,
        // deletes the session file and gives the folder's files jar extensions. The exit code is
        // returned as text, and any exception is rethrown as InfrastructureException.
        synchronized (this) {
            try {
                final NuProcessBuilder builder = new NuProcessBuilder(lista);
                builder.setProcessListener(new ProcessHandler());
                final NuProcess process = builder.start();
                // Espera sin limite de tiempo
                int retorno = process.waitFor(0, TimeUnit.SECONDS);
                // borra el fichero de sesion
                new File(SESSION_FILE).delete();
                renameFiles(true);
                return String.valueOf(retorno);
            } catch (Exception ioe) {
                throw new InfrastructureException(ioe);
            }
        }

    }

    /**
     * Returns one ExResultado per fixed-size TResul record after the 6-byte "DATCAT" marker; a
     * file holding only the marker yields an empty list. A missing file, a wrong marker or a read
     * error is logged and rethrown as IOException, and the stream is closed in finally in every
     * case.
     */
    public final List<ExResultado> runFileReader() throws IOException {
        String resultado = "";
        List<ExResultado> myLocalEntries = new ArrayList<ExResultado>();

        FileInputStream reader = null;
        try {
            byte[] miFile = new byte[6];
            TResul miResul = new TResul();
            reader = new FileInputStream(RESULTS_FILE);
            reader.read(miFile, 0, 6);
            // The marker bytes are turned into text with the platform default charset before the
            // comparison.
            resultado = new String(miFile);
            if (!"DATCAT".equals(resultado)) {
                throw new IOException(Misc.getBundle("ProcessExam.error.wrongFile"));
            }
            // A single TResul instance is refilled for each record; this works because resul2Java
            // copies every value into fresh objects before the next read.
            while (miResul.read(reader) != -1) {
                myLocalEntries.add(resul2Java(miResul));
            }
        } catch (IOException ioe) {
            AplLogger.LOG.error(ioe.getLocalizedMessage());
            throw ioe;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return myLocalEntries;
    }

    /**
     * Prepares a minimal run. Placeholders replace any null template, header or scanned folder so
     * runTCapTmc gets non-null arguments, and the folder gains a trailing separator. The
     * identifier file and the multi-test, total, correction, reference and output options are
     * switched off, and answerType goes back to letters. Counts, penalties, okDni, okNombre,
     * okCondicion, okConfigura and the test matrix are left unchanged.
     */
    public void setModoTCapTmc() {
        setOkUsarDniFile(false);

        if (getFilenamePlantilla() == null) {
            setFilenamePlantilla("no-template");
        }
        if (getHeaderFile() == null) {
            setHeaderFile("no-header");
        }

        if (getScannedFolder() == null) {
            setScannedFolder("no-scan");
        }

        setOkMultiTest(false);
        setOkTotal(false);

        setOkCorregir(false);
        setOkRefInterna(false);
        setOkUsarTest1(false);

        setExternalFile("");
        setSal1(0);
        setSal2(0);
        setSal3(0);
        setSalc(0);
        setSalr(0);

        setAnswerType(0);
    }

    /**
     * @param writer
     * @throws IOException
     */
    private void java2Ses(final FileOutputStream writer) throws IOException {
        // Fills the TSes fields in place and then writes the whole struct; the byte layout comes
        // from the field declaration order in TSes, not from the order of the set calls below.
        // Booleans are stored as 1 or 0.
        TSes sesion = new TSes();
        sesion.nf.set("SESCAT");

        if (isOkDni()) {
            sesion.hayDNI.set(Short.parseShort("1"));
        } else {
            sesion.hayDNI.set(Short.parseShort("0"));
        }

        if (isOkNombre()) {
            sesion.hayNombre.set(Short.parseShort("1"));
        } else {
            sesion.hayNombre.set(Short.parseShort("0"));
        }

        // The question and answer counts and the two penalty values pass through FileMisc reverse
        // before storage; resul2Java applies the same call when it reads preg, resp and nota back.
        sesion.preg.set(FileMisc.getInstance().reverse(getTotalPreguntas()));

        sesion.resp.set(FileMisc.getInstance().reverse(getTotalRespuestas()));

        if (isOkMultiTest()) {
            sesion.multitst.set(Short.parseShort("1"));
        } else {
            sesion.multitst.set(Short.parseShort("0"));
        }

        if (isOkTotal()) {
            sesion.ctotal.set(Short.parseShort("1"));
        } else {
            sesion.ctotal.set(Short.parseShort("0"));
        }

        if (isOkCorregir()) {
            sesion.cor.set(Short.parseShort("1"));
        } else {
            sesion.cor.set(Short.parseShort("0"));
        }

        if (isOkCondicion()) {
            sesion.cond.set(Short.parseShort("1"));
        } else {
            sesion.cond.set(Short.parseShort("0"));
        }

        // BigDecimal penalties are narrowed to double here, so digits beyond double precision are
        // lost; a null value set through setFallo or setBlanco throws NullPointerException.
        sesion.resta.set(FileMisc.getInstance().reverse(getFallo().doubleValue()));

        sesion.blanca.set(FileMisc.getInstance().reverse(getBlanco().doubleValue()));

        if (isOkRefInterna()) {
            sesion.ref.set(Short.parseShort("1"));
        } else {
            sesion.ref.set(Short.parseShort("0"));
        }

        if (isOkUsarTest1()) {
            sesion.test1.set(Short.parseShort("1"));
        } else {
            sesion.test1.set(Short.parseShort("0"));
        }

        sesion.extf.set(getExternalFile());

        // Short.parseShort throws NumberFormatException for values outside -32768..32767, so an
        // out-of-range sal value aborts the whole write.
        sesion.sal1.set(Short.parseShort(String.valueOf(getSal1())));

        sesion.sal2.set(Short.parseShort(String.valueOf(getSal2())));

        sesion.sal3.set(Short.parseShort(String.valueOf(getSal3())));

        sesion.salc.set(Short.parseShort(String.valueOf(getSalc())));

        sesion.salr.set(Short.parseShort(String.valueOf(getSalr())));

        // extfdn is set only when the identifier file is used; otherwise it keeps the struct's
        // initial content.
        if (isOkUsarDniFile()) {
            sesion.usarDnif.set(Short.parseShort("1"));
            sesion.extfdn.set(IDENTIFIERS_FILE);
        } else {
            sesion.usarDnif.set(Short.parseShort("0"));
        }

        // Respuestas
        for (int i = 0; i < NRESP; i++) {
            for (int j = 0; j < NPREG; j++) {
                // Transposes test[question][answer] into sesion.test[answer][question] and writes
                // 0 for cells outside a smaller Java matrix. With 10 questions of 4 answers, any
                // question index from 10 or answer index from 4 writes 0, and a null matrix writes
                // all zeros.
                sesion.test[i][j].set((short) (test != null && j < test.length && i < test[j].length && test[j][i] ? 1 : 0));
            }
        }

        if (isOkConfigura()) {
            sesion.confOk.set(Short.parseShort("1"));
        } else {
            sesion.confOk.set(Short.parseShort("0"));
        }

        // Writes the struct's full buffer; the caller owns the stream and closes it.
        sesion.write(writer);
    }

    /**
     * @param resul
     * @return
     */
    private ExResultado resul2Java(final TResul resul) {
        // Each section wraps its failures in InfrastructureException, so one bad record aborts the
        // whole read in runFileReader; failures on single matrix cells are only logged and
        // skipped.
        ExResultado exResultado = new ExResultado();
        try {
            if (resul.exam.rec.get() == 1) {
                exResultado.getExamen().setOk(true);
            } else {
                exResultado.getExamen().setOk(false);
            }
            exResultado.getExamen().setTipo(resul.exam.tipo.get());
        } catch (Exception ex) {
            throw new InfrastructureException(ex);
        }

        ExDni exDni = new ExDni();
        try {
            // ver si se ha indicado la necesidad de codigo
            // y si se encontro en la lectura
            if (getTipoIdentificador() != TipoIdentificacion.CODIGO_BARRAS && resul.exam.dni.rec.get() == 1) {
                exDni.setOk(true);
                exDni.setDni(resul.exam.dni.dni.get());
            } else {
                exDni.setOk(false);
                exDni.setDni(null);
            }
        } catch (Exception ex) {
            throw new InfrastructureException(ex);
        }

        exResultado.getExamen().setDni(exDni);

        ExNombre exNombre = new ExNombre();
        try {
            // nom[0] holds the surnames and nom[1] the first name; when rec is not 1, neither is
            // set.
            if (resul.exam.nombre.rec.get() == 1) {
                exNombre.setOk(true);
                exNombre.setApellidos(resul.exam.nombre.nom[0].get());
                exNombre.setNombre(resul.exam.nombre.nom[1].get());
            } else {
                exNombre.setOk(false);
            }
        } catch (Exception ex) {
            throw new InfrastructureException(ex);
        }
        exResultado.getExamen().setNombre(exNombre);
        try {
            exResultado.setFileName(resul.getFileName());
            // ctotal counts as true for any non-zero byte, whereas cor is true only for exactly 1.
            exResultado.setCtotal(resul.ctotal.get() != 0);
            if (resul.cor.get() == 1) {
                exResultado.setCorregir(true);
            } else {
                exResultado.setCorregir(false);
            }

            // new BigDecimal(double) keeps the exact binary value, so a stored 0.1 becomes a long
            // decimal expansion; NaN or infinity throws NumberFormatException, which the catch
            // below wraps.
            exResultado.setNota(new BigDecimal(FileMisc.getInstance().reverse(resul.nota.get())));

            // Matriz doble de aciertos 
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < NPREG; j++) {
                    try {
                        // Record matrices are [2][NPREG], while ExResultado's arrays are filled as
                        // [question][row]. A cell that fails, for example because the target array
                        // is smaller, is logged at info and left unchanged; the fallos and blancos
                        // loops below follow the same rule.
                        exResultado.getAciertos()[j][i] = resul.acer[i][j].get();
                    } catch (Exception ex) {
                        AplLogger.LOG.info(ex.getLocalizedMessage());
                    }
                }
            }

            exResultado.setTotalAciertos(resul.totAcer.get());

            // Fallos
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < NPREG; j++) {
                    try {
                        exResultado.getFallos()[j][i] = resul.fa[i][j].get();
                    } catch (Exception ex) {
                        AplLogger.LOG.info(ex.getLocalizedMessage());
                    }
                }
            }

            exResultado.setTotalFallos(resul.totFa.get());

            // Blancos
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < NPREG; j++) {
                    try {
                        exResultado.getBlancos()[j][i] = resul.blan[i][j].get();
                    } catch (Exception ex) {
                        AplLogger.LOG.info(ex.getLocalizedMessage());
                    }
                }
            }

            exResultado.setTotalBlancos(resul.totBlan.get());

            // Any non-zero byte marks the identifier, or below the name, as modified.
            if (resul.dniMod.get() == 0) {
                exResultado.setDniModificado(false);
            } else {
                exResultado.setDniModificado(true);
            }

            if (resul.nomMod.get() == 0) {
                exResultado.setNombreModificado(false);
            } else {
                exResultado.setNombreModificado(true);
            }

        } catch (Exception ex) {
            throw new InfrastructureException(ex.getLocalizedMessage(), ex);
        }

        ExTest exTest = new ExTest();
        try {
            if (resul.exam.test.rec.get() == 1) {
                exTest.setOk(true);
            } else {
                exTest.setOk(false);
            }

            // The counts pass through the same reverse call that java2Ses uses when writing them.
            exTest.setPreguntas(FileMisc.getInstance().reverse(resul.exam.test.preg.get()));

            exTest.setRespuestas(FileMisc.getInstance().reverse(resul.exam.test.resp.get()));

            // Respuestas
            for (int i = 0; i < NRESP; i++) {
                for (int j = 0; j < NPREG; j++) {
                    try {
                        // Same transposition as the session matrix: record tst[answer][question]
                        // goes to getTest()[question][answer].
                        exTest.getTest()[j][i] = resul.exam.test.tst[i][j].get();
                    } catch (Exception ex) {
                        AplLogger.LOG.info(ex.getLocalizedMessage());
                    }
                }
            }
        } catch (Exception ex) {
            throw new InfrastructureException(ex.getLocalizedMessage(), ex);
        }

        exResultado.getExamen().setTest(exTest);

        return exResultado;
    }

    /**
     * Binary layouts are defined by the field declaration order of these javolution Structs and
     * must match the executable's records byte for byte, so adding, removing or reordering a field
     * shifts every later field. TDni holds a read flag and an identifier string of NDNI + 1 bytes.
     */
    public static class TDni extends Struct {

        /**
         * Indicator for TDni record.
         */
        public Unsigned8 rec = new Unsigned8();
        /**
         * Dni record.
         */
        public UTF8String dni = new UTF8String(NDNI + 1);

        @Override
        public String toString() {
            return "TDni " + size() + " [rec=" + rec.get() + ", dni=" + dni.get() + "]";
        }
    }

    /**
     * Two 40-byte strings: the surnames first, then the first name, as resul2Java reads them.
     */
    public static class TNombre extends Struct {

        /**
         * Indicator for TNombre record.
         */
        public Unsigned8 rec = new Unsigned8();
        /**
         * Apellidos y nombre array record.
         */
        public UTF8String nom[] = array(new UTF8String[2], 40);

        /**
         * Convert to string format.
         */
        @Override
        public String toString() {
            return "TNombre " + size() + " [rec=" + rec.get() + ", ape=" + nom[0].get() + ", nom=" + nom[1].get() + "]";
        }
    }

    /**
     * Answer marks for one sheet, stored as NRESP rows of NPREG bytes, 46 × 200 = 9200 cells.
     */
    public static class TTest extends Struct {

        /**
         * Record indicator.
         */
        public Unsigned8 rec = new Unsigned8();
        /**
         * Questions record.
         */
        public Signed32 preg = new Signed32();
        /**
         * Answers record.
         */
        public Signed32 resp = new Signed32();
        /**
         * Test record.
         */
        public Unsigned8[][] tst = array(new Unsigned8[NRESP][NPREG]);

        @Override
        public String toString() {
            // Shows only the first matrix cell to keep the text short.
            return "TTest " + size() + " [rec=" + rec.get() + ", preg=" + preg.get() + ", resp=" + resp.get() + ", tst[0] " + tst[0][0].get() + "]";
        }
    }

    /**
     * Embeds TDni, TNombre and TTest inline through inner(), so their bytes follow the three flag
     * bytes directly.
     */
    public static class TExamen extends Struct {

        /**
         * Type exam record.
         */
        public Unsigned8 tipo = new Unsigned8();
        /**
         * Tipo 2 record.
         */
        public Unsigned8 tipo2 = new Unsigned8();
        /**
         * Indicator.
         */
        public Unsigned8 rec = new Unsigned8();
        /**
         * DNI inner structure.
         */
        public TDni dni = inner(new TDni());
        /**
         * Nombre inner structure.
         */
        public TNombre nombre = inner(new TNombre());
        /**
         * Test inner structure.
         */
        public TTest test = inner(new TTest());

        @Override
        public String toString() {
            return "TExamen " + size() + " [rec=" + rec.get() + ", dni=" + dni + ", nombre=" + nombre + ", test=" + test + "]";
        }
    }

    /**
     * One record of the results file, which runFileReader refills for each record; the file name
     * takes a fixed 700-byte array, and the hit, miss and blank matrices are [2][NPREG] each.
     */
    public static class TResul extends Struct {

        /**
         * Exam inner structure.
         */
        public TExamen exam = inner(new TExamen());
        /**
         * File name array record.
         */
        public Unsigned8[] nf = array(new Unsigned8[700]);
        /**
         * Multimarca field record.
         */
        public Unsigned8 multitst = new Unsigned8();
        /**
         * Puntuacion total record.
         */
        public Unsigned8 ctotal = new Unsigned8();
        /**
         * Corregido field record.
         */
        public Unsigned8 cor = new Unsigned8();
        /**
         * Nota field record.
         */
        public Float64 nota = new Float64();
        /**
         * Matriz doble de aciertos.
         */
        public Unsigned8[][] acer = array(new Unsigned8[2][NPREG]);
        /**
         * Toltal de aciertos field record.
         */
        public Unsigned8 totAcer = new Unsigned8();
        /**
         * Matriz doble de fallos.
         */
        public Unsigned8[][] fa = array(new Unsigned8[2][NPREG]);
        /**
         * Total de fallos field record.
         */
        public Unsigned8 totFa = new Unsigned8();
        /**
         * Matriz doble de blancos.
         */
        public Unsigned8[][] blan = array(new Unsigned8[2][NPREG]);
        /**
         * Total de blancos field record.
         */
        public Unsigned8 totBlan = new Unsigned8();
        /**
         * The DNI modificado field.
         */
        public Unsigned8 dniMod = new Unsigned8();
        /**
         * The nombre modificado field.
         */
        public Unsigned8 nomMod = new Unsigned8();

        @Override
        public String toString() {
            return "TResul " + size() + " [exam=" + exam + ", nf=" + getFileName() + ", multitst=" + multitst.get() + ", ctotal=" + ctotal.get() + ", cor=" + cor.get() + ", nota=" + nota.get() + ", acer=" + acer[0][0].get() + ", totAcer=" + totAcer.get() + ", fa=" + fa[0][0].get() + ", totFa=" + totFa.get() + ", blan=" + blan[0][0].get() + ", totBlan=" + totBlan.get() + ", dniMod=" + dniMod.get() + ", nomMod=" + nomMod.get() + "]";
        }

        /**
         * Decodes the name byte by byte up to the first zero or the 700-byte limit. Each byte is
         * cast to a char with no charset decoding, so bytes above 127 become the matching
         * U+0080–U+00FF characters; the bytes of "a.jpg" followed by 0 give "a.jpg".
         */
        public String getFileName() {
            String result = "";
            for (int i = 0; i < 700; i++) {
                final char aux = (char) nf[i].get();
                if (aux == '\0') {
                    break;
                }
                result += aux;
            }
            return result;
        }
    }

    /**
     * Session record written by java2Ses, in this declared order: a 6-byte "SESCAT" marker, flags,
     * counts, penalties, two 800-byte path strings and the NRESP × NPREG answer matrix.
     */
    public static class TSes extends Struct {

        /**
         * File name record.
         */
        public UTF8String nf = new UTF8String(6);
        /**
         * Indicator of DNI record.
         */
        public Unsigned8 hayDNI = new Unsigned8();
        /**
         * Indicator of nombre record.
         */
        public Unsigned8 hayNombre = new Unsigned8();
        /**
         * Number of questions record.
         */
        public Unsigned32 preg = new Unsigned32();
        /**
         * Number of answers record.
         */
        public Unsigned32 resp = new Unsigned32();
        /**
         * Multi test indicator record.
         */
        public Unsigned8 multitst = new Unsigned8();
        /**
         * Total score indicator record.
         */
        public Unsigned8 ctotal = new Unsigned8();
        /**
         * Correct indicator record.
         */
        public Unsigned8 cor = new Unsigned8();
        /**
         * Condition indicator record.
         */
        public Unsigned8 cond = new Unsigned8();
        /**
         * Substraction record.
         */
        public Float64 resta = new Float64();
        /**
         * Blanca record.
         */
        public Float64 blanca = new Float64();
        /**
         * Reference record.
         */
        public Unsigned8 ref = new Unsigned8();
        /**
         * Test indicator record.
         */
        public Unsigned8 test1 = new Unsigned8();
        /**
         * External file path.
         */
        public UTF8String extf = new UTF8String(800);
        /**
         * Sal1 indicator record.
         */
        public Unsigned8 sal1 = new Unsigned8();
        /**
         * Sal2 indicator record.
         */
        public Unsigned8 sal2 = new Unsigned8();
        /**
         * Sal3 indicator record.
         */
        public Unsigned8 sal3 = new Unsigned8();
        /**
         * Salc indicator record.
         */
        public Unsigned8 salc = new Unsigned8();
        /**
         * Salr indicator record.
         */
        public Unsigned8 salr = new Unsigned8();
        /**
         * UsarDnif indicator record.
         */
        public Unsigned8 usarDnif = new Unsigned8();
        /**
         * Extfdn parameter.
         */
        public UTF8String extfdn = new UTF8String(800);
        /**
         * Test matrix record.
         */
        public Unsigned8[][] test = array(new Unsigned8[NRESP][NPREG]);
        /**
         * ConfOk indicator record.
         */
        public Unsigned8 confOk = new Unsigned8();

    }
}
