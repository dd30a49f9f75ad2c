/*
 * Gathers what is needed to export questions and exports them: the user picks a centre, subject,
 * course and topics, previews the matching questions, and then confirms the export. Each selection
 * loads the next level in a background worker: centres, then subjects, then courses, then topics.
 * The `ItemHandler` starts the same chain when the user changes a combo, but the `cargando` flag
 * stops it from firing while the loaders fill combos themselves. `hTemas` turns checked topic
 * titles back into `Tema` ids. `lista` and `idiomaLista` keep the last preview, and the export
 * reuses them. The result is reported through `aceptar`, which becomes true only after a
 * successful export.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Muestra un formulario para obtener los datos necesarios para la exportación de preguntas.<br>
 * También permite ver las preguntas a exportar.
 */
@Component @Scope("prototype")
public class DatosExportarPreguntas extends AbstractAplDialog implements OptionDialog<Boolean> {
   private static final long serialVersionUID = 1546660544684089716L;

   /**
    * Column indexes in the preview table; column 0 holds the row number, starting at 1.
    */
   private static final int TIPO = 1;
   private static final int PREGUNTA = 2;

   @Autowired private AsignaturaRepository asignaturaRepository;
   @Autowired private CentroRepository centroRepository;
   @Autowired private CursoRepository cursoRepository;
   @Autowired private PreguntaRepository preguntaRepository;
   @Autowired private PreguntaIdiomaRepository preguntaIdiomaRepository;
   
   private AplCheckboxList<String> lisTemas;

   private AplComboBox<CentroItemDto> cmbCentro;
   private AplComboBox<AsignaturaItemDto> cmbAsignatura;
   private AplComboBox<CursoItemDto> cmbCurso;
   private AplComboBox<TipoIdiomaHoja> cmbIdioma;
   
   private AplTable tblPreguntas;
   
   private JButton btnMarcar;
   private JButton btnDesmarcar;
   private JButton btnVerPreguntas;
   private JButton btnLimpiar;
   private JButton btnAceptar;
   
   private final ItemHandler itemHandler = new ItemHandler();

   /**
    * Initial selections for the three combos, applied by the loaders after each list is filled; if
    * an item is not in the loaded list, the selection depends on the combo.
    */
   private final CentroItemDto centroItemDto;
   private final AsignaturaItemDto asignaturaItemDto;
   private final CursoItemDto cursoItemDto;
   /**
    * Export settings kept from construction and passed unchanged to `preguntaRepository.exportar`.
    */
   private final ImportExporter exportador;
   private final TipoPregunta tipoPregunta;
   private final TCapMisc.Formato formato;
   private final String imagenes;

   private AplTableModel modeloPreguntas;
   
   /**
    * Questions found by the last preview; the export sends exactly this list, so it always matches
    * what the table shows.
    */
   private List<PreguntaDatosDto> lista;

   /**
    * Language code used for the last preview, or null for the base language; it is exported
    * together with `lista` so both stay consistent even if `cmbIdioma` changes later.
    */
   private String idiomaLista;
      
   /**
    * Maps each topic title to its `Tema`; it is filled in `cargarTemas`. If two topics share a
    * title, the later one wins and both checkboxes give the same id.
    */
   private final Map<String, Tema> hTemas = new Hashtable<>();

   /**
    * `cargando` is true while a loader adds items and sets a selection, so `ItemHandler` ignores
    * those events; the loader then calls the next step itself, which avoids running each load
    * twice.
    */
   private boolean aceptar = false;
   private boolean cargando = false;
      
