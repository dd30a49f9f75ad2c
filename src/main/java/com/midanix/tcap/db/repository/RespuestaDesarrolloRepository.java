/*
 * Reads the audit history of a question's essay answer (RespuestaDesarrollo) up to a given
 * revision, through a single native query returning Tuple rows keyed by the column aliases.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.RespuestaDesarrollo;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.Tuple;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface RespuestaDesarrolloRepository extends JpaRepository<RespuestaDesarrollo, Long> {

  /**
   * Both the answer rows and the joined image rows are limited to revisions up to and including
   * revision. An answer can therefore match several image audit rows and appear once per match,
   * while one with no image rows gets null image columns.
   */
  @Query(
    nativeQuery = true,
    value = ""
        + "   SELECT r.revision_id as revisionId, r.revision_type as revisionType,\n"
        + "      r.texto as texto, r.texto_mod as textoMod,\n"
        + "      r.es_latex as esLatex, r.es_latex_mod as esLatexMod,\n"
        + "      i.imagen as imagen, i.original as original, i.revision_type as revisionTypeImagen\n"
        + "     FROM res_desarrollo_audit r\n"
        + "LEFT JOIN red_imagen_audit i ON r.id = i.id AND i.revision_id <= :revision\n"
        + "    WHERE r.pregunta_id = :idPregunta\n"
        + "      AND r.revision_id <= :revision\n"
        + " ORDER BY r.revision_id\n"
  )
  List<Tuple> findAuditByIdPregunta(Long idPregunta, BigInteger revision);
}
