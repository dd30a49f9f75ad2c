package com.midanix.tcap.gui;

import com.midanix.components.AplComboBox;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.repository.dto.SelectableId;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.tools.ConsultarPrueba;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Apoyo de las pruebas de los exámenes: un esquema propio creado como lo crea el programa, el
 * contexto de Spring sobre él, la ventana principal, bancos de preguntas de test guardados con los
 * repositorios y la respuesta automática de los diálogos modales que abren las pantallas.
 */
public final class ExamenPrueba extends Interfaz {

	public static final String ESQUEMA = "t16_pruebas";

	private static AnnotationConfigApplicationContext contexto;

	private static TCap tcap;

	private static int bancos;

	/** Mensajes de los JOptionPane contestados, en orden. */
	public static final List<String> MENSAJES = new ArrayList<>();

	/** Botón que se pulsa en el siguiente JOptionPane (0 = el primero: Aceptar o Sí). */
	public static volatile int respuesta = 0;

	/** Qué se hace con un diálogo modal que no es un JOptionPane (se le pasa una sola vez). */
	public static volatile Consumer<JDialog> otroDialogo = d -> { };

	/**
	 * Dialogs that have already been handed to otroDialogo are kept here, so each modal dialog is
	 * passed on only once. The list keeps its dialogs for the life of the process.
	 */
	private static final List<JDialog> VISTOS = new ArrayList<>();

	private static final Timer CONTESTADOR = new Timer(150, e -> contestar());

	/** Centro, asignatura y curso de un banco, como los dan las listas desplegables. */
	public record Banco(Long centro, Long asignatura, Long curso) {
	}

	private ExamenPrueba() {
	}

	/** Deja el programa listo para abrir pantallas: esquema nuevo (la primera vez), contexto, usuario y ventana. */
	public static synchronized void preparar() throws Exception {
		if (contexto == null) {
			final Path home = Files.createTempDirectory("tcap-pruebas");
			Files.createDirectories(home.resolve(".tcap"));
			System.setProperty("user.home", home.toString());
			crearEsquema(ESQUEMA, "tstpruebas@example.com");
			usarEsquema(ESQUEMA);
			contexto = new AnnotationConfigApplicationContext(TCapConfiguration.class);
			enEdt(() -> tcap = new TCap());
			CONTESTADOR.start();
		}
		// Otras pruebas del mismo proceso pueden haber dejado su propio contexto o ventana.
		usarEsquema(ESQUEMA);
		TCap.ctx = contexto;
		UserData.getInstance().setUsuario(contexto.getBean(UsuarioRepository.class).findById(1L).orElseThrow());
		// Both the base language and the sheet language are set to Spanish on every call.
		UserData.getInstance().setIdiomaBase(TipoIdiomaHoja.ESPANOL);
		UserData.getInstance().setIdiomaHoja(TipoIdiomaHoja.ESPANOL);
		if (TCap.getInstance() != tcap) {
			enEdt(() -> tcap = new TCap());
		}
	}

