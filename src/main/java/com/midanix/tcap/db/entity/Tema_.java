package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Tema}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Tema.class)
public abstract class Tema_ {

	/**
	 * These static fields stay null until the JPA provider has started.
	 */
	public static volatile SingularAttribute<Tema, Long> id;
	public static volatile SingularAttribute<Tema, Integer> capitulo;
	public static volatile SingularAttribute<Tema, String> titulo;
	public static volatile SingularAttribute<Tema, Curso> curso;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Tema.
	 */
	public static final String ID = "id";
	/**
	 * Renaming a field of Tema means changing both the attribute here and its string constant.
	 */
	public static final String CAPITULO = "capitulo";
	public static final String TITULO = "titulo";
	public static final String CURSO = "curso";
}
