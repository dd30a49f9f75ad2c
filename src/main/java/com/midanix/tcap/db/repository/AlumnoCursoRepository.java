package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AlumnoCursoExportarDto;
import com.midanix.tcap.db.repository.dto.AlumnoCursoFindDto;
import com.midanix.tcap.db.repository.dto.NotaDto;
import com.midanix.tcap.gui.misc.UserData;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio JPA de la entidad {@link AlumnoCurso}: los alumnos matriculados en cada curso.
 * Dentro de un curso los alumnos se recorren por apellidos, nombre y DNI.
 *
 * @see CustomAlumnoCursoRepository
 */
@Repository
@Transactional(readOnly = true)
public interface AlumnoCursoRepository extends JpaRepository<AlumnoCurso, AlumnoCursoId>, CustomAlumnoCursoRepository {

  /**
   * Students of a course by name. Each row carries its enrollment, whose id is enough to link
   * merits to it.
   */
  @Query("""
              SELECT new com.midanix.tcap.db.repository.dto.AlumnoCursoDto (
                     l.id, l.dni, l.identificador, l.nombre, l.apellidos, l.enviarCorreo, l.correo, u)
                FROM AlumnoCurso u
          INNER JOIN u.alumno l
               WHERE u.curso.id = :idCurso
            ORDER BY l.apellidos, l.nombre, l.dni
          """)
  List<AlumnoCursoDto> findAlumnos(Long idCurso);

  /**
   * Each filter whose parameter is null is skipped. The group join is LEFT, so a course without a
   * group passes when idGrupo is null but never when it is set. The DNI and description are
   * matched with LIKE exactly as given, so wildcards must be added by the caller. The description
   * is compared against the lower-cased "apellidos nombre". Rows are sorted by centre, subject and
   * course codes, then in the student order used inside a course.
   */
  @Query("""
              SELECT new com.midanix.tcap.db.repository.dto.AlumnoCursoFindDto (
                     c.codigo, a.codigo, k.codigo, k.id, l.dni, l.identificador, l.nombre, l.apellidos)
                FROM AlumnoCurso u
          INNER JOIN u.alumno l
          INNER JOIN u.curso k
          INNER JOIN k.asignatura a
          INNER JOIN a.centro c
           LEFT JOIN k.grupo g
               WHERE (:idGrupo IS NULL OR g.id = :idGrupo)
                 AND (:idCentro IS NULL OR c.id = :idCentro)
                 AND (:idAsignatura IS NULL OR a.id = :idAsignatura)
                 AND (:idCurso IS NULL OR k.id = :idCurso)
                 AND (:dni IS NULL OR l.dni LIKE :dni)
                 AND (:identificador IS NULL OR l.identificador = :identificador)
                 AND (:descripcion IS NULL OR LOWER(CONCAT(l.apellidos, ' ', l.nombre)) LIKE :descripcion)
            ORDER BY c.codigo, a.codigo, k.codigo, l.apellidos, l.nombre, l.dni
          """)
  List<AlumnoCursoFindDto> findAlumnosBusqueda(Long idGrupo, Long idCentro, Long idAsignatura, Long idCurso,
      String dni, Integer identificador, String descripcion);

  /**
   * Searches the enrollments with the filters that are set. An empty DNI or description does not
   * filter; otherwise they match any part of the DNI and of the full name, ignoring case. Users
   * who are neither administrators nor coordinators only see the courses of their group.
   */
  default List<AlumnoCursoFindDto> findAlumnosBusqueda(
      final Long idCentro,
      final Long idAsignatura,
      final Long idCurso,
      final String dni,
      final Integer identificador,
      final String descripcion) {

    // Admins and coordinators get null, which lifts the group filter; any other user must have a
    // group in UserData, because its id is read here.
    final Long idGrupo = UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId();
    // For example "  12A " becomes "%12A%"; a blank value becomes null, so the filter is skipped.
    final String auxDni = dni == null || dni.isBlank() ? null : "%" + dni.trim() + "%";
    // For example "Pérez Ana" becomes "%pérez ana%", lower-cased to match the LOWER on the column
    // side. Surname words must come before the first name.
    final String auxDescripcion = descripcion == null || descripcion.isBlank() ? null
        : "%" + descripcion.trim().toLowerCase() + "%";

    return findAlumnosBusqueda(idGrupo, idCentro, idAsignatura, idCurso, auxDni, identificador, auxDescripcion);
  }

  /**
   * Students of a course for the export, with the observations of their enrollment.
   */
  @Query("""
              SELECT new com.midanix.tcap.db.repository.dto.AlumnoCursoExportarDto (
                     l.dni, l.identificador, l.niu, l.nombre, l.apellidos, l.correo, l.sexo, l.movil, u.observaciones)
                FROM AlumnoCurso u
          INNER JOIN u.alumno l
               WHERE u.curso.id = :idCurso
            ORDER BY l.apellidos, l.nombre, l.dni
          """)
  List<AlumnoCursoExportarDto> findAlumnosExportar(Long idCurso);

  /**
   * The student with the photo, and the course with its subject and centre, are fetched with the
   * enrollment.
   */
  @Query("""
                    SELECT u
                      FROM AlumnoCurso u
          INNER JOIN FETCH u.alumno l
           LEFT JOIN FETCH l.imagen i
          INNER JOIN FETCH u.curso k
          INNER JOIN FETCH k.asignatura a
          INNER JOIN FETCH a.centro c
                     WHERE k.id = :idCurso
                       AND l.dni = :dni
          """)
  Optional<AlumnoCurso> findByIdCursoAndDni(Long idCurso, String dni);

