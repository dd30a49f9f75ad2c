/*
 * Tests AbstractAplForm through Mantenimiento, a subclass that loads a test form layout, records
 * the name of each action method called, and lists its enabled buttons by name. All Swing work
 * runs on the event thread through invokeAndWait. The first test walks each Estado, checking the
 * enabled buttons and that only CLAVE clears the code field. The second checks that buttons and
 * keyboard shortcuts reach their actions only while available.
 */
package com.midanix.components.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.type.Permiso;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog.Estado;
import com.midanix.components.misc.Misc;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.validation.ConstraintViolation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractAplFormTest {

	@BeforeAll
	static void configurar() {
		// Runs once before any form is created, so every form below finds the bundle path and
		// locale already set.
		Misc.setProjectBundlePath("bundle/TCap");
		Misc.setLocale(Misc.getLocale());
	}

	@Test
	void cadaEstadoHabilitaSusBotonesYSoloClaveLimpiaElFormulario() throws Exception {
		// invokeAndWait rethrows a failed assertion wrapped in an InvocationTargetException, so
		// the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			// true turns on key editing, which is why editarClave is expected among the CONSULTA
			// buttons.
			final Mantenimiento form = new Mantenimiento(true);
			// Full permission keeps buttons from being disabled for lack of rights, so only the
			// state decides.
			form.setPermiso(Permiso.CONTROL_TOTAL);
			final Map<Estado, String> esperados = new LinkedHashMap<>();
			// Each expected string must list names in the fixed insertion order used by
			// habilitados.
			esperados.put(Estado.CLAVE, "primero ultimo nuevo buscar listado");
			esperados.put(Estado.CONSULTA, "primero anterior siguiente ultimo nuevo editar editarClave borrar refrescar buscar listado");
			esperados.put(Estado.ALTA, "guardar");
			esperados.put(Estado.EDICION, "guardar");
			esperados.put(Estado.EDICION_CLAVE, "guardar");
			// BAJA enables no button, so the expected string is empty.
			esperados.put(Estado.BAJA, "");
			for (final Map.Entry<Estado, String> esperado : esperados.entrySet()) {
				// The text is set again before every state, so clearing can be seen for each one.
				form.texCodigo.setText("A1");
				assertTrue(form.setEstado(esperado.getKey()));
				// The buttons are refreshed by ajustarControles after each setEstado; the test
				// calls it explicitly.
				form.ajustarControles();
				assertEquals(esperado.getValue(), form.habilitados(), esperado.getKey().name());
				assertEquals(esperado.getKey() == Estado.CLAVE ? "" : "A1", form.texCodigo.getText(), esperado.getKey().name());
			}
			form.dispose();
		});
	}

	@Test
	void losBotonesYSusAtajosLlamanASuAccionSoloSiEstanDisponibles() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// false turns off key editing, which hides btnEditarClave.
			final Mantenimiento form = new Mantenimiento(false);
			form.setPermiso(Permiso.CONTROL_TOTAL);
			form.setEstado(Estado.CONSULTA);
			form.ajustarControles();

			form.btnPrimero.doClick();
			form.btnAnterior.doClick();
			form.btnSiguiente.doClick();
			form.btnUltimo.doClick();
			// btnGuardar is disabled in CONSULTA, and doClick on a disabled button fires no
			// action, so "guardar" is not recorded.
			form.btnGuardar.doClick();
			assertEquals(List.of("buscarPrimero", "buscarAnterior", "buscarSiguiente", "buscarUltimo"), form.llamadas);

			// The list is cleared so the final check sees only the shortcut calls.
			form.llamadas.clear();
			// Ctrl+PageDown and Ctrl+M are consumed and record "buscarSiguiente" and "editar".
			assertTrue(form.pulsar(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_PAGE_DOWN));
			assertTrue(form.pulsar(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_M));
			// Without key editing its button is hidden, so its shortcut is left to the component.
			assertFalse(form.btnEditarClave.isVisible());
			// Ctrl+Shift+M is not consumed because its button is hidden.
			assertFalse(form.pulsar(InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_M));
			form.setEstado(Estado.EDICION);
			form.ajustarControles();
			// While editing, Ctrl+Home is not consumed and adds nothing, while Ctrl+S reaches
			// guardar.
			assertFalse(form.pulsar(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_HOME));
			assertTrue(form.pulsar(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_S));
			assertEquals(List.of("buscarSiguiente", "editar", "guardar"), form.llamadas);
			form.dispose();
		});
	}

	/** Formulario de prueba que anota las acciones llamadas. */
	private static class Mantenimiento extends AbstractAplForm<String> {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds action names in call order; the test reads and clears it.
		 */
		private final List<String> llamadas = new ArrayList<>();

		private final AplTextField texCodigo;

		Mantenimiento(final boolean edicionClave) {
			super(null, "jfd/PruebaMantenimiento.jfd", "PruebaMantenimiento", edicionClave);
			// The field is looked up by name after the superclass constructor has built the form
			// from the layout.
			texCodigo = getTextField("texCodigo");
		}

		/**
		 * Names follow the map's insertion order and are joined by single spaces; disabled buttons
		 * are skipped.
		 */
		String habilitados() {
			final Map<String, JButton> botones = new LinkedHashMap<>();
			botones.put("primero", btnPrimero);
			botones.put("anterior", btnAnterior);
			botones.put("siguiente", btnSiguiente);
			botones.put("ultimo", btnUltimo);
			botones.put("nuevo", btnNuevo);
			botones.put("editar", btnEditar);
			botones.put("editarClave", btnEditarClave);
			botones.put("borrar", btnBorrar);
			botones.put("guardar", btnGuardar);
			botones.put("refrescar", btnRefrescar);
			botones.put("buscar", btnBuscar);
			botones.put("listado", btnListado);
			final List<String> habilitados = new ArrayList<>();
			botones.forEach((nombre, boton) -> {
				if (boton.isEnabled()) {
					habilitados.add(nombre);
				}
			});
			return String.join(" ", habilitados);
		}

		/** Pulsa una tecla sobre el campo y dice si el formulario la ha tratado. */
		boolean pulsar(final int modificadores, final int tecla) {
			// The event's source is texCodigo. Calling the form's key handler directly avoids
			// dispatch and focus, and the consumed flag shows whether the form handled the key.
			final KeyEvent e = new KeyEvent(texCodigo, KeyEvent.KEY_PRESSED, 0, modificadores, tecla, KeyEvent.CHAR_UNDEFINED);
			getKeyHandler().keyPressed(e);
			return e.isConsumed();
		}

		@Override
		protected String actualizar() {
			// Returns the code field's text as the result.
			return texCodigo.getText();
		}

		@Override
		protected void buscarCodigo() {
			llamadas.add("buscarCodigo");
		}

		@Override
		protected void buscarCodigo(final String entidad) {
			llamadas.add("buscarCodigo " + entidad);
		}

		@Override
		protected void buscarPrimero() {
			llamadas.add("buscarPrimero");
		}

		@Override
		protected void buscarAnterior() {
			llamadas.add("buscarAnterior");
		}

		@Override
		protected void buscarSiguiente() {
			llamadas.add("buscarSiguiente");
		}

		@Override
		protected void buscarUltimo() {
			llamadas.add("buscarUltimo");
		}

		@Override
		protected void buscar() {
			llamadas.add("buscar");
		}

		@Override
		protected void nuevo() {
			llamadas.add("nuevo");
		}

		@Override
		protected void crear() {
			llamadas.add("crear");
		}

		@Override
		protected void editar() {
			llamadas.add("editar");
		}

		@Override
		protected void borrar() {
			llamadas.add("borrar");
		}

		@Override
		protected void guardar() {
			llamadas.add("guardar");
		}

		@Override
		protected void refrescar() {
			llamadas.add("refrescar");
		}

		@Override
		protected void listado() {
			llamadas.add("listado");
		}

		@Override
		protected void mostrarDatos() {
			llamadas.add("mostrarDatos");
		}

		@Override
		protected boolean comprobar() {
			// Always true, so these checks never block an action.
			return true;
		}

		@Override
		protected void ayuda() {
			llamadas.add("ayuda");
		}

		@Override
		public void salir() {
			llamadas.add("salir");
		}

		@Override
		protected Set<ConstraintViolation<?>> validar(final Component componente) {
			return null;
		}

		@Override
		public void setFoco() {
			pnlGeneral.requestFocus();
		}
	}
}
