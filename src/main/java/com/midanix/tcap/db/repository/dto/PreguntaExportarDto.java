/*
 * Carries one exported question row, optionally joined with one answer: the all-arguments
 * constructor fills both question and answer columns, while the six-argument constructor leaves
 * every answer field empty. The image getters return the processed bytes when present and
 * otherwise the original ones.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class PreguntaExportarDto implements Serializable {

    @Serial
    private static final long serialVersionUID = 8528765733511744781L;

    Long id;
    String cuestion;
    boolean latex;
    int dificultad;
    byte[] imagen;
    byte[] imagenOriginal;

    Long idRespuesta;
    String textoRespuesta;
    boolean correctaRespuesta;
    boolean latexRespuesta;
    byte[] imagenRespuesta;
    byte[] imagenRespuestaOriginal;

    /**
     * Question-only row: idRespuesta, textoRespuesta and both answer images stay null, and both
     * answer flags are false.
     */
    public PreguntaExportarDto(Long id, String cuestion, boolean latex, int dificultad, byte[] imagen, byte[] imagenOriginal) {
        this.id = id;
        this.cuestion = cuestion;
        this.latex = latex;
        this.dificultad = dificultad;
        this.imagen = imagen;
        this.imagenOriginal = imagenOriginal;
        this.idRespuesta = null;
        this.textoRespuesta = null;
        this.correctaRespuesta = false;
        this.latexRespuesta = false;
        this.imagenRespuesta = null;
        this.imagenRespuestaOriginal = null;
    }

    // Falls back to the original image when no processed image is present
    public byte[] getImagen() {
        return imagen == null ? imagenOriginal : imagen;
    }

    // Falls back to the original answer image when no processed image is present
    public byte[] getImagenRespuesta() {
        return imagenRespuesta == null ? imagenRespuestaOriginal : imagenRespuesta;
    }

}
