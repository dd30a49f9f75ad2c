package com.midanix.components.misc;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.form.AbstractAplDialog;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;

/**
 * Controles de un diálogo que se activan y desactivan juntos, por ejemplo mientras se cargan datos.
 * La lista se forma recorriendo los componentes del diálogo: se entra en los contenedores de las
 * clases padre (y en los paneles de desplazamiento, pestañas y divisiones que los envuelven) y se
 * guardan los componentes de las clases desactivables, sin entrar en ellos.
 */
public class ComponentList extends ArrayList<Component> {

	private static final long serialVersionUID = -5283146013549628121L;

	/**
	 * The dialog is not serialized with the list; after deserialization this field is null.
	 */
	private final transient AbstractAplDialog owner;

	private final List<Class<?>> padres;

	/**
	 * Empty until setDesactivables is called, so iniciarLista collects nothing before that.
	 */
	private final List<Class<?>> desactivables = new ArrayList<>();

	/**
	 * Crea la lista de controles de un diálogo.
	 *
	 * @param owner Diálogo dueño de los controles.
	 * @param padres Nombres de las clases de los contenedores que se recorren.
	 */
	public ComponentList(final AbstractAplDialog owner, final String[] padres) {
		this.owner = owner;
		this.padres = getClases(padres);
	}

	/**
	 * Establece las clases de los componentes que forman la lista; también cuentan sus subclases.
	 *
	 * @param clases Nombres de las clases. Los que no existen se ignoran.
	 */
	public void setDesactivables(final String[] clases) {
		desactivables.clear();
		desactivables.addAll(getClases(clases));
	}

	/** Forma de nuevo la lista con los componentes que tiene el diálogo. */
	public void iniciarLista() {
		clear();
		recorrer(owner.getContentPane());
	}

	/** Habilita todos los controles. */
	public void activar() {
		// Every listed control is enabled, including one that was disabled on its own before.
		forEach(c -> c.setEnabled(true));
	}

	/** Deshabilita todos los controles. */
	public void desactivar() {
		forEach(c -> c.setEnabled(false));
	}

	private void recorrer(final Container contenedor) {
		for (final Component componente : contenedor.getComponents()) {
			// Checked before the container test: a matching component is added but never entered,
			// so its children never join the list.
			if (esDe(desactivables, componente)) {
				add(componente);
			} else if (componente instanceof Container && (esDe(padres, componente) || componente instanceof JScrollPane
					|| componente instanceof JViewport || componente instanceof JTabbedPane || componente instanceof JSplitPane)) {
				recorrer((Container) componente);
			}
		}
	}

	private static boolean esDe(final List<Class<?>> clases, final Component componente) {
		return clases.stream().anyMatch(c -> c.isInstance(componente));
	}

	private static List<Class<?>> getClases(final String[] nombres) {
		final List<Class<?>> clases = new ArrayList<>();
		for (final String nombre : nombres) {
			try {
				// Passing false only looks the class up without running its static initialization;
				// names this class's loader cannot see are logged and skipped.
				clases.add(Class.forName(nombre, false, ComponentList.class.getClassLoader()));
			} catch (final ClassNotFoundException e) {
				AplLogger.LOG.info("Clase de control inexistente: " + nombre);
			}
		}
		return clases;
	}
}
