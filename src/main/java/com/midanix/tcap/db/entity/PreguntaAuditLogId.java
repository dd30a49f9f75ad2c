/*
 * Holds the three-part key of a question audit entry: the question id, the kind of change and its
 * timestamp. No column is insertable or updatable, so the application only reads these values.
 * Equality and hash both cover all three parts, so two keys built from the same values match.
 */
package com.midanix.tcap.db.entity;

import com.midanix.components.type.DmlType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

/**
 * Componentes de la llave primaria del log de auditoría de las preguntas.
 */
@Embeddable
@AllArgsConstructor
@Getter
@NoArgsConstructor
@ToString
public class PreguntaAuditLogId implements Serializable {

	private static final long serialVersionUID = -6470330183713306125L;

	@Column(name = "pregunta_id", nullable = false, insertable = false, updatable = false)
	@NotNull
	@NonNull
	private Long pregunta;

	/**
	 * Stored by enum name in six characters, which is enough for DELETE, INSERT or UPDATE.
	 */
	@Column(name = "dml_type", nullable = false, insertable = false, updatable = false, length = 6)
	@Enumerated(EnumType.STRING)
	@NotNull
	@NonNull
	private DmlType dmlType;

	@Column(name = "dml_timestamp", nullable = false, insertable = false, updatable = false)
	@NotNull
	@NonNull
	private LocalDateTime dmlTimestamp;

	@Override
	public int hashCode() {
		return Objects.hash(this.pregunta, this.dmlType, this.dmlTimestamp);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final PreguntaAuditLogId that = (PreguntaAuditLogId) o;
		return Objects.equals(this.pregunta, that.getPregunta()) && Objects.equals(this.dmlType, that.getDmlType())
		       && Objects.equals(this.dmlTimestamp, that.getDmlTimestamp());
	}
}
