package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.repository.dto.EtiquetaDto;

import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Every method in this interface is read-only unless it overrides the transaction itself.
 */
@Transactional(readOnly = true)
public interface CustomEtiquetaRepository {

	/**
	 * Carga todas las etiquetas
	 * 
	 * @param seleccionadas Etiquetas seleccionadas
	 * 
	 * @return Etiquetas
	 */
	public List<EtiquetaDto> findEtiquetas(final Set<Etiqueta> seleccionadas);
	
}
