/*
 * Declares the per-language exam question lookup and creation; reads default to read-only
 * transactions, while crearExamenIdioma declares a writable one.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomPreguntaEnExamenRepository {

  Map<Long, PreguntaFindValue> findPreguntasIdioma(final Examen examen, final String idioma);

  @Transactional
  Map<Long, PreguntaFindValue> crearExamenIdioma(Examen examen, Map<Long, PreguntaFindValue> preguntas, String idioma);

} // interface CustomPreguntaEnExamenRepository
