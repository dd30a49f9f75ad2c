/*
 * Replaces the stored correction errors (CorregirError) of one exam with a given list. Both public
 * methods delegate to the private saveErrores; saveErroresAsignar fixes the type to CODIGO_BARRAS
 * and the asignar flag to true. Stored errors whose id is absent from the list are deleted along
 * with their images, then every list item without an id is persisted for the exam. Items that
 * already have an id only decide which rows survive; their fields are not written here.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.CorregirError;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.type.TipoIdentificacion;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/** Repositorio para almacenar los errores finales de un examen.
 * 
 */
public class CustomCorregirErrorRepositoryImpl implements CustomCorregirErrorRepository
{
	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private ExamenRepository examenRepository;
	
	@Override
	@Transactional
	public void saveErrores( final Long idExamen, final TipoIdentificacion tipo, final List<CorregirError> lista )
	{
		saveErrores( idExamen, tipo, lista, false );
	}
	
	@Override
	@Transactional
	public void saveErroresAsignar( final Long idExamen, final List<CorregirError> lista )
	{
		saveErrores( idExamen, TipoIdentificacion.CODIGO_BARRAS, lista, true );
	}

	@Transactional
	private void saveErrores( final Long idExamen, final TipoIdentificacion tipo, 
			                  final List<CorregirError> lista, final boolean asignar )
	{
		// These ids belong to list items that are already stored, and only those rows survive the
		// deletes below.
		List<Long> ids = lista.stream()
				              .filter( c -> c.getId() != null )
				              .map( CorregirError::getId )
				              .collect( Collectors.toList() );

		// With no existing ids every stored error of the exam is deleted, images first.
		if ( !ids.isEmpty() )
		{
			// Images are matched by the id of their error. They are deleted first because the
			// subquery reads the errors; once those are gone, it would find nothing to match.
			Query query = entityManager.createQuery(
					"DELETE FROM CorregirErrorImagen i\n" + 
					"      WHERE i.id IN (\n" +
					"          SELECT e.id\n" + 
					"            FROM CorregirError e\n" + 
					"           WHERE e.examen.id = :idExamen\n" +
					"             AND e.id NOT IN :ids)\n" )
					.setParameter( "idExamen", idExamen )
					.setParameter( "ids", ids );
			query.executeUpdate();
			
			query = entityManager.createQuery(
				      "DELETE FROM CorregirError e\n" + 
				      "      WHERE e.examen.id = :idExamen\n" + 
				      "        AND e.id NOT IN :ids\n" )
				.setParameter( "idExamen", idExamen )
				.setParameter( "ids", ids );
			query.executeUpdate();
		}
		else
		{
			Query query = entityManager.createQuery(
					"DELETE FROM CorregirErrorImagen i\n" + 
					"      WHERE i.id IN (\n" +
					"          SELECT e.id\n" + 
					"            FROM CorregirError e\n" + 
					"           WHERE e.examen.id = :idExamen)\n" )
					.setParameter( "idExamen", idExamen );
			query.executeUpdate();
			
			query = entityManager.createQuery(
				      "DELETE FROM CorregirError e\n" + 
				      "      WHERE e.examen.id = :idExamen\n" )
				.setParameter( "idExamen", idExamen );
			query.executeUpdate();
		}
		
		// If no exam has this id, the new errors are persisted with a null exam.
		Examen examen = examenRepository.findById( idExamen ).orElse( null );
		lista.stream()
		     .filter( c -> c.getId() == null )
		     .forEach( c -> { 
		    	         c.setExamen( examen ); 
		    	         c.setIdentificacion( tipo ); 
		    	         c.setAsignar( asignar );
		    	         entityManager.persist( c ); 
		     } );
	}
}
