/*
 * A read-only getter view of the same five values as CentroFullNombreCtorClassDto.
 */
package com.midanix.tcap.db.repository.dto;

public interface CentroFullNombreDto {
    Long getId();

    String getCodigo();

    String getNombre();

    String getAsiCodigo();

    String getAsiNombre();
}
