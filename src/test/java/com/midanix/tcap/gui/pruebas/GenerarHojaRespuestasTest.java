package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.CursoPrueba.componente;
import static com.midanix.tcap.gui.CursoPrueba.enEdt;
import static com.midanix.tcap.gui.CursoPrueba.esperar;
import static com.midanix.tcap.gui.CursoPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.CursoPrueba;
import com.midanix.tcap.gui.beans.GenerarHojaRespuestasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hojas de respuestas de una prueba generada en un curso con alumnos: la cabecera la pone
 * image_logo, la hoja dinámica tcapco_as (los sustitutos de TCapCoPy) y cada alumno tiene su página
 * con su código de barras en un único PDF.
 */
class GenerarHojaRespuestasTest {

	@BeforeAll
	static void preparar() throws Exception {
		CursoPrueba.preparar();
		// la carpeta ~/.tcap, donde se guardan los parámetros, la crea el programa al iniciar la sesión
		Files.createDirectories(Path.of(Misc.getHomeDir()));
	}

	/** Hoja dinámica con código de barras: una página por alumno del curso, en un PDF. */
	@Test
	void generaUnaHojaDinamicaPorAlumnoEnUnPdf() throws Exception {
		// Each student is given as "dni;name;surname"; three students give three pages.
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("11111111H;Ana;Uno", "22222222J;Blas;Dos", "33333333P;Carla;Tres");
		final Long examen = examen(curso);
		final File pdf = Files.createTempDirectory("hojas").resolve("hojas.pdf").toFile();
		// The dynamic sheet setting is turned back off at the end of the test.
		enEdt(() -> UserData.getInstance().setDinamica(true));
		final GenerarHojaRespuestas pantalla = abrir(curso, examen);
		final Container raiz = pantalla.getContentPane();
		enEdt(() -> {
			componente(raiz, "radCodigoBarras", AbstractButton.class).doClick();
			componente(raiz, "radDinamica", AbstractButton.class).doClick();
			// 5 questions with 4 answers each, in 1 column of 5, match the test built by examen().
			componente(raiz, "texPreguntas", AplTextField.class).setNumber(5);
			componente(raiz, "texRespuestas", AplTextField.class).setNumber(4);
			componente(raiz, "texColumnas", AplTextField.class).setNumber(1);
			componente(raiz, "texPreguntasColumna", AplTextField.class).setNumber(5);
			componente(raiz, "texFichero", AplTextField.class).setText(pdf.getPath());
		});
		pulsar(raiz, "btnGuardar");
		// Generation can be slow, so the test waits up to 60 s for the exact success message.
		esperar(() -> "Las hojas de respuestas se han guardado correctamente.".equals(CursoPrueba.ultimoMensaje()), 60000);

		try (PDDocument documento = Loader.loadPDF(pdf)) {
			assertEquals(3, documento.getNumberOfPages());
		}
		// la hoja intermedia (JPEG junto al PDF) no se queda
		assertFalse(new File(pdf.getPath().replace(".pdf", ".jpg")).exists());
		enEdt(() -> {
			pantalla.salir();
			UserData.getInstance().setDinamica(false);
		});
	}

	/** Una plantilla de 5 respuestas no vale para una prueba de 4: avisa y no genera nada. */
	@Test
	void rechazaUnaPlantillaConOtroNumeroDeRespuestas() throws Exception {
		final CursoPrueba.Curso curso = CursoPrueba.nuevoCurso("44444444A;Dora;Cuatro");
		final Long examen = examen(curso);
		final File pdf = Files.createTempDirectory("hojas").resolve("hojas.pdf").toFile();
		// This setting makes the screen compare the template with the test.
		enEdt(() -> UserData.getInstance().setComprobarHojaRespuestas(true));
		final GenerarHojaRespuestas pantalla = abrir(curso, examen);
		final Container raiz = pantalla.getContentPane();
		enEdt(() -> {
			// The 80x5 template has 5 answers and the test has 4, so generation must be refused.
			componente(raiz, "rad80x5", AbstractButton.class).doClick();
			componente(raiz, "texFichero", AplTextField.class).setText(pdf.getPath());
		});
		pulsar(raiz, "btnGuardar");
		esperar(() -> "No se ha podido generar la plantilla de la hoja de respuestas.".equals(CursoPrueba.ultimoMensaje()), 60000);

		// A refused template leaves no PDF behind.
		assertFalse(pdf.exists());
		enEdt(() -> pantalla.salir());
	}

