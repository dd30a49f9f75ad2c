/*
 * Lets the user pick a target language and then machine-translates the questions of one topic.
 * Accept checks that a language is selected, switches the dialog to a busy state and runs a
 * background worker. The worker fetches the topic's questions with findTraducir, reloads each one
 * and builds a PreguntaIdioma with RespuestaIdioma children whose text is translated from the
 * user's base language. The worker fills the lists lista and listaTraducir, and on success
 * finished closes this dialog and passes both lists to a TraducirPreguntas window obtained from
 * the application context. Prototype scope makes each request produce a new dialog, and the
 * repository is injected after the constructor has run.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ventana para seleccionar el idioma de traducción, que llama a traducir las preguntas del
 * tema de examen de forma rápida utilizando Google Translate.
 *
 */
@Component
@Scope("prototype")
public class SeleccionarTraducir extends JDialog implements ActionListener {

    private static final long serialVersionUID = 495842202783609301L;

    /**
     * Field injection happens after the constructor, so this is still null inside
     * iniciarComponentes; it is only used later, from the worker.
     */
    @Autowired
    private PreguntaRepository preguntaRepository;

    private AplComboBox<TipoIdiomaHoja> cmbTraducir;
    private JButton btnAceptar, btnCancelar;
    private JPanel pnlGeneral;
    private JProgressBar pgbCarga;
    /**
     * Topic whose questions are translated; passed to findTraducir together with the chosen
     * language.
     */
    private final Long idTema;
    private List<PreguntaDatosDto> preguntas;
    /**
     * Parallel to listaTraducir: the entry at index i of listaTraducir is the translation built
     * from the question at index i here. Both are written by the worker and read in finished.
     */
    private List<Pregunta> lista;
    private List<PreguntaIdioma> listaTraducir;
    private KeyListener keyHandler;

