/*
 * Creates development exams from chosen questions and prepares their questions for printing.
 * generarExamen persists the exam, cargarPreguntas copies each requested question with its image
 * and criteria into exam-owned copies, and guardarPreguntas persists those copies against the same
 * exam. generarModelo turns a map of question values into printable items. borrarPreguntasEnExamen
 * removes an exam's questions along with their criteria and images.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.CriterioEnExamen;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaDesarrolloEnExamen;
import com.midanix.tcap.db.entity.image.PreguntaDesarrolloEnExamenImagen;
import com.midanix.tcap.db.repository.dto.PreguntaCargarDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Examen repository impl
 *
 */
public class CustomExamenDesarrolloRepositoryImpl implements CustomExamenDesarrolloRepository {
					
	@PersistenceContext
	private EntityManager entityManager;
	
	/**
	 * Genera un nuevo examen y las preguntas asociadas
	 * 
	 * @param idCurso Curso de origen
	 * @param descripcion Descripcion
	 * @param fecha Fecha
	 * @param preguntas Preguntas
	 * @return Entidad Examen
	 */
	@Override
	@Transactional
	public Examen generarExamen(final Long idCurso, final String descripcion, final Date fecha, final List<PreguntaFindValue> preguntas) {	
		// The course is a reference built from its id alone, and the exam starts in
		// DESARROLLO_NUEVO. Persisting the exam before the questions gives them a managed exam to
		// point to.
		Examen examen = Examen.builder()
				.descripcion(descripcion)
				.fecha(TCapMisc.toLocalDate(fecha))
				.curso(Curso.builder().id(idCurso).build())
				.estado(EstadoExamen.DESARROLLO_NUEVO)
				.build();
		
		entityManager.persist(examen);
		
		List<PreguntaDesarrolloEnExamen> lista = cargarPreguntas(examen, preguntas);
		
		guardarPreguntas(examen, lista);		
		
		return examen;
	}
	
	/**
	 * Carga en un examen el conjunto de preguntas pasadas
	 * 
	 * @param examen Examen
	 * @param preguntas Preguntas
	 * @return Preguntas
	 * @throws ProcessException no se encuentran todas las preguntas pasadas
	 */
	private List<PreguntaDesarrolloEnExamen> cargarPreguntas(final Examen examen, final List<PreguntaFindValue> preguntas) throws ProcessException {
		// Duplicate ids in preguntas collapse in this set, so the final size check compares
		// distinct requested ids with distinct questions found.
		Set<Long> ids = new HashSet<>();
		
		Map<Long, PreguntaDesarrolloEnExamen> hPreguntas = new Hashtable<>();
		
		for (PreguntaFindValue pfv : preguntas) {
			ids.add(pfv.getId());
		}
		
		// Returns one row per question and criterion. Because of the LEFT JOINs, a question with
		// no criteria gives a single row with null criterion fields.
		List<PreguntaCargarDto> dtos = entityManager.createQuery(
				"   SELECT new com.midanix.tcap.db.repository.dto.PreguntaCargarDto (\n"
					+ "     p.id, p.cuestion, p.latex, p.tipo, i.imagen, i.original, c.orden, c.descripcion, c.puntuacion)\n"
					+ "     FROM Pregunta p\n"
					+ "LEFT JOIN p.imagen i\n"
					+ "LEFT JOIN p.criterios c\n"
					+ "    WHERE p.id IN :ids\n"
					+ " ORDER BY p.id, c.orden\n"
					+ "", PreguntaCargarDto.class)
			.setParameter("ids", ids)
			.getResultList();
		
		// Copies are numbered 1, 2, 3 in order of first appearance, which the ORDER BY makes
		// ascending question id. A copy is built only on its question's first row, and later rows
		// just add criteria.
		int i = 1;
		
		for (PreguntaCargarDto dto : dtos) {
			PreguntaDesarrolloEnExamen pre = hPreguntas.get(dto.getId());
			
			if (pre == null) {
				pre = PreguntaDesarrolloEnExamen.builder()
						.cuestion(dto.getCuestion())
						.latex(dto.isLatex())
						.tipo(dto.getTipo())
						.examen(examen)						
						.pregunta(Pregunta.builder().id(dto.getId()).build())
						.orden(i++)
						.build();				
				
				if (dto.getImagen() != null) {					
					pre.addImagen(new PreguntaDesarrolloEnExamenImagen(dto.getImagen()));
				}
								
				hPreguntas.put(dto.getId(), pre);
			}
			
			if (dto.getOrdenCriterio() != null) {
				CriterioEnExamen cri = CriterioEnExamen.builder()
						.orden(dto.getOrdenCriterio())
						.descripcion(dto.getDescripcionCriterio())
						.puntuacion(dto.getPuntuacionCriterio())
						.preguntaDesarrolloEnExamen(pre)
						.comparable(String.valueOf(dto.getOrdenCriterio()))						
						.build();
								
				pre.addCriterio(cri);
			}
		}
		
		// The comparable value is 100 plus the caller's order, e.g. order 5 gives "105". Orders 0
		// to 899 all become three-digit strings, which compare as their numbers do.
		for (PreguntaFindValue pfv : preguntas) {
			PreguntaDesarrolloEnExamen pre = hPreguntas.get(pfv.getId());
			
			if (pre != null) {
				pre.setComparable(String.valueOf(100L + pfv.getOrden()));
			}
		}
		
		// A requested id with no matching question leaves the map smaller than the set, which
		// aborts with a ProcessException.
		if (ids.size() != hPreguntas.size()) {
			throw new ProcessException(Misc.getBundle("ExamenRepository.error.configuracion"));
		}
		
		List<PreguntaDesarrolloEnExamen> lista = new ArrayList<>(hPreguntas.values());
		
		Collections.sort(lista);
		
		return lista;
	}
	