	/**
	 * Crea un centro, una asignatura y un curso con dos temas y ese número de preguntas de test de
	 * cuatro respuestas («¿Cuánto es i + i?», la correcta la primera), repartidas entre los temas.
	 */
	public static Banco nuevoBanco(final int preguntas) {
		final int n = ++bancos;
		final Centro centro = new Centro();
		centro.setCodigo("C" + n);
		centro.setNombre("Centro " + n);
		contexto.getBean(CentroRepository.class).save(centro);
		final Asignatura asignatura = new Asignatura();
		asignatura.setCodigo("A" + n);
		asignatura.setNombre("Asignatura " + n);
		asignatura.setCentro(centro);
		contexto.getBean(AsignaturaRepository.class).save(asignatura);
		final Curso curso = new Curso();
		curso.setCodigo("2024-" + n);
		curso.setAsignatura(asignatura);
		// Group 1 must already exist in the schema, or orElseThrow fails.
		curso.setGrupo(contexto.getBean(GrupoRepository.class).findById(1L).orElseThrow());
		for (int t = 1; t <= 2; t++) {
			final Tema tema = new Tema();
			tema.setCapitulo(t);
			tema.setTitulo("Tema " + t);
			curso.addTema(tema);
		}
		final Curso guardado = contexto.getBean(CursoRepository.class).save(curso);
		// Topics are read from the saved course so that they have their ids before questions are
		// linked to them.
		final List<Tema> temas = guardado.getTemasOrdenados();
		for (int i = 1; i <= preguntas; i++) {
			final Pregunta pregunta = new Pregunta();
			pregunta.setCuestion("¿Cuánto es " + i + " + " + i + "?");
			pregunta.setDificultad(1);
			for (int r = 0; r < 4; r++) {
				final Respuesta res = new Respuesta();
				res.setTexto(String.valueOf(2 * i + r));
				res.setOrden(r + 1);
				// The answers read 2i, 2i+1, 2i+2 and 2i+3, and the first is correct. For i = 3
				// they are "6", "7", "8" and "9", and "6" is correct.
				res.setCorrecta(r == 0);
				res.setPregunta(pregunta);
				pregunta.addRespuesta(res);
			}
			// Even-numbered questions go to the first topic in order and odd-numbered ones to the
			// second, with order i. Five questions split as 2 and 3.
			pregunta.addTema(temas.get(i % 2), i);
			contexto.getBean(PreguntaRepository.class).update(pregunta);
		}
		return new Banco(centro.getId(), asignatura.getId(), guardado.getId());
	}

	/** Genera como la pantalla, al azar entre los dos temas, una prueba de test con esas preguntas y modelos. */
	public static Examen nuevaPrueba(final Banco banco, final String nombre, final int preguntas, final int modelos) throws Exception {
		final ExamenRepository examenes = contexto.getBean(ExamenRepository.class);
		final Curso curso = contexto.getBean(CursoRepository.class).findById(banco.curso()).orElseThrow();
		final List<Rango> rangos = List.of(new Rango(0, 1, preguntas, true, true, TipoPregunta.TEST));
		final List<PreguntaFindValue> lista = examenes.seleccionAleatoria(banco.asignatura(), TipoPregunta.TEST, new ArrayList<>(),
				new LinkedHashSet<>(curso.getTemasOrdenados()), rangos, 4, null, false);
		// The same ranges are passed to both the selection and the generation.
		return examenes.generarExamen(banco.curso(), nombre, new Formula(), new Date(), lista, rangos, modelos, false);
	}

	/** Abre la consulta de la prueba, como al terminar de generarla, y espera a que cargue sus modelos. */
	public static ConsultarPrueba consultar(final Banco banco, final Examen examen) throws InterruptedException {
		// The screen is created later on the event thread, and the wait that follows finds it as
		// the last shown window of its class.
		SwingUtilities.invokeLater(() -> TCap.getBean("consultarPrueba", ConsultarPrueba.class, TCap.getInstance(), asignatura(banco),
				examen.getId(), examen.getEstado()));
		esperar(() -> abierta(ConsultarPrueba.class) != null, 20000);
		final ConsultarPrueba consulta = abierta(ConsultarPrueba.class);
		// The consultation is returned only once its model list has at least one entry.
		esperar(() -> componente(consulta, "lisModelos", JList.class).getModel().getSize() > 0, 20000);
		return consulta;
	}

	/** La asignatura del banco, como la da el curso a las pantallas. */
	public static Asignatura asignatura(final Banco banco) {
		return contexto.getBean(CursoRepository.class).findById(banco.curso()).orElseThrow().getAsignatura();
	}

	public static <T> T bean(final Class<T> clase) {
		return contexto.getBean(clase);
	}

