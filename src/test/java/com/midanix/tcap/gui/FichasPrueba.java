package com.midanix.tcap.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Apoyo de las pruebas de centros, asignaturas, grupos y usuarios: un esquema propio creado como lo
 * crea el programa, el contexto de Spring sobre él, la ventana principal y la respuesta automática
 * de los mensajes (JOptionPane) que abren las pantallas.
 */
public final class FichasPrueba extends Interfaz {

	/**
	 * Shared by every class that calls preparar in the same process: the schema is built only on
	 * the first call, so data inserted by one class is seen by the others.
	 */
	public static final String ESQUEMA = "t13_fichas";

	private static AnnotationConfigApplicationContext contexto;

	private static TCap tcap;

	/** Mensajes de los JOptionPane contestados, en orden. */
	public static final List<String> MENSAJES = new ArrayList<>();

	/** Botón que se pulsa en el siguiente JOptionPane (0 = el primero: Aceptar o Sí). */
	public static volatile int respuesta = 0;

	/**
	 * A Swing Timer, so contestar runs on the event thread every 150 ms. It is started once and
	 * never stopped.
	 */
	private static final Timer CONTESTADOR = new Timer(150, e -> contestar());

	private FichasPrueba() {
	}

	/**
	 * Deja el programa listo para abrir pantallas: esquema nuevo (la primera vez), contexto de Spring,
	 * usuario administrador en su grupo y ventana principal.
	 */
	public static synchronized void preparar() throws Exception {
		// Only the first call in the process builds the schema, context and window. Being
		// synchronized keeps two classes from doing it twice.
		if (contexto == null) {
			// Set before the context and window exist, so whatever the program keeps under the
			// user's home goes to a fresh temporary directory.
			System.setProperty("user.home", Files.createTempDirectory("tcap-fichas").toString());
			crearEsquema(ESQUEMA, "tstfichas@example.com");
			usarEsquema(ESQUEMA);
			contexto = new AnnotationConfigApplicationContext(TCapConfiguration.class);
			enEdt(() -> tcap = new TCap());
			CONTESTADOR.start();
		}
		// Otras pruebas del mismo proceso pueden haber dejado su propio contexto o ventana.
		usarEsquema(ESQUEMA);
		TCap.ctx = contexto;
		// Id 1 is the first user and group of the new schema. orElseThrow fails the preparation if
		// either is missing.
		UserData.getInstance().setUsuario(contexto.getBean(UsuarioRepository.class).findById(1L).orElseThrow());
		UserData.getInstance().setGrupo(contexto.getBean(GrupoRepository.class).findById(1L).orElseThrow());
		// Screens are looked up under TCap.getInstance(), so the instance must be this window and
		// not one built by another test.
		if (TCap.getInstance() != tcap) {
			enEdt(() -> tcap = new TCap());
		}
		// Lo que deja el inicio de la sesión: los esquemas del servidor.
		tcap.esquemas = new ArrayList<>(List.of(ESQUEMA));
	}

	/** Crea otro esquema con su primer usuario; el programa sigue en el de las pruebas. */
	public static void crearEsquema(final String esquema, final String correo) throws SQLException {
		Interfaz.crearEsquema(esquema, correo);
		MariaDbTools.setSchema(ESQUEMA);
	}

