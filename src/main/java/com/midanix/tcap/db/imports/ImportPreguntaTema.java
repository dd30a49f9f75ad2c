/*
 * Loads question-to-topic links into pregunta_tema from a CSV whose rows hold the Derby ids of a
 * pregunta, a curso and a tema. Each id is turned into a target id through lookups on derby_id
 * columns, and the row is skipped when any lookup returns null. Across consecutive rows for the
 * same tema, orden counts up from 1, so the CSV must list each tema's questions together and in
 * the wanted order. An SQLException is rolled back only when isTest is set, then rethrown as
 * FlywayException.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.connection;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.getIdFromDerby;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.getReader;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.isTest;

public class ImportPreguntaTema
{
  // ---------------------------------------------------------------------------

  public int doImport(final String csvFilePath)
    throws IOException, SQLException, CsvException
  {
    PreparedStatement pStmt                      = null;
    PreparedStatement pStmtGetPreguntaIdFromDerbyId = null;
    PreparedStatement pStmtGetCursoIdFromDerbyId = null;
    PreparedStatement pStmtGetTemaIdFromDerbyId = null;

    // Get CSV file contents
    List<String[]> reader = getReader(csvFilePath);

    Long orNull;
    String[] data;
    int count = 0;
    boolean isBatch = false;

    // orden and idTema carry over between loop passes: the next position inside the current tema
    // block and the tema id that block belongs to.
    int orden = 1;
    Long idTema = null;

    try
    {
      pStmt = connection.prepareStatement
      (
        """
             INSERT INTO pregunta_tema (pregunta_id, tema_id, orden)
             VALUES (?, ?, ?)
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

      pStmtGetCursoIdFromDerbyId = connection.prepareStatement
      (
        """
            SELECT c.id
              FROM curso c
             WHERE c.derby_id = ?
        """
      );

      pStmtGetTemaIdFromDerbyId = connection.prepareStatement
      (
        """
          SELECT id
            FROM tema
           WHERE curso_id = ?
             AND derby_id = ?
        """
      );

      Iterator<String[]> it = reader.iterator();

      while (it.hasNext())
      { // pregunta_id,curso_id,tema_id
        data = it.next();
        // Long.parseLong throws NumberFormatException on a non-numeric field, and only
        // SQLException is caught below, so such an error leaves without a rollback.
        pStmtGetPreguntaIdFromDerbyId.setLong(1, Long.parseLong(data[0]));
        orNull = getIdFromDerby(pStmtGetPreguntaIdFromDerbyId);
        if (orNull == null)
          continue;

        // Bound before the remaining lookups; if one of them skips the row, the next row
        // overwrites this parameter.
        pStmt.setLong(1, orNull);

        pStmtGetCursoIdFromDerbyId.setLong(1, Long.parseLong(data[1]));
        orNull = getIdFromDerby(pStmtGetCursoIdFromDerbyId);
        if (orNull == null)
          continue;

        // A tema Derby id is matched only within its curso, so the curso id resolved just above is
        // the first key.
        pStmtGetTemaIdFromDerbyId.setLong(1, orNull);
        pStmtGetTemaIdFromDerbyId.setLong(2, Long.parseLong(data[2]));
        orNull = getIdFromDerby(pStmtGetTemaIdFromDerbyId);
        if (orNull == null)
          continue;

        // Orden
        if (!orNull.equals(idTema))
        {
          // A change of tema restarts numbering. Example: resolved tema ids 7, 7, 9, 7 get orden
          // 1, 2, 1, 1, because the last 7 is no longer next to the first two.
          idTema = orNull;
          orden = 1;
        }

        pStmt.setLong   (2, orNull);
        pStmt.setLong   (3, orden++);

        // Only rows that reach the insert are counted.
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

      // Only the class name and message are carried into the FlywayException, not the SQLException
      // itself.
      throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }
    finally
    {
      // Close statements
      if (pStmtGetPreguntaIdFromDerbyId != null && !pStmtGetPreguntaIdFromDerbyId.isClosed())
        pStmtGetPreguntaIdFromDerbyId.close();

      if (pStmtGetCursoIdFromDerbyId != null && !pStmtGetCursoIdFromDerbyId.isClosed())
        pStmtGetCursoIdFromDerbyId.close();

      if (pStmtGetTemaIdFromDerbyId != null && !pStmtGetTemaIdFromDerbyId.isClosed())
        pStmtGetTemaIdFromDerbyId.close();

      if (pStmt != null && !pStmt.isClosed())
        pStmt.close();
    }
  }

  // ---------------------------------------------------------------------------
}