	/** Primer valor de la consulta (con parámetros) sobre el esquema de las pruebas; null si no es una consulta. */
	public static Object valor(final String sql, final Object... valores) throws SQLException {
		// Each call opens its own root connection to the test schema. If the statement has no
		// result set, as with an update, the result is null.
		try (Connection con = DriverManager.getConnection(SERVIDOR + ESQUEMA, "root", CLAVE_ROOT);
				PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			if (!ps.execute()) {
				return null;
			}
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** Abre la pantalla en la ventana principal, como su botón del menú, con el banco elegido en sus listas. */
	public static <T extends AbstractAplDialog> T ficha(final Banco banco, final String nombre, final Class<T> clase, final Object... args)
			throws InterruptedException {
		final Object[] argumentos = new Object[args.length + 1];
		// The main window always goes first in the bean arguments, followed by the caller's
		// arguments.
		argumentos[0] = TCap.getInstance();
		System.arraycopy(args, 0, argumentos, 1, args.length);
		final T pantalla = enEdt(() -> TCap.getBean(nombre, clase, argumentos));
		enEdt(() -> TCap.getInstance().mostrarFicha(pantalla));
		elegir(pantalla, banco);
		return pantalla;
	}

	/** Pulsa «Ver exámenes», espera a que la tabla tenga esas filas y marca la primera. */
	public static AplTable verExamenes(final Container pantalla, final int filas) throws InterruptedException {
		final AplTable tabla = componente(pantalla, "tblExamenes", AplTable.class);
		esperar(() -> componente(pantalla, "btnVerExamenes", AbstractButton.class).isEnabled(), 20000);
		pulsar(pantalla, "btnVerExamenes");
		// The wait is for the exact number of rows. Selecting row 0 afterwards needs at least one
		// row.
		esperar(() -> tabla.getRowCount() == filas, 20000);
		enEdt(() -> tabla.setRowSelectionInterval(0, 0));
		return tabla;
	}

	/** Elige en las listas de la pantalla el centro, la asignatura y el curso del banco, esperando a cada carga. */
	public static void elegir(final Container pantalla, final Banco banco) throws InterruptedException {
		// The order matters: each choice loads the list that follows it.
		elegir(pantalla, "cmbCentro", banco.centro());
		elegir(pantalla, "cmbAsignatura", banco.asignatura());
		elegir(pantalla, "cmbCurso", banco.curso());
	}

	private static void elegir(final Container pantalla, final String nombre, final Long id) throws InterruptedException {
		final AplComboBox<?> lista = componente(pantalla, nombre, AplComboBox.class);
		esperar(() -> indice(lista, id) >= 0, 20000);
		enEdt(() -> lista.setSelectedIndex(indice(lista, id)));
	}

	private static int indice(final AplComboBox<?> lista, final Long id) {
		for (int i = 0; i < lista.getItemCount(); i++) {
			if (lista.getItemAt(i) instanceof SelectableId item && id.equals(item.getId())) {
				return i;
			}
		}
		return -1;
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
				} else if (dialogo.isModal() && !VISTOS.contains(dialogo)) {
					VISTOS.add(dialogo);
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

	/** La última ventana abierta de esa clase, o null. */
	public static <T extends Window> T abierta(final Class<T> clase) {
		// reduce keeps the last match, so the result is the shown window of that class that comes
		// last in Window.getWindows().
		return clase.cast(Arrays.stream(Window.getWindows()).filter(v -> clase.isInstance(v) && v.isShowing())
				.reduce((a, b) -> b).orElse(null));
	}

	/** Escribe el texto en el campo y le quita el foco, como al pasar al siguiente. */
	public static void escribir(final Container raiz, final String nombre, final String texto) {
		enEdt(() -> {
			final JTextComponent campo = componente(raiz, nombre, JTextComponent.class);
			campo.setText(texto);
			// Every focus listener gets a focus-lost event directly, so checks that run when
			// leaving the field run without moving the real focus.
			for (final FocusListener l : campo.getFocusListeners()) {
				l.focusLost(new FocusEvent(campo, FocusEvent.FOCUS_LOST));
			}
		});
	}

	/** Pulsa el botón de ese nombre en el hilo de eventos. */
	public static void pulsar(final Container raiz, final String nombre) {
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
