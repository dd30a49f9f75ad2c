/*
 * Static JPA metamodel for UsuarioGrupoAuditLogId, giving typed attribute handles for Criteria
 * queries; the JPA provider fills the volatile fields during initialization.
 */
package com.midanix.tcap.db.entity;

import com.midanix.components.type.DmlType;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de Clase {@link UsuarioGrupoAuditLogId}.
 */
@StaticMetamodel(UsuarioGrupoAuditLogId.class)
public abstract class UsuarioGrupoAuditLogId_ {
	
	public static volatile SingularAttribute<UsuarioGrupoAuditLogId, DmlType> dmlType;
	public static volatile SingularAttribute<UsuarioGrupoAuditLogId, UsuarioGrupoId> usuarioGrupoId;
	public static volatile SingularAttribute<UsuarioGrupoAuditLogId, LocalDateTime> dmlTimestamp;
	
	/**
	 * Each string must match a field name in UsuarioGrupoAuditLogId exactly, or name-based path
	 * lookups fail.
	 */
	public static final String DML_TYPE = "dmlType";
	public static final String USUARIO_GRUPO_ID = "usuarioGrupoId";
	public static final String DML_TIMESTAMP = "dmlTimestamp";
	
}
