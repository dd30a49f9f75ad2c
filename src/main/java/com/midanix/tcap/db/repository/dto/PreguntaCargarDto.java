/*
 * Carries one flattened Pregunta row joined either to one answer or to one grading criterion,
 * immutable through Lombok @Value. The answer constructor sets the criterion fields to -1 and
 * null. The criterion constructor sets the answer fields to false, -1 and null. So under these
 * constructors, ordenRespuesta or ordenCriterio is -1 for the side a row does not carry. The two
 * image getters return the image field when it is set and otherwise its Original counterpart.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class PreguntaCargarDto implements Serializable {
	private static final long serialVersionUID = -7553182383989090268L;

	Long id;
	
	String cuestion;

	boolean barajar;
	boolean latex;
	TipoPregunta tipo;
	byte[] imagen;
	byte[] imagenOriginal;
	
	int ordenRespuesta;
	String textoRespuesta;
	boolean correctaRespuesta;
	boolean latexRespuesta;
	byte[] imagenRespuesta;
	byte[] imagenRespuestaOriginal;
	
	Integer ordenCriterio;
	String descripcionCriterio;
	BigDecimal puntuacionCriterio;
	
	
	
	
	/**
	 * Answer-row form: it takes every question and answer value and leaves the criterion fields
	 * empty.
	 */
	public PreguntaCargarDto(Long id, String cuestion, boolean barajar, boolean latex, TipoPregunta tipo,
			byte[] imagen, byte[] imagenOriginal, int ordenRespuesta, String textoRespuesta, boolean correctaRespuesta,
			boolean latexRespuesta, byte[] imagenRespuesta, byte[] imagenRespuestaOriginal) {
		super();
		this.id = id;
		this.cuestion = cuestion;
		this.barajar = barajar;
		this.latex = latex;
		this.tipo = tipo;
		this.imagen = imagen;
		this.imagenOriginal = imagenOriginal;
		this.ordenRespuesta = ordenRespuesta;
		this.textoRespuesta = textoRespuesta;
		this.correctaRespuesta = correctaRespuesta;
		this.latexRespuesta = latexRespuesta;
		this.imagenRespuesta = imagenRespuesta;
		this.imagenRespuestaOriginal = imagenRespuestaOriginal;
		// The -1 is autoboxed into the Integer field and marks that no criterion is present.
		this.ordenCriterio = -1;
		this.descripcionCriterio = null;
		this.puntuacionCriterio = null;
	}
	
	
	
	
	/**
	 * Criterion-row form: it takes no barajar, so shuffling is always false for these rows.
	 */
	public PreguntaCargarDto(Long id, String cuestion, boolean latex, TipoPregunta tipo, byte[] imagen,
			byte[] imagenOriginal, Integer ordenCriterio, String descripcionCriterio, BigDecimal puntuacionCriterio) {
		super();
		this.id = id;
		this.cuestion = cuestion;
		this.latex = latex;
		this.tipo = tipo;
		this.imagen = imagen;
		this.imagenOriginal = imagenOriginal;
		this.ordenCriterio = ordenCriterio;
		this.descripcionCriterio = descripcionCriterio;
		this.puntuacionCriterio = puntuacionCriterio;

		this.barajar = false;
		// The answer order uses the same -1 marker as ordenCriterio in the answer-row form.
		this.ordenRespuesta = -1;
		this.textoRespuesta = null;
		this.correctaRespuesta = false;
		this.latexRespuesta = false;
		this.imagenRespuesta = null;
		this.imagenRespuestaOriginal = null;
	}




	/**
	 * Lombok does not generate a getter that already exists. For example, if imagen is null and
	 * imagenOriginal is set, this returns imagenOriginal; if both are null, it returns null.
	 */
	public byte[] getImagen() {
		return (imagen == null)? imagenOriginal : imagen;
	}
	
	
	
	public byte[] getImagenRespuesta() {
		return (imagenRespuesta == null)? imagenRespuestaOriginal : imagenRespuesta;
	}
}
