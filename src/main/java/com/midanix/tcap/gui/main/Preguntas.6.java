package com.midanix.tcap.gui.main;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.tcap.db.entity.Criterio;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaDesarrollo;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.PreguntaImagen;
import com.midanix.tcap.db.entity.image.RespuestaDesarrolloImagen;
import com.midanix.tcap.db.entity.image.RespuestaImagen;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.PreguntasBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.SeleccionarIdioma;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	protected PreguntaRepository preguntaRepository;

	protected Pregunta pregunta;

	protected PreguntaIdioma preguntaIdioma;

	private AplCheckboxList<String> lisTemas;

	private AplComboBox<CentroItemDto> cmbCentro;

	private AplComboBox<AsignaturaItemDto> cmbAsignatura;

	private AplComboBox<CursoItemDto> cmbCurso;

	private AplComboBox<TipoPregunta> cmbTipo;

	private AplComboBox<Integer> cmbDificultad;

	private AplImageField imgPregunta, imgRespuesta1;

	private AplTable tblCriterios;

	private AplTextArea texPreguntaTest, texPreguntaDesarrollo, texRespuestaDesarrollo;

	private AplTextField texRespuesta1;

	private HTMLEditorPane htmlPreguntaTest, htmlPreguntaDesarrollo, htmlRespuestaDesarrollo;

	protected JTabbedPane tabbedPane;

	private JToggleButton btnLatexPreguntaTest, btnLatexPreguntaDesarrollo, btnLatexRespuestaDesarrollo;

	protected AplTableModel modeloTemas, modeloCriterios;

	private final Map<String, Tema> hTemas = new Hashtable<>();

	private final AplImageField[] imagenesRespuestas = new AplImageField[5];

	private final AplTextField[] respuestas = new AplTextField[5];

	private final JCheckBox[] correctas = new JCheckBox[5];

	private final JToggleButton[] latex = new JToggleButton[5];

	private CursoItemDto cursoItemDto;

	private boolean cargando = false;

	private boolean seleccionarUltimo = true;

	private void cargarCentros() {
		cmbCentro.removeAllItems();

		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {

			@Override
			public List<CentroItemDto> construct() {
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				// With no centres the combo is left unselected and subjects are not loaded.
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
				} else {
					// The cargando flag stays set while the combo is filled, so listeners that
					// check it ignore the selection changes made while loading.
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					cargarAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		cmbCurso.removeAllItems();

		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {

			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(((AsignaturaItemDto) cmbAsignatura.getSelectedItem()).getId());
			}

			@Override
			public void finished(final List<CursoItemDto> lista) {
				// The flag stays on through selection and cargarTemas. A remembered course
				// (cursoItemDto) is selected first and then cleared. Otherwise the last course is
				// picked once, on the first load, and the first course after that.
				cargando = true;
				for (CursoItemDto dto : lista) {
					cmbCurso.addItem(dto);
				}
				if (cmbCurso.getItemCount() > 0) {
					if (cursoItemDto != null) {
						cmbCurso.setSelectedItem(cursoItemDto);
						cursoItemDto = null;
					} else if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbCurso);
						seleccionarUltimo = false;
					} else {
						cmbCurso.setSelectedIndex(0);
					}
					cargarTemas();
				}
				cargando = false;
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarDificultad() {
		cmbTipo.setSelectedItem(TipoPregunta.TEST);
		// The difficulty scale runs from 1 to 10, and 5 is selected as the default.
		for (int i = 1; i <= 10; i++) {
			cmbDificultad.addItem(i);
		}
		cmbDificultad.setSelectedItem(5);
	}

	private void cargarParametros() {
		PreguntasBean bean = (PreguntasBean) getBean(PreguntasBean.class);

		// The saved ids are left on the combos as client properties for later selection once their
		// items load.
		cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
	}

	private void cargarTemas() {
		hTemas.clear();

		AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso, Void>(CLASE + ".cargarTemas") {

			@Override
			public Curso construct() {
				// Reads the selected course inside the worker; with no selection the topic list
				// stays unchanged.
				return cmbCurso.getSelectedItem() == null ? null : cursoRepository.findById(((CursoItemDto) cmbCurso.getSelectedItem()).getId()).orElse(null);
			}

			@Override
			public void finished(final Curso curso) {
				if (curso != null) {
					List<String> titulos = new ArrayList<>();

					curso.getTemasOrdenados().forEach(t -> {
						titulos.add(t.getTitulo());
						hTemas.put(t.getTitulo(), t);
					});

					lisTemas.setCheckboxModel(titulos);
					// Creating a question is only enabled once the topics of a course are loaded.
					btnNuevo.setEnabled(true);

					seleccionarTemas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private boolean comprobarCampo(final JTextComponent componente) {
		if (componente.getText() == null || componente.getText().isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.campoVacio"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			componente.requestFocus();
			return false;
		}
		return true;
	}

	private boolean comprobarRespuestas() {
		if (preguntaIdioma != null) {
			for (int i = 0; i < respuestas.length; i++) {
				// In a translated question every enabled answer needs either text or an image, so
				// the translation keeps the same answers as the base question.
				if (respuestas[i].isEnabled() && respuestas[i].isEmpty() && imagenesRespuestas[i].getImageIcon() == null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaIdioma"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					respuestas[i].requestFocus();
					return false;
				}
			}
		}

		// Comprobar que no haya respuestas repetidas.
		for (int i = 0; i < respuestas.length; i++) {
			// A red background is the only sign of a repeated answer here, so this check depends
			// on whatever paints the fields with the error colour having run before saving.
			if (respuestas[i].getBackground().equals(AplTableCellRenderer.ERROR)) {
				tabbedPane.setSelectedIndex(0);
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestasRepetidas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				respuestas[i].requestFocus();
				return false;
			}
		}

		// Comprobar que si hay más de una respuesta correcta marcada, mostrar
		// un mensaje de aviso.
		int aux = 0;
		for (int i = 0; i < correctas.length; i++) {
			// The counter only advances on checked boxes, so the warning fires at the second
			// checked answer and focus goes to that answer's field.
			if (correctas[i].isSelected() && ++aux > 1) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaUnica"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				respuestas[i].requestFocus();
				return false;
			}
		}

		// Comprobar que haya al menos dos respuestas.
		aux = 0;
		for (int i = 0; i < respuestas.length; i++) {
			// An answer counts when it has text or an image, so an image-only answer is enough.
			// For example, two text answers plus one image answer make three.
			if (!respuestas[i].isEmpty() || imagenesRespuestas[i].getImageIcon() != null) {
				aux++;
			}
		}
		if (aux < 2) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.minimoRespuestas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			respuestas[1].requestFocus();
			return false;
		}

		// comprobar si se ha marcado alguna respuesta como válida
		for (int i = 0; i < respuestas.length; i++) {
			// A correct mark on an empty slot does not count; at least one filled answer must be
			// checked.
			if ((!respuestas[i].isEmpty() || imagenesRespuestas[i].getImageIcon() != null) && correctas[i].isSelected()) {
				return true;
			}
		}

		tabbedPane.setSelectedIndex(0);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaCorrecta"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
		texRespuesta1.requestFocus();
		return false;
	}

	private boolean comprobarLatex() {
		// LaTeX is validated here only when the MiKTeX configuration is not valid. In edit mode a
		// field is checked again only if its text differs from the stored one, while a new
		// question (ALTA) is always checked.
		if (!TCapMisc.isValidMiktexConfig()) {
			if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
				if (btnLatexPreguntaTest.isSelected() && (getEstado() == ALTA || !pregunta.getCuestion().equals(texPreguntaTest.getText()))
						&& !validarLatex(texPreguntaTest)) {
					return false;
				}
				Respuesta respuesta = null;
				// The loop stops at the first empty answer, so answers after a gap are not
				// validated.
				for (int i = 0; i < respuestas.length && !respuestas[i].isEmpty(); i++) {
					respuesta = ((Respuesta) respuestas[i].getClientProperty(""));
					if ((getEstado() == ALTA || (respuesta != null && !respuesta.getTexto().equals(respuestas[i].getText()))) && latex[i].isSelected() && !validarLatex(respuestas[i])) {
						return false;
					}
				}
			} else {
				if (btnLatexPreguntaDesarrollo.isSelected() && (getEstado() == ALTA || !pregunta.getCuestion().equals(texPreguntaDesarrollo.getText()))
						&& !validarLatex(texPreguntaDesarrollo)) {
					return false;
				}
				// In edit mode the development answer is only checked again when a stored text
				// exists and has changed. A null stored text skips validation.
				if (btnLatexRespuestaDesarrollo.isSelected() && (getEstado() == ALTA
						|| (pregunta.getRespuestaDesarrollo().getTexto() != null && !pregunta.getRespuestaDesarrollo().getTexto().equals(texRespuestaDesarrollo.getText())))
						&& !validarLatex(texRespuestaDesarrollo)) {
					return false;
				}
			}
		}
		return true;
	}

	private void establecerIdiomaBase() {
		TipoIdiomaHoja idioma = new SeleccionarIdioma(TCap.getInstance()).getIdioma();

		// Cancelling the dialog or choosing NINGUNO stores "no language" and stops asking again;
		// the repository is not touched in that case.
		if (idioma == null || idioma == TipoIdiomaHoja.NINGUNO) {
			// No ha seleccionado ningún idioma. Establecemos el idioma por
			// defecto, ningún idioma.
			UserData.getInstance().setIdiomaBase(TipoIdiomaHoja.NINGUNO);
			UserData.getInstance().setPreguntarIdioma(false);
			TCap.getInstance().guardarIdiomaBase();
			mostrarIdioma(false);
		} else {
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".establecerIdioma") {

				@Override
				public Boolean construct() throws Exception {
					// Sets the base language on the stored questions before the user setting is
					// saved, so the saved setting only changes after the update succeeds.
					preguntaRepository.setIdiomaBase(idioma.toValue());
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					if (data != null && data) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.actualizarIdioma"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						UserData.getInstance().setIdiomaBase(idioma);
						UserData.getInstance().setPreguntarIdioma(false);
						TCap.getInstance().guardarIdiomaBase();
						ajustarControles();
					}
				}
			};
			worker.queue(getContentPane());
		}
	}

	/**
	 * Builds the preview report only when the repository returns rows for the question; an empty
	 * or null list yields null instead of a report, so callers must handle a null print. The
	 * template switches between the single and two-column layout according to the user's
	 * double-column setting.
	 */
	private JasperPrint generarInforme(final Pregunta pregunta) throws JRException {
		List<PreguntaFindValue> lista = preguntaRepository.previsualizar(pregunta);

		if (lista != null && !lista.isEmpty()) {
			Map<String, Object> parametros = TCapMisc.getDefaultParameters();
			parametros.put("previsualizacion", Boolean.TRUE);
			parametros.put("ajustarAncho", UserData.getInstance().isAjustarAncho());

			return JasperFillManager.fillReport(
					getClass().getResourceAsStream("/jasper/" + (UserData.getInstance().isDobleColumna() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper")), parametros,
					new DataSource(lista));
		}
		return null;
	}

	private Criterio getCriterio(final int fila) {
		return (Criterio) modeloCriterios.getValueAt(fila, 3);
	}

	private String getDescripcionCriterio(final int fila) {
		return (String) tblCriterios.getValueAt(fila, 1);
	}

	private Pregunta getPreguntaIdiomaPrevisualizar() throws Exception {
		// Works on a clone so that putting the translated texts in place never changes the
		// question being edited. It assumes every answer has a RespuestaIdioma with the same
		// order; a missing one throws here.
		Pregunta aux = (Pregunta) pregunta.clone();
		aux.setCuestion(preguntaIdioma.getCuestion());
		RespuestaIdioma respuestaIdioma;
		for (Respuesta respuesta : aux.getRespuestas()) {
			respuestaIdioma = getRespuestaIdioma(respuesta);

			respuesta.setTexto(respuestaIdioma.getTexto());
			if (respuestaIdioma.getImagen() != null) {
				respuesta.setImagen(new RespuestaImagen(respuestaIdioma.getImagen().getImagen(), respuestaIdioma.getImagen().getOriginal()));
			}
		}

		return aux;
	}

	private Pregunta getPreguntaPrevisualizar() throws Exception {
		if (getEstado() == CONSULTA) {
			// In consultation nothing is read from the form; the stored question is shown, or its
			// translated copy if a language version is loaded.
			return preguntaIdioma == null ? pregunta : getPreguntaIdiomaPrevisualizar();
		} else {
			if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
				pregunta.setCuestion(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest.getText());
				pregunta.setLatex(btnLatexPreguntaTest.isSelected());
				// Answers are cleared before being rebuilt from the form, so the preview never
				// holds stale or duplicated answers.
				pregunta.removeAllRespuestas();

				actualizarRespuestas();
			} else {
				pregunta.setCuestion(btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo.getText() : htmlPreguntaDesarrollo.getText());
				RespuestaDesarrollo auxRespuestaDesarrollo = new RespuestaDesarrollo();
				auxRespuestaDesarrollo.setTexto(btnLatexRespuestaDesarrollo.isSelected() ? texRespuestaDesarrollo.getText() : htmlRespuestaDesarrollo.getText());
				if (imgRespuesta1.getDescription() != null) {
					auxRespuestaDesarrollo.setImagen(new RespuestaDesarrolloImagen(imgRespuesta1.getImageIcon(), imgRespuesta1.getOriginal()));
				}
				pregunta.setRespuestaDesarrollo(auxRespuestaDesarrollo);
			}

			if (imgPregunta.getDescription() != null) {
				pregunta.setImagen(new PreguntaImagen(imgPregunta.getImageIcon(), imgPregunta.getOriginal()));
			}

			return pregunta;
		}
	}

	private BigDecimal getPuntuacionCriterio(final int fila) {
		BigDecimal puntuacion = ((BigDecimal) tblCriterios.getValueAt(fila, 2));
		return puntuacion == null ? BigDecimal.ZERO : puntuacion;
	}

	private String getPuntuacionTotal() {
		// Returns null instead of "0" when a consulted question has no criteria. Otherwise the sum
		// comes from the stored criteria in consultation and from the table rows while editing,
		// where an empty score cell counts as zero.
		if (getEstado() == CONSULTA && pregunta.getCriterios().isEmpty()) {
			return null;
		}

		BigDecimal total = BigDecimal.ZERO;
		if (getEstado() == CONSULTA) {
			for (Criterio cri : pregunta.getCriterios()) {
				total = total.add(cri.getPuntuacion());
			}
		} else if (getEstado() == EDICION || getEstado() == ALTA) {
			for (int i = 0; i < tblCriterios.getRowCount(); i++) {
				total = total.add(getPuntuacionCriterio(i));
			}
		}

		return MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas().intValue(), total);
	}

	private RespuestaIdioma getRespuestaIdioma(final Respuesta respuesta) {
		if (preguntaIdioma == null || preguntaIdioma.getRespuestas() == null || preguntaIdioma.getRespuestas().size() == 0) {
			return null;
		} else {
			for (RespuestaIdioma rid : preguntaIdioma.getRespuestas()) {
				// Translated answers are matched to base answers by their order value, not by
				// their position in the list.
				if (rid.getOrden() == respuesta.getOrden()) {
					return rid;
				}
			}
		}
		return null;
	}

	private Tema getTema(final int fila) {
		return (Tema) modeloTemas.getValueAt(fila, 4);
	}

	private Long getTemaSeleccionadoId() {
		// A topic id is returned only when exactly one topic is checked; with zero or several
		// checked the result is null.
		return lisTemas.getSelectedCheckboxsCount() == 1 ? hTemas.get(lisTemas.getItem(lisTemas.getLastSelectedIndex())).getId() : null;
	}

	private String getTextoRespuesta(final Respuesta respuesta, final RespuestaIdioma respuestaIdioma) {
		String texto = respuestaIdioma == null ? respuesta.getTexto() : respuestaIdioma.getTexto();
		// The "#onlyImage" marker means the answer has only an image. While editing it is shown as
		// an empty text, and elsewhere as the bundle text whose key is the marker without its
		// leading '#'.
		if ("#onlyImage".equals(texto)) {
			return getEstado() == EDICION ? null : Misc.getBundle("#onlyImage".substring(1));
		}

		return getEstado() == CONSULTA ? Misc.html2text(texto) : texto;
	}

	private void guardarParametros() {
		PreguntasBean bean = new PreguntasBean();

		// An index of -1 means nothing is selected, and it is saved as a null id.
		bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : ((CentroItemDto) cmbCentro.getSelectedItem()).getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : ((AsignaturaItemDto) cmbAsignatura.getSelectedItem()).getId());
		bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : ((CursoItemDto) cmbCurso.getSelectedItem()).getId());

		Misc.saveBean(ficheroBean, bean);
	}

}
