/*
 * Holds a student's document number, first name and surnames as an immutable serializable value.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class AlumnoReconocimientoDto implements Serializable {
    private static final long serialVersionUID = 3094013801588169043L;

    String dni;

    String nombre;

    String apellidos;
}
