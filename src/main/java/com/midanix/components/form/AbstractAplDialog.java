/*
 * Builds a modal Swing dialog base whose widgets come either from a JFormDesigner form, when the
 * path starts with "jfd", or from new instances. Each widget is wired to one shared key handler,
 * to this dialog as action listener, and often to one shared input verifier. Labels, tooltips and
 * mnemonics come from bundle keys built from CLASE. The dialog tracks an Estado mode gated by
 * Permiso, and swaps a status label for a progress bar while loading. Subclasses supply help,
 * exit, validation and focus.
 */
package com.midanix.components.form;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField.DocumentType;
import com.midanix.components.AplBankAccount;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplDevelopmentField;
import com.midanix.components.AplDevelopmentField.DevelopmentFieldType;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplSpinner;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.ComponentList;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.Misc.PermissionType;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.eltima.components.ui.ELDateField;
import com.inet.jortho.SpellChecker;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

/**
 * Serves as the ActionListener for every button, toggle and checkbox built below, but its own
 * actionPerformed reacts only to btnAyuda and btnSalir. Events from any other source are ignored
 * here.
 */
public abstract class AbstractAplDialog extends JDialog implements ActionListener {

   private static final long serialVersionUID = -1964754311412372579L;

   protected static final String ESPACIO = " ";

   protected static final String DOS_PUNTOS = ": ";

   protected static final String GUION = " - ";

   protected static final String PUNTO = ".";

   protected static final String SALTO_LINEA = "\n";

   /**
    * These three words are the only texts that cargandoDatos replaces with a component bundle
    * lookup. Any other text passed there is shown on the progress bar as given.
    */
   protected static final String BORRAR    = "borrar";

   protected static final String CARGAR    = "cargar";

   protected static final String GUARDAR   = "guardar";

   /**
    * Attribute suffixes that getBundle appends when it builds a default key. For example, CLASE
    * "Foo", component "btnX" and TOOL_TIP_TEXT give the key "Foo.btnX.toolTipText".
    */
   private static final String TITLE         = "title";

   private static final String TEXT          = "text";

   private static final String TOOL_TIP_TEXT = "toolTipText";

   private static final String MNEMONIC      = "mnemonic";

   // Tipos de Estado del JDialog
   protected static final Estado ALTA          = Estado.ALTA;

   protected static final Estado BAJA          = Estado.BAJA;

   protected static final Estado CLAVE         = Estado.CLAVE;

   protected static final Estado CONSULTA      = Estado.CONSULTA;

   protected static final Estado EDICION       = Estado.EDICION;

   protected static final Estado EDICION_CLAVE = Estado.EDICION_CLAVE;


   /**
    * Static, so one value is shared by every dialog. It is read only when a text field or text
    * area is built, so changing it affects only components created afterwards.
    */
   private static boolean corrector = false;

   // Enum Estado
   public enum Estado {
      ALTA, BAJA, CLAVE, CONSULTA, EDICION, EDICION_CLAVE
   }

   /**
    * Starts in CLASE. setEstadoEstandar lets CLAVE and CONSULTA through even without full control.
    */
   private Estado estado=CLAVE;

   private JLabel lblTitulo ;

   protected JLabel lblEstado;

   protected JButton btnAyuda;

   protected JButton btnSalir;

   protected JPanel pnlGeneral;

   protected JPanel pnlCarga;

   protected JProgressBar pgbCarga;

   /**
    * One verifier instance is shared by every field it is attached to. Each check goes through the
    * abstract validar of the concrete dialog.
    */
   private final AplValidatorHandler validatorHandler = new AplValidatorHandler();

   /**
    * Created lazily by getKeyHandler. The same instance is added to every component built here.
    */
   private KeyListener keyHandler;

   private Permiso permiso;

   private FormCreator formCreator;

   /**
    * Cleared in the constructor when the path does not start with "jfd". Every component factory
    * below branches on it, between a form lookup by name and a new instance.
    */
   private boolean isFormInJfd = true;

   private final String[] listaPadres = {"javax.swing.JPanel"};

   /**
    * Built by a field initializer, so it exists before the constructor body runs. Its list is only
    * filled by iniciarLista, after iniciarComponentes has built the panels.
    */
   protected final ComponentList controles = new ComponentList(this,listaPadres);

   protected String ficheroBean;

   /**
    * Prefix for every default bundle key and the bean name in ASWIR mode. It may be null, in which
    * case titulo also stays null.
    */
   protected final String  CLASE;

   protected Component[] tabOrder;

   private String titulo;




   /**
    * ruta must not be null, because startsWith is called on it before anything else.
    */
   public AbstractAplDialog(final java.awt.Window padre,final String ruta , final String clase ) {
      super(padre,ModalityType.APPLICATION_MODAL);
      // Runs before CLASE and titulo are assigned and before any component exists. An override
      // must not rely on those fields or widgets.
      iniciarDaos();
      CLASE =clase;
      // When clase is null, titulo stays null, and getHelpButton then uses the general help
      // tooltip key instead of the titled one.
      titulo=(clase==null)?null:Misc.getBundle(clase + "." + TITLE);
      
      if( !ruta.startsWith("jfd")) isFormInJfd=false;
      
      iniciarComponentes(ruta);
      // Fully qualified class names handed to controles as the component types it may switch on
      // and off, for cargandoDatos and ajustarControles. The list is set before iniciarLista so
      // that building the list can use it.
      String[] listaDesactivables={"com.midanix.components.AplBankAccount",
            "com.midanix.components.AplCheckboxList","com.midanix.components.AplComboBox",
            "com.midanix.components.AplDateField","com.midanix.components.AplDecimalField",
            "com.midanix.components.AplDevelopmentField","com.midanix.components.AplImageField",
            "com.midanix.components.table.AplTable","com.midanix.components.AplTextArea",
            "com.midanix.components.AplTextField","com.midanix.components.AplTree",
            "net.atlanticbb.tantlinger.shef.HTMLEditorPane",
            "javax.swing.JButton","javax.swing.JCheckBox","javax.swing.JList",
            "javax.swing.JRadioButton","javax.swing.JPasswordField",
            "javax.swing.JToggleButton"};
      controles.setDesactivables(listaDesactivables);
      controles.iniciarLista();
   }

   public String getClase(){
      return CLASE;
   }

   protected void iniciarDaos(){
   }

   // Getters & Setters

   protected abstract void ayuda();

   public abstract void salir();

   protected abstract Set<ConstraintViolation<?>> validar(final Component componente);

