/*
 * Holds the settings passed to the external image_logo program: input and output files, a logo
 * file with its position and size, and two text lines, each with its own font, style, size, color,
 * centering and position. The static block has to run before any path is built, because TCAP_HOME
 * and the per-instance exConfigPath both read Misc.getHomeDir(). Fields are filled through the
 * Lombok setters or by loadAllFromIniFile. getParamsList reads the current fields on every call,
 * so it reflects whatever was set or loaded last, and saveAllToIniFile writes the same keys that
 * the loader reads back.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;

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
import lombok.ToString;

/**
 * Lombok makes a setter for each non-final instance field, so exConfigPath, being final, gets no
 * setter.
 */
@Setter
@ToString
public class ExLogoParams {
	// Arrancada sola (main), la carpeta personal del programa (~/.tcap) aún no está configurada
	static {
		// Static initializers run in textual order, so this check comes before TCAP_HOME is built.
		// Without it, a standalone run would hand a null home directory to Paths.get.
		if (Misc.getHomeDir() == null) {
			TCapMisc.configure(null);
		}
	}

	// nombre del fichero ini donde se guarda el ultimo estado de la app
	@Getter private final String exConfigPath = Paths.get(com.midanix.components.misc.Misc.getHomeDir(), 
			"config_tcap_logo.ini").toString();
	public static final String TCAP_HOME = Paths.get(com.midanix.components.misc.Misc.getHomeDir(), "TCapCoPy").toString();
	/**
	 * Unlike TCAP_HOME, this resolves against the current working directory (user.dir), so
	 * IMAGE_LOGO depends on where the program was started.
	 */
	private static final String TCAP_FOLDER = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
	
	/**
	 * Computed once when the class loads, and it becomes the first element of every list from
	 * getParamsList.
	 */
	private final static String IMAGE_LOGO = Misc.getExe(Paths.get(TCAP_FOLDER,
                    "image_logo").toString());
	
	// Image Logo
	@Getter private String infile = "";
	@Getter private String logoFile = "";
	@Getter private String outfile = "";
	@Getter private int xLogo = 80;
	@Getter private int yLogo = 50;
	@Getter private int wLogo = 250;
	@Getter private int hLogo = 250;
	@Getter private String font = "arial";
	@Getter private boolean fontBold = false;
	@Getter private boolean fontItalic = false;
	@Getter private int fontSize = 50;
	/**
	 * Colors are kept as the literal text "(0, 0, 0)" and passed through unchanged as one value.
	 */
	@Getter private String fontColor = "(0, 0, 0)";
	@Getter private String text = "";
	/**
	 * A true value adds nothing to the argument list, and only false emits --no-text_centered.
	 */
	@Getter private boolean textCentered = true;
	@Getter private int x = 270;
	@Getter private int y = 10;	
	@Getter private String font2 ="arial";
	@Getter private boolean font2Bold = false;
	@Getter private boolean font2Italic = false;
	@Getter private int font2Size = 50;
	@Getter private String font2Color = "(0, 0, 0)";
	@Getter private String text2 = "";
	@Getter private boolean text2Centered = true;
	@Getter private int x2 = 270;
	@Getter private int y2 = 70;
	
