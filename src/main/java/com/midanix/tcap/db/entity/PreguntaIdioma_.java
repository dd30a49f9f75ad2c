/*
 * The static JPA metamodel of PreguntaIdioma, with typed attribute handles that the persistence
 * provider fills in at startup for type-checked Criteria queries. String constants give the same
 * field names for APIs that take names.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.PreguntaImagenIdioma;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Representación estática de la entidad preguntaIdioma.
 */
@StaticMetamodel(PreguntaIdioma.class)
public abstract class PreguntaIdioma_ {

    //----------------------------------------------- Atributos de la entidad ------------------------------------------------------------------------------

    public static volatile SetAttribute<PreguntaIdioma, RespuestaIdioma>    respuestas;
    /**
     * Each handle's name and Java type must match the PreguntaIdioma field of the same name, or
     * the provider cannot bind it.
     */
    public static volatile SingularAttribute<PreguntaIdioma, String>        cuestion;
    public static volatile SingularAttribute<PreguntaIdioma, PreguntaImagenIdioma> imagen;
    public static volatile SingularAttribute<PreguntaIdioma, String>        idioma;
    public static volatile SingularAttribute<PreguntaIdioma, Long>          id;
    public static volatile SingularAttribute<PreguntaIdioma, Pregunta>      pregunta;

    //-------------------------------------------------- Nombres de los campos de la entidad ---------------------------------------------------------------

    public static final String RESPUESTAS            = "respuestas";
    /**
     * These strings must match the entity's field names, so renaming a field in PreguntaIdioma
     * needs the same change here.
     */
    public static final String CUESTION              = "cuestion";
    public static final String IMAGEN                = "imagen";
    public static final String IDIOMA                = "idioma";
    public static final String ID                    = "id";
    public static final String PREGUNTA              = "pregunta";

}
