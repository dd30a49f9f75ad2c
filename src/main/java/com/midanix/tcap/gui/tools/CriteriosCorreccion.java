/*
 * Shows a dialog for editing a Formula's correction criterion and trying it out on sample data
 * before saving. There are five criterion kinds: standard, parameters, formula, specific and
 * advanced, and a radio group chooses one. CriterioItemHandler swaps the matching card into
 * pnlCriterio and the matching test card into pnlPruebas, so cargarCriterios, guardarFormula,
 * comprobar and setFoco all branch on which radio is selected. The simple test grid has six rows
 * of hits, misses and blanks, and each row is scored by a scratch Formula. The advanced grid is a
 * five-question by five-student matrix that ExamenRepository runs through the JavaScript
 * criterion. The test inputs are loaded from a ProbarCriterioBean when the dialog opens and are
 * written back in salir.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField.DocumentType;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoParametro;
import com.midanix.tcap.gui.beans.ProbarCriterioBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own dialog instance, which matches the per-Formula
 * state held in the final formula field.
 */
@Component
@Scope("prototype")
public class CriteriosCorreccion extends AbstractAplDialog {
	private static final long serialVersionUID = 7945044147768477085L;
	/**
	 * Card names passed to CardLayout.show; they must equal the card constraints given to the
	 * panels in the layout file, or show does nothing.
	 */
	private static final String CARD_ESTANDAR = "cardEstandar";
	private static final String CARD_PARAMETROS = "cardParametros";
	private static final String CARD_FORMULA = "cardFormula";
	private static final String CARD_ESPECIFICO = "cardEspecifico";
	private static final String CARD_AVANZADO = "cardAvanzado";
	private static final String CARD_PROBAR = "cardProbar";
	private static final String CARD_PROBAR_AVANZADO = "cardProbarAvanzado";
	/**
	 * Default expression restored by btnRestablecerFormula and used when the formula has none.
	 * comprobar rejects a zero P whenever the text contains P, because this expression divides by
	 * P.
	 */
	public static final String FORMULA = "(C - (E / P)) * V / N";
	/**
	 * Value put into the P and penalty fields when the loaded formula has a zero
	 * penalizacionFallo.
	 */
	public static final BigDecimal VALOR_P = new BigDecimal(3);
	/**
	 * Default advanced script. For each student and question it adds 10/PREGUNTAS when
	 * CORRECTAS[j] is 0 or the matrix cell is 1, and subtracts 10/PREGUNTAS/(RESPUESTAS[j]-1) when
	 * the cell is -1. With 5 questions of 4 answers, a right answer adds 2 and a wrong one
	 * subtracts 2/3.
	 */
	public static final String FORMULA_AVANZADO = "var i, j;\n"
			+ "for (i = 0; i < ALUMNOS; i++) {\n"
			+ "\tNOTAS[i] = 0;\n"
			+ "\tfor (j = 0; j < PREGUNTAS; j++) {\n"
			+ "\t\tif (CORRECTAS[j] == 0) {\n"
			+ "\t\t\tNOTAS[i] += 10/PREGUNTAS;\n"
			+ "\t\t} else if (MATRIZ[i][j] == 1) {\n"
			+ "\t\t\tNOTAS[i] += 10/PREGUNTAS;\n"
			+ "\t\t} else if (MATRIZ[i][j] == -1 ) {\n"
			+ "\t\t\tNOTAS[i] -= 10/PREGUNTAS/(RESPUESTAS[j]-1);\n"
			+ "\t\t}\n"
			+ "\t}\n"
			+ "} ;";

	/**
	 * Used to save the exam when the criterion is accepted, and to prepare and run the advanced
	 * script during tests.
	 */
	@Autowired
	private ExamenRepository examenRepository;

	/**
	 * Minimum grade on the standard card. Each card has its own copy of shared Formula properties,
	 * such as notaMinima in three fields, and guardarFormula reads only the copy on the selected
	 * card.
	 */
	private AplDecimalField texCalificacionMinimaE;
	private AplDecimalField texValorP;
	private AplDecimalField texValorF;
	private AplDecimalField texValorV;
	private AplDecimalField texCalificacionMinimaF;
	private AplDecimalField texPenalizacionIncorrectas;
	private AplDecimalField texPenalizacionBlanco;
	/**
	 * Weight fields take negative integers only, through setNegative and the "#0" mask.
	 * guardarFormula parses them with Integer.valueOf, and comprobar rejects values below -1.
	 */
	private AplDecimalField texPesosIncorrectas;
	private AplDecimalField texPesosBlanco;
	private AplDecimalField texCalificacionMaxima;
	private AplDecimalField texCalificacionMinimaP;
	private AplDecimalField texMaximaSuspenso;
	private AplDecimalField texPenalizacion;
	private AplTextArea texFormulaAvanzado;
	private AplTextField texFormula;
	private AplTextField texValorN;
	private AplTextField texMinimoCorrectas;
	private AplTextField texCorte;
	private AplTextField texTotal;
	private AplTextField texRespuestas;
	/**
	 * Each group is taken from its first radio's model in iniciarComponentes; MiscComponent reads
	 * and sets the enum value bound to each radio through these groups.
	 */
	private ButtonGroup grpCriterios;
	private ButtonGroup grpParametros;
	private ButtonGroup grpInvalidadas;
	private JButton btnRestablecerFormula;
	private JButton btnCalcular;
	private JButton btnLimpiar;
	private JButton btnRestablecerAvanzado;
	private JButton btnCalcularAvanzado;
	private JButton btnLimpiarAvanzado;
	private JButton btnAceptar;
	private JCheckBox chkPenalizacion;
	private JPanel pnlCriterio;
	private JPanel pnlPruebas;
	private JRadioButton radEstandar;
	protected JRadioButton radParametros;
	private JRadioButton radFormula;
	private JRadioButton radEspecifico;
	protected JRadioButton radAvanzado;
	private JRadioButton radPenalizacion;
	private JRadioButton radPesos;
	private JRadioButton radElimina;
	/**
	 * One handler instance is shared by all five criterion radios, so every switch runs the same
	 * card, focus and default-value logic.
	 */
	private final CriterioItemHandler criterioItemHandler = new CriterioItemHandler();
	private final ParametroItemHandler parametroItemHandler = new ParametroItemHandler();

	/**
	 * Formula being edited; it is filled from the fields only on accept or on expression
	 * validation, while tests use a scratch Formula.
	 */
	private final Formula formula;
	/**
	 * Six rows of the simple test grid; aciertos, fallos, blancos and nota share an index, and a
	 * row counts as used when its aciertos field has text.
	 */
	private final AplTextField aciertos[] = new AplTextField[6];
	private final AplTextField fallos[] = new AplTextField[6];
	private final AplTextField blancos[] = new AplTextField[6];
	private final AplDecimalField nota[] = new AplDecimalField[6];
	/**
	 * One checkbox per question of the advanced grid; each stores its index as a client property
	 * so habilitarPregunta can find its row.
	 */
	private final JCheckBox valida[] = new JCheckBox[5];
	/**
	 * Indexed [question][student]: the first index matches lblPregunta 1–5 and the second matches
	 * student letters A–E, as the field names built in iniciarComponentes show.
	 */
	private final AplTextField preguntas[][] = new AplTextField[5][5];
	private final AplTextField respuesta[] = new AplTextField[5];
	private final AplTextField correcta[] = new AplTextField[5];
	private final AplDecimalField notaAvanzado[] = new AplDecimalField[5];

