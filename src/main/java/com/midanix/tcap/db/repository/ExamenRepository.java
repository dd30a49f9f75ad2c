/*
 * Exam repository that loads an Examen with its formula and models fetched and passes it to
 * same-named overloads from CustomExamenRepository. Most default methods take an exam id and
 * resolve it with findById. They hand on the entity, or null when no exam has that id, so the
 * overloads receive null in that case. The correction entry points also choose between secondary
 * and standard grading and set the flag read from UserData's isCorregirSinAlumno. delete removes
 * dependent rows in a fixed order before the exam.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.ExamenEstadisticasDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface ExamenRepository extends JpaRepository<Examen, Long>, CustomExamenRepository {

	// ============================== MÉTODOS ==================================


	@Override
	@Query(value = "" +
		"         SELECT e\n" +
		"           FROM Examen e\n" +
		"LEFT JOIN FETCH e.formula f\n" +
		"LEFT JOIN FETCH e.modelos m\n" +
		"          WHERE e.id = :idExamen\n"
	)
	Optional<Examen> findById(final Long idExamen);

	/**
	 * The inner join means an exam without a formula yields an empty Optional, which findFormula
	 * turns into null.
	 */
	@Query(value = "" +
		"          SELECT f\n" +
		"            FROM Formula f\n" +
		"INNER JOIN FETCH f.examen e\n" +
		"           WHERE e.id = :idExamen\n"
	)
	Optional<Formula> findFormulaByExamenId(final Long idExamen);

	default Formula findFormula(final Long idExamen) {
		return findFormulaByExamenId(idExamen).orElse(null);
	}

	/**
	 * findById fetches formula and models together with the exam, so the overload receives them
	 * already loaded.
	 */
	default String[][] findTablaResultados(final Long idExamen) {
		return findTablaResultados(findById(idExamen).orElse(null));
	}

	default Map<Long, PreguntaFindValue> findCopiarPreguntas(
		final Long idAsignatura,
		final Long idExamen,
		final TipoPregunta tipo,
		final boolean duplicar
	) {
		return findCopiarPreguntas(idAsignatura, findById(idExamen).orElse(null), tipo, duplicar);
	}

	/**
	 * The SECUNDARIA template goes to corregirSecundario without preguntas, respuestas, columnas
	 * or preguntasColumna. Any other template goes to corregir with those layout values. The last
	 * flag is forced true for barcode identification and otherwise read from the user settings.
	 */
	@Transactional
	default DatosProceso corregirTest(
		final ProcessListener<String, ?> informador,
		final CursoItemDto cursoDto,
		final ExamenDto examenDto,
		final String directorio,
		final TipoIdentificacion tipo,
		final TCapMisc.TipoPlantilla tipoPlantilla,
		final Integer preguntas,
		final Integer respuestas,
		final Integer columnas,
		final Integer preguntasColumna,
		final Formula formula,
		final boolean renombrar,
		final boolean borrarNotas
	) throws ProcessException {
		Examen examen = findById(examenDto.getId()).orElse(null);
		if (tipoPlantilla == TCapMisc.TipoPlantilla.SECUNDARIA) {
			return corregirSecundario(
				informador,
				cursoDto,
				examen,
				directorio,
				tipo,
				tipoPlantilla,
				formula,
				renombrar,
				borrarNotas,
				true,
				true
			);
		}
		return corregir(
			informador,
			cursoDto,
			examen,
			directorio,
			tipo,
			tipoPlantilla,
			preguntas,
			respuestas,
			columnas,
			preguntasColumna,
			formula,
			renombrar,
			borrarNotas,
			true,
			(tipo == TipoIdentificacion.CODIGO_BARRAS) ? true : UserData.getInstance().isCorregirSinAlumno()
		);
	}

	/**
	 * Unlike corregirOposicion, the last flag here always comes from the user setting, whatever
	 * the identification type.
	 */
	@Transactional
	default DatosProceso corregirTest(
		final List<ExResultado> resultados,
		final CursoItemDto cursoDto,
		final Long idExamen,
		final TipoIdentificacion tipo,
		final TCapMisc.TipoPlantilla tipoPlantilla,
		final Formula formula,
		final boolean renombrar
	) throws ProcessException {
		return corregir(
			cursoDto,
			findById(idExamen).orElse(null),
			formula,
			renombrar,
			UserData.getInstance().isCorregirSinAlumno(),
			resultados
		);
	}

	@Transactional
	default DatosProceso corregirOposicion(
		final List<ExResultado> resultados,
		final CursoItemDto cursoDto,
		final Long idExamen,
		final TipoIdentificacion tipo,
		final TCapMisc.TipoPlantilla tipoPlantilla,
		final Formula formula,
		final boolean renombrar
	) throws ProcessException {
		return corregir(
			cursoDto,
			findById(idExamen).orElse(null),
			formula,
			renombrar,
			(tipo == TipoIdentificacion.CODIGO_BARRAS) ? true : UserData.getInstance().isCorregirSinAlumno(),
			resultados
		);
	}

	default List<ExamenEstadisticasDto> findEstadisticas(final Long idExamen) {
		return findEstadisticas(findById(idExamen).orElse(null));
	}

	default File previsualizarHojaRespuesta(
		final Long idCentro,
		final Long idExamen,
		final Long idNota,
		final BigDecimal nota,
		final int modelo,
		final boolean marcar
	) {
		return previsualizarHojaRespuesta(idCentro, findById(idExamen).orElse(null), idNota, nota, modelo, marcar);
	}

	default List<AlumnoNotaDto> enviarCorreo(
		final ProcessListener<String, ?> informador,
		final Long idCentro,
		final Long idExamen,
		final List<AlumnoNotaDto> dtos,
		final boolean marcar
	) {
		return enviarCorreo(informador, idCentro, findById(idExamen).orElse(null), dtos, marcar);
	}

	default List<File> getFicherosCorreccion(
		final Long idExamen,
		final List<Long> idsNota,
		final boolean marcar
	) throws IOException {
		return getFicherosCorreccion(findById(idExamen).orElse(null), idsNota, marcar);
	}

	/**
	 * Opens a writable transaction for the overload, which receives null when the id is missing.
	 */
	@Transactional
	default void finalizar(final Long idExamen, final EstadoExamen estado) {
		finalizar(findById(idExamen).orElse(null), estado);
	}

	default void exportarNotasXls(
		final CursoItemDto cursoDto,
		final Long idExamen,
		final String fichero,
		final boolean mostrarCodigo
	) {
		exportarNotasXls(cursoDto, findById(idExamen).orElse(null), fichero, mostrarCodigo);
	}

	@Modifying
	@Query(value = "" +
		"DELETE FROM ModeloExamen m\n" +
		"      WHERE m.examen.id = :idExamen\n" +
		"\n"
	)
	void deleteModeloExamen(final Long idExamen);

	/**
	 * Formula rows are matched on their own id equal to the exam id, as in
	 * ExamenDesarrolloRepository.
	 */
	@Modifying
	@Query(value = "" +
		"DELETE FROM Formula f\n" +
		"      WHERE f.id = :idExamen\n" +
		"\n"
	)
	void deleteFormula(final Long idExamen);

	@Modifying
	@Query(value = "" +
		"DELETE FROM CodigoBarras b\n" +
		"      WHERE b.examen.id = :idExamen\n" +
		"\n"
	)
	void deleteCodigoBarras(final Long idExamen);

	@Modifying
	@Query(value = "" +
		"DELETE FROM Examen e\n" +
		"      WHERE e.id = :idExamen\n" +
		"\n"
	)
	void deleteExamen(final Long idExamen);

	/**
	 * Dependent rows go first: questions and grades through the custom methods, then models,
	 * formula and barcodes, with the Examen row last. These calls join the one transaction opened
	 * here, so a runtime failure in any step rolls back the earlier ones.
	 */
	@Transactional
	default void delete(final Long idExamen) {
		borrarPreguntasEnExamen(idExamen);
		borrarNotas(idExamen);
		deleteModeloExamen(idExamen);
		deleteFormula(idExamen);
		deleteCodigoBarras(idExamen);
		deleteExamen(idExamen);
	}

}
