/*
 * Spring Data JPA repository for Merito, with read-only transactions unless a method says
 * otherwise, and extended by the CustomMeritoRepository fragment. Each Merito lookup (by id, by
 * codigo, by course) fetches the detalles collection in the same query, and findMerito picks
 * between the first two. The interface also reaches MeritoAlumno rows through course paths to
 * count, list and delete them by id.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface MeritoRepository extends JpaRepository<Merito, Long>, CustomMeritoRepository {

  /**
   * The LEFT fetch join loads detalles in the same query and still returns a Merito that has no
   * detalles.
   */
  @Override
  @Query(
      """
                 SELECT m
                   FROM Merito m
            LEFT JOIN FETCH m.detalles d
                  WHERE m.id = :idMerito
        """)
  Optional<Merito> findById(Long idMerito);

  @Query(
      """
                 SELECT m
                   FROM Merito m
            LEFT JOIN FETCH m.detalles d
                  WHERE m.codigo = :codigo
        """)
  Optional<Merito> findByCodigo(final String codigo);

  /**
   * The id wins whenever it is set; codigo is used only for a Merito not yet given an id.
   */
  default Optional<Merito> findMerito(final Merito merito) {
    if (merito.getId() != null) {
      return findById(merito.getId());
    }
    return findByCodigo(merito.getCodigo());
  }

  /**
   * Returns an Optional, so it expects at most one Merito per course.
   */
  @Query(
      """
              SELECT m
                FROM Merito m
          LEFT JOIN FETCH m.detalles d
                 WHERE m.curso.id = :idCurso
        """)
  Optional<Merito> findMeritoCurso(final Long idCurso);

  boolean existsByCodigoAndCurso(final String codigo, final Curso curso);

  /**
   * Overrides the class-level read-only setting so the delete runs in a writable transaction.
   */
  @Transactional
  default void delete(final Long idMerito) {
    deleteById(idMerito);
  }

  /**
   * Bulk JPQL delete of one MeritoAlumno by its own id; it bypasses entity callbacks and cascades
   * and does not touch entities already loaded in the persistence context.
   */
  @Modifying
  @Query(
      """
        DELETE FROM MeritoAlumno
              WHERE id = :idMeritoAlumno

        """)
  void deleteMeritosAlumno(final Long idMeritoAlumno);

  /**
   * The path m.alumnoCurso.curso adds implicit inner joins, so only rows with both links set are
   * counted.
   */
  @Query(
      """
            SELECT COUNT(m)
              FROM MeritoAlumno m
             WHERE m.alumnoCurso.curso.id = :idCurso
        """)
  int countMeritoAlumno(final Long idCurso);

  @Query(
      """
        SELECT m
          FROM MeritoAlumno m
             WHERE m.alumnoCurso.curso.id = :idCurso
        """)
  List<MeritoAlumno> findMeritosAlumnos(final Long idCurso);
}
