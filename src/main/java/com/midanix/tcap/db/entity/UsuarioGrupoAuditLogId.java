/*
 * Embeddable composite key for a usuario_grupo audit row, built from the audited UsuarioGrupoId,
 * the DML operation type and its timestamp. Lombok's required-args constructor takes these three
 * fields in declaration order and rejects null with NullPointerException. All three columns are
 * mapped with insertable and updatable set to false, so JPA only reads them. equals and hashCode
 * use the same three values.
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

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Llave compuesta para la clase de auditorías.
 */
@Getter
@ToString
@Embeddable
@NoArgsConstructor
@RequiredArgsConstructor
public class UsuarioGrupoAuditLogId implements Serializable {
	
	private static final long serialVersionUID = -4007308402647613844L;
	
	@Column(name = "usuario_grupo_id", nullable = false, insertable = false, updatable = false)
	@NotNull
	@NonNull
	private UsuarioGrupoId usuarioGrupoId;
	
	/**
	 * Stored as the enum constant's name rather than its ordinal, so reordering the enum does not
	 * change stored rows; the column allows at most 6 characters.
	 */
	@Column(name = "dml_type", nullable = false, insertable = false, updatable = false, length = 6)
	@NotNull
	@Enumerated(value = EnumType.STRING)
	@NonNull
	private DmlType dmlType;
	
	@Column(name = "dml_timestamp", insertable = false, updatable = false, nullable = false)
	@NotNull
	@NonNull
	private LocalDateTime dmlTimestamp;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so keys that are equal also hash equally.
		return Objects.hash(usuarioGrupoId, dmlType, dmlTimestamp);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final UsuarioGrupoAuditLogId that = (UsuarioGrupoAuditLogId) o;
		return (Objects.equals(usuarioGrupoId, that.getUsuarioGrupoId()) &&
			Objects.equals(dmlType, that.getDmlType()) &&
			Objects.equals(dmlTimestamp, that.getDmlTimestamp()));
	}
	
}
