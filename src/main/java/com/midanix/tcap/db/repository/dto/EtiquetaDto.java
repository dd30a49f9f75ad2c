/*
 * Serializable tag with a name and a fixed selected flag. Ordering and toString both use only the
 * name.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public final class EtiquetaDto implements Comparable<EtiquetaDto>, Serializable {
    private static final long serialVersionUID = 3293511985868767873L;

    private final String nombre;

    private final boolean seleccionada;

    /**
     * Sorts by nombre alone and ignores seleccionada, unlike the generated equals. A null nombre
     * on either side throws NullPointerException.
     */
    @Override
    public int compareTo(final EtiquetaDto o) {
        return nombre.compareTo(o.nombre);
    }

    @Override
    public String toString() {
        return nombre;
    }
}
