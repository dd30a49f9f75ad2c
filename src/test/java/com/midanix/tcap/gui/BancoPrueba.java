package com.midanix.tcap.gui;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.SelectableId;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.beans.PreguntasBean;
import com.midanix.tcap.gui.main.Preguntas;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Apoyo de las pruebas del banco de preguntas: un esquema propio creado como lo crea el programa, el
 * contexto de Spring sobre él, la ventana principal, cursos con temas y la respuesta automática de
 * los mensajes (JOptionPane) y de los diálogos que abren las pantallas.
 */
public final class BancoPrueba extends Interfaz {

	/** Esquema de las pruebas de preguntas, uno por proceso (se borra al acabar). */
	public static final String ESQUEMA = "t15_preguntas_" + ProcessHandle.current().pid();

	/**
	 * Null until the first call to preparar, which creates the schema, the context and the window
	 * only once per process.
	 */
	private static AnnotationConfigApplicationContext contexto;

	private static TCap tcap;

	/**
	 * Numbers the courses created so their codes (P1, Q1, 2025-1, …) don't repeat within the
	 * shared schema.
	 */
	private static int cursos;

	/** Mensajes de los JOptionPane contestados, en orden. */
	public static final List<String> MENSAJES = new ArrayList<>();

	/** Botón que se pulsa en el siguiente JOptionPane (0 = el primero: Aceptar o Sí). */
	public static volatile int respuesta = 0;

	/** Qué se hace con un diálogo abierto que no es un JOptionPane (por omisión, nada). */
	public static volatile Consumer<JDialog> otroDialogo = d -> { };

	/**
	 * A Swing Timer fires on the event thread every 150 ms. Modal dialogs are answered from here
	 * because the code that opened them is blocked.
	 */
	private static final Timer CONTESTADOR = new Timer(150, e -> contestar());

	/** Centro, asignatura y curso de una prueba, como los dan las listas desplegables, y sus temas. */
	public record Curso(CentroItemDto centro, AsignaturaItemDto asignatura, CursoItemDto curso, List<Long> temas, List<String> titulos) {
	}

	private BancoPrueba() {
	}

	/**
	 * Deja el programa listo para abrir pantallas: esquema nuevo (la primera vez), contexto de Spring,
	 * usuario administrador y ventana principal.
	 */
	public static synchronized void preparar() throws Exception {
		if (contexto == null) {
			// Set before the context and window exist, so the settings the tests save (such as the
			// Preguntas bean) go to a new temporary directory.
			System.setProperty("user.home", Files.createTempDirectory("tcap-preguntas").toString());
			crearEsquema(ESQUEMA, "tstbanco@example.com");
			// All the tests in the process share the schema, so it is dropped only when the JVM
			// exits.
			Runtime.getRuntime().addShutdownHook(new Thread(BancoPrueba::borrarEsquema));
			usarEsquema(ESQUEMA);
			contexto = new AnnotationConfigApplicationContext(TCapConfiguration.class);
			enEdt(() -> tcap = new TCap());
			CONTESTADOR.start();
		}
		// Otras pruebas del mismo proceso pueden haber dejado su propio contexto o ventana.
		usarEsquema(ESQUEMA);
		// Put back on every call because another test may have installed its own context.
		TCap.ctx = contexto;
		// Id 1 is both the user and the group, and nuevoCurso also puts courses in group 1.
		UserData.getInstance().setUsuario(contexto.getBean(UsuarioRepository.class).findById(1L).orElseThrow());
		UserData.getInstance().setGrupo(contexto.getBean(GrupoRepository.class).findById(1L).orElseThrow());
		if (TCap.getInstance() != tcap) {
			enEdt(() -> tcap = new TCap());
		}
		// Clears any dialog handler a previous test left set.
		otroDialogo = d -> { };
	}

