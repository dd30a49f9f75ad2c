package com.midanix.tcap.db.imports;

import com.midanix.base.tool.FileCrypto;
import com.midanix.base.tool.FileMisc;
import com.mirira.gex.model.type.Configuracion;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.imageio.ImageIO;

import org.springframework.util.SerializationUtils;

/**
 * Base de datos del programa antiguo para las pruebas de la migración: Derby cifrada como la abre
 * LoginContext (clave = FileCrypto.encrypt(contraseña)), en la versión 2.0.1, con las tablas de
 * /derby/antigua.sql y sus imágenes, resultados y configuración de modelos.
 */
public final class BaseDatosAntigua {

	static {
		// Sin esto Derby escribe derby.log en la carpeta de trabajo
		if (System.getProperty("derby.stream.error.file") == null) {
			// This runs only when the property is unset, so a -D setting on the command line wins.
			System.setProperty("derby.stream.error.file",
					Path.of(System.getProperty("java.io.tmpdir"), "tcap-test-derby.log").toString());
		}
	}

	private BaseDatosAntigua() {
	}

	/**
	 * Crea la base de datos en la carpeta dir/mirira.db y la deja cerrada.
	 *
	 * @param dir carpeta donde se crea; también guarda la imagen de la hoja con error
	 * @param clave contraseña de la base de datos
	 * @return la carpeta de la base de datos
	 */
	public static String crear(final Path dir, final String clave) throws SQLException, IOException {
		final String carpeta = dir.resolve("mirira.db").toString();
		final byte[] azul = imagen(Color.BLUE);
		final byte[] rojo = imagen(Color.RED);
		final Path hoja = dir.resolve("hoja1.png");
		// The red PNG is also written to hoja1.png so RESULTADO_CORREGIR.FICHERO names a real
		// file.
		Files.write(hoja, rojo);
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + carpeta
				+ ";create=true;dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey="
				+ FileCrypto.encrypt(clave)); Statement st = con.createStatement()) {
			for (final String sql : FileMisc.getInstance().getStatements(BaseDatosAntigua.class.getResourceAsStream("/derby/antigua.sql"))) {
				st.execute(sql);
			}
			for (final String tabla : new String[] { "CEN_IMAGEN", "ALU_IMAGEN", "PRE_IMAGEN", "RES_IMAGEN", "PRX_IMAGEN",
					"REX_IMAGEN", "COR_IMAGEN" }) {
				// Every image table gets row 1 with a blue image. Only PRE_IMAGEN also gets a red
				// original, so exactly one question image differs from its original.
				lob(con, "INSERT INTO " + tabla + " VALUES (?, ?, ?)", 1L, azul, "PRE_IMAGEN".equals(tabla) ? rojo : null);
			}
			// Row 2 of ALU_IMAGEN has no image, only an original.
			lob(con, "INSERT INTO ALU_IMAGEN VALUES (?, ?, ?)", 2L, null, rojo);
			// The bytes 1,2 show up after migration as HEX 0102, and 5,6,7 below as 050607.
			lob(con, "UPDATE CORRECCION SET RESULTADOS = ? WHERE ID = ?", new byte[] { 1, 2 }, 1L);
			lob(con, "UPDATE CORRECCION SET RESULTADOS = ? WHERE ID = ?", new byte[] { 3, 4 }, 2L);
			lob(con, "UPDATE RESULTADO_CORREGIR SET TEST = ?, FICHERO = ? WHERE ID = ?", new byte[] { 5, 6, 7 }, hoja.toString(), 1L);
			// Orden de las preguntas y respuestas del modelo 1, con los ids de PREGUNTA_EXAMEN y RESPUESTA_EXAMEN
			final Configuracion configuracion = new Configuracion(2);
			configuracion.setPregunta(0, 2L, 4L, 3L);
			configuracion.setPregunta(1, 1L, 1L, 2L);
			lob(con, "UPDATE MODELO_EXAMEN SET CONFIGURACION = ? WHERE ID = ?", SerializationUtils.serialize(configuracion), 1L);
		}
		try {
			// The database is left shut down so the tests open it from closed files, as the
			// program would.
			DriverManager.getConnection("jdbc:derby:" + carpeta + ";shutdown=true");
		} catch (final SQLException e) {
			// Derby avisa del cierre con una excepción
		}
		return carpeta;
	}

	/**
	 * Binds parameters in order, and every null is bound as BLOB, so pass null only for BLOB
	 * columns.
	 */
	private static void lob(final Connection con, final String sql, final Object... valores) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				if (valores[i] == null) {
					ps.setNull(i + 1, java.sql.Types.BLOB);
				} else {
					ps.setObject(i + 1, valores[i]);
				}
			}
			ps.executeUpdate();
		}
	}

	/** PNG de 8x8 de un color. */
	private static byte[] imagen(final Color color) throws IOException {
		final BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		final java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 8, 8);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
