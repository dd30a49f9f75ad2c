/*
 * Copies answers from a CSV into respuesta, linking each one to the pregunta whose derby_id
 * matches the first column. A derby_id column is added to respuesta first, so each inserted answer
 * keeps its own Derby id until RemoveDerbyIds drops the column. Rows whose pregunta is not found
 * are skipped and not counted. The return value is the number of inserted rows.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.connection;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.getIdFromDerby;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.getReader;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.isTest;

public class ImportRespuesta
{
  // ---------------------------------------------------------------------------

  public int doImport(final String csvFilePath)
    throws IOException, SQLException, CsvException
  {
    PreparedStatement pStmt                      = null;
    PreparedStatement pStmtGetPreguntaIdFromDerbyId = null;
    Statement         stmt                       = null;

    // Get CSV file contents
    List<String[]> reader = getReader(csvFilePath);

    Long orNull;
    String[] data;
    int count = 0;
    boolean isBatch = false;

    try
    {
      // IF NOT EXISTS lets the import run again on a table that already has the column. In MariaDB
      // this DDL also ends any open transaction, so a later rollback covers only the inserts that
      // follow it.
      stmt = connection.createStatement();

      // Add derby_id to the table to be updated
      stmt.executeUpdate
      (
            """
             ALTER TABLE respuesta
              ADD COLUMN IF NOT EXISTS derby_id bigint
            """);

      pStmt = connection.prepareStatement
      (
              """
                   INSERT INTO respuesta (es_correcta, orden, texto,
                        es_latex, pregunta_id, derby_id)
                   VALUES (?, ?, ?, ?, ?, ?)
              """
      );

      pStmtGetPreguntaIdFromDerbyId = connection.prepareStatement
      (
              """
                SELECT id
                  FROM pregunta
                 WHERE derby_id = ?
              """
      );

      Iterator<String[]> it = reader.iterator();

      while (it.hasNext())
      {
        data = it.next();
        // Column 0 is the pregunta's Derby id. A non-numeric value raises NumberFormatException,
        // which the SQLException handler below does not catch.
        pStmtGetPreguntaIdFromDerbyId.setLong(1, Long.parseLong(data[0]));
        orNull = getIdFromDerby(pStmtGetPreguntaIdFromDerbyId);
        if (orNull == null)
          continue;

        // CSV layout is pregunta, es_correcta, orden, texto, es_latex, own derby_id. The last five
        // are bound as strings to parameters 1 to 4 and 6 in that order.
        pStmt.setLong   (5, orNull);
        pStmt.setString (1, data[1]);
        pStmt.setString (2, data[2]);
        pStmt.setString (3, data[3]);
        pStmt.setString (4, data[4]);
        pStmt.setString (6, data[5]);

        ++count;

        pStmt.execute();
      }

      if (isTest)
        connection.commit();

      return count;
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      // Rollback if error
      if (isTest && connection != null)
        connection.rollback();

      // Rethrown as FlywayException with the class name prefixed. Only the message text survives.
      throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }
    finally
    {
      // Close statements
      if (pStmtGetPreguntaIdFromDerbyId != null && !pStmtGetPreguntaIdFromDerbyId.isClosed())
        pStmtGetPreguntaIdFromDerbyId.close();

      if (pStmt != null && !pStmt.isClosed())
        pStmt.close();

      if (stmt != null && !stmt.isClosed())
        stmt.close();

    }
  }

  // ---------------------------------------------------------------------------
}
