/*
 * Tests the centres form through the shared FichasPrueba helpers. Each test inserts its rows into
 * the test schema as root and opens the form from its menu button. It then presses buttons by
 * component name and polls, on the event thread, until the form reacts. Finally it checks the last
 * dialog message or the rows in the database. FichasPrueba.preparar runs once before all tests,
 * and each test uses its own centre codes.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.consultar;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplTextField;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.busquedas.BuscarCentros;

import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CentrosTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** Un centro nuevo no se guarda sin nombre; con él se guarda. */
	@Test
	void guardaUnCentroNuevoYPideSuNombre() throws Exception {
		// Con algún centro, la ficha se abre mostrando el primero.
		EsquemaPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".centro (codigo, nombre) VALUES ('CT0', 'Cero')");
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		// Waits for the code field to show the loaded centre, so Nuevo is pressed on a form that
		// has finished opening.
		esperar(() -> !componente(ficha, "texSiglas", AplTextField.class).getText().isEmpty(), 20000);
		pulsar(ficha, "btnNuevo");
		esperar(() -> componente(ficha, "texSiglas", AplTextField.class).isEnabled(), 20000);
		enEdt(() -> componente(ficha, "texSiglas", AplTextField.class).setText("CT1"));
		// Clearing the messages just before saving means the non-empty wait below can only end on
		// a message from this save.
		FichasPrueba.MENSAJES.clear();
		pulsar(ficha, "btnGuardar");
		esperar(() -> !FichasPrueba.MENSAJES.isEmpty(), 20000);
		// The save was refused for the empty name, so the test types the name into the same new
		// record and saves again without pressing Nuevo.
		assertEquals("El campo «Nombre» es obligatorio.", FichasPrueba.ultimoMensaje());

		enEdt(() -> componente(ficha, "texNombre", AplTextField.class).setText("Centro de prueba"));
		pulsar(ficha, "btnGuardar");
		// After a successful save the name field is disabled again, so this condition marks the
		// save as finished before the database is queried.
		FichasPrueba.esperarCarga(ficha, () -> !componente(ficha, "texNombre", AplTextField.class).isEnabled());
		assertEquals(List.of("Centro de prueba"), consultar("SELECT nombre FROM centro WHERE codigo = 'CT1'"));
	}

	/** Cambiar las siglas de un centro a las de otro avisa y no cambia nada. */
	@Test
	void noCambiaLasSiglasAUnasQueYaExisten() throws Exception {
		// CT3 is shown, and its code is then changed to CT2, which already belongs to the other
		// row.
		EsquemaPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".centro (codigo, nombre) VALUES ('CT2', 'Dos'), ('CT3', 'Tres')");
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		mostrar(ficha, "CT3");
		// Makes the key of the shown centre editable; the wait below confirms the code field is
		// enabled before it is overwritten.
		pulsar(ficha, "btnEditarClave");
		esperar(() -> componente(ficha, "texSiglas", AplTextField.class).isEnabled(), 20000);
		enEdt(() -> componente(ficha, "texSiglas", AplTextField.class).setText("CT2"));
		FichasPrueba.MENSAJES.clear();
		pulsar(ficha, "btnGuardar");
		esperar(() -> !FichasPrueba.MENSAJES.isEmpty(), 20000);
		assertEquals("Ya existe un centro con esas siglas.", FichasPrueba.ultimoMensaje());
		// CT3 still has its old name, so the refused change wrote nothing.
		assertEquals(List.of("Tres"), consultar("SELECT nombre FROM centro WHERE codigo = 'CT3'"));
	}

	/** Un centro con asignaturas no se borra: se avisa y sigue en la base de datos. */
	@Test
	void noBorraUnCentroConAsignaturas() throws Exception {
		final String e = FichasPrueba.ESQUEMA;
		EsquemaPrueba.root("INSERT INTO " + e + ".centro (codigo, nombre) VALUES ('CT9', 'Con asignaturas')");
		// The subselect takes the id of CT9, so the subject belongs to the centre that the test
		// then tries to delete.
		EsquemaPrueba.root("INSERT INTO " + e + ".asignatura (codigo, nombre, centro_id) SELECT 'AT9', 'Una', id FROM " + e
				+ ".centro WHERE codigo = 'CT9'");
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		mostrar(ficha, "CT9");
		FichasPrueba.MENSAJES.clear();
		// Sí a la pregunta de borrar.
		FichasPrueba.respuesta = 0;
		pulsar(ficha, "btnBorrar");
		// Two messages are expected: the delete confirmation, answered with button 0, and then the
		// refusal, which is the last one.
		esperar(() -> FichasPrueba.MENSAJES.size() == 2, 20000);
		assertEquals("No se puede borrar el centro porque tiene asignaturas.", FichasPrueba.ultimoMensaje());
		assertEquals(List.of("Con asignaturas"), consultar("SELECT nombre FROM centro WHERE codigo = 'CT9'"));
	}

	/** Muestra el centro elegido en la búsqueda de la ficha. */
	private static void mostrar(final JPanel ficha, final String siglas) throws InterruptedException {
		// Opens the search window, picks the row with the given code, and waits until the form
		// shows that code.
		pulsar(ficha, "btnBuscar");
		FichasPrueba.elegir(FichasPrueba.ventana(BuscarCentros.class).getContentPane(), siglas);
		FichasPrueba.esperarCarga(ficha, () -> siglas.equals(componente(ficha, "texSiglas", AplTextField.class).getText()));
	}
}
