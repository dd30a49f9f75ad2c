/*
 * Tag repository whose only added operation is a bulk delete of tags by name.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Etiqueta;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads are read-only by default. delete overrides this with a writable transaction and removes
 * every Etiqueta whose nombre is in the list in one JPQL statement, without updating entities
 * already loaded in the persistence context.
 */
@Repository
@Transactional(readOnly = true)
public interface EtiquetaRepository extends JpaRepository<Etiqueta, String>, CustomEtiquetaRepository {

	// ============================== MÉTODOS ==================================


	@Transactional
	@Modifying
	@Query(value = "" +
		"DELETE FROM Etiqueta\n" +
		"      WHERE nombre IN :etiquetas\n" +
		"\n"
	)
	void delete(final List<String> etiquetas);

}
