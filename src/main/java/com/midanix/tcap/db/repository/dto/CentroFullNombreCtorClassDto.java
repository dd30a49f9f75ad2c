/*
 * Immutable, serializable value holding id, codigo, nombre, asiCodigo and asiNombre. Lombok
 * generates the getters, value-based equals/hashCode, toString, and a constructor that takes all
 * five fields in declaration order.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class CentroFullNombreCtorClassDto implements Serializable {
    private static final long serialVersionUID = 7266208697276919330L;

    private final Long id;

    private final String codigo;

    private final String nombre;

    private final String asiCodigo;

    private final String asiNombre;
}
