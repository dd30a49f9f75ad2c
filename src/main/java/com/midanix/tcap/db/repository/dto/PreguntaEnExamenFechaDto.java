/*
 * Immutable Serializable value of a fecha, descripcion, codigoCurso and codigoAsignatura; Lombok
 * makes the fields private final and generates getters, equals, hashCode and toString.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Value;

@Value
public class PreguntaEnExamenFechaDto implements Serializable {
    private static final long serialVersionUID = -2830300962429024380L;

    LocalDate fecha;
    String descripcion;
    String codigoCurso;
    String codigoAsignatura;
}
