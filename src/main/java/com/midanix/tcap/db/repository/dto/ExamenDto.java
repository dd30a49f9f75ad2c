/*
 * Serializable exam record holding id, date, description, state, and the course id and code. Only
 * estado can change after construction. Three partial constructors fill subsets of the fields and
 * leave the rest null, alongside the Lombok all-fields constructor. toString shows the description
 * followed by the formatted date in parentheses.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Setter;

@SuppressWarnings("java:S1948")
@Data
@AllArgsConstructor
public final class ExamenDto implements Serializable, SelectableId {
    private static final long serialVersionUID = 8727183830895254604L;

    /**
     * The explicit getter satisfies SelectableId, so Lombok does not generate its own getId.
     */
    @Override
    public Long getId() {
        return id;
    }

    private final Long id;

    private final String descripcion;

    private final LocalDate fecha;

    @Setter
    private EstadoExamen estado;

    private final Long idCurso;

    private final String codigoCurso;

    /**
     * Leaves descripcion null, so toString prints the literal text "null" before the date.
     */
    public ExamenDto(final Long id, final LocalDate fecha) {
        this.id = id;
        this.fecha = fecha;
        this.descripcion = null;
        this.estado = null;
        this.idCurso = null;
        this.codigoCurso = null;
    }

    /**
     * Leaves id null, so getId returns null for exams built this way.
     */
    public ExamenDto(final LocalDate fecha, final String descripcion) {
        this.id = null;
        this.fecha = fecha;
        this.descripcion = descripcion;
        this.estado = null;
        this.idCurso = null;
        this.codigoCurso = null;
    }

    public ExamenDto(final Long id, final LocalDate fecha, final String descripcion) {
        this.id = id;
        this.fecha = fecha;
        this.descripcion = descripcion;
        this.estado = null;
        this.idCurso = null;
        this.codigoCurso = null;
    }

    @Override
    public String toString() {
        // The LocalDate is converted via TCapMisc.toDate before MiscBase.formatDate formats it.
        return descripcion + " (" + MiscBase.formatDate(TCapMisc.toDate(fecha)) + ")";
    }
}