	private static void borrarEsquema() {
		// Connects to the server without a schema, because the schema is the thing being dropped.
		try (Connection con = DriverManager.getConnection(SERVIDOR, "root", CLAVE_ROOT); Statement st = con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			// Any SQLException is ignored, so a failure here never breaks the JVM shutdown.
			st.execute("REVOKE ALL PRIVILEGES ON `" + ESQUEMA + "`.* FROM TCapUser, TCapManager");
		} catch (final SQLException e) {
			// El esquema se queda si el servidor ya no responde
		}
	}

	/** Crea un centro, una asignatura y un curso con esos temas (a sus títulos se les añade el número del curso). */
	public static Curso nuevoCurso(final String... temas) throws SQLException {
		final int n = ++cursos;
		try (Connection con = conexion()) {
			final long centro = insertar(con, "INSERT INTO centro (codigo, nombre) VALUES (?, ?)", "P" + n, "Centro " + n);
			final long asignatura = insertar(con, "INSERT INTO asignatura (codigo, nombre, centro_id) VALUES (?, ?, ?)", "Q" + n,
					"Asignatura " + n, centro);
			final long curso = insertar(con, "INSERT INTO curso (codigo, asignatura_id, grupo_id) VALUES (?, ?, 1)", "2025-" + n,
					asignatura);
			final List<Long> ids = new ArrayList<>();
			final List<String> titulos = new ArrayList<>();
			for (int i = 0; i < temas.length; i++) {
				// The course number is appended so titles stay unique across courses, e.g.
				// "Cinemática" becomes "Cinemática 3" in the third course.
				titulos.add(temas[i] + " " + n);
				// Chapters are numbered from 1 in the order given.
				ids.add(insertar(con, "INSERT INTO tema (titulo, capitulo, curso_id) VALUES (?, ?, ?)", titulos.get(i), i + 1, curso));
			}
			return new Curso(new CentroItemDto(centro, "P" + n, "Centro " + n), new AsignaturaItemDto(asignatura, "Q" + n,
					"Asignatura " + n), new CursoItemDto(curso, "2025-" + n), ids, titulos);
		}
	}

