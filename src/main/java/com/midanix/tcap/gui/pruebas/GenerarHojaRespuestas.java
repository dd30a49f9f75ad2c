/*
 * Builds the dialog that generates answer sheets for an exam, chosen through four chained combos:
 * centre, subject, course and exam. Each combo is filled by a background worker. When that worker
 * finishes, it selects an item and starts the next loader. The shared cargando flag stops
 * ItemHandler from starting the same cascade a second time while items are added by code.
 * Selecting an exam loads its stored barcode range and the sheet header, and sets the output file
 * name. generarPlantilla then passes the selected options, the header texts and the per-course
 * student selections to ExamenRepository. Because the form depends on injected repositories,
 * loading starts in the @PostConstruct method, after injection, and not in the constructor.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CodigoBarrasRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.beans.GenerarHojaIdentificacionBean;
import com.midanix.tcap.gui.beans.GenerarHojaRespuestasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapMisc.TipoHoja;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;
import com.midanix.tcap.gui.tools.Font2Img;
import com.midanix.tcap.gui.tools.SeleccionarAlumnos;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each dialog its own instance, so the combos, the student selections and
 * the flags below are never shared between open dialogs.
 */
@Component
@Scope("prototype")
public class GenerarHojaRespuestas extends AbstractGenerarHoja
{
  private static final long serialVersionUID = -3035349619729839055L;

  @Autowired
  private AlumnoCursoRepository alumnoCursoRepository;

  @Autowired
  private AsignaturaRepository asignaturaRepository;

  @Autowired
  private CentroRepository centroRepository;

  @Autowired
  private CodigoBarrasRepository codigoBarrasRepository;

  @Autowired
  private CursoRepository cursoRepository;

  @Autowired
  private ExamenRepository examenRepository;

  private AplComboBox<CentroItemDto> cmbCentro;
  private AplComboBox<AsignaturaItemDto> cmbAsignatura;
  private AplComboBox<CursoItemDto> cmbCurso;
  private AplComboBox<ExamenDto> cmbExamen;
  private ButtonGroup grpTipoHoja;
  private JButton btnSeleccionarAlumnos;
  private JRadioButton radIdentificador;
  private JRadioButton radCodigoBarras;
  private final ItemHandler itemHandler = new ItemHandler();
  private final TipoHojaItemHandler tipoHojaItemHandler = new TipoHojaItemHandler();

  // Alumnos para la asignatura y el curso
  private final Map<String,List<AlumnoCursoDto>> alumnos = new HashMap<String,List<AlumnoCursoDto>>();

  /**
   * True while a loader adds items or selects one by code, so ItemHandler ignores those events and
   * the loader calls the next step itself.
   */
  private boolean cargando = false;
  /**
   * Starts true so the first cascade selects the last item of each combo. It is cleared after the
   * first non-empty exam load, and from then on reloads select index 0.
   */
  private boolean seleccionarUltimo = true;

  /**
   * Components must exist before the focus order refers to them and before saved parameters are
   * put into them. Database loading is not started here, because the autowired repositories are
   * only set after the constructor returns.
   */
  public GenerarHojaRespuestas(final Window padre)
  {
    super(padre,"jfd/GenerarHojaRespuestas.jfd","GenerarHojaRespuestas","CabeceraPlantillaHojaRespuestas");

    iniciarComponentes();

    // Orden de los componentes con foco
    setFocusTraversalPolicy(new java.awt.Component[]
    {
      cmbCentro,cmbAsignatura,cmbCurso,cmbExamen,radIdentificador,texCodigoBarrasInicial,texCantidad,rad140x2,
      texPreguntas,texRespuestas,texColumnas,texPreguntasColumna,cmbFormato,cmbIdioma,texFichero
    });

    cargarDatos();

    ajustarControles();
  }

  @Override
  public void actionPerformed(final ActionEvent e)
  {
    super.actionPerformed(e);

    // The superclass handles the shared buttons first; only the student selection button is
    // handled here.
    if (e.getSource() == btnSeleccionarAlumnos)
    {
      btnSeleccionarAlumnosActionPerformed();
    }
  }

  @Override
  public void setFoco()
  {
    cmbCentro.requestFocus();
  }

