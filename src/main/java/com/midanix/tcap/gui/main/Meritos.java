/*
 * Swing form for browsing, creating, renaming, editing and deleting a Merito of a centro, together
 * with its ordered MeritoDet rows of type CONCURSO, MERITO or BAREMO. Actions change the form
 * state (ALTA, EDICION, EDICION_CLAVE, CONSULTA, CLAVE, BAJA). Then ajustarControles enables the
 * matching controls and finishes in setFoco. Repository calls run in the construct step of
 * AbstractAplSwingWorker instances, and their finished step applies the result; the merito field
 * carries the current record between those steps. The detail table is the working copy: on save,
 * comprobarDetalles and comprobarPuntuaciones check the row hierarchy, and actualizarMeritos
 * copies the rows into entities.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.RestrictionException;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;
import com.midanix.tcap.db.entity.MeritoDet;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.MeritoDto;
import com.midanix.tcap.db.type.TipoMerito;
import com.midanix.tcap.gui.busquedas.BuscarMeritos;
import com.midanix.tcap.gui.listados.ListadoMeritos;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Mantenimiento de meritos
 */
@Component
@Scope("prototype")
@Primary
public class Meritos extends AbstractAplForm<Merito > {
   private static final long serialVersionUID = -7648018603959438167L;

   /**
    * Column indices of tblMeritos run from TIPO at 0 to ENTIDAD_MERITO at 10. They must match the
    * order of the ColumnConfig list in iniciarTabla and the eleven widths passed to initTable.
    */
   private static final int TIPO = 0;
   private static final int DESCRIPCION = TIPO + 1;
   protected static final int PUNTUACION_MAXIMA = DESCRIPCION + 1;
   private static final int PUNTUACION_MINIMA = PUNTUACION_MAXIMA + 1;
   protected static final int PUNTUACION = PUNTUACION_MINIMA + 1;
   protected static final int PUNTUACION_ANUAL = PUNTUACION + 1;
   protected static final int PUNTUACION_DIARIA = PUNTUACION_ANUAL + 1;
   protected static final int PUNTUACION_HORA = PUNTUACION_DIARIA + 1;
   private static final int AGRUPAR_BAREMO = PUNTUACION_HORA + 1;
   private static final int VALORAR_BAREMO = AGRUPAR_BAREMO + 1;
   private static final int ENTIDAD_MERITO = VALORAR_BAREMO + 1;
   /**
    * Fraction digits are read from the MeritoDet field definitions. DECIMALES_PUNT_MAXIMA also
    * formats the minimum, plain and annual columns, the form total and the rounded student scores;
    * daily and hourly values use their own precision.
    */
   private static final int DECIMALES_PUNT_MAXIMA =
         MiscComponent.getFractionLength(MeritoDet.class,
                                         "puntuacionMaxima"); //$NON-NLS-1$
   private static final int DECIMALES_PUNT_DIARIA =
         MiscComponent.getFractionLength(MeritoDet.class,
                                         "puntuacionDiaria"); //$NON-NLS-1$
   private static final int DECIMALES_PUNT_HORA =
         MiscComponent.getFractionLength(MeritoDet.class,
                                         "puntuacionHora"); //$NON-NLS-1$

   @Autowired
   protected MeritoRepository meritoRepository;
   /**
    * Holds the record being shown or edited. Every worker's construct replaces it, often with null
    * when nothing is found, so mostrarDatos may only run after checking that it is non-null.
    */
   protected Merito merito;
   protected AplComboBox<MeritoDto> cmbMeritos;
   protected AplLabel lblSeleccionar;
   protected AplTable tblMeritos;
   protected AplTextField texCodigo;

   private AplTextField texNombre;
   private AplTextField texPuntuacionTotal;
   private JButton btnInsertarMerito;
   private JButton btnBorrarMerito;
   private JButton btnSubir;
   private JButton btnBajar;
   /**
    * A single shared instance, so that the table focus listener in iniciarTabla can reuse its
    * editarCeldaAnterior navigation outside a key event.
    */
   private final MeritosCellKeyHandler meritosCellKeyHandler = new MeritosCellKeyHandler();
   /**
    * Can be null. borrar, getDetalle, guardar and CodigoFocusHandler branch on that case, while
    * the search, navigation and listing methods call centro.getId() directly.
    */
   private final Centro centro;
   private AplTableModel modeloMeritos;
   /**
    * When true, a successful save in guardar also rewrites student scores through
    * recalcularPuntuaciones, which needs the merito to have a curso. limpiarForm sets it back to
    * false.
    */
   protected boolean recalcular = false;

   /**
    * Mantenimiento de meritos para un centro
    *
    * @param padre  Ventana padre
    * @param centro el centro
    */
   public Meritos(final Window padre, final Centro centro) {
      super(padre, "jfd/Meritos.jfd", "Meritos"); //$NON-NLS-1$ //$NON-NLS-2$
      this.centro = centro;

      // Components are built first, then the table model that needs tblMeritos, then the focus
      // order. ajustarControles comes last because it reads every field created above.
      iniciarComponentes();
      iniciarTabla();

      // Focus cycles through the selector combo, the code, the name and the detail table, in that
      // order.
      setFocusTraversalPolicy(new java.awt.Component[]{
            cmbMeritos, texCodigo, texNombre, tblMeritos});
      ajustarControles();
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      // The base form handles its own buttons first. The branches below cover only the four row
      // buttons of the detail table.
      super.actionPerformed(e);
      if (e.getSource() == btnInsertarMerito)
         btnInsertarMeritoActionPerformed();
      else if (e.getSource() == btnBorrarMerito)
         btnBorrarMeritoActionPerformed();
      else if (e.getSource() == btnSubir)
         btnSubirActionPerformed();
      else if (e.getSource() == btnBajar)
         btnBajarActionPerformed();
   }

   @Override
   public void salir() {
      // ALTA, CLAVE and CONSULTA close at once without asking. Unsaved edits in EDICION or
      // EDICION_CLAVE need the question below. Any other state ignores the request.
      switch (getEstado()) {
         case ALTA:
         case CLAVE:
         case CONSULTA:
            dispose();
            break;
         case EDICION:
         case EDICION_CLAVE:
            // Yes/No/Cancel, with Cancel (index 2) as the default. Answer 0 clicks the save button
            // so that the full guardar path runs. Answer 1 discards the edits by going back to
            // CONSULTA and redisplaying the loaded merito. Anything else returns focus to the
            // form.
            final int opcion = AplOptionPane.showDialog(this,
                  Misc.getBundle("msg.guardar"), //$NON-NLS-1$
                  Misc.getBundle("msg.salir"), JOptionPane.QUESTION_MESSAGE, //$NON-NLS-1$
                  AplOptionPane.Opcion.YES_NO_CANCEL, 2);
            if (opcion == 0)
               btnGuardar.doClick();
            else if (opcion == 1 && (getEstado() == EDICION
                                     || getEstado() == EDICION_CLAVE)) {
               setEstado(CONSULTA);
               mostrarDatos();
               ajustarControles();
            } else
               setFoco();
            break;
         default:
            break;
      }
   }

   @Override
   public void setFoco() {
      // In CONSULTA focus goes to the first row of the table, or to the panel if the table has no
      // rows. Edit states honour a pending target first, then fall back to the name when editing
      // or to the code when creating.
      switch (getEstado()) {
         case CONSULTA:
            if (tblMeritos.getRowCount() == 0)
               pnlGeneral.requestFocus();
            else {
               tblMeritos.setSelectedRow(0);
               tblMeritos.requestFocus();
            }
            break;
         case ALTA:
         case EDICION:
            // Pending focus target stored under the "" client property by comprobar,
            // comprobarDetalles or CodigoFocusHandler. It is used once and then cleared. A table
            // target reopens the cell that validation already started editing; any other component
            // simply takes focus.
            final JComponent aux =
                  (JComponent)texCodigo.getClientProperty("");
            if (aux != null) {
               texCodigo.putClientProperty("", null);
               if (aux instanceof AplTable)
                  editarCelda(tblMeritos.getEditingRow(),
                              tblMeritos.getEditingColumn());
               else
                  aux.requestFocus();

            } else if (getEstado() == EDICION)
               texNombre.requestFocus();
            else
               texCodigo.requestFocus();
            break;
         case EDICION_CLAVE:
            texCodigo.requestFocus();
            break;
         default:
            pnlGeneral.requestFocus();
            break;
      }
   }

   @Override
   protected Merito actualizar() throws Exception {
      // In EDICION_CLAVE only the code changes. In ALTA a new merito is built for this centro. In
      // EDICION the record loaded by editar is changed in place. Every state except key editing
      // also copies the name and rebuilds the details before the repository saves and returns the
      // entity.
      if (getEstado() == EDICION_CLAVE)
         merito.setCodigo(texCodigo.getText());
      else if (getEstado() == ALTA)
         merito = Merito.builder()
                        .codigo(texCodigo.getText())
                        .centro(centro)
                        .build();
      if (getEstado() != EDICION_CLAVE) {
         merito.setNombre(texNombre.getText());
         actualizarMeritos();
      }
      return meritoRepository.save(merito);
   }

