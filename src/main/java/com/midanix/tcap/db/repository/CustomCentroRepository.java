package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.repository.dto.CentroDto;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/**
 * Interface del repositorio personalizado para la entidad {@link Centro}.
 *
 * @see CentroRepository
 * @see CustomCentroRepositoryImpl
 */
@Transactional(readOnly = true)
public interface CustomCentroRepository {

	/**
	 * Obtiene el primer centro del listado.
	 *
	 * @param idCentro ID del centro para excluir de la búsqueda o {@code null}.
	 * @return Resultado de la búsqueda.
	 */
	public Optional<Centro> findFirst(final Long idCentro);

	/**
	 * Obtiene el centro anterior del listado a otro determinado.
	 *
	 * @param idCentro       ID del centro actual o {@code null}.
	 * @param nombreOriginal Nombre original del actual centro.
	 * @return Resultado de la búsqueda.
	 */
	public Optional<Centro> findPrevious(final Long idCentro, final String nombreOriginal);

	/**
	 * Obtiene el centro siguiente del listado a otro determinado.
	 *
	 * @param idCentro       ID del centro actual o {@code null}.
	 * @param nombreOriginal Nombre original del actual centro.
	 * @return Resultado de la búsqueda.
	 */
	public Optional<Centro> findNext(final Long idCentro, final String nombreOriginal);

	/**
	 * Obtiene el centro último del listado.
	 *
	 * @param idCentro ID del centro para excluir de la búsqueda o {@code null}.
	 * @return Resultado de la búsqueda.
	 */
	public Optional<Centro> findLast(final Long idCentro);

	/**
	 * Busca todos los centros que coinciden con los parámetros especificados.
	 *
	 * @param idCentro ID del centro para excluir de la búsqueda o {@code null}.
	 * @param nombre   Nombre del centro a buscar o {@code null}.
	 * @param codigo   Código del centro a buscar o {@code null}.
	 * @param logo     Logo del centro a buscar o {@code null}.
	 * @return Resultado de la búsqueda.
	 */
	public List<CentroDto> findCentrosBusqueda(final Long idCentro, final String nombre, final String codigo, final String logo);
}
