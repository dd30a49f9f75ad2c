/*
 * Audited model answer for an open-ended question. The unique constraint on pregunta_id allows at
 * most one per question. It handles its image and touches its parent question the same way the
 * multiple-choice answer entity does. Its identity, however, rests only on the generated id, so
 * equality holds only between instances carrying the same persisted id.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaDesarrolloImagen;

import java.io.Serializable;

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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

@Entity
@Table(name = "res_desarrollo",
        indexes = {
                @Index(name = "red_idx_pregunta",
                        columnList = "pregunta_id")
        },
        uniqueConstraints = {
                @UniqueConstraint(name = "red_unq_pregunta",
                        columnNames = "pregunta_id")
        })
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@DynamicInsert
@DynamicUpdate
@Audited
@org.hibernate.annotations.Table(appliesTo = "res_desarrollo", comment = "Respuestas de las preguntas de desarrollo")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RespuestaDesarrollo implements Serializable, Cloneable {
    private static final long serialVersionUID = 7868394292236838378L;

    // With allocationSize 1, each insert takes one value from red_sequence, and the column default
    // uses the same sequence. There is no setter, so only the provider assigns the id.
    @Id
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "resDesarrolloSequence", sequenceName = "red_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "resDesarrolloSequence")
    @ColumnDefault(value = "(next value for red_sequence)")
    @Setter(AccessLevel.NONE)
    private Long id;

    @Column(name = "texto", nullable = false, length = 2048)
    @Size(max = 2048)
    @NotNull
    private String texto;

    // Stored as 'T'/'F' in a single character, with changes flagged in the es_latex_mod audit
    // column.
    @Column(name = "es_latex", nullable = false, length = 1)
    @Audited(withModifiedFlag = true, modifiedColumnName = "es_latex_mod")
    @ColumnDefault(value = "'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean latex = false;

    // The image side owns the link, and cascade plus orphan removal bind its lifecycle to this
    // answer. It is not audited and is kept out of toString, so neither of them loads the lazy
    // image.
    @OneToOne(mappedBy = "respuesta", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @NotAudited
    @ToString.Exclude
    private RespuestaDesarrolloImagen imagen;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "pregunta_id",
            referencedColumnName = "id",
            nullable = false,
            foreignKey = @ForeignKey(name = "red_fk_pregunta"))
    @NotNull
    @ToString.Exclude
    private Pregunta pregunta;

    // An existing image is updated in place with the new data, keeping the same managed row. ri
    // must not be null, because its back reference is set in both branches.
    public void addImagen(final RespuestaDesarrolloImagen ri) {
        if (this.imagen == null) {
            this.imagen = ri;
        } else {
            // Solo pueden cambiar los datos
            this.imagen.setImagen(ri.getImagen());
            this.imagen.setOriginal(ri.getOriginal());
        }
        ri.setRespuesta(this);
    }

    public void removeImagen(final RespuestaDesarrolloImagen ri) {
        // The field is cleared first so that orphan removal deletes the old image on flush,
        // whether or not ri is supplied.
        this.imagen = null;
        if (ri != null) {
            ri.setRespuesta(null);
        }
    }

    // Calls touch() on the owning question before this answer is inserted, updated or removed, so
    // edits here also reach the question. It does nothing when no question is set.
    @PrePersist
    @PreRemove
    @PreUpdate
    public void ensureParentUpdated() {
        if (pregunta != null) {
            pregunta.touch();
        }
    }

    @Override
    public int hashCode() {
        // Every unsaved instance hashes to 31. A saved one hashes to its id times 12345, truncated
        // to int; for example, id 2 gives 24690. Because the hash changes once the id is assigned,
        // add instances to hashed collections only after persisting.
        return (id != null) ? (int) (id * 12345L) : 31;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        RespuestaDesarrollo that = (RespuestaDesarrollo) o;
        // A null id makes the result false, so two distinct unsaved instances are never equal,
        // even with identical content.
        return (id != null) && id.equals(that.getId());
    }
}
