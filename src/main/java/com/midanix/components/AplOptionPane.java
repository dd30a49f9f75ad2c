package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Mensaje de la aplicación con los botones de una {@link Opcion}, en el idioma del fichero de los
 * componentes. La respuesta es la posición del botón pulsado, empezando en 0, o
 * {@link JOptionPane#CLOSED_OPTION} si se cierra la ventana. Los textos largos se parten en líneas
 * del ancho {@link MiscComponent#getOptionPaneSize()}.
 */
public class AplOptionPane extends JOptionPane implements OptionDialog<Integer> {

	private static final long serialVersionUID = -6436409014452452154L;

	/** Botones del mensaje. */
	public enum Opcion {

		/** Sí (0) y No (1). */
		YES_NO("si", "no"),
		/** Sí (0), No (1) y Cancelar (2). */
		YES_NO_CANCEL("si", "no", "cancelar"),
		/** Aceptar (0) y Cancelar (1). */
		OK_CANCEL("aceptar", "cancelar"),
		/** Continuar (0). */
		CONTINUE("continuar"),
		/** Los botones dados con {@link #setValues(Object[], char...)}. */
		CUSTOM;

		/** Claves de los textos de los botones en el fichero de idiomas de los componentes. */
		private final String[] claves;

		/**
		 * These values belong to the enum constant itself, so texts set on CUSTOM are shared by
		 * every dialog and stay until the next setValues.
		 */
		private Object[] textos = new Object[0];

		private char[] mnemonicos = new char[0];

		Opcion(final String... claves) {
			this.claves = claves;
		}

		/**
		 * Establece los botones de la opción {@link #CUSTOM}.
		 *
		 * @param textos Textos de los botones.
		 * @param mnemonicos Mnemónico de cada botón, en el mismo orden.
		 */
		public void setValues(final Object[] textos, final char... mnemonicos) {
			// The copies keep the buttons unchanged if the caller later edits its arrays; a null
			// array throws NullPointerException.
			this.textos = textos.clone();
			this.mnemonicos = mnemonicos.clone();
		}

		private JButton[] getBotones() {
			// Only CUSTOM has no keys, so its button count comes from the texts: 3 texts and 2
			// mnemonics give 3 buttons, the third without a mnemonic.
			final int total = claves.length == 0 ? textos.length : claves.length;
			final JButton[] botones = new JButton[total];
			for (int i = 0; i < total; i++) {
				if (claves.length == 0) {
					botones[i] = new JButton(String.valueOf(textos[i]));
					if (i < mnemonicos.length) {
						// setMnemonic takes a key code, not a character, so the char is converted
						// first.
						botones[i].setMnemonic(KeyEvent.getExtendedKeyCodeForChar(mnemonicos[i]));
					}
				} else {
					// Keys are read as AplOptionPane.<key> and AplOptionPane.<key>.mnemonic, for
					// example AplOptionPane.si.
					botones[i] = new JButton(Misc.getComponentBundle("AplOptionPane." + claves[i]));
					botones[i].setMnemonic(Misc.getMnemonic(Misc.getComponentBundle("AplOptionPane." + claves[i] + ".mnemonic")));
				}
			}
			return botones;
		}
	}

	private final transient Component parent;

	private final String title;

	/** Ajustar el texto al ancho del mensaje. */
	private final boolean ajustar;

	/**
	 * Crea un mensaje con el botón Aceptar.
	 *
	 * @param parent Componente sobre el que se muestra.
	 * @param message Mensaje.
	 * @param title Título.
	 * @param messageType Tipo de mensaje de {@link JOptionPane}.
	 */
	public AplOptionPane(final Component parent, final Object message, final String title, final int messageType) {
		this(parent, message, title, messageType, null, 0);
	}

	/**
	 * Crea un mensaje con los botones de una opción.
	 *
	 * @param parent Componente sobre el que se muestra.
	 * @param message Mensaje.
	 * @param title Título.
	 * @param messageType Tipo de mensaje de {@link JOptionPane}.
	 * @param opcion Botones; {@code null} para el botón Aceptar.
	 * @param defaultOption Posición del botón por defecto.
	 */
	public AplOptionPane(final Component parent, final Object message, final String title, final int messageType, final Opcion opcion,
			final int defaultOption) {
		this(parent, message, title, messageType, opcion, defaultOption, true);
	}

	private AplOptionPane(final Component parent, final Object message, final String title, final int messageType, final Opcion opcion,
			final int defaultOption, final boolean ajustar) {
		super(message, messageType, DEFAULT_OPTION);
		this.parent = parent;
		this.title = title;
		this.ajustar = ajustar;
		final JButton[] botones = opcion == null ? new JButton[] { new JButton(Misc.getComponentBundle("AplOptionPane.aceptar")) }
				: opcion.getBotones();
		for (final JButton boton : botones) {
			// The pane gives Component options no action, so each button stores itself as the
			// value; that closes the dialog, and getValue maps the button back to its position.
			boton.addActionListener(e -> setValue(boton));
		}
		setOptions(botones);
		// Out-of-range defaults are clamped: 5 with YES_NO selects No (1), and -1 selects Sí (0).
		setInitialValue(botones[Math.max(0, Math.min(defaultOption, botones.length - 1))]);
	}

	/**
	 * Muestra un mensaje con el botón Aceptar.
	 *
	 * @return 0, o {@link JOptionPane#CLOSED_OPTION} si se cierra la ventana.
	 */
	public static int showDialog(final Component parent, final Object message, final String title, final int messageType) {
		return showDialog(parent, message, title, messageType, true);
	}

	/**
	 * Muestra un mensaje con el botón Aceptar.
	 *
	 * @param ajustar {@code false} para respetar las líneas del mensaje sin partirlas.
	 *
	 * @return 0, o {@link JOptionPane#CLOSED_OPTION} si se cierra la ventana.
	 */
	public static int showDialog(final Component parent, final Object message, final String title, final int messageType, final boolean ajustar) {
		final AplOptionPane pane = new AplOptionPane(parent, message, title, messageType, null, 0, ajustar);
		pane.showDialog();
		return pane.getValue();
	}

	/**
	 * Muestra un mensaje con los botones de una opción.
	 *
	 * @return La posición del botón pulsado, o {@link JOptionPane#CLOSED_OPTION} si se cierra la
	 *         ventana.
	 */
	public static int showDialog(final Component parent, final Object message, final String title, final int messageType, final Opcion opcion,
			final int defaultOption) {
		final AplOptionPane pane = new AplOptionPane(parent, message, title, messageType, opcion, defaultOption);
		pane.showDialog();
		return pane.getValue();
	}

	/**
	 * Muestra el mensaje y espera la respuesta; desde otro hilo se muestra en el de eventos.
	 */
	@Override
	public void showDialog() {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				// Blocks until the dialog closes on the event thread, so the caller can read the
				// value right after.
				SwingUtilities.invokeAndWait(this::showDialog);
			} catch (final InterruptedException e) {
				// Keeps the interrupt flag set for the caller instead of swallowing it.
				Thread.currentThread().interrupt();
			} catch (final InvocationTargetException e) {
				// Rethrows a failure inside the dialog as unchecked, keeping its original cause.
				throw new IllegalStateException(e.getCause());
			}
			return;
		}
		final JDialog dialog = createDialog(parent, title);
		// The dialog from createDialog is modal, so this blocks until a button or the close box
		// ends it.
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * Obtiene la respuesta.
	 *
	 * @return La posición del botón pulsado, o {@link JOptionPane#CLOSED_OPTION} si no se ha pulsado
	 *         ninguno.
	 */
	@Override
	public Integer getValue() {
		// The stored value is the clicked button; closing the window leaves another value, which
		// indexOf does not find.
		final int index = Arrays.asList(getOptions()).indexOf(super.getValue());
		return index == -1 ? CLOSED_OPTION : index;
	}

	@Override
	public int getMaxCharactersPerLineCount() {
		// Without a font there are no metrics, so the standard limit applies, as it does when
		// ajustar is false.
		if (!ajustar || getFont() == null) {
			return super.getMaxCharactersPerLineCount();
		}
		// Characters per line are the width divided by the width of 'n': 400 px with an 8 px 'n'
		// gives 50. The result is at least 1 when the width is under one character.
		return Math.max(1, MiscComponent.getOptionPaneSize() / getFontMetrics(getFont()).charWidth('n'));
	}
}