	/**
	 * Abre la pantalla como el submenú de pruebas, sobre la prueba (la última elegida, como la deja
	 * guardada la pantalla al salir), y espera a verla elegida.
	 */
	private static GenerarHojaRespuestas abrir(final CursoPrueba.Curso curso, final Long examen) throws InterruptedException {
		// The screen restores this saved bean when it opens, so the centre, subject, course and
		// test are already chosen.
		final GenerarHojaRespuestasBean bean = new GenerarHojaRespuestasBean();
		bean.setIdCentro(curso.centro().getId());
		bean.setIdAsignatura(curso.asignatura().getId());
		bean.setIdCurso(curso.curso().getId());
		bean.setIdExamen(examen);
		Misc.saveBean("GenerarHojaRespuestas", bean);
		final GenerarHojaRespuestas pantalla = enEdt(() -> {
			final GenerarHojaRespuestas p = (GenerarHojaRespuestas) TCap.getBean("generarHojaRespuestas", GenerarHojaRespuestas.class,
					TCap.getInstance());
			TCap.getInstance().mostrarFicha(p);
			return p;
		});
		final AplComboBox<?> examenes = componente(pantalla.getContentPane(), "cmbExamen", AplComboBox.class);
		// The saved choice loads on its own, so the test waits until the combo holds this test and
		// btnGuardar is enabled.
		esperar(() -> examenes.getSelectedItem() instanceof ExamenDto dto && dto.getId().equals(examen)
				&& componente(pantalla.getContentPane(), "btnGuardar", AbstractButton.class).isEnabled(), 30000);
		return pantalla;
	}

	/** Genera en el curso una prueba de cinco preguntas de cuatro respuestas, con su tema. */
	private static Long examen(final CursoPrueba.Curso curso) throws Exception {
		final long tema;
		try (Connection con = CursoPrueba.conexion(); Statement st = con.createStatement()) {
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO tema (capitulo, titulo, curso_id) VALUES (1, 'Tema', ?)")) {
				ps.setLong(1, curso.curso().getId());
				ps.executeUpdate();
			}
			// The new topic is read back as the highest id, which holds as long as nothing else
			// adds topics at the same time.
			try (ResultSet rs = st.executeQuery("SELECT MAX(id) FROM tema")) {
				rs.next();
				tema = rs.getLong(1);
			}
		}
		final List<PreguntaFindValue> seleccion = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			final Pregunta pregunta = new Pregunta();
			pregunta.setTipo(TipoPregunta.TEST);
			pregunta.setCuestion("Pregunta " + i);
			for (int r = 0; r < 4; r++) {
				// Answer 0 is the correct one in every question.
				pregunta.addRespuesta(Respuesta.builder().orden(r).texto("Respuesta " + r).correcta(r == 0).pregunta(pregunta).build());
			}
			pregunta.addTema(Tema.builder().id(tema).build(), i);
			final PreguntaFindValue valor = new PreguntaFindValue();
			valor.setId(TCap.ctx.getBean(PreguntaRepository.class).update(pregunta).getId());
			// Orders 1 to 5 set the place of each question in the test.
			valor.setOrden((long) i);
			seleccion.add(valor);
		}
		return TCap.ctx.getBean(ExamenRepository.class).generarExamen(curso.curso().getId(), "Parcial", new Formula(), new Date(),
				seleccion, List.of(new Rango(1, 5, 5, false, false, TipoPregunta.TEST)), 1, false).getId();
	}
}
