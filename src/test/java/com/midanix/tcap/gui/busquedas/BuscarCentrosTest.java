/*
 * Inserts two centres as root, opens the Centros screen from the menu, picks CB2 in the search
 * window and waits until the sheet shows that centre's name.
 */
package com.midanix.tcap.gui.busquedas;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;

import com.midanix.components.AplTextField;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuscarCentrosTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** La búsqueda de Centros lista los centros y el elegido se muestra en la ficha. */
	@Test
	void elCentroElegidoSeMuestraEnLaFicha() throws Exception {
		// With two rows, the expected name "Buscado dos" can only come from the centre with code
		// CB2.
		EsquemaPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".centro (codigo, nombre) VALUES ('CB1', 'Buscado uno'), ('CB2', 'Buscado dos')");
		final JPanel ficha = FichasPrueba.ficha("btnCentros");
		pulsar(ficha, "btnBuscar");
		// No filter is set and btnMostrar is not pressed. elegir waits until CB2 appears in the
		// result table.
		FichasPrueba.elegir(FichasPrueba.ventana(BuscarCentros.class).getContentPane(), "CB2");
		esperar(() -> "Buscado dos".equals(componente(ficha, "texNombre", AplTextField.class).getText()), 20000);
	}
}
