package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.repository.dto.ExamenDto;

import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/** Repositorio para los rangos de códigos de barras de los exámenes.
 * 
 */
@Transactional( readOnly = true )
public interface CustomCodigoBarrasRepository
{
	/** Devuelve otro examen que ya tiene códigos dentro del rango dado, o null si no hay ninguno.
	 * 
	 * @param idExamen id del examen
	 * @param codigoInicial código inicial
	 * @param codigoFinal código final
	 */
	public ExamenDto exists( Long idExamen, String codigoInicial, String codigoFinal );

	/** Devuelve los rangos de códigos de todos los exámenes agrupados por id de examen, o null si no hay ninguno.
	 * 
	 */
	public Map<Long, List<String[]>> getAll();

	/** Almacena un rango de códigos para un examen.
	 * 
	 * @param idExamen id del examen 
	 * @param codigoInicial código inicial
	 * @param codigoFinal código final
	 */
	@Transactional
	public void save( Long idExamen, String codigoInicial, String codigoFinal );

}
