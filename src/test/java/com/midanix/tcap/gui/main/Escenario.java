package com.midanix.tcap.gui.main;

import com.midanix.tcap.gui.Interfaz;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Apoyo de las pruebas del arranque: contesta solo los diálogos modales que abre el programa,
 * guarda sus mensajes y busca los componentes de los formularios por su nombre.
 */
final class Escenario extends Interfaz {

	/** Mensajes de los JOptionPane contestados, en orden. */
	final List<String> mensajes = new ArrayList<>();

	/** Botón que se pulsa en el siguiente JOptionPane (0 = el primero: Aceptar o Sí). */
	volatile int respuesta = 0;

	/** Cómo se contesta un diálogo que no es un JOptionPane (SeleccionarInicio, DobleAutenticacion...). */
	volatile Consumer<JDialog> otroDialogo = d -> { };

	/**
	 * A Swing Timer fires on the event thread, so every 150 ms the dialogs are inspected there.
	 */
	private final Timer timer = new Timer(150, e -> contestar());

	Escenario() {
		timer.start();
	}

	void parar() {
		timer.stop();
	}

	synchronized String ultimoMensaje() {
		// Null when no message has been answered yet; synchronized because the timer adds to the
		// list.
		return mensajes.isEmpty() ? null : mensajes.get(mensajes.size() - 1);
	}

	private void contestar() {
		// Primero los mensajes: mientras uno está abierto, el diálogo que lo abrió espera.
		for (final Window ventana : Window.getWindows()) {
			// Only showing dialogs count, since getWindows also returns windows that were hidden.
			final JOptionPane pane = ventana instanceof JDialog && ventana.isShowing() ? buscar((JDialog) ventana, JOptionPane.class) : null;
			if (pane != null) {
				synchronized (this) {
					mensajes.add(String.valueOf(pane.getMessage()));
				}
				final List<AbstractButton> botones = todos(pane, AbstractButton.class);
				final int pulsar = respuesta;
				// Reset after every answer, so any other button applies to the next JOptionPane
				// only.
				respuesta = 0;
				// Out-of-range answers click the last button, e.g. 5 on a Yes/No pane clicks No.
				botones.get(Math.min(pulsar, botones.size() - 1)).doClick();
				// One dialog per tick; any others are answered on later ticks.
				return;
			}
		}
		for (final Window ventana : Window.getWindows()) {
			if (ventana instanceof JDialog dialogo && dialogo.isShowing()) {
				// Fuera del evento del temporizador: si la acción abre otro diálogo modal, el
				// temporizador sigue contestando.
				SwingUtilities.invokeLater(() -> otroDialogo.accept(dialogo));
				return;
			}
		}
	}

	static void escribir(final Container raiz, final String nombre, final String texto) {
		componente(raiz, nombre, JTextComponent.class).setText(texto);
	}

	/** Pulsa el botón aunque esté deshabilitado a la espera de una tecla, como si se hubiera escrito. */
	static void pulsar(final Container raiz, final String nombre) {
		final AbstractButton boton = componente(raiz, nombre, AbstractButton.class);
		// doClick does nothing on a disabled button, so it is enabled first.
		boton.setEnabled(true);
		boton.doClick();
	}

	/** Espera, mirando el estado en el hilo de eventos, a que se cumpla la condición. */
	static void esperar(final BooleanSupplier condicion, final long milisegundos) {
		// The condition is checked every 100 ms up to the deadline, e.g. 20000 ms gives about 200
		// checks.
		final long fin = System.currentTimeMillis() + milisegundos;
		while (!enEdt(() -> condicion.getAsBoolean())) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("No se cumple la condición esperada en " + milisegundos + " ms");
			}
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				// When interrupted, it returns without failing even though the condition may not
				// hold, and keeps the interrupt flag set.
				return;
			}
		}
	}
}
