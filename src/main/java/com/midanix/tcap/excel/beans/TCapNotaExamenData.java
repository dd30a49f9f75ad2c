package com.midanix.tcap.excel.beans;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Datos de un alumno en el libro de notas de un examen.
 */
@Getter
@Setter
public class TCapNotaExamenData implements Serializable {

	private static final long serialVersionUID = -3596419530837185127L;

	/**
	 * Id de la nota.
	 */
	private int id;

	/**
	 * DNI o identificador del alumno.
	 */
	private String di;

	private String nombre;
	private Integer aciertos;
	private Integer fallos;
	private Integer blancos;
	/**
	 * A null mark sorts after all others, so the student lands in the lower discrimination group
	 * and at the bottom of the Ingreso ranking.
	 */
	private BigDecimal nota;
	private String correo;
	private String niu;

	/**
	 * Resultado de cada pregunta: positivo si acierta, negativo si falla, cero en blanco y null si
	 * la pregunta no cuenta. Con la exportación de respuestas el valor es además el número de la
	 * respuesta marcada.
	 */
	private final List<Integer> respuestas = new ArrayList<>();
}
