/*
 * Fills the test blob of corregir_error rows from binary data files named in a CSV export,
 * matching each row's old id against the corregir_error.derby_id set by ImportCorregirError. The
 * locator in the second field is split into a file name, a byte offset and a length, and FileMisc
 * reads that slice. Unlike ImportCorreccionResultados, it changes no column definition afterwards.
 */
package com.midanix.tcap.db.imports;

import com.midanix.base.tool.FileMisc;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportCorregirErrorTest {

  public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement pStmt = null;
    PreparedStatement pStmtGetParentIdFromDerbyId = null;
    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
    int count = 0;
    boolean isBatch = false;

    try {
      pStmt = connection.prepareStatement("UPDATE corregir_error SET test = ?"
              + "\n     WHERE derby_id = ?\n");

      int offset = 0;
      int length = -1;
      byte[] bytes = null;
      // Rows whose first field does not parse as a long are skipped and not counted.
      for (String[] data : reader) {
        try {
          Long myIdLong = Long.parseLong(data[0]);
          pStmt.setLong(2, myIdLong);
        } catch (NumberFormatException e) {
          continue;
        }

        int index = DerbyToMariaExporter.nthOccurrenceFromLast(data[1], ".", 2);
        // la ruta de los ficheros de datos está en la columna 2
        String lobFilename = data[1].substring(0, index);
        // With index at the dot before the offset, "lob/seg3.0.512/" gives file "lob/seg3", offset
        // 0 and length 512; a non-numeric piece throws NumberFormatException and stops the import.
        offset = Integer.parseInt(data[1].substring(index + 1).split("\\.")[0]);
        length = Integer.parseInt(data[1].substring(index + 1).split("\\.")[1].replace("/", ""));
        if (length == -1) { continue; } // esto no debería ocurrir nunca
        bytes = FileMisc.readDataFromBinaryFile(lobFilename, offset, length);
        pStmt.setBytes(1, bytes); // test
        // Counted for each executed update, whether or not a row matched.
        count++;
        pStmt.execute();
        bytes = null;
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
      if (pStmtGetParentIdFromDerbyId != null && !pStmtGetParentIdFromDerbyId.isClosed()) {
        pStmtGetParentIdFromDerbyId.close();
      }
      if (pStmt != null && !pStmt.isClosed()) {
        pStmt.close();
      }
    }

    return count;
  }

} // fin de clase ImportCorregirErrorTest
