package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.ExamenPrueba.MENSAJES;
import static com.midanix.tcap.gui.ExamenPrueba.componente;
import static com.midanix.tcap.gui.ExamenPrueba.elegir;
import static com.midanix.tcap.gui.ExamenPrueba.enEdt;
import static com.midanix.tcap.gui.ExamenPrueba.escribir;
import static com.midanix.tcap.gui.ExamenPrueba.esperar;
import static com.midanix.tcap.gui.ExamenPrueba.pulsar;
import static com.midanix.tcap.gui.ExamenPrueba.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.gui.ExamenPrueba;
import com.midanix.tcap.gui.ExamenPrueba.Banco;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.tools.ConsultarPrueba;
import com.midanix.tcap.gui.tools.DatosGenerarPrueba;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GenerarPruebaTest {

	/**
	 * Takes the course id first and the description second, so a name repeated in another course's
	 * bank is not counted.
	 */
	private static final String PREGUNTAS_EXAMEN = "SELECT COUNT(*) FROM pregunta_en_examen x JOIN examen e ON e.id = x.examen_id"
			+ " WHERE e.curso_id = ? AND e.descripcion = ?";

	@BeforeAll
	static void preparar() throws Exception {
		ExamenPrueba.preparar();
	}

	/** Al azar, dos preguntas de cada tema: la prueba se guarda con sus cuatro preguntas y se abre su consulta. */
	@Test
	void generaUnaPruebaConPreguntasAlAzar() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(6);
		final GenerarPrueba pantalla = abrir(banco, 2, 2);
		pulsar(pantalla, "btnPreguntasAleatorias");
		// The two topics give 2 each, so the message must report 2 + 2 = 4 questions.
		esperar(() -> MENSAJES.contains("Se han seleccionado 4 preguntas al azar."), 20000);
		generar(pantalla, "Parcial al azar");
		assertEquals(4L, valor(PREGUNTAS_EXAMEN, banco.curso(), "Parcial al azar"));
		// Two distinct chapters show that the questions came from both topics and not all from
		// one.
		assertEquals(2L, valor("SELECT COUNT(DISTINCT t.capitulo) FROM pregunta_en_examen x JOIN examen e ON e.id = x.examen_id"
				+ " JOIN pregunta_tema pt ON pt.pregunta_id = x.pregunta_id JOIN tema t ON t.id = pt.tema_id WHERE e.descripcion = ?",
				"Parcial al azar"));
	}

	/**
	 * A mano: la lista trae todas las preguntas de los temas, también las ya usadas en otra prueba
	 * (no se pide omitirlas), se marcan dos y solo esas van a la prueba.
	 */
	@Test
	void generaUnaPruebaConLasPreguntasElegidas() throws Exception {
		final Banco banco = ExamenPrueba.nuevoBanco(6);
		// The earlier test already uses questions of the same bank. This checks that the selection
		// list still offers the questions that are in use.
		ExamenPrueba.nuevaPrueba(banco, "Anterior", 6, 1);
		final GenerarPrueba pantalla = abrir(banco, 1, 1);
		final AtomicInteger ofrecidas = new AtomicInteger();
		// The work is deferred with invokeLater so that the table is read and marked after the
		// dialog is up.
		ExamenPrueba.otroDialogo = d -> {
			if (d instanceof DatosGenerarPrueba datos) {
				SwingUtilities.invokeLater(() -> {
					final AplTable tabla = componente(datos, "tblPreguntas", AplTable.class);
					ofrecidas.set(tabla.getRowCount());
					// Rows 0 and 2 are each selected and marked with a space key press, so two
					// questions that are not next to each other go in.
					for (final int fila : new int[] { 0, 2 }) {
						tabla.setRowSelectionInterval(fila, fila);
						tabla.dispatchEvent(new KeyEvent(tabla, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
					}
					pulsar(datos, "btnAceptar");
				});
			}
		};
		pulsar(pantalla, "btnSeleccionarPreguntas");
		esperar(() -> MENSAJES.contains("Las preguntas seleccionadas se han añadido a la prueba."), 20000);
		generar(pantalla, "Parcial elegido");
		// Six rows were offered: questions already in "Anterior" were not left out.
		assertEquals(6, ofrecidas.get());
		assertEquals(2L, valor(PREGUNTAS_EXAMEN, banco.curso(), "Parcial elegido"));
	}

	/** Ver preguntas: la primera baja un puesto y, al abrir de nuevo la lista, sigue en el segundo. */
	@Test
	void ordenaLasPreguntasDeLaPrueba() throws Exception {
		final GenerarPrueba pantalla = abrir(ExamenPrueba.nuevoBanco(6), 2, 2);
		pulsar(pantalla, "btnPreguntasAleatorias");
		// The view button becomes enabled once the random selection has finished. That is the cue
		// to continue.
		esperar(() -> componente(pantalla, "btnVerPreguntas", AbstractButton.class).isEnabled(), 20000);
		final List<String> antes = verPreguntas(pantalla, true);
		// Only the first two swap places. For example, [q1, q2, q3, q4] becomes [q2, q1, q3, q4].
		// The second call only reads.
		assertEquals(List.of(antes.get(1), antes.get(0), antes.get(2), antes.get(3)), verPreguntas(pantalla, false));
		enEdt(pantalla::salir);
	}

	/** Abre «Ver preguntas», lee sus textos en orden, baja la primera si se pide y sale, que guarda el orden. */
	private static List<String> verPreguntas(final GenerarPrueba pantalla, final boolean bajar) throws Exception {
		final AtomicReference<List<String>> textos = new AtomicReference<>();
		ExamenPrueba.otroDialogo = d -> SwingUtilities.invokeLater(() -> {
			final AplTable tabla = componente(d, "tblPreguntas", AplTable.class);
			final List<String> lista = new ArrayList<>();
			for (int i = 0; i < tabla.getRowCount(); i++) {
				// Reads through the model, so any view sorting does not change the order. Column 7
				// holds the question text.
				lista.add((String) tabla.getModel().getValueAt(i, 7));
			}
			if (bajar) {
				pulsar(d, "btnBajar");
			}
			((DatosGenerarPrueba) d).salir();
			// The result is published after salir, so the caller only resumes once the new order
			// has been saved.
			textos.set(lista);
		});
		pulsar(pantalla, "btnVerPreguntas");
		esperar(() -> textos.get() != null, 20000);
		return textos.get();
	}

	/** Abre la pantalla en la ventana principal con el banco elegido, las preguntas y respuestas y dos temas configurados. */
	private static GenerarPrueba abrir(final Banco banco, final int tema1, final int tema2) throws Exception {
		// The screen is built and shown on the event thread, as Swing requires.
		final GenerarPrueba pantalla = enEdt(() -> TCap.getBean("generarPrueba", GenerarPrueba.class, TCap.getInstance()));
		enEdt(() -> TCap.getInstance().mostrarFicha(pantalla));
		elegir(pantalla, banco);
		final AplTable configuracion = componente(pantalla, "tblConfiguracion", AplTable.class);
		final AplTable temas = componente(pantalla, "tblTemas", AplTable.class);
		// Los temas de otro curso, elegido antes en las listas, también son dos.
		esperar(() -> temas.getRowCount() == 2 && banco.curso().equals(((Tema) temas.getModel().getValueAt(0, 4)).getCurso().getId())
				&& configuracion.getRowCount() == 2, 20000);
		// The total must equal the sum of the two topic quotas.
		escribir(pantalla, "texPreguntas", String.valueOf(tema1 + tema2));
		escribir(pantalla, "texRespuestas", "4");
		enEdt(() -> {
			// Column 2 of the configuration table is the question count for each topic. Row 0 is
			// the first topic and row 1 the second.
			configuracion.getModel().setValueAt(tema1, 0, 2);
			configuracion.getModel().setValueAt(tema2, 1, 2);
		});
		return pantalla;
	}

	/** Genera la prueba con ese nombre y cierra la consulta que se abre después. */
	private static void generar(final GenerarPrueba pantalla, final String nombre) throws Exception {
		final AtomicReference<JDialog> consulta = new AtomicReference<>();
		ExamenPrueba.otroDialogo = d -> {
			consulta.set(d);
			SwingUtilities.invokeLater(() -> ((ConsultarPrueba) d).salir());
		};
		escribir(pantalla, "texPrueba", nombre);
		pulsar(pantalla, "btnGenerarPrueba");
		esperar(() -> consulta.get() != null, 30000);
		assertEquals("La prueba se ha generado correctamente.", ExamenPrueba.ultimoMensaje());
		// Preparation runs once for the whole class, so each test closes its screen and the next
		// one can open a fresh one.
		enEdt(pantalla::salir);
	}
}
