/*
 * JPA static metamodel for PreguntaEnExamenIdioma. The persistence provider fills the volatile
 * attribute fields at startup, so criteria queries can name entity attributes with type checking.
 * The string constants give the same attribute names for APIs that take plain text.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagenIdioma;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Atributos estáticos para PreguntaEnExamenIdioma.
 */
@StaticMetamodel(PreguntaEnExamenIdioma.class)
public abstract class PreguntaEnExamenIdioma_ {
  /**Atributo respuestas**/
  public static volatile SetAttribute<PreguntaEnExamenIdioma, RespuestaEnExamenIdioma> respuestas;
  /**Atributo cuestion**/
  public static volatile SingularAttribute<PreguntaEnExamenIdioma, String> cuestion;
  /**Atributo preguntaEnExamen**/
  public static volatile SingularAttribute<PreguntaEnExamenIdioma, PreguntaEnExamen> preguntaEnExamen;
  /**Atributo imagen**/
  public static volatile SingularAttribute<PreguntaEnExamenIdioma, PreguntaEnExamenImagenIdioma> imagen;
  /**Atributo idioma**/
  public static volatile SingularAttribute<PreguntaEnExamenIdioma, String> idioma;
  /**Atributo examen**/
  public static volatile SingularAttribute<PreguntaEnExamenIdioma, Examen> examen;
  /**Atributo id**/
  public static volatile SingularAttribute<PreguntaEnExamenIdioma, Long> id;
  /**Atributo latex**/
  public static volatile SingularAttribute<PreguntaEnExamenIdioma, Boolean> latex;

  /**
   * Each constant must match a field name in PreguntaEnExamenIdioma exactly. Renaming a field
   * without updating its constant breaks the queries that use it at run time, not at compile time.
   * The transient comparable field has no entry here.
   */
  public static final String RESPUESTAS = "respuestas";
  public static final String CUESTION = "cuestion";
  public static final String PREGUNTA_EN_EXAMEN = "preguntaEnExamen";
  public static final String IMAGEN = "imagen";
  public static final String IDIOMA = "idioma";
  public static final String EXAMEN = "examen";
  public static final String ID = "id";
  public static final String LATEX = "latex";
}