	/**
	 * Builds the command line as the executable followed by option/value pairs in a fixed order.
	 * Bold and italic flags appear only when true, and centering flags only when false. With the
	 * defaults, the list begins [IMAGE_LOGO, "--infile", "", "--logo_file", "", "--outfile", "",
	 * "--x_logo", "80", ...] and has no flag-only entries. Each value is its own element, so "(0,
	 * 0, 0)" stays a single argument despite its spaces.
	 */
	public final List<String> getParamsList(){
		List<String> paramsList = new ArrayList<>();
		paramsList.add(IMAGE_LOGO);
		paramsList.add("--infile");
		paramsList.add(infile);
		// logoFile is the only field checked for null here. An empty string still emits
		// --logo_file, with an empty value.
		if(logoFile != null){
			paramsList.add("--logo_file");
			paramsList.add(this.logoFile);
		}
		paramsList.add("--outfile");
		paramsList.add(this.outfile);
		paramsList.add("--x_logo");
		paramsList.add(String.valueOf(this.xLogo));
		paramsList.add("--y_logo");
		paramsList.add(String.valueOf(this.yLogo));
		paramsList.add("--w_logo");
		paramsList.add(String.valueOf(this.wLogo));
		paramsList.add("--h_logo");
		paramsList.add(String.valueOf(this.hLogo));
		paramsList.add("--font");
		paramsList.add(this.font);
		if(this.fontBold){
			paramsList.add("--font_bold");
		}
		if(this.fontItalic){
			paramsList.add("--font_italic");
		}
		paramsList.add("--font_size");
		paramsList.add(String.valueOf(this.fontSize));
		paramsList.add("--font_color");
		paramsList.add(this.fontColor);
		paramsList.add("--text");
		paramsList.add(this.text);
		if(!this.textCentered){
			paramsList.add("--no-text_centered");
		}
		paramsList.add("--x");
		paramsList.add(String.valueOf(this.x));
		paramsList.add("--y");
		paramsList.add(String.valueOf(this.y));
		paramsList.add("--font2");
		paramsList.add(this.font2);
		if(this.font2Bold){
			paramsList.add("--font2_bold");
		}
		if(this.font2Italic){
			paramsList.add("--font2_italic");
		}
		paramsList.add("--font2_size");
		paramsList.add(String.valueOf(this.font2Size));
		paramsList.add("--font2_color");
		paramsList.add(this.font2Color);
		paramsList.add("--text2");
		paramsList.add(this.text2);
		if(!this.text2Centered){
			paramsList.add("--no-text2_centered");
		}
		paramsList.add("--x2");
		paramsList.add(String.valueOf(this.x2));
		paramsList.add("--y2");
		paramsList.add(String.valueOf(this.y2));
		return paramsList;
	}
	
