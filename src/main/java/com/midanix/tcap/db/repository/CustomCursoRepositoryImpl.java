/*
 * Runs the course queries that the custom repository adds. Four navigation lookups walk a center's
 * courses in subject-code then course-code order, and can be limited to one group. Other lookups
 * return a subject's latest course, that course's topics with their questions, per-topic question
 * counts, and a filtered search. The navigation queries share one JPQL shape with fetch joins, so
 * the returned course arrives with its subject, center, center image and topics loaded.
 * findPrevious and findNext take their bounds from the course passed in, so that course's subject
 * and center must be reachable.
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
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.db.repository.dto.PreguntaTemaDto;
import com.midanix.tcap.db.type.TipoPregunta;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Curso repository impl
 *
 */
public class CustomCursoRepositoryImpl implements CustomCursoRepository {
					
	@PersistenceContext
	private EntityManager entityManager;
	
	/**
	 * Busca el primer curso
	 * 
	 * @param idGrupo Grupo
	 * @param idCentro Centro
	 * @return Optional
	 */
	@Override
	public Optional<Curso> findFirst(final Long idGrupo, final Long idCentro) {
		// Takes the center's lowest course: smallest subject code first, then smallest course
		// code. A null idGrupo makes the first WHERE term true, so courses of any group or of none
		// qualify. A non-null idGrupo keeps only that group's courses, since the LEFT JOIN leaves
		// g null for the others.
		return entityManager.createQuery(	  "          SELECT k\n"
											+ "            FROM Curso k\n"
											+ "INNER JOIN FETCH k.asignatura a\n"
											+ "INNER JOIN FETCH a.centro c\n"
											+ " LEFT JOIN FETCH c.imagen i\n"
											+ " LEFT JOIN FETCH k.temas t\n"
											+ "       LEFT JOIN k.grupo g\n"
											+ "           WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
											+ "             AND c.id = :idCentro\n"
											+ "        ORDER BY a.codigo, k.codigo\n"
											+ "", Curso.class)
				.setParameter("idGrupo", idGrupo)
				.setParameter("idCentro", idCentro)
				.getResultStream().findFirst();		
	}
	
	/**
	 * Busca el curso anterior, según el orden descendente por código de asignatura y de curso.
	 * 
	 * @param idGrupo Grupo
	 * @param curso Curso
	 * @return Optional
	 */
	@Override
	public Optional<Curso> findPrevious(final Long idGrupo, final Curso curso) {		
		// A course is earlier when its subject code is smaller, or the subject codes are equal and
		// its course code is smaller. The descending sort puts the nearest one first. With courses
		// ordered (A,1), (A,2), (B,1), the previous of (B,1) is (A,2), and the previous of (A,1)
		// is empty.
		return entityManager.createQuery(	  "          SELECT k\n"
											+ "            FROM Curso k\n"
											+ "INNER JOIN FETCH k.asignatura a\n"
											+ "INNER JOIN FETCH a.centro c\n"
											+ " LEFT JOIN FETCH c.imagen i\n"
											+ " LEFT JOIN FETCH k.temas t\n"
											+ "       LEFT JOIN k.grupo g\n"
											+ "           WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
											+ "             AND c.id = :idCentro\n"
											+ "             AND (a.codigo < :codigoAsignatura OR (a.codigo = :codigoAsignatura AND k.codigo < :codigo))\n"
											+ "        ORDER BY a.codigo DESC, k.codigo DESC\n"
											+ "", Curso.class)
				.setParameter("idGrupo", idGrupo)				
				.setParameter("idCentro", curso.getAsignatura().getCentro().getId())
				.setParameter("codigoAsignatura", curso.getAsignatura().getCodigo())
				.setParameter("codigo", curso.getCodigo())
				.getResultStream().findFirst();
	}
	
	/**
	 * Busca el curso siguiente, según el orden ascendente por código de asignatura y de curso.
	 * 
	 * @param idGrupo Grupo
	 * @param curso Curso
	 * @return Optional
	 */
	@Override
	public Optional<Curso> findNext(final Long idGrupo, final Curso curso) {
		// Mirror of findPrevious with the comparisons reversed and an ascending sort. With (A,1),
		// (A,2), (B,1), the next of (A,2) is (B,1), and the last course gives an empty Optional.
		return entityManager.createQuery(	  "          SELECT k\n"
											+ "            FROM Curso k\n"
											+ "INNER JOIN FETCH k.asignatura a\n"
											+ "INNER JOIN FETCH a.centro c\n"
											+ " LEFT JOIN FETCH c.imagen i\n"
											+ " LEFT JOIN FETCH k.temas t\n"
											+ "       LEFT JOIN k.grupo g\n"
											+ "           WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
											+ "             AND c.id = :idCentro\n"
											+ "             AND (a.codigo > :codigoAsignatura OR (a.codigo = :codigoAsignatura AND k.codigo > :codigo))\n"
											+ "        ORDER BY a.codigo, k.codigo\n"
											+ "", Curso.class)
				.setParameter("idGrupo", idGrupo)				
				.setParameter("idCentro", curso.getAsignatura().getCentro().getId())
				.setParameter("codigoAsignatura", curso.getAsignatura().getCodigo())
				.setParameter("codigo", curso.getCodigo())
				.getResultStream().findFirst();
	}
	
