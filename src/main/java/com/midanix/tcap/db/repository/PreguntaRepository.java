/*
 * Stores and queries exam questions (Pregunta) together with their topic links, navigation,
 * import, translation and audit history. The overriding findById is the single loader of a full
 * question graph: findFirst, findPrevious, findNext, findLast and update first resolve an id and
 * then reload through it. Position and numbering rely on one ordering: tipo descending, then id
 * ascending, as used by findPreguntas and findNumeroPregunta. Writes run inside their own
 * @Transactional methods, which override the class-wide read-only default, while findHistorial
 * chooses between two native audit queries and wraps each row in a PreguntaHistorialDto.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.dto.IdDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.repository.dto.PreguntaHistorialDto;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.Tuple;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface PreguntaRepository extends JpaRepository<Pregunta, Long>, CustomPreguntaRepository {

  /**
   * Fetch joins load the topic chain (tema, curso, asignatura, centro) and the optional image,
   * tags, answers, essay answer and criteria in a single query. Because the topic chain uses INNER
   * joins, a question with no PreguntaTema link, or whose chain is incomplete, comes back empty
   * even if the row exists.
   */
  @Override
  @Query(value = ""
      + "          SELECT p\n"
      + "            FROM Pregunta p\n"
      + "INNER JOIN FETCH p.temas s\n"
      + "INNER JOIN FETCH s.tema t\n"
      + "INNER JOIN FETCH t.curso k\n"
      + "INNER JOIN FETCH k.asignatura a\n"
      + "INNER JOIN FETCH a.centro c\n"
      + " LEFT JOIN FETCH c.imagen ic\n"
      + " LEFT JOIN FETCH k.grupo g\n"
      + " LEFT JOIN FETCH p.imagen i\n"
      + " LEFT JOIN FETCH p.etiquetas e\n"
      + " LEFT JOIN FETCH p.respuestas r\n"
      + " LEFT JOIN FETCH r.imagen m\n"
      + " LEFT JOIN FETCH p.respuestaDesarrollo d\n"
      + " LEFT JOIN FETCH d.imagen n\n"
      + " LEFT JOIN FETCH p.criterios\n"
      + "           WHERE p.id = :idPregunta\n"
  )
  Optional<Pregunta> findById(Long idPregunta);

  /**
   * Each navigation method asks a lightweight query for an id and then loads the full graph by
   * that id. When no id is found, the result is empty and no second query runs.
   */
  default Optional<Pregunta> findFirst(final Long idTema) {
    IdDto idDto = findFirstId(idTema).orElse(null);

    return idDto == null ? Optional.empty() : findById(idDto.getId());
  }

  /**
   * The neighbour is looked up from the current question's id and tipo, so the pregunta argument
   * must already have both set.
   */
  default Optional<Pregunta> findPrevious(final Long idTema, final Pregunta pregunta) {
    IdDto idDto = findPreviousId(idTema, pregunta.getId(), pregunta.getTipo()).orElse(null);

    return idDto == null ? Optional.empty() : findById(idDto.getId());
  }

  default Optional<Pregunta> findNext(final Long idTema, final Pregunta pregunta) {
    IdDto idDto = findNextId(idTema, pregunta.getId(), pregunta.getTipo()).orElse(null);

    return idDto == null ? Optional.empty() : findById(idDto.getId());
  }

  default Optional<Pregunta> findLast(final Long idTema) {
    IdDto idDto = findLastId(idTema).orElse(null);

    return idDto == null ? Optional.empty() : findById(idDto.getId());
  }

  /**
   * Counts PreguntaTema links rather than questions, so the result is the number of questions
   * attached to this tema. importar uses it to start numbering after the existing ones.
   */
  @Query(value = ""
      + "    SELECT COUNT(t)\n"
      + "      FROM PreguntaTema t\n"
      + "     WHERE t.tema.id = :idTema\n"
  )
  int findTotalPreguntas(final Long idTema);

  /**
   * Returns the 1-based position of a question in the order tipo descending, then id ascending. It
   * counts every question of a higher tipo plus those of the same tipo with an id up to and
   * including this one. For example, 2 questions of a higher tipo and 3 same-tipo ids up to this
   * one give position 5.
   */
  @Query(value = ""
      + "    SELECT COUNT(p)\n"
      + "      FROM Pregunta p\n"
      + "INNER JOIN p.temas t\n"
      + "     WHERE t.tema.id = :idTema\n"
      + "       AND (p.tipo > :tipo OR (p.tipo = :tipo AND p.id <= :idPregunta))\n"
  )
  int findNumeroPregunta(final Long idTema, final Long idPregunta, final TipoPregunta tipo);

  /**
   * A null tipo disables the tipo filter. A question linked to several of the given temas appears
   * once per link.
   */
  @Query(value = ""
      + "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaDatosDto (\n"
      + "      p.id, p.cuestion, p.observaciones, p.dificultad, p.tipo)\n"
      + "      FROM Pregunta p\n"
      + "INNER JOIN p.temas t\n"
      + "     WHERE t.tema.id IN :idTemas\n"
      + "       AND (:tipo IS NULL OR p.tipo = :tipo)\n"
      + "  ORDER BY p.tipo DESC, p.id\n"
  )
  List<PreguntaDatosDto> findPreguntas(final Set<Long> idTemas, final TipoPregunta tipo);

  /**
   * Spring Data derives this with no criteria, so it is true as soon as any Pregunta row exists.
   */
  boolean existsBy();

  @Transactional
  default Pregunta importar(final List<PreguntaImporter> lista, final TipoPregunta tipo, final Tema tema, final String idioma,
      final boolean barajarPreguntas, final boolean barajarRespuestas) {

    // Numbering continues after the questions already in the tema. With 4 existing, three imported
    // items get orden 5, 6 and 7.
    int orden = findTotalPreguntas(tema.getId()) + 1;
    Pregunta pregunta = null;
    Pregunta primera = null;

    if (barajarPreguntas) {
      // Shuffles the caller's list in place, so the caller sees the new order afterwards.
      Collections.shuffle(lista);
    }

    // Each item is saved through update as it is built, so every question gets its id inside this
    // one transaction. If any save fails, the whole import rolls back.
    for (PreguntaImporter importer : lista) {
      pregunta = update(importar(importer, tipo, tema, orden++, idioma, barajarRespuestas));
      if (primera == null) {
        primera = pregunta;
      }
    }

    // Returns the first question saved in import order, or null when the list is empty.
    return primera;
  }

  @Transactional
  default Pregunta update(final Pregunta pregunta) {
    Pregunta aux;

    // A new question is written with savePregunta and then reloaded, so the caller receives the
    // fully fetched graph. The reload reads pregunta.getId(), so savePregunta must leave the
    // generated id on this same object.
    if (pregunta.getId() == null) {
      savePregunta(pregunta);
      return findById(pregunta.getId()).orElse(null);
    }

    aux = findById(pregunta.getId()).orElse(null);

    aux = pregunta;

    // saveAndFlush pushes the merge to the database immediately, so constraint errors surface here
    // and not later at commit.
    return saveAndFlush(aux);
  }

  @Modifying
  @Query(value = ""
      + "    UPDATE PreguntaEnExamen prx\n"
      + "       SET prx.pregunta = null\n"
      + "     WHERE prx.pregunta.id = :idPregunta\n"
  )
  int updatePreguntaEnExamenSetPreguntaNull(final Long idPregunta);

  @Transactional
  default void delete(final Long idPregunta) {
    // Exam entries that reference the question are detached first, so that no PreguntaEnExamen row
    // still points at the question when it is removed. Reversing the two calls would delete the
    // question while those references still exist.
    updatePreguntaEnExamenSetPreguntaNull(idPregunta);
    deleteById(idPregunta);
  }

  /**
   * Removes only the topic links, never the Pregunta rows. Every link whose tema is in idTemas and
   * whose question is in idPreguntas is deleted, and the number of deleted links is returned.
   */
  @Transactional
  @Modifying
  @Query(value = ""
      + "    DELETE FROM PreguntaTema pt\n"
      + "          WHERE pt.tema.id IN :idTemas\n"
      + "            AND pt.pregunta.id IN :idPreguntas\n"
  )
  int deletePreguntas(final Set<Long> idTemas, final Set<Long> idPreguntas);

  /**
   * Lists the questions of a tema that have no PreguntaIdioma row for the given language, meaning
   * the ones still to be translated into it.
   */
  @Query(value = ""
      + "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaDatosDto (\n"
      + "      p.id, p.cuestion, p.observaciones, p.dificultad, p.tipo)\n"
      + "      FROM Pregunta p\n"
      + "INNER JOIN p.temas t\n"
      + "     WHERE t.tema.id = :idTema\n"
      + "       AND p NOT IN (SELECT i.pregunta\n"
      + "                       FROM PreguntaIdioma i\n"
      + "                       WHERE i.idioma = :idioma)\n"
  )
  List<PreguntaDatosDto> findTraducir(final Long idTema, final String idioma);

  /**
   * Has no WHERE clause, so it sets the language on every question in the table and returns how
   * many rows changed.
   */
  @Transactional
  @Modifying
  @Query(value = ""
      + "    UPDATE Pregunta p\n"
      + "       SET p.idioma = :idioma\n"
  )
  int setIdiomaBase(final String idioma);

  /**
   * Column aliases are the names the Tuple consumers read values by. Renaming one here breaks any
   * reader that asks for the old alias.
   */
  @Query(
      nativeQuery = true,
      value = ""
      + "    SELECT p.id, p.revision_id as revisionId, p.revision_type as revisionType,\n"
      + "       p.cuestion as cuestion, p.cuestion_mod as cuestionMod,\n"
      + "       p.observaciones as observaciones, p.observaciones_mod as observacionesMod,\n"
      + "       p.es_barajar as esBarajar, p.es_barajar_mod as esBarajarMod,\n"
      + "       p.es_basica as esBasica, p.es_basica_mod as esBasicaMod,\n"
      + "       p.es_latex as esLatex, p.es_latex_mod as esLatexMod,\n"
      + "       p.dificultad as dificultad, p.dificultad_mod as dificultadMod,\n"
      + "       p.est_acierto as estAcierto, p.est_acierto_mod as estAciertoMod,\n"
      + "       p.est_total as estTotal, p.est_total_mod as estTotalMod,\n"
      + "       p.tipo as tipo, p.tipo_mod as tipoMod,\n"
      + "       r.user_name as userName,\n"
      + "       r.timestamp as timestamp\n"
      + "      FROM pregunta_audit p\n"
      + "INNER JOIN revision_info r ON r.id = p.revision_id\n"
  )
  List<Tuple> findAllAudit();

  /**
   * The LEFT JOIN matches an image audit row only for the same question and revision. Revisions
   * without one still appear, with imagen, original and revisionTypeImagen set to null. Rows come
   * back oldest revision first.
   */
  @Query(
      nativeQuery = true,
      value = ""
      + "    SELECT p.id, p.revision_id as revisionId, p.revision_type as revisionType,\n"
      + "       p.cuestion as cuestion, p.cuestion_mod as cuestionMod,\n"
      + "       p.observaciones as observaciones, p.observaciones_mod as observacionesMod,\n"
      + "       p.es_barajar as esBarajar, p.es_barajar_mod as esBarajarMod,\n"
      + "       p.es_basica as esBasica, p.es_basica_mod as esBasicaMod,\n"
      + "       p.es_latex as esLatex, p.es_latex_mod as esLatexMod,\n"
      + "       p.dificultad as dificultad, p.dificultad_mod as dificultadMod,\n"
      + "       p.est_acierto as estAcierto, p.est_acierto_mod as estAciertoMod,\n"
      + "       p.est_total as estTotal, p.est_total_mod as estTotalMod,\n"
      + "       p.tipo as tipo, p.tipo_mod as tipoMod,\n"
      + "       r.user_name as userName,\n"
      + "       r.timestamp as timestamp,\n"
      + "       i.imagen as imagen, i.original as original, i.revision_type as revisionTypeImagen\n"
      + "      FROM pregunta_audit p\n"
      + "INNER JOIN revision_info r ON r.id = p.revision_id\n"
      + " LEFT JOIN pre_imagen_audit i ON p.id = i.id AND p.revision_id = i.revision_id\n"
      + "     WHERE p.id = :idPregunta\n"
      + "  ORDER BY p.revision_id\n"
  )
  List<Tuple> findAuditById(Long idPregunta);

  /**
   * The d2 subquery keeps, for each question, only the audit row with the latest
   * fecha_modificacion. Equal maxima yield several rows, and a question linked to several temas
   * appears once per tema. Group is required, while each null centro, asignatura, curso or tema
   * filter is skipped.
   */
  @Query(
      nativeQuery = true,
      value = ""
      + "    SELECT d1.id, d1.tipo, d1.cuestion, d1.fecha_modificacion as fecha, r.user_name as usuario, e.orden,\n"
      + "       t.id as idTema, t.titulo as tituloTema, k.codigo as codigoCurso, a.codigo as codigoAsignatura,\n"
      + "       c.codigo as codigoCentro\n"
      + "      FROM pregunta_audit d1\n"
      + "INNER JOIN (\n"
      + "      SELECT id, MAX(fecha_modificacion) as ultima_fecha\n"
      + "        FROM pregunta_audit\n"
      + "    GROUP BY id\n"
      + "    ) AS d2\n"
      + "        ON d1.fecha_modificacion = d2.ultima_fecha AND d1.id = d2.id\n"
      + "INNER JOIN revision_info r ON d1.revision_id = r.id\n"
      + "INNER JOIN pregunta_tema e ON d1.id = e.pregunta_id\n"
      + "INNER JOIN tema t ON e.tema_id = t.id\n"
      + "INNER JOIN curso k ON t.curso_id = k.id\n"
      + "INNER JOIN asignatura a ON k.asignatura_id = a.id\n"
      + "INNER JOIN centro c ON a.centro_id = c.id\n"
      + "     WHERE d1.revision_type = :tipoRevision\n"
      + "       AND k.grupo_id = :idGrupo\n"
      + "       AND (:idCentro IS NULL OR c.id = :idCentro)\n"
      + "       AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n"
      + "       AND (:idCurso IS NULL OR k.id = :idCurso)\n"
      + "       AND (:idTema IS NULL OR t.id = :idTema)\n"
      + "  ORDER BY c.codigo, a.codigo, k.codigo, t.capitulo, e.orden\n"
  )
  List<Tuple> findModificationAudit(
      final Long idGrupo,
      final Long idCentro,
      final Long idAsignatura,
      final Long idCurso,
      final Long idTema,
      final byte tipoRevision);

  /**
   * Selects only audit rows whose revision_type is 2, joined through the audited topic links.
   * DISTINCT collapses duplicates from repeated link audit rows with the same values.
   */
  @Query(
      nativeQuery = true,
      value = ""
      + "    SELECT DISTINCT d.id, d.tipo, d.cuestion, r.timestamp as fecha, r.user_name as usuario, e.orden,\n"
      + "       t.id as idTema, t.titulo as tituloTema, k.codigo as codigoCurso, a.codigo as codigoAsignatura,\n"
      + "       c.codigo as codigoCentro\n"
      + "      FROM pregunta_audit d\n"
      + "INNER JOIN revision_info r ON d.revision_id = r.id\n"
      + "INNER JOIN pregunta_tema_audit e ON d.id = e.pregunta_id\n"
      + "INNER JOIN tema t ON e.tema_id = t.id\n"
      + "INNER JOIN curso k ON t.curso_id = k.id\n"
      + "INNER JOIN asignatura a ON k.asignatura_id = a.id\n"
      + "INNER JOIN centro c ON a.centro_id = c.id\n"
      + "     WHERE d.revision_type = 2\n"
      + "       AND k.grupo_id = :idGrupo\n"
      + "       AND (:idCentro IS NULL OR c.id = :idCentro)\n"
      + "       AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n"
      + "       AND (:idCurso IS NULL OR k.id = :idCurso)\n"
      + "       AND (:idTema IS NULL OR t.id = :idTema)\n"
      + "  ORDER BY c.codigo, a.codigo, k.codigo, t.capitulo, e.orden\n"
  )
  List<Tuple> findDeleteAudit(
      final Long idGrupo,
      final Long idCentro,
      final Long idAsignatura,
      final Long idCurso,
      final Long idTema);

  /**
   * The group id comes from the UserData singleton, so a group must be set for the current user
   * before calling this.
   */
  default List<PreguntaHistorialDto> findHistorial(
      final Long idCentro, final Long idAsignatura, final Long idCurso,
      final Long idTema, final TipoOperacion operacion) {

    List<Tuple> tuples;

    // Only MODIFICACION goes to the modification query and passes its own revision type code. Any
    // other value, null included, goes to the delete history.
    if (operacion == TipoOperacion.MODIFICACION) {
      tuples = findModificationAudit(UserData.getInstance().getGrupo().getId(),
          idCentro, idAsignatura, idCurso, idTema, operacion.getTipo());
    } else {
      tuples = findDeleteAudit(UserData.getInstance().getGrupo().getId(),
          idCentro, idAsignatura, idCurso, idTema);
    }

    List<PreguntaHistorialDto> lista = new ArrayList<>();

    tuples.forEach(t -> lista.add(new PreguntaHistorialDto(t)));

    return lista;
  }

  @Modifying
  @Query(
      nativeQuery = true,
      value = ""
      + " INSERT INTO pregunta_tema(tema_id, pregunta_id, orden)\n"
      + "      VALUES(:idTema, :idPregunta, :orden)\n"
  )
  int insertPreguntaTema(final Long idTema, final Long idPregunta, Integer orden);

  @Transactional
  default void copyPreguntas(final Long idTema, final List<Object[]> datos) {

    for (Object[] obj : datos) {
      if ((Long) obj[0] != null) {
        insertPreguntaTema(idTema, (Long) obj[0], (Integer) obj[1]);
      }
    }
  }
}
