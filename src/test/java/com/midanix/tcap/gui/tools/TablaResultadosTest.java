/*
 * Opens TablaResultados from the ConsultarPrueba of a test with three questions and two models. It
 * checks one row per question and a single letter from a to d in model columns 1 and 2 of the
 * first row. It then saves to a PDF in a JUnit temporary folder and checks that the file is not
 * empty.
 */
package com.midanix.tcap.gui.tools;

import static com.midanix.tcap.gui.ExamenPrueba.MENSAJES;
import static com.midanix.tcap.gui.ExamenPrueba.componente;
import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.escribir;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TablaResultadosTest {

	/**
	 * JUnit creates this folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path carpeta;

	@BeforeEach
	void preparar() throws Exception {
		ExamenPrueba.preparar();
		// An empty handler means any extra dialog is left alone rather than answered.
		ExamenPrueba.otroDialogo = d -> { };
	}

	/** Desde la consulta: una fila por pregunta con la letra correcta de cada modelo, y se guarda en PDF. */
	@Test
	void muestraYGuardaLasRespuestasCorrectas() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(3);
		// Arguments 3 and 2 match the three rows and the two model columns checked below.
		final ConsultarPrueba consulta = ExamenPrueba.consultar(banco, ExamenPrueba.nuevaPrueba(banco, "Final", 3, 2));
		pulsar(consulta, "btnResultados");
		esperar(() -> ExamenPrueba.abierta(TablaResultados.class) != null, 20000);
		final TablaResultados tabla = ExamenPrueba.abierta(TablaResultados.class);
		final AplTable resultados = componente(tabla, "tblResultados", AplTable.class);
		assertEquals(3, (int) enEdt(resultados::getRowCount));
		for (int modelo = 1; modelo <= 2; modelo++) {
			// Copied into an effectively final variable so the lambda can use it.
			final int columna = modelo;
			assertTrue(enEdt(() -> String.valueOf(resultados.getModel().getValueAt(0, columna))).matches("[a-d]"));
		}
		// Clearing the messages first lets the wait notice the message that comes after saving.
		MENSAJES.clear();
		escribir(tabla, "texFichero", carpeta.resolve("Tabla.pdf").toString());
		pulsar(tabla, "btnGuardar");
		// A new message marks the end of the save, after which the file can be measured.
		esperar(() -> !MENSAJES.isEmpty(), 30000);
		assertTrue(Files.size(carpeta.resolve("Tabla.pdf")) > 0);
		enEdt(tabla::salir);
		enEdt(consulta::salir);
	}
}
