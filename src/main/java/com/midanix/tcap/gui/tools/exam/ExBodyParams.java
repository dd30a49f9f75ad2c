/*
 * Holds the settings for the external `image_body` program, turns them into its command-line
 * argument list, and loads them from or saves them to `config_tcap_body.ini` in the program's home
 * directory. The static block sets up the home directory first when the class runs on its own,
 * since the path fields below depend on it. Fields keep their built-in defaults until
 * `loadAllFromIniFile` is called.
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

@Getter
@Setter
@ToString
public class ExBodyParams {
    // Arrancada sola (main), la carpeta personal del programa (~/.tcap) aún no está configurada
    static {
        // Static initializers run in source order, so this runs before `TCAP_HOME` reads the home
        // directory.
        if (Misc.getHomeDir() == null) {
            TCapMisc.configure(null);
        }
    }

    private final String exConfigPath = Paths.get(Misc.getHomeDir(), "config_tcap_body.ini").toString();

    public static final String TCAP_HOME = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();
    /**
     * Resolved against the process working directory, unlike `TCAP_HOME`, which sits under the
     * home directory.
     */
    private static final String TCAP_FOLDER = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
    private static final String IMAGE_BODY = Misc.getExe(Paths.get(TCAP_FOLDER, "image_body").toString());

    private String infile = "";
    private String outfile = "";
    private String html = "";
    private String css = "";
    /**
     * Defaults used until an ini file is loaded, all in whole numbers.
     */
    private int x = 100;
    private int y = 1400;
    private int width = 1920;
    private int height = 1940;

    /**
     * Builds the program path followed by flag/value pairs in a fixed order; with the defaults the
     * tail is `--x 100 --y 1400 --width 1920 --height 1940`, each token a separate element.
     */
    public final List<String> getParamsList() {
        List<String> paramsList = new ArrayList<>();
        paramsList.add(IMAGE_BODY);
        paramsList.add("--infile");
        paramsList.add(infile);
        paramsList.add("--outfile");
        paramsList.add(outfile);
        paramsList.add("--html");
        paramsList.add(html);
        paramsList.add("--css");
        paramsList.add(css);
        paramsList.add("--x");
        paramsList.add(String.valueOf(x));
        paramsList.add("--y");
        paramsList.add(String.valueOf(y));
        paramsList.add("--width");
        paramsList.add(String.valueOf(width));
        paramsList.add("--height");
        paramsList.add(String.valueOf(height));
        
        return paramsList;
    }

    public void loadAllFromIniFile() {
        // An unreadable or missing file is only printed, and every field keeps its previous value.
        try (InputStream input = new FileInputStream(exConfigPath)) {
            Properties exProps = new Properties();
            exProps.load(input);
            // Each key is expected: a missing text key sets its field to null, and a missing or
            // non-numeric number key throws `NumberFormatException`, which the catch does not
            // cover.
            infile = exProps.getProperty("infile");
            outfile = exProps.getProperty("outfile");
            html = exProps.getProperty("html");
            css = exProps.getProperty("css");
            x = Integer.valueOf(exProps.getProperty("x"));
            y = Integer.valueOf(exProps.getProperty("y"));
            width = Integer.valueOf(exProps.getProperty("width"));
            height = Integer.valueOf(exProps.getProperty("height"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveAllToIniFile() throws IOException {
        try (OutputStream os = new FileOutputStream(this.exConfigPath)) {
            Properties exProps = new Properties();
            // Writes all eight keys that the load method reads back.
            exProps.setProperty("infile", infile);
            exProps.setProperty("outfile", outfile);
            exProps.setProperty("html", html);
            exProps.setProperty("css", css);
            exProps.setProperty("x", Integer.toString(x));
            exProps.setProperty("y", Integer.toString(y));
            exProps.setProperty("width", Integer.toString(width));
            exProps.setProperty("height", Integer.toString(height));
            
            exProps.store(os, null);
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this same instance, not a copy.
     */
    public final ExBodyParams getExBodyParams() {
        return this;
    }

    public static void main(final String[] args) {
        // Prints the Lombok `toString` of a fresh instance, which shows the defaults because the
        // ini file is not loaded.
        ExBodyParams ehp = new ExBodyParams().getExBodyParams();
        System.out.println(ehp);
    }

}
