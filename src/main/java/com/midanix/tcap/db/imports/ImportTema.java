/*
 * Imports topics into tema from a CSV. Each row's Derby curso id is resolved to the target curso
 * id, and the topic's own Derby id is stored in a derby_id column added beforehand.
 * ImportPreguntaTema finds topics by curso_id and derby_id, so this import must run before it.
 * Rows whose curso is not found are skipped and not counted.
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

public class ImportTema
{
  // ---------------------------------------------------------------------------

  public int doImport(final String csvFilePath)
    throws IOException, SQLException, CsvException
  {
    PreparedStatement pStmt                      = null;
    PreparedStatement pStmtGetCursoIdFromDerbyId = null;
    Statement         stmt                       = null;

    // Import new data
    List<String[]> reader = getReader(csvFilePath);

    Long orNull;
    String[] data;
    int count = 0;
    boolean isBatch = false;

    try
    {
      // The column is added with IF NOT EXISTS, so a rerun does not fail on it. RemoveDerbyIds
      // drops it later.
      stmt = connection.createStatement();

      // Add derby_id to the table to be updated
      stmt.executeUpdate
      (
            """
             ALTER TABLE tema
              ADD COLUMN IF NOT EXISTS derby_id bigint
            """
      );

      pStmt = connection.prepareStatement
      (
              """
                   INSERT INTO tema (capitulo, titulo, curso_id, derby_id)
                   VALUES (?, ?, ?, ?)
              """
      );

      pStmtGetCursoIdFromDerbyId = connection.prepareStatement
      (
              """
                  SELECT c.id
                    FROM curso c
                   WHERE c.derby_id = ?
              """
      );

      Iterator<String[]> it = reader.iterator();

      while (it.hasNext())
      {
        data = it.next();
        // CSV layout is derby_id, capitulo, titulo, derby curso id, so the lookup key is the last
        // column.
        pStmtGetCursoIdFromDerbyId.setLong(1, Long.parseLong(data[3]));
        orNull = getIdFromDerby(pStmtGetCursoIdFromDerbyId);
        if (orNull == null)
          continue;

        // capitulo and titulo are bound as strings from columns 1 and 2. Column 0 becomes
        // derby_id.
        pStmt.setLong   (3, orNull);
        pStmt.setString (1, data[1]);
        pStmt.setString (2, data[2]);
        pStmt.setString (4, data[0]);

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

      throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }
    finally
    {
      if (pStmtGetCursoIdFromDerbyId != null && !pStmtGetCursoIdFromDerbyId.isClosed())
        pStmtGetCursoIdFromDerbyId.close();

      if (pStmt != null && !pStmt.isClosed())
        pStmt.close();

      if (stmt != null && !stmt.isClosed())
        stmt.close();

    }
  }

  // ---------------------------------------------------------------------------
}
