package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.CorregirError;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Interface del repositorio JPA de la entidad {@link CorregirError}.
 *
 * @see CustomCorregirErrorRepository
 */
@Repository
@Transactional(readOnly = true)
public interface CorregirErrorRepository extends JpaRepository<CorregirError,Long>,
                                                              CustomCorregirErrorRepository {

	/**
	 * Loads the matching errors with their image fetched in the same query. The left join keeps
	 * errors that have no image.
	 */
	@Query("""
					  SELECT c
					    FROM CorregirError c
					LEFT JOIN FETCH c.imagen i
					  WHERE c.examen.id = :idExamen
					    AND c.asignar = :asignar
					""")
	List<CorregirError> findByExamenIdAndAsignar(final Long idExamen, final boolean asignar);

	/**
	 * Busca los errores de un Examen.
	 *
	 * @param idExamen ID del examen.
	 * @return Resultado de la búsqueda.
	 */
	public default List<CorregirError> findErrores(final Long idExamen) {

		// Errors to correct are the rows stored with asignar false.
		return findByExamenIdAndAsignar(idExamen, false);
	}

	/**
	 * Busca los errores para verificar en el examen.
	 *
	 * @param idExamen ID del examen.
	 * @return Resultado de la búsqueda.
	 */
	public default List<CorregirError> findErroresAsignar(final Long idExamen) {

		// Errors to verify are the rows stored with asignar true, so the two lists never overlap
		// for one exam.
		return findByExamenIdAndAsignar(idExamen, true);
	}

	/**
	 * Borra un error para corregir.
	 *
	 * @param idCorregirError ID del error para corregir.
	 */
	@Transactional
	public default void delete(final Long idCorregirError) {

		// Wraps deleteById under a write transaction, since the interface defaults to read-only.
		deleteById(idCorregirError);
	}

	/**
	 * Derived delete for one exam and one asignar value. It runs in its own write transaction
	 * because the interface is read-only by default.
	 */
	@Transactional
	public void deleteByExamenIdAndAsignar(final Long idExamen, final boolean asignar);

	/**
	 * Borra los errores de un Examen.
	 *
	 * @param idExamen ID del examen.
	 */
	@Transactional
	public default void deleteErrores(final Long idExamen) {

		deleteByExamenIdAndAsignar(idExamen, false);
	}

	/**
	 * Borra los errores para verificar de un Examen.
	 *
	 * @param idExamen ID del examen.
	 */
	@Transactional
	public default void deleteErroresAsignar(final Long idExamen) {

		deleteByExamenIdAndAsignar(idExamen, true);
	}
}
