/*
 * Shows and edits Centro records (code, name and logo image) in a Swing form, loading and saving
 * them through CentroRepository. The base form's state (CLAVE, CONSULTA, ALTA, EDICION,
 * EDICION_CLAVE, BAJA) decides what is enabled. Each action sets the state and then calls
 * ajustarControles, which ends by placing focus through setFoco. Database work runs in
 * AbstractAplSwingWorker subclasses: construct calls the repository and assigns the shared centro
 * field, and finished updates the state and the fields. Queries pass null for admins and
 * coordinators and the user's group id for everyone else. An empty-key client property on
 * texSiglas carries the component that should receive focus next.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.OptionDialog;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.image.CentroImagen;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.gui.beans.CentrosBean;
import com.midanix.tcap.gui.busquedas.BuscarCentros;
import com.midanix.tcap.gui.listados.ListadoCentros;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ImageKeyHandler;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each getBean call a new form, with its own centro and state.
 */
@Component
@Scope("prototype")
public class Centros extends AbstractAplForm<Centro> {

	private static final long serialVersionUID = -3666200762244331499L;

	/**
	 * Field injection happens after the constructor runs, so the constructor must not use the
	 * repository; init does the first lookup once injection is done.
	 */
	@Autowired
	private CentroRepository centroRepository;

	/** Datos. */
	private Centro centro;

	/** GUI. */
	private AplImageField imgLogo;
	private AplTextField texSiglas;
	private AplTextField texNombre;
	private JButton btnImagen;
	private JButton btnMeritos;
	/**
	 * Receives the key actions that KeyHandler does not map itself.
	 */
	private ImageKeyHandler imageKeyHandler;

	// Constructores y configuración

	public Centros(final Window padre) {
		super(padre, "jfd/Centros.jfd", "Centros");
		// Must run before the focus policy and cargarParametros, because both use texSiglas.
		iniciarComponentes();

		// Configuración
		setFocusTraversalPolicy(new java.awt.Component[] { texSiglas, texNombre });
		// Only stores the saved id as a client property; init reads it back once the repository is
		// available.
		cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);

