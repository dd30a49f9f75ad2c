/*
 * Spring Data JPA repository for the per-language text of questions, extended by
 * CustomPreguntaIdiomaRepository. It counts and lists question texts for topics in one language,
 * loads one question's text with its answers, and saves with an immediate flush. The interface has
 * no class-level transaction setting; only update declares one.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PreguntaIdiomaRepository
    extends JpaRepository<PreguntaIdioma, Long>, CustomPreguntaIdiomaRepository {
  /**
   * Counts text rows in the given language whose question is linked to the topic through p.temas.
   */
  @Query(
      """
          SELECT COUNT(d)
            FROM PreguntaIdioma d
          INNER JOIN d.pregunta p
          INNER JOIN p.temas t
           WHERE t.tema.id = :idTema
             AND d.idioma = :idioma
      """)
  int findTotalPreguntas(final Long idTema, final String idioma);

  /**
   * A question linked to more than one of the requested topics appears once per matching link.
   * Rows are sorted by tipo descending, then by text id.
   */
  @Query(
      """
          SELECT new com.midanix.tcap.db.repository.dto.PreguntaDatosDto (
            d.id, d.cuestion, p.observaciones, p.dificultad, p.tipo)
            FROM PreguntaIdioma d
          INNER JOIN d.pregunta p
          INNER JOIN p.temas t
           WHERE t.tema.id IN :idTemas
             AND d.idioma = :idioma
        ORDER BY p.tipo DESC, d.id
      """)
  List<PreguntaDatosDto> findPreguntas(final Set<Long> idTemas, final String idioma);

  /**
   * Fetches the answers with the text; the Optional expects at most one text per question and
   * language.
   */
  @Query(
      """
               SELECT i
                 FROM PreguntaIdioma i
          LEFT JOIN FETCH i.respuestas r
                WHERE i.pregunta.id = :idPregunta
                  AND i.idioma = :idioma
      """)
  Optional<PreguntaIdioma> findIdioma(final Long idPregunta, final String idioma);

  /**
   * saveAndFlush writes the change right away, so constraint errors are raised by this call rather
   * than at commit.
   */
  @Transactional
  default PreguntaIdioma update(final PreguntaIdioma preguntaIdioma) {
    return saveAndFlush(preguntaIdioma);
  }
}
