/*
 * Shows a Swing dialog, created by Spring as a prototype bean, that generates a test from a
 * spreadsheet matrix file for a chosen centre, subject and course. The constructor builds the
 * widgets and restores the saved form parameters. The @PostConstruct init then starts a chain of
 * background loads: centres, then subjects for the selected centre, then courses for the selected
 * subject. ItemHandler repeats the downstream loads when the user changes a combo, and the shared
 * cargando flag mutes it while code fills the lists. Generar validates the form and runs
 * ExamenRepository.generarPruebaMatriz on a worker. On success it saves the form fields and the
 * correction Formula for the next session and opens the generated test.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoParametro;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.CriteriosCorreccionBean;
import com.midanix.tcap.gui.beans.GenerarPruebaMatrizBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ConsultarPrueba;
import com.midanix.tcap.gui.tools.CriteriosCorreccion;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ventana de generación de prueba matriz.
 */
@Component
@Scope("prototype")
public class GenerarPruebaMatriz extends AbstractAplDialog
{
   private static final long serialVersionUID = -1414594929077032396L;

   @Autowired
   private AsignaturaRepository asignaturaRepository;
   @Autowired
   private CentroRepository centroRepository;
   @Autowired
   private CursoRepository cursoRepository;
   @Autowired
   private ExamenRepository examenRepository;

   /**
    * Each combo holds the DTOs returned by its repository; the selected DTO's id drives the query
    * that fills the next combo down.
    */
   private AplComboBox<CentroItemDto> cmbCentro;
   private AplComboBox<AsignaturaItemDto> cmbAsignatura;
   private AplComboBox<CursoItemDto> cmbCurso;
   private AplDateField texFecha;
   private AplLabel lblCriterios;
   private AplTextField texPrueba;
   private AplTextField texRespuestas;
   private AplTextField texMatriz;

   private JButton btnHistorial;
   private JButton btnExaminar;
   private JButton btnEditarCriterios;
   private JButton btnGenerar;

   /**
    * A single listener instance is shared by all three combos and tells them apart by event
    * source.
    */
   private final ItemHandler itemHandler = new ItemHandler();

   /**
    * Correction criteria shared by the criteria editor, the generation call and guardarFormula; it
    * is built from the saved CriteriosCorreccion bean in cargarFormula.
    */
   private Formula formula;

   /**
    * True only while a worker's finished method is adding or selecting items, so the SELECTED
    * events those calls fire do not start a second, overlapping reload.
    */
   private boolean cargando = false;
   /**
    * True until the first course list has been loaded. While true, subjects and courses select
    * their last item; afterwards they select index 0. If a centre has no subjects, cargarCursos
    * never runs, so the flag stays true for the next load.
    */
   private boolean seleccionarUltimo = true;

   /**
    * Manejador de items.
    */
   private class ItemHandler implements ItemListener
   {
      @Override
      public void itemStateChanged(final ItemEvent e)
      {
         // Only SELECTED events count, so the DESELECTED event that also fires on a change does
         // not trigger a second reload. Course changes need no reload, so cmbCurso events fall
         // through.
         if (e.getStateChange() == ItemEvent.SELECTED && !cargando)
         {
            if (e.getSource() == cmbCentro)
            {
               cargarAsignaturas();
            }
            else if (e.getSource() == cmbAsignatura)
            {
               cargarCursos();
            }
         }
      }
   }