	/**
	 * Busca el último curso
	 * 
	 * @param idGrupo Grupo
	 * @param idCentro Centro
	 * @return Optional
	 */
	@Override
	public Optional<Curso> findLast(final Long idGrupo, final Long idCentro) {
		// Same filters as findFirst with both sort keys descending, so the first row has the
		// greatest subject code and, within it, the greatest course code.
		return entityManager.createQuery(	  "          SELECT k\n"
											+ "            FROM Curso k\n"
											+ "INNER JOIN FETCH k.asignatura a\n"
											+ "INNER JOIN FETCH a.centro c\n"
											+ " LEFT JOIN FETCH c.imagen i\n"
											+ " LEFT JOIN FETCH k.temas t\n"
											+ "       LEFT JOIN k.grupo g\n"
											+ "           WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
											+ "             AND c.id = :idCentro\n"
											+ "        ORDER BY a.codigo DESC, k.codigo DESC\n"
											+ "", Curso.class)
				.setParameter("idGrupo", idGrupo)
				.setParameter("idCentro", idCentro)
				.getResultStream().findFirst();		
	}
	
	/**
	 * Busca el último curso de una asignatura
	 * 
	 * @param idAsignatura Asignatura
	 * @return Optional
	 */
	@Override
	public Optional<Curso> findLastCurso(final Long idAsignatura) {
		// Only the course code orders the rows, and center and group play no part. Unlike the
		// navigation queries, this one uses no fetch joins.
		return entityManager.createQuery(	  "  SELECT k\n"
											+ "    FROM Curso k\n"
											+ "   WHERE k.asignatura.id = :idAsignatura\n"
											+ "ORDER BY k.codigo DESC\n"
											+ "", Curso.class)
				.setParameter("idAsignatura", idAsignatura)
				.getResultStream().findFirst();
	}	
	
	/**
	 * Busca los temas del último curso de una asignatura
	 * 
	 * @param idAsignatura Asignatura
	 * @return Temas
	 */
	@Override
	public Map<Tema, List<Object[]>> findTemas(final Long idAsignatura, final String codigoCurso) {
		// LinkedHashMap keeps topics in the order they are first met, which follows t.capitulo
		// from the second query's ORDER BY.
		Map<Tema, List<Object[]>> hTemas = new LinkedHashMap<>();
							
		// An empty map is returned when the subject has no courses. The codigoCurso argument is
		// never used: the topics always come from the course with the greatest code.
		Curso curso = entityManager.createQuery(	  "  SELECT c\n"
													+ "    FROM Curso c\n"
													+ "   WHERE c.asignatura.id = :idAsignatura\n"
													+ "ORDER BY c.codigo DESC\n"
													+ "",Curso.class)
			.setParameter("idAsignatura", idAsignatura)
			.setMaxResults(1)
			.getResultStream().findFirst().orElse(null);
		
		if (curso == null) {
			return hTemas;
		}
		
		// Projects one row per question-topic link of the chosen course, sorted by chapter and
		// then by link order. The RIGHT JOINs keep the topic and course side of each join.
		List<PreguntaTemaDto> dtos = entityManager.createQuery(	  "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaTemaDto (\n"
																+ "      p.pregunta.id, t.capitulo, t.titulo, p.orden)\n"
																+ "      FROM PreguntaTema p\n"
																+ "RIGHT JOIN p.tema t\n"
																+ "RIGHT JOIN t.curso c\n"
																+ "     WHERE c.asignatura.id = :idAsignatura\n"
																+ "       AND c.codigo = :codigoCurso\n"
																+ "  ORDER BY t.capitulo, p.orden\n"
																+ "",PreguntaTemaDto.class)
			.setParameter("idAsignatura", idAsignatura)
			.setParameter("codigoCurso", curso.getCodigo())
			.getResultList();
		
		for (PreguntaTemaDto dto : dtos) {
			// The key is a new Tema holding only chapter and title, so rows share a key only when
			// Tema equality treats two such builds as equal.
			Tema tema = Tema.builder().capitulo(dto.getCapituloTema()).titulo(dto.getTituloTema()).build();
			
			// Gets or creates the list for this topic. Calling put on every pass is harmless for
			// an existing key and needed for a new one. Each element is a pair {question id,
			// order}, e.g. {42L, 3}.
			List<Object[]> lista = hTemas.get(tema);
			
			if (lista == null) {
				lista = new ArrayList<>();
			}
			
			lista.add(new Object[]{dto.getIdPregunta(), dto.getOrden()});
			
			hTemas.put(tema, lista);						
		}
		
		return hTemas;
	}
	
	
	/**
	 * Busca el número de preguntas de un tipo que tiene un curso por tema
	 * 
	 * @param idCurso Curso
	 * @param tipo Tipo de pregunta
	 * @return Map [id tema, nº preguntas]
	 */
	@Override
	public Map<Long, Integer> findPreguntasTemas(final Long idCurso, final TipoPregunta tipo) {
		Map<Long, Integer> temaPreguntas = new Hashtable<>();
		
		// The inner joins mean only topics with at least one question of the given type appear. A
		// topic with none is absent from the map rather than mapped to 0.
		List<Tuple> tuples = entityManager.createQuery(	  "       SELECT t.id as id, COUNT(r.pregunta) as preguntas\n"
														+ "         FROM PreguntaTema r\n"
														+ "   INNER JOIN r.tema t\n"
														+ "   INNER JOIN r.pregunta p\n"
														+ "        WHERE t.curso.id = :idCurso\n"
														+ "          AND p.tipo = :tipo\n"
														+ "     GROUP BY t.id\n"
														+ "", Tuple.class)
				.setParameter("idCurso", idCurso)
				.setParameter("tipo", tipo)
				.getResultList();
		
		for (Tuple tuple : tuples) {			
			// JPQL COUNT yields a Long, which is narrowed with intValue. A topic with id 7 linked
			// to three questions of the type becomes the entry 7 mapped to 3.
			temaPreguntas.put((Long) tuple.get("id"), ((Long) tuple.get("preguntas")).intValue());
		}
		
		return temaPreguntas;			
	}
	