  /**
   * Same fetches as the lookup by DNI, keyed by the student's id. The photo join is LEFT, so a
   * student without a photo is still found.
   */
  @Query("""
                    SELECT u
                      FROM AlumnoCurso u
          INNER JOIN FETCH u.alumno l
           LEFT JOIN FETCH l.imagen i
          INNER JOIN FETCH u.curso k
          INNER JOIN FETCH k.asignatura a
          INNER JOIN FETCH a.centro c
                     WHERE k.id = :idCurso
                       AND l.id = :idAlumno
          """)
  Optional<AlumnoCurso> findByIdCursoAndIdAlumno(Long idCurso, Long idAlumno);

  /**
   * Also requires the course to belong to the subject; a course of another subject gives an empty
   * result.
   */
  @Query("""
                    SELECT u
                      FROM AlumnoCurso u
          INNER JOIN FETCH u.alumno l
           LEFT JOIN FETCH l.imagen i
          INNER JOIN FETCH u.curso k
          INNER JOIN FETCH k.asignatura a
          INNER JOIN FETCH a.centro c
                     WHERE a.id = :idAsignatura
                       AND k.id = :idCurso
                       AND l.dni = :dni
          """)
  Optional<AlumnoCurso> findByIdAsignaturaIdCursoAndDni(Long idAsignatura, Long idCurso, String dni);

  /**
   * Looks up the enrollment by the course and the student's DNI of the given one.
   */
  default Optional<AlumnoCurso> findAlumno(final AlumnoCurso alumnoCurso) {
    // Only the course id and the student's DNI are used, not the enrollment's own id. Both the
    // course and the student must be set.
    return findByIdCursoAndDni(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getDni());
  }

  /**
   * Counts the enrollments of the course that come before the given name, name and DNI in the
   * walking order, or are that one.
   */
  @Query("""
              SELECT COUNT(u)
                FROM AlumnoCurso u
          INNER JOIN u.alumno l
               WHERE u.curso.id = :idCurso
                 AND (l.apellidos < :apellidos
                      OR (l.apellidos = :apellidos
                          AND (l.nombre < :nombre OR (l.nombre = :nombre AND l.dni <= :dni))))
          """)
  int findNumeroAlumno(Long idCurso, String apellidos, String nombre, String dni);

  /**
   * Position of the enrollment in its course, starting at 1; 0 without an enrollment.
   */
  default int findNumeroAlumno(final AlumnoCurso alumnoCurso) {
    // Null gives 0, which is never a real position.
    if (alumnoCurso == null) {
      return 0;
    }
    // The count includes the enrollment itself, so with three students before it the result is 4.
    // Course, student, surnames, name and DNI must all be set.
    return findNumeroAlumno(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getApellidos(),
        alumnoCurso.getAlumno().getNombre(), alumnoCurso.getAlumno().getDni());
  }

  /**
   * Gives 0 for a course with no students or an unknown id.
   */
  @Query("""
          SELECT COUNT(u)
            FROM AlumnoCurso u
           WHERE u.curso.id = :idCurso
          """)
  int findTotalAlumnos(Long idCurso);

  /**
   * The correction join is LEFT, so a grade without a correction is still listed, with null model
   * and counts.
   */
  @Query("""
              SELECT new com.midanix.tcap.db.repository.dto.NotaDto (
                     n.id, e.id, e.fecha, e.descripcion, n.codigoBarras, c.modelo, c.aciertos, c.fallos, c.blancos, n.nota)
                FROM Nota n
          INNER JOIN n.examen e
           LEFT JOIN n.correccion c
               WHERE n.alumnoCurso.alumno.id = :idAlumno
                 AND n.alumnoCurso.curso.id = :idCurso
            ORDER BY e.fecha, e.descripcion
          """)
  List<NotaDto> findNotas(Long idAlumno, Long idCurso);

  /**
   * Grades of an enrollment by exam date.
   */
  default List<NotaDto> findNotas(final AlumnoCursoId alumnoCursoId) {
    // The key parts are passed as student first, then course, matching the query's parameter
    // order.
    return findNotas(alumnoCursoId.getAlumnoId(), alumnoCursoId.getCursoId());
  }

  /**
   * Number of courses the student is enrolled in.
   */
  @Query("""
          SELECT COUNT(u)
            FROM AlumnoCurso u
           WHERE u.alumno.id = :idAlumno
          """)
  int countByIdAlumno(Long idAlumno);

  /**
   * Comparing COUNT with zero yields false, not an empty result, when the course has no students.
   */
  @Query("""
          SELECT COUNT(u) > 0
            FROM AlumnoCurso u
           WHERE u.curso.id = :idCurso
          """)
  boolean existsByIdCurso(Long idCurso);

  /**
   * Whether a student other than idAlumno with this identifier is enrolled in the course.
   */
  @Query("""
              SELECT COUNT(u) > 0
                FROM AlumnoCurso u
          INNER JOIN u.alumno l
               WHERE u.curso.id = :idCurso
                 AND l.id <> :idAlumno
                 AND l.identificador = :identificador
          """)
  boolean existsByIdAlumnoAndIdCursoAndIdentificador(Long idAlumno, Long idCurso, Integer identificador);
}
