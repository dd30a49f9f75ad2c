/*
 * Spring Data JPA repository for Nota, read-only by default, with write methods marked
 * transactional one by one. Lookups fetch the correction and its image together with the Nota.
 * Batch grade changes go through two bulk JPQL updates per DTO inside one transaction, so they
 * skip entity state already held in memory.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface NotaRepository extends JpaRepository<Nota, Long>, CustomNotaRepository {

  /**
   * Both joins are INNER, so a Nota without a correccion, or whose correccion has no imagen, comes
   * back as an empty Optional.
   */
  @Override
  @Query(
      """
                  SELECT n
                    FROM Nota n
        INNER JOIN FETCH n.correccion c
        INNER JOIN FETCH c.imagen i
                   WHERE n.id = :idNota
        """)
  Optional<Nota> findById(Long idNota);

  /**
   * Identifies the grade by student, course and exam ids through the alumnoCurso link; the same
   * inner-join rules as findById apply.
   */
  @Query(
      """
                  SELECT n
                    FROM Nota n
        INNER JOIN FETCH n.correccion c
        INNER JOIN FETCH c.imagen i
        INNER JOIN FETCH n.alumnoCurso l
                   WHERE l.alumno.id = :idAlumno
                     AND l.curso.id = :idCurso
                     AND n.examen.id = :idExamen
        """)
  Optional<Nota> findByAlumnoCursoAndExamenId(
      final Long idAlumno, final Long idCurso, final Long idExamen);

  /**
   * Takes the ids from the AlumnoCurso's alumno and curso, so both must be set.
   */
  default Optional<Nota> findNotaAlumno(final AlumnoCurso alumnoCurso, final Long idExamen) {
    return findByAlumnoCursoAndExamenId(
        alumnoCurso.getAlumno().getId(), alumnoCurso.getCurso().getId(), idExamen);
  }

  /**
   * Bulk update that returns the number of rows changed; loaded Nota entities keep their old
   * value.
   */
  @Modifying
  @Query(
      """
         UPDATE Nota
           SET nota = :nota
         WHERE id = :idNota
        """)
  @Transactional
  int updateNotaById(Long idNota, BigDecimal nota);

  /**
   * Matches Correccion.id against the value passed as idNota; updateNotas passes the Nota id, so
   * the row changed is the Correccion whose id equals that Nota id.
   */
  @Modifying
  @Query(
      """
         UPDATE Correccion
           SET modelo = :modelo, aciertos = :aciertos, fallos = :fallos, blancos = :blancos
         WHERE id = :idNota
        """)
  @Transactional
  int updateCorreccionById(
      Long idNota, Integer modelo, Integer aciertos, Integer fallos, Integer blancos);

  /**
   * Runs in one transaction, so a runtime failure on any DTO rolls back the whole list. The update
   * counts are ignored, so an id that matches nothing is skipped silently, and an empty list does
   * nothing.
   */
  @Transactional
  default void updateNotas(final List<AlumnoNotaDto> lista) {
    lista.forEach(
        dto -> {
          updateNotaById(dto.getIdNota(), dto.getNota());
          updateCorreccionById(
              dto.getIdNota(),
              dto.getModelo(),
              dto.getAciertos(),
              dto.getFallos(),
              dto.getBlancos());
        });
  }

  @Transactional
  default void delete(final Long idNota) {
    // The lookup goes through the fetch-joined findById, so it only finds a Nota that has a
    // correccion with an imagen.
    Nota nota = findById(idNota).orElse(null);
    deleteById(nota.getId());
  }
}