   /**
    * Actualiza el listado con los detalles para el merito
    */
   protected void actualizarMeritos() {
      // Nothing to copy when the entity has no detail collection and the table is empty.
      if (merito.getDetalles() == null && tblMeritos.getRowCount() == 0)
         /* El merito no tiene detalles o se borraron estos */
         return;
      // i walks the table rows, while j numbers only the rows that are kept, starting at 1. For
      // example, rows with descriptions "A", "" and "B" get orden 1 and 2; the blank row is
      // skipped and never reaches the entity.
      for (int i = 0, j = 1; i < tblMeritos.getRowCount(); i++) {
         final String aux = getDescripcion(i);
         if (aux != null && !aux.isEmpty()) { // insertamos
            MeritoDet det = getDetalle(i);
            // getDetalle returns null in ALTA without a centro, so a new MeritoDet is built for
            // the row. In every other case the entity kept in the hidden column is updated in
            // place.
            if (det == null) { // si viene de altas no tendra detalles
               det = MeritoDet.builder()
                              .orden(j++)
                              .merito(merito)
                              .build();
            } else
               det.setOrden(j++);
            det.setTipo(getTipo(i));
            det.setDescripcion(aux);
            det.setPuntuacionMaxima(getPuntuacion(i, PUNTUACION_MAXIMA));
            det.setPuntuacionMinima(getPuntuacion(i, PUNTUACION_MINIMA));
            det.setPuntuacion(getPuntuacion(i, PUNTUACION));
            det.setPuntuacionAnual(getPuntuacion(i, PUNTUACION_ANUAL));
            det.setPuntuacionDiaria(getPuntuacion(i, PUNTUACION_DIARIA));
            det.setPuntuacionHora(getPuntuacion(i, PUNTUACION_HORA));
            det.setAgrupar((Boolean)tblMeritos.getValueAt(i, AGRUPAR_BAREMO));
            det.setValorar((Boolean)tblMeritos.getValueAt(i,
                                                          VALORAR_BAREMO));
            merito.addDetalle(det);
         }
      }
   }

   @Override
   protected void ajustarControles() {
      super.ajustarControles();
      // The code is editable only when creating or renaming, and the name and row buttons only in
      // EDICION or ALTA. Delete, up and down also need a selected row. setFoco runs last so that
      // focus lands on a control that is already enabled.
      final boolean consulta = getEstado() == CONSULTA;
      final boolean edicion = getEstado() == EDICION;
      final boolean edicionClave = getEstado() == EDICION_CLAVE;
      final boolean alta = getEstado() == ALTA;

      /* habilitar controles */
      texCodigo.setEnabled(edicionClave || alta);
      texNombre.setEnabled(edicion || alta);
      tblMeritos.setEnabled((edicion || alta || consulta)
                            && tblMeritos.getRowCount() != -1);
      btnInsertarMerito.setEnabled(edicion || alta);
      btnBorrarMerito.setEnabled((edicion || alta)
                                 && tblMeritos.getSelectedRow() != -1);
      btnSubir.setEnabled((edicion || alta) && tblMeritos.getSelectedRow() != -1);
      btnBajar.setEnabled((edicion || alta) && tblMeritos.getSelectedRow() != -1);

      setFoco();
   }

   protected void ayuda() {
      AplOptionPane.showDialog(this,
                               Misc.getBundle("msg.enDesarrolloAyuda"), //$NON-NLS-1$
                               Misc.getBundle("msg.informacion"), //$NON-NLS-1$
                               JOptionPane.INFORMATION_MESSAGE);
   }

   protected void borrar() {
      // setEstado reports whether the move to BAJA was accepted. Both a refusal and a No answer
      // leave the form in EDICION.
      if (setEstado(BAJA)) {
         final int opcion = AplOptionPane.showDialog(this,
                                                     Misc.getBundle(
                                                           "Meritos.msg.confirmarBorrar"), //$NON-NLS-1$
                                                     Misc.getBundle("msg.borrar"), //$NON-NLS-1$
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     AplOptionPane.Opcion.YES_NO, 1);

         if (opcion == 0) {
            cargandoDatos(Misc.getBundle("Meritos.borrando")); //$NON-NLS-1$
            final AbstractAplSwingWorker<Boolean, Void> worker =
                  new AbstractAplSwingWorker<>(CLASE + ".borrar") { //$NON-NLS-1$
                     @Override
                     public Boolean construct() {
                        // Deletion is refused with a RestrictionException when the merito belongs
                        // to a curso that already has student merit records. The exception is
                        // handled in exceptionManagement below.
                        if (merito.getCurso() != null &&
                            meritoRepository.countMeritoAlumno(merito.getCurso().getId()) > 0)
                           throw new RestrictionException(null);
                        meritoRepository.delete(merito.getId());
                        return true;
                     }

                     @Override
                     protected void exceptionManagement(final Exception e) {
                        // When there is no centro, a restriction goes to the errorBorrar hook,
                        // which does nothing in this class. Every other failure is handled by the
                        // base worker.
                        if (centro == null && e instanceof RestrictionException)
                           errorBorrar();
                        else
                           super.exceptionManagement(e);
                     }

                     @Override
                     public void finished(final Boolean data) {
                        // Without a centro, a successful delete closes the window. With a centro
                        // the form returns to CONSULTA, and on success it loads the previous
                        // merito so the screen never shows the deleted one.
                        if (centro == null && data != null && data)
                           dispose();
                        else { // Estado CONSULTA
                           setEstado(CONSULTA);
                           if (data != null && data)
                              buscarAnterior();
                           ajustarControles();
                        }
                     }
                  };

            worker.queue(this);
         } else {
            setEstado(EDICION);
            ajustarControles();
         }
      } else { // No se cambio de estado
         setEstado(EDICION);
         ajustarControles();
      }
   }

   protected void buscar() {
      // Opens the search dialog for this centro and waits for a choice. Cancelling only restores
      // focus; a chosen merito is reloaded through buscarCodigo.
      final BuscarMeritos buscar = TCap.getBean("buscarMeritos", BuscarMeritos.class, //$NON-NLS-1$
                                                              TCap.getInstance(), centro.getId());
      final Merito aux = buscar.getMerito();
      if (aux == null)
         setFoco();
      else {
         merito = aux;
         buscarCodigo(merito);
      }
   }

   /**
    * Busca el merito anterior al actual
    */
   protected void buscarAnterior() {
      cargandoDatos(Misc.getBundle("Meritos.cargandoAnterior")); //$NON-NLS-1$
      final AbstractAplSwingWorker<Boolean, Void> worker =
            new AbstractAplSwingWorker<>(CLASE + ".buscarAnterior") { //$NON-NLS-1$
               @Override
               public Boolean construct() {
                  // Looks up the merito whose code comes before the current one within the centro.
                  // If there is none, finished falls back to buscarPrimero.
                  merito = meritoRepository.findPrevious(centro.getId(), merito.getCodigo()).orElse(null);
                  return true;
               }

               @Override
               public void finished(final Boolean data) {
                  // construct itself never returns null, so the null branch covers a run that
                  // produced no result; the form keeps its data and only refreshes its controls.
                  if (data == null)
                     ajustarControles();
                  else if (merito == null)
                     buscarPrimero();
                  else {
                     mostrarDatos();
                     ajustarControles();
                  }
               }
            };

      worker.queue(this);
   }

   /**
    * Busca un merito con su codigo
    */
   protected void buscarCodigo() {
      // Builds a probe entity that carries only the typed code and an empty name.
      buscarCodigo(Merito.builder().codigo(texCodigo.getText()).nombre("").build()); //$NON-NLS-1$
   }

   @Override
   protected void buscarCodigo(final Merito aux) {
      cargandoDatos(Misc.getBundle("Meritos.cargando")); //$NON-NLS-1$
      final AbstractAplSwingWorker<Boolean, Void> worker =
            new AbstractAplSwingWorker<>(CLASE + ".buscarCodigo") { //$NON-NLS-1$
               @Override
               public Boolean construct() {
                  merito = meritoRepository.findMerito(aux).orElse(null);
                  return true;
               }

               @Override
               public void finished(final Boolean data) {
                  // The pending target is read before ajustarControles, because setFoco, which
                  // ajustarControles calls, clears the property. When the code is not found and
                  // the target was a button, that button is clicked after the lookup, so the
                  // user's intended action still runs.
                  JButton boton = null;
                  if (merito != null) {
                     // A found code switches the form from creation to showing the existing
                     // record.
                     setEstado(CONSULTA);
                     mostrarDatos();
                  } else {
                     final JComponent aux =
                           (JComponent)texCodigo.getClientProperty("");
                     if (aux instanceof JButton)
                        boton = (JButton)aux;
                  }
                  ajustarControles();
                  if (boton != null)
                     boton.doClick();
               }
            };

      worker.queue(this);
   }

   /**
    * Carga los meritos al abrir el formulario
    */
   protected void buscarMeritos() {
      // Called from init once the form is built, so opening the form shows the first merito of the
      // centro.
      buscarPrimero();
   }

   /**
    * Busca el primer registro de meritos
    */
   protected void buscarPrimero() {
      cargandoDatos(Misc.getBundle("Meritos.cargandoPrimero")); //$NON-NLS-1$
      final AbstractAplSwingWorker<Boolean, Void> worker =
            new AbstractAplSwingWorker<>(CLASE + ".buscarPrimero") { //$NON-NLS-1$
               @Override
               public Boolean construct() {
                  // Takes the first merito of the centro by code order, or null when the centro
                  // has none.
                  merito = meritoRepository.findFirst(centro.getId()).orElse(null);
                  return true;
               }

               @Override
               public void finished(final Boolean data) {
                  if (data != null) {
                     // An empty centro leaves the form in CLAVE. A found record goes to CONSULTA.
                     if (merito == null)
                        setEstado(CLAVE);
                     else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                     }
                  }
                  ajustarControles();
                  // The first-record and previous buttons are disabled after ajustarControles,
                  // which would otherwise enable them again, because the form already shows the
                  // first record.
                  if (getEstado() == CONSULTA) {
                     btnPrimero.setEnabled(false);
                     btnAnterior.setEnabled(false);
                  }
               }
            };

