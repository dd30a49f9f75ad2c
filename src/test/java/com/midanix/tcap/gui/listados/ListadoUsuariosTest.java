/*
 * Opens the Usuarios form from the main menu, then its report, ticks the option to include groups
 * and saves the PDF. The text must hold the code of the user with id 1 and the group code GI.
 */
package com.midanix.tcap.gui.listados;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.main.Usuarios;

import javax.swing.JCheckBox;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListadoUsuariosTest {

	@TempDir
	Path carpeta;

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** El listado de usuarios con sus grupos, abierto desde Usuarios, se guarda en PDF. */
	@Test
	void guardaElListadoConLosGruposEnPdf() throws Exception {
		FichasPrueba.menu("btnUsuarios");
		final Usuarios usuarios = FichasPrueba.ventana(Usuarios.class);
		pulsar(usuarios.getContentPane(), "btnListado");
		final ListadoUsuarios listado = FichasPrueba.ventana(ListadoUsuarios.class);
		// The checkbox is set on the event dispatch thread, as Swing components must be changed
		// there.
		enEdt(() -> componente(listado, "chkGrupos", JCheckBox.class).setSelected(true));
		final String texto = FichasPrueba.guardarPdf(listado, carpeta.resolve("usuarios.pdf"));
		// Usuarios is disposed before the assertion, so the window is closed even when the check
		// fails.
		enEdt(() -> usuarios.dispose());
		// The user code is read from the database, so the check follows whatever the shared setup
		// stored for id 1.
		final String usuario = FichasPrueba.consultar("SELECT codigo FROM usuario WHERE id = 1").get(0);
		assertTrue(texto.contains(usuario) && texto.contains("GI"), texto);
	}
}
