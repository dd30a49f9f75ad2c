/*
 * Tests ShowHelp in two ways. One starts its main with -url, finds the showing JFrame that
 * contains an XHTMLPanel and checks the loaded document. The other calls checkHTML on well-formed
 * and on unclosed markup. buscar walks the component tree depth first to find the panel.
 */
package com.midanix.tcap.gui.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.xhtmlrenderer.simple.XHTMLPanel;

class ShowHelpTest {

	/** El visor arrancado por su main() con la opción -url muestra ese recurso HTML en una ventana. */
	@Test
	void mainMuestraElHtmlDeLaOpcionUrl() throws Exception {
		// invokeAndWait returns only after main has run on the EDT, before the windows are
		// searched.
		SwingUtilities.invokeAndWait(() -> ShowHelp.main(new String[] { "-url", "/etc/html/attached.html" }));
		final JFrame[] ventana = new JFrame[1];
		final XHTMLPanel[] panel = new XHTMLPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			// Every window is scanned, and the last showing frame with a panel is kept.
			for (final Window w : Window.getWindows()) {
				if (w instanceof JFrame frame && frame.isShowing() && buscar(frame.getContentPane()) != null) {
					ventana[0] = frame;
					panel[0] = buscar(frame.getContentPane());
				}
			}
		});
		assertNotNull(ventana[0]);
		// A piece of text from the resource confirms that the panel loaded that document.
		assertTrue(panel[0].getDocument().getDocumentElement().getTextContent().contains("#table#"));
		// Disposing the frame keeps it from outliving the test.
		SwingUtilities.invokeAndWait(() -> ventana[0].dispose());
	}

	/** Propiedades solo acepta un cuerpo de mensaje que sea XHTML bien formado. */
	@Test
	void checkHtmlRechazaLasEtiquetasSinCerrar() {
		assertTrue(ShowHelp.checkHTML("<p>Nota: <b>8,5</b></p>"));
		// The unclosed b tag makes the markup ill-formed, so the check must fail.
		assertFalse(ShowHelp.checkHTML("<p>Nota: <b>8,5</p>"));
	}

	/**
	 * Returns the first XHTMLPanel found depth first, or null if there is none.
	 */
	private static XHTMLPanel buscar(final Container raiz) {
		for (final Component hijo : raiz.getComponents()) {
			if (hijo instanceof XHTMLPanel panel) {
				return panel;
			}
			// The subtree is searched twice, once to test for a panel and again to return it.
			if (hijo instanceof Container contenedor && buscar(contenedor) != null) {
				return buscar(contenedor);
			}
		}
		return null;
	}
}
