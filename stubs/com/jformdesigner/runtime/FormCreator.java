/*
 * Sustituye a com.jformdesigner.runtime.FormCreator del runtime de JFormDesigner (jfd-loader), que
 * no sirve ningún repositorio. Construye los componentes Swing de un formulario jfd/*.jfd en el
 * formato propio del proyecto descrito en el README, con MigLayout.
 */
package com.jformdesigner.runtime;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Construye los componentes de un formulario y los entrega por nombre.
 */
public class FormCreator {

	/** Paquetes en los que se busca la clase de un elemento con nombre simple, por orden. */
	private static final String[] PAQUETES = { "javax.swing.", "com.midanix.components.",
			"com.midanix.components.table.", "net.atlanticbb.tantlinger.shef." };

	/** Atributos que no son propiedades del componente. */
	private static final Set<String> ATRIBUTOS_FORMULARIO = Set.of("name", "constraints", "layout", "border",
			"buttonGroup");

	/** Atributos que consume cada disposición; con otra disposición son propiedades del componente. */
	private static final Map<String, Set<String>> ATRIBUTOS_DISPOSICION = Map.of(
			"mig", Set.of("layoutConstraints", "columns", "rows"),
			"border", Set.of("hgap", "vgap"),
			"card", Set.of("hgap", "vgap"),
			"flow", Set.of("alignment", "hgap", "vgap"),
			"grid", Set.of("gridRows", "gridColumns", "hgap", "vgap"),
			"boxX", Set.of(),
			"boxY", Set.of());

	private final FormModel formulario;

	private final Map<String, Component> componentes = new HashMap<>();

	public FormCreator(final FormModel formulario) {
		this.formulario = formulario;
	}

	/**
	 * Construye el primer elemento del formulario, que ha de ser un JPanel.
	 */
	public JPanel createPanel() {
		final Element primero = primerHijo(formulario.getRaiz());
		if (primero == null) {
			throw new IllegalArgumentException("El formulario " + formulario.getRecurso() + " está vacío");
		}
		final Component panel = construir(primero, new HashMap<>());
		if (!(panel instanceof JPanel)) {
			throw new IllegalArgumentException("El primer elemento del formulario " + formulario.getRecurso()
					+ " no es un JPanel");
		}
		return (JPanel) panel;
	}

	/**
	 * Construye una instancia nueva del elemento de ese nombre, sea de primer nivel o anidado, y
	 * registra sus componentes en lugar de los de igual nombre construidos antes.
	 */
	public Component create(final String nombre) {
		final Element elemento = buscar(formulario.getRaiz(), nombre);
		if (elemento == null) {
			throw noExiste(nombre);
		}
		return construir(elemento, new HashMap<>());
	}

	public Component getComponent(final String nombre) {
		final Component componente = componentes.get(nombre);
		if (componente == null) {
			throw noExiste(nombre);
		}
		return componente;
	}

	public JButton getButton(final String nombre) {
		return get(nombre, JButton.class);
	}

	public JCheckBox getCheckBox(final String nombre) {
		return get(nombre, JCheckBox.class);
	}

	@SuppressWarnings("rawtypes")
	public JComboBox getComboBox(final String nombre) {
		return get(nombre, JComboBox.class);
	}

	public JEditorPane getEditorPane(final String nombre) {
		return get(nombre, JEditorPane.class);
	}

	public JLabel getLabel(final String nombre) {
		return get(nombre, JLabel.class);
	}

	@SuppressWarnings("rawtypes")
	public JList getList(final String nombre) {
		return get(nombre, JList.class);
	}

	public JPanel getPanel(final String nombre) {
		return get(nombre, JPanel.class);
	}

	public JPasswordField getPasswordField(final String nombre) {
		return get(nombre, JPasswordField.class);
	}

	public JProgressBar getProgressBar(final String nombre) {
		return get(nombre, JProgressBar.class);
	}

	public JRadioButton getRadioButton(final String nombre) {
		return get(nombre, JRadioButton.class);
	}

