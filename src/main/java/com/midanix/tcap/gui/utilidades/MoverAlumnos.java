package com.midanix.tcap.gui.utilidades;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Clase para mover o copiar alumnos.
 * 
 */
@Component
@Scope("prototype")
public class MoverAlumnos extends AbstractAplDialog {

    private static final long serialVersionUID = 6506430136814036882L;

    
    @Autowired 
    private AlumnoCursoRepository alumnoCursoRepository;
    
    @Autowired 
    private AsignaturaRepository asignaturaRepository;
    
    @Autowired 
    private CentroRepository centroRepository;
    
    @Autowired 
    private CursoRepository cursoRepository;

    
    private AplCheckboxList<AlumnoCursoDto> lisAlumnosOrigen;
    private AplCheckboxList<AlumnoCursoDto> lisAlumnosDestino;
    
    private AplComboBox<CentroItemDto> cmbCentroOrigen;
    private AplComboBox<AsignaturaItemDto> cmbAsignaturaOrigen;
    private AplComboBox<CursoItemDto> cmbCursoOrigen;

    private AplComboBox<CentroItemDto> cmbCentroDestino;
    private AplComboBox<AsignaturaItemDto> cmbAsignaturaDestino;
    private AplComboBox<CursoItemDto> cmbCursoDestino;

    private AplLabel lblTotalOrigen;
    private AplLabel lblTotalDestino;
    
    private JButton btnMarcarOrigen;
    private JButton btnDesmarcarOrigen;
    private JButton btnMoverDerecha;
    private JButton btnMoverIzquierda;
    private JButton btnMarcarDestino;
    private JButton btnDesmarcarDestino;
    private JButton btnRefrescar;
    private JButton btnGuardar;
    
    private JRadioButton radCopiar;
    private JRadioButton radMover;

    private final ItemHandler itemHandler = new ItemHandler();
    private final ListSelectionHandler listSelectionHandler = new ListSelectionHandler();
    private final OperacionItemHandler operacionItemHandler = new OperacionItemHandler();
    
    private CentroItemDto centroItemDto;
    private AsignaturaItemDto asignaturaItemDto;
    private CursoItemDto cursoItemDto;

    /** Para saber si se están cargando valores en los combos. */
    private boolean cargando = false;

// ---------------------------------------------------------------------
// Métodos públicos
// ---------------------------------------------------------------------
    
    /**
     * Constructor de la clase.
     *
     * @param owner Ventana padre
     * @param centroItem Centro seleccionado
     * @param asignaturaItem Asignatura seleccionada
     * @param cursoItem Curso seleccionado
     */
    public MoverAlumnos(final Window owner, final CentroItemDto centroItem, final AsignaturaItemDto asignaturaItem, final CursoItemDto cursoItem) {

        super(owner, "jfd/MoverAlumnos.jfd", "MoverAlumnos"); //$NON-NLS-1$ //$NON-NLS-2$

        this.centroItemDto = centroItem;
        this.asignaturaItemDto = asignaturaItem;
        this.cursoItemDto = cursoItem;
        
        iniciarComponentes();

        //--------------------------------------
        // Lista de componentes en el orden de tabulación
        //--------------------------------------
        setFocusTraversalPolicy(
                new java.awt.Component[] { radCopiar, cmbCentroOrigen, cmbAsignaturaOrigen, cmbCursoOrigen, cmbCentroDestino, cmbAsignaturaDestino,
                        cmbCursoDestino });
        
        ajustarControles();
    }

    
// ---------------------------------------------------------------------
// Métodos sobrecargados
// ---------------------------------------------------------------------
    @Override
    public void actionPerformed(final ActionEvent e) {

        // -----------------------------------------
        // Comportamiento de la clase padre
        // -----------------------------------------
        super.actionPerformed(e);

        // -----------------------------------------
        // Comportamiento de la clase concreta
        // -----------------------------------------
        if (e.getSource() == btnMarcarOrigen) {
            btnMarcarActionPerformed(lisAlumnosOrigen);
        }
        else if (e.getSource() == btnDesmarcarOrigen) {
            btnDesmarcarActionPerformed(lisAlumnosOrigen);
        }
        else if (e.getSource() == btnMoverDerecha) {
            btnMoverDerechaActionPerformed();
        }
        else if (e.getSource() == btnMoverIzquierda) {
            btnMoverIzquierdaActionPerformed();
        }
        else if (e.getSource() == btnMarcarDestino) {
            btnMarcarActionPerformed(lisAlumnosDestino);
        }
        else if (e.getSource() == btnDesmarcarDestino) {
            btnDesmarcarActionPerformed(lisAlumnosDestino);
        }
        else if (e.getSource() == btnRefrescar) {
            btnRefrescarActionPerformed();
        }
        else if (e.getSource() == btnGuardar) {
            btnGuardarActionPerformed();
        }

    }
    
    
    @Override
    public void salir() {

        // Closing only disposes the dialog when both lists are empty; otherwise the first exit
        // just clears the form.
        if (lisAlumnosOrigen.getModel().getSize() == 0 && lisAlumnosDestino.getModel().getSize() == 0) {
            dispose();
        }
        else {
            limpiarForm();            
        }
    }
    
// ---------------------------------------------------------------------
// Métodos protegidos sobrecargados
// ---------------------------------------------------------------------

