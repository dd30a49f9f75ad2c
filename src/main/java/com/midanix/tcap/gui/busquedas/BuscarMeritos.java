/*
 * Swing dialog listing the merits of one centre, from which the caller picks one through
 * getMerito. The centre id is fixed at construction and is the only filter: the panel holding the
 * search button is hidden, and the list is loaded at start from init, after the repository has
 * been injected. Each row keeps a running number, code, name and the hidden merit id used to
 * reload the entity.
 */
package com.midanix.tcap.gui.busquedas;

import com.midanix.base.model.FindValue;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.MeritoDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BuscarMeritos extends AbstractAplSearch<AplTextField> {

  private static final long serialVersionUID = -7519307351888430894L;

  private static final int MERITO = 1;
  private static final int NOMBRE = 2;
  private static final int ID = 3;

  @Autowired
  private MeritoRepository meritoRepository;
  /**
   * Fixed for the life of the dialog and passed to the query as is, null included.
   */
  private final Long idCentro;

  public BuscarMeritos(final Window padre, final Long idCentro) {
    super(padre, "jfd/BuscarMeritos.jfd", "BuscarMeritos", null, false, false, false);
    this.idCentro = idCentro;
    iniciarComponentes();
    setFocusTraversalPolicy(new java.awt.Component[] {texDescripcion});
  }

  public Merito getMerito() {
    // Reloads by the hidden id of the selected row; null with no selection or when no merit has
    // that id.
    return tblResultado.getSelectedRow() == -1 ? null :
        meritoRepository.findById((Long)modeloTabla.getValueAt(tblResultado.getSelectedRow(), ID)).orElse(null);
  }

  @Deprecated
  @Override
  public FindValue getFindValue() {
    return null;
  }

  @Override
  public void setFoco() {
    texDescripcion.requestFocus();
  }

  @Override
  protected void ajustarControles() {
    super.ajustarControles();
    // The status shows the row total via totalMeritos and is cleared when the table is empty.
    lblEstado.setText(tblResultado.getRowCount() == 0 ? null : Misc.getBundle("totalMeritos", String.valueOf(tblResultado.getRowCount())));
  }

  @Override
  protected void ayuda() {
    AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
  }

  @Override
  protected List<MeritoDto> buscarResultados() {
    // Typed text is ignored; the results depend on idCentro alone.
    return meritoRepository.findMeritosBusqueda(idCentro);
  }

  @Override
  protected void buscarUltimaPagina() {
  }

  @Override
  protected void iniciarTabla() {
    modeloTabla = new AplTableModel(new ColumnConfig[] {
        new ColumnConfig("", String.class),
        new ColumnConfig(Misc.getBundle("lblMerito.text"), String.class),
        new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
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
    // Numbering continues across pages, e.g. page 3 at 20 rows per page starts at 41.
    int i = (paginaActual - 1) * getPaginacion();
    final Object[] datos = new Object[modeloTabla.getColumnCount()];
    for (MeritoDto dto : cast(MeritoDto.class, list)) {
      datos[0] = ++i;
      datos[1] = dto.getCodigo();
      datos[2] = dto.getNombre();
      datos[3] = dto.getId();
      modeloTabla.addRow(datos);
    }
    // The zero width hides the last column, the id.
    MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] {15, 50, 0});
  }

  @Override
  protected void setValoresDefecto() {
    modeloTabla.removeAll();
    lblEstado.setText(null);
  }

  @Override
  protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
    return null;
  }

  private void iniciarComponentes() {
    // Hides the container of the search button, so the only search is the one started in init.
    btnMostrar.getParent().setVisible(false);
    setTitle(getTitulo());
    MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
  }

  @PostConstruct
  private void init() {
    // Runs after injection, since the search needs meritoRepository, which is not yet set in the
    // constructor.
    btnMostrar.doClick();
    setVisible(true);
  }
}
