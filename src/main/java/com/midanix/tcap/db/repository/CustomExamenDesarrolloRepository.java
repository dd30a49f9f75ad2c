package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomExamenDesarrolloRepository {
	
	/**
	 * Genera un nuevo examen y las preguntas asociadas
	 * 
	 * @param idCurso Curso de origen
	 * @param descripcion Descripcion
	 * @param fecha Fecha
	 * @param preguntas Preguntas
	 * @return Entidad Examen
	 */
	@Transactional
	public Examen generarExamen(final Long idCurso, final String descripcion, final Date fecha, final List<PreguntaFindValue> preguntas);


	/**
	 * Genera un modelo a partir de un conjunto de preguntas de un examen de desarrollo
	 * 
	 * @param hPreguntas Preguntas
	 * @param rectificar Preparar impresión para rectificación
	 * @param negrita Cuestión en negrita
	 * @param dobleColumna Modelo a doble columna
	 * @param estado Estado del modelo
	 * 
	 * @return Modelo
	 */	
	public List<PreguntaFindValue> generarModelo(final Map<Long, PreguntaFindValue> hPreguntas, final boolean rectificar, final boolean negrita, final boolean dobleColumna, final EstadoExamen estado);

	/**
	 * Borra todas las preguntas asociadas a un examen.
	 * 
	 * @param idExamen Id del examen
	 */
	@Transactional
	public void borrarPreguntasEnExamen(final Long idExamen);
}
