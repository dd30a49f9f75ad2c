/*
 * JPA static metamodel for the composite key. The persistence provider fills the volatile
 * attributes at startup for typed Criteria paths, and the constants give the same names for string
 * paths.
 */
package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PreguntaTemaId.class)
public abstract class PreguntaTemaId_ {

    public static volatile SingularAttribute<PreguntaTemaId, Long> temaId;
    public static volatile SingularAttribute<PreguntaTemaId, Long> preguntaId;

    public static final String TEMA_ID = "temaId";
    public static final String PREGUNTA_ID = "preguntaId";
}
