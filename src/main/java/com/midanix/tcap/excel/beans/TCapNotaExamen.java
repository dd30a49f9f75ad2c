package com.midanix.tcap.excel.beans;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Datos de un examen para el libro de estadísticas: el examen, la clave de respuestas y los
 * resultados de cada alumno.
 */
@Getter
@Setter
public class TCapNotaExamen implements Serializable {

	private static final long serialVersionUID = -7216690938419316502L;

	/**
	 * Porcentaje de alumnos de los grupos superior e inferior del índice de discriminación.
	 */
	private int p27 = 27;

	private int idExamen;
	private String nombreExamen;
	private int numPreguntas;
	private int numRespuestas;
	private int numAlumnos;

	/**
	 * Nota máxima del examen.
	 */
	private BigDecimal maxNotaValue = BigDecimal.TEN;

	/**
	 * Respuesta correcta de cada pregunta (1 es la a); 0 si está invalidada o tiene varias.
	 */
	private final List<Integer> respuestasOk = new ArrayList<>();

	/**
	 * Número de respuestas de cada pregunta; 0 si está invalidada o tiene varias correctas.
	 */
	private final List<Integer> respuestasCorrectas = new ArrayList<>();

	private final TCapNotaExamenHead tcapNotaExamenHead = new TCapNotaExamenHead();

	/**
	 * The final lists get no Lombok setter, so callers fill them through the getter.
	 */
	private final List<TCapNotaExamenData> tCapNotaExamenDatas = new ArrayList<>();
}
