/*
 * Holds the answer-sheet settings, turns them into a command line for the tcapco_as program, and
 * loads or saves them as a properties file in the program home directory. Callers set or load the
 * fields, then hand getParamsList to a runner such as RunTCapAs. The main method only prints the
 * defaults.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExSheetParams {
	// Arrancada sola (main), la carpeta personal del programa (~/.tcap) aún no está configurada
	static {
		// Static initializers run in textual order, so this check comes before TCAP_HOME and the
		// instance field exConfigPath read the home directory.
		if (Misc.getHomeDir() == null) {
			TCapMisc.configure(null);
		}
	}

	private final String exConfigPath = Paths.get(Misc.getHomeDir(), "config_tcap_sheet.ini").toString();
	public final static String TCAP_HOME = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();

	/**
	 * Built from the working directory rather than the home directory, so the program is looked up
	 * relative to where the JVM was started.
	 */
	private final static String TCAP_FOLDER = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
	private final static String TCAP_AS = Misc.getExe(Paths.get(TCAP_FOLDER, "tcapco_as").toString());

	private String infile = "";
	private String outfile = "";

	private int questions = 100;
	private int answers = 4;
	private int containers = 5;
	private int questionsPerCol = 20;

	/**
	 * Puts the executable path first, then flag/value pairs. With the defaults this gives exe,
	 * --infile, "", --outfile, "", --q_total, 100, --answers, 4, --containers, 5, --q_xc, 20, so
	 * empty file names are still passed as empty arguments.
	 */
	public final List<String> getParamsList() {

		final List<String> paramsList = new ArrayList<>();

		paramsList.add(TCAP_AS);
		paramsList.add("--infile");
		paramsList.add(infile);
		paramsList.add("--outfile");
		paramsList.add(outfile);
		paramsList.add("--q_total");
		paramsList.add(String.valueOf(questions));
		paramsList.add("--answers");
		paramsList.add(String.valueOf(answers));
		paramsList.add("--containers");
		paramsList.add(String.valueOf(containers));
		paramsList.add("--q_xc");
		paramsList.add(String.valueOf(questionsPerCol));

		return paramsList;
	}

	public void loadAllFromIniFile() {
		try {
			final var is = new FileInputStream(exConfigPath);
			final var exProps = new Properties();

			exProps.load(is);

			// A missing key sets its field to null. For the counts, Integer.valueOf then throws
			// NumberFormatException, which the IOException catch does not handle.
			infile = exProps.getProperty("infile");
			outfile = exProps.getProperty("outfile");

			questions = Integer.valueOf(exProps.getProperty("questions"));
			answers = Integer.valueOf(exProps.getProperty("answers"));
			containers = Integer.valueOf(exProps.getProperty("containers"));
			questionsPerCol = Integer.valueOf(exProps.getProperty("questionsPerCol"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveAllToIniFile() throws IOException {
		try {
			final var os = new FileOutputStream(exConfigPath);
			final var exProps = new Properties();

			exProps.setProperty("infile", infile);
			exProps.setProperty("outfile", outfile);
			exProps.setProperty("questions", Integer.toString(questions));
			exProps.setProperty("answers", Integer.toString(answers));
			exProps.setProperty("containers", Integer.toString(containers));
			exProps.setProperty("questionsPerCol", Integer.toString(questionsPerCol));

			// Writes the six keys under the same names that loadAllFromIniFile reads back.
			exProps.store(os, null);
			os.flush();
			os.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	public final ExSheetParams getExSheetParams() {
		return this;
	}

	public static void main(final String[] args) {
		final var ehp = new ExSheetParams().getExSheetParams();

		System.out.println(ehp);
	}
}