      worker.queue(this);
   }

   /**
    * Busca el merito siguiente al actual
    */
   protected void buscarSiguiente() {
      cargandoDatos(Misc.getBundle("Meritos.cargandoSiguiente")); //$NON-NLS-1$
      final AbstractAplSwingWorker<Boolean, Void> worker =
            new AbstractAplSwingWorker<>(CLASE + ".buscarSiguiente") { //$NON-NLS-1$
               @Override
               public Boolean construct() {
                  // Looks up the next code after the current one. If there is none, finished falls
                  // back to buscarUltimo, so paging past the end stays on the last record.
                  merito = meritoRepository.findNext(centro.getId(), merito.getCodigo()).orElse(null);
                  return true;
               }

               @Override
               public void finished(final Boolean data) {
                  if (data == null)
                     ajustarControles();
                  else if (merito == null)
                     buscarUltimo();
                  else {
                     mostrarDatos();
                     ajustarControles();
                  }
               }
            };

      worker.queue(this);
   }

   /**
    * Busca el ultimo registro de meritos
    */
   protected void buscarUltimo() {
      cargandoDatos(Misc.getBundle("Meritos.cargandoUltimo")); //$NON-NLS-1$
      final AbstractAplSwingWorker<Boolean, Void> worker =
            new AbstractAplSwingWorker<>(CLASE + ".buscarUltimo") { //$NON-NLS-1$
               @Override
               public Boolean construct() {
                  // Mirror of buscarPrimero. The next and last buttons are disabled because the
                  // last record is shown.
                  merito = meritoRepository.findLast(centro.getId()).orElse(null);
                  return true;
               }

               @Override
               public void finished(final Boolean data) {
                  if (data != null) {
                     if (merito == null)
                        setEstado(CLAVE);
                     else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                     }
                  }
                  ajustarControles();
                  if (getEstado() == CONSULTA) {
                     btnSiguiente.setEnabled(false);
                     btnUltimo.setEnabled(false);
                  }
               }
            };

      worker.queue(this);
   }

   /**
    * Verifica si el registro cumple todas las condiciones
    */
   protected boolean comprobar() {
      // On failure the name field is stored as the pending focus target, so setFoco returns the
      // user to it after the save attempt.
      if (texNombre.isEmpty()) {
         AplOptionPane.showDialog(this,
                                  Misc.getBundle("msg.requerido", //$NON-NLS-1$
                                                 texNombre.getToolTipText()),
                                  Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                  JOptionPane.WARNING_MESSAGE);
         texCodigo.putClientProperty("", texNombre);
         return false;
      }
      return true;
   }

   /**
    * En el caso de que existan alumnos comprueba que los tipos de merito
    * concuerden
    *
    * @return true si es correcto
    */
   protected boolean comprobarAlumnos() {
      // guardar calls this gate only for a merito linked to a curso. In this class it accepts
      // every case.
      return true;
   }

   protected void crear() {
   }

   @Override
   protected FormKeyHandler createKeyHandler() {
      // Supplies the form-wide key handler declared at the end of this class.
      return new KeyHandler();
   }

   protected void editar() {
      // Reloads the record by id before editing, so edits start from the stored data. If the
      // record has disappeared, finished drops to CLAVE.
      if (setEstado(EDICION)) {
         cargandoDatos(Misc.getBundle("Meritos.cargando")); //$NON-NLS-1$
         final AbstractAplSwingWorker<Boolean, Void> worker =
               new AbstractAplSwingWorker<>(CLASE + ".editar") { //$NON-NLS-1$
                  @Override
                  public Boolean construct() {
                     merito = meritoRepository.findById(merito.getId()).orElse(null);
                     return true;
                  }

                  @Override
                  public void finished(final Boolean data) {
                     if (merito == null || data == null)
                        setEstado(CLAVE);
                     else
                        mostrarDatos();
                     ajustarControles();
                  }
               };

         worker.queue(this);
      }
   }

   protected void editarClave() {
      // Unlike editar, the state change is not checked. The worker is queued on the content pane
      // rather than on the form.
      setEstado(EDICION_CLAVE);
      cargandoDatos(Misc.getBundle("Meritos.cargando"));
      final AbstractAplSwingWorker<Boolean, Void> worker =
            new AbstractAplSwingWorker<>(CLASE + ".editarClave") {//$NON-NLS-1$
               @Override
               public Boolean construct() {
                  merito = meritoRepository.findById(merito.getId()).orElse(null);
                  return true;
               }

               @Override
               public void finished(final Boolean data) {
                  if (merito == null || data == null)
                     setEstado(CLAVE);
                  else
                     mostrarDatos();
                  ajustarControles();
               }
            };

      worker.queue(getContentPane());
   }

   /**
    * Cuando se intenta borrar un merito y tiene relaciones con otras entidades
    */
   protected void errorBorrar() {
      // Intencionado
   }

   /**
    * Comprueba que el codigo de merito no existe
    *
    * @return true si se encontro
    */
   protected boolean existeCodigo() {
      // Asks the repository whether the typed code exists with a null curso. guardar uses this
      // only when renaming.
      return meritoRepository.existsByCodigoAndCurso(texCodigo.getText(), null);
   }

   protected void guardar() {
      // Moving focus to the panel and stopping the cell editor commits any value still being typed
      // before validation reads the table.
      pnlGeneral.requestFocus();
      if (tblMeritos.isEditing())
         tblMeritos.editingStopped(null);
      if (texCodigo.isEmpty()) {
         AplOptionPane.showDialog(this,
                                  Misc.getBundle("msg.requerido", //$NON-NLS-1$
                                                 texCodigo.getToolTipText()),
                                  Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                  JOptionPane.WARNING_MESSAGE);
         texCodigo.requestFocus();
         return;
      }

      // Renaming to the current code saves nothing and simply returns to CONSULTA.
      if (getEstado() == EDICION_CLAVE && merito.getCodigo().equals(
            texCodigo.getText())) {
         /* Si se cambia a la misma clave no hacemos nada */
         setEstado(CONSULTA);
         ajustarControles();
         return;
      } else {
         cargandoDatos(Misc.getBundle("Meritos.guardando")); //$NON-NLS-1$
         final AbstractAplSwingWorker<Boolean, Integer> worker =
               new AbstractAplSwingWorker<>(CLASE + ".guardar") { //$NON-NLS-1$
                  @Override
                  public Boolean construct() throws Exception {
                     // A code already in use aborts the rename with a warning, and construct
                     // returns false, which keeps the form in EDICION_CLAVE.
                     if (getEstado() == EDICION_CLAVE && existeCodigo()) {
                        ask(new AplOptionPane(Meritos.this,
                                              Misc.getBundle(
                                                    "Meritos.msg.duplicado"),
                                              //$NON-NLS-1$
                                              Misc.getBundle("msg.aviso"),
                                              //$NON-NLS-1$
                                              JOptionPane.WARNING_MESSAGE));
                        return false;

                     }
                     // Creating with a centro first looks the code up. If a merito already has
                     // that code, construct returns true, so finished shows that record in
                     // CONSULTA instead of saving a duplicate.
                     if (getEstado() == ALTA && centro != null) {
                        merito = meritoRepository.findMerito(
                              Merito.builder()
                                    .codigo(texCodigo.getText())
                                    .nombre("")
                                    .build())
                                      .orElse(null);
                        if (merito != null)
                           return true;
                     }
                     // Validation runs in this order: name, then detail rows and sums, then the
                     // student check, which applies only when the merito has a curso. Any refusal
                     // returns false after its own warning.
                     if (comprobar() && comprobarDetalles()
                         && (merito == null || merito.getCurso() == null
                             || comprobarAlumnos())) {
                        try {
                           merito = actualizar();
                           // recalcularPuntuaciones runs only after actualizar has returned the
                           // saved entity.
                           if (recalcular)
                              recalcularPuntuaciones();
                        } catch (final Exception e) {
                           // On failure the stored version of the record is reloaded so the form
                           // does not keep a half-applied entity. The original exception is then
                           // rethrown for the worker to report.
                           try {
                              merito =
                                    meritoRepository.findById(merito.getId())
                                                    .orElse(null);
                           } catch (final Exception e2) {
                              AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
                           }
                           throw e;
                        }
                        return true;
                     } else
                        return false;
                  }

                  @Override
                  public void finished(final Boolean data) {
                     // The record is shown after a success or after a run without a result. A
                     // false result keeps what the user typed on screen.
                     if (merito != null && (data == null || data))
                        mostrarDatos();
                     // A null result goes to CLAVE, true goes to CONSULTA, and false keeps the
                     // current edit state so the user can correct the data.
                     setEstado(data == null ? CLAVE : data != null && data ?
                                                      CONSULTA : getEstado());
                     ajustarControles();
                  }
               };

         worker.queue(this);
      }
   }

   protected Permiso getPermiso() {
      // This form always reports full control as its permission.
      return Permiso.CONTROL_TOTAL;
   }

   /**
    * Devuelve la puntuacion existente en la tabla
    *
    * @param fila    Fila a consultar
    * @param columna Columna con el dato
    *
    * @return La puntuacion (o null si esta vacio)
    */
   protected BigDecimal getPuntuacion(final int fila, final int columna) {
      // An empty cell comes back as null here. Use the three-argument overload with true to get
      // zero instead.
      return getPuntuacion(fila, columna, false);
   }

   @Override
   protected void limpiarForm() {
      // Besides the base fields, this drops the current record, the recalculation flag, any
      // pending focus target and every detail row.
      super.limpiarForm();
      merito = null;
      recalcular = false;
      texCodigo.putClientProperty("", null);
      modeloMeritos.removeAll();
   }

   /**
    * Listado de meritos.
    */
   protected void listado() {
      // Opens the listing for this centro, then focus returns to the form.
      TCap.getBean("listadoMeritos", ListadoMeritos.class, //$NON-NLS-1$
                                    TCap.getInstance(), centro.getId()).setVisible(true);

      setFoco();
   }

   protected void mostrarDatos() {
      // Requires merito to be non-null. It fills the code, the name and then the detail table with
      // its total.
      texCodigo.setText(merito.getCodigo());
      texNombre.setText(merito.getNombre());
      mostrarDetalles();
   }

   protected void nuevo() {
      // Starts a creation from a cleared form.
      limpiarForm();
      setEstado(ALTA);
      ajustarControles();
   }

   protected void refrescar() {
      cargandoDatos(Misc.getBundle("Meritos.refrescando")); //$NON-NLS-1$
      final AbstractAplSwingWorker<Boolean, Void> worker =
            new AbstractAplSwingWorker<>(CLASE + ".refrescar") { //$NON-NLS-1$
               @Override
               public Boolean construct() {
                  // Reloads the current record by id. If it no longer exists, the screen keeps its
                  // old values and only the controls are refreshed.
                  merito = meritoRepository.findById(merito.getId()).orElse(null);
                  return true;
               }

               @Override
               public void finished(final Boolean data) {
                  if (data != null && merito != null)
                     mostrarDatos();
                  ajustarControles();
               }
            };

      worker.queue(this);
   }

   protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
      return null;
   }

   private void ajustarMeritos(final boolean activar) {
      // Deactivating commits the cell being edited and clears the selection before the row buttons
      // are disabled.
      if (!activar) { // Desactivar
         tblMeritos.editingStopped(null); // Confirmar los cambios
         tblMeritos.clearSelection();
      }
      btnBorrarMerito.setEnabled(activar);
      btnSubir.setEnabled(activar);
      btnBajar.setEnabled(activar);
   }

   /**
    * Mueve un elemento de la tabla hacia abajo
    */
   private void btnBajarActionPerformed() {
      final int fila = tblMeritos.getSelectedRow();
      // The last row cannot move down. When entities are tracked, orden is 1-based, so moving row
      // 0 down gives the next row orden 1 and this row orden 2 before the model swaps them.
      if (fila < tblMeritos.getRowCount() - 1) {
         /* Mover abajo */
         if (getDetalle(fila) != null) {
            getDetalle(fila + 1).setOrden(fila + 1);
            getDetalle(fila).setOrden(fila + 2);
         }
         modeloMeritos.moveRow(fila, fila, fila + 1);
         tblMeritos.setSelectedRow(fila + 1);
      }
      tblMeritos.requestFocus();
   }

   /**
    * Borra un elemento de la tabla
    */
   private void btnBorrarMeritoActionPerformed() {
      final int fila = tblMeritos.getSelectedRow();
      // The detail is detached from the entity as well as from the table, so a saved record no
      // longer contains it.
      if (merito != null
          && !merito.getDetalles().isEmpty()
          && getDetalle(fila) != null)
         merito.removeDetalle(getDetalle(fila));
      modeloMeritos.removeRow(fila);
      btnBorrarMerito.setEnabled(tblMeritos.getRowCount() != 0);
      btnSubir.setEnabled(tblMeritos.getRowCount() != 0);
      btnBajar.setEnabled(tblMeritos.getRowCount() != 0);
      if (tblMeritos.getRowCount() == 0) {
         ajustarMeritos(false);
         setFoco();
      } else {
         // The selection stays near the deleted row. With 3 rows, deleting row 2 leaves 2 rows and
         // selects row 1; deleting row 1 also selects row 1, which now holds the former last row.
         tblMeritos.setSelectedRow(fila == 0 ? 0 : fila
                                                   == tblMeritos.getRowCount() ?
                                                   tblMeritos.getRowCount() - 1 :
                                                   fila);
         tblMeritos.requestFocus();
      }
      texPuntuacionTotal.setText(getPuntuacionTotal());
   }

   private void btnInsertarMeritoActionPerformed() {
      // Every new row carries a fresh MeritoDet in the hidden column. Its type copies the last
      // row's type, or MERITO when the table is empty.
      final Object[] datos = new Object[modeloMeritos.getColumnCount()];
      datos[ENTIDAD_MERITO] = new MeritoDet();
      datos[TIPO] = tblMeritos.getRowCount() == 0 ? TipoMerito.MERITO :
                    getTipo(tblMeritos.getRowCount() - 1);
      /* Asignamos el tipo de la fila anterior */
      datos[AGRUPAR_BAREMO] = false;
      // Both flags start as false rather than null because isCellEditable and the key navigation
      // unbox these cells.
      datos[VALORAR_BAREMO] = false;
      modeloMeritos.addRow(datos);
      // Opens the new row's type cell so typing can start at once.
      editarCelda(tblMeritos.getRowCount() - 1, TIPO);
   }

   /**
    * Mueve un elemento de la tabla hacia arriba
    */
   private void btnSubirActionPerformed() {
      final int fila = tblMeritos.getSelectedRow();
      // The first row cannot move up. Moving row 2 up gives it orden 2 and the row above it orden
      // 3, matching their 1-based positions after the swap.
      if (fila > 0) {
         /* Mover arriba */
         if (getDetalle(fila) != null) {
            getDetalle(fila).setOrden(fila);
            getDetalle(fila - 1).setOrden(fila + 1);
         }
         modeloMeritos.moveRow(fila, fila, fila - 1);
         tblMeritos.setSelectedRow(fila - 1);
      }
      tblMeritos.requestFocus();
   }

   /**
    * Comprueba que todos los registros cumplan los requisitos de tipos y
    * puntuaciones.
    *
    * @return true si todo esta bien
    */
   private boolean comprobarDetalles() {
      // Rows with an empty description are ignored. The first failing rule shows a warning, stores
      // the table as the pending focus target, opens the offending cell and returns false. Only
      // when every row passes are the sums checked.
      boolean isConcurso = false;
      for (int i = 0; i < tblMeritos.getRowCount(); i++) {
         final String aux = getDescripcion(i);
         if (aux != null && !aux.isEmpty()) {
            final TipoMerito tipo = getTipo(i);
            final BigDecimal maxima = getPuntuacion(i, PUNTUACION_MAXIMA);
            final BigDecimal minima = getPuntuacion(i, PUNTUACION_MINIMA);
            final BigDecimal puntuacion = getPuntuacion(i, PUNTUACION);
            final BigDecimal anual = getPuntuacion(i, PUNTUACION_ANUAL);
            final BigDecimal diaria = getPuntuacion(i, PUNTUACION_DIARIA);
            final BigDecimal hora = getPuntuacion(i, PUNTUACION_HORA);

            // Remembers whether any concurso exists; after the loop this forces the first row to
            // be a concurso.
            if (tipo == TipoMerito.CONCURSO && !isConcurso)
               isConcurso = true;
            if (i == 0 && tipo == TipoMerito.BAREMO) {
               /* El primero no puede ser un baremo */
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle(
                                              "Meritos.msg.primeraFila"), //$NON-NLS-1$
                                        Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                        JOptionPane.WARNING_MESSAGE);
               texCodigo.putClientProperty("", tblMeritos);
               editarCelda(i, TIPO);
               return false;
            }
            // After this check and the next, a concurso is known to have both limits, so the
            // comparison below cannot meet a null.
            if ((tipo == TipoMerito.CONCURSO || tipo == TipoMerito.MERITO)
                /* Si son concurso o merito, las puntuaciones totales son requeridas*/
                && maxima == null) {
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle(
                                              "Meritos.msg.requeridoMaxima"), //$NON-NLS-1$
                                        Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                        JOptionPane.WARNING_MESSAGE);

               texCodigo.putClientProperty("", tblMeritos);
               editarCelda(i, PUNTUACION_MAXIMA);
               return false;
            }
            if (tipo == TipoMerito.CONCURSO && minima == null) {
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle(
                                              "Meritos.msg.requeridoMinima"), //$NON-NLS-1$
                                        Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                        JOptionPane.WARNING_MESSAGE);

               texCodigo.putClientProperty("", tblMeritos);
               editarCelda(i, PUNTUACION_MINIMA);
               return false;
            }
            // compareTo returning 1 means the minimum is strictly greater than the maximum. Equal
            // limits pass.
            if (tipo == TipoMerito.CONCURSO && minima.compareTo(maxima) == 1) {
               /* Puntuacion minima superior a puntuacion maxima */
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle(
                                              "Meritos.msg.minimaInferior"), //$NON-NLS-1$
                                        Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                        JOptionPane.WARNING_MESSAGE);

               texCodigo.putClientProperty("", tblMeritos);
               editarCelda(i, PUNTUACION_MINIMA);
               return false;
            }
            // Two merito rows may not be adjacent, because each merito groups the baremo rows that
            // follow it. The type of the previous row is read even if its description is empty.
            if (tipo == TipoMerito.MERITO
                && (i > 0
                    && getTipo(i - 1) == TipoMerito.MERITO)) {
               /* El anterior es también un merito sin procesar*/
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle(
                                              "Meritos.msg.tipoMerito"), //$NON-NLS-1$
                                        Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                        JOptionPane.WARNING_MESSAGE);

               texCodigo.putClientProperty("", tblMeritos);
               editarCelda(i, TIPO);
               return false;
            }
            // A row needs at least one of the maximum, plain, annual, daily or hourly scores. The
            // minimum alone is not enough.
            if (maxima == null
                && puntuacion == null
                && anual == null
                && diaria == null
                && hora == null) {
               /* En el caso del baremo se requiere alguna puntuacion */
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle(
                                              "Meritos.msg.requeridaPuntuacion"), //$NON-NLS-1$
                                        Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                        JOptionPane.WARNING_MESSAGE);
               texCodigo.putClientProperty("", tblMeritos);
               editarCelda(i, PUNTUACION_MAXIMA);
               return false;
            }
            // The last row cannot be a concurso or a merito, because nothing would follow it to be
            // grouped.
            if (i == tblMeritos.getRowCount() - 1
                && (tipo == TipoMerito.CONCURSO
                    || tipo == TipoMerito.MERITO)) {
               /*El ultimo no puede ser un procesador de puntuación*/
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle(
                                              "Meritos.msg.ultimaFila"), //$NON-NLS-1$
                                        Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                        JOptionPane.WARNING_MESSAGE);
               texCodigo.putClientProperty("", tblMeritos);
               editarCelda(i, TIPO);
               return false;
            }
         }
      }

      if (isConcurso && !getTipo(0).equals(TipoMerito.CONCURSO)) {
         /* La primera fila tiene que ser un concurso */
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Meritos.msg.concursos"), //$NON-NLS-1$
                                  Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                  JOptionPane.WARNING_MESSAGE);

         texCodigo.putClientProperty("", tblMeritos);
         editarCelda(0, TIPO);
         return false;
      }
      // The sum check relies on the guarantee above that every concurso and merito row has a
      // maximum.
      return comprobarPuntuaciones();
   }

   /**
    * Comprueba que las puntuaciones máximas de meritos y los baremos de meritos
    * sumen la puntuación máxima del concurso
    *
    * @return true si todo esta correcto
    */
   private boolean comprobarPuntuaciones() {
      // The rows form a hierarchy: a concurso's maximum must equal the sum of the maxima of the
      // meritos after it, and a merito's maximum must equal the sum of the maxima of its baremos.
      // The indices remember which row to reopen when a sum does not match.
      BigDecimal maximaConcurso = null;
      BigDecimal maximaMerito = null;
      BigDecimal sumaMerito = null;
      BigDecimal sumaBaremo = null;
      int indiceConcurso = -1;
      int indiceMerito = -1;
      for (int i = 0; i < tblMeritos.getRowCount(); i++) {
         if (getDescripcion(i) == null || getDescripcion(i).isEmpty())
            continue;
         final TipoMerito tipo = getTipo(i);
         if (tipo == TipoMerito.CONCURSO) {
            // Reaching a new concurso closes the previous group only if its merito sum matched;
            // otherwise the loop stops and the check after it reports the mismatch.
            if (sumaMerito == null || maximaConcurso == null
                || sumaMerito.compareTo(maximaConcurso) == 0) {
               indiceConcurso = i; // La suma de meritos es correcta
               maximaConcurso = getPuntuacion(i, PUNTUACION_MAXIMA);
               sumaMerito = null;
            } else
               break;
         } else if (tipo == TipoMerito.MERITO) {
            // For example, with CONCURSO 10, MERITO 6, BAREMO 4, BAREMO 2, MERITO 4 and BAREMO 4,
            // the second merito closes a baremo sum of 6, the merito sum reaches 10, and both
            // final checks pass. If the second baremo were 3, the loop would stop at the second
            // merito and the first merito's cell would be reopened.
            if (sumaBaremo == null || maximaMerito == null
                || sumaBaremo.compareTo(maximaMerito) == 0) {
               indiceMerito = i; // La suma de baremos es correcta
               maximaMerito = getPuntuacion(i, PUNTUACION_MAXIMA);
               sumaBaremo = null;
               sumaMerito = getPuntuacion(i, PUNTUACION_MAXIMA).add(sumaMerito == null ? BigDecimal.ZERO : sumaMerito);
            } else
               break;

         } else if (tipo == TipoMerito.BAREMO
                    && getPuntuacion(i, PUNTUACION_MAXIMA) != null)
            sumaBaremo = getPuntuacion(i, PUNTUACION_MAXIMA).add(
                  sumaBaremo == null ? BigDecimal.ZERO : sumaBaremo);
      }

      // These checks also cover the last group, which no later row closes inside the loop.
      if (sumaBaremo != null
          && maximaMerito != null
          && sumaBaremo.compareTo(maximaMerito) != 0) {
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Meritos.msg.sumaBaremos"), //$NON-NLS-1$
                                  Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                  JOptionPane.WARNING_MESSAGE);

         texCodigo.putClientProperty("", tblMeritos);
         editarCelda(indiceMerito, PUNTUACION_MAXIMA);
         return false;
      }
      if (sumaMerito != null
          && maximaConcurso != null
          && sumaMerito.compareTo(maximaConcurso) != 0) {
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Meritos.msg.sumaMeritos"), //$NON-NLS-1$
                                  Misc.getBundle("msg.aviso"), //$NON-NLS-1$
                                  JOptionPane.WARNING_MESSAGE);

         texCodigo.putClientProperty("", tblMeritos);
         editarCelda(indiceConcurso, PUNTUACION_MAXIMA);
         return false;
      }
      return true;
   }

   /**
    * Edita una celda.
    *
    * @param fila    Fila a posicionar
    * @param columna Columna a posicionar
    */
   private void editarCelda(final int fila, final int columna) {
      tblMeritos.editCellAt(fila, columna);
   }

   /**
    * Devuelve la descripcion existente en la tabla para la fila indicada
    *
    * @param fila Fila a consultar
    *
    * @return La descripcion mostrada en la tabla
    */
   private String getDescripcion(final int fila) {
      // Rows added with the insert button have no description until one is typed, so callers test
      // for both null and empty.
      return (String)tblMeritos.getValueAt(fila, DESCRIPCION);
   }

   /**
    * Devuelve el detalle asociado a la fila de la tabla. En altas sin centro
    * devuelve null
    *
    * @param fila Fila a consultar
    *
    * @return Entidad asociada a la fila
    */
   private MeritoDet getDetalle(final int fila) {
      // In ALTA without a centro no row returns a detalle, so the move buttons leave the orden
      // alone and actualizarMeritos builds new MeritoDet objects.
      return getEstado() == ALTA && centro == null ? null :
             (MeritoDet)modeloMeritos.getValueAt(fila,
                                                 ENTIDAD_MERITO);
   }

   /**
    * Devuelve la puntuacion existente en la tabla
    *
    * @param fila    Fila a consultar
    * @param columna Columna con el dato
    * @param numerico Indica si se debe tomar como un dato numérico
    *
    * @return La puntuacion (si esta vacio, 0 si es numerico o null si no)
    */
   private BigDecimal getPuntuacion(final int fila, final int columna,
                                    final boolean numerico) {
      BigDecimal puntuacion =
            (BigDecimal)tblMeritos.getValueAt(fila, columna);
      
      // For example, an empty cell gives ZERO with numerico true and null otherwise, which lets
      // sums treat blanks as zero while validation can still see them as missing.
      return puntuacion == null ? numerico ? BigDecimal.ZERO : null
                                : puntuacion;
   }

   /**
    * Devuelve la puntuacion máxima total existente en la tabla
    *
    * @return La puntuacion total (o null si esta vacio)
    */
   private String getPuntuacionTotal() {
      // In CONSULTA the total comes from the entity's meritos, and a merito without details shows
      // no total. While editing it comes from the merito rows of the table, with blank cells
      // counted as zero; for example, meritos of 6 and 4 give 10. Other states show a formatted
      // zero.
      if (getEstado() == CONSULTA && merito.getDetalles().isEmpty())
         return null;
      BigDecimal total =BigDecimal.ZERO;
      if (getEstado() == CONSULTA) {
         for (MeritoDet det : merito.getDetalles())
            total = total.add(
                  det.getTipo() == TipoMerito.MERITO ? det.getPuntuacionMaxima() :
                        BigDecimal.ZERO);
      } else if (getEstado() == EDICION || getEstado() == ALTA) {
         for (int i = 0; i < tblMeritos.getRowCount(); i++)
            total = total.add(
                  getTipo(i) == TipoMerito.MERITO ? getPuntuacion(i,
                                                                  PUNTUACION_MAXIMA,
                                                                  true) :
                        BigDecimal.ZERO);
      }
      return MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA, total);
   }

   /**
    * Devuelve el tipo de merito existente en la tabla
    *
    * @param fila Fila a consultar
    *
    * @return El tipo de merito
    */
   private TipoMerito getTipo(final int fila) {
      return (TipoMerito)tblMeritos.getValueAt(fila, TIPO);
   }

   private void iniciarComponentes() {
      // The selector label and combo are hidden in this form.
      lblSeleccionar =
            getLabel("lblSeleccionar"); //$NON-NLS-1$
      lblSeleccionar.setVisible(false);

      /* Meritos */
      cmbMeritos = getComboBox("cmbMeritos"); //$NON-NLS-1$
      cmbMeritos.setVisible(false);

      getLabel("lblCodigo", //$NON-NLS-1$
               "lblMerito.text"); //$NON-NLS-1$
      texCodigo = getTextField("texCodigo", Merito.class, //$NON-NLS-1$
                               "codigo", AbstractAplField.DocumentType.TEXT, //$NON-NLS-1$
                               "texMerito.toolTipText"); //$NON-NLS-1$
      // Leaving the code field during a creation can load an existing merito; see
      // CodigoFocusHandler.
      texCodigo.addFocusListener(new CodigoFocusHandler());

      getLabel("lblNombre", //$NON-NLS-1$
               "lblNombre.text"); //$NON-NLS-1$
      texNombre = getTextField("texNombre", Merito.class, //$NON-NLS-1$
                               "nombre", AbstractAplField.DocumentType.TEXT); //$NON-NLS-1$

      tblMeritos = getTable("tblMeritos"); //$NON-NLS-1$

      // Each button's shortcut text uses the same action numbers that KeyHandler maps back to
      // these buttons.
      btnInsertarMerito = getButton("btnInsertarMerito", null, "crear18", //$NON-NLS-1$ //$NON-NLS-2$
                                    AbstractKeyHandler.getText(20));
      btnBorrarMerito = getButton("btnBorrarMerito", null, "borrar18", //$NON-NLS-1$ //$NON-NLS-2$
                                  AbstractKeyHandler.getText(22));
      btnSubir = getButton("btnSubir", null, "subir18", //$NON-NLS-1$ //$NON-NLS-2$
                           AbstractKeyHandler.getText(25));
      btnBajar = getButton("btnBajar", null, "bajar18", //$NON-NLS-1$ //$NON-NLS-2$
                           AbstractKeyHandler.getText(26));

      getLabel("lblPuntuacionTotal", "Meritos.puntuacionMaxima"); //$NON-NLS-1$ //$NON-NLS-2$
      texPuntuacionTotal = getTextField("texPuntuacionTotal",
                                        "texPuntuacionTotal.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
      // Inner margins of the total field.
      texPuntuacionTotal.setMargin(new Insets(3, 7, 3, 18));

      // With a centro, the window title shows the centro's code and name.
      if (centro != null)
         setTitle(Misc.getBundle("Meritos.title", //$NON-NLS-1$
               new String[]{
                     Misc.buildString(centro.getCodigo(), " - ", centro.getNombre())}));
      MiscComponent.setWindowSize(this,
                                  0,
                                  TCap.getInstance().getPanel());
   }

   private void iniciarTabla() {
      // Columns follow the index constants. The final untitled column of MeritoDet holds each
      // row's entity and gets width 0 in initTable, so it stays hidden.
      modeloMeritos = new MeritosTableModel(new ColumnConfig(Misc.getBundle(
            "lblTipo.text"), //$NON-NLS-1$
                                                             TipoMerito.class,
                                                             true),
                                            new ColumnConfig(Misc.getBundle(
                                                  "descripcion"), //$NON-NLS-1$
                                                             MeritoDet.class,
                                                             "descripcion",
                                                             true), //$NON-NLS-1$
                                            new ColumnConfig(Misc.getBundle(
                                                  "Meritos.puntuacionMaxima"),
                                                             //$NON-NLS-1$
                                                             MeritoDet.class,
                                                             "puntuacionMaxima",
                                                             true), //$NON-NLS-1$
                                            new ColumnConfig(Misc.getBundle(
                                                  "Meritos.puntuacionMinima"),
                                                             //$NON-NLS-1$
                                                             MeritoDet.class,
                                                             "puntuacionMinima",
                                                             true), //$NON-NLS-1$
                                            new ColumnConfig(Misc.getBundle(
                                                  "Meritos.puntuacion"), //$NON-NLS-1$
                                                             MeritoDet.class,
                                                             "puntuacion",
                                                             true), //$NON-NLS-1$
                                            new ColumnConfig(Misc.getBundle(
                                                  "Meritos.puntuacionAnual"),
                                                             //$NON-NLS-1$
                                                             MeritoDet.class,
                                                             "puntuacionAnual",
                                                             true), //$NON-NLS-1$
                                            new ColumnConfig(Misc.getBundle(
                                                  "Meritos.puntuacionDiaria"),
                                                             //$NON-NLS-1$
                                                             MeritoDet.class,
                                                             "puntuacionDiaria",
                                                             true), //$NON-NLS-1$
                                            new ColumnConfig(Misc.getBundle(
                                                  "Meritos.puntuacionHora"), //$NON-NLS-1$
                                                             MeritoDet.class,
                                                             "puntuacionHora",
                                                             true), //$NON-NLS-1$
                                            new ColumnConfig(Misc.getBundle(
                                                  "Meritos.agrupar"), //$NON-NLS-1$
                                                             Boolean.class,
                                                             true),
                                            new ColumnConfig(Misc.getBundle(
                                                  "Meritos.valorar"), //$NON-NLS-1$
                                                             Boolean.class,
                                                             true),
                                            new ColumnConfig("",
                                                             MeritoDet.class));
      MiscComponent.initTable(modeloMeritos, tblMeritos,
                              new MeritosTableCellRenderer(),
                              new int[]{12, 50, 15, 15, 15, 15, 15, 15, 8, 8, 0});
      // Sorting is turned off because the row position is the detail order that actualizarMeritos
      // and the move buttons write into orden.
      tblMeritos.setColumnSorting(false);
      tblMeritos.addCellKeyListener(meritosCellKeyHandler);
      tblMeritos.addCellFocusListener(new MeritosCellFocusHandler());
      tblMeritos.addListSelectionListener(new MeritosSelectionHandler());
      // Entering the table only has an effect in EDICION or ALTA. Moving forward from the name
      // opens the first cell, or adds a row when the table is empty. Arriving backwards from the
      // header fields opens the last row's final cell.
      tblMeritos.addFocusListener(new FocusAdapter() {
         @Override
         public void focusGained(final FocusEvent e) {
            if (getEstado() != EDICION && getEstado() != ALTA)
               return;
            if (e.getOppositeComponent() == texNombre && Misc.isTraversalForward(e)) {
               if (tblMeritos.getRowCount() == 0)
                  btnInsertarMerito.doClick();
               else
                  editarCelda(0, 0);
            } else if (tblMeritos.getRowCount() > 0
                       && (e.getOppositeComponent() == cmbMeritos
                       || e.getOppositeComponent() == texCodigo
                       || e.getOppositeComponent() == texNombre && !e.toString().contains("cause=UNKNOWN"))) {
               // getRowCount() - 1 is -1 on an empty table; this branch runs only with at least one row.
               if (getTipo(tblMeritos.getRowCount() - 1) == TipoMerito.BAREMO)
                  meritosCellKeyHandler.editarCeldaAnterior(
                        tblMeritos.getRowCount(), 0);
               else
                  editarCelda(tblMeritos.getRowCount() - 1,
                              PUNTUACION_MAXIMA);
            }
         }
      });

   }

   /**
    * Deja el formulario funcionalmente activo. Debe lanzarse al finalizar la
    * construcción del formulario
    */
   @PostConstruct
   private void init() {
      // Runs after construction and dependency injection, so the repository is available when the
      // first merito is loaded before the window is shown.
      buscarMeritos();

      pack();
      setVisible(true);
   }

   /**
    * Muestra los detalles en la tabla
    */
   private void mostrarDetalles() {
      // The table and total are cleared first, so a merito without details shows an empty table.
      modeloMeritos.removeAll();
      texPuntuacionTotal.setText(null);
      if (merito.getDetalles().isEmpty())
         return;
      final Object[] datos = new Object[modeloMeritos.getColumnCount()];
      // Rows follow getDetallesOrdenados, and each keeps its entity in the hidden column so that
      // later saves update it rather than create a new one.
      for (final MeritoDet med : merito.getDetallesOrdenados()) {
         datos[TIPO] = med.getTipo();
         datos[DESCRIPCION] = med.getDescripcion();
         datos[PUNTUACION_MAXIMA] = med.getPuntuacionMaxima();
         datos[PUNTUACION_MINIMA] = med.getPuntuacionMinima();
         datos[PUNTUACION] = med.getPuntuacion();
         datos[PUNTUACION_ANUAL] = med.getPuntuacionAnual();
         datos[PUNTUACION_DIARIA] = med.getPuntuacionDiaria();
         datos[PUNTUACION_HORA] = med.getPuntuacionHora();
         datos[AGRUPAR_BAREMO] = med.isAgrupar();
         datos[VALORAR_BAREMO] = med.isValorar();
         datos[ENTIDAD_MERITO] = med; // campo oculto
         modeloMeritos.addRow(datos);
      }
      texPuntuacionTotal.setText(getPuntuacionTotal());
   }

   /**
    * Recalcula las puntuaciones de los alumnos inscritos en el curso que
    * pueden estar afectadas por el cambio de meritos
    */
   private void recalcularPuntuaciones() {
      // Precondition: merito has a curso. For every student record of that curso, the scores of
      // the baremo rows are summed per preceding merito row and then saved.
      final List<MeritoAlumno> lista = meritoRepository.findMeritosAlumnos(merito.getCurso().getId());
      Long idMerito = null;
      for (final MeritoAlumno meritoAlumno : lista) {
         final Map<Long, Integer[]> mapMeritos = meritoAlumno.getMeritos();
         final LinkedHashMap<Long, BigDecimal> mapPuntuaciones = new LinkedHashMap<>();
         for (final MeritoDet med : merito.getDetallesOrdenados()) {
            BigDecimal puntuacion = BigDecimal.ZERO;
            // A merito row does not score anything; it sets the group key for the baremo rows that
            // follow it.
            if (med.getTipo() == TipoMerito.MERITO) {
               idMerito = med.getId();
               continue;
            } else if (med.getTipo() == TipoMerito.BAREMO) {
               // The student's counters are keyed by baremo id. A baremo the student has no
               // counters for adds nothing.
               final Integer[] valores = mapMeritos.get(med.getId());
               if (valores == null)
                  continue;
               // The second counter, when present, is multiplied by the daily score.
               if (med.getPuntuacionDiaria() != null && valores.length == 2
                   && valores[1] != null)
                  puntuacion = med.getPuntuacionDiaria().multiply(
                        BigDecimal.valueOf(valores[1]));
               // The first counter adds to the daily part when there is an annual score. A plain
               // or hourly score replaces the daily part, and without any score a valued baremo
               // takes the counter itself.
               if (valores[0] != null) { // Contador Anual, diario o por hora
                  if (med.getPuntuacionAnual() != null) {
                     final BigDecimal aux = med.getPuntuacionAnual()
                           .multiply(BigDecimal.valueOf(valores[0]));
                     puntuacion = puntuacion.add(aux);
                  } else if (med.getPuntuacion() != null)
                     puntuacion =
                           med.getPuntuacion().multiply(BigDecimal.valueOf(valores[0]));
                  else if (med.getPuntuacionHora() != null)
                     puntuacion = med.getPuntuacionHora()
                           .multiply(BigDecimal.valueOf(valores[0]));
                  else if (med.isValorar())
                     puntuacion = BigDecimal.valueOf(valores[0]);
               }
               // For example, daily 0.5 with a counter of 10 gives 5, plus annual 2 times 3 gives
               // 11, and a maximum of 8 caps the result at 8.
               if (med.getPuntuacionMaxima() != null)
                  puntuacion = puntuacion.min(med.getPuntuacionMaxima());
               // Adds this baremo's score to the running total of the current merito group.
               final BigDecimal aux = mapPuntuaciones.get(idMerito);
               mapPuntuaciones.put(idMerito,
                                   aux == null ? puntuacion : aux.add(puntuacion));
            }
         }
         // Each group total is rounded by formatting it with DECIMALES_PUNT_MAXIMA and parsing it
         // back.
         mapPuntuaciones.forEach((id, punt) -> mapPuntuaciones.put(
               id,
               MiscBase.parseBigDecimal(
                     MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA, punt))));
         meritoAlumno.setPuntuaciones(mapPuntuaciones);
         meritoRepository.saveMeritosAlumno(meritoAlumno);
      }
   }

   /**
    * Modelo para la tabla de meritos
    */
   private class MeritosTableModel extends AplTableModel {
      private static final long serialVersionUID = 8969568211202918803L;

      /**
       * Crea el modelo
       *
       * @param config Configuración de las columnas
       */
      public MeritosTableModel(final ColumnConfig... config) {
         super(config);
      }

      @Override
      public boolean isCellEditable(final int row, final int column) {
         // Outside EDICION and ALTA nothing is editable. The score columns are mutually exclusive:
         // for example, a baremo with an annual score keeps daily editable, but locks plain,
         // hourly, group and value.
         if (getEstado() != EDICION && getEstado() != ALTA)
            return false;
         final BigDecimal puntuacion = getPuntuacion(row,
                                                     PUNTUACION);
         final BigDecimal anual = getPuntuacion(row,
                                                PUNTUACION_ANUAL);
         final BigDecimal diaria = getPuntuacion(row,
                                                 PUNTUACION_DIARIA);
         final BigDecimal hora = getPuntuacion(row,
                                               PUNTUACION_HORA);
         final boolean editable;
         switch (column) {
            case PUNTUACION_MAXIMA: // No se puede cambiar si se agrupan los baremos
               editable = !(Boolean)tblMeritos.getValueAt(row, AGRUPAR_BAREMO);
               break;
            case PUNTUACION_MINIMA: // Sólo en los concursos
               editable = getTipo(row) == TipoMerito.CONCURSO;
               break;
            case PUNTUACION: // Si hay diaria, anual u hora no tiene puntuación
               editable = getTipo(row) == TipoMerito.BAREMO
                          && (anual == null && diaria == null && hora == null);
               break;
            case PUNTUACION_DIARIA: // Sólo baremos sin puntuación ni hora
            case PUNTUACION_ANUAL:
               editable = getTipo(row) == TipoMerito.BAREMO
                          && puntuacion == null
                          && hora == null;
               break;
            case PUNTUACION_HORA: // Sólo baremos sin puntuación, anual ni diaria
               editable = getTipo(row) == TipoMerito.BAREMO
                          && (puntuacion == null && anual == null && diaria == null);
               break;
            case AGRUPAR_BAREMO: // No se puede si hay diaria, anual u hora
               editable = getTipo(row) == TipoMerito.BAREMO
                          && (anual == null && diaria == null && hora == null);
               break;
            case VALORAR_BAREMO: // No puede valorarse si esta el resto de puntuaciones
               editable = getTipo(row) == TipoMerito.BAREMO
                          && (puntuacion == null && anual == null && diaria == null && hora == null);
               break;
            // Type, description and the hidden entity column stay editable.
            default:
               editable = true;
         }
         return editable;
      }
   }

   /**
    * Renderizador para la tabla de meritos
    */
   private class MeritosTableCellRenderer extends TCapTableCellRenderer {
      @Override
      protected Color getBackgroundColor(final boolean isSelected,
                                         final int row, final int column) {
         // Concurso and merito rows are tinted so that the groups stand out from their baremo
         // rows.
         if (isSelected)
            return SELECTED;
         else if (getTipo(row) == TipoMerito.CONCURSO
                  || getTipo(row) == TipoMerito.MERITO)
            return TCapMisc.TABLE_SUBCOLOR;
         else
            return BASE;
      }

      @Override
      public java.awt.Component getTableCellRendererComponent(final JTable table,
                                                              final Object value,
                                                              final boolean isSelected,
                                                              final boolean hasFocus,
                                                              final int row,
                                                              final int column) {
         final java.awt.Component componente =
               super.getTableCellRendererComponent(table, value, isSelected,
                                                   hasFocus, row, column);

         // Concurso and merito rows use the header font in bold, and concursos also use the key
         // colour.
         if ((getTipo(row) == TipoMerito.CONCURSO
              || getTipo(row) == TipoMerito.MERITO)
             && componente instanceof AplTableCellRenderer.InertLabel) {
            ((InertLabel)componente).setFont(
                  tblMeritos.getTableHeader().getFont().deriveFont(Font.BOLD));
            if (getTipo(row) == TipoMerito.CONCURSO)
               ((InertLabel)componente).setForeground(MiscComponent.getKeyColor());
         }

         

         // Score cells are shown with the precision of their MeritoDet field. Daily and hourly
         // scores use their own digits.
         if (column == PUNTUACION_MAXIMA || column == PUNTUACION_MINIMA
             || column == PUNTUACION || column == PUNTUACION_ANUAL)
            ((InertLabel)componente).setText(MiscBase.formatNumber(DECIMALES_PUNT_MAXIMA,
                                                              (BigDecimal)value));
         else if (column == PUNTUACION_DIARIA)
            ((InertLabel)componente).setText(MiscBase.formatNumber(
                  DECIMALES_PUNT_DIARIA,
                  (BigDecimal)value));
         else if (column == PUNTUACION_HORA)
            ((InertLabel)componente).setText(MiscBase.formatNumber(DECIMALES_PUNT_HORA, (BigDecimal)value));
         return componente;
      }

   }

   /**
    * Desplaza la tabla de detalles hasta la fila seleccionada.
    */
   private class MeritosSelectionHandler implements ListSelectionListener {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
         // Scrolls only once the selection has settled, and only for the table's own selection
         // model.
         if (!e.getValueIsAdjusting() &&
             e.getSource().equals(tblMeritos.getSelectionModel()))
            tblMeritos.scrollToSelection();
      }
   }

   /**
    * Maneja las teclas que se pulsan en la tabla de meritos
    */
   private class MeritosCellKeyHandler extends FormKeyHandler {

      /**
       * Constructor para asignar el formulario principal
       */
      private MeritosCellKeyHandler() {
         super(Meritos.this);
      }

      @Override
      public void keyPressed(final KeyEvent e) {

         // Navigation starts from the cell currently being edited.
         final int fila = tblMeritos.getEditingRow();
         final int columna = tblMeritos.getEditingColumn();
         // An unmapped key returns at once without being consumed.
         switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case -1:
               return;
            // Both of these actions commit the cell and move forward along the row's meaningful
            // columns.
            case 42:
            case 47:
               tblMeritos.editingStopped(null);
               editarCeldaSiguiente(fila, columna);
               break;
            // This action commits the cell and moves backwards.
            case 46:
               tblMeritos.editingStopped(null);
               editarCeldaAnterior(fila, columna);
               break;
            // This action only commits the cell being edited.
            case 1:
               tblMeritos.editingStopped(null);
               break;
            case 20:
               btnInsertarMerito.doClick();
               break;
            case 22:
               btnBorrarMerito.doClick();
               break;

            // Other actions go to the base form handler, which may still use the event, so it is
            // not consumed here.
            default:
               super.keyPressed(e);
               return;
         }
         // The handled actions are consumed so that the table's own key bindings do not act on
         // them as well.
         e.consume();
      }

      /**
       * Edita la celda adecuada
       *
       * @param fila    Fila Actual
       * @param columna Columna Actual
       */
      private void editarCeldaSiguiente(final int fila, final int columna) {
         // The next cell depends on the row type and on which scores are filled. For example, a
         // baremo with only a daily score moves from the maximum to the daily column and then to
         // the next row.
         final BigDecimal puntuacion = getPuntuacion(fila, PUNTUACION);
         final BigDecimal anual = getPuntuacion(fila, PUNTUACION_ANUAL);
         final BigDecimal diaria = getPuntuacion(fila, PUNTUACION_DIARIA);
         final BigDecimal hora = getPuntuacion(fila, PUNTUACION_HORA);
         switch (columna) {
            case TIPO:
               editarCelda(fila, DESCRIPCION);
               break;
            case DESCRIPCION:
               // A grouping row skips its locked maximum and goes to the plain score.
               editarCelda(fila, (boolean)tblMeritos.getValueAt(fila,
                                                                AGRUPAR_BAREMO)
                                 /* AGRUPAR */ ? PUNTUACION :
                                 /* Puntuacion MAX */ PUNTUACION_MAXIMA);
               break;
            case PUNTUACION_MAXIMA:
               if (getTipo(fila) == TipoMerito.CONCURSO)
                  editarCelda(fila, PUNTUACION_MINIMA);
               else if (getTipo(fila) == TipoMerito.MERITO)
                  keyPressedUltimaColumna(fila);
               else
                  editarCelda(fila,
                              anual != null ? PUNTUACION_ANUAL :
                              diaria != null ? PUNTUACION_DIARIA :
                              hora != null ? PUNTUACION_HORA : PUNTUACION);
               break;
            case PUNTUACION:
               editarCelda(fila, puntuacion == null ? PUNTUACION_ANUAL :
                     AGRUPAR_BAREMO);
               break;
            case PUNTUACION_MINIMA:
            case VALORAR_BAREMO:
               keyPressedUltimaColumna(fila);
               break;
            case PUNTUACION_ANUAL:
               editarCelda(fila, PUNTUACION_DIARIA);
               break;
            case PUNTUACION_DIARIA:
               if (puntuacion == null && anual == null && diaria == null)
                  editarCelda(fila, PUNTUACION_HORA);
               else
                  keyPressedUltimaColumna(fila);
               break;
            case PUNTUACION_HORA:
               if (puntuacion == null && anual == null && diaria == null && hora == null)
                  editarCelda(fila, VALORAR_BAREMO);
               else
                  keyPressedUltimaColumna(fila);
               break;
            case AGRUPAR_BAREMO:
               keyPressedUltimaColumna(fila);
               break;
            default:
               break;
         }
      }

      private void editarCeldaAnterior(final int fila, final int columna) {
         // The previous row's scores are read only when a previous row exists. The type column
         // uses them to find that row's last editable cell.
         final BigDecimal puntuacionAnterior =
               fila == 0 ? null : getPuntuacion(fila - 1, PUNTUACION);
         final BigDecimal anualAnterior =
               fila == 0 ? null : getPuntuacion(fila - 1, PUNTUACION_ANUAL);
         final BigDecimal diariaAnterior =
               fila == 0 ? null : getPuntuacion(fila - 1, PUNTUACION_DIARIA);
         final BigDecimal horaAnterior =
               fila == 0 ? null : getPuntuacion(fila - 1, PUNTUACION_HORA);
         switch (columna) {
            case DESCRIPCION:
               editarCelda(fila, TIPO);
               break;
            case PUNTUACION_MAXIMA:
               editarCelda(fila, DESCRIPCION);
               break;
            case PUNTUACION_MINIMA:
               editarCelda(fila, PUNTUACION_MAXIMA);
               break;
            case PUNTUACION:
               editarCelda(fila, (boolean)tblMeritos.getValueAt(fila,
                                                                AGRUPAR_BAREMO)
                                 /* AGRUPAR */ ? DESCRIPCION :
                                 /* Puntuacion MAX */ PUNTUACION_MAXIMA);
               break;
            case PUNTUACION_ANUAL:
               editarCelda(fila,
                           getPuntuacion(fila, PUNTUACION_ANUAL) == null
                           && getPuntuacion(fila, PUNTUACION_HORA) == null
                           ? PUNTUACION : DESCRIPCION);
               break;
            case PUNTUACION_DIARIA:
               editarCelda(fila, PUNTUACION_ANUAL);
               break;
            case PUNTUACION_HORA:
               editarCelda(fila, PUNTUACION_MAXIMA);
               break;
            case AGRUPAR_BAREMO:
               editarCelda(fila, PUNTUACION);
               break;
            case VALORAR_BAREMO:
               editarCelda(fila, (boolean)tblMeritos.getValueAt(fila,
                                                                VALORAR_BAREMO) ?
                                 PUNTUACION_MAXIMA : AGRUPAR_BAREMO);
               break;
            case TIPO:
               // The first row goes back to the name field. A concurso ends on its minimum and a
               // merito on its maximum. For a baremo, an annual or daily row opens its daily cell
               // only when plain and hourly are empty; otherwise no cell is opened.
               if (fila == 0)
                  texNombre.requestFocus();
               else if (getTipo(fila - 1) == TipoMerito.CONCURSO)
                  editarCelda(fila - 1, PUNTUACION_MINIMA);
               else if (getTipo(fila - 1) == TipoMerito.MERITO)
                  editarCelda(fila - 1, PUNTUACION_MAXIMA);
               else if (anualAnterior != null || diariaAnterior != null) {
                  if (puntuacionAnterior == null && horaAnterior == null)
                     editarCelda(fila - 1, PUNTUACION_DIARIA);
               } else if (horaAnterior != null) {
                  if (puntuacionAnterior == null)
                     editarCelda(fila - 1, PUNTUACION_HORA);
               } else
                  editarCelda(fila - 1,
                              puntuacionAnterior == null ? VALORAR_BAREMO :
                                    AGRUPAR_BAREMO);
               break;
            default:
               break;
         }
      }

      /**
       * Siguiente comportamiento cuando se pulsa enter
       *
       * @param fila Fila a la que desplazarse
       */
      private void keyPressedUltimaColumna(final int fila) {
         // After the last row, moving on adds a new row through the insert button.
         if (tblMeritos.getRowCount() > fila + 1)
            editarCelda(fila + 1, 0); // Paso a la primera
         else
            btnInsertarMerito.doClick();
      }
   }

   /**
    * Activa o desactiva los botones de la tabla segun el foco de sus celdas
    */
   private class MeritosCellFocusHandler implements FocusListener {

      @Override
      public void focusGained(final FocusEvent e) {
         // Row buttons become active whenever a cell gains focus while editing.
         if (getEstado() == EDICION || getEstado() == ALTA)
            ajustarMeritos(true);
      }

      @Override
      public void focusLost(final FocusEvent e) {
         if (getEstado() != EDICION && getEstado() != ALTA)
            return;
         // Leaving a numeric editor refreshes the total so it follows the typed maxima.
         if (e.getComponent() instanceof AplDecimalField)
            texPuntuacionTotal.setText(getPuntuacionTotal());
         // Focus moving between the table and its four row buttons keeps them active. Moving to
         // any other component deactivates them, except a switch to another window, which the root
         // pane stands for.
         if (e.getOppositeComponent() != null
             && e.getOppositeComponent() != tblMeritos
             && e.getOppositeComponent() != btnInsertarMerito
             && e.getOppositeComponent() != btnBorrarMerito
             && e.getOppositeComponent() != btnSubir
             && e.getOppositeComponent() != btnBajar) {
            if (e.getOppositeComponent() instanceof JRootPane)
               /* Se cambio de ventana */
               return;
            ajustarMeritos(false);
         }
      }
   }

   /**
    * Maneja teclas específicas
    */
   private class KeyHandler extends FormKeyHandler {
      private KeyHandler() {
         super(Meritos.this);
      }

      @Override
      public void keyPressed(final KeyEvent e) {
         // The base handler runs first. The extra actions apply only in EDICION or ALTA; anything
         // else returns without consuming the event.
         super.keyPressed(e);
         final java.awt.Component componente = e.getComponent();
         if (getEstado() == EDICION || getEstado() == ALTA) {
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
               case 20:
                  btnInsertarMerito.doClick();
                  break;
               case 22:
                  btnBorrarMerito.doClick();
                  break;
               case 25:
                  btnSubir.doClick();
                  break;
               case 26:
                  btnBajar.doClick();
                  break;
               // Both actions, when fired on the table, commit the edit and release the row
               // buttons.
               case 43:
                  if (componente == tblMeritos)
                     ajustarMeritos(false);
                  break;
               case 44:
                  if (componente == tblMeritos)
                     ajustarMeritos(false);
                  break;
               // Opens the description of the selected row for editing.
               case 45:
                  if (componente == tblMeritos)
                     tblMeritos.editCellAt(tblMeritos.getSelectedRow(),
                                           DESCRIPCION);
                  break;
               default:
                  return;
            }
            e.consume();
         }
      }
   }

   /**
    * Maneja el texto de código cuando sale del foco
    */
   private class CodigoFocusHandler extends FocusAdapter {

      @Override
      public void focusLost(final FocusEvent e) {
         // Only a creation with a typed code qualifies, and only when focus moves to a normal
         // component. Save and exit are excluded, as are components inside an option pane.
         if (getEstado() == ALTA
             && e.getOppositeComponent() != null
             && e.getOppositeComponent() != btnGuardar
             && e.getOppositeComponent() != btnSalir
             && !texCodigo.isEmpty()
             && !(e.getOppositeComponent()
                   .getParent()
                   .getParent() instanceof JOptionPane)) {
            // With a centro, the destination is kept as the pending focus target and the code is
            // looked up. A match loads the existing merito; otherwise buscarCodigo sends focus on
            // to the destination, or clicks it if it is a button.
            if (e.getOppositeComponent() instanceof JComponent)
               if (centro != null) {
                  texCodigo.putClientProperty("",
                                              e.getOppositeComponent());
                  buscarCodigo();
               }
         }
      }
   }

}
