/*
 * Copies correccion rows from a CSV export into the correccion table, linking each one to a nota
 * row found through its old id. doImport first alters the table. It then looks up the nota by
 * derby_id for each CSV row, skips the row when there is no match, and inserts the counts and
 * model with resultados left null. The old id is stored in derby_id so that a later pass can
 * update the same rows. It uses the static connection and isTest flag from DerbyToMariaExporter,
 * and it commits or rolls back only when isTest is set.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportCorreccion {

  /**
   * Returns the number of rows inserted; rows skipped for a missing nota are not counted. A
   * non-numeric NOTA_ID throws NumberFormatException, which is not wrapped and ends the import
   * once the finally block has closed the statements.
   */
  public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement pStmt = null;
    PreparedStatement pStmtGetNotaIdFromDerbyId = null;
    Statement stmt = null;
    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
    int count = 0;
    boolean isBatch = false;

    try {
      // crear la columna 'derby_id' en la tabla 'correccion', modificar la columna 'resultados'
      stmt = connection.createStatement();
      // resultados is made nullable because the insert below writes null there; derby_id receives
      // the CSV ID so the results can be matched later.
      stmt.executeUpdate(" ALTER TABLE correccion"
        + "\n  ADD COLUMN IF NOT EXISTS derby_id bigint,"
        + "\n  CHANGE COLUMN resultados resultados longblob NULL\n");

      pStmt = connection.prepareStatement("INSERT INTO correccion (id, aciertos, blancos, fallos, modelo, derby_id, resultados)"
              + "\n     VALUES (?, ?, ?, ?, ?, ?, null)\n");
      pStmtGetNotaIdFromDerbyId = connection.prepareStatement("  SELECT id"
              + "\n    FROM nota"
              + "\n   WHERE derby_id = ?\n");

/* 0;ID
   1;CORRECTAS
   2;BLANCAS
   3;INCORRECTAS
   4;MODELO
   5;NOTA_ID
   */
      for (String[] data : reader) {
        pStmtGetNotaIdFromDerbyId.setLong(1, Long.parseLong(data[5]));
        Long myIdLong = getIdFromDerby(pStmtGetNotaIdFromDerbyId);
        if (myIdLong == null) { continue; }

        // The new correccion row takes the id of the matching nota row, not the CSV ID.
        pStmt.setLong(1, myIdLong);                                       // id
        pStmt.setString(2, strRemoveSpacesAndGet0(data[1])); // aciertos
        pStmt.setString(3, strRemoveSpacesAndGet0(data[2])); // blancos
        pStmt.setString(4, strRemoveSpacesAndGet0(data[3])); // fallos
        pStmt.setString(5, data[4]);                         // modelo
        pStmt.setString(6, data[0]);                         // derby_id
        count++;
        pStmt.execute();
      }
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
      if (pStmtGetNotaIdFromDerbyId != null && !pStmtGetNotaIdFromDerbyId.isClosed()) {
        pStmtGetNotaIdFromDerbyId.close();
      }
      if (pStmt != null && !pStmt.isClosed()) {
        pStmt.close();
      }
      if (stmt != null && !stmt.isClosed()) {
        stmt.close();
      }
    }

    return count;
  }

} // fin de clase ImportCorreccion
