/*
 * Opens the Grupos form from the main menu, then its report, ticks the option to include users and
 * saves the PDF. The text must hold the initial group and the code of the user with id 1.
 */
package com.midanix.tcap.gui.listados;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.gui.FichasPrueba;
import com.midanix.tcap.gui.main.Grupos;

import javax.swing.JCheckBox;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListadoGruposTest {

	@TempDir
	Path carpeta;

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** El listado de grupos con sus usuarios, abierto desde Grupos, se guarda en PDF. */
	@Test
	void guardaElListadoConLosUsuariosEnPdf() throws Exception {
		FichasPrueba.menu("btnGrupos");
		final Grupos grupos = FichasPrueba.ventana(Grupos.class);
		pulsar(grupos.getContentPane(), "btnListado");
		final ListadoGrupos listado = FichasPrueba.ventana(ListadoGrupos.class);
		// The checkbox is set on the event dispatch thread, as Swing components must be changed
		// there.
		enEdt(() -> componente(listado, "chkUsuarios", JCheckBox.class).setSelected(true));
		final String texto = FichasPrueba.guardarPdf(listado, carpeta.resolve("grupos.pdf"));
		// Grupos is disposed before the assertion, so the window is closed even when the check
		// fails.
		enEdt(() -> grupos.dispose());
		// The user code is read from the database, so the check follows whatever the shared setup
		// stored for id 1.
		final String usuario = FichasPrueba.consultar("SELECT codigo FROM usuario WHERE id = 1").get(0);
		assertTrue(texto.contains("GI - Grupo Inicial") && texto.contains(usuario), texto);
	}
}