	public JScrollPane getScrollPane(final String nombre) {
		return get(nombre, JScrollPane.class);
	}

	public JSlider getSlider(final String nombre) {
		return get(nombre, JSlider.class);
	}

	public JSpinner getSpinner(final String nombre) {
		return get(nombre, JSpinner.class);
	}

	public JTabbedPane getTabbedPane(final String nombre) {
		return get(nombre, JTabbedPane.class);
	}

	public JTable getTable(final String nombre) {
		return get(nombre, JTable.class);
	}

	public JTextArea getTextArea(final String nombre) {
		return get(nombre, JTextArea.class);
	}

	public JTextField getTextField(final String nombre) {
		return get(nombre, JTextField.class);
	}

	public JTextPane getTextPane(final String nombre) {
		return get(nombre, JTextPane.class);
	}

	public JToggleButton getToggleButton(final String nombre) {
		return get(nombre, JToggleButton.class);
	}

	public JTree getTree(final String nombre) {
		return get(nombre, JTree.class);
	}

	// Metodos Privados

	private <T> T get(final String nombre, final Class<T> tipo) {
		final Component componente = getComponent(nombre);
		if (!tipo.isInstance(componente)) {
			throw new IllegalArgumentException("El componente '" + nombre + "' del formulario "
					+ formulario.getRecurso() + " es " + componente.getClass().getSimpleName() + ", no "
					+ tipo.getSimpleName());
		}
		return tipo.cast(componente);
	}

	private IllegalArgumentException noExiste(final String nombre) {
		return new IllegalArgumentException("No existe el componente '" + nombre + "' en el formulario "
				+ formulario.getRecurso());
	}

	private Component construir(final Element elemento, final Map<String, ButtonGroup> grupos) {
		final Component componente = instanciar(elemento.getTagName());
		final String nombre = atributo(elemento, "name");
		if (nombre != null) {
			componente.setName(nombre);
			componentes.put(nombre, componente);
		}
		final String disposicion = atributo(elemento, "layout");
		Set<String> consumidos = Set.of();
		if (disposicion != null) {
			consumidos = ATRIBUTOS_DISPOSICION.get(disposicion);
			if (consumidos == null) {
				// This stub builds only the seven layouts listed in ATRIBUTOS_DISPOSICION. Any
				// other layout key ends here with an exception. The JFormDesigner runtime can also
				// build other layout managers, such as GridBagLayout, so a form that uses one of
				// those loads there but not with this stub.
				throw error(elemento, "disposición desconocida '" + disposicion + "'");
			}
			((Container) componente).setLayout(crearDisposicion(disposicion, elemento, (Container) componente));
		}
		final String borde = atributo(elemento, "border");
		if (borde != null) {
			((JComponent) componente).setBorder(crearBorde(borde, elemento));
		}
		final String grupo = atributo(elemento, "buttonGroup");
		if (grupo != null) {
			grupos.computeIfAbsent(grupo, g -> new ButtonGroup()).add((AbstractButton) componente);
		}
		final NamedNodeMap atributos = elemento.getAttributes();
		for (int i = 0; i < atributos.getLength(); i++) {
			final Attr atributo = (Attr) atributos.item(i);
			if (!ATRIBUTOS_FORMULARIO.contains(atributo.getName()) && !consumidos.contains(atributo.getName())) {
				asignarPropiedad(componente, atributo.getName(), atributo.getValue(), elemento);
			}
		}
		for (Element hijo = primerHijo(elemento); hijo != null; hijo = siguiente(hijo)) {
			anadir((Container) componente, construir(hijo, grupos), atributo(hijo, "constraints"));
		}
		return componente;
	}