	/**
	 * The order matters: iniciarComponentes must fill the fields before they go into the focus
	 * traversal array. ajustarControles then sets the initial focus, and cargarDatos loads the
	 * formula and the saved test inputs last.
	 */
	public CriteriosCorreccion(final Window owner, final Formula formula) {
		super(owner, "jfd/CriteriosCorreccion.jfd", "CriteriosCorreccion");

		this.formula = formula;
		iniciarComponentes();

		// The traversal order walks the advanced matrix by student column (preguntas[0..4][0],
		// then [0..4][1] and so on), so Enter or Tab moves down one student's answers before going
		// to the next student.
		setFocusTraversalPolicy(
				new java.awt.Component[] { radEstandar, texCalificacionMinimaE, texFormula, texValorP, texValorF, texValorV,
						texValorN, chkPenalizacion, texCalificacionMinimaF, radPenalizacion,
						texPenalizacionIncorrectas, texPenalizacionBlanco, texPesosIncorrectas, texPesosBlanco,
						texCalificacionMaxima, texCalificacionMinimaP, texMinimoCorrectas, texMaximaSuspenso,
						texPenalizacion, texCorte, texTotal, texFormulaAvanzado, radElimina, aciertos[0], fallos[0],
						blancos[0], aciertos[1], fallos[1], blancos[1], aciertos[2], fallos[2], blancos[2], aciertos[3],
						fallos[3], blancos[3], aciertos[4], fallos[4], blancos[4], aciertos[5], fallos[5], blancos[5],
						texRespuestas, preguntas[0][0], preguntas[1][0], preguntas[2][0], preguntas[3][0], preguntas[4][0],
						preguntas[0][1], preguntas[1][1], preguntas[2][1], preguntas[3][1], preguntas[4][1],
						preguntas[0][2], preguntas[1][2], preguntas[2][2], preguntas[3][2], preguntas[4][2],
						preguntas[0][3], preguntas[1][3], preguntas[2][3], preguntas[3][3], preguntas[4][3],
						preguntas[0][4], preguntas[1][4], preguntas[2][4], preguntas[3][4], preguntas[4][4],
						respuesta[0], respuesta[1], respuesta[2], respuesta[3], respuesta[4], correcta[0],
						correcta[1], correcta[2], correcta[3], correcta[4] });
		ajustarControles();
		cargarDatos();
	}