		// btnImagen opens the image field's popup anchored on the button; btnMeritos opens the
		// Meritos bean for the current centro.
		if (e.getSource() == btnImagen)
			imgLogo.getPopupMenu().showPopup(btnImagen, true);
		else if (e.getSource() == btnMeritos)
			TCap.getBean("meritos", Meritos.class, TCap.getInstance(), centro);
	}

	@Override
	public void salir() {
		// ALTA drops the new record and CLAVE closes the form to the logo panel. CONSULTA saves
		// the current id before returning to CLAVE. Either editing state asks whether to save.
		switch (getEstado()) {
		case ALTA:
			setEstado(CLAVE);
			ajustarControles();
			break;

		case CLAVE:
			TCap.getInstance().panelLogo();
			break;

		case CONSULTA:
			guardarParametros();
			setEstado(CLAVE);
			ajustarControles();
			break;

		case EDICION: // ¿Guardar cambios?
		case EDICION_CLAVE:
			if (getEstado() == ALTA && centro == null) {
				setEstado(CLAVE);
				ajustarControles();
			} else {
				// Cancel is the default option. Yes clicks Guardar so guardar's checks run. No
				// discards the edits by redrawing the stored centro in CONSULTA. Cancel returns
				// focus to the form.
				int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"),
						JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO_CANCEL, JOptionPane.CANCEL_OPTION);
				if (opcion == JOptionPane.YES_OPTION)
					btnGuardar.doClick();
				else if (opcion == JOptionPane.NO_OPTION && (getEstado() == EDICION || getEstado() == EDICION_CLAVE)) {
					setEstado(CONSULTA);
					mostrarDatos();
					ajustarControles();
				} else
					setFoco();
			}
			break;
		}
	}

	/**
	 * Establece el foco del formulario.
	 */
	@Override
	public void setFoco() {
		switch (getEstado()) {
		case ALTA:
		case EDICION:
			// The stored component is used once and cleared. It comes from comprobar (texNombre),
			// SiglasFocusHandler (where focus had moved) or mensajeAcceso (texSiglas).
			JComponent aux = (JComponent) texSiglas.getClientProperty("");
			if (aux != null) {
				texSiglas.putClientProperty("", null);
				aux.requestFocus();
			} else if (getEstado() == EDICION)
				texNombre.requestFocus();
			else
				texSiglas.requestFocus();
			break;

		case EDICION_CLAVE:
			texSiglas.requestFocus();
			break;

		default:
			pnlGeneral.requestFocus();
		}
	}

	// Métodos protegidos

	@Override
	protected Centro actualizar() throws Exception {
		// EDICION_CLAVE changes only the code. ALTA builds a new Centro from the typed code.
		// EDICION modifies the loaded centro.
		if (getEstado() == EDICION_CLAVE)
			centro.setCodigo(texSiglas.getText());
		else if (getEstado() == ALTA) {
			centro = Centro.builder().codigo(texSiglas.getText()).build();
		}

		if (getEstado() != EDICION_CLAVE) {
			centro.setNombre(texNombre.getText());

			// No icon removes the image. Only an icon with a non-null description is stored as a
			// new CentroImagen linked back to the centro. Any other icon leaves the current image
			// as it is.
			if (imgLogo.getImageIcon() == null)
				centro.removeImagen(null);
			else if (imgLogo.getImageIcon().getDescription() != null) {
				CentroImagen imagen = new CentroImagen(imgLogo.getImageIcon(), imgLogo.getOriginal());
				imagen.setCentro(centro);
				centro.addImagen(imagen);
			}
		}
		// guardar assigns the saved entity back to centro.
		return centroRepository.save(centro);
	}

	/**
	 * Habilita / deshabilita los distintos botones y campos en función del estado y la tarea realizada.
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();

		boolean consulta = getEstado() == CONSULTA;
		boolean edicion = getEstado() == EDICION;
		boolean edicionClave = getEstado() == EDICION_CLAVE;
		boolean alta = getEstado() == ALTA;
		// Users who are neither admin nor coordinator get every editing button forced off. For
		// them the base class's enabling counts only when this is true.
		boolean aux = UserData.getInstance().isAdminOrCoordinador();

		texSiglas.setEnabled(edicionClave || alta);
		texNombre.setEnabled(edicion || alta);
		imgLogo.setEnabled(edicion || alta);
		// In CONSULTA the button only views the logo, so it needs an icon; while editing it is
		// always enabled.
		btnImagen.setEnabled((consulta && imgLogo.getImageIcon() != null) || edicion || alta);
		// Runs after super, so its navigation settings replace the base class's.
		ajustarNavegacion();
		btnNuevo.setEnabled(btnNuevo.isEnabled() && aux);
		btnEditar.setEnabled(btnEditar.isEnabled() && aux);
		btnEditarClave.setEnabled(btnEditarClave.isEnabled() && aux);
		btnBorrar.setEnabled(btnBorrar.isEnabled() && aux);
		btnRefrescar.setEnabled(btnRefrescar.isEnabled() && aux);
		btnGuardar.setEnabled(btnGuardar.isEnabled() && aux);
		btnMeritos.setEnabled(consulta);
		// Called last, so focus lands on a field enabled just above.
		setFoco();
	}

	/**
	 * Habilita o deshabilita los botones de navegación.
	 */
	protected void ajustarNavegacion() {
		boolean clave = getEstado() == CLAVE;
		boolean consulta = getEstado() == CONSULTA;

		// Primero and Ultimo work in CLAVE and CONSULTA; Anterior and Siguiente only in CONSULTA.
		// In CLAVE, for example, Primero is on and Anterior is off. The buscar workers then narrow
		// these further.
		btnPrimero.setEnabled(clave || consulta);
		btnAnterior.setEnabled(consulta && btnPrimero.isEnabled());
		btnUltimo.setEnabled(clave || consulta);
		btnSiguiente.setEnabled(consulta && btnUltimo.isEnabled());
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	protected void borrar() {
		// Previous state is kept so it can be restored if the user declines. BAJA disables the
		// controls while the dialog is open.
		AbstractAplDialog.Estado aux = getEstado();

		setEstado(BAJA);
		ajustarControles();
		if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Centros.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
			cargandoDatos(Misc.getBundle("Centros.borrando"));
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {

				@Override
				public Boolean construct() {
					// Deletes by id. A non-null result then moves to the previous centro through
					// buscarAnterior.
					centroRepository.delete(centro.getId());
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					setEstado(CONSULTA);
					if (data != null)
						buscarAnterior();
					ajustarControles();
				}

				@Override
				protected void exceptionManagement(final Exception e) {
					if (e instanceof DataIntegrityViolationException) {
						// Two cause levels are unwrapped to reach the database message. A delete
						// that hits the asi_fk_centro constraint shows the warning about linked
						// asignaturas.
						String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
						if (msj.contains("delete") && msj.contains("asi_fk_centro"))
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Centros.errorAsignaturas"),
									Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					} else
						super.exceptionManagement(e);
				}
			};
			worker.queue(getContentPane());
		} else {
			setEstado(aux);
			ajustarControles();
		}
	}

	protected void buscar() {
		// A null result means nothing was chosen, so the form keeps its state and only focus is
		// restored.
		BuscarCentros buscar = TCap.getBean("buscarCentros", BuscarCentros.class, TCap.getInstance());
		Centro aux = buscar.getCentro();

		if (aux == null)
			setFoco();
		else {
			centro = aux;
			mostrarDatos();
			setEstado(CONSULTA);
			ajustarControles();
		}
	}

	/**
	 * Muestra el centro anterior al actual.
	 */
	protected void buscarAnterior() {
		cargandoDatos(Misc.getBundle("Centros.cargandoAnterior"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {
			boolean habilitar = true;

			@Override
			public Boolean construct() {
				// With no previous centro the worker falls back to the first one. habilitar then
				// becomes false, and finished uses it to disable Primero and Anterior.
				centro = centroRepository.findPrevious(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), centro.getCodigo())
						.orElse(null);
				if (centro == null) {
					centro = centroRepository.findFirst(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId()).orElse(null);
					habilitar = false;
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (centro == null)
						setEstado(CLAVE);
					else
						mostrarDatos();
					ajustarControles();
					// Overrides what ajustarControles just enabled in CONSULTA.
					btnPrimero.setEnabled(habilitar);
					btnAnterior.setEnabled(habilitar);
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Muestra el centro con código igual al texto del campo.
	 */
	protected void buscarCodigo() {
		// Looks up only when nothing is loaded, as after limpiarForm in ALTA. Typing the code of
		// an existing centro then switches to showing it.
		if (centro == null)
			buscarCodigo(Centro.builder().codigo(texSiglas.getText()).build());
		else
			setFoco();
	}

	/**
	 * Muestra el centro que coincide con {@code aux}.
	 * 
	 * @param aux
	 *            El centro a buscar
	 */
	@Override
	protected void buscarCodigo(final Centro aux) {
		cargandoDatos(Misc.getBundle("Centros.cargando"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {

			@Override
			public Boolean construct() {
				// Probe Centro carries only the code. When nothing matches, the state is kept, so
				// ALTA continues and focus goes to the stored component.
				centro = centroRepository.findCentro(aux).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (centro != null) {
					setEstado(CONSULTA);
					mostrarDatos();
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Muestra el primer centro.
	 */
	protected void buscarPrimero() {
		cargandoDatos(Misc.getBundle("Centros.cargandoPrimero"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {

			@Override
			public Boolean construct() {
				// Admins and coordinators pass null; others pass their group id.
				centro = centroRepository.findFirst(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (centro == null) {
						setEstado(CLAVE);
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						setEstado(CONSULTA);
						mostrarDatos();
					}
					ajustarControles();
					// Already at the first record, so backward navigation is turned off after
					// ajustarControles enables it.
					if (getEstado() == CONSULTA) {
						btnPrimero.setEnabled(false);
						btnAnterior.setEnabled(false);
					}
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Muestra el centro siguiente al actual.
	 */
	protected void buscarSiguiente() {
		cargandoDatos(Misc.getBundle("Centros.cargandoSiguiente"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {
			boolean habilitar = true;

			@Override
			public Boolean construct() {
				// At the end the worker falls back to the last centro and clears habilitar, which
				// disables Siguiente and Ultimo.
				centro = centroRepository.findNext(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), centro.getCodigo()).orElse(null);
				if (centro == null) {
					centro = centroRepository.findLast(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId()).orElse(null);
					habilitar = false;
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (centro == null)
						setEstado(CLAVE);
					else
						mostrarDatos();
					ajustarControles();
					btnSiguiente.setEnabled(habilitar);
					btnUltimo.setEnabled(habilitar);
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Muestra el último centro.
	 */
	protected void buscarUltimo() {
		cargandoDatos(Misc.getBundle("Centros.cargandoUltimo"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {

			@Override
			public Boolean construct() {
				centro = centroRepository.findLast(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (centro == null) {
						setEstado(CLAVE);
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						setEstado(CONSULTA);
						mostrarDatos();
					}
					ajustarControles();
					// Already at the last record, so forward navigation is turned off.
					if (getEstado() == CONSULTA) {
						btnSiguiente.setEnabled(false);
						btnUltimo.setEnabled(false);
					}
				}
			}
		};
		worker.queue(getContentPane());
	}

	@Override
	protected FormKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected boolean comprobar() {
		if (texNombre.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texNombre.getToolTipText()), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			// Makes setFoco put the cursor on the name field once the warning closes.
			texSiglas.putClientProperty("", texNombre);
			return false;
		}
		return true;
	}

	protected void crear() {
	}

	protected void editar() {
		// State is set before the reload so ajustarControles in finished enables name and logo. A
		// centro no longer found leads to CLAVE.
		setEstado(EDICION);
		cargandoDatos(Misc.getBundle("Centros.cargando"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {

			@Override
			public Boolean construct() {
				centro = centroRepository.findCentro(centro).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (centro == null)
						setEstado(CLAVE);
					else
						mostrarDatos();
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected void editarClave() {
		// Same reload as editar, but only the code field is enabled afterwards.
		setEstado(EDICION_CLAVE);
		cargandoDatos(Misc.getBundle("Centros.cargando"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editarClave") {

			@Override
			public Boolean construct() {
				centro = centroRepository.findCentro(centro).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (centro == null)
						setEstado(CLAVE);
					else
						mostrarDatos();
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected void guardar() {
		pnlGeneral.requestFocus();
		if (texSiglas.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texSiglas.getToolTipText()), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texSiglas.requestFocus();
		} else if (getEstado() == EDICION_CLAVE && centro.getCodigo().equals(texSiglas.getText())) // Sin cambios en
																									// edición de clave
		{
			setEstado(CONSULTA);
			ajustarControles();
		} else {
			cargandoDatos(Misc.getBundle("Centros.guardando"));
			AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar") {

				@Override
				public Boolean construct() throws Exception {
					// Duplicate check runs only when the code is being changed. Returning false
					// keeps the current state so the user can correct the code.
					if (getEstado() == EDICION_CLAVE && centroRepository.existsByCodigo(texSiglas.getText())) {
						ask((OptionDialog) new AplOptionPane(getContentPane(), Misc.getBundle("Centros.msg.duplicado"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE));
						return false;
					} else if (!comprobar())
						return false;
					else
						try {
							centro = actualizar();
							return true;
						} catch (Exception e) // Reconstruimos
						{
							// Reloads the centro from the database so unsaved in-memory changes do
							// not stay. The original exception is then rethrown to the worker.
							try {
								centro = centroRepository.findCentro(centro).orElse(null);
							} catch (Exception e2) {
								AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
							}
							throw e;
						}
				}

				@Override
				public void finished(final Boolean data) {
					// No access message when the centro could not be reloaded after the error.
					if (data == null && centro != null)
						mensajeAcceso();
					else {
						if (data != null && data)
							mostrarDatos();
					}
					// True leads to CONSULTA with the saved data shown. False, from validation or
					// a duplicate, keeps the state. Null leads to CLAVE.
					setEstado(data == null ? CLAVE : data != null && data ? CONSULTA : getEstado());
					ajustarControles();
				}
			};
			worker.queue(getContentPane());
		}
	}

	@Override
	protected void limpiarForm() {
		super.limpiarForm();
		// With centro null afterwards, buscarCodigo will search again, and any pending focus
		// target is dropped.
		texSiglas.putClientProperty("", null);
		centro = null;
	}

	protected void listado() {
		TCap.getBean("listadoCentros", ListadoCentros.class, TCap.getInstance()).setVisible(true);
		setFoco();
	}

	/**
	 * Muestra en los campos los datos del centro.
	 */
	protected void mostrarDatos() {
		texSiglas.setText(centro.getCodigo());
		texNombre.setText(centro.getNombre());
		// A centro without an image shows DefaultImage.noImage as both the displayed and the
		// original icon.
		imgLogo.setImageIcon(centro.getImagen() == null ? DefaultImage.noImage : centro.getImagen().getImagenIcon(),
				centro.getImagen() == null ? DefaultImage.noImage : centro.getImagen().getOriginalIcon());
	}

	protected void nuevo() {
		limpiarForm();
		setEstado(ALTA);
		ajustarControles();
	}

	protected void refrescar() {
		cargandoDatos(Misc.getBundle("Centros.refrescando"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {

			@Override
			public Boolean construct() {
				// Reloads the same centro; the fields are redrawn only if it is still found.
				centro = centroRepository.findCentro(centro).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null)
					if (centro != null)
						mostrarDatos();
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	// Métodos privados

	private void cargarParametros() {
		CentrosBean bean = getBean(CentrosBean.class);

		// Stored on the field because the repository is not yet injected in the constructor.
		texSiglas.putClientProperty("seleccionarId", bean.getIdCentro());
	}

	private void guardarParametros() {
		CentrosBean bean = new CentrosBean();

		// Called when leaving CONSULTA, so the next form opens on this centro; null when none is
		// loaded.
		bean.setIdCentro(centro == null ? null : centro.getId());
		Misc.saveBean(ficheroBean, bean);
	}

	/**
	 * Iniciación de los componentes visuales.
	 */
	private void iniciarComponentes() {
		// Campos
		getLabel("lblSiglas", "lblSiglas.text");
		// Bound to Centro.codigo; the focus handler looks up a typed code while in ALTA.
		texSiglas = getTextField("texSiglas", Centro.class, "codigo", AbstractAplField.DocumentType.TEXT, "texSiglas.toolTipText");
		texSiglas.addFocusListener(new SiglasFocusHandler());

		getLabel("lblNombre", "lblNombre.text");
		texNombre = getTextField("texNombre", Centro.class, "nombre", AbstractAplField.DocumentType.TEXT, "texNombre.toolTipText");

		imgLogo = getImageField("imgLogo");
		imgLogo.setChooseTitle(Misc.getBundle("Centros.imgLogo.dialogTitle"));
		imageKeyHandler = new ImageKeyHandler(imgLogo);

		// Botones
		btnImagen = getButton("btnImagen", null, "imagen18", AbstractKeyHandler.getText(29));
		btnMeritos = getButton("btnMeritos", null, "meritos22", AbstractKeyHandler.getText(87));
		btnMeritos.setVisible(TCap.getInstance().getProyecto() != null && UserData.getInstance().isAdminOrCoordinador());

		// Desactivamos el método de trabajo
		// Metodo de trabajo cuando haya un proyecto seleccionado
		btnMeritos.setVisible(false);

		// Paneles
		getPanel("pnlBotones").setVisible(UserData.getInstance().isAdminOrCoordinador());
	}

	@PostConstruct
	private void init() {
		Long id = (Long) texSiglas.getClientProperty("seleccionarId");

		// The assignment inside the condition sets centro. A missing or no-longer-found id falls
		// back to the first centro. Otherwise buscarCodigo reloads it and shows it in CONSULTA.
		if (id == null || (centro = centroRepository.findById(id).orElse(null)) == null)
			buscarPrimero();
		else
			buscarCodigo(centro);
	}

	private void mensajeAcceso() {
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Centros.msg.acceso", centro.getCodigo()), Misc.getBundle("msg.aviso"),
				JOptionPane.WARNING_MESSAGE);
		limpiarForm();
		// After clearing the form, focus goes back to the code field so the user can start again.
		texSiglas.putClientProperty("", texSiglas);
	}

	/** Manejador del evento de salida del campo siglas en el modo nuevo. */
	private class SiglasFocusHandler extends FocusAdapter {

		@Override
		public void focusLost(final FocusEvent e) {
			// Localizar a través del campo código
			if (getEstado() == ALTA && !texSiglas.isEmpty() && e.getOppositeComponent() != null && e.getOppositeComponent() != btnGuardar && e.getOppositeComponent() != btnSalir
					&& !(e.getOppositeComponent() instanceof JPanel) && !(e.getOppositeComponent().getParent().getParent() instanceof JOptionPane)) {
				if (e.getOppositeComponent() instanceof JComponent) {
					texSiglas.putClientProperty("", e.getOppositeComponent());
					buscarCodigo();
				}
			}
		}

	} // SiglasFocusHandler

	private class KeyHandler extends FormKeyHandler {

		private KeyHandler() {
			super(Centros.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Main window sees the key first, then the base form handler.
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);

			// getAction maps modifiers and key to an action number. -1 means unmapped, and the key
			// is not consumed.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				return;

			case 29:
				btnImagen.doClick();
				break;

			// In ALTA these actions move focus between code and name. In every state the key is
			// consumed.
			case 42:
			case 43:
			case 44:
			case 46:
				if (getEstado() == ALTA) {
					if (texSiglas.isFocusOwner())
						texNombre.requestFocus();
					else if (texNombre.isFocusOwner())
						texSiglas.requestFocus();
				}
				break;

			default:
				// Returns without consuming, so the image handler's own handling stands.
				imageKeyHandler.keyPressed(e);
				return;
			}
			e.consume();
		}

	} // KeyHandler

}
