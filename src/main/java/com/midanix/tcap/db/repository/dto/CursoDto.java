/*
 * Serializable course row with id, codigo, asignatura code and name, an optional centre code and a
 * mutable seleccion flag. The two hand-written constructors set different defaults: a course built
 * without a centre code starts selected, and one built with a centre code starts unselected.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Setter;

@Data
@AllArgsConstructor
public final class CursoDto implements Serializable {

    private static final long serialVersionUID = -7380016026354665815L;

    private final Long id;

    private final String codigo;

    private final String codigoAsignatura;

    private final String nombreAsignatura;

    private final String codigoCentro;

    @Setter
    private boolean seleccion;

    public CursoDto(final Long id, final String codigo, final String codigoAsignatura, final String nombreAsignatura) {
        this.id = id;
        this.codigo = codigo;
        this.codigoAsignatura = codigoAsignatura;
        this.nombreAsignatura = nombreAsignatura;
        this.codigoCentro = null;
        this.seleccion = true;
    }

    public CursoDto(final Long id, final String codigo, final String codigoAsignatura, final String nombreAsignatura,
                    final String codigoCentro) {
        this.id = id;
        this.codigo = codigo;
        this.codigoAsignatura = codigoAsignatura;
        this.nombreAsignatura = nombreAsignatura;
        this.codigoCentro = codigoCentro;
        this.seleccion = false;
    }
}