   /**
    * Crea un formulario.
    * 
    * @param padre     ventana que lo invoca.
    * @param centroItemDto   componente <code>Centro</code> a seleccionar
    * @param asignaturaItemDto componente <code>Asignatura</code> a seleccionar.
    * @param cursoItemDto      componente <code>Curso</code> a seleccionar.
    * @param exportador          exportador.
    * @param tipoPregunta        tipo de pregunta.
    * @param formato             formato.
    * @param imagenes            imágenes.
    */
   public DatosExportarPreguntas(final Window padre,
                                 final CentroItemDto centroItemDto,
                                 final AsignaturaItemDto asignaturaItemDto,
                                 final CursoItemDto cursoItemDto,
                                 final ImportExporter exportador,
                                 final TipoPregunta tipoPregunta,
                                 final TCapMisc.Formato formato,
                                 final String imagenes) {
      // The layout comes from the form file, and components must be built before the table model,
      // focus order and `ajustarControles` use them.
      super(padre, "jfd/DatosExportarPreguntas.jfd", "DatosExportarPreguntas");
      this.centroItemDto = centroItemDto;
      this.asignaturaItemDto = asignaturaItemDto;
      this.cursoItemDto = cursoItemDto;
      this.exportador = exportador;
      this.tipoPregunta = tipoPregunta;
      this.formato = formato;
      this.imagenes = imagenes;
      iniciarComponentes();
      iniciarTabla();
      setFocusTraversalPolicy(new java.awt.Component[] {cmbCentro, cmbAsignatura, cmbCurso, cmbIdioma});
      ajustarControles();
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      // The base dialog handles its own actions first; only the buttons declared here are
      // dispatched below.
      super.actionPerformed(e);
      if (e.getSource() == btnMarcar) {
         btnMarcarActionPerformed();
      } else if (e.getSource() == btnDesmarcar) {
         btnDesmarcarActionPerformed();
      } else if (e.getSource() == btnVerPreguntas) {
         btnVerPreguntasActionPerformed();
      } else if (e.getSource() == btnLimpiar) {
         btnLimpiarActionPerformed();
      } else if (e.getSource() == btnAceptar) {
         btnAceptarActionPerformed();
      }
   }

   /**
    * Retorna si se ha pulsado el botón <code>Aceptar</code>.
    * 
    * @return si se ha pulsado el botón <code>Aceptar</code>
    */
   public boolean isAceptar() {
      return aceptar;
   }

   @Override
   public Boolean getValue() {
      // Returns the same flag as `isAceptar`, for callers that use the `OptionDialog` interface.
      return aceptar;
   }
   
   @Override
   public void salir() {
      dispose();
   }

   @Override
   public final void setFoco() {
      cmbCentro.requestFocus();
   }
   
   public void showDialog() {
      setVisible(true);
   }

   @Override
   protected void ajustarControles() {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      MiscComponent.setFocusEnter(this, true);
      ajustarCarga();
      limpiarForm();
      ajustarBotones();
   }

   protected void ayuda() {
      AplOptionPane.showDialog(this,
                               Misc.getBundle("msg.enDesarrolloAyuda"),
                               Misc.getBundle("msg.informacion"),
                               1);      
   }

   protected DialogKeyHandler createKeyHandler() {
      return new KeyHandler();
   }

   @Override
   protected void limpiarForm() {
      cmbCurso.removeAllItems();
      lisTemas.removeAll();
      modeloPreguntas.removeAll();
      hTemas.clear();
      lblEstado.setText(null);
   }

   protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
      return null;
   }

   private void ajustarBotones() {
      // Mark, Unmark and View need at least one checked topic, Clear needs loaded courses, and
      // Accept needs preview rows, so a preview must come before an export.
      btnMarcar.setEnabled(lisTemas.getSelectedCheckboxsCount() != 0);
      btnDesmarcar.setEnabled(lisTemas.getSelectedCheckboxsCount() != 0);
      btnVerPreguntas.setEnabled(lisTemas.getSelectedCheckboxsCount() != 0);
      btnLimpiar.setEnabled(cmbCurso.getItemCount() != 0);
      btnAceptar.setEnabled(tblPreguntas.getRowCount() != 0);
   }
   
   /**
    * Runs the export off the event thread; a true result marks the dialog as accepted and closes
    * it, while a null result restores the controls and focus.
    */
   private void btnAceptarActionPerformed() {
      cargandoDatos(Misc.getBundle("ImportarExportarPreguntas.exportando"));

      final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar") {
         @Override
         public Boolean construct() {
            // Uses `idiomaLista` from the preview rather than the current language combo, so the
            // exported language matches the listed questions.
            preguntaRepository.exportar(idiomaLista, lista, exportador, tipoPregunta, formato, imagenes);
            return true;
         }
         
         @Override
         public void finished(final Boolean data) {
            if (data == null) {
               ajustarControles();
               setFoco();
            } else if (data) {
               aceptar = true;
               dispose();
            }
         }
      };
      worker.queue(getContentPane());      
   }

   private void btnDesmarcarActionPerformed() {
      // Changing which topics are checked makes the preview stale, so the table is emptied, which
      // also disables Accept.
      lisTemas.clearSelection();
      modeloPreguntas.removeAll();
      ajustarBotones();
   }

   private void btnLimpiarActionPerformed() {
      // Clearing the centre selection produces no SELECTED event, so no load starts.
      cmbCentro.setSelectedIndex(-1);
      cmbAsignatura.removeAllItems();
      cmbCurso.removeAllItems();
      lisTemas.removeAll();
      // Buttons are disabled here directly because `limpiarForm` does not recompute them.
      btnMarcar.setEnabled(false);
      btnDesmarcar.setEnabled(false);
      btnVerPreguntas.setEnabled(false);
      btnLimpiar.setEnabled(false);
      btnAceptar.setEnabled(false);
      limpiarForm();
      setFoco();
   }

   private void btnMarcarActionPerformed() {
      lisTemas.selectAll();
      modeloPreguntas.removeAll();
      ajustarBotones();
   }
   
   
   private void btnVerPreguntasActionPerformed() {
      // Emptying the table first keeps old rows from staying next to a new search.
      modeloPreguntas.removeAll();
      AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerPreguntas") {
         @Override
         protected Boolean construct() throws Exception {
            // With a null language, the base repository filters by `tipoPregunta`; otherwise, the
            // language repository searches by language code and receives no question type.
            String idioma = getIdioma();
            lista = idioma == null ? preguntaRepository.findPreguntas(getTemas(), tipoPregunta) 
                                   : preguntaIdiomaRepository.findPreguntas(getTemas(), idioma);
            idiomaLista = idioma;
            return true;
         }

         @Override
         protected void finished(final Boolean data) {
            // The `data` check comes first, so `lista` is not read when the worker returned null;
            // no results shows a message instead of the table.
            if (data == null || lista.isEmpty()) {
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle("msg.noExistenPreguntas"),
                                        Misc.getBundle("msg.informacion"),
                                        1);      
            } else {
               mostrarPreguntas();
            }
            // Runs in both branches so Accept follows the new row count.
            ajustarBotones();
         }
      };
      worker.queue(getContentPane());
   }
   
   /**
    * Empties the subject combo, then loads the subjects of the selected centre; a successful load
    * continues with `cargarCursos`.
    */
   private void cargarAsignaturas() {
      cmbAsignatura.removeAllItems();
      AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
         @Override
         public List<AsignaturaItemDto> construct() {
            return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
         }

         @Override
         public void finished(final List<AsignaturaItemDto> lista) {
            // An empty or null list clears the dependent controls through `mensajeAsignaturas`
            // instead of loading courses.
            if (lista == null || lista.size() == 0) {
               mensajeAsignaturas();
            } else {
               cargando = true;
               for (AsignaturaItemDto dto : lista) {
                  cmbAsignatura.addItem(dto);
               }
               cmbAsignatura.setSelectedItem(asignaturaItemDto);
               cargando = false;
               cargarCursos();
            }
         }
      };
      worker.queue(getContentPane());      
   }
   
   private void cargarCentros() {
      AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
         @Override
         public List<CentroItemDto> construct() {
            // Administrators and coordinators get every centre (null filter); other users get only
            // the centres of their group.
            return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
         }

         @Override
         public void finished(final List<CentroItemDto> lista) {
            if (lista == null || lista.size() == 0) {
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle("msg.noExistenCentros"),
                                        Misc.getBundle("msg.informacion"),
                                        1);
               // With no centres, the combo is left with no selection and the chain stops here.
               cmbCentro.setSelectedIndex(-1);
            } else {
               cargando = true;
               for (CentroItemDto dto : lista) {
                  cmbCentro.addItem(dto);
               }
               cmbCentro.setSelectedItem(centroItemDto);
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
            return cursoRepository.findCursos(getAsignaturaItemDto().getId());
         }
         
         @Override
         public void finished(final List<CursoItemDto> lista) {
            // Only a null list stops the chain; an empty list leaves no course selected, and
            // `cargarTemas` then clears the topics.
            if (lista != null) {
               cargando = true;
               for (CursoItemDto dto : lista) {
                  cmbCurso.addItem(dto);
               }
               cmbCurso.setSelectedItem(cursoItemDto);
               cargando = false;
               cargarTemas();
            }
         }
      };
      worker.queue(getContentPane());
   }

   private void cargarTemas() {
      // Old titles and preview rows are dropped before the course is checked, so they never mix
      // with a new course.
      hTemas.clear();
      modeloPreguntas.removeAll();
      // Without a selected course, there are no topics to load: the list is emptied, the buttons
      // are updated and no worker is queued.
      if (getCursoItemDto() == null) {
         lisTemas.removeAll();
         ajustarBotones();
         return;
      }
      AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso, Void>(CLASE + ".cargarTemas") {
         @Override
         public Curso construct() {
            // Reloads the full course by id to reach its topics; a course that no longer exists
            // gives null, and the topic list is left as it was.
            return cursoRepository.findById(getCursoItemDto().getId()).orElse(null);
         }
         
         @Override
         public void finished(final Curso curso) {
            if (curso != null) {
               final List<String> lista = new ArrayList<>();
               // Topic titles become the checkbox labels in the course's topic order and are
               // indexed for `getTemas`.
               curso.getTemasOrdenados().forEach(t -> {
                  lista.add(t.getTitulo());
                  hTemas.put(t.getTitulo(), t);
               });
               lisTemas.setCheckboxModel(lista);
               // Every topic starts checked, which also clears the preview and refreshes the
               // buttons.
               btnMarcarActionPerformed();
            }
         }
      };
      worker.queue(getContentPane());      
   }
   
   private AsignaturaItemDto getAsignaturaItemDto() {
      return cmbAsignatura.getSelectedItem();
   }

   private CentroItemDto getCentroItemDto() {
      return cmbCentro.getSelectedItem();
   }

   private CursoItemDto getCursoItemDto() {
      return cmbCurso.getSelectedItem();
   }
   
   /**
    * Returns null when the user has no base language (`NINGUNO`) or has chosen the base language
    * itself; otherwise returns the chosen language's `toValue()` code.
    */
   private String getIdioma() {
      return UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO ||
             cmbIdioma.getSelectedItem() == UserData.getInstance().getIdiomaBase() ? 
             null : cmbIdioma.getSelectedItem().toValue();
   }
   
   /**
    * Turns the checked titles into topic ids through `hTemas`; the set drops repeats, such as two
    * titles that map to the same topic.
    */
   private Set<Long> getTemas() {
      final Set<Long> set = new HashSet<>();
      for (final String aux : lisTemas.getSelectedCheckboxsList()) {
         set.add(hTemas.get(aux).getId());
      }
      return set;
   }

   private void iniciarComponentes() {
      getLabel("lblCentro", "lblCentro.text", new String[0]);
      cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
      cmbCentro.addItemListener(itemHandler);
      // Prototype values fix each combo's width, whatever the length of the loaded items.
      cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
      getLabel("lblAsignatura", "lblAsignatura.text", new String[0]);
      cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
      cmbAsignatura.addItemListener(itemHandler);
      cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
      getLabel("lblCurso", "lblCurso.text", new String[0]);
      cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
      cmbCurso.addItemListener(itemHandler);
      cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
      final AplLabel lblIdioma = getLabel("lblIdioma", "lblIdioma.text", new String[0]);
      cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.valuesIdiomas(), "cmbIdioma.toolTipText");
      // Lets the whole language list open without a scrollbar.
      cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount());
      // Users without a base language never choose a language, so the label and combo are hidden
      // and the layout's column rules are replaced to close the gap.
      if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO) {
         lblIdioma.setVisible(false);
         cmbIdioma.setVisible(false);
         ((MigLayout) lblIdioma.getParent().getLayout()).setColumnConstraints("unrel[fill][100:n,fill]unrel[fill][450:n,grow,fill]unrel[fill][140:n,fill]0[fill]0[fill][fill]unrel");
      }

      getLabel("lblTemas", "lblTemas.text", new String[0]);
      lisTemas = getCheckboxList("lisTemas", 2, "lisTemas.toolTipText", new String[0]);
      lisTemas.addMouseListener(new MouseHandler());
      
      // The action codes passed to `getText` are the same as the `KeyHandler` cases: 14 Accept, 16
      // Clear, 18 View, 20 Mark, 22 Unmark.
      btnMarcar = getButton("btnMarcar", "btnMarcarTemas.toolTipText", "marcar18", new String[] {AbstractKeyHandler.getText(20)});
      btnDesmarcar = getButton("btnDesmarcar", "btnDesmarcarTemas.toolTipText", "desmarcar18", new String[] {AbstractKeyHandler.getText(22)});
      btnVerPreguntas = getButton("btnVerPreguntas", "btnVerPreguntas.toolTipText", "ver22", new String[] {AbstractKeyHandler.getText(18)});
      btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", new String[] {AbstractKeyHandler.getText(16)});
      
      tblPreguntas = getTable("tblPreguntas");
      
      btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", new String[] {AbstractKeyHandler.getText(14)});
      
      setTitle(getTitulo());
      MiscComponent.setWindowSize(this, 6);
   }
   
   private void iniciarTabla() {
      // Columnas de la tabla
      modeloPreguntas = new AplTableModel(new ColumnConfig[] {
         new ColumnConfig("", Integer.class),
         new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class),
         new ColumnConfig(Misc.getBundle("lblPregunta.text"), String.class)});
      MiscComponent.initTable(modeloPreguntas, tblPreguntas, 
                              new TCapTableCellRenderer(), new int[] {0, 10, 130}, new int[] {});
      TCapMisc.ajustarCabeceraFila(modeloPreguntas, tblPreguntas);
   }

   @PostConstruct
   private void init() {
      aceptar = false;
      cargando = false;
      cargarCentros();
      cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaBase());
      setFoco();
   }
   
   /**
    * Clears everything below the subject and then tells the user that the selected centre, named
    * by its code, has no subjects.
    */
   private void mensajeAsignaturas() {
      cmbAsignatura.setSelectedIndex(-1);
      cmbCurso.removeAllItems();
      lisTemas.removeAll();
      modeloPreguntas.removeAll();
      ajustarBotones();
      AplOptionPane.showDialog(getContentPane(),
                               Misc.getBundle("msg.noExistenAsignaturas", new String[] {cmbCentro.getSelectedItem().getCodigo()}),
                               Misc.getBundle("msg.informacion"),
                               1);
   }
   
   private void mostrarPreguntas() {
      // The counter is incremented before use, so with three questions the rows are numbered 1, 2
      // and 3.
      int i = 0;
      Object[] datos = new Object[modeloPreguntas.getColumnCount()];
      for (PreguntaDatosDto dto : lista) {
         i++;
         datos[TIPO] = dto.getTipo().getText();
         // The question is stored as HTML and shown as plain text in the table.
         datos[PREGUNTA] = Misc.html2text(dto.getCuestion());
         datos[0] = i;
         modeloPreguntas.addRow(datos);
      }
      // The status line shows the row count, then the first row is selected and the table takes
      // focus.
      lblEstado.setText(Misc.getBundle("totalPreguntas", new String[] {String.valueOf(tblPreguntas.getRowCount())}));
      tblPreguntas.setSelectedRow(0);
      tblPreguntas.requestFocus();
   }

   /**
    * Reacts only to user selections: SELECTED events while `cargando` is false. A centre change
    * reloads subjects, a subject change reloads courses, and a course change reloads topics.
    */
   private class ItemHandler implements ItemListener {
      @Override
      public void itemStateChanged(final ItemEvent e) {
         if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
            Object componente = e.getSource();
            if (componente == cmbCentro) {
               cargarAsignaturas();
            } else if (componente == cmbAsignatura) {
               cargarCursos();
            } else if (componente == cmbCurso) {
               cargarTemas();
            }
         }
      }
   }
   
   /**
    * Maps shortcut action codes to clicks on the matching buttons, so disabled buttons also ignore
    * their shortcuts.
    */
   private class KeyHandler extends DialogKeyHandler {
      private KeyHandler() {
         super(DatosExportarPreguntas.this);
      }

      @Override
      public void keyPressed(final KeyEvent e) {
         super.keyPressed(e);
         final int action = getAction(e.getModifiersEx(), e.getKeyCode());
         // -1 means the key has no action; the event is left unconsumed for other listeners.
         if (action == -1) {
            return;
         }
         switch (action) {
            case 14:
               btnAceptar.doClick();
               break;
            case 16:
               btnLimpiar.doClick();
               break;
            case 18:
               btnVerPreguntas.doClick();
               break;
            case 20:
               btnMarcar.doClick();
               break;
            case 22:
               btnDesmarcar.doClick();
               break;
            default:
               return;
         }
         // Reached only for a handled action; `default` returns before this, so unknown actions
         // stay unconsumed.
         e.consume();
      }
   }
   
   /**
    * A click on the topic list may change the checked topics, so any click empties the preview and
    * refreshes the buttons.
    */
   private class MouseHandler extends MouseAdapter {
      @Override
      public void mouseClicked(final MouseEvent e) {
         modeloPreguntas.removeAll();
         ajustarBotones();
      }
   }
}
