package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.TipoCuatrimestre;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Curso}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Curso.class)
public abstract class Curso_ {

	/**
	 * This stays null until the JPA provider initialises the metamodel.
	 */
	public static volatile SingularAttribute<Curso, Long> id;
	public static volatile SingularAttribute<Curso, String> codigo;
	public static volatile SingularAttribute<Curso, TipoCuatrimestre> cuatrimestre;
	public static volatile SingularAttribute<Curso, Asignatura> asignatura;
	public static volatile SingularAttribute<Curso, Grupo> grupo;
	/**
	 * Set-valued associations use SetAttribute, so joins on topics go through this attribute.
	 */
	public static volatile SetAttribute<Curso, Tema> temas;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Curso.
	 */
	public static final String ID = "id";
	/**
	 * These must follow any rename of a Curso field.
	 */
	public static final String CODIGO = "codigo";
	public static final String CUATRIMESTRE = "cuatrimestre";
	public static final String ASIGNATURA = "asignatura";
	public static final String GRUPO = "grupo";
	public static final String TEMAS = "temas";
}