	/**
	 * Guarda en la bd la lista de preguntas
	 * 
	 * @param examen Examen 
	 * @param preguntas Preguntas
	 */
	@Transactional(propagation = Propagation.MANDATORY)
	private List<PreguntaDesarrolloEnExamen> guardarPreguntas(final Examen examen, final List<PreguntaDesarrolloEnExamen> preguntas) {
		// Each copy is persisted on its own, and its exam is set again so that every copy points
		// to the exam passed in.
		for (PreguntaDesarrolloEnExamen p : preguntas) {
			p.setExamen(examen);										

			entityManager.persist(p);				
		}
		
		return preguntas;
	}
	
	/**
	 * Genera un modelo a partir de un conjunto de preguntas
	 * 
	 * @param hPreguntas Preguntas
	 * @param rectificar Preparar impresión para rectificación
	 * @param negrita Cuestión en negrita
	 * @param dobleColumna Modelo a doble columna
	 * @param estado Estado del modelo
	 * 
	 * @return Modelo
	 */	
	@Override
	public List<PreguntaFindValue> generarModelo(final Map<Long, PreguntaFindValue> hPreguntas, final boolean rectificar, final boolean negrita, final boolean dobleColumna, final EstadoExamen estado) {
		// Test-type states are rejected with an InfrastructureException before anything is built.
		if (TCapMisc.isTipoTest(estado)) {
			throw new InfrastructureException("El examen no es de tipo DESARROLLO");
		}
		
		List<PreguntaFindValue> lista = new ArrayList<>();
				
		// Output order follows the iteration order of the map passed in. Each entry yields a fresh
		// PreguntaFindValue, leaving the input values unchanged.
		for (Long key : hPreguntas.keySet()) {
			PreguntaFindValue aux = new PreguntaFindValue();
			
			PreguntaFindValue pfv = hPreguntas.get(key);
			
			aux.setId(pfv.getId());
			aux.setNumPregunta(pfv.getNumPregunta());
			aux.setPregunta(pfv.getCuestion());
			
			// The scores of the question's criteria are passed to formatCuestion, or null when
			// there are none.
			List<BigDecimal> puntuaciones = (pfv.getCriterios() != null && !pfv.getCriterios().isEmpty()) ?
					pfv.getCriterios().stream().map(CriterioEnExamen::getPuntuacion).collect(Collectors.toList()) : null;
			
			// The marker "#onlyImage" means the question has no text, so only its image is shown.
			if ("#onlyImage".equals(pfv.getCuestion())) {
				aux.setCuestion(null);
			} else {				
				// Unless printing for rectification, LaTeX is rendered to SVG sized for a double
				// or normal column band. Any rendering exception falls back to the formatted plain
				// text.
				if (!rectificar && pfv.isLatex()) {
					try {
						aux.setFormulaSvg(pfv.getCuestion(), dobleColumna ? TCapMisc.Banda.PREGUNTA_DOBLE : TCapMisc.Banda.PREGUNTA_NORMAL);
					} catch (Exception e) {
						aux.setCuestion(TCapMisc.formatCuestion(pfv.getCuestion(), negrita, puntuaciones));
					}				
				} else {			
					aux.setCuestion(TCapMisc.formatCuestion(pfv.getCuestion(), negrita, puntuaciones));
				}
			}			
			
			if (pfv.getImagen() != null) {
				// Rectification keeps the stored image. Otherwise the image is adapted to the
				// user's resolution and to the width of the chosen column band.
				if (rectificar) {
					aux.setImagen(pfv.getImagen());
				} else {
					aux.setImagen(FileMisc.adapt(pfv.getImagen(), UserData.getInstance().getResolucion(), dobleColumna ? TCapMisc.Banda.PREGUNTA_DOBLE.ancho : TCapMisc.Banda.PREGUNTA_NORMAL.ancho, true));
				}
			}
			lista.add(aux);
		}
		
		return lista;
	}
	
	/**
	 * Borra todas las preguntas asociadas a un examen.
	 * 
	 * @param idExamen Id del examen
	 */
	@Override
	@Transactional
	public void borrarPreguntasEnExamen(final Long idExamen) {
		// The ids are read first because the criterion and image deletes select their rows by
		// question id.
		List<Long> idsPreguntas = entityManager.createQuery(	  "SELECT p.id\n"
																+ "  FROM PreguntaDesarrolloEnExamen p\n"
																+ " WHERE p.examen.id = :idExamen\n"
																+ "", Long.class)
			.setParameter("idExamen", idExamen)
			.getResultList();
		
		// Bulk JPQL deletes skip cascades and do not update entities already loaded in the
		// persistence context. Criteria and images are therefore removed explicitly, before the
		// questions they belong to.
		Query query = entityManager.createQuery(  "DELETE FROM CriterioEnExamen c\n"
												+ "      WHERE preguntaDesarrolloEnExamen.id IN :ids\n"
												+ "")
				.setParameter("ids", idsPreguntas);
		
		query.executeUpdate();
		
		// Image rows are matched on their own id against the question ids.
		query = entityManager.createQuery(  "DELETE FROM PreguntaDesarrolloEnExamenImagen i\n"
											+ "      WHERE i.id IN :ids\n"
											+ "")
				.setParameter("ids", idsPreguntas);

		query.executeUpdate();

		query = entityManager.createQuery(  "DELETE FROM PreguntaDesarrolloEnExamen p\n"
											+ "      WHERE p.examen.id = :idExamen\n"
											+ "")
				.setParameter("idExamen", idExamen);
		
		query.executeUpdate();
	}		
}
