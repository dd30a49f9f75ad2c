/*
 * Validates the program's license by reading the local dbinfo record and usage counts, sending
 * them to a validation server over a socket, and writing the updated license state back.
 * getLicense drives the flow. leerDbInfo fills a Protocol and returns a six-slot array addressed
 * by the index constants. runSocket80 sends the composed protocol string. Markers in the reply
 * choose evaluation mode, an exception or a new expiry date, and escribirDbInfo then saves the
 * array and closes the connection. The UserData singleton is read and updated throughout.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileCrypto;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.UserData;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * Cliente de validación del programa
 */
public final class SocketValidator extends SocketClient {
	/**
	 * Slot indexes into the six-element Object[] built by getDbData, changed by getLicense and
	 * saved by escribirDbInfo.
	 */
	private static final int DATA_VERSION = 0;
	private static final int LICENSE_ID = 1;
	private static final int CON_KEY = 2;
	private static final int OLC = 3;
	private static final int LAST_CONNECTION = 4;
	private static final int TIPO_LICENCIA = 5;

	enum TipoProtocolo {
		LICENCIA,
		LICENCIA_ESTADISTICA
	}

	/**
	 * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	protected static final Long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Formats the bytes from getInterfaces as two-digit uppercase hex pairs joined by hyphens, so
	 * bytes {0x0A, 0x1B} give "0A-1B"; returns an empty string when getInterfaces returns null.
	 */
	public String getMacAddress() throws UnknownHostException, SocketException {
		String macStr = "";
		byte[] mac = getInterfaces();

		if (mac != null) {
			Formatter formatter = new Formatter();

			for (int i = 0; i < mac.length; i++) {
				formatter.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "");
			}

			macStr += formatter;
			formatter.close();

			return macStr;
		}

