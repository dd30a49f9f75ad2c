/*
 * Declares user operations beyond the generated repository: filtered DTO lists,
 * first/previous/next/last navigation by codigo, and a save that rebuilds group links.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.repository.dto.UsuarioDto;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/**
 * Every method here runs in a read-only transaction except saveUsuario, whose own annotation opens
 * a writable one.
 */
@Transactional(readOnly = true)
public interface CustomUsuarioRepository {

	// ============================== MÉTODOS ==================================

	List<UsuarioDto> findUsuarios(
		final String nombre,
		final String codigoDesde,
		final String codigoHasta
	);

	List<UsuarioDto> findUsuariosGrupos(
		final String nombre,
		final String codigoDesde,
		final String codigoHasta
	);

	Optional<Usuario> findFirst();

	Optional<Usuario> findPrevious(final String codigo);

	Optional<Usuario> findNext(final String codigo);

	Optional<Usuario> findLast();

	@Transactional
	void saveUsuario(final Usuario usuario);

}
