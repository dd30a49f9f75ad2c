package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaImagen;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Respuesta}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Respuesta.class)
public abstract class Respuesta_ {

	/**
	 * These static fields stay null until the JPA provider has started.
	 */
	public static volatile SingularAttribute<Respuesta, Long> id;
	public static volatile SingularAttribute<Respuesta, String> texto;
	public static volatile SingularAttribute<Respuesta, Boolean> correcta;
	public static volatile SingularAttribute<Respuesta, Boolean> latex;
	public static volatile SingularAttribute<Respuesta, Integer> orden;
	/**
	 * Renaming a field of Respuesta means changing both the attribute here and its string
	 * constant.
	 */
	public static volatile SingularAttribute<Respuesta, RespuestaImagen> imagen;
	public static volatile SingularAttribute<Respuesta, Pregunta> pregunta;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Respuesta.
	 */
	public static final String ID = "id";
	public static final String TEXTO = "texto";
	public static final String CORRECTA = "correcta";
	public static final String LATEX = "latex";
	public static final String ORDEN = "orden";
	public static final String IMAGEN = "imagen";
	public static final String PREGUNTA = "pregunta";
}
