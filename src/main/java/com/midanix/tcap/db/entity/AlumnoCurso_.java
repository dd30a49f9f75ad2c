package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link AlumnoCurso}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(AlumnoCurso.class)
public abstract class AlumnoCurso_ {

	/**
	 * These are null until the persistence unit starts, and criteria built before that get null.
	 */
	public static volatile SingularAttribute<AlumnoCurso, AlumnoCursoId> id;
	public static volatile SingularAttribute<AlumnoCurso, Alumno> alumno;
	public static volatile SingularAttribute<AlumnoCurso, Curso> curso;
	public static volatile SingularAttribute<AlumnoCurso, String> observaciones;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de AlumnoCurso.
	 */
	public static final String ID = "id";
	/**
	 * This name is the field, not a column.
	 */
	public static final String ALUMNO = "alumno";
	public static final String CURSO = "curso";
	public static final String OBSERVACIONES = "observaciones";
}
