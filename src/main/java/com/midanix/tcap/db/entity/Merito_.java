package com.midanix.tcap.db.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la Entidad Merito
 */
@StaticMetamodel(Merito.class)
@SuppressWarnings("unused")
public abstract class Merito_ {
    /** Codigo */
    public static volatile SingularAttribute<Merito, String> codigo;

    /** Curso */
    public static volatile SingularAttribute<Merito, Curso> curso;

    /** Centro */
    public static volatile SingularAttribute<Merito, Centro> centro;

    /** Detalles */
    public static volatile SetAttribute<Merito, MeritoDet> detalles;

    /** Id */
    public static volatile SingularAttribute<Merito, Long> id;

    /** Nombre */
    public static volatile SingularAttribute<Merito, String> nombre;

    /** Nombre del atributo Codigo */
    public static final String CODIGO = "codigo";

    /** Nombre del atributo Curso */
    public static final String CURSO = "curso";

    /** Nombre del atributo Centro */
    public static final String CENTRO = "centro";

    /** Nombre del atributo Detalles */
    public static final String DETALLES = "detalles";

    /** Nombre del atributo Id */
    public static final String ID = "id";

    /** Nombre del atributo Nombre */
    public static final String NOMBRE = "nombre";
}
