/*
 * The embeddable composite key of the question-image audit log: the image id, the kind of DML
 * change and its timestamp. Equality and hashing use all three values, so two changes to the same
 * image differ only by type or time. Lombok @NonNull makes the all-args constructor reject nulls,
 * and the no-args constructor serves JPA.
 */
package com.midanix.tcap.db.entity;

import com.midanix.components.type.DmlType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

/**
 * Componentes de la llave primaria del log de auditoría de las imágenes.
 */
@Embeddable
@AllArgsConstructor
@Getter
@NoArgsConstructor
@ToString
public class PreguntaImagenAuditLogId implements Serializable {

    private static final long serialVersionUID = 4935338810047556464L;
    /**
     * Holds the numeric id stored in column pre_imagen_id.
     */
    @NotNull
    @NonNull
    @Column(name = "pre_imagen_id", nullable = false, insertable = false, updatable = false)
    private Long              pregunta;
    /**
     * Stored by enum name; the six-character column fits DELETE, INSERT and UPDATE.
     */
    @Column(name = "dml_type", nullable = false, insertable = false, updatable = false, length = 6)
    @NotNull
    @Enumerated(EnumType.STRING)
    @NonNull
    private DmlType           dmlType;
    /**
     * The timestamp is part of the key, so two changes of the same type to one image must have
     * different timestamps.
     */
    @Column(name = "dml_timestamp", insertable = false, updatable = false, nullable = false)
    @NotNull
    @NonNull
    private LocalDateTime     dmlTimestamp;



    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping both consistent.
        return Objects.hash(this.pregunta, this.dmlType, this.dmlTimestamp);
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PreguntaImagenAuditLogId that = (PreguntaImagenAuditLogId) o;
        // The two keys match only when the id, type and timestamp are all equal; Objects.equals
        // also treats two nulls as equal.
        return Objects.equals(this.pregunta, that.getPregunta()) && Objects.equals(this.dmlType, that.getDmlType())
               && Objects.equals(this.dmlTimestamp, that.getDmlTimestamp());
    }



}
