/*
 * Static metamodel of the open-ended answer entity. The persistence provider assigns these typed
 * attributes at startup for Criteria queries, and the constants repeat their names for
 * string-based paths.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaDesarrolloImagen;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RespuestaDesarrollo.class)
public abstract class RespuestaDesarrollo_ {

    public static volatile SingularAttribute<RespuestaDesarrollo, String> texto;
    public static volatile SingularAttribute<RespuestaDesarrollo, RespuestaDesarrolloImagen> imagen;
    public static volatile SingularAttribute<RespuestaDesarrollo, Long> id;
    public static volatile SingularAttribute<RespuestaDesarrollo, Boolean> latex;
    /**
     * pregunta is the single-valued association that lets a Criteria query navigate or join from
     * an answer to its question.
     */
    public static volatile SingularAttribute<RespuestaDesarrollo, Pregunta> pregunta;

    public static final String TEXTO = "texto";
    public static final String IMAGEN = "imagen";
    public static final String ID = "id";
    public static final String LATEX = "latex";
    public static final String PREGUNTA = "pregunta";
}
