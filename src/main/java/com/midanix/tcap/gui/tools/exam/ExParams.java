/*
 * Holds the tuning values and folder paths for an external exam-reading executable, and turns them
 * into the argument list used to launch it. Loading the class first makes sure the program home is
 * configured, then derives the TCapCoPy folders from it and creates that folder. Instance fields
 * carry per-run settings changed through the Lombok accessors, while the result, correction and
 * failure folders are static and shared by every instance. loadAllFromIniFile and saveAllToIniFile
 * move every setting to and from one properties file at exConfigPath. getParamsList reads whatever
 * values are current, so a load must come before the list is built for loaded values to appear.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates getters and setters only for the instance fields; the static folder paths are
 * read and assigned directly.
 */
@Getter
@Setter
public class ExParams {
    // Arrancada sola (main), la carpeta personal del programa (~/.tcap) aún no está configurada
    static {
        // Static blocks and static fields initialize in source order, so this block must stay
        // above TCAP_HOME, which calls Misc.getHomeDir while the class loads.
        if (Misc.getHomeDir() == null) {
            TCapMisc.configure(null);
        }
    }

    /**
     * This is the one properties file used by both load and save; as an instance field, each
     * instance can point at its own file.
     */
    private String exConfigPath = Paths.get("c:", "TCap", "TCapCoPy").toString();

    /**
     * Computed once at class load from the configured home; the examDir default and the three
     * static folders below are built on it.
     */
    public final static String TCAP_HOME = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();
    /**
     * Based on the process working directory rather than the home folder, so starting the program
     * from another directory changes the executable path passed as the first list entry.
     */
    private final static String TCAP_FOLDER = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
    private final static String TCAP_CO = Misc.getExe(Paths.get(TCAP_FOLDER, "tcap_tmk").toString());

    private String infile = "";
    private String examDir = Paths.get(TCAP_HOME, "examenes").toString();
    /**
     * These three are static, so loading or assigning them through any instance changes the
     * folders that every instance passes.
     */
    public static String EXAM_CORR = Paths.get(TCAP_HOME, "resultados").toString();
    public static String EXAM_COLOR = Paths.get(TCAP_HOME, "correcciones").toString();
    public static String EXAM_FAIL = Paths.get(TCAP_HOME, "fallos").toString();
    //TCAP-TMK Siempre en el mismo directorio
    public static String EXAM_CORR_ALL = Paths.get(EXAM_CORR, "resxall.csv").toString();

    //DEFAULT PARAMS
    private int areaThresholdDIBottom = 4200;
    private int areaThresholdDITop = 5100;
    /**
     * Thresholds come in bottom/top pairs sent as separate flags: defaults 600000 and 1200000
     * here, and 4200 and 5100 for the DI pair above.
     */
    private int areaThresholdBottom = 600000;
    private int areaThresholdTop = 1200000;
    private int maxCols = 5;
    private int maxQuestions = 100;
    private int numAnswers = 4;
    private int numAnswersPerCol = 20;
    private String answerLetters = "ABCD";
    private int answerMeans = 23;
    private int bottomFromTop = 130;
    private int areaColMin = 100000;
    private int yTop = 1045;
    /**
     * Each boolean option becomes a bare flag that is added only when true.
     */
    private boolean isMulti = false;
    private boolean isPs = false;
    private boolean isPsIs = false;
    private boolean is80 = false;
    private boolean is100 = false;
    private boolean is120 = false;
    private boolean isPosNew = false;
    /**
     * Unlike the others this defaults to true, and it is sent only in negated form when false.
     */
    private boolean isDIResult2 = true;
    private boolean debug = false;
    private String debugFile = "";

    static {
        // Runs after TCAP_HOME is set, and an existing folder is left alone. A failed mkdirs
        // throws during class initialization, so the class cannot be used at all.
        if (!new File(TCAP_HOME).exists()) {
            if (!new File(TCAP_HOME).mkdirs()) {
                throw new ProcessException(Misc.getBundle("ProcessExam.error.mkdir"));
            }
        }
    }

