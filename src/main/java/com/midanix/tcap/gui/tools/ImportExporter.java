package com.midanix.tcap.gui.tools;

import ch.randelshofer.gift.parser.Answer;
import ch.randelshofer.gift.parser.AnswerList;
import ch.randelshofer.gift.parser.ChoiceAnswer;
import ch.randelshofer.gift.parser.GIFTParser;
import ch.randelshofer.gift.parser.Question;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.db.type.PreguntaField;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;
import com.opencsv.processor.RowProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Clase para importar y exportar ficheros de csv, gift, docx y txt.
 */
public class ImportExporter {

    /** IDX_PREGUNTA constant. */
    public static final int IDX_PREGUNTA = 0;

    /** IDX_ETIQUETAS constant. */
    public static final int IDX_ETIQUETAS = 1;

    /** IDX_DIFICULTAD constant. */
    public static final int IDX_DIFICULTAD = 2;

    /** IDX_PREGUNTA_IMAGEN constant. */
    public static final int IDX_PREGUNTA_IMAGEN = 3;

    /** IDX_RESPUESTAS_INI constant. */
    public static final int IDX_RESPUESTAS_INI = 4;

    public static final String ETIQUETAS = "//#";
    public static final String DIFICULTAD = "//*";
    public static final String IMAGEN = "//img ";
    public static final String BREAK_LINE = "\n";
    public static final String PSEUDO_BREAK = "\\\\\\n";

    /** A PSEUDO_BREAK, or a backslash that runExporterCSV doubled, read from left to right. */
    private static final Pattern CSV_ESCAPADO = Pattern.compile(Pattern.quote(PSEUDO_BREAK) + "|\\\\\\\\");

    /** ES_LATEX constant. */
    public static String ES_LATEX = "$ $ ";

    /** ES_LATEX_DOBLE constant. */
    public static String ES_LATEX_DOBLE = "$$ $$ ";

    private String fileName = null;
    private boolean export = false;
    private char separator = '|';
    private boolean usaComillas = true;
    private String[] headEntries = null;
    private List<String> badHeaders = null;
    private List<String[]> detailEntries = null;
    private List<AlumnoImporter> detailAluEntries = null;
    private List<PreguntaImporter> detailPreEntries = null;
    private String encoding = "UTF-8";

    private String startQ = "a";
    private boolean startQSeq = true;
    private String startQFollowedBy = "\\.";
    private boolean startQFollowedBySeq = true;
    private boolean imageQ = true;
    private boolean startQFollowedByBlankLine = true;

    private String startA = "-";
    private boolean startASeq = false;
    private String startAFollowedBy = "";
    private boolean startAFollowedBySeq = true;
    private boolean startAFollowedByBlankLine = true;
    private boolean imageA = true;

    /**
     * Crea un nuevo <code>ImportExporter</code>.
     *
     * @param launch  El parámetro <code>launch</code>.
     * @throws Exception  Si ocurre un error.
     */
    public ImportExporter(final boolean launch) throws Exception {
        // The launch value is not used; this constructor always runs the import or export at once.
        run();
    }

    /**
     * Crea un nuevo <code>ImportExporter</code>.
     */
    public ImportExporter() {
        super();
    }

    /**
     * Método para run.
     *
     * @throws Exception  Si ocurre un error.
     */
    public final void run() throws Exception {
        // Defaults to "prueba.csv" when no file name is set. In that case the import branch below
        // overrides the file name and the parse settings.
        boolean sinFichero = getFileName() == null;
        if (sinFichero) {
            setFileName("prueba.csv");
        }

        if (isExport()) {
            runExporterCSV();
        } else {
            if (sinFichero) {
                setFileName("TEMA4GIFTPROTOCASOC2.txt");
                setFileName("moodle_test.txt");
                setFileName("literatura.txt");

                fileName = "c:\\users\\usuario\\downloads\\Alumnos sede La Palma.csv";
                separator = ';';
                startQ = "1";
                startQSeq = false;
                startQFollowedBy = ".";
                startQFollowedBySeq = false;

                startA = "a";
                startASeq = true;
                startAFollowedBy = ")";
                startAFollowedBySeq = false;
            }
            runImporterAluCSV();
        }

    }

    /**
     * Importar Ficheros <code>List{@literal <QAIField>}</code> en la lista.
     *
     * @return El resultado de la operación.
     * @throws IOException  Si ocurre un error.
     */
    public List<PreguntaImporter> runImporterDocx() throws IOException {
        return convertQAI2PreguntaImporter(filterDocxList());
    }

    private List<PreguntaImporter> convertQAI2PreguntaImporter(final List<QAIField> preguntas) {
        List<PreguntaImporter> lista = new ArrayList<>();
        for (QAIField qai : preguntas) {
            PreguntaImporter pre = new PreguntaImporter();
            pre.setPregunta(qai.getQuestion());
            if (qai.getQuestionDificultad() != null && qai.getQuestionDificultad().startsWith(DIFICULTAD)) {
                pre.setDificultad(qai.getQuestionDificultad().substring(DIFICULTAD.length()));
            }
            if (qai.getQuestionLabel() != null && qai.getQuestionLabel().startsWith(ETIQUETAS)) {
                pre.setEtiquetas(qai.getQuestionLabel().substring(ETIQUETAS.length()));
            }
            try {
                if (qai.getQuestionImage() != null) {
                    // The image is re-encoded as jpg whatever its source format. A failure only
                    // logs and keeps the question without the image.
                    pre.setImagen(MiscBase.image2Array(qai.getQuestionImage(), "jpg"));
                }
            } catch (IOException e) {
                AplLogger.LOG.error("No pudo convertir la imagen para la pregunta '" + qai.getQuestion() + "'");
            }
            // Each answer is stored as {type, text} under its key. The type is computed with index
            // 1, so it is never "Q".
            for (Integer key : qai.getAnswers().keySet()) {
                pre.getRespuestas().put(key, new String[] {getTipo(1, qai.getAnswers(key)), getTexto(qai.getAnswers(key))});
                pre.getRespuestaLatex().put(key, false);
                if (qai.getAnswersImage().get(key) != null) {
                    // The check below this line cannot be true right after the put above. The "~"
                    // default only applies if that put is removed.
                    if (pre.getRespuestas().get(key) == null) {
                        pre.getRespuestas().put(key, new String[] {"~", ""});
                    }
                    ImageIcon imagen = new ImageIcon(qai.getAnswersImage().get(key));
                    imagen.setDescription("IMPORTADA");

                    pre.getRespuestaImagen().put(key, imagen);
                }
                // An answer with no text is dropped, unless it has an image; in that case it is
                // kept with the text "#onlyImage", so the answer still exists.
                if (getTexto(qai.getAnswers(key)).length() == 0) {
                    pre.getRespuestas().remove(key);
                    if (qai.getAnswersImage().get(key) != null) {
                        pre.getRespuestas().put(key, new String[] {getTipo(1, qai.getAnswers(key)), "#onlyImage"});
                    }
                }
            }
            lista.add(pre);
        }
        return lista;
    }

