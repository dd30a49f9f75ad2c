/*
 * Creates and fills the dbinfo record from a CSV export. doCreateDbInfo inserts one row of default
 * values. doImport then overwrites every dbinfo row with the values of each CSV row, so it changes
 * nothing unless a row already exists. Both methods use the static connection and isTest flag of
 * DerbyToMariaExporter, commit or roll back only when isTest is set, and turn an SQLException into
 * a FlywayException.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportDbInfo {

  public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement pStmt = null;
    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
    int count = 0;
    boolean isBatch = false;

    try {
      // The UPDATE has no WHERE clause, so it applies to all dbinfo rows; with several CSV rows
      // each one overwrites the one before, and the values of the final row remain.
      pStmt = DerbyToMariaExporter.connection.prepareStatement("     UPDATE dbinfo SET db_version = ?, data_version = ?, license_id = ?, license_type = ?, con_key = ?,"
              + "\n       last_conn_user = ?, last_conn_time = ?, olc = ?, is_statistics = ?, centros = ?, asignaturas = ?,"
              + "\n       alumnos = ?, examenes = ?, preguntas = ?, correcciones = ?\n");
/* 0;VERSION_DATOS
   1;ID_LICENCIA
   2;TIPO_LICENCIA
   3;CLAVE_CONEXION
   4;ULTIMO_USUARIO
   5;ULTIMO_ACCESO_TIME
   6;OLC
   7;HAY_ESTADISTICAS
   8;NUMERO_CENTROS
   9;NUMERO_ASIGNATURAS
   10;NUMERO_ALUMNOS
   11;NUMERO_EXAMENES
   12;NUMERO_PREGUNTAS
   13;NUMERO_CORRECCIONES
   */
      for (String[] data : reader) {
        // db_version is always written as "1.0.0"; the CSV's first field goes to data_version
        // instead.
        pStmt.setString(1, "1.0.0");
        // Numeric fields are parsed with Integer.parseInt or Long.parseLong, so an empty or
        // non-numeric value throws NumberFormatException, which is not wrapped.
        pStmt.setInt(2,  Integer.parseInt(data[0]));
        pStmt.setString(3, data[1]);
        pStmt.setString(4, data[2]);
        pStmt.setLong(5, Long.parseLong(data[3]));
        pStmt.setString(6, data[4]);
        pStmt.setLong(7, Long.parseLong(data[5]));
        pStmt.setLong(8, Long.parseLong(data[6]));
        pStmt.setString(9, data[7]);
        pStmt.setInt(10, Integer.parseInt(data[8]));
        pStmt.setInt(11, Integer.parseInt(data[9]));
        pStmt.setInt(12, Integer.parseInt(data[10]));
        pStmt.setInt(13, Integer.parseInt(data[11]));
        pStmt.setInt(14, Integer.parseInt(data[12]));
        pStmt.setInt(15, Integer.parseInt(data[13]));

        // Counts CSV rows processed, not database rows changed.
        count++;
        pStmt.execute();
      }

      if (DerbyToMariaExporter.isTest) {
        DerbyToMariaExporter.connection.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      if (DerbyToMariaExporter.isTest && DerbyToMariaExporter.connection != null) {
        DerbyToMariaExporter.connection.rollback();
      }
      throw new FlywayException(getClass().getSimpleName() + ": "
                                + e.getLocalizedMessage());
    } finally {
      if (pStmt != null && !pStmt.isClosed()) {
        pStmt.close();
      }
    }
    return count;
  }

  /**
   * Returns 1 whenever it returns normally, since a failed insert is rethrown as FlywayException;
   * the row holds version "1.0.0", data_version 0, license type "b", olc 0, statistics flag "T"
   * and 99999 in each of the six counters.
   */
  public int doCreateDbInfo() throws SQLException {
    PreparedStatement pStmt = null;
    int count = 1;

    try {
      pStmt = connection.prepareStatement("     INSERT INTO dbinfo (db_version, data_version, license_id, license_type, con_key, last_conn_user,"
              + "\n       last_conn_time, olc, is_statistics, centros, asignaturas, alumnos, examenes, preguntas,"
              + "\n       correcciones)"
              + "\n     VALUES (\"1.0.0\", 0, null, \"b\", null, null, null, 0, \"T\", 99999, 99999, 99999, 99999, 99999, 99999)\n");
      pStmt.execute();
      if (isTest) {
        connection.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      if (isTest && connection != null) {
        connection.rollback();
      }
      throw new FlywayException(getClass().getSimpleName() + ": "
                                + e.getLocalizedMessage());
    } finally {
      if (pStmt != null && !pStmt.isClosed()) {
        pStmt.close();
      }
    }
    return count;
  }

} // fin de clase ImportDbInfo
