package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Asignatura}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Asignatura.class)
public abstract class Asignatura_ {

	/**
	 * These are null until the persistence unit starts.
	 */
	public static volatile SingularAttribute<Asignatura, Long> id;
	public static volatile SingularAttribute<Asignatura, String> codigo;
	public static volatile SingularAttribute<Asignatura, String> nombre;
	public static volatile SingularAttribute<Asignatura, Centro> centro;
	/**
	 * This is a set attribute because cursos is a Set.
	 */
	public static volatile SetAttribute<Asignatura, Curso> cursos;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Asignatura.
	 */
	public static final String ID = "id";
	public static final String CODIGO = "codigo";
	public static final String NOMBRE = "nombre";
	public static final String CENTRO = "centro";
	public static final String CURSOS = "cursos";
}