    /**
     * Construye el diálogo.
     *
     * @param padre Ventana padre del diálogo.
     * @param idTema Identificación del tema con las preguntas.
     */
    public SeleccionarTraducir(Window padre, Long idTema) {
        super(padre, Dialog.ModalityType.APPLICATION_MODAL);
        this.idTema = idTema;
        iniciarComponentes();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnAceptar) {
            btnAceptarActionPerformed();
        } else if (e.getSource() == btnCancelar) {
            dispose();
        }
    }

    /**
     * Undoes cargandoDatos so the user can choose again after a failed translation.
     */
    private void ajustarControles() {
        pgbCarga.setVisible(false);
        pgbCarga.setString(null);
        pgbCarga.setIndeterminate(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        cmbTraducir.setEnabled(true);
        btnAceptar.setEnabled(true);
        btnCancelar.setEnabled(true);
        cmbTraducir.requestFocus();
    }

    private void btnAceptarActionPerformed() {
        // No selection happens when no remembered translation language exists (index -1 set at
        // start-up); a warning is shown and the dialog stays open.
        if (cmbTraducir.getSelectedItem() == null) {
            AplOptionPane.showDialog(this, Misc.getBundle("SeleccionarTraducir.msg.idioma"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            cmbTraducir.requestFocus();
            return;
        }
        cargandoDatos(Misc.getBundle("traduciendo"));

        AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
                getName() + ".btnAceptar") {
            // These fields are initialized when the worker is created on the event thread, so the
            // translator and target language are fixed before the background work starts.
            final GoogleTranslate translator = TCapMisc.getGoogleTranslator();
            final String idioma = cmbTraducir.getSelectedItem().toValue();

            @Override
            public Boolean construct() {
                // An empty result returns false, which finished reports as nothing to translate
                // and then closes the dialog.
                preguntas = preguntaRepository.findTraducir(idTema, idioma);
                if (preguntas.isEmpty()) {
                    return false;
                }
                lista = new ArrayList<>();
                listaTraducir = new ArrayList<>();
                Pregunta pre = null;
                PreguntaIdioma pid = null;
                RespuestaIdioma rid = null;
                for (PreguntaDatosDto dto : preguntas) {
                    // Reloads the full entity so its statement and ordered answers are available
                    // for translation.
                    pre = preguntaRepository.findById(dto.getId()).orElse(null);
                    pid = PreguntaIdioma.builder().pregunta(pre).cuestion(getTraduccion(pre.getCuestion())).idioma(idioma)
                            .build();
                    // Each answer keeps its correct flag, latex flag and order unchanged; only the
                    // text is translated, and answers are added in the order
                    // getRespuestasOrdenadas returns them.
                    for (Respuesta res : pre.getRespuestasOrdenadas()) {
                        rid = RespuestaIdioma.builder().preguntaIdioma(pid).correcta(res.isCorrecta()).latex(res.isLatex())
                                .orden(res.getOrden()).texto(getTraduccion(res.getTexto())).build();
                        pid.addRespuesta(rid);
                    }
                    lista.add(pre);
                    listaTraducir.add(pid);
                }
                return true;
            }

            private String getTraduccion(String texto) {
                // The source is always the user's base language; the base language is removed from
                // the combo, so source and target differ.
                return translator.translate(texto, UserData.getInstance().getIdiomaBase().toValue(), idioma);
            }

            @Override
            public void finished(Boolean data) {
                // construct itself only returns true or false, so a null result is shown as a
                // translation error and the controls are re-enabled for another try.
                if (data == null) {
                    AplOptionPane.showDialog(SeleccionarTraducir.this, Misc.getBundle("msg.errorTraducir"),
                            Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    ajustarControles();
                } else if (data) {
                    // The dialog is disposed before the review window opens; the combo's selected
                    // item is still readable afterwards and is passed along with both lists.
                    dispose();
                    TCap.getBean("traducirPreguntas", TraducirPreguntas.class, TCap.getInstance(),
                            lista, listaTraducir, cmbTraducir.getSelectedItem())
                            .setVisible(true);
                } else {
                    AplOptionPane.showDialog(SeleccionarTraducir.this, Misc.getBundle("SeleccionarTraducir.msg.noTraducir"),
                            Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    dispose();
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Puts the dialog in a busy state: an indeterminate bar showing the text, a wait cursor and
     * disabled inputs, with focus moved to the panel, which carries the key handler.
     */
    private void cargandoDatos(String texto) {
        pgbCarga.setVisible(true);
        pgbCarga.setString(texto);
        pgbCarga.setIndeterminate(true);

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        cmbTraducir.setEnabled(false);
        btnAceptar.setEnabled(false);
        btnCancelar.setEnabled(false);
        pnlGeneral.requestFocus();
    }

    private KeyListener getKeyHandler() {
        if (keyHandler == null) {
            keyHandler = new KeyHandler();
        }
        return keyHandler;
    }

    @SuppressWarnings("unchecked")
    private void iniciarComponentes() {
        try {
            FormCreator formCreator = new FormCreator(FormLoader.load("jfd/SeleccionarTraducir.jfd"));

            pnlGeneral = formCreator.createPanel();
            pnlGeneral.addKeyListener(getKeyHandler());
            getContentPane().add(pnlGeneral, BorderLayout.CENTER);

            formCreator.getLabel("lblIcono").setIcon(UIManager.getIcon("OptionPane.questionIcon"));
            formCreator.getLabel("lblTraducir").setText(Misc.getBundle("SeleccionarTraducir.lblTraducir.text"));
            // The combo is created in code rather than taken from the form, and is placed at cell
            // 1 1 of the panel.
            cmbTraducir = new AplComboBox();
            cmbTraducir.setModel(new DefaultComboBoxModel<>(TipoIdiomaHoja.valuesIdiomas()));
            cmbTraducir.addKeyListener(getKeyHandler());
            // Muestro todas las opciones sin barra de desplazamiento
            cmbTraducir.setMaximumRowCount(cmbTraducir.getItemCount());
            // Evito idioma base en la lista
            cmbTraducir.removeItem(UserData.getInstance().getIdiomaBase());
            MiscComponent.setToolTip(cmbTraducir, Misc.getBundle("cmbIdioma.toolTipText"));
            pnlGeneral.add(cmbTraducir, "cell 1 1");
            // NINGUNO means no translation language is remembered, so nothing is preselected and
            // the user must choose.
            if (UserData.getInstance().getIdiomaTraducir() == TipoIdiomaHoja.NINGUNO) {
                cmbTraducir.setSelectedIndex(-1);
            } else {
                cmbTraducir.setSelectedItem(UserData.getInstance().getIdiomaTraducir());
            }

            btnAceptar = formCreator.getButton("btnAceptar");
            btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
            btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
            btnAceptar.addKeyListener(getKeyHandler());
            btnAceptar.addActionListener(this);
            btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.text"));
            btnCancelar = formCreator.getButton("btnCancelar");
            btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
            btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
            btnCancelar.addKeyListener(getKeyHandler());
            btnCancelar.addActionListener(this);
            btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.text"));
            pgbCarga = formCreator.getProgressBar("pgbCarga");
            // The painted string shows the message set by cargandoDatos; the bar stays hidden
            // until work starts.
            pgbCarga.setStringPainted(true);
            pgbCarga.setVisible(false);

            setTitle(Misc.getBundle("Preguntas.title"));
            MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
        } catch (Exception e) {
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Manejador de eventos del teclado.
     *
     */
    private class KeyHandler extends AbstractKeyHandler {
        @Override
        public void keyPressed(KeyEvent e) {
            // Action code 1 disposes the dialog and consumes the key; every other code is ignored.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case -1:
                break;
            case 1:
                dispose();
                e.consume();
                break;

            default:
                break;
            }
        }
    }
}
