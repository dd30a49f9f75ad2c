/*
 * Static metamodel for UsuarioGrupo that provides typed handles for the coordinador flag, the
 * grupo and usuario associations and the embedded key, with matching name strings.
 */
package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UsuarioGrupo.class)
public abstract class UsuarioGrupo_ {
	
	public static volatile SingularAttribute<UsuarioGrupo, Boolean> coordinador;
	public static volatile SingularAttribute<UsuarioGrupo, Grupo> grupo;
	public static volatile SingularAttribute<UsuarioGrupo, Usuario> usuario;
	/**
	 * Key parts are reached through this attribute and then UsuarioGrupoId_.
	 */
	public static volatile SingularAttribute<UsuarioGrupo, UsuarioGrupoId> id;
	
	public static final String COORDINADOR = "coordinador";
	public static final String GRUPO = "grupo";
	public static final String USUARIO = "usuario";
	public static final String ID = "id";
	
}
