/*
 * Reads the audit history of a question's answers (Respuesta) up to a given revision, through one
 * native query returning Tuple rows keyed by the column aliases.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Respuesta;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.Tuple;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface RespuestaRepository extends JpaRepository<Respuesta, Long> {

  /**
   * Rows are limited to revisions up to and including revision and ordered by revision, then by
   * answer order within each revision. Image rows are joined on the answer id up to the same
   * revision, so one answer row can repeat once per matching image audit row.
   */
  @Query(
    nativeQuery = true,
    value = ""
        + "   SELECT r.revision_id as revisionId, r.revision_type as revisionType,\n"
        + "      r.orden as orden, r.orden_mod as ordenMod,\n"
        + "      r.texto as texto, r.texto_mod as textoMod,\n"
        + "      r.es_correcta as esCorrecta, r.es_correcta_mod as esCorrectaMod,\n"
        + "      r.es_latex as esLatex, r.es_latex_mod as esLatexMod,\n"
        + "      i.imagen as imagen, i.original as original, i.revision_type as revisionTypeImagen\n"
        + "     FROM respuesta_audit r\n"
        + "LEFT JOIN res_imagen_audit i ON r.id = i.id AND i.revision_id <= :revision\n"
        + "    WHERE r.pregunta_id = :idPregunta\n"
        + "      AND r.revision_id <= :revision\n"
        + " ORDER BY r.revision_id, r.orden\n"
  )
  List<Tuple> findAuditByIdPregunta(Long idPregunta, BigInteger revision);
}
