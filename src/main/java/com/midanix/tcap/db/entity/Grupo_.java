package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Grupo}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Grupo.class)
public abstract class Grupo_ {

	/**
	 * These stay null until the JPA provider has started the persistence unit.
	 */
	public static volatile SingularAttribute<Grupo, Long> id;
	public static volatile SingularAttribute<Grupo, String> codigo;
	public static volatile SingularAttribute<Grupo, String> nombre;
	public static volatile SetAttribute<Grupo, UsuarioGrupo> usuarios;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Grupo.
	 */
	public static final String ID = "id";
	/**
	 * Renaming a field of Grupo means changing both the attribute here and its string constant.
	 */
	public static final String CODIGO = "codigo";
	public static final String NOMBRE = "nombre";
	public static final String USUARIOS = "usuarios";
}
