package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Etiqueta}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Etiqueta.class)
public abstract class Etiqueta_ {

	/**
	 * This stays null until the JPA provider initialises the metamodel.
	 */
	public static volatile SingularAttribute<Etiqueta, String> nombre;
	public static volatile SetAttribute<Etiqueta, Pregunta> preguntas;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Etiqueta.
	 */
	public static final String NOMBRE = "nombre";
	/**
	 * These must follow any rename of an Etiqueta field.
	 */
	public static final String PREGUNTAS = "preguntas";
}
