package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio JPA de la entidad {@link Curso}.
 *
 * @see CustomCursoRepository
 */
@Repository
@Transactional(readOnly = true)
public interface CursoRepository extends JpaRepository<Curso, Long>, CustomCursoRepository {

  /**
   * The subject, its centre with the logo, the group and the topics are fetched with the course.
   */
  @Override
  @Query("""
                    SELECT k
                      FROM Curso k
          INNER JOIN FETCH k.asignatura a
          INNER JOIN FETCH a.centro c
           LEFT JOIN FETCH c.imagen i
           LEFT JOIN FETCH k.grupo g
           LEFT JOIN FETCH k.temas t
                     WHERE k.id = :idCurso
          """)
  Optional<Curso> findById(Long idCurso);

  /**
   * The code is searched within one subject; the fetches match findById.
   */
  @Query("""
                    SELECT k
                      FROM Curso k
          INNER JOIN FETCH k.asignatura a
          INNER JOIN FETCH a.centro c
           LEFT JOIN FETCH c.imagen i
           LEFT JOIN FETCH k.grupo g
           LEFT JOIN FETCH k.temas t
                     WHERE a.id = :idAsignatura
                       AND k.codigo = :codigo
          """)
  Optional<Curso> findByCodigo(Long idAsignatura, String codigo);

  /**
   * Searches by id when it is set, and otherwise by codigo within the course's subject.
   */
  default Optional<Curso> findCurso(final Curso curso) {
    // A course without an id must carry its code and a subject with an id, since the subject's id
    // is read below.
    if (curso.getId() != null) {
      return findById(curso.getId());
    }
    return findByCodigo(curso.getAsignatura().getId(), curso.getCodigo());
  }

  /**
   * Courses of a subject for the combos, in code order.
   */
  @Query("""
          SELECT new com.midanix.tcap.db.repository.dto.CursoItemDto (k.id, k.codigo)
            FROM Curso k
           WHERE k.asignatura.id = :idAsignatura
        ORDER BY k.codigo
          """)
  List<CursoItemDto> findCursos(Long idAsignatura);

  /**
   * Courses of a centre; the short CursoDto constructor marks every one as selected.
   */
  @Query("""
              SELECT new com.midanix.tcap.db.repository.dto.CursoDto (k.id, k.codigo, a.codigo, a.nombre)
                FROM Curso k
          INNER JOIN k.asignatura a
               WHERE a.centro.id = :idCentro
            ORDER BY a.codigo, k.codigo
          """)
  List<CursoDto> findByIdCentro(Long idCentro);

  /**
   * Exams of a course by date.
   */
  @Query("""
          SELECT new com.midanix.tcap.db.repository.dto.ExamenDto (e.id, e.fecha, e.descripcion)
            FROM Examen e
           WHERE e.curso.id = :idCurso
        ORDER BY e.fecha, e.descripcion
          """)
  List<ExamenDto> findExamenes(Long idCurso);

  /**
   * Checks new codes for a course before they are saved. They clash when another subject of the
   * centre already has the subject code, or when a course with that course code already exists
   * under the subject code.
   */
  @Query("""
             SELECT COUNT(a) > 0
               FROM Asignatura a
          LEFT JOIN a.cursos k
              WHERE a.centro.id = :idCentro
                AND a.codigo = :siglasAsignatura
                AND (a.id <> :idAsignatura OR k.codigo = :codigoCurso)
          """)
  boolean existsByCodigos(Long idCentro, Long idAsignatura, String siglasAsignatura, String codigoCurso);

  /**
   * New courses are persisted and stored ones merged, with their topics; the stored instance is
   * returned.
   */
  @Transactional
  default Curso update(final Curso curso) {
    // The write transaction takes the place of the interface's read-only default, which would not
    // allow saving. After a merge, keep the returned instance rather than the argument.
    return save(curso);
  }

  /**
   * The topics go with the course. A course with students, exams, merits or questions in its
   * topics is refused by the foreign keys aluc_fk_curso, exa_fk_curso, mer_fk_curso and
   * pret_fk_tema.
   */
  @Transactional
  default void delete(final Long idCurso) {
    // Runs in its own write transaction, in place of the interface's read-only default.
    deleteById(idCurso);
  }

  /**
   * Deletes every course of the set in one transaction; one refused course keeps them all.
   */
  @Transactional
  default void delete(final Set<Long> idsCurso) {
    // The ids are deleted one by one, in the set's own order, within one write transaction. An
    // empty set deletes nothing.
    idsCurso.forEach(this::deleteById);
  }
}
