/*
 * Audited answer option of a question. Each row belongs to one Pregunta and is unique by question
 * and position, and that same pair defines its equality, hash and sort order. Lifecycle callbacks
 * call touch() on the parent question whenever an answer is inserted, updated or deleted.
 * addImagen and removeImagen keep both sides of the one-to-one image link consistent. Updates use
 * dirty-field optimistic locking, so only the changed columns take part in the concurrency check.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.image.RespuestaImagen;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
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
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

@Entity
@Audited
@Table(name = "respuesta",
        indexes = {
                @Index(name = "res_idx_pregunta",
                        columnList = "pregunta_id")
        },
        uniqueConstraints = {
                @UniqueConstraint(name = "res_unq_pregunta_orden",
                        columnNames = {"pregunta_id", "orden"})
        })
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@DynamicInsert
@DynamicUpdate
@org.hibernate.annotations.Table(appliesTo = "respuesta", comment = "Posible respuesta de la pregunta planteada")
@Check(constraints = "es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F')")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Respuesta implements Serializable, Cloneable {
    private static final long serialVersionUID = -1556520611763127408L;

    // Shared comparator that orders answers by question id and then by position, as implemented in
    // RespuestaComparator below.
    @Transient
    public static final Comparator<Respuesta> COMPARATOR = new RespuestaComparator();

    // With allocationSize 1, each insert fetches a fresh value from res_sequence. The column
    // default draws from the same sequence, and without a setter only the provider assigns the id.
    @Id
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "respuestaSequence", sequenceName = "res_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "respuestaSequence")
    @ColumnDefault(value = "(next value for res_sequence)")
    @Setter(AccessLevel.NONE)
    private Long id;

    @Column(name = "texto", nullable = false, length = 2048)
    @Size(max = 2048)
    @NotNull
    private String texto;

    // Stored as 'T'/'F' in one character, as the table check constraint requires. The audit table
    // flags each change in es_correcta_mod. @Builder.Default keeps false when the builder omits
    // the field.
    @Column(name = "es_correcta", nullable = false, length = 1)
    @Audited(withModifiedFlag = true, modifiedColumnName = "es_correcta_mod")
    @ColumnDefault(value = "'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean correcta = false;

    @Column(name = "es_latex", nullable = false, length = 1)
    @Audited(withModifiedFlag = true, modifiedColumnName = "es_latex_mod")
    @ColumnDefault(value = "'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean latex = false;

    // Position within the question, limited to 0–99. Together with pregunta_id it must be unique,
    // so two answers of one question can never share an orden.
    @Column(name = "orden", nullable = false, precision = 2)
    @Digits(integer = 2, fraction = 0)
    @Min(0L)
    @Max(99L)
    @ColumnDefault(value = "0")
    @NotNull
    @Builder.Default
    private int orden = 0;

    // The image entity owns the foreign key. Cascade and orphanRemoval tie its lifecycle to this
    // answer: clearing the field deletes the image row on flush. It is kept out of auditing and
    // toString, so neither of them loads the lazy image.
    @OneToOne(mappedBy = "respuesta", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @NotAudited
    @ToString.Exclude
    private RespuestaImagen imagen;

    // Owning side of the link to the question. It is lazy and excluded from toString, so printing
    // an answer neither loads the question nor recurses back into it.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "pregunta_id",
            referencedColumnName = "id",
            nullable = false,
            foreignKey = @ForeignKey(name = "res_fk_pregunta"))
    @NotNull
    @ToString.Exclude
    private Pregunta pregunta;

    // When an image is already attached, the new data is copied into that managed instance, so the
    // same image row is updated rather than one being orphaned and another inserted. ri must not
    // be null, because its back reference is set in both branches.
    public void addImagen(final RespuestaImagen ri) {
        if (this.imagen == null) {
            this.imagen = ri;
        } else {
            // Solo pueden cambiar los datos
            this.imagen.setImagen(ri.getImagen());
            this.imagen.setOriginal(ri.getOriginal());
        }
        ri.setRespuesta(this);
    }

    public void removeImagen(final RespuestaImagen ri) {
        // The field is cleared unconditionally, so orphan removal deletes the attached image even
        // if ri is null or a different instance. Only the back reference of the ri passed in is
        // cleared.
        this.imagen = null;
        if (ri != null) {
            ri.setRespuesta(null);
        }
    }

    // Runs before insert, update and delete of this answer so that a change confined to an answer
    // still reaches its question through touch(). It does nothing while no question is set.
    @PrePersist
    @PreRemove
    @PreUpdate
    public void ensureParentUpdated() {
        if (pregunta != null) {
            pregunta.touch();
        }
    }

    // Hash and equality use question and position, not id, so an answer that has not been saved
    // yet can still be found in a Set. Changing pregunta or orden while the answer sits in a
    // hashed set leaves it under its old hash.
    @Override
    public int hashCode() {
        return Objects.hash(pregunta, orden);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        Respuesta that = (Respuesta) o;
        return Objects.equals(pregunta, that.getPregunta()) &&
                Objects.equals(orden, that.getOrden());
    }

    public static class RespuestaComparator implements Comparator<Respuesta>, Serializable {
        private static final long serialVersionUID = -4238249951875180759L;

        @Override
        public int compare(final Respuesta o1, final Respuesta o2) {
            // Compares question ids first and falls back to orden only on a tie. For example,
            // (question 5, orden 0) sorts before (question 5, orden 2), and any answer of question
            // 3 precedes both. Both answers must have a question set, since getPregunta() is
            // dereferenced directly.
            if (MiscBase.compare(o1.getPregunta().getId(), o2.getPregunta().getId()) == 0) {
                return MiscBase.compare(o1.getOrden(), o2.getOrden());
            }
            return MiscBase.compare(o1.getPregunta().getId(), o2.getPregunta().getId());
        }
    }
}
