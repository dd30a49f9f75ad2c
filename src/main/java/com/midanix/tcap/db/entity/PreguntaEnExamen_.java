/*
 * Static JPA metamodel for PreguntaEnExamen, used in criteria queries. The provider assigns each
 * volatile attribute when the persistence unit starts, and code that runs before then sees them as
 * null. Each typed attribute carries the Java type of its entity property, such as BigDecimal for
 * valor and TipoPregunta for tipo.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagen;
import com.midanix.tcap.db.type.TipoPregunta;

import java.math.BigDecimal;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Atributos estáticos para PreguntaEnExamen.
 */
@StaticMetamodel(PreguntaEnExamen.class)
public abstract class PreguntaEnExamen_ {
  /**Atributo tipo**/
  public static volatile SingularAttribute<PreguntaEnExamen, TipoPregunta> tipo;
  /**Atributo respuestas**/
  public static volatile SetAttribute<PreguntaEnExamen, RespuestaEnExamen> respuestas;
  /**Atributo basica**/
  public static volatile SingularAttribute<PreguntaEnExamen, Boolean> basica;
  /**Atributo invalida**/
  public static volatile SingularAttribute<PreguntaEnExamen, Boolean> invalida;
  /**Atributo cuestion**/
  public static volatile SingularAttribute<PreguntaEnExamen, String> cuestion;
  /**Atributo observaciones**/
  public static volatile SingularAttribute<PreguntaEnExamen, String> observaciones;
  /**Atributo valor**/
  public static volatile SingularAttribute<PreguntaEnExamen, BigDecimal> valor;
  /**Atributo imagen**/
  public static volatile SingularAttribute<PreguntaEnExamen, PreguntaEnExamenImagen> imagen;
  /**Atributo examen**/
  public static volatile SingularAttribute<PreguntaEnExamen, Examen> examen;
  /**Atributo id**/
  public static volatile SingularAttribute<PreguntaEnExamen, Long> id;
  /**Atributo latex**/
  public static volatile SingularAttribute<PreguntaEnExamen, Boolean> latex;
  /**Atributo pregunta**/
  public static volatile SingularAttribute<PreguntaEnExamen, Pregunta> pregunta;

  /**
   * The string names mirror the attribute fields one for one, for APIs that look up paths or sort
   * order by name. They are checked only at run time, so a renamed entity field must be renamed
   * here too, or those lookups fail when executed.
   */
  public static final String TIPO = "tipo";
  public static final String RESPUESTAS = "respuestas";
  public static final String BASICA = "basica";
  public static final String INVALIDA = "invalida";
  public static final String CUESTION = "cuestion";
  public static final String OBSERVACIONES = "observaciones";
  public static final String VALOR = "valor";
  public static final String IMAGEN = "imagen";
  public static final String EXAMEN = "examen";
  public static final String ID = "id";
  public static final String LATEX = "latex";
  public static final String PREGUNTA = "pregunta";
}
