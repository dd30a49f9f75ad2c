/*
 * Tests AbstractAplSearch through Busqueda, which serves the 120 codes C1..C120 either a page at a
 * time or all at once. It fills a two-column table of row number and code, and counts finished
 * displays in an AtomicInteger. The search finishes in a background worker. So pulsar clicks on
 * the event thread, polls that counter, then flushes the event queue before the test asserts. The
 * first test checks page contents and navigation buttons; the second checks that Enter accepts the
 * selected row and Salir closes without one.
 */
package com.midanix.components.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.model.FindValue;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.validation.ConstraintViolation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractAplSearchTest {

	/** Resultados que devuelve la búsqueda de prueba: 120 códigos. */
	private static final List<String> CODIGOS = IntStream.rangeClosed(1, 120).mapToObj(i -> "C" + i).toList();

	@BeforeAll
	static void configurar() {
		Misc.setProjectBundlePath("bundle/TCap");
		Misc.setLocale(Misc.getLocale());
	}

	@Test
	void conNavegacionSeMuestraPaginaAPaginaYSinEllaTodoEnUna() throws Exception {
		final Busqueda busqueda = crear(true);
		pulsar(busqueda, busqueda.btnMostrar);
		// The expected C1..C50 implies a page size of 50. On page 1 the first row, numbered 1, is
		// selected, and only Siguiente is enabled.
		assertEquals("1 C1 C50 1 | anterior=false siguiente=true", busqueda.estado());
		pulsar(busqueda, busqueda.btnSiguiente());
		assertEquals("2 C51 C100 51 | anterior=true siguiente=true", busqueda.estado());
		pulsar(busqueda, busqueda.btnSiguiente());
		// Page 3 starts at (3-1)*50 = 100 and holds subList(100, min(150, 120)), which is
		// C101..C120.
		assertEquals("3 C101 C120 101 | anterior=true siguiente=false", busqueda.estado());
		pulsar(busqueda, busqueda.btnAnterior());
		assertEquals("2 C51 C100 51 | anterior=true siguiente=true", busqueda.estado());
		// The last page is (120-1)/50+1 = 3, the same page reached with Siguiente.
		pulsar(busqueda, busqueda.btnUltimo());
		assertEquals("3 C101 C120 101 | anterior=true siguiente=false", busqueda.estado());
		pulsar(busqueda, busqueda.btnPrimero());
		assertEquals("1 C1 C50 1 | anterior=false siguiente=true", busqueda.estado());

		final Busqueda todo = crear(false);
		pulsar(todo, todo.btnMostrar);
		// Without navigation all 120 rows sit in one table, and the last row is numbered 120.
		assertEquals(120, todo.tblResultado.getRowCount());
		assertEquals(120, todo.modeloTabla.getValueAt(119, 0));
		SwingUtilities.invokeAndWait(() -> {
			busqueda.dispose();
			todo.dispose();
		});
	}

	@Test
	void introAceptaLaFilaSeleccionadaYSalirCierraSinSeleccion() throws Exception {
		final Busqueda aceptada = crear(false);
		pulsar(aceptada, aceptada.btnMostrar);
		SwingUtilities.invokeAndWait(() -> {
			// Row index 4 holds C5, since row numbers start at 1.
			aceptada.tblResultado.setRowSelectionInterval(4, 4);
			final KeyEvent intro = new KeyEvent(aceptada.tblResultado, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
			aceptada.getKeyHandler().keyPressed(intro);
			assertTrue(intro.isConsumed());
			// Enter is consumed and the window is disposed, yet the selected row is still C5.
			assertFalse(aceptada.isDisplayable());
			assertEquals("C5", aceptada.modeloTabla.getValueAt(aceptada.tblResultado.getSelectedRow(), 1));
		});

		final Busqueda cancelada = crear(false);
		pulsar(cancelada, cancelada.btnMostrar);
		SwingUtilities.invokeAndWait(() -> {
			// Salir closes the window with no row selected, so getSelectedRow is -1.
			cancelada.btnSalir.doClick();
			assertFalse(cancelada.isDisplayable());
			assertEquals(-1, cancelada.tblResultado.getSelectedRow());
		});
	}

	private static Busqueda crear(final boolean navegacion) throws Exception {
		// The one-element array carries the form out of the lambda, which may only capture
		// effectively final variables.
		final Busqueda[] busqueda = new Busqueda[1];
		SwingUtilities.invokeAndWait(() -> {
			busqueda[0] = new Busqueda(navegacion);
			// Displayable, so that closing can be checked.
			busqueda[0].pack();
		});
		return busqueda[0];
	}

	/** Pulsa el botón y espera a que la búsqueda muestre sus resultados. */
	private static void pulsar(final Busqueda busqueda, final JButton boton) throws Exception {
		// The counter is read before the click. The loop then waits at most 500 × 10 ms = 5 s for
		// it to change.
		final int antes = busqueda.mostradas.get();
		SwingUtilities.invokeAndWait(boton::doClick);
		for (int i = 0; i < 500 && busqueda.mostradas.get() == antes; i++) {
			Thread.sleep(10);
		}
		// The results are shown in the worker's done step; let the event queue finish it.
		SwingUtilities.invokeAndWait(() -> {
		});
		// Fails with this message if no display finished in time.
		assertTrue(busqueda.mostradas.get() > antes, "la búsqueda no ha terminado");
	}

	/** Búsqueda de prueba sobre {@link #CODIGOS}. */
	private static class Busqueda extends AbstractAplSearch<AplTextField> {

		private static final long serialVersionUID = 1L;

		/**
		 * An AtomicInteger, because mostrarResultados increments it while the test thread reads
		 * it.
		 */
		private final AtomicInteger mostradas = new AtomicInteger();

		private final boolean navegacion;

		Busqueda(final boolean navegacion) {
			// The flag is also kept here because isNavegacion is overridden to return this field.
			super(null, "jfd/PruebaBusqueda.jfd", "PruebaBusqueda", null, false, navegacion, false);
			this.navegacion = navegacion;
		}

		JButton btnPrimero() {
			return getFormCreator().getButton("btnPrimero");
		}

		JButton btnAnterior() {
			return getFormCreator().getButton("btnAnterior");
		}

		JButton btnSiguiente() {
			return getFormCreator().getButton("btnSiguiente");
		}

		JButton btnUltimo() {
			return getFormCreator().getButton("btnUltimo");
		}

		/** Página, primer y último código, número de la fila seleccionada y botones de navegación. */
		String estado() throws Exception {
			// The array holds the text built on the event thread. It joins the page, the first and
			// last codes of column 1, the column 0 number of the selected row, and whether
			// Anterior and Siguiente are enabled.
			final String[] estado = new String[1];
			SwingUtilities.invokeAndWait(() -> {
				final int filas = modeloTabla.getRowCount();
				estado[0] = paginaActual + " " + modeloTabla.getValueAt(0, 1) + " " + modeloTabla.getValueAt(filas - 1, 1) + " "
						+ modeloTabla.getValueAt(tblResultado.getSelectedRow(), 0) + " | anterior=" + btnAnterior().isEnabled()
						+ " siguiente=" + btnSiguiente().isEnabled();
			});
			return estado[0];
		}

		@Override
		public FindValue getFindValue() {
			return null;
		}

		@Override
		protected List<?> buscarResultados() {
			if (!isNavegacion()) {
				return CODIGOS;
			}
			// paginaActual counts from 1. For page 2, desde = 50 and the slice is C51..C100.
			final int desde = (paginaActual - 1) * getPaginacion();
			return CODIGOS.subList(desde, Math.min(desde + getPaginacion(), CODIGOS.size()));
		}

		@Override
		protected void mostrarResultados(final List<?> lista) {
			// Numbering starts at the page's first position, so page 2 numbers its rows from 51.
			int fila = (paginaActual - 1) * getPaginacion();
			for (final Object codigo : lista) {
				modeloTabla.addRow(new Object[] { ++fila, codigo });
			}
			// The counter rises only after all rows are added, so a waiting test never sees a
			// partial page.
			mostradas.incrementAndGet();
		}

		@Override
		protected void iniciarTabla() {
			// Column 0 is the Integer row number and column 1 the String code, as estado reads
			// them.
			modeloTabla = new AplTableModel(new ColumnConfig("", Integer.class), new ColumnConfig("Código", String.class));
			tblResultado.setModel(modeloTabla);
		}

		@Override
		protected boolean isNavegacion() {
			return navegacion;
		}

		@Override
		protected void buscarUltimaPagina() {
			// Integer division gives 119/50 = 2, plus 1 = 3. Subtracting 1 keeps an exact
			// multiple, such as 100 codes, from producing an empty extra page.
			paginaActual = (CODIGOS.size() - 1) / getPaginacion() + 1;
		}

		@Override
		protected void ayuda() {
		}

		@Override
		protected Set<ConstraintViolation<?>> validar(final Component componente) {
			return null;
		}

		@Override
		public void setFoco() {
			texDescripcion.requestFocus();
		}
	}
}
