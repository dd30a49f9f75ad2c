package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

/**
 * Clase con el básico de un centro
 */
@Value
public class CentroFullNombreClassDto implements Serializable {
    private static final long serialVersionUID = -6192578828253811048L;
    /**
     * The generated constructor takes id, codigo, nombre, asiCodigo, asiNombre in this order, so
     * the fields must not be reordered.
     */
    Long id;

    String codigo;

    String nombre;

    String asiCodigo;

    String asiNombre;
}
