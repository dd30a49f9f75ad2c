/*
 * Drives the Usuarios window against a live database to check how a new user is spread across
 * schemas. The test creates a server account and a second schema, and marks that schema in the
 * window. It then adds group GI through the BuscarGrupos dialog, saves, and checks the group rows
 * in both schemas with SQL. Next it edits the user, presses btnDesmarcar and saves, and checks
 * that only the second schema lost the user. The shared UserData database setting and the server
 * account are put back in the finally block.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.consultar;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.busquedas.BuscarGrupos;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UsuariosTest {

	/**
	 * Second schema, named by appending "2" to the test schema; it is created in the test and
	 * listed with the current one in TCap's esquemas.
	 */
	private static final String OTRO = FichasPrueba.ESQUEMA + "2";

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/**
	 * Un profesor con cuenta en el servidor se da de alta en su grupo y en otro esquema marcado, que
	 * recibe su fila; al desmarcarlo y guardar se le quita de ese esquema y no del actual.
	 */
	@Test
	void daDeAltaAlUsuarioEnLosEsquemasMarcadosYLoQuitaDeLosDesmarcados() throws Exception {
		// The window needs the account to exist on the server with TCapUser as its default role.
		// IF NOT EXISTS lets a rerun go on after a failed run.
		EsquemaPrueba.root("CREATE USER IF NOT EXISTS tstfichas_b IDENTIFIED BY '1234'");
		EsquemaPrueba.root("GRANT TCapUser TO tstfichas_b");
		EsquemaPrueba.root("SET DEFAULT ROLE TCapUser FOR tstfichas_b");
		FichasPrueba.crearEsquema(OTRO, "tstfichas2@example.com");
		// UserData is a singleton shared by other tests, so its database setting is saved here and
		// restored in finally.
		final String baseDatos = UserData.getInstance().getBaseDatos();
		try {
			UserData.getInstance().setBaseDatos("127.0.0.1:3306/" + FichasPrueba.ESQUEMA);
			// Replaced on the EDT so the application sees exactly the current schema and OTRO
			// before the window opens.
			enEdt(() -> TCap.getInstance().esquemas = new ArrayList<>(List.of(FichasPrueba.ESQUEMA, OTRO)));
			FichasPrueba.menu("btnUsuarios");
			final Usuarios usuarios = FichasPrueba.ventana(Usuarios.class);
			final Container raiz = usuarios.getContentPane();
			pulsar(raiz, "btnNuevo");
			// The form fields become enabled asynchronously after btnNuevo; the wait gives up
			// after 20000 ms.
			esperar(() -> componente(raiz, "texCorreo", AplTextField.class).isEnabled(), 20000);
			enEdt(() -> {
				componente(raiz, "texCorreo", AplTextField.class).setText("tstfichas_b@example.com");
				componente(raiz, "texNombre", AplTextField.class).setText("Profesor B");
				@SuppressWarnings("unchecked")
				final AplCheckboxList<String> esquemas = componente(raiz, "lisEsquemas", AplCheckboxList.class);
				// Only OTRO is marked; the first group query shows the current schema gets the
				// user anyway.
				esquemas.setSelectedCheckboxValue(OTRO);
			});
			pulsar(raiz, "btnInsertarGrupo");
			final BuscarGrupos buscar = FichasPrueba.ventana(BuscarGrupos.class);
			FichasPrueba.marcar(buscar.getContentPane(), "GI");
			pulsar(buscar.getContentPane(), "btnAceptar");
			// Saving waits until the one chosen group is shown in tblGrupos, so the save includes
			// it.
			esperar(() -> componente(raiz, "tblGrupos", AplTable.class).getRowCount() == 1, 20000);
			pulsar(raiz, "btnGuardar");
			// A save is taken as finished when texNombre is disabled again.
			FichasPrueba.esperarCarga(raiz, () -> !componente(raiz, "texNombre", AplTextField.class).isEnabled());
			// %<s reuses the previous argument, so one format argument qualifies all three tables
			// with the same schema.
			final String grupos = "SELECT g.codigo FROM %s.usuario u JOIN %<s.usuario_grupo ug ON ug.usuario_id = u.id"
					+ " JOIN %<s.grupo g ON g.id = ug.grupo_id WHERE u.codigo = 'tstfichas_b'";
			assertEquals(List.of("GI"), consultar(String.format(grupos, FichasPrueba.ESQUEMA)));
			assertEquals(List.of("GI"), consultar(String.format(grupos, OTRO)));
			assertEquals(List.of("root"), consultar("SELECT creado_por FROM usuario WHERE codigo = 'tstfichas_b'"));

			pulsar(raiz, "btnEditar");
			esperar(() -> componente(raiz, "texNombre", AplTextField.class).isEnabled(), 20000);
			pulsar(raiz, "btnDesmarcar");
			pulsar(raiz, "btnGuardar");
			FichasPrueba.esperarCarga(raiz, () -> !componente(raiz, "texNombre", AplTextField.class).isEnabled());
			// After unmarking OTRO, that schema has no row for the user, while the current schema
			// keeps it with its name.
			assertEquals(List.of(), consultar("SELECT codigo FROM " + OTRO + ".usuario WHERE codigo = 'tstfichas_b'"));
			assertEquals(List.of("Profesor B"), consultar("SELECT nombre FROM usuario WHERE codigo = 'tstfichas_b'"));
			enEdt(() -> usuarios.dispose());
		} finally {
			UserData.getInstance().setBaseDatos(baseDatos);
			// Dropped in finally so the account goes even when an assertion fails; IF EXISTS keeps
			// the cleanup from failing.
			EsquemaPrueba.root("DROP USER IF EXISTS tstfichas_b");
		}
	}
}