    /**
     * Builds the command line as the executable path followed by flag/value pairs in a fixed
     * order, then the optional bare flags. With all defaults this gives 35 entries: the executable
     * plus 17 pairs from --exam_dir to --y_top, with no infile, no boolean flags and no debug
     * entries.
     */
    public final List<String> getParamsList() {
        List<String> paramsList = new ArrayList<>();
        paramsList.add(TCAP_CO);
        // infile is optional; an empty string leaves out both the flag and its value.
        if (!infile.equals("")) {
            paramsList.add("--infile");
            paramsList.add(infile);
        }
        paramsList.add("--exam_dir");
        paramsList.add(examDir);
        paramsList.add("--exam_corr");
        paramsList.add(EXAM_CORR);
        paramsList.add("--exam_color");
        paramsList.add(EXAM_COLOR);
        paramsList.add("--exam_fail");
        paramsList.add(EXAM_FAIL);
        paramsList.add("--max_cols");
        paramsList.add(String.valueOf(maxCols));
        paramsList.add("--max_questions");
        paramsList.add(String.valueOf(maxQuestions));
        paramsList.add("--num_answers");
        paramsList.add(String.valueOf(numAnswers));
        paramsList.add("--answer_letters");
        paramsList.add(answerLetters);
        paramsList.add("--area_threshold_di_bottom");
        paramsList.add(String.valueOf(areaThresholdDIBottom));
        paramsList.add("--area_threshold_di_top");
        paramsList.add(String.valueOf(areaThresholdDITop));
        paramsList.add("--area_threshold_bottom");
        paramsList.add(String.valueOf(areaThresholdBottom));
        paramsList.add("--area_threshold_top");
        paramsList.add(String.valueOf(areaThresholdTop));
        paramsList.add("--num_answers_per_col");
        paramsList.add(String.valueOf(numAnswersPerCol));
        paramsList.add("--answer_means");
        paramsList.add(String.valueOf(answerMeans));
        paramsList.add("--bottom_from_top");
        paramsList.add(String.valueOf(bottomFromTop));
        paramsList.add("--area_col_min");
        paramsList.add(String.valueOf(areaColMin));
        paramsList.add("--y_top");
        paramsList.add(String.valueOf(yTop));
        if (isMulti) {
            paramsList.add("--is_multi");
        }
        if (isPs) {
            paramsList.add("--is_ps");
        }
        if (isPsIs) {
            paramsList.add("--is_ps_is");
        }
        if (is80) {
            paramsList.add("--is_80");
        }
        if (is100) {
            paramsList.add("--is_100");
        }
        if (is120) {
            paramsList.add("--is_120");
        }
        if (isPosNew) {
            paramsList.add("--is_pos_new");
        }
        // Only the false case is sent, because true is the default the external program assumes
        // here.
        if (!isDIResult2) {
            paramsList.add("--no-is_di_result2");
        }
        // debug is the only boolean flag followed by a value: the debugFile path, which is added
        // even when it is empty.
        if (debug) {
            paramsList.add("--debug");
            paramsList.add(debugFile);
        }
        return paramsList;
    }

