/*
 * Read-only Spring Data JPA queries for development (non-test) questions placed in exams. They
 * load a placement with its image, list the exams that used a given question, and load every
 * question of an exam in order. findPreguntas turns that ordered list into a map keyed by
 * placement id. A filtered usage report joins questions to their topics, course, subject and
 * centre, with a Date overload that converts its bounds to LocalDate first.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.PreguntaDesarrolloEnExamen;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto;
import com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.QueryHint;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface PreguntaDesarrolloEnExamenRepository
    extends JpaRepository<PreguntaDesarrolloEnExamen, Long> {

  /**
   * The LEFT fetch join loads the image with the placement and still returns placements that have
   * none.
   */
  @Override
  @Query(
                  """
                         SELECT p
                           FROM PreguntaDesarrolloEnExamen p
                  LEFT JOIN FETCH p.imagen i
                          WHERE p.id = :idPreguntaDesarrolloEnExamen
        """)
  Optional<PreguntaDesarrolloEnExamen> findById(
      final Long idPreguntaDesarrolloEnExamen);

  /**
   * Returns one row per placement, so a question placed twice in the same exam yields two rows.
   */
  @Query(
                  """
                      SELECT new com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto (
                      e.fecha, e.descripcion, k.codigo, a.codigo)
                      FROM PreguntaDesarrolloEnExamen p
                    INNER JOIN p.examen e
                    INNER JOIN e.curso k
                    INNER JOIN k.asignatura a
                         WHERE p.pregunta.id = :idPregunta
        """)
  List<PreguntaEnExamenFechaDto> findExamenes(final Long idPregunta);

  /**
   * The collection fetch on criterios repeats the parent row once per criterion. DISTINCT removes
   * those copies in memory, and the hint keeps DISTINCT out of the SQL. Rows come back in the
   * placement's orden.
   */
  @Query(
                  """
        SELECT DISTINCT p
                   FROM PreguntaDesarrolloEnExamen p
            LEFT JOIN FETCH p.imagen
            LEFT JOIN FETCH p.pregunta
            LEFT JOIN FETCH p.criterios
                  WHERE p.examen.id = :idExamen
               ORDER BY p.orden
        """)
  @QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
  List<PreguntaDesarrolloEnExamen> findByExamenId(final Long idExamen);

  /**
   * Keyed by placement id rather than question id; the LinkedHashMap keeps the orden sequence from
   * findByExamenId.
   */
  default Map<Long, PreguntaFindValue> findPreguntas(final Examen examen) {

    // Only non-test exams are accepted here; test exams are handled by PreguntaEnExamenRepository.
    if (TCapMisc.isTipoTest(examen.getEstado())) {
      throw new InfrastructureException("El examen no es de tipo DESARROLLO");
    }

    Map<Long, PreguntaFindValue> hPreguntas = new LinkedHashMap<>();
    List<PreguntaDesarrolloEnExamen> lista = this.findByExamenId(examen.getId());
    for (PreguntaDesarrolloEnExamen p : lista) {
      hPreguntas.put(p.getId(), new PreguntaFindValue().convert(p));
    }
    return hPreguntas;
  }

  /**
   * A null filter parameter switches its condition off; for example, idCurso null with idTema 5
   * returns every use of questions in topic 5. The inner joins drop questions with no topic, and a
   * question linked to several topics gives one row per topic. Only exams in states D, R or E are
   * included.
   */
  @Query(
                  """
     SELECT new com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto (
 c.codigo, a.codigo, k.codigo, t.titulo, e.fecha, e.descripcion, p.cuestion, e.id, p.id)
   FROM PreguntaDesarrolloEnExamen pe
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
    AND e.estado IN ('D', 'R', 'E')
    ORDER BY c.codigo, a.codigo, k.codigo, t.titulo, e.fecha, e.descripcion, pt.orden
        """)
  List<PreguntasUtilizadasExamenesDto> findPreguntasExamenes(
      final Long idCentro,
      final Long idAsignatura,
      final Long idCurso,
      final Long idTema,
      LocalDate fechaDesde,
      LocalDate fechaHasta);

  /**
   * Converts the Date bounds with TCapMisc.toLocalDate and delegates to the LocalDate query, which
   * does the filtering.
   */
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
}
