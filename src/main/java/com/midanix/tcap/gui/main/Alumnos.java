/*
 * Maintains the students enrolled in a course through a Swing form that moves between states:
 * CLAVE (picking centre, subject and course), CONSULTA, ALTA, EDICION, EDICION_CLAVE and BAJA. The
 * three combo boxes load in a cascade of queued workers (centres, then subjects, then courses);
 * the cargando flag and the pending asignaturaItemDto/cursoItemDto selections steer that cascade.
 * Navigation, search, save, re-key and delete each queue a worker whose construct step updates the
 * shared fields alumno, alumnoCurso, numeroAlumno and totalAlumnos, and whose finished step reads
 * them. Each finished step then calls ajustarControles, which enables controls for the current
 * state and ends by calling setFoco. A second tab lists the student's exam grades, with a button
 * cell that previews the answer sheet.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AbstractEditorDelegate;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellEditor;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.entity.image.AlumnoImagen;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AlumnoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.NotaDto;
import com.midanix.tcap.gui.beans.AlumnosBean;
import com.midanix.tcap.gui.busquedas.BuscarAlumnos;
import com.midanix.tcap.gui.listados.ListadoAlumnos;
import com.midanix.tcap.gui.listados.ListadoMeritosAlumnos;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ImageKeyHandler;
import com.midanix.tcap.gui.tools.ShowHelp;
import com.midanix.tcap.gui.utilidades.BorrarAlumnos;
import com.midanix.tcap.gui.utilidades.EnviarCorreo;
import com.midanix.tcap.gui.utilidades.ImportarExportarAlumnos;
import com.midanix.tcap.gui.utilidades.MeritosAlumnos;
import com.midanix.tcap.gui.utilidades.MoverAlumnos;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class Alumnos extends AbstractAplForm<AlumnoCurso> {

  private static final long serialVersionUID = 564682967434017734L;
  /** Pestañas */
  protected static final int TAB_GENERAL = 0, TAB_NOTAS = 1;
  /** Columnas tabla notas */
  private static final int FECHA = 0, EXAMEN = 1, EAN = 2, ACIERTOS = 3, FALLOS = 4, EN_BLANCO = 5, NOTA = 6, RESULTADO = 7, DTO = 8;
  @Autowired
  protected AlumnoRepository alumnoRepository;
  @Autowired
  protected AlumnoCursoRepository alumnoCursoRepository;
  @Autowired
  private AsignaturaRepository asignaturaRepository;
  @Autowired
  private CentroRepository centroRepository;
  @Autowired
  private CursoRepository cursoRepository;
  @Autowired
  private ExamenRepository examenRepository;
  @Autowired
  private MeritoRepository meritoRepository;
  /**
   * The student currently shown or being built. mostrarDatos sets it, buscarCodigo sets it during
   * ALTA when a matching student exists, and guardar's finished step sets it; limpiarForm resets
   * it to null.
   */
  protected Alumno alumno;
  /**
   * The enrolment of alumno in the selected course. Most workers replace it with a fresh
   * repository read, and a null value means no record is loaded.
   */
  protected AlumnoCurso alumnoCurso;
  private AplComboBox<CentroItemDto> cmbCentro;
  private AplComboBox<AsignaturaItemDto> cmbAsignatura;
  private AplComboBox<CursoItemDto> cmbCurso;
  private AplImageField imgFoto;
  private AplLabel lblNiu;
  private AplTable tblNotas;
  protected AplTextArea texObservaciones;
  private AplTextField texDni, texIdentificador;
  protected AplTextField texNombre, texApellidos, texMovil, texNiu, texCorreo;
  private JButton btnCorreo;
  protected JButton btnImagen, btnImportar, btnExportar, btnMeritos, btnListadoMeritos, btnMoverAlumnos, btnEnviarCorreos, btnBorrarAlumnos;
  private JCheckBox chkCorreo;
  protected JTabbedPane tabbedPane;
  /**
   * One listener instance is shared by the centre and subject combos. The course combo has none,
   * so changing the course reloads nothing.
   */
  private final ItemHandler itemHandler = new ItemHandler();
  private AplTableModel modeloNotas;
  private JLabel imagenTabla;
  private JButton botonTabla;
  /**
   * When non-null, buscarAlumno loads the first student of this course id and then clears the
   * field.
   */
  private Long cursoImportado;
  /**
   * Pending selections set by seleccionarCentroAsignaturaCurso. Each is consumed and nulled by the
   * next cargarAsignaturas or cargarCursos, so the cascade lands on the record's own subject and
   * course instead of a default item.
   */
  private AsignaturaItemDto asignaturaItemDto;
  private CursoItemDto cursoItemDto;
  /**
   * Course size and the 1-based position of the shown student. Both drive the pagination label and
   * the first, previous, next and last buttons; a position of 0 means the student is not in the
   * list.
   */
  private int totalAlumnos;
  protected int numeroAlumno;
  /**
   * cargando suppresses ItemHandler while items are added or selected in code. seleccionarUltimo
   * makes the first cascade pick the last centre, subject and course, and is cleared once courses
   * first load.
   */
  private boolean cargando = false, seleccionarUltimo = true;
  protected ImageKeyHandler imageKeyHandler;

  /**
   * Order matters: components must exist before the table is set up and before the focus policy
   * and ajustarControles use them. cargarParametros runs last and only records the saved ids; no
   * data is loaded here.
   */
  public Alumnos(final Window padre) {
    super(padre, "jfd/Alumnos.jfd", "Alumnos");
    iniciarComponentes();
    iniciarTabla();
    setFocusTraversalPolicy(new java.awt.Component[] {cmbCentro, cmbAsignatura, cmbCurso, texDni, texIdentificador, texNombre, texApellidos, texMovil, texNiu, chkCorreo, texCorreo, texObservaciones, tabbedPane, tblNotas,tabbedPane});
    ajustarControles();
    cargarParametros();
  }

  /**
   * The superclass handles the standard form buttons first. This override only dispatches the
   * buttons specific to this form.
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    super.actionPerformed(e);
    if (e.getSource() == btnCorreo) {
      Misc.launchMail(texCorreo.getText());
    } else if (e.getSource() == btnImagen) {
      imgFoto.getPopupMenu().showPopup(btnImagen, false);
    } else if (e.getSource() == btnImportar || e.getSource() == btnExportar) {
      // Import and export open the same bean with the current centre, subject and course; the
      // final flag is true only for import.
      TCap.getBean("importarExportarAlumnos", ImportarExportarAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem(), e.getSource() == btnImportar);
      setFoco();
    } else if (e.getSource() == btnMeritos) {
      btnMeritosActionPerformed();
    } else if (e.getSource() == btnListadoMeritos) {
      btnListadoMeritosActionPerformed();
    } else if (isUtilidad(e.getSource())) {
      if (UserData.getInstance().isModoEvaluacion()) {
        TCap.getInstance().mensajeEvaluacion();
      } else if (e.getSource() == btnMoverAlumnos) {
        TCap.getBean("moverAlumnos", MoverAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
      } else if (e.getSource() == btnEnviarCorreos) {
        TCap.getBean("enviarCorreo", EnviarCorreo.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
      } else if (e.getSource() == btnBorrarAlumnos) {
        TCap.getBean("borrarAlumnos", BorrarAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
      }
      setFoco();
    }
  }

  @Override
  public void salir() {
    // ALTA and CONSULTA fall back to key selection. CLAVE saves the combo selections and returns
    // to the logo panel. The editing states ask whether to save.
    switch(getEstado()) {
      case ALTA :
      case CONSULTA :
        setEstado(CLAVE);
        ajustarControles();
        break;
      case CLAVE :
        guardarParametros();
        TCap.getInstance().panelLogo();
        break;
      case EDICION :
      case EDICION_CLAVE :
        if (getEstado() == ALTA && alumnoCurso == null) {
          setEstado(CLAVE);
          ajustarControles();
        } else {
          // The last argument, 1, is the option pre-selected in the dialog.
          final int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1);
          if (opcion == JOptionPane.YES_OPTION) {
            // Yes triggers the normal save path through the save button. No discards the edits by
            // redisplaying the stored alumnoCurso. Any other answer keeps editing and only
            // restores focus.
            btnGuardar.doClick();
          } else if (opcion == JOptionPane.NO_OPTION && (getEstado() == EDICION || getEstado() == EDICION_CLAVE)) { // Descarta los cambios y vuelve a consulta
            setEstado(CONSULTA);
            mostrarDatos();
            ajustarControles();
          } else {
            setFoco();
          }
        }
        break;
    }
  }

  public void setCursoImportado(final Long curso) {
    cursoImportado = curso;
  }

  @Override
  public boolean setEstado(final AbstractAplDialog.Estado estado) {
    if (estado == ALTA && UserData.getInstance().getLimiteAlumnos(getIdCurso()).intValue() <= 0) {
      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.limite"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return super.setEstado(estado);
  }

  @Override
  public void setFoco() {
    switch(getEstado()) {
      case ALTA :
      case EDICION :
        final JComponent aux = (JComponent)texDni.getClientProperty("");
        if (aux == null) {
          // With no pending target, ALTA starts at the DNI. EDICION starts at the identifier when
          // that field is editable, and otherwise at the name.
          switch(tabbedPane.getSelectedIndex()) {
            case TAB_GENERAL :
              if (getEstado() == ALTA) {
                texDni.requestFocus();
              } else if (texIdentificador.isEnabled()) {
                texIdentificador.requestFocus();
              } else {
                texNombre.requestFocus();
              }
              break;
            case TAB_NOTAS :
              tblNotas.setSelectedRow(0);
              tblNotas.requestFocus();
              break;
          }
        } else {
          texDni.putClientProperty("", null);
          // A target inside the grades table first needs its tab selected, so that focus goes to a
          // visible component.
          if (aux == tblNotas) {
            tabbedPane.setSelectedIndex(TAB_NOTAS);
          }
          aux.requestFocus();
        }
        break;
      case CLAVE :
        cmbCentro.requestFocus();
        break;
      case CONSULTA :
        if (tabbedPane.getSelectedIndex() == TAB_NOTAS && tblNotas.getRowCount() != 0) {
          // Keeps the current row if one is selected and otherwise selects row 0. For example, a
          // selection of -1 becomes 0, while 3 stays 3.
          tblNotas.setSelectedRow(tblNotas.getSelectedRow() == -1 ? 0 : tblNotas.getSelectedRow());
          tblNotas.requestFocus();
        } else {
          pnlGeneral.requestFocus();
        }
        break;
      case EDICION_CLAVE :
        if (tabbedPane.getSelectedIndex() == TAB_GENERAL) {
          texDni.requestFocus();
        } else {
          pnlGeneral.requestFocus();
        }
        break;
      default :
        pnlGeneral.requestFocus();
        break;
    }
  }

  @Override
  protected AlumnoCurso actualizar() throws Exception {
    if (getEstado() == EDICION_CLAVE) {
      alumno.setDni(texDni.getText());
      alumno.setIdentificador(texIdentificador.getNumber());
    } else if (getEstado() == ALTA) {
      if (alumno == null) {
        alumno = Alumno.builder().dni(texDni.getText()).nombre("").apellidos("").build();
      }
      alumnoCurso = new AlumnoCurso(alumno, Curso.builder().id(getIdCurso()).build());
    }
    if (getEstado() != EDICION_CLAVE) {
      alumno.setIdentificador(texIdentificador.getNumber());
      alumno.setNiu(texNiu.getText());
      alumno.setNombre(texNombre.getText());
      alumno.setApellidos(texApellidos.getText());
      alumno.setCorreo(texCorreo.getText());
      alumno.setMovil(texMovil.getText());
      alumno.setEnviarCorreo(chkCorreo.isSelected());
      // A null icon removes the stored photo. An icon with a description is stored as a new image
      // with its original. Any other icon leaves the photo as it is.
      if (imgFoto.getImageIcon() == null) {
        alumno.removeImagen(null);
      } else if(imgFoto.getImageIcon().getDescription() != null) {
        final AlumnoImagen imagen = new AlumnoImagen(imgFoto.getImageIcon(), imgFoto.getOriginal());
        imagen.setAlumno(alumno);
        alumno.addImagen(imagen);
      }
      alumnoCurso.setObservaciones(texObservaciones.getText());
    }
    // After the update the enrolment is read back by course and student id, so the caller gets the
    // stored state, or null if it can no longer be found.
    final AlumnoCurso aux = alumnoCursoRepository.update(alumnoCurso);
    return alumnoCursoRepository.findByIdCursoAndIdAlumno(aux.getCurso().getId(), aux.getAlumno().getId()).orElse(null);
  }

  @Override
  protected void ajustarControles() {
    super.ajustarControles();
    final boolean clave = getEstado() == CLAVE, consulta = getEstado() == CONSULTA, edicion = getEstado() == EDICION, edicionClave = getEstado() == EDICION_CLAVE, alta = getEstado() == ALTA;
    // In CLAVE the Enter key moves focus across the whole content pane; otherwise it moves only
    // inside the tabbed pane, and only while editing or creating.
    MiscComponent.setFocusEnter(clave ? getContentPane() : tabbedPane, clave || edicion || alta);
    cmbCentro.setEnabled(clave);
    cmbAsignatura.setEnabled(clave);
    cmbCurso.setEnabled(clave);
    texDni.setEnabled(edicionClave || alta);
    // The identifier can be edited only when editing or creating, when no project is set, and when
    // the user is allowed to change identifiers.
    texIdentificador.setEnabled((edicion || alta) && TCap.getInstance().getProyecto() == null && UserData.getInstance().isModificarIdentificador());
    texNombre.setEnabled(edicion || alta);
    texApellidos.setEnabled(edicion || alta);
    texMovil.setEnabled(edicion || alta);
    texNiu.setEnabled(edicion || alta);
    chkCorreo.setEnabled(edicion || alta);
    texCorreo.setEnabled(edicion || alta);
    texObservaciones.setEnabled(edicion || alta);
    imgFoto.setEnabled(edicion || alta);
    tblNotas.setEnabled(consulta || edicion || alta);
    // In CLAVE, first, last and new require a selected course. In CONSULTA the position decides:
    // at student 1 of 5, first and previous are off while last and next are on; at 5 of 5 the
    // reverse holds.
    btnPrimero.setEnabled((clave && cmbCurso.getSelectedItem() != null) || (consulta && numeroAlumno != 1));
    btnAnterior.setEnabled(consulta && btnPrimero.isEnabled());
    btnUltimo.setEnabled((clave && cmbCurso.getSelectedItem() != null) || (consulta && numeroAlumno != totalAlumnos));
    btnSiguiente.setEnabled(consulta && btnUltimo.isEnabled());
    btnNuevo.setEnabled((clave && cmbCurso.getSelectedItem() != null) || consulta);
    // The mail button follows the shown e-mail address in every state; keyReleased also updates it
    // while the address is typed.
    btnCorreo.setEnabled(MiscBase.isEmail(texCorreo.getText()));
    btnImagen.setEnabled((consulta && imgFoto.getImageIcon() != null) || edicion || alta);
    btnImportar.setEnabled(clave || consulta);
    btnExportar.setEnabled(clave || consulta);
    btnMeritos.setEnabled(clave || consulta);
    btnListadoMeritos.setEnabled(clave || consulta);
    // In CONSULTA the merits tooltip names the shown student; in other states a general tooltip is
    // used.
    if (consulta) {
      MiscComponent.setToolTip(btnMeritos, Misc.getBundle("MeritosAlumnos.title.alumno", getNombreCompleto(), AbstractKeyHandler.getText(AbstractKeyHandler.MERITOS)));
    } else {
      MiscComponent.setToolTip(btnMeritos, Misc.getBundle("Alumnos.btnMeritos.toolTipText", AbstractKeyHandler.getText(AbstractKeyHandler.MERITOS)));
    }
    btnMoverAlumnos.setEnabled(clave);
    btnEnviarCorreos.setEnabled(clave);
    btnBorrarAlumnos.setEnabled(clave);
    if (consulta) {
      // The pagination text is refreshed only in CONSULTA, from numeroAlumno and totalAlumnos.
      lblEstado.setText(Misc.getBundle("paginacion", String.valueOf(numeroAlumno), String.valueOf(totalAlumnos)));
    }
    setFoco();
  }

  /**
   * Shows an information message from the bundle instead of help content.
   */
  protected void ayuda() {
    AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Switches to BAJA so the controls lock while the user confirms. If the user declines, the
   * previous state is restored.
   */
  protected void borrar() {
    final AbstractAplDialog.Estado aux = getEstado();
    setEstado(BAJA);
    ajustarControles();
    if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) == JOptionPane.YES_OPTION) {
      cargandoDatos(Misc.getBundle("Alumnos.borrando"));
      final AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<Boolean, Integer>(CLASE+".borrar") {

        @Override
        public Boolean construct() {
          // The count drops before the delete, so finished can tell whether any students remain.
          totalAlumnos--;
          boolean borrar = false;
          // When this is the student's only enrolment, the user is also asked whether to delete
          // the student; the answer is passed to delete as its second argument.
          if(alumnoCursoRepository.countByIdAlumno(alumno.getId()) == 1) {
            if(ask(new AplOptionPane(getContentPane(), Misc.getBundle("Alumnos.msg.borrar"), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1)) == JOptionPane.YES_OPTION) {
              borrar = true;
            } else {
              borrar = false;
            }
          }
          alumnoCursoRepository.delete(alumnoCurso, borrar);
          return true;
        }

        @Override
        public void finished(final Boolean data) {
          if (data != null) {
            setEstado(CONSULTA);
            // After a delete, the form moves to the previous student. When the deleted student was
            // the first, the position is lowered and the next one is loaded instead. For example,
            // deleting student 1 of 3 gives a total of 2, the position goes to 0, and
            // buscarSiguiente raises it back to 1. When none remain, the form returns to CLAVE.
            if (totalAlumnos > 0) {
              if (numeroAlumno > 1) {
                buscarAnterior();
              } else {
                numeroAlumno--;
                buscarSiguiente();
              }
            } else {
              setEstado(CLAVE);
            }
          }
          ajustarControles();
        }
      };
      worker.queue(getContentPane());
    } else {
      setEstado(aux);
      ajustarControles();
    }
  }

  /**
   * Opens the search dialog. A null result only restores focus. Otherwise the combos are aimed at
   * the found course and the enrolment is loaded through buscarCodigo.
   */
  protected void buscar() {
    final BuscarAlumnos buscar = TCap.getBean("buscarAlumnos", BuscarAlumnos.class, TCap.getInstance());
    final AlumnoCurso aux = buscar.getAlumnoCurso();
    if (aux == null) {
      setFoco();
    } else {
      alumnoCurso = aux;
      seleccionarCentroAsignaturaCurso(alumnoCurso);
      buscarCodigo(alumnoCurso);
    }
  }

  private void btnListadoMeritosActionPerformed() {
    TCap.getBean("listadoMeritosAlumnos", ListadoMeritosAlumnos.class, TCap.getInstance()).setVisible(true);
    setFoco();
  }

  /**
   * Needs a selected course. Opens the merits dialog only when that course has students and a
   * merit configuration; otherwise it shows the matching information message and returns.
   */
  private void btnMeritosActionPerformed() {
    final List<AlumnoCursoDto> alumnos = alumnoCursoRepository.findAlumnos(cmbCurso.getSelectedItem().getId());
    if (alumnos.isEmpty()) {
      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
      setFoco();
      return;
    }
    final Merito merito = meritoRepository.findMeritoCurso(cmbCurso.getSelectedItem().getId()).orElse(null);
    if (merito == null) {
      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noMeritos"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
      setFoco();
      return;
    }
    TCap.getBean("meritosAlumnos", MeritosAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem(), merito, alumnoCurso);
  }

  /**
   * Clears the subjects, loads those of the selected centre, and then calls cargarCursos itself.
   * cargando is raised while items are added and selected, so ItemHandler does not start one
   * course load per item.
   */
  private void cargarAsignaturas() {
    cmbAsignatura.removeAllItems();
    final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE+".cargarAsignaturas") {

      @Override
      protected List<AsignaturaItemDto> construct() throws Exception {
        return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
      }

      @Override
      protected void finished(final List<AsignaturaItemDto> lista) {
        if (lista == null || lista.size() == 0) {
          mensajeAsignaturas();
        } else {
          cargando = true;
          for(final AsignaturaItemDto dto : lista) {
            cmbAsignatura.addItem(dto);
          }
          // Selection priority: first the pending subject from seleccionarCentroAsignaturaCurso,
          // then the last item during the first cascade, and otherwise the first item.
          if (asignaturaItemDto != null) {
            cmbAsignatura.setSelectedItem(asignaturaItemDto);
            asignaturaItemDto = null;
          } else if (seleccionarUltimo) {
            TCapMisc.selectLastItem(cmbAsignatura);
          } else {
            cmbAsignatura.setSelectedIndex(0);
          }
          cargando = false;
          cargarCursos();
        }
      }
    };
    worker.queue(getContentPane());
  }

  private void cargarCentros() {
    // Administrators and coordinators get every centre (a null filter); other users get only the
    // centres of their group.
    final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE+".cargarCentros") {

      @Override
      public List<CentroItemDto> construct() {
        return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
      }

      @Override
      public void finished(final List<CentroItemDto> lista) {
        if (lista == null || lista.size() == 0) {
          AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
          cmbCentro.setSelectedIndex(-1);
        } else {
          cargando = true;
          for(final CentroItemDto dto : lista) {
            cmbCentro.addItem(dto);
          }
          // The last centre is selected under cargando, so the subject load is started once and
          // explicitly, after ajustarControles has run.
          TCapMisc.selectLastItem(cmbCentro);
          cargando = false;
          ajustarControles();
          cargarAsignaturas();
        }
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Clears the courses and loads those of the selected subject. Unlike the subject list, no
   * message is shown when the list is empty.
   */
  private void cargarCursos() {
    cmbCurso.removeAllItems();
    final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE+".cargarCursos") {

      @Override
      protected List<CursoItemDto> construct() throws Exception {
        return cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId());
      }

      @Override
      protected void finished(final List<CursoItemDto> lista) {
        for(final CursoItemDto dto : lista) {
          cmbCurso.addItem(dto);
        }
        if (cmbCurso.getItemCount() > 0) {
          // When a pending course is selected, the navigation buttons are not enabled here;
          // ajustarControles, called by the worker that set the pending course, takes care of
          // them.
          if (cursoItemDto != null) {
            cmbCurso.setSelectedItem(cursoItemDto);
            cursoItemDto = null;
          } else {
            btnPrimero.setEnabled(true);
            btnUltimo.setEnabled(true);
            btnNuevo.setEnabled(true);
            if (seleccionarUltimo) {
              TCapMisc.selectLastItem(cmbCurso);
              // This is the only place seleccionarUltimo is cleared. Only the start-up cascade
              // picks the last subject and course; later centre or subject changes pick the first.
              seleccionarUltimo = false;
            } else {
              cmbCurso.setSelectedIndex(0);
            }
          }
        }
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Copies the centre, subject and course ids held in the AlumnosBean returned by getBean onto the
   * combos, under the client property seleccionarId.
   */
  private void cargarParametros() {
    final AlumnosBean bean = getBean(AlumnosBean.class);
    cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
    cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
    cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());

  }

  /**
   * A pending course from seleccionarCentroAsignaturaCurso takes precedence over the combo, so
   * lookups use the record's course even before the cascade has selected it. Returns null when
   * there is neither.
   */
  private Long getIdCurso() {
    return cursoItemDto == null ? ((cmbCurso.getSelectedItem() == null) ? null : cmbCurso.getSelectedItem().getId()) : cursoItemDto.getId();
  }

  private String getNombreCompleto() {
    return texNombre.getText()+" "+texApellidos.getText();
  }

  /**
   * Saves the three selected ids, or null for any combo without a selection (index -1), to the
   * form's bean file.
   */
  private void guardarParametros() {
    final AlumnosBean bean = new AlumnosBean();
    bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
    bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem().getId());
    bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());
    Misc.saveBean(ficheroBean, bean);
  }

  /**
   * Builds the controls from the form layout and wires their listeners.
   */
  private void iniciarComponentes() {
    getLabel("lblCentro", "lblCentro.text");
    cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
    cmbCentro.addItemListener(itemHandler);
    // Prototype display values fix each combo's width, so its size does not follow the length of
    // the loaded items.
    cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
    getLabel("lblAsignatura", "lblAsignatura.text");
    cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
    cmbAsignatura.addItemListener(itemHandler);
    cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
    getLabel("lblCurso", "lblCurso.text");
    cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
    cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
    tabbedPane = getTabbedPane("tabbedPane");
    tabbedPane.addChangeListener(new ChangeHandler());
    tabbedPane.addFocusListener(new FocusHandler());
    iniciarTab(tabbedPane, TAB_GENERAL, "pnlGeneral");
    getLabel("lblDni", "lblDni.text");
    texDni = getTextField("texDni", Alumno.class, "dni", AbstractAplField.DocumentType.TEXT, "texDni.toolTipText");
    // Leaving the DNI field during ALTA triggers the student lookup; see DniFocusHandler.
    texDni.addFocusListener(new DniFocusHandler());
    getLabel("lblIdentificador", "lblIdentificador.text");
    texIdentificador = getTextField("texIdentificador", Alumno.class, "identificador", AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");
    getLabel("lblNombre", "lblNombre.text");
    texNombre = getTextField("texNombre", Alumno.class, "nombre", AbstractAplField.DocumentType.TEXT, "texNombre.toolTipText");
    getLabel("lblApellidos", "lblApellidos.text");
    texApellidos = getTextField("texApellidos", Alumno.class, "apellidos", AbstractAplField.DocumentType.TEXT, "texApellidos.toolTipText");
    getLabel("lblMovil");
    texMovil = getTextField("texMovil", Alumno.class, "movil", AbstractAplField.DocumentType.TEXT);
    lblNiu = getLabel("lblNiu", "lblNiu.text");
    texNiu = getTextField("texNiu", Alumno.class, "niu", AbstractAplField.DocumentType.TEXT, "texNiu.toolTipText");
    chkCorreo = getCheckBox("chkCorreo");
    getLabel("lblCorreo", "lblCorreo.text");
    texCorreo = getTextField("texCorreo", Alumno.class, "correo", AbstractAplField.DocumentType.TEXT, "texCorreo.toolTipText", false);
    // The number passed to getText matches the case for this button in KeyHandler.keyPressed. The
    // same pairing holds for the image, import, export, bulk e-mail and bulk delete buttons below.
    btnCorreo = getButton("btnCorreo", "btnCorreo.toolTipText", "correoAlumno18", AbstractKeyHandler.getText(19));
    getLabel("lblObservaciones", "lblObservaciones.text");
    texObservaciones = getTextArea("texObservaciones", AlumnoCurso.class, "observaciones", "texObservaciones.toolTipText");
    imgFoto = getImageField("imgFoto");
    imgFoto.setChooseTitle(Misc.getBundle("Alumnos.imgFoto.dialogTitle"));
    imageKeyHandler = new ImageKeyHandler(imgFoto);
    btnImagen = getButton("btnImagen", null, "imagen18", AbstractKeyHandler.getText(29));
    iniciarTab(tabbedPane, TAB_NOTAS, "pnlNotas");
    tblNotas = getTable("tblNotas");
    btnImportar = getButton("btnImportar", "ImportarExportarAlumnos.btnImportar.toolTipText", "importar22", AbstractKeyHandler.getText(27));
    btnExportar = getButton("btnExportar", "ImportarExportarAlumnos.btnExportar.toolTipText", "exportar22", AbstractKeyHandler.getText(28));
    btnMeritos = getButton("btnMeritos", null, "meritos22", AbstractKeyHandler.getText(AbstractKeyHandler.MERITOS));
    btnMeritos.setVisible(TCap.getInstance().getProyecto() != null && UserData.getInstance().isAdminOrCoordinador());
    btnMeritos.setVisible(false);
    btnListadoMeritos = getButton("btnListadoMeritos", null, "listadoMeritos22", AbstractKeyHandler.getText(AbstractKeyHandler.LISTADO_MERITOS));
    btnListadoMeritos.setVisible(TCap.getInstance().getProyecto() != null && UserData.getInstance().isAdminOrCoordinador());
    btnListadoMeritos.setVisible(false);
    btnMoverAlumnos = getButton("btnMoverAlumnos", null, "mover22", AbstractKeyHandler.getText(AbstractKeyHandler.MOVER));
    btnEnviarCorreos = getButton("btnEnviarCorreos", "btnCorreo.toolTipText", "correo22", AbstractKeyHandler.getText(41));
    btnBorrarAlumnos = getButton("btnBorrarAlumnos", "BorrarAlumnos.btnBorrarAlumnos.toolTipText", "borrarTodo22", AbstractKeyHandler.getText(34));
    // A single label renders every cell of the answer-sheet column, and a single flat button
    // serves as that column's editor.
    imagenTabla = new JLabel(MiscComponent.getIcon("ver18.png"));
    imagenTabla.setHorizontalAlignment(SwingConstants.CENTER);
    imagenTabla.setOpaque(true);
    botonTabla = new JButton(MiscComponent.getIcon("ver18.png"));
    botonTabla.setContentAreaFilled(false);
    botonTabla.setFocusPainted(false);
    // The NIU field and its label are hidden whenever a project is set.
    if (TCap.getInstance().getProyecto() != null) {
      lblNiu.setVisible(false);
      texNiu.setVisible(false);
    }
  }

  /**
   * The column order must match the index constants FECHA to DTO. The hidden DTO column keeps each
   * row's NotaDto, so getNotaDto can find the grade behind a row.
   */
  private void iniciarTabla() {
    modeloNotas = new AlumnosTableModel(new ColumnConfig(Misc.getBundle("lblFecha.text"), Date.class),
                                        new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
                                        new ColumnConfig(Misc.getBundle("Alumnos.codigoBarras"), String.class),
                                        new ColumnConfig(Misc.getBundle("aciertos"), Correccion.class, "aciertos"),
                                        new ColumnConfig(Misc.getBundle("fallos"), Correccion.class, "fallos"),
                                        new ColumnConfig(Misc.getBundle("blancos"), Correccion.class, "blancos"),
                                        new ColumnConfig(Misc.getBundle("lblNota.text"), Nota.class, "nota"),
                                        new ColumnConfig(Misc.getBundle("hojaRespuestas")),
                                        new ColumnConfig("", NotaDto.class));
    // Without a project the barcode column gets a width of 0; the DTO column gets 0 in both
    // layouts.
    MiscComponent.initTable(modeloNotas, tblNotas, new AlumnosTableCellRenderer(), TCap.getInstance().getProyecto() == null ? new int[] {12, 75, 0, 10, 10, 10, 10, 15, 0} : new int[] {12, 75, 18, 10, 10, 10, 10, 18, 0}, new int[0]);
    // The answer-sheet column gets its own renderer and editor, so a click on the cell reaches the
    // preview button.
    tblNotas.getColumnModel().getColumn(RESULTADO).setCellRenderer(new ImageButtonRenderer());
    tblNotas.setColumnEditor(RESULTADO, new ImageButtonEditor(tblNotas.getColumnConfig(RESULTADO)));
    tblNotas.setRowHeight(26);
  }

  /**
   * Runs after injection, when the repositories are available, and starts the combo cascade with
   * the centres.
   */
  @PostConstruct
  private void init() {
    cargarCentros();
  }

  /**
   * True for the three bulk utility buttons that actionPerformed blocks in evaluation mode.
   */
  private boolean isUtilidad(Object aux) {
    if (aux == btnMoverAlumnos || aux == btnEnviarCorreos || aux == btnBorrarAlumnos) {
      return true;
    }
    return false;
  }

  /**
   * Handles a centre with no subjects: it clears the subject selection and the courses, disables
   * first, last and new, and reports the centre's code.
   */
  private void mensajeAsignaturas() {
    cmbAsignatura.setSelectedIndex(-1);
    cmbCurso.removeAllItems();
    btnPrimero.setEnabled(false);
    btnUltimo.setEnabled(false);
    btnNuevo.setEnabled(false);
    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Fills the student fields. A student without an image shows DefaultImage.noImage as both the
   * displayed and the original icon.
   */
  private void mostrarDatosAlumno(final Alumno alumno) {
    texDni.setText(alumno.getDni());
    texIdentificador.setNumber(alumno.getIdentificador());
    texNiu.setText(alumno.getNiu());
    texNombre.setText(alumno.getNombre());
    texApellidos.setText(alumno.getApellidos());
    texCorreo.setText(alumno.getCorreo());
    texMovil.setText(alumno.getMovil());
    chkCorreo.setSelected(alumno.isEnviarCorreo());
    imgFoto.setImageIcon(alumno.getImagen() == null ? DefaultImage.noImage : alumno.getImagen().getImagenIcon(), alumno.getImagen() == null ? DefaultImage.noImage : alumno.getImagen().getOriginalIcon());
  }

  /**
   * Rebuilds the grades table for the loaded enrolment, so alumnoCurso must not be null. One array
   * is filled per grade before addRow.
   */
  private void mostrarNotas() {
    modeloNotas.removeAll();
    final List<NotaDto> lista = alumnoCursoRepository.findNotas(alumnoCurso.getId());
    final Object[] datos = new Object[modeloNotas.getColumnCount()];
    for(final NotaDto dto : lista) {
      datos[FECHA] = TCapMisc.toDate(dto.getFechaExamen());
      datos[EXAMEN] = dto.getDescripcionExamen();
      datos[EAN] = dto.getCodigoBarras();
      datos[ACIERTOS] = dto.getAciertosCorreccion();
      datos[FALLOS] = dto.getFallosCorreccion();
      datos[EN_BLANCO] = dto.getBlancosCorreccion();
      datos[NOTA] = dto.getNota();
      // Every row shares the same label in the answer-sheet column, and the DTO column keeps the
      // grade itself for later lookups.
      datos[RESULTADO] = imagenTabla;
      datos[DTO] = dto;
      modeloNotas.addRow(datos);
    }
  }

  /**
   * Always upper-cases the DNI using the user's locale. When DNI validation is on, an 8-character
   * value gets its check letter appended before validation. An invalid result shows a warning,
   * refocuses the field and returns false. With validation off, the method always returns true.
   */
  private boolean validarDni() {
    texDni.setText(texDni.getText().toUpperCase(UserData.getInstance().getLocale()));
    if (UserData.getInstance().isValidarDni()) {
      String dni = texDni.getText();
      if (dni.length() == 8) {
        dni = dni+MiscBase.getDniLetter(texDni.getText());
      }
      final boolean valid = Misc.nifValidation(dni);
      if (valid) {
        texDni.setText(dni);
      } else {
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.dni"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
        texDni.requestFocus();
      }
      return valid;
    }
    return true;
  }

  /**
   * Reads the row's grade from the DTO column of the model.
   */
  private NotaDto getNotaDto(final int fila) {
    return (NotaDto)modeloNotas.getValueAt(fila, DTO);
  }

  /**
   * Does nothing unless setCursoImportado was called. It loads the first student of that course
   * along with its position and the course total, and clears cursoImportado in finished whatever
   * the outcome.
   */
  protected void buscarAlumno() {
    if (cursoImportado == null) {
      return;
    } else {
      cargandoDatos(Misc.getBundle("Alumnos.cargandoAlumno"));
      final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".buscarAlumno") {

        @Override
        public Boolean construct() {
          alumnoCurso = alumnoCursoRepository.findFirst(cursoImportado).orElse(null);
          numeroAlumno = alumnoCursoRepository.findNumeroAlumno(alumnoCurso);
          totalAlumnos = alumnoCursoRepository.findTotalAlumnos(cursoImportado);
          return true;
        }

        @Override
        public void finished(final Boolean data) {
          if (data != null) {
            if (alumnoCurso == null) {
              setEstado(CLAVE);
            } else {
              setEstado(CONSULTA);
              seleccionarCentroAsignaturaCurso(alumnoCurso);
              mostrarDatos();
            }
          }
          cursoImportado = null;
          ajustarControles();
        }
      };
      worker.queue(getContentPane());
    }
  }

  /**
   * Steps to the previous student of the same course. The position is lowered only when one was
   * found; otherwise alumnoCurso becomes null and the fields keep showing the old data.
   */
  protected void buscarAnterior() {
    cargandoDatos(Misc.getBundle("Alumnos.cargandoAnterior"));
    final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".buscarAnterior") {

      @Override
      public Boolean construct() {
        if (alumnoCurso != null) {
          alumnoCurso = alumnoCursoRepository.findPrevious(alumnoCurso.getCurso().getId(), alumno).orElse(null);
        }
        return true;
      }

      @Override
      public void finished(final Boolean data) {
        if (data != null) {
          if (alumnoCurso != null) {
            mostrarDatos();
            numeroAlumno--;
          }
        }
        ajustarControles();
      }
    };
    worker.queue(getContentPane());

  }

  /**
   * Used during ALTA, from the DNI focus handler. Only when no enrolment is loaded and the DNI
   * passes validarDni does it build a probe enrolment from the current course id and the DNI, with
   * a null identifier.
   */
  protected void buscarCodigo() {
    if (alumnoCurso == null) {
      if (validarDni()) {
        final Curso curso = Curso.builder().id(getIdCurso()).build();
        final Alumno alumno = Alumno.builder().dni(texDni.getText()).identificador(null).build();
        final AlumnoCurso alumnoCurso = AlumnoCurso.builder().curso(curso).alumno(alumno).build();
        buscarCodigo(alumnoCurso);
      }
    } else {
      setFoco();
    }
  }

  @Override
  protected void buscarCodigo(final AlumnoCurso aux) {
    cargandoDatos(Misc.getBundle("cargandoAlumno"));
    final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".buscarCodigo") {

      @Override
      public Boolean construct() {
        alumnoCurso = alumnoCursoRepository.findAlumno(aux).orElse(null);
        numeroAlumno = alumnoCurso == null ? 0 : alumnoCursoRepository.findNumeroAlumno(alumnoCurso);
        totalAlumnos = alumnoCursoRepository.findTotalAlumnos(getIdCurso());
        // During ALTA with no enrolment, an existing student whose identifier derives from this
        // DNI is loaded so that its data fills the form. Without such a student, only the derived
        // identifier is filled in.
        if ((alumnoCurso == null) && getEstado() == ALTA) {
          alumno = alumnoRepository.findByIdentificador(TCapMisc.getIdentificador(texDni.getText())).orElse(null);
        }
        return true;
      }

      @Override
      public void finished(final Boolean data) {
        if (alumnoCurso != null) {
          setEstado(CONSULTA);
          mostrarDatos();
          tabbedPane.setSelectedIndex(TAB_GENERAL);
        } else {
          if (alumno != null) {
            mostrarDatosAlumno(alumno);
          } else {
            texIdentificador.setNumber(TCapMisc.getIdentificador(texDni.getText()));
          }
        }
        ajustarControles();
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Loads the first student of the course and sets the position to 1. An empty course returns to
   * CLAVE with a message.
   */
  protected void buscarPrimero() {
    cargandoDatos(Misc.getBundle("Alumnos.cargandoPrimero"));
    final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".buscarPrimero") {

      @Override
      public Boolean construct() {
        alumnoCurso = alumnoCursoRepository.findFirst(getIdCurso()).orElse(null);
        totalAlumnos = alumnoCursoRepository.findTotalAlumnos(getIdCurso());
        return true;
      }

      @Override
      public void finished(final Boolean data) {
        if (data != null) {
          if (alumnoCurso == null) {
            setEstado(CLAVE);
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
          } else {
            setEstado(CONSULTA);
            mostrarDatos();
            numeroAlumno = 1;
          }
          ajustarControles();
        }
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Steps to the next student of the same course. The position is raised only when one was found.
   */
  protected void buscarSiguiente() {
    cargandoDatos(Misc.getBundle("Alumnos.cargandoSiguiente"));
    final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".buscarSiguiente") {

      @Override
      public Boolean construct() {
        if (alumnoCurso != null) {
          alumnoCurso = alumnoCursoRepository.findNext(alumnoCurso.getCurso().getId(), alumno).orElse(null);
        }
        return true;
      }

      @Override
      public void finished(final Boolean data) {
        if (data != null) {
          if (alumnoCurso != null) {
            mostrarDatos();
            numeroAlumno++;
          }
        }
        ajustarControles();
      }
    };
    worker.queue(this);
  }

  /**
   * alumnoCurso is cleared before the worker runs. On success the position is set to the total,
   * because the last student's position equals the course size.
   */
  protected void buscarUltimo() {
    cargandoDatos(Misc.getBundle("Alumnos.cargandoUltimo"));
    alumnoCurso = null;
    final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".buscarUltimo") {

      @Override
      public Boolean construct() {
        alumnoCurso = alumnoCursoRepository.findLast(getIdCurso()).orElse(null);
        totalAlumnos = alumnoCursoRepository.findTotalAlumnos(getIdCurso());
        return true;
      }

      @Override
      public void finished(final Boolean data) {
        if (data != null) {
          if (alumnoCurso == null) {
            setEstado(CLAVE);
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
          } else {
            setEstado(CONSULTA);
            mostrarDatos();
            numeroAlumno = totalAlumnos;
          }
          ajustarControles();
        }
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Name and surname are required; the e-mail is optional but must be valid when given. This runs
   * inside guardar's worker, so for the name and surname it leaves the focus target in the texDni
   * client property for setFoco, which ajustarControles calls from finished.
   */
  protected boolean comprobar() {
    if (texNombre.isEmpty()) {
      tabbedPane.setSelectedIndex(TAB_GENERAL);
      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texNombre.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      texDni.putClientProperty("", texNombre);
      return false;
    } else if (texApellidos.isEmpty()) {
      tabbedPane.setSelectedIndex(TAB_GENERAL);
      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texApellidos.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      texDni.putClientProperty("", texApellidos);
      return false;
    } else if (!texCorreo.isEmpty() && !MiscBase.isEmail(texCorreo.getText())) {
      tabbedPane.setSelectedIndex(TAB_GENERAL);
      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      texCorreo.requestFocus();
      return false;
    }
    return true;
  }

  protected void crear() {
    // No hace nada
  }

  @Override
  protected FormKeyHandler createKeyHandler() {
    return new KeyHandler();
  }

  /**
   * Re-reads the enrolment before editing so the fields show what is stored. If it no longer
   * exists, the form returns to CLAVE.
   */
  protected void editar() {
    setEstado(EDICION);
    cargandoDatos(Misc.getBundle("Alumnos.cargando"));
    final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".editar") {

      @Override
      public Boolean construct() {
        alumnoCurso = alumnoCursoRepository.findByIdCursoAndIdAlumno(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getId()).orElse(null);
        return true;
      }

      @Override
      public void finished(final Boolean data) {
        if (data != null) {
          if (alumnoCurso == null) {
            setEstado(CLAVE);
          } else {
            mostrarDatos();
          }
        }
        ajustarControles();
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Enters DNI editing after re-reading the enrolment by course and DNI; a missing record sends
   * the form back to CLAVE.
   */
  protected void editarClave() {
    setEstado(EDICION_CLAVE);
    cargandoDatos(Misc.getBundle("Alumnos.cargando"));
    final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".editarClave") {

      @Override
      public Boolean construct() {
        alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getDni()).orElse(null);
        return true;
      }

      @Override
      public void finished(final Boolean data) {
        if (data != null) {
          if (alumnoCurso == null) {
            setEstado(CLAVE);
          } else {
            mostrarDatos();
          }
        }
        ajustarControles();
      }
    };
    worker.queue(getContentPane());
  }

  protected String getDni() {
    return texDni.getText();
  }

  /**
   * Checks the DNI is present and valid before anything is queued. A save in EDICION_CLAVE with an
   * unchanged DNI just returns to CONSULTA; a changed DNI first gets its identifier recomputed.
   */
  protected void guardar() {
    pnlGeneral.requestFocus();
    if (texDni.isEmpty()) {
      tabbedPane.setSelectedIndex(TAB_GENERAL);
      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texDni.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      texDni.requestFocus();
    } else {
      if (!validarDni()) {
        return;
      }
      if (getEstado() == EDICION_CLAVE) {
        if (alumno.getDni().equals(texDni.getText())) {
          setEstado(CONSULTA);
          ajustarControles();
          return;
        }
        texIdentificador.setNumber(TCapMisc.getIdentificador(texDni.getText()));
      }
      cargandoDatos(Misc.getBundle("Alumnos.guardando"));
      final AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<Boolean, Integer>(CLASE+".guardar") {
        // Set when the re-keyed student has a name and surname starting with the name and surname
        // label texts and its identifier is found.
        Long idNoAsignado = null;

        @Override
        public Boolean construct() throws Exception{
          boolean existe;
          if (getEstado() == EDICION_CLAVE) {
            // In EDICION_CLAVE an identifier already found for this student is a conflict. The
            // exception is a student whose name and surname start with the label texts: that
            // enrolment is saved through guardarNoAsignado with the first grade's id (null when
            // there are no grades) and re-read.
            existe = alumnoRepository.existsByIdAlumnoAndIdentificador(alumno.getId(), texIdentificador.getNumber());
            if (existe && alumno.getNombre().startsWith(Misc.getBundle("lblNombre.text")) && alumno.getApellidos().startsWith(Misc.getBundle("lblApellidos.text"))) {
              idNoAsignado = alumno.getId();
              if (!alumnoCursoRepository.existsByIdAlumnoAndIdCursoAndIdentificador(idNoAsignado, alumnoCurso.getCurso().getId(), texIdentificador.getNumber())) {
                final AlumnoCurso aux = alumnoCursoRepository.guardarNoAsignado(alumnoCurso, tblNotas.getRowCount() == 0 ? null : getNotaDto(0).getId(), texIdentificador.getNumber());
                alumnoCurso = alumnoCursoRepository.findByIdCursoAndIdAlumno(aux.getCurso().getId(), aux.getAlumno().getId()).orElse(null);
                return true;
              }
            }
            if (existe) {
              ask(new AplOptionPane(getContentPane(), Misc.getBundle("Alumnos.msg.duplicado"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE));
              return false;
            }
          }
          // In ALTA, a DNI already enrolled in the course is not inserted again; returning true
          // simply displays the existing enrolment.
          if (getEstado() == ALTA) {
            alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(getIdCurso(), texDni.getText()).orElse(null);
            if (alumnoCurso != null) {
              return true;
            }
          }
          if (!comprobar()) {
            return false;
          }
          try {
            alumnoCurso = actualizar();
            // Recounting after the save keeps the pagination right; for example, a new student
            // placed third in a course of 4 shows as 3 of 5.
            numeroAlumno = alumnoCurso == null ? 0 : alumnoCursoRepository.findNumeroAlumno(alumnoCurso);
            totalAlumnos = alumnoCursoRepository.findTotalAlumnos(getIdCurso());
          } catch(final Exception e) {
            // Any failure first re-reads the enrolment by course and DNI, so alumno and
            // alumnoCurso match the database again before the error is handled.
            try {
              alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getDni()).orElse(null);
              alumno = alumnoCurso == null ? null : alumnoCurso.getAlumno();
            } catch(final Exception e2) {
              AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
            }
            if (e instanceof DataIntegrityViolationException) {
              // The root constraint name in the nested cause's message selects the warning and the
              // field to focus. For example, a message containing alu_unq_niu gives the NIU error
              // and focuses texNiu. Other exceptions are rethrown.
              final String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
              String error = null;
              if (msj.contains("alu_unq_dni")) {
                error = Misc.getBundle("Alumnos.errorDni");
                texDni.putClientProperty("", texDni);
              } else if (msj.contains("alu_unq_identificador")) {
                error = Misc.getBundle("Alumnos.msg.duplicado");
                texDni.putClientProperty("", texIdentificador);
              } else if (msj.contains("alu_unq_niu")) {
                error = Misc.getBundle("Alumnos.errorNiu");
                texDni.putClientProperty("", texNiu);
              } else if (msj.contains("alu_unq_correo")) {
                error = Misc.getBundle("Alumnos.errorCorreo");
                texDni.putClientProperty("", texCorreo);
              }
              if (error != null) {
                AplOptionPane.showDialog(getContentPane(), error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                return false;
              }
            }
            throw e;
          }
          return true;
        }

        @Override
        public void finished(final Boolean data) {
          if (data != null && data) {
            alumno = alumnoCurso.getAlumno();
            mostrarDatos();
          }
          // A true result shows the data and goes to CONSULTA. A false result keeps the current
          // state so the user can correct it. A null result returns to CLAVE.
          setEstado(data == null ? CLAVE : data != null && data ? CONSULTA : getEstado());
          ajustarControles();
        }
      };
      worker.queue(getContentPane());
    }
  }

  @Override
  protected void limpiarForm() {
    final CentroItemDto centroDto = cmbCentro.getSelectedItem();
    final AsignaturaItemDto asignaturaDto = cmbAsignatura.getSelectedItem();
    final CursoItemDto cursoDto = cmbCurso.getSelectedItem();
    super.limpiarForm();
    texDni.putClientProperty("", null);
    alumno = null;
    alumnoCurso = null;
    numeroAlumno = 0;
    totalAlumnos = 0;
    cursoItemDto = null;
    modeloNotas.removeAll();
    cargando = true;
    cmbCentro.setSelectedItem(centroDto);
    cmbAsignatura.setSelectedItem(asignaturaDto);
    cmbCurso.setSelectedItem(cursoDto);
    cargando = false;
  }

  protected void listado() {
    TCap.getBean("listadoAlumnos", ListadoAlumnos.class, TCap.getInstance());
    setFoco();
  }

  /**
   * Requires a loaded enrolment. It also makes alumno point to the enrolment's student, so later
   * saves and navigation use that student.
   */
  protected void mostrarDatos() {
    alumno = alumnoCurso.getAlumno();
    mostrarDatosAlumno(alumno);
    mostrarNotas();
    texObservaciones.setText(alumnoCurso.getObservaciones());
  }

  /**
   * Clears the form and enters ALTA on the general tab. If setEstado refuses ALTA, the form stays
   * in its previous state with the fields cleared.
   */
  protected void nuevo() {
    limpiarForm();
    setEstado(ALTA);
    ajustarControles();
    tabbedPane.setSelectedIndex(TAB_GENERAL);
  }

  /**
   * Re-reads the enrolment by course and DNI. If it has gone, the previous data stays on screen.
   */
  protected void refrescar() {
    cargandoDatos(Misc.getBundle("Alumnos.refrescando"));
    final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE+".refrescar") {

      @Override
      public Boolean construct() {
        alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getDni()).orElse(null);
        return true;
      }

      @Override
      public void finished(final Boolean data) {
        if (data != null && alumnoCurso != null) {
          mostrarDatos();
        }
        ajustarControles();
      }
    };
    worker.queue(getContentPane());
  }

  /**
   * Only the first combo that differs from the record is changed, because that change fires
   * ItemHandler and the cascade, and the pending subject and course then finish the job. For
   * example, for a student in another centre only cmbCentro is set. A different course in the same
   * subject is set directly, since the course combo has no listener.
   */
  protected void seleccionarCentroAsignaturaCurso(final AlumnoCurso alumnoCurso) {
    final CentroItemDto centroItemDto = new CentroItemDto(alumnoCurso.getCurso().getAsignatura().getCentro());
    asignaturaItemDto = new AsignaturaItemDto(alumnoCurso.getCurso().getAsignatura());
    cursoItemDto = new CursoItemDto(alumnoCurso.getCurso());
    if (cmbCentro.getSelectedItem() == null || !cmbCentro.getSelectedItem().equals(centroItemDto)) {
      cmbCentro.setSelectedItem(centroItemDto);
    } else if (cmbAsignatura.getSelectedItem() == null || !cmbAsignatura.getSelectedItem().equals(asignaturaItemDto)) {
      cmbAsignatura.setSelectedItem(asignaturaItemDto);
    } else if (cmbCurso.getSelectedItem() == null || !cmbCurso.getSelectedItem().equals(cursoItemDto)) {
      cmbCurso.setSelectedItem(cursoItemDto);
    }
  }

  protected void setDni(final String aux) {
    texDni.setText(aux);
  }

  /**
   * Returns null instead of a set of violations.
   */
  protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
    return null;
  }

  /**
   * Moves focus to the right component of the newly selected tab.
   */
  private class ChangeHandler implements ChangeListener {

    @Override
    public void stateChanged(final ChangeEvent e) {
      setFoco();
    }
  }

  /**
   * During ALTA, leaving a non-empty DNI toward a real component runs the lookup. Moves to save,
   * exit, the general panel or a component inside a JOptionPane are excluded. The destination is
   * stored so that setFoco returns to it once the lookup finishes.
   */
  private class DniFocusHandler extends FocusAdapter {

    @Override
    public void focusLost(final FocusEvent e) {
      if (getEstado() == ALTA && e.getOppositeComponent() != null && e.getOppositeComponent() != btnGuardar && e.getOppositeComponent() != btnSalir && e.getOppositeComponent() != pnlGeneral && !texDni.isEmpty() && !(e.getOppositeComponent().getParent().getParent() instanceof JOptionPane)) {
        if (e.getOppositeComponent() instanceof JComponent) {
          texDni.putClientProperty("", e.getOppositeComponent());
          buscarCodigo();
        }
      }
    }
  }

  /**
   * Reacts when the tabbed pane itself gains focus, so the pane does not keep focus during
   * traversal.
   */
  private class FocusHandler extends FocusAdapter {

    @Override
    public void focusGained(final FocusEvent e){
      if (getEstado() == CLAVE) {
        final java.awt.Component componente = e.getOppositeComponent();
        // In CLAVE, focus arriving from the course combo goes to the centre combo, and focus
        // arriving from the centre combo goes to the course combo.
        if (componente == cmbCurso){
          cmbCentro.requestFocus();
        } else if (componente == cmbCentro) {
          cmbCurso.requestFocus();
        }
      } else if (getEstado() == ALTA || getEstado() == EDICION) {
        final java.awt.Component componente = e.getOppositeComponent();
        // While editing, focus coming from the observations or key fields turns to the grades tab.
        // Focus coming back from the table returns to the general tab, landing on the observations
        // when the traversal was backwards.
        if (componente == texObservaciones) {
          tabbedPane.setSelectedIndex(TAB_NOTAS);
        } else if (componente == texDni || (componente == texNombre && !texIdentificador.isEnabled()) || componente == texIdentificador) {
          tabbedPane.setSelectedIndex(TAB_NOTAS);
        } else if (componente == tblNotas) {
          tabbedPane.setSelectedIndex(TAB_GENERAL);
          if (!Misc.isTraversalForward(e)) {
            texObservaciones.requestFocus();
          }
        }
      }
    }
  }

  /**
   * Reacts only to selections, not deselections, and never while cargando is set. A centre change
   * reloads subjects, which in turn reload courses.
   */
  private class ItemHandler implements ItemListener {
    @Override
    public void itemStateChanged(final ItemEvent e){
      if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
        final Object componente = e.getSource();
        if (componente == cmbCentro) {
          cargarAsignaturas();
        } else if (componente == cmbAsignatura) {
          cargarCursos();
        }
      }
    }
  }

  /**
   * Grade values (BigDecimal) are right-aligned and formatted with the user's number of grade
   * decimals; all other values use the base renderer.
   */
  private class AlumnosTableCellRenderer extends TCapTableCellRenderer {

    @Override
    protected void setValue(final JComponent componente, final Object value) {
      if (value instanceof BigDecimal) {
        ((AplTableCellRenderer.InertLabel)componente).setHorizontalAlignment(SwingConstants.RIGHT);
        ((AplTableCellRenderer.InertLabel)componente).setText(MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas(), (BigDecimal)value));
      } else {
        super.setValue(componente, value);
      }
    }
  }

  /**
   * Only the answer-sheet column is editable, so only clicks there activate the button editor.
   */
  private class AlumnosTableModel extends AplTableModel {
    private static final long serialVersionUID = -4721330108506135476L;

    public AlumnosTableModel(final ColumnConfig... config) {
      super(config);
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      if (column == RESULTADO) {
        return true;
      }
      return false;
    }
  }


  /**
   * Editor delegate that uses the shared table button. A click previews the answer sheet of the
   * selected grade and opens the resulting file in a window titled with the student's name.
   */
  private class ButtonDelegate extends AbstractEditorDelegate<Void, JButton> {
    private static final long serialVersionUID = -4285464787999811767L;

    public ButtonDelegate(final AplTableCellEditor editor) {
      super(editor, botonTabla);
      getComponent().addActionListener(this);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      final AbstractAplSwingWorker<File, Void> worker = new AbstractAplSwingWorker<File, Void>(CLASE+".ButtonDelegateActionPerformed") {
        // The row is captured when the worker is created, so the preview uses the row selected at
        // the time of the click.
        int fila = tblNotas.getSelectedRow();

        @Override
        public File construct() throws Exception {
          final NotaDto notaDto = getNotaDto(fila);
          return examenRepository.previsualizarHojaRespuesta(alumnoCurso.getCurso().getAsignatura().getCentro().getId(), getNotaDto(fila).getIdExamen(), notaDto.getId(), notaDto.getNota(), notaDto.getModelo(), true);
        }

        @Override
        public void finished(final File data) {
          ajustarControles();
          if (data != null) {
            new ShowHelp(data, Misc.getBundle("Notas.resultados", TCapMisc.getTextoAlumno(alumno.getApellidos(), alumno.getNombre())));
          }
        }
      };
      worker.queue(getContentPane());
    }

    @Override
    public Void getCellEditorValue() {
      return null;
    }

    /**
     * Does nothing, because the button always shows the same icon whatever the cell value.
     */
    public void setValue(final Object value) {
    }
  }

  private class ImageButtonEditor extends AplTableCellEditor {
    private static final long serialVersionUID = 9055848367220422969L;

    public ImageButtonEditor(final ColumnConfig column) {
      super(column);
    }

    /**
     * Installs the button delegate as this editor's delegate.
     */
    protected void setEditor(final ColumnConfig config) {
      delegate = new ButtonDelegate(this);
    }
  }

  /**
   * Returns the shared icon label for every cell. Its background follows the selection, and
   * otherwise alternates: BASE for even rows and TCapMisc.TABLE_SUBCOLOR for odd rows.
   */
  private class ImageButtonRenderer extends TCapTableCellRenderer {

    @Override
    public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      if (isSelected) {
        imagenTabla.setBackground(SELECTED);
      } else if ((row % 2) == 0) {
        imagenTabla.setBackground(BASE);
      } else {
        imagenTabla.setBackground(TCapMisc.TABLE_SUBCOLOR);
      }
      return imagenTabla;
    }
  }

  private class KeyHandler extends FormKeyHandler {

    private KeyHandler() {
      super(Alumnos.this);
    }

    @Override
    public void keyPressed(final KeyEvent e){
      // The application-wide handler sees the key first, then the standard form handler.
      TCap.getInstance().fireKeyHandler(e);
      super.keyPressed(e);
      // While editing or creating, actions 43 and 44 leave the grades table for the general tab.
      // 43 goes to the first editable key field; 44 goes to the observations.
      if ((getEstado() == EDICION || getEstado() == ALTA) && e.getComponent() == tblNotas) { // En edición la tabla de notas consume las teclas salvo las que devuelven el foco a la pestaña general
        if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43 || getAction(e.getModifiersEx(), e.getKeyCode()) == 44) {
          tabbedPane.setSelectedIndex(TAB_GENERAL);
          if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43) {
            if (getEstado() == ALTA) {
              texDni.requestFocus();
            } else if (texIdentificador.isEnabled()) {
              texIdentificador.requestFocus();
            } else {
              texNombre.requestFocus();
            }
          } else {
            texObservaciones.requestFocus();
          }
        } else {
          // Every other key is consumed while the table has focus in these states.
          e.consume();
        }
      }
      // Each listed action code presses the button created with the same code's key text. -1 means
      // the key has no action. Unlisted codes go to the image key handler.
      switch(getAction(e.getModifiersEx(), e.getKeyCode())) {
        case -1 :
          break;
        case 19 :
          btnCorreo.doClick();
          e.consume();
          break;
        case 29 :
          btnImagen.doClick();
          e.consume();
          break;
        case 41 :
          btnEnviarCorreos.doClick();
          e.consume();
          break;
        case AbstractKeyHandler.MOVER :
          btnMoverAlumnos.doClick();
          e.consume();
          break;
        case 27 :
          btnImportar.doClick();
          e.consume();
          break;
        case 28 :
          btnExportar.doClick();
          e.consume();
          break;
        case 34 :
          btnBorrarAlumnos.doClick();
          e.consume();
          break;
        default :
          imageKeyHandler.keyPressed(e);
          break;
      }
    }

    @Override
    public void keyReleased(final KeyEvent e) {
      // The mail button is enabled or disabled after each keystroke in the e-mail field, as the
      // typed address becomes valid or invalid.
      if (e.getComponent() == texCorreo) {
        btnCorreo.setEnabled(MiscBase.isEmail(texCorreo.getText()));
      }
    }
  }
}