	/**
	 * Guarda en el tema (índice entre los del curso) una pregunta de test en español con esas
	 * respuestas, la primera la correcta.
	 *
	 * @return el id de la pregunta
	 */
	public static long nuevaPregunta(final Curso curso, final int tema, final String cuestion, final String... respuestas)
			throws SQLException {
		try (Connection con = conexion()) {
			final long id = insertar(con, "INSERT INTO pregunta (cuestion, idioma, tipo) VALUES (?, 'es', 'T')", cuestion);
			for (int i = 0; i < respuestas.length; i++) {
				insertar(con, "INSERT INTO respuesta (texto, es_correcta, orden, pregunta_id) VALUES (?, ?, ?, ?)", respuestas[i],
						i == 0 ? "T" : "F", i, id);
			}
			// The new question goes last in the topic: with two already linked it gets position 3.
			final long orden = Long.parseLong(consultar("SELECT COUNT(*) + 1 FROM pregunta_tema WHERE tema_id = ?",
					curso.temas().get(tema)).get(0));
			// Written directly because insertar always appends RETURNING id.
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO pregunta_tema (pregunta_id, tema_id, orden) VALUES (?, ?, ?)")) {
				ps.setLong(1, id);
				ps.setLong(2, curso.temas().get(tema));
				ps.setLong(3, orden);
				ps.executeUpdate();
			}
			return id;
		}
	}

	public static Connection conexion() throws SQLException {
		// Connects as root straight to the test schema, so the helpers' inserts bypass the
		// program's own user.
		return DriverManager.getConnection(SERVIDOR + ESQUEMA, "root", CLAVE_ROOT);
	}

	/** Primera columna de las filas de la consulta, como texto. */
	public static List<String> consultar(final String sql, final Object... valores) {
		final List<String> lista = new ArrayList<>();
		try (Connection con = conexion(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					lista.add(rs.getString(1));
				}
			}
		} catch (final SQLException e) {
			// Turned unchecked so consultar can be used inside the conditions given to esperar.
			throw new IllegalStateException(e);
		}
		return lista;
	}

	/** Inserta una fila y devuelve su id, que pone la secuencia de la tabla (INSERT ... RETURNING). */
	private static long insertar(final Connection con, final String sql, final Object... valores) throws SQLException {
		// Only works for a single-row insert into a table with an id column, because the first
		// returned row is read as the id.
		try (PreparedStatement ps = con.prepareStatement(sql + " RETURNING id")) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	private static void contestar() {
		for (final Window ventana : Window.getWindows()) {
			if (ventana instanceof JDialog dialogo && dialogo.isShowing()) {
				final JOptionPane pane = buscar(dialogo, JOptionPane.class);
				if (pane != null) {
					// Guarded because the timer writes on the event thread while test threads read
					// and clear the list.
					synchronized (MENSAJES) {
						MENSAJES.add(String.valueOf(pane.getMessage()));
					}
					final int pulsar = respuesta;
					// Reset right away, so a chosen button applies to only one dialog.
					respuesta = 0;
					final List<AbstractButton> botones = todos(pane, AbstractButton.class);
					// An index past the end presses the last button, e.g. 3 on a two-button pane
					// presses the second.
					botones.get(Math.min(pulsar, botones.size() - 1)).doClick();
				} else {
					// Called on every tick while such a dialog stays open, so the handler must
					// cope with repeated calls.
					otroDialogo.accept(dialogo);
				}
			}
		}
	}

	/** El último mensaje contestado, o null. */
	public static String ultimoMensaje() {
		synchronized (MENSAJES) {
			return MENSAJES.isEmpty() ? null : MENSAJES.get(MENSAJES.size() - 1);
		}
	}

	/**
	 * Abre el banco de preguntas con el botón del menú en el curso, con español como idioma base, y
	 * espera a que cargue sus temas.
	 */
	public static Preguntas abrirPreguntas(final Curso curso) throws InterruptedException {
		UserData.getInstance().setIdiomaBase(TipoIdiomaHoja.ESPANOL);
		// Stops the program from asking for the base language, which is set just above.
		UserData.getInstance().setPreguntarIdioma(false);
		return abrirPreguntasSinIdioma(curso);
	}

	/**
	 * Abre el banco de preguntas con el botón del menú en el curso, con el idioma base que haya, y
	 * espera a que cargue sus temas (la primera vez se pregunta el idioma base).
	 */
	public static Preguntas abrirPreguntasSinIdioma(final Curso curso) throws InterruptedException {
		// Se cierra el banco anterior, que al salir guarda su curso, y se abre en el de la prueba
		final Preguntas anterior = enEdt(() -> TCap.getInstance().getPreguntas());
		enEdt(() -> {
			if (anterior != null) {
				anterior.setEstado(AbstractAplDialog.Estado.CLAVE);
				anterior.salir();
			}
		});
		final PreguntasBean parametros = new PreguntasBean();
		parametros.setIdCentro(curso.centro().getId());
		parametros.setIdAsignatura(curso.asignatura().getId());
		parametros.setIdCurso(curso.curso().getId());
		// The temporary home may not exist yet, and saveBean writes into it.
		new File(Misc.getHomeDir()).mkdirs();
		// Saved before the button is pressed, so the screen opens on this course.
		Misc.saveBean("Preguntas", parametros);
		final JButton menu = componente(TCap.getInstance(), "btnPreguntas", JButton.class);
		// Queued rather than waited on, so a dialog the click opens (such as the first
		// base-language question) doesn't block this thread.
		SwingUtilities.invokeLater(() -> {
			menu.setEnabled(true);
			menu.doClick();
		});
		// Waits for a new Preguntas instance, not the one just closed.
		esperar(() -> TCap.getInstance().getPreguntas() != null && TCap.getInstance().getPreguntas() != anterior, 20000);
		final Preguntas preguntas = enEdt(() -> TCap.getInstance().getPreguntas());
		final Container raiz = preguntas.getContentPane();
		final JList<?> temas = componente(raiz, "lisTemas", JList.class);
		// Las listas se cargan en segundo plano unas tras otras: se espera a que los temas sigan un
		// segundo sin cambiar
		final BooleanSupplier cargado = () -> temas.getModel().getSize() == curso.titulos().size()
				&& String.valueOf(temas.getModel().getElementAt(0)).endsWith(curso.titulos().get(0));
		// Counts consecutive 100 ms checks that find the topics loaded and goes back to 0 on any
		// miss. Ten in a row, about one second unchanged, ends the wait.
		for (int vistos = 0; vistos < 10; vistos = enEdt(() -> cargado.getAsBoolean()) ? vistos + 1 : 0) {
			esperar(cargado, 20000);
			Thread.sleep(100);
		}
		return preguntas;
	}

	/**
	 * Abre el banco de preguntas en la primera pregunta del primer tema del curso y espera a que
	 * se muestre la respuesta que se indica.
	 */
	public static Container abrirPrimera(final Curso curso, final String respuesta) throws InterruptedException {
		final Container raiz = abrirPreguntas(curso).getContentPane();
		clicLista(raiz, "lisTemas", 0);
		pulsar(raiz, "btnPrimero");
		esperar(() -> respuesta.equals(componente(raiz, "texRespuesta1", JTextComponent.class).getText()), 20000);
		return raiz;
	}

	/** Edita la pregunta mostrada, cambia el texto de una respuesta y la guarda. */
	public static void cambiarRespuesta(final Container raiz, final int respuesta, final String texto) throws InterruptedException {
		final JTextComponent campo = componente(raiz, "texRespuesta" + respuesta, JTextComponent.class);
		pulsar(raiz, "btnEditar");
		esperar(() -> campo.isEnabled() && campo.isEditable(), 10000);
		enEdt(() -> campo.setText(texto));
		pulsar(raiz, "btnGuardar");
		esperar(() -> !consultar("SELECT id FROM respuesta WHERE texto = ?", texto).isEmpty(), 20000);
	}

	/** Espera a que la lista desplegable tenga el elemento de ese id y lo elige. */
	public static void seleccionar(final Container raiz, final String nombre, final Long id) throws InterruptedException {
		final JComboBox<?> combo = componente(raiz, nombre, JComboBox.class);
		esperar(() -> indice(combo, id) != -1, 20000);
		enEdt(() -> combo.setSelectedIndex(indice(combo, id)));
	}

	private static int indice(final JComboBox<?> combo, final Long id) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			// Entries that aren't SelectableId are skipped, and -1 means the id is not listed yet.
			if (combo.getItemAt(i) instanceof SelectableId item && id.equals(item.getId())) {
				return i;
			}
		}
		return -1;
	}

	/** Marca o desmarca con un clic el elemento de la lista de casillas. */
	public static void clicLista(final Container raiz, final String nombre, final int indice) {
		final JList<?> lista = componente(raiz, nombre, JList.class);
		enEdt(() -> {
			// JList has no doClick, so the click event goes straight to its listeners. It lands 5
			// px in and 2 px below the top of the row, inside the item's bounds.
			lista.setSelectedIndex(indice);
			final MouseEvent clic = new MouseEvent(lista, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5,
					lista.indexToLocation(indice).y + 2, 1, false, MouseEvent.BUTTON1);
			for (final MouseListener escuchador : lista.getMouseListeners()) {
				escuchador.mouseClicked(clic);
			}
		});
	}

	/** Espera a que el botón de ese nombre esté activo y lo pulsa en el hilo de eventos. */
	public static void pulsar(final Container raiz, final String nombre) {
		final AbstractButton boton = activo(raiz, nombre);
		enEdt(() -> boton.doClick());
	}

	/** Espera a que el botón esté activo y lo pulsa más tarde: para los que abren un diálogo modal. */
	public static void pulsarLuego(final Container raiz, final String nombre) {
		final AbstractButton boton = activo(raiz, nombre);
		// invokeLater returns at once, so a modal dialog opened by the click waits for CONTESTADOR
		// or otroDialogo instead of blocking the test.
		SwingUtilities.invokeLater(boton::doClick);
	}

	private static AbstractButton activo(final Container raiz, final String nombre) {
		final AbstractButton boton = componente(raiz, nombre, AbstractButton.class);
		// No wait on the event thread: esperar sleeps there and would stop the very events that
		// enable the button.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				esperar(boton::isEnabled, 10000);
			} catch (final InterruptedException e) {
				// Keeps the interrupt flag and returns the button even if it is still disabled.
				Thread.currentThread().interrupt();
			}
		}
		return boton;
	}

	/** Si alguna celda de la tabla tiene ese texto (sin marcas HTML); se llama en el hilo de eventos. */
	public static boolean contiene(final JTable tabla, final String texto) {
		for (int fila = 0; fila < tabla.getRowCount(); fila++) {
			for (int columna = 0; columna < tabla.getColumnCount(); columna++) {
				// Tags are removed before comparing, so "<html><b>Tema</b></html>" matches "Tema";
				// blanks at the ends are trimmed.
				if (texto.equals(String.valueOf(tabla.getValueAt(fila, columna)).replaceAll("<[^>]*>", "").trim())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Guarda el listado abierto en un PDF y devuelve el texto del PDF. */
	public static String guardarPdf(final AbstractAplReport listado) throws Exception {
		final File pdf = Files.createTempDirectory("listado").resolve("listado.pdf").toFile();
		enEdt(() -> componente(listado, "texFichero", JTextComponent.class).setText(pdf.getPath()));
		// Cleared so the check below can only match the confirmation of this save.
		synchronized (MENSAJES) {
			MENSAJES.clear();
		}
		pulsar(listado, "btnGuardar");
		// The exact Spanish text of the confirmation, so this depends on the program's messages
		// and locale.
		esperar(() -> "El informe se ha guardado correctamente.".equals(ultimoMensaje()), 30000);
		try (PDDocument documento = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(documento);
		}
	}

	/** El diálogo visible de esa clase, o null. */
	public static <T extends Window> T ventana(final Class<T> clase) {
		for (final Window ventana : Window.getWindows()) {
			// Returns the first showing match in Window.getWindows order.
			if (clase.isInstance(ventana) && ventana.isShowing()) {
				return clase.cast(ventana);
			}
		}
		return null;
	}

	/** Espera a que se muestre un diálogo de esa clase y lo devuelve. */
	public static <T extends Window> T esperarVentana(final Class<T> clase) throws InterruptedException {
		esperar(() -> ventana(clase) != null, 20000);
		// Looked up again, and can be null if the dialog closed between the wait and this call.
		return ventana(clase);
	}

	/** Espera, mirando el estado en el hilo de eventos, a que se cumpla la condición. */
	public static void esperar(final BooleanSupplier condicion, final long milisegundos) throws InterruptedException {
		final long fin = System.currentTimeMillis() + milisegundos;
		// The condition is read on the event thread, the one that changes Swing state.
		while (!enEdt(() -> condicion.getAsBoolean())) {
			if (System.currentTimeMillis() > fin) {
				final List<String> ventanas = new ArrayList<>();
				for (final Window ventana : Window.getWindows()) {
					if (ventana.isShowing()) {
						ventanas.add(ventana.getClass().getSimpleName());
					}
				}
				// The error lists the answered messages and the open windows to show what the
				// screen was waiting on.
				throw new AssertionError("No se cumple la condición esperada en " + milisegundos + " ms; mensajes: " + MENSAJES
						+ "; ventanas: " + ventanas);
			}
			Thread.sleep(100);
		}
	}
}
