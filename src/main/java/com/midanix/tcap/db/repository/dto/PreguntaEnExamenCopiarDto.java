/*
 * Immutable Serializable value with a Pregunta's id, cuestion, dificultad, numExamenes,
 * numRespuestas and idAnterior, set once through Lombok's all-args constructor.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class PreguntaEnExamenCopiarDto implements Serializable {
    private static final long serialVersionUID = 8451084725755077963L;

    Long id;
    String cuestion;
    int dificultad;
    Long numExamenes;
    Long numRespuestas;
    Long idAnterior;
}