	/**
	 * Dispatches button clicks and the valida checkboxes, which register this dialog as their
	 * ActionListener. The superclass handles its own sources first.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		// The restore buttons reset the text to the built-in default and give focus back to the
		// editor, so the user can go on typing.
		if (e.getSource() == btnRestablecerFormula) {
			texFormula.setText(FORMULA);
			texFormula.requestFocus();
		} else if (e.getSource() == btnCalcular) {
			btnCalcularActionPerformed();
		} else if (e.getSource() == btnLimpiar) {
			btnLimpiarActionPerformed();
		} else if (e.getSource() == btnRestablecerAvanzado) {
			texFormulaAvanzado.setText(FORMULA_AVANZADO);
			texFormulaAvanzado.requestFocus();
		} else if (e.getSource() == btnLimpiarAvanzado) {
			btnLimpiarAvanzadoActionPerformed();
		} else if (e.getSource() == btnCalcularAvanzado) {
			btnCalcularAvanzadoActionPerformed();
		} else if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		} else if (Arrays.asList(valida).contains(e.getSource())) {
			habilitarPregunta((JCheckBox) e.getSource());
		}
	}

	@Override
	public void salir() {
		guardarParametros();
		dispose();
	}

	@Override
	public void setFoco() {
		if (radEstandar.isSelected()) {
			texCalificacionMinimaE.requestFocus();
		} else if (radParametros.isSelected()) {
			if (radPenalizacion.isSelected()) {
				texPenalizacionIncorrectas.requestFocus();
			} else {
				texPesosIncorrectas.requestFocus();
			}
		} else if (radFormula.isSelected()) {
			texFormula.requestFocus();
		} else if (radEspecifico.isSelected()) {
			texPenalizacion.requestFocus();
		} else {
			texFormulaAvanzado.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		// Runs the superclass setup first and then sets the initial focus from the current radio
		// state.
		super.ajustarControles();
		MiscComponent.setFocusEnter(this, true);
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	@Override
	protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/**
	 * Looks up each component by name in the layout loaded by the constructor and binds many of
	 * them to Formula, Correccion or Nota properties. The five criterion radios each carry their
	 * TipoCriterio value, which MiscComponent later reads and sets through grpCriterios.
	 */
	protected void iniciarComponentes() {
		getPanel("pnlTipo");
		radEstandar = getRadioButton("radEstandar", TipoCriterio.ESTANDAR);
		radEstandar.addItemListener(criterioItemHandler);
		radFormula = getRadioButton("radFormula", TipoCriterio.FORMULA);
		radFormula.addItemListener(criterioItemHandler);
		radParametros = getRadioButton("radParametros", TipoCriterio.PARAMETROS);
		radParametros.addItemListener(criterioItemHandler);
		radEspecifico = getRadioButton("radEspecifico", TipoCriterio.ESPECIFICO);
		radEspecifico.addItemListener(criterioItemHandler);
		radAvanzado = getRadioButton("radAvanzado", TipoCriterio.AVANZADO);
		radAvanzado.addItemListener(criterioItemHandler);
		// All radios in one ButtonGroup share it through their DefaultButtonModel, so the first
		// radio's model yields the whole group.
		grpCriterios = ((DefaultButtonModel) radEstandar.getModel()).getGroup();

		pnlCriterio = getPanel("pnlCriterio");
		getPanel("pnlEstandar", "CriteriosCorreccion.radEstandar.text");
		cargarImgEstandar();
		getLabel("lblCalificacionMinimaE", "CriteriosCorreccion.lblCalificacionMinima.text");
		texCalificacionMinimaE = getDecimalField("texCalificacionMinimaE", Formula.class, "notaMinima",
				"CriteriosCorreccion.texCalificacionMinima.toolTipText");
		getPanel("pnlFormula", "CriteriosCorreccion.radFormula.text");
		getLabel("lblExpresion");
		texFormula = getTextField("texFormula", Formula.class, "formula", DocumentType.TEXT);
		// The restore button shows the text of action code 13 as its shortcut, and KeyHandler maps
		// that same code to a click.
		btnRestablecerFormula = getButton("btnRestablecerFormula", null, "refrescar18",
				new String[] { AbstractKeyHandler.getText(13) });
		texValorP = getDecimalField("texValorP", Formula.class, "penalizacionFallo", "CriteriosCorreccion.lblP.text");
		texValorF = getDecimalField("texValorF", Formula.class, "penalizacionEnBlanco", "CriteriosCorreccion.lblF.text");
		texValorV = getDecimalField("texValorV", Formula.class, "notaMaxima", "CriteriosCorreccion.lblV.text");
		texValorN = getTextField("texValorN", Formula.class, "totalPreguntas", DocumentType.NUMERIC,
				"CriteriosCorreccion.lblN.text");
		chkPenalizacion = getCheckBox("chkPenalizacion");
		getLabel("lblP");
		getLabel("lblF");
		getLabel("lblV");
		getLabel("lblN");
		getLabel("lblC");
		getLabel("lblE");
		getLabel("lblB");
		getLabel("lblCalificacionMinimaF", "CriteriosCorreccion.lblCalificacionMinima.text");
		texCalificacionMinimaF = getDecimalField("texCalificacionMinimaF", Formula.class, "notaMinima",
				"CriteriosCorreccion.texCalificacionMinima.toolTipText");
		getPanel("pnlParametros", "CriteriosCorreccion.radParametros.text");
		// The sub-option radios carry TipoParametro values. The penalty fields hold decimals, and
		// the weight fields below hold whole numbers.
		radPenalizacion = getRadioButton("radPenalizacion", TipoParametro.PENALIZACION);
		radPenalizacion.addItemListener(parametroItemHandler);
		getLabel("lblPenalizacionIncorrectas", "incorrectas");
		texPenalizacionIncorrectas = getDecimalField("texPenalizacionIncorrectas", Formula.class, "penalizacionFallo");
		getLabel("lblPenalizacionBlanco", "blancos");
		texPenalizacionBlanco = getDecimalField("texPenalizacionBlanco", Formula.class, "penalizacionEnBlanco");
		radPesos = getRadioButton("radPesos", TipoParametro.PESOS);
		radPesos.addItemListener(parametroItemHandler);
		getLabel("lblPesosIncorrectas", "incorrectas");
		texPesosIncorrectas = getDecimalField("texPesosIncorrectas", Formula.class, "pesoFallo");
		texPesosIncorrectas.setNegative(true);
		texPesosIncorrectas.setMaskFormat("#0");
		getLabel("lblPesosBlanco", "blancos");
		texPesosBlanco = getDecimalField("texPesosBlanco", Formula.class, "pesoEnBlanco");
		texPesosBlanco.setNegative(true);
		texPesosBlanco.setMaskFormat("#0");
		grpParametros = ((DefaultButtonModel) radPenalizacion.getModel()).getGroup();
		getLabel("lblCalificacionMaxima");
		texCalificacionMaxima = getDecimalField("texCalificacionMaxima", Formula.class, "notaMaxima");
		getLabel("lblCalificacionMinimaP", "CriteriosCorreccion.lblCalificacionMinima.text");
		texCalificacionMinimaP = getDecimalField("texCalificacionMinimaP", Formula.class, "notaMinima",
				"CriteriosCorreccion.texCalificacionMinima.toolTipText");
		getLabel("lblMinimoCorrectas");
		texMinimoCorrectas = getTextField("texMinimoCorrectas", Formula.class, "minimoCorrectas",
				DocumentType.NUMERIC);
		getLabel("lblMaximaSuspenso");
		texMaximaSuspenso = getDecimalField("texMaximaSuspenso", Formula.class, "notaMaximaSuspenso");
		getPanel("pnlEspecifico", "CriteriosCorreccion.radEspecifico.text");
		getLabel("lblPenalizacion", "CriteriosCorreccion.lblP.text");
		texPenalizacion = getDecimalField("texPenalizacion", Formula.class, "penalizacionFallo",
				"CriteriosCorreccion.lblP.text");
		getLabel("lblCorte");
		texCorte = getTextField("texCorte", Formula.class, "corte", DocumentType.NUMERIC,
				"CriteriosCorreccion.lblCorte.text");
		getLabel("lblTotal", "CriteriosCorreccion.lblN.text");
		texTotal = getTextField("texTotal", Formula.class, "totalPreguntas", DocumentType.NUMERIC,
				"CriteriosCorreccion.lblN.text");
		getPanel("pnlAvanzado");
		texFormulaAvanzado = getTextArea("texFormulaAvanzado", Formula.class, "formula");
		// Moving the caret to the start on focus shows a multi-line script from its first line,
		// not wherever the caret was left.
		texFormulaAvanzado.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				super.focusGained(e);
				texFormulaAvanzado.setCaretPosition(0);
			}
		});
		btnRestablecerAvanzado = getButton("btnRestablecerAvanzado", null, "refrescar18",
				new String[] { AbstractKeyHandler.getText(13) });
		getLabel("lblMatriz");
		getLabel("lblAlumnos");
		getLabel("lblPreguntas");
		getLabel("lblRespuestas");
		getLabel("lblCorrectas");
		getLabel("lblNotas");

		getPanel("pnlInvalidadas");
		// The three invalidation options carry TipoInvalidado values, so guardarFormula can store
		// the selected one directly.
		radElimina = getRadioButton("radElimina", TipoInvalidado.ELIMINA);
		getRadioButton("radContestado", TipoInvalidado.SI_CONTESTA_SUMA);
		getRadioButton("radTodos", TipoInvalidado.SUMA_A_TODOS);
		grpInvalidadas = ((DefaultButtonModel) radElimina.getModel()).getGroup();

		pnlPruebas = getPanel("pnlPruebas");
		getPanel("pnlProbar");
		getLabel("lblAciertos", "aciertos");
		// Field names are numbered from 1, such as texAciertos1 to texAciertos6, while array
		// indexes start at 0.
		for (int i = 0; i < aciertos.length; i++) {
			aciertos[i] = getTextField(Misc.buildString("texAciertos", i + 1), Correccion.class, "aciertos",
					DocumentType.NUMERIC, "");
		}
		getLabel("lblFallos", "fallos");
		for (int i = 0; i < fallos.length; i++) {
			fallos[i] = getTextField(Misc.buildString("texFallos", i + 1), Correccion.class, "fallos",
					DocumentType.NUMERIC, "");
		}
		getLabel("lblBlanco", "blancos");
		for (int i = 0; i < blancos.length; i++) {
			blancos[i] = getTextField(Misc.buildString("texBlancos", i + 1), Correccion.class, "blancos",
					DocumentType.NUMERIC, "");
		}
		getLabel("lblNota", "lblNota.text");
		for (int i = 0; i < nota.length; i++) {
			nota[i] = getDecimalField(Misc.buildString("texNota", i + 1), Nota.class, "nota", "");
		}
		getLabel("lblRespuestas");
		texRespuestas = getTextField("texRespuestas", "texRespuestas.toolTipText");
		btnCalcular = getButton("btnCalcular", "btnCalcular.toolTipText", "calcular22",
				new String[] { AbstractKeyHandler.getText(10) });
		// Whenever the calculate button gains focus it clicks itself, so reaching it by keyboard
		// traversal runs the test at once.
		btnCalcular.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				btnCalcular.doClick();
			}
		});
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22",
				new String[] { AbstractKeyHandler.getText(16) });

		getPanel("pnlProbarAvanzado", "CriteriosCorreccion.pnlProbar.title");
		for (int i = 0; i < 5; i++) {
			getLabel(Misc.buildString("lblPregunta", i + 1), "CriteriosCorreccion.lblPregunta.text",
					new String[] { String.valueOf(i + 1) });
		}
		// The client property under key "" holds the row index 0–4, which habilitarPregunta casts
		// back to Integer.
		for (int i = 0; i < valida.length; i++) {
			valida[i] = getCheckBox(Misc.buildString("chkValida", i + 1), "");
			valida[i].putClientProperty("", i);
			valida[i].addActionListener(this);
			MiscComponent.setToolTip(valida[i],
					Misc.getBundle("CriteriosCorreccion.chkValida.toolTipText", new String[] { String.valueOf(i + 1) }));
		}
		for (int i = 0; i < 5; i++) {
			getLabel(Misc.buildString("lblAlumno", (char) (i + 'A')), "CriteriosCorreccion.lblAlumno.text",
					new String[] { Character.toString((char) (i + 'A')) });
		}
		for (int i = 0; i < preguntas.length; i++) {
			for (int j = 0; j < preguntas[i].length; j++) {
				// Names combine question number and student letter. For example, i=1, j=2 gives
				// texPregunta2C.
				preguntas[i][j] = getTextField(Misc.buildString("texPregunta", i + 1, (char) (j + 'A')), null, null,
						DocumentType.TEXT, "");
				// Replacing the document limits each cell to the answer codes that
				// PreguntaDocumento accepts.
				preguntas[i][j].setDocument(new PreguntaDocumento());
			}
		}
		getLabel("lblNumeroRespuestas", "respuestas");
		for (int i = 0; i < respuesta.length; i++) {
			respuesta[i] = getTextField(Misc.buildString("texRespuesta", i + 1), null, null, DocumentType.NUMERIC, "");
		}
		getLabel("lblNumeroCorrectas", "correctas");
		for (int i = 0; i < correcta.length; i++) {
			correcta[i] = getTextField(Misc.buildString("texCorrecta", i + 1), null, null, DocumentType.NUMERIC, "");
		}
		getLabel("lblNotaAvanzado", "lblNota.text");
		for (int i = 0; i < notaAvanzado.length; i++) {
			notaAvanzado[i] = getDecimalField(Misc.buildString("texNotaAvanzado", i + 1), Nota.class, "nota", "");
		}
		btnCalcularAvanzado = getButton("btnCalcularAvanzado", "btnCalcular.toolTipText", "calcular22",
				new String[] { AbstractKeyHandler.getText(10) });
		btnCalcularAvanzado.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				btnCalcularAvanzado.doClick();
			}
		});
		btnLimpiarAvanzado = getButton("btnLimpiarAvanzado", "btnLimpiar.toolTipText", "limpiar22",
				new String[] { AbstractKeyHandler.getText(16) });

		btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
				new String[] { AbstractKeyHandler.getText(82) });

		setTitle(getTitulo());
		// Title and size are set after every component is built, so the size can take all cards
		// into account.
		MiscComponent.setWindowSize(this, 0);
	}

	/**
	 * Enables Clear when any hits, misses or blanks field or the answer count has text. The checks
	 * stop at the first array that has content.
	 */
	private void ajustarLimpiar() {
		boolean aux = isVacio(aciertos);
		if (aux) {
			aux = isVacio(fallos);
		}
		if (aux) {
			aux = isVacio(blancos);
		}
		btnLimpiar.setEnabled(!aux || !texRespuestas.isEmpty());
	}

	/**
	 * Enables the advanced Clear button when any matrix cell, answer count or correct count has
	 * text. The computed grades are ignored, and clearing them alone does not enable it.
	 */
	private void ajustarLimpiarAvanzado() {
		boolean aux = true;
		for (int i = 0; i < preguntas.length && aux; i++) {
			aux = isVacio(preguntas[i]);
		}
		if (aux) {
			aux = isVacio(respuesta);
		}
		if (aux) {
			aux = isVacio(correcta);
		}
		btnLimpiarAvanzado.setEnabled(!aux);
	}

	/**
	 * Saves only after comprobar passes and, for the formula and advanced kinds, after a trial
	 * evaluation succeeds. The formula is then added to its exam, if there is one, and the exam is
	 * saved through the repository before the dialog closes.
	 */
	private void btnAceptarActionPerformed() {
		if (comprobar()) {
			// The standard, parameters and specific kinds need no trial evaluation, so they count
			// as valid once comprobar passes.
			boolean aux = radFormula.isSelected() ? validarExpresion() : radAvanzado.isSelected() ? validarAvanzado() : true;
			if (aux) {
				guardarFormula(formula);
				Examen examen = formula.getExamen();
				if (examen != null) {
					examen.addFormula(formula);
					examenRepository.save(examen);
				}
				salir();
			}
		}
	}

	/**
	 * Scores each used test row with a new Formula built from the fields, so testing never changes
	 * the formula being edited. For example, with 4 answers per question, a row of 8 hits, 2
	 * misses and 0 blanks gets the value that calcular returns for (4, 8, 2, 0, 0).
	 */
	private void btnCalcularActionPerformed() {
		if (comprobar() && comprobarRespuesta()) {
			Formula aux = new Formula();
			guardarFormula(aux);
			for (int i = 0; i < aciertos.length; i++) {
				// A row with no hits is treated as unused, and its other fields and grade are
				// cleared so stale results do not remain.
				if (aciertos[i].isEmpty()) {
					fallos[i].setText(null);
					blancos[i].setText(null);
					nota[i].setText(null);
				} else {
					try {
						// The grade is formatted with the user's configured number of decimals for
						// grades.
						nota[i].setText(MiscBase.formatNumber(
								UserData.getInstance().getDecimalesNotas(),
								aux.calcular(texRespuestas.getNumber(), aciertos[i].getNumber(), fallos[i].getNumber(),
										blancos[i].getNumber(), 0)));
					} catch (final Exception e) {
						// The first failure stops the loop, so rows after it keep their earlier
						// grades. Focus goes to the expression, which is the usual cause.
						AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"),
								JOptionPane.WARNING_MESSAGE);
						texFormula.requestFocus();
						return;
					}
				}
			}
			setFoco();
		}
	}

	/**
	 * Sends the matrix from getDatos and the script text to the repository and writes one grade
	 * per returned value into notaAvanzado. Focus returns to the first cell in the finally block,
	 * whether the script ran or failed.
	 */
	private void btnCalcularAvanzadoActionPerformed() {
		if (comprobarAvanzado()) {
			try {
				BigDecimal valores[] = examenRepository
						.calcularJavaScript(getDatos(), texFormulaAvanzado.getText());
				int i = 0;
				for (final BigDecimal valor : valores) {
					boolean vacio = false;
					// A zero grade is shown blank when the matching student cells checked here are
					// all empty, so an unused column does not display 0. A zero for a student who
					// answered is kept.
					if (valor.compareTo(BigDecimal.ZERO) == 0) {
						vacio = true;
						for (int j = 0; j < preguntas[i].length; j++) {
							if (!preguntas[j][i].isEmpty()) {
								vacio = false;
								break;
							}
						}
					}
					notaAvanzado[i].setValue(vacio ? null : valor);
					i++;
				}
			} catch (final InfrastructureException e) {
				// The message is built from the exception's cause, which carries the error raised
				// while running the script.
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("CriteriosCorreccion.msg.formulaAvanzada", e.getCause().getLocalizedMessage()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			} finally {
				preguntas[0][0].requestFocus();
			}
		}
	}

	/**
	 * Clears all six rows and the answer count. It then disables Clear, since nothing is left to
	 * clear, and puts focus on the first row.
	 */
	private void btnLimpiarActionPerformed() {
		for (int i = 0; i < aciertos.length; i++) {
			aciertos[i].setText(null);
			fallos[i].setText(null);
			blancos[i].setText(null);
			nota[i].setText(null);
		}
		texRespuestas.setText(null);
		btnLimpiar.setEnabled(false);
		aciertos[0].requestFocus();
	}

	/**
	 * Uses preguntas.length to index respuesta, correcta and notaAvanzado as well, since all four
	 * have five entries.
	 */
	private void btnLimpiarAvanzadoActionPerformed() {
		for (int i = 0; i < preguntas.length; i++) {
			respuesta[i].setText(null);
			correcta[i].setText(null);
			notaAvanzado[i].setText(null);
			for (int j = 0; j < preguntas[i].length; j++) {
				preguntas[i][j].setText(null);
			}
		}
		btnLimpiarAvanzado.setEnabled(false);
		preguntas[0][0].requestFocus();
	}

	/**
	 * Fills only the fields of the selected card from aux. When parametros is true, both the
	 * penalty and weight fields are filled; when false, only those of aux's own TipoParametro are.
	 * The defaults path passes true so that both sets get a value.
	 */
	private void cargarCriterios(final Formula aux, final boolean parametros) {
		if (radEstandar.isSelected()) {
			texCalificacionMinimaE.setValue(aux.getNotaMinima());
		} else if (radParametros.isSelected()) {
			MiscComponent.setSelectedButton(grpParametros, aux.getParametro());
			if (parametros || aux.getParametro() == TipoParametro.PENALIZACION) {
				texPenalizacionIncorrectas.setValue(aux.getPenalizacionFallo());
				texPenalizacionBlanco.setValue(aux.getPenalizacionEnBlanco());
			}
			if (parametros || aux.getParametro() == TipoParametro.PESOS) {
				// The weights are ints on Formula and are wrapped in BigDecimal for the decimal
				// fields.
				texPesosIncorrectas.setValue(new BigDecimal(aux.getPesoFallo()));
				texPesosBlanco.setValue(new BigDecimal(aux.getPesoEnBlanco()));
			}
			texCalificacionMaxima.setValue(aux.getNotaMaxima());
			texCalificacionMinimaP.setValue(aux.getNotaMinima());
			texMinimoCorrectas.setNumber(aux.getMinimoCorrectas());
			texMaximaSuspenso.setValue(aux.getNotaMaximaSuspenso());
		} else if (radFormula.isSelected()) {
			texFormula.setText(aux.getFormula() == null ? FORMULA : aux.getFormula());
			// A zero miss penalty is shown as VALOR_P; for example, a stored 0 appears as 3 and a
			// stored 0.5 appears as 0.5.
			texValorP.setValue(aux.getPenalizacionFallo().compareTo(BigDecimal.ZERO) == 0 ? VALOR_P
					: aux.getPenalizacionFallo());
			texValorF.setValue(aux.getPenalizacionEnBlanco());
			texValorV.setValue(aux.getNotaMaxima());
			// A question count of 0 falls back to the count of the formula being edited, which
			// matters when aux is the defaults object built by CriterioItemHandler.
			texValorN.setNumber(aux.getTotalPreguntas() == 0 ? formula.getTotalPreguntas() : aux.getTotalPreguntas());
			chkPenalizacion.setSelected(aux.isPenalizacionPorcentaje());
			texCalificacionMinimaF.setValue(aux.getNotaMinima());
		} else if (radEspecifico.isSelected()) {
			texPenalizacion.setValue(aux.getPenalizacionFallo().compareTo(BigDecimal.ZERO) == 0 ? VALOR_P
					: aux.getPenalizacionFallo());
			texCorte.setNumber(aux.getCorte());
			texTotal.setNumber(aux.getTotalPreguntas() == 0 ? formula.getTotalPreguntas() : aux.getTotalPreguntas());
		} else {
			texFormulaAvanzado.setText(aux.getFormula() == null ? FORMULA_AVANZADO : aux.getFormula());
		}
	}

	/**
	 * The criterion radio is selected before cargarCriterios runs, because that method decides
	 * which card's fields to fill from the selected radio.
	 */
	private void cargarDatos() {
		TipoCriterio tipoCriterio = formula.getCriterio();
		MiscComponent.setSelectedButton(grpCriterios, tipoCriterio);
		cargarCriterios(formula, false);
		MiscComponent.setSelectedButton(grpInvalidadas, formula.getInvalidado());
		cargarParametros();
		// Clear-button states are worked out after the saved test data is loaded, so they reflect
		// the restored inputs.
		ajustarLimpiar();
		ajustarLimpiarAvanzado();
	}

	/**
	 * Renders the standard grading formula as LaTeX, with localized labels put into the
	 * placeholders in order. The result is nota = 10 · (aciertos − fallos / (respuestas − 1)) /
	 * preguntas, and it is shown as the label's icon.
	 */
	private void cargarImgEstandar() {
		final String ESTANDAR = "{0} = 10 \\cdot {{{1} - "
				+ "\\left({{2} \\over{{3} - 1}}\\right)}\\over {4}}";
		String latex = MiscBase.buildParamString(ESTANDAR, new Object[] {
				Misc.getBundle("lblNota.text"), Misc.getBundle("aciertos"),
				Misc.getBundle("fallos"),
				Misc.getBundle("respuestas"),
				Misc.getBundle("preguntas") });
		AplLabel lblEstandar = getLabel("lblEstandar", "");
		// Uses the label's background so the rendered image blends with the panel.
		lblEstandar.setIcon(TCapMisc.latex2Icon(latex, null, 18f, lblEstandar.getBackground(), null));
	}

	/**
	 * Restores the test inputs saved by guardarParametros, field for field.
	 */
	private void cargarParametros() {
		ProbarCriterioBean bean = getBean(ProbarCriterioBean.class, "ProbarCriterio");
		aciertos[0].setNumber(bean.getAcierto1());
		aciertos[1].setNumber(bean.getAcierto2());
		aciertos[2].setNumber(bean.getAcierto3());
		aciertos[3].setNumber(bean.getAcierto4());
		aciertos[4].setNumber(bean.getAcierto5());
		aciertos[5].setNumber(bean.getAcierto6());
		fallos[0].setNumber(bean.getFallo1());
		fallos[1].setNumber(bean.getFallo2());
		fallos[2].setNumber(bean.getFallo3());
		fallos[3].setNumber(bean.getFallo4());
		fallos[4].setNumber(bean.getFallo5());
		fallos[5].setNumber(bean.getFallo6());
		blancos[0].setNumber(bean.getBlanco1());
		blancos[1].setNumber(bean.getBlanco2());
		blancos[2].setNumber(bean.getBlanco3());
		blancos[3].setNumber(bean.getBlanco4());
		blancos[4].setNumber(bean.getBlanco5());
		blancos[5].setNumber(bean.getBlanco6());
		texRespuestas.setNumber(bean.getRespuestas());
		valida[0].setSelected(bean.isValida1());
		valida[1].setSelected(bean.isValida2());
		valida[2].setSelected(bean.isValida3());
		valida[3].setSelected(bean.isValida4());
		valida[4].setSelected(bean.isValida5());
		// Enables or disables each question row to match its restored checkbox, since setSelected
		// does not fire the action listener that would do it.
		for (JCheckBox chk : valida) {
			habilitarPregunta(chk);
		}
		preguntas[0][0].setText(bean.getPregunta1A());
		preguntas[1][0].setText(bean.getPregunta2A());
		preguntas[2][0].setText(bean.getPregunta3A());
		preguntas[3][0].setText(bean.getPregunta4A());
		preguntas[4][0].setText(bean.getPregunta5A());
		preguntas[0][1].setText(bean.getPregunta1B());
		preguntas[1][1].setText(bean.getPregunta2B());
		preguntas[2][1].setText(bean.getPregunta3B());
		preguntas[3][1].setText(bean.getPregunta4B());
		preguntas[4][1].setText(bean.getPregunta5B());
		preguntas[0][2].setText(bean.getPregunta1C());
		preguntas[1][2].setText(bean.getPregunta2C());
		preguntas[2][2].setText(bean.getPregunta3C());
		preguntas[3][2].setText(bean.getPregunta4C());
		preguntas[4][2].setText(bean.getPregunta5C());
		preguntas[0][3].setText(bean.getPregunta1D());
		preguntas[1][3].setText(bean.getPregunta2D());
		preguntas[2][3].setText(bean.getPregunta3D());
		preguntas[3][3].setText(bean.getPregunta4D());
		preguntas[4][3].setText(bean.getPregunta5D());
		preguntas[0][4].setText(bean.getPregunta1E());
		preguntas[1][4].setText(bean.getPregunta2E());
		preguntas[2][4].setText(bean.getPregunta3E());
		preguntas[3][4].setText(bean.getPregunta4E());
		preguntas[4][4].setText(bean.getPregunta5E());
		respuesta[0].setNumber(bean.getRespuesta1());
		respuesta[1].setNumber(bean.getRespuesta2());
		respuesta[2].setNumber(bean.getRespuesta3());
		respuesta[3].setNumber(bean.getRespuesta4());
		respuesta[4].setNumber(bean.getRespuesta5());
		correcta[0].setNumber(bean.getCorrecta1());
		correcta[1].setNumber(bean.getCorrecta2());
		correcta[2].setNumber(bean.getCorrecta3());
		correcta[3].setNumber(bean.getCorrecta4());
		correcta[4].setNumber(bean.getCorrecta5());
	}

	/**
	 * Checks the required fields of the selected card in screen order. At the first failure it
	 * warns, focuses the field and returns false; the standard kind has no checks and always
	 * passes.
	 */
	private boolean comprobar() {
		// Parar la edición
		pnlGeneral.requestFocus();
		if (radParametros.isSelected()) {
			if (radPenalizacion.isSelected()) {
				if (texPenalizacionIncorrectas.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("msg.requerido",
									texPenalizacionIncorrectas.getToolTipText()), Misc
									.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					texPenalizacionIncorrectas.requestFocus();
					return false;
				}
				if (texPenalizacionBlanco.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("msg.requerido", texPenalizacionBlanco.getToolTipText()),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					texPenalizacionBlanco.requestFocus();
					return false;
				}
			} else {
				if (texPesosIncorrectas.isEmpty()
						|| Integer.valueOf(texPesosIncorrectas.getValue().toString()) < -1) {
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("CriteriosCorreccion.msg.pesos", texPesosIncorrectas.getToolTipText()),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					texPesosIncorrectas.requestFocus();
					return false;
				}
				if (texPesosBlanco.isEmpty() || Integer.valueOf(texPesosBlanco.getValue().toString()) < -1) {
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("CriteriosCorreccion.msg.pesos", texPesosBlanco.getToolTipText()),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					texPesosBlanco.requestFocus();
					return false;
				}
			}
			if (texCalificacionMaxima.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texCalificacionMaxima.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texCalificacionMaxima.requestFocus();
				return false;
			}
			// A minimum of correct answers needs a maximum fail grade to go with it; either may be
			// blank only if the minimum is blank.
			if (!texMinimoCorrectas.isEmpty() && texMaximaSuspenso.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texMaximaSuspenso.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texMaximaSuspenso.requestFocus();
				return false;
			}
		} else if (radFormula.isSelected()) {
			if (texFormula.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texFormula.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texFormula.requestFocus();
				return false;
			}
			if (texValorP.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texValorP.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texValorP.requestFocus();
				return false;
			}
			// The check is a simple uppercase search for the letter P, so any P in the expression
			// text requires a nonzero P value.
			if (texFormula.getText().toUpperCase().contains("P") && texValorP.getValue().compareTo(BigDecimal.ZERO) == 0) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("CriteriosCorreccion.msg.fallo"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texValorP.requestFocus();
				return false;
			}
			if (texValorF.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texValorF.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texValorF.requestFocus();
				return false;
			}
			if (texFormula.getText().toUpperCase().contains("F") && texValorF.getValue().compareTo(BigDecimal.ZERO) == 0) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("CriteriosCorreccion.msg.blanco"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texValorF.requestFocus();
				return false;
			}
			if (texValorV.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texValorV.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texValorV.requestFocus();
				return false;
			}
			if (texValorN.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texValorN.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texValorN.requestFocus();
				return false;
			}
		} else if (radEspecifico.isSelected()) {
			if (texPenalizacion.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texPenalizacion.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texPenalizacion.requestFocus();
				return false;
			}
			// A cut-off of zero is treated like an empty one.
			if (texCorte.isEmpty() || texCorte.getNumber() == 0) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texCorte.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texCorte.requestFocus();
				return false;
			}
			if (texTotal.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texTotal.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texTotal.requestFocus();
				return false;
			}
		} else if (radAvanzado.isSelected()) {
			if (texFormulaAvanzado.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", texFormulaAvanzado.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texFormulaAvanzado.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Each enabled question must have 2 to 5 answers; disabled questions are not checked, whatever
	 * their field holds.
	 */
	private boolean comprobarAvanzado() {
		// Parar la edición
		pnlGeneral.requestFocus();
		int i = 0;
		for (AplTextField tex : respuesta) {
			if (valida[i].isSelected() && (tex.getNumber(true) < 2 || tex.getNumber(true) > 5)) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.numeroRespuestas"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				tex.requestFocus();
				return false;
			}
			i++;
		}
		return true;
	}

	/**
	 * The answer count must be present and between 2 and 5; for example, 1 or 6 is rejected with
	 * the range message, not the required-field one.
	 */
	private boolean comprobarRespuesta() {
		// Parar la edición
		pnlGeneral.requestFocus();
		if (texRespuestas.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.requerido", texRespuestas.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texRespuestas.requestFocus();
			return false;
		}
		if (!texRespuestas.isEmpty() && (texRespuestas.getNumber(true) < 2 || texRespuestas.getNumber(true) > 5)) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("CriteriosCorreccion.msg.respuesta"),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texRespuestas.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Builds an 8×5 grid with one column per question. Row 0 holds the valida flags, row 1 the
	 * answer counts, row 2 the correct counts, and rows 3–7 the answers of students A–E, so
	 * preguntas[i][j] goes to datos[j + 3][i]. The repository then turns this grid into its input
	 * matrix.
	 */
	private Object[][] getDatos() {
		Object datos[][] = new Object[8][5];
		for (int i = 0; i < valida.length; i++) {
			datos[0][i] = valida[i].isSelected();
		}
		for (int i = 0; i < respuesta.length; i++) {
			datos[1][i] = respuesta[i].getText();
		}
		for (int i = 0; i < correcta.length; i++) {
			datos[2][i] = correcta[i].getText();
		}
		for (int i = 0; i < preguntas.length; i++) {
			for (int j = 0; j < preguntas[i].length; j++) {
				datos[j + 3][i] = preguntas[i][j].getText();
			}
		}
		return examenRepository.prepararMatriz(datos);
	}

	/**
	 * Copies only the selected card's fields into aux, plus the criterion type and the
	 * invalidation option, which apply to every kind. Fields of the other cards leave aux
	 * unchanged.
	 */
	private void guardarFormula(final Formula aux) {
		aux.setCriterio((TipoCriterio) MiscComponent.getSelectedOption(grpCriterios));
		if (radEstandar.isSelected()) {
			aux.setNotaMinima(texCalificacionMinimaE.getValue());
		} else if (radParametros.isSelected()) {
			TipoParametro tipoParametro = (TipoParametro) MiscComponent.getSelectedOption(grpParametros);
			aux.setParametro(tipoParametro);
			if (tipoParametro == TipoParametro.PENALIZACION) {
				aux.setPenalizacionFallo(texPenalizacionIncorrectas.getValue());
				aux.setPenalizacionEnBlanco(texPenalizacionBlanco.getValue());
			} else {
				// Goes through toString and Integer.valueOf, so this relies on the "#0" mask
				// keeping the value a whole number.
				aux.setPesoFallo(Integer.valueOf(texPesosIncorrectas.getValue().toString()));
				aux.setPesoEnBlanco(Integer.valueOf(texPesosBlanco.getValue().toString()));
			}
			aux.setNotaMaxima(texCalificacionMaxima.getValue());
			aux.setNotaMinima(texCalificacionMinimaP.getValue());
			aux.setMinimoCorrectas(texMinimoCorrectas.getNumber());
			aux.setNotaMaximaSuspenso(texMaximaSuspenso.getValue());
		} else if (radFormula.isSelected()) {
			// The expression is uppercased and written back into the field, so the field matches
			// what is stored.
			texFormula.setText(texFormula.getText().toUpperCase());
			aux.setFormula(texFormula.getText());
			aux.setPenalizacionFallo(texValorP.getValue());
			aux.setPenalizacionEnBlanco(texValorF.getValue());
			aux.setNotaMaxima(texValorV.getValue());
			aux.setTotalPreguntas(texValorN.getNumber());
			aux.setPenalizacionPorcentaje(chkPenalizacion.isSelected());
			aux.setNotaMinima(texCalificacionMinimaF.getValue());
		} else if (radEspecifico.isSelected()) {
			aux.setPenalizacionFallo(texPenalizacion.getValue());
			aux.setCorte(texCorte.getNumber());
			aux.setTotalPreguntas(texTotal.getNumber());
		} else {
			aux.setFormula(texFormulaAvanzado.getText());
		}
		aux.setInvalidado((TipoInvalidado) MiscComponent.getSelectedOption(grpInvalidadas));
	}

	/**
	 * Collects every test input into a new bean and saves it to the dialog's bean file;
	 * cargarParametros reads these fields back when the dialog next opens.
	 */
	private void guardarParametros() {
		ProbarCriterioBean bean = new ProbarCriterioBean();
		bean.setAcierto1(aciertos[0].getNumber());
		bean.setAcierto2(aciertos[1].getNumber());
		bean.setAcierto3(aciertos[2].getNumber());
		bean.setAcierto4(aciertos[3].getNumber());
		bean.setAcierto5(aciertos[4].getNumber());
		bean.setAcierto6(aciertos[5].getNumber());
		bean.setFallo1(fallos[0].getNumber());
		bean.setFallo2(fallos[1].getNumber());
		bean.setFallo3(fallos[2].getNumber());
		bean.setFallo4(fallos[3].getNumber());
		bean.setFallo5(fallos[4].getNumber());
		bean.setFallo6(fallos[5].getNumber());
		bean.setBlanco1(blancos[0].getNumber());
		bean.setBlanco2(blancos[1].getNumber());
		bean.setBlanco3(blancos[2].getNumber());
		bean.setBlanco4(blancos[3].getNumber());
		bean.setBlanco5(blancos[4].getNumber());
		bean.setBlanco6(blancos[5].getNumber());
		bean.setRespuestas(texRespuestas.getNumber());
		bean.setValida1(valida[0].isSelected());
		bean.setValida2(valida[1].isSelected());
		bean.setValida3(valida[2].isSelected());
		bean.setValida4(valida[3].isSelected());
		bean.setValida5(valida[4].isSelected());
		bean.setPregunta1A(preguntas[0][0].getText());
		bean.setPregunta2A(preguntas[1][0].getText());
		bean.setPregunta3A(preguntas[2][0].getText());
		bean.setPregunta4A(preguntas[3][0].getText());
		bean.setPregunta5A(preguntas[4][0].getText());
		bean.setPregunta1B(preguntas[0][1].getText());
		bean.setPregunta2B(preguntas[1][1].getText());
		bean.setPregunta3B(preguntas[2][1].getText());
		bean.setPregunta4B(preguntas[3][1].getText());
		bean.setPregunta5B(preguntas[4][1].getText());
		bean.setPregunta1C(preguntas[0][2].getText());
		bean.setPregunta2C(preguntas[1][2].getText());
		bean.setPregunta3C(preguntas[2][2].getText());
		bean.setPregunta4C(preguntas[3][2].getText());
		bean.setPregunta5C(preguntas[4][2].getText());
		bean.setPregunta1D(preguntas[0][3].getText());
		bean.setPregunta2D(preguntas[1][3].getText());
		bean.setPregunta3D(preguntas[2][3].getText());
		bean.setPregunta4D(preguntas[3][3].getText());
		bean.setPregunta5D(preguntas[4][3].getText());
		bean.setPregunta1E(preguntas[0][4].getText());
		bean.setPregunta2E(preguntas[1][4].getText());
		bean.setPregunta3E(preguntas[2][4].getText());
		bean.setPregunta4E(preguntas[3][4].getText());
		bean.setPregunta5E(preguntas[4][4].getText());
		bean.setRespuesta1(respuesta[0].getNumber());
		bean.setRespuesta2(respuesta[1].getNumber());
		bean.setRespuesta3(respuesta[2].getNumber());
		bean.setRespuesta4(respuesta[3].getNumber());
		bean.setRespuesta5(respuesta[4].getNumber());
		bean.setCorrecta1(correcta[0].getNumber());
		bean.setCorrecta2(correcta[1].getNumber());
		bean.setCorrecta3(correcta[2].getNumber());
		bean.setCorrecta4(correcta[3].getNumber());
		bean.setCorrecta5(correcta[4].getNumber());
		Misc.saveBean(ficheroBean, bean);
	}

	/**
	 * Enables or disables the five student cells of one question, together with its answer and
	 * correct counts, to match its checkbox.
	 */
	private void habilitarPregunta(final JCheckBox chk) {
		int indice = (Integer) chk.getClientProperty("");
		for (int i = 0; i < preguntas[indice].length; i++) {
			preguntas[indice][i].setEnabled(chk.isSelected());
		}
		respuesta[indice].setEnabled(chk.isSelected());
		correcta[indice].setEnabled(chk.isSelected());
	}

	/**
	 * Returns true when every field is empty, and also for a zero-length array.
	 */
	private boolean isVacio(final AplTextField[] campos) {
		for (int i = 0; i < campos.length; i++) {
			if (!campos[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Trial-runs the script on a fixed one-column sample before saving, so a script that throws is
	 * rejected with its error message and the formula is not stored.
	 */
	private boolean validarAvanzado() {
		Object[][] datos = examenRepository.prepararMatriz(new Object[][] {
				{ true }, { 2 },  { 1 }, { 1 }, { 0 }, { -1 } });
		try {
			examenRepository.calcularJavaScript(datos, texFormulaAvanzado.getText());
			return true;
		} catch (final InfrastructureException e) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("CriteriosCorreccion.msg.formulaAvanzada",
							e.getCause().getLocalizedMessage()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texFormulaAvanzado.requestFocus();
		}
		return false;
	}

	/**
	 * Writes the fields into the edited formula and evaluates it once with sample arguments (2, 1,
	 * 1, 1, 0). An expression that fails to parse or compute raises InfrastructureException and
	 * blocks the save.
	 */
	private boolean validarExpresion() {
		pnlGeneral.requestFocus();
		try {
			guardarFormula(formula);
			formula.calcular(2, 1, 1, 1, 0);
			return true;
		} catch (final InfrastructureException e) {
			AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texFormula.requestFocus();
		}
		return false;
	}

	/**
	 * Escuchador de los criterios */
	private class CriterioItemHandler implements ItemListener {
		/**
		 * Only the SELECTED event is handled, since switching radios also fires DESELECTED on the
		 * old one and the new state is read from the radios anyway.
		 */
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				String cardCriterio;
				String cardPruebas = CARD_PROBAR;
				if (radEstandar.isSelected()) {
					cardCriterio = CARD_ESTANDAR;
				} else if (radFormula.isSelected()) {
					cardCriterio = CARD_FORMULA;
				} else if (radParametros.isSelected()) {
					cardCriterio = CARD_PARAMETROS;
					// Re-applies the penalty or weight enabling when the card appears, because the
					// sub-option may have been set without firing ParametroItemHandler.
					habilitarParametros();
				} else if (radEspecifico.isSelected()) {
					cardCriterio = CARD_ESPECIFICO;
				} else {
					// The advanced kind also swaps the test panel to the matrix grid; every other
					// kind uses the simple test grid.
					cardCriterio = CARD_AVANZADO;
					cardPruebas = CARD_PROBAR_AVANZADO;
				}
				((CardLayout) pnlCriterio.getLayout()).show(pnlCriterio, cardCriterio);
				((CardLayout) pnlPruebas.getLayout()).show(pnlPruebas, cardPruebas);
				ajustarFoco();
				// Defaults fill a card only when all its fields are empty, so switching back to a
				// card keeps what the user typed. The defaults are a top grade of 10 and a miss
				// weight of -1, and they go to both the penalty and weight fields.
				if (isCriterioVacio()) {
					Formula aux = Formula.builder().notaMaxima(BigDecimal.TEN)
							.pesoFallo(-1).build();
					cargarCriterios(aux, true);
				}
				setFoco();
			}
		}

		/**
		 * Makes only the visible card's fields and the matching test grid focusable, so Enter and
		 * Tab traversal skips controls on hidden cards.
		 */
		private void ajustarFoco() {
			texCalificacionMinimaE.setFocusable(radEstandar.isSelected());
			texFormula.setFocusable(radFormula.isSelected());
			texValorP.setFocusable(radFormula.isSelected());
			texValorF.setFocusable(radFormula.isSelected());
			texValorV.setFocusable(radFormula.isSelected());
			texValorN.setFocusable(radFormula.isSelected());
			texCalificacionMinimaF.setFocusable(radFormula.isSelected());
			texPenalizacionIncorrectas.setFocusable(radParametros.isSelected());
			texPenalizacionBlanco.setFocusable(radParametros.isSelected());
			texPesosIncorrectas.setFocusable(radParametros.isSelected());
			texPesosBlanco.setFocusable(radParametros.isSelected());
			texCalificacionMaxima.setFocusable(radParametros.isSelected());
			texCalificacionMinimaP.setFocusable(radParametros.isSelected());
			texMinimoCorrectas.setFocusable(radParametros.isSelected());
			texMaximaSuspenso.setFocusable(radParametros.isSelected());
			texPenalizacion.setFocusable(radEspecifico.isSelected());
			texCorte.setFocusable(radEspecifico.isSelected());
			texTotal.setFocusable(radEspecifico.isSelected());
			texFormulaAvanzado.setFocusable(radAvanzado.isSelected());
			for (int i = 0; i < aciertos.length; i++) {
				aciertos[i].setFocusable(!radAvanzado.isSelected());
				fallos[i].setFocusable(!radAvanzado.isSelected());
				blancos[i].setFocusable(!radAvanzado.isSelected());
			}
			texRespuestas.setFocusable(!radAvanzado.isSelected());
			for (AplTextField[] matriz : preguntas) {
				for (AplTextField campo : matriz) {
					campo.setFocusable(radAvanzado.isSelected());
				}
			}
			for (int i = 0; i < respuesta.length; i++) {
				respuesta[i].setFocusable(radAvanzado.isSelected());
				correcta[i].setFocusable(radAvanzado.isSelected());
			}
		}

		/**
		 * True when every field of the selected card is empty; for the parameters card both
		 * sub-options' fields must be empty.
		 */
		private boolean isCriterioVacio() {
			if (radEstandar.isSelected()) {
				if (!texCalificacionMinimaE.isEmpty()) {
					return false;
				}
			} else if (radParametros.isSelected()) {
				if (!texPenalizacionIncorrectas.isEmpty()
						|| !texPenalizacionBlanco.isEmpty()
						|| !texPesosIncorrectas.isEmpty()
						|| !texPesosBlanco.isEmpty()
						|| !texCalificacionMaxima.isEmpty()
						|| !texCalificacionMinimaP.isEmpty()
						|| !texMinimoCorrectas.isEmpty()
						|| !texMaximaSuspenso.isEmpty()) {
					return false;
				}
			} else if (radFormula.isSelected()) {
				if (!texFormula.isEmpty()
						|| !texValorP.isEmpty()
						|| !texValorF.isEmpty()
						|| !texValorV.isEmpty()
						|| !texValorN.isEmpty()
						|| !texCalificacionMinimaF.isEmpty()) {
					return false;
				}
			} else if (radEspecifico.isSelected()) {
				if (!texPenalizacion.isEmpty()
						|| !texCorte.isEmpty()
						|| !texTotal.isEmpty()) {
					return false;
				}
			} else if (!texFormulaAvanzado.isEmpty()) {
				return false;
			}
			return true;
		}

		/**
		 * Penalty fields are enabled only for PENALIZACION and weight fields only for PESOS.
		 */
		private void habilitarParametros() {
			texPenalizacionIncorrectas.setEnabled(radPenalizacion.isSelected());
			texPenalizacionBlanco.setEnabled(radPenalizacion.isSelected());
			texPesosIncorrectas.setEnabled(radPesos.isSelected());
			texPesosBlanco.setEnabled(radPesos.isSelected());
		}
	}
	
	/**
	 * Escuchador de las teclas */
	private class KeyHandler extends DialogKeyHandler {
		private KeyHandler() {
			super(CriteriosCorreccion.this);
		}

		/**
		 * Maps action codes to the dialog's buttons. Each case matches the shortcut code given to
		 * that button in iniciarComponentes, and the code acts on the advanced or simple variant
		 * to match the selected criterion. Handled keys are consumed; the others pass through.
		 */
		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 43:
				// In the script editor this action returns without consuming the event, so the key
				// reaches the text area.
				if (e.getComponent() == texFormulaAvanzado) {
					return;
				}
				break;
			case -1:
				return;
			case 10:
				if (radAvanzado.isSelected()) {
					btnCalcularAvanzado.doClick();
				} else {
					btnCalcular.doClick();
				}
				break;
			case 16:
				if (radAvanzado.isSelected()) {
					btnLimpiarAvanzado.doClick();
				} else {
					btnLimpiar.doClick();
				}
				break;
			case 13:
				// Restore applies only to the formula and advanced kinds; on the other cards the
				// key is consumed and nothing happens.
				if (radFormula.isSelected()) {
					btnRestablecerFormula.doClick();
				} else if (radAvanzado.isSelected()) {
					btnRestablecerAvanzado.doClick();
				}
				break;
			case 82:
				btnAceptar.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}

		@Override
		public void keyReleased(KeyEvent e) {
			if (e.getComponent() instanceof AplTextField) {
				ajustarLimpiar();
				ajustarLimpiarAvanzado();
			}
		}
	}
	
	/**
	 * Escuchador de los parámetros */
	private class ParametroItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Enables the chosen sub-option's fields and disables the other's, then moves focus to
			// the first enabled one.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				texPenalizacionIncorrectas.setEnabled(radPenalizacion.isSelected());
				texPenalizacionBlanco.setEnabled(radPenalizacion.isSelected());
				texPesosIncorrectas.setEnabled(radPesos.isSelected());
				texPesosBlanco.setEnabled(radPesos.isSelected());
				setFoco();
			}
		}
	}

	/**
	 * Documento para las preguntas del criterio avanzado */
	private class PreguntaDocumento extends PlainDocument {
		private static final long serialVersionUID = 6260577648033277709L;
		/**
		 * The only accepted insertions. Any other text, including pasted text, is dropped
		 * silently.
		 */
		List<String> lista = Arrays.asList("-", "0", "1", "-1");

		@Override
		public void insertString(final int offs, final String str,
				final AttributeSet attrs) throws BadLocationException {
			if ((getLength() + str.length() <= 2) && lista.contains(str)) {
				if (getLength() == 0 || "-".equals(getText(0, 1)) && !"0".equals(str) && !"-".equals(str)) {
					super.insertString(offs, str, attrs);
				}
			}
		}
	}
}
