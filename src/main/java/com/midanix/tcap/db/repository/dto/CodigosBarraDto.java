/*
 * Immutable, serializable holder of centre, asignatura and course codes, an exam description, and
 * an initial and final code. @Data supplies getters, equals, hashCode and toString, but no
 * setters, because every field is final.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public final class CodigosBarraDto implements Serializable {
    private static final long serialVersionUID = -7798510376622732894L;

    private final String codigoCentro;

    private final String codigoAsignatura;

    private final String codigoCurso;

    private final String descripcionExamen;

    private final String codigoInicial;

    private final String codigoFinal;
}
