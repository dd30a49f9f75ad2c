/*
 * Lets the user fix one answer sheet whose automatic correction failed. It shows the scanned
 * image, fills in the identifier and model taken from the FalloCorreccion, and lets the user edit
 * and resubmit them. The correct button, or its key action, checks the input and writes it back
 * into the FalloCorreccion. It then runs the correction in a background worker through
 * ExamenRepository. A successful run marks the dialog as corrected and closes it, while a failed
 * one shows the first reported failure and keeps the dialog open for another try.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every request for this bean a new dialog, so each one holds the state of
 * its own sheet.
 */
@Component
@Scope("prototype")
public class CorregirHojaPrueba extends AbstractAplDialog {

   private static final long serialVersionUID = 27477073859503515L;

   @Autowired
   private ExamenRepository examenRepository;
   private AplImageField imgExamen;
   private AplTextField texIdentificador;
   private AplTextField texModelo;
   private JButton btnCorregir;

   /**
    * Supplies the starting identifier, model and image, and receives the edited values through
    * setData before the repository reads its data.
    */
   private final FalloCorreccion falloCorreccion;
   private final CursoItemDto cursoItemDto;
   private final Long idExamen;
   private final TCapMisc.TipoPlantilla tipoPlantilla;
   private final TipoIdentificacion tipoIdentificacion;
   private final Formula formula;
   private final boolean renombrar;
   /**
    * Chooses the repository call: true runs corregirOposicion and false runs corregirTest, both
    * with the same arguments.
    */
   private final boolean ps;
   /**
    * Becomes true only when a correction finishes with an empty result list, and is read through
    * isCorregido.
    */
   private boolean corregido = false;

   /**
    * Creates a new instance of <code>CorregirHojaPrueba</code>
    */
   public CorregirHojaPrueba(final Window padre, final FalloCorreccion falloCorreccion, final CursoItemDto cursoItemDto, final Long idExamen,
         final TCapMisc.TipoPlantilla tipoPlantilla, final TipoIdentificacion tipoIdentificacion, final Formula formula, final boolean renombrar, final boolean ps) {
      super(padre, "jfd/CorregirHojaPrueba.jfd", "CorregirHojaPrueba");

      this.falloCorreccion = falloCorreccion;
      this.cursoItemDto = cursoItemDto;
      this.idExamen = idExamen;
      this.tipoPlantilla = tipoPlantilla;
      this.tipoIdentificacion = tipoIdentificacion;
      this.formula = formula;
      this.renombrar = renombrar;
      this.ps = ps;

      // iniciarComponentes must run first because the focus policy, cargarDatos and
      // ajustarControles all use the fields it assigns.
      iniciarComponentes();
      setFocusTraversalPolicy(new java.awt.Component[]{texIdentificador, texModelo});
      cargarDatos();
      ajustarControles();
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      super.actionPerformed(e);

      if(e.getSource() == btnCorregir) {
         btnCorregirActionPerformed();
      }
   }

   @Override
   public void salir() {
      dispose();
   }

   @Override
   public void setFoco() {
      // Focus goes to the identifier when it is empty, and otherwise to the model.
      if(texIdentificador.isEmpty()) {
         texIdentificador.requestFocus();
      } else {
         texModelo.requestFocus();
      }
   }

   @Override
   protected void ajustarControles() {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      MiscComponent.setFocusEnter(getContentPane(), true);

      ajustarCarga();

      controles.activar();

      // When the failure cannot be corrected, both fields and the button are disabled. The image
      // field is disabled in every case, so the scan is shown but not edited.
      boolean corregible = falloCorreccion.isCorregible();

      texIdentificador.setEnabled(corregible);
      texModelo.setEnabled(corregible);
      btnCorregir.setEnabled(corregible);
      imgExamen.setEnabled(false);

      //foco inicial
      setFoco();
   }

   protected void ayuda() {
      AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
   }

