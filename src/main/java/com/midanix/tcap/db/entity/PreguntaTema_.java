/*
 * Static metamodel of the question–topic link entity. It exposes the embedded id, both
 * associations and the integer order as typed Criteria attributes, with matching name constants
 * for APIs that take attribute names as strings.
 */
package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PreguntaTema.class)
public abstract class PreguntaTema_ {

    public static volatile SingularAttribute<PreguntaTema, Tema> tema;
    public static volatile SingularAttribute<PreguntaTema, PreguntaTemaId> id;
    /**
     * orden is typed Integer here, so Criteria comparisons and orderings on it work as integers.
     */
    public static volatile SingularAttribute<PreguntaTema, Integer> orden;
    public static volatile SingularAttribute<PreguntaTema, Pregunta> pregunta;

    public static final String TEMA = "tema";
    public static final String ID = "id";
    public static final String ORDEN = "orden";
    public static final String PREGUNTA = "pregunta";
}