    /**
     * Importar Ficheros TXT en la lista.
     *
     * @param isTest
     *            El parámetro <code>isTest</code>.
     * @return El resultado de la operación.
     * @throws Exception  Si ocurre un error.
     */
    public List<PreguntaImporter> runImporterTxt(final boolean isTest) throws Exception {
        CSVReader reader = null;
        List<String[]> myEntries = null;
        try {
            // Emulación para que funcione correctamente en cualquier TXT
            CSVParser parser = new CSVParserBuilder().withSeparator((char) 0xff)
                                                     .withQuoteChar((char) 0x01)
                                                     .withEscapeChar((char) 0x00)
                                                     .build();
            reader = new CSVReaderBuilder(new FileReader(getFileName(), Charset.forName(getEncoding()))).withCSVParser(parser)
                                                                                                        .build();
            myEntries = reader.readAll();
        } catch (IOException | CsvException e) {
            AplLogger.LOG.info(e.getLocalizedMessage());
            throw e;
        }
        // The reader is closed only on success. The failure path rethrows first.
        reader.close();

        return convertTxt2PreguntaImporter(filterTxt(myEntries, isTest));
    }

    /**
     * Convertir Ficheros <code>List{@literal <String>}</code> en la lista.
     *
     * @param inList
     *            El parámetro <code>inList</code>.
     * @return El resultado de la operación.
     */
    public List<PreguntaImporter> convertTxt2PreguntaImporter(final List<String> inList) {
        List<PreguntaImporter> lista = new ArrayList<>();
        // A placeholder that is never added to the list. Directives or answers before the first
        // question attach to it and are dropped.
        PreguntaImporter aux = new PreguntaImporter();
        String etiquetas = "";
        // Labels and difficulty carry over to every later question until a new directive appears.
        // A difficulty that is not numeric resets to "5".
        String dificultad = "5";
        int indexRespuesta = -1;
        for (String linea : inList) {
            if (linea.startsWith(ETIQUETAS)) {
                etiquetas = linea.substring(ETIQUETAS.length());
            } else if (linea.toString().startsWith(DIFICULTAD)) {
                if (MiscBase.isNumeric(linea.substring(DIFICULTAD.length()).trim())) {
                    dificultad = linea.substring(DIFICULTAD.length()).trim();
                } else {
                    dificultad = "5";
                }
            } else if (linea.toString().startsWith(IMAGEN)) {
                // The path after "//img " is read from disk. Only files whose extension ImageIO
                // can read are loaded; any other path yields null and the line is ignored.
                byte[] imagen = getImageFromFile(linea.substring(IMAGEN.length()));
                if (imagen != null) {
                    // An image seen before any answer of the current question belongs to the
                    // question; after an answer, it belongs to that answer's index.
                    if (indexRespuesta == -1 && imageQ) {
                        aux.setImagen(imagen);
                    } else if (imageA) {
                        ImageIcon imageIcon = new ImageIcon(imagen);
                        imageIcon.setDescription("IMPORTADA");
                        aux.getRespuestaImagen().put(indexRespuesta, imageIcon);
                    }
                }
            } else if ("Q".equals(getTipoTxt(linea))) {
                aux = new PreguntaImporter();
                aux.setTipo(getTipoTxt(linea));
                aux.setPregunta(getTextoTxt(linea).replace(PSEUDO_BREAK, BREAK_LINE));
                aux.setEtiquetas(etiquetas);
                aux.setDificultad(dificultad);
                lista.add(aux);
                indexRespuesta = -1;
            } else {
                // Any line that is not a directive and does not start with "=" or "~" counts as a
                // question (see getTipoTxt). Answer lines therefore keep their marker, and
                // setRespuesta receives the raw line.
                aux.setRespuesta(linea);
                indexRespuesta = aux.getRespuestas().size() - 1;
            }
        }
        return lista;
    }

