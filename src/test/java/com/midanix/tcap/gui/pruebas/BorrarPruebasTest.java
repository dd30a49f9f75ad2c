package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BorrarPruebasTest {

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
		ExamenPrueba.otroDialogo = d -> { };
	}

	/** Tras confirmarlo se borra la prueba con sus preguntas; la otra del curso sigue. */
	@Test
	void borraLaPruebaElegida() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(2);
		final Examen examen = ExamenPrueba.nuevaPrueba(banco, "Parcial", 2, 1);
		ExamenPrueba.nuevaPrueba(banco, "Final", 2, 1);
		final BorrarPruebas borrar = ExamenPrueba.ficha(banco, "borrarPruebas", BorrarPruebas.class);
		final AplTable tabla = ExamenPrueba.verExamenes(borrar, 2);
		enEdt(() -> {
			final int fila = "Parcial".equals(tabla.getModel().getValueAt(0, 2)) ? 0 : 1;
			tabla.setRowSelectionInterval(fila, fila);
		});
		ExamenPrueba.respuesta = 0;
		pulsar(borrar, "btnBorrarExamen");
		esperar(() -> tabla.getRowCount() == 1, 20000);
		assertEquals(0L, ExamenPrueba.valor("SELECT COUNT(*) FROM examen WHERE id = ?", examen.getId()));
		assertEquals(0L, ExamenPrueba.valor("SELECT COUNT(*) FROM pregunta_en_examen WHERE examen_id = ?", examen.getId()));
		assertEquals(1L, ExamenPrueba.valor("SELECT COUNT(*) FROM examen WHERE curso_id = ?", banco.curso()));
		enEdt(borrar::salir);
	}
}
