/*
 * An audited join entity that links a Pregunta to a Tema with an order position. The composite key
 * PreguntaTemaId is filled through @MapsId from the ids of the two associations. Both associations
 * are audited as relations only, not as target entities. Equality and hashing use the two linked
 * entities, not the key.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * Asociación de Preguntas con Temas.
 */
@Audited
@Entity
@Table(name = "pregunta_tema")
@org.hibernate.annotations.Table(appliesTo = "pregunta_tema", comment = "Preguntas y temas a los que pertenece")
@Builder
@AllArgsConstructor
@Getter
@NoArgsConstructor
@Setter
@ToString
public class PreguntaTema implements Serializable {

    private static final long           serialVersionUID = 2214802860714162156L;
    @EmbeddedId
    private PreguntaTemaId              id;
    /**
     * Lazy, mandatory and fixed once written (updatable false), so moving a question to another
     * link means a new row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pregunta_id",
                updatable = false,
                nullable = false,
                foreignKey = @ForeignKey(name = "pret_fk_pregunta"))
    @MapsId("preguntaId")
    @NotNull
    @Audited (targetAuditMode = RelationTargetAuditMode.NOT_AUDITED) //No sacamos la información relacionada en la auditoría
    @ToString.Exclude
    private Pregunta                    pregunta;
    /**
     * Same mapping as pregunta, for the topic side through column tema_id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tema_id",
                updatable = false,
                nullable = false,
                foreignKey = @ForeignKey(name = "pret_fk_tema"))
    @MapsId("temaId")
    @NotNull
    @Audited (targetAuditMode = RelationTargetAuditMode.NOT_AUDITED) //No sacamos la información relacionada en la auditoría
    @ToString.Exclude
    private Tema                        tema;
    /**
     * Position in the topic, from 1 to 99999999; it defaults to 1 both in the builder and in the
     * database column.
     */
    @Column(name = "orden", nullable = false, precision = 8)
    @ColumnDefault("1")
    @Digits(integer = 8, fraction = 0)
    @Min(1L)
    @Max(99999999)
    @NotNull
    @Builder.Default
    private Integer                     orden            = 1;



    /**
     * Constructor.
     *
     * @param pregunta -Pregunta
     * @param tema     -Tema
     * @param orden    -Orden que tiene la pregunta dentro del tema
     */
    public PreguntaTema(Pregunta pregunta, Tema tema, int orden) {
        // The range of orden is not checked here; bean validation checks it at persist.
        this.pregunta = pregunta;
        this.tema = tema;
        this.orden = orden;
        // Reads both ids at construction, so both arguments must be non-null, and later id changes
        // are not reflected in the key.
        this.id = new PreguntaTemaId(pregunta.getId(), tema.getId());
    }



    @Override
    public int hashCode() {
        // Hashes the same two associations that equals compares, so both rest on Pregunta's and
        // Tema's own equals and hashCode.
        return Objects.hash(this.pregunta, this.tema);
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PreguntaTema that = (PreguntaTema) o;
        // Two links are equal when they join equal questions and topics, whatever their orden.
        return Objects.equals(this.pregunta, that.getPregunta()) && Objects.equals(this.tema, that.getTema());
    }



}
