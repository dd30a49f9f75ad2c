package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.gui.tools.AlumnoImporter;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/**
 * Interface del repositorio personalizado para la entidad {@link Alumno}.
 *
 * @see AlumnoRepository
 * @see CustomAlumnoRepositoryImpl
 */
@Transactional(readOnly = true)
public interface CustomAlumnoRepository {

	/**
	 * Comprueba una lista de alumnos leídos desde un archivo de importación.
	 *
	 * @param alumnos Lista de alumnos.
	 * @return Lista de alumnos.
	 */
	List<AlumnoImporter> comprobarAlumnos(final List<AlumnoImporter> alumnos);

	/**
	 * Comprueba si existe un identificador para un alumno.
	 *
	 * @param idAlumno       ID del alumno para excluir de la búsqueda o {@code null}.
	 * @param identificador  Identificador.
	 * @return Indica si existe.
	 */
	boolean existsByIdAlumnoAndIdentificador(final Long idAlumno, final Integer identificador);

	/**
	 * Busca un alumno por su DNI.
	 *
	 * @param dni DNI.
	 * @return Resultado de la búsqueda.
	 */
	Optional<Alumno> findByDni(final String dni);

	/**
	 * Busca un alumno por su DNI, comprobando que tenga el identificador correspondiente.
	 *
	 * @param dni           DNI.
	 * @param identificador Identificador.
	 * @return Resultado de la búsqueda.
	 */
	Alumno findByDniAndIdentificador(final String dni, final Integer identificador);

	/**
	 * Busca un alumno por su identificador.
	 *
	 * @param identificador Identificador.
	 * @return Resultado de la búsqueda.
	 */
	Optional<Alumno> findByIdentificador(final Integer identificador);
}
