package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.CriterioEnExamen;
import com.midanix.tcap.db.entity.PreguntaDesarrolloEnExamen;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.entity.PreguntaEnExamenIdioma;
import com.midanix.tcap.db.entity.RespuestaEnExamen;
import com.midanix.tcap.db.entity.RespuestaEnExamenIdioma;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenCopiarDto;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Color;
import java.awt.Image;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.ImageIcon;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

public class PreguntaFindValue
	implements Comparable<PreguntaFindValue> {

	private boolean barajarRespuestas;
	private boolean invalida;
	private boolean latex;

	@Getter
	@Setter
	private BigDecimal valor;

	@Getter
	@Setter
	private Date fecha;

	@Getter
	@Setter
	private Image formula;

	@Getter
	@Setter
	private ImageIcon imagen;

	@Getter
	@Setter
	private Integer capitulo;

	@Getter
	@Setter
	private Integer dificultad;

	@Getter
	@Setter
	private Integer seleccion;

	@Getter
	@Setter
	private Integer numPregunta;

	@Getter
	@Setter
	private Integer correctas;

	@Getter
	@Setter
	private Integer numRespuestas;

	@Getter
	@Setter
	private Integer examenes;

	@Getter
	@Setter
	private Long id;

	@Getter
	@Setter
	private Long idAnterior;

	@Getter
	@Setter
	private Long idTema;

	@Getter
	@Setter
	private Long idPregunta;

	@Getter
	@Setter
	private Long idPreguntaDesarrollo;

	@Getter
	@Setter
	private Long orden;

	@Getter
	@Setter
	private LinkedHashMap<Long, RespuestaFindValue> respuestas;

	@Getter
	@Setter
	private Set<Integer> capitulos;

	@Getter
	@Setter
	private Set<CriterioEnExamen> criterios;

	@Getter
	@Setter
	private String cuestion;

	@Getter
	@Setter
	private String respuesta;

	@Getter
	@Setter
	private String letra;

	@Getter
	@Setter
	private String centro;

	@Getter
	@Setter
	private String asignatura;

	@Getter
	@Setter
	private String tema;

	@Getter
	@Setter
	private String observaciones;

	@Getter
	@Setter
	private String curso;

	@Getter
	@Setter
	private String tarea;

	@Getter
	@Setter
	private String pregunta;

	@Getter
	@Setter
	private String etiquetas;

	@Getter
	@Setter
	private String idioma;

	@Getter
	private String formulaSvg;

	@Getter
	@Setter
	private TipoPregunta tipo;

	public PreguntaFindValue() {
	}

	public PreguntaFindValue(Long idTema, Long id, String idioma) {
		super();
		this.setIdTema(idTema);
		this.setId(id);
		this.setIdioma(idioma);
	}

	public String getCapitulosTexto() {
		if ((capitulos != null) && (capitulos.size() != 0)) {
			String aux = "";

			for (Integer capitulo : capitulos) {
				if (aux.length() > 0) {
					aux += ", " + format(capitulo, false);
				} else {
					aux += format(capitulo, true);
				}
			}

			return aux;
		} else {
			return null;
		}
	}

	private String format(Integer capitulo, boolean espacio) {
		String aux = capitulo.toString();

		return ((aux.length() == 1) && espacio) ? (" " + aux) : aux;
	}

	public Image getFormulaAux() {
		if (formula == null) {
			return null;
		} else {
			ImageIcon aux = new ImageIcon(formula);

			return formula.getScaledInstance(aux.getIconWidth() / 4, aux.getIconHeight() / 4, Image.SCALE_FAST);
		}
	}

	public Image getFormulaAuxPpt() {
		if (formula == null) {
			return null;
		} else {
			ImageIcon aux = new ImageIcon(formula);

			return formula.getScaledInstance(aux.getIconWidth() / 2, aux.getIconHeight() / 2, Image.SCALE_FAST);
		}
	}

	public void setFormulaSvg(String formula, TCapMisc.Banda banda) {
		formulaSvg = TCapMisc.latex2Svg(formula, banda, Color.WHITE).getAbsolutePath();
	}

	@Override
	public int compareTo(PreguntaFindValue p) {
		if ((orden == null) || (p.orden == null)) {
			return MiscBase.compare(this.getId(), p.getId());
		} else {
			return MiscBase.compare(orden, p.orden);
		}
	}

	public PreguntaFindValue convert(PreguntaEnExamenDto dto) {
		setId(dto.getId());
		setCuestion(dto.getCuestion());
		setDificultad(dto.getDificultad());
		setCapitulo(dto.getCapitulo());
		setExamenes(dto.getNumExamenes().intValue());
		setNumRespuestas(dto.getNumRespuestas().intValue());
		setFecha(TCapMisc.toDate(dto.getFecha()));

		if (getExamenes() == 0) {
			setExamenes(null);
		}

		return this;
	}

	public PreguntaFindValue convert(PreguntaEnExamenCopiarDto dto) {
		setId(dto.getId());
		setCuestion(dto.getCuestion());
		setDificultad(dto.getDificultad());
		setSeleccion(getDificultad());
		setExamenes(dto.getNumExamenes().intValue());
		setNumRespuestas(dto.getNumRespuestas().intValue());
		setIdAnterior(dto.getIdAnterior());

		if (getExamenes() == 0) {
			setExamenes(null);
		}

		return this;
	}

	public PreguntaFindValue convert(PreguntaEnExamen p) {
		setId(p.getId());
		setCuestion(p.getCuestion());
		setLatex(p.isLatex());
		setInvalida(p.isInvalida());

		if (p.getImagen() != null) {
			setImagen(p.getImagen().getImagenIcon());
		}

		this.setRespuestas(new LinkedHashMap<>());

		for (RespuestaEnExamen r : p.getRespuestasOrdenadas()) {
			this.respuestas.put(r.getId(), new RespuestaFindValue(r.getId(), r.getTexto(), r.isLatex(), r.isCorrecta(), r.getImagen()));
		}

		setIdPregunta(p.getPregunta() == null ? null : p.getPregunta().getId());

		return this;
	}

	public PreguntaFindValue convertIdioma(PreguntaEnExamenIdioma p) {
		setId(p.getId());
		setCuestion(p.getCuestion());
		setLatex(p.isLatex());

		if (p.getImagen() != null) {
			setImagen(p.getImagen().getImagenIcon());
		}

		this.setRespuestas(new LinkedHashMap<>());

		for (RespuestaEnExamenIdioma r : p.getRespuestasOrdenadas()) {
			this.respuestas.put(r.getRespuestaEnExamen().getId(), new RespuestaFindValue(r.getId(), r.getTexto(), r.isLatex(), r.isCorrecta(), r.getImagen()));
		}

		setIdPregunta(p.getPreguntaEnExamen().getId());

		return this;
	}

	public PreguntaFindValue convert(PreguntaDesarrolloEnExamen p) {
		setId(p.getId());
		setCuestion(p.getCuestion());
		setLatex(p.isLatex());
		setNumPregunta(p.getOrden());

		if (p.getImagen() != null) {
			setImagen(p.getImagen().getImagenIcon());
		}

		setIdPregunta(p.getPregunta() == null ? null : p.getPregunta().getId());
		setCriterios(p.getCriterios());

		return this;
	}

	@Generated
	public boolean isBarajarRespuestas() {
		return this.barajarRespuestas;
	}

	@Generated
	public boolean isInvalida() {
		return this.invalida;
	}

	@Generated
	public boolean isLatex() {
		return this.latex;
	}

	@Generated
	public void setBarajarRespuestas(final boolean barajarRespuestas) {
		this.barajarRespuestas = barajarRespuestas;
	}

	@Generated
	public void setInvalida(final boolean invalida) {
		this.invalida = invalida;
	}

	@Generated
	public void setLatex(final boolean latex) {
		this.latex = latex;
	}
}
