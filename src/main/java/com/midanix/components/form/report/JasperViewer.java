package com.midanix.components.form.report;

import com.midanix.components.misc.Misc;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;

/**
 * Visor modal de informes. Se muestra al crearlo y se cierra con el botón de cerrar de la ventana o
 * con la tecla Escape.
 */
public class JasperViewer extends JDialog {

	private static final long serialVersionUID = -5263095862412837046L;

	/**
	 * Crea el visor y lo muestra.
	 * 
	 * @param padre Ventana padre.
	 * @param jasperPrint Informe que se muestra.
	 * @param titulo Título de la ventana.
	 */
	public JasperViewer(final Window padre, final JasperPrint jasperPrint, final String titulo) {
		// Modal, so the viewer also works when its owner is a frame blocked by another modal
		// dialog; the constructor returns once the viewer is closed.
		super(padre, titulo, ModalityType.APPLICATION_MODAL);
		// Closing from the title bar releases the dialog, the same as Escape.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().add(new JRViewer(jasperPrint, Misc.getLocale()), BorderLayout.CENTER);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the viewer has the
		// focus.
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Nine tenths of the usable screen, centred on the parent.
		Rectangle pantalla = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Multiplying before dividing keeps integer precision: 1920 by 1040 usable pixels gives
		// 1728 by 936.
		setSize(pantalla.width * 9 / 10, pantalla.height * 9 / 10);
		setLocationRelativeTo(padre);
		// Shown last because a modal dialog blocks here until it is closed.
		setVisible(true);
	}
}
