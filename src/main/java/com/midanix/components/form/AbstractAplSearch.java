package com.midanix.components.form;

import com.midanix.base.model.FindValue;
import com.midanix.components.AplLabel;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * Clase abstracta para los diálogos de búsqueda: filtros, botones mostrar y limpiar, y una tabla
 * de resultados, opcionalmente paginada.
 * <p>
 * Un doble clic o Intro sobre una fila cierra el diálogo dejándola seleccionada; salir lo cierra
 * sin selección, de modo que quien abre la búsqueda lee la fila elegida de la tabla.
 * 
 * @param <F> Tipo del campo del formulario que abre la búsqueda.
 */
public abstract class AbstractAplSearch<F> extends AbstractAplDialog {

	private static final long serialVersionUID = -2208447125513604467L;

	/** Número de filas de una página de resultados. */
	private static final int PAGINACION = 50;

	/** Panel con la descripción; lo asignan las subclases que lo usan. */
	protected JPanel pnlDescripcion;

	/** Etiqueta de la descripción. */
	protected AplLabel lblDescripcion;

	/** Campo con la descripción que se busca. */
	protected AplTextField texDescripcion;

	/** Botón limpiar. */
	protected JButton btnLimpiar;

	/** Botón mostrar. */
	protected JButton btnMostrar;

	/** Tabla con los resultados. */
	protected AplTable tblResultado;

	/** Modelo de la tabla de resultados; lo crea {@link #iniciarTabla()}. */
	protected AplTableModel modeloTabla;

	/** Escuchador del doble clic en la tabla de resultados. */
	protected MouseListener mouseHandler = new MouseHandler();

	/** Página mostrada, empezando por 1. */
	protected int paginaActual = 1;

	/** Botón primera página. */
	private JButton btnPrimero;

	/** Botón página anterior. */
	private JButton btnAnterior;

	/** Botón página siguiente. */
	private JButton btnSiguiente;

	/** Botón última página. */
	private JButton btnUltimo;

	/** Botón que abre la ficha del registro seleccionado. */
	private JButton btnFicha;

	/** Indica si la última página leída estaba completa, es decir, si puede haber más. */
	private boolean paginaCompleta = false;

	/**
	 * Constructor que inicia los componentes comunes de las búsquedas.
	 * 
	 * @param padre Ventana padre.
	 * @param ruta Ruta del formulario.
	 * @param clase Nombre de la clase en los textos.
	 * @param campo Campo del formulario que abre la búsqueda; las búsquedas devuelven su resultado
	 *            por la fila seleccionada, así que no se usa.
	 * @param especial {@code true} si el formulario tiene su propio panel de filtros en lugar de la
	 *            descripción.
	 * @param navegacion {@code true} si el formulario tiene el panel de navegación por páginas.
	 * @param ficha {@code true} si el formulario tiene el botón que abre la ficha del registro.
	 */
	public AbstractAplSearch(final Window padre, final String ruta, final String clase, final F campo, final boolean especial,
			final boolean navegacion, final boolean ficha) {
		// iniciarBusqueda runs first so the table and buttons exist when the subclass builds the
		// model and when ajustarControles sets the paging buttons.
		super(padre, ruta, clase);
		iniciarBusqueda(especial, navegacion, ficha);
		// iniciarTabla is called from this constructor, so in the subclass it runs before that
		// subclass's own field initializers and constructor body.
		iniciarTabla();
		ajustarControles();
	}

	/**
	 * Devuelve el valor encontrado.
	 * 
	 * @return El valor encontrado.
	 */
	public abstract FindValue getFindValue();

	/**
	 * Busca los resultados de la página actual con los filtros del formulario. Se ejecuta fuera
	 * del hilo de eventos.
	 * 
	 * @return Los resultados.
	 */
	protected abstract List<?> buscarResultados();

	/**
	 * Añade los resultados a la tabla, que ya está vacía.
	 * 
	 * @param lista Los resultados.
	 */
	protected abstract void mostrarResultados(List<?> lista);

	/** Crea el modelo de la tabla de resultados. */
	protected abstract void iniciarTabla();

	/**
	 * Indica si los resultados se leen por páginas.
	 * 
	 * @return {@code true} si se navega por páginas.
	 */
	protected abstract boolean isNavegacion();

	/** Establece en {@link #paginaActual} la última página. */
	protected abstract void buscarUltimaPagina();

	/** Abre la ficha del registro seleccionado. */
	protected void abrirFicha() {
		// Only reached through btnFicha, which exists only when the constructor got ficha set;
		// subclasses that ask for that button override this.
		notImplemented();
	}

	/** Carga los parámetros guardados de la búsqueda. */
	protected void cargarParametros() {
	}

	/** Guarda los parámetros de la búsqueda; se llama al cerrar. */
	protected void guardarParametros() {
	}

	/**
	 * Devuelve el número de filas de una página.
	 * 
	 * @return Filas por página.
	 */
	protected int getPaginacion() {
		return PAGINACION;
	}

