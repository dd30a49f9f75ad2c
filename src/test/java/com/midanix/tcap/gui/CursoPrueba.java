package com.midanix.tcap.gui;

import com.midanix.components.AplComboBox;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.main.Alumnos;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Apoyo de las pruebas de los trabajos con alumnos: un esquema propio creado como lo crea el
 * programa, el contexto de Spring sobre él, la ventana principal, cursos con alumnos y la respuesta
 * automática de los mensajes (JOptionPane) que abren las pantallas.
 */
public final class CursoPrueba extends Interfaz {

	/** Esquema de las pruebas de alumnos (otro con -Dtcap.prueba.esquema si se prueba a la vez en el mismo servidor). */
	public static final String ESQUEMA = System.getProperty("tcap.prueba.esquema", "t14_alumnos");

	private static AnnotationConfigApplicationContext contexto;

	private static TCap tcap;

	/**
	 * This counter gives each course its codes C<n>, A<n> and 2024-<n>, starting at 1.
	 */
	private static int cursos;

	/** Mensajes de los JOptionPane contestados, en orden. */
	public static final List<String> MENSAJES = new ArrayList<>();

	/** Botón que se pulsa en el siguiente JOptionPane (0 = el primero: Aceptar o Sí). */
	public static volatile int respuesta = 0;

	private static final Timer CONTESTADOR = new Timer(150, e -> contestar());

	/** Centro, asignatura y curso de una prueba, como los dan las listas desplegables. */
	public record Curso(CentroItemDto centro, AsignaturaItemDto asignatura, CursoItemDto curso) {
	}

	private CursoPrueba() {
	}

	/**
	 * Deja el programa listo para abrir pantallas: esquema nuevo (la primera vez), contexto de Spring,
	 * usuario administrador y ventana principal.
	 */
	public static synchronized void preparar() throws Exception {
		if (contexto == null) {
			// Carpeta personal propia, con la .tcap donde las pantallas guardan sus parámetros.
			final Path home = Files.createTempDirectory("tcap-alumnos");
			Files.createDirectories(home.resolve(".tcap"));
			System.setProperty("user.home", home.toString());
			crearEsquema(ESQUEMA, "tstalumnos@example.com");
			usarEsquema(ESQUEMA);
			contexto = new AnnotationConfigApplicationContext(TCapConfiguration.class);
			enEdt(() -> tcap = new TCap());
			CONTESTADOR.start();
			// The hook is registered only once per process, and removes the schema when the JVM
			// exits.
			Runtime.getRuntime().addShutdownHook(new Thread(CursoPrueba::borrarEsquema));
		}
		// Otras pruebas del mismo proceso pueden haber dejado su propio contexto o ventana.
		usarEsquema(ESQUEMA);
		TCap.ctx = contexto;
		UserData.getInstance().setUsuario(contexto.getBean(UsuarioRepository.class).findById(1L).orElseThrow());
		// Lo que la comprobación de la licencia deja al iniciar la sesión (límites de dbinfo).
		UserData.getInstance().setMaximoAlumnosCurso(99999);
		if (TCap.getInstance() != tcap) {
			enEdt(() -> tcap = new TCap());
		}
	}

	/**
	 * Abre Alumnos desde su botón del menú principal (habilitado aquí como lo deja la licencia al
	 * iniciar la sesión) y espera a que tenga el curso elegido.
	 */
	public static Alumnos abrirAlumnos() throws InterruptedException {
		enEdt(() -> {
			final AbstractButton boton = componente(TCap.getInstance(), "btnAlumnos", AbstractButton.class);
			// The button is enabled by hand before the click, because it would otherwise stay
			// disabled in the tests.
			boton.setEnabled(true);
			boton.doClick();
		});
		final Alumnos alumnos = TCap.getInstance().getAlumnos();
		// The screen counts as ready once its course list has a selection, with a 20 s limit.
		esperar(() -> componente(alumnos.getContentPane(), "cmbCurso", AplComboBox.class).getSelectedItem() != null, 20000);
		return alumnos;
	}

	/** Elige en Alumnos el centro del curso y espera a que cargue su asignatura y su curso. */
	public static void elegirCurso(final Alumnos alumnos, final Curso curso) throws InterruptedException {
		final AplComboBox<?> cmbCurso = componente(alumnos.getContentPane(), "cmbCurso", AplComboBox.class);
		// Only the centre is chosen. The test then waits until the screen itself has loaded and
		// selected the requested course, which depends on CursoItemDto equality.
		enEdt(() -> componente(alumnos.getContentPane(), "cmbCentro", AplComboBox.class).setSelectedItem(curso.centro()));
		esperar(() -> curso.curso().equals(cmbCurso.getSelectedItem()), 20000);
	}

	/** La última ventana abierta de ese tipo, una vez visible. */
	public static <T extends Window> T ventana(final Class<T> tipo) throws InterruptedException {
		final AtomicReference<T> encontrada = new AtomicReference<>();
		esperar(() -> {
			for (final Window ventana : Window.getWindows()) {
				if (tipo.isInstance(ventana) && ventana.isShowing()) {
					// No early return here, so the window kept is the last shown one in
					// Window.getWindows() order.
					encontrada.set(tipo.cast(ventana));
				}
			}
			return encontrada.get() != null;
		}, 20000);
		return encontrada.get();
	}

	/** Pulsa el botón sin esperar: la acción puede abrir un diálogo modal. */
	public static void pulsarSinEsperar(final Container raiz, final String nombre) throws InterruptedException {
		// The button must be enabled first. The click is then only queued, so a modal dialog it
		// opens does not block this thread.
		esperar(() -> componente(raiz, nombre, AbstractButton.class).isEnabled(), 20000);
		SwingUtilities.invokeLater(() -> componente(raiz, nombre, AbstractButton.class).doClick());
	}