    /**
     * Overwrites every field, including the shared static folders, from the properties file using
     * camelCase keys. Missing string keys become null. A missing or non-numeric integer key throws
     * NumberFormatException, which is not caught here, so fields assigned before it keep their new
     * values.
     */
    public void loadAllFromIniFile() {
        try (InputStream is = new FileInputStream(exConfigPath)) {
            Properties exProps = new Properties();
            exProps.load(is);
            infile = exProps.getProperty("infile");
            examDir = exProps.getProperty("examDir");
            EXAM_CORR = exProps.getProperty("examCorr");
            EXAM_COLOR = exProps.getProperty("examColor");
            EXAM_FAIL = exProps.getProperty("examFail");
            areaThresholdDIBottom = Integer.valueOf(exProps.getProperty("areaThresholdDIBottom"));
            areaThresholdDITop = Integer.valueOf(exProps.getProperty("areaThresholdDITop"));
            areaThresholdBottom = Integer.valueOf(exProps.getProperty("areaThresholdBottom"));
            areaThresholdTop = Integer.valueOf(exProps.getProperty("areaThresholdTop"));
            maxCols = Integer.valueOf(exProps.getProperty("maxCols"));
            maxQuestions = Integer.valueOf(exProps.getProperty("maxQuestions"));
            numAnswers = Integer.valueOf(exProps.getProperty("numAnswers"));
            numAnswersPerCol = Integer.valueOf(exProps.getProperty("numAnswersPerCol"));
            answerLetters = exProps.getProperty("answerLetters");
            answerMeans = Integer.valueOf(exProps.getProperty("answerMeans"));
            bottomFromTop = Integer.valueOf(exProps.getProperty("bottomFromTop"));
            areaColMin = Integer.valueOf(exProps.getProperty("areaColMin"));
            yTop = Integer.valueOf(exProps.getProperty("yTop"));
            // Boolean.valueOf yields true only for "true" in any letter case, so a missing or
            // misspelled key turns the option off.
            isMulti = Boolean.valueOf(exProps.getProperty("isMulti"));
            isPs = Boolean.valueOf(exProps.getProperty("isPs"));
            isPsIs = Boolean.valueOf(exProps.getProperty("isPsIs"));
            is80 = Boolean.valueOf(exProps.getProperty("is80"));
            is100 = Boolean.valueOf(exProps.getProperty("is100"));
            is120 = Boolean.valueOf(exProps.getProperty("is120"));
            isPosNew = Boolean.valueOf(exProps.getProperty("isPosNew"));
            isDIResult2 = Boolean.valueOf(exProps.getProperty("isDIResult2"));
            debug = Boolean.valueOf(exProps.getProperty("debug"));
            debugFile = exProps.getProperty("debugFile");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same keys that loadAllFromIniFile reads, so a save followed by a load restores
     * the same values.
     */
    public void saveAllToIniFile() throws IOException {
        try {
            OutputStream os = new FileOutputStream(exConfigPath);
            Properties exProps = new Properties();
            exProps.setProperty("infile", this.infile);
            exProps.setProperty("examDir", this.examDir);
            exProps.setProperty("examCorr", this.EXAM_CORR);
            exProps.setProperty("examCorr", this.EXAM_CORR);
            exProps.setProperty("examColor", this.EXAM_COLOR);
            exProps.setProperty("examFail", this.EXAM_FAIL);
            exProps.setProperty("areaThresholdDIBottom", Integer.toString(areaThresholdDIBottom));
            exProps.setProperty("areaThresholdDITop", Integer.toString(areaThresholdDITop));
            exProps.setProperty("areaThresholdBottom", Integer.toString(areaThresholdBottom));
            exProps.setProperty("areaThresholdTop", Integer.toString(areaThresholdTop));
            exProps.setProperty("maxCols", Integer.toString(maxCols));
            exProps.setProperty("maxQuestions", Integer.toString(maxQuestions));
            exProps.setProperty("numAnswers", Integer.toString(numAnswers));
            exProps.setProperty("numAnswersPerCol", Integer.toString(numAnswersPerCol));
            exProps.setProperty("answerLetters", this.answerLetters);
            exProps.setProperty("answerMeans", Integer.toString(answerMeans));
            exProps.setProperty("bottomFromTop", Integer.toString(bottomFromTop));
            exProps.setProperty("areaColMin", Integer.toString(areaColMin));
            exProps.setProperty("yTop", Integer.toString(yTop));
            exProps.setProperty("isMulti", Boolean.toString(isMulti));
            exProps.setProperty("isPs", Boolean.toString(isPs));
            exProps.setProperty("isPsIs", Boolean.toString(isPsIs));
            exProps.setProperty("is80", Boolean.toString(is80));
            exProps.setProperty("is100", Boolean.toString(is100));
            exProps.setProperty("is120", Boolean.toString(is120));
            exProps.setProperty("isPosNew", Boolean.toString(isPosNew));
            exProps.setProperty("isDIResult2", Boolean.toString(isDIResult2));
            exProps.setProperty("debug", Boolean.toString(debug));
            exProps.setProperty("debugFile", this.debugFile);
            // Nothing reaches the file before this call, because every entry is first collected in
            // exProps.
            exProps.store(os, null);
            os.flush();
            os.close();
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Prints the argument list built from the defaults alone, after the static blocks have
     * configured the home and created its folder.
     */
    public static void main(final String[] args) {
        ExParams exP = new ExParams();
        List<String> rl = exP.getParamsList();
        System.out.println(rl);
    }
}