	/**
	 * Builds the search with the Criteria API so that each filter is added only when its argument
	 * is non-null. Rows come back as CursoDto ordered by center, subject and course code.
	 */
	@Override
	public List<CursoDto> findCursosBusqueda(final Long idGrupo, final Long idCentro, final Long idAsignatura, final String nombre) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		CriteriaQuery<CursoDto> query = builder.createQuery(CursoDto.class);
		
		Root<Curso> root = query.from(Curso.class);
				
		Join<Curso, Asignatura> asignaturaJoin = root.join(Curso_.asignatura, JoinType.INNER);
		Join<Asignatura, Centro> centroJoin = asignaturaJoin.join(Asignatura_.centro, JoinType.INNER);
		
		// construct passes these five values by position, so their order must match a CursoDto
		// constructor.
		query.select(builder.construct(CursoDto.class,
				root.get(Curso_.id),
				root.get(Curso_.codigo),				
				asignaturaJoin.get(Asignatura_.codigo),
				asignaturaJoin.get(Asignatura_.nombre),
				centroJoin.get(Centro_.codigo)
				));
						
		List<Predicate> predicates = new ArrayList<>();
		
		if (idGrupo != null) {		
			// The group join is created only when filtering by group. As an inner join, it would
			// otherwise drop courses that have no group.
			Join<Curso, Grupo> grupoJoin = root.join(Curso_.grupo, JoinType.INNER);
			
			predicates.add(builder.equal(grupoJoin.get(Grupo_.id), idGrupo));
		}
		if (idCentro != null) {
			predicates.add(builder.equal(centroJoin.get(Centro_.id), idCentro));
		}
		if (idAsignatura != null) {
			predicates.add(builder.equal(asignaturaJoin.get(Asignatura_.id), idAsignatura));
		}
		
		// The name filter is always added. Both sides are lowercased for a case-insensitive match,
		// and a null name gives the pattern %%, which matches any non-null subject name.
		predicates.add(builder.like(
				builder.lower(asignaturaJoin.get(Asignatura_.nombre)),
				"%" + (nombre == null ? "" : nombre.toLowerCase()) + "%"));
		
		// The predicates are combined with AND, and the list always holds at least the name
		// predicate.
		query.where(predicates.stream().toArray(Predicate[]::new));
		
		query.orderBy(
				builder.asc(centroJoin.get(Centro_.codigo)),
				builder.asc(asignaturaJoin.get(Asignatura_.codigo)),
				builder.asc(root.get(Curso_.codigo)));
			
		return entityManager.createQuery(query).getResultList();
	}
}