   /**
    * Called from iniciarComponentes while the constructor is still running. An override of
    * createKeyHandler therefore executes before any subclass field initializers.
    */
   protected final KeyListener getKeyHandler() {
      if (keyHandler == null) {
         keyHandler = createKeyHandler();
      }
      return keyHandler;
   }

   protected void setValoresDefecto(){
   }

   public abstract void setFoco();

   protected String getFormatoFecha() {
      return MiscBase.getDateFormat();
   }

   public Estado  getEstado(){
      return estado;
   }

   public ComponentList getControles(){
      return controles;
   }

   protected Permiso getPermiso(){
      return permiso;
   }

   /**
    * Undoes cargandoDatos: it restores the default cursor, puts the status label back in front,
    * and re-enables the controls. It then clears them, so a call after loading leaves an empty,
    * editable form. Enter-based focus movement is also turned on for the content pane.
    */
   protected void ajustarControles(){
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      MiscComponent.setFocusEnter(getContentPane(), true);
      ajustarCarga();
      controles.activar();
      limpiarForm();
   }

   protected void ajustarCarga(){
      // Vaciamos el estado
      lblEstado.setText("");
      // With string painting on, a null string makes JProgressBar show its percentage text again
      // instead of the last loading message.
      pgbCarga.setString(null);
      pgbCarga.setIndeterminate(false);
      // Mostramos la etiqueta de la Barra de Estado
      ((CardLayout) pnlCarga.getLayout()).first(pnlCarga);
   }

   protected FormCreator getFormCreator(){
      return formCreator;
   }

   protected AplValidatorHandler getValidatorHandler(){
      return validatorHandler;
   }

   /**
    * Walks controles in order and resets each one according to its first matching type.
    * JRadioButton and JCheckBox are tested before JToggleButton because both extend it. A radio
    * button that reached the toggle branch would only be deselected, and its group would not be
    * cleared.
    */
   protected void limpiarForm(){
      Object componente;
      JToggleButton.ToggleButtonModel toggleModel;

      for (int i = 0; i < controles.size(); i++) {
         componente=controles.get(i);
         // Plain text components are emptied here. JEditorPane instances are excluded from this
         // branch and go on to the later checks.
         if (componente instanceof JTextComponent &&
               !(componente instanceof JEditorPane)) {
             ((JTextComponent)componente).setText(null);
         } else if (componente instanceof  ELDateField) {
            ((ELDateField)componente).setValue(null);
         } else if (componente instanceof  AplComboBox) {
            ((AplComboBox<?>)componente).setSelectedIndex(-1);
         } else if (componente instanceof JRadioButton){
            // Requires each radio button in controles to belong to a ButtonGroup. Clearing through
            // the group is what lets a grouped set end up with nothing selected.
            toggleModel = (JToggleButton.ToggleButtonModel)((JRadioButton)componente).getModel();
            toggleModel.getGroup().clearSelection();
         } else if (componente instanceof JCheckBox){
            ((JCheckBox)componente).setSelected(false);
         } else if (componente instanceof  JList) {
            ((JList<?>)componente).clearSelection();
         } else if (componente instanceof  AplImageField) {
            ((AplImageField)controles.get(i)).setImageIcon(null,false);
         } else if (componente instanceof JToggleButton) {
            ((JToggleButton)componente).setSelected(false);
         } else if (componente instanceof HTMLEditorPane) {
            ((HTMLEditorPane)componente).setText(null);
         } else if (componente instanceof AplBankAccount) {
            ((AplBankAccount)componente).clear();
         }
      }
   }

   /**
    * Full control allows any state; otherwise only CLAVE and CONSULTA are accepted. For example,
    * without CONTROL_TOTAL a request for EDICION returns false and leaves estado unchanged, with
    * no message, unlike setEstadoApl.
    */
   private boolean setEstadoEstandar(final Estado estado) {
      boolean cambiar=false;
      if( getPermiso()==Permiso.CONTROL_TOTAL || MiscBase.equals(estado,true,CLAVE,CONSULTA))
         cambiar=true;
      if( cambiar )  this.estado = estado;
      return cambiar;
   }