	/** Primera columna de las filas de la consulta (sobre el esquema de las pruebas), como texto. */
	public static List<String> consultar(final String sql, final Object... valores) throws SQLException {
		// Opens its own root connection, not the program's. Values bind in order to ? marks 1, 2,
		// and so on. A SQL NULL becomes a null entry, and no rows give an empty list.
		final List<String> lista = new ArrayList<>();
		try (Connection con = DriverManager.getConnection(SERVIDOR + ESQUEMA, "root", CLAVE_ROOT);
				PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					lista.add(rs.getString(1));
				}
			}
		}
		return lista;
	}

	/**
	 * Pulsa sin esperar el botón del menú principal (habilitado aquí como lo deja la licencia al
	 * iniciar la sesión): Grupos y Usuarios se abren como diálogos modales.
	 */
	public static void menu(final String boton) {
		// Uses invokeLater rather than enEdt because Grupos and Usuarios open modal dialogs, and
		// waiting for the click would block until they close.
		SwingUtilities.invokeLater(() -> {
			final AbstractButton menu = componente(TCap.getInstance(), boton, AbstractButton.class);
			menu.setEnabled(true);
			menu.setVisible(true);
			menu.doClick();
		});
	}

	/**
	 * Abre desde el menú una pantalla que se muestra en el panel de la ventana principal (sin ficha
	 * abierta antes, para que el menú no pida salir de la anterior) y espera a que termine de cargar.
	 */
	public static JPanel ficha(final String boton) throws InterruptedException {
		final JPanel ficha = componente(TCap.getInstance(), "pnlFicha", JPanel.class);
		enEdt(() -> {
			TCap.getInstance().panelLogo();
			ficha.removeAll();
		});
		menu(boton);
		// Waits for the bar to exist before waiting for it to hide, because esperarCarga throws on
		// a missing bar instead of waiting.
		esperar(() -> componente(ficha, "pgbCarga", JProgressBar.class) != null, 20000);
		esperarCarga(ficha, () -> true);
		return ficha;
	}

	/**
	 * Espera a que la pantalla no esté cargando (barra de progreso oculta), sin mensajes por
	 * contestar, y a que se cumpla la condición.
	 */
	public static void esperarCarga(final Container raiz, final BooleanSupplier condicion) throws InterruptedException {
		// A pending message counts as still loading, because the Timer has yet to answer it.
		esperar(() -> !componente(raiz, "pgbCarga", JProgressBar.class).isVisible() && !hayMensaje() && condicion.getAsBoolean(), 20000);
	}

	private static boolean hayMensaje() {
		for (final Window ventana : Window.getWindows()) {
			if (ventana instanceof JDialog dialogo && dialogo.isShowing() && buscar(dialogo) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * En una búsqueda para elegir varios (columna 1 del modelo, la casilla), espera a que salga la
	 * fila con ese valor y la marca.
	 */
	public static void marcar(final Container raiz, final String valor) throws InterruptedException {
		final AplTable tabla = componente(raiz, "tblResultado", AplTable.class);
		// fila gives a model index, so the value is set on the model with no view conversion.
		// Column 1 is the check box.
		esperar(() -> fila(tabla, valor) != -1, 20000);
		enEdt(() -> tabla.getModel().setValueAt(Boolean.TRUE, fila(tabla, valor), 1));
	}

	/** En una búsqueda, espera a que salga la fila con ese valor y la elige con un doble clic. */
	public static void elegir(final Container raiz, final String valor) throws InterruptedException {
		final AplTable tabla = componente(raiz, "tblResultado", AplTable.class);
		esperar(() -> fila(tabla, valor) != -1, 20000);
		SwingUtilities.invokeLater(() -> {
			// Selection and cell bounds use view indexes, which can differ from model indexes once
			// the table is sorted.
			final int fila = tabla.convertRowIndexToView(fila(tabla, valor));
			tabla.setRowSelectionInterval(fila, fila);
			final Rectangle celda = tabla.getCellRect(fila, 0, true);
			// A click count of 2 sent straight to the listeners acts as a double click, at a point
			// one pixel inside cell 0.
			final MouseEvent clic = new MouseEvent(tabla, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, celda.x + 1, celda.y + 1, 2,
					false, MouseEvent.BUTTON1);
			for (final MouseListener escuchador : tabla.getMouseListeners()) {
				escuchador.mouseClicked(clic);
			}
		});
	}

	/** Fila del modelo de la tabla con ese valor en alguna columna, o -1. */
	public static int fila(final AplTable tabla, final String valor) {
		for (int f = 0; f < tabla.getModel().getRowCount(); f++) {
			for (int c = 0; c < tabla.getModel().getColumnCount(); c++) {
				// String.valueOf turns a null cell into "null". The first match in model order
				// wins.
				if (valor.equals(String.valueOf(tabla.getModel().getValueAt(f, c)))) {
					return f;
				}
			}
		}
		return -1;
	}

	/** Espera a que la lista desplegable tenga el elemento que se muestra con ese texto y lo elige. */
	public static void seleccionar(final Container raiz, final String nombre, final String texto) throws InterruptedException {
		final JComboBox<?> combo = componente(raiz, nombre, JComboBox.class);
		esperar(() -> indice(combo, texto) != -1, 20000);
		enEdt(() -> combo.setSelectedIndex(indice(combo, texto)));
	}

	private static int indice(final JComboBox<?> combo, final String texto) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (texto.equals(String.valueOf(combo.getItemAt(i)))) {
				return i;
			}
		}
		return -1;
	}

	/** La última ventana abierta de ese tipo, una vez visible. */
	public static <T extends Window> T ventana(final Class<T> tipo) throws InterruptedException {
		final AtomicReference<T> encontrada = new AtomicReference<>();
		esperar(() -> {
			for (final Window ventana : Window.getWindows()) {
				// Keeps scanning, so the last showing match in Window.getWindows() order is
				// returned.
				if (tipo.isInstance(ventana) && ventana.isShowing()) {
					encontrada.set(tipo.cast(ventana));
				}
			}
			return encontrada.get() != null;
		}, 20000);
		return encontrada.get();
	}

	private static void contestar() {
		for (final Window ventana : Window.getWindows()) {
			if (ventana instanceof JDialog dialogo && dialogo.isShowing()) {
				final JOptionPane pane = buscar(dialogo);
				if (pane != null) {
					// Synchronized because the Timer adds on the event thread while tests read
					// from their own thread.
					synchronized (MENSAJES) {
						MENSAJES.add(String.valueOf(pane.getMessage()));
					}
					// The chosen button applies to one pane only, since the value goes back to 0
					// before the click. It is clamped to the last button: 2 with Yes and No clicks
					// No.
					final int pulsar = respuesta;
					respuesta = 0;
					final List<AbstractButton> botones = new ArrayList<>();
					botones(pane, botones);
					botones.get(Math.min(pulsar, botones.size() - 1)).doClick();
				}
			}
		}
	}

	private static JOptionPane buscar(final Container raiz) {
		for (final Component hijo : raiz.getComponents()) {
			if (hijo instanceof JOptionPane pane) {
				return pane;
			}
			if (hijo instanceof Container contenedor && buscar(contenedor) != null) {
				return buscar(contenedor);
			}
		}
		return null;
	}

	private static void botones(final Container raiz, final List<AbstractButton> lista) {
		for (final Component hijo : raiz.getComponents()) {
			// Buttons are containers too, and the else keeps their inner parts out of the list.
			// Order follows the component tree.
			if (hijo instanceof AbstractButton boton) {
				lista.add(boton);
			} else if (hijo instanceof Container contenedor) {
				botones(contenedor, lista);
			}
		}
	}

	/** El último mensaje contestado, o null. */
	public static String ultimoMensaje() {
		synchronized (MENSAJES) {
			return MENSAJES.isEmpty() ? null : MENSAJES.get(MENSAJES.size() - 1);
		}
	}

	/** Pulsa el botón sin esperar a su acción (puede abrir un diálogo modal), cuando está habilitado. */
	public static void pulsar(final Container raiz, final String nombre) throws InterruptedException {
		// Looked up again on the event thread. invokeLater is used so that a modal dialog opened
		// by the action does not block the test.
		esperar(() -> componente(raiz, nombre, AbstractButton.class).isEnabled(), 20000);
		SwingUtilities.invokeLater(() -> componente(raiz, nombre, AbstractButton.class).doClick());
	}

	/** Espera, mirando el estado en el hilo de eventos, a que se cumpla la condición. */
	public static void esperar(final BooleanSupplier condicion, final long milisegundos) throws InterruptedException {
		final long fin = System.currentTimeMillis() + milisegundos;
		// The condition is checked at least once, and always on the event thread, before the
		// deadline can fail the wait.
		while (!enEdt(() -> condicion.getAsBoolean())) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("No se cumple la condición esperada en " + milisegundos + " ms; mensajes: " + MENSAJES);
			}
			Thread.sleep(100);
		}
	}

	/** Guarda el listado abierto en ese PDF, lo cierra y devuelve el texto del PDF. */
	public static String guardarPdf(final AbstractAplReport listado, final Path pdf) throws Exception {
		enEdt(() -> componente(listado, "texFichero", AplTextField.class).setText(pdf.toString()));
		// Cleared so the wait below sees only the message of this save.
		MENSAJES.clear();
		pulsar(listado, "btnGuardar");
		esperar(() -> !MENSAJES.isEmpty(), 30000);
		assertEquals("El informe se ha guardado correctamente.", ultimoMensaje());
		enEdt(() -> listado.salir());
		try (PDDocument documento = Loader.loadPDF(pdf.toFile())) {
			return new PDFTextStripper().getText(documento);
		}
	}
}
