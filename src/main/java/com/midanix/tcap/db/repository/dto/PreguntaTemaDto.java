/*
 * Immutable value pairing a question id with its topic's chapter, title and order; orden is boxed,
 * so it can be null.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serial;
import java.io.Serializable;

import lombok.Value;

@Value
public class PreguntaTemaDto implements Serializable {

    @Serial
    private static final long serialVersionUID = 7332663779501366488L;

    Long idPregunta;
    int capituloTema;
    String tituloTema;
    Integer orden;

}
