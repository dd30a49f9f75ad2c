package com.midanix.tcap.gui;

import com.midanix.components.AplComboBox;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sql.DataSource;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Apoyo de las pruebas de la corrección de hojas escaneadas y de las notas: un esquema propio creado
 * como lo crea el programa, el contexto de Spring sobre él, la ventana principal, un examen tipo test
 * con su curso y sus alumnos, y una carpeta de hojas escaneadas en el formato del lector de
 * sustitución (una imagen y un fichero de texto con sus marcas, ver stubs/tcapcopy/HojaEscaneada).
 * Los mensajes (JOptionPane) se contestan solos y se guardan en {@link #MENSAJES}.
 */
public final class CorreccionPrueba extends Interfaz {

	/** Esquema de las pruebas de corrección. */
	public static final String ESQUEMA = "t18_correccion";

	/** Clave de cada pregunta del examen (una por pregunta, en orden). */
	public static final String CLAVE = "ABCD";

	/** Alumnos del curso (identificador;dni;nombre;apellidos;correo). */
	public static final String[] ALUMNOS = { "1001;1001A;Ana;Alba;ana@example.com", "1002;1002B;Blas;Bravo;blas@example.com",
			"1003;1003C;Carla;Cano;carla@example.com", "1004;1004D;Darío;Díaz;dario@example.com" };

	/** Identificador de un alumno que existe, pero en otro curso. */
	public static final String FUERA_DEL_CURSO = "9999";

	private static AnnotationConfigApplicationContext contexto;

	private static TCap tcap;

	private static int examenes;

	/** Mensajes de los JOptionPane contestados, en orden. */
	public static final List<String> MENSAJES = new ArrayList<>();

	/** Botón que se pulsa en el siguiente JOptionPane (0 = el primero: Aceptar o Sí). */
	public static volatile int respuesta = 0;

	/** Fichero que se elige en el siguiente selector de ficheros (JFileChooser) que se abra. */
	public static volatile Path fichero;

	/**
	 * The timer fires every 150 ms on the Swing event thread and answers any open dialog. Its
	 * action still runs while a modal dialog is up, so the tests never stay blocked on a
	 * JOptionPane or a file chooser.
	 */
	private static final Timer CONTESTADOR = new Timer(150, e -> contestar());

	/**
	 * Examen n de las pruebas con su centro, asignatura y curso, como los dan las listas desplegables.
	 */
	public record ExamenPrueba(int n, CentroItemDto centro, AsignaturaItemDto asignatura, CursoItemDto curso, ExamenDto examen) {

		public Long id() {
			return examen.getId();
		}

		/** Identificador en este examen de un alumno de {@link #ALUMNOS} o de {@link #FUERA_DEL_CURSO}. */
		public String identificador(final String identificador) {
			// This offset is the same one matricular uses, so a plain identifier maps to the one
			// stored for exam n. For example, "1001" in exam 3 gives 1001 + 20000 = 21001. A
			// non-numeric argument throws NumberFormatException.
			return String.valueOf(Integer.parseInt(identificador) + 10000 * (n - 1));
		}
	}

	private CorreccionPrueba() {
	}

	/**
	 * Deja el programa listo para abrir pantallas: esquema nuevo (la primera vez), contexto de Spring,
	 * usuario administrador y ventana principal.
	 */
	public static synchronized AnnotationConfigApplicationContext preparar() throws Exception {
		if (contexto == null) {
			// The home folder is moved before the context and the main window are created, so
			// whatever the program writes there goes to a temporary folder. This happens only once
			// per process.
			System.setProperty("user.home", Files.createTempDirectory("tcap-correccion").toString());
			crearEsquema(ESQUEMA, "t18correccion@example.com");
			usarEsquema(ESQUEMA);
			contexto = new AnnotationConfigApplicationContext(TCapConfiguration.class);
			enEdt(() -> tcap = new TCap());
			CONTESTADOR.start();
		}
		// This runs on every call, not just the first, so the session state is reset each time a
		// test starts.
		usarEsquema(ESQUEMA);
		TCap.ctx = contexto;
		UserData.getInstance().setUsuario(contexto.getBean(UsuarioRepository.class).findById(1L).orElseThrow());
		// A limit this high keeps the number of students per course from blocking enrolment in the
		// tests.
		UserData.getInstance().setMaximoAlumnosCurso(99999);
		UserData.getInstance().setIdiomaHoja(TipoIdiomaHoja.ESPANOL);
		UserData.getInstance().setCorregirSinAlumno(false);
		// The main window is created again only if another window has replaced the one this class
		// made.
		if (TCap.getInstance() != tcap) {
			enEdt(() -> tcap = new TCap());
		}
		return contexto;
	}

	/**
	 * This reads TCap.ctx, not contexto, so it uses whichever context is current and needs
	 * preparar to have run.
	 */
	public static <T> T bean(final Class<T> clase) {
		return TCap.ctx.getBean(clase);
	}

	public static JdbcTemplate jdbc() {
		return new JdbcTemplate(bean(DataSource.class));
	}

	/**
	 * Centro, asignatura y curso nuevos con los alumnos de {@link #ALUMNOS} (el de
	 * {@link #FUERA_DEL_CURSO}, en otro curso) y un examen tipo test de un modelo, sin barajar, con
	 * cuatro preguntas de cuatro respuestas cuya clave es {@link #CLAVE}.
	 */
	public static ExamenPrueba nuevoExamen() {
		return nuevoExamen(0);
	}

	/**
	 * Como {@link #nuevoExamen()}, con más alumnos en el curso: identificadores 1005, 1006...
	 */
	public static ExamenPrueba nuevoExamen(final int otrosAlumnos) {
		// The counter starts at 1 and gives each exam its codes (C18n, A18n, 2026-n), its
		// identifier offset and its DNI and email suffixes.
		final int n = ++examenes;
		final Centro centro = bean(CentroRepository.class).save(Centro.builder().codigo("C18" + n).nombre("Centro " + n).build());
		final Asignatura asignatura = Asignatura.builder().codigo("A18" + n).nombre("Asignatura " + n)
				.centro(Centro.builder().id(centro.getId()).codigo("").build()).build();
		final Curso curso = Curso.builder().codigo("2026-" + n).asignatura(asignatura).build();
		curso.addTema(Tema.builder().capitulo(1).titulo("Tema 1").build());
		// This second course in the same subject holds the FUERA_DEL_CURSO student, who therefore
		// exists but is not enrolled in the exam's course.
		final Curso otro = Curso.builder().codigo("2026-" + n + "b").asignatura(asignatura).build();
		// The subject is saved before its courses, because both courses refer to it.
		bean(AsignaturaRepository.class).save(asignatura);
		final Long idCurso = bean(CursoRepository.class).update(curso).getId();
		final Long idOtro = bean(CursoRepository.class).update(otro).getId();

		for (final String alumno : ALUMNOS) {
			matricular(alumno, idCurso, n);
		}
		for (int i = 0; i < otrosAlumnos; i++) {
			matricular((1005 + i) + ";" + (1005 + i) + "X;Otro;Alumno " + (i + 5) + ";otro" + (i + 5) + "@example.com", idCurso, n);
		}
		matricular(FUERA_DEL_CURSO + ";9999Z;Zoe;Zapata;zoe@example.com", idOtro, n);

		// queryForObject needs exactly one row; the course has exactly one topic, added above.
		// Zero rows or more than one throws.
		final Long idTema = jdbc().queryForObject("SELECT id FROM tema WHERE curso_id = ?", Long.class, idCurso);
		final List<PreguntaFindValue> seleccionadas = new ArrayList<>();
		for (int i = 0; i < CLAVE.length(); i++) {
			final Pregunta pregunta = new Pregunta();
			pregunta.setTipo(TipoPregunta.TEST);
			pregunta.setCuestion("Pregunta " + (i + 1));
			for (int j = 0; j < 4; j++) {
				// The answer marked correct is the one whose index matches the key letter: 'C'
				// gives j = 2, the third answer. A key letter outside A–D leaves the question with
				// no correct answer.
				pregunta.addRespuesta(Respuesta.builder().orden(j).texto("Respuesta " + (char) ('a' + j)).correcta(j == CLAVE.charAt(i) - 'A')
						.pregunta(pregunta).build());
			}
			pregunta.addTema(Tema.builder().id(idTema).build(), i + 1);
			final PreguntaFindValue seleccionada = new PreguntaFindValue();
			seleccionada.setId(bean(PreguntaRepository.class).update(pregunta).getId());
			// Question order is 1-based, in key order.
			seleccionada.setOrden((long) i + 1);
			seleccionadas.add(seleccionada);
		}
		// The argument 1 before the last one is the number of models, so the exam has a single
		// model.
		final Examen examen = bean(ExamenRepository.class).generarExamen(idCurso, "Parcial " + n, new Formula(), new Date(),
				seleccionadas, List.of(new Rango(1, CLAVE.length(), CLAVE.length(), false, false, TipoPregunta.TEST)), 1, false);
		// The DTO is taken from the same list the screens use. If this exam is missing from that
		// list, orElseThrow fails.
		final ExamenDto dto = bean(ExamenRepository.class).findExamenes(asignatura.getId(), idCurso).stream()
				.filter(e -> e.getId().equals(examen.getId())).findFirst().orElseThrow();
		return new ExamenPrueba(n, new CentroItemDto(centro.getId(), centro.getCodigo(), centro.getNombre()),
				new AsignaturaItemDto(asignatura.getId(), asignatura.getCodigo(), asignatura.getNombre()), new CursoItemDto(idCurso,
						curso.getCodigo()), dto);
	}

	private static void matricular(final String alumno, final Long idCurso, final int n) {
		final String[] c = alumno.split(";");
		// Los identificadores, DNI y correos no se repiten entre los alumnos de las distintas pruebas.
		final Alumno nuevo = Alumno.builder().identificador(Integer.valueOf(c[0]) + 10000 * (n - 1)).dni(c[1] + n).nombre(c[2])
				.apellidos(c[3]).correo(c[4].replace("@", n + "@")).build();
		bean(AlumnoCursoRepository.class).update(new AlumnoCurso(nuevo, Curso.builder().id(idCurso).build()));
	}

	/**
	 * Hojas escaneadas del examen: 1001 todo bien (10), 1002 falla la 3.ª (7,5 sin penalizar), 1003
	 * con una pregunta en blanco, otra con dos marcas y otra dudosa, una hoja con el identificador mal
	 * leído (10?4, es la de 1004), la de un alumno de otro curso y una imagen que no se reconoce.
	 */
	public static Path hojas(final ExamenPrueba examen) throws IOException {
		final Path carpeta = Files.createTempDirectory("hojas");
		hoja(carpeta, "hoja01", examen.identificador("1001"), "1", "ABCD");
		hoja(carpeta, "hoja02", examen.identificador("1002"), "1", "ABDD");
		hoja(carpeta, "hoja03", examen.identificador("1003"), "1", "A-(BC)?");
		// Every '0' becomes '?': in exam 1, "1004" becomes "1??4", and in exam 2, "11004" becomes
		// "11??4".
		hoja(carpeta, "hoja04", examen.identificador("1004").replace('0', '?'), "1", "ABCA");
		hoja(carpeta, "hoja05", examen.identificador(FUERA_DEL_CURSO), "1", "ABCD");
		// With no identifier, only the image is written and no marks file, which gives the sheet
		// that is not recognised.
		hoja(carpeta, "hoja06", null, null, null);
		return carpeta;
	}

	/**
	 * Corrige el examen con las hojas de la carpeta como lo hace la pantalla Corregir (hoja de 100
	 * preguntas de 4 respuestas, con el lector de sustitución tcap_tmk) y devuelve los errores.
	 */
	public static DatosProceso corregir(final ExamenPrueba examen, final Path carpeta) {
		final ExamenRepository repositorio = bean(ExamenRepository.class);
		return repositorio.corregirTest(null, examen.curso(), examen.examen(), carpeta.toString(), TipoIdentificacion.DI,
				TipoPlantilla.HR_100x4, null, null, null, null, repositorio.findFormula(examen.id()), false, false);
	}

	/** Nota guardada del alumno (identificador de {@link #ALUMNOS}) en el examen, o null. */
	public static BigDecimal nota(final ExamenPrueba examen, final String identificador) {
		// The plain identifier is turned into this exam's identifier before matching. If the
		// student has no mark row, the result is null.
		return jdbc().query("SELECT n.nota FROM nota n JOIN alumno a ON a.id = n.alumno_id WHERE n.examen_id = ? AND a.identificador = ?",
				(rs, i) -> rs.getBigDecimal(1), examen.id(), Integer.valueOf(examen.identificador(identificador))).stream().findFirst()
				.orElse(null);
	}

	/**
	 * Escribe la imagen de una hoja y, si hay identificador, el fichero de texto con sus marcas; sin
	 * él, la hoja no se reconoce.
	 */
	public static void hoja(final Path carpeta, final String nombre, final String identificador, final String modelo,
			final String respuestas) throws IOException {
		// At 620 × 877 the page has roughly A4 proportions (877 / 620 ≈ 1.41). The text drawn on
		// it only makes the sheet readable; the marks go in the .txt file.
		final BufferedImage imagen = new BufferedImage(620, 877, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = imagen.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, imagen.getWidth(), imagen.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
		g.drawString("Hoja de respuestas " + nombre, 40, 60);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
		g.drawString("Identificador: " + (identificador == null ? "(ilegible)" : identificador), 40, 120);
		g.drawString("Modelo: " + (modelo == null ? "" : modelo), 40, 160);
		g.drawString("Respuestas: " + (respuestas == null ? "" : respuestas), 40, 200);
		g.dispose();
		// The image type is RGB with no alpha, because the standard ImageIO JPEG writer does not
		// write an alpha channel.
		ImageIO.write(imagen, "jpg", carpeta.resolve(nombre + ".jpg").toFile());
		if (identificador != null) {
			Files.writeString(carpeta.resolve(nombre + ".txt"), "# Marcas de la hoja " + nombre + "\nidentificador=" + identificador
					+ "\nmodelo=" + modelo + "\nrespuestas=" + respuestas + "\n", StandardCharsets.UTF_8);
		}
	}

	private static int indice(final AplComboBox<?> lista, final Long id) {
		for (int i = 0; i < lista.getItemCount(); i++) {
			final Object item = lista.getItemAt(i);
			// A match is made by id on any of the four list item types; anything else never
			// matches. id must not be null.
			if (item instanceof CentroItemDto c ? id.equals(c.getId()) : item instanceof AsignaturaItemDto a ? id.equals(a.getId())
					: item instanceof CursoItemDto c ? id.equals(c.getId()) : item instanceof ExamenDto e && id.equals(e.getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Elige en pantalla el centro, la asignatura, el curso y (si hay lista de pruebas) el examen. La
	 * pantalla carga al abrirse los últimos elegidos y cada elección vuelve a cargar las listas
	 * siguientes, así que se repite hasta que las cuatro quedan con lo pedido.
	 */
	public static void elegir(final Container raiz, final ExamenPrueba examen) throws InterruptedException {
		final String[] listas = { "cmbCentro", "cmbAsignatura", "cmbCurso", "cmbExamen" };
		final Long[] ids = { examen.centro().getId(), examen.asignatura().getId(), examen.curso().getId(), examen.id() };
		// The whole selection has 90 s overall, and each list gets up to 10 s per pass for its
		// item to appear.
		final long fin = System.currentTimeMillis() + 90000;
		while (true) {
			for (int i = 0; i < listas.length; i++) {
				final AplComboBox<?> lista = componente(raiz, listas[i], AplComboBox.class);
				final Long id = ids[i];
				final long espera = System.currentTimeMillis() + 10000;
				// A list missing from the screen (for example a screen without cmbExamen) is
				// skipped instead of waited for.
				while (lista != null && enEdt(() -> indice(lista, id)) < 0 && System.currentTimeMillis() < espera) {
					Thread.sleep(100);
				}
				if (lista != null) {
					enEdt(() -> {
						// The selection is changed only when it differs, because each change
						// reloads the lists that follow and can undo an earlier choice.
						if (indice(lista, id) >= 0 && lista.getSelectedIndex() != indice(lista, id)) {
							lista.setSelectedIndex(indice(lista, id));
						}
					});
				}
			}
			// This pause lets the reloads started by the selections finish before the check.
			Thread.sleep(1000);
			if (enEdt(() -> {
				for (int i = 0; i < listas.length; i++) {
					final AplComboBox<?> lista = componente(raiz, listas[i], AplComboBox.class);
					// A list missing from the screen counts as correct. A present list fails if
					// nothing is selected or if the selection is not the requested id.
					if (lista != null && (lista.getSelectedIndex() < 0 || lista.getSelectedIndex() != indice(lista, ids[i]))) {
						return false;
					}
				}
				return true;
			})) {
				return;
			}
			// The deadline is checked only after a full pass and its check, so at least one
			// attempt is always made.
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("No se pudo elegir el examen " + examen);
			}
		}
	}

	/** Pulsa el botón de ese nombre sin esperar (puede abrir un diálogo modal). */
	public static void pulsar(final Container raiz, final String nombre) {
		// invokeLater returns at once, so a modal dialog opened by the button does not block the
		// test thread.
		SwingUtilities.invokeLater(() -> componente(raiz, nombre, AbstractButton.class).doClick());
	}

	/** Espera a que se muestre una ventana de esa clase y la devuelve. */
	public static <T extends Window> T ventana(final Class<T> clase) throws InterruptedException {
		final AtomicReference<T> encontrada = new AtomicReference<>();
		// This returns the first shown window of that class in Window.getWindows() order, and
		// waits up to 60 s.
		esperar(() -> {
			for (final Window ventana : Window.getWindows()) {
				if (clase.isInstance(ventana) && ventana.isShowing()) {
					encontrada.set(clase.cast(ventana));
					return true;
				}
			}
			return false;
		}, 60000);
		return encontrada.get();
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

	/** El último mensaje contestado, o null. */
	public static String ultimoMensaje() {
		// The timer adds messages on the event thread while tests read them from their own thread,
		// so both sides lock MENSAJES.
		synchronized (MENSAJES) {
			return MENSAJES.isEmpty() ? null : MENSAJES.get(MENSAJES.size() - 1);
		}
	}

	private static void contestar() {
		for (final Window ventana : Window.getWindows()) {
			if (ventana instanceof JDialog dialogo && dialogo.isShowing()) {
				final JFileChooser selector = buscar(dialogo, JFileChooser.class);
				// The chosen file is used once and then cleared, so a later chooser is answered
				// only after the test sets a new file. continue keeps the same dialog from also
				// being handled as a message.
				if (selector != null && fichero != null) {
					selector.setSelectedFile(fichero.toFile());
					fichero = null;
					selector.approveSelection();
					continue;
				}
				final JOptionPane pane = buscar(dialogo, JOptionPane.class);
				if (pane != null) {
					synchronized (MENSAJES) {
						MENSAJES.add(String.valueOf(pane.getMessage()));
					}
					// The requested button applies to a single message and then goes back to 0.
					// The index is capped at the last button: respuesta = 5 with two buttons
					// presses the second.
					final int pulsar = respuesta;
					respuesta = 0;
					final List<AbstractButton> botones = todos(pane, AbstractButton.class);
					botones.get(Math.min(pulsar, botones.size() - 1)).doClick();
				}
			}
		}
	}
}
