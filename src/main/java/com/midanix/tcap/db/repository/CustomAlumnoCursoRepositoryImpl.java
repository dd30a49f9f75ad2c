package com.midanix.tcap.db.repository;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AlumnoCursoExportarDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.AlumnoImporter;
import com.midanix.tcap.gui.tools.ImportExporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

/**
 * Clase del repositorio personalizado para la entidad {@link AlumnoCurso}.
 *
 * @see CustomAlumnoCursoRepository
 */
public class CustomAlumnoCursoRepositoryImpl implements CustomAlumnoCursoRepository {

	/**
	 * Matrícula con el alumno y su fotografía, y el curso con su asignatura y su centro.
	 */
	private static final String SELECT_MATRICULA = """
			         SELECT u
			           FROM AlumnoCurso u
			INNER JOIN FETCH u.alumno l
			 LEFT JOIN FETCH l.imagen i
			INNER JOIN FETCH u.curso k
			INNER JOIN FETCH k.asignatura a
			INNER JOIN FETCH a.centro c
			          WHERE k.id = :idCurso
			""";

	/**
	 * Manejador de entidades.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Every navigation query sorts by surnames, name and DNI, so first, previous, next and last
	 * walk one order, with DNI breaking ties between equal full names.
	 */
	@Override
	public Optional<AlumnoCurso> findFirst(final Long idCurso) {
		return entityManager.createQuery(SELECT_MATRICULA + " ORDER BY l.apellidos, l.nombre, l.dni", AlumnoCurso.class)
				.setParameter("idCurso", idCurso)
				.setMaxResults(1)
				.getResultStream()
				.findFirst();
	}

	@Override
	public Optional<AlumnoCurso> findPrevious(final Long idCurso, final Alumno alumno) {
		// The comparison is strict over surnames, name and DNI, so the given student is never
		// returned, and descending order makes the first row the nearest one before it.
		return entityManager.createQuery(SELECT_MATRICULA + """
				            AND (l.apellidos < :apellidos
				                 OR (l.apellidos = :apellidos
				                     AND (l.nombre < :nombre OR (l.nombre = :nombre AND l.dni < :dni))))
				       ORDER BY l.apellidos DESC, l.nombre DESC, l.dni DESC
				""", AlumnoCurso.class)
				.setParameter("idCurso", idCurso)
				.setParameter("apellidos", alumno.getApellidos())
				.setParameter("nombre", alumno.getNombre())
				.setParameter("dni", alumno.getDni())
				.setMaxResults(1)
				.getResultStream()
				.findFirst();
	}

	/**
	 * Mirror of findPrevious: strictly greater and ascending, so the first row is the nearest
	 * student after the given one.
	 */
	@Override
	public Optional<AlumnoCurso> findNext(final Long idCurso, final Alumno alumno) {
		// The given student's values are compared in SQL, so a null DNI matches nothing in its
		// branch and only different surnames or names are found.
		return entityManager.createQuery(SELECT_MATRICULA + """
				            AND (l.apellidos > :apellidos
				                 OR (l.apellidos = :apellidos
				                     AND (l.nombre > :nombre OR (l.nombre = :nombre AND l.dni > :dni))))
				       ORDER BY l.apellidos, l.nombre, l.dni
				""", AlumnoCurso.class)
				.setParameter("idCurso", idCurso)
				.setParameter("apellidos", alumno.getApellidos())
				.setParameter("nombre", alumno.getNombre())
				.setParameter("dni", alumno.getDni())
				.setMaxResults(1)
				.getResultStream()
				.findFirst();
	}

	/**
	 * The order of findFirst reversed, so findNext from this row returns empty.
	 */
	@Override
	public Optional<AlumnoCurso> findLast(final Long idCurso) {
		return entityManager.createQuery(SELECT_MATRICULA + " ORDER BY l.apellidos DESC, l.nombre DESC, l.dni DESC",
				AlumnoCurso.class)
				.setParameter("idCurso", idCurso)
				.setMaxResults(1)
				.getResultStream()
				.findFirst();
	}

	@Override
	@Transactional
	public AlumnoCurso update(final AlumnoCurso alumnoCurso) {
		Alumno alumno = alumnoCurso.getAlumno();
		// Blanks become null before saving, so they never reach the unique keys.
		vaciarBlancos(alumno);
		// A student without id is new and persisted; otherwise merge returns the managed copy,
		// which alumno then holds for the enrollment.
		if (alumno.getId() == null) {
			entityManager.persist(alumno);
		} else {
			// The photo goes with the student, so a new, changed or removed photo is saved too.
			alumno = entityManager.merge(alumno);
		}
		// Only the course id is used, so a course that comes with only its id is enough.
		final Curso curso = entityManager.getReference(Curso.class, alumnoCurso.getCurso().getId());
		// true: an enrollment that already existed takes the observations from this one.
		return matricular(alumno, curso, alumnoCurso.getObservaciones(), true);
	}

