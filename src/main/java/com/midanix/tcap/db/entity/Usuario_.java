package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Usuario}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Usuario.class)
public abstract class Usuario_ {

	/**
	 * Set by the JPA provider at start-up and null until then; volatile so other threads see the
	 * values once written.
	 */
	public static volatile SingularAttribute<Usuario, Long> id;
	public static volatile SingularAttribute<Usuario, String> codigo;
	public static volatile SingularAttribute<Usuario, String> email;
	public static volatile SingularAttribute<Usuario, String> nombre;
	public static volatile SingularAttribute<Usuario, Boolean> admin;
	public static volatile SingularAttribute<Usuario, String> createdBy;
	/**
	 * A set of UsuarioGrupo assignment rows, not of groups; a path reaches the group with one more
	 * step.
	 */
	public static volatile SetAttribute<Usuario, UsuarioGrupo> grupos;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Usuario.
	 */
	public static final String ID = "id";
	public static final String CODIGO = "codigo";
	public static final String EMAIL = "email";
	public static final String NOMBRE = "nombre";
	public static final String ADMIN = "admin";
	public static final String CREATED_BY = "createdBy";
	public static final String GRUPOS = "grupos";
}
