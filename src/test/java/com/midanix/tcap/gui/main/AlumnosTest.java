/*
 * Tests the Alumnos form against courses built by CursoPrueba: one adds a student and checks the
 * stored row, the other tries to give a student another student's DNI. Each test creates its own
 * course, opens the form, selects that course and presses its buttons, waiting on the form's
 * Estado after each step that changes it. Messages and dialog answers go through
 * CursoPrueba.MENSAJES and CursoPrueba.respuesta.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static com.midanix.tcap.gui.CursoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog.Estado;
import com.midanix.tcap.gui.CursoPrueba;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlumnosTest {

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
	}

	/** Alta de un alumno en el curso: al salir del DNI se calcula el identificador y se guarda la ficha. */
	@Test
	void daDeAltaUnAlumnoEnElCurso() throws Exception {
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("81111111A;Ana;Uno");
		final Alumnos alumnos = CursoPrueba.abrirAlumnos();
		CursoPrueba.elegirCurso(alumnos, curso);
		final Container ficha = alumnos.getContentPane();
		pulsar(ficha, "btnNuevo");
		// Leaving the DNI field fills texIdentificador; for the 8 digits 81234567 it must show the
		// same digits, stored later as the integer identificador 81234567.
		escribirDni(ficha, "81234567");
		esperar(() -> "81234567".equals(componente(ficha, "texIdentificador", AplTextField.class).getText()), 20000);
		enEdt(() -> {
			componente(ficha, "texNombre", AplTextField.class).setText("Elena");
			componente(ficha, "texApellidos", AplTextField.class).setText("Cinco Seis");
			componente(ficha, "texCorreo", AplTextField.class).setText("elena@example.com");
		});
		pulsar(ficha, "btnGuardar");
		// Returning to CONSULTA means the save has finished, so the database can be queried.
		esperar(() -> alumnos.getEstado() == Estado.CONSULTA, 20000);
		// The course must list exactly these two DNIs in this order, the existing student then the
		// new one.
		assertEquals(List.of("81111111A", "81234567"), CursoPrueba.dnis(curso.curso()));
		try (Connection con = CursoPrueba.conexion();
				PreparedStatement ps = con.prepareStatement("SELECT identificador, correo FROM alumno WHERE dni = ?")) {
			ps.setString(1, "81234567");
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals(81234567, rs.getInt(1));
				assertEquals("elena@example.com", rs.getString(2));
			}
		}
	}

	/** Cambiar el DNI por el de otro alumno no se guarda y lo avisa. */
	@Test
	void noGuardaUnDniRepetido() throws Exception {
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("82222222A;Blas;Dos", "83333333A;Carla;Tres");
		final Alumnos alumnos = CursoPrueba.abrirAlumnos();
		CursoPrueba.elegirCurso(alumnos, curso);
		final Container ficha = alumnos.getContentPane();
		pulsar(ficha, "btnPrimero");
		esperar(() -> alumnos.getEstado() == Estado.CONSULTA, 20000);
		pulsar(ficha, "btnEditarClave");
		// Editar la clave vuelve a leer el alumno; al terminar se habilita Guardar.
		esperar(() -> alumnos.getEstado() == Estado.EDICION_CLAVE && componente(ficha, "btnGuardar", JButton.class).isEnabled(), 20000);
		final String propio = enEdt(() -> componente(ficha, "texDni", AplTextField.class).getText());
		// Whichever student was loaded, the other one's DNI is the duplicate to try.
		final String otro = propio.equals("82222222A") ? "83333333A" : "82222222A";
		enEdt(() -> componente(ficha, "texDni", AplTextField.class).setText(otro));
		// Clearing first makes the wait end only on the warning raised by this save.
		CursoPrueba.MENSAJES.clear();
		pulsar(ficha, "btnGuardar");
		esperar(() -> !CursoPrueba.MENSAJES.isEmpty(), 20000);
		assertEquals("Ya existe otro alumno con ese DNI.", CursoPrueba.ultimoMensaje());
		// The stored DNIs are unchanged after the refused save.
		assertEquals(List.of("82222222A", "83333333A"), CursoPrueba.dnis(curso.curso()));
		// Al salir se descarta el cambio ("No" a guardarlo).
		esperar(() -> componente(ficha, "btnGuardar", JButton.class).isEnabled(), 20000);
		// respuesta is set before Salir so the confirmation it raises gets answer 1.
		CursoPrueba.respuesta = 1;
		pulsar(ficha, "btnSalir");
		esperar(() -> alumnos.getEstado() == Estado.CONSULTA, 20000);
	}

	/** Escribe el DNI y sale del campo hacia el nombre, como con el tabulador. */
	private static void escribirDni(final Container ficha, final String dni) {
		enEdt(() -> {
			final AplTextField texDni = componente(ficha, "texDni", AplTextField.class);
			texDni.setText(dni);
			// A FOCUS_LOST event naming texNombre as the opposite component is built and passed to
			// each focus listener of texDni, so the check does not depend on the window holding
			// keyboard focus.
			final FocusEvent salida = new FocusEvent(texDni, FocusEvent.FOCUS_LOST, false, componente(ficha, "texNombre", AplTextField.class));
			for (final FocusListener oyente : texDni.getFocusListeners()) {
				oyente.focusLost(salida);
			}
		});
	}
}