    @Override
    public final void setFoco() {
        cmbCentroOrigen.requestFocus();
    }
 
    @Override
    protected void ajustarControles() {

        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();

        controles.activar();

        setFoco();
    }

    @Override
    protected void limpiarForm() {

        // The chosen operation is read before super.limpiarForm and restored afterwards, so
        // clearing the form keeps the copy or move option.
        boolean copiar = radCopiar.isSelected();

        super.limpiarForm();

        lisAlumnosOrigen.removeAll();
        lisAlumnosDestino.removeAll();

        if (copiar) {
            radCopiar.setSelected(true);
        }
        else {
            radMover.setSelected(true);
        }
        
    }
    
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }
    
// ---------------------------------------------------------------------
// Métodos privados
// ---------------------------------------------------------------------
    /**
     * Habilita o deshabilita los botones según el contenido de la dos listas
     * 
     */
    private void ajustarBotones() {

        boolean habilitar;

        // Moving, refreshing and saving need a course chosen on both sides that is not the same
        // centre, subject and course on both.
        habilitar = cmbCursoOrigen.getSelectedIndex() != -1 && cmbCursoDestino.getSelectedIndex() != -1 && comprobar();

        btnMoverDerecha.setEnabled(habilitar && !lisAlumnosOrigen.getSelectedCheckboxsList().isEmpty());
        btnMoverIzquierda.setEnabled(habilitar && !lisAlumnosDestino.getSelectedCheckboxsList().isEmpty());
        btnMarcarOrigen.setEnabled(lisAlumnosOrigen.getModel().getSize() != 0);
        btnDesmarcarOrigen.setEnabled(lisAlumnosOrigen.getModel().getSize() != 0);
        btnMarcarDestino.setEnabled(lisAlumnosDestino.getModel().getSize() != 0);
        btnDesmarcarDestino.setEnabled(lisAlumnosDestino.getModel().getSize() != 0);
        btnRefrescar.setEnabled(habilitar);
        btnGuardar.setEnabled(habilitar);
    }

    /**
     * Manejador para el botón desmarcar
     * 
     * @param lisAlumnos Listas de los alumnos
     */
    private void btnDesmarcarActionPerformed(final AplCheckboxList<AlumnoCursoDto> lisAlumnos) {
        lisAlumnos.clearSelection();

        ajustarBotones();
    }


    /**
     * Manejador para el botón guardar.
     */
    private void btnGuardarActionPerformed() {

        // Saving needs different origin and destination and neither list above the per-course
        // maximum; otherwise nothing is queued.
        if (comprobar() && comprobarMaximoAlumnos()) {

            cargandoDatos("guardar");

            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnGuardar") { //$NON-NLS-1$

                @Override
                public Boolean construct() throws Exception {

                    if (radCopiar.isSelected()) {
                        // Copying sends only the destination list; the origin course is left as
                        // stored.
                        alumnoCursoRepository.copyAlumnos(getCursoItemDto(cmbCursoDestino).getId(), getLista(lisAlumnosDestino));
                    }
                    //--------------------------------------
                    // Mover
                    //--------------------------------------
                    else {
                        // guarda los alumnos en el curso origen
                        alumnoCursoRepository.moveAlumnos(getCursoItemDto(cmbCursoOrigen).getId(), getLista(lisAlumnosOrigen));
                        // guarda los alumnos en el curso destino 
                        alumnoCursoRepository.moveAlumnos(getCursoItemDto(cmbCursoDestino).getId(), getLista(lisAlumnosDestino));
                    }

                    return true;
                }

                @Override
                protected void exceptionManagement(final Exception e) {
                	
                    // Only a constraint violation two causes deep whose message names
                    // not_fk_alumno_curso gets the specific warning; any other failure, including
                    // a different constraint, goes to the default handling.
                    if (e instanceof DataIntegrityViolationException
                            && ((DataIntegrityViolationException) e).getCause().getCause() instanceof SQLIntegrityConstraintViolationException) {

                        String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());

                        if (msj.contains("not_fk_alumno_curso")) { //$NON-NLS-1$
                            AplOptionPane.showDialog(getContentPane(), 
                            		Misc.getBundle("MoverAlumnos.msg.errorMover", new String[] { cmbCursoOrigen.getSelectedItem().toString() }), //$NON-NLS-1$ 
                            		Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
                            // Returning here skips the default handling, so finished still runs
                            // with a null result and no success message is shown.
                            return;
                        }
                    }

                    super.exceptionManagement(e);
                }

                @Override
                public void finished(final Boolean data) {

                    // A null result means construct failed; the success message is shown only when
                    // the save completed.
                    if (data != null) {
                        AplOptionPane.showDialog(getContentPane(), 
                        		radCopiar.isSelected() ? Misc.getBundle("MoverAlumnos.msg.copiar") :  //$NON-NLS-1$ 
                        			Misc.getBundle("MoverAlumnos.msg.mover"),  //$NON-NLS-1$ 
                        			Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
                    }

                    ajustarControles();
                    
                    // refresca los alumnos
                    btnRefrescar.doClick();
                    
                }
            };

            worker.queue(getContentPane());

        }

 
    }
    
    /**
     * Manejador para el botón mover a la derecha.
     * 
     */
    private void btnMoverDerechaActionPerformed() {
        // On the right arrow the origin keeps its students when copying and loses them when
        // moving.
        moverAlumnos(lisAlumnosOrigen, lisAlumnosDestino, radMover.isSelected());
    }
    
    /**
     * Manejador para el botón mover a la izquierda.
     */
    private void btnMoverIzquierdaActionPerformed() {
        // Moving back to the left always removes the students from the destination list, whatever
        // operation is selected.
        moverAlumnos(lisAlumnosDestino, lisAlumnosOrigen, true);
    }


    /**
     * Manejador para el botón refrescar.
     * 
     */
    private void btnRefrescarActionPerformed() {
        cargarAlumnos(cmbCursoOrigen);
        cargarAlumnos(cmbCursoDestino);
    }
    

    /**
     * Manejador para el botón marcar.
     * 
     * @param lisAlumnos Lista de alumnos 
     */
    private void btnMarcarActionPerformed(final AplCheckboxList<AlumnoCursoDto> lisAlumnos) {
        lisAlumnos.selectAll();

        ajustarBotones();
    }



    /**
     * Carga los alumnos dentro del componente 'cmbCurso'.
     * 
     * @param cmbCurso Componente a cargar
     */
    private void cargarAlumnos(final AplComboBox<CursoItemDto> cmbCurso) {

        // The combo's "" client property holds the list component it feeds (set in
        // iniciarComponentes), and that list's "" property holds its backing model; getModelo,
        // getLista and moverAlumnos all read the same key, so the two must stay paired.
        final AplCheckboxList<AlumnoCursoDto> lisAlumnos = (AplCheckboxList<AlumnoCursoDto>) cmbCurso.getClientProperty(""); //$NON-NLS-1$
        
        // limpiando los alumnos que pertenecían al curso original
        if (lisAlumnos.getClientProperty("") != null) { //$NON-NLS-1$

            ((List<AlumnoCursoDto>) lisAlumnos.getClientProperty("")).clear(); //$NON-NLS-1$
        }

        AbstractAplSwingWorker<List<AlumnoCursoDto>, Void> worker = new AbstractAplSwingWorker<List<AlumnoCursoDto>, Void>(CLASE + ".cargarAlumnos") { //$NON-NLS-1$

            @Override
            protected List<AlumnoCursoDto> construct() throws Exception {
                return alumnoCursoRepository.findAlumnos(getCursoItemDto(cmbCurso).getId());
            }

            @Override
            protected void finished(final List<AlumnoCursoDto> lista) {

                if (lista != null) {
                    
                    // A fresh ArrayList is used as the model so that later in-place edits by
                    // moverAlumnos never touch the list returned by the repository.
                    List<AlumnoCursoDto> listModel = new ArrayList<>(lista);
                    
                    lisAlumnos.setCheckboxModel(listModel);

                    if (cmbCurso == cmbCursoOrigen) {
                        btnMarcarOrigen.setEnabled(lisAlumnos.getModel().getSize() != 0);
                        btnDesmarcarOrigen.setEnabled(lisAlumnos.getModel().getSize() != 0);
                    }
                    else {
                        btnMarcarDestino.setEnabled(lisAlumnos.getModel().getSize() != 0);
                        btnDesmarcarDestino.setEnabled(lisAlumnos.getModel().getSize() != 0);
                    }

                    // This always clicks the origin "mark" button, even when the destination list
                    // was loaded, so every reload re-marks all origin students.
                    btnMarcarOrigen.doClick();

                    // The model is stored only after setCheckboxModel; until this runs, getModelo
                    // on this list returns the old, now cleared, list or null.
                    lisAlumnos.putClientProperty("", listModel); //$NON-NLS-1$

                    if (cmbCurso == cmbCursoOrigen) {
                        lblTotalOrigen.setText(Misc.getBundle("totalAlumnos",  //$NON-NLS-1$
                                new String[] { String.valueOf(lisAlumnosOrigen.getModel().getSize()) }));
                    }
                    else {
                        lblTotalDestino.setText(Misc.getBundle("totalAlumnos",  //$NON-NLS-1$
                                new String[] { String.valueOf(lisAlumnosDestino.getModel().getSize()) }));
                    }

                }

                ajustarBotones();
            }
        };

        worker.queue(getContentPane());
    }

    /**
     * Carga las asignaturas dentro del componente 'cmbAsignatura'.
     * 
     * @param cmbAsignatura Componente a cargar
     * @param centroItem Centro utilizado para la consulta
     * @param cmbAsignaturaAdicional Combo que también necesita actualizarse
     */
    private void cargarAsignaturas(final AplComboBox<AsignaturaItemDto> cmbAsignatura, final CentroItemDto centroItem,
            final AplComboBox<AsignaturaItemDto> cmbAsignaturaAdicional) {

        cmbAsignatura.removeAllItems();

        if (cmbAsignaturaAdicional != null) {
            cmbAsignaturaAdicional.removeAllItems();
        }

        AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE
                + ".cargarAsignaturas") { //$NON-NLS-1$

            @Override
            protected List<AsignaturaItemDto> construct() throws Exception {
                return asignaturaRepository.findAsignaturas(centroItem.getId());
            }

            @Override
            protected void finished(final List<AsignaturaItemDto> lista) {

                // An empty or failed subject query clears the matching course combo and student
                // list and shows a notice instead.
                if (lista != null && lista.size() != 0) {

                    // seleccionando el item
                    if (asignaturaItemDto != null) {
                        cargando = true;
                    }

                    for (AsignaturaItemDto dto : lista) {
                        cmbAsignatura.addItem(dto);

                        if (cmbAsignaturaAdicional != null) {
                            cmbAsignaturaAdicional.addItem(dto);
                        }

                    }

                    // seleccionando la asignatura 
                    if (asignaturaItemDto != null) {

                        cmbAsignatura.setSelectedItem(asignaturaItemDto);

                        if (cmbAsignaturaAdicional != null) {
                            cmbAsignaturaAdicional.setSelectedItem(asignaturaItemDto);
                        }

                        // The initial subject always reloads the origin courses, and the
                        // destination courses only when both combos were filled together.
                        cargarCursos(cmbCursoOrigen, asignaturaItemDto);
                        
                        if (cmbAsignaturaAdicional != null) {
                            cargarCursos(cmbCursoDestino, asignaturaItemDto);
                        }

                        // Clearing the initial subject means later centre changes no longer select
                        // it automatically.
                        asignaturaItemDto = null;
                        cargando = false;
                    }

                    ajustarBotones();

                }
                else {
                    mensajeAsignaturas(cmbAsignatura, centroItem, cmbAsignaturaAdicional);
                }
            }
        };

        worker.queue(getContentPane());

    }


    /**
     * Carga los centros dentro de los componentes 'cmbCentroOrigen' y 'cmbCentroDestino'.
     */
    private void cargarCentros() {

        AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") { //$NON-NLS-1$

            @Override
            public List<CentroItemDto> construct() {
                return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null
                        : UserData.getInstance().getGrupo().getId());
            }

            @Override
            public void finished(final List<CentroItemDto> lista) {

                if (lista != null && lista.size() != 0) {

                    // cargando stops ItemHandler from reacting to the items added here, so each
                    // centre does not start its own subject query while the combos are filled.
                    cargando = true;

                    for (CentroItemDto dto : lista) {
                        cmbCentroOrigen.addItem(dto);
                        cmbCentroDestino.addItem(dto);
                    }

                    // si hay algún centro seleccionado
                    cmbCentroOrigen.setSelectedItem(centroItemDto);
                    cmbCentroDestino.setSelectedItem(centroItemDto);

                    cargando = false;

                    // cargando las asignaturas (el centro origen y centro destino seleccionan el mismo item)
                    cargarAsignaturas(cmbAsignaturaOrigen, getCentroItemDto(cmbCentroOrigen), cmbAsignaturaDestino);

                    radCopiar.setSelected(true);
                }
                else {

                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),  //$NON-NLS-1$
                            Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);  //$NON-NLS-1$

                    cmbCentroOrigen.setSelectedIndex(-1);
                    cmbCentroDestino.setSelectedIndex(-1);
                }
            }
        };

        worker.queue(getContentPane());
        
    }
    

    /**
     * Carga los cursos dentro del componente 'cmbCurso'.
     *
     * @param cmbCurso Componente a cargar
     * @param asignaturaItem Asignatura utilizada para la consulta
     */
    private void cargarCursos(final AplComboBox<CursoItemDto> cmbCurso, final AsignaturaItemDto asignaturaItem) {

        cmbCurso.removeAllItems();

        AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") { //$NON-NLS-1$

            @Override
            protected List<CursoItemDto> construct() throws Exception {
                return cursoRepository.findCursos(asignaturaItem.getId());
            }

            @Override
            protected void finished(final List<CursoItemDto> lista) {

                if (lista != null) {

                    // seleccionando el item
                    if (cursoItemDto != null) {
                        cargando = true;
                    }

                    for (CursoItemDto dto : lista) {
                        cmbCurso.addItem(dto);
                    }

                    // Hiding and showing the popup again makes an open list redraw with the newly
                    // added courses.
                    if (cmbCurso.isPopupVisible()) {
                        cmbCurso.hidePopup();
                        cmbCurso.showPopup();
                    }

                    // seleccionando el curso (para cargar los alumnos)
                    if (cursoItemDto != null) {

                        cmbCurso.setSelectedItem(cursoItemDto);
                        cargarAlumnos(cmbCurso);
                        cursoItemDto = null;
                        cargando = false;
                    }
                }
            }
        };

        worker.queue(getContentPane());
    }
    

    /**
     * Comprueba que los cursos origen y destino sean distintos.
     * 
     * @return <b>true</b> si son distintos
     */
    private boolean comprobar() {

        // los centros, las asignaturas y los cursos de origen y destino son los mismos
        if (getCentroItemDto(cmbCentroOrigen).equals(getCentroItemDto(cmbCentroDestino))
                && getAsignaturaItemDto(cmbAsignaturaOrigen).equals(getAsignaturaItemDto(cmbAsignaturaDestino))
                && getCursoItemDto(cmbCursoOrigen).equals(getCursoItemDto(cmbCursoDestino))) {
            return false;
        }

        return true;
    }
    
    
    /**
     *  Comprueba que el número de alumnos no supere el máximo.
     * 
     * @return <b>true</b> si el número de alumnos no supera el máximo
     */
    private boolean comprobarMaximoAlumnos() {

        // número de alumnos superado
        if (lisAlumnosOrigen.getModel().getSize() > UserData.getInstance().getMaximoAlumnosCurso() || 
            lisAlumnosDestino.getModel().getSize() > UserData.getInstance().getMaximoAlumnosCurso()) {

            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.limite"),  //$NON-NLS-1$
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);  //$NON-NLS-1$
            return false;
        }

        return true;
    }
    
    
    /**
     * Recupera un elemento perteneciente al combo asignatura.
     * 
     * @param cmbAsignatura Componente del cual se desea obtener un valor
     * @return <b>AsignaturaItemDto</b> objeto recuperado 
     */
    private AsignaturaItemDto getAsignaturaItemDto(final AplComboBox<AsignaturaItemDto> cmbAsignatura) {
        return cmbAsignatura.getSelectedItem();
    }
    
    
    /**
     * Recupera un elemento perteneciente al combo centro.
     * 
     * @param cmbCentro Componente del cual se desea obtener un valor
     * @return <b>CentroItemDto</b> objeto recuperado 
     */
    private CentroItemDto getCentroItemDto(final AplComboBox<CentroItemDto> cmbCentro) {
        return cmbCentro.getSelectedItem();
    }

    
    /**
     * Recupera un elemento perteneciente al combo curso.
     * 
     * @param cmbCurso Componente del cual se desea obtener un valor
     * @return <b>CursoItemDto</b> objeto recuperado 
     */
    private CursoItemDto getCursoItemDto(final AplComboBox<CursoItemDto> cmbCurso) {
        return cmbCurso.getSelectedItem();
    }

    
    /**
     * Obtiene una copia de la lista de alumnos cargados en el componente. 
     * 
     * @param lisAlumnos Componente del cual se desea obtener la lista de alumnos
     * @return <b>List<AlumnoCursoDto></b> lista objeto
     */
    private List<AlumnoCursoDto> getLista(final AplCheckboxList<AlumnoCursoDto> lisAlumnos) {
        return new ArrayList<AlumnoCursoDto>(getModelo(lisAlumnos));
    }


    /**
     * Obtiene la lista de objetos cargados en el componente seleccionado.
     * 
     * @param lista Lista de la cual se desean recuperar los elementos
     * @return <b>List<AlumnoCursoDto></b> objetos de la lista
     */
    private List<AlumnoCursoDto> getModelo(final AplCheckboxList<AlumnoCursoDto> lista) {
        return (List<AlumnoCursoDto>) lista.getClientProperty("");  //$NON-NLS-1$
    }

    
    /*
     * Inicia el GUI
     */
    private void iniciarComponentes() {

        // Panel operación
        getPanel("pnlOperacion", "lblOperacion.text"); //$NON-NLS-1$ //$NON-NLS-2$

        radCopiar = getRadioButton("radCopiar", null); //$NON-NLS-1$
        radCopiar.addItemListener(operacionItemHandler);

        radMover = getRadioButton("radMover", null); //$NON-NLS-1$
        radMover.addItemListener(operacionItemHandler);
        
        // Panel origen
        getLabel("lblCentroOrigen", "lblCentro.text"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbCentroOrigen = getComboBox("cmbCentroOrigen", "cmbCentro.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbCentroOrigen.addItemListener(itemHandler);
        cmbCentroOrigen.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));  // sólo para tener un tamaño determinado //$NON-NLS-1$

        getLabel("lblAsignaturaOrigen", "lblAsignatura.text"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbAsignaturaOrigen = getComboBox("cmbAsignaturaOrigen", "cmbAsignatura.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbAsignaturaOrigen.addItemListener(itemHandler);
        cmbAsignaturaOrigen.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));  // sólo para tener un tamaño determinado //$NON-NLS-1$
        
        getLabel("lblCursoOrigen", "lblCurso.text"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbCursoOrigen = getComboBox("cmbCursoOrigen", "cmbCurso.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbCursoOrigen.addItemListener(itemHandler);
        cmbCursoOrigen.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));  // sólo para tener un tamaño determinado //$NON-NLS-1$

        lisAlumnosOrigen = getCheckboxList("lisAlumnosOrigen", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, "lisAlumnos.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        lisAlumnosOrigen.addListSelectionListener(listSelectionHandler);

        // la lista de cada curso se almacena en sí mismo
        cmbCursoOrigen.putClientProperty("", lisAlumnosOrigen); //$NON-NLS-1$

        lblTotalOrigen = getLabel("lblTotalOrigen", ""); //$NON-NLS-1$ //$NON-NLS-2$

        btnMarcarOrigen = getButton("btnMarcarOrigen", "btnMarcarAlumnos.toolTipText", "marcar18", new String[] { AbstractKeyHandler.getText(23) }); //$NON-NLS-1$ //$NON-NLS-2$
        btnDesmarcarOrigen = getButton("btnDesmarcarOrigen", "btnDesmarcarAlumnos.toolTipText", "desmarcar18",  //$NON-NLS-1$ //$NON-NLS-2$
                new String[] { AbstractKeyHandler.getText(24) });
        
        // Panel destino
        getLabel("lblCentroDestino", "lblCentro.text"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbCentroDestino = getComboBox("cmbCentroDestino", "cmbCentro.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbCentroDestino.addItemListener(itemHandler);
        cmbCentroDestino.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));  // sólo para tener un tamaño determinado //$NON-NLS-1$
              
        getLabel("lblAsignaturaDestino", "lblAsignatura.text"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbAsignaturaDestino = getComboBox("cmbAsignaturaDestino", "cmbAsignatura.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbAsignaturaDestino.addItemListener(itemHandler);
        cmbAsignaturaDestino.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));  // sólo para tener un tamaño determinado //$NON-NLS-1$
        
        getLabel("lblCursoDestino", "lblCurso.text"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbCursoDestino = getComboBox("cmbCursoDestino", "cmbCurso.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        cmbCursoDestino.addItemListener(itemHandler);
        cmbCursoDestino.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));  // sólo para tener un tamaño determinado //$NON-NLS-1$

        lisAlumnosDestino = getCheckboxList("lisAlumnosDestino", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, "lisAlumnos.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        lisAlumnosDestino.addListSelectionListener(listSelectionHandler);

        // la lista de cada curso se almacena en sí mismo
        cmbCursoDestino.putClientProperty("", lisAlumnosDestino); //$NON-NLS-1$

        lblTotalDestino = getLabel("lblTotalDestino", ""); //$NON-NLS-1$ //$NON-NLS-2$

        // componentes asociados a cada combo asignatura
        cmbAsignaturaOrigen.putClientProperty("curso", cmbCursoOrigen); //$NON-NLS-1$
        cmbAsignaturaOrigen.putClientProperty("total", lblTotalOrigen); //$NON-NLS-1$
        
        cmbAsignaturaDestino.putClientProperty("curso", cmbCursoDestino); //$NON-NLS-1$
        cmbAsignaturaDestino.putClientProperty("total", lblTotalDestino); //$NON-NLS-1$
        
        btnMarcarDestino = getButton("btnMarcarDestino", "btnMarcarAlumnos.toolTipText", "marcar18", new String[] { AbstractKeyHandler.getText(20) });  //$NON-NLS-1$ //$NON-NLS-2$
        btnDesmarcarDestino = getButton("btnDesmarcarDestino", "btnDesmarcarAlumnos.toolTipText", "desmarcar18", new String[] { AbstractKeyHandler.getText(22) });  //$NON-NLS-1$ //$NON-NLS-2$
        
        // Botones con teclas aceleradoras
        btnMoverDerecha = getButton("btnMoverDerecha", null, "derecha18", new String[] { AbstractKeyHandler.getText(79) });  //$NON-NLS-1$ //$NON-NLS-2$
        btnMoverIzquierda = getButton("btnMoverIzquierda", null, "izquierda18", new String[] { AbstractKeyHandler.getText(78) });  //$NON-NLS-1$ //$NON-NLS-2$
        
        btnRefrescar = getButton("btnRefrescar", null, "refrescar22", new String[] { AbstractKeyHandler.getText(13) });  //$NON-NLS-1$ //$NON-NLS-2$
        
        btnGuardar = getButton("btnGuardar", null, "guardar22", new String[] { AbstractKeyHandler.getText(14) });  //$NON-NLS-1$ //$NON-NLS-2$
        
        setTitle(getTitulo());
        
        // dimensiones y posición
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());

    }

    
    /*
     * Post inicialización 
     */
    @PostConstruct
    private void init() {

        // Cargando los centros
        cargarCentros();

        setVisible(true);        
    }

    
    /*
     * Muestra un mensaje indicando que no hay asignaturas 
     */
    private void mensajeAsignaturas(final AplComboBox<AsignaturaItemDto> cmbAsignatura, final CentroItemDto centroItem,
            final AplComboBox<AsignaturaItemDto> cmbAsignaturaAdicional) {

        // no existen asignaturas así que se deselecciona el combo asignatura
        cmbAsignatura.setSelectedIndex(-1);

        AplComboBox<CursoItemDto> cmbCurso = (AplComboBox<CursoItemDto>) cmbAsignatura.getClientProperty("curso"); //$NON-NLS-1$
        cmbCurso.removeAllItems();

        AplCheckboxList<AlumnoCursoDto> lisAlumnos = (AplCheckboxList<AlumnoCursoDto>) cmbCurso.getClientProperty(""); //$NON-NLS-1$
        lisAlumnos.removeAll();

        ((AplLabel) cmbAsignatura.getClientProperty("total")).setText(Misc.getBundle("totalAlumnos", new String[] { String.valueOf(lisAlumnos.getModel().getSize()) })); //$NON-NLS-1$ //$NON-NLS-2$

        ajustarBotones();

        // si existe también se deselecciona el combo asignatura del otro panel
        if (cmbAsignaturaAdicional != null) {
            cmbAsignaturaAdicional.setSelectedIndex(-1);
        }

        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", new String[] { centroItem.getCodigo() }),  //$NON-NLS-1$
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
    }
    
    
    /*
     * Mueve o copia alumnos. Los alumnos seleccionados en la lista origen se mueven o se copian a la lista destino.
     *
     * @param lisOrigen Lista origen
     * @param lisDestino Lista destino
     * @param borrar Indica si los alumnos seleccionados en la lista origen deben eliminarse de la lista origen
     */
    private void moverAlumnos(final AplCheckboxList<AlumnoCursoDto> lisOrigen, final AplCheckboxList<AlumnoCursoDto> lisDestino, final boolean borrar) {

        // modelos de las listas
        List<AlumnoCursoDto> listModelOrigen = getModelo(lisOrigen);
        List<AlumnoCursoDto> listModelDestino = getModelo(lisDestino);

        // copia de la lista destino
        List<AlumnoCursoDto> destino = getLista(lisDestino);

        // cogiendo los seleccionados
        for (AlumnoCursoDto alumno : lisOrigen.getSelectedCheckboxsList()) {

            boolean anadir = true;
            
            // borrando de la lista
            if (borrar) {
                listModelOrigen.remove(alumno);
            }
            
            // comprobando si dicho elemento se añade o no
            for (AlumnoCursoDto aux : destino) {

                if (alumno.getId().equals(aux.getId())) {
                    anadir = false;
                    break;
                }
            }
            
            // agregando a la lista si no existe previamente
            if (!listModelDestino.contains(alumno) && anadir) {
                listModelDestino.add(alumno);
            }

        }

        // poniendo el nuevo modelo en ambas listas
        lisOrigen.setCheckboxModel(listModelOrigen);
        lisOrigen.putClientProperty("", listModelOrigen); //$NON-NLS-1$

        lisDestino.setCheckboxModel(listModelDestino);
        lisDestino.putClientProperty("", listModelDestino); //$NON-NLS-1$

        lblTotalOrigen.setText(Misc.getBundle("totalAlumnos", new String[] { String.valueOf(lisAlumnosOrigen.getModel().getSize()) })); //$NON-NLS-1$ //$NON-NLS-2$
        lblTotalDestino.setText(Misc.getBundle("totalAlumnos", new String[] { String.valueOf(lisAlumnosDestino.getModel().getSize()) })); //$NON-NLS-1$ //$NON-NLS-2$

        ajustarBotones();
    }

    
    protected void ayuda() {

        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),  //$NON-NLS-1$
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
    }

    
    protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }
    
    
