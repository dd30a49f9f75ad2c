package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.CorreccionImagen;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Correccion}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Correccion.class)
public abstract class Correccion_ {

	/**
	 * This stays null until the JPA provider initialises the metamodel.
	 */
	public static volatile SingularAttribute<Correccion, Long> id;
	public static volatile SingularAttribute<Correccion, Nota> nota;
	/**
	 * The type is Integer although the field is an int, because metamodel attributes use the
	 * wrapper type for primitives.
	 */
	public static volatile SingularAttribute<Correccion, Integer> modelo;
	public static volatile SingularAttribute<Correccion, Integer> aciertos;
	public static volatile SingularAttribute<Correccion, Integer> fallos;
	public static volatile SingularAttribute<Correccion, Integer> blancos;
	/**
	 * The array is mapped as a LOB, so it is read and written as a single value.
	 */
	public static volatile SingularAttribute<Correccion, Boolean[][]> resultados;
	public static volatile SingularAttribute<Correccion, CorreccionImagen> imagen;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Correccion.
	 */
	public static final String ID = "id";
	/**
	 * These must follow any rename of a Correccion field.
	 */
	public static final String NOTA = "nota";
	public static final String MODELO = "modelo";
	public static final String ACIERTOS = "aciertos";
	public static final String FALLOS = "fallos";
	public static final String BLANCOS = "blancos";
	public static final String RESULTADOS = "resultados";
	public static final String IMAGEN = "imagen";
}
