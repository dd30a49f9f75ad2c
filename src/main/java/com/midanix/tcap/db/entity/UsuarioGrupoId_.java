/*
 * Static metamodel for UsuarioGrupoId, exposing its two Long key parts as typed Criteria
 * attributes and as attribute-name strings.
 */
package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de Clase {@link UsuarioGrupoId}.
 */
@StaticMetamodel(UsuarioGrupoId.class)
public abstract class UsuarioGrupoId_ {
	
	public static volatile SingularAttribute<UsuarioGrupoId, Long> grupoId;
	public static volatile SingularAttribute<UsuarioGrupoId, Long> usuarioId;
	
	public static final String GRUPO_ID = "grupoId";
	public static final String USUARIO_ID = "usuarioId";
	
}
