package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.CorregirError;
import com.midanix.tcap.db.type.TipoIdentificacion;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/** Repositorio para almacenar los errores cometidos al corregir un examen.
 * 
 */
@Transactional( readOnly = true )
public interface CustomCorregirErrorRepository
{
	/** Guarda la lista de errores finales de una corrección.
	 * 
	 * @param idExamen id del examen
	 * @param tipo tipo de identificación 
	 * @param lista lista con todos los errores finales
	 */
	@Transactional
	public void saveErrores( Long idExamen, TipoIdentificacion tipo, List<CorregirError> lista );

	/** Guarda la lista de errores finales de una corrección para asignar.
	 * 
	 * @param idExamen id del examen
	 * @param lista lista con todos los errores finales
	 */
	@Transactional
	public void saveErroresAsignar( Long idExamen, List<CorregirError> lista );
			
}