// ---------------------------------------------------------------------
// Clase privadas : manejadores
// ---------------------------------------------------------------------

    /** Manejador de Items.  */
    private class ItemHandler implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {

            // se ignora la operación si es debida a la carga de valores en los combos
            if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {

                Object componente = e.getSource();

                //--------------------------------------
                // Centro
                //--------------------------------------
                if (componente == cmbCentroOrigen) {
                    cargarAsignaturas(cmbAsignaturaOrigen, getCentroItemDto(cmbCentroOrigen), null);
                }
                else if (componente == cmbCentroDestino) {
                    cargarAsignaturas(cmbAsignaturaDestino, getCentroItemDto(cmbCentroDestino), null);
                }
                
                //--------------------------------------
                // Asignatura
                //--------------------------------------
                else if (componente == cmbAsignaturaOrigen) {
                    cargarCursos(cmbCursoOrigen, getAsignaturaItemDto(cmbAsignaturaOrigen));
                }
                else if (componente == cmbAsignaturaDestino) {
                    cargarCursos(cmbCursoDestino, getAsignaturaItemDto(cmbAsignaturaDestino));
                }

                //--------------------------------------
                // Curso
                //--------------------------------------
                else if (componente == cmbCursoOrigen) {
                    cargarAlumnos(cmbCursoOrigen);
                }
                else if (componente == cmbCursoDestino) {
                    cargarAlumnos(cmbCursoDestino);
                }
            }

        }
    }
    

    /** Clase interna para manejar las teclas de aceleración.*/
    private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {

        private KeyHandler() {
            super(MoverAlumnos.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {

            // -----------------------------------------
            // Disparando el manejador de la ventana principal
            // -----------------------------------------
            TCap.getInstance().fireKeyHandler(e);

            // -----------------------------------------
            // Disparando el manejador de la clase padre
            // -----------------------------------------
            super.keyPressed(e);
            
            // -----------------------------------------
            // Manejador de esta clase
            // -----------------------------------------
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {

                // Sin acción
                case -1:
                    // No matching action means the event is left unconsumed for other handlers.
                    return;

                // Marcar origen
                case 23:
                    btnMarcarOrigen.doClick();
                    break;

                // Desmarcar origen
                case 24:
                    btnDesmarcarOrigen.doClick();
                    break;
                    
                // Mover a la derecha
                case 79:
                    btnMoverDerecha.doClick();
                    break;

                // Mover a la izquierda
                case 78:
                    btnMoverIzquierda.doClick();
                    break;
                    
                // Marcar destino
                case 20:
                    btnMarcarDestino.doClick();
                    break;
                    
                // Desmarcar destino
                case 22:
                    btnDesmarcarDestino.doClick();
                    break;
                    
                // Refrescar
                case 13:
                    btnRefrescar.doClick();
                    break;

                // Guardar
                case 14:
                    btnGuardar.doClick();
                    break;

                default:
                    return;
            }
            
            // Only keys that triggered a button here are consumed.
            e.consume();
        }
    }
    

    /** Manejador para modificaciones en la lista de alumnos. */
    private class ListSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {

            // Waits for the selection to settle before updating the buttons through
            // ajustarBotones, which also checks that the courses are chosen and differ.
            if (e.getValueIsAdjusting() == false) {

                ajustarBotones();
            }
        }
    }
    

    /** Manejador de Items para habilitar el botón guardar.  */
    private class OperacionItemHandler implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {

            // Changing between copy and move updates the buttons once, on the newly selected
            // option.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                ajustarBotones();
            }
        }
    }
}
