/*
 * Immutable Serializable value carrying a Pregunta's own fields plus the flat ids, codes and names
 * of its Tema, Curso, Asignatura and Centro.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;

import lombok.Value;

/**
 * Lombok's all-args constructor takes the fields in declaration order, so reordering them changes
 * its signature.
 */
@Value
public class PreguntaDto implements Serializable {
    private static final long serialVersionUID = 3065761500012486784L;

    Long id;
    String cuestion;
    String idioma;
    String observaciones;
    int dificultad;
    TipoPregunta tipo;
    Long idTema;
    int capituloTema;
    String tituloTema;
    Long idCurso;
    String codigoCurso;
    Long idAsignatura;
    String codigoAsignatura;
    String nombreAsignatura;
    Long idCentro;
    String codigoCentro;
    String nombreCentro;
    Long respuestas;
}
