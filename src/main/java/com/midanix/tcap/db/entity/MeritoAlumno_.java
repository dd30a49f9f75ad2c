/*
 * A static JPA metamodel for MeritoAlumno, whose typed attributes the persistence provider fills
 * at startup for type-checked criteria queries.
 */
package com.midanix.tcap.db.entity;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MeritoAlumno.class)
public abstract class MeritoAlumno_ {

    public static volatile SingularAttribute<MeritoAlumno, AlumnoCurso> alumnoCurso;
    public static volatile SingularAttribute<MeritoAlumno, Map<Long, Integer[]>> meritos;
    public static volatile SingularAttribute<MeritoAlumno, Map<Long, BigDecimal>> puntuaciones;
    public static volatile SingularAttribute<MeritoAlumno, Long> id;

    /**
     * These constants match the field names, for string-based criteria paths.
     */
    public static final String ALUMNO_CURSO = "alumnoCurso";
    public static final String MERITOS      = "meritos";
    public static final String PUNTUACIONES = "puntuaciones";
    public static final String ID           = "id";
}
