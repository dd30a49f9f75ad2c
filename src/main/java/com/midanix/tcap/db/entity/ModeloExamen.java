/*
 * Maps one configuration of an exam to the modelo_de_examen table, holding a code from 1 to 9, a
 * required Configuracion stored as a large object, and a required, lazily loaded Examen. The
 * unique constraint on examen_id and codigo allows at most one row per code in each exam, and
 * equality follows the same pair. The id comes from mod_sequence and has no setter, and Envers
 * skips auditing the examen link. Lombok's @NonNull on examen makes the generated setter, all-args
 * constructor and builder reject null, while the no-args constructor leaves it unset.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.Configuracion;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * The persistent class for the modelo_de_examen database table.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking
@Table(name = "modelo_de_examen",
       uniqueConstraints = @UniqueConstraint(name = "mod_unq_examen_codigo", columnNames = { "examen_id", "codigo" }),
       indexes = @Index(name = "mod_idx_examen", columnList = "examen_id"))
@org.hibernate.annotations.Table(appliesTo = "modelo_de_examen", comment = "Configuración de un examen")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@SuppressWarnings({"checkstyle:InnerAssignment"})
public class ModeloExamen implements Serializable, Cloneable {
    /* serialVersionUID */
    private static final long serialVersionUID = -1556520611763127408L;

    /* columnas */

    /**
     * id
     */
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "modeloExamenSequence", sequenceName = "mod_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "modeloExamenSequence")
    @ColumnDefault("(next value for mod_sequence)")
    @Id
    @Setter(AccessLevel.NONE)
    private Long id;

    /**
     * Código
     */
    @Column(name = "codigo", nullable = false, precision = 1)
    @ColumnDefault("1")
    @Digits(integer = 1, fraction = 0)
    @Max(9)
    @Min(1)
    @Builder.Default
    @NotNull
    private int codigo = 1;

    /**
     * Configuración
     */
    @Column(name = "configuracion", nullable = false)
    @Lob
    @NotNull
    private Configuracion configuracion;

    /*
     * referencias a otras tablas
     */

    /**
     * Referencia a la tabla examenes
     */
    @NonNull
    @NotAudited
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "mod_fk_examen"))
    @NotNull
    private Examen examen;

    // Hashes the same pair that equals compares, examen and codigo, leaving id out so that
    // persisting does not move the hash.
    @Override
    public int hashCode() {
        return Objects.hash(examen, codigo);
    }

    /**
     * equals
     *
     * @param o Object
     * @return boolean
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The exact runtime class must match, so a subclass instance never equals a plain
        // ModeloExamen.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final ModeloExamen that = (ModeloExamen) o;

        // Mirrors the unique key: two models of the same exam with codigo 2 are equal even with
        // different ids or configurations. codigo is an int, boxed for Objects.equals and compared
        // by value.
        return Objects.equals(examen, that.getExamen())
               && Objects.equals(codigo, that.getCodigo());
    }

    @Override
    public String toString() {
        // The text form is just the code, so codigo 3 prints as "3".
        return String.valueOf(codigo);
    }
}
