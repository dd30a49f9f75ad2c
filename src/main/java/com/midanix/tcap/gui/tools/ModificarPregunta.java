/*
 * Shows one question by id in a Spring prototype dialog built on the Preguntas form, with all
 * list-level buttons hidden. The editar flag only decides whether the Edit button can be used.
 * After injection, init builds a Pregunta holding just the id and calls buscarCodigo directly,
 * with no worker. buscarCodigo reloads the question and, when a language is selected, its
 * translation, then shows a warning or the data. It adjusts the controls and makes the window
 * visible in every case.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.type.Permiso;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.gui.main.Preguntas;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ModificarPregunta extends Preguntas {

    private static final long serialVersionUID = 298743965406691303L;

    /**
     * Only this id goes into the Pregunta built in init.
     */
    private final Long idPregunta;
    /**
     * Enables the Edit button, and only while the form is in CONSULTA.
     */
    private final boolean editar;

    /**
     * Creates new form Preguntas
     */
    @SuppressWarnings("this-escape")
    public ModificarPregunta(final Window padre, final Long idPregunta, final boolean editar) {
        super(padre);
        this.idPregunta = idPregunta;
        this.editar = editar;
        iniciarComponentes();
    }

    @Override
    public void salir() {
        // Viewing closes the dialog directly; any other state is handed to Preguntas.salir.
        if (getEstado() == CONSULTA) {
            dispose();
        } else {
            super.salir();
        }
    }

    @Override
    public void setFoco() {
        // Editing on tab 0 uses ajustarFoco; every other case follows Preguntas.
        if (getEstado() == EDICION && tabbedPane.getSelectedIndex() == 0) {
            ajustarFoco();
        } else {
            super.setFoco();
        }
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();

        lblEstado.setText(""); // $NON-NLS-1$
        btnPrimero.setVisible(false);
        btnAnterior.setVisible(false);
        btnSiguiente.setVisible(false);
        btnUltimo.setVisible(false);
        btnNuevo.setVisible(false);
        // Example: editar true in CONSULTA enables Edit; in EDICION, or with editar false, it is
        // disabled.
        btnEditar.setEnabled(editar && getEstado() == CONSULTA);
        btnBorrar.setVisible(false);
        btnBuscar.setVisible(false);
        btnTraducir.setVisible(false);
        btnPrevisualizar.setVisible(false);
        btnHistorial.setVisible(false);
        btnImportar.setVisible(false);
        btnExportar.setVisible(false);
        btnHistorialPreguntas.setVisible(false);
        btnPreguntasPruebas.setVisible(false);
        btnBorrarPreguntas.setVisible(false);
    }

    @Override
    protected void buscarCodigo(final Pregunta aux) {
        // Reloads by id, so only aux's id matters; an unknown id leaves pregunta null.
        pregunta = preguntaRepository.findById(aux.getId()).orElse(null);
        // The translation is fetched only when a language is selected and the question exists.
        preguntaIdioma = idiomaSeleccionado == null || pregunta == null ? null
                : preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);

        if (pregunta != null) {
            // A selected language without a translation shows a warning and leaves the state and
            // the displayed data unchanged.
            if (idiomaSeleccionado != null && preguntaIdioma == null) {
                AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("Preguntas.msg.noIdioma"), // $NON-NLS-1$
                        Misc.getBundle("msg.aviso"),
                        JOptionPane.WARNING_MESSAGE);
            } else {
                setEstado(CONSULTA);
                mostrarDatos();
            }
        }
        // Runs whether or not the question was found, so the window is shown even when it holds no
        // data.
        ajustarControles();
        setVisible(true);
    }

    @Override
    protected Pregunta getPreguntaModificada() {
        return super.getPreguntaModificada();
    }

    private void iniciarComponentes() {
        // Full control is set before the layout and the window are adjusted.
        setPermiso(Permiso.CONTROL_TOTAL);

        ((MigLayout) ((JPanel) btnEditar.getParent()).getLayout()).setColumnConstraints(
                "[grow,fill]0[fill][fill][fill][fill]0[30,fill]0[fill][fill]0[fill]0[fill][fill][fill]0[30,fill]" + //$NON-NLS-1$
                        "0[fill]0[fill]0[fill]0[fill]0[fill]0[fill][fill]0[fill]0[fill][fill]0[fill]0[fill][fill][fill]0[grow,fill]"); //$NON-NLS-1$

        // Título de la ventana
        setTitle(Misc.getBundle("Preguntas.title")); // $NON-NLS-1$

        // Tamaño de la ventana
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    @PostConstruct
    private void init() {
        // The load is synchronous, and buscarCodigo itself makes the window visible.
        buscarCodigo(Pregunta.builder().id(idPregunta).build());
    }
}