	@Override
	@Transactional
	public AlumnoCurso guardarNoAsignado(final AlumnoCurso alumnoCurso, final Long idNota, final Integer identificador) {
		// The ids are read before the grade moves, because the count and the deletes below need
		// the unassigned student's.
		final Long idCurso = alumnoCurso.getCurso().getId();
		final Long idNoAsignado = alumnoCurso.getAlumno().getId();
		// getSingleResult throws when no student, or more than one, has the identificador.
		final Alumno alumno = entityManager.createQuery("""
				SELECT l
				  FROM Alumno l
				 WHERE l.identificador = :identificador
				""", Alumno.class)
				.setParameter("identificador", identificador)
				.getSingleResult();
		// false: a student already enrolled keeps its observations; a new enrollment takes those
		// of the unassigned one.
		final AlumnoCurso destino = matricular(alumno, entityManager.getReference(Curso.class, idCurso),
				alumnoCurso.getObservaciones(), false);
		if (idNota != null) {
			entityManager.find(Nota.class, idNota).setAlumnoCurso(destino);
		}
		// The flush writes the moved grade before the count, so it no longer counts for the
		// unassigned student.
		entityManager.flush();
		final Long notas = entityManager.createQuery("""
				SELECT COUNT(n)
				  FROM Nota n
				 WHERE n.alumnoCurso.id.alumnoId = :idAlumno
				   AND n.alumnoCurso.id.cursoId = :idCurso
				""", Long.class)
				.setParameter("idAlumno", idNoAsignado)
				.setParameter("idCurso", idCurso)
				.getSingleResult();
		// With no grades left the unassigned enrollment goes, and the student too once it has no
		// course at all.
		if (notas == 0) {
			borrar(idCurso, List.of(idNoAsignado));
			borrarAlumnosSinCursos(List.of(idNoAsignado));
		}
		return destino;
	}

	@Override
	@Transactional
	public void delete(final AlumnoCurso alumnoCurso, final boolean borrarAlumno) {
		// List.of throws on a null id, so the enrollment must belong to a stored student.
		final List<Long> ids = List.of(alumnoCurso.getAlumno().getId());
		borrar(alumnoCurso.getCurso().getId(), ids);
		// Only students left with no course are removed, so one still enrolled elsewhere stays
		// even when borrarAlumno is true.
		if (borrarAlumno) {
			borrarAlumnosSinCursos(ids);
		}
	}

	@Override
	@Transactional
	public void deleteAlumnos(final Long idCurso, final Set<Long> idsAlumno) {
		// An empty set runs no query.
		if (!idsAlumno.isEmpty()) {
			borrar(idCurso, idsAlumno);
		}
	}

	@Override
	@Transactional
	public void copyAlumnos(final Long idCurso, final List<AlumnoCursoDto> alumnos) {
		final Curso curso = entityManager.getReference(Curso.class, idCurso);
		for (final AlumnoCursoDto dto : alumnos) {
			// matricular skips existing enrollments, so students already in the course, or
			// repeated in the list, get no second one; new ones get no observations.
			matricular(entityManager.getReference(Alumno.class, dto.getId()), curso, null, false);
		}
	}

	@Override
	@Transactional
	public void moveAlumnos(final Long idCurso, final List<AlumnoCursoDto> alumnos) {
		final Set<Long> quedan = alumnos.stream().map(AlumnoCursoDto::getId).collect(Collectors.toSet());
		final Set<Long> quitar = new HashSet<>(entityManager.createQuery("""
				SELECT u.id.alumnoId
				  FROM AlumnoCurso u
				 WHERE u.id.cursoId = :idCurso
				""", Long.class)
				.setParameter("idCurso", idCurso)
				.getResultList());
		// quitar ends as the students enrolled now minus those that stay.
		quitar.removeAll(quedan);
		// Only the enrollments are deleted, so a student who still has grades in the course stops
		// the move at not_fk_alumno_curso.
		if (!quitar.isEmpty()) {
			entityManager.createQuery("""
					DELETE FROM AlumnoCurso u
					      WHERE u.id.cursoId = :idCurso
					        AND u.id.alumnoId IN :ids
					""")
					.setParameter("idCurso", idCurso)
					.setParameter("ids", quitar)
					.executeUpdate();
		}
		// The students that stay and were not yet enrolled are added.
		copyAlumnos(idCurso, alumnos);
	}

