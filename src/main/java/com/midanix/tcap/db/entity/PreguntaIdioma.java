/*
 * A JPA entity holding the text of one question in one language, linked to its parent Pregunta, an
 * optional language-specific image and a set of language-specific answers. The image and each
 * answer hold the foreign key (mappedBy), so addImagen, removeImagen and addRespuesta set both
 * sides of the link. setRespuestas changes the existing set in place instead of replacing it.
 * Equality rests only on the generated id, with a per-class constant hash. Sorting with compareTo
 * uses the transient comparable string, which callers must set first.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.image.PreguntaImagenIdioma;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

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

/**
 * Preguntas específicas por idioma.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pregunta_idioma",
       uniqueConstraints = @UniqueConstraint(name = "pid_unq_pregunta_idioma", columnNames = {"pregunta_id", "idioma"}),
       indexes = @Index(name = "pid_idx_pregunta", columnList = "pregunta_id"))
@org.hibernate.annotations.Table(appliesTo = "pregunta_idioma", comment = "Banco de datos de preguntas por idiomas")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@ToString
public class PreguntaIdioma implements Serializable, Cloneable, Comparable<PreguntaIdioma> {

    private static final long                serialVersionUID = -2200679569083852515L;
    // Ids come from pid_sequence one at a time, and the column default draws from the same
    // sequence, so an insert that leaves out the id still gets one.
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "preguntaIdiomaSequence",
                       sequenceName = "pid_sequence",
                       allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
                    generator = "preguntaIdiomaSequence")
    @Id
    @ColumnDefault("(next value for pid_sequence)")
    private Long                             id;
    // The 5000-character limit is enforced both by bean validation and by the column length.
    @Column(name = "cuestion", nullable = false, length = 5000)
    @NotNull
    @Size(max = 5000)
    @Setter
    private String                           cuestion;
    // Together with pregunta_id this is unique (pid_unq_pregunta_idioma), so a question has at
    // most one row per two-character language value.
    @Column(name = "idioma", nullable = false, length = 2)
    @NotNull
    @Size(max = 2)
    @Setter
    private String                           idioma;
    // Cascade ALL with orphanRemoval means that clearing this reference (as removeImagen does)
    // deletes the image row on flush.
    @OneToOne(mappedBy = "preguntaIdioma", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @NotAudited
    @Setter
    @ToString.Exclude
    private PreguntaImagenIdioma             imagen;
    // Only persist and merge cascade, but orphanRemoval deletes answers removed from the set.
    // @Builder.Default keeps the set non-null for builder-made instances, and LinkedHashSet keeps
    // insertion order.
    @OneToMany(mappedBy = "preguntaIdioma", cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true)
    @NotAudited
    @Builder.Default
    @ToString.Exclude
    private Set<RespuestaIdioma>             respuestas       = new LinkedHashSet<>();
    // Owning side of the link to the parent question, stored in pregunta_id and loaded lazily.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pregunta_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "pid_fk_pregunta"))
    @NotAudited
    @Setter
    @ToString.Exclude
    private Pregunta                         pregunta;
    // Not persisted; it holds only the key that compareTo sorts by.
    @Transient
    @Setter
    private String                           comparable;



    /**
     * Añade una imagen a la pregunta.
     *
     * @param pii -Modelo de base de datos de la imagen
     */
    public void addImagen(final PreguntaImagenIdioma pii) {
        // Sets both sides of the link; a null argument throws NullPointerException on the next
        // line.
        imagen = pii;
        pii.setPreguntaIdioma(this);
    }



    /**
     * Elimina la imagen de la pregunta.
     *
     * @param pii -Imagen de la pregunta
     */
    public void removeImagen(final PreguntaImagenIdioma pii) {
        // This side is cleared even when pii is null; the back-reference is only cleared on a
        // non-null image.
        imagen = null;
        if (pii != null) pii.setPreguntaIdioma(null);
    }



    /**
     * Añade una respuesta a la pregunta.
     *
     * @param respuestaIdioma -Respuesta correspondiente
     */
    public void addRespuesta(final RespuestaIdioma respuestaIdioma) {
        respuestas.add(respuestaIdioma);
        respuestaIdioma.setPreguntaIdioma(this);
    }



    /**
     * Devuelve las respuestas de la pregunta de forma ordenada.
     *
     * @return Respuestas de la pregunta ordenadas por identificador y, a igualdad, por orden
     */
    public List<RespuestaIdioma> getRespuestasOrdenadas() {
        // An empty set gives a new, mutable empty list without sorting.
        if (respuestas.isEmpty()) return new ArrayList<>();
        // Sorting a copy leaves the persistent set and its order untouched.
        List<RespuestaIdioma> respuestasOrdenadas = new ArrayList<>(respuestas);
        // Ids decide first and orden only breaks ties between equal ids. For example, ids 3 and 5
        // sort 3 first whatever their orden, while two answers with the same id are ordered by
        // orden.
        Collections.sort(respuestasOrdenadas,
                         (r1, r2) -> MiscBase.compare(r1.getId(), r2.getId()) == 0 ? MiscBase.compare(r1.getOrden(), r2.getOrden())
                                                                                   : MiscBase.compare(r1.getId(), r2.getId()));
        return respuestasOrdenadas;
    }



    /**
     * Asigna las respuestas.
     *
     * @param respuestas -Nuevas respuestas
     */
    public void setRespuestas(final Set<RespuestaIdioma> respuestas) {
        //NOTA: Se copian los elementos en lugar de asignar la referencia del Set recibido
        if (this.respuestas == null) this.respuestas = new LinkedHashSet<>(respuestas);
        else {
            // addAll followed by retainAll leaves the same Set instance holding exactly the given
            // elements. For example, {a,b} with input {b,c} becomes {a,b,c} and then {b,c}, so a
            // is dropped and becomes an orphan. A null argument throws NullPointerException.
            this.respuestas.addAll(respuestas);
            this.respuestas.retainAll(respuestas);
        }
    }



    @Override
    @SuppressWarnings ("java:S2097")
    public int hashCode() {
        // All instances share one hash, so the hash does not change when the id is assigned at
        // persist, and elements already in a hash set stay findable.
        return (getClass().hashCode());
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Instances of different runtime classes are never equal.
        if (o == null || getClass() != o.getClass()) return false;
        PreguntaIdioma that = (PreguntaIdioma) o;
        // Two instances without an id are equal only when they are the same reference, because an
        // unsaved instance never matches another object.
        if (this.id != null) return this.id.equals(that.getId());
        return false;
    }



    @Override
    public int compareTo(PreguntaIdioma o) {
        // Orders by the transient comparable field only, so instances whose comparable was not set
        // compare by MiscBase.compare's handling of null.
        return MiscBase.compare(this.comparable, o.comparable);
    }



}
