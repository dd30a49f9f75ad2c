/*
 * JPA entity holding a question as it appeared in one exam: its text, score, flags, type, an
 * optional image, its answers, the exam that owns it and an optional source question. Answers live
 * in a TreeSet that stays linked both ways through addRespuestaEnExamen and setRespuestas; the
 * latter merges flags into answers already present when the set is not empty. Equality rests on
 * the generated id only, while ordering uses the transient comparable string, which must be set
 * before instances are sorted.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagen;
import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

/**
 * DynamicUpdate with DIRTY optimistic locking writes only changed columns and checks their
 * previous values in the WHERE clause, so no version column is needed.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pregunta_en_examen",
  indexes = {
    @Index(name = "prex_idx_examen", columnList = "examen_id"),
    @Index(name = "prex_idx_pregunta", columnList = "pregunta_id")
  }
)
@org.hibernate.annotations.Table(appliesTo = "pregunta_en_examen", comment = "Preguntas que han aparecido en los exámenes")
@Check(constraints = "es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'T', 'D')")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PreguntaEnExamen implements Serializable, Cloneable, Comparable<PreguntaEnExamen> {

  private static final long serialVersionUID = -1556520611763127408L;

  // With allocationSize 1 each insert draws one value from prex_sequence; without a setter the id
  // is only ever assigned by the persistence layer.
  @Id
  @Column(updatable = false, nullable = false)
  @SequenceGenerator(name = "preguntaEnExamenSequence", sequenceName = "prex_sequence", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "preguntaEnExamenSequence")
  @ColumnDefault("(next value for prex_sequence)")
  @Setter(AccessLevel.NONE)
  private Long id;

  @Column(name = "cuestion", nullable = false, length = 5000)
  @NotNull
  @Size(max = 5000)
  private String cuestion;

  @Column(name = "observaciones", length = 512)
  @Size(max = 512)
  private String observaciones;

  // Precision 6 with scale 3 allows three integer and three decimal digits, so 12.5 is stored as
  // 12.500 and values must stay within -100.000 to 100.000.
  @Column(name = "valor", nullable = false, precision = 6, scale = 3)
  @ColumnDefault("0.000")
  @DecimalMax("100.000")
  @DecimalMin("-100.000")
  @Digits(integer = 3, fraction = 3)
  @Builder.Default
  private BigDecimal valor = BigDecimal.ZERO;

  // The true_false type stores the flag as 'T' or 'F', the only values the table check constraint
  // accepts.
  @Column(name = "es_basica", nullable = false, length = 1)
  @ColumnDefault("'F'")
  @NotNull
  @Type(type = "true_false")
  @Builder.Default
  private boolean basica = false;

  @Column(name = "es_invalida", nullable = false, length = 1)
  @ColumnDefault("'F'")
  @NotNull
  @Type(type = "true_false")
  @Builder.Default
  private boolean invalida = false;

  @Column(name = "es_latex", nullable = false, length = 1)
  @ColumnDefault("'F'")
  @NotNull
  @Type(type = "true_false")
  @Builder.Default
  private boolean latex = false;

  // Stored as a single character through the custom enum type; builder and column defaults both
  // start new rows as TEST.
  @Column(name = "tipo", nullable = false, length = 1)
  @ColumnDefault("'T'")
  @NotNull
  @Type(type = "com.midanix.base.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoPregunta") })
  @Builder.Default
  private TipoPregunta tipo = TipoPregunta.TEST;

  /**
   * Una imagen
   */
  @OneToOne(mappedBy = "preguntaEnExamen", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
  @NotAudited
  @ToString.Exclude
  private PreguntaEnExamenImagen imagen;

  // A TreeSet without comparator needs RespuestaEnExamen to be Comparable, and contains, addAll
  // and retainAll match elements by compareTo; orphanRemoval deletes answers dropped from the set.
  @OneToMany(mappedBy = "preguntaEnExamen", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
  @NotAudited
  @ToString.Exclude
  @Builder.Default
  private Set<RespuestaEnExamen> respuestas = new TreeSet<>();

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "prex_fk_examen"))
  @NotNull
  @NotAudited
  @ToString.Exclude
  private Examen examen;

  /**
   * Pregunta original; puede ser nula.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "pregunta_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "prex_fk_pregunta"))
  @NotAudited
  @ToString.Exclude
  private Pregunta pregunta;

  // Transient, so it is never stored and is false on every loaded instance.
  @Transient
  private boolean barajar;

  /**
   * Necesario para poder comparar y ordenar preguntas. No es persistente.
   */
  @Transient
  private String comparable;

  // RespuestaEnExamen owns the mapping, so setting its back reference is what writes the foreign
  // key.
  public void addRespuestaEnExamen(final RespuestaEnExamen respuestaEnExamen) {
    respuestas.add(respuestaEnExamen);
    respuestaEnExamen.setPreguntaEnExamen(this);
  }

  // Returns a new list sorted by answer id; changing it leaves the set untouched.
  public List<RespuestaEnExamen> getRespuestasOrdenadas() {
    if (respuestas.isEmpty()) {
      return new ArrayList<>();
    }

    final List<RespuestaEnExamen> respuestasOrdenadas = new ArrayList<>(respuestas);
    Collections.sort(respuestasOrdenadas, (r1, r2) -> MiscBase.compare(r1.getId(), r2.getId()));

    return respuestasOrdenadas;
  }

  public void addImagen(final PreguntaEnExamenImagen pei) {
    imagen = pei;
    pei.setPreguntaEnExamen(this);
  }

  // Clearing the field lets orphanRemoval delete the old image on flush; a null argument only
  // clears the field.
  public void removeImagen(final PreguntaEnExamenImagen pei) {
    imagen = null;

    if (pei != null) {
      pei.setPreguntaEnExamen(null);
    }
  }

  // An empty or null current set is replaced by a copy of the argument; otherwise the existing
  // collection object is kept and merged in place.
  public void setRespuestas(final Set<RespuestaEnExamen> set) {
    if (respuestas == null || respuestas.isEmpty()) {
      respuestas = new TreeSet<>(set);
      respuestas.forEach(r -> r.setPreguntaEnExamen(this));
    }
    else {
      copy(set);
    }
  }

  // Example: current {A, B}, incoming {B', C} where B' matches B: B takes B' correcta and
  // invalida, C is added and A removed, leaving {B, C}.
  private void copy(final Set<RespuestaEnExamen> set) {
    for (final RespuestaEnExamen from : set) {
      from.setPreguntaEnExamen(this);

      // Flags are copied onto the existing element because addAll leaves an element already
      // present in place instead of replacing it.
      if (respuestas.contains(from)) {
        for (final RespuestaEnExamen to : respuestas) {
          if (to.equals(from)) {
            to.setCorrecta(from.isCorrecta());
            to.setInvalida(from.isInvalida());
            break;
          }
        }
      }
    }

    // primero añadimos

    respuestas.addAll(set);

    // y luego eliminamos los sobrantes.

    respuestas.retainAll(set);
  }

  // A per-class constant keeps the hash stable when the id is assigned on persist, at the cost of
  // every instance sharing one bucket.
  @Override
  public int hashCode() {
    return this.getClass().hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }

    final PreguntaEnExamen other = (PreguntaEnExamen) o;

    // Instances without an id are equal only to themselves.
    return id != null && id.equals(other.getId());
  }

  // Ordering depends solely on the transient comparable string, not on id.
  @Override
  public int compareTo(final PreguntaEnExamen o) {
    return MiscBase.compare(comparable, o.comparable);
  }

}
