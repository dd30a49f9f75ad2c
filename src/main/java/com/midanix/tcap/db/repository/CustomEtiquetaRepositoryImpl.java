/*
 * Builds the tag list for a selection screen. Each selected tag is flagged true, each other stored
 * tag name is added flagged false, and the result is sorted by EtiquetaDto's natural order.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.repository.dto.EtiquetaDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class CustomEtiquetaRepositoryImpl implements CustomEtiquetaRepository {
	
	@PersistenceContext
	private EntityManager entityManager;
	

	@Override
	public List<EtiquetaDto> findEtiquetas(final Set<Etiqueta> seleccionadas) {
		List<EtiquetaDto> lista = new ArrayList<>();		
		
		List<String> nombres = entityManager.createQuery(	  "SELECT e.nombre\n"
															+ "  FROM Etiqueta e\n"
															+ "", String.class)
			.getResultList();
		
		ArrayList<Etiqueta> listaSeleccionadas = seleccionadas == null ? new ArrayList<>() : new ArrayList<>(seleccionadas);
			
		for (Etiqueta etiqueta : listaSeleccionadas) {
			lista.add( new EtiquetaDto(etiqueta.getNombre(), true));
		}
		
		for (String nombre : nombres) {
			Etiqueta aux = Etiqueta.builder().nombre(nombre).build();	
			
			// contains relies on Etiqueta equality, so a stored name is skipped only when an
			// Etiqueta built with just that name equals a selected one.
			if (!listaSeleccionadas.contains(aux)) {
				lista.add( new EtiquetaDto(nombre, false));
			}
		}
				
		Collections.sort(lista);
		
		return lista;
	}

}
