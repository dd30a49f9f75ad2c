/*
 * JPA static metamodel of the question entity. When the persistence unit starts, the provider
 * populates each volatile attribute, so Criteria queries can name fields with compile-time types
 * instead of raw strings. The constants below repeat the same names for APIs that take a path
 * string. The class holds no data of its own, only these references, and none of them is usable
 * before the provider has set it.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.PreguntaImagen;
import com.midanix.tcap.db.type.TipoPregunta;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Pregunta.class)
public abstract class Pregunta_ {

    public static volatile SingularAttribute<Pregunta, Integer> estadisticaAcierto;
    public static volatile SingularAttribute<Pregunta, TipoPregunta> tipo;
    public static volatile SingularAttribute<Pregunta, Date> fechaModificacion;
    /**
     * SetAttribute marks a collection-valued association. Joining through criterios, respuestas,
     * etiquetas or temas in a Criteria query yields one result row per element unless the query is
     * made distinct.
     */
    public static volatile SetAttribute<Pregunta, Criterio> criterios;
    public static volatile SingularAttribute<Pregunta, String> cuestion;
    /**
     * imagen and respuestaDesarrollo are single-valued associations, so a path through either one
     * reaches at most one related entity.
     */
    public static volatile SingularAttribute<Pregunta, PreguntaImagen> imagen;
    public static volatile SingularAttribute<Pregunta, String> idioma;
    public static volatile SingularAttribute<Pregunta, Integer> estadisticaTotal;
    public static volatile SingularAttribute<Pregunta, Boolean> latex;
    public static volatile SingularAttribute<Pregunta, RespuestaDesarrollo> respuestaDesarrollo;
    public static volatile SingularAttribute<Pregunta, Boolean> barajar;
    public static volatile SetAttribute<Pregunta, Respuesta> respuestas;
    public static volatile SingularAttribute<Pregunta, Boolean> basica;
    public static volatile SetAttribute<Pregunta, Etiqueta> etiquetas;
    public static volatile SingularAttribute<Pregunta, String> observaciones;
    public static volatile SingularAttribute<Pregunta, Long> id;
    /**
     * temas leads to the PreguntaTema link entity rather than straight to Tema. Reaching a topic
     * therefore takes two steps: temas, then that entity's tema attribute.
     */
    public static volatile SetAttribute<Pregunta, PreguntaTema> temas;
    public static volatile SingularAttribute<Pregunta, Integer> dificultad;
    /**
     * Each constant equals the name of its attribute field, so root.get(TIPO) and root.get(tipo)
     * address the same field.
     */
    public static final String ESTADISTICA_ACIERTO = "estadisticaAcierto";
    public static final String TIPO = "tipo";
    public static final String FECHA_MODIFICACION = "fechaModificacion";
    public static final String CRITERIOS = "criterios";
    public static final String CUESTION = "cuestion";
    public static final String IMAGEN = "imagen";
    public static final String IDIOMA = "idioma";
    public static final String ESTADISTICA_TOTAL = "estadisticaTotal";
    public static final String LATEX = "latex";
    public static final String RESPUESTA_DESARROLLO = "respuestaDesarrollo";
    public static final String BARAJAR = "barajar";
    public static final String RESPUESTAS = "respuestas";
    public static final String BASICA = "basica";
    public static final String ETIQUETAS = "etiquetas";
    public static final String OBSERVACIONES = "observaciones";
    public static final String ID = "id";
    public static final String TEMAS = "temas";
    public static final String DIFICULTAD = "dificultad";
}
