/*
 * Shows one stored exam in a report dialog and turns it into JasperReports output, plain-text
 * files or GIFT files. After Spring injects the repositories, init runs buscarModelos on a
 * background worker. That worker loads the exam, its course and its question map, then fills the
 * description, the date and the list of exam models. Every later render reads the shared preguntas
 * map through getPreguntas, which may swap in a translated set for the chosen sheet language. Test
 * states (NUEVO, CORREGIDO, CERRADO, CERRADO_SIN_CALCULAR) render one output per selected model,
 * while the DESARROLLO states render a single document without models. The save button routes by
 * format and state to guardarTxt, guardarGift, guardarTest or the inherited save, and each of the
 * first three writes its files on a worker.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new dialog. The constructor cannot touch the repositories
 * because Spring injects fields after construction, so the data load waits for the PostConstruct
 * hook.
 */
@Component
@Scope("prototype")
public class ConsultarPrueba extends AbstractAplReport {
  private static final long serialVersionUID = -6782955256328409391L;

  @Autowired
  private CursoRepository cursoRepository;
  @Autowired
  private ExamenRepository examenRepository;
  @Autowired
  private ExamenDesarrolloRepository examenDesarrolloRepository;
  @Autowired
  private PreguntaEnExamenRepository preguntaEnExamenRepository;
  @Autowired
  private PreguntaDesarrolloEnExamenRepository preguntaDesarrolloEnExamenRepository;
  /**
   * Set by the buscarModelos worker and read by setParametros and generarTxt for the subject,
   * center and course codes.
   */
  private Curso curso;
  /**
   * Loaded by the buscarModelos worker. Its state picks the render path, and its description and
   * date are rewritten by btnEditarActionPerformed.
   */
  private Examen examen;
  private AplComboBox<TipoIdiomaHoja> cmbIdioma;
  private AplDateField texFecha;
  private AplTextField texExamen;
  private AplTextField texImagen;
  private HTMLEditorPane htmlInstrucciones;
  private JButton btnExaminarImagen, btnResultados;
  private JCheckBox chkNegrita, chkSaltoLinea, chkAjustarAncho, chkDobleColumna, chkInterlineado, chkInstrucciones;
  private JCheckBox chkOmitirInfo;
  private JList<ModeloExamen> lisModelos;
  private JToggleButton btnEditar;
  /**
   * Passed unchanged to TablaResultados when the results form opens.
   */
  private final Asignatura asignatura;
  /**
   * Exam key that init hands to buscarModelos.
   */
  private final Long idExamen;
  /**
   * Question map keyed by Long id and replaced when buscarModelos finishes. getPreguntas compares
   * its size with a translated map to detect questions that have no translation.
   */
  private Map<Long, PreguntaFindValue> preguntas = new Hashtable<>();
  /**
   * Set to false only when the user declines to complete a partial translation. This lets the
   * overriding sinDatos() skip the inherited no-data notice for that cancel. getPreguntas resets
   * it to true on every call.
   */
  private boolean sinDatos = true;

  /**
   * The exam state is passed in because examen is not loaded yet when the controls are built. It
   * decides which controls and formats exist before any data arrives.
   */
  public ConsultarPrueba(Window padre, Asignatura asignatura, Long idExamen, EstadoExamen estadoExamen) {
    super(padre, "jfd/ConsultarPrueba.jfd", "ConsultarPrueba", false, false, false);
    this.idExamen = idExamen;
    this.asignatura = asignatura;

    iniciarComponentes(estadoExamen);
    // Fixes the Tab order across the form's fields. The description and date come first, even
    // though they stay disabled until edit mode.
    setFocusTraversalPolicy(new java.awt.Component[]{texExamen, texFecha.getTextField(), texImagen, htmlInstrucciones,
        chkNegrita, chkSaltoLinea, chkAjustarAncho, chkDobleColumna, chkInterlineado, chkInstrucciones, chkOmitirInfo,
        cmbFormato, cmbIdioma, texFichero});
    // Must run after iniciarComponentes because it writes into the controls created there.
    cargarParametros();
  }