	@Override
	@Transactional
	public void importar(final CursoItemDto cursoItemDto, final List<AlumnoImporter> alumnos) {
		final Curso curso = entityManager.getReference(Curso.class, cursoItemDto.getId());
		for (final AlumnoImporter importado : alumnos) {
			// The DNI is the match key; with several students sharing it, the first found is taken
			// in no set order, and a null DNI matches none, so a new student is created.
			Alumno alumno = entityManager.createQuery("""
					SELECT l
					  FROM Alumno l
					 WHERE l.dni = :dni
					""", Alumno.class)
					.setParameter("dni", importado.getDni())
					.getResultStream()
					.findFirst()
					.orElse(null);
			final boolean nuevo = alumno == null;
			if (nuevo) {
				alumno = new Alumno();
			}
			// Only the values read from the file are copied, so a stored student keeps the rest.
			importado.copyTo(alumno);
			// Runs after the copy so blanks read from the file become null too.
			vaciarBlancos(alumno);
			// A found student is already managed, so its changes are written without persist.
			if (nuevo) {
				entityManager.persist(alumno);
			}
			// An existing enrollment's observations change only when the file gives some.
			matricular(alumno, curso, importado.getObservaciones(), importado.getObservaciones() != null);
		}
	}

	@Override
	public void exportar(final List<AlumnoCursoExportarDto> alumnos, final ImportExporter exportador,
			final TCapMisc.Formato formato, final List<String> cabecera) throws IOException {
		if (formato != TCapMisc.Formato.CSV) {
			throw new NotImplementedException("Formato", formato);
		}
		// Each header text names the field of its column.
		final List<AlumnoField> campos = new ArrayList<>();
		// A text matches the first field whose getTexto is exactly equal.
		for (final String texto : cabecera) {
			for (final AlumnoField campo : AlumnoField.values()) {
				if (campo.getTexto().equals(texto)) {
					campos.add(campo);
					break;
				}
			}
		}
		final List<String[]> filas = new ArrayList<>();
		for (final AlumnoCursoExportarDto dto : alumnos) {
			// One cell per matched field, in header order.
			final String[] fila = new String[campos.size()];
			for (int i = 0; i < fila.length; i++) {
				fila[i] = getValor(dto, campos.get(i));
			}
			filas.add(fila);
		}
		exportador.setHeadEntries(cabecera.toArray(new String[0]));
		exportador.setDetailEntries(filas);
		exportador.runExporterCSV();
	}

	/**
	 * Valor del campo del alumno como texto; el sexo se escribe con el código que lee la
	 * importación.
	 */
	private String getValor(final AlumnoCursoExportarDto dto, final AlumnoField campo) {
		// The switch expression has no default, so a new AlumnoField constant needs its case here
		// or the class does not compile.
		return switch (campo) {
			case DNI -> dto.getDni();
			case IDENTIFICADOR -> dto.getIdentificador() == null ? null : dto.getIdentificador().toString();
			case NIU -> dto.getNiu();
			case NOMBRE -> dto.getNombre();
			case APELLIDOS -> dto.getApellidos();
			case APELLIDO_1 -> dto.getApellido1();
			case APELLIDO_2 -> dto.getApellido2();
			case NOMBRE_COMPLETO -> dto.getNombreCompleto();
			case CORREO -> dto.getCorreo();
			case SEXO -> dto.getSexo() == null ? null : dto.getSexo().getTipo();
			case MOVIL -> dto.getMovil();
			case OBSERVACIONES -> dto.getObservaciones();
		};
	}

	/**
	 * Matricula al alumno en el curso si no lo estaba.
	 *
	 * @param alumno         Alumno guardado.
	 * @param curso          Curso.
	 * @param observaciones  Observaciones de la matrícula.
	 * @param cambiarObservaciones Indica si una matrícula que ya existía recibe las observaciones.
	 * @return La matrícula.
	 */
	private AlumnoCurso matricular(final Alumno alumno, final Curso curso, final String observaciones,
			final boolean cambiarObservaciones) {
		// find also looks in the persistence context, so an enrollment persisted earlier in this
		// transaction is found and not duplicated.
		AlumnoCurso alumnoCurso = entityManager.find(AlumnoCurso.class, new AlumnoCursoId(alumno.getId(), curso.getId()));
		if (alumnoCurso == null) {
			alumnoCurso = new AlumnoCurso(alumno, curso);
			alumnoCurso.setObservaciones(observaciones);
			entityManager.persist(alumnoCurso);
		} else if (cambiarObservaciones) {
			alumnoCurso.setObservaciones(observaciones);
		}
		return alumnoCurso;
	}

