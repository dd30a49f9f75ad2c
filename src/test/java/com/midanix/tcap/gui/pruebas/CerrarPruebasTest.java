/*
 * Opens CerrarPruebas over a bank with one exam whose state is set directly with SQL. The first
 * test closes and reopens a corrected exam: its state goes from O to S and back to O, and each
 * action adds one message. The second renders the state cell of a development exam in state D.
 */
package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.ExamenPrueba.MENSAJES;
import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;
import com.midanix.tcap.gui.misc.TCapMisc;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CerrarPruebasTest {

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
		ExamenPrueba.otroDialogo = d -> { };
	}

	/** Una prueba corregida se cierra sin recalcular la dificultad y se vuelve a abrir, que queda como corregida. */
	@Test
	void cierraYAbreUnaPrueba() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(2);
		final Examen examen = ExamenPrueba.nuevaPrueba(banco, "Parcial", 2, 1);
		// ExamenPrueba.valor runs the UPDATE too; this puts the exam in state O without running a
		// correction.
		ExamenPrueba.valor("UPDATE examen SET estado = 'O' WHERE id = ?", examen.getId());
		final CerrarPruebas cerrar = ExamenPrueba.ficha(banco, "cerrarPruebas", CerrarPruebas.class, TCapMisc.TipoProceso.TEST);
		ExamenPrueba.verExamenes(cerrar, 1);
		// Cleared so that the message count reflects only the close and the open below.
		MENSAJES.clear();
		pulsar(cerrar, "btnCerrar");
		esperar(() -> MENSAJES.size() == 1, 20000);
		assertEquals("S", estado(examen));
		// The list is reloaded before btnAbrir so the row shows the closed exam.
		ExamenPrueba.verExamenes(cerrar, 1);
		pulsar(cerrar, "btnAbrir");
		esperar(() -> MENSAJES.size() == 2, 20000);
		assertEquals("O", estado(examen));
		enEdt(cerrar::salir);
	}

	/** En las pruebas de desarrollo el estado no tiene imagen y su celda se pinta igualmente. */
	@Test
	void muestraLasPruebasDeDesarrollo() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(2);
		final Examen examen = ExamenPrueba.nuevaPrueba(banco, "Ensayo", 2, 1);
		ExamenPrueba.valor("UPDATE examen SET estado = 'D' WHERE id = ?", examen.getId());
		final CerrarPruebas cerrar = ExamenPrueba.ficha(banco, "cerrarPruebas", CerrarPruebas.class, TCapMisc.TipoProceso.DESARROLLO);
		final AplTable tabla = ExamenPrueba.verExamenes(cerrar, 1);
		// Columna 2: el estado.
		assertNotNull(enEdt(() -> tabla.prepareRenderer(tabla.getCellRenderer(0, 2), 0, 2)));
		enEdt(cerrar::salir);
	}

	/**
	 * Returns the raw column value, compared with one-letter strings.
	 */
	private static Object estado(final Examen examen) throws Exception {
		return ExamenPrueba.valor("SELECT estado FROM examen WHERE id = ?", examen.getId());
	}
}