	private Component instanciar(final String clase) {
		final ClassLoader cargador = FormCreator.class.getClassLoader();
		final String[] candidatos = clase.indexOf('.') != -1 ? new String[] { "" } : PAQUETES;
		for (final String paquete : candidatos) {
			final Class<?> tipo;
			try {
				tipo = Class.forName(paquete + clase, true, cargador);
			} catch (final ClassNotFoundException e) {
				continue;
			}
			try {
				return (Component) tipo.getConstructor().newInstance();
			} catch (final Exception e) {
				throw new IllegalArgumentException("No se puede crear " + clase + " del formulario "
						+ formulario.getRecurso() + ": " + e, e);
			}
		}
		throw new IllegalArgumentException("Clase desconocida " + clase + " en el formulario " + formulario.getRecurso());
	}

	private LayoutManager crearDisposicion(final String disposicion, final Element elemento, final Container contenedor) {
		final int hgap = entero(elemento, "hgap", disposicion.equals("flow") ? 5 : 0);
		final int vgap = entero(elemento, "vgap", disposicion.equals("flow") ? 5 : 0);
		switch (disposicion) {
		case "mig":
			return new MigLayout(texto(elemento, "layoutConstraints"), texto(elemento, "columns"), texto(elemento, "rows"));
		case "border":
			return new BorderLayout(hgap, vgap);
		case "card":
			return new CardLayout(hgap, vgap);
		case "flow":
			final String alineacion = texto(elemento, "alignment");
			final int alinear = switch (alineacion) {
			case "", "center" -> FlowLayout.CENTER;
			case "left" -> FlowLayout.LEFT;
			case "right" -> FlowLayout.RIGHT;
			default -> throw error(elemento, "alineación desconocida '" + alineacion + "'");
			};
			return new FlowLayout(alinear, hgap, vgap);
		case "grid":
			return new GridLayout(entero(elemento, "gridRows", 1), entero(elemento, "gridColumns", 0), hgap, vgap);
		case "boxX":
			return new BoxLayout(contenedor, BoxLayout.X_AXIS);
		default:
			return new BoxLayout(contenedor, BoxLayout.Y_AXIS);
		}
	}

