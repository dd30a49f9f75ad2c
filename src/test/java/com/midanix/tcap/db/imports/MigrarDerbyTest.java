package com.midanix.tcap.db.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.base.tool.FileCrypto;
import com.midanix.tcap.cfg.TCapContext;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.type.Configuracion;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DBUpdate;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;

import org.flywaydb.core.api.FlywayException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.SerializationUtils;

/**
 * Migración de una base de datos antigua (Derby) a MariaDB como la hace el programa: autenticación
 * en modo Derby (TCapContext), actualización de la base de datos antigua (DBUpdate) y ConectarBD,
 * que lanza RunFlyway con la carpeta de Derby para que V01_00_05 importe sus tablas.
 */
class MigrarDerbyTest {

	private static final String ESQUEMA = "tcap_t20_migrar";
	private static final String CORREO = "t20mig@example.com";
	private static final String CLAVE = "secreto";

	@TempDir
	Path dir;

	@AfterAll
	static void borrarEsquemas() throws SQLException {
		// Only the last schema needs dropping, because every migrar drops it before starting.
		EsquemaPrueba.borrar(ESQUEMA, CORREO);
	}

	@Test
	void migraLaBaseDatosAntigua() throws Exception {
		final String carpeta = BaseDatosAntigua.crear(dir, CLAVE);
		actualizar(carpeta);

		migrar(carpeta, CLAVE);

		// El usuario del correo entra en MariaDB con la contraseña de la base de datos antigua
		try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + ESQUEMA, "t20mig", CLAVE);
				Statement st = con.createStatement()) {
			// IES1 has row 1 of cen_imagen, and IES2 has none.
			assertEquals("IES1 Instituto Uno 1,IES2 Instituto Dos 0", valor(st, "SELECT GROUP_CONCAT(CONCAT_WS(' ', c.codigo, c.nombre,"
					+ " (SELECT COUNT(*) FROM cen_imagen i WHERE i.id = c.id)) ORDER BY c.codigo) FROM centro c"));
			// Los dos alumnos con el mismo DNI quedan en uno, matriculado en los cursos de ambos
			assertEquals("12345678z 12345678 2,87654321X 87654321 1,X1234567L 1234567 1", valor(st,
					"SELECT GROUP_CONCAT(CONCAT_WS(' ', a.dni, a.identificador, (SELECT COUNT(*) FROM alumno_curso ac"
							+ " WHERE ac.alumno_id = a.id)) ORDER BY a.dni) FROM alumno a"));
			// resultados holds the bytes 1,2 written to CORRECCION, shown as 0102.
			assertEquals("Primer parcial C 2021-01-15 7.500 2 0102", valor(st, "SELECT CONCAT_WS(' ', e.descripcion, e.estado, e.fecha,"
					+ " n.nota, c.aciertos, HEX(c.resultados)) FROM examen e JOIN nota n ON n.examen_id = e.id"
					+ " JOIN alumno a ON a.id = n.alumno_id JOIN correccion c ON c.id = n.id WHERE a.identificador = 12345678"));
			// 050607 is the TEST blob 5,6,7, and the count is that of core_imagen for the same id.
			assertEquals("99999999R 050607 1 87654321", valor(st, "SELECT CONCAT_WS(' ', ce.dni, HEX(ce.test),"
					+ " (SELECT COUNT(*) FROM core_imagen i WHERE i.id = ce.id), a.identificador)"
					+ " FROM corregir_error ce, asignar_error ae JOIN alumno a ON a.id = ae.alumno_id"));
			// Preguntas con sus respuestas, temas, etiquetas e imágenes (la imagen distinta del original)
			assertEquals("¿Cuánto es 2 + 2? 2 Aritmética suma 1", valor(st, "SELECT CONCAT_WS(' ', p.cuestion,"
					+ " (SELECT COUNT(*) FROM respuesta r WHERE r.pregunta_id = p.id), t.titulo, pe.etiqueta_nombre,"
					+ " (SELECT COUNT(*) FROM pre_imagen i WHERE i.id = p.id AND i.imagen <> i.original)) FROM pregunta p"
					+ " JOIN pregunta_tema pt ON pt.pregunta_id = p.id JOIN tema t ON t.id = pt.tema_id"
					+ " JOIN pregunta_etiqueta pe ON pe.pregunta_id = p.id WHERE p.cuestion LIKE '%2 + 2%'"));
			// La configuración del modelo pasa a los ids de las preguntas y respuestas de MariaDB
			final Configuracion configuracion;
			// Only the first row is read, since a single model is expected.
			try (ResultSet rs = st.executeQuery("SELECT configuracion FROM modelo_de_examen")) {
				rs.next();
				configuracion = (Configuracion) SerializationUtils.deserialize(rs.getBytes(1));
			}
			// The Francia question must come first in the model, with its answers in order of
			// texto.
			final Long francia = Long.valueOf(valor(st, "SELECT id FROM pregunta_en_examen WHERE cuestion LIKE '%Francia%'"));
			assertEquals(francia, configuracion.getPreguntasEnExamenes()[0]);
			assertEquals(valor(st, "SELECT GROUP_CONCAT(id ORDER BY texto) FROM respuesta_en_examen WHERE pregunta_en_examen_id = " + francia),
					configuracion.getRespuestasEnExamenes().get(francia)[0] + "," + configuracion.getRespuestasEnExamenes().get(francia)[1]);
			// Sin las columnas ni la tabla auxiliares de la importación
			assertEquals("0", valor(st, "SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = '" + ESQUEMA
					+ "' AND (column_name LIKE 'derby%' OR table_name = 'tarea')"));
		}
	}

	/** Con otra contraseña no se puede abrir la base de datos antigua y la migración no importa nada. */
	@Test
	void noMigraConOtraContrasena() throws Exception {
		// No actualizar here: the key is rejected before anything is imported.
		final String carpeta = BaseDatosAntigua.crear(dir, CLAVE);
		// Derby rechaza la clave (XBCXK) y la migración V01_00_05 falla
		assertTrue(assertThrows(FlywayException.class, () -> migrar(carpeta, "otra")).getMessage().contains("XBCXK"));
		// The schema exists, created by root before the failing step, but holds no users and no
		// pupils.
		try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + ESQUEMA, "root", EsquemaPrueba.CLAVE_ROOT);
				Statement st = con.createStatement()) {
			assertEquals("0 0", valor(st, "SELECT CONCAT_WS(' ', (SELECT COUNT(*) FROM usuario), (SELECT COUNT(*) FROM alumno))"));
		}
	}

	/**
	 * La base de datos antigua no impedía repetir el código de un centro: la migración termina y el
	 * centro repetido recibe un código libre.
	 */
	@Test
	void migraDosCentrosConElMismoCodigo() throws Exception {
		final String carpeta = BaseDatosAntigua.crear(dir, CLAVE);
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + carpeta
				+ ";encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey=" + FileCrypto.encrypt(CLAVE));
				Statement st = con.createStatement()) {
			// This duplicates IES1, which the old database allowed. It is inserted before
			// actualizar so the update also meets it.
			st.executeUpdate("INSERT INTO CENTRO VALUES (3, 'IES1', 'Instituto Tres')");
		}
		actualizar(carpeta);
		// If finding a free code hangs, the test fails after 120 seconds instead of blocking the
		// run.
		assertTimeoutPreemptively(Duration.ofSeconds(120), () -> migrar(carpeta, CLAVE));
		try (Connection con = DriverManager.getConnection(EsquemaPrueba.SERVIDOR + "/" + ESQUEMA, "root", EsquemaPrueba.CLAVE_ROOT);
				Statement st = con.createStatement()) {
			// The repeated code becomes IES10. GROUP_CONCAT sorts as text, so IES10 falls between
			// IES1 and IES2.
			assertEquals("IES1,IES10,IES2", valor(st, "SELECT GROUP_CONCAT(codigo ORDER BY codigo) FROM centro"));
		}
	}

	/** Entra en la base de datos antigua y la pone al día (2.0.2), como TCap.validar fuera del modo TCap. */
	private static void actualizar(final String carpeta) throws Exception {
		// Derby mode is switched on for the login, and the previous mode is restored for other
		// tests.
		final boolean tcap = UserData.getInstance().isTCap();
		try {
			UserData.getInstance().setTCap(false);
			TCapMisc.setUrlConnection(carpeta);
			// A null login result means success.
			assertNull(TCapContext.login(CLAVE));
			// Updates from 2.0.1, as BaseDatosAntigua creates it, to 2.0.2.
			assertEquals("2.0.2", DBUpdate.actualizarDerby(null, false));
		} finally {
			UserData.getInstance().setTCap(tcap);
		}
	}

	/** ConectarBD.importarBD en modo migrar: root crea el esquema y V01_00_05 importa la carpeta. */
	private static void migrar(final String carpeta, final String clave) throws SQLException {
		EsquemaPrueba.borrar(ESQUEMA, CORREO);
		MariaDbTools.setHost("127.0.0.1");
		MariaDbTools.setPort("3306");
		MariaDbTools.setSchema(ESQUEMA);
		MariaDbTools.username = "root";
		MariaDbTools.password = EsquemaPrueba.CLAVE_ROOT;
		// A non-null Derby folder makes V01_00_05 import it.
		DerbyToMariaExporter.derbyDb = carpeta;
		DerbyToMariaExporter.derbyPassword = clave;
		DerbyToMariaExporter.derbyUsername = CORREO;
		// Rows are recorded as the first user, t20mig, as crear does.
		AuditorAwareImpl.USER = EsquemaPrueba.usuario(CORREO);
		try {
			new RunFlyway();
		} finally {
			// Reset even on failure, so a later RunFlyway does not import this folder.
			DerbyToMariaExporter.derbyDb = null;
		}
	}

	private static String valor(final Statement st, final String sql) throws SQLException {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