   /**
    * Constructor.
    * 
    * @param padre
    *           padre
    */
   public GenerarPruebaMatriz(final Window padre)
   {
      // The form layout is read from the named jfd resource, and every getX call in
      // iniciarComponentes looks up a component from it by name.
      super(padre, "jfd/GenerarPruebaMatriz.jfd", "GenerarPruebaMatriz");

      // Must run first, because the focus order and ajustarControles below use the fields it
      // assigns.
      iniciarComponentes();
      setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, texPrueba,
            texFecha.getTextField(), texRespuestas, texMatriz });
      // At this point the course combo is still empty, so this leaves all four action buttons
      // disabled until cargarCursos fills it.
      ajustarControles();
      // Repositories are injected only after the constructor returns, so data loading waits for
      // init; only saved local values are restored here.
      cargarParametros();
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      // The base dialog handles its own buttons first; this method then dispatches only the
      // buttons owned by this form.
      super.actionPerformed(e);

      if (e.getSource() == btnHistorial)
      {
         btnHistorialActionPerformed();
      }
      else if (e.getSource() == btnExaminar)
      {
         btnExaminarActionPerformed();
      }
      else if (e.getSource() == btnEditarCriterios)
      {
         btnEditarCriteriosActionPerformed();
      }
      else if (e.getSource() == btnGenerar)
      {
         btnGenerarActionPerformed();
      }
   }

   @Override
   public void salir()
   {
      // After closing the dialog, the main window is sent back to its logo panel.
      dispose();

      TCap.getInstance().panelLogo();
   }

   @Override
   public final void setFoco()
   {
      cmbCentro.requestFocus();
   }

   @Override
   protected void ajustarControles()
   {
      // Also called when the generation worker finishes, so it restores the default cursor after
      // the busy state set by cargandoDatos.
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      MiscComponent.setFocusEnter(getContentPane(), true);

      ajustarCarga();
      controles.activar();

      // The four actions need a course, so they are enabled only when the course combo has at
      // least one item.
      btnHistorial.setEnabled(cmbCurso.getItemCount() != 0);
      btnExaminar.setEnabled(cmbCurso.getItemCount() != 0);
      btnEditarCriterios.setEnabled(cmbCurso.getItemCount() != 0);
      btnGenerar.setEnabled(cmbCurso.getItemCount() != 0);

      setFoco();
   }

   @Override
   protected DialogKeyHandler createKeyHandler()
   {
      return new KeyHandler();
   }

   @Override
   protected void ayuda()
   {
      AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
            Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
   }

   @Override
   protected Set<ConstraintViolation<?>> validar(final java.awt.Component component)
   {
      return null;
   }

   /**
    * Evento sobre botón "Editar criterios".
    */
   private void btnEditarCriteriosActionPerformed()
   {
      // The shared formula instance is passed to the criteria dialog.
      final CriteriosCorreccion dialog = TCap.getBean("criteriosCorreccion", CriteriosCorreccion.class,
            TCap.getInstance(), formula);
      dialog.setVisible(true);
      // The label is rebuilt from formula after setVisible returns, so edits that the criteria
      // dialog made to that instance are shown.
      lblCriterios.setText(TCapMisc.getFormulaText(formula));
      texRespuestas.requestFocus();
   }

   /**
    * Evento sobre botón "Examinar".
    */
   private void btnExaminarActionPerformed()
   {
      // The picker only offers the spreadsheet format that comprobar later requires.
      final EnumData.FormatoListado formatoXls = EnumData.FormatoListado.XLSX;

      final JFileChooser dialogo = new JFileChooser();
      TCapMisc.setApproveButton(dialogo);
      dialogo.setDialogTitle(texMatriz.getToolTipText());
      setFileFilter(dialogo, formatoXls.getText(), formatoXls.getExtension());
      // Opens the chooser on the path already typed, so browsing starts from the last matrix file
      // used.
      setSelectedFile(dialogo, texMatriz.getText());
      dialogo.addPropertyChangeListener(new MiscComponent.JFileChooserListener());

      // On cancel, the text field keeps its previous path.
      if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION)
      {
         texMatriz.setText(dialogo.getSelectedFile().getPath());
      }

      texMatriz.requestFocus();
   }

   /**
    * Evento sobre botón "Generar".
    */
   private void btnGenerarActionPerformed()
   {
      // Runs only when every field passes comprobar; otherwise comprobar has already warned the
      // user and focused the bad field.
      if (comprobar())
      {
         cargandoDatos(Misc.getBundle("GenerarPrueba.generando"));

         final AbstractAplSwingWorker<Examen, Void> worker = new AbstractAplSwingWorker<Examen, Void>(CLASE
               + ".btnGenerar")
         {
            // Set in construct and read in finished, so the subject of the generated test is
            // available back on the event thread.
            Curso curso;

            @Override
            protected Examen construct() throws Exception
            {
               // Field values are read when the worker runs, so the generation uses the values at
               // that moment together with the shared formula.
               final Long idCurso = getCursoItemDto().getId();
               final Examen examen = examenRepository.generarPruebaMatriz(idCurso, texPrueba.getText(),
                     texFecha.getValue(), texRespuestas.getNumber(), texMatriz.getText(), formula);
               // The course is loaded again by id only to get its subject, which ConsultarPrueba
               // needs to open the new test.
               curso = cursoRepository.findById(idCurso).orElse(null);

               return examen;
            }

            @Override
            protected void finished(final Examen examen)
            {
               // A null result skips the message, the save and the viewer; the controls are still
               // restored below either way.
               if (examen != null)
               {
                  AplOptionPane.showDialog(GenerarPruebaMatriz.this.getContentPane(),
                        Misc.getBundle("GenerarPrueba.msg.generar"), Misc.getBundle("msg.informacion"),
                        JOptionPane.INFORMATION_MESSAGE);

                  // Parameters and criteria are saved only after a successful generation, so a
                  // failed run does not overwrite the saved settings.
                  guardarParametros();
                  TCap.getBean("consultarPrueba", ConsultarPrueba.class, TCap.getInstance(), curso.getAsignatura(),
                        examen.getId(), examen.getEstado());
               }

               ajustarControles();
            }
         };

         worker.execute(getContentPane());
      }
   }

   /**
    * Evento sobre botón "Historial".
    */
   private void btnHistorialActionPerformed()
   {
      // Opens the test history as a form in the main window. It is filtered to TEST questions and
      // the current centre, subject and course, and receives this dialog as its last argument.
      TCap
            .getInstance()
            .mostrarFicha(
                  TCap.getBean("historialPruebas", HistorialPruebas.class, TCap.getInstance(),
                        TipoPregunta.TEST, getCentroItemDto(), getAsignaturaItemDto(), getCursoItemDto(), this));
   }

   /**
    * Carga las asignaturas.
    */
   private void cargarAsignaturas()
   {
      // Cleared first, so a list from the previous centre never stays on screen while the new one
      // loads.
      cmbAsignatura.removeAllItems();

      final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
            CLASE + ".cargarAsignaturas")
      {
         @Override
         public List<AsignaturaItemDto> construct()
         {
            // Uses the centre selected when the worker runs; the list depends only on that centre.
            return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
         }

         @Override
         public void finished(final List<AsignaturaItemDto> lista)
         {
            // A null or empty result goes to mensajeAsignaturas, which clears courses and disables
            // the actions.
            if (lista != null && lista.size() != 0)
            {
               cargando = true;
               for (final AsignaturaItemDto dto : lista)
               {
                  cmbAsignatura.addItem(dto);
               }

               // The first load after opening picks the last subject; later centre changes pick
               // the first one.
               if (seleccionarUltimo)
               {
                  TCapMisc.selectLastItem(cmbAsignatura);
               }
               else
               {
                  cmbAsignatura.setSelectedIndex(0);
               }
               cargando = false;

               // Called directly because cargando kept ItemHandler from reacting to the selection
               // just made.
               cargarCursos();
            }
            else
            {
               mensajeAsignaturas();
            }
         }
      };

      worker.queue(getContentPane());
   }

   /**
    * Carga los centros.
    */
   private void cargarCentros()
   {
      final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
            CLASE + ".cargarCentros")
      {
         @Override
         public List<CentroItemDto> construct()
         {
            // Administrators and coordinators pass null as the filter; other users only get
            // centres for their own group's id.
            return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData
                  .getInstance().getGrupo().getId());
         }

         @Override
         public void finished(final List<CentroItemDto> lista)
         {
            // With no centres the combo is left with nothing selected, and no subject or course
            // load is started.
            if (lista == null || lista.size() == 0)
            {
               AplOptionPane.showDialog(GenerarPruebaMatriz.this.getContentPane(),
                     Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
                     JOptionPane.INFORMATION_MESSAGE);
               cmbCentro.setSelectedIndex(-1);
            }
            else
            {
               cargando = true;
               for (final CentroItemDto dto : lista)
               {
                  cmbCentro.addItem(dto);
               }

               // Unlike subjects and courses, centres always start on the last item, whatever
               // seleccionarUltimo holds.
               TCapMisc.selectLastItem(cmbCentro);
               cargando = false;

               cargarAsignaturas();
            }
         }
      };

      worker.queue(getContentPane());
   }

   /**
    * Carga los cursos.
    */
   private void cargarCursos()
   {
      // Emptied at once so the buttons and selection never refer to a course from the previous
      // subject.
      cmbCurso.removeAllItems();

      final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
            CLASE + ".cargarCursos")
      {
         @Override
         public List<CursoItemDto> construct()
         {
            return cursoRepository.findCursos(getAsignaturaItemDto().getId());
         }

         @Override
         public void finished(final List<CursoItemDto> lista)
         {
            // With a null result the combo stays empty, and the buttons keep the state they had
            // before this load.
            if (lista != null)
            {
               cargando = true;
               for (final CursoItemDto dto : lista)
               {
                  cmbCurso.addItem(dto);
               }
               cargando = false;

               // Recomputed after filling: an empty list disables all four actions, and any course
               // enables them.
               btnHistorial.setEnabled(cmbCurso.getItemCount() != 0);
               btnExaminar.setEnabled(cmbCurso.getItemCount() != 0);
               btnEditarCriterios.setEnabled(cmbCurso.getItemCount() != 0);
               btnGenerar.setEnabled(cmbCurso.getItemCount() != 0);

               if (seleccionarUltimo)
               {
                  TCapMisc.selectLastItem(cmbCurso);
                  // Cleared here, after the first full centre, subject and course chain, so later
                  // reloads default to the first item.
                  seleccionarUltimo = false;
               }
               else if (cmbCurso.getItemCount() != 0)
               {
                  cmbCurso.setSelectedIndex(0);
               }
            }
         }
      };

      worker.queue(getContentPane());
   }

   /**
    * Carga la fórmula guardada.
    */
   private void cargarFormula()
   {
      // Restores the criteria last saved by guardarFormula under the same name, so both methods
      // must keep their field mappings in step.
      final CriteriosCorreccionBean bean = Misc.loadBean(CriteriosCorreccionBean.class, "CriteriosCorreccion");

      final TipoCriterio tipoCriterio = bean.getTipoCriterio();
      formula = new Formula();
      // Only the fields that belong to the saved criterion type are copied; the rest of the new
      // Formula keeps its defaults.
      formula.setCriterio(tipoCriterio);

      if (tipoCriterio == TipoCriterio.PARAMETROS)
      {
         formula.setParametro(bean.getTipoParametro());
         // With PESOS, weights for wrong and blank answers are used; any other parameter type uses
         // the penalty pair instead.
         if (bean.getTipoParametro() == TipoParametro.PESOS)
         {
            formula.setPesoFallo(bean.getPesosIncorrectas());
            formula.setPesoEnBlanco(bean.getPesosBlanco());
         }
         else
         {
            formula.setPenalizacionFallo(bean.getPenalizacionIncorrectas());
            formula.setPenalizacionEnBlanco(bean.getPenalizacionBlanco());
         }
         formula.setNotaMaxima(bean.getCalificacionMaxima());
         formula.setNotaMinima(bean.getCalificacionMinima());
         formula.setMinimoCorrectas(bean.getMinimoCorrectas());
         formula.setNotaMaximaSuspenso(bean.getMaximaSuspenso());
      }
      else if (tipoCriterio == TipoCriterio.FORMULA)
      {
         formula.setFormula(bean.getExpresion());
         // The generic expression values map as follows: P to the wrong-answer penalty, F to the
         // blank penalty, V to the maximum mark, and N to the total number of questions.
         formula.setPenalizacionFallo(bean.getValorP());
         formula.setPenalizacionEnBlanco(bean.getValorF());
         formula.setNotaMaxima(bean.getValorV());
         formula.setTotalPreguntas(bean.getValorN());
         formula.setPenalizacionPorcentaje(bean.isPenalizacionPorcentaje());
      }
      else if (tipoCriterio == TipoCriterio.ESPECIFICO)
      {
         formula.setPenalizacionFallo(bean.getPenalizacion());
         formula.setCorte(bean.getCorte());
         formula.setTotalPreguntas(bean.getTotal());
      }
      else if (tipoCriterio == TipoCriterio.AVANZADO)
      {
         formula.setFormula(bean.getFormulaAvanzada());
      }

      // The invalidation type is restored for every criterion type, outside the branches.
      formula.setInvalidado(bean.getTipoInvalidado());

      // Initial text of the criteria summary; btnEditarCriterios refreshes it after each edit.
      lblCriterios.setText(TCapMisc.getFormulaText(formula));
   }

   /**
    * Carga los parámetros del fichero de entrada/salida.
    */
   private void cargarParametros()
   {
      final GenerarPruebaMatrizBean bean = getBean(GenerarPruebaMatrizBean.class);
      // The combos are still empty here, so the saved ids are only attached as the seleccionarId
      // client property instead of being selected.
      cmbCentro.putClientProperty("seleccionarId", bean.getIdCentro());
      cmbAsignatura.putClientProperty("seleccionarId", bean.getIdAsignatura());
      cmbCurso.putClientProperty("seleccionarId", bean.getIdCurso());
      // A stored value of 0 is treated as unset, and the answers field stays blank.
      if (bean.getRespuestas() != 0)
      {
         texRespuestas.setNumber(bean.getRespuestas());
      }
      texMatriz.setText(bean.getFichero());
   }

   /**
    * Comprueba los datos.
    * 
    * @return datos correctos
    */
   private boolean comprobar()
   {
      // Checks run in screen order, and the first failure warns, focuses that field and returns
      // false. For example, a blank name is reported before a missing file.
      if (texPrueba.isEmpty())
      {
         AplOptionPane.showDialog(getContentPane(),
               Misc.getBundle("msg.requerido", new String[] { texPrueba.getToolTipText() }),
               Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texPrueba.requestFocus();

         return false;
      }

      if (!MiscComponent.checkValidFilename(getContentPane(), texPrueba.getText()))
      {
         texPrueba.requestFocus();

         return false;
      }

      if (texFecha.isEmpty())
      {
         AplOptionPane.showDialog(getContentPane(),
               Misc.getBundle("msg.requerido", new String[] { texFecha.getToolTipText() }),
               Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         // Besides warning, an empty date is reset to today, so the next try passes this check.
         texFecha.setValue(new Date());
         texFecha.requestFocus();

         return false;
      }

      if (texRespuestas.isEmpty())
      {
         AplOptionPane.showDialog(getContentPane(),
               Misc.getBundle("msg.requerido", new String[] { texRespuestas.getToolTipText() }),
               Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texRespuestas.requestFocus();

         return false;
      }

      // The answer count must be between 2 and 5 inclusive: 5 passes, while 1 or 6 shows the
      // numeroRespuestas warning.
      if (!texRespuestas.isEmpty()
            && (texRespuestas.getNumber(true).intValue() < 2 || texRespuestas.getNumber(true).intValue() > 5))
      {
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.numeroRespuestas"),
               Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texRespuestas.requestFocus();

         return false;
      }

      if (texMatriz.isEmpty())
      {
         AplOptionPane.showDialog(getContentPane(),
               Misc.getBundle("msg.requerido", new String[] { texMatriz.getToolTipText() }),
               Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texMatriz.requestFocus();

         return false;
      }

      final File f = new File(texMatriz.getText());
      // The path must name an existing regular file; a missing path or a directory fails here.
      if (!f.isFile() || !f.exists())
      {
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficheroIncorrecto"),
               Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texMatriz.requestFocus();

         return false;
      }

      if (f.isDirectory())
      {
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"),
               Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texMatriz.requestFocus();

         return false;
      }

      // The extension is compared without regard to case: "matriz.XLSX" passes, while "matriz.xls"
      // or a name with no extension is rejected.
      if (!FilenameUtils.getExtension(texMatriz.getText()).equalsIgnoreCase(
            EnumData.FormatoListado.XLSX.getExtension()))
      {
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPruebaMatriz.msg.formatoFichero"),
               Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texMatriz.requestFocus();

         return false;
      }

      return true;
   }

   /**
    * @return asignatura seleccionada.
    */
   private AsignaturaItemDto getAsignaturaItemDto()
   {
      // Returns null when the combo has no selection, for example after mensajeAsignaturas clears
      // it.
      return cmbAsignatura.getSelectedItem();
   }

   /**
    * @return centro seleccionado.
    */
   private CentroItemDto getCentroItemDto()
   {
      return cmbCentro.getSelectedItem();
   }

   /**
    * @return curso seleccionado.
    */
   private CursoItemDto getCursoItemDto()
   {
      return cmbCurso.getSelectedItem();
   }

   /**
    * Guarda la información de la fórmula.
    */
   private void guardarFormula()
   {
      final CriteriosCorreccionBean bean = new CriteriosCorreccionBean();
      final TipoCriterio tipoCriterio = formula.getCriterio();
      bean.setTipoCriterio(tipoCriterio);

      if (tipoCriterio == TipoCriterio.PARAMETROS)
      {
         // A null parameter type is saved as the default value. The PESOS test below still sees
         // null, so in that case the penalty fields are written.
         bean.setTipoParametro(formula.getParametro() == null ? TipoParametro.defaultValue() : formula.getParametro());
         if (formula.getParametro() == TipoParametro.PESOS)
         {
            bean.setPesosIncorrectas(formula.getPesoFallo());
            bean.setPesosBlanco(formula.getPesoEnBlanco());
         }
         else
         {
            bean.setPenalizacionIncorrectas(formula.getPenalizacionFallo());
            bean.setPenalizacionBlanco(formula.getPenalizacionEnBlanco());
         }
         bean.setCalificacionMaxima(formula.getNotaMaxima());
         bean.setCalificacionMinima(formula.getNotaMinima());
         bean.setMinimoCorrectas(formula.getMinimoCorrectas());
         bean.setMaximaSuspenso(formula.getNotaMaximaSuspenso());
      }
      else if (tipoCriterio == TipoCriterio.FORMULA)
      {
         bean.setExpresion(formula.getFormula());
         bean.setValorV(formula.getNotaMaxima());
         bean.setValorP(formula.getPenalizacionFallo());
         bean.setValorF(formula.getPenalizacionEnBlanco());
         bean.setValorN(formula.getTotalPreguntas());
         // The percentage-penalty flag is saved for FORMULA, and cargarFormula reads it back on
         // reload.
         bean.setPenalizacionPorcentaje(formula.isPenalizacionPorcentaje());
      }
      else if (tipoCriterio == TipoCriterio.ESPECIFICO)
      {
         bean.setPenalizacion(formula.getPenalizacionFallo());
         bean.setCorte(formula.getCorte());
         bean.setTotal(formula.getTotalPreguntas());
      }
      else if (tipoCriterio == TipoCriterio.AVANZADO)
      {
         bean.setFormulaAvanzada(formula.getFormula());
      }

      // Written for every criterion type so cargarFormula can restore it unconditionally.
      bean.setTipoInvalidado(formula.getInvalidado());

      // Uses the same bean name that cargarFormula loads from.
      Misc.saveBean("CriteriosCorreccion", bean);
   }

   /**
    * Guarda los parámetros de entrada/salida.
    */
   private void guardarParametros()
   {
      final GenerarPruebaMatrizBean bean = new GenerarPruebaMatrizBean();
      // An empty selection (index -1) is stored as a null id instead of failing on a null item.
      bean.setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null
            : cmbCentro.getSelectedItem().getId());
      bean.setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null
            : cmbAsignatura.getSelectedItem().getId());
      bean.setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());
      bean.setRespuestas(texRespuestas.getNumber(false));
      bean.setFichero(texMatriz.getText());
      // Saved to the dialog's own parameters file, which getBean reads back in cargarParametros;
      // the criteria are then saved separately.
      Misc.saveBean(ficheroBean, bean);

      guardarFormula();
   }

   /**
    * Inicializa los componentes de esta ventana.
    */
   private void iniciarComponentes()
   {
      // Centro
      getLabel("lblCentro", "lblCentro.text");
      cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
      cmbCentro.addItemListener(itemHandler);
      // The prototype value sets each combo's width from a fixed-length text, so it does not
      // resize to the loaded items.
      cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

      // Asignatura
      getLabel("lblAsignatura", "lblAsignatura.text");
      cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
      cmbAsignatura.addItemListener(itemHandler);
      cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

      // Curso
      getLabel("lblCurso", "lblCurso.text");
      cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
      cmbCurso.addItemListener(itemHandler);
      cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

      // Examen
      getLabel("lblPrueba", "lblExamen.text");
      texPrueba = getTextField("texPrueba", Examen.class, "descripcion", AbstractAplField.DocumentType.TEXT,
            "texExamen.toolTipText");
      // The action code given here must match the case in KeyHandler.keyPressed, which triggers
      // this button from the keyboard.
      btnHistorial = getButton("btnHistorial", "GenerarPrueba.btnHistorial.toolTipText", "historial18",
            new String[] { AbstractKeyHandler.getText(83) });

      // Fecha
      final AplLabel lblFecha = getLabel("lblFecha", "lblFecha.text");
      texFecha = getDateField("texFecha", lblFecha, "texFecha.toolTipText");

      // Respuestas
      getLabel("lblRespuestas", "lblRespuestas.text");
      texRespuestas = getTextField("texRespuestas", "CriteriosCorreccion.lblRespuestas.text");

      // Fichero
      getLabel("lblMatriz");
      // No tooltip key is passed here, yet the file chooser title and the required-field warning
      // both read this field's tooltip.
      texMatriz = getTextField("texMatriz", false);
      btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18",
            new String[] { AbstractKeyHandler.getText(19) });

      // Fórmula de evaluación.
      getPanel("pnlCriterios", "pnlCriterios.title");
      lblCriterios = getLabel("lblCriterios", "");
      btnEditarCriterios = getButton("btnEditarCriterios", "btnEditarCriterios.toolTipText", "criterio18",
            new String[] { AbstractKeyHandler.getText(AbstractKeyHandler.EDITAR_CRITERIOS) });

      // Botón Generar
      btnGenerar = getButton("btnGenerar", "GenerarPrueba.btnGenerarPrueba.toolTipText", "guardar22",
            new String[] { AbstractKeyHandler.getText(86) });

      setTitle(getTitulo());
      MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
   }

   /**
    * Inicializa el contenido de esta ventana.
    */
   @PostConstruct
   private void init()
   {
      // Runs after Spring injection, so the repositories used by the load chain are available. The
      // date defaults to today.
      texFecha.setValue(new Date());
      // Only queues the background chain; cargarFormula below runs at once on the calling thread
      // and does not wait for it.
      cargarCentros();
      cargarFormula();
   }

   /**
    * Muestra el mensaje informativo cuando no existen asignaturas.
    */
   private void mensajeAsignaturas()
   {
      // Clears the subject selection and the courses so no action can run without a subject, then
      // reports the centre's code.
      cmbAsignatura.setSelectedIndex(-1);
      cmbCurso.removeAllItems();
      btnHistorial.setEnabled(false);
      btnExaminar.setEnabled(false);
      btnEditarCriterios.setEnabled(false);
      btnGenerar.setEnabled(false);

      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas",
            new String[] { cmbCentro.getSelectedItem().getCodigo() }),
            Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * Manejador de teclado para esta ventana.
    */
   private class KeyHandler extends DialogKeyHandler
   {
      /**
       * Constructor.
       */
      private KeyHandler()
      {
         super(GenerarPruebaMatriz.this);
      }

      @Override
      public void keyPressed(final KeyEvent e)
      {
         // The key is passed to the main application's handler first, then to the base dialog,
         // before this form checks its own shortcuts.
         TCap.getInstance().fireKeyHandler(e);

         super.keyPressed(e);

         // Códigos de acción asignados a los botones en iniciarComponentes()
         switch (getAction(e.getModifiersEx(), e.getKeyCode()))
         {
            case 19:
               btnExaminar.doClick();
               break;
            case AbstractKeyHandler.EDITAR_CRITERIOS:
               btnEditarCriterios.doClick();
               break;
            case 83:
               btnHistorial.doClick();
               break;
            case 86:
               btnGenerar.doClick();
               break;
            default:
               // Unmatched keys return without consuming the event, so other listeners still
               // receive them.
               return;
         }

         // Reached only after a button was clicked, so a shortcut handled here is not processed
         // again.
         e.consume();
      }
   }
}
