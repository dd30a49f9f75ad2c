package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AlumnoCursoExportarDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.AlumnoImporter;
import com.midanix.tcap.gui.tools.ImportExporter;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Interface del repositorio personalizado para la entidad {@link AlumnoCurso}.
 *
 * @see AlumnoCursoRepository
 * @see CustomAlumnoCursoRepositoryImpl
 */
@Transactional(readOnly = true)
public interface CustomAlumnoCursoRepository {

	/**
	 * Obtiene la primera matrícula del curso en el orden de apellidos, nombre y DNI.
	 *
	 * @param idCurso ID del curso.
	 * @return Resultado de la búsqueda.
	 */
	Optional<AlumnoCurso> findFirst(final Long idCurso);

	/**
	 * Obtiene la matrícula del curso anterior a la del alumno indicado.
	 *
	 * @param idCurso ID del curso.
	 * @param alumno  Alumno actual.
	 * @return Resultado de la búsqueda.
	 */
	Optional<AlumnoCurso> findPrevious(final Long idCurso, final Alumno alumno);

	/**
	 * Obtiene la matrícula del curso siguiente a la del alumno indicado.
	 *
	 * @param idCurso ID del curso.
	 * @param alumno  Alumno actual.
	 * @return Resultado de la búsqueda.
	 */
	Optional<AlumnoCurso> findNext(final Long idCurso, final Alumno alumno);

	/**
	 * Obtiene la última matrícula del curso.
	 *
	 * @param idCurso ID del curso.
	 * @return Resultado de la búsqueda.
	 */
	Optional<AlumnoCurso> findLast(final Long idCurso);

	/**
	 * Guarda el alumno de la matrícula (nuevo o modificado) y la matrícula con sus observaciones.
	 *
	 * @param alumnoCurso Matrícula; el curso puede venir solo con su id.
	 * @return Matrícula guardada.
	 */
	@Transactional
	AlumnoCurso update(final AlumnoCurso alumnoCurso);

	/**
	 * Pasa la nota de un alumno sin asignar (el creado en una corrección para un identificador
	 * desconocido) al alumno que tiene el identificador, al que matricula en el curso si no lo
	 * estaba. El alumno sin asignar desaparece del curso cuando se queda sin notas en él, y de la
	 * base de datos cuando no le queda ningún curso.
	 *
	 * @param alumnoCurso   Matrícula del alumno sin asignar.
	 * @param idNota        Nota a pasar o {@code null}.
	 * @param identificador Identificador del alumno que recibe la nota.
	 * @return Matrícula del alumno que recibe la nota.
	 */
	@Transactional
	AlumnoCurso guardarNoAsignado(final AlumnoCurso alumnoCurso, final Long idNota, final Integer identificador);

	/**
	 * Borra la matrícula con sus notas, correcciones y méritos y, si se indica, el alumno.
	 *
	 * @param alumnoCurso  Matrícula.
	 * @param borrarAlumno Indica si se borra también el alumno.
	 */
	@Transactional
	void delete(final AlumnoCurso alumnoCurso, final boolean borrarAlumno);

	/**
	 * Borra las matrículas de los alumnos en el curso, con sus notas, correcciones y méritos.
	 *
	 * @param idCurso    ID del curso.
	 * @param idsAlumno  IDs de los alumnos.
	 */
	@Transactional
	void deleteAlumnos(final Long idCurso, final Set<Long> idsAlumno);

	/**
	 * Matricula en el curso a los alumnos de la lista que no lo estaban.
	 *
	 * @param idCurso ID del curso de destino.
	 * @param alumnos Alumnos.
	 */
	@Transactional
	void copyAlumnos(final Long idCurso, final List<AlumnoCursoDto> alumnos);

	/**
	 * Deja en el curso exactamente a los alumnos de la lista. Quitar a un alumno con notas en el
	 * curso falla por la clave not_fk_alumno_curso.
	 *
	 * @param idCurso ID del curso.
	 * @param alumnos Alumnos que quedan en el curso.
	 */
	@Transactional
	void moveAlumnos(final Long idCurso, final List<AlumnoCursoDto> alumnos);

	/**
	 * Guarda los alumnos importados y los matricula en el curso. Un alumno ya guardado (por DNI)
	 * recibe los datos del fichero.
	 *
	 * @param curso   Curso.
	 * @param alumnos Alumnos leídos del fichero.
	 */
	@Transactional
	void importar(final CursoItemDto curso, final List<AlumnoImporter> alumnos);

	/**
	 * Exporta los alumnos con las columnas de la cabecera, que son los textos de los campos.
	 *
	 * @param alumnos    Alumnos.
	 * @param exportador Exportador con el fichero, el separador y la codificación.
	 * @param formato    Formato; solo CSV.
	 * @param cabecera   Textos de los campos que se exportan, en orden.
	 * @throws IOException Error al escribir el fichero.
	 */
	void exportar(final List<AlumnoCursoExportarDto> alumnos, final ImportExporter exportador,
			final TCapMisc.Formato formato, final List<String> cabecera) throws IOException;
}
