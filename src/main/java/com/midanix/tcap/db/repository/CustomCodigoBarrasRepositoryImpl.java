/*
 * Keeps barcode ranges per exam as CodigoBarras rows, each with a codigoInicial and a codigoFinal.
 * exists finds another exam in one of four listed states whose range overlaps a given one. getAll
 * groups every stored range by exam id. save merges a new range into an exam's ranges in three
 * steps: extend the latest range, insert the range if it is absent, then drop the stored ranges it
 * contains. Codes are compared as strings, so the order is lexicographic.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.CodigoBarras;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.Tuple;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/** Repositorio para obtener los códigos.
 * 
 *
 */
public class CustomCodigoBarrasRepositoryImpl implements CustomCodigoBarrasRepository
{
	@PersistenceContext
	private EntityManager entityManager;
	
	/**
	 * Used only by save to load the Examen a new range belongs to.
	 */
	@Autowired
	private ExamenRepository examenRepository;
	
	/**
	 * Example: checking 100-200 while another exam stores 150-300 gives 150 <= 200 and 300 >= 100,
	 * so that exam is found. The exam given by idExamen is excluded by id.
	 */
	@Override
	public ExamenDto exists( final Long idExamen, final String codigoInicial, final String codigoFinal )
	{
		// Two ranges count as overlapping when each one starts no later than the other ends,
		// which includes a stored range that fully encloses the new one.
		List<ExamenDto> dtos = entityManager.createQuery(
				"    SELECT new com.midanix.tcap.db.repository.dto.ExamenDto (e.id, e.fecha, e.descripcion)\n" + 
				"      FROM CodigoBarras b\n" + 
				"INNER JOIN b.examen e\n" +
				"     WHERE e.id <> :idExamen\n" +
				"       AND (b.codigoInicial <= :codigoFinal\n" + 
				"            AND b.codigoFinal >= :codigoInicial)\n" +
				"       AND e.estado IN :estados\n" + 
				"  ORDER BY e.fecha DESC\n",
				ExamenDto.class )
				.setParameter( "idExamen", idExamen )
				.setParameter( "codigoInicial", codigoInicial ) 
				.setParameter( "codigoFinal", codigoFinal )
				.setParameter( "estados", Arrays.asList( EstadoExamen.NUEVO, EstadoExamen.CORREGIDO, 
						                                 EstadoExamen.DESARROLLO_NUEVO, EstadoExamen.DESARROLLO_CORREGIDO ) )
				.getResultList();
		
		// Ordered by fecha DESC, so the most recent overlapping exam is returned, or null when
		// none overlaps.
		return dtos.isEmpty() ? null : dtos.get( 0 );
	}
	
	@Override
	public Map<Long,List<String[]>> getAll()
	{
		List<Tuple> tuples = entityManager.createQuery(
				"  SELECT b.examen.id, b.codigoInicial, b.codigoFinal\n" +
				"    FROM CodigoBarras b\n" +
				"ORDER BY b.codigoInicial\n",
				Tuple.class )
				.getResultList();
		
		// With no stored ranges this returns null rather than an empty map, so callers must check
		// for null.
		if ( tuples.isEmpty() )
		{
			return null;
		}

		Map<Long,List<String[]>> map = new HashMap<>();
		List<String[]> lista = null;
		// Rows arrive ordered by codigoInicial, so each exam's list keeps its ranges in ascending
		// start order. Each entry is a two-element array holding codigoInicial and then
		// codigoFinal.
		for ( Tuple tuple :  tuples )
		{
			Long idExamen = (Long) tuple.get( 0 );
			lista = map.get( idExamen );
			if ( lista == null )
			{
				lista = new ArrayList<>();
			}
			lista.add( new String[] { (String) tuple.get( 1 ), (String) tuple.get( 2 ) } );
			map.put( idExamen, lista );
		}
		
		return map;
	}
	
	@Override
	@Transactional
	public void save( final Long idExamen, final String codigoInicial, final String codigoFinal )
	{
		// Si solamente ha cambiado el final del último rango existente, se actualiza.
		List<Tuple> tuples = entityManager.createQuery(
				"  SELECT b.id, b.codigoInicial, b.codigoFinal\n" + 
				"    FROM CodigoBarras b\n" + 
				"   WHERE b.examen.id = :idExamen\n" +
				"ORDER BY b.codigoInicial DESC\n",
				Tuple.class )
				.setParameter( "idExamen", idExamen )
				.getResultList();
		// Only the range with the highest codigoInicial is checked. Example: with A100-A150
		// stored, saving A100-A180 changes that row's end to A180.
		if ( !tuples.isEmpty() )
		{
			String inicio = (String) tuples.get( 0 ).get( 1 ); 
			String fin = (String) tuples.get( 0 ).get( 2 );
			if ( codigoInicial.equals( inicio ) && !codigoFinal.equals( fin ) )
			{
				// El inicio es igual pero no el final, actualizamos el final
				CodigoBarras codigoBarras = entityManager.find( CodigoBarras.class, 
					                                                           (Long) tuples.get( 0 ).get( 0 ) );
				codigoBarras.setCodigoFinal( codigoFinal );
				entityManager.merge( codigoBarras );
				// Returning here skips both the insert and the deletion of contained ranges.
				return;
			}
		}
		
		// Añadimos solamente si no está ya.		
		tuples = entityManager.createQuery(
				"SELECT b.id\n" + 
				"  FROM CodigoBarras b\n" + 
				" WHERE b.examen.id = :idExamen\n" +
				"   AND b.codigoInicial = :codigoInicial\n" +
				"   AND b.codigoFinal = :codigoFinal\n",
				Tuple.class )
				.setParameter( "idExamen", idExamen )
				.setParameter( "codigoInicial", codigoInicial ) 
				.setParameter( "codigoFinal", codigoFinal )
				.getResultList();
		
		// An identical pair for the exam is not inserted twice. If no exam has this id, the new
		// row gets a null exam.
		if ( tuples.isEmpty() )
		{
			Examen examen = examenRepository.findById( idExamen ).orElse( null );
			CodigoBarras codigoBarras = CodigoBarras.builder().examen( examen )
					                                          .codigoInicial( codigoInicial )
					                                          .codigoFinal( codigoFinal )
					                                          .build();
			entityManager.persist( codigoBarras );
		}
		
		// Borramos todos los rangos que están contenidos dentro del rango nuevo.
		Query query = entityManager.createQuery(
				      "DELETE FROM CodigoBarras\n" + 
				      "      WHERE examen.id = :idExamen\n" + 
				      "        AND codigoInicial >= :codigoInicial\n" +
				      "        AND codigoFinal < :codigoFinal\n" )
				.setParameter( "idExamen", idExamen )
				.setParameter( "codigoInicial", codigoInicial ) 
				.setParameter( "codigoFinal", codigoFinal );
		// Example: after saving A100-A200, a stored A120-A150 is deleted. The strict < on
		// codigoFinal keeps the A100-A200 row itself, whether just persisted or already present,
		// because its end equals the new one.
		query.executeUpdate();
	}
}
