package com.midanix.tcap.db.entity;

import com.vladmihalcea.hibernate.type.json.JsonType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

/**
 * Log de auditoría de las preguntas. Lo rellenan los disparadores de la tabla pregunta, así que la
 * aplicación solo lo lee.
 */
@Entity
@Immutable
@Table(name = "pregunta_audit_log")
@org.hibernate.annotations.Table(appliesTo = "pregunta_audit_log", comment = "Versionado de preguntas")
@Check(constraints = "dml_type IN ('DELETE', 'INSERT', 'UPDATE')")
@TypeDef(name = "json", typeClass = JsonType.class)
@NoArgsConstructor
@Getter
@ToString
public class PreguntaAuditLog implements Serializable {

	private static final long serialVersionUID = 1290663860231850557L;

	/**
	 * The key is question id, DML type and timestamp. There is no generated id.
	 */
	@EmbeddedId
	private PreguntaAuditLogId id;

	// Column name to value of the row before the change.
	@Type(type = "json")
	@Column(name = "old_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private Map<String, String> oldRowData = new HashMap<>();

	// Column name to value of the row after the change.
	@Type(type = "json")
	@Column(name = "new_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private Map<String, String> newRowData = new HashMap<>();

	@Column(name = "dml_created_by", nullable = false, updatable = false, insertable = false, length = 128)
	@NotNull
	@Size(max = 128)
	private String dmlCreatedBy;

	@Override
	public int hashCode() {
		// The hash is a constant, so it does not depend on whether the key is loaded.
		return PreguntaAuditLog.class.hashCode();
	}

	// Two entries are equal when their composite keys are; an entry without a key equals only
	// itself.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// The classes must match exactly; a subclass instance is never equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final PreguntaAuditLog that = (PreguntaAuditLog) o;
		return this.id != null && this.id.equals(that.getId());
	}
}
