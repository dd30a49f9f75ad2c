/*
 * Imports translations of a topic's questions for one language. importar finds the topic's
 * questions of the given type that still lack that language and pairs the incoming items with them
 * in id order. It persists one PreguntaIdioma per item, built by importarPregunta, and returns the
 * first paired question.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.PreguntaImagenIdioma;
import com.midanix.tcap.db.entity.image.RespuestaImagenIdioma;
import com.midanix.tcap.db.repository.dto.IdDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class CustomPreguntaIdiomaRepositoryImpl implements CustomPreguntaIdiomaRepository {

  @PersistenceContext
  private EntityManager entityManager;

  @Autowired
  private PreguntaRepository preguntaRepository;

  @Override
  @Transactional
  public Pregunta importar(final List<PreguntaImporter> lista, final TipoPregunta tipo, final Tema tema, final String idioma) {
    // Topic questions of the given type with no translation in this language, ordered by type descending, then id.
    final List<IdDto> ids = entityManager
        .createQuery("""
                            SELECT new com.midanix.tcap.db.repository.dto.IdDto (p.id)
                              FROM PreguntaIdioma d
                        RIGHT JOIN d.pregunta p WITH d.idioma = :idioma
                        INNER JOIN p.temas t
                             WHERE t.tema.id = :idTema
                               AND d.id IS NULL
                               AND p.tipo = :tipo
                          ORDER BY p.tipo DESC, p.id
                        """, IdDto.class)
        .setParameter("idioma", idioma)
        .setParameter("idTema", tema.getId())
        .setParameter("tipo", tipo)
        .getResultList();

    Pregunta pregunta = null;
    Pregunta primera = null;
    int i = 0;

    // Having no untranslated candidate, or more items than candidates, fails before anything is
    // persisted. Example: 3 items and untranslated ids [4, 7, 9, 12] translate questions 4, 7 and
    // 9 and return question 4.
    if (ids.size() == 0) {
      throw new ProcessException(Misc.getBundle("PreguntaIdiomaRepository.error.noPreguntas"));
    } else if (lista.size() > ids.size()) {
      throw new ProcessException(Misc.getBundle("PreguntaIdiomaRepository.error.totalPreguntas"));
    } // if

    for (PreguntaImporter importer : lista) {
      // The i-th item goes to the i-th candidate id; the size check above keeps the index in
      // range.
      pregunta = preguntaRepository.findById(ids.get(i).getId()).orElse(null);
      // Each item must have as many answers as its paired question; the error message gives the
      // item's 1-based position.
      if (pregunta.getRespuestas().size() != importer.getRespuestas().size()) {
        throw new ProcessException(Misc.getBundle("PreguntaIdiomaRepository.error.totalRespuestas", String.valueOf(i + 1)));
      } // if

      entityManager.persist(importarPregunta(importer, tipo, idioma, pregunta));
      if (primera == null) {
        primera = pregunta;
      } // if

      i++;
    } // for

    return primera;
  } // importar

  private PreguntaIdioma importarPregunta(final PreguntaImporter importer, final TipoPregunta tipo, final String idioma, final Pregunta pre) {
    // Each answer value is an array with the correctness marker at index 0 and the text at index
    // 1; only the exact marker "A+" marks an answer correct.
    final int CORRECTA = 0;
    final int RES_TEXTO = 1;

    HTMLEditorPane htmlEditorPane;
    PreguntaIdioma pid;
    RespuestaIdioma rid;

    // The editor pane is used only to convert each answer's text through convertText.
    htmlEditorPane = new HTMLEditorPane();
    pid = PreguntaIdioma.builder()
        .pregunta(pre)
        .cuestion(importer.getPregunta())
        .idioma(idioma)
        .build();

    if (importer.getImagen() != null) {
      pid.addImagen(new PreguntaImagenIdioma(importer.getImagen()));
      pid.getImagen().guardarCopia();
    } // if

    if (tipo == TipoPregunta.TEST) {
      // A test item without answers yields a translation with no answers.
      if (importer.getRespuestas() == null || importer.getRespuestas().size() <= 0) {
        return pid;
      } // if

      for (Integer key : importer.getRespuestas().keySet()) {
        rid = new RespuestaIdioma();
        rid.setPreguntaIdioma(pid);
        // The map key becomes the answer's order.
        rid.setOrden(key);
        rid.setTexto(htmlEditorPane.convertText(importer.getRespuestas().get(key)[RES_TEXTO]));
        rid.setCorrecta("A+".equals(importer.getRespuestas().get(key)[CORRECTA]));

        if (importer.getRespuestaImagen().get(key) != null) {
          rid.addImagen(new RespuestaImagenIdioma(importer.getRespuestaImagen().get(key), importer.getRespuestaImagen().get(key)));
          rid.getImagen().guardarCopia();
          // An answer that is only an image gets the placeholder text "#onlyImage" so its text is
          // not blank.
          if (rid.getTexto().trim().length() == 0) {
            rid.setTexto("#onlyImage");
          } // if
        } // if

        pid.addRespuesta(rid);
      } // for
    } else if (tipo == TipoPregunta.DESARROLLO) {
      // Sin respuestas que importar
    } else {
      // Any type other than TEST or DESARROLLO is rejected.
      throw new NotImplementedException("tipo", tipo);
    } // if

    return pid;
  } // importarPregunta

} // class CustomPreguntaIdiomaRepositoryImpl
