/*
 * Supplies the JPA static metamodel of RespuestaEnExamenIdioma, giving typed attribute handles for
 * Criteria queries together with the same names as plain strings.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaEnExamenImagenIdioma;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The provider fills these volatile fields when the persistence unit starts, so they are null
 * before that; the transient comparable field has no entry.
 */
@StaticMetamodel(RespuestaEnExamenIdioma.class)
public abstract class RespuestaEnExamenIdioma_ {

	/**
	 * SingularAttribute texto
	 **/
	public static volatile SingularAttribute<RespuestaEnExamenIdioma, String> texto;

	/**
	 * SingularAttribute correcta
	 **/
	public static volatile SingularAttribute<RespuestaEnExamenIdioma, Boolean> correcta;

	/**
	 * SingularAttribute preguntaEnExamenIdioma
	 **/
	public static volatile SingularAttribute<RespuestaEnExamenIdioma, PreguntaEnExamenIdioma> preguntaEnExamenIdioma;

	/**
	 * SingularAttribute respuestaEnExamen
	 **/
	public static volatile SingularAttribute<RespuestaEnExamenIdioma, RespuestaEnExamen> respuestaEnExamen;

	/**
	 * SingularAttribute imagen
	 **/
	public static volatile SingularAttribute<RespuestaEnExamenIdioma, RespuestaEnExamenImagenIdioma> imagen;

	/**
	 * SingularAttribute id
	 **/
	public static volatile SingularAttribute<RespuestaEnExamenIdioma, Long> id;

	/**
	 * SingularAttribute latex
	 **/
	public static volatile SingularAttribute<RespuestaEnExamenIdioma, Boolean> latex;

	/**
	 * Each string equals the entity's field name and must be changed along with it; these serve
	 * APIs that take attribute names, such as root.get(TEXTO).
	 */
	public static final String TEXTO = "texto";
	public static final String CORRECTA = "correcta";
	public static final String PREGUNTA_EN_EXAMEN_IDIOMA = "preguntaEnExamenIdioma";
	public static final String RESPUESTA_EN_EXAMEN = "respuestaEnExamen";
	public static final String IMAGEN = "imagen";
	public static final String ID = "id";
	public static final String LATEX = "latex";

}