	/**
	 * Borra las matrículas de los alumnos en el curso con lo que cuelga de ellas: las notas con sus
	 * correcciones y hojas escaneadas, los errores de asignación de esas notas y los méritos.
	 */
	private void borrar(final Long idCurso, final Collection<Long> idsAlumno) {
		// The deletes below are bulk JPQL, which skip entity cascades and leave loaded entities
		// unchanged, so each dependent table is cleared by id first.
		final List<Long> idsNota = entityManager.createQuery("""
				SELECT n.id
				  FROM Nota n
				 WHERE n.alumnoCurso.id.cursoId = :idCurso
				   AND n.alumnoCurso.id.alumnoId IN :idsAlumno
				""", Long.class)
				.setParameter("idCurso", idCurso)
				.setParameter("idsAlumno", idsAlumno)
				.getResultList();
		// With no grades there is nothing to delete and no empty IN list is run.
		if (!idsNota.isEmpty()) {
			// Scanned sheets and corrections share the id of their grade, and go before it.
			for (final String entidad : new String[] { "AsignarError e WHERE e.nota.id", "CorreccionImagen e WHERE e.id",
					"Correccion e WHERE e.id", "Nota e WHERE e.id" }) {
				entityManager.createQuery("DELETE FROM " + entidad + " IN :ids").setParameter("ids", idsNota).executeUpdate();
			}
		}
		final List<Long> idsMerito = entityManager.createQuery("""
				SELECT m.id
				  FROM MeritoAlumno m
				 WHERE m.alumnoCurso.id.cursoId = :idCurso
				   AND m.alumnoCurso.id.alumnoId IN :idsAlumno
				""", Long.class)
				.setParameter("idCurso", idCurso)
				.setParameter("idsAlumno", idsAlumno)
				.getResultList();
		if (!idsMerito.isEmpty()) {
			entityManager.createQuery("DELETE FROM MeritoAlumno m WHERE m.id IN :ids").setParameter("ids", idsMerito)
					.executeUpdate();
		}
		// The enrollments go last, once nothing points to them.
		entityManager.createQuery("""
				DELETE FROM AlumnoCurso u
				      WHERE u.id.cursoId = :idCurso
				        AND u.id.alumnoId IN :idsAlumno
				""")
				.setParameter("idCurso", idCurso)
				.setParameter("idsAlumno", idsAlumno)
				.executeUpdate();
	}

	/**
	 * Borra, con su fotografía y sus errores de asignación, a los alumnos que ya no tienen ningún
	 * curso.
	 */
	private void borrarAlumnosSinCursos(final Collection<Long> idsAlumno) {
		for (final Long idAlumno : idsAlumno) {
			final Long cursos = entityManager.createQuery("""
					SELECT COUNT(u)
					  FROM AlumnoCurso u
					 WHERE u.id.alumnoId = :idAlumno
					""", Long.class)
					.setParameter("idAlumno", idAlumno)
					.getSingleResult();
			if (cursos == 0) {
				// The student's assignment errors go before the student itself.
				entityManager.createQuery("DELETE FROM AsignarError e WHERE e.alumno.id = :idAlumno")
						.setParameter("idAlumno", idAlumno)
						.executeUpdate();
				// Removal goes through the entity, unlike the bulk deletes, so the cascades of its
				// mapping apply; an id already gone is skipped.
				final Alumno alumno = entityManager.find(Alumno.class, idAlumno);
				if (alumno != null) {
					entityManager.remove(alumno);
				}
			}
		}
	}

	/**
	 * Los textos vacíos pasan a null, para que las claves únicas del NIU y del correo solo comparen
	 * valores reales.
	 */
	private void vaciarBlancos(final Alumno alumno) {
		// isBlank counts whitespace-only text, so "  " also becomes null.
		if (alumno.getNiu() != null && alumno.getNiu().isBlank()) {
			alumno.setNiu(null);
		}
		if (alumno.getCorreo() != null && alumno.getCorreo().isBlank()) {
			alumno.setCorreo(null);
		}
		if (alumno.getMovil() != null && alumno.getMovil().isBlank()) {
			alumno.setMovil(null);
		}
	}
}
