/*
 * Declares the bulk import of translated questions, run in a writable transaction that overrides
 * the interface's read-only default.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomPreguntaIdiomaRepository {

  @Transactional
  Pregunta importar(List<PreguntaImporter> lista, TipoPregunta tipo, Tema tema, String idioma);
} // interface CustomPreguntaIdiomaRepository
