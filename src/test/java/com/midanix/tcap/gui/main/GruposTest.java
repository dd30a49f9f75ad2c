package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.consultar;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.busquedas.BuscarAsignaturas;

import java.awt.Container;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GruposTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** Un grupo nuevo con una asignatura elegida en la búsqueda se guarda y se queda con su curso. */
	@Test
	void guardaUnGrupoNuevoConUnaAsignatura() throws Exception {
		// Each test uses its own centre, subject and group codes, so queries by code only match
		// its own rows.
		final Grupos grupos = guardarGrupo("CG1", "AG1", "GT", "Grupo de prueba");
		// The curso created with grupo_id 1 must now point to the new group, which is reached
		// through it.
		assertEquals(List.of("GT"), consultar("SELECT g.codigo FROM curso k JOIN grupo g ON g.id = k.grupo_id JOIN asignatura a"
				+ " ON a.id = k.asignatura_id WHERE a.codigo = 'AG1'"));
		// Grupos is its own window and is disposed so that it does not stay open for the next
		// test.
		enEdt(() -> grupos.dispose());
	}

	/** Un alta con el código de un grupo ya guardado muestra ese grupo con su asignatura. */
	@Test
	void unAltaConElCodigoDeUnGrupoGuardadoLoMuestraConSuAsignatura() throws Exception {
		final Grupos grupos = guardarGrupo("CG2", "AG2", "GH", "Grupo guardado");
		final Container raiz = grupos.getContentPane();
		final AplTable asignaturas = componente(raiz, "tblAsignaturas", AplTable.class);
		pulsar(raiz, "btnNuevo");
		// Nuevo must also empty the subjects table; otherwise the saved group's row would still be
		// counted later.
		esperar(() -> componente(raiz, "texCodigo", AplTextField.class).isEnabled() && asignaturas.getRowCount() == 0, 20000);
		enEdt(() -> componente(raiz, "texCodigo", AplTextField.class).setText("GH"));
		// Como con el ratón, el foco pasa a Guardar antes de pulsarlo: al dejar el código no se busca.
		enEdt(() -> componente(raiz, "btnGuardar", JButton.class).requestFocusInWindow());
		// Waits until the focus has really moved, so texCodigo has been left before Guardar is
		// pressed.
		esperar(() -> componente(raiz, "btnGuardar", JButton.class).isFocusOwner(), 20000);
		pulsar(raiz, "btnGuardar");
		FichasPrueba.esperarCarga(raiz, () -> !componente(raiz, "texCodigo", AplTextField.class).isEnabled());
		assertEquals("Grupo guardado", enEdt(() -> componente(raiz, "texNombre", AplTextField.class).getText()));
		// Exactly the one saved subject; column 1 holds its code.
		assertEquals(1, enEdt(() -> asignaturas.getRowCount()));
		assertEquals("AG2", enEdt(() -> asignaturas.getValueAt(0, 1)));
		enEdt(() -> grupos.dispose());
	}

	/**
	 * Inserta un centro con una asignatura y su curso 2025, y en Grupos guarda un grupo nuevo con esa
	 * asignatura elegida en la búsqueda; devuelve la pantalla con el grupo guardado.
	 */
	private static Grupos guardarGrupo(final String centro, final String asignatura, final String codigo, final String nombre)
			throws Exception {
		final String e = FichasPrueba.ESQUEMA;
		EsquemaPrueba.root("INSERT INTO " + e + ".centro (codigo, nombre) VALUES ('" + centro + "', 'Centro " + centro + "')");
		EsquemaPrueba.root("INSERT INTO " + e + ".asignatura (codigo, nombre, centro_id) SELECT '" + asignatura + "', 'Asignatura "
				+ asignatura + "', id FROM " + e + ".centro WHERE codigo = '" + centro + "'");
		// The curso starts attached to grupo_id 1; saving the new group is what moves it.
		EsquemaPrueba.root("INSERT INTO " + e + ".curso (codigo, asignatura_id, grupo_id) SELECT '2025', id, 1 FROM " + e
				+ ".asignatura WHERE codigo = '" + asignatura + "'");
		FichasPrueba.menu("btnGrupos");
		final Grupos grupos = FichasPrueba.ventana(Grupos.class);
		final Container raiz = grupos.getContentPane();
		pulsar(raiz, "btnNuevo");
		esperar(() -> componente(raiz, "texCodigo", AplTextField.class).isEnabled(), 20000);
		enEdt(() -> {
			componente(raiz, "texCodigo", AplTextField.class).setText(codigo);
			componente(raiz, "texNombre", AplTextField.class).setText(nombre);
		});
		pulsar(raiz, "btnInsertarAsignatura");
		final BuscarAsignaturas buscar = FichasPrueba.ventana(BuscarAsignaturas.class);
		// Marks the row with this code; Aceptar adds the marked subjects to the group.
		FichasPrueba.marcar(buscar.getContentPane(), asignatura);
		pulsar(buscar.getContentPane(), "btnAceptar");
		// Only one subject was marked, so one row is expected.
		esperar(() -> componente(raiz, "tblAsignaturas", AplTable.class).getRowCount() == 1, 20000);
		pulsar(raiz, "btnGuardar");
		FichasPrueba.esperarCarga(raiz, () -> !componente(raiz, "texNombre", AplTextField.class).isEnabled());
		return grupos;
	}
}
