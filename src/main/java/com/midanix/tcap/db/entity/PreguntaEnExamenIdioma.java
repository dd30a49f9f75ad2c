/*
 * Maps one language version of a question that appeared in an exam to table
 * pregunta_en_examen_idioma. It holds the question text, a language code, a LaTeX flag, an
 * optional image and its answers. The helper methods set both sides of each association, because
 * the answer and image objects own the foreign keys through mappedBy. setRespuestas and copy merge
 * a new answer set into the one Hibernate already tracks instead of swapping the collection.
 * Equality rests on the database id, while ordering rests on the transient comparable string.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagen;
import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagenIdioma;

import java.io.Serializable;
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
import org.hibernate.envers.NotAudited;

/**
 * DIRTY optimistic locking puts the changed columns in the update's WHERE clause instead of
 * checking a version column, and it relies on DynamicUpdate writing only those columns.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
    name = "pregunta_en_examen_idioma",
    indexes = {
        @Index(name = "pxd_idx_examen", columnList = "examen_id"),
        @Index(name = "pxd_idx_pregunta_en_examen", columnList = "pregunta_en_examen_id")})
@org.hibernate.annotations.Table(
    appliesTo = "pregunta_en_examen_idioma",
    comment = "Preguntas que han aparecido en los exámenes por idiomas")
@Check(constraints = "es_latex IN ('T', 'F')")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(onlyExplicitlyIncluded = true)
public class PreguntaEnExamenIdioma implements Serializable, Cloneable,
  Comparable<PreguntaEnExamenIdioma> {

  @SuppressWarnings("unused")
  private static final long serialVersionUID = -1556520611763127408L;

  // Ids come from pxd_sequence one value per insert. With no setter, the id is only assigned by
  // persistence.
  @Id
  @Column(updatable = false, nullable = false)
  @SequenceGenerator(
      name = "preguntaEnExamenIdiomaSequence",
      sequenceName = "pxd_sequence",
      allocationSize = 1)
  @GeneratedValue(
      strategy = GenerationType.SEQUENCE,
      generator = "preguntaEnExamenIdiomaSequence")
  @ColumnDefault(value = "(next value for pxd_sequence)")
  @ToString.Include
  @Setter(AccessLevel.NONE)
  private Long id;

  @Column(name = "cuestion", nullable = false, length = 5000)
  @NotNull
  @Size(max = 5000)
  @ToString.Include
  private String cuestion;

  @Column(name = "idioma", nullable = false, length = 2)
  @NotNull
  @Size(max = 2)
  @ToString.Include
  private String idioma;

  // Stored as 'T' or 'F' by the true_false type, matching the table check; Builder.Default keeps
  // false when the builder leaves it unset.
  @Column(name = "es_latex", nullable = false, length = 1)
  @ColumnDefault(value = "'F'")
  @NotNull
  @Type(type = "true_false")
  @Builder.Default
  @ToString.Include
  private boolean latex = false;

  @OneToOne(
      mappedBy = "preguntaEnExamenIdioma",
      cascade = CascadeType.ALL,
      fetch = FetchType.LAZY,
      orphanRemoval = true)
  @NotAudited
  private PreguntaEnExamenImagenIdioma imagen;

  // Removing an answer from this set deletes its row through orphanRemoval; Builder.Default gives
  // built instances an empty set rather than null.
  @OneToMany(
      mappedBy = "preguntaEnExamenIdioma",
      cascade = { CascadeType.PERSIST, CascadeType.MERGE },
      orphanRemoval = true)
  @NotAudited
  @Builder.Default
  private Set<RespuestaEnExamenIdioma> respuestas = new TreeSet<>();

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(
      name = "examen_id",
      referencedColumnName = "id",
      nullable = false,
      foreignKey = @ForeignKey(name = "pxd_fk_examen"))
  @NotNull
  @NotAudited
  private Examen examen;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(
      name = "pregunta_en_examen_id",
      referencedColumnName = "id",
      foreignKey = @ForeignKey(name = "pxd_fk_pregunta_en_examen"))
  @NotAudited
  private PreguntaEnExamen preguntaEnExamen;

  // Not persisted; compareTo reads only this string, so it must be filled before instances are
  // sorted.
  @Transient
  @ToString.Include
  private String comparable;

  // Also sets the back-reference, since the answer side owns the join column and the link would
  // otherwise not be saved.
  public void addRespuestaEnExamen(final RespuestaEnExamenIdioma respuestaEnExamenIdioma) {
    respuestas.add(respuestaEnExamenIdioma);
    respuestaEnExamenIdioma.setPreguntaEnExamenIdioma(this);
  }

  // Returns a fresh list sorted by answer id, so changing it leaves the mapped set alone.
  public List<RespuestaEnExamenIdioma> getRespuestasOrdenadas() {
    if (respuestas.isEmpty()) {
      return new ArrayList<>();
    } else {
      final List<RespuestaEnExamenIdioma> respuestasOrdenadas = new ArrayList<>(respuestas);
      //Ordena las respuestas por el identificador.
      Collections.sort(respuestasOrdenadas,
          (final RespuestaEnExamenIdioma r1, final RespuestaEnExamenIdioma r2) ->
          MiscBase.compare(r1.getId(), r2.getId()));

      return respuestasOrdenadas;
    }
  }

  public void addImagen(final PreguntaEnExamenImagenIdioma pii) {
    imagen = pii;
    pii.setPreguntaEnExamenIdioma(this);
  }

  // Clears the image field and, when an image is passed, sets that image's preguntaEnExamen to
  // null.
  public void removeImagen(final PreguntaEnExamenImagen pii) {
    imagen = null;
    if (pii != null) {
      pii.setPreguntaEnExamen(null);
    }
  }

  // When answers are already held, the new set is merged in place so Hibernate keeps tracking the
  // same collection. Otherwise a TreeSet copy replaces it, and that branch sets no
  // back-references.
  public void setRespuestas(final Set<RespuestaEnExamenIdioma> set) {
    if (respuestas != null && !respuestas.isEmpty()) {
      copy(set);
    } else {
      respuestas = new TreeSet<>(set);
    }
  }

  // An existing answer equal to an incoming one keeps its instance and only takes that answer's
  // correcta flag. Take current {A, B} and incoming {B2, C}, where B2 equals B: B gets B2's flag,
  // addAll adds C, and retainAll drops A, leaving {B, C}.
  private void copy(final Set<RespuestaEnExamenIdioma> set) {
    for (final RespuestaEnExamenIdioma from : set) {
      from.setPreguntaEnExamenIdioma(this);
      if (respuestas.contains(from)) {
        for (final RespuestaEnExamenIdioma to : respuestas) {
          if (to.equals(from)) {
            to.setCorrecta(from.isCorrecta());
            break;
          }
        }
      }
    }

    respuestas.addAll(set);
    respuestas.retainAll(set);
  }

  // Every instance of the class has the same hash, so the hash does not change when persisting
  // assigns the id.
  @Override
  public int hashCode() {
    return getClass().hashCode();
  }

  // Equal only when both share a non-null id, so an unsaved instance equals nothing but itself.
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      final PreguntaEnExamenIdioma other = (PreguntaEnExamenIdioma) o;
      if (this.id != null && this.id.equals(other.getId())) {
        return true;
      } else {
        return false;
      }
    }
  }

  @Override
  public int compareTo(final PreguntaEnExamenIdioma o) {
    return MiscBase.compare(this.comparable, o.comparable);
  }
}
