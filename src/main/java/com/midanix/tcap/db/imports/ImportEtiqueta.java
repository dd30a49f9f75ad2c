/*
 * Loads label names from a CSV file into the etiqueta table. doImport reads every row through
 * getReader, takes the first column as the name, and runs a count query on it. It inserts the name
 * only when countIsData returns false and the name is not empty, and it returns the number
 * inserted. Commit and rollback happen here only when isTest is set, and an SQLException leaves as
 * a FlywayException.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportEtiqueta
{

  public int doImport(final String csvFilePath)
                  throws IOException, SQLException, CsvException
  {
    int count = 0;
    boolean isBatch = false;
    PreparedStatement pStmt            = null;
    PreparedStatement pStmtCountEtiqueta = null;
    String[] data;
    List<String[]> reader = getReader(csvFilePath);
    try
    {
      pStmt = connection.prepareStatement
(
  """
     INSERT INTO etiqueta (nombre)
     VALUES (?)
""");
      pStmtCountEtiqueta = connection.prepareStatement
(
  """
  SELECT count(nombre)
    FROM etiqueta
   WHERE nombre = ?
""");
      for (Iterator<String[]> it = reader.iterator(); it.hasNext();)
      {
        data = it.next();
        pStmtCountEtiqueta.setString(1, data[0]);
        // The count query runs before the empty-name test, so it is executed for empty names too.
        if (!countIsData(pStmtCountEtiqueta) && !"".equals(data[0]))
        {
          pStmt.setString(1, data[0]);
          count ++;
          pStmt.execute();
        }
      }
      if (isTest)
      {
        connection.commit();
      }
      return count;
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      if (isTest && connection != null)
      {
        connection.rollback();
      }
      throw new FlywayException(getClass().getSimpleName() + ": " + e
          .getLocalizedMessage());
    }
    finally
    {
      if (pStmt != null && !pStmt.isClosed()) pStmt.close();
    }
  }

}
