/*
 * Swing dialog, created by Spring as a prototype bean, that sends an HTML email to the students of
 * one course. The user picks a centre, then a subject, then a course. Each choice loads the next
 * list through a background worker, and its finished handler fills the next combo and starts the
 * next load. The cascade ends by filling the checkbox list with the course's students that have an
 * address. The shared cargando flag stops ItemHandler from starting reloads while a combo is
 * filled in code, so only a user's selection restarts the chain below it. Sending reads the dialog
 * fields in another worker and reports the result in a message dialog.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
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
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.MailUtilities;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.mail.AuthenticationFailedException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own dialog, with its own selections, student list and
 * cargando flag.
 */
@Component
@Scope("prototype")
public class EnviarCorreo extends AbstractAplDialog {

	private static final long serialVersionUID = 9153142258629490660L;

	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	
	private AplCheckboxList<AlumnoCursoDto> lisAlumnos;
	private AplComboBox<CentroItemDto> cmbCentro;
	protected AplComboBox<AsignaturaItemDto> cmbAsignatura;
	protected AplComboBox<CursoItemDto> cmbCurso;
	private AplLabel lblNoIncluidos;
	private AplLabel lblTotal;
	private AplTextField texRemitente;
	private AplTextField texNombre;
	private AplTextField texAsunto;
	private HTMLEditorPane htmlCuerpo;
	private JButton btnMarcar;
	private JButton btnDesmarcar;
	private JButton btnCorreo;
	private JCheckBox chkAcuseRecibo;
	
	/** El manejador de los cambios en los combos. */
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Initial centre, subject and course from the caller. Each is set as the selection once its
	 * combo has been filled, so the dialog opens on the caller's context.
	 */
	private final CentroItemDto centroItemDto;
	private final AsignaturaItemDto asignaturaItemDto;
	private final CursoItemDto cursoItemDto;
	
	/**
	 * Students of the current course that have an address, in query order. cargarAlumnos only
	 * appends to it, so it depends on ItemHandler.limpiarAlumnos emptying it before each reload.
	 */
	final List<AlumnoCursoDto> listModel = new ArrayList<>();
	/**
	 * True while a combo is being filled in code; ItemHandler ignores selection events while it is
	 * set.
	 */
	private boolean cargando = false;
	
