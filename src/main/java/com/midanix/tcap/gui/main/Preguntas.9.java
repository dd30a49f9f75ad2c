package com.midanix.tcap.gui.main;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.EtiquetaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.EtiquetaDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.SeleccionarEtiquetas;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;
import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {

  @Autowired
  private EtiquetaRepository etiquetaRepository;

  protected Pregunta pregunta;
  protected PreguntaIdioma preguntaIdioma;
  private PreguntaIdioma preguntaIdiomaAnterior;

  private AplCheckboxList<String> lisTemas;
  private AplComboBox<CentroItemDto> cmbCentro;
  private AplComboBox<AsignaturaItemDto> cmbAsignatura;
  private AplComboBox<CursoItemDto> cmbCurso;
  private AplComboBox<TipoPregunta> cmbTipo;
  private AplTable tblTemas;
  private AplTable tblCriterios;
  private AplTextField texIdioma;
  private AplTextField texEtiquetas;
  private JPanel pnlTipo;
  private JPanel pnlRubricas;
  private JRadioButton radPregunta;

  protected JTabbedPane tabbedPane;

  protected AplTableModel modeloTemas;
  protected String idiomaSeleccionado;
  private String idiomaAnterior;

  private final Map<String, Tema> hTemas = new Hashtable<String, Tema>();

  private final AplImageField[] imagenesRespuestas = new AplImageField[5];
  private final JButton[] idiomas = new JButton[6];
  private final JButton[] botonesImagenesRespuestas = new JButton[5];
  private final JRadioButton[] radiosRespuestas = new JRadioButton[5];

  private CentroItemDto centroItemDto;
  private AsignaturaItemDto asignaturaItemDto;
  private CursoItemDto cursoItemDto;
  private Long idTema;

  /**
   * Pone items selecionados a centro, asignatura y curso
   * 
   */
  private void seleccionarCentroAsignaturaCurso() {
    // Each call moves at most one level: centre, then subject, then course. Setting a combo is
    // expected to refill the next one through its listeners, which call back here until all three
    // match the stored items.
    if (cmbCentro.getSelectedItem() != null && ((CentroItemDto) cmbCentro.getSelectedItem()).equals(centroItemDto)) {
      if (cmbAsignatura.getSelectedItem() != null && ((AsignaturaItemDto) cmbAsignatura.getSelectedItem()).equals(asignaturaItemDto)) {
        if (cmbCurso.getSelectedItem() == null || !((CursoItemDto) cmbCurso.getSelectedItem()).equals(cursoItemDto)) {
          cmbCurso.setSelectedItem(cursoItemDto);
        }
      }
      else {
        cmbAsignatura.setSelectedItem(asignaturaItemDto);
      }
    }
    else {
      cmbCentro.setSelectedItem(centroItemDto);
    }
  }

  /**
   * Busca las etiquetas diponibles y muestra un dialogo para seleccionarlas
   * 
   * @param buscar
   */
  private void seleccionarEtiquetas(final boolean buscar) {
    AbstractAplSwingWorker<List<EtiquetaDto>, Void> worker = new AbstractAplSwingWorker<List<EtiquetaDto>, Void>(CLASE + ".btnBuscarEtiquetas") {

      @Override
      public List<EtiquetaDto> construct() {
        // With buscar false the repository is called with null, which lists the tags without
        // filtering by the ones typed in.
        return etiquetaRepository.findEtiquetas(buscar ? Etiqueta.convertToSet(texEtiquetas.getText()) : null);
      }

      @Override
      public void finished(final List<EtiquetaDto> lista) {
        if (lista == null || lista.isEmpty()) {
          AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noExistenEtiquetas"), Misc.getBundle("msg.informacion"),
              1);
          setFoco();
        }
        else {
          SeleccionarEtiquetas seleccionar = new SeleccionarEtiquetas(TCap.getInstance(), etiquetaRepository, lista, buscar);
          // Only in search mode do the accepted tags replace the text field; in the other mode the
          // dialog is shown for viewing only.
          if (buscar) {
            if (seleccionar.isAceptar()) {
              texEtiquetas.setText(Etiqueta.convertToString(seleccionar.getEtiquetas()));
            }
            texEtiquetas.requestFocus();
          }
          else {
            setFoco();
          }
        }
      }
    };
    worker.execute(getContentPane());
  }

  /**
   * Pongo el idioma que corresponda seleccionado
   * 
   */
  private void seleccionarIdioma() {
    limpiarIdiomas();
    if (UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO) {
      return;
    }
    // The current language and its PreguntaIdioma are saved before the display changes, so they
    // can be compared or restored later.
    idiomaAnterior = idiomaSeleccionado;
    preguntaIdiomaAnterior = preguntaIdioma;
    // A null idiomaSeleccionado means the base language of the question; otherwise it is the
    // language of the translation being shown.
    texIdioma.setText(idiomaSeleccionado == null ? UserData.getInstance().getIdiomaBase().getText() : TipoIdiomaHoja.getValue(idiomaSeleccionado).getText());
    texIdioma.putClientProperty("", idiomaSeleccionado);
    String aux = idiomaSeleccionado == null ? pregunta.getIdioma() : preguntaIdioma.getIdioma();
    // Every button must hold a TipoIdiomaHoja under the "" client property, or the cast or
    // toValue() fails.
    for (JButton boton : idiomas) {
      String idiomaBoton = ((TipoIdiomaHoja) boton.getClientProperty("")).toValue();
      if (idiomaBoton.equals(aux)) {
        // A disabled button shows its disabled icon, so in edit states the selected icon must go
        // there to be seen; in CONSULTA, or when the button is enabled, the normal icon is set.
        if (getEstado() != CONSULTA && !boton.isEnabled()) {
          boton.setDisabledIcon((ImageIcon) boton.getClientProperty("selectedIcon"));
        }
        else {
          boton.setIcon((ImageIcon) boton.getClientProperty("selectedIcon"));
        }
      }
    }
  }

  /**
   * Marca en la lista los temas asociados cuyo curso es el seleccionado
   * 
   */
  private void seleccionarTemas() {
    lisTemas.clearSelection();
    // With no courses loaded there is no selected course to compare against, so the loop is
    // skipped.
    if (cmbCurso.getItemCount() == 0) {
      return;
    }
    for (int i = 0; i < tblTemas.getRowCount(); i++) {
      if (((CursoItemDto) cmbCurso.getSelectedItem()).getId().equals(getTema(i).getCurso().getId())) {
        lisTemas.setSelectedCheckboxValue(getTema(i).getTitulo());
      }
    }
  }

  /**
   * Pone el caretPosition al principio del texto
   * 
   * @param componente
   */
  private void setCaretPosition(final Object componente) {
    JTextComponent campoTexto = (JTextComponent) componente;
    // The caret is moved only when there is text; the argument must be a JTextComponent or the
    // cast fails.
    if (campoTexto.getText() != null) {
      campoTexto.setCaretPosition(0);
    }
  }

  /**
   * Pone el valor en la tabla
   * 
   * @param valor
   * @param fila
   */
  private void setDescripcionCriterio(final Object valor, final int fila) {
    tblCriterios.setValueAt(valor, fila, 1);
  }

  /**
   * Pone el valor en la tabla
   * 
   * @param valor
   * @param fila
   */
  private void setPuntuacionCriterio(final Object valor, final int fila) {
    tblCriterios.setValueAt(valor, fila, 2);
  }

  /**
   * Valida que la imagen de una expresión latex no sea demasiado ancha
   * 
   * @param componente
   * @return
   */
  private boolean validarLatex(final JTextComponent componente) {
    String latex = componente.getText();
    if (latex != null) {
      ImageIcon imagen = TCapMisc.latex2Icon(latex, null, 20f, Color.WHITE, null);
      // 874 is the widest accepted rendered width at font size 20. Answering 1 in the dialog goes
      // back to the first tab and refuses the value; any other answer keeps it.
      if (imagen.getIconWidth() > 874) {
        if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.anchoImagen"), Misc.getBundle("Preguntas.title"), 3,
            AplOptionPane.Opcion.YES_NO, 1) == 1) {
          tabbedPane.setSelectedIndex(0);
          componente.requestFocus();
          return false;
        }
      }
    }
    return true;
  }

  private class TipoItemHandler implements ItemListener {

    @Override
    public void itemStateChanged(final ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        if (cmbTipo.getSelectedItem() == TipoPregunta.TEST) {
          ((CardLayout) pnlTipo.getLayout()).show(pnlTipo, "cardTest");
          // The rubric tab sits at index 4 and exists only for non-test questions. It is removed
          // only when there are 5 tabs, so a repeated TEST selection does no harm.
          if (tabbedPane.getTabCount() == 5) {
            tabbedPane.removeTabAt(4);
          }
        }
        else {
          ((CardLayout) pnlTipo.getLayout()).show(pnlTipo, "cardDesarrollo");
          // The tab title and mnemonic are stored as client properties on the panel, because the
          // panel is taken out of the tabbed pane while the type is TEST.
          tabbedPane.insertTab((String) pnlRubricas.getClientProperty("titulo"), null, pnlRubricas, null, 4);
          tabbedPane.setMnemonicAt(4, (Integer) pnlRubricas.getClientProperty("mnemonic"));
        }
        // Index 0 stays visible for both types: for TEST it is answer 1, otherwise the single
        // answer, which is why its text and tooltip change below.
        for (int i = 1; i < radiosRespuestas.length; i++) {
          radiosRespuestas[i].setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
          imagenesRespuestas[i].setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
          botonesImagenesRespuestas[i].setVisible(cmbTipo.getSelectedItem() == TipoPregunta.TEST);
        }
        radiosRespuestas[0].setText(cmbTipo.getSelectedItem() == TipoPregunta.TEST ? Misc.getBundle("radRespuestas.text", new String[] {"1"}) : Misc
            .getBundle("lblRespuesta.text"));
        MiscComponent.setToolTip(imagenesRespuestas[0], cmbTipo.getSelectedItem() == TipoPregunta.TEST ? Misc.getBundle("imgRespuestas.toolTipText", new String[] {"1"}) : Misc
            .getBundle("imgRespuesta.toolTipText"));
        ((MigLayout) radPregunta.getParent().getLayout()).setColumnConstraints(cmbTipo.getSelectedItem() == TipoPregunta.TEST ? "[grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill]"
            : "450[fill][fill]para[fill][fill]450");
      }
    }
  }

  private class TemasTableCellRenderer extends TCapTableCellRenderer {

    @Override
    protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
      return isSelected ? SELECTED : BASE;
    }
  }

  private class PreguntasTableModel extends AplTableModel {

    private static final long serialVersionUID = 2259765798341686978L;

    public PreguntasTableModel(final ColumnConfig... config) {
      super(config);
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      // Criteria can be edited only in EDICION or ALTA, and column 0 is never editable.
      if ((getEstado() != Preguntas.EDICION && getEstado() != Preguntas.ALTA) || column == 0) {
        return false;
      }
      return true;
    }
  }

  private class PreguntasTableCellRenderer extends TCapTableCellRenderer {

    @Override
    protected void setValue(final JComponent componente, final Object value) {
      // BigDecimal scores are right-aligned and formatted with the user's configured number of
      // decimals for marks.
      if (value instanceof BigDecimal) {
        ((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.RIGHT);
        ((AplTableCellRenderer.InertLabel) componente).setText(MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas().intValue(), (BigDecimal) value));
      }
      else {
        super.setValue(componente, value);
      }
    }
  }

  private class MouseHandler extends MouseAdapter {

    @Override
    public void mouseClicked(final MouseEvent e) {
      // In CLAVE state a click only records the chosen theme; the first/last buttons are enabled
      // only when exactly one checkbox is ticked.
      if (getEstado() == CLAVE) {
        btnPrimero.setEnabled(lisTemas.getSelectedCheckboxsCount() == 1);
        btnUltimo.setEnabled(lisTemas.getSelectedCheckboxsCount() == 1);
        idTema = getTemaSeleccionadoId();
      }
      else if (getEstado() == EDICION || getEstado() == ALTA) {
        // The clicked checkbox toggles the theme: if a row already holds it (matched by id, not by
        // title), the row is removed; otherwise a row is added. The lookup by title relies on
        // hTemas being keyed by the titles shown in the list.
        Tema tema = hTemas.get(lisTemas.getItem(lisTemas.getLastSelectedIndex()));
        int indice = getAsociado(tema);
        idTema = tema.getId();
        if (indice == -1) {
          // Row layout: 0 centre code, 1 subject name, 2 course code, 3 theme title, 4 the Tema
          // itself. getTema(i) reads back the entity stored here, so this order must match the
          // model's columns.
          Object[] datos = new Object[modeloTemas.getColumnCount()];
          datos[0] = ((CentroItemDto) cmbCentro.getSelectedItem()).getCodigo();
          datos[1] = ((AsignaturaItemDto) cmbAsignatura.getSelectedItem()).getNombre();
          datos[2] = ((CursoItemDto) cmbCurso.getSelectedItem()).getCodigo();
          datos[3] = tema.getTitulo();
          datos[4] = tema;
          modeloTemas.addRow(datos);
        }
        else {
          // The theme is also detached from the question entity before the row goes, so the entity
          // and the table do not drift apart.
          if (pregunta != null) {
            pregunta.removeTema(getTema(indice));
          }
          modeloTemas.removeRow(indice);
        }
        // With no rows left, focus returns to the centre combo; otherwise the last row is selected
        // and shown.
        if (tblTemas.getRowCount() == 0) {
          cmbCentro.requestFocus();
        }
        else {
          tblTemas.setSelectedRow(tblTemas.getRowCount() - 1);
          tblTemas.scrollToSelection();
          tblTemas.requestFocus();
        }
      }
    }

    private int getAsociado(final Tema tema) {
      for (int i = 0; i < tblTemas.getRowCount(); i++) {
        if (getTema(i).getId().equals(tema.getId())) {
          return i;
        }
      }
      return -1;
    }
  }

}