  @Override
  protected void ajustarControles()
  {
    super.ajustarControles();

    // Updating the barcode fields comes first. The remaining buttons then depend only on whether
    // the exam combo has any items.
    ajustarCodigoBarras();

    btnIncrementar.setEnabled(cmbExamen.getItemCount() != 0);
    btnHistorial.setEnabled(cmbExamen.getItemCount() != 0);
    btnExaminar.setEnabled(cmbExamen.getItemCount() != 0);
    btnGuardar.setEnabled(cmbExamen.getItemCount() != 0);
  }

  @Override
  protected void ajustarIconos(final boolean insertar)
  {
    super.ajustarIconos(insertar);

    // An image can be inserted only when there is an exam whose header it would belong to.
    btnInsertarImagen.setEnabled(cmbExamen.getItemCount() != 0);
  }

  /**
   * @see com.midanix.tcap.gui.tools.AbstractGenerarHoja#cargarDatos()
   */
  @Override
  protected void cargarDatos()
  {
    // The language and format come from the user's global preferences, not from this dialog's
    // saved bean.
    cargarParametros();

    cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaHoja());
    cmbFormato.setSelectedItem(UserData.getInstance().getFormatoPlantilla());
  }

  @Override
  protected void cargarParametros()
  {
    beanGenerarHojaIdentificacion = getBean(GenerarHojaIdentificacionBean.class,"GenerarHojaIdentificacion");
    beanCabeceraPlantilla = Misc.loadBean(CabeceraPlantillaBean.class,"CabeceraPlantillaHojaRespuestas");

    // Saved ids are put on the combos as the seleccionarId client property, because the combos are
    // still empty at this point and are filled asynchronously later.
    final GenerarHojaRespuestasBean bean = getBean(GenerarHojaRespuestasBean.class);

    cmbCentro.putClientProperty("seleccionarId",bean.getIdCentro());
    cmbAsignatura.putClientProperty("seleccionarId",bean.getIdAsignatura());
    cmbCurso.putClientProperty("seleccionarId",bean.getIdCurso());
    cmbExamen.putClientProperty("seleccionarId",bean.getIdExamen());
    MiscComponent.setSelectedButton(grpTipoHoja,bean.getTipoHoja());
    MiscComponent.setSelectedButton(grpTipoPlantilla,bean.getTipoPlantilla());

    // The saved dynamic dimensions are restored only for the dynamic template. A stored 0 becomes
    // null, which leaves the field blank instead of showing 0.
    if (bean.getTipoPlantilla() == TipoPlantilla.DINAMICA)
    {
      texPreguntas.setNumber(bean.getPreguntas() == 0 ? null : bean.getPreguntas());
      texRespuestas.setNumber(bean.getRespuestas() == 0 ? null : bean.getRespuestas());
      texColumnas.setNumber(bean.getColumnas() == 0 ? null : bean.getColumnas());
      texPreguntasColumna.setNumber(bean.getPreguntasColumna() == 0 ? null : bean.getPreguntasColumna());
    }

    // The file field starts as the default template name in the user's default folder.
    // setTextoFichero later replaces the name and keeps this folder.
    texFichero.setText(Paths.get(Misc.getDefaultUserFolder(),PLANTILLA).toString());
  }

  /**
   * Checks run in this order: dynamic dimensions, student selection, barcode range, then subject
   * and exam, and last the superclass checks. The first failure stops the rest, and each failing
   * check has already shown its own warning.
   */
  @Override
  protected boolean comprobar()
  {
    if (((TipoPlantilla)MiscComponent.getSelectedOption(grpTipoPlantilla)) == TipoPlantilla.DINAMICA)
    {
      if (!TCapMisc.comprobarHojaDinamica(getContentPane(),texPreguntas,texRespuestas,texColumnas,texPreguntasColumna))
        return false;
    }

    // The student button is visible only when no project is open, so this check applies to course
    // students in barcode mode.
    if (btnSeleccionarAlumnos.isVisible() && radCodigoBarras.isSelected())
    {
      final boolean existenAlumnos = alumnoCursoRepository.existsByIdCurso(getCursoItemDto().getId());

      // && binds tighter than ||. Sheets are refused when the course has no students, or when a
      // selection was made and left empty. A null selection (never opened) passes, because then no
      // student list is sent.
      if (!existenAlumnos || getAlumnos() != null && getAlumnos().size() == 0)
      {
        AplOptionPane.showDialog(
          getContentPane(),
          Misc.getBundle("GenerarHojaRespuestas.msg.alumnos"),
          Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);

        cmbCurso.requestFocus();

        return false;
      }
    }

    if (radCodigoBarras.isSelected() && !super.comprobarCodigosBarra())
      return false;
    if (comprobarAsignatura() && super.comprobar())
      return true;

    return false;
  }

  @Override
  protected boolean comprobarAsignatura()
  {
    // Focus is moved off the combos before the warning, and goes back to the combo that is missing
    // a value afterwards.
    pnlGeneral.requestFocus();

    if (getAsignaturaItemDto() == null)
    {
      AplOptionPane.showDialog(
        getContentPane(),
        Misc.getBundle("msg.requerido", cmbAsignatura.getToolTipText()),
        Misc.getBundle("msg.aviso"),
        JOptionPane.WARNING_MESSAGE);

      cmbAsignatura.requestFocus();

      return false;
    }
    else if (getExamenDto() == null)
    {
      AplOptionPane.showDialog(
        getContentPane(),
        Misc.getBundle("msg.requerido", cmbExamen.getToolTipText()),
        Misc.getBundle("msg.aviso"),
        JOptionPane.WARNING_MESSAGE);

      cmbExamen.requestFocus();

      return false;
    }

    return true;
  }

  @Override
  protected boolean comprobarHojaRespuestas()
  {
    // dim[1] is compared with the number of answer letters on the chosen template. For the dynamic
    // template, the substring of "ABCDE" has the typed answer count as its length, so 4 gives
    // "ABCD", which is 4. The method returns true when that count differs from dim[1].
    final Integer[] dim = examenRepository.getDimension(getExamenDto().getId());
    final TipoPlantilla tipoPlantilla = (TipoPlantilla)MiscComponent.getSelectedOption(grpTipoPlantilla);

    if (dim[1].intValue() != (tipoPlantilla == TipoPlantilla.DINAMICA
      ? "ABCDE".substring(0,texRespuestas.getNumber(true).intValue()).length()
      : tipoPlantilla.getLetras().length()))
      return true;
    else
      return false;
  }

  @Override
  protected AbstractAplDialog.DialogKeyHandler createKeyHandler()
  {
    return new KeyHandler();
  }

  @Override
  protected boolean existeCodigosBarra()
  {
    if (radCodigoBarras.isSelected())
    {
      // The repository returns the exam that already uses a code in the typed range, or null when
      // the range is free. A non-null result counts as a conflict.
      final ExamenDto dto = codigoBarrasRepository.exists(
        getExamenDto().getId(),
        texCodigoBarrasInicial.getText(),
        texCodigoBarrasFinal.getText());

      if (dto != null)
      {
        AplOptionPane.showDialog(
          getContentPane(),
          Misc.getBundle(
            "msg.rangoCodigoBarras",
            dto.toString()),
          Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);

        texCodigoBarrasInicial.requestFocus();

        return true;
      }
    }

    return false;
  }

  @Override
  protected List<String> generarPlantilla()
  {
    // texto1 and texto2 are the header texts that cargarCabecera stored when it last built a
    // header.
    beanCabeceraPlantilla.setTexto1(texto1);
    beanCabeceraPlantilla.setTexto2(texto2);

    // Barcodes are generated only when a project is open, starting from the typed initial code and
    // repeated for the typed quantity; otherwise null is passed.
    final List<String[]> codigos = TCap.getInstance().getProyecto() == null
      ? null
      : generarCodigosBarra(texCodigoBarrasInicial.getText(),texCantidad.getNumber());

    TipoPlantilla tipoPlantilla = (TipoPlantilla)MiscComponent.getSelectedOption(grpTipoPlantilla);

    // A dynamic template is mapped to a fixed layout by its answer count. For example, 4 answers
    // become HR_132x4. Any other count keeps DINAMICA.
    if (tipoPlantilla == TipoPlantilla.DINAMICA)
    {
      if (texRespuestas.getNumber(true).intValue() == 2)
      {
        tipoPlantilla = TipoPlantilla.HR_176x2;
      }
      else if (texRespuestas.getNumber(true).intValue() == 3)
      {
        tipoPlantilla = TipoPlantilla.HR_154x3;
      }
      else if (texRespuestas.getNumber(true).intValue() == 4)
      {
        tipoPlantilla = TipoPlantilla.HR_132x4;
      }
      else if (texRespuestas.getNumber(true).intValue() == 5)
      {
        tipoPlantilla = TipoPlantilla.HR_110x5;
      }
    }

    // The course id is sent only in barcode mode. getAlumnos returns null unless the user
    // confirmed a selection for the current subject and course.
    return examenRepository.generarHojaRespuestas(
      ((TipoHoja)MiscComponent.getSelectedOption(grpTipoHoja)).getTipoIdentificacion(),
      tipoPlantilla,
      beanCabeceraPlantilla,
      generarLogo(imagen),
      getFormatoPlantilla(),
      cmbIdioma.getSelectedItem(),
      texFichero.getText(),
      radCodigoBarras.isSelected() ? getCursoItemDto().getId() : null,
      getAlumnos(),
      codigos,
      texPreguntas.getNumber(true),
      texRespuestas.getNumber(true),
      texColumnas.getNumber(true),
      texPreguntasColumna.getNumber(true));
  }

  @Override
  protected Asignatura getAsignatura()
  {
    // Loads the full entity for the selected subject. The result is null when no subject is
    // selected or the id is no longer found.
    return getAsignaturaItemDto() == null
      ? null
      : asignaturaRepository.findById(getAsignaturaItemDto().getId()).orElse(null);
  }

  @Override
  protected String getDescripcionExamen()
  {
    // Checking the selected index first avoids calling toString on a null exam when the combo is
    // empty.
    return cmbExamen.getSelectedIndex() != -1
      ? Misc.buildString(getExamenDto().toString())
      : null;
  }

  @Override
  protected void guardarCodigosBarras()
  {
    if (radCodigoBarras.isSelected())
    {
      // The range is stored for the selected exam, so that the next time this exam is selected,
      // ItemHandler can restore it through codigosBarra.
      codigoBarrasRepository.save(
        getExamenDto().getId(),
        texCodigoBarrasInicial.getText(),
        texCodigoBarrasFinal.getText());
    }
  }

  @Override
  protected void guardarParametros()
  {
    // A new bean is written on each save. Unselected combos are stored as null ids, and the
    // dynamic dimensions are filled in only for the dynamic template.
    final GenerarHojaRespuestasBean bean = new GenerarHojaRespuestasBean();

    bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
    bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem().getId());
    bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());
    bean.setIdExamen(cmbExamen.getSelectedIndex() == -1 ? null : cmbExamen.getSelectedItem().getId());
    bean.setTipoHoja((TipoHoja)MiscComponent.getSelectedOption(grpTipoHoja));
    bean.setTipoPlantilla((TipoPlantilla)MiscComponent.getSelectedOption(grpTipoPlantilla));

    if (bean.getTipoPlantilla() == TipoPlantilla.DINAMICA)
    {
      bean.setPreguntas(texPreguntas.getNumber(true));
      bean.setRespuestas(texRespuestas.getNumber(true));
      bean.setColumnas(texColumnas.getNumber(true));
      bean.setPreguntasColumna(texPreguntasColumna.getNumber(true));
    }

    Misc.saveBean(ficheroBean,bean);
  }

  @Override
  protected void imprimir()
  {
    // In barcode mode only PDF output can be printed; for any other format the user is warned and
    // focus goes back to the centre combo.
    if (radCodigoBarras.isSelected() && getFormatoPlantilla() != FormatoPlantilla.PDF)
    {
      AplOptionPane.showDialog(
        getContentPane(),
        Misc.getBundle("GenerarHojaRespuestas.msg.imprimir"),
        Misc.getBundle("msg.aviso"),
        JOptionPane.WARNING_MESSAGE);

      setFoco();
    }
    else
      super.imprimir();
  }

  @Override
  protected void setTextoFichero()
  {
    // Keeps the folder part of the current path and rebuilds only the name. For example,
    // "/home/u/old.pdf" with a format whose extension is "docx" becomes "/home/u/" plus the bundle
    // name for the exam description plus ".docx". Without an exam, PLANTILLA is used as the
    // description.
    final File fichero = new File(texFichero.getText());
    final String aux = getExamenDto() == null ? PLANTILLA : getExamenDto().getDescripcion();

    texFichero.setText(
      Misc.buildString(
        FilenameUtils.getFullPath(fichero.getPath()),
        Misc.getBundle("GenerarHojaRespuestas.fichero",aux),
        ".",cmbFormato.getSelectedItem().getExtension()));
  }

  @Override
  protected void ver()
  {
    // In barcode mode with a non-PDF format, the containing folder is opened instead of the file,
    // and only if that folder exists.
    if (radCodigoBarras.isSelected() && getFormatoPlantilla() != FormatoPlantilla.PDF)
    {
      final File directorio = new File(texFichero.getText()).getParentFile();

      if (directorio.exists())
        Misc.openFile(directorio);
    }
    else
      super.ver();
  }

  private void ajustarCodigoBarras()
  {
    // The student button can only be enabled while it is visible, which means no project is open.
    // It also needs at least one exam and barcode mode to be selected.
    btnSeleccionarAlumnos.setEnabled(
      btnSeleccionarAlumnos.isVisible() &&
      cmbExamen.getItemCount() != 0 &&
      radCodigoBarras.isSelected());
    // The barcode range fields are editable only in barcode mode.
    texCodigoBarrasInicial.setEnabled(radCodigoBarras.isSelected());
    texCantidad.setEnabled(radCodigoBarras.isSelected());
  }

  private void btnSeleccionarAlumnosActionPerformed()
  {
    // The dialog gets the current course and any earlier selection for it, so it can open with
    // those students already chosen.
    final SeleccionarAlumnos seleccionar = TCap.getBean(
      "seleccionarAlumnos",
      SeleccionarAlumnos.class,
      TCap.getInstance(),
      getCursoItemDto().getId(),
      getAlumnos());

    seleccionar.setVisible(true);

    // The result is kept only on accept. The key joins subject and course ids, so subject 7 with
    // course 12 is stored under "7-12", and each pair keeps its own selection.
    if (seleccionar.isAceptar())
    {
      alumnos.put(
        getAsignaturaItemDto().getId().toString() + "-" + getCursoItemDto().getId().toString(),seleccionar.getAlumnos());
    }

    // Focus returns to the course combo after the modal dialog closes.
    cmbCurso.requestFocus();
  }

  private void cargarAsignaturas()
  {
    // Clearing the subjects first means that, while the worker runs, getAsignaturaItemDto returns
    // null.
    cmbAsignatura.removeAllItems();

    final AbstractAplSwingWorker<List<AsignaturaItemDto>,Void> worker =
      new AbstractAplSwingWorker<List<AsignaturaItemDto>,Void>(CLASE + ".cargarAsignaturas")
    {
      @Override
      protected List<AsignaturaItemDto> construct()
        throws Exception
      {
        // Runs off the event thread and reads the centre that is selected at the moment the worker
        // executes.
        return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
      }

      @Override
      protected void finished(final List<AsignaturaItemDto> lista)
      {
        if (lista != null && lista.size() != 0)
        {
          // The flag is raised before items are added, so selection events from adding and
          // selecting items do not start a second cascade through ItemHandler. cargarCursos is
          // then called directly once the subject is selected.
          cargando = true;

          for (AsignaturaItemDto dto : lista)
          {
            cmbAsignatura.addItem(dto);
          }

          if (seleccionarUltimo)
            TCapMisc.selectLastItem(cmbAsignatura);
          else
            cmbAsignatura.setSelectedIndex(0);

          cargando = false;

          cargarCursos();
        }
        else
          mensajeAsignaturas();
      }
    };

    worker.queue(getContentPane());
  }

  private void cargarCabecera()
  {
    // The header is either a user-chosen image or text drawn into a session JPEG from the subject
    // name and the exam description, with the centre's image when it has one.
    if (beanCabeceraPlantilla.isSeleccionar())
    {
      final File cabecera = AbstractGenerarHoja.generarCabecera(beanCabeceraPlantilla.getImagenSeleccionar());

      setCabecera(cabecera);

      imgImagen.setImageIcon(new ImageIcon(cabecera.getPath()));
    }
    else
    {
      try
      {
        final File aux = FileMisc.createSessionFile("header","jpg");
        final Asignatura asignatura = getAsignatura();
        final Font2Img font2Img = new Font2Img(
          aux.getPath(),
          asignatura.getNombre(),
          getDescripcionExamen(),
          getFuente1(),
          getFuente2(),
          beanCabeceraPlantilla.isCentrado1(),
          beanCabeceraPlantilla.isCentrado2(),
          asignatura.getCentro().getImagen() == null ? null : asignatura.getCentro().getImagen().getImagenIcon().getImage());
        // comprobar returns the problems that stop the header from being rendered; an empty list
        // means the file can be generated.
        final List<String> lista = font2Img.comprobar();

        if (lista.isEmpty())
        {
          final File cabecera = font2Img.generarFichero();

          setCabecera(cabecera);

          imgImagen.setImageIcon(new ImageIcon(cabecera.getPath()));
          // On success, the image and the two texts are remembered so that generarPlantilla uses
          // the same header values.
          imagen = asignatura.getCentro().getImagen() == null ? null
            : asignatura.getCentro().getImagen().getImagenIcon();
          texto1 = asignatura.getNombre();
          texto2 = getDescripcionExamen();
        }
        else
        {
          pnlGeneral.requestFocus();
          TCapMisc.mostrarErrorCabecera(getContentPane(),lista);
          // On failure, the preview shows the empty header and the stored image and texts are set
          // to null, so no outdated header reaches the template.
          imgImagen.setImageIcon(cabeceraVacia);
          imagen = null;
          texto1 = null;
          texto2 = null;
          cmbExamen.requestFocus();
        }
      }
      catch (final Exception e)
      {
        // Exceptions are only logged, and the header preview is left as it was.
        AplLogger.LOG.error(e.getLocalizedMessage(),e);
      }
    }

    ajustarIconos();
  }

  private void cargarCentros()
  {
    final AbstractAplSwingWorker<List<CentroItemDto>,Void> worker =
      new AbstractAplSwingWorker<List<CentroItemDto>,Void>(CLASE + ".cargarCentros")
    {
      @Override
      public List<CentroItemDto> construct()
      {
        // The barcode ranges of all exams are read once, on this worker thread. ItemHandler then
        // looks them up by exam id when an exam is selected.
        codigosBarra = codigoBarrasRepository.getAll();

        return centroRepository.findCentros(
          UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
      }

      @Override
      public void finished(final List<CentroItemDto> lista)
      {
        if (lista != null && lista.size() != 0)
        {
          cargando = true;

          for (CentroItemDto dto : lista)
          {
            cmbCentro.addItem(dto);
          }

          // The last centre is always selected here, regardless of seleccionarUltimo.
          TCapMisc.selectLastItem(cmbCentro);

          cargando = false;

          cargarAsignaturas();
        }
        else
        {
          AplOptionPane.showDialog(
            getContentPane(),
            Misc.getBundle("msg.noExistenCentros"),
            Misc.getBundle("msg.informacion"),
            JOptionPane.INFORMATION_MESSAGE);

          // With no centres the combo has no selection, and the cascade stops.
          cmbCentro.setSelectedIndex(-1);
        }
      }
    };

    worker.queue(getContentPane());
  }

  private void cargarCursos()
  {
    cmbCurso.removeAllItems();

    final AbstractAplSwingWorker<List<CursoItemDto>,Void> worker =
      new AbstractAplSwingWorker<List<CursoItemDto>,Void>(CLASE + ".cargarCursos")
    {
      @Override
      protected List<CursoItemDto> construct()
        throws Exception
      {
        return cursoRepository.findCursos(getAsignaturaItemDto().getId());
      }

      @Override
      protected void finished(final List<CursoItemDto> lista)
      {
        // Unlike subjects, an empty course list still goes on to cargarExamenes. There, a null
        // course gives an empty exam list and the no-exams message.
        if (lista != null)
        {
          cargando = true;

          for (CursoItemDto dto : lista)
          {
            cmbCurso.addItem(dto);
          }

          // Hiding and reshowing an open popup makes it show the new items at their new size.
          if (cmbCurso.isPopupVisible())
          {
            cmbCurso.hidePopup();
            cmbCurso.showPopup();
          }

          if (seleccionarUltimo)
            TCapMisc.selectLastItem(cmbCurso);
          else if (cmbCurso.getItemCount() != 0)
            cmbCurso.setSelectedIndex(0);

          cargando = false;

          cargarExamenes();
        }
      }
    };

    worker.queue(getContentPane());
  }

  private void cargarExamenes()
  {
    cmbExamen.removeAllItems();

    // Without a subject there is nothing to query, so the exam combo stays empty and no message is
    // shown.
    if (getAsignaturaItemDto() != null)
    {
      final AbstractAplSwingWorker<List<ExamenDto>,Void> worker =
        new AbstractAplSwingWorker<List<ExamenDto>,Void>(CLASE + ".cargarExamenes")
      {
        @Override
        public List<ExamenDto> construct()
        {
          if (getCursoItemDto() == null)
            return Collections.emptyList();

          // Only exams in the NUEVO and CORREGIDO states are listed.
          return examenRepository.findExamenes(
            getAsignaturaItemDto().getId(),
            getCursoItemDto().getId(),
            EstadoExamen.NUEVO,
            EstadoExamen.CORREGIDO);
        }

        @Override
        public void finished(final List<ExamenDto> lista)
        {
          // cargando is not raised here, so exam selection events go through ItemHandler and load
          // that exam's barcodes and header.
          if (lista != null)
          {
            for (ExamenDto dto : lista)
            {
              cmbExamen.addItem(dto);
            }

            ajustarCodigoBarras();

            btnIncrementar.setEnabled(cmbExamen.getItemCount() != 0);
            btnHistorial.setEnabled(cmbExamen.getItemCount() != 0);
            btnExaminar.setEnabled(cmbExamen.getItemCount() != 0);
            btnGuardar.setEnabled(cmbExamen.getItemCount() != 0);

            // With no exams, the header image is cleared by its button, the file name falls back
            // to PLANTILLA, and the user is told.
            if (cmbExamen.getItemCount() == 0)
            {
              btnBorrarImagen.doClick();
              setTextoFichero();

              AplOptionPane.showDialog(
                getContentPane(),
                Misc.getBundle("msg.noExistenExamenes"),
                Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
            }
            else if (seleccionarUltimo)
            {
              TCapMisc.selectLastItem(cmbExamen);
              // Clearing the flag here means later user changes select the first item of each
              // reloaded combo instead of the last one.
              seleccionarUltimo = false;
            }
            else
              cmbExamen.setSelectedIndex(0);
          }
        }
      };

      worker.queue(getContentPane());
    }
  }

  private List<AlumnoCursoDto> getAlumnos()
  {
    // Returns null when no confirmed selection exists for this subject and course. Both combos
    // must have a selection, or the id lookups fail.
    return alumnos.get(getAsignaturaItemDto().getId().toString() + "-" + getCursoItemDto().getId().toString());
  }

  private AsignaturaItemDto getAsignaturaItemDto()
  {
    return cmbAsignatura.getSelectedItem();
  }

  private CursoItemDto getCursoItemDto()
  {
    return cmbCurso.getSelectedItem();
  }

  private ExamenDto getExamenDto()
  {
    return cmbExamen.getSelectedItem();
  }

  /**
   * Instacia los componentes<br>
   * Se inicializa el listener para los combo
   */
  private void iniciarComponentes()
  {
    getLabel("lblCentro","lblCentro.text");
    cmbCentro = getComboBox("cmbCentro","cmbCentro.toolTipText");
    cmbCentro.addItemListener(itemHandler);
    // Prototype values fix each combo's preferred width, so it does not change with the loaded
    // items.
    cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

    getLabel("lblAsignatura","lblAsignatura.text");
    cmbAsignatura = getComboBox("cmbAsignatura","cmbAsignatura.toolTipText");
    cmbAsignatura.addItemListener(itemHandler);
    cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

    getLabel("lblCurso","lblCurso.text");
    cmbCurso = getComboBox("cmbCurso","cmbCurso.toolTipText");
    cmbCurso.addItemListener(itemHandler);
    cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
    // The icon depends on whether a project is open; with a project the button is hidden at the
    // end of this method.
    btnSeleccionarAlumnos = getButton(
      "btnSeleccionarAlumnos",
      null,
      TCap.getInstance().getProyecto() == null ? "alumnos18" : "participantes18",
      AbstractKeyHandler.getCtrlText(KeyEvent.VK_T));

    getLabel("lblExamenes","lblExamenes.text");
    cmbExamen = getComboBox("cmbExamen","cmbExamen.toolTipText");
    cmbExamen.addItemListener(itemHandler);

    getPanel("pnlTipoHoja","pnlTipoHojaRespuesta.title");
    radIdentificador = getRadioButton(
      "radIdentificador",
      TipoHoja.DI,
      "");
    radIdentificador.setText(TipoHoja.DI.getText());
    radIdentificador.addItemListener(tipoHojaItemHandler);
    radCodigoBarras = getRadioButton(
      "radCodigoBarras",
      TipoHoja.CODIGO_BARRAS,
      "");
    radCodigoBarras.setText(
      TCap.getInstance().getProyecto() == null
      ? Misc.getBundle("GenerarHojaRespuestas.radCodigoBarras.text")
      : TipoHoja.CODIGO_BARRAS.getText());
    radCodigoBarras.addItemListener(tipoHojaItemHandler);

    // Both radios are in the same button group, so the group is taken from one radio's model
    // instead of being created here.
    grpTipoHoja = ((DefaultButtonModel)radIdentificador.getModel()).getGroup();

    getPanel("pnlOpciones");

    MiscComponent.setToolTip(texFichero,Misc.getBundle("GenerarHojaRespuestas.texFichero.toolTipText"));

    btnGuardar = getButton(
      "btnGuardar",
      null,
      "guardar22",
      AbstractKeyHandler.getText(14));

    btnVer = getButton(
      "btnVer",
      null,
      "ver22",
      AbstractKeyHandler.getText(18));

    btnImprimir = getButton(
      "btnImprimir",
      null,
      "imprimir22",
      AbstractKeyHandler.getText(17));

    // With no project, the barcode range panel is hidden and the student button is shown; with a
    // project, the opposite.
    if (TCap.getInstance().getProyecto() == null)
    {
      texCodigoBarrasInicial.getParent().setVisible(false);
    }
    else
    {
      btnSeleccionarAlumnos.setVisible(false);
    }
  }

  /**
   * Runs after Spring has injected the repositories, which the workers need; it starts the centre,
   * subject, course and exam cascade.
   */
  @PostConstruct
  private void init()
  {
    // Cargar los centros
    cargarCentros();
  }

  private void mensajeAsignaturas()
  {
    // Clears every level below the centre, the header image and the buttons that need an exam, so
    // nothing from the previous centre stays selected.
    cmbAsignatura.setSelectedIndex(-1);
    cmbCurso.removeAllItems();
    cmbExamen.removeAllItems();
    btnBorrarImagen.doClick();
    setTextoFichero();
    btnIncrementar.setEnabled(false);
    btnHistorial.setEnabled(false);
    btnExaminar.setEnabled(false);
    btnGuardar.setEnabled(false);

    AplOptionPane.showDialog(
      getContentPane(),
      Misc.getBundle("msg.noExistenAsignaturas",cmbCentro.getSelectedItem().getCodigo()),
      Misc.getBundle("msg.informacion"),
      JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Carga las asignaturas cuando se selecciona un centro<br>
   * Carga los cursos cuando se selecciona una asignatura<br>
   * Carga los exámenes cuando se selecciona un curso<br>
   * Carga los códigos de barras y la cabecera cuando se selecciona un examen
   */
  private class ItemHandler implements ItemListener
  {
    @Override
    public void itemStateChanged(final ItemEvent e)
    {
      // Deselection events are ignored, and so are events fired while a loader has cargando set.
      // Each user change therefore reloads only the levels below the changed combo.
      if (e.getStateChange() == ItemEvent.SELECTED && !cargando)
      {
        final Object componente = e.getSource();

        if (componente == cmbCentro)
        {
          cargarAsignaturas();
        }
        else if (componente == cmbAsignatura)
        {
          cargarCursos();
        }
        else if (componente == cmbCurso)
        {
          cargarExamenes();
        }
        else if (componente == cmbExamen)
        {
          // Restores the barcode range stored for this exam, from the map read when centres were
          // loaded. Then the header is rebuilt, and the file name changes to match the exam.
          cargarCodigosBarra(codigosBarra.get(getExamenDto().getId()));
          cargarCabecera();
          setTextoFichero();
        }
      }
    }
  }

  /**
   * Adds Ctrl+T for the student selection button to the shared key handling.
   */
  private class KeyHandler extends AbstractGenerarHojaKeyHandler
  {
    @Override
    public void keyPressed(final KeyEvent e)
    {
      super.keyPressed(e);

      // The modifiers must be exactly Ctrl, so Ctrl+Shift+T does not match. The event is consumed
      // so that no other handler acts on it.
      if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_T)
      {
        btnSeleccionarAlumnos.doClick();
        e.consume();
      }
    }
  }

  /**
   * Runs on both the select and deselect events of either radio; ajustarCodigoBarras only reads
   * the current state, so the second call changes nothing.
   */
  private class TipoHojaItemHandler implements ItemListener
  {
    @Override
    public void itemStateChanged(final ItemEvent e)
    {
      ajustarCodigoBarras();
    }
  }
}