   private boolean setEstadoApl(final Estado estado) {
      // Maps each state to the permission flag it needs: CLAVE and CONSULTA both need CONSULTA,
      // and both edit states need MODIFICACION. The switch covers every Estado value, so it needs
      // no default.
      boolean permitido = switch (estado) {
   case ALTA -> getPermiso().contain(Permiso.ALTA);
   case BAJA -> getPermiso().contain(Permiso.BAJA);
   case CLAVE -> getPermiso().contain(Permiso.CONSULTA);
   case CONSULTA -> getPermiso().contain(Permiso.CONSULTA);
   case EDICION -> getPermiso().contain(Permiso.MODIFICACION);
   case EDICION_CLAVE -> getPermiso().contain(Permiso.MODIFICACION);
   };

      // On success, moving to BAJA also re-enables and clears all controls through
      // ajustarControles. On failure an error dialog is shown and estado is left as it was.
      if(permitido){
         this.estado = estado;
         // Reactiva todos los controles
         if( estado==BAJA ) ajustarControles();
      }else
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.permiso"),
               Misc.getBundle("msg.error"),JOptionPane.ERROR_MESSAGE);
      return permitido;
   }

   /**
    * The global permission type picks the rule. ASWIR checks individual Permiso flags and shows an
    * error when refused; any other type uses the full-control test.
    */
   public boolean setEstado(final Estado estado){
      if(Misc.getPermissionType()==PermissionType.ASWIR)
         return setEstadoApl(estado);
      else
         return setEstadoEstandar(estado);
   }

   protected void setFormCreator(final FormCreator formCreator) {
      this.formCreator = formCreator;
   }

   public void setPermiso(final Permiso permiso){
      this.permiso = permiso;
   }

   protected boolean isAswir(){
      if(Misc.getPermissionType()==PermissionType.ASWIR)
         return true;
      else
         return false;
   }

   // Metodos Privados
   private void iniciarComponentes(final String ruta) {
      // Every step of building the dialog sits in this try. A failure partway leaves later fields,
      // such as btnSalir or pgbCarga, unassigned while the constructor still completes.
      try {
         if(isFormInJfd){
            formCreator = new FormCreator(FormLoader.load(ruta));
            pnlGeneral =(JPanel)formCreator.createPanel();
            pnlCarga = formCreator.getPanel("pnlCarga");
            lblEstado = formCreator.getLabel("lblEstado");
            // Outside ASWIR mode the title label is not looked up and stays null here.
            lblTitulo=isAswir()?formCreator.getLabel("lblTitulo"):null;
         }else{
            pnlGeneral = new JPanel();
            pnlCarga = new JPanel(new CardLayout());
            lblEstado = new JLabel();
            lblTitulo = new JLabel();
         }
         // pnlGeneral carries the key handler, and cargandoDatos moves focus to it. Shortcuts
         // therefore still work while the other controls are disabled.
         pnlGeneral.addKeyListener(getKeyHandler());
         // getHelpButton reads titulo, which the constructor assigns before calling this method.
         btnAyuda= getHelpButton();
         // Hidden when help is off. actionPerformed also checks Misc.isHelp, so a programmatic
         // click does nothing in that case.
         btnAyuda.setVisible(Misc.isHelp());
         // Uses the explicit key "btnSalir.toolTipText", without the CLASE prefix, so every dialog
         // shares one exit tooltip text. It is filled with the key text for action code 1, the
         // code DialogKeyHandler maps to this button.
         btnSalir = getButton("btnSalir", "btnSalir" + PUNTO + TOOL_TIP_TEXT,"salir22",AbstractKeyHandler.getText(1));
         pgbCarga = getProgressBar("pgbCarga");
         pgbCarga.setStringPainted(true);
         // Closing the window does nothing by itself. The listener turns it into a click on
         // btnSalir, so the subclass's salir decides whether and how the dialog closes.
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
         this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
               btnSalir.doClick();
            }
         });

         getContentPane().add(pnlGeneral, BorderLayout.CENTER);
         // Last statement in the try, so any exception raised by the title label happens only
         // after all other setup is done.
         lblTitulo.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD).deriveFont(22f));
      } catch (Exception e) {
         // Los errores relativos a lblTitulo se ignoran
         if (e.getLocalizedMessage().indexOf("lblTitulo") == -1) {
            AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(),
                  Misc.getComponentBundle("msg.errorCargarForm"),JOptionPane.ERROR_MESSAGE);
            AplLogger.LOG.error(e.getLocalizedMessage(),e);
         }
      }
   }

  /**
   * The empty tooltip argument makes getBundle return null at first. The tooltip is then set here:
   * the general help text when there is no title, otherwise the titled help text with the title
   * and key text 4 as parameters.
   */
  private JButton getHelpButton() {
     JButton button = getButton("btnAyuda","","ayuda22");
     if( titulo==null )
        MiscComponent.setToolTip(button, Misc.getBundle("btnAyudaGeneral" + PUNTO + TOOL_TIP_TEXT, AbstractKeyHandler.getText(4)));
     else
        MiscComponent.setToolTip(button, Misc.getBundle("btnAyuda" + PUNTO + TOOL_TIP_TEXT, titulo,AbstractKeyHandler.getText(4)));
     return button;
  }

   @Override
   public void actionPerformed(final ActionEvent e) {
      if (e.getSource() == btnAyuda && Misc.isHelp() ) {
         ayuda();
      } else if (e.getSource() == btnSalir) {
         salir();
      }
   }

   /**
    * In ASWIR mode the bean is named after CLASE; otherwise after the runtime class's simple name,
    * so a subclass Foo loads "Foo".
    */
   protected <T> T getBean(final Class<T> bean){
      return getBean(bean,(Misc.getPermissionType()==PermissionType.ASWIR)?CLASE:getClass().getSimpleName());
   }

   @SuppressWarnings("unchecked")
   public <T> T getBean(final Class<T> bean, final String nombre){
      // Appends the global suffix when one is configured, for example "Foo" with suffix "_x"
      // becomes "Foo_x". The resulting name is kept in ficheroBean.
      ficheroBean=(Misc.getBeanSuffix()==null)?nombre:nombre+Misc.getBeanSuffix();
      return Misc.loadBean(bean,ficheroBean);
   }

   /**
    * Override point for the handler returned by getKeyHandler. It runs only once per dialog,
    * during construction.
    */
   protected DialogKeyHandler createKeyHandler() {
      return new DialogKeyHandler();
   }