		return macStr;
	}

	/**
	 * With a null versionJar, returns only the raw server reply; otherwise returns {code, 64-char
	 * key prefix plus message, newer version or null, download page or null}.
	 */
	public String[] getLicense(final Connection con, final String usuario, final String versionJar, final Boolean ps) {
		Protocol prot = new Protocol();
		String lic = FileCrypto.encrypt(usuario);
		String version = null;
		String mensaje = "";
		String pagina = null;
		Object[] dbData = null;
		String codigo = null;

		// Recuperamos la información de la base de datos
		if (con != null) {
			// Leer base de datos
			try {
				// If reading fails, evaluation mode is switched on and dbData stays null.
				dbData = leerDbInfo(con, prot, lic, ps);
			} catch (SQLException e) {
				UserData.getInstance().setModoEvaluacion();
				e.printStackTrace();
			}
		}

		prot.setUsuario(usuario);
		// A null versionJar leaves the license null, which getLicencia sends as an empty field.
		prot.setLicencia((versionJar == null) ? null : lic);
		prot.setLocale(UserData.getInstance().getLocale());
		prot.setProfesor(UserData.getInstance().getProfesor());
		prot.setPs(ps == null ? false : ps.booleanValue());

		if (UserData.getInstance().isTCap())
			prot.setVersion(versionJar);

		// Everything below branches on markers found in this reply string.
		String licencia = runSocket80(prot.composeProtocol(), SocketClient.DEFAULT_SERVER, SocketClient.DEFAULT_PORT);

		// Sin versión de jar devolvemos la licencia leída
		if (versionJar == null)
			return new String[] { licencia };

		UserData.getInstance().setTipoLicencia((String) dbData[TIPO_LICENCIA]);

		// A reply with no pipe that is empty or contains BAD ends the process with status 1.
		if (!licencia.contains("|") && (licencia.contains("BAD") || "".equals(licencia))) {
			System.exit(1);
		} else {
			// A stored expiry of 0 skips the date checks. A past expiry sets evaluation mode;
			// otherwise a stored last connection earlier than now also sets it, and the last
			// connection is then updated to the current time.
			if (licencia.contains("OLC")) {
				if (0 != (Long) dbData[OLC]) {
					if (new Date((Long) dbData[OLC]).before(new Date()))
						UserData.getInstance().setModoEvaluacion();
					else {
						if (new Date((Long) dbData[LAST_CONNECTION]).before(new Date()))
							UserData.getInstance().setModoEvaluacion();
						dbData[LAST_CONNECTION] = new Date().getTime();
					}
				}

				if (UserData.getInstance().isModoEvaluacion())
					mensaje = Misc.getBundle("SocketValidator.evaluation");
				else
					mensaje = Misc.getBundle("SocketValidator.license", Misc.formatDate(new Date((Long) dbData[OLC])));
			} else if (licencia.contains("WRONG")) {
				// The markers are tested in the order OLC, WRONG, VER, PDTE, so a reply holding
				// several of them takes the first match; WRONG and VER append the raw reply after
				// a pipe.
				throw new ProcessException(Misc.getBundle("SocketValidator.validator") + "|" + licencia);
			} else if (licencia.contains("VER")) {
				throw new ProcessException(Misc.getBundle("SocketValidator.mismatch") + "|" + licencia);
			} else if (licencia.contains("PDTE")) {
				throw new ProcessException(Misc.getBundle("SocketValidator.pending"));
			} else if (licencia.lastIndexOf("|") != -1) {
				// Field 0 is the message, field 1 is "code:licenseId", a bare license id or the
				// literal "null", field 2 is the server version and an optional field 3 is the
				// license type; "msg|7:ABC|2.1.0" gives code "7" and license id "ABC".
				String[] fields = licencia.split("\\" + "|");
				mensaje = fields[0];
				codigo = (fields[1].contains(":")) ? fields[1].split(":")[0] : null;

				if (!"null".equals(fields[1]))
					dbData[LICENSE_ID] = fields[1].contains(":") ? fields[1].split(":")[1] : fields[1];

				// An empty versionJar skips the comparison; version and page are set only when the
				// server reports a newer version.
				if (!versionJar.isEmpty() && (version = compararVersiones(versionJar, fields[2])) != null) {
					pagina = "https://downloads.example/TCap" + (ps ? "PS" : "") + "-{0}-Install.exe".replace("{0}", version);
				}

				if (fields.length > 3) {
					dbData[TIPO_LICENCIA] = fields[3];
					UserData.getInstance().setTipoLicencia(fields[3]);
				}

				// EXC forces evaluation mode; otherwise the expiry date is parsed from the message
				// text into OLC.
				if (licencia.contains("EXC")) {
					mensaje = Misc.getBundle("SocketValidator.evaluation");
					UserData.getInstance().setModoEvaluacion();
				} else {
					dbData[OLC] = getValidDate(fields[0]);
				}
			}
		}

		// The data version goes up by one on each validation that reaches this point.
		dbData[DATA_VERSION] = ((Long) dbData[DATA_VERSION]) + 1;

		try {
			// This call also closes con; a write failure switches on evaluation mode.
			escribirDbInfo(con, dbData, prot.getVersion());
		} catch (SQLException e) {
			UserData.getInstance().setModoEvaluacion();
			e.printStackTrace();
		}

		return new String[] { codigo, getLicenseMessage(lic, mensaje), version, pagina };
	}

	/**
	 * Prefixes the message with exactly 64 characters of the key. A shorter key is doubled until
	 * it reaches at least 64 and is then cut, so a 20-char key becomes 40, then 80, then its first
	 * 64. A null or empty key returns the message unchanged.
	 */
	private String getLicenseMessage(final Object field, final String mensaje) {
		if (field == null)
			return mensaje;

		String clave = field.toString();

		if (clave == null || clave.length() == 0)
			return mensaje;

		if (clave.length() == 64)
			return clave + " " + mensaje;

		if (clave.length() < 64)
			do {
				clave = clave + clave;
			} while (clave.length() < 64);

		return clave.substring(0, 64) + " " + mensaje;
	}

	/**
	 * Returns the server version, with anything from the first '-' removed, when it is newer than
	 * v1, or null otherwise; "2.1" against "2.1.3-beta" gives "2.1.3".
	 */
	private String compararVersiones(final String v1, final String v2) {
		String[] actual = v1.split("\\" + ".");
		String version = null;

		if (v2.indexOf('-') == -1)
			version = v2;
		else
			version = v2.substring(0, v2.indexOf("-"));

		String[] nuevo = version.split("\\" + ".");

		try {
			// The first differing numeric part decides; if all shared parts are equal, the one
			// with more parts is newer.
			for (int i = 0; i < actual.length && i < nuevo.length; i++) {
				if (Integer.valueOf(actual[i]) < Integer.valueOf(nuevo[i])) {
					return version;
				} else if (Integer.valueOf(actual[i]) > Integer.valueOf(nuevo[i])) {
					return null;
				}
			}

			if (actual.length < nuevo.length)
				return version;
			else
				return null;
		} catch (Exception e) {
			// Any part that is not a number makes the server version count as newer.
			return version;
		}

	}

	/**
	 * Looks between the first '(' and the last ')' for the first text shaped as two digits/two
	 * digits/four digits and parses it with Misc.parseDate; returns 0 when there is no match.
	 */
	private Long getValidDate(final String licencia) {
		String aux = licencia.substring(licencia.indexOf("(") + 1, licencia.lastIndexOf(")"));
		Pattern p = Pattern.compile("[0-9]{2}/[0-9]{2}/[0-9]{4}");
		Matcher m = p.matcher(aux);

		if (m.find())
			return Misc.parseDate(m.group()).getTime();

		return 0L;
	}

	/**
	 * Reads the first dbinfo row and closes the connection before throwing if there is none. It
	 * then sets the protocol versions, builds dbData and records the student limit. Statistics
	 * queries follow on the same Statement; each executeQuery closes the previous ResultSet.
	 */
	private Object[] leerDbInfo(final Connection con, final Protocol prot, final String lic, final Boolean ps) throws SQLException {
		boolean isJpa = UserData.getInstance().isTCap();
		ResultSet rs;
		Statement stm = con.createStatement();
		rs = stm.executeQuery("SELECT * FROM dbinfo");

		if (!rs.next()) {
			rs.close();
			con.close();
			throw new InfrastructureException(Misc.getBundle("SocketValidator.norecord"));
		}

		prot.setDataVersion(rs.getString("data_version"));
		// db_version is used unless a non-TCap PS install asks for db_version_ps.
		prot.setVersion((isJpa || !ps) ? rs.getString("db_version") : rs.getString("db_version_ps"));

		// The dbinfo row must be read here, before the next executeQuery on this Statement closes
		// it.
		Object[] dbData = getDbData(lic, rs);
		Integer alumnos = rs.getInt("alumnos");
		UserData.getInstance().setMaximoAlumnosCurso(alumnos);

		// Almacenamos la información
		boolean estadisticas = true;
		prot.setEstadisticas(estadisticas);

		if (estadisticas) {
			// Enrolment counts per course, largest first: the first row gives the maximum, and
			// each course gets the remaining capacity alumnos minus its count, e.g. 30 - 25 = 5.
			rs = stm.executeQuery(
					(isJpa) ? "  SELECT curso_id, COUNT(*)\n" +
							"    FROM alumno_curso\n" +
							"GROUP BY curso_id\n" +
							"ORDER BY 2 DESC\n" :
							"  SELECT asignatura_curso_id, COUNT(*)\n" +
									"    FROM alumno_asignatura\n" +
									"GROUP BY asignatura_curso_id\n" +
									"ORDER BY 2 DESC\n");

			if (rs.next()) {
				prot.setAlumnosMaximo(rs.getLong(2));

				do {
					UserData.getInstance().setLimiteAlumnos(rs.getLong(1), alumnos - rs.getInt(2));
				} while (rs.next());
			}

			// Centros totales
			rs = stm.executeQuery("SELECT COUNT(*) FROM centro");
			if (rs.next())
				prot.setCentros(rs.getLong(1));

			// Asignaturas totales
			rs = stm.executeQuery("SELECT COUNT(*) FROM asignatura");
			if (rs.next())
				prot.setAsignaturas(rs.getLong(1));

			// Alumnos totales
			rs = stm.executeQuery("SELECT COUNT(*) FROM alumno");
			if (rs.next())
				prot.setAlumnos(rs.getLong(1));

			// Exámenes totales
			rs = stm.executeQuery("SELECT COUNT(*) FROM examen");
			if (rs.next())
				prot.setExamenes(rs.getLong(1));

			// Exámenes por curso
			rs = stm.executeQuery(
					(isJpa) ? "  SELECT COUNT(*)\n" +
							"    FROM examen\n" +
							"GROUP BY curso_id\n" +
							"ORDER BY 1 DESC\n" :
							"    SELECT COUNT(*)\n" +
									"      FROM examen e\n" +
									"INNER JOIN tarea t ON t.id = e.tarea_id\n" +
									"  GROUP BY curso_id\n" +
									"  ORDER BY 1 DESC\n");
			if (rs.next())
				prot.setExamenesMaximo(rs.getLong(1));

			// Preguntas totales
			rs = stm.executeQuery("SELECT COUNT(*) FROM pregunta");
			if (rs.next())
				prot.setPreguntas(rs.getLong(1));

			// Correcciones totales
			rs = stm.executeQuery("SELECT COUNT(*) FROM correccion");
			if (rs.next()) {
				prot.setCorrecciones(rs.getLong(1));
				prot.setCorreccionesTotal(prot.getCorrecciones());
			}
		}

		// Only the Statement is closed here; con stays open for escribirDbInfo.
		stm.close();

		return dbData;
	}

	private Object[] getDbData(final String lic, final ResultSet rs) throws SQLException {
		Object[] data = new Object[6];
		data[DATA_VERSION] = rs.getLong("data_version");
		data[LICENSE_ID] = lic;
		data[CON_KEY] = rs.getLong("con_key");
		data[OLC] = rs.getLong("olc");
		data[LAST_CONNECTION] = rs.getLong("last_conn_time");
		// The license type column name depends on isTCap, matching the column escribirDbInfo
		// writes.
		data[TIPO_LICENCIA] = rs.getString(UserData.getInstance().isTCap() ? "license_type" : "tipo_licencia");

		return data;
	}

	/**
	 * The UPDATE has no WHERE clause, so it writes to every dbinfo row. It commits, closes both
	 * statement and connection, and returns whether any row changed; getLicense ignores that
	 * result.
	 */
	private boolean escribirDbInfo(final Connection con, final Object[] data, final String versionJar) throws SQLException {
		// Actualización de la base de datos
		String QUERY = "UPDATE dbinfo\n" +
				"   SET db_version = ?,\n" +
				"       data_version = ?,\n" +
				"       license_id = ?,\n" +
				"       con_key = ?,\n" +
				"       olc = ?,\n" +
				"       last_conn_time = ?,\n" +
				"       " + (UserData.getInstance().isTCap() ? "license_type" : "tipo_licencia") + " = ?\n";

		PreparedStatement stmt = con.prepareStatement(QUERY);
		stmt.setString(1, String.valueOf(versionJar));
		stmt.setObject(2, data[DATA_VERSION]);
		// A null license id is stored as an empty string.
		stmt.setString(3, data[LICENSE_ID] == null ? "" : data[LICENSE_ID].toString());
		stmt.setObject(4, data[CON_KEY]);
		stmt.setObject(5, data[OLC]);
		stmt.setObject(6, data[LAST_CONNECTION]);
		stmt.setString(7, String.valueOf(data[TIPO_LICENCIA]));

		int rows = stmt.executeUpdate();

		stmt.getConnection().commit();
		stmt.close();
		con.close();

		if (rows != 0)
			return true;

		return false;
	}

	/**
	 * Clase para la generación del protocolo
	 */
	protected class Protocol {
		@Getter
		private String usuario;
		@Getter
		private String locale;
		@Getter
		@Setter
		private String licencia;
		@Getter
		@Setter
		private String profesor;
		/**
		 * Defaults are sent whenever no database statistics were read or a count query returns no
		 * row.
		 */
		@Getter
		@Setter
		private String version = "0.0.0";
		@Getter
		@Setter
		private String dataVersion = "0";
		@Getter
		@Setter
		private long centros = 99999;
		@Getter
		@Setter
		private long asignaturas = 99999;
		@Getter
		@Setter
		private long alumnos = 99999;
		@Getter
		@Setter
		private long alumnosMaximo;
		@Getter
		@Setter
		private long preguntas = 99999;
		@Getter
		@Setter
		private long examenes = 99999;
		@Getter
		@Setter
		private long examenesMaximo;
		@Getter
		@Setter
		private long correcciones = 99999;
		@Getter
		@Setter
		private long correccionesTotal;
		@Getter
		@Setter
		boolean estadisticas = true;
		@Getter
		@Setter
		boolean ps;

		public void setUsuario(final String usu) {
			// Lowercasing with a fixed locale keeps the result the same whatever the default
			// locale.
			this.usuario = usu.toLowerCase(Locale.ENGLISH);
		}

		void setLocale(final Locale locale) {
			this.locale = locale.toString();
		}

		void setDataVersion(final String dataVersion) {
			this.dataVersion = dataVersion;

			// A null or empty data version is sent as "0".
			if (dataVersion == null || "".equals(dataVersion))
				this.dataVersion = "0";
		}

		/**
		 * Devuelve la licencia del usuario
		 */
		String getLicencia() {
			// A null license is sent as ""; TCap users not detected by isApl get a "1:" prefix.
			return (licencia == null) ? "" : ((UserData.getInstance().isTCap() && !isApl()) ? "1:" : "") + licencia;
		}

		String getProfesor() {
			return (profesor == null) ? "" : profesor;
		}

		public String composeProtocol() {
			// estadisticas picks the longer message that carries the usage counts.
			return composeProtocol(estadisticas ? TipoProtocolo.LICENCIA_ESTADISTICA : TipoProtocolo.LICENCIA);
		}

		/**
		 * Devuelve el protocolo a enviar al server de validación
		 *
		 * @param prot el tipo de protocolo
		 * @return cadena con el protocolo
		 */
		public String composeProtocol(final TipoProtocolo prot) {
			switch (prot) {
				case LICENCIA:
					try {
						// Values fill the numbered placeholders in order, slot {4} is always "0",
						// and ps selects the longer terminator; any failure, such as a MAC lookup
						// error, is wrapped in InfrastructureException.
						return MiscBase.buildParamString("START|LIC|{0}|{1}|{2}|{3}|{4}|{5}|{6}|" + (ps ? "END|S|END3" : "END"),
								usuario, getMacAddress(), locale, dataVersion, "0", getLicencia(), getProfesor());
					} catch (Exception e) {
						throw new InfrastructureException(e.getClass().toString(), e);
					}

				case LICENCIA_ESTADISTICA:
					try {
						return MiscBase.buildParamString("START|LIC|{0}|{1}|{2}|{3}|{4}|{5}|{6}|{7}|{8}|{9}|{10}|{11}|{12}|{13}|{14}|{15}|{16}|" + (ps ? "END|S|END3" : "END"),
								usuario, getMacAddress(), locale, dataVersion, "0", getLicencia().trim(), getProfesor(), getVersion(),
								getCentros(), getAsignaturas(), getAlumnos(), getAlumnosMaximo(), getExamenes(),
								getExamenesMaximo(), getCorrecciones(), getCorreccionesTotal(), getPreguntas());
					} catch (Exception e) {
						throw new InfrastructureException(e.getClass().toString(), e);
					}

				default:
					throw new NotImplementedException("Protocol", prot);
			}
		}

		@Override
		public String toString() {
			// Always renders the short form, without statistics.
			return composeProtocol(TipoProtocolo.LICENCIA);
		}

		/**
		 * True only for a user flagged as APL whose local host address starts with the fixed
		 * prefix; a failed lookup gives false.
		 */
		private boolean isApl() {
			if (!UserData.getInstance().isUsuarioApl())
				return false;

			try {
				return InetAddress.getLocalHost().getHostAddress().startsWith("192.168.253.");
			} catch (UnknownHostException e) {
				return false;
			}
		}
	}
}
