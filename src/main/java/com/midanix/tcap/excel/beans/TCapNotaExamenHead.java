package com.midanix.tcap.excel.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Cabecera de las preguntas del libro de notas de un examen.
 */
@Getter
public class TCapNotaExamenHead implements Serializable {

	private static final long serialVersionUID = 3181739607046551213L;

	/**
	 * Título de cada pregunta, en orden.
	 */
	private final List<String> preguntas = new ArrayList<>();
}
