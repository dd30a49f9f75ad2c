package com.midanix.components.form;

import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.MiscComponent;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Clase abstracta para los formularios de mantenimiento de una entidad: alta, consulta, edición,
 * edición de la clave y baja, con búsqueda, listado y navegación por los registros.
 * <p>
 * Los botones se habilitan según el estado del formulario (ver {@link #ajustarControles()}); las
 * subclases pueden restringirlos después de llamar a {@code super.ajustarControles()}.
 * 
 * @param <E> Entidad que se mantiene.
 */
public abstract class AbstractAplForm<E> extends AbstractAplDialog {

	private static final long serialVersionUID = 6027734519858014315L;

	/** Botón primer registro. */
	protected JButton btnPrimero;

	/** Botón registro anterior. */
	protected JButton btnAnterior;

	/** Botón registro siguiente. */
	protected JButton btnSiguiente;

	/** Botón último registro. */
	protected JButton btnUltimo;

	/** Botón nuevo registro. */
	protected JButton btnNuevo;

	/** Botón editar. */
	protected JButton btnEditar;

	/** Botón editar la clave. */
	protected JButton btnEditarClave;

	/** Botón borrar. */
	protected JButton btnBorrar;

	/** Botón guardar. */
	protected JButton btnGuardar;

	/** Botón refrescar. */
	protected JButton btnRefrescar;

	/** Botón buscar. */
	protected JButton btnBuscar;

	/** Botón listado. */
	protected JButton btnListado;

	/** Indica si el formulario permite cambiar la clave de un registro. */
	private final boolean edicionClave;

	/**
	 * Constructor de un formulario con edición de la clave.
	 * 
	 * @param padre Ventana padre.
	 * @param ruta Ruta del formulario.
	 * @param clase Nombre de la clase en los textos.
	 */
	public AbstractAplForm(final Window padre, final String ruta, final String clase) {
		this(padre, ruta, clase, true);
	}

	/**
	 * Constructor que inicia los botones comunes de los formularios de mantenimiento.
	 * 
	 * @param padre Ventana padre.
	 * @param ruta Ruta del formulario.
	 * @param clase Nombre de la clase en los textos.
	 * @param edicionClave {@code false} oculta el botón de editar la clave.
	 */
	public AbstractAplForm(final Window padre, final String ruta, final String clase, final boolean edicionClave) {
		super(padre, ruta, clase);
		this.edicionClave = edicionClave;
		// This must run after edicionClave is set, since that value decides whether the key edit
		// button is visible.
		iniciarBotones();
	}

	/**
	 * Guarda los datos del formulario en la entidad y la graba.
	 * 
	 * @return La entidad grabada.
	 * 
	 * @throws Exception Si no se puede grabar.
	 */
	protected abstract E actualizar() throws Exception;

	/** Busca el registro cuya clave está en el formulario. */
	protected abstract void buscarCodigo();

	/**
	 * Busca y muestra un registro.
	 * 
	 * @param entidad Registro que se busca.
	 */
	protected abstract void buscarCodigo(E entidad);

	/** Muestra el primer registro. */
	protected abstract void buscarPrimero();

	/** Muestra el registro anterior al actual. */
	protected abstract void buscarAnterior();

	/** Muestra el registro siguiente al actual. */
	protected abstract void buscarSiguiente();

	/** Muestra el último registro. */
	protected abstract void buscarUltimo();

	/** Abre la búsqueda de registros. */
	protected abstract void buscar();

	/** Prepara el formulario para un registro nuevo. */
	protected abstract void nuevo();

	/** Crea los datos de un registro nuevo. */
	protected abstract void crear();

	/** Pasa a editar el registro mostrado. */
	protected abstract void editar();

	/**
	 * Pasa a editar la clave del registro mostrado. Los formularios sin edición de clave no lo
	 * implementan.
	 */
	protected void editarClave() {
		// Reachable from the button only while it is visible, which needs edicionClave; the
		// keyboard shortcut also skips hidden buttons.
		notImplemented();
	}

	/** Borra el registro mostrado. */
	protected abstract void borrar();

	/** Guarda el registro en edición. */
	protected abstract void guardar();

	/** Vuelve a leer el registro mostrado. */
	protected abstract void refrescar();

	/** Abre el listado. */
	protected abstract void listado();

	/** Muestra en los campos los datos del registro. */
	protected abstract void mostrarDatos();

	/**
	 * Comprueba los datos antes de guardar.
	 * 
	 * @return {@code true} si los datos son correctos.
	 */
	protected abstract boolean comprobar();

	/**
	 * Campo que recibe el foco al entrar en los datos del registro.
	 * 
	 * @return El campo, o {@code null} si el formulario no lo indica.
	 */
	protected JComponent getCampoFoco() {
		return null;
	}

	/**
	 * Habilita los botones según el estado:
	 * <ul>
	 * <li>CLAVE: primero, último, nuevo, buscar y listado; además se limpia el formulario.</li>
	 * <li>CONSULTA: todos salvo guardar.</li>
	 * <li>ALTA, EDICION y EDICION_CLAVE: solo guardar.</li>
	 * <li>BAJA: ninguno.</li>
	 * </ul>
	 */
	@Override
	protected void ajustarControles() {
		// Every state change restores the normal cursor and reactivates the controls, whatever the
		// previous state set.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();

		final boolean clave = getEstado() == CLAVE;
		final boolean consulta = getEstado() == CONSULTA;
		// Any state not listed here, such as BAJA, leaves all three false, so every button below
		// is disabled.
		final boolean edicion = getEstado() == ALTA || getEstado() == EDICION || getEstado() == EDICION_CLAVE;

		// Only the key state has no record behind the fields, so only there they are emptied;
		// the other states keep the record shown.
		if (clave) {
			limpiarForm();
		}

		// First and last need no current record, so they also work from the key state. Previous
		// and next move from the shown record, so they need CONSULTA.
		btnPrimero.setEnabled(clave || consulta);
		btnAnterior.setEnabled(consulta);
		btnSiguiente.setEnabled(consulta);
		btnUltimo.setEnabled(clave || consulta);
		btnNuevo.setEnabled(clave || consulta);
		btnEditar.setEnabled(consulta);
		btnEditarClave.setEnabled(consulta);
		btnBorrar.setEnabled(consulta);
		// Save is the only button enabled while editing; navigation, search and delete stay off
		// until the state changes.
		btnGuardar.setEnabled(edicion);
		btnRefrescar.setEnabled(consulta);
		btnBuscar.setEnabled(clave || consulta);
		btnListado.setEnabled(clave || consulta);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base dialog handles every event first. This chain then acts only on this form's
		// buttons, compared by identity, and ignores other sources.
		super.actionPerformed(e);
		final Object boton = e.getSource();
		if (boton == btnPrimero) {
			buscarPrimero();
		} else if (boton == btnAnterior) {
			buscarAnterior();
		} else if (boton == btnSiguiente) {
			buscarSiguiente();
		} else if (boton == btnUltimo) {
			buscarUltimo();
		} else if (boton == btnNuevo) {
			nuevo();
		} else if (boton == btnEditar) {
			editar();
		} else if (boton == btnEditarClave) {
			editarClave();
		} else if (boton == btnBorrar) {
			borrar();
		} else if (boton == btnGuardar) {
			guardar();
		} else if (boton == btnRefrescar) {
			refrescar();
		} else if (boton == btnBuscar) {
			buscar();
		} else if (boton == btnListado) {
			listado();
		}
	}

	@Override
	protected FormKeyHandler createKeyHandler() {
		// Replaces the dialog's handler so that the form shortcuts below are active.
		return new FormKeyHandler(this);
	}

	/** Inicia los botones del formulario. */
	private void iniciarBotones() {
		btnPrimero = getButton("btnPrimero", "btnPrimero.toolTipText", "principio18", AbstractKeyHandler.getText(AbstractKeyHandler.PRIMERO));
		btnAnterior = getButton("btnAnterior", "btnAnterior.toolTipText", "izquierda18", AbstractKeyHandler.getText(AbstractKeyHandler.ANTERIOR));
		btnSiguiente = getButton("btnSiguiente", "btnSiguiente.toolTipText", "derecha18", AbstractKeyHandler.getText(AbstractKeyHandler.SIGUIENTE));
		btnUltimo = getButton("btnUltimo", "btnUltimo.toolTipText", "final18", AbstractKeyHandler.getText(AbstractKeyHandler.ULTIMO));
		btnNuevo = getButton("btnNuevo", "btnNuevo.toolTipText", "crear22", AbstractKeyHandler.getText(AbstractKeyHandler.INSERTAR));
		btnEditar = getButton("btnEditar", "btnEditar.toolTipText", "editar22", AbstractKeyHandler.getText(AbstractKeyHandler.EDITAR));
		btnEditarClave = getButton("btnEditarClave", "btnEditarClave.toolTipText", "editarClave22",
				AbstractKeyHandler.getText(AbstractKeyHandler.EDITAR_CLAVE));
		btnBorrar = getButton("btnBorrar", "btnBorrar.toolTipText", "borrar22", AbstractKeyHandler.getText(AbstractKeyHandler.BORRAR));
		btnGuardar = getButton("btnGuardar", "btnGuardar.toolTipText", "guardar22", AbstractKeyHandler.getText(AbstractKeyHandler.GUARDAR));
		btnRefrescar = getButton("btnRefrescar", "btnRefrescar.toolTipText", "refrescar22", AbstractKeyHandler.getText(AbstractKeyHandler.REFRESCAR));
		btnBuscar = getButton("btnBuscar", "btnBuscar.toolTipText", "buscar18", AbstractKeyHandler.getText(AbstractKeyHandler.BUSCAR));
		btnListado = getButton("btnListado", "btnListado.toolTipText", "imprimir22", AbstractKeyHandler.getText(AbstractKeyHandler.LISTAR));
		// A hidden button also ignores its shortcut, since keyPressed only clicks visible buttons;
		// ajustarControles still sets its enabled state.
		btnEditarClave.setVisible(edicionClave);
	}

	/** Escuchador de teclas de los formularios: los atajos pulsan el botón de su acción. */
	protected class FormKeyHandler extends DialogKeyHandler {

		/**
		 * Construye el escuchador del teclado.
		 * 
		 * @param formulario Formulario al que pertenece.
		 */
		protected FormKeyHandler(final AbstractAplDialog formulario) {
			super(formulario);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// The dialog handler sees the key first; the form shortcut is tried afterwards on the
			// same event.
			super.keyPressed(e);

			// Keys with no form action map to null and are left alone.
			final JButton boton = switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case AbstractKeyHandler.PRIMERO -> btnPrimero;
				case AbstractKeyHandler.ANTERIOR -> btnAnterior;
				case AbstractKeyHandler.SIGUIENTE -> btnSiguiente;
				case AbstractKeyHandler.ULTIMO -> btnUltimo;
				case AbstractKeyHandler.INSERTAR -> btnNuevo;
				case AbstractKeyHandler.EDITAR -> btnEditar;
				case AbstractKeyHandler.EDITAR_CLAVE -> btnEditarClave;
				case AbstractKeyHandler.BORRAR -> btnBorrar;
				case AbstractKeyHandler.GUARDAR -> btnGuardar;
				case AbstractKeyHandler.REFRESCAR -> btnRefrescar;
				case AbstractKeyHandler.BUSCAR -> btnBuscar;
				case AbstractKeyHandler.LISTAR -> btnListado;
				default -> null;
			};

			// A hidden or disabled button leaves the key to the component, so for example
			// Ctrl+Home still moves inside a table while navigation is off.
			if (boton != null && boton.isVisible() && boton.isEnabled()) {
				// doClick runs the same actionPerformed path as a mouse click. Consuming the event
				// stops the focused component from also acting on the key.
				boton.doClick();
				e.consume();
			}
		}
	}
}