	/**
	 * "titled" deja un TitledBorder de título vacío; "titled t l b r" lo rodea por dentro con un
	 * margen vacío (CompoundBorder con el TitledBorder fuera).
	 */
	private Border crearBorde(final String borde, final Element elemento) {
		final String[] partes = borde.trim().split("\\s+");
		switch (partes[0]) {
		case "titled":
			return partes.length == 5 ? BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""),
					margen(partes, elemento)) : BorderFactory.createTitledBorder("");
		case "etched":
			return BorderFactory.createEtchedBorder();
		case "line":
			return BorderFactory.createLineBorder(Color.GRAY);
		case "empty":
			return margen(partes, elemento);
		default:
			throw error(elemento, "borde desconocido '" + borde + "'");
		}
	}

	private Border margen(final String[] partes, final Element elemento) {
		if (partes.length != 5) {
			throw error(elemento, "el margen necesita cuatro números");
		}
		return BorderFactory.createEmptyBorder(Integer.parseInt(partes[1]), Integer.parseInt(partes[2]),
				Integer.parseInt(partes[3]), Integer.parseInt(partes[4]));
	}

	private static void anadir(final Container padre, final Component hijo, final String restriccion) {
		if (padre instanceof JScrollPane) {
			((JScrollPane) padre).setViewportView(hijo);
		} else if (padre instanceof JTabbedPane) {
			((JTabbedPane) padre).addTab(restriccion == null ? "" : restriccion, hijo);
		} else if (restriccion == null) {
			padre.add(hijo);
		} else {
			padre.add(hijo, restriccion);
		}
	}

	private void asignarPropiedad(final Component componente, final String propiedad, final String valor,
			final Element elemento) {
		try {
			for (final PropertyDescriptor descriptor : Introspector.getBeanInfo(componente.getClass())
					.getPropertyDescriptors()) {
				final Method escritura = descriptor.getWriteMethod();
				if (descriptor.getName().equals(propiedad) && escritura != null) {
					escritura.invoke(componente, convertir(componente.getClass(), escritura.getParameterTypes()[0], valor));
					return;
				}
			}
		} catch (final IllegalArgumentException e) {
			throw error(elemento, "valor '" + valor + "' no válido para " + propiedad);
		} catch (final Exception e) {
			throw error(elemento, "no se puede asignar " + propiedad + ": " + e);
		}
		throw error(elemento, "propiedad desconocida " + propiedad);
	}

	/**
	 * Convierte el texto del atributo al tipo del setter. Un entero admite también el nombre de una
	 * constante int pública de la clase del componente (RIGHT, HORIZONTAL_SCROLLBAR_NEVER...).
	 */
	private static Object convertir(final Class<?> clase, final Class<?> tipo, final String valor) throws Exception {
		if (tipo == String.class) {
			return valor;
		} else if (tipo == int.class || tipo == Integer.class) {
			if (valor.matches("-?\\d+")) {
				return Integer.valueOf(valor);
			}
			try {
				final Field constante = clase.getField(valor);
				if (Modifier.isStatic(constante.getModifiers()) && constante.getType() == int.class) {
					return constante.getInt(null);
				}
			} catch (final NoSuchFieldException e) {
				// Ni número ni constante.
			}
			throw new IllegalArgumentException(valor);
		} else if (tipo == boolean.class || tipo == Boolean.class) {
			if (!valor.equals("true") && !valor.equals("false")) {
				throw new IllegalArgumentException(valor);
			}
			return Boolean.valueOf(valor);
		} else if (tipo == float.class || tipo == Float.class) {
			return Float.valueOf(valor);
		} else if (tipo == double.class || tipo == Double.class) {
			return Double.valueOf(valor);
		} else if (tipo == Dimension.class) {
			final int[] n = numeros(valor, 2);
			return new Dimension(n[0], n[1]);
		} else if (tipo == Insets.class) {
			final int[] n = numeros(valor, 4);
			return new Insets(n[0], n[1], n[2], n[3]);
		} else if (tipo == Color.class) {
			return Color.decode(valor);
		}
		throw new IllegalArgumentException(valor);
	}

	private static int[] numeros(final String valor, final int cantidad) {
		final String[] partes = valor.split(",");
		if (partes.length != cantidad) {
			throw new IllegalArgumentException(valor);
		}
		final int[] numeros = new int[cantidad];
		for (int i = 0; i < cantidad; i++) {
			numeros[i] = Integer.parseInt(partes[i].trim());
		}
		return numeros;
	}

	private IllegalArgumentException error(final Element elemento, final String mensaje) {
		final String nombre = atributo(elemento, "name");
		return new IllegalArgumentException("Formulario " + formulario.getRecurso() + ", <" + elemento.getTagName()
				+ (nombre == null ? "" : " name=\"" + nombre + "\"") + ">: " + mensaje);
	}

	private static Element buscar(final Element padre, final String nombre) {
		for (Element hijo = primerHijo(padre); hijo != null; hijo = siguiente(hijo)) {
			if (nombre.equals(atributo(hijo, "name"))) {
				return hijo;
			}
			final Element encontrado = buscar(hijo, nombre);
			if (encontrado != null) {
				return encontrado;
			}
		}
		return null;
	}

	private static String atributo(final Element elemento, final String nombre) {
		return elemento.hasAttribute(nombre) ? elemento.getAttribute(nombre) : null;
	}

	private static String texto(final Element elemento, final String nombre) {
		return elemento.getAttribute(nombre);
	}

	private int entero(final Element elemento, final String nombre, final int defecto) {
		final String valor = atributo(elemento, nombre);
		try {
			return valor == null ? defecto : Integer.parseInt(valor.trim());
		} catch (final NumberFormatException e) {
			throw error(elemento, nombre + " no es un número: " + valor);
		}
	}

	private static Element primerHijo(final Element padre) {
		return elemento(padre.getFirstChild());
	}

	private static Element siguiente(final Element elemento) {
		return elemento(elemento.getNextSibling());
	}

	private static Element elemento(Node nodo) {
		while (nodo != null && nodo.getNodeType() != Node.ELEMENT_NODE) {
			nodo = nodo.getNextSibling();
		}
		return (Element) nodo;
	}
}