//  -------------------------GENERICOS -------------------------------------
   @SuppressWarnings("unchecked")
   public static <T> List<T> cast(final Class<T> clase, final List<?> lista){
       // clase only fixes T at the call site. No element is checked, so a wrong element type
       // surfaces later as a ClassCastException where the element is used.
       return (List<T>) lista;
   }

   @SuppressWarnings("unchecked")
   public static <T> Set<T> castSet(final Class<T> clase, final Object set){
       // The erased cast checks only that the object is a Set. A non-Set throws
       // ClassCastException, which is caught and turned into null; null itself passes through as
       // null.
       try {
         return (Set<T>) set;
      } catch (Exception e) {
         return null;
      }
   }
   //  ----------------------------------GET COMPONENTES ---------------------------------------

   /**
    * Muestra en caso de que no se encuentre disponible la operación.
    */
   public void notImplemented() {
      // Shows the generic "not available" notice from the component bundle, then hands focus back
      // through the subclass's setFoco.
      AplOptionPane.showDialog(this.getContentPane(), Misc.getComponentBundle("msg.noDisponible"),
            Misc.getComponentBundle("msg.informacion"),JOptionPane.INFORMATION_MESSAGE);
      setFoco();
   }

   /**
    * Muestra en caso de que no se encuentre disponible la operación.
    *
    * @param e
    *           Excepción NotImplementedExcepction lanzada.
    */
   public void notImplemented(final NotImplementedException e) {
      // Shows the exception's own message. Unlike the no-argument form, it does not call setFoco
      // afterwards.
      AplOptionPane.showDialog(this.getContentPane(), e.getMessage(),
            Misc.getComponentBundle("msg.informacion"),JOptionPane.INFORMATION_MESSAGE);
   }

   //  -------------------------BOTONES-------------------------------------
   protected JButton getButton(final String btn) {
      // A null tooltip argument means the tooltip is read from the default key
      // CLASE.btn.toolTipText.
      return getButton(btn,null,null);
   }

   protected JButton getButton(final String btn, final String iconName) {
      return getButton(btn,null,iconName);
   }

   /**
    * Text, tooltip and mnemonic are all read from their default keys, for example CLASE.btn.text,
    * CLASE.btn.toolTipText and CLASE.btn.mnemonic.
    */
   protected JButton getTextButton(final String btn, final String iconName, final String ... param){
      return getButton(btn,null,null,null,iconName,true,param);
   }

   protected JButton getTextButton(final String btn,final String text,final String toolTipText,final String mnemonic,final String iconName){
      return getButton(btn,text,toolTipText,mnemonic,iconName,true);
   }

   protected JButton getButton(final String btn, final String toolTipText, final String iconName, final String ... param) {
      return getButton(btn,null,toolTipText,null,iconName,false,param);
   }

   /**
    * Every button factory ends up here. In form mode the name must match a button in the loaded
    * form. iconText decides whether text and mnemonic are set; without it the button shows only
    * its icon and tooltip.
    */
   protected JButton getButton(final String btn, final String text, final String toolTipText, final String mnemonic, final String iconName, final boolean iconText, final String ... param){
      JButton button;
      if(isFormInJfd)
         button =formCreator.getButton(btn);
      else
         button =new JButton();
      // Each text argument follows the getBundle rule: null uses the default key built from btn,
      // an empty string yields null so nothing is shown, and anything else is used as an explicit
      // key.
      MiscComponent.setToolTip(button, getBundle(toolTipText, btn, TOOL_TIP_TEXT, param));
      if(iconText){
         button.setText(getBundle(text, btn, TEXT, param));
         // The mnemonic character is derived by Misc.getMnemonic from the resolved bundle text,
         // not from the button label.
         button.setMnemonic(Misc.getMnemonic(getBundle(mnemonic, btn, MNEMONIC, param)));
      }
      MiscComponent.setButtonIcon(button, iconName);
      button.addKeyListener(getKeyHandler());
      // Registers this dialog as the listener, so btnAyuda and btnSalir clicks reach
      // actionPerformed. Subclasses must add their own listeners for other buttons.
      button.addActionListener(this);
      button.setCursor(new Cursor(Cursor.HAND_CURSOR));
      return button;
   }

   // ----------------------- ToggleButton -----------------------------------
   protected JToggleButton getToggleButton(final String btn, final String toolTipText, final String iconName, final String ... param) {
      return getToggleButton(btn,null,toolTipText,null,iconName,false,param);
   }

   protected JToggleButton getToggleButton(final String btn,final String text,final String toolTipText,final String mnemonic,final String iconName){
      return getToggleButton(btn,text,toolTipText,mnemonic,iconName,true);
   }

   /**
    * Same construction as getButton, except that no hand cursor is set on toggle buttons.
    */
   protected JToggleButton getToggleButton(final String btn,final String text,final String toolTipText,final String mnemonic,final String iconName,final boolean iconText,final String ... param){
      JToggleButton toggleButton;
      if(isFormInJfd)
         toggleButton =formCreator.getToggleButton(btn);
      else
         toggleButton =new JToggleButton();
      MiscComponent.setToolTip(toggleButton, getBundle(toolTipText, btn, TOOL_TIP_TEXT, param));
      if(iconText){
         toggleButton.setText(getBundle(text, btn, TEXT, param));
         toggleButton.setMnemonic(Misc.getMnemonic(getBundle(mnemonic, btn, MNEMONIC, param)));
      }
      MiscComponent.setButtonIcon(toggleButton, iconName);
      toggleButton.addKeyListener(getKeyHandler());
      toggleButton.addActionListener(this);
      return toggleButton;
   }

   // ----------------------- CheckBox -----------------------------------
   protected JCheckBox getCheckBox(final String chk) {
      return getCheckBox(chk,null);
   }

   protected JCheckBox getCheckBox(final String chk,final String text,final String ... param){
      JCheckBox checkBox;
      if(isFormInJfd)
         checkBox =formCreator.getCheckBox(chk);
      else
         checkBox =new JCheckBox();
      // The checkbox text is always resolved: a null text argument reads CLASE.chk.text.
      checkBox.setText(getBundle(text, chk, TEXT, param));
      checkBox.addKeyListener(getKeyHandler());
      checkBox.addActionListener(this);
      return checkBox;
   }

   // ----------------------- AplBankAccount -----------------------------------
   protected AplBankAccount getBankAccount(final String tex,
         final String[] toolTipText, final String btn,
         final String btnToolTipText, final String iconName, final String ... param) {
      AplBankAccount bankAccount;
      if(isFormInJfd)
         bankAccount=(AplBankAccount)formCreator.getComponent(tex);
      else
         bankAccount=new AplBankAccount();
      // The tooltip array is passed straight to the component and is not resolved through the
      // bundle. Only the embedded button's tooltip is looked up, under a key built from btn.
      bankAccount.setToolTipText(toolTipText);
      // The embedded button receives the shared key handler and this dialog as its listener, like
      // the buttons built by getButton.
      bankAccount.initButton(getBundle(btnToolTipText, btn,TOOL_TIP_TEXT, param),
            iconName, getKeyHandler(), this);
      bankAccount.addKeyListener(getKeyHandler());
      bankAccount.setInputVerifier(validatorHandler);
      return bankAccount;
   }

   //  -------------------------LIST/TREE/TABLE-------------------------------------
   protected <T> AplCheckboxList<T> getCheckboxList(final String lis, final int selectionMode, final String toolTipText, final String ... param) {
      // In form mode the component named lis must itself be an AplCheckboxList for the cast below
      // to succeed.
      JList<?> myList ;
      if(isFormInJfd)
         myList =formCreator.getList(lis);
      else
         myList =new AplCheckboxList<T>();
      // Without a form the list created above is an AplCheckboxList, so this cast holds.
      AplCheckboxList<T> list=(AplCheckboxList<T>) myList;
      list.setSelectionMode(selectionMode);
      MiscComponent.setToolTip(list, getBundle(toolTipText, lis, TOOL_TIP_TEXT, param));
      list.addKeyListener(getKeyHandler());
      return list;
   }

   protected <T> AplComboBox<T> getComboBox(final String cmb) {
      return getComboBox(cmb,null,false,null);
   }

   protected <T> AplComboBox<T> getComboBox(final String cmb, final T[] values) {
      return getComboBox(cmb, values,false,null);
   }

   protected <T> AplComboBox<T> getComboBox(final String cmb, final String toolTipText) {
      return getComboBox(cmb,null,false, toolTipText);
   }

   protected <T> AplComboBox<T> getComboBox(final String cmb, final T[] values, final String toolTipText) {
      return getComboBox(cmb, values,false, toolTipText);
   }

   protected <T> AplComboBox<T> getComboBox(final String cmb, final T[] values, final boolean reverse, final String toolTipText, final String ... param){
      AplComboBox<T> comboBox;
      if(isFormInJfd)
         comboBox =(AplComboBox<T>)formCreator.getComboBox(cmb);
      else
         comboBox =new AplComboBox<>();
      // A null values array keeps whatever model the form or the new combo already has. Otherwise
      // the model is replaced.
      if(values!=null){
         if(reverse)
            Collections.reverse(Arrays.asList(values));
         comboBox.setModel(new DefaultComboBoxModel<>(values));
      }
      MiscComponent.setToolTip(comboBox, getBundle(toolTipText, cmb, TOOL_TIP_TEXT, param));
      comboBox.addKeyListener(getKeyHandler());
      return comboBox;
   }

   protected AplDateField getDateField(final String tex, final AplLabel lbl) {
      return getDateField(tex, lbl, null);
   }

   protected AplDateField getDateField(final String tex, final AplLabel lbl,final String toolTipText, final String ... param) {
      AplDateField dateField;
      if(isFormInJfd)
         dateField =(AplDateField)formCreator.getComponent(tex);
      else
         dateField =new AplDateField();
      // The date pattern comes from getFormatoFecha, which subclasses may override. The label,
      // when given, is attached to the inner text field so its mnemonic focuses typing.
      dateField.setPattern(getFormatoFecha());
      if (lbl != null) {
         lbl.setLabelFor(dateField.getTextField());
      }
      MiscComponent.setToolTip(dateField, getBundle(toolTipText, tex, TOOL_TIP_TEXT, param));
      dateField.addKeyListener(getKeyHandler());
      dateField.setInputVerifier(validatorHandler);
      return dateField;
   }

   protected AplDecimalField getDecimalField(final String tex, final Class<?> clase,
         final String campo) {
      return getDecimalField(tex,clase,campo,null);
   }

   protected AplDecimalField getDecimalField(final String tex, final String toolTipText, final String ... param) {
      return getDecimalField(tex,null,null,toolTipText,param);
   }

   protected AplDecimalField getDecimalField(final String tex, final Class<?> clase,
         final String campo,final String toolTipText, final String ... param) {
      AplDecimalField decimalField;
      if(isFormInJfd)
         decimalField =(AplDecimalField)formCreator.getComponent(tex);
      else
         decimalField =new AplDecimalField();
      MiscComponent.setToolTip(decimalField, getBundle(toolTipText, tex, TOOL_TIP_TEXT, param));
      decimalField.addKeyListener(getKeyHandler());
      decimalField.setInputVerifier(validatorHandler);
      // A display format is applied only when a field name is given. The tooltip-only overload
      // passes null, so those fields keep their default format.
      if( campo!=null )
         decimalField.setFormat(clase,campo);
      return decimalField;
   }

   protected AplDevelopmentField getDevelopmentField(final String tex,
         final DevelopmentFieldType tipoCampo, final String toolTipText, final String ... param) {
      AplDevelopmentField developmentField;
      if(isFormInJfd)
         developmentField =(AplDevelopmentField)formCreator.getTextField(tex);
      else
         developmentField =new AplDevelopmentField();
      developmentField.setDevelopment(tipoCampo);
      MiscComponent.setToolTip(developmentField, getBundle(toolTipText, tex, TOOL_TIP_TEXT, param));
      developmentField.addKeyListener(getKeyHandler());
      developmentField.setInputVerifier(validatorHandler);
      return developmentField;
   }

   protected HTMLEditorPane getHtmlEditorPane(final String html,final String toolTipText, final String ... param) {
      return getHtmlEditorPane(html,null,null,toolTipText,param);
   }

   protected HTMLEditorPane getHtmlEditorPane(final String html, final Class<?> clase,
         final String campo, final String toolTipText, final String ... param) {
      HTMLEditorPane htmlEditorPane;
      if(isFormInJfd)
         htmlEditorPane=(HTMLEditorPane)formCreator.getComponent(html);
      else
         htmlEditorPane=new HTMLEditorPane();
      MiscComponent.setToolTip(htmlEditorPane, getBundle(toolTipText, html, TOOL_TIP_TEXT, param));
      htmlEditorPane.addKeyListener(getKeyHandler());
      // Validation is attached only when a clase is supplied. The tooltip-only overload passes
      // null, so those editors are never verified.
      if( clase!=null )
         htmlEditorPane.setInputVerifier(validatorHandler);
      return (HTMLEditorPane)htmlEditorPane;
   }

   protected AplImageField getImageField(final String img) {
      return getImageField(img,null);
   }

   protected AplImageField getImageField(final String img, final String toolTipText, final String ... param) {
      AplImageField imageField;
      if(isFormInJfd)
         imageField =(AplImageField)formCreator.getComponent(img);
      else
         imageField =new AplImageField();
      MiscComponent.setToolTip(imageField, getBundle(toolTipText, img, TOOL_TIP_TEXT, param));
      // Gives the image field a reference back to this dialog.
      imageField.setForm(this);
      return imageField;
   }

   protected AplLabel getLabel(final String lbl) {
      return getLabel(lbl,null);
   }

   protected AplLabel getLabel(final String lbl,final String text, final String ... param) {
      AplLabel label=null;
      if(isFormInJfd)
         label =(AplLabel)formCreator.getLabel(lbl);
      else
         label =new AplLabel();
      // Label text is always resolved; with a null text argument it comes from CLASE.lbl.text.
      label.setText(getBundle(text, lbl, TEXT,param));
      return label;
   }

   protected <T> JList<T> getList(final String lis, final int selectionMode) {
      return getList(lis, selectionMode, null,null);
   }

   protected <T> JList<T> getList(final String lis, final int selectionMode,
         final String toolTipText) {
      return getList(lis, selectionMode, toolTipText,null);
   }

   protected <T> JList<T> getList(final String lis, final int selectionMode,
         final String toolTipText, final ListCellRenderer<T> listCellRenderer,final String ... param) {
      JList<T> list;
      if(isFormInJfd)
         list =formCreator.getList(lis);
      else
         list =new JList<>();
      list.setSelectionMode(selectionMode);
      MiscComponent.setToolTip(list, getBundle(toolTipText, lis, TOOL_TIP_TEXT, param));
      list.addKeyListener(getKeyHandler());
      // Without a renderer, the list keeps the renderer it already has.
      if (listCellRenderer != null) {
         list.setCellRenderer(listCellRenderer);
      }
      return list;
   }

   protected JPanel getPanel(final String pnl) {
      return getPanel(pnl,null);
   }

   protected JPanel getPanel(final String pnl, final String titulo,final String ... param) {
      JPanel panel;
      if(isFormInJfd)
         panel =formCreator.getPanel(pnl);
      else
         panel =new JPanel();

      TitledBorder tb = null;

      // Only a TitledBorder, or a CompoundBorder whose outer border is a TitledBorder, gets a
      // translated title. Panels with any other border are returned unchanged.
      if (panel.getBorder() instanceof TitledBorder) {
         tb = (TitledBorder) panel.getBorder();
      } else if (panel.getBorder() instanceof CompoundBorder) {
         // Assumes the outer border of a compound border is the titled one; any other outer border
         // type fails this cast.
         tb = (TitledBorder) ((CompoundBorder) panel.getBorder())
         .getOutsideBorder();
      }
      if (tb != null) {
         // With a null title argument the key is CLASE.pnl.title. The title is also recoloured and
         // set in bold.
         tb.setTitle(getBundle(titulo, pnl, TITLE,param));
         tb.setTitleColor(MiscComponent.getTitleColor());
         tb.setTitleFont(UIManager.getFont("TitledBorder.font").deriveFont(
               Font.BOLD));
      }
      return panel;
   }

   /**
    * Builds a fresh panel instance from the form by name rather than returning an existing one.
    * Any failure during creation yields null, so callers must check the result.
    */
   protected JPanel createPanel(final String pnl){
      try {
         if(isFormInJfd)
            return (JPanel)formCreator.create(pnl);
         else
            return new JPanel();
      } catch (Exception e) {
         return null;
      }
   }

   protected JProgressBar getProgressBar(final String pgb) {
      if(isFormInJfd)
         return formCreator.getProgressBar(pgb);
      else
         return new JProgressBar();
   }

   protected JRadioButton getRadioButton(final String rad, final Object opcion) {
      return getRadioButton(rad,opcion,null);
   }

   protected JRadioButton getRadioButton(final String rad, final Object opcion,final String text,final String ... param) {
      JRadioButton radioButton;
      if(isFormInJfd)
         radioButton =formCreator.getRadioButton(rad);
      else
         radioButton =new JRadioButton();
      // The option object is kept under the client property key "", so code reading a radio's
      // value must use that same key.
      radioButton.putClientProperty("", opcion);
      radioButton.setText(getBundle(text, rad, TEXT,param));
      radioButton.addKeyListener(getKeyHandler());
      return radioButton;
   }

   protected JScrollPane getScrollPane(final String scr){
      if(isFormInJfd)
         return formCreator.getScrollPane(scr);
      else
         return new JScrollPane();
   }

   protected JSlider getSlider(final String sld, final String toolTipText, final String ... param){
      // Defaults to a range of 0 to 100 starting at 50.
      return getSlider(sld,toolTipText,0,100,50,param);
   }

   protected JSlider getSlider(final String sld, final String toolTipText, final int min, final int max, final String ... param){
      // Starts at the integer midpoint: min 10 and max 21 give (10+21)/2 = 15.
      return getSlider(sld,toolTipText,min,max,(min+max)/2,param);
   }

   protected JSlider getSlider(final String sld, final String toolTipText, final int min, final int max, final int value, final String ... param){
      JSlider slider;
      if(isFormInJfd)
         slider =formCreator.getSlider(sld);
      else
         slider =new JSlider();
      MiscComponent.setToolTip(slider, getBundle(toolTipText, sld, TOOL_TIP_TEXT, param));
      slider.setMinimum(min);
      slider.setMaximum(max);
      slider.setValue(value);
      slider.setPaintLabels(true);
      slider.setPaintTicks(true);
      slider.addKeyListener(getKeyHandler());
      return slider;
   }

   protected AplSpinner getSpinner(final String spn, final int value, final int min, final int max) {
      return getSpinner(spn, value, min, max,null);
   }

   protected AplSpinner getSpinner(final String spn, final int value, final int min, final int max, final String toolTipText, final String ... param){
      AplSpinner spinner =(isFormInJfd)?(AplSpinner)formCreator.getSpinner(spn):new AplSpinner();
      // SpinnerNumberModel throws IllegalArgumentException if value lies outside min..max.
      spinner.setModel(new SpinnerNumberModel(value,min,max,1));
      MiscComponent.setToolTip(spinner, getBundle(toolTipText, spn, TOOL_TIP_TEXT, param));
      spinner.addKeyListener(getKeyHandler());
      return spinner;
   }

   protected JTabbedPane getTabbedPane(final String tbp) {
      JTabbedPane tabbedPane;
      if(isFormInJfd)
         tabbedPane =formCreator.getTabbedPane(tbp);
      else
         tabbedPane =new JTabbedPane();
      tabbedPane.addKeyListener(getKeyHandler());
      return tabbedPane;
   }

   protected void iniciarTab(final JTabbedPane tbp, final int tab, final String panel){
      iniciarTab(tbp, tab, panel, null, null);
   }

   protected void iniciarTab(final JTabbedPane tbp, final int tab, final String panel, final String titulo, final String mnemonic, final String ... param){
      // Title and mnemonic default to CLASE.panel.title and CLASE.panel.mnemonic. The tab index
      // must already exist in tbp.
      tbp.setTitleAt(tab, getBundle(titulo, panel, TITLE, param));
      tbp.setMnemonicAt(tab, Misc.getMnemonic(getBundle(mnemonic, panel, MNEMONIC, param)));
   }

   protected JPasswordField getPasswordField(final String tex) {
      return getPasswordField(tex,null);
   }

   protected JPasswordField getPasswordField(final String tex, final String toolTipText, final String ... param) {
      JPasswordField passwordField;
      if(isFormInJfd)
         passwordField =formCreator.getPasswordField(tex);
      else
         passwordField =new JPasswordField();
      MiscComponent.setToolTip(passwordField, getBundle(toolTipText, tex, TOOL_TIP_TEXT, param));
      passwordField.addKeyListener(getKeyHandler());
      return passwordField;
   }

   protected AplTable getTable(final String tbl){
      AplTable table;
      if(isFormInJfd)
         table =(AplTable)formCreator.getTable(tbl);
      else
         table =new AplTable();
      table.addKeyListener(getKeyHandler());
      return table;
   }

   protected AplTextArea getTextArea(final String tex) {
      return getTextArea(tex,null,null,null);
   }

   protected AplTextArea getTextArea(final String tex,final String toolTipText) {
      return getTextArea(tex,null,null,toolTipText);
   }

   protected AplTextArea getTextArea(final String tex, final Class<?> clase,
         final String campo){
      return getTextArea(tex,clase,campo,null);
   }

   @SuppressWarnings("deprecation")
   protected AplTextArea getTextArea(final String tex, final Class<?> clase,
         final String campo,final String toolTipText, final String ... param) {
      AplTextArea textArea;
      if(isFormInJfd)
         textArea =(AplTextArea)formCreator.getTextArea(tex);
      else
         textArea =new AplTextArea();
      MiscComponent.setToolTip(textArea, getBundle(toolTipText, tex, TOOL_TIP_TEXT, param));
      textArea.addKeyListener(getKeyHandler());
      // Document rules and validation apply only when a clase is given; otherwise the area accepts
      // free text and is never verified.
      if( clase!=null ){
         textArea.setDocument(clase,campo);
         textArea.setInputVerifier(validatorHandler);
      }
      // Follows the global corrector flag at creation time. Unregistering in the other branch
      // means a component built while the flag is off does not keep a checker.
      if (isCorrector()) {
         SpellChecker.register(textArea);
         SpellChecker.enablePopup(textArea, false, true);
      } else {
         SpellChecker.unregister(textArea);
      }
      return textArea;
   }

   protected AplTextField getTextField(final String tex) {
      // The short overloads default ortografia to true, so plain text fields take part in spell
      // checking whenever the global corrector flag is on.
      return getTextField(tex,null,null,null,null,null,null,true);
   }

   protected AplTextField getTextField(final String tex,final String toolTipText, final String ... param) {
      return getTextField(tex,null,null,null,null,null,toolTipText,true,param);
   }

   protected AplTextField getTextField(final String tex,final boolean ortografia) {
      return getTextField(tex,null,null,null,null,null,ortografia);
   }

   protected AplTextField getTextField(final String tex,final String toolTipText,final boolean ortografia, final String ... param) {
      return getTextField(tex,null,null,null,null,null,toolTipText,ortografia,param);
   }

   protected AplTextField getTextField(final String tex, final Class<?> clase,
         final String campo, final DocumentType  tipoDocumento) {
      return getTextField(tex,clase,campo,tipoDocumento,null,null,null,true);
   }

   protected AplTextField getTextField(final String tex, final Class<?> clase,
         final String campo, final DocumentType  tipoDocumento,final String toolTipText, final String ... param) {
      return getTextField(tex,clase,campo,tipoDocumento,null,null,toolTipText,true,param);
   }

   protected AplTextField getTextField(final String tex, final Class<?> clase,
         final String campo, final DocumentType  tipoDocumento,final String toolTipText,final boolean ortografia) {
      return getTextField(tex,clase,campo,tipoDocumento,null,null,toolTipText,ortografia);
   }

   protected AplTextField getTextField(final String tex, final Class<?> clase,
         final String campo, final DocumentType  tipoDocumento,final List<String> list,
         final String toolTipText, final String ... param) {
      return getTextField(tex,clase,campo,tipoDocumento,null,list,toolTipText,true,param);
   }

   protected AplTextField getTextField(final String tex, final Class<?> clase,
         final String campo1, final DocumentType  tipoDocumento, final String campo2,
         final String toolTipText) {
      return getTextField(tex,clase,campo1,tipoDocumento,campo2,null,toolTipText,true);
   }

   protected AplTextField getTextField(final String tex, final Class<?> clase,
         final String campo, final DocumentType  tipoDocumento,final List<String> list,
         final String toolTipText,final boolean ortografia, final String ... param) {
      return getTextField(tex,clase,campo,tipoDocumento,null,list,toolTipText,ortografia,param);
   }

   protected AplTextField getTextField(final String tex, final Class<?> clase,
         final String campo1, final DocumentType  tipoDocumento, final String campo2,
         final List<String> list,final String toolTipText,final boolean ortografia, final String ... param) {
      AplTextField textField;
      if(isFormInJfd)
        textField =(AplTextField)formCreator.getTextField(tex);
      else
        textField =new AplTextField();
      MiscComponent.setToolTip(textField, getBundle(toolTipText, tex, TOOL_TIP_TEXT, param));
      textField.addKeyListener(getKeyHandler());
      // Without a clase the field gets no document type and no verifier.
      if( clase!=null ){
         // With a single field name, campo1 and the optional list define the field.
         if(campo2==null){
            textField.setDocumentType(clase,campo1,tipoDocumento,list);
         }else{
            // With a second field name, the global search mode picks the binding. Search by
            // description binds campo2 as TEXT and passes true only when the requested type is
            // NUMERIC; otherwise the field binds campo1 with the requested type.
            if(MiscComponent.isSearchByDescription()){
               textField.setDocumentType(clase,campo2,DocumentType.TEXT,
                     (tipoDocumento==DocumentType.NUMERIC)?true:false);
            }else{
               textField.setDocumentType(clase,campo1,tipoDocumento);
            }
         }
         textField.setInputVerifier(validatorHandler);
      }
      // Spell checking needs both the global flag and ortografia; either being false leaves the
      // field unregistered.
      if (isCorrector() && ortografia) {
         SpellChecker.register(textField);
         SpellChecker.enablePopup(textField, false, true);
      } else {
         SpellChecker.unregister(textField);
      }
      return textField;
   }

   protected JTree getTree(final String tre,final int treeSelectionModel){
      JTree tree;
      if(isFormInJfd)
         tree =formCreator.getTree(tre);
      else
         tree =new JTree();
      // treeSelectionModel must be a TreeSelectionModel mode constant.
      tree.getSelectionModel().setSelectionMode(treeSelectionModel);
      tree.addKeyListener(getKeyHandler());
      // Clears whatever model the form or the constructor supplied, so the tree starts empty until
      // the caller sets a model.
      tree.setModel(null);
      return tree;
   }

   // -------------------------------------GENERALES--------------------------------------

   protected String getBundle(final String ruta, final String componente, final String atributo, final String[] param){
      // Three cases: null builds CLASE.componente.atributo, for example "Foo.btnX.text"; an empty
      // string returns null; anything else is used as the full key. param fills placeholders in
      // every case.
      if (ruta==null)
         return Misc.getBundle(CLASE + PUNTO + componente + PUNTO + atributo, param);
      else if (ruta.equals(""))
         return null;
      else
         return Misc.getBundle(ruta,param);
   }

   protected void cargandoDatos(final String texto) {
      // If the progress bar's container has no width yet, for example before layout, the method
      // returns with nothing changed. Controls stay enabled and the cursor is not switched.
      if( pgbCarga.getParent().getSize().width==0 ) return; // No ejecuta el código

      // Poner Barra Progreso-Etiqueta Estado en Modo Indeterminado
      pgbCarga.setIndeterminate(true);
      // Widens the bar to two thirds of its container, for example 600 pixels gives 400, and keeps
      // its height.
      pgbCarga.setPreferredSize(new Dimension((pgbCarga.getParent().getSize().width*2)/3, pgbCarga.getPreferredSize().height));
      // The three keyword texts are translated through the component bundle; null or any other
      // text is shown as passed.
      if ( texto!=null && (BORRAR.equals(texto) || CARGAR.equals(texto) || GUARDAR.equals(texto)) )
         pgbCarga.setString(Misc.getComponentBundle(texto));
      else
         pgbCarga.setString(texto);
      // Mostramos la Barra de Progreso
      ((CardLayout) pnlCarga.getLayout()).last(pnlCarga);
      // Deshabilitamos los controles Componentes
      controles.desactivar();
      // Establecer Cursor Espera
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Damos el foco al JDialog
      pnlGeneral.requestFocus();
   }

   /**
    * Without a text, the bar shows null as its string, which with string painting means its
    * percentage text.
    */
   protected void cargandoDatos() {
      cargandoDatos(null);
   }

   public String getTitulo() {
      return titulo;
   }

   public void setTitulo(final String titulo) {
      this.titulo = titulo;
      // Always uses the titled help tooltip key, even when titulo is null.
      MiscComponent.setToolTip(btnAyuda, Misc.getBundle("btnAyuda"+ PUNTO + TOOL_TIP_TEXT, titulo,AbstractKeyHandler.getText(4)));
   }

   public JLabel getLblTitulo() {
      return lblTitulo;
   }

   public static boolean isCorrector() {
      return corrector;
   }

   public static void setCorrector(boolean corrector) {
      AbstractAplDialog.corrector = corrector;
   }

   protected void setFocusTraversalPolicy(final Component[] tabOrder){
      // The same array is also kept in tabOrder, so later changes to its elements are visible
      // through both.
      super.setFocusTraversalPolicy(new CustomFocusPolicy(tabOrder));
      this.tabOrder=tabOrder;
   }

   protected void setSelectedFile(final JFileChooser dialogo, final String fichero){
      setSelectedFile(dialogo,fichero,false);
   }

   protected void setSelectedFile(final JFileChooser dialogo, final String ruta, final boolean importar ){
      // A null path leaves the chooser untouched.
      if( ruta==null ) return; // No hacer nada

      File fichero=new File(ruta);
      // A directory becomes the current folder. A file with a dot in its name loses its extension
      // unless importar is set: "/a/report.pdf" becomes "/a/report". Because the name has a dot,
      // the last dot in the path lies in the name.
      if( fichero.isDirectory() )
         dialogo.setCurrentDirectory(fichero);
      else if( fichero.getName().lastIndexOf('.')!=-1 && !importar )
         dialogo.setSelectedFile(new File(fichero.getPath().substring(0,fichero.getPath().lastIndexOf('.'))));
      else
         dialogo.setSelectedFile(fichero);
   }

   protected String getSelectedFile(final JFileChooser dialogo, final String ext){
      // Requires a selected file in the chooser.
      File fichero=dialogo.getSelectedFile();
      // Adds an extension only when the name has none: "out" with "csv" becomes "out.csv", while
      // "out.txt" is returned unchanged even if ext differs.
      if( fichero.getName().lastIndexOf('.')==-1 )
         return Misc.buildString(fichero.getPath(),PUNTO,ext);
      else
         return fichero.getPath();
   }

   protected void setFileFilters(final JFileChooser dialogo,
         final LinkedHashMap<String,String[]> filtros, final String defecto){
      // Filters are added in the map's insertion order. The one whose description equals defecto
      // becomes the selected filter, and the accept-all entry is removed afterwards.
      for (String filtro:filtros.keySet()){
         setFileFilter(dialogo,filtro,filtros.get(filtro),defecto);
      }
      dialogo.setAcceptAllFileFilterUsed(false);
   }

   protected void setFileFilter(final JFileChooser dialogo, final String descripcion, final String filtro){
      // Passing the description as the default makes this new filter the chooser's current one.
      setFileFilter(dialogo,descripcion,new String[]{filtro},descripcion);
      dialogo.setAcceptAllFileFilterUsed(false);
   }

   protected void setFileFilter(final JFileChooser dialogo, final String descripcion, final String[] filtros){
      setFileFilter(dialogo,descripcion,filtros,descripcion);
      dialogo.setAcceptAllFileFilterUsed(false);
   }

   private void setFileFilter(final JFileChooser dialogo, final String descripcion,
         final String[] filtros,final String defecto){
      FileNameExtensionFilter aux=new FileNameExtensionFilter(descripcion,filtros);
      dialogo.addChoosableFileFilter(aux);
      // Description and default are compared with equals, so descripcion must not be null.
      if( descripcion.equals(defecto) ) dialogo.setFileFilter(aux);
   }

   /**
    * Inner class, so it acts on this dialog's buttons and on dispose. It is installed through
    * getKeyHandler on every component built here.
    */
   protected class DialogKeyHandler extends AbstractKeyHandler {

      protected DialogKeyHandler() {
      }

      /** Para los escuchadores de las subclases; el diálogo es el que contiene a la clase. */
      protected DialogKeyHandler(final AbstractAplDialog dialogo) {
      }

      @Override
      public void keyPressed(final KeyEvent e) {
         // getAction turns the modifiers and key code into an action code; -1 means the key has no
         // action.
         final int action=getAction(e.getModifiersEx(),e.getKeyCode());

         switch(action) {
         case -1:      // Sin acción asociada
            return;
         case 0:
            // Code 0 disposes the dialog directly and skips salir. Code 1 goes through the exit
            // button, and therefore through salir.
            dispose();
            break;
         case 1:
            btnSalir.doClick();
            break;
         case 4:
            btnAyuda.doClick();
            break;
         // Unmapped codes return without consuming, so the key still reaches other listeners. Only
         // the handled codes reach e.consume below.
         default:      // No hace nada
            return;
         }

         // Consume el evento
         e.consume();
      }
   }

   /**
    * Attached to fields by the factories above. Returning false keeps focus in the field, per
    * InputVerifier.
    */
   protected class AplValidatorHandler extends InputVerifier {
      @Override
      public boolean verify(final JComponent input) {
         // Components that are not a JTextComponent skip the empty-text check and the selection.
         JTextComponent comp=(input instanceof JTextComponent)?(JTextComponent)input:null;
         // An empty or null text passes without calling validar, so blank text components are
         // never rejected here.
         if( comp!=null && (comp.getText()==null || comp.getText().isEmpty()) ) return true;
         Set<ConstraintViolation<?>> set=validar(input);
         if (set!=null && !set.isEmpty()){
            // The message starts with the component's tooltip text. One violation gives "Name:
            // msg\n"; two give "Name:\n- a\n- b\n".
            StringBuilder s = new StringBuilder(input.getToolTipText()).
                  append((set.size()==1)?DOS_PUNTOS:":\n");

            for(ConstraintViolation<?> cv:set){
               if( set.size()>1 ) s.append("- ");
               s.append(cv.getMessage()).append("\n");
            }
            AplOptionPane.showDialog(AbstractAplDialog.this.getContentPane(),
                  s,Misc.getComponentBundle("msg.error"),
                  JOptionPane.ERROR_MESSAGE,false);
            // Selects the rejected text so the user can type over it straight away.
            if( comp!=null ) comp.selectAll();
            return false;
         }
         return true;
      }
   }
}