	/**
	 * Crea un centro, una asignatura y un curso con esos alumnos ("dni;nombre;apellidos;correo", el
	 * correo puede faltar).
	 */
	public static Curso nuevoCurso(final String... alumnos) throws SQLException {
		final int n = ++cursos;
		try (Connection con = conexion()) {
			// The ids for centres, subjects, courses and students come from the sequences named
			// after each prefix (cen_sequence, and so on). Every course goes into group 1.
			final long centro = insertar(con, "cen", "INSERT INTO centro (id, codigo, nombre) VALUES (?, ?, ?)", "C" + n, "Centro " + n);
			final long asignatura = insertar(con, "asi", "INSERT INTO asignatura (id, codigo, nombre, centro_id) VALUES (?, ?, ?, ?)",
					"A" + n, "Asignatura " + n, centro);
			final long curso = insertar(con, "cur", "INSERT INTO curso (id, codigo, asignatura_id, grupo_id) VALUES (?, ?, ?, 1)",
					"2024-" + n, asignatura);
			for (final String alumno : alumnos) {
				final String[] c = alumno.split(";");
				final long id = insertar(con, "alu",
						"INSERT INTO alumno (id, dni, nombre, apellidos, correo, identificador) VALUES (?, ?, ?, ?, ?, ?)", c[0], c[1],
						c[2], c.length > 3 ? c[3] : null, Math.abs(c[0].hashCode()) % 1000000);
				// Without a sequence, insertar returns 0, which is not used here.
				insertar(con, null, "INSERT INTO alumno_curso (alumno_id, curso_id) VALUES (?, ?)", id, curso);
			}
			return new Curso(new CentroItemDto(centro, "C" + n, "Centro " + n), new AsignaturaItemDto(asignatura, "A" + n, "Asignatura " + n),
					new CursoItemDto(curso, "2024-" + n));
		}
	}

	/** Al terminar, el esquema, sus permisos y la cuenta que creó Flyway. */
	private static void borrarEsquema() {
		// lock_wait_timeout is lowered to 10 s so shutdown is not held up waiting for locks. Any
		// SQLException stops the remaining statements and is only printed.
		try (Connection con = DriverManager.getConnection(SERVIDOR, "root", CLAVE_ROOT); Statement st = con.createStatement()) {
			st.execute("SET SESSION lock_wait_timeout = 10");
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("REVOKE ALL PRIVILEGES ON `" + ESQUEMA + "`.* FROM TCapUser, TCapManager");
			st.execute("DROP USER IF EXISTS 'tstalumnos'@'%'");
		} catch (final SQLException e) {
			System.err.println("No se ha podido borrar el esquema " + ESQUEMA + ": " + e.getMessage());
		}
	}

	/** DNI de los alumnos del curso, ordenados. */
	public static List<String> dnis(final CursoItemDto curso) throws SQLException {
		final List<String> lista = new ArrayList<>();
		try (Connection con = conexion();
				PreparedStatement ps = con.prepareStatement(
						"SELECT a.dni FROM alumno a JOIN alumno_curso ac ON ac.alumno_id = a.id WHERE ac.curso_id = ? ORDER BY a.dni")) {
			ps.setLong(1, curso.getId());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					lista.add(rs.getString(1));
				}
			}
		}
		return lista;
	}

	public static Connection conexion() throws SQLException {
		return DriverManager.getConnection(SERVIDOR + ESQUEMA, "root", CLAVE_ROOT);
	}

	/** Inserta la fila; con secuencia, su primera columna es el id que se toma de ella y se devuelve. */
	private static long insertar(final Connection con, final String secuencia, final String sql, final Object... valores)
			throws SQLException {
		long id = 0;
		if (secuencia != null) {
			// The next value is taken from the sequence before the insert and becomes the first
			// parameter. Without a sequence, the returned id is 0.
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + secuencia + "_sequence")) {
				rs.next();
				id = rs.getLong(1);
			}
		}
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			int i = 1;
			if (secuencia != null) {
				ps.setLong(i++, id);
			}
			for (final Object valor : valores) {
				ps.setObject(i++, valor);
			}
			ps.executeUpdate();
		}
		return id;
	}

	private static void contestar() {
		for (final Window ventana : Window.getWindows()) {
			if (ventana instanceof JDialog dialogo && dialogo.isShowing()) {
				final JOptionPane pane = buscar(dialogo, JOptionPane.class);
				if (pane != null) {
					synchronized (MENSAJES) {
						MENSAJES.add(String.valueOf(pane.getMessage()));
					}
					final int pulsar = respuesta;
					respuesta = 0;
					final List<AbstractButton> botones = todos(pane, AbstractButton.class);
					botones.get(Math.min(pulsar, botones.size() - 1)).doClick();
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

	/** Pulsa el botón de ese nombre en el hilo de eventos, cuando está habilitado. */
	public static void pulsar(final Container raiz, final String nombre) throws InterruptedException {
		esperar(() -> componente(raiz, nombre, AbstractButton.class).isEnabled(), 20000);
		enEdt(() -> componente(raiz, nombre, AbstractButton.class).doClick());
	}

	/** Espera, mirando el estado en el hilo de eventos, a que se cumpla la condición. */
	public static void esperar(final BooleanSupplier condicion, final long milisegundos) throws InterruptedException {
		final long fin = System.currentTimeMillis() + milisegundos;
		while (!enEdt(() -> condicion.getAsBoolean())) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("No se cumple la condición esperada en " + milisegundos + " ms; mensajes: " + MENSAJES);
			}
			Thread.sleep(100);
		}
	}
}
