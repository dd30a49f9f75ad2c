/*
 * Swing form, created as a prototype Spring bean, for browsing, creating, editing and deleting
 * application users along with their group memberships and the database schemas they can use.
 * Loading, saving and deleting run in background workers. Each worker sets the current usuario,
 * then refreshes the fields through mostrarDatos and the enabled controls through
 * ajustarControles, according to the form state (CLAVE, ALTA, CONSULTA, EDICION, BAJA). Saving
 * writes the entity through UsuarioRepository. When more than one schema is configured, it also
 * mirrors schema logins and group grants through MariaDbTools. A client property on texCorreo
 * holds the component that setFoco should focus next; validation, saving and the email focus
 * handler all share it.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.entity.UsuarioGrupo;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.gui.busquedas.BuscarGrupos;
import com.midanix.tcap.gui.busquedas.BuscarUsuarios;
import com.midanix.tcap.gui.listados.ListadoUsuarios;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class Usuarios extends AbstractAplForm<Usuario> {

	private static final long        serialVersionUID = -7721597294126197408L;
	/**
	 * Column indexes of the groups table. ENTIDAD holds the Grupo entity itself, so getGrupo can
	 * map a row back to its group.
	 */
	private static final int         GRUPO            = 0;
	private static final int         NOMBRE           = 1;
	private static final int         COORDINADOR      = 2;
	private static final int         ENTIDAD          = 3;
	@Autowired
	private UsuarioRepository        usuarioRepository;
	/**
	 * Record currently shown. limpiarForm sets it to null and each load worker reassigns it.
	 * mostrarDatos reads it without a null check, so it must be set before that call.
	 */
	private Usuario                  usuario;

	private AplCheckboxList<String>  lisEsquemas;
	private AplTable                 tblGrupos;
	private AplTextField             texCorreo;
	private AplTextField             texNombre;
	private JButton                  btnInsertarGrupo;
	private JButton                  btnBorrarGrupo;
	private JButton                  btnMarcar;
	private JButton                  btnDesmarcar;
	private JCheckBox                chkAdministrador;
	/**
	 * Keeps the group delete button in step with the table selection.
	 */
	private final TableSelectionHandler tableSelectionHandler = new TableSelectionHandler();
	/**
	 * Runs the schema-level user and grant operations.
	 */
	private final MariaDbTools       mariaDbTools     = new MariaDbTools();

	/**
	 * When not null, init loads this user once the bean has been constructed.
	 */
	private final Long               id;
	private AplTableModel            modeloGrupos;
	/**
	 * Schemas that mostrarEsquemas found for the loaded user, empty for a new user. actualizar
	 * compares the selection against it, then removes the still-selected entries, leaving only the
	 * deselected schemas.
	 */
	private List<String>             esquemas;

	/**
	 * Groups removed from the table since the last mostrarGrupos or nuevo. actualizar detaches
	 * them from the entity and revokes their grants.
	 */
	private List<Grupo>              borrarGrupos;

	/**
	 * Components are fetched before the table is configured because iniciarTabla attaches
	 * listeners and an editor to tblGrupos. ajustarControles runs last so the enabled states match
	 * the initial state.
	 */
	public Usuarios(final Window padre, final Long id) {
		super(padre, "jfd/Usuarios.jfd", "Usuarios", false);
		this.id = id;
		iniciarComponentes();
		iniciarTabla();
		setFocusTraversalPolicy(new java.awt.Component[] {texCorreo, chkAdministrador, texNombre});
		ajustarControles();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnInsertarGrupo)
			btnInsertarGrupoActionPerformed();
		else if (e.getSource() == btnBorrarGrupo)
			btnBorrarGrupoActionPerformed();
		else if (e.getSource() == btnMarcar)
			lisEsquemas.selectAll();
		else if (e.getSource() == btnDesmarcar)
			lisEsquemas.clearSelection();
	}

	@Override
	public void salir() {
		// ALTA or CONSULTA returns to key entry, CLAVE closes the window, and EDICION asks whether
		// to save. Option 0 saves through btnGuardar. Option 1 discards the edits by redisplaying
		// the loaded record. Any other answer keeps editing.
		switch (getEstado()) {
			case ALTA:
			case CONSULTA:
				setEstado(CLAVE);
				ajustarControles();
				break;
			case CLAVE:
				dispose();
				break;
			case EDICION:
				int opcion = AplOptionPane.showDialog(this, Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO_CANCEL, 2);
				if (opcion == 0)
					btnGuardar.doClick();
				else if (opcion == 1 && getEstado() == EDICION) {
					mostrarDatos();
					setEstado(CONSULTA);
					ajustarControles();
				}
				else
					setFoco();
				break;
		}
	}

	@Override
	public void setFoco() {
		// In ALTA and EDICION, a component stored on texCorreo by comprobar, guardar or the email
		// focus handler takes precedence and is used only once. Otherwise editing starts at the
		// name and a new record starts at the email. Other states focus the panel.
		switch (getEstado()) {
			case ALTA:
			case EDICION:
				JComponent aux = (JComponent)texCorreo.getClientProperty("");
				if (aux != null) {
					texCorreo.putClientProperty("", null);
					aux.requestFocus();
				}
				else
					if (getEstado() == EDICION)
						texNombre.requestFocus();
					else
						texCorreo.requestFocus();
				break;
			default:
				pnlGeneral.requestFocus();
		}
	}

	@Override
	protected Usuario actualizar() throws Exception {
		if (getEstado() == ALTA)
			usuario = Usuario.builder().codigo(getUsuario()).email(texCorreo.getText()).build();
		usuario.setNombre(texNombre.getText());
		usuario.setAdmin(chkAdministrador.isSelected());
		borrarGrupos.forEach(g -> usuario.removeGrupo(g));
		for (int i=0; i<tblGrupos.getRowCount(); i++)
			usuario.addGrupo(getGrupo(i), isCoordinador(i));

		Usuario aux = usuarioRepository.update(usuario);

		// Schema logins are managed only when several schemas exist. Example: previously [A, B],
		// now checked [A, C]. Only C gets a new login, grants are written for A and C, and B, the
		// only entry left in esquemas, loses its grants and login. For a new user esquemas is
		// empty, so the current schema is excluded from login creation instead.
		if (TCap.getInstance().esquemas.size() > 1) {
			List<String> seleccionados = lisEsquemas.getSelectedCheckboxsList();
			seleccionados.removeAll(esquemas.isEmpty() ? Arrays.asList(TCapMisc.getEsquema()) : esquemas);
			mariaDbTools.insertUser(aux, seleccionados);
			mariaDbTools.insertUserGroup(aux, lisEsquemas.getSelectedCheckboxsList());

			esquemas.removeAll(lisEsquemas.getSelectedCheckboxsList());
			mariaDbTools.deleteUserGroup(aux, esquemas, null);
			mariaDbTools.deleteUser(aux.getCodigo(), esquemas);

			// Grants of the removed groups are revoked in every schema that is still checked.
			if (!borrarGrupos.isEmpty())
				mariaDbTools.deleteUserGroup(aux, lisEsquemas.getSelectedCheckboxsList(), borrarGrupos);
		}
		return aux;
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		final boolean consulta = getEstado() == CONSULTA;
		final boolean edicion  = getEstado() == EDICION;
		final boolean alta     = getEstado() == ALTA;
		texCorreo.          setEnabled(alta);
		texNombre.          setEnabled(edicion || alta);
		chkAdministrador.   setEnabled((edicion || alta) && UserData.getInstance().getUsuario().isAdmin());
		lisEsquemas.        setEnabled(edicion || alta);
		btnInsertarGrupo.   setEnabled(edicion || alta);
		btnBorrarGrupo.     setEnabled((edicion || alta) && tblGrupos.getSelectedRow() != -1);
		btnMarcar.          setEnabled(edicion || alta);
		btnDesmarcar.       setEnabled(edicion || alta);
		btnBorrar.          setEnabled((consulta  || edicion) && usuario.getCreatedBy().equals(UserData.getInstance().getUsuario().getCodigo()));
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected void borrar() {
		// Continues only when the change to BAJA is accepted and the user confirms with option 0;
		// in every other case the form returns to EDICION.
		if (setEstado(BAJA) && AplOptionPane.showDialog(this, Misc.getBundle("Usuarios.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) == 0) {
			cargandoDatos(Misc.getBundle("Usuarios.borrando"));
			// Deletes the entity, then drops grants and logins in the checked schemas except the
			// current one, which mostrarEsquemas always keeps checked. After a successful delete
			// the previous record is loaded.
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {
				@Override
				public Boolean construct() throws SQLException {
					usuarioRepository.delete(usuario.getId());
					if (TCap.getInstance().esquemas.size() > 1) {
						List<String> seleccionados = lisEsquemas.getSelectedCheckboxsList();
						seleccionados.remove(TCapMisc.getEsquema());
						mariaDbTools.deleteUserGroup(usuario, seleccionados, null);
						mariaDbTools.deleteUser(usuario.getCodigo(), seleccionados);
					}
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					setEstado(CONSULTA);
					if (data != null && data)
						buscarAnterior();
					ajustarControles();
				}
			};
			worker.queue(this);
		}
		else {
			setEstado(EDICION);
			ajustarControles();
		}
	}

	protected void buscar() {
		// Modal search; a null result leaves the form as it was.
		BuscarUsuarios buscar = TCap.getBean("buscarUsuarios", BuscarUsuarios.class, TCap.getInstance(), null);
		Usuario aux = buscar.getUsuario();
		if (aux == null)
			setFoco();
		else {
			usuario = aux;
			mostrarDatos();
			setEstado(CONSULTA);
			ajustarControles();
		}
	}

	protected void buscarAnterior() {
		cargandoDatos(Misc.getBundle("Usuarios.cargandoAnterior"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {
			@Override
			public Boolean construct() {
				// At the start of the list findPrevious finds nothing, so finished falls back to
				// the first record.
				usuario = usuarioRepository.findPrevious(usuario.getCodigo()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// A null result only refreshes the controls; an empty lookup falls back to
				// buscarPrimero so the form stays on a record.
				if (data == null)
					ajustarControles();
				else
					if (usuario == null)
						buscarPrimero();
					else {
						mostrarDatos();
						ajustarControles();
					}
			}
		};
		worker.queue(this);
	}

	protected void buscarCodigo() {
		// Looks the user up by the codigo derived from the email and by the email itself.
		buscarCodigo(Usuario.builder().codigo(getUsuario()).email(texCorreo.getText()).build());
	}

	@Override
	protected void buscarCodigo(final Usuario aux) {
		cargandoDatos(Misc.getBundle("Usuarios.cargando"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {
			@Override
			public Boolean construct() {
				// With no match the state is left unchanged, so the entered key can be corrected.
				usuario = usuarioRepository.findUsuario(aux).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (usuario != null) {
					mostrarDatos();
					setEstado(CONSULTA);
				}
				ajustarControles();
			}
		};
		worker.queue(this);
	}

	protected void buscarPrimero() {
		cargandoDatos(Misc.getBundle("Usuarios.cargandoPrimero"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {
			@Override
			public Boolean construct() {
				usuario = usuarioRepository.findFirst().orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// An empty table sends the form back to CLAVE. Otherwise the first record is shown
				// and the first and previous buttons are disabled, since nothing precedes it.
				if (data != null)
					if (usuario == null)
						setEstado(CLAVE);
					else {
						mostrarDatos();
						setEstado(CONSULTA);
					}
				ajustarControles();
				if (getEstado() == CONSULTA) {
					btnPrimero.setEnabled(false);
					btnAnterior.setEnabled(false);
				}
			}
		};
		worker.queue(this);
	}

	protected void buscarSiguiente() {
		cargandoDatos(Misc.getBundle("Usuarios.cargandoSiguiente"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {
			@Override
			public Boolean construct() {
				// Mirrors buscarAnterior: past the end, finished falls back to buscarUltimo.
				usuario = usuarioRepository.findNext(usuario.getCodigo()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data == null)
					ajustarControles();
				else
					if (usuario == null)
						buscarUltimo();
					else {
						mostrarDatos();
						ajustarControles();
					}
			}
		};
		worker.queue(this);
	}

	protected void buscarUltimo() {
		cargandoDatos(Misc.getBundle("Usuarios.cargandoUltimo"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {
			@Override
			public Boolean construct() {
				usuario = usuarioRepository.findLast().orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// Same as buscarPrimero at the other end, disabling next and last instead.
				if (data != null)
					if (usuario == null)
						setEstado(CLAVE);
					else {
						mostrarDatos();
						setEstado(CONSULTA);
					}
				ajustarControles();
				if (getEstado() == CONSULTA) {
					btnSiguiente.setEnabled(false);
					btnUltimo.setEnabled(false);
				}
			}
		};
		worker.queue(this);
	}

	protected boolean comprobar() {
		// On failure, texNombre is stored as the pending focus target for setFoco.
		if (texNombre.isEmpty()) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido", texNombre.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.putClientProperty("", texNombre);
			return false;
		}
		return true;
	}

	protected void crear() {
	}

	@Override
	protected FormKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected void editar() {
		// Reloads the record by id before editing; if it is gone, the form drops back to CLAVE.
		if (setEstado(EDICION)) {
			cargandoDatos(Misc.getBundle("Usuarios.cargando"));
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {
				@Override
				public Boolean construct() {
					usuario = usuarioRepository.findById(usuario.getId()).orElse(null);
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					if (usuario == null || data == null)
						setEstado(CLAVE);
					else
						mostrarDatos();
					ajustarControles();
				}
			};
			worker.queue(this);
		}
	}

	protected Permiso getPermiso() {
		return Permiso.CONTROL_TOTAL;
	}

	protected void guardar() {
		pnlGeneral.requestFocus();
		// The email is required and must pass MiscBase.isEmail. Either failure keeps focus on it
		// and the worker is not started.
		if (texCorreo.isEmpty()) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido", texCorreo.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return;
		}
		if (!MiscBase.isEmail(texCorreo.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return;
		}

		cargandoDatos(Misc.getBundle("Usuarios.guardando"));
		AbstractAplSwingWorker<EstadoGuardar, Void> worker = new AbstractAplSwingWorker<Usuarios.EstadoGuardar, Void>(CLASE + ".guardar") {
			@Override
			public EstadoGuardar construct() throws Exception {
				// For a new record, an existing match is loaded and reported as EXISTE without
				// writing anything. A codigo absent from mariaDbTools.getUsers() is rejected as
				// NO_EXISTE, and focus is set to return to the email.
				if (getEstado() == ALTA) {
					usuario = usuarioRepository.findUsuario(Usuario.builder().codigo(getUsuario()).email(texCorreo.getText()).build()).orElse(null);
					if (usuario != null)
						return EstadoGuardar.EXISTE;
					else
						if (!mariaDbTools.getUsers().contains(getUsuario())) {
							texCorreo.putClientProperty("", texCorreo);
							return EstadoGuardar.NO_EXISTE;
						}
				}
				if (!comprobar()) {
					setFoco();
					return EstadoGuardar.COMPROBAR;
				}
				// If the saved entity is the logged-in user, the session copy is replaced so its
				// flags stay current.
				try {
					usuario = actualizar();
					if (usuario != null &&
						UserData.getInstance().getUsuario().getId().equals(usuario.getId()))
						UserData.getInstance().setUsuario(usuario);
				}
				catch (Exception e) {
					// On failure the record is reloaded so the form shows the stored state. A
					// data-integrity error whose nested message contains usu_unq_email is reported
					// as a duplicate email and answered with COMPROBAR; anything else is rethrown.
					try {
						usuario = usuarioRepository.findById(usuario.getId()).orElse(null);
					}
					catch (Exception e2) {
						AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
					}
					if (e instanceof DataIntegrityViolationException &&
						e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale()).contains("usu_unq_email")) {
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Usuarios.errorCorreo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
							texCorreo.putClientProperty("", texCorreo);
							return EstadoGuardar.COMPROBAR;
					}
					else
						throw e;
				}
				return EstadoGuardar.EXISTE;
			}

			@Override
			public void finished(final EstadoGuardar data) {
				// The record is shown only when usuario is set and the result is EXISTE or null,
				// and NO_EXISTE warns with the codigo. The state becomes CLAVE on a null result
				// and CONSULTA on EXISTE. It stays as it is on NO_EXISTE or COMPROBAR, so the
				// input can be corrected.
				if (usuario == null || data != null && data != EstadoGuardar.EXISTE) {
					if (data == EstadoGuardar.NO_EXISTE)
						AplOptionPane.showDialog(Usuarios.this, Misc.getBundle("Usuarios.msg.noExiste", getUsuario()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				}
				else
					mostrarDatos();
				setEstado(data == null ? CLAVE : data == EstadoGuardar.EXISTE ? CONSULTA : getEstado());
				ajustarControles();
			}
		};
		worker.queue(this);
	}

	protected final void iniciarComponentes() {
	    this.getLabel("lblCorreo", "lblCorreo.text");
	    // The email field gets a focus handler that looks up an existing user while in ALTA.
	    this.texCorreo = this.getTextField("texCorreo", Usuario.class, "email", AbstractAplField.DocumentType.TEXT, "texCorreo.toolTipText", false);
	    this.texCorreo.addFocusListener(new CorreoFocusHandler());
	    this.getLabel("lblNombre", "lblNombre.text");
	    this.texNombre = this.getTextField("texNombre", Usuario.class, "nombre", AbstractAplField.DocumentType.TEXT);
	    this.chkAdministrador = this.getCheckBox("chkAdministrador");

	    this.getLabel("lblGrupos");
	    this.tblGrupos = this.getTable("tblGrupos");
	    this.tblGrupos.addKeyListener(new TableKeyHandler());
	    this.tblGrupos.addFocusListener(new TableFocusHandler());
	    // Each button's text comes from the same action code that KeyHandler maps to that button.
	    this.btnInsertarGrupo = this.getButton("btnInsertarGrupo", null, "crear18", new String[] {AbstractKeyHandler.getText(23)});
	    this.btnBorrarGrupo = this.getButton("btnBorrarGrupo", null, "borrar18", new String[]{AbstractKeyHandler.getText(24)});
	    this.getLabel("lblEsquemas");
	    this.lisEsquemas = this.getCheckboxList("lisEsquemas", 2, null, new String[0]);
	    this.btnMarcar = this.getButton("btnMarcar", null, "marcar18", new String[]{AbstractKeyHandler.getText(20)});
	    this.btnDesmarcar = this.getButton("btnDesmarcar", null, "desmarcar18", new String[]{AbstractKeyHandler.getText(22)});

	    // With a single schema there is nothing to choose, so the schema panel is hidden;
	    // actualizar and borrar likewise skip schema work in that case.
	    if (TCap.getInstance().esquemas.size() == 1)
	    	getPanel("pnlEsquemas").setVisible(false);
	    setTitle(getTitulo());
	    MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	@Override
	protected void limpiarForm() {
		// Also clears the pending focus target and the schema list, so a new record starts with no
		// previous schemas.
		super.limpiarForm();
		usuario = null;
		esquemas = new ArrayList<>();
		texCorreo.putClientProperty("", null);
		modeloGrupos.removeAll();
		lisEsquemas.removeAll();
	}

	protected void listado() {
		TCap.getBean("listadoUsuarios", ListadoUsuarios.class, TCap.getInstance()).setVisible(true);
		setFoco();
	}

	protected void mostrarDatos() {
		// Groups and schemas are reloaded from the entity and the database, which also resets
		// borrarGrupos.
		texCorreo.setText(usuario.getEmail());
		texNombre.setText(usuario.getNombre());
		chkAdministrador.setSelected(usuario.isAdmin());
		mostrarGrupos();
		mostrarEsquemas();
	}

	protected void nuevo() {
		// mostrarEsquemas runs after clearing, with usuario null, so only the current schema is
		// checked. borrarGrupos is reset here because mostrarGrupos is not called for a new
		// record.
		limpiarForm();
		setEstado(ALTA);
		ajustarControles();
		mostrarEsquemas();
		borrarGrupos = new ArrayList<>();
	}

	protected void refrescar() {
		cargandoDatos(Misc.getBundle("Usuarios.refrescando"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {
			@Override
			public Boolean construct() {
				// Reloads by id; if the record no longer exists, the fields keep their last
				// values.
				usuario = usuarioRepository.findById(usuario.getId()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null && usuario != null)
					mostrarDatos();
				ajustarControles();
			}
		};
		worker.queue(this);
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void btnBorrarGrupoActionPerformed() {
		// A removed row is remembered in borrarGrupos only when the loaded entity had groups. The
		// selection then stays at the same index or moves to the new last row. Example: with three
		// rows, deleting row 2 leaves two rows and selects row 1.
		final int fila = tblGrupos.getSelectedRow();
		if (usuario != null && !usuario.getGrupos().isEmpty())
			borrarGrupos.add(getGrupo(fila));
		modeloGrupos.removeRow(fila);
		if (tblGrupos.getRowCount() == 0)
			setFoco();
		else {
			tblGrupos.setSelectedRow(fila == 0 ? 0 : fila == tblGrupos.getRowCount() ? tblGrupos.getRowCount() - 1 : fila);
			tblGrupos.requestFocus();
		}
	}

	private void btnInsertarGrupoActionPerformed() {
		// Current rows are keyed by group id with their coordinador flags, so the flags survive
		// the search dialog and the groups already present are passed to it.
		Map<Long, Boolean> hGrupos = new HashMap<>();
		for (int i=0; i<tblGrupos.getRowCount(); i++)
			hGrupos.put(getGrupo(i).getId(), isCoordinador(i));

		BuscarGrupos buscar = TCap.getBean("buscarGrupos", BuscarGrupos.class, TCap.getInstance(), new ArrayList<>(hGrupos.keySet()));
		List<Grupo> grupos = buscar.getGruposSeleccionados();
		// A null list leaves the table as it was; otherwise the table is rebuilt from the
		// selection, and an empty selection also clears the entity's groups.
		if (grupos != null) {
			modeloGrupos.removeAll();
			if (grupos.isEmpty()) {
				// Al dar de alta todavía no hay usuario
				if (usuario != null)
					usuario.getGrupos().removeAll(usuario.getGrupos());
			}
			else {
				// Kept groups reuse their previous flag and new ones start as non-coordinator.
				// Each kept id is removed from the map, so the ids left afterwards are the
				// unselected groups, which are then detached from the entity.
				grupos.forEach(u -> {
					Boolean isCoordinador = hGrupos.get(u.getId());
					if (isCoordinador == null)
						isCoordinador = false;
					modeloGrupos.addRow(new Object[] {u.getCodigo(), u.getNombre(), isCoordinador, u});
					hGrupos.remove(u.getId());
				});

				if (usuario != null)
					hGrupos.keySet().forEach(id -> {
						for (Grupo grupo : usuario.getGruposOrdenados())
							if (grupo.getId().equals(id)) {
								usuario.removeGrupo(grupo);
								break;
							}
					});
			}
		}

		if (tblGrupos.getRowCount() != 0) {
			tblGrupos.setSelectedRow(0);
			tblGrupos.requestFocus();
		}
		else
			setFoco();
	}

	private Grupo getGrupo(final int fila) {
		return (Grupo)modeloGrupos.getValueAt(fila, ENTIDAD);
	}

	private String getUsuario() {
		return texCorreo.getText().split("@")[0];
	}

	private void iniciarTabla() {
		// The fourth column keeps the Grupo entity and is given width 0.
		modeloGrupos = new GruposTableModel(
			new ColumnConfig(Misc.getBundle("lblGrupo.text"), String.class),
			new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
			new ColumnConfig(Misc.getBundle("coordinador"), Boolean.class),
			new ColumnConfig("", Grupo.class)
		);
		MiscComponent.initTable(modeloGrupos, tblGrupos, new TCapTableCellRenderer(), new int[] {10, 40, 5, 0}, new int[] {});
		tblGrupos.addListSelectionListener(tableSelectionHandler);
		tblGrupos.setColumnSorting(false);
		((JCheckBox)tblGrupos.getCellEditor(COORDINADOR).getComponent()).addItemListener(new CheckBoxItemHandler());
	}

	@PostConstruct
	private void init() {
		if (id != null) {
			buscarCodigo(Usuario.builder().id(id).codigo("").email("").build());
		}
	}

	private boolean isCoordinador(final int fila) {
		// Unboxes the coordinador cell of the given row.
		return (Boolean)modeloGrupos.getValueAt(fila, COORDINADOR);
	}

	private void mostrarEsquemas() {
		// Lists all configured schemas and checks those getSchemasUser returns for the user's
		// codigo, keeping them in esquemas for actualizar. The current schema is always checked
		// and its checkbox disabled, so it cannot be unchecked.
		lisEsquemas.setCheckboxModel(TCap.getInstance().esquemas);
		if (usuario != null) {
			esquemas = mariaDbTools.getSchemasUser(usuario.getCodigo(), TCap.getInstance().esquemas);
			for (String esquema : esquemas)
				lisEsquemas.setSelectedCheckboxValue(esquema);
		}
		lisEsquemas.setSelectedCheckboxValue(TCapMisc.getEsquema());
		lisEsquemas.setEnabledCheckboxValue(TCapMisc.getEsquema(), false);
	}

	private boolean isCoordinador(final Grupo grupo) {
		// Reads the flag from the entity's membership with the same group id; returns false when
		// the user is not in that group.
		for (UsuarioGrupo ug : usuario.getGrupos())
			if (ug.getGrupo().getId().equals(grupo.getId()))
				return ug.isCoordinador();
		return false;
	}

	private void mostrarGrupos() {
		// Rebuilds the table in getGruposOrdenados order and forgets pending removals, since the
		// entity now holds the stored state.
		modeloGrupos.removeAll();
		borrarGrupos = new ArrayList<>();
		Object[] datos = new Object[modeloGrupos.getColumnCount()];
		for (Grupo grupo : usuario.getGruposOrdenados()) {
			datos[GRUPO] = grupo.getCodigo();
			datos[NOMBRE] = grupo.getNombre();
			datos[COORDINADOR] = isCoordinador(grupo);
			datos[ENTIDAD] = grupo;
			modeloGrupos.addRow(datos);
		}
	}

	private class TableSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Intermediate selection events are ignored. The delete button also needs an edit
            // state and a selected row.
            if (!e.getValueIsAdjusting()) {
                boolean estados = (getEstado() == EDICION || getEstado() == ALTA);
                if (e.getSource().equals(tblGrupos.getSelectionModel())) {
                	btnBorrarGrupo.setEnabled(estados && tblGrupos.getSelectedRow() != -1);
                	tblGrupos.scrollToSelection();
                }
            }
        }
    }

	private class TableKeyHandler extends KeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			// The action mapped to 45 toggles the coordinador flag of the selected row when the
			// model allows editing. Every other key goes to the form's shortcut handling. The
			// event is consumed in both cases.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 45) {
				final int fila = tblGrupos.getSelectedRow();
				if (fila != -1 && modeloGrupos.isCellEditable(fila, COORDINADOR))
					modeloGrupos.setValueAt(!isCoordinador(fila), fila, COORDINADOR);
				e.consume();
			}
			else {
				super.keyPressed(e);
				e.consume();
			}
		}
	}

	private class TableFocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			// When focus moves to another window there is no opposite component, and the selection
			// is kept. Losing focus to anything but the delete button clears the selection, which
			// disables that button through TableSelectionHandler.
			if (e.getOppositeComponent() == null)
				return;
			if (e.getComponent() == tblGrupos &&
				e.getOppositeComponent() != btnBorrarGrupo)
				tblGrupos.clearSelection();
		}
	}

	private class KeyHandler extends FormKeyHandler {
		private KeyHandler() {
			super(Usuarios.this);
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Group and schema shortcuts act only in EDICION or ALTA; unmatched keys return
			// without consuming the event.
			super.keyPressed(e);
			if (getEstado() == EDICION || getEstado() == ALTA)
				switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
					case 24:
						btnBorrarGrupo.doClick();
						break;
					case 23:
						btnInsertarGrupo.doClick();
						break;
					case 22:
						btnDesmarcar.doClick();
						break;
					case 20:
						btnMarcar.doClick();
						break;
					default:
						return;
				}
			else
				return;
			e.consume();
		}
	}

	private class GruposTableModel extends AplTableModel {
		private static final long serialVersionUID = -279704468782531364L;
		public GruposTableModel(final ColumnConfig...config) {
			super(config);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			if ((getEstado() == ALTA || getEstado() == EDICION) &&
				column == COORDINADOR &&
				UserData.getInstance().getUsuario().isAdmin())
				return true;
			else
				return false;
		}
	}

	private enum EstadoGuardar {
		/**
		 * EXISTE means the record was saved or already existed and the form goes to CONSULTA.
		 * NO_EXISTE means the codigo is not among mariaDbTools.getUsers(). COMPROBAR means the
		 * input must be corrected.
		 */
		EXISTE, NO_EXISTE, COMPROBAR
	}

	private class CorreoFocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			// In ALTA, leaving a non-empty email for a component outside an option pane looks up
			// an existing user with that email. The group, schema, save and exit buttons are
			// excluded. The target component is stored so setFoco can return to it after the
			// lookup.
			if (getEstado() == ALTA &&
				e.getOppositeComponent() != null &&
				e.getOppositeComponent() != btnInsertarGrupo &&
				e.getOppositeComponent() != btnMarcar &&
				e.getOppositeComponent() != btnDesmarcar &&
				e.getOppositeComponent() != btnGuardar &&
				e.getOppositeComponent() != btnSalir &&
				!texCorreo.isEmpty() &&
				e.getOppositeComponent().getParent().getParent() instanceof JOptionPane == false) {
				if (e.getOppositeComponent() instanceof JComponent) {
					texCorreo.putClientProperty("", e.getOppositeComponent());
					buscarCodigo();
				}
			}
		}
	}

	private class CheckBoxItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Ends editing as soon as the coordinador checkbox changes, so the value reaches the
			// model at once.
			if (tblGrupos.getEditorComponent() instanceof JCheckBox) {
				tblGrupos.editingStopped(null);
			}
		}
	}
}