  /**
   * Save is handled entirely here and returns without reaching the inherited handler. All other
   * events first go to the inherited handler and are then checked against this dialog's own
   * buttons.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == btnGuardar) {
      // Format is checked before exam state, so TXT and GIFT output bypass the JasperReports path
      // in every state.
      if (getFormatoListado() == FormatoListado.TXT) {
        guardarTxt();
      } else if (getFormatoListado() == FormatoListado.GIFT) {
        guardarGift();
      } else if (examen.getEstado() == EstadoExamen.NUEVO || examen.getEstado() == EstadoExamen.CORREGIDO ||
          examen.getEstado() == EstadoExamen.CERRADO || examen.getEstado() == EstadoExamen.CERRADO_SIN_CALCULAR) {
        // Test states save one file per selected model. DESARROLLO states fall through to the
        // inherited save, which has only this class's generarInforme to draw on.
        guardarTest();
      } else {
        super.actionPerformed(e);
      }
      return;
    }
    // The inherited handler also sees the edit, browse-image and results events before they are
    // dispatched below.
    super.actionPerformed(e);
    if (e.getSource() == btnEditar) {
      btnEditarActionPerformed();
    } else if (e.getSource() == btnExaminarImagen) {
      btnExaminarImagenActionPerformed();
    } else if (e.getSource() == btnResultados) {
      btnResultadosActionPerformed();
    }
  }

  @Override
  public void setFoco() {
    texImagen.requestFocus();
  }

  @Override
  protected void ajustarControles() {
    super.ajustarControles();
    texExamen.setEnabled(false);
    texFecha.setEnabled(false);
    // In evaluation mode the output format stays fixed at what cargarParametros selected.
    if (UserData.getInstance().isModoEvaluacion()) {
      cmbFormato.setEnabled(false);
    }
    // The results table is offered only for test-type exams.
    btnResultados.setVisible(TCapMisc.isTipoTest(examen.getEstado()));
    setFoco();
  }

  /**
   * Shows only the informational message under msg.enDesarrolloAyuda.
   */
  protected void ayuda() {
    AplOptionPane.showDialog(this,
        Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
        JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Restores the last options from the UserData singleton. The format always starts at PDF,
   * whatever was used before.
   */
  protected void cargarParametros() {
    htmlInstrucciones.setText(UserData.getInstance().getInstrucciones());
    texImagen.setText(UserData.getInstance().getImagen());
    cmbFormato.setSelectedItem(FormatoListado.PDF);
    cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaHoja());
    chkNegrita.setSelected(UserData.getInstance().isNegrita());
    chkSaltoLinea.setSelected(UserData.getInstance().isSaltoLinea());
    chkAjustarAncho.setSelected(UserData.getInstance().isAjustarAncho());
    chkDobleColumna.setSelected(UserData.getInstance().isDobleColumna());
    chkInterlineado.setSelected(UserData.getInstance().isInterlineado());
    chkInstrucciones.setSelected(UserData.getInstance().isInstruccionesAparte());
    chkOmitirInfo.setSelected(UserData.getInstance().isOmitirInfo());
  }

  /**
   * An empty image path passes. A non-empty one must be an existing regular file and must also
   * pass AbstractGenerarHoja.comprobarImagen, which returns null when acceptable or else a
   * message. Each failure warns the user and returns focus to the image field.
   */
  protected boolean comprobar() {
    if (!texImagen.isEmpty()) {
      if (!new File(texImagen.getText()).exists() || new File(texImagen.getText()).isDirectory()) {
        AplOptionPane.showDialog(getContentPane(),
            Misc.getBundle("msg.imagenIncorrecta"), Misc.getBundle("msg.aviso"),
            JOptionPane.WARNING_MESSAGE);
        texImagen.requestFocus();
        return false;
      }
      String msj = AbstractGenerarHoja.comprobarImagen(texImagen.getText());
      if (msj != null) {
        AplOptionPane.showDialog(getContentPane(),
            msj, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
        texImagen.requestFocus();
        return false;
      }
    }
    return true;
  }

  @Override
  protected ReportKeyHandler createKeyHandler() {
    return new KeyHandler();
  }

  /**
   * Test states merge all selected models into one print. DESARROLLO states build a single print.
   * Any other state yields null.
   */
  protected JasperPrint generarInforme() throws JRException {
    JasperPrint print;
    switch (examen.getEstado()) {
      case NUEVO, CORREGIDO, CERRADO, CERRADO_SIN_CALCULAR -> print = generarInformeTest();
      case DESARROLLO_NUEVO, DESARROLLO_CORREGIDO, DESARROLLO_CERRADO -> print = generarInformeDesarrollo();
      default -> print = null;
    }
    return print;
  }

  /**
   * Left empty, so the options chosen in this dialog are not written back to UserData.
   */
  protected void guardarParametros() {
  }

  /**
   * Rebuilds parametros from the defaults on every call, so keys added afterwards, such as modelo,
   * must be put after it runs. The report locale comes from the selected sheet language rather
   * than the user's UI locale.
   */
  protected void setParametros() {
    parametros = TCapMisc.getDefaultParameters();
    parametros.put(JRParameter.REPORT_LOCALE, Locale.of(cmbIdioma.getSelectedItem().toValue()));
    // The header image keys are added only when a path is given, and the logo only when the center
    // has an image.
    if (!texImagen.isEmpty()) {
      parametros.put("imagenCabecera", texImagen.getText());
      parametros.put("cabecera", true);
    }
    if (curso.getAsignatura().getCentro().getImagen() != null) {
      parametros.put("logo", curso.getAsignatura().getCentro().getImagen().getImagenIcon().getImage());
    }
    parametros.put("textoCentro", curso.getAsignatura().getCentro().getNombre() + " (" +
        curso.getAsignatura().getCentro().getCodigo() + ")");
    parametros.put("textoAsignaturaCurso", curso.getAsignatura().getNombre() + " (" +
        curso.getAsignatura().getCodigo() + ") - " + curso.getCodigo());
    // The date is formatted in the selected sheet language.
    parametros.put("fecha", Misc.formatLargeDate(TCapMisc.toDate(examen.getFecha()),
        cmbIdioma.getSelectedItem().toValue()));
    parametros.put("tarea", examen.getDescripcion());
    parametros.put("identificador", UserData.getInstance().getIdentificador());
    parametros.put("saltoLinea", chkSaltoLinea.isSelected());
    parametros.put("ajustarAncho", chkAjustarAncho.isSelected());
    parametros.put("instrucciones", htmlInstrucciones.getText());
    parametros.put("instruccionesAparte", chkInstrucciones.isSelected());
    parametros.put("omitirInfo", chkOmitirInfo.isSelected());
  }

  /**
   * Suppresses the inherited notice only when getPreguntas cleared the flag because the user
   * declined to fill missing translations. That case already ended in a dialog.
   */
  @Override
  protected void sinDatos() {
    if (sinDatos) {
      super.sinDatos();
    }
  }

  /**
   * Always returns null. This form supplies no constraint violations of its own.
   */
  protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
    return null;
  }

  /**
   * Keeps the toggle's icon and tooltip in step with its state: a save icon while editing and an
   * edit icon otherwise. The tooltips show the key text for AbstractKeyHandler action codes 14 and
   * 11, which KeyHandler maps to this same toggle.
   */
  private void ajustarEditar() {
    texExamen.setEnabled(btnEditar.isSelected());
    texFecha.setEnabled(btnEditar.isSelected());

    MiscComponent.setButtonIcon(btnEditar, btnEditar.isSelected() ? "guardar18" : "editar18");
    if (btnEditar.isSelected()) {
      MiscComponent.setToolTip(btnEditar,
          Misc.getBundle("ConsultarPrueba.btnEditar.toolTipText.guardar", AbstractKeyHandler.getText(14)));
    } else {
      MiscComponent.setToolTip(btnEditar,
          Misc.getBundle("ConsultarPrueba.btnEditar.toolTipText", AbstractKeyHandler.getText(11)));
    }
  }

  /**
   * Turning the toggle on enables the description and date. Turning it off validates that both are
   * filled. The exam is saved only when either value differs from the stored one, so an unchanged
   * edit causes no database write.
   */
  private void btnEditarActionPerformed() {
    ajustarEditar();
    if (btnEditar.isSelected()) {
      texExamen.setEnabled(true);
      texFecha.setEnabled(true);
      texExamen.requestFocus();
    } else if (texExamen.isEmpty()) {
      // By this point ajustarEditar has already switched the toggle off. The user must press it
      // again once the field is fixed.
      AplOptionPane.showDialog(getContentPane(),
          Misc.getBundle("msg.requerido", texExamen.getToolTipText()), Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);
      texExamen.requestFocus();
    } else if (texFecha.isEmpty()) {
      AplOptionPane.showDialog(getContentPane(),
          Misc.getBundle("msg.requerido", texFecha.getToolTipText()), Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);
      texFecha.requestFocus();
    } else if (!texExamen.getText().equals(examen.getDescripcion()) ||
        !TCapMisc.toLocalDate(texFecha.getValue()).equals(examen.getFecha())) {
      // The description and date are copied into the loaded entity before it is saved through the
      // repository.
      examen.setDescripcion(texExamen.getText());
      examen.setFecha(TCapMisc.toLocalDate(texFecha.getValue()));
      examenRepository.save(examen);
      // The suggested output file name embeds the description, so it is rebuilt after a rename.
      setFichero();
    }
  }

  /**
   * The filter lists every image suffix that ImageIO can read. The chooser opens at the current
   * path, and the field changes only when the user approves a file.
   */
  private void btnExaminarImagenActionPerformed() {
    JFileChooser dialogo = new JFileChooser();
    TCapMisc.setApproveButton(dialogo);
    dialogo.setDialogTitle(texImagen.getToolTipText());
    dialogo.setFileFilter(new FileNameExtensionFilter(Misc.getComponentBundle("jfc.image.description"),
        ImageIO.getReaderFileSuffixes()));
    setSelectedFile(dialogo, texImagen.getText(), true);
    if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
      texImagen.setText(dialogo.getSelectedFile().getPath());
    }
    texImagen.requestFocus();
  }

