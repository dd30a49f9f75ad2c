/*
 * Declares custom question queries and operations: navigation between question ids within a topic,
 * filtered search, previews, import and export in a given format and language, audit history
 * lookups and saving.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.dto.IdDto;
import com.midanix.tcap.db.repository.dto.PreguntaAuditDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.repository.dto.PreguntaDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.ImportExporter;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/**
 * Methods run read-only unless they declare their own transaction, as savePregunta does.
 */
@Transactional(readOnly = true)
public interface CustomPreguntaRepository {

	Optional<IdDto> findFirstId(final Long idTema);

	/**
	 * The previous and next lookups take the current id plus topic and type, while the first and
	 * last lookups take only the topic.
	 */
	Optional<IdDto> findPreviousId(final Long idPregunta, final Long idTema, final TipoPregunta tipo);

	Optional<IdDto> findNextId(final Long idPregunta, final Long idTema, final TipoPregunta tipo);

	Optional<IdDto> findLastId(final Long idTema);

	/**
	 * The date bounds arrive as strings, unlike the numeric difficulty range.
	 */
	List<PreguntaDto> findPreguntasBusqueda(final Long idAsignatura, final Long idTema, final Long idSubtema,
			final Long idPregunta, final TipoPregunta tipoPregunta, final String textoBuscar,
			final Integer dificultadMinima, final Integer dificultadMaxima, final String autor,
			final String fechaDesdeString, final String fechaHastaString);

	/**
	 * Two preview overloads take either a single question or a map of find values.
	 */
	List<PreguntaFindValue> previsualizar(Pregunta pregunta);

	List<PreguntaFindValue> previsualizar(Map<Long, PreguntaFindValue> preguntas);

	Pregunta importar(PreguntaImporter importer, TipoPregunta tipo, Tema tema, int orden, String idioma, boolean nuevo);

	void exportar(String nombreBuscar, List<PreguntaDatosDto> preguntas, ImportExporter exporter, TipoPregunta tipo,
			TCapMisc.Formato formato, String idioma);

	List<PreguntaAuditDto> findAuditReaderByIdx4(Long idPregunta);

	List<PreguntaAuditDto> findAuditReaderById(Long idPregunta);

	@Transactional
	void savePregunta(Pregunta pregunta);

}
