/*
 * Maps one detail line of a merit to the merito_det table. Each line holds a description, a
 * position from 0 to 99, several scores bounded to plus or minus 150 at different decimal scales,
 * a type, two flags stored as 'T' or 'F', and a required, lazily loaded parent Merito. The id
 * comes from med_sequence and has no setter, so only persistence assigns it. Dynamic insert and
 * update write only set or changed columns, and dirty optimistic locking checks those columns' old
 * values instead of a version column. Equality rests on parent and position, and the nested
 * comparator sorts by parent id, then position.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.type.TipoMerito;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * The persistent class for the merito_det database table.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "merito_det", indexes = @Index(name = "med_idx_merito", columnList = "merito_id"))
@org.hibernate.annotations.Table(appliesTo = "merito_det", comment = "Líneas de detalle del mérito")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Check(constraints = "es_agrupar IN ('T', 'F') AND es_valorar IN ('T', 'F')")
@SuppressWarnings({"checkstyle:InnerAssignment", "Convert2Diamond"})
public class MeritoDet implements Serializable, Cloneable {
    /* serialVersionUID */
    private static final long serialVersionUID = 9118213747508757790L;

    /* Comparator para ordenar por merito y orden */
    @Transient
    public static final Comparator<MeritoDet> COMPARATOR = new MeritoDetComparator();

    /* columnas */

    /**
     * id
     */
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "meritoDetSequence", sequenceName = "med_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "meritoDetSequence")
    @ColumnDefault("(next value for med_sequence)")
    @Id
    @Setter(AccessLevel.NONE)
    private Long id;

    /**
     * Descripción
     */
    @Column(name = "descripcion", nullable = false, length = 500)
    @NotNull
    @Size(max = 500)
    private String descripcion;

    /**
     * Orden
     */
    @Column(name = "orden", nullable = false, precision = 2)
    @ColumnDefault("0")
    @Digits(integer = 2, fraction = 0)
    @Max(99)
    @Min(0)
    @Builder.Default
    @NotNull
    private int orden = 0;

    /**
     * Puntuación
     */
    @Column(name = "puntuacion", nullable = false, precision = 5, scale = 2)
    @ColumnDefault("0.00")
    @DecimalMax(value = "150.00")
    @DecimalMin(value = "-150.00")
    @Digits(integer = 3, fraction = 2)
    private BigDecimal puntuacion;

    /**
     * Puntuación anual
     */
    @Column(name = "puntuacion_anual", nullable = false, precision = 5, scale = 2)
    @ColumnDefault("0.00")
    @DecimalMax(value = "150.00")
    @DecimalMin(value = "-150.00")
    @Digits(integer = 3, fraction = 2)
    private BigDecimal puntuacionAnual;

    /**
     * Puntuación diaria
     */
    @Column(name = "puntuacion_diaria", nullable = false, precision = 12, scale = 9)
    @ColumnDefault("0.000000000")
    @DecimalMax(value = "150.000000000")
    @DecimalMin(value = "-150.000000000")
    @Digits(integer = 3, fraction = 9)
    private BigDecimal puntuacionDiaria;

    /**
     * Puntuación horas
     */
    @Column(name = "puntuacion_hora", nullable = false, precision = 7, scale = 4)
    @ColumnDefault("0.0000")
    @DecimalMax(value = "150.0000")
    @DecimalMin(value = "-150.0000")
    @Digits(integer = 3, fraction = 4)
    private BigDecimal puntuacionHora;

    /**
     * Puntuación máxima
     */
    @Column(name = "puntuacion_maxima", nullable = false, precision = 5, scale = 2)
    @ColumnDefault("0.00")
    @DecimalMax(value = "150.00")
    @DecimalMin(value = "-150.00")
    @Digits(integer = 3, fraction = 2)
    private BigDecimal puntuacionMaxima;

    /**
     * Puntuación mínima
     */
    @Column(name = "puntuacion_minima", nullable = false, precision = 5, scale = 2)
    @ColumnDefault("0.00")
    @DecimalMax(value = "150.00")
    @DecimalMin(value = "-150.00")
    @Digits(integer = 3, fraction = 2)
    private BigDecimal puntuacionMinima;

    /**
     * Tipo
     */
    @Column(name = "tipo", nullable = false, length = 1)
    @ColumnDefault("'M'")
    @Builder.Default
    @NotNull
    @Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoMerito"))
    private TipoMerito tipo = TipoMerito.MERITO;

    /**
     * Agrupar
     */
    @Column(name = "es_agrupar", nullable = false, length = 1)
    @ColumnDefault("'F'")
    @Builder.Default
    @NotNull
    @Type(type = "true_false")
    private boolean agrupar = false;

    /**
     * Valorar
     */
    @Column(name = "es_valorar", nullable = false, length = 1)
    @ColumnDefault("'F'")
    @Builder.Default
    @NotNull
    @Type(type = "true_false")
    private boolean valorar = false;

    /*
     * referencias a otras tablas
     */

    /**
     * referencia a merito
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "merito_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "med_fk_merito"))
    @NotNull
    private Merito merito;

    // Hashes only merito and orden, a subset of what equals compares, so any two equal details
    // share a hash. Leaving id out keeps the hash unchanged when the sequence assigns it on
    // persist, but changing merito or orden while the detail sits in a hash set moves its hash.
    @Override
    public int hashCode() {
        return Objects.hash(merito, orden);
    }

    /**
     * equals
     *
     * @param o Objeto object
     * @return boolean
     */
    @Override
    public boolean equals(final Object o) {
        // Same reference returns at once, before any getter or field comparison runs.
        if (this == o) {
            return true;
        }

        // The exact runtime class must match, so an instance of any subclass never equals a plain
        // MeritoDet, even with the same values.
        if ((o == null) || getClass() != o.getClass()) {
            return false;
        }

        final MeritoDet that = (MeritoDet) o;

        // All three values must match, and Objects.equals treats two nulls as equal. So two
        // unsaved details with null ids, the same merito and orden 3 are equal, while saved
        // details also need the same id. orden is boxed here and compared by value.
        return Objects.equals(id, that.getId())
               && Objects.equals(merito, that.getMerito())
               && Objects.equals(orden, that.getOrden());
    }

    @Override
    public String toString() {
        // The text form is the description alone, with no id, scores or parent.
        return descripcion;
    }


    /**
     * MeritoDetComparator
     */
    public static class MeritoDetComparator implements Comparator<MeritoDet>, Serializable {
        /**
         * Keeps the serialized form of the comparator stable. Being Serializable lets a sorted
         * collection that holds it, such as a TreeSet, be serialized as well.
         */
        private static final long serialVersionUID = 8176577916474662818L;

        /**
         * Comparator para ordenar por merito y orden
         *
         * @param md1 MeritoDet
         * @param md2 MeritoDet
         * @return int
         */
        @Override
        public int compare(final MeritoDet md1, final MeritoDet md2) {
            // Parent ids decide only when both details have a merito and MiscBase.compare of their
            // ids is non-zero; otherwise orden decides. Example: lines of merito 5 with orden 3
            // and 1 give an id comparison of 0, so 3 against 1 sets their order. Lines of merito 5
            // and 7 are ordered by those ids whatever their orden. A detail with no merito is
            // ordered against any other by orden alone.
            return md1.getMerito() != null && md2.getMerito() != null && MiscBase.compare(md1.getMerito().getId(), md2.getMerito().getId()) != 0
                   ? MiscBase.compare(md1.getMerito().getId(), md2.getMerito().getId())
                   : MiscBase.compare(md1.getOrden(), md2.getOrden());
        }
    }
}