  /**
   * Validates the header image, then asks the inherited comprobarFichero for the target path,
   * which is null when rejected. Only then does it render and export each selected model in the
   * background.
   */
  private void guardarTest() {
    if (comprobar()) {
      String fichero = comprobarFichero();
      if (fichero != null) {
        cargandoDatos("guardar");
        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".guardar") {
          // LinkedHashMap keeps the models in selection order, so the files are exported in that
          // order.
          final Map<Integer, JasperPrint> hPruebas = new LinkedHashMap<>();

          @Override
          public Boolean construct() throws JRException {
            for (ModeloExamen mod : lisModelos.getSelectedValuesList()) {
              // Each model gets its own print, including its own instruction pages when enabled.
              hPruebas.put(mod.getCodigo(), generarInformeTest(mod));
            }
            return true;
          }

          @Override
          public void finished(Boolean data) {
            // An empty map, for example when no model is selected, is reported as no data.
            if (data == null || !data || hPruebas.isEmpty()) {
              sinDatos();
            } else {
              // Finds a hyphen followed by a digit in the chosen base name, which is treated as an
              // existing model suffix.
              Pattern pattern = Pattern.compile("[-]\\d");
              String ruta = Paths.get(fichero).getParent().toString();
              boolean error = false;
              for (Integer modelo : hPruebas.keySet()) {
                if (error) {
                  break;
                }
                JasperPrint jp = hPruebas.get(modelo);
                String nombre = FilenameUtils.getBaseName(Paths.get(fichero).toString());
                // Replace an existing model suffix or append a new one
                if (pattern.matcher(nombre).find()) {
                  // Example: base Parcial-1 with model 3 becomes Parcial-3. Every hyphen-digit
                  // pair is replaced, so Tema-2-1 with model 3 becomes Tema-3-3.
                  nombre = nombre.replaceAll("[-]\\d", Misc.buildString("-", String.valueOf(modelo)));
                } else {
                  // Example: base Parcial with model 3 becomes Parcial-3.
                  nombre = Misc.buildString(nombre, "-", String.valueOf(modelo));
                }
                // Each file goes into the folder of the chosen path and takes the selected
                // format's extension.
                String aux = (Paths.get(ruta, Misc.buildString(nombre, ".",
                    cmbFormato.getSelectedItem().getExtension()))).toString();
                // The error check at the top of the loop stops further exports after the first one
                // that fails.
                error = !exportarJasper(ConsultarPrueba.this, jp, aux, getFormatoListado());
              }
              // The success message appears only when every model exported.
              if (!error) {
                AplOptionPane.showDialog(getContainer(), Misc.getComponentBundle("msg.guardarInforme"),
                    Misc.getComponentBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
              }
            }
            ajustarControles();
          }
        };
        worker.queue(getContentPane());
      }
    }
  }

