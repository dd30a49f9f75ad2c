/*
 * Immutable Serializable Pregunta summary of id, cuestion, dificultad, capitulo, numExamenes,
 * numRespuestas and fecha, all set in declaration order by Lombok's all-args constructor.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Value;

@Value
public class PreguntaEnExamenDto implements Serializable {
    private static final long serialVersionUID = -2830300962429024380L;

    Long id;
    String cuestion;
    int dificultad;
    int capitulo;
    Long numExamenes;
    Long numRespuestas;
    LocalDate fecha;
}
