/*
 * Swing search dialog over groups that works in two modes, chosen by the ids list given to the
 * constructor. With no list it is a plain search: the user filters by description and an optional
 * users flag, and the caller reads one row back through getGrupo. With a list it becomes a
 * multi-select picker: the search controls are hidden, the search runs at start, and rows whose id
 * is in the list come pre-ticked. A header check box ticks or clears every row, and
 * getGruposSeleccionados returns the ticked groups only after Aceptar was pressed. Each row keeps
 * its group id in a hidden column, and entities are reloaded from the repository on demand.
 */
package com.midanix.tcap.gui.busquedas;

import com.midanix.base.model.FindValue;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.dto.GrupoDto;
import com.midanix.tcap.gui.beans.BuscarGruposBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BuscarGrupos extends AbstractAplSearch<AplTextField> {

  private static final long serialVersionUID = -4566755967428671078L;

  /**
   * Model column indexes: column 0 holds the row number, SELECCIONAR the Boolean tick and ID the
   * group id used to reload entities.
   */
  private static final int SELECCIONAR = 1;
  private static final int GRUPO = 2;
  private static final int NOMBRE = 3;
  private static final int USUARIO = 4;
  private static final int COORDINADOR = 5;
  private static final int ID = 6;

  @Autowired
  private GrupoRepository grupoRepository;
  private JButton btnAceptar;
  private JCheckBox chkUsuarios;
  /**
   * Created during field initialization, right after the superclass constructor returns, so
   * tblResultado must already exist by then.
   */
  private final CheckBoxHeaderRenderer checkBoxHeaderRenderer = new CheckBoxHeaderRenderer();
  private final CheckBoxItemHandler checkBoxItemHandler = new CheckBoxItemHandler();
  /**
   * Null selects plain search mode; non-null selects multi-select mode and lists the ids to tick
   * on load.
   */
  private final List<Long> ids;
  /**
   * Set only by Aceptar, and checked by getGruposSeleccionados.
   */
  private boolean aceptar = false;

  public BuscarGrupos(final Window padre, final List<Long> ids) {
    super(padre, "jfd/BuscarGrupos.jfd", "BuscarGrupos", null, false, false, true);
    this.ids = ids;
    setTextos(new String[] {"lblGrupo.text", "lblNombre.text", "Grupos.texNombre.toolTipText", null, null, null});
    iniciarComponentes();
    setFocusTraversalPolicy(new java.awt.Component[] {texDescripcion, chkUsuarios});
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    super.actionPerformed(e);
    if (e.getSource() == btnAceptar) {
      btnAceptarActionPerformed();
    }
  }

  @Deprecated
  @Override
  public FindValue getFindValue() {
    return null;
  }

  public Grupo getGrupo() {
    // Reloads the entity by the hidden id of the selected row; null with no selection or when the
    // id no longer matches a group.
    return tblResultado.getSelectedRow() == -1 ? null :
        grupoRepository.findById((Long)modeloTabla.getValueAt(tblResultado.getSelectedRow(), ID)).orElse(null);
  }

  public List<Grupo> getGruposSeleccionados() {
    // Closing without Aceptar yields null, which callers can tell apart from the empty list
    // returned when Aceptar is pressed with nothing ticked.
    if (!aceptar) {
      return null;
    }
    final List<Grupo> grupos = new ArrayList<>();
    for (int i = 0; i < tblResultado.getRowCount(); i++) {
      if (isSeleccionar(i)) {
        // A ticked group that is missing from the repository adds a null entry.
        grupos.add(grupoRepository.findById(getId(i)).orElse(null));
      }
    }
    return grupos;
  }

  @Override
  public void setFoco() {
    texDescripcion.requestFocus();
  }

  @Override
  protected void ajustarControles() {
    super.ajustarControles();
    // The status shows the row total, e.g. 12 rows fill totalGrupos with "12"; no rows clears it.
    lblEstado.setText(tblResultado.getRowCount() == 0 ? null : Misc.getBundle("totalGrupos", String.valueOf(tblResultado.getRowCount())));
  }

  @Override
  protected void ayuda() {
    AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
  }

  @Override
  protected List<GrupoDto> buscarResultados() {
    // The last argument is the same flag that shows the user and coordinator columns, so the query
    // and the visible columns agree.
    return grupoRepository.findGruposBusqueda(texDescripcion.getText(), null, null, chkUsuarios.isSelected());
  }

  @Override
  protected void buscarUltimaPagina() {
  }

  @Override
  protected void cargarParametros() {
    final BuscarGruposBean bean = getBean(BuscarGruposBean.class);
    texDescripcion.setText(bean.getDescripcion());
    // Selection mode always starts with the users flag off, whatever was saved.
    chkUsuarios.setSelected(ids != null ? false : bean.isUsuarios());
    // Zero widths hide columns: the first shows only in selection mode, the fourth and fifth only
    // when chkUsuarios is ticked, and the last never; e.g. plain mode without users gives {0, 15,
    // 50, 0, 0, 0}.
    MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] {ids != null ? 5 : 0, 15, 50, chkUsuarios.isSelected() ? 15 : 0, chkUsuarios.isSelected() ? 15 : 0, 0});
    // Selection mode hides the search controls, since its results come from the automatic search
    // in init, and hooks the tick editor so the header check box follows each edit.
    if (ids != null) {
      pnlDescripcion.setVisible(false);
      btnMostrar.setVisible(false);
      btnLimpiar.setVisible(false);
      ((JCheckBox)tblResultado.getCellEditor(0).getComponent()).addItemListener(checkBoxItemHandler);
      // The check box header goes on view column 0, the column the header mouse listener reacts
      // to.
      tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(checkBoxHeaderRenderer);
      // Removes the base class mouse handler from the table in selection mode, leaving row clicks
      // to the tick editor.
      tblResultado.removeMouseListener(mouseHandler);
    }
    else {
      ((MigLayout)btnAceptar.getParent().getLayout()).setRowConstraints("unrel[center]unrel[center]unrel[fill]unrel[center]0[center]unrel");
      // Plain mode has no Aceptar; the row constraints of its container were rewritten just above
      // to lay out without it.
      btnAceptar.setVisible(false);
    }
    // Packs after the column and visibility changes so the window fits the final layout.
    pack();
  }

  @Override
  protected SearchKeyHandler createKeyHandler() {
    return new KeyHandler();
  }

  @Override
  protected void guardarParametros() {
    final BuscarGruposBean bean = new BuscarGruposBean();
    bean.setDescripcion(texDescripcion.getText());
    bean.setUsuarios(chkUsuarios.isSelected());
    // The saved values are read back by cargarParametros the next time the dialog opens.
    Misc.saveBean(ficheroBean, bean);
  }

  @Override
  protected void iniciarTabla() {
    // Column order must match the index constants and the datos layout in mostrarResultados.
    modeloTabla = new AplTableModel(new ColumnConfig[] {
        new ColumnConfig("", String.class),
        new ColumnConfig("", Boolean.class, true),
        new ColumnConfig(Misc.getBundle("lblGrupo.text"), String.class),
        new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
        new ColumnConfig(Misc.getBundle("lblUsuario.text"), String.class),
        new ColumnConfig(Misc.getBundle("coordinador"), Boolean.class),
        new ColumnConfig("", Long.class)
    });
    MiscComponent.initBasicTable(modeloTabla, tblResultado, new TCapTableCellRenderer());
  }

  @Override
  protected boolean isNavegacion() {
    return false;
  }

  @Override
  protected void mostrarResultados(final List<?> list) {
    // Numbering continues across pages: page 2 with 50 rows per page starts at 51.
    int i = (paginaActual - 1) * getPaginacion();
    final Object[] datos = new Object[modeloTabla.getColumnCount()];
    for (GrupoDto dto : cast(GrupoDto.class, list)) {
      datos[0] = ++i;
      // Pre-ticks rows whose id was passed in; plain mode leaves every tick false.
      datos[1] = ids != null && ids.contains(dto.getId());
      datos[2] = dto.getCodigo();
      datos[3] = dto.getNombre();
      datos[4] = dto.getCodigoUsuario();
      datos[5] = dto.isCoordinador();
      datos[6] = dto.getId();
      modeloTabla.addRow(datos);
    }
    MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] {ids != null ? 5 : 0, 15, 50, chkUsuarios.isSelected() ? 15 : 0, chkUsuarios.isSelected() ? 15 : 0, 0});
    if (ids != null) {
      tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(checkBoxHeaderRenderer);
      // The header tick is cleared after each load, even if every row came pre-ticked; it syncs
      // again at the next tick edit.
      checkBoxHeaderRenderer.chk.setSelected(false);
    }
  }

  @Override
  protected void setValoresDefecto() {
    modeloTabla.removeAll();
    lblEstado.setText(null);
    btnLimpiar.setEnabled(false);
  }

  @Override
  protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
    return null;
  }

  private void btnAceptarActionPerformed() {
    // The flag must be set before salir so that getGruposSeleccionados sees the accept once the
    // dialog closes.
    aceptar = true;
    salir();
  }

  /**
   * Keeps the header check box in step with the row ticks; tecla true means the space key, which
   * also flips the selected row.
   */
  private void checkBoxHandler(final boolean tecla) {
    if (tecla && tblResultado.getSelectedRow() != -1) {
      // Space toggles the selected row by hand; with no row selected nothing is toggled.
      modeloTabla.setValueAt(!isSeleccionar(tblResultado.getSelectedRow()), tblResultado.getSelectedRow(), SELECCIONAR);
    }
    // Ends any open cell edit, committing its value, so the count below reads current ticks.
    tblResultado.editingStopped(null);
    int seleccionados = 0;
    for (int i = 0; i < tblResultado.getRowCount(); i++) {
      if (isSeleccionar(i)) {
        seleccionados++;
      }
    }
    // The header changes only when out of step: 3 rows all ticked with the header clear ticks it,
    // and 2 of 3 ticked with the header ticked clears it; an empty table counts as all ticked.
    if (seleccionados == tblResultado.getRowCount() && !checkBoxHeaderRenderer.chk.isSelected() ||
        seleccionados != tblResultado.getRowCount() && checkBoxHeaderRenderer.chk.isSelected()) {
      checkBoxHeaderRenderer.chk.setSelected(seleccionados == tblResultado.getRowCount());
      tblResultado.getTableHeader().repaint();
    }
  }

  private Long getId(int fila) {
    return (Long) modeloTabla.getValueAt(fila, ID);
  }

  private void iniciarComponentes() {
    pnlDescripcion = getPanel("pnlDescripcion", "lblGrupo.text");
    texDescripcion.setDocumentType(Grupo.class, "nombre", AbstractAplField.DocumentType.TEXT);
    chkUsuarios = getCheckBox("chkUsuarios");
    btnAceptar = getButton("btnAceptar", null, "guardar22", new String[] {AbstractKeyHandler.getText(82)});
    setTitle(ids == null ? getTitulo() : Misc.getBundle("BuscarGrupos.title.seleccionar"));
    MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
  }

  private boolean isSeleccionar(int fila) {
    // Unboxing cast; relies on the SELECCIONAR cell holding a Boolean, as mostrarResultados writes
    // it.
    return (boolean) modeloTabla.getValueAt(fila, SELECCIONAR);
  }

  @PostConstruct
  private void init() {
    cargarParametros();
    if (ids != null) {
      btnMostrar.doClick();
    }
    setVisible(true);
  }

  /**
   * Header renderer that draws one shared check box and, through a mouse listener on the header,
   * ticks or clears every row at once.
   */
  private class CheckBoxHeaderRenderer extends TCapTableCellRenderer {

    private final JCheckBox chk = new JCheckBox();
    private final JTableHeader header;

    private CheckBoxHeaderRenderer() {
      header = tblResultado.getTableHeader();
      header.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          int columna = tblResultado.columnAtPoint(e.getPoint());
          // Only clicks on view column 0, and only when there are rows, flip the header and copy
          // its new state into every row's tick.
          if (columna == 0 && modeloTabla.getRowCount() != 0) {
            chk.setSelected(!chk.isSelected());
            Boolean actualizar = chk.isSelected();
            for (int i = 0; i < modeloTabla.getRowCount(); i++) {
              modeloTabla.setValueAt(actualizar, i, SELECCIONAR);
            }
            header.repaint();
          }
        }
      });
    }

    @Override
    public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      header.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      chk.setBackground(UIManager.getColor("TableHeader.Background"));
      chk.setHorizontalAlignment(SwingConstants.CENTER);
      // Returns the same check box for every header cell it renders.
      return chk;
    }
  }

  /**
   * Reacts only while a check box is the active editor, passing false so nothing is flipped a
   * second time and only the header is synced.
   */
  private class CheckBoxItemHandler implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      if (tblResultado.getEditorComponent() instanceof JCheckBox) {
        checkBoxHandler(false);
      }
    }
  }

  private class KeyHandler extends SearchKeyHandler {

    @Override
    public void keyPressed(final KeyEvent e) {
      // In selection mode, action 42 is swallowed before the base handler sees it.
      if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42 && ids != null) {
        e.consume();
      }
      else {
        super.keyPressed(e);
        // Space on the table flips the selected row's tick by hand and is consumed.
        if (e.getComponent() == tblResultado && e.getKeyCode() == KeyEvent.VK_SPACE) {
          checkBoxHandler(true);
          e.consume();
        }
        // Action 82, the shortcut shown on the Aceptar button, clicks it only while it is visible,
        // which is selection mode.
        if (getAction(e.getModifiersEx(), e.getKeyCode()) == 82 && btnAceptar.isVisible()) {
          btnAceptar.doClick();
          e.consume();
        }
      }
    }

    @Override
    public void keyReleased(KeyEvent e) {
      if (e.getComponent() instanceof AplTextField) {
        // Limpiar stays enabled while there is text or there are results to clear.
        btnLimpiar.setEnabled(!texDescripcion.isEmpty() || tblResultado.getRowCount() != 0);
      }
    }
  }
}
