package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.TipoMerito;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la Entidad MeritoDet
 */
@StaticMetamodel(MeritoDet.class)
@SuppressWarnings("unused")
public abstract class MeritoDet_ {
    /** Descripcion */
    public static volatile SingularAttribute<MeritoDet, String> descripcion;

    /** PuntuacionMinima */
    public static volatile SingularAttribute<MeritoDet, BigDecimal> puntuacionMinima;

    /** Tipo */
    public static volatile SingularAttribute<MeritoDet, TipoMerito> tipo;

    /** Agrupar */
    public static volatile SingularAttribute<MeritoDet, Boolean> agrupar;

    /** PuntuacionDiaria */
    public static volatile SingularAttribute<MeritoDet, BigDecimal> puntuacionDiaria;

    /** PuntuacionMaxima */
    public static volatile SingularAttribute<MeritoDet, BigDecimal> puntuacionMaxima;

    /** PuntuacionHora */
    public static volatile SingularAttribute<MeritoDet, BigDecimal> puntuacionHora;

    /** Merito */
    public static volatile SingularAttribute<MeritoDet, Merito> merito;

    /** Puntuacion */
    public static volatile SingularAttribute<MeritoDet, BigDecimal> puntuacion;

    /** PuntuacionAnual */
    public static volatile SingularAttribute<MeritoDet, BigDecimal> puntuacionAnual;

    /** Id */
    public static volatile SingularAttribute<MeritoDet, Long> id;

    /** Orden */
    public static volatile SingularAttribute<MeritoDet, Integer> orden;

    /** Valorar */
    public static volatile SingularAttribute<MeritoDet, Boolean> valorar;

    /** Nombre del atributo Descripcion */
    public static final String DESCRIPCION = "descripcion";

    /** Nombre del atributo PuntuacionMinima */
    public static final String PUNTUACION_MINIMA = "puntuacionMinima";

    /** Nombre del atributo Tipo */
    public static final String TIPO = "tipo";

    /** Nombre del atributo Agrupar */
    public static final String AGRUPAR = "agrupar";

    /** Nombre del atributo PuntuacionDiaria */
    public static final String PUNTUACION_DIARIA = "puntuacionDiaria";

    /** Nombre del atributo PuntuacionMaxima */
    public static final String PUNTUACION_MAXIMA = "puntuacionMaxima";

    /** Nombre del atributo PuntuacionHora */
    public static final String PUNTUACION_HORA = "puntuacionHora";

    /** Nombre del atributo Merito */
    public static final String MERITO = "merito";

    /** Nombre del atributo Puntuacion */
    public static final String PUNTUACION = "puntuacion";

    /** Nombre del atributo PuntuacionAnual */
    public static final String PUNTUACION_ANUAL = "puntuacionAnual";

    /** Nombre del atributo Id */
    public static final String ID = "id";

    /** Nombre del atributo Orden */
    public static final String ORDEN = "orden";

    /** Nombre del atributo Valorar */
    public static final String VALORAR = "valorar";
}
