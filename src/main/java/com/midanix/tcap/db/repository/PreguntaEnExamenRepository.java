/*
 * Read-only Spring Data JPA queries for test questions placed in exams, extended by
 * CustomPreguntaEnExamenRepository. Lookups fetch the image, the answers and each answer's image
 * with the placement. findPreguntas maps an exam's placements by id and accepts test exams only.
 * Validity is changed in bulk: updateInvalidas sets the invalida flag on placements and their
 * answers for two id lists within one transaction. A filtered usage report mirrors the development
 * one, with different exam states.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto;
import com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.time.LocalDate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.QueryHint;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface PreguntaEnExamenRepository
    extends JpaRepository<PreguntaEnExamen, Long>, CustomPreguntaEnExamenRepository {

  /**
   * Fetch-joins two levels (answers and their images), so one query returns the complete question;
   * LEFT joins keep placements that have no image or no answers.
   */
  @Override
  @Query(
                  """
                         SELECT p
                           FROM PreguntaEnExamen p
                  LEFT JOIN FETCH p.imagen i
                  LEFT JOIN FETCH p.respuestas r
                  LEFT JOIN FETCH r.imagen m
                  WHERE p.id = :idPreguntaEnExamen
        """)
  Optional<PreguntaEnExamen> findById(final Long idPreguntaEnExamen);

  /**
   * One row per placement of the question, giving the exam date, its description and the course
   * and subject codes.
   */
  @Query(
                  """
                      SELECT new com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto (
                      e.fecha, e.descripcion, k.codigo, a.codigo)
                      FROM PreguntaEnExamen p
                    INNER JOIN p.examen e
                    INNER JOIN e.curso k
                    INNER JOIN k.asignatura a
                         WHERE p.pregunta.id = :idPregunta
        """)
  List<PreguntaEnExamenFechaDto> findExamenes(final Long idPregunta);

  /**
   * DISTINCT with the pass-through hint removes in memory the duplicates caused by fetching
   * respuestas. There is no ORDER BY, so the list order is not fixed.
   */
  @Query(
      """
      SELECT DISTINCT p
                 FROM PreguntaEnExamen p
          LEFT JOIN FETCH p.imagen i
          LEFT JOIN FETCH p.respuestas r
          LEFT JOIN FETCH r.imagen m
          LEFT JOIN FETCH p.pregunta e
                WHERE p.examen.id = :idExamen
        """)
  @QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
  List<PreguntaEnExamen> findByExamenId(final Long idExamen);

  /**
   * The Hashtable keeps no insertion order and rejects null keys or values, so callers must not
   * rely on the order of the entries.
   */
  default Map<Long, PreguntaFindValue> findPreguntas(final Examen examen) {

    // The opposite check from the development repository: anything that is not a test exam is
    // rejected.
    if (!TCapMisc.isTipoTest(examen.getEstado())) {
      throw new InfrastructureException("El examen no es de tipo TEST");
    }

    Map<Long, PreguntaFindValue> hPreguntas = new Hashtable<Long, PreguntaFindValue>();
    List<PreguntaEnExamen> lista = this.findByExamenId(examen.getId());
    for (PreguntaEnExamen p : lista) {
      hPreguntas.put(p.getId(), new PreguntaFindValue().convert(p));
    }

    return hPreguntas;
  }

  /**
   * Writable transaction. save merges the given instance, which has an id, and returns the managed
   * copy; callers should use the returned object.
   */
  @Transactional
  default PreguntaEnExamen update(final PreguntaEnExamen preguntaEnExamen) {
    PreguntaEnExamen aux = findById(preguntaEnExamen.getId()).orElse(null);
    aux = preguntaEnExamen;
    return save(aux);
  }

  /**
   * Same optional-filter rules as the development report: a null parameter disables its condition,
   * and there is one row per topic link. Only exams in states N, O, C or S are included.
   */
  @Query(
                  """
     SELECT new com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto (
 c.codigo, a.codigo, k.codigo, t.titulo, e.fecha, e.descripcion, p.cuestion, e.id, p.id)
   FROM PreguntaEnExamen pe
  INNER JOIN pe.examen e
  INNER JOIN pe.pregunta p
  INNER JOIN p.temas pt
  INNER JOIN pt.tema t
  INNER JOIN t.curso k
  INNER JOIN k.asignatura a
  INNER JOIN a.centro c
  WHERE (:idCentro IS NULL OR c.id = :idCentro)
    AND (:idAsignatura IS NULL OR a.id = :idAsignatura)
    AND (:idCurso IS NULL OR k.id = :idCurso)
    AND (:idTema IS NULL OR t.id = :idTema)
    AND (:fechaDesde IS NULL OR e.fecha >= :fechaDesde)
    AND (:fechaHasta IS NULL OR e.fecha <= :fechaHasta)
    AND e.estado IN ('N', 'O', 'C', 'S')
    ORDER BY c.codigo, a.codigo, k.codigo, t.titulo, e.fecha, e.descripcion, pt.orden
        """)
  List<PreguntasUtilizadasExamenesDto> findPreguntasExamenes(
      final Long idCentro,
      final Long idAsignatura,
      final Long idCurso,
      final Long idTema,
      LocalDate fechaDesde,
      LocalDate fechaHasta);

  default List<PreguntasUtilizadasExamenesDto> findPreguntasExamenes(
      final Long idCentro,
      final Long idAsignatura,
      final Long idCurso,
      final Long idTema,
      final Date fechaDesde,
      final Date fechaHasta) {
    LocalDate desde = TCapMisc.toLocalDate(fechaDesde);
    LocalDate hasta = TCapMisc.toLocalDate(fechaHasta);
    return findPreguntasExamenes(idCentro, idAsignatura, idCurso, idTema, desde, hasta);
  }

  /**
   * Bulk update of placements whose id is in the list. The value of aux is stored in invalida, so
   * true marks them invalid.
   */
  @Modifying
  @Query(
      """
      UPDATE PreguntaEnExamen pe
         SET pe.invalida = :aux
       WHERE pe.id IN :idsValidas
      """)
  int updatePreguntaEnExamenSetValida(final List<Long> idsValidas, final boolean aux);

  /**
   * Applies the same flag to the answers of those placements, through their preguntaEnExamen link.
   */
  @Modifying
  @Query(
      """
      UPDATE RespuestaEnExamen re
         SET re.invalida = :aux
       WHERE re.preguntaEnExamen.id IN :idsValidas
      """)
  int updateRespuestaEnExamenSetValida(final List<Long> idsValidas, final boolean aux);

  /**
   * Valid ids are cleared first and invalid ids are flagged second, so an id in both lists ends up
   * invalid. All four updates share one transaction and roll back together.
   */
  @Transactional
  default void updateInvalidas(final List<Long> idsValidas, final List<Long> idsInvalidas) {

    this.updatePreguntaEnExamenSetValida(idsValidas, false);
    this.updateRespuestaEnExamenSetValida(idsValidas, false);
    this.updatePreguntaEnExamenSetValida(idsInvalidas, true);
    this.updateRespuestaEnExamenSetValida(idsInvalidas, true);
  }
}