   /**
    * Installs KeyHandler so that the correct action key reaches the button.
    */
   protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
      return new KeyHandler();
   }

   protected boolean isCorregido() {
      return corregido;
   }

   protected Set<ConstraintViolation<?>> validar(final java.awt.Component obj) {
      return null;
   }

   private void btnCorregirActionPerformed() {
      pnlGeneral.requestFocus();
      if(!comprobar()) {
         return;
      }

      cargandoDatos(Misc.getBundle("CorregirHojaPrueba.corrigiendo"));

      AbstractAplSwingWorker<DatosProceso, Integer> worker = new AbstractAplSwingWorker<DatosProceso, Integer>(CLASE+".btnCorregir") {
         @Override
         protected DatosProceso construct() throws Exception {
            //se asigna el identificador y el modelo para la corrección
            falloCorreccion.setData(texIdentificador.getNumber().toString(), texModelo.getNumber());
            // The edited values were just written into falloCorreccion because both repository
            // calls read getDatos() from it, not the text fields.
            if(ps) {
               return examenRepository.corregirOposicion(falloCorreccion.getDatos(), cursoItemDto, idExamen, tipoIdentificacion, tipoPlantilla, formula,
                     renombrar);
            } else {
               return examenRepository.corregirTest(falloCorreccion.getDatos(), cursoItemDto, idExamen, tipoIdentificacion, tipoPlantilla, formula,
                     renombrar);
            }

         }

         @SuppressWarnings("synthetic-access")
         @Override
         protected void finished(final DatosProceso data) {
            // A null result only resets the controls. An empty result list counts as success: the
            // message is shown, corregido is set and the dialog closes. Otherwise the second
            // element of the first failure entry is used as the warning text, and the dialog stays
            // open.
            if(data != null) {
               if(data.getResultados().size() == 0) {
                  AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.examenCorregido"), Misc.getBundle("msg.informacion"), 1);
                  corregido = true;
                  salir();
               } else {
                  AplOptionPane.showDialog(getContentPane(), data.getFallos().get(0)[1], Misc.getBundle("msg.aviso"), 2);
               }
            }

            // Runs whatever the outcome, restoring the default cursor and setting the enabled
            // state again from isCorregible.
            ajustarControles();
         }
      };

      worker.execute(getContentPane());
   }

   private void cargarDatos() {
      // The DI identifier string is parsed to an integer for the numeric field. The model and
      // image come straight from the failure, and the image is fitted to its field.
      texIdentificador.setNumber(Misc.parseInteger(falloCorreccion.getIdentificador(TipoIdentificacion.DI)));
      texModelo.setNumber(falloCorreccion.getModelo());
      imgExamen.setImageIcon(falloCorreccion.getImageIcon());
      imgExamen.fitImage(1);
   }

   /**
    * Stops at the first problem, shows a warning, focuses the field at fault and returns false.
    * The problems checked are an empty identifier, an empty model, or a model outside 1 to 9.
    */
   private boolean comprobar() {
      if(texIdentificador.isEmpty()) {
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texIdentificador.getToolTipText()), Misc.getBundle("msg.aviso"),
               2);
         texIdentificador.requestFocus();
         return false;
      }

      if(texModelo.isEmpty()) {
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texModelo.getToolTipText()), Misc.getBundle("msg.aviso"),
               2);
         texModelo.requestFocus();
         return false;
      }

      // Example: 0 and 10 are rejected, while 1 and 9 are accepted.
      if(texModelo.getNumber(true).intValue()<1 || texModelo.getNumber(true).intValue()>9) {
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CorregirHojaPrueba.msg.modelos"), Misc.getBundle("msg.aviso"),
         2);
         texModelo.requestFocus();
         return false;
      }
      return true;
   }

   /**
    * Binds the two fields as numeric inputs to Alumno.identificador and Correccion.modelo. The
    * button is labelled with key action 28, the same action KeyHandler maps to it.
    */
   private void iniciarComponentes() {
      // lblIdentificador
      getLabel("lblIdentificador", "lblIdentificador.text");

      // texIdentificador
      texIdentificador = getTextField("texIdentificador", Alumno.class, "identificador", AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");

      // lblModelo
      getLabel("lblModelo", "lblModelo.text");

      // texModelo
      texModelo = getTextField("texModelo", Correccion.class, "modelo", AbstractAplField.DocumentType.NUMERIC);

      //botón corregir
      btnCorregir = getButton("btnCorregir", "btnCorregir.toolTipText", "corregir22", AbstractKeyHandler.getText(28));

      // image
      imgExamen = getImageField("imgExamen");
      // Shows the image toolbar inline but without its open-file and new-frame buttons.
      imgExamen.setToolBarVisible(true);
      imgExamen.setToolBarInPopup(false);
      imgExamen.setButtonOpenFileVisible(false);
      imgExamen.setButtonNewFrameVisible(false);

      //título de la ventana
      setTitle(getTitulo());

      //tamaño
      MiscComponent.setWindowSize(this, 6);
   }

   /**
    * Inner class to handle keyboard events.
    */
   private class KeyHandler extends DialogKeyHandler {

      private KeyHandler() {
         super(CorregirHojaPrueba.this);
      }

      @Override
      public void keyPressed(final KeyEvent e) {
         super.keyPressed(e);

         // Action 28 fires the button through doClick, so the keyboard path goes through
         // actionPerformed and the same checks. Consuming the event stops any further handling of
         // the key.
         if(getAction(e.getModifiersEx(), e.getKeyCode()) == 28) {
            btnCorregir.doClick();
            e.consume();
         }
      }
   }
}
