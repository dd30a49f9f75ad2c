package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AsignarError;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Interface del repositorio personalizado para la entidad {@link AsignarError}.
 *
 * @see AsignarErrorRepository
 * @see CustomAsignarErrorRepositoryImpl
 */
@Transactional(readOnly = true)
public interface CustomAsignarErrorRepository {

	/**
	 * Guarda los errores a verificar de un examen.
	 *
	 * @param idExamen ID del examen.
	 * @param lista    Lista de errores.
	 */
	@Transactional
	void saveErrores(final Long idExamen, final List<AsignarError> lista);
}
