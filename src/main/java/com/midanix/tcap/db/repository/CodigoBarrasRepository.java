/*
 * Read-only Spring Data repository for barcode ranges that joins standard CRUD, the custom
 * fragment and a projection query building one history row per barcode range.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.CodigoBarras;
import com.midanix.tcap.db.repository.dto.CodigosBarraDto;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Interface del repositorio JPA de la entidad {@link CodigoBarras}.
 *
 * @see CustomCodigoBarrasRepository
 */
@Repository
@Transactional(readOnly = true)
public interface CodigoBarrasRepository extends JpaRepository<CodigoBarras,Long>,
															CustomCodigoBarrasRepository {

	/**
	 * Inner joins leave out any range whose exam, course, subject or centre link is missing; rows
	 * come in ascending range id.
	 */
	@Query("""
				SELECT new com.midanix.tcap.db.repository.dto.CodigosBarraDto (
				  c.codigo, a.nombre, k.codigo, e.descripcion, b.codigoInicial, b.codigoFinal)
				  FROM CodigoBarras b
            INNER JOIN b.examen e
            INNER JOIN e.curso k
            INNER JOIN k.asignatura a
            INNER JOIN a.centro c
	          ORDER BY b.id
			""")
	List<CodigosBarraDto> findHistorial();

}
