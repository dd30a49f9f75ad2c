package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.db.type.TipoPregunta;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/** Repositorio para obtener los cursos cumpliendo los filtros dados.
 * 
 *
 */
@Transactional( readOnly = true )
public interface CustomCursoRepository
{
	/** Devuelve el primer curso.
	 * 
	 * @param idGrupo id del grupo
	 * @param idCurso id del curso
	 */
	public Optional<Curso> findFirst( Long idGrupo, Long idCurso );
	
	/**
	 * Neighbour of the given course within the optional group, as used for backward navigation.
	 */
	public Optional<Curso> findPrevious( Long idGrupo, Curso curso );
	
	/**
	 * Neighbour after the given course within the optional group.
	 */
	public Optional<Curso> findNext( Long idGrupo, Curso curso );
	
	public Optional<Curso> findLast( Long idGrupo, Long idCurso );
	
	/**
	 * Last course belonging to the given centre.
	 */
	public Optional<Curso> findLastCurso( Long idCentro );
	
	/**
	 * Topics of the course grouped with their related rows, limited by the text filter.
	 */
	public Map<Tema, List<Object[]>> findTemas( Long idCurso, String filtro );
	
	/** Busca los cursos de acuerdo con los criterios proporcionados.
	 * 
	 * @param idGrupo id del grupo
	 * @param idCentro id del centro
	 * @param idAsignatura id de la asignatura
	 * @param nombre cadena con el nombre del curso
	 */
	public List<CursoDto> findCursosBusqueda( Long idGrupo, Long idCentro, Long idAsignatura, String nombre );
	
	/**
	 * Question count per topic id for the course and question type.
	 */
	public Map<Long, Integer> findPreguntasTemas( Long idCurso, TipoPregunta tipoPregunta );
}
