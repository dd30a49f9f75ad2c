package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.tools.MeritosConverter;
import com.midanix.tcap.db.tools.PuntuacionesConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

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
import org.hibernate.envers.NotAudited;

@Entity
@Table(name = "merito_alumno")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@org.hibernate.annotations.Table(appliesTo = "merito_alumno", comment = "Méritos por alumno y curso")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class MeritoAlumno implements Serializable, Cloneable {

    private static final long serialVersionUID = -1163434077317230998L;

    @Id
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "meritoAlumnoSequence", sequenceName = "mea_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "meritoAlumnoSequence")
    @ColumnDefault(value = "(next value for mea_sequence)")
    @Setter(AccessLevel.NONE)
    private Long id;

    /**
     * MeritosConverter turns the JSON text into a map from Long to an Integer array, and back.
     */
    @Column(name = "meritos", nullable = false, columnDefinition = "JSON")
    @NotNull
    @Convert(converter = MeritosConverter.class)
    private Map<Long, Integer[]> meritos;

    @Column(name = "puntuaciones", nullable = false, columnDefinition = "JSON")
    @NotNull
    @Convert(converter = PuntuacionesConverter.class)
    private Map<Long, BigDecimal> puntuaciones;

    /**
     * Both join columns are required and point at AlumnoCurso's alumno_id and curso_id pair, so
     * each row belongs to exactly one student-course.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns(value = {@JoinColumn(name = "alumnoId", referencedColumnName = "alumno_id", nullable = false),
                          @JoinColumn(name = "cursoId", referencedColumnName = "curso_id", nullable = false)},
                 foreignKey = @ForeignKey(name = "mea_fk_alumno_curso"))
    @NotNull
    @NotAudited
    @ToString.Exclude
    private AlumnoCurso alumnoCurso;

    @Override
    public int hashCode() {
        // Equal objects always share alumnoCurso, so hashing it alone keeps the equals contract.
        return Objects.hash(alumnoCurso);
    }

    @Override
    public boolean equals(final Object o) {
        // El mismo objeto
        if (this == o) return true;

        // No nulo y misma clase
        if (o == null || getClass() != o.getClass()) return false;

        MeritoAlumno that = (MeritoAlumno) o;

        // Both id and alumnoCurso must match. Two unsaved rows with null ids and the same
        // alumnoCurso are equal, but rows with ids 5 and 6 are not, even with the same
        // alumnoCurso.
        if (Objects.equals(id, that.getId()) && Objects.equals(alumnoCurso, that.getAlumnoCurso())) return true;
        return false;
    }
}
