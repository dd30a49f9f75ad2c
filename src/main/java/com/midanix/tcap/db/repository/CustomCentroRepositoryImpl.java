/*
 * Reads centres (Centro) in codigo order, for stepping from one record to the next and for a
 * filtered search. The four navigation queries share one shape. They left-join subjects, courses
 * and group only so that a group id can limit which centres qualify, fetch the centre image in the
 * same query, and return the first row of an ordered result as an Optional. findPrevious and
 * findNext step from a given codigo to its neighbour in that same order.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Asignatura_;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Centro_;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Curso_;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Grupo_;
import com.midanix.tcap.db.repository.dto.CentroDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/** Repositorio custom para Centros.
 * 
 */
public class CustomCentroRepositoryImpl implements CustomCentroRepository
{
	@PersistenceContext
	private EntityManager entityManager;
	
	@Override
	public Optional<Centro> findFirst( final Long idGrupo )
	{
		// A null idGrupo makes the WHERE true for every row, so every centre counts; otherwise
		// only centres reached through a course of that group qualify. The joins can repeat a
		// centre, but only the first row is kept. No match gives an empty Optional.
		return entityManager.createQuery(
				       "         SELECT c\n" + 
				       "           FROM Centro c\n" +
				       "     LEFT JOIN c.asignaturas a\n" +
				       "     LEFT JOIN a.cursos k\n" +
				       "     LEFT JOIN k.grupo g\n" +
				       "LEFT JOIN FETCH c.imagen i\n" +
				       "          WHERE :idGrupo IS NULL OR g.id = :idGrupo\n" +
				       "       ORDER BY c.codigo\n",
				     Centro.class )
			.setParameter( "idGrupo", idGrupo )
			.getResultStream()
			.findFirst();
	}

	@Override
	public Optional<Centro> findPrevious( final Long idGrupo, final String codigo )
	{
		// Returns the centre with the greatest codigo strictly below the given one. Example: with
		// codes C01, C05 and C09 and codigo C05, the DESC order puts C01 first; with codigo C01
		// nothing qualifies and the Optional is empty.
		return entityManager.createQuery(
				       "         SELECT c\n" + 
				       "            FROM Centro c\n" +
				       "     LEFT JOIN c.asignaturas a\n" +
				       "     LEFT JOIN a.cursos k\n" +
				       "     LEFT JOIN k.grupo g\n" +
				       "LEFT JOIN FETCH c.imagen i\n" +
				       "          WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n" +
				       "            AND c.codigo < :codigo\n" +
				       "       ORDER BY c.codigo DESC\n",
				     Centro.class )
			.setParameter( "idGrupo", idGrupo )
			.setParameter( "codigo", codigo )
			.getResultStream()
			.findFirst();
	}

	@Override
	public Optional<Centro> findNext( final Long idGrupo, final String codigo )
	{
		// Mirrors findPrevious with the smallest codigo strictly above the given one, so from C05
		// it reaches C09.
		return entityManager.createQuery(
				       "         SELECT c\n" + 
				       "            FROM Centro c\n" +
				       "     LEFT JOIN c.asignaturas a\n" +
				       "     LEFT JOIN a.cursos k\n" +
				       "     LEFT JOIN k.grupo g\n" +
				       "LEFT JOIN FETCH c.imagen i\n" +
				       "          WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n" +
				       "            AND c.codigo > :codigo\n" +
				       "       ORDER BY c.codigo\n",
				     Centro.class )
			.setParameter( "idGrupo", idGrupo )
			.setParameter( "codigo", codigo )
			.getResultStream()
			.findFirst();
	}

	@Override
	public Optional<Centro> findLast( final Long idGrupo )
	{
		// Same filter as findFirst in descending order, so it yields the greatest codigo.
		return entityManager.createQuery(
				       "         SELECT c\n" + 
				       "           FROM Centro c\n" +
				       "     LEFT JOIN c.asignaturas a\n" +
				       "     LEFT JOIN a.cursos k\n" +
				       "     LEFT JOIN k.grupo g\n" +
				       "LEFT JOIN FETCH c.imagen i\n" +
				       "          WHERE :idGrupo IS NULL OR g.id = :idGrupo\n" +
				       "       ORDER BY c.codigo DESC\n",
				     Centro.class )
			.setParameter( "idGrupo", idGrupo )
			.getResultStream()
			.findFirst();
	}
	
	@Override
	public List<CentroDto> findCentrosBusqueda( final Long idGrupo,
			                                    final String codigoDesde, 
			                                    final String codigoHasta, 
			                                    final String nombre )
	{
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		  
		CriteriaQuery<CentroDto> query = builder.createQuery( CentroDto.class );
		Root<Centro> root = query.from( Centro.class );  
		Join<Centro, Asignatura> asignaturaJoin = root.join( Centro_.asignaturas, JoinType.LEFT );
		Join<Asignatura, Curso> cursoJoin = asignaturaJoin.join( Asignatura_.cursos, JoinType.LEFT );
		// distinct(true) is needed because the LEFT joins yield one row per course, while the DTO
		// holds only id, codigo and nombre.
		query.select( builder.construct( CentroDto.class, root.get( Centro_.id ), 
				                                          root.get( Centro_.codigo ), 
				                                          root.get( Centro_.nombre ) ) ).distinct( true );

		List<Predicate> predicates = new ArrayList<>();
		// Null bounds become defaults: an empty lower bound and an upper bound of ten lowercase z
		// letters; BETWEEN includes both ends.
		String auxCodigoDesde = codigoDesde == null? "": codigoDesde;
		String auxCodigoHasta = codigoHasta == null? "zzzzzzzzzz": codigoHasta;
		String auxNombre = nombre == null? "": nombre;
		predicates.add( builder.between( root.get( Centro_.codigo ), auxCodigoDesde, auxCodigoHasta ) );
		// Case-insensitive substring match: both sides are lowercased and the text is wrapped in
		// %. A null nombre leaves %%, which matches any non-null name.
		predicates.add( builder.like( builder.lower( root.get( Centro_.nombre ) ), 
				                      "%" + auxNombre.toLowerCase() + "%" ) );
		if ( idGrupo != null )
		{
			// The group join is added only when a group is given, so otherwise Grupo is not
			// reached at all.
			Join<Curso, Grupo> grupoJoin = cursoJoin.join( Curso_.grupo, JoinType.LEFT );
			predicates.add( builder.equal( grupoJoin.get( Grupo_.id ), idGrupo ) );
		}
		
		// All predicates are combined with AND.
		query.where( predicates.stream().toArray( Predicate[]::new ) );
			   
		query.orderBy( builder.asc( root.get( Centro_.codigo ) ) );
		
		return entityManager.createQuery( query ).getResultList();
	}
}