  /**
   * checkFile validates texFichero against the GIFT extension and returns null when the path is
   * rejected. In that case nothing runs and focus returns to the field.
   */
  private void guardarGift() {
    String fichero = MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true,
        FormatoListado.GIFT.getExtension());
    if (fichero == null) {
      texFichero.requestFocus();
      return;
    }
    cargandoDatos("guardar");
    AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".guardarGift") {
      @Override
      public Boolean construct() throws Exception {
        // A null here means the user declined to complete a partial translation. The resulting
        // null result reaches finished, where the suppressed sinDatos stays silent.
        Map<Long, PreguntaFindValue> preguntas = getPreguntas();
        if (preguntas == null) {
          return null;
        }
        // Only the folder of the typed path is used. The file names come from the exam description
        // and the model code, for example Final with model 2 becomes Final-2 plus the GIFT
        // extension.
        String ruta = new File(texFichero.getText()).getParent();
        ImportExporter exportador = new ImportExporter();
        boolean error = false;
        for (ModeloExamen mod : lisModelos.getSelectedValuesList()) {
          List<String[]> lista = examenRepository.exportar(preguntas, mod);
          // An empty export list for any model makes the whole save report no data, even if
          // earlier models were already written.
          if (lista.isEmpty() || error) {
            return false;
          }
          String aux = (Paths.get(ruta, Misc.buildString(examen.getDescripcion(), "-", String.valueOf(mod.getCodigo()),
              ".", cmbFormato.getSelectedItem().getExtension()))).toString();
          exportador.setFileName(aux);
          // Files are written with the UTF-8 charset name from AbstractImportador.
          exportador.setEncoding(AbstractImportador.CharSet.UTF_8.getText());
          exportador.setDetailEntries(lista);
          // The next iteration's check stops the loop once an export has failed.
          error = !exportador.runExporterGIFT();
        }
        return !error;
      }

      @Override
      public void finished(Boolean data) {
        if (data == null || !data) {
          sinDatos();
        } else {
          AplOptionPane.showDialog(getContentPane(),
              Misc.getComponentBundle("msg.guardarInforme"), Misc.getComponentBundle("msg.informacion"),
              JOptionPane.INFORMATION_MESSAGE);
        }
        ajustarControles();
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Same flow as guardarGift, but it writes plain text through generarTxt.
   */
  private void guardarTxt() {
    String fichero = MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true,
        FormatoListado.TXT.getExtension());
    if (fichero == null) {
      texFichero.requestFocus();
      return;
    }
    cargandoDatos("guardar");
    AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".guardarTxt") {
      @Override
      public Boolean construct() throws IOException {
        Map<Long, PreguntaFindValue> preguntas = getPreguntas();
        if (preguntas == null) {
          return null;
        }
        String ruta = new File(texFichero.getText()).getParent();
        boolean error = false;
        // Test exams get one file per selected model named description-code. DESARROLLO exams get
        // a single file named after the description.
        if (TCapMisc.isTipoTest(examen.getEstado())) {
          for (ModeloExamen mod : lisModelos.getSelectedValuesList()) {
            List<PreguntaFindValue> lista = examenRepository.generarModelo(preguntas, mod, true, false, false);
            if (lista.isEmpty() || error) {
              return false;
            }
            String aux = (Paths.get(ruta, Misc.buildString(examen.getDescripcion(), "-",
                String.valueOf(mod.getCodigo()), ".", cmbFormato.getSelectedItem().getExtension())))
                .toString();
            // generarTxt closes the writer and returns true, so error stays false unless an
            // IOException ends construct.
            error = !generarTxt(new PrintWriter(new FileWriter(aux)), lista, mod.getCodigo());
          }
        } else {
          // DESARROLLO questions have no models, so the whole question set is rendered at once for
          // the current state.
          List<PreguntaFindValue> lista =
              examenDesarrolloRepository.generarModelo(preguntas, true, false, false, examen.getEstado());
          if (lista.isEmpty()) {
            return false;
          }
          String aux = (Paths.get(ruta, Misc.buildString(examen.getDescripcion(), ".",
              cmbFormato.getSelectedItem().getExtension()))).toString();
          error = !generarTxt(new PrintWriter(new FileWriter(aux)), lista, null);
        }
        return !error;
      }

      @Override
      public void finished(Boolean data) {
        if (data == null || !data) {
          sinDatos();
        } else {
          AplOptionPane.showDialog(getContentPane(),
              Misc.getComponentBundle("msg.guardarInforme"), Misc.getComponentBundle("msg.informacion"),
              JOptionPane.INFORMATION_MESSAGE);
        }
        ajustarControles();
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Loads the results table for this exam off the event thread. It opens TablaResultados only when
   * the worker delivers a non-null result.
   */
  private void btnResultadosActionPerformed() {
    AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".btnResultados") {
      String[][] datos;

      @Override
      protected Boolean construct() throws Exception {
        datos = examenRepository.findTablaResultados(examen.getId());
        return true;
      }

      @Override
      protected void finished(Boolean data) {
        if (data != null) {
          // The dto carries just the date and description for the results form's header.
          ExamenDto dto = new ExamenDto(examen.getFecha(), examen.getDescripcion());
          setResultForm(new TablaResultados(TCap.getInstance(), datos, asignatura, dto));
        }
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Runs once from init. The worker reads the exam, its course and the state-specific question
   * map. finished then copies them into the form.
   */
  private void buscarModelos(Long idExamen) {
    cargandoDatos("cargar");
    AbstractAplSwingWorker<Map<Long, PreguntaFindValue>, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".buscarModelos") {
      @Override
      public Map<Long, PreguntaFindValue> construct() {
        Map<Long, PreguntaFindValue> map;
        examen = examenRepository.findById(idExamen).orElse(null);
        // The course is reloaded by id from the exam's course, and its subject and center feed the
        // report headers and text output.
        curso = cursoRepository.findById(examen.getCurso().getId()).orElse(null);
        switch (examen.getEstado()) {
          case NUEVO, CORREGIDO, CERRADO, CERRADO_SIN_CALCULAR -> {
            map = preguntaEnExamenRepository.findPreguntas(examen);
          }
          case DESARROLLO_NUEVO, DESARROLLO_CORREGIDO, DESARROLLO_CERRADO -> {
            map = preguntaDesarrolloEnExamenRepository.findPreguntas(examen);
          }
          // Any other state gives a null map, and finished then leaves the form unfilled.
          default -> map = null;
        }
        return map;
      }

      @Override
      public void finished(Map<Long, PreguntaFindValue> data) {
        if (data != null) {
          preguntas = data;
          texExamen.setText(examen.getDescripcion());
          texFecha.setValue(TCapMisc.toDate(examen.getFecha()));
          // For test states, selecting the first model fires ModelosSelectionHandler, which sets
          // the file name. Other states have no models, so the name is set directly.
          if (examen.getEstado() == EstadoExamen.NUEVO || examen.getEstado() == EstadoExamen.CORREGIDO ||
              examen.getEstado() == EstadoExamen.CERRADO || examen.getEstado() == EstadoExamen.CERRADO_SIN_CALCULAR) {
            cargarModelos(examen);
          } else {
            setFichero();
          }
          ajustarControles();
        }
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Rebuilds the list from the exam's models and preselects the first. For example, with two
   * models only the first is selected, so setFichero adds that model's suffix.
   */
  private void cargarModelos(Examen examen) {
    DefaultListModel<ModeloExamen> listModel = new DefaultListModel<>();
    examen.getModelos().forEach(m -> listModel.addElement(m));
    lisModelos.setModel(listModel);
    if (lisModelos.getModel().getSize() > 0) {
      lisModelos.setSelectedIndex(0);
    }
  }

  /**
   * Renders a single model for guardarTest. It returns null when no model is selected, when the
   * user declined missing translations, or when the model has no questions.
   */
  private JasperPrint generarInformeTest(ModeloExamen mod) throws JRException {
    Map<Long, PreguntaFindValue> preguntas = getPreguntas();
    if (lisModelos.getSelectedIndex() != -1 && preguntas != null) {
      List<PreguntaFindValue> lista =
          examenRepository.generarModelo(preguntas, mod, false, chkNegrita.isSelected(), chkDobleColumna.isSelected());
      if (lista != null && !lista.isEmpty()) {
        setParametros();
        // modelo must be put after setParametros, which replaces the whole map.
        parametros.put("modelo", mod.toString());
        JasperPrint jasperPrint = rellenarInforme("/jasper/" + getPlantilla(), parametros, lista);
        if (chkInstrucciones.isSelected() && !htmlInstrucciones.isEmpty()) {
          JasperPrint instrucciones = JasperFillManager.fillReport(
              getClass().getResourceAsStream("/jasper/Instrucciones.jasper"), parametros, new JREmptyDataSource());
          instrucciones.getPages().addAll(jasperPrint.getPages());
          return instrucciones;
        } else {
          return jasperPrint;
        }
      }
    }
    return null;
  }

  /**
   * Reads the preguntas field directly instead of getPreguntas, so DESARROLLO output never swaps
   * in translated questions. It returns null when the state yields no questions.
   */
  private JasperPrint generarInformeDesarrollo() throws JRException {
    List<PreguntaFindValue> lista = examenDesarrolloRepository
        .generarModelo(preguntas, false, chkNegrita.isSelected(), chkDobleColumna.isSelected(), examen.getEstado());
    if (lista != null && !lista.isEmpty()) {
      setParametros();
      return rellenarInforme("/jasper/" + getPlantilla(), parametros, lista);
    }
    return null;
  }

  /**
   * Merges all selected models into one print. setParametros runs once before the loop, and modelo
   * is overwritten for each model.
   */
  private JasperPrint generarInformeTest() throws JRException {
    Map<Long, PreguntaFindValue> preguntas = getPreguntas();
    if (lisModelos.getSelectedIndex() != -1 && preguntas != null) {
      JasperPrint instrucciones = null;
      JasperPrint jasperPrint = null;
      JasperPrint aux;
      setParametros();
      // The instructions are filled once and reused before every model.
      if (chkInstrucciones.isSelected() && !htmlInstrucciones.isEmpty()) {
        instrucciones = JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/Instrucciones.jasper"),
            parametros, new JREmptyDataSource());
      }
      for (ModeloExamen mod : lisModelos.getSelectedValuesList()) {
        List<PreguntaFindValue> lista =
            examenRepository.generarModelo(preguntas, mod, false, chkNegrita.isSelected(), chkDobleColumna.isSelected());
        if (lista != null && !lista.isEmpty()) {
          parametros.put("modelo", mod.toString());
          aux = rellenarInforme("/jasper/" + getPlantilla(), parametros, lista);
          // The first model that yields questions creates the combined print, copied from the
          // instructions print when present and otherwise from that model's print. Models without
          // questions are skipped, and the result stays null if none yield any.
          if (jasperPrint == null) {
            jasperPrint = new JasperPrint();
            jasperPrint.copyFrom(instrucciones != null ? instrucciones : aux);
            // The print takes its name from the chosen file name.
            jasperPrint.setName(new File(texFichero.getText()).getName());
            if (instrucciones != null) {
              jasperPrint.getPages().addAll(aux.getPages());
            }
          } else {
            // Later models append the instruction pages, when present, and then their own pages,
            // so each model starts with its instructions.
            if (instrucciones != null) {
              jasperPrint.getPages().addAll(instrucciones.getPages());
            }
            jasperPrint.getPages().addAll(aux.getPages());
          }
        }
      }
      return jasperPrint;
    }
    return null;
  }

  /**
   * Writes center, subject-course, title and date lines. Then come the student fields (unless
   * omitted), the instructions and the numbered questions with lettered options. It closes the
   * writer and returns true.
   */
  private boolean generarTxt(PrintWriter printWriter, List<PreguntaFindValue> lista, Integer modelo) {
    printWriter.println(curso.getAsignatura().getCentro().getNombre() + " (" + curso.getAsignatura().getCentro()
        .getCodigo() + ")");
    printWriter.println(curso.getAsignatura().getNombre() + " (" + curso.getAsignatura().getCodigo() + ") - " +
        curso.getCodigo());
    // Test files add the model code to the title, for example Final - 2. DESARROLLO files pass
    // null and keep the bare description.
    printWriter.println(modelo == null ? examen.getDescripcion() : MiscBase.buildString(examen.getDescripcion(), " - ",
        String.valueOf(modelo)));
    printWriter.println(Misc.formatLargeDate(TCapMisc.toDate(examen.getFecha()), getIdioma()));
    if (!chkOmitirInfo.isSelected()) {
      printWriter.println();
      printWriter.println(MiscBase.buildString(UserData.getInstance().getIdentificador(), ":"));
      // The label bundle is switched to the sheet language only while the three labels are read,
      // then reset to the user's locale.
      String idioma = getIdioma();
      if (idioma != null) {
        Misc.setLocale(Locale.of(idioma));
      }
      printWriter.println(MiscBase.buildString(Misc.getBundle("lblNombre.text"), ":"));
      printWriter.println(MiscBase.buildString(Misc.getBundle("lblApellidos.text"), ":"));
      printWriter.println(MiscBase.buildString(Misc.getBundle("lblFirma.text"), ":"));
      if (idioma != null) {
        Misc.setLocale(UserData.getInstance().getLocale());
      }
    }
    // The HTML instructions are converted to plain text.
    if (!htmlInstrucciones.isEmpty()) {
      printWriter.println();
      printWriter.println(Misc.html2text(htmlInstrucciones.getText()));
    }
    for (PreguntaFindValue fv : lista) {
      // An entry with a question text opens a new numbered item, for example 3. text. Entries
      // without one are answer options printed as a tab, the letter and a parenthesis, for example
      // b) text.
      if (fv.getCuestion() != null) {
        printWriter.println();
        printWriter.print(MiscBase.buildString(fv.getNumPregunta(), ". "));
        printWriter.println(Misc.html2text(fv.getCuestion()));
      } else {
        printWriter.print(MiscBase.buildString("\t", fv.getLetra(), ") "));
        printWriter.println(Misc.html2text(fv.getRespuesta()));
      }
    }
    printWriter.close();
    return true;
  }

  /**
   * Returns null when there is no base language (NINGUNO) or the selected sheet language equals
   * the base. Otherwise it returns the selected language's code, and getPreguntas treats that code
   * as a request for translated questions.
   */
  private String getIdioma() {
    return UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO &&
        cmbIdioma.getSelectedItem() != UserData.getInstance().getIdiomaBase() ?
        cmbIdioma.getSelectedItem().toValue() : null;
  }

  /**
   * PPTX output always uses its own template. Otherwise the line-spacing and double-column boxes
   * pick one of four templates, for example both checked gives
   * ConsultarPruebaX2Interlineado.jasper.
   */
  private String getPlantilla() {
    if (getFormatoListado() == FormatoListado.PPTX) {
      return "ConsultarPruebaPptx.jasper";
    }
    return chkInterlineado.isSelected() ? (chkDobleColumna.isSelected() ? "ConsultarPruebaX2Interlineado.jasper" :
        "ConsultarPruebaInterlineado.jasper") :
        (chkDobleColumna.isSelected() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper");
  }

  /**
   * Returns the original questions, a complete translated set, a translated set the user agreed to
   * complete with originals, or null on refusal. The sizes decide completeness: with 20 originals
   * and 18 translations, the user is asked, and yes adds the 2 missing originals.
   */
  private Map<Long, PreguntaFindValue> getPreguntas() {
    sinDatos = true;
    String idioma = getIdioma();
    if (idioma == null) {
      return preguntas;
    }

    // Translations already stored for this exam and language are tried first. crearExamenIdioma is
    // called only when those are incomplete.
    Map<Long, PreguntaFindValue> preguntasIdioma = preguntaEnExamenRepository.findPreguntasIdioma(examen, idioma);
    if (preguntasIdioma.size() == preguntas.size()) {
      return preguntasIdioma;
    }

    preguntasIdioma = preguntaEnExamenRepository.crearExamenIdioma(examen, preguntas, idioma);
    if (preguntasIdioma.size() == preguntas.size()) {
      return preguntasIdioma;
    }
    // The prompt differs when no question at all has a translation. It defaults to NO.
    if (AplOptionPane.showDialog(getContentPane(),
        Misc.getBundle(preguntasIdioma.size() == 0 ? "ConsultarPrueba.msg.preguntas" :
                "ConsultarPrueba.msg.suficientesPreguntas",
            cmbIdioma.getSelectedItem().getText()),
        Misc.getBundle("ConsultarPrueba.title"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO,
        JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
      // Fill in the questions missing in the chosen language with the original ones
      for (Long id : preguntas.keySet()) {
        // Questions already translated are kept, and only the missing ids take the original entry.
        if (!preguntasIdioma.containsKey(id)) {
          preguntasIdioma.put(id, preguntas.get(id));
        }
      }
      return preguntasIdioma;
    }
    // Marks this null as a user refusal so that sinDatos() stays silent.
    sinDatos = false;
    return null;
  }

  /**
   * Binds each control from the dialog's layout by name and attaches the list listeners. It then
   * adapts the layout and the format list to the exam state known before loading.
   */
  private void iniciarComponentes(EstadoExamen estadoExamen) {
    var pnlParametros = getPanel("pnlParametros");
    getLabel("lblExamen", "lblExamen.text");
    texExamen =
        getTextField("texExamen", Examen.class, "descripcion", AbstractAplField.DocumentType.TEXT,
            "texExamen.toolTipText");
    var lblFecha = getLabel("lblFecha", "lblFecha.text");
    texFecha = getDateField("texFecha", lblFecha, "texFecha.toolTipText");
    btnEditar = getToggleButton("btnEditar", null, "editar18", AbstractKeyHandler.getText(11));
    btnEditar.setSelected(false);
    getLabel("lblImagen", "lblImagenCabecera.text");
    texImagen = getTextField("texImagen", "texImagenCabecera.toolTipText", false);
    btnExaminarImagen =
        getButton("btnExaminarImagen", "btnExaminar.toolTipText", "examinar18",
            AbstractKeyHandler.getText(19));
    var lblModelos = getLabel("lblModelos", "lblModelos.text");
    // Several models can be selected, and each becomes its own output when saved.
    lisModelos = getList("lisModelos", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    lisModelos.addListSelectionListener(new ModelosSelectionHandler());
    lisModelos.addMouseListener(new MouseHandler());
    getLabel("lblInstrucciones", "lblInstruccionesExamen.text");
    htmlInstrucciones = getHtmlEditorPane("htmlInstrucciones", "htmlInstruccionesExamen.toolTipText");
    // Only the DESARROLLO states change the layout. They hide the model list with its enclosing
    // containers and move the instructions editor into cell 0 3, spanning four columns.
    switch (estadoExamen) {
      case DESARROLLO_NUEVO:
      case DESARROLLO_CORREGIDO:
      case DESARROLLO_CERRADO:
        lblModelos.setVisible(false);
        lisModelos.getParent().getParent().setVisible(false);
        lisModelos.setVisible(false);
        pnlParametros.remove(htmlInstrucciones);
        pnlParametros.add(htmlInstrucciones, "cell 0 3 4 1,growy");
        break;
    }
    getPanel("pnlOpciones");
    chkNegrita = getCheckBox("chkNegrita", "chkNegrita.text");
    chkSaltoLinea = getCheckBox("chkSaltoLinea", "chkSaltoLinea.text");
    chkAjustarAncho = getCheckBox("chkAjustarAncho", "chkAjustarAncho.text");
    chkDobleColumna = getCheckBox("chkDobleColumna", "chkDobleColumna.text");
    chkInterlineado = getCheckBox("chkInterlineado", "chkInterlineado.text");
    chkInstrucciones = getCheckBox("chkInstrucciones", "chkInstrucciones.text");
    chkOmitirInfo = getCheckBox("chkOmitirInfo", "chkOmitirInfo.text");

    // TXT and PPTX are added to the inherited formats. GIFT is offered only for test exams because
    // guardarGift exports per model.
    cmbFormato.addItem(FormatoListado.TXT);
    cmbFormato.addItem(FormatoListado.PPTX);
    if (TCapMisc.isTipoTest(estadoExamen)) {
      cmbFormato.addItem(FormatoListado.GIFT);
    }
    // The row count is sized to all enum values so that the list shows without scrolling.
    cmbFormato.setMaximumRowCount(FormatoListado.values().length);

    getLabel("lblIdioma", "lblIdioma.text");
    cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.values(), "cmbIdioma.toolTipText");
    cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount());
    // NINGUNO is removed after sizing, so it can never be chosen as a sheet language.
    cmbIdioma.removeItem(TipoIdiomaHoja.NINGUNO);

    MiscComponent.setToolTip(texFichero, Misc.getBundle("ConsultarPrueba.texFichero.toolTipText"));
    // The results button is bound to Ctrl+T, which KeyHandler handles.
    btnResultados = getButton("btnResultados", "btnResultados.toolTipText", "resultados22",
        AbstractKeyHandler.getCtrlText(KeyEvent.VK_T));

    MiscComponent.setToolTip(btnVer,
        Misc.getBundle("ConsultarPrueba.btnVer.toolTipText", AbstractKeyHandler.getText(18)));
    MiscComponent.setToolTip(btnImprimir,
        Misc.getBundle("ConsultarPrueba.btnImprimir.toolTipText", AbstractKeyHandler.getText(17)));
    MiscComponent.setToolTip(btnGuardar,
        Misc.getBundle("ConsultarPrueba.btnGuardar.toolTipText", AbstractKeyHandler.getText(14)));

    // The window is sized against the main application panel.
    setTitle(getTitulo());
    MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
  }

  /**
   * Runs after field injection, so the repositories are available when the load worker starts.
   */
  @PostConstruct
  private void init() {
    buscarModelos(idExamen);
    setVisible(true);
  }

  /**
   * Keeps the folder of the current path, or the default user folder when the field is empty. It
   * adds a model suffix only when exactly one model is selected. For example, Parcial with one
   * model M gives Parcial-M, and two selected models give just Parcial, both with the inherited
   * extension.
   */
  private void setFichero() {
    String file = texFichero.isEmpty() ? Misc.getDefaultUserFolder() : new File(texFichero.getText()).getParent();
    String aux = (lisModelos.getSelectedIndices().length == 1 ?
        "-" + String.valueOf(lisModelos.getSelectedValue()) : "");
    texFichero.setText(Paths.get(file, Misc.buildString(examen.getDescripcion(), aux, ".", extension)).toString());
  }

  /**
   * Every key first goes to the main window's handler. Ctrl+T alone opens the results.
   */
  private class KeyHandler extends ReportKeyHandler {
    private KeyHandler() {
      super(ConsultarPrueba.this);
    }

    @Override
    public void keyPressed(KeyEvent e) {
      TCap.getInstance().fireKeyHandler(e);
      // The modifier test is an exact match, so Ctrl+Shift+T does not open the results.
      if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_T) {
        btnResultados.doClick();
        e.consume();
      }
      // Action codes as defined by AbstractKeyHandler
      switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
        // Action codes 11 and 14 both toggle edit mode, matching the toggle's two tooltips. Code
        // 19 opens the browser for whichever path field has focus.
        case 11, 14 -> btnEditar.doClick();
        case 19 -> {
          if (e.getComponent() == texImagen) {
            btnExaminarImagen.doClick();
          } else if (e.getComponent() == texFichero) {
            btnExaminar.doClick();
          }
        }
        // Action -1 returns without consuming the event. Unhandled codes go to the inherited
        // handler, which decides about consuming. Handled codes fall through to the consume below.
        case -1 -> {
          return;
        }
        default -> {
          super.keyPressed(e);
          return;
        }
      }
      e.consume();
    }
  }

  /**
   * A double click on the list, with at least one model selected, triggers the view button for the
   * current selection.
   */
  private class MouseHandler extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 2 && lisModelos.getSelectedIndex() != -1) {
        btnVer.doClick();
      }
    }
  }

  /**
   * Skips intermediate adjusting events, so the suggested file name is rebuilt once per finished
   * selection change.
   */
  private class ModelosSelectionHandler implements ListSelectionListener {
    @Override
    public void valueChanged(ListSelectionEvent e) {
      if (!e.getValueIsAdjusting()) {
        setFichero();
      }
    }
  }
}
