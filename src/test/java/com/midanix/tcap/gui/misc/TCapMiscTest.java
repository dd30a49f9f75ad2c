/*
 * Tests TCapMisc helpers and the UserData singleton: licence letters, the config file location and
 * its round trip, DNI masking and parsing, text and password rules, and duplicate DNIs in
 * corrected sheets. Tests that change shared state (licence type, user.home, the TCap flag, the
 * database) save it first and restore it in finally.
 */
package com.midanix.tcap.gui.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.misc.TCapMisc.Formato;
import com.midanix.tcap.gui.misc.TCapMisc.TipoLicencia;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;
import com.midanix.tcap.gui.tools.exam.ExDni;
import com.midanix.tcap.gui.tools.exam.ExExamen;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TCapMiscTest {

	/**
	 * JUnit injects a fresh temporary directory for each test, used here as the user's home.
	 */
	@TempDir
	Path home;

	/** Tipo de licencia de dbinfo: la fila inicial lleva "b" (solo la licencia base). */
	@Test
	void licenciaSegunElTipoDeDbinfo() {
		final String anterior = UserData.getInstance().getTipoLicencia();
		try {
			// With "b" only BASE is valid; "bef" makes ENCUESTAS and FORMULARIOS valid too; with
			// null even BASE is not valid.
			UserData.getInstance().setTipoLicencia("b");
			assertTrue(TipoLicencia.BASE.isValido());
			assertFalse(TipoLicencia.ENCUESTAS.isValido());
			assertFalse(TipoLicencia.FORMULARIOS.isValido());

			UserData.getInstance().setTipoLicencia("bef");
			assertTrue(TipoLicencia.ENCUESTAS.isValido() && TipoLicencia.FORMULARIOS.isValido());

			UserData.getInstance().setTipoLicencia(null);
			assertFalse(TipoLicencia.BASE.isValido());
		} finally {
			UserData.getInstance().setTipoLicencia(anterior);
		}
	}

	/** La configuración va a ~/.tcap/config.xml, el fichero que busca TCap, y se lee igual. */
	@Test
	void configuracionGuardadaYLeida() {
		final String usuario = System.getProperty("user.home");
		final boolean tCap = UserData.getInstance().isTCap();
		final String baseDatos = UserData.getInstance().getBaseDatos();
		try {
			System.setProperty("user.home", home.toString());
			// configure(null) after changing user.home makes the config file name follow the
			// temporary home. The finally block calls it again so later tests get the real home
			// back.
			TCapMisc.configure(null);
			assertEquals(Paths.get(home.toString(), ".tcap", "config.xml").toString(), Misc.getConfigFilename());

			final TCapBean bean = new TCapBean();
			bean.setTipoConexion(TCapMisc.TipoConexion.OAUTH2);
			bean.setFormatoAlumno(TCapMisc.FormatoAlumno.NOMBRE_APELLIDOS);
			bean.setBaseDatos("servidor:3307/tcap_centro");
			// The .tcap folder must exist before saveBean writes into it. assertTrue also fails if
			// the folder was already there.
			assertTrue(home.resolve(".tcap").toFile().mkdirs());
			Misc.saveBean(Misc.getConfigFilename(), bean);

			final TCapBean leido = (TCapBean) Misc.loadBean(TCapBean.class, Misc.getConfigFilename());
			assertEquals(TCapMisc.TipoConexion.OAUTH2, leido.getTipoConexion());
			assertEquals(TCapMisc.FormatoAlumno.NOMBRE_APELLIDOS, leido.getFormatoAlumno());

			// La conexión guardada se descompone en equipo, puerto y esquema.
			UserData.getInstance().setTCap(true);
			// "servidor:3307/tcap_centro" splits into host "servidor", port "3307" and schema
			// "tcap_centro".
			UserData.getInstance().setBaseDatos(leido.getBaseDatos());
			assertEquals("servidor", TCapMisc.getEquipo());
			assertEquals("3307", TCapMisc.getPuerto());
			assertEquals("tcap_centro", TCapMisc.getEsquema());
			assertFalse(TCapMisc.isLocalHost());
			// setUrlConnection takes host, port and schema separated by commas and stores them as
			// "localhost:3306/tcap".
			TCapMisc.setUrlConnection("localhost,3306,tcap");
			assertEquals("localhost:3306/tcap", UserData.getInstance().getBaseDatos());
			assertTrue(TCapMisc.isLocalHost());
		} finally {
			System.setProperty("user.home", usuario);
			TCapMisc.configure(null);
			UserData.getInstance().setTCap(tCap);
			UserData.getInstance().setBaseDatos(baseDatos);
		}
	}

	@Test
	void dni() {
		// For "12345678A" with counts 3 and 2, true masks the first 3 and last 2 characters,
		// giving ***4567**. False masks the middle instead, keeping 123 and 8A.
		assertEquals("***4567**", TCapMisc.getDniOculto("12345678A", "*", true, 3, 2));
		assertEquals("123####8A", TCapMisc.getDniOculto("12345678A", "#", false, 3, 2));
		// The hyphen and the trailing letter are both removed, leaving the digits.
		assertEquals("12345678", TCapMisc.borrarLetra("12345678-a"));
		assertEquals(12345678, TCapMisc.getIdentificador("12345678A"));
		// NIE: la X vale 0 y la Y vale 1
		assertEquals(1234567, TCapMisc.getIdentificador("X1234567L"));
		// The prefix digit leads the number, so Y1234567 becomes 11234567; "ABC" has no number and
		// gives null.
		assertEquals(11234567, TCapMisc.getIdentificador("Y1234567X"));
		assertNull(TCapMisc.getIdentificador("ABC"));
	}

	@Test
	void reglasDeLasPruebas() {
		assertTrue(TCapMisc.isTipoTest(EstadoExamen.CERRADO_SIN_CALCULAR));
		assertFalse(TCapMisc.isTipoTest(EstadoExamen.DESARROLLO_NUEVO));
		assertTrue(TCapMisc.comprobarTextoExamen("<b>x</b> es <i>par</i>"));
		// A bare "<" that does not open a tag makes the text invalid, while real tags pass.
		assertFalse(TCapMisc.comprobarTextoExamen("si a < b entonces"));
		// Formats are chosen per screen name; ImportarExportarAlumnos gets CSV then XLSX, in that
		// order.
		assertArrayEquals(new Formato[] { Formato.CSV, Formato.XLSX }, Formato.values("ImportarExportarAlumnos"));
		assertTrue(TCapMisc.isClaveValida("Clave2024"));
		// The same text with only lowercase letters is rejected, so an uppercase letter is needed.
		assertFalse(TCapMisc.isClaveValida("clave2024"));
	}

	/** Los identificadores repetidos en las hojas corregidas, con sus ficheros. */
	@Test
	void duplicados() {
		final List<ExResultado> resultados = List.of(hoja("1.jpg", "111"), hoja("2.jpg", "222"), hoja("3.jpg", "111"));
		// Only the repeated DNI 111 appears, mapped to its files in input order; the unique 222 is
		// left out.
		final Map<String, List<String>> duplicados = TCapMisc.getDuplicados(TipoPlantilla.HR_100x4, resultados);
		assertEquals(Map.of("111", List.of("1.jpg", "3.jpg")), duplicados);
	}

	/**
	 * Builds a result with only a file name and a DNI, the two fields that getDuplicados is
	 * checked on here.
	 */
	private static ExResultado hoja(final String fichero, final String dni) {
		return ExResultado.builder().fileName(fichero)
				.examen(ExExamen.builder().dni(ExDni.builder().dni(dni).build()).build()).build();
	}

}