	/**
	 * Any string key missing from the file becomes null. A missing boolean key becomes false. A
	 * missing int key keeps the field's current value. A non-numeric int key throws
	 * NumberFormatException, which this catch does not handle. Fields are assigned in order, so a
	 * failure partway through leaves the earlier fields
	 * already overwritten.
	 */
	public void loadAllFromIniFile() {
		// A missing file raises FileNotFoundException, which is an IOException, so it is only
		// printed and every field keeps its value. Try-with-resources closes the stream even when
		// parsing fails.
		try (InputStream is = new FileInputStream(exConfigPath)) {
			Properties exProps = new Properties();
			exProps.load(is);
			
			// The keys match those written by saveAllToIniFile, so a save followed by a load
			// restores the fields. A file saved while logoFile was null has no such key and loads
			// it back as null.
			infile = exProps.getProperty("infile");
			logoFile = exProps.getProperty("logoFile");
			outfile = exProps.getProperty("outfile");
			// If xLogo is absent, the current value, for example 80, is turned into "80" and
			// parsed back, so the field stays 80.
			xLogo = Integer.valueOf(exProps.getProperty("xLogo", Integer.toString(xLogo)));
			yLogo = Integer.valueOf(exProps.getProperty("yLogo", Integer.toString(yLogo)));
			wLogo = Integer.valueOf(exProps.getProperty("wLogo", Integer.toString(wLogo)));
			hLogo = Integer.valueOf(exProps.getProperty("hLogo", Integer.toString(hLogo)));
			font = exProps.getProperty("font");
			// Boolean.valueOf gives true only for "true" in any letter case, and false for
			// anything else, including null.
			fontBold = Boolean.valueOf(exProps.getProperty("fontBold"));
			fontItalic = Boolean.valueOf(exProps.getProperty("fontItalic"));
			fontSize = Integer.valueOf(exProps.getProperty("fontSize", Integer.toString(fontSize)));
			fontColor = exProps.getProperty("fontColor");
			text = exProps.getProperty("text");
			textCentered = Boolean.valueOf(exProps.getProperty("textCentered"));
			x = Integer.valueOf(exProps.getProperty("x", Integer.toString(x)));
			y = Integer.valueOf(exProps.getProperty("y", Integer.toString(y)));
			font2 = exProps.getProperty("font2");
			font2Bold = Boolean.valueOf(exProps.getProperty("font2Bold"));
			font2Italic = Boolean.valueOf(exProps.getProperty("font2Italic"));
			font2Size = Integer.valueOf(exProps.getProperty("font2Size", Integer.toString(font2Size)));
			font2Color = exProps.getProperty("font2Color");
			text2 = exProps.getProperty("text2");
			text2Centered = Boolean.valueOf(exProps.getProperty("text2Centered"));
                        x2 = Integer.valueOf(exProps.getProperty("x2", Integer.toString(x2)));
			y2 = Integer.valueOf(exProps.getProperty("y2", Integer.toString(y2)));
 		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Every string field except logoFile must be non-null here, because Properties rejects null
	 * values with a NullPointerException. A null logoFile is left out of the file.
	 */
	public void saveAllToIniFile() throws IOException {	
		try {
			// Opening the stream creates the file, or empties an existing one, before any property
			// is set.
			OutputStream os = new FileOutputStream(exConfigPath);
			Properties exProps = new Properties();
			
			exProps.setProperty("infile", infile);
			// A null logoFile is skipped here just as getParamsList skips it, and a later load
			// reads the absent key back as null.
			if (logoFile != null) {
				exProps.setProperty("logoFile", logoFile);
			}
			exProps.setProperty("outfile", outfile);
			exProps.setProperty("xLogo", Integer.toString(xLogo));
			exProps.setProperty("yLogo", Integer.toString(yLogo));
			exProps.setProperty("wLogo", Integer.toString(wLogo));
			exProps.setProperty("hLogo", Integer.toString(hLogo));
			exProps.setProperty("font", font);
			exProps.setProperty("fontBold", Boolean.toString(fontBold));
			exProps.setProperty("fontItalic", Boolean.toString(fontItalic));
			exProps.setProperty("fontSize", Integer.toString(fontSize));
			exProps.setProperty("fontColor", fontColor);
			exProps.setProperty("text", text);
			exProps.setProperty("textCentered", Boolean.toString(textCentered));
			exProps.setProperty("x", Integer.toString(x));
			exProps.setProperty("y", Integer.toString(y));
			exProps.setProperty("font2", font2);
			exProps.setProperty("font2Bold", Boolean.toString(font2Bold));
			exProps.setProperty("font2Italic", Boolean.toString(font2Italic));
			exProps.setProperty("font2Size", Integer.toString(font2Size));
			exProps.setProperty("font2Color", font2Color);
			exProps.setProperty("text2", text2);
			exProps.setProperty("text2Centered", Boolean.toString(text2Centered));
                        exProps.setProperty("x2", Integer.toString(x2));
			exProps.setProperty("y2", Integer.toString(y2));
			
			// store writes a date comment line and then the entries, escaping characters outside
			// ISO 8859-1. Properties is a hash table, so the key order in the file is not fixed.
			exProps.store(os, null);
			os.flush();
			os.close();
		} catch (IOException io) {			
			io.printStackTrace();
		}
	}
	
	/**
	 * Returns this same instance, not a copy, so changes made through the result affect the
	 * original.
	 */
	public final ExLogoParams getExLogoParams() {
		
		return this;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(final String[]  args) {

		// Using the class here runs its static block first, so a standalone run sets up the home
		// folder before the instance is built and its defaults are printed through the Lombok
		// toString.
		ExLogoParams ehp = new ExLogoParams().getExLogoParams();
		System.out.println(ehp);
		
	}

}
