/*
 * Shows tags in a checkbox list, in one of two modes chosen by `buscar`. In search mode the accept
 * button only closes the dialog, and the caller reads the checked tags through `getEtiquetas`. In
 * the other mode the same button deletes the checked tags after a confirmation, re-queries all
 * tags and reloads the list. `cargarEtiquetas` rebuilds the checkbox model from `lista` and checks
 * the entries flagged as selected. The constructor runs setup, control adjustment and loading
 * before `setVisible`, so everything is built before the dialog appears.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.repository.EtiquetaRepository;
import com.midanix.tcap.db.repository.dto.EtiquetaDto;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.validation.ConstraintViolation;

public class SeleccionarEtiquetas extends AbstractAplDialog {
    private static final long serialVersionUID = 2668833116736099685L;
    private AplLabel lblSeleccionadas;
    private JButton btnMarcar;
    private JButton btnDesmarcar;
    private JButton btnAceptar;
    private AplCheckboxList<EtiquetaDto> lisEtiquetas;
    /**
     * Passed in by the caller rather than injected, since this class is not a Spring component.
     */
    private final EtiquetaRepository etiquetaRepository;
    /**
     * Not final because a delete replaces it with a fresh query result before the list is
     * reloaded.
     */
    private List<EtiquetaDto> lista;
    /**
     * True selects search mode, false selects delete mode. It decides the accept button's icon,
     * tooltip, shortcut, enabled state and action.
     */
    private final boolean buscar;
    private boolean aceptar = false;

    public SeleccionarEtiquetas(final Window padre,
                                final EtiquetaRepository etiquetaRepository,
                                final List<EtiquetaDto> lista,
                                final boolean buscar) {
        super(padre, "jfd/SeleccionarEtiquetas.jfd", "SeleccionarEtiquetas");
        this.etiquetaRepository = etiquetaRepository;
        this.lista = lista;
        this.buscar = buscar;
        iniciarComponentes();
        ajustarControles();
        cargarEtiquetas();
        setVisible(true);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == this.btnMarcar)
            btnMarcarActionPerformed();
        else if (e.getSource() == this.btnDesmarcar)
            btnDesmarcarActionPerformed();
        else if (e.getSource() == this.btnAceptar)
            btnAceptarActionPerformed();
    }

    /**
     * Wraps each checked DTO's `toString` in a new `Etiqueta` and collects them in a `TreeSet`.
     * The set keeps its natural order and drops tags that compare equal.
     */
    public Set<Etiqueta> getEtiquetas() {
        Set<Etiqueta> set = new TreeSet<>();

        for (EtiquetaDto aux : this.lisEtiquetas.getSelectedCheckboxsList()) {
            set.add(new Etiqueta(aux.toString()));
        }
        return set;
    }

    public boolean isAceptar() {
        return this.aceptar;
    }

    @Override
    public void salir() {
        dispose();
    }

    @Override
    public void setFoco() {
        this.lisEtiquetas.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        MiscComponent.setFocusEnter(getContentPane(), false);
        // At setup the accept button is enabled only in search mode. In delete mode `MouseHandler`
        // enables it once at least one tag is checked.
        this.btnAceptar.setEnabled(this.buscar);
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final Component component) {
        return null;
    }

    /**
     * Collects the checked tag names and asks for confirmation, listing them quoted. For example,
     * [a, b] is joined as `"a","b"`. Only a return value of 0 starts the delete; any other answer
     * returns focus to the list.
     */
    private void borrarEtiquetas() {
        List<String> etiquetas = this.lisEtiquetas.getSelectedCheckboxsList().stream()
                                                  .map(EtiquetaDto::toString)
                                                  .collect(Collectors.toList());

        if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("SeleccionarEtiquetas.msg.confirmarBorrar",
                                                                      etiquetas.stream().collect(Collectors.joining("\",\"", "\"", "\""))),
                                     Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE,
                                     AplOptionPane.Opcion.YES_NO, 1) == 0) {
            cargandoDatos(Misc.getBundle("SeleccionarEtiquetas.borrando"));
            AbstractAplSwingWorker<Boolean, Void> worker =
                new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {
                    @Override
                    public Boolean construct() {
                        // Deletes by name, then reloads every tag with a null filter. The reloaded
                        // list replaces `lista`, which `cargarEtiquetas` in `finished` then reads.
                        SeleccionarEtiquetas.this.etiquetaRepository.delete(etiquetas);
                        SeleccionarEtiquetas.this.lista = SeleccionarEtiquetas.this.etiquetaRepository.findEtiquetas(null);
                        return true;
                    }

                    @Override
                    public void finished(final Boolean data) {
                        // In delete mode this disables the accept button again until a click
                        // checks a tag.
                        ajustarControles();
                        cargarEtiquetas();
                    }
                };

            worker.queue(getContentPane());
        } else
            setFoco();
    }

    private void btnAceptarActionPerformed() {
        // The flag is set in both modes, including delete mode, where the dialog stays open.
        this.aceptar = true;
        if (this.buscar)
            salir();
        else
            borrarEtiquetas();
    }

    private void btnDesmarcarActionPerformed() {
        this.lisEtiquetas.clearSelection();
    }

    private void btnMarcarActionPerformed() {
        this.lisEtiquetas.selectAll();
    }

    /**
     * Copies `lista` into a new list for the checkbox model, then checks each entry whose
     * `isSeleccionada` is true. With an empty list both bulk buttons are disabled and both labels
     * show 0.
     */
    private void cargarEtiquetas() {
        List<EtiquetaDto> listModel = new ArrayList<>();

        this.lista.forEach(l -> listModel.add(l));
        this.lisEtiquetas.setCheckboxModel(listModel);
        for (EtiquetaDto element : listModel) {
            if (element.isSeleccionada()) {
                this.lisEtiquetas.setSelectedCheckboxValue(element);
            }
        }
        this.btnMarcar.setEnabled(this.lista.size() != 0);
        this.btnDesmarcar.setEnabled(this.lista.size() != 0);
        this.lblSeleccionadas.setText(Misc.getBundle("SeleccionarEtiquetas.lblSeleccionadas.text",
                                                     String.valueOf(this.lisEtiquetas.getSelectedCheckboxsCount())));
        // The total goes to `lblEstado`, a label inherited from the base dialog.
        this.lblEstado.setText(Misc.getBundle("SeleccionarEtiquetas.lblTotal.text",
                                              String.valueOf(listModel.size())));
    }

    private void iniciarComponentes() {
        // The mouse listener is what refreshes the checked count and the accept button after the
        // user clicks in the list.
        this.lisEtiquetas = getCheckboxList("lisEtiquetas", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, null);
        this.lisEtiquetas.addMouseListener(new MouseHandler());
        this.btnMarcar = getButton("btnMarcar", null, "marcar18", AbstractKeyHandler.getText(20));
        this.btnDesmarcar = getButton("btnDesmarcar", null, "desmarcar18", AbstractKeyHandler.getText(22));
        this.lblSeleccionadas = getLabel("lblSeleccionadas", "SeleccionarEtiquetas.lblTotal.text");
        // In search mode the button gets the accept tooltip, icon and `VK_R` shortcut text. In
        // delete mode it gets the delete tooltip and icon and action code 9.
        this.btnAceptar = getButton("btnAceptar",
                                    this.buscar ? "btnAceptar.toolTipText" : "SeleccionarEtiquetas.btnBorrar.toolTipText",
                                    this.buscar ? "guardar22" : "borrar22",
                                    AbstractKeyHandler.getText(this.buscar ? KeyEvent.VK_R : 9));
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    private class KeyHandler extends DialogKeyHandler {
        private KeyHandler() {
            super(SeleccionarEtiquetas.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case 20:
                SeleccionarEtiquetas.this.btnMarcar.doClick();
                break;
            case 22:
                SeleccionarEtiquetas.this.btnDesmarcar.doClick();
                break;
            case KeyEvent.VK_R:
            // Both codes click the accept button in either mode. `doClick` on a disabled button
            // fires no action, so the shortcut follows the button's enabled state.
            case 9:
                SeleccionarEtiquetas.this.btnAceptar.doClick();
                break;
            default:
                return;
            }
            e.consume();
        }
    }

    /**
     * Recounts the checked tags after every click on the list. In delete mode it enables accept
     * only for a count above 0; for example, 0 checked leaves it disabled.
     */
    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseClicked(final MouseEvent e) {
            SeleccionarEtiquetas.this.lblSeleccionadas.setText(Misc.getBundle("SeleccionarEtiquetas.lblSeleccionadas.text",
                                                                              String.valueOf(SeleccionarEtiquetas.this.lisEtiquetas.getSelectedCheckboxsCount())));
            SeleccionarEtiquetas.this.btnAceptar.setEnabled(SeleccionarEtiquetas.this.buscar ? true :
                                                            (SeleccionarEtiquetas.this.lisEtiquetas.getSelectedCheckboxsCount() != 0));
        }
    }
}