    private byte[] getImageFromFile(final String fichero) {
        File aux = new File(fichero);
        if (aux.exists() && aux.isFile()) {
            for (String ext : ImageIO.getReaderFileSuffixes()) {
                // The extension comparison is case-sensitive, so it depends on the suffix list
                // returned by ImageIO.
                if (FilenameUtils.getExtension(aux.getName()).equals(ext)) {
                    try {
                        return MiscBase.image2Array(ImageIO.read(new File(fichero)), FilenameUtils.getExtension(fichero));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            return null;
        }
        return null;

    }

    private String getTipoTxt(final String s) {
        // "=" marks the correct answer and becomes "A+", so it can be told apart from a plain
        // answer "A".
        if (s.startsWith("=")) { //Forzar correcta, ponemos el Simbolo + para que sea distinta
            return "A+";
        } else if (s.startsWith("~")) {
            return "A";
        }
        return "Q";
    }

    private String getTextoTxt(final String s) {
        if (s.startsWith("=") || s.startsWith("~")) {
            return s.substring(1);
        }
        return s;
    }

    /**
     * Exportar Ficheros TXT.
     *
     * @return El resultado de la operación.
     * @throws IOException  Si ocurre un error.
     */
    public boolean runExporterTxt() throws IOException {
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFileName()), getEncoding()));
            String[] lineas = new String[0];
            String strQ = startQ;
            String strA = startA;
            for (int i = 0; i < detailEntries.size(); i++) {
                lineas = detailEntries.get(i);
                // The label for answers restarts for each question. The label for questions
                // carries on across rows.
                if (i > 0) {
                    writer.write(BREAK_LINE); //Quemado
                    strA = startA;
                }
                writer.write(ETIQUETAS + lineas[IDX_ETIQUETAS] + BREAK_LINE);
                writer.write(DIFICULTAD + lineas[IDX_DIFICULTAD] + BREAK_LINE);
                for (int j = 0; j < lineas.length; j++) {
                    // Embedded newlines are written as PSEUDO_BREAK, so each entry stays on one
                    // line and convertTxt2PreguntaImporter can restore them.
                    String linea = lineas[j].replace(BREAK_LINE, PSEUDO_BREAK);
                    if (j == IDX_PREGUNTA) {
                        linea = strQ + (StringUtils.isEmpty(startQFollowedBy) ? " " : startQFollowedBy) + linea;
                        writer.write(linea);
                        writer.write(BREAK_LINE);
                        //Para que no repita números
                        if (startQSeq) {
                            strQ = strAdd1(strQ);
                        } else {
                            strQ = startQ;
                        }

                        // When imageQ is set, the blank line after the question is written after
                        // the image line, so it still separates the question from its answers.
                        if (startQFollowedByBlankLine && !imageQ) {
                            writer.write(BREAK_LINE); //Quemado, luego arreglar si es necesario
                        }
                    } else if (imageQ && j == IDX_PREGUNTA_IMAGEN) {
                        if (linea.length() > 0) {
                            linea = IMAGEN + linea;
                            writer.write(linea);
                            writer.write(BREAK_LINE); //Quemado
                        }
                        if (startQFollowedByBlankLine) {
                            writer.write(BREAK_LINE); //Quemado, luego arreglar si es necesario
                        }
                    } else if (((!imageQ && j >= IDX_PREGUNTA_IMAGEN) || j >= IDX_RESPUESTAS_INI)) {
                        // With imageA set, answer columns alternate between text and image. With
                        // imageQ set, even indexes (4, 6, ...) hold text and odd indexes hold
                        // images; with imageQ unset, the parity is reversed. With imageA unset,
                        // every column is text.
                        if (!imageA || (imageQ && j % 2 == 0) || (!imageQ && j % 2 != 0)) {
                            linea = strA + (StringUtils.isEmpty(startAFollowedBy) ? " " : startAFollowedBy) + linea;
                            writer.write(linea);
                            writer.write(BREAK_LINE);
                            if (startASeq) {
                                strA = strAdd1(strA);
                            } else {
                                strA = startA;
                            }
                        } else {
                            // Empty image columns write nothing, so no "//img " line appears
                            // without a path.
                            if (linea.length() > 0) {
                                linea = IMAGEN + linea;
                                writer.write(linea);
                                writer.write(BREAK_LINE); //Quemado
                            }
                        }
                    }
                }
            }
            writer.close();
        } catch (IOException e) {
            throw new ProcessException(Misc.buildString(Misc.getBundle("msg.errorFichero"), "\n" + e.getLocalizedMessage()), e);
        }
        return true;
    }

    /**
     * Advances a label for sequential export. Numbers add 1 ("9" gives "10"). Anything else
     * advances its first character and drops the rest ("a" gives "b", "ab" gives "b", "z" gives
     * "{").
     */
    private String strAdd1(final String strQA) {
        try {
            int number = Integer.parseInt(strQA);
            return "" + (number + 1);
        } catch (NumberFormatException e) {
            int firstChar = strQA.charAt(0);
            return String.valueOf((char) (firstChar + 1));
        }
    }

    /**
     * Chooses the regex for a label start. A leading digit gives "\d+", which matches any number;
     * anything else gives ".+". Returns true only for the numeric case, which filterTxt uses to
     * parse numbers instead of comparing letters.
     */
    private boolean makeStart(final Record r) {
        String start = r.start;
        String startString;
        boolean startNumber = false;
        startString = ".+";
        if (start != null) {
            if (Character.isDigit(start.toCharArray()[0])) {
                startNumber = true;
                startString = "\\d+";
            } else if (Character.isLetter(startQ.toCharArray()[0])) {
                startNumber = false;
            } else {
                // Other symbols are quoted so characters such as "-" or "*" are matched literally
                // when start is used as a pattern.
                if (!start.startsWith("\\Q")) {
                    start = "\\Q" + start + "\\E";
                }
            }
        }
        r.start = start;
        r.startString = startString;
        return startNumber;
    }

    /**
     * Quotes the whole follower so that "." or ")" match literally. "\." is therefore matched as a
     * backslash followed by a dot.
     */
    private String getExpression(final String field) {
        return "\\Q" + field + "\\E";
    }

    private List<QAIField> filterDocxList() {
        return new DocxReader(startQ, startQSeq, startQFollowedBy, startQFollowedBySeq,
                              startAFollowedBy, startASeq, startA, startAFollowedBySeq, fileName).read();

    }

    private List<String> filterTxt(final List<String[]> myEntries, final boolean isTest) {
        List<String> localEntries = new ArrayList<>();
        // makeStart rewrites startQ and startA through Record, so these fields change on every
        // call. A literal prefix is wrapped in \Q...\E only once, because makeStart checks for an
        // existing \Q.
        String startQString = null;
        Record r = new Record(startQ, startQString);
        boolean startQNumber = makeStart(r);
        startQString = r.startString;
        startQ = r.start;

        // An empty follower becomes a single space, so the split calls below always have a
        // non-empty separator.
        if (startQFollowedBy == null || "".equals(startQFollowedBy)) {
            startQFollowedBy = " ";
        }

        Pattern patternQ;
        // A follower containing the text "null" disables the follower part of the pattern, and the
        // line then only needs to start with the start pattern.
        if (startQFollowedBy.contains("null")) {
            patternQ = Pattern.compile("^(" + startQString + ".*)");
        } else {
            patternQ = Pattern.compile("^(" + startQString + getExpression(startQFollowedBy) + ".*)");
        }
        String startAString = null;
        r = new Record(startA, startAString);
        boolean startANumber = makeStart(r);
        startAString = r.startString;
        startA = r.start;

        if (startAFollowedBy == null || "".equals(startAFollowedBy)) {
            startAFollowedBy = " ";
        }
        Pattern patternA;
        if (startAFollowedBy.contains("null")) {
            patternA = Pattern.compile("^(" + startAString + ".*)");
        } else {
            patternA = Pattern.compile("^(" + startAString + getExpression(startAFollowedBy) + ".*)");
        }

        // The parse is a state machine. isQ means a question line is expected next and isA means
        // at least one answer has been taken. isQ0 stays true until a line is accepted after the
        // last reset, so blank lines before that point change no state.
        Matcher matcher = null;
        boolean isQ = true;
        boolean isA = false;
        boolean isOk = true;
        boolean isQ0 = true;
        StringBuilder linea = new StringBuilder();
        int qCounter = 0;
        String qCounterLetter = null;
        int aCounter = 0;
        String aCounterLetter = null;
        int miCadenaNumber = 0;
        String miCadenaLetter = null;
        boolean isLabel = false;
        for (String[] aux : myEntries) {
            // Only the first field is read; the parser in runImporterTxt is configured so that
            // each text line arrives whole in column 0.
            String miCadena = aux[0];
            isOk = true;
            linea.setLength(0);
            isLabel = false;
            //quitar tabuladores, BOM y espacios duros
            miCadena = miCadena.trim().replaceAll("\\t", "").replace("\ufeff", "").replace("\u00a0", "");
            // Label, difficulty and image directives pass through unchanged and never change the
            // question or answer state, so convertTxt2PreguntaImporter can attach them to the next
            // question or the last answer.
            if (miCadena.startsWith(ETIQUETAS) || miCadena.startsWith(DIFICULTAD) || miCadena.startsWith(IMAGEN)) {
                localEntries.add(miCadena);
                isLabel = true;
            } else if ("".equals(miCadena)) {
                if (!isQ0) {
                    if (isQ) {
                        if (startQFollowedByBlankLine) {
                            isQ = false;
                        }
                    } else if (isA) {
                        //Para trocear respuestas deben cambiarse estas dos por isQ = false
                        if (startAFollowedByBlankLine) {
                            isQ = true;
                            isQ0 = true;
                        }
                    }
                }
                isOk = false;
                continue;
            } else {
                if (isQ) {
                    isA = false;
                }
                if (isQ) {
                    matcher = patternQ.matcher(miCadena);
                } else {
                    matcher = patternA.matcher(miCadena);
                }
                if (matcher.matches()) {
                    // A matched question resets the answer counters, so answer numbering restarts
                    // for every question. aCounter of -1 lets an answer numbered 0 pass the
                    // sequence check.
                    if (isQ) {
                        aCounter = -1;
                        aCounterLetter = null;
                    } else {
                        // Answers get the "~" (wrong) marker by default. It is cleared at the
                        // later check if the answer text already starts with "~" or "=".
                        linea.append("~");
                    }
                } else {
                    isOk = false;
                    continue;
                }
                if (isQ) {
                    if (startQNumber) {
                        try {
                            // In numeric mode the text before the first separator must parse as an
                            // int. For example, "12. Texto" with separator "." gives 12.
                            miCadenaNumber = Integer.parseInt(miCadena.split(getExpression(startQFollowedBy))[0]);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            isOk = false;
                        }
                        // With startQSeq set, a question number that does not rise is dropped, and
                        // aCounter is set to 999999, which makes every following numeric answer
                        // fail the check until the next accepted question resets it.
                        if (miCadenaNumber <= qCounter && isStartQSeq()) {
                            isOk = false;
                            aCounter = 999999;
                            continue;
                        } else {
                            qCounter = miCadenaNumber;
                        }
                    } else {
                        try {
                            miCadenaLetter = String.valueOf(miCadena.split(getExpression(startQFollowedBy))[0]);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            isOk = false;
                        }
                        // In letter mode the order is a plain String comparison, so "b" follows
                        // "a" but "10" sorts before "9". An out-of-order label still becomes the
                        // new reference.
                        if (qCounterLetter != null && miCadenaLetter != null && miCadenaLetter.compareTo(qCounterLetter) < 0 && isStartQSeq()) {
                            //actualiza los valores, pero no quita la primera mal numerada
                            isOk = false;
                            qCounterLetter = miCadenaLetter;
                            continue;
                        } else {
                            qCounterLetter = miCadenaLetter;
                        }
                    }
                    // The limit of 2 keeps any later separator inside the text. For example, "1.
                    // a. b" gives "a. b". The match on patternQ already ensured the separator is
                    // present, so strs[1] exists.
                    String[] strs = miCadena.split(getExpression(startQFollowedBy), 2);
                    miCadena = strs[1].trim();

                    // A label with no text after it is skipped without changing the state.
                    if ("".equals(miCadena)) {
                        isOk = false;
                        continue;
                    }
                } else {
                    if (startANumber) {
                        try {
                            miCadenaNumber = Integer.parseInt(miCadena.split(getExpression(startAFollowedBy))[0]);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            isOk = false;
                        }
                        if (miCadenaNumber <= aCounter && isStartASeq()) {
                            isOk = false;
                            aCounter = 999999;
                            continue;
                        } else {
                            aCounter = miCadenaNumber;
                        }
                    } else {
                        try {
                            // Answer letters are lower-cased before the comparison, so "A)" and
                            // "a)" count as the same position. Question letters are compared as
                            // written.
                            miCadenaLetter = String.valueOf(miCadena.split(getExpression(startAFollowedBy))[0]).toLowerCase(Misc.getLocale());
                        } catch (ArrayIndexOutOfBoundsException e) {
                            isOk = false;
                        }
                        if (aCounterLetter != null && miCadenaLetter != null && miCadenaLetter.compareTo(aCounterLetter) < 0 && isStartASeq()) {
                            isOk = false;
                            aCounterLetter = miCadenaLetter;
                            continue;
                        } else {
                            aCounterLetter = miCadenaLetter;
                        }
                    }
                    String[] strs = miCadena.split(getExpression(startAFollowedBy), 2);
                    miCadena = strs[1].trim();

                    if ("".equals(miCadena)) {
                        isOk = false;
                        continue;
                    } else if ((miCadena.charAt(0) == '~') || miCadena.charAt(0) == '=') {
                        linea.setLength(0);
                    }
                }
                linea.append(miCadena);
                // isLabel is always false here, because label lines take the first branch. Only
                // the isOk flag decides the outcome.
                if (!isLabel) {
                    if (isOk) {
                        localEntries.add(linea.toString());

                        // In test mode one accepted question switches to answer mode at once, and
                        // answers keep isA set so that the next blank line returns to question
                        // mode.
                        if (isTest) {
                            if (isQ) {  //Hemos concatenado la Q
                                isQ = false;
                            } else {  //Importar una o más respuestas.. siempre que date un fallo (o pida linea en blanco) se vuelve a isQ = true; Tomara una sola si otra vez pide linea en blanco... obligaría a linea en blanco inmediata si solo hay una
                                isA = true;
                            }
                        }

                        isQ0 = false;
                    } else {
                        // Lines that matched but were flagged are kept with a leading "?", so
                        // convertTxt2PreguntaImporter stores them as answers prefixed with "?".
                        if (!"".equals(linea.toString()) && linea.length() != 0) {
                            localEntries.add("?" + linea.toString());
                        }
                    }
                }
            }
        }

        return localEntries;
    }

    /**
     * Importar Ficheros CSV en la lista.
     *
     * @return El resultado de la operación.
     * @throws Exception  Si ocurre un error.
     */
    public boolean runImporterCSV() throws Exception {
        try {
            CSVReader reader = getReader();
            headEntries = reader.readNext();
            //Esto pasa si nos arrastra alguna cosa del BOM
            if (headEntries != null && !headEntries[0].isEmpty() && '\ufeff' == headEntries[0].charAt(0)) {
                headEntries[0] = headEntries[0].substring(1);
            }
            detailEntries = new ArrayList<>();
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // nextLine[] is an array of values from the line
                for (int i = 0; i < nextLine.length; i++) {
                    // Tabs are removed; the reader has already turned PSEUDO_BREAK back into real
                    // newlines, reversing runExporterCSV. Each value is then trimmed.
                    nextLine[i] = nextLine[i].replace("\t", "").trim();
                }
                detailEntries.add(nextLine);
            }
            reader.close();
        } catch (IOException | CsvValidationException e) {
            AplLogger.LOG.info(e.getLocalizedMessage());
            throw e;
        }
        // convertCSV replaces detailEntries with one {type, text} pair per cell, so the row
        // structure is lost after import.
        convertCSV();
        return true;
    }

    private String getTipo(final int i, final String s) {
        if (i == IDX_PREGUNTA) {
            return "Q";
        }
        if (s.startsWith("=")) {
            //Porque el comprobador de preguntas diferencia la Q y A, pero no de la correcta
            //Forzar correcta, ponemos el Simbolo + para que sea distinta
            return "A+";
        }
        return "A";
    }

    private String getTexto(final String s) {
        if (s.startsWith("=") || s.startsWith("~")) {
            return s.substring(1).trim();
        }
        return s.trim();
    }

    /**
     * Convierte las entradas del CSV en pares tipo/texto.
     *
     */
    public void convertCSV() {
        List<String[]> datos = new ArrayList<>();
        for (String[] linea : getDetailEntries()) {
            for (int i = 0; i < linea.length; i++) {
                // Column 0 is always the question; other cells become "A+" when they start with
                // "=", and "A" otherwise.
                datos.add(new String[] {getTipo(i, linea[i]), getTexto(linea[i])});
            }
        }
        setDetailEntries(datos);
    }

    /**
     * Importar Ficheros CSV en la lista de alumnos.
     *
     * @return El resultado de la operación.
     * @throws Exception  Si ocurre un error.
     */
    public boolean runImporterAluCSV() throws Exception {
        try {
            CSVReader reader = getReader();
            headEntries = reader.readNext();
            //Esto pasa si nos arrastra alguna cosa del BOM
            if (headEntries != null && !headEntries[0].isEmpty() && '\ufeff' == headEntries[0].charAt(0)) {
                headEntries[0] = headEntries[0].substring(1);
            }

            badHeaders = new ArrayList<>();

            // Unknown headers are collected in badHeaders and replaced by "x" in the mapping, so
            // their columns are not mapped to a field.
            List<String> lista = AlumnoField.comprobarCampos(headEntries);
            if (!lista.isEmpty()) {
                for (String field : lista) {
                    for (int i = 0; i < headEntries.length; i++) {
                        if (field.equals(headEntries[i])) {
                            badHeaders.add(headEntries[i]);
                            headEntries[i] = "x";
                        }
                    }
                }
                // If the first header is unknown and matches the first reported field, the
                // separator is assumed to be wrong, because the whole line then usually arrives as
                // one column.
                if (lista.get(0).equals(badHeaders.get(0)) && "x".equals(headEntries[0])) {
                    throw new ProcessException(Misc.getBundle("msg.errorSeparador"));
                } else if (headEntries.length == 1 && headEntries[0].equals("x")) {
                    throw new ProcessException(Misc.getBundle("ImportExporter.msg.errorSeparador"));
                }

                // The loop ends with emptyHeader true only if every header is "x". An empty header
                // array also leaves it true.
                boolean emptyHeader = true;
                for (String entry : headEntries) {
                    emptyHeader = entry.equals("x");
                    if (!emptyHeader) {
                        break;
                    }
                }
                //El fichero no tiene ninguna cabecera válida.
                if (emptyHeader) {
                    throw new ProcessException(Misc.getBundle("ImportExporter.msg.noCabecera"));
                }
            }

            ColumnPositionMappingStrategy<AlumnoImporter> strat = new ColumnPositionMappingStrategy<>();
            strat.setType(AlumnoImporter.class);
            // Columns are mapped by position to the properties of the fields their headers name, so
            // the order of the columns in the file decides the order of the fields.
            strat.setColumnMapping(AlumnoField.getPropiedades(headEntries));
            @SuppressWarnings("unchecked")
            CsvToBean<AlumnoImporter> cb = new CsvToBeanBuilder(reader).withMappingStrategy(strat).build();

            setDetailAluEntries(cb.parse());
            reader.close();
        } catch (IOException | CsvValidationException e) {
            AplLogger.LOG.info(e.getLocalizedMessage());
            throw e;
        }
        return true;
    }

    /**
     * Importar Ficheros CSV en la lista de preguntas.
     *
     * @return El resultado de la operación.
     * @throws Exception  Si ocurre un error.
     */
    public boolean runImporterPreguntasCSV() throws Exception {
        boolean existePregunta = false;
        try {
            CSVReader reader = getReader();
            headEntries = reader.readNext();
            //Esto pasa si nos arrastra alguna cosa del BOM
            if (headEntries != null && !headEntries[0].isEmpty() && '\ufeff' == headEntries[0].charAt(0)) {
                headEntries[0] = headEntries[0].substring(1);
            }

            badHeaders = new ArrayList<>();

            List<String> lista = PreguntaField.comprobarCampos(headEntries);
            if (!lista.isEmpty()) {
                for (String field : lista) {
                    for (int i = 0; i < headEntries.length; i++) {
                        if (field.equals(headEntries[i])) {
                            badHeaders.add(headEntries[i]);
                            headEntries[i] = "x";
                        }
                        // existePregunta is only checked against the names from PreguntaField. If
                        // no header is unknown, a case-insensitive match on "pregunta" is used
                        // instead.
                        if (headEntries[i].trim().equals(PreguntaField.PREGUNTA.getNombre()) || headEntries[i].trim().equals(PreguntaField.QUESTION.getNombre())) {
                            existePregunta = true;
                        }
                    }
                }
            } else {
                for (String headEntrie : headEntries) {
                    if ("pregunta".equalsIgnoreCase(headEntrie.trim())) {
                        existePregunta = true;
                        break;
                    }
                }
            }

            // Without a question column the file is not parsed, and the result is an empty list
            // instead of an error.
            if (existePregunta) {
                ColumnPositionMappingStrategy<PreguntaImporter> strat = new ColumnPositionMappingStrategy<>();
                strat.setType(PreguntaImporter.class);
                strat.setColumnMapping(headEntries);
                setDetailPreEntries(new PreguntaCsvToBean(reader).parse(strat));
                reader.close();
            } else {
                setDetailPreEntries(new ArrayList<>());
            }

            return true;
        } catch (java.lang.RuntimeException e) {

            throw new ProcessException(Misc.getBundle("msg.errorCsv"));

        } catch (IOException | CsvValidationException e) {
            AplLogger.LOG.error(e.getLocalizedMessage());
            throw e;
        }
    }

    CSVReader getReader() throws IOException {
        // The backslash is no escape character: runExporterCSV doubles it, and the row processor
        // reads it back.
        CSVParser parser = new CSVParserBuilder()
                                                 .withSeparator(separator)
                                                 .withQuoteChar(isUsaComillas() ? '\"' : (char) 0)
                                                 .withEscapeChar(CSVParser.NULL_CHARACTER)
                                                 .build();
        return new CSVReaderBuilder(new FileReader(getFileName(), Charset.forName(getEncoding()))).withCSVParser(parser)
                                                                                                   .withRowProcessor(new RowProcessor() {
            // Each value is read back as runExporterCSV wrote it: a PSEUDO_BREAK is a newline and
            // a doubled backslash is one backslash.
            @Override
            public String processColumnItem(final String column) {
                return column == null ? null : CSV_ESCAPADO.matcher(column).replaceAll(m -> PSEUDO_BREAK.equals(m.group()) ? BREAK_LINE : "\\\\");
            }

            @Override
            public void processRow(final String[] row) {
                for (int i = 0; i < row.length; i++) {
                    row[i] = processColumnItem(row[i]);
                }
            }
        }).build();
    }

    /**
     * Exportar CSV.
     *
     * @return El resultado de la operación.
     * @throws IOException  Si ocurre un error.
     */
    public boolean runExporterCSV() throws IOException {
        CSVWriter writer = null;
        try {
            if (isUsaComillas()) {
                // The quote character is also used as the escape character, so an embedded quote
                // is written doubled, in the usual CSV style.
                writer = new CSVWriter(new FileWriter(getFileName()), separator, '"', '"', "\n");
            } else {
                writer = new CSVWriter(new FileWriter(getFileName()), separator, CSVWriter.NO_QUOTE_CHARACTER, '"', "\n");
            }

            if (headEntries != null && headEntries.length > 0) {
                writer.writeNext(headEntries);
            }
            if (detailEntries != null && !detailEntries.isEmpty()) {
                for (String[] detailEntry : detailEntries) {
                    for (int i = 0; i < detailEntry.length; i++) {
                        if (detailEntry[i] != null) {
                            // Backslashes are doubled before newlines become PSEUDO_BREAK, so
                            // literal backslashes in the text stay distinguishable from the pseudo
                            // break when the file is read back. This changes the arrays in
                            // detailEntries in place.
                            detailEntry[i] = detailEntry[i].replace("\\", "\\\\").replace(BREAK_LINE, PSEUDO_BREAK);
                        }
                    }
                    writer.writeNext(detailEntry);
                }
            }
            writer.close();
        } catch (IOException ioe) {
            AplLogger.LOG.info(ioe.getLocalizedMessage());
            throw ioe;
        }
        return true;
    }

    /**
     * Importar Ficheros GIFT en la lista.
     *
     * @return El resultado de la operación.
     * @throws IOException  Si ocurre un error.
     */
    public List<PreguntaImporter> runImporterGIFT() throws IOException {
        // The whole file is read into a buffer sized by its length in bytes. With a multibyte
        // encoding there are fewer characters than bytes, so only the characters read are kept.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFileName()), getEncoding()));
        File file = new File(getFileName());
        long length = file.length();
        char[] misChar = new char[(int) length];
        int total = 0;
        int leidos;
        while (total < length && (leidos = reader.read(misChar, total, (int) length - total)) > 0) {
            total += leidos;
        }
        String linea = String.valueOf(misChar, 0, total);
        reader.close();
        GIFTParser giftP = new GIFTParser();

        List<Question> myLocalEntries = null;
        try {
            //Para que pase los comentarios %%, usamos una expressión regular
            myLocalEntries = giftP.parse(linea.replaceAll("%.*?%", ""));
        } catch (Exception e) {
            throw new IOException(e.getLocalizedMessage());
        }

        return convertQuestion2PreguntaImporter(myLocalEntries);
    }

    private List<PreguntaImporter> convertQuestion2PreguntaImporter(final List<Question> inList) {
        List<PreguntaImporter> lista = new ArrayList<>();
        PreguntaImporter aux;
        for (Question pregunta : inList) {
            // Only questions with exactly a text part and an answer list of choice answers are
            // imported. Short-answer and true/false questions are skipped.
            if (pregunta.getBody().size() == 2 && ((AnswerList) pregunta.getBody().get(1)).answers().getFirst() instanceof ChoiceAnswer) {
                aux = new PreguntaImporter();
                String linea = (String) pregunta.getBody().get(0);
                // A leading ":labels:" becomes the labels, and the rest of the text becomes the
                // question.
                if (linea.startsWith(":") && linea.lastIndexOf(":") > 0) {
                    aux.setEtiquetas(linea.substring(1, linea.indexOf(":", 1)));
                    linea = linea.substring(linea.indexOf(":", 1) + 1);
                }
                aux.setPregunta(linea);
                for (Answer respuesta : ((AnswerList) pregunta.getBody().get(1)).answers()) {
                    aux.setRespuesta(respuesta.toString());
                }
                lista.add(aux);
            } else {
                // Las de respuestas breves no (serían 1 respuesta buena y 0 malas), las de verdaderas/falsas tampoco (cada linea de las respuestas sería una ChoiceAnswer!!!)
            }
        }
        return lista;
    }

    /**
     * Exportar GIFT.
     *
     * @return El resultado de la operación.
     * @throws IOException  Si ocurre un error.
     */
    public boolean runExporterGIFT() throws IOException {
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFileName()), getEncoding()));
            String[] lineas = new String[0];
            String prefijo;
            for (String[] detailEntry : detailEntries) {
                lineas = detailEntry;
                for (int j = 0; j < lineas.length; j++) {
                    // Handles an entry whose type marker comes before the LaTeX prefix, for
                    // example "=" followed by ES_LATEX. The marker is kept aside and added back
                    // after the rewrite.
                    if (lineas[j].length() > 0 && lineas[j].substring(1).startsWith(ES_LATEX)) {
                        prefijo = lineas[j].substring(0, 1);
                        lineas[j] = lineas[j].substring(1);
                    } else {
                        prefijo = "";
                    }
                    if (lineas[j].startsWith(ES_LATEX)) {
                        if (lineas[j].contains("$$")) {
                            // The replace has no effect here because ES_LATEX contains no
                            // backslash. The text is left as it was, apart from rebuilding the
                            // prefix.
                            lineas[j] = ES_LATEX.replace("\\$", "\\$\\$") + lineas[j].substring(ES_LATEX.length());
                        } else if (lineas[j].substring(ES_LATEX.length()).contains("$")) {
                            //The $ signs in formulas and text must be doubled to be treated literally
                            lineas[j] = lineas[j].replace("$", "$$");
                        } else {
                            // Text with no "$" is wrapped as a single inline formula after the
                            // prefix.
                            lineas[j] = ES_LATEX + "$" + lineas[j].substring(ES_LATEX.length()) + "$";
                        }
                    }
                    // Escaping runs after the LaTeX rewrite and covers the whole line, including
                    // the restored marker.
                    lineas[j] = getLine(prefijo + lineas[j]);
                }
                // Labels are written as ":labels:" before the question text, which is the form
                // convertQuestion2PreguntaImporter reads back.
                if (lineas[IDX_ETIQUETAS].length() > 0) {
                    writer.write(":" + lineas[IDX_ETIQUETAS] + ":");
                }
                writer.write(lineas[IDX_PREGUNTA] + " {");
                // Every column from 3 on is written as one line inside the braces, including the
                // question image column.
                for (int j = IDX_PREGUNTA_IMAGEN; j < lineas.length; j++) {
                    writer.write("\n\t" + lineas[j]);
                }
                writer.write("}\n\n");
            }
            writer.close();
        } catch (IOException ioe) {
            AplLogger.LOG.info(ioe.getLocalizedMessage());
            throw ioe;
        }
        return true;
    }

    // Escapa los caracteres especiales del formato GIFT
    private static String getLine(final String str) {
        // The backslash is escaped first, so the backslashes added by the later replacements are
        // not doubled again. "~" is escaped only after a ".", and a leading "~" or "=" keeps its
        // GIFT meaning.
        return str.replaceAll("\\Q\\\\E", "\\\\\\\\")  // Backslash
                  .replaceAll("\\Q.~\\E", ".\\\\~")    // Precedes ~ at the middle or end of words
                  .replaceAll("\\Q#\\E", "\\\\#")      // Precedes # to indicate numeric question
                  .replaceAll("\\Q{\\E", "\\\\{")      // Precedes { to indicate bracket
                  .replaceAll("\\Q}\\E", "\\\\}")      // Precedes } to indicate bracket
                  .replaceAll("\\Q%\\E", "\\\\%");     // Precedes % to indicate enter a score
    }

    /**
     * Obtiene head entries.
     *
     * @return El resultado de la operación.
     */
    public String[] getHeadEntries() {
        return headEntries;
    }

    /**
     * Establece head entries.
     *
     * @param headEntries
     *            El parámetro <code>headEntries</code>.
     */
    public void setHeadEntries(final String... headEntries) {
        this.headEntries = headEntries;
    }

    /**
     * Obtiene detail entries.
     *
     * @return El resultado de la operación.
     */
    public List<String[]> getDetailEntries() {
        return detailEntries;
    }

    /**
     * Establece detail entries.
     *
     * @param detailEntries
     *            El parámetro <code>detailEntries</code>.
     */
    public void setDetailEntries(final List<String[]> detailEntries) {
        this.detailEntries = detailEntries;
    }

    /**
     * Comprueba si start Q seq es.
     *
     * @return true o false la condición para start Q seq.
     */
    public boolean isStartQSeq() {
        return startQSeq;
    }

    /**
     * Establece start Q seq.
     *
     * @param startQSeq
     *            El parámetro <code>startQSeq</code>.
     */
    public void setStartQSeq(final boolean startQSeq) {
        this.startQSeq = startQSeq;
    }

    /**
     * Comprueba si start A seq es.
     *
     * @return true o false la condición para start A seq.
     */
    public boolean isStartASeq() {
        return startASeq;
    }

    /**
     * Establece start A seq.
     *
     * @param startASeq
     *            El parámetro <code>startASeq</code>.
     */
    public void setStartASeq(final boolean startASeq) {
        this.startASeq = startASeq;
    }

    /**
     * Obtiene start Q.
     *
     * @return El resultado de la operación.
     */
    public String getStartQ() {
        return startQ;
    }

    /**
     * Obtiene start A.
     *
     * @return El resultado de la operación.
     */
    public String getStartA() {
        return startA;
    }

    /**
     * Comprueba si export es.
     *
     * @return true o false la condición para export.
     */
    public boolean isExport() {
        return export;
    }

    /**
     * Establece export.
     *
     * @param export
     *            El parámetro <code>export</code>.
     */
    public void setExport(final boolean export) {
        this.export = export;
    }

    /**
     * Obtiene encoding.
     *
     * @return El resultado de la operación.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Establece encoding.
     *
     * @param encoding
     *            El parámetro <code>encoding</code>.
     */
    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /**
     * Obtiene file name.
     *
     * @return El resultado de la operación.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Establece file name.
     *
     * @param fileName
     *            El parámetro <code>fileName</code>.
     */
    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * Obtiene separator.
     *
     * @return El resultado de la operación.
     */
    public char getSeparator() {
        return separator;
    }

    /**
     * Establece separator.
     *
     * @param separator
     *            El parámetro <code>separator</code>.
     */
    public void setSeparator(final char separator) {
        this.separator = separator;
    }

    /**
     * Comprueba si usa comillas es.
     *
     * @return true o false la condición para usa comillas.
     */
    public boolean isUsaComillas() {
        return usaComillas;
    }

    /**
     * Establece usa comillas.
     *
     * @param usaComillas
     *            El parámetro <code>usaComillas</code>.
     */
    public void setUsaComillas(final boolean usaComillas) {
        this.usaComillas = usaComillas;
    }

    /**
     * Obtiene start Q.
     *
     * @return El valor de start Q.
     */
    public String isStartQ() {
        return startQ;
    }

    /**
     * Establece start Q.
     *
     * @param startQ
     *            El parámetro <code>startQ</code>.
     */
    public void setStartQ(final String startQ) {
        this.startQ = startQ;
    }

    /**
     * Obtiene start Q followed by.
     *
     * @return El resultado de la operación.
     */
    public String getStartQFollowedBy() {
        return startQFollowedBy;
    }

    /**
     * Establece start Q followed by.
     *
     * @param startQFollowedBy
     *            El parámetro <code>startQFollowedBy</code>.
     */
    public void setStartQFollowedBy(final String startQFollowedBy) {
        this.startQFollowedBy = startQFollowedBy;
    }

    /**
     * Comprueba si start Q followed by blank line es.
     *
     * @return true o false la condición para start Q followed by blank line.
     */
    public boolean isStartQFollowedByBlankLine() {
        return startQFollowedByBlankLine;
    }

    /**
     * Establece start Q followed by blank line.
     *
     * @param startQFollowedByBlankLine
     *            El parámetro <code>startQFollowedByBlankLine</code>.
     */
    public void setStartQFollowedByBlankLine(final boolean startQFollowedByBlankLine) {
        this.startQFollowedByBlankLine = startQFollowedByBlankLine;
    }

    /**
     * Comprueba si image Q es.
     *
     * @return true o false la condición para image Q.
     */
    public boolean isImageQ() {
        return imageQ;
    }

    /**
     * Establece image Q.
     *
     * @param imageQ
     *            El parámetro <code>imageQ</code>.
     */
    public void setImageQ(final boolean imageQ) {
        this.imageQ = imageQ;
    }

    /**
     * Obtiene start A.
     *
     * @return El valor de start A.
     */
    public String isStartA() {
        return startA;
    }

    /**
     * Establece start A.
     *
     * @param startA
     *            El parámetro <code>startA</code>.
     */
    public void setStartA(final String startA) {
        this.startA = startA;
    }

    /**
     * Obtiene start A followed by.
     *
     * @return El resultado de la operación.
     */
    public String getStartAFollowedBy() {
        return startAFollowedBy;
    }

    /**
     * Establece start A followed by.
     *
     * @param startAFollowedBy
     *            El parámetro <code>startAFollowedBy</code>.
     */
    public void setStartAFollowedBy(final String startAFollowedBy) {
        this.startAFollowedBy = startAFollowedBy;
    }

    /**
     * Comprueba si start A followed by blank line es.
     *
     * @return true o false la condición para start A followed by blank line.
     */
    public boolean isStartAFollowedByBlankLine() {
        return startAFollowedByBlankLine;
    }

    /**
     * Establece start A followed by blank line.
     *
     * @param startAFollowedByBlankLine
     *            El parámetro <code>startAFollowedByBlankLine</code>.
     */
    public void setStartAFollowedByBlankLine(final boolean startAFollowedByBlankLine) {
        this.startAFollowedByBlankLine = startAFollowedByBlankLine;
    }

    /**
     * Comprueba si image A es.
     *
     * @return true o false la condición para image A.
     */
    public boolean isImageA() {
        return imageA;
    }

    /**
     * Establece image A.
     *
     * @param imageA
     *            El parámetro <code>imageA</code>.
     */
    public void setImageA(final boolean imageA) {
        this.imageA = imageA;
    }

    /**
     * Establece detail alumnos.
     *
     * @param detailAluEntries
     *            El parámetro <code>detailAluEntries</code>.
     */
    public void setDetailAluEntries(final List<AlumnoImporter> detailAluEntries) {
        this.detailAluEntries = detailAluEntries;
    }

    /**
     * Establece detail preguntas.
     *
     * @param detailPreEntries
     *            El parámetro <code>detailPreEntries</code>.
     */
    public void setDetailPreEntries(final List<PreguntaImporter> detailPreEntries) {
        this.detailPreEntries = detailPreEntries;
    }

    /**
     * Obtiene detail preguntas.
     *
     * @return El resultado de la operación.
     */
    public List<PreguntaImporter> getDetailPreEntries() {
        return detailPreEntries;
    }

    /**
     * Obtiene detail alumno.
     *
     * @return El resultado de la operación.
     */
    public List<AlumnoImporter> getDetailAluEntries() {
        return detailAluEntries;
    }

    /**
     * Obtiene bad headers.
     *
     * @return El resultado de la operación.
     */
    public List<String> getBadHeaders() {
        return badHeaders;
    }

    /**
     * Comprueba si start Q followed by seq es.
     *
     * @return true o false la condición para start Q followed by seq.
     */
    public boolean isStartQFollowedBySeq() {
        return startQFollowedBySeq;
    }

    /**
     * Establece start Q followed by seq.
     *
     * @param startQFollowedBySeq
     *            El parámetro <code>startQFollowedBySeq</code>.
     */
    public void setStartQFollowedBySeq(final boolean startQFollowedBySeq) {
        this.startQFollowedBySeq = startQFollowedBySeq;
    }

    /**
     * Comprueba si start A followed by seq es.
     *
     * @return true o false la condición para start A followed by seq.
     */
    public boolean isStartAFollowedBySeq() {
        return startAFollowedBySeq;
    }

    /**
     * Establece start A followed by seq.
     *
     * @param startAFollowedBySeq
     *            El parámetro <code>startAFollowedBySeq</code>.
     */
    public void setStartAFollowedBySeq(final boolean startAFollowedBySeq) {
        this.startAFollowedBySeq = startAFollowedBySeq;
    }

    /**
     * Record.
     *
     */
    class Record {

        /** start field. */
        String start;

        /** start string field. */
        String startString;

        /**
         * Crea un nuevo <code>Record</code>.
         *
         * @param start
         *            El parámetro <code>start</code>.
         * @param startString
         *            El parámetro <code>startString</code>.
         */
        public Record(final String start, final String startString) {
            super();
            this.start = start;
            this.startString = startString;
        }

    }

}
