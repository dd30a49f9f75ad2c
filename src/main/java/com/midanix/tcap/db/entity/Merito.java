/*
 * A JPA entity for a merit with a code and a name, optionally tied to a Centro and a Curso, that
 * owns a set of MeritoDet details. addDetalle and removeDetalle keep both ends of the detail link
 * in step, and getDetallesOrdenados gives the details back in MeritoDet.COMPARATOR order.
 * Equality, hashing and ordering all depend on codigo alone.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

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
import javax.persistence.OneToMany;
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
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Dirty optimistic locking works with dynamic update: an UPDATE sets only the changed columns, and
 * its WHERE clause also checks their old values.
 */
@Entity
@Table(name = "merito", uniqueConstraints = {@UniqueConstraint(name = "mer_unq_centro_codigo", columnNames = {"centro_id", "codigo"}),
                                             @UniqueConstraint(name = "mer_unq_curso_codigo", columnNames = {"curso_id", "codigo"})},
       indexes = @Index(name = "mer_idx_nombre", columnList = "nombre"))
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@org.hibernate.annotations.Table(appliesTo = "merito", comment = "Méritos generales")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Merito implements Serializable, Cloneable, Comparable<Merito> {
    private static final long serialVersionUID = 6287014036735191500L;

    // With allocationSize 1, each insert takes one sequence value. The column default lets plain
    // SQL inserts draw from the same sequence. No setter is generated, but the builder and the
    // all-args constructor can still set the id.
    @Id
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "meritoSequence", sequenceName = "mer_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "meritoSequence")
    @ColumnDefault(value = "(next value for mer_sequence)")
    @Setter(AccessLevel.NONE)
    private Long id;

    // Lombok's @NonNull makes the builder, the constructor and the setter throw
    // NullPointerException on null. The code is unique per centro and per curso, and it alone
    // drives equals, hashCode and compareTo.
    @Column(name = "codigo", nullable = false, length = 30)
    @NonNull
    @Size(max = 30)
    private String codigo;

    @Column(name = "nombre", nullable = false, length = 90)
    @NotNull
    @Size(max = 90)
    private String nombre;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "centro_id", referencedColumnName = "id",
                foreignKey = @ForeignKey(name = "mer_fk_centro"))
    @NotAudited
    private Centro centro;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "curso_id", referencedColumnName = "id",
                foreignKey = @ForeignKey(name = "mer_fk_curso"))
    @NotAudited
    private Curso curso;

    // @Builder.Default gives builder-made instances an empty sorted set rather than null. Details
    // the comparator rates as equal are kept only once. With orphanRemoval, a detail taken out of
    // the set is deleted on flush.
    @Builder.Default
    @OneToMany(mappedBy = "merito",
               cascade = {CascadeType.PERSIST, CascadeType.MERGE},
               orphanRemoval = true)
    @NotAudited
    @ToString.Exclude
    private Set<MeritoDet> detalles = new TreeSet<>(MeritoDet.COMPARATOR);

    // MeritoDet.merito is the owning side, so the back-reference must be set or the foreign key is
    // not written.
    public void addDetalle(final MeritoDet detalle) {
        detalle.setMerito(this);
        detalles.add(detalle);
    }

    // Removal goes through the comparator, not equals. Clearing the back-reference leaves the
    // orphaned detail to be deleted.
    public void removeDetalle(final MeritoDet detalle) {
        detalles.remove(detalle);
        detalle.setMerito(null);
    }

    // The persistence provider may load detalles into its own Set, so this copies the details to a
    // list, sorts them, and returns an insertion-ordered set. The set is new, but the details in
    // it are shared. It returns null after setDetalles(null).
    public Set<MeritoDet> getDetallesOrdenados() {
        if (detalles == null) return null;

        List<MeritoDet> aux = new ArrayList<>(detalles);
        aux.sort(MeritoDet.COMPARATOR);
        return new LinkedHashSet<>(aux);
    }

    @Override
    public int hashCode() {
        // Hashing only codigo matches equals, but changing codigo while the entity sits in a hash
        // set makes it unfindable.
        return Objects.hash(codigo);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final var that = (Merito) o;
        // Only the code matters: "A1" under centro 1 equals "A1" under centro 2, even though the
        // table allows both. Two distinct instances with a null code are never equal.
        if (codigo != null && codigo.equals(that.getCodigo())) return true;
        return false;
    }

    @Override
    public int compareTo(final Merito g) {
        return MiscBase.compare(codigo, g.getCodigo());
    }
}
