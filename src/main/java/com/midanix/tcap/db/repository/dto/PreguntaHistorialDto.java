/*
 * Builds one question-history row from a native query Tuple, reading each column by alias and
 * turning ids into Long values and the timestamp into date and time strings.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;

import javax.persistence.Tuple;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class PreguntaHistorialDto implements Serializable {

    @Serial
    private static final long serialVersionUID = 3065761500012486784L;

    Long id;
    TipoPregunta tipo;
    String cuestion;
    String usuario;
    String fecha;
    String hora;
    int orden;
    Long idTema;
    String tituloTema;
    String codigoCurso;
    String codigoAsignatura;
    String codigoCentro;

    public PreguntaHistorialDto(Tuple tuple) {
        // Ids arrive as BigInteger and are narrowed with longValue, so a null id throws
        // NullPointerException and any other type throws ClassCastException.
        this.id = ((BigInteger) tuple.get("id")).longValue();
        // String.valueOf turns a null tipo into the text "null" before TipoPregunta.fromValue maps
        // it.
        this.tipo = TipoPregunta.fromValue(String.valueOf(tuple.get("tipo")));
        this.cuestion = (String) tuple.get("cuestion");
        this.usuario = (String) tuple.get("usuario");
        // The same fecha timestamp feeds both the date string here and the time string on the next
        // line.
        this.fecha = TCapMisc.formatTimestampToDate((Timestamp) tuple.get("fecha"));
        this.hora = TCapMisc.formatTimestampToTime((Timestamp) tuple.get("fecha"));
        // Unboxing into int means a null orden throws NullPointerException.
        this.orden = (Integer) tuple.get("orden");
        this.idTema = ((BigInteger) tuple.get("idTema")).longValue();
        this.tituloTema = (String) tuple.get("tituloTema");
        this.codigoCurso = (String) tuple.get("codigoCurso");
        this.codigoAsignatura = (String) tuple.get("codigoAsignatura");
        this.codigoCentro = (String) tuple.get("codigoCentro");
    }

}
