package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.opentest4j.AssertionFailedError;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Contexto de Spring sobre un esquema recién creado, con el usuario del profesor (papel TCapUser),
 * y los repositorios como los usan las fichas: centro, asignatura y curso con temas, alumno del
 * curso, pregunta con respuestas y etiquetas, y examen generado con la pregunta. Los casos van en
 * orden porque cada uno usa lo guardado por el anterior.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RepositoriosTest {

	private static final String ESQUEMA = "tdb_repositorios";
	private static final String CORREO = "tdb_rp@example.com";

	private static AnnotationConfigApplicationContext ctx;
	private static JdbcTemplate jdbc;
	/**
	 * Filled by the earlier ordered cases (the course and topic in order 1, the question in order
	 * 3), so a later case run on its own finds them null.
	 */
	private static Long idAsignatura, idCurso, idTema, idPregunta;

	@BeforeAll
	static void iniciar() throws SQLException {
		EsquemaPrueba.crear(ESQUEMA, CORREO);
		// The connection settings go into TCap's static fields before the context is built. The
		// DataSource taken from the context below then points at the new schema with the teacher's
		// login.
		TCap.URL = EsquemaPrueba.SERVIDOR + "/" + ESQUEMA;
		TCap.USER = EsquemaPrueba.usuario(CORREO);
		TCap.PASSWORD = EsquemaPrueba.CLAVE;
		ctx = new AnnotationConfigApplicationContext(TCapConfiguration.class);
		jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
	}

	@AfterAll
	static void terminar() throws SQLException {
		// ctx stays null if building the context failed, and the schema is dropped anyway.
		if (ctx != null) {
			ctx.close();
		}
		EsquemaPrueba.borrar(ESQUEMA, CORREO);
	}

	private static int filas(final String sql, final Object... parametros) {
		// Meant for COUNT(*) and similar queries that return exactly one row.
		return jdbc.queryForObject(sql, Integer.class, parametros);
	}

	/** Usuarios: el alta apunta quién lo creó y el disparador registra su entrada en el grupo. */
	@Test
	@Order(0)
	void daDeAltaUnUsuarioEnElGrupoInicial() {
		final Usuario usuario = Usuario.builder().codigo("tdb_otro").email("tdb_otro@example.com").nombre("Otro").build();
		usuario.addGrupo(ctx.getBean(GrupoRepository.class).findById(1L).orElseThrow(), true);
		ctx.getBean(UsuarioRepository.class).update(usuario);

		// creado_por holds the user who made the change, not the code of the user created.
		assertEquals("tdb_rp", jdbc.queryForObject("SELECT creado_por FROM usuario WHERE codigo = 'tdb_otro'", String.class));
		assertEquals(1, filas("SELECT COUNT(*) FROM usuario_grupo_audit_log l JOIN usuario u ON u.id = l.usuario_id"
				+ " WHERE u.codigo = 'tdb_otro' AND l.dml_type = 'INSERT' AND l.dml_created_by = 'tdb_rp'"));
	}

	/** Centros y Asignaturas: el curso guarda sus temas; el código del centro no se repite. */
	@Test
	@Order(1)
	void guardaCentroAsignaturaYCursoConTemas() {
		final CentroRepository centros = ctx.getBean(CentroRepository.class);
		final Centro centro = centros.save(Centro.builder().codigo("FIS").nombre("Facultad de Física").build());
		assertTrue(centros.existsByCodigo("FIS"));
		// A second centre with the same code breaks the unique key, and Spring turns that into
		// DataIntegrityViolationException.
		assertThrows(DataIntegrityViolationException.class,
				() -> centros.save(Centro.builder().codigo("FIS").nombre("Otra").build()));

		final Asignatura asignatura = Asignatura.builder().codigo("MEC").nombre("Mecánica")
				.centro(Centro.builder().id(centro.getId()).codigo("").build()).build();
		final Curso curso = Curso.builder().codigo("2026").asignatura(asignatura).build();
		curso.addTema(Tema.builder().capitulo(1).titulo("Cinemática").build());
		curso.addTema(Tema.builder().capitulo(2).titulo("Dinámica").build());
		// The subject is saved first so the course, which only refers to it, finds its id.
		ctx.getBean(AsignaturaRepository.class).save(asignatura);
		final CursoRepository cursos = ctx.getBean(CursoRepository.class);
		idCurso = cursos.update(curso).getId();
		idAsignatura = asignatura.getId();

		assertEquals("MEC", ctx.getBean(AsignaturaRepository.class).findAsignaturas(centro.getId()).get(0).getCodigo());
		assertEquals(List.of(idCurso), cursos.findCursos(idAsignatura).stream().map(c -> c.getId()).toList());
		// Still one centre, because the rejected duplicate left no row.
		assertEquals(1, filas("SELECT COUNT(*) FROM centro"));
		assertEquals(2, filas("SELECT COUNT(*) FROM tema WHERE curso_id = ?", idCurso));
		// The chapter 1 topic is where later cases put and look for questions.
		idTema = jdbc.queryForObject("SELECT id FROM tema WHERE curso_id = ? AND capitulo = 1", Long.class, idCurso);
	}

	/** Alumnos: el alta del alumno en el curso crea el alumno y su matrícula. */
	@Test
	@Order(2)
	void matriculaUnAlumnoNuevoEnElCurso() {
		final AlumnoCursoRepository matriculas = ctx.getBean(AlumnoCursoRepository.class);
		final Alumno alumno = Alumno.builder().dni("12345678Z").identificador(7).nombre("Ana").apellidos("Pérez").build();
		matriculas.update(new AlumnoCurso(alumno, Curso.builder().id(idCurso).build()));

		assertEquals("Ana", matriculas.findByIdCursoAndDni(idCurso, "12345678Z").orElseThrow().getAlumno().getNombre());
		assertEquals(1, matriculas.findTotalAlumnos(idCurso));
		assertEquals(1, matriculas.findAlumnos(idCurso).size());
	}

	/**
	 * Preguntas: la pregunta guarda sus respuestas, temas y etiquetas; una etiqueta repetida se
	 * reutiliza; Envers y el disparador apuntan el alta con el usuario.
	 */
	@Test
	@Order(3)
	void guardaPreguntaConRespuestasEtiquetasYAuditoria() {
		final PreguntaRepository preguntas = ctx.getBean(PreguntaRepository.class);
		// The tags "mecánica cinemática" and "cinemática" share one word, so the two questions
		// give 2 etiqueta rows and 2 + 1 = 3 pregunta_etiqueta links.
		idPregunta = preguntas.update(pregunta("¿Qué es la velocidad?", "mecánica cinemática")).getId();
		final Long otra = preguntas.update(pregunta("¿Qué es la aceleración?", "cinemática")).getId();

		assertEquals(2, preguntas.findById(idPregunta).orElseThrow().getRespuestas().size());
		// Both questions were added to the same topic.
		assertEquals(2, preguntas.findTotalPreguntas(idTema));
		assertEquals(2, filas("SELECT COUNT(*) FROM etiqueta"));
		assertEquals(3, filas("SELECT COUNT(*) FROM pregunta_etiqueta"));
		// In Envers, revision_type 0 is an insert and 2 is a delete.
		assertEquals(1, filas("SELECT COUNT(*) FROM pregunta_audit a JOIN revision_info r ON r.id = a.revision_id"
				+ " WHERE a.id = ? AND a.revision_type = 0 AND r.user_name = 'tdb_rp'", idPregunta));
		assertEquals(1, filas("SELECT COUNT(*) FROM pregunta_audit_log WHERE pregunta_id = ? AND dml_type = 'INSERT'"
				+ " AND dml_created_by = 'tdb_rp'", idPregunta));

		// Al borrar la pregunta se van sus respuestas y temas, y Envers apunta la baja
		preguntas.delete(otra);
		// Four answers before the delete, two after: only those of the first question remain.
		assertEquals(2, filas("SELECT COUNT(*) FROM respuesta"));
		assertEquals(1, filas("SELECT COUNT(*) FROM pregunta_audit WHERE id = ? AND revision_type = 2", otra));
	}

	private static Pregunta pregunta(final String cuestion, final String etiquetas) {
		final Pregunta pregunta = new Pregunta();
		pregunta.setTipo(TipoPregunta.TEST);
		pregunta.setCuestion(cuestion);
		for (int i = 0; i < 2; i++) {
			// Two answers per question, ordered from 0, and only the first is correct.
			pregunta.addRespuesta(Respuesta.builder().orden(i).texto("Respuesta " + i).correcta(i == 0).pregunta(pregunta).build());
		}
		Etiqueta.convertToSet(etiquetas).forEach(pregunta::addEtiqueta);
		// The position in the topic is the current count plus one, so the first question gets 1
		// and the second 2.
		pregunta.addTema(Tema.builder().id(idTema).build(), ctx.getBean(PreguntaRepository.class).findTotalPreguntas(idTema) + 1);
		return pregunta;
	}

	/** Generar prueba: el examen guarda su fórmula, la pregunta con sus respuestas y el modelo. */
	@Test
	@Order(4)
	void generaUnExamenConLaPregunta() {
		final PreguntaFindValue seleccionada = new PreguntaFindValue();
		seleccionada.setId(idPregunta);
		seleccionada.setOrden(1L);
		final Examen examen = ctx.getBean(ExamenRepository.class).generarExamen(idCurso, "Parcial", new Formula(),
				new Date(), List.of(seleccionada), List.of(new Rango(1, 1, 1, false, false, TipoPregunta.TEST)), 1, false);

		assertEquals(List.of(examen.getId()), ctx.getBean(ExamenRepository.class).findExamenes(idAsignatura, idCurso)
				.stream().map(e -> e.getId()).toList());
		// The formula row shares the exam's id.
		assertEquals(1, filas("SELECT COUNT(*) FROM formula WHERE id = ?", examen.getId()));
		assertEquals(1, filas("SELECT COUNT(*) FROM pregunta_en_examen WHERE examen_id = ? AND pregunta_id = ?",
				examen.getId(), idPregunta));
		// Both answers of the single chosen question are copied into the exam.
		assertEquals(2, filas("SELECT COUNT(*) FROM respuesta_en_examen"));
		assertEquals(1, filas("SELECT COUNT(*) FROM modelo_de_examen WHERE examen_id = ? AND codigo = 1", examen.getId()));
	}

	/**
	 * Generar prueba: dos intervalos de una pregunta sobre el tema 1, que sólo tiene una, agotan las
	 * preguntas y la selección al azar termina con un error en lugar de quedarse buscando.
	 */
	@Test
	@Order(5)
	void laSeleccionAlAzarSinPreguntasLibresTerminaConError() throws SQLException {
		// El mensaje del error sale de los textos del programa
		Misc.setProjectBundlePath("bundle/TCap");
		Misc.setLocale(Misc.getLocale());
		// After order 3 deleted the other question, topic 1 holds only one. Two intervals asking
		// for one question each therefore cannot both be filled.
		final List<Rango> rangos = List.of(new Rango(0, 0, 1, false, false, TipoPregunta.TEST),
				new Rango(0, 0, 1, false, false, TipoPregunta.TEST));
		try {
			// The preemptive timeout runs the selection in another thread and gives up after 10 s.
			// Both a timeout and a missing exception end up as AssertionFailedError.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ProcessException.class,
					() -> ctx.getBean(ExamenRepository.class).seleccionAleatoria(idAsignatura, TipoPregunta.TEST, new ArrayList<>(),
							Set.of(Tema.builder().id(idTema).capitulo(1).build()), rangos, 4, null, false)));
		} catch (final AssertionFailedError e) {
			// Una selección que no termina deja abierta su transacción, que no dejaría borrar el esquema
			EsquemaPrueba.root("KILL USER " + TCap.USER);
			// Rethrown so the case still fails after the connection is killed.
			throw e;
		}
	}
}
