/*
 * A JPA entity that maps the audit log of question images, keyed by PreguntaImagenAuditLogId, with
 * the previous and new row contents held as JSON maps of column name to value. Every data column
 * is neither insertable nor updatable, so JPA only reads these rows. The image getters take a
 * hex-encoded value from one of the maps and turn it into an ImageIcon through FileMisc. A check
 * constraint restricts dml_type to DELETE, INSERT or UPDATE.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.FileMisc;
import com.midanix.components.type.DmlType;
import com.vladmihalcea.hibernate.type.json.JsonType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.swing.ImageIcon;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

/**
 * Log de auditoria de las imágenes de las preguntas.
 */
@Entity
@Table(name = "pre_imagen_audit_log")
@org.hibernate.annotations.Table(appliesTo = "pre_imagen_audit_log", comment = "Versionado de imágenes de preguntas")
@Check (constraints = "dml_type IN ('DELETE', 'INSERT', 'UPDATE')")
@TypeDef (name = "json", typeClass = JsonType.class)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@ToString
public class PreguntaImagenAuditLog implements Serializable, Cloneable {

    private static final long        serialVersionUID = -1207501773306855560L;
    // The composite key (image id, change type, timestamp) identifies one logged change.
    @EmbeddedId
    private PreguntaImagenAuditLogId id;
    // Maps the JSON column to a map through the json type registered above. It starts empty, so an
    // instance built in code holds no values.
    @Type (type = "json")
    @Column (name = "old_row_data", columnDefinition = "json", updatable = false, insertable = false)
    private final Map<String,String> oldRowData       = new HashMap<>();
    // The same mapping as oldRowData, holding the row contents after the change.
    @Type (type = "json")
    @Column (name = "new_row_data", columnDefinition = "json", updatable = false, insertable = false)
    private final Map<String,String> newRowData       = new HashMap<>();
    // Who made the change, up to 128 characters, read from the database only.
    @Column(name = "dml_created_by", nullable = false, updatable = false, insertable = false, length = 128)
    @NotNull
    @Size(max = 128)
    private String                   dmlCreatedBy;



    // Builds only the key, from the question's id. The key constructor rejects a null id, type or
    // timestamp because of the @NonNull fields, and a null pregunta throws before that.
    public PreguntaImagenAuditLog(final Pregunta pregunta, final DmlType dmlType, final LocalDateTime dmlTimestamp) {
        this.id = new PreguntaImagenAuditLogId(pregunta.getId(), dmlType, dmlTimestamp);
    }



    /**
     * Imagen del registro anterior.
     *
     * @return Image con Imagen en tamaño pequeño del registro antiguo
     */
    public ImageIcon getOldRowDataImage() {
        // The "imagen" entry holds the small-sized image of the row before the change.
        return FileMisc.getImageIconFromHex(oldRowData.get("imagen"));
    }



    /**
     * Imagen original del registro anterior.
     *
     * @return Image con Imagen original del registro antiguo
     */
    public ImageIcon getOldRowDataOriginal() {
        // The "original" entry holds the full-size image of the row before the change.
        return FileMisc.getImageIconFromHex(oldRowData.get("original"));
    }



    /**
     * Imagen del registro actual.
     *
     * @return Image con Imagen en tamaño pequeño del registro actual
     */
    public ImageIcon getNewRowDataImage() {
        // Same lookup as getOldRowDataImage, but on the row after the change.
        return FileMisc.getImageIconFromHex(newRowData.get("imagen"));
    }



    /**
     * Imagen original del registro actual.
     *
     * @return Image con Imagen original del registro actual
     */
    public ImageIcon getNewRowDataOriginal() {
        // Same lookup as getOldRowDataOriginal, but on the row after the change.
        return FileMisc.getImageIconFromHex(newRowData.get("original"));
    }



    @Override
    @SuppressWarnings ("java:S2097")
    public int hashCode() {
        // A constant per-class hash keeps the hash stable whether or not the id is set.
        return (getClass().hashCode());
    }



    @Override
    public boolean equals(Object o) {
        // Equal only for the same runtime class with a non-null id equal to the other's; with no
        // id, only the same reference matches.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PreguntaImagenAuditLog that = (PreguntaImagenAuditLog) o;
        if (this.id != null) return this.id.equals(that.getId());
        return false;
    }



}
