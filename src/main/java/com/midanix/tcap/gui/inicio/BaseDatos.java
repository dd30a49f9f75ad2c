/*
 * Swing dialog for administering the MariaDB server that backs the application: it creates and
 * drops database users, changes the current password, changes the current e-mail login and locks
 * or unlocks schemas. The constructor wires the form components from the jfd layout, builds the
 * schema table, sets a focus order and then starts cargarDatos. cargarDatos fills the shared
 * usuarios list and esquemas map, and its finished step shows them. Each button reaches a handler
 * through actionPerformed or KeyHandler. Handlers that talk to the server run their MariaDbTools
 * call in the construct step of an AbstractAplSwingWorker, then report and refresh in finished,
 * which always ends with ajustarControles. The esquemas map is read by the button-enabling logic
 * and by the status-column renderer, so it must stay in step with the table rows.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

public class BaseDatos extends AbstractAplDialog {

   private static final long serialVersionUID = -4287997790855713507L;

   /**
    * Tab indices must match the order of the iniciarTab calls in iniciarComponentes; setFoco,
    * ocultarClaves, FocusHandler and KeyHandler all branch on them.
    */
   private static final int TAB_USUARIOS = 0;
   private static final int TAB_CLAVE = 1;
   private static final int TAB_CORREO = 2;
   private static final int TAB_BLOQUEAR_ESQUEMAS = 3;
   /**
    * Column indices of modeloEsquemas, in the order of the ColumnConfig array built in
    * iniciarTabla.
    */
   private static final int ESQUEMA = 0;
   private static final int ESTADO = 1;

   /**
    * DESACTUALIZADO marks a schema whose lock state came back as null from isSchemaLocked; neither
    * lock nor unlock is offered for it.
    */
   private enum EstadoEsquema {
      BLOQUEADO,
      DESBLOQUEADO,
      DESACTUALIZADO;
   }

   /**
    * Single backing list for lisUsuarios; mostrarUsuarios clears and refills it instead of
    * creating a new one.
    */
   private final List<String> listModelUsuarios = new ArrayList<>();

   private final MariaDbTools mariaDbTools = new MariaDbTools();
   private AplCheckboxList<String> lisUsuarios;
   private AplTableModel modeloEsquemas;
   private AplTable tblEsquemas;
   private AplTextField texCorreo;
   private AplTextField texCorreoActual;
   private AplTextField texCorreoNuevo;
   private JButton btnCrearUsuario;
   private JButton btnBorrarUsuario;
   private JButton btnCambiarClave;
   private JButton btnCambiarCorreo;
   private JButton btnBloquear;
   private JButton btnDesbloquear;
   private JPasswordField texClave;
   private JPasswordField texClaveNueva;
   private JPasswordField texClaveRepetir;
   private JPasswordField texClaveActual;
   private JTabbedPane tabbedPane;
   private JToggleButton btnMostrarClave;
   private JToggleButton btnMostrarClaveNueva;
   private JToggleButton btnMostrarClaveRepetir;
   private JToggleButton btnMostrarClaveActual;
   /**
    * User names from the last getUsers call; null until a load reaches that call, and replaced
    * wholesale after each create or delete.
    */
   private List<String> usuarios;
   /**
    * Schema name to state, filled by cargarDatos and updated in place by lock and unlock; rows are
    * matched to entries by the name in the ESQUEMA column, and row order follows HashMap
    * iteration, not sorting.
    */
   private Map<String, EstadoEsquema> esquemas;
   /**
    * One shared label per state is placed as the cell value in every row with that state, and the
    * renderer recolours and returns that same label.
    */
   private JLabel imagenBloqueado;
   private JLabel imagenDesbloqueado;
   private JLabel imagenDesactualizado;

   /**
    * Components must exist before iniciarTabla uses tblEsquemas, and both must be ready before
    * cargarDatos, whose finished step fills the list and table.
    */
   public BaseDatos(final Window padre) {
      super(padre, "jfd/BaseDatos.jfd", "BaseDatos");

      iniciarComponentes();
      iniciarTabla();
      // tabbedPane appears after the last field of each tab as a hand-off stop; when it gains
      // focus, FocusHandler reads where focus came from and switches to the neighbouring tab.
      final Component[] tabOrder = new Component[] { texCorreo, texClave, tabbedPane, texClaveNueva, texClaveRepetir, tabbedPane, texCorreoActual, texCorreoNuevo, texClaveActual, tabbedPane, };
      setFocusTraversalPolicy(tabOrder);
      MiscComponent.setFocusEnter(tabbedPane, true);
      cargarDatos();
   }

   /**
    * The superclass handles its own buttons first; the four show-password toggles share one
    * handler because each toggle carries its field as a client property.
    */
   @Override
   public void actionPerformed(final ActionEvent e) {
      super.actionPerformed(e);
      if (e.getSource() == btnMostrarClave || e.getSource() == btnMostrarClaveNueva || e.getSource() == btnMostrarClaveRepetir || e.getSource() == btnMostrarClaveActual) {
         mostrarClave((JToggleButton) e.getSource(), true);
      } else if (e.getSource() == btnCrearUsuario) {
         btnCrearUsuarioActionPerformed();
      } else if (e.getSource() == btnBorrarUsuario) {
         btnBorrarUsuarioActionPerformed();
      } else if (e.getSource() == btnCambiarClave) {
         btnCambiarClaveActionPerformed();
      } else if (e.getSource() == btnCambiarCorreo) {
         btnCambiarCorreoActionPerformed();
      } else if (e.getSource() == btnBloquear) {
         btnBloquearActionPerformed();
      } else if (e.getSource() == btnDesbloquear) {
         btnDesbloquearActionPerformed();
      }
   }

   /**
    * Leaving returns to the authentication screen; the password and e-mail handlers also call this
    * after success.
    */
   @Override
   public void salir() {
      TCap.getInstance().mostrarAutenticacion();
   }

   /**
    * Case numbers follow the TAB_ constants, so each tab's first input gets focus; on the schema
    * tab the first row is selected so the lock buttons have a target.
    */
   @Override
   public void setFoco() {
      switch (tabbedPane.getSelectedIndex()) {
         case 0 -> texCorreo.requestFocus();
         case 1 -> texClaveNueva.requestFocus();
         case 2 -> texCorreoActual.requestFocus();
         case 3 -> {
            tblEsquemas.setSelectedRow(0);
            tblEsquemas.requestFocus();
         }
      }
   }

   /**
    * Called at the end of each worker's finished step: restores the cursor, re-enables controls
    * and recomputes button states from the current list and table selection.
    */
   @Override
   protected void ajustarControles() {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      MiscComponent.setFocusEnter(getContentPane(), true);
      ajustarCarga();
      controles.activar();

      // Delete is available only while at least one user checkbox is ticked, the same rule
      // UsuariosSelectionHandler applies.
      btnBorrarUsuario.setEnabled(lisUsuarios.getSelectedCheckboxsCount() != 0);
      ajustarBotones();
      setFoco();
   }

   @Override
   protected void ayuda() {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
   }

   @Override
   protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
      return new KeyHandler();
   }

   /**
    * Input is checked by the comprobar methods before each action rather than through this hook.
    */
   @Override
   protected Set<ConstraintViolation<?>> validar(final Component component) {
      return null;
   }

   /**
    * Enabling follows the selected row's state, e.g. a BLOQUEADO row enables only Desbloquear, a
    * DESBLOQUEADO row only Bloquear, and a DESACTUALIZADO row or no selection (-1) disables both.
    */
   private void ajustarBotones() {
      if (tblEsquemas.getSelectedRow() == -1) {
         btnBloquear.setEnabled(false);
         btnDesbloquear.setEnabled(false);
      } else {
         final EstadoEsquema estado = getEstado(tblEsquemas.getSelectedRow());
         btnBloquear.setEnabled(estado == EstadoEsquema.DESBLOQUEADO);
         btnDesbloquear.setEnabled(estado == EstadoEsquema.BLOQUEADO);
      }
   }

   /**
    * Runs on the event thread without a worker; the server is changed first, so if lockSchema
    * throws, the cell, map and buttons keep their previous values.
    */
   private void btnBloquearActionPerformed() {
      try {
         final int fila = tblEsquemas.getSelectedRow();
         final String esquema = (String) modeloEsquemas.getValueAt(fila, ESQUEMA);
         mariaDbTools.lockSchema(esquema, true);
         modeloEsquemas.setValueAt(imagenBloqueado, fila, ESTADO);
         esquemas.put(esquema, EstadoEsquema.BLOQUEADO);
         ajustarBotones();
      } catch (final SQLException e) {
         e.printStackTrace();
      }
   }

   /**
    * Drops every ticked user and then rereads the user list from the server, so the list shows
    * what actually remains rather than a locally edited copy.
    */
   private void btnBorrarUsuarioActionPerformed() {
      cargandoDatos(Misc.getBundle("BaseDatos.borrandoUsuario"));
      final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarUsuario") {

         @Override
         public Boolean construct() throws Exception {
            synchronized (this) {
               for (final String usuario : lisUsuarios.getSelectedCheckboxsList()) {
                  mariaDbTools.dropUser(usuario);
               }
            }
            usuarios = mariaDbTools.getUsers();
            return true;
         }

         @Override
         protected void finished(final Boolean data) {
            // The message and list refresh appear only when construct returned true; controls are
            // re-enabled either way.
            if (data != null && data) {
               AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.borrarUsuario"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
               mostrarUsuarios();
            }
            ajustarControles();
         }
      };
      worker.queue(getContentPane());
   }

   /**
    * Checks input first; ocultarClaves masks any revealed password before the busy state begins.
    */
   private void btnCambiarClaveActionPerformed() {
      if (comprobarClave()) {
         cargandoDatos(Misc.getBundle("cambiandoClave"));
         ocultarClaves();
         final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCambiarClave") {

            @Override
            public Boolean construct() throws Exception {
               synchronized (this) {
                  mariaDbTools.setPassword(getClave(texClaveNueva));
               }
               return true;
            }

            @Override
            protected void finished(final Boolean data) {
               if (data != null && data) {
                  AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.cambiarClave"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                  // After a successful change the dialog returns to authentication, so the user
                  // signs in again with the new password.
                  salir();
               }
               ajustarControles();
            }
         };
         worker.queue(getContentPane());
      }
   }

   /**
    * The server call receives the current login, the new login and the current password from the
    * e-mail tab.
    */
   private void btnCambiarCorreoActionPerformed() {
      if (comprobarCorreo()) {
         cargandoDatos(Misc.getBundle("BaseDatos.cambiandoCorreo"));
         ocultarClaves();
         final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCambiarCorreo") {

            @Override
            public Boolean construct() throws Exception {
               synchronized (this) {
                  mariaDbTools.changeUser(texCorreoActual.getText(), texCorreoNuevo.getText(), getClave(texClaveActual));
               }
               return true;
            }

            @Override
            protected void exceptionManagement(final Exception e) {
               // The quoted part of the server message is kept, e.g. a message ending in user
               // 'ana'@'localhost' yields 'ana'@'localhost', which is inserted into the
               // access-denied text.
               String msg = e.getLocalizedMessage();
               if (e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
                  msg = Misc.getBundle("msg.accesoDenegado", new String[] { msg.substring(msg.indexOf("'"), msg.lastIndexOf("'") + 1) });
               }
               JOptionPane.showMessageDialog(tabbedPane, msg, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            }

            @Override
            protected void finished(final Boolean data) {
               if (data != null && data) {
                  AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.cambiarCorreo"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                  // The stored e-mail is updated only after success, so the next comprobarCorreo
                  // compares against the new address.
                  UserData.getInstance().setCorreo(texCorreoNuevo.getText());
                  salir();
               }
               ajustarControles();
            }
         };
         worker.queue(getContentPane());
      }
   }

   private void btnCrearUsuarioActionPerformed() {
      pnlGeneral.requestFocus();
      if (comprobarUsuario()) {
         cargandoDatos(Misc.getBundle("BaseDatos.creandoUsuario"));
         ocultarClaves();
         final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCrearUsuario") {

            @Override
            public Boolean construct() throws Exception {
               synchronized (this) {
                  // The user name is the part of the e-mail before '@', the same value
                  // comprobarUsuario checked for duplicates.
                  mariaDbTools.createUser(getUsuario(), getClave(texClave));
               }
               usuarios = mariaDbTools.getUsers();
               return true;
            }

            @Override
            protected void finished(final Boolean data) {
               if (data != null && data) {
                  AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.crearUsuario", getUsuario()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                  mostrarUsuarios();
                  // Inputs are cleared only on success so a failed attempt can be corrected and
                  // retried.
                  texCorreo.setText(null);
                  texClave.setText(null);
               }
               ajustarControles();
            }
         };
         worker.queue(getContentPane());
      }
   }

   private void btnDesbloquearActionPerformed() {
      try {
         final int fila = tblEsquemas.getSelectedRow();
         final String esquema = (String) modeloEsquemas.getValueAt(fila, ESQUEMA);
         mariaDbTools.lockSchema(esquema, false);
         modeloEsquemas.setValueAt(imagenDesbloqueado, fila, ESTADO);
         esquemas.put(esquema, EstadoEsquema.DESBLOQUEADO);
         ajustarBotones();
      } catch (final SQLException e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads users and then each schema's lock state; a schema query answering null becomes
    * DESACTUALIZADO.
    */
   private void cargarDatos() {
      cargandoDatos(Misc.getComponentBundle("cargar"));
      final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".cargarDatos") {

         @Override
         protected Boolean construct() throws Exception {
            usuarios = mariaDbTools.getUsers();
            esquemas = new HashMap<>();
            Boolean bloqueado;
            for (final String esquema : mariaDbTools.getSchemas()) {
               bloqueado = mariaDbTools.isSchemaLocked(esquema);
               // Nested choice, e.g. null gives DESACTUALIZADO, Boolean.TRUE gives BLOQUEADO and
               // Boolean.FALSE gives DESBLOQUEADO.
               esquemas.put(esquema, bloqueado == null ? EstadoEsquema.DESACTUALIZADO : bloqueado ? EstadoEsquema.BLOQUEADO : EstadoEsquema.DESBLOQUEADO);
            }
            return true;
         }

         @Override
         protected void finished(final Boolean data) {
            // Users and the current e-mail are shown even when loading did not succeed;
            // mostrarUsuarios skips a null list. The schema table is filled only when construct
            // returned true.
            mostrarUsuarios();
            texCorreoActual.setText(UserData.getInstance().getCorreo());
            if (data != null && data) {
               mostrarEsquemas();
            }
            ajustarControles();
         }
      };
      worker.queue(getContentPane());
   }

   /**
    * Checks stop at the first failure, warn and focus the field at fault: both fields filled, both
    * equal, different from MariaDbTools.password, and accepted by TCapMisc.isClaveValida.
    */
   private boolean comprobarClave() {
      pnlGeneral.requestFocus();
      if (texClaveNueva.getPassword().length == 0 || texClaveRepetir.getPassword().length == 0) {
         // The warning names whichever field is empty, checking the new-password field first, e.g.
         // with both empty it names texClaveNueva's tooltip.
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", new String[] { texClaveNueva.getPassword().length == 0 ? texClaveNueva.getToolTipText() : texClaveRepetir.getToolTipText(), }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         if (texClaveNueva.getPassword().length == 0) {
            texClaveNueva.requestFocus();
         } else {
            texClaveRepetir.requestFocus();
         }
         return false;
      }
      if (!getClave(texClaveNueva).equals(getClave(texClaveRepetir))) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.clave"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texClaveNueva.requestFocus();
         return false;
      }
      if (MariaDbTools.password.equals(getClave(texClaveNueva))) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.claveCoincide"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texClaveNueva.requestFocus();
         return false;
      }
      if (!TCapMisc.isClaveValida(getClave(texClaveNueva))) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.claveRequisitos"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texClaveNueva.requestFocus();
         return false;
      }
      return true;
   }

   /**
    * Checks run in order and stop at the first failure: current e-mail filled and well formed and
    * equal to the stored one, new e-mail filled and well formed and different, then the current
    * password filled.
    */
   private boolean comprobarCorreo() {
      pnlGeneral.requestFocus();
      if (texCorreoActual.isEmpty()) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", new String[] { texCorreoActual.getToolTipText(), }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texCorreoActual.requestFocus();
         return false;
      }
      if (!MiscBase.isEmail(texCorreoActual.getText())) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texCorreoActual.requestFocus();
         return false;
      }
      if (!texCorreoActual.getText().equals(UserData.getInstance().getCorreo())) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.correoNoCoincide"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texCorreoActual.requestFocus();
         return false;
      }
      if (texCorreoNuevo.isEmpty()) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", new String[] { texCorreoNuevo.getToolTipText(), }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texCorreoNuevo.requestFocus();
         return false;
      }
      if (!MiscBase.isEmail(texCorreoNuevo.getText())) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texCorreoNuevo.requestFocus();
         return false;
      }
      if (texCorreoActual.getText().equals(texCorreoNuevo.getText())) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.correoCoincide"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texCorreoNuevo.requestFocus();
         return false;
      }
      if (texClaveActual.getPassword().length == 0) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", new String[] { texClaveActual.getToolTipText(), }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texClaveActual.requestFocus();
         return false;
      }
      return true;
   }

   /**
    * Checks run in order: e-mail filled, derived user name not already in usuarios, password
    * filled. Each failure focuses the offending field.
    */
   private boolean comprobarUsuario() {
      if (texCorreo.isEmpty()) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", new String[] { texCorreo.getToolTipText(), }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texCorreo.requestFocus();
         return false;
      }
      // The duplicate test compares the derived name, e.g. ana@dominio is rejected when "ana" is
      // already listed.
      if (usuarios.contains(getUsuario())) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.existe", getUsuario()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
         texCorreo.requestFocus();
         return false;
      }
      if (texClave.getPassword().length == 0) {
         AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", new String[] { texClave.getToolTipText(), }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         texClave.requestFocus();
         return false;
      }
      return true;
   }

   /**
    * Converts the field's char array into the String form the MariaDbTools calls and comparisons
    * use.
    */
   private String getClave(final JPasswordField campo) {
      return String.valueOf(campo.getPassword());
   }

   /**
    * Takes the text before the first '@', e.g. ana@dominio gives "ana"; text without '@' comes
    * back whole.
    */
   private String getUsuario() {
      return texCorreo.getText().split("@")[0];
   }

   /**
    * Each tab's components are looked up by name from the jfd form after iniciarTab for that
    * index. The shortcut codes passed to AbstractKeyHandler.getText (18, 9, 11) are the action
    * codes KeyHandler switches on.
    */
   private void iniciarComponentes() {
      tabbedPane = getTabbedPane("tabbedPane");
      tabbedPane.addChangeListener(new ChangeHandler());
      tabbedPane.addFocusListener(new FocusHandler());

      // Each show-password toggle keeps its password field as the "" client property
      iniciarTab(tabbedPane, TAB_USUARIOS, "pnlUsuarios");
      getLabel("lblCorreo", "lblCorreo.text");
      texCorreo = getTextField("texCorreo", Usuario.class, "email", AbstractAplField.DocumentType.TEXT, "texCorreo.toolTipText", false);
      getLabel("lblClave", "lblClave.text");
      texClave = getPasswordField("texClave", "texClave.toolTipText");
      btnMostrarClave = getToggleButton("btnMostrarClave", "btnMostrarClave.toolTipText", "ocultar18", AbstractKeyHandler.getText(11));
      btnMostrarClave.setSelected(false);
      btnMostrarClave.putClientProperty("", texClave);
      btnCrearUsuario = getButton("btnCrearUsuario", null, "crear22", AbstractKeyHandler.getText(18));
      lisUsuarios = getCheckboxList("lisUsuarios", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, null);
      lisUsuarios.addListSelectionListener(new UsuariosSelectionHandler());
      btnBorrarUsuario = getButton("btnBorrarUsuario", null, "borrar18", AbstractKeyHandler.getText(9));

      iniciarTab(tabbedPane, TAB_CLAVE, "pnlClave", "pnlClave.title", "pnlClave.mnemonic");
      getLabel("lblClaveNueva", "lblClaveNueva.text");
      texClaveNueva = getPasswordField("texClaveNueva", "texClaveNueva.toolTipText");
      btnMostrarClaveNueva = getToggleButton("btnMostrarClaveNueva", "btnMostrarClave.toolTipText", "ocultar18", AbstractKeyHandler.getText(11));
      btnMostrarClaveNueva.setSelected(false);
      btnMostrarClaveNueva.putClientProperty("", texClaveNueva);
      getLabel("lblClaveRepetir", "lblClaveRepetir.text");
      texClaveRepetir = getPasswordField("texClaveRepetir", "texClaveRepetir.toolTipText");
      btnMostrarClaveRepetir = getToggleButton("btnMostrarClaveRepetir", "btnMostrarClave.toolTipText", "ocultar18", AbstractKeyHandler.getText(11));
      btnMostrarClaveRepetir.setSelected(false);
      btnMostrarClaveRepetir.putClientProperty("", texClaveRepetir);
      btnCambiarClave = getButton("btnCambiarClave", "btnCambiarClave.toolTipText", "guardar22", AbstractKeyHandler.getText(18));

      iniciarTab(tabbedPane, TAB_CORREO, "pnlCorreo");
      getLabel("lblCorreoActual");
      texCorreoActual = getTextField("texCorreoActual", null, false);
      getLabel("lblCorreoNuevo");
      texCorreoNuevo = getTextField("texCorreoNuevo", null, false);
      getLabel("lblClaveActual", "lblClaveActual.text");
      texClaveActual = getPasswordField("texClaveActual", "texClaveActual.toolTipText");
      btnMostrarClaveActual = getToggleButton("btnMostrarClaveActual", "btnMostrarClave.toolTipText", "ocultar18", AbstractKeyHandler.getText(11));
      btnMostrarClaveActual.setSelected(false);
      btnMostrarClaveActual.putClientProperty("", texClaveActual);
      btnCambiarCorreo = getButton("btnCambiarCorreo", null, "guardar22", AbstractKeyHandler.getText(18));

      iniciarTab(tabbedPane, TAB_BLOQUEAR_ESQUEMAS, "pnlBloquearEsquemas");
      tblEsquemas = getTable("tblEsquemas");
      // Labels are opaque so the background set by ImageLabelRenderer is painted behind the icon.
      imagenBloqueado = new JLabel(MiscComponent.getIcon("cerrar18.png"));
      imagenBloqueado.setHorizontalAlignment(SwingConstants.CENTER);
      imagenBloqueado.setOpaque(true);
      imagenDesbloqueado = new JLabel(MiscComponent.getIcon("abrir18.png"));
      imagenDesbloqueado.setHorizontalAlignment(SwingConstants.CENTER);
      imagenDesbloqueado.setOpaque(true);
      imagenDesactualizado = new JLabel(MiscComponent.getIcon("actualizar18.png"));
      imagenDesactualizado.setHorizontalAlignment(SwingConstants.CENTER);
      imagenDesactualizado.setOpaque(true);
      btnBloquear = getButton("btnBloquear", null, "cerrar22", AbstractKeyHandler.getText(AbstractKeyHandler.BLOQUEAR));
      btnDesbloquear = getButton("btnDesbloquear", null, "abrir22", AbstractKeyHandler.getText(AbstractKeyHandler.DESBLOQUEAR));

      // The exit tooltip names the authentication window, since salir returns there.
      MiscComponent.setToolTip(btnSalir, Misc.getBundle("btnSalir.toolTipText.volver", new String[] { Misc.getBundle("Autenticacion.title"), AbstractKeyHandler.getText(1) }));
      setTitle(getTitulo());
      MiscComponent.setWindowSize(BaseDatos.this, 0, TCap.getInstance().getPanel());
   }

   /**
    * Two columns, schema name and state, with relative widths 40 and 12; the state column gets its
    * own renderer because its values are JLabels, not text.
    */
   private void iniciarTabla() {
      modeloEsquemas = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblEsquema.text"), String.class), new ColumnConfig(Misc.getBundle("estado")), });

      MiscComponent.initTable(modeloEsquemas, tblEsquemas, new TableSelectionHandler(), new TCapTableCellRenderer(), new int[] { 40, 12 }, new int[0]);
      tblEsquemas.getColumnModel().getColumn(ESTADO).setCellRenderer(new ImageLabelRenderer());
      tblEsquemas.setRowHeight(26);
   }

   /**
    * Reads the schema name from the given model row and looks its state up in esquemas; a name
    * missing from the map yields null.
    */
   private EstadoEsquema getEstado(final int fila) {
      return esquemas.get((String) modeloEsquemas.getValueAt(fila, ESQUEMA));
   }

   /**
    * Selected means visible: echo char 0 shows plain text and the "ver18" icon, while deselecting
    * restores the look-and-feel echo char. focus is true for a user click and false when
    * ocultarClaves resets toggles.
    */
   private void mostrarClave(final JToggleButton btn, final boolean focus) {
      MiscComponent.setButtonIcon(btn, btn.isSelected() ? "ver18" : "ocultar18");
      MiscComponent.setToolTip(btn, Misc.getBundle("btnMostrarClave.toolTipText" + (btn.isSelected() ? ".ocultar" : ""), new String[] { AbstractKeyHandler.getText(11) }));
      final JPasswordField tex = (JPasswordField) btn.getClientProperty("");
      tex.setEchoChar(btn.isSelected() ? (char) 0 : (Character) UIManager.get("PasswordField.echoChar"));
      if (focus) {
         tex.requestFocus();
      }
   }

   /**
    * One row per map entry, with the state turned into the matching shared label.
    */
   private void mostrarEsquemas() {
      final Object[] datos = new Object[modeloEsquemas.getColumnCount()];
      for (final String aux : esquemas.keySet()) {
         final EstadoEsquema estado = esquemas.get(aux);
         datos[ESQUEMA] = aux;
         datos[ESTADO] = estado == EstadoEsquema.DESACTUALIZADO ? imagenDesactualizado : estado == EstadoEsquema.BLOQUEADO ? imagenBloqueado : imagenDesbloqueado;
         modeloEsquemas.addRow(datos);
      }
   }

   /**
    * The null guard covers a load that failed before getUsers returned.
    */
   private void mostrarUsuarios() {
      if (usuarios != null) {
         listModelUsuarios.clear();
         listModelUsuarios.addAll(usuarios);
         lisUsuarios.setCheckboxModel(listModelUsuarios);
      }
   }

   /**
    * Only the toggles on the visible tab are reset; any tab other than correo or usuarios falls to
    * the password tab's two toggles. setSelected fires no ActionEvent, so mostrarClave is called
    * explicitly to restore masking.
    */
   private void ocultarClaves() {
      if (tabbedPane.getSelectedIndex() == TAB_CORREO) {
         if (btnMostrarClaveActual.isSelected()) {
            btnMostrarClaveActual.setSelected(false);
            mostrarClave(btnMostrarClaveActual, false);
         }
      } else if (tabbedPane.getSelectedIndex() == TAB_USUARIOS) {
         if (btnMostrarClave.isSelected()) {
            btnMostrarClave.setSelected(false);
            mostrarClave(btnMostrarClave, false);
         }
      } else {
         if (btnMostrarClaveNueva.isSelected()) {
            btnMostrarClaveNueva.setSelected(false);
            mostrarClave(btnMostrarClaveNueva, false);
         }
         if (btnMostrarClaveRepetir.isSelected()) {
            btnMostrarClaveRepetir.setSelected(false);
            mostrarClave(btnMostrarClaveRepetir, false);
         }
      }
   }

   /**
    * Each tab switch, by click or by FocusHandler, moves focus to that tab's default input through
    * setFoco.
    */
   private class ChangeHandler implements ChangeListener {

      @Override
      public void stateChanged(final ChangeEvent e) {
         setFoco();
      }

   }

   /**
    * The component focus came from tells which way traversal crossed a tab boundary. Forward from
    * a tab's last field selects the next tab, and ChangeHandler focuses its first input. Backward
    * from a tab's first field selects the previous tab and focuses its last field. E.g. Shift+Tab
    * from texCorreoActual lands on tabbedPane, selects TAB_CLAVE and focuses texClaveRepetir.
    */
   private class FocusHandler extends FocusAdapter {

      @Override
      public void focusGained(final FocusEvent e) {
         final Component componente = e.getOppositeComponent();
         if (componente != null) {
            if (componente == texClave) {
               tabbedPane.setSelectedIndex(TAB_CLAVE);
            } else if (componente == texClaveRepetir) {
               tabbedPane.setSelectedIndex(TAB_CORREO);
            } else if (componente == texClaveActual) {
               tabbedPane.setSelectedIndex(TAB_BLOQUEAR_ESQUEMAS);
            } else if (componente == tblEsquemas) {
               if (Misc.isTraversalForward(e)) {
                  tabbedPane.setSelectedIndex(TAB_USUARIOS);
               } else {
                  tabbedPane.setSelectedIndex(TAB_CORREO);
                  texClaveActual.requestFocus();
               }
            } else if (componente == texCorreo && !Misc.isTraversalForward(e)) {
               tabbedPane.setSelectedIndex(TAB_BLOQUEAR_ESQUEMAS);
               tblEsquemas.requestFocus();
            } else if (componente == texClaveNueva && !Misc.isTraversalForward(e)) {
               tabbedPane.setSelectedIndex(TAB_USUARIOS);
               texClave.requestFocus();
            } else if (componente == texCorreoActual && !Misc.isTraversalForward(e)) {
               tabbedPane.setSelectedIndex(TAB_CLAVE);
               texClaveRepetir.requestFocus();
            }
         }
      }

   }

   /**
    * The cell value is the shared state label, so the renderer sets its background and tooltip on
    * each paint before returning it.
    */
   private class ImageLabelRenderer extends TCapTableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
         final JLabel imagenTabla = (JLabel) value;
         if (isSelected) {
            imagenTabla.setBackground(SELECTED);
         } else if (row % 2 == 0) {
            imagenTabla.setBackground(BASE);
         } else {
            imagenTabla.setBackground(TCapMisc.TABLE_SUBCOLOR);
         }
         final EstadoEsquema aux = getEstado(row);
         MiscComponent.setToolTip(imagenTabla, Misc.getBundle(aux == EstadoEsquema.DESACTUALIZADO ? "BaseDatos.desactualizado" : aux == EstadoEsquema.BLOQUEADO ? "BaseDatos.bloqueado" : "BaseDatos.desbloqueado"));
         return imagenTabla;
      }
   }

   /**
    * Maps action codes from getAction: 18 runs the current tab's main button, 9 deletes only on
    * the users tab, 11 toggles visibility of the focused password field, and BLOQUEAR and
    * DESBLOQUEAR press the lock buttons. doClick goes through the button, so a disabled button
    * does nothing.
    */
   private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {

      private KeyHandler() {
         super(BaseDatos.this);
      }

      @Override
      public void keyPressed(final KeyEvent e) {
         super.keyPressed(e);
         final Component componente = e.getComponent();
         switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case 18 -> {
               if (tabbedPane.getSelectedIndex() == TAB_USUARIOS) {
                  btnCrearUsuario.doClick();
               } else if (tabbedPane.getSelectedIndex() == TAB_CLAVE) {
                  btnCambiarClave.doClick();
               } else if (tabbedPane.getSelectedIndex() == TAB_CORREO) {
                  btnCambiarCorreo.doClick();
               }
            }
            case 9 -> {
               if (tabbedPane.getSelectedIndex() == TAB_USUARIOS) {
                  btnBorrarUsuario.doClick();
               }
            }
            case 11 -> {
               if (componente == texClave) {
                  btnMostrarClave.doClick();
               } else if (componente == texClaveNueva) {
                  btnMostrarClaveNueva.doClick();
               } else if (componente == texClaveRepetir) {
                  btnMostrarClaveRepetir.doClick();
               } else if (componente == texClaveActual) {
                  btnMostrarClaveActual.doClick();
               }
            }
            case AbstractKeyHandler.BLOQUEAR -> btnBloquear.doClick();
            case AbstractKeyHandler.DESBLOQUEAR -> btnDesbloquear.doClick();
            // Unmapped actions return early so the event is not consumed and stays available to
            // other handlers.
            default -> {
               return;
            }
         }
         // Consumed only after a handled action, including 18 or 9 pressed on a tab where they
         // trigger nothing.
         e.consume();
      }

   }

   /**
    * Adjusting events are skipped so button states are recomputed once per finished selection
    * change.
    */
   private class TableSelectionHandler implements ListSelectionListener {

      @Override
      public void valueChanged(final ListSelectionEvent e) {
         if (!e.getValueIsAdjusting()) {
            ajustarBotones();
         }
      }
   }

   /**
    * Keeps the delete button in step with the ticked checkboxes, matching the rule in
    * ajustarControles.
    */
   private class UsuariosSelectionHandler implements ListSelectionListener {

      @Override
      public void valueChanged(final ListSelectionEvent e) {
         if (!e.getValueIsAdjusting()) {
            btnBorrarUsuario.setEnabled(lisUsuarios.getSelectedCheckboxsCount() != 0);
         }
      }

   }

}
