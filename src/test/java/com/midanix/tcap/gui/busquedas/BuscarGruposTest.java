/*
 * Opens Grupos, which the menu shows as a modal dialog. It searches for a group by part of its
 * name with chkUsuarios checked, picks the group, and checks its name in the group sheet. Finally
 * it disposes the dialog.
 */
package com.midanix.tcap.gui.busquedas;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;

import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.main.Grupos;

import java.awt.Container;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuscarGruposTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** Buscado por su nombre con sus usuarios, el grupo elegido se muestra en la ficha de Grupos. */
	@Test
	void elGrupoBuscadoSeMuestraEnLaFicha() throws Exception {
		EsquemaPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".grupo (codigo, nombre) VALUES ('GB', 'Grupo buscado')");
		// menu clicks later on the event thread and returns at once, because Grupos opens as a
		// modal dialog that would block the calling thread.
		FichasPrueba.menu("btnGrupos");
		final Grupos grupos = FichasPrueba.ventana(Grupos.class);
		final Container raiz = grupos.getContentPane();
		pulsar(raiz, "btnBuscar");
		final Container buscar = FichasPrueba.ventana(BuscarGrupos.class).getContentPane();
		enEdt(() -> {
			componente(buscar, "texDescripcion", AplTextField.class).setText("buscado");
			componente(buscar, "chkUsuarios", JCheckBox.class).setSelected(true);
		});
		pulsar(buscar, "btnMostrar");
		// Exactly one row must be listed with this filter and option before the group is picked by
		// its code.
		esperar(() -> componente(buscar, "tblResultado", AplTable.class).getRowCount() == 1, 20000);
		FichasPrueba.elegir(buscar, "GB");
		esperar(() -> "Grupo buscado".equals(componente(raiz, "texNombre", AplTextField.class).getText()), 20000);
		// Disposed on the event thread; left showing, it could be taken by ventana(Grupos.class),
		// which returns the last showing window of that type.
		enEdt(() -> grupos.dispose());
	}
}
