package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaImagenIdioma;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link RespuestaIdioma}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(RespuestaIdioma.class)
public abstract class RespuestaIdioma_ {

	/**
	 * These static fields stay null until the JPA provider has started.
	 */
	public static volatile SingularAttribute<RespuestaIdioma, Long> id;
	public static volatile SingularAttribute<RespuestaIdioma, String> texto;
	/**
	 * The entity field is a primitive boolean, exposed here with its wrapper type.
	 */
	public static volatile SingularAttribute<RespuestaIdioma, Boolean> correcta;
	public static volatile SingularAttribute<RespuestaIdioma, Boolean> latex;
	public static volatile SingularAttribute<RespuestaIdioma, Integer> orden;
	/**
	 * Criteria queries that reach imagen follow the inverse one-to-one link.
	 */
	public static volatile SingularAttribute<RespuestaIdioma, RespuestaImagenIdioma> imagen;
	public static volatile SingularAttribute<RespuestaIdioma, PreguntaIdioma> preguntaIdioma;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de RespuestaIdioma.
	 */
	public static final String ID = "id";
	public static final String TEXTO = "texto";
	public static final String CORRECTA = "correcta";
	public static final String LATEX = "latex";
	public static final String ORDEN = "orden";
	public static final String IMAGEN = "imagen";
	public static final String PREGUNTA_IDIOMA = "preguntaIdioma";
}
