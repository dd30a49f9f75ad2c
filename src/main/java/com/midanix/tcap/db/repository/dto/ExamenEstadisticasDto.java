/*
 * Serializable statistics holder with two shapes: per-exam counts of aciertos, blancos and fallos
 * with an id, or a bare array of values. Each constructor nulls the fields that belong to the
 * other shape.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public final class ExamenEstadisticasDto implements Serializable {
    private static final long serialVersionUID = 3478191729047987034L;

    private final Long id;

    private final Integer aciertos;

    private final Integer blancos;

    private final Integer fallos;

    private final Integer[] valores;

    public ExamenEstadisticasDto(final Long id, final int aciertos, final int blancos, final int fallos) {
        this.id = id;
        this.aciertos = aciertos;
        this.blancos = blancos;
        this.fallos = fallos;
        this.valores = null;
    }

    public ExamenEstadisticasDto(final Integer... valores) {
        this.id = null;
        this.aciertos = null;
        this.blancos = null;
        this.fallos = null;
        this.valores = valores;
    }

    /**
     * Unboxes all three counts, so calling this on an array-shaped instance throws
     * NullPointerException. For example, aciertos 7, blancos 1 and fallos 2 give 10.
     */
    public int getTotal() {
        return aciertos + fallos + blancos;
    }

    /**
     * An index at or past the array length returns null instead of throwing; for example, index 3
     * on three values gives null. A negative index still throws.
     */
    public Integer getValor(final Integer i) {
        return i >= valores.length ? null : valores[i];
    }
}
