/*
 * Builds one imported question from text fields. The question and answer setters strip a trailing
 * quote, detect and remove a LaTeX prefix defined in ImportExporter, and add answers under
 * sequential integer keys, with a parallel map of LaTeX flags. The English-named setters only
 * delegate to the Spanish ones, and clone duplicates each answer array.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.model.FindValue;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

public class PreguntaImporter
	extends FindValue
	implements Cloneable {

	private static final long serialVersionUID = -4447814206462909206L;

	public static final String PREGUNTA = "Q";
	/**
	 * Answer type tags, stored as element 0 of each answer array.
	 */
	public static final String RES_CORRECTA = "A+";
	public static final String RES_INCORRECTA = "A";

	@Getter
	@Setter
	private Boolean latex;

	@Getter
	private String pregunta;

	@Getter
	@Setter
	private String etiquetas;

	@Getter
	@Setter
	private String tipo;

	private Integer dificultad;

	@Getter
	@Setter
	private byte[] imagen;

	@Getter
	@Setter
	private List<Long> temas;

	@Getter
	@Setter
	private Map<Integer, String[]> respuestas = new HashMap<>();

	@Getter
	@Setter
	private Map<Integer, Boolean> respuestaLatex = new HashMap<>();

	@Getter
	@Setter
	private Map<Integer, ImageIcon> respuestaImagen = new HashMap<>();

	public void setPregunta(String pregunta) {
		pregunta = pregunta.trim();

		if (pregunta.endsWith("\"")) {
			pregunta = pregunta.substring(0, pregunta.length() - 1);
		}

		if (pregunta.startsWith(ImportExporter.ES_LATEX_DOBLE)) {
			setLatex(true);

			// The double prefix also rewrites each literal \$ in the rest of the text as \$\$.
			pregunta = pregunta.substring(ImportExporter.ES_LATEX_DOBLE.length()).replace("\\$", "\\$\\$");
		} else if (pregunta.startsWith(ImportExporter.ES_LATEX)) {
			setLatex(true);

			pregunta = pregunta.substring(ImportExporter.ES_LATEX.length());
		} else {
			setLatex(false);
		}

		// When the text fails TCapMisc's check, every "<" is escaped as &lt;.
		if (!TCapMisc.comprobarTextoExamen(pregunta)) {
			pregunta = pregunta.replaceAll("\\<", "&lt;");
		}

		this.pregunta = pregunta.trim();
	}

	public Integer getValorDificultad() {
		return dificultad;
	}

	public void setValorDificultad(Integer valor) {
		this.dificultad = valor;
	}

	public String getDificultad() {
		return dificultad == null ? null : dificultad.toString();
	}

	public void setDificultad(String dificultad) {
		// Null or empty text keeps the previous difficulty, and non-numeric text makes
		// Integer.valueOf throw NumberFormatException.
		if ((dificultad == null) || (dificultad.length() <= 0)) {
			return;
		} else {
			this.dificultad = Integer.valueOf(dificultad);
		}
	}

	public void setTema(Long tema) {
		// The list is created even when tema is null, and a null tema is then skipped.
		if (this.temas == null) {
			this.temas = new ArrayList<>();
		}

		if (tema != null) {
			this.temas.add(tema);
		}
	}

	public void setRespuesta(String respuesta) {
		if (respuestas == null) {
			// If the answers map was set to null, the LaTeX-flag map is reset too, so their keys
			// stay in step.
			respuestas = new HashMap<>();
			respuestaLatex = new HashMap<>();
		}

		if (respuesta == null) {
			return;
		} else {
			// getTexto drops the marker, but getTipo reads the untrimmed-marker string: "=Paris"
			// stores {"A+", "Paris"} and "~Rome" stores {"A", "Rome"}.
			String aux = getTexto(respuesta.trim());

			if (aux.endsWith("\"")) {
				aux = aux.substring(0, aux.length() - 1);
			}

			boolean esFormula = false;

			if (aux.startsWith(ImportExporter.ES_LATEX_DOBLE)) {
				aux = aux.substring(ImportExporter.ES_LATEX_DOBLE.length()).replace("\\$", "\\$\\$");
				esFormula = true;
			} else if (aux.toString().startsWith(ImportExporter.ES_LATEX)) {
				aux = aux.substring(ImportExporter.ES_LATEX.length());
				esFormula = true;
			}

			// Keys run 0, 1, 2… in call order, as long as entries are only added here.
			int index = respuestas.size();

			respuestas.put(index, new String[] { getTipo(respuesta.trim()), aux.trim() });

			respuestaLatex.put(index, esFormula);
		}
	}

	// A leading "=" marks the correct answer
	private String getTipo(String s) {
		return s.startsWith("=") ? RES_CORRECTA : RES_INCORRECTA;
	}

	private String getTexto(String s) {
		return (s.startsWith("=") || s.startsWith("~")) ? s.substring(1) : s;
	}

	public void setQuestion(String question) {
		setPregunta(question);
	}

	public void setAnswer(String answer) {
		setRespuesta(answer);
	}

	public void setDifficulty(String difficulty) {
		setDificultad(difficulty);
	}

	public void setTags(String tags) {
		setEtiquetas(tags);
	}

	@Override
	public PreguntaImporter clone() {
		PreguntaImporter aux = new PreguntaImporter();
		Map<Integer, String[]> auxRespuestas = new HashMap<>();

		aux.setLatex(latex);
		// Assigned directly because setPregunta would trim, escape and reset latex a second time.
		aux.pregunta = pregunta;
		aux.setEtiquetas(etiquetas);
		aux.setTipo(tipo);
		aux.setValorDificultad(dificultad);
		aux.setImagen(imagen);
		// The temas list and both answer maps set below are shared with the clone, while each
		// answer array is copied.
		aux.setTemas(temas);

		for (Integer key : respuestas.keySet()) {
			auxRespuestas.put(key, respuestas.get(key).clone());
		}

		aux.setRespuestas(auxRespuestas);
		aux.setRespuestaLatex(respuestaLatex);
		aux.setRespuestaImagen(respuestaImagen);

		return aux;
	}
}
