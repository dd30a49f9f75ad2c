/*
 * Loads and creates language versions of a test exam's questions. findPreguntasIdioma fetches an
 * exam's translated questions with their images and answers and returns them keyed by
 * exam-question id. crearExamenIdioma builds a translated question with its answers for each given
 * question that has a translation in PreguntaIdiomaRepository and persists it. It then returns the
 * findPreguntasIdioma result for the same exam and language.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.entity.PreguntaEnExamenIdioma;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.RespuestaEnExamen;
import com.midanix.tcap.db.entity.RespuestaEnExamenIdioma;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagenIdioma;
import com.midanix.tcap.db.entity.image.RespuestaEnExamenImagenIdioma;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class CustomPreguntaEnExamenRepositoryImpl implements CustomPreguntaEnExamenRepository {
  @PersistenceContext
  private EntityManager entityManager;

  @Autowired
  private PreguntaIdiomaRepository preguntaIdiomaRepository;

  @Override
  public Map<Long, PreguntaFindValue> findPreguntasIdioma(final Examen examen, final String idioma) {
    // An exam whose state is not a test type is rejected before querying.
    if (!TCapMisc.isTipoTest(examen.getEstado())) {
      throw new InfrastructureException("El examen no es de tipo TEST");
    } // if

    Map<Long, PreguntaFindValue> hPreguntas;

    hPreguntas = new Hashtable<Long, PreguntaFindValue>();
    // Fetch joins load images and answers in the same query; DISTINCT drops the duplicate question
    // rows that joining several answers produces.
    final var lista = entityManager.createQuery("""
SELECT DISTINCT p
           FROM PreguntaEnExamenIdioma p
LEFT JOIN FETCH p.imagen i
LEFT JOIN FETCH p.respuestas r
LEFT JOIN FETCH r.imagen m
          WHERE p.examen.id = :idExamen
            AND p.idioma = :idioma
""", PreguntaEnExamenIdioma.class)
        .setParameter("idExamen", examen.getId())
        .setParameter("idioma", idioma)
        .getResultList();

    for (PreguntaEnExamenIdioma p : lista) {
      // Keyed by the underlying PreguntaEnExamen id rather than by the translated row's id.
      hPreguntas.put(p.getPreguntaEnExamen().getId(), new PreguntaFindValue().convertIdioma(p));
    } // for

    return hPreguntas;
  } // findPreguntasIdioma

  @Override
  @Transactional
  public Map<Long, PreguntaFindValue> crearExamenIdioma(final Examen examen, final Map<Long, PreguntaFindValue> preguntas, final String idioma) {
    PreguntaIdioma pid = null;
    PreguntaEnExamen prx = null;
    PreguntaEnExamenIdioma pxd = null;
    RespuestaIdioma rid = null;
    RespuestaEnExamen rex = null;
    RespuestaEnExamenIdioma rxd = null;
    Set<RespuestaEnExamenIdioma> respuestas = new HashSet<RespuestaEnExamenIdioma>();
    List<RespuestaIdioma> respuestasIdioma = null;
    int i = 0;

    for (PreguntaFindValue fv : preguntas.values()) {
      if (pxd != null) {
        pxd.setRespuestas(respuestas);
      } // if

      // Questions with no translation in this language are skipped and produce no translated row.
      pid = preguntaIdiomaRepository.findIdioma(fv.getIdPregunta(), idioma).orElse(null);
      if (pid == null) {
        continue;
      } // if

      prx = entityManager.find(PreguntaEnExamen.class, fv.getId());
      // LaTeX mode comes from the exam question, while the text comes from the translation.
      pxd = PreguntaEnExamenIdioma.builder()
          .examen(examen)
          .preguntaEnExamen(prx)
          .cuestion(pid.getCuestion())
          .latex(prx.isLatex())
          .idioma(idioma)
          .build();
      if (pid.getImagen() != null) {
        pxd.addImagen(new PreguntaEnExamenImagenIdioma(pid.getImagen().getImagen()));
        pxd.getImagen().guardarCopia();
      } // if

      if (fv.getRespuestas() != null) {
        respuestas = new HashSet<RespuestaEnExamenIdioma>();
        // Answers are paired by position: the i-th key of fv.getRespuestas() gets the i-th
        // translated answer in getRespuestasOrdenadas order, so both must be in matching order and
        // the translation needs at least as many answers as there are keys.
        respuestasIdioma = new ArrayList<>(pid.getRespuestasOrdenadas());

        i = 0;
        for (Long key : fv.getRespuestas().keySet()) {
          rid = respuestasIdioma.get(i);
          rex = entityManager.find(RespuestaEnExamen.class, key);
          rxd = RespuestaEnExamenIdioma.builder()
              .preguntaEnExamenIdioma(pxd)
              .respuestaEnExamen(rex)
              .correcta(rid.isCorrecta())
              .latex(rid.isLatex())
              .texto(rid.getTexto())
              .build();
          rxd.setComparable(rid.getTexto());

          if (rid.getImagen() != null) {
            rxd.addImagen(new RespuestaEnExamenImagenIdioma(rid.getImagen().getImagen()));
          } // if

          respuestas.add(rxd);
          i++;
        } // for
        pxd.setRespuestas(respuestas);
      } // if

      entityManager.persist(pxd);
    } // for

    // Re-queries rather than returning what was built; under JPA's default AUTO flush mode the new
    // rows are flushed before this query in the same transaction.
    return findPreguntasIdioma(examen, idioma);
  } // crearExamenIdioma

} // class CustomPreguntaEnExamenRepositoryImpl
