package com.midanix.tcap.gui;

import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Lo común de los apoyos de las pruebas de pantallas, que lo heredan: el esquema propio en el servidor
 * local, buscar los componentes de los formularios y actuar en el hilo de eventos.
 */
public class Interfaz {

	/** El servidor de EsquemaPrueba, listo para añadirle el esquema. */
	public static final String SERVIDOR = EsquemaPrueba.SERVIDOR + "/";

	public static final String CLAVE_ROOT = EsquemaPrueba.CLAVE_ROOT;

	protected Interfaz() {
	}

	/**
	 * Crea de nuevo el esquema con su primer usuario (la cuenta de ese correo, clave 1234), como la
	 * pantalla de crear la base de datos.
	 */
	public static void crearEsquema(final String esquema, final String correo) throws SQLException {
		// Dropped first, so each run starts from an empty schema that is then migrated.
		EsquemaPrueba.root("DROP DATABASE IF EXISTS " + esquema);
		EsquemaPrueba.migrar(esquema, correo);
	}

	/** El programa trabaja en ese esquema como root. */
	protected static void usarEsquema(final String esquema) {
		// Sets TCap's static connection fields and the MariaDbTools schema together, so both name
		// the same schema.
		TCap.URL = SERVIDOR + esquema;
		TCap.USER = "root";
		TCap.PASSWORD = CLAVE_ROOT;
		MariaDbTools.setSchema(esquema);
	}

	/**
	 * El componente de ese nombre (el que le pone el formulario .jfd); en una pantalla se busca en su
	 * panel, que la ventana principal pone en el suyo.
	 */
	public static <T extends Component> T componente(final Container raiz, final String nombre, final Class<T> tipo) {
		// Windows are searched from their content pane.
		if (raiz instanceof RootPaneContainer pantalla) {
			return componente(pantalla.getContentPane(), nombre, tipo);
		}
		for (final Component hijo : raiz.getComponents()) {
			// Both name and type must match. A same-named component of another type is skipped,
			// but its children are still searched. The search is depth-first, the first match
			// wins, and it returns null when nothing matches.
			if (nombre.equals(hijo.getName()) && tipo.isInstance(hijo)) {
				return tipo.cast(hijo);
			}
			if (hijo instanceof Container contenedor) {
				final T encontrado = componente(contenedor, nombre, tipo);
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}

	public static void enEdt(final Runnable accion) {
		// invokeAndWait cannot be called from the event thread, so the action runs inline there.
		if (SwingUtilities.isEventDispatchThread()) {
			accion.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(accion);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (final InvocationTargetException e) {
			// Exceptions from the action reach the caller wrapped, keeping their cause.
			throw new IllegalStateException(e.getCause());
		}
	}

	public static <T> T enEdt(final Supplier<T> valor) {
		final AtomicReference<T> resultado = new AtomicReference<>();
		// Carries the value back from the event thread. It stays null if the wait was interrupted.
		enEdt(() -> resultado.set(valor.get()));
		return resultado.get();
	}

	/** El primer componente de ese tipo dentro de la raíz, o null. */
	public static <T extends Component> T buscar(final Container raiz, final Class<T> tipo) {
		final List<T> lista = todos(raiz, tipo);
		return lista.isEmpty() ? null : lista.get(0);
	}

	/** Todos los componentes de ese tipo dentro de la raíz, en orden. */
	public static <T extends Component> List<T> todos(final Container raiz, final Class<T> tipo) {
		final List<T> lista = new ArrayList<>();
		for (final Component hijo : raiz.getComponents()) {
			if (tipo.isInstance(hijo)) {
				lista.add(tipo.cast(hijo));
			}
			if (hijo instanceof Container contenedor) {
				lista.addAll(todos(contenedor, tipo));
			}
		}
		return lista;
	}
}
