/*
 * Inserts a user row as root, opens the Usuarios form from the main menu and runs its search
 * dialog filtered by the text "buscado". It then picks the inserted user and waits until the
 * form's email field shows that user's address. The shared FichasPrueba setup runs once before the
 * test.
 */
package com.midanix.tcap.gui.busquedas;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;

import com.midanix.components.AplTextField;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.main.Usuarios;

import java.awt.Container;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuscarUsuariosTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** Buscado por su nombre, el usuario elegido se muestra en la ficha de Usuarios. */
	@Test
	void elUsuarioBuscadoSeMuestraEnLaFicha() throws Exception {
		// The user is inserted straight into the test schema, so the search has a known row to
		// find by code and name.
		EsquemaPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".usuario (codigo, email, nombre, es_admin) VALUES"
				+ " ('tstbuscado', 'tstbuscado@example.com', 'Usuario buscado', 'F')");
		FichasPrueba.menu("btnUsuarios");
		final Usuarios usuarios = FichasPrueba.ventana(Usuarios.class);
		final Container raiz = usuarios.getContentPane();
		pulsar(raiz, "btnBuscar");
		final Container buscar = FichasPrueba.ventana(BuscarUsuarios.class).getContentPane();
		enEdt(() -> componente(buscar, "texDescripcion", AplTextField.class).setText("buscado"));
		pulsar(buscar, "btnMostrar");
		FichasPrueba.elegir(buscar, "tstbuscado");
		// The email field is polled for up to 20000 ms rather than read once, so a load that ends
		// after elegir returns still passes.
		esperar(() -> "tstbuscado@example.com".equals(componente(raiz, "texCorreo", AplTextField.class).getText()), 20000);
		enEdt(() -> usuarios.dispose());
	}
}
