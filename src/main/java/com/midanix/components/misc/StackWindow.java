package com.midanix.components.misc;

import com.midanix.base.aspect.AplLogger;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Ventana que recoge las excepciones no capturadas de la aplicación. Cada excepción se registra en
 * el log y su traza se añade al texto de la ventana, que se muestra delante de las demás.
 */
public class StackWindow extends JFrame implements Thread.UncaughtExceptionHandler {

	private static final long serialVersionUID = -2215935706346426711L;

	private final JTextArea texTraza = new JTextArea();

	/**
	 * Crea la ventana, oculta hasta la primera excepción.
	 *
	 * @param titulo Título de la ventana.
	 * @param ancho Ancho de la ventana.
	 * @param alto Alto de la ventana.
	 */
	public StackWindow(final String titulo, final int ancho, final int alto) {
		super(titulo);
		texTraza.setEditable(false);
		texTraza.setFont(new Font(Font.MONOSPACED, Font.PLAIN, texTraza.getFont().getSize()));
		getContentPane().add(new JScrollPane(texTraza));
		// Closing only hides the window, so later exceptions keep adding to the same text.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setSize(ancho, alto);
		setLocationRelativeTo(null);
	}

	@Override
	public void uncaughtException(final Thread hilo, final Throwable e) {
		// The exception is logged before Swing is touched, so the trace is kept even if the window
		// cannot show it.
		AplLogger.LOG.error("Excepción no capturada en " + hilo.getName(), e);
		final StringWriter traza = new StringWriter();
		e.printStackTrace(new PrintWriter(traza));
		final String texto = Misc.buildString(hilo.getName(), ": ", traza, "\n");
		// Swing components may only be changed on the event dispatch thread. Other threads queue
		// the update instead.
		if (SwingUtilities.isEventDispatchThread()) {
			mostrar(texto);
		} else {
			SwingUtilities.invokeLater(() -> mostrar(texto));
		}
	}

	/** Añade la traza al final del texto y muestra la ventana. */
	private void mostrar(final String texto) {
		texTraza.append(texto);
		// Moving the caret to the end scrolls the area to the newest trace.
		texTraza.setCaretPosition(texTraza.getDocument().getLength());
		setVisible(true);
		toFront();
	}
}