	/** Muestra la primera página de resultados. */
	protected void mostrar() {
		// A new search always restarts at page 1, since the filters may have changed.
		paginaActual = 1;
		buscarPagina();
	}

	/** Cierra la búsqueda sin ninguna fila seleccionada. */
	@Override
	public void salir() {
		// Callers read the chosen row from the table, so clearing the selection is what tells them
		// nothing was chosen.
		tblResultado.clearSelection();
		cerrar();
	}

	@Override
	protected void ajustarControles() {
		// Runs again after every search, so it puts back the default cursor and re-enables the
		// controls once loading ends.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		// Runs after activar so that, if the paging buttons are among the controls, their final
		// state is the one set here.
		ajustarPaginacion();
	}

	/** Establece los textos de la búsqueda; un elemento {@code null} deja el texto como está. */
	public void setTextos(final String[] textos, final String... param) {
		// Six entries: description panel title, description label, description tool tip, show
		// button tool tip, record card button tool tip and record card button icon.
		if (textos[0] != null && pnlDescripcion != null) {
			((TitledBorder) pnlDescripcion.getBorder()).setTitle(Misc.getBundle(textos[0], param));
		}
		// With especial filters there is no label or description field, so textos[1] and textos[2]
		// must then be null.
		if (textos[1] != null) {
			lblDescripcion.setText(Misc.getBundle(textos[1], param));
		}
		if (textos[2] != null) {
			MiscComponent.setToolTip(texDescripcion, Misc.getBundle(textos[2], param));
		}
		if (textos[3] != null) {
			// The tool tip gets the shortcut text of MOSTRAR as its parameter, not param.
			MiscComponent.setToolTip(btnMostrar, Misc.getBundle(textos[3], AbstractKeyHandler.getText(AbstractKeyHandler.MOSTRAR)));
		}
		// textos[4] and textos[5] are only read when the record button exists, so a four-entry
		// array is enough without it.
		if (btnFicha != null) {
			if (textos[4] != null) {
				MiscComponent.setToolTip(btnFicha, Misc.getBundle(textos[4], AbstractKeyHandler.getText(AbstractKeyHandler.FICHA)));
			}
			if (textos[5] != null) {
				MiscComponent.setButtonIcon(btnFicha, textos[5]);
			}
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The dialog's common actions are handled first.
		super.actionPerformed(e);
		final Object boton = e.getSource();
		if (boton == btnMostrar) {
			mostrar();
		} else if (boton == btnLimpiar) {
			limpiar();
		} else if (boton == btnFicha) {
			abrirFicha();
		} else if (boton == btnPrimero) {
			paginaActual = 1;
			buscarPagina();
		} else if (boton == btnAnterior) {
			// Anterior is disabled on page 1, for the mouse and for its shortcut alike, so the
			// page never drops below 1.
			paginaActual--;
			buscarPagina();
		} else if (boton == btnSiguiente) {
			paginaActual++;
			buscarPagina();
		} else if (boton == btnUltimo) {
			// The subclass sets paginaActual to the last page; only then is that page loaded.
			buscarUltimaPagina();
			buscarPagina();
		}
	}

	@Override
	protected SearchKeyHandler createKeyHandler() {
		return new SearchKeyHandler(this);
	}

	/** Lee y muestra la página actual de resultados. */
	private void buscarPagina() {
		cargandoDatos(CARGAR);
		final AbstractAplSwingWorker<List<?>, Void> worker = new AbstractAplSwingWorker<List<?>, Void>(CLASE + ".mostrar") {
			@Override
			protected List<?> construct() {
				// Off the event thread: this must not touch Swing components.
				return buscarResultados();
			}

			@Override
			protected void finished(final List<?> lista) {
				// The table is emptied even when the search returns null, so rows of a previous
				// search never stay.
				modeloTabla.removeAll();
				if (lista != null) {
					mostrarResultados(lista);
				}
				// Without paging every result is on the one page, so there is never a next one.
				paginaCompleta = lista != null && isNavegacion() && lista.size() >= getPaginacion();
				ajustarControles();
				// No results send the focus back to the filters; otherwise the first row is
				// selected so Intro accepts it at once.
				if (tblResultado.getRowCount() == 0) {
					setFoco();
				} else {
					tblResultado.setSelectedRow(0);
					tblResultado.requestFocus();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/** Habilita los botones de navegación según la página mostrada. */
	private void ajustarPaginacion() {
		// The four paging buttons are created together or not at all, so checking one covers them.
		if (btnPrimero != null) {
			final boolean navegacion = isNavegacion();
			// isNavegacion is checked as well as the buttons' existence, since the subclass may
			// answer differently from the constructor flag.
			btnPrimero.setEnabled(navegacion && paginaActual > 1);
			btnAnterior.setEnabled(navegacion && paginaActual > 1);
			btnSiguiente.setEnabled(navegacion && paginaCompleta);
			btnUltimo.setEnabled(navegacion && paginaCompleta);
		}
	}

	/** Cierra la búsqueda dejando la fila seleccionada, si la hay. */
	private void aceptar() {
		// With no selection, for example Intro on an empty table, the dialog stays open.
		if (tblResultado.getSelectedRow() != -1) {
			cerrar();
		}
	}

	private void cerrar() {
		// Parameters are saved on both accept and exit, before the window is released.
		guardarParametros();
		dispose();
	}

	/**
	 * Vacía los campos de texto de los filtros, restablece los valores por defecto y vuelve a la
	 * primera página.
	 */
	private void limpiar() {
		for (int i = 0; i < controles.size(); i++) {
			final Object componente = controles.get(i);
			if (componente instanceof JTextComponent && !(componente instanceof JEditorPane)) {
				((JTextComponent) componente).setText(null);
			}
		}
		// The rows stay in the table; only paging is reset, so Siguiente stays off until the next
		// search.
		paginaActual = 1;
		paginaCompleta = false;
		ajustarPaginacion();
		// Defaults are set after the text wipe so they are not erased by it.
		setValoresDefecto();
		setFoco();
	}

	/** Inicia los componentes comunes. */
	private void iniciarBusqueda(final boolean especial, final boolean navegacion, final boolean ficha) {
		// With especial filters lblDescripcion and texDescripcion stay null.
		if (!especial) {
			lblDescripcion = getLabel("lblDescripcion", "descripcion");
			texDescripcion = getTextField("texDescripcion", "descripcion");
		}

		btnMostrar = getButton("btnMostrar", "btnMostrar.toolTipText", "ver22", AbstractKeyHandler.getText(AbstractKeyHandler.MOSTRAR));
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(AbstractKeyHandler.LIMPIAR));

		tblResultado = getTable("tblResultado");
		tblResultado.addMouseListener(mouseHandler);

		// Without navegacion the four paging buttons stay null; ajustarPaginacion and the key
		// handler allow for that.
		if (navegacion) {
			btnPrimero = getButton("btnPrimero", "btnPrimeraPagina.toolTipText", "principio18", AbstractKeyHandler.getText(AbstractKeyHandler.PRIMERO));
			btnAnterior = getButton("btnAnterior", "btnPaginaAnterior.toolTipText", "izquierda18",
					AbstractKeyHandler.getText(AbstractKeyHandler.ANTERIOR));
			btnSiguiente = getButton("btnSiguiente", "btnPaginaSiguiente.toolTipText", "derecha18",
					AbstractKeyHandler.getText(AbstractKeyHandler.SIGUIENTE));
			btnUltimo = getButton("btnUltimo", "btnUltimaPagina.toolTipText", "final18", AbstractKeyHandler.getText(AbstractKeyHandler.ULTIMO));
		}

		if (ficha) {
			btnFicha = getButton("btnFicha", "btnFicha.toolTipText", "abrir22", AbstractKeyHandler.getText(AbstractKeyHandler.FICHA));
		}
	}

	/** Escuchador del doble clic sobre una fila de resultados. */
	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseClicked(final MouseEvent e) {
			// rowAtPoint rules out a double click on the empty area below the last row; the first
			// click has already selected the row that aceptar reads.
			if (e.getClickCount() == 2 && tblResultado.rowAtPoint(e.getPoint()) != -1) {
				aceptar();
			}
		}
	}

	/** Escuchador de teclas de las búsquedas. */
	protected class SearchKeyHandler extends DialogKeyHandler {

		/** Construye el escuchador del teclado. */
		protected SearchKeyHandler() {
			super();
		}

		/**
		 * Construye el escuchador del teclado.
		 * 
		 * @param busqueda Búsqueda a la que pertenece.
		 */
		protected SearchKeyHandler(final AbstractAplDialog busqueda) {
			super(busqueda);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);

			final int accion = getAction(e.getModifiersEx(), e.getKeyCode());
			if (accion == AbstractKeyHandler.SELECCIONAR) {
				// Intro only accepts on the results table; in the filters it moves the focus.
				if (e.getComponent() == tblResultado) {
					aceptar();
					e.consume();
				}
				// Returning here means SELECCIONAR never maps to a button.
				return;
			}

			final JButton boton = switch (accion) {
				case AbstractKeyHandler.MOSTRAR -> btnMostrar;
				case AbstractKeyHandler.LIMPIAR -> btnLimpiar;
				case AbstractKeyHandler.FICHA -> btnFicha;
				case AbstractKeyHandler.PRIMERO -> btnPrimero;
				case AbstractKeyHandler.ANTERIOR -> btnAnterior;
				case AbstractKeyHandler.SIGUIENTE -> btnSiguiente;
				case AbstractKeyHandler.ULTIMO -> btnUltimo;
				default -> null;
			};

			// A missing button gives null, and hidden or disabled buttons are ignored, so
			// shortcuts obey the same state as the mouse.
			if (boton != null && boton.isVisible() && boton.isEnabled()) {
				boton.doClick();
				e.consume();
			}
		}
	}
}