	/**
	 * Components must exist before the focus order and control states are set. The repositories
	 * are not injected yet here, so loading waits for init.
	 */
	public EnviarCorreo(final Window padre, final CentroItemDto centroItemDto, final AsignaturaItemDto asignaturaItemDto,
		final CursoItemDto cursoItemDto) {
		super(padre, "jfd/EnviarCorreo.jfd", "EnviarCorreo");
		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		iniciarComponentes();
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, texRemitente, texNombre,
			texAsunto, chkAcuseRecibo, htmlCuerpo });
		// Runs while the student list holds nothing loaded yet, so the mark, unmark and send
		// buttons start from the list's current size.
		ajustarControles();
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own actions first; these branches only cover the dialog's
		// three buttons.
		super.actionPerformed(e);
		if (e.getSource() == btnMarcar) {
			btnMarcarActionPerformed();
		} else if (e.getSource() == btnDesmarcar) {
			btnDesmarcarActionPerformed();
		} else if (e.getSource() == btnCorreo) {
			btnCorreoActionPerformed();
		}
	}
	
	@Override
	public void salir() {
		dispose();
	}
	
	@Override
	public final void setFoco() {
		cmbCentro.requestFocus();
	}
	
	/**
	 * Also called when a send finishes. It restores the default cursor, re-enables the controls
	 * and recomputes each button from the list: mark and unmark need at least one student, send
	 * needs at least one checked.
	 */
	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		btnMarcar.setEnabled(lisAlumnos.getModel().getSize() != 0);
		btnDesmarcar.setEnabled(lisAlumnos.getModel().getSize() != 0);
		btnCorreo.setEnabled(lisAlumnos.getSelectedCheckboxsCount() != 0);
		setFoco();
	}
	
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
			Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}
	
	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
		return null;
	}
	
	/**
	 * Envía el correo a los alumnos seleccionados.
	 */
	private void btnCorreoActionPerformed() {
		// Nothing is queued unless both the subject and the body are filled in.
		if (comprobar()) {
			cargandoDatos(Misc.getBundle("enviandoCorreo"));
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCorreo") {
				
				@Override
				public Boolean construct() throws Exception {
					// Runs off the event thread; only the addresses of the checked students are
					// sent, with the subject, the HTML body and the receipt request flag.
					// The sender shown in the dialog (filled from the settings) is the one used.
					final MailUtilities correo = TCapMisc.getMailConfiguration();
					// The mail configuration supplies the server settings. Only the sender address
					// and name are taken from the editable fields, read at the moment of sending.
					correo.setFrom(texRemitente.getText());
					correo.setFullName(texNombre.getText());
					return correo.enviarEmail(getLista(), texAsunto.getText(), htmlCuerpo.getText(),
						chkAcuseRecibo.isSelected());
				}
				
				@Override
				protected void exceptionManagement(final Exception e) {
					// An authentication failure and an InfrastructureException get their own
					// bundle messages; any other exception shows its localized message.
					String error = e.getLocalizedMessage();
					if (e instanceof AuthenticationFailedException) {
						error = Misc.getBundle("MailUtilities.msg.error");
					} else if (e instanceof InfrastructureException) {
						error = Misc.getBundle("MailUtilities.msg.errorPropiedades");
					}
					AplOptionPane.showDialog(getContentPane(), error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				}
				
				@Override
				public void finished(final Boolean data) {
					// A null result shows nothing here. True reports success, and false warns only
					// when no server is set in the user data.
					if (data != null) {
						if (data) {
							// Se ha enviado el correo.
							AplOptionPane.showDialog(getContentPane(),
								Misc.getBundle("EnviarCorreo.msg.correoAlumno", String.valueOf(lisAlumnos.getSelectedCheckboxsCount())),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						} else {
							if (UserData.getInstance().getServidor() == null) {
								AplOptionPane.showDialog(getContentPane(), Misc.getBundle("MailUtilities.msg.errorPropiedades"),
									Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
							}
						}
					}
					ajustarControles();
				}
			};
			worker.queue(getContentPane());
		}
	}
	
	/**
	 * Desmarca todos los alumnos.
	 */
	private void btnDesmarcarActionPerformed() {
		lisAlumnos.clearSelection();
		// Also set directly so the send button follows the clearing at once.
		btnCorreo.setEnabled(false);
	}
	
	/**
	 * Marca todos los alumnos.
	 */
	private void btnMarcarActionPerformed() {
		lisAlumnos.selectAll();
		// Every loaded student has an address, so checking all of them always allows sending.
		btnCorreo.setEnabled(true);
	}
	
	/**
	 * Loads the students of the course selected right now. Students without an address are counted
	 * but left out of the list. For example, 30 students with 4 lacking an address give 26 entries
	 * and a not-included label of 4, with the total label showing 30.
	 */
	private void cargarAlumnos() {
		// Vamos a cargar los alumnos del curso.
		AbstractAplSwingWorker<List<AlumnoCursoDto>, Void> worker = new AbstractAplSwingWorker<List<AlumnoCursoDto>, Void>(
			CLASE + ".cargarAlumnos") {
				
			@Override
			protected List<AlumnoCursoDto> construct() throws Exception {
				return alumnoCursoRepository.findAlumnos(getCursoItemDto().getId());
			}
					
			@Override
			protected void finished(final List<AlumnoCursoDto> lista) {
				if (lista != null) {
					int i = 0;
					// Se ponen los alumnos con los correos para utilizar.
					for (AlumnoCursoDto dto : lista) {
						if (dto.getCorreo() == null) {
							// Se informa de los alumnos sin correo
							i++;
							continue;
						}
						listModel.add(dto);
					}
					// Se ponen los checkboxs.
					lisAlumnos.setCheckboxModel(listModel);
					btnMarcar.setEnabled(lisAlumnos.getModel().getSize() != 0);
					btnDesmarcar.setEnabled(lisAlumnos.getModel().getSize() != 0);
					// Clicking the mark button checks every student after each load, so the email
					// goes to the whole course unless the user unchecks someone.
					btnMarcar.doClick();
					btnCorreo.setEnabled(lisAlumnos.getSelectedCheckboxsCount() != 0);
					texAsunto.requestFocus();
					lblNoIncluidos.setText(Misc.getBundle("EnviarCorreo.lblNoIncluidos.text", String.valueOf(i)));
					lblTotal.setText(Misc.getBundle("totalAlumnos", String.valueOf(lista.size())));
				}
			}
		};
		worker.queue(getContentPane());
	}
	
	/**
	 * Carga los combobox de las asignaturas.
	 */
	private void cargarAsignaturas() {
		// The old subjects are removed at once, so a stale subject can't stay selected while the
		// query runs.
		cmbAsignatura.removeAllItems();
		// Se cargan las asignaturas.
			AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
			CLASE + ".cargarAsignaturas") {
					
				@Override
				protected List<AsignaturaItemDto> construct() throws Exception {
					return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
				}
				
				@Override
				protected void finished(final List<AsignaturaItemDto> lista) {
					// With no subjects the cascade stops. mensajeAsignaturas clears the course
					// combo and disables the buttons, so no students from an earlier subject can
					// be sent to.
					if (lista == null || lista.size() == 0) {
						mensajeAsignaturas();
						return;
					}
					// Adding items can change the selection and fire item events. The flag keeps
					// those events from starting loads, and cargarCursos is called once,
					// explicitly, after the requested subject is set.
					cargando = true;
					// El combo de las asignaturas.
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					cmbAsignatura.setSelectedItem(asignaturaItemDto);
					cargando = false;
					cargarCursos();
				}
			};
			worker.queue(getContentPane());
		
	}
	
	/**
	 * Se cargan los centros.
	 */
	private void cargarCentros() {
		// Se cargan los centros.
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
			CLASE + ".cargarCentros") {
					
			@Override
			public List<CentroItemDto> construct() {
				// Administrators and coordinators pass null instead of their group id; other users
				// pass the id of their group.
				return centroRepository
					.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}
						
			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista != null && lista.size() != 0) {
					cargando = true;
						for (CentroItemDto dto : lista) {
							cmbCentro.addItem(dto);
					}
					cmbCentro.setSelectedItem(centroItemDto);
					cargando = false;
					cargarAsignaturas();
					return;
				}
				// With no centres the user is told so and the centre combo is left unselected, so
				// nothing further is loaded.
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
				}
		};
			worker.queue(getContentPane());
	}
	
	/**
	 * Carga los combobox de los cursos.
	 */
	private void cargarCursos() {
		cmbCurso.removeAllItems();
		// Se cargan los cursos.
		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
			CLASE + ".cargarCursos") {
				
			@Override
			protected List<CursoItemDto> construct() throws Exception {
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}
				
			@Override
			protected void finished(final List<CursoItemDto> lista) {
				// A null list skips the rest of the step. An empty list leaves the course combo
				// empty, and the null check below then stops the cascade before students are
				// queried.
				if (lista != null) {
					cargando = true;
					// El combo de los cursos.
					for (CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// An open popup does not show items added while it is open; hiding and showing
					// it again lists the new courses.
					if (cmbCurso.isPopupVisible()) {
						// Se refresca el desplegable abierto.
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}
					cmbCurso.setSelectedItem(cursoItemDto);
					cargando = false;
					// Se cargan los alumnos.
					if (getCursoItemDto() != null) {
						cargarAlumnos();
					}
				}
			}
		};
		worker.queue(getContentPane());
	}
	
	/**
	 * Comprueba que el asunto y el cuerpo del correo no estén vacíos.
	 *
	 * @return true si se puede enviar el correo
	 */
	private boolean comprobar() {
		// The subject is checked first, so when both are empty only the subject is reported and
		// focused.
		if (texAsunto.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texAsunto.getToolTipText()),
				Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texAsunto.requestFocus();
			return false;
		}
		if (htmlCuerpo.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", htmlCuerpo.getToolTipText()),
				Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			htmlCuerpo.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * Obtiene la asignatura actual.
	 *
	 * @return la asignatura seleccionada
	 */
	private AsignaturaItemDto getAsignaturaItemDto() {
		return cmbAsignatura.getSelectedItem();
	}
	
	/**
	 * Obtiene el centro actual.
	 *
	 * @return el centro seleccionado
	 */
	private CentroItemDto getCentroItemDto() {
		return cmbCentro.getSelectedItem();
	}
	
	/**
	 * Obtiene el curso actual.
	 *
	 * @return el curso seleccionado
	 */
	private CursoItemDto getCursoItemDto() {
		return cmbCurso.getSelectedItem();
	}
	
	/**
	 * Obtiene la lista de los correos.
	 *
	 * @return List<String>
	 */
	private List<String> getLista() {
		// Collects the address of each checked student in list order; cargarAlumnos already
		// dropped students without one.
		final List<String> lista = new ArrayList<String>();
		lisAlumnos.getSelectedCheckboxsList().forEach(alumno -> lista.add(alumno.getCorreo()));
		return lista;
	}
	
	/**
	 * Crea e inicializa los componentes del diálogo.
	 */
	private void iniciarComponentes() {
		chkAcuseRecibo = getCheckBox("chkAcuseRecibo", "chkAcuseRecibo.text");
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// The prototype value fixes the combo width from the sample text length instead of
		// measuring the loaded items. The same applies to the two combos below.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
		getLabel("lblRemitente", "lblRemitente.text");
		texRemitente = getTextField("texRemitente", "texRemitente.toolTipText");
		getLabel("lblNombre", "lblNombreRemitente.text");
		texNombre = getTextField("texNombre", "texNombreRemitente.toolTipText");
		getLabel("lblAsunto", "lblAsunto.text");
		texAsunto = getTextField("texAsunto", "texAsunto.toolTipText");
		getLabel("lblCuerpo", "lblCuerpo.text");
		htmlCuerpo = getHtmlEditorPane("htmlCuerpo", "htmlCuerpo.toolTipText");
		getLabel("lblIncluidos", null);
		// Selection changes drive the send button through AlumnosSelectionHandler.
		lisAlumnos = getCheckboxList("lisAlumnos", 2, "lisAlumnos.toolTipText");
		lisAlumnos.addListSelectionListener(new AlumnosSelectionHandler());
		lblNoIncluidos = getLabel("lblNoIncluidos", "");
		lblTotal = getLabel("lblTotal", "");
		// The codes 20, 22 and 41 give the shortcut text shown on each button. KeyHandler maps the
		// same codes to these buttons, so the text shown matches the key that clicks them.
		btnMarcar = getButton("btnMarcar", "btnMarcarAlumnos.toolTipText", "marcar18", AbstractKeyHandler.getText(20));
		btnDesmarcar = getButton("btnDesmarcar", "btnDesmarcarAlumnos.toolTipText", "desmarcar18",
			AbstractKeyHandler.getText(22));
		btnCorreo = getButton("btnCorreo", "btnCorreo.toolTipText", "correo22", AbstractKeyHandler.getText(41));
		setTitle(this.getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}
	
	/**
	 * Runs after Spring has injected the repositories, which the centre load and everything
	 * cascading from it need.
	 */
	@PostConstruct
	private void init() {
		cargarCentros();
		// Sender and teacher name are prefilled from the user data, but the user can edit them
		// before sending.
		texRemitente.setText(UserData.getInstance().getRemitente());
		texNombre.setText(UserData.getInstance().getProfesor());
		setVisible(true);
	}
	
	/**
	 * Mensaje de que no existen asignaturas.
	 */
	private void mensajeAsignaturas() {
		// Clearing the subject and course selections and disabling the buttons leaves the dialog
		// with nothing that can be sent.
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		btnMarcar.setEnabled(false);
		btnDesmarcar.setEnabled(false);
		btnCorreo.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(),
			Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
			Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Clase que maneja la selecci&oacute;n en la lista de alumnos.
	 * 
	 */
	private class AlumnosSelectionHandler implements ListSelectionListener {
		
		/**
		 * Crea un gestor de selecci&oacute;n para la lista de alumnos.
		 * 
		 */
		public AlumnosSelectionHandler() {
			super();
		}
		
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Events that are still adjusting are skipped, so the button is updated once the
			// selection settles.
			if (!e.getValueIsAdjusting()) {
				btnCorreo.setEnabled(lisAlumnos.getSelectedCheckboxsCount() != 0);
			}
		}
		
	}
	
	/**
	 * Clase que maneja los cambios en los combo.
	 * 
	 */
	private class ItemHandler implements ItemListener {
		
		/**
		 * Crea un manejador de eventos para los combo.
		 */
		public ItemHandler() {
			super();
		}
		
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only a new selection counts; the deselection of the old item is ignored, as are
			// events fired while combos are filled. Each change clears the students and reloads
			// from the changed level down: a centre loads subjects, a subject loads courses, a
			// course loads students.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				final Object componente = e.getSource();
				limpiarAlumnos();
				if (componente == cmbCentro) {
					cargarAsignaturas();
				} else if (componente == cmbAsignatura) {
					cargarCursos();
				} else if (componente == cmbCurso) {
					cargarAlumnos();
				}
			}
		}
		
		/**
		 * Empties the shared model and the count labels before a new load, since cargarAlumnos
		 * appends to listModel without clearing it.
		 */
		private void limpiarAlumnos() {
			listModel.clear();
			lisAlumnos.removeAll();
			lblNoIncluidos.setText(null);
			lblTotal.setText(null);
		}
	}
	
	/**
	 * Clase que administra las acciones del dialogo.
	 * 
	 */
	private class KeyHandler extends DialogKeyHandler {
		
		/**
		 * Constructor.
		 * 
		 */
		private KeyHandler() {
			super(EnviarCorreo.this);
		}
		
		@Override
		public void keyPressed(final KeyEvent e) {
			// The application-wide handler sees the key first and the dialog's base handler
			// second. Then the key is mapped to an action code shared with the button shortcuts.
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
			final int key = getAction(e.getModifiersEx(), e.getKeyCode());
			if (key != -1) {
				switch (key) {
				case 41:
					btnCorreo.doClick();
					break;
				case 22:
					btnDesmarcar.doClick();
					break;
				case 20:
					btnMarcar.doClick();
					break;
				// Codes this dialog does not map return without consuming the event, so other
				// handlers can still act on them.
				default:
					return;
				}
				// Only keys that clicked one of the three buttons are consumed.
				e.consume();
			}
		}
	}
}
