/*
 * Checks that the delete-subjects screen, opened from the Asignaturas card, deletes only the
 * subjects left marked within the chosen centre. The test inserts centre CD1, subjects AD1 and
 * AD2, and one course '2028' for each directly as root. It then drives the screens with the
 * FichasPrueba helpers and checks the last message and which courses remain in CD1.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.consultar;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BorrarAsignaturasTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** Desde Asignaturas, en el centro elegido, se desmarca una asignatura y se borran las demás. */
	@Test
	void borraSoloLasAsignaturasMarcadasDelCentro() throws Exception {
		final String e = FichasPrueba.ESQUEMA;
		// Inserting as root into the test schema puts the data in place before the card reads its
		// centres.
		EsquemaPrueba.root("INSERT INTO " + e + ".centro (codigo, nombre) VALUES ('CD1', 'Centro D')");
		// Cross-joining centre CD1 with a two-row union yields AD1 and AD2. Each subject uses its
		// code as its name and takes CD1's id.
		EsquemaPrueba.root("INSERT INTO " + e + ".asignatura (codigo, nombre, centro_id) SELECT s.c, s.c, k.id FROM " + e
				+ ".centro k, (SELECT 'AD1' c UNION SELECT 'AD2') s WHERE k.codigo = 'CD1'");
		// Each subject gets one course. The final query reaches subjects only through course rows,
		// so a subject without a course would never appear there.
		EsquemaPrueba.root("INSERT INTO " + e + ".curso (codigo, asignatura_id, grupo_id) SELECT '2028', id, 1 FROM " + e
				+ ".asignatura WHERE codigo IN ('AD1', 'AD2')");
		final JPanel ficha = FichasPrueba.ficha("btnAsignaturas");
		FichasPrueba.seleccionar(ficha, "cmbCentro", "CD1");
		pulsar(ficha, "btnBorrarAsignaturas");
		final BorrarAsignaturas borrar = FichasPrueba.ventana(BorrarAsignaturas.class);
		pulsar(borrar, "btnVerAsignaturas");
		final AplTable tabla = componente(borrar, "tblAsignaturas", AplTable.class);
		// Exactly two rows, AD1 and AD2, show that the listing is limited to centre CD1.
		esperar(() -> tabla.getRowCount() == 2, 20000);
		enEdt(() -> {
			final int fila = FichasPrueba.fila(tabla, "AD1");
			tabla.setRowSelectionInterval(fila, fila);
			tabla.dispatchEvent(new KeyEvent(tabla, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
		});
		FichasPrueba.MENSAJES.clear();
		pulsar(borrar, "btnBorrarAsignaturas");
		esperar(() -> FichasPrueba.MENSAJES.size() == 2, 20000);
		// After AD1 is toggled off, only AD2 stays marked, so one subject is deleted.
		assertEquals("Se han borrado 1 asignaturas.", FichasPrueba.ultimoMensaje());
		// The query joins course to subject to centre. A result of just AD1 means AD2's course is
		// gone and AD1's survives.
		assertEquals(List.of("AD1"), consultar("SELECT a.codigo FROM curso k JOIN asignatura a ON a.id = k.asignatura_id"
				+ " JOIN centro c ON c.id = a.centro_id WHERE c.codigo = 'CD1'"));
		enEdt(() -> borrar.salir());
	}
}
