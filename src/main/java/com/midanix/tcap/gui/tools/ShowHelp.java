/*
 * Shows help either by handing a URL to Misc.openURL or by rendering an XHTML document in a
 * maximized frame using an xhtmlrenderer XHTMLPanel. In the frame, links starting with "http" are
 * opened externally and the panel reloads urlPrevious, the first document loaded; other links
 * navigate inside the panel. A bottom bar holds a hidden print button, and a shared key handler
 * closes the frame on action 1 or clicks print on action 17. checkHTML is a static helper that
 * tests whether a fragment parses as XHTML, and main chooses a constructor from command-line
 * options.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

public class ShowHelp implements ActionListener {

    private JButton btnImprimir;
    private JFrame frame;
    /**
     * Assigned only once, in runInFrame, to the initial document, so an external link click always
     * returns the panel to the start page rather than the page last viewed.
     */
    private String urlPrevious;
    private XHTMLPanel panel;
    /**
     * Created when the field is initialized, so it exists before any constructor registers it on
     * components.
     */
    private KeyListener keyHandler = new KeyHandler();

    public ShowHelp(final String url) {
        Misc.openURL(url);
    }

    public ShowHelp(final File file, final String title) {
        try {
            runInFrame(file.toURI().toURL().toString(), title);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public ShowHelp(final String urlString, final String title) {
        // The path is resolved as a class-path resource relative to this class before being
        // rendered.
        runInFrame(getClass().getResource(urlString).toString(), title);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        e.getSource();
    }

    /**
     * Wraps the fragment in an XHTML 1.0 Strict prolog and an html element and parses it into a
     * throwaway panel; any exception during parsing gives false.
     */
    public static boolean checkHTML(final String html) {
        final String header =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\">";
        final String foot = "</html>";

        try {
            XHTMLPanel panel = new XHTMLPanel();
            panel.setDocumentFromString(header + html + foot, null, new XhtmlNamespaceHandler());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Construye barra de botones.
     *
     * @return Barra creada.
     */
    public final JPanel getComponents() {

        final JPanel panel = new JPanel();
        // One column that grows to the full width and a single centered row.
        panel.setLayout(new MigLayout("insets 0,hidemode 3", "unrel[grow,fill]unrel", "unrel[center]unrel"));

        // Button para imprimir.
        btnImprimir = new JButton();
        MiscComponent.setButtonIcon(btnImprimir, "imprimir22");
        btnImprimir.addActionListener(this);
        btnImprimir.addKeyListener(keyHandler);
        btnImprimir.setBorder(BorderFactory.createEmptyBorder());
        btnImprimir.setBorderPainted(false);
        btnImprimir.setContentAreaFilled(false);
        btnImprimir.setFocusPainted(false);
        btnImprimir.setVisible(false); // TODO Programar imprimir.
        // The tooltip shows the key for action 17, the same code KeyHandler maps to clicking this
        // button.
        MiscComponent.setToolTip(btnImprimir, Misc.getBundle("Notas.btnImprimir.toolTipText",
                AbstractKeyHandler.getText(17)));
        panel.add(btnImprimir, "cell 0 0");

        return panel;
    }

    public static void main(final String[] args) {

        try {

            // Arrancado solo, sin TCap: los textos de las opciones salen del fichero de idiomas.
            TCapMisc.configure(null);

            Options opt = new Options();

            opt.addOption("help", false, Misc.getBundle("Main.show"));
            opt.addOption("url", true, Misc.getBundle("Main.showHelp.url"));

            DefaultParser parser = new DefaultParser();
            CommandLine cl = parser.parse(opt, args);

            // The help option prints usage and exits with JFrame.NORMAL, whose value is 0.
            if (cl.hasOption("help")) {

                HelpFormatter f = new HelpFormatter();
                f.printHelp("ShowHelp", opt);
                System.exit(JFrame.NORMAL);

            } else if (cl.hasOption("url")) {

                // The url value is loaded as a class-path resource and the frame gets a null
                // title; with no options the single-argument constructor passes null to
                // Misc.openURL.
                new ShowHelp(cl.getOptionValue("url"), null);

            } else {

                new ShowHelp(null);

            }

        } catch (ParseException e) {
            // Only option-parsing errors are caught here; they are logged and the program does
            // nothing else.
            AplLogger.LOG.error(e.getLocalizedMessage());
        }
    }

    private void runInFrame(final String url, final String title) {

        panel = new XHTMLPanel();

        try {

            panel.addMouseTrackingListener(new LinkListener() {
                @Override
                public void linkClicked(final BasicPanel panel, final String uri) {

                    // The "http" prefix also matches "https"; the panel reloads urlPrevious and
                    // the link opens through Misc.openURL instead of inside the panel.
                    if (uri.startsWith("http")) {
                        panel.setDocument(urlPrevious);
                        Misc.openURL(uri);
                        return;
                    } else {
                        super.linkClicked(panel, uri);
                    }
                }
            });

            // If loading fails the error is only logged, and the frame is still built and shown.
            panel.setDocument(url);

            urlPrevious = url;

        } catch (Exception e) {
            AplLogger.LOG.error(e.getLocalizedMessage());
        }

        frame = new JFrame(title);

        frame.getContentPane().add(new FSScrollPane(panel));
        frame.getContentPane().add(getComponents(), BorderLayout.SOUTH);

        frame.addKeyListener(keyHandler);
        frame.pack();

        // Closing runs windowClosing, which disposes only this frame; the application-exclude
        // setting keeps the frame usable while an application-modal dialog is open.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent evt) {
                frame.dispose();
            }
        });

        // Maximizar pantalla.
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

        frame.setVisible(true);
    }

    private class KeyHandler extends AbstractKeyHandler {

        @Override
        public void keyPressed(final KeyEvent e) {
            // Codes -1 and unknown codes return without consuming the event; codes 1 and 17 fall
            // through to consume it.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case -1:
                    return;
                case 1:
                    frame.dispose();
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
}
