package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;
import com.midanix.tcap.gui.tools.ConsultarPrueba;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HistorialPruebasTest {

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
	}

	/** Lista las pruebas del curso y abre la consulta de la elegida. */
	@Test
	void listaLasPruebasYConsultaUna() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(2);
		ExamenPrueba.nuevaPrueba(banco, "Primer parcial", 2, 1);
		ExamenPrueba.nuevaPrueba(banco, "Segundo parcial", 2, 1);
		final HistorialPruebas historial = ExamenPrueba.ficha(banco, "historialPruebas", HistorialPruebas.class);
		final AplTable tabla = ExamenPrueba.verExamenes(historial, 2);
		final AtomicReference<JDialog> consulta = new AtomicReference<>();
		ExamenPrueba.otroDialogo = d -> {
			consulta.set(d);
			SwingUtilities.invokeLater(((ConsultarPrueba) d)::salir);
		};
		final String descripcion = enEdt(() -> String.valueOf(tabla.getModel().getValueAt(0, 2)));
		pulsar(historial, "btnConsultarExamen");
		esperar(() -> consulta.get() != null, 20000);
		assertEquals("Consultar prueba", consulta.get().getTitle().replace(" " + descripcion, ""));
		enEdt(historial::salir);
	}
}
