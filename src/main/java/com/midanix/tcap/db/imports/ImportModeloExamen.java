/*
 * Imports exam models from a Derby CSV into modelo_de_examen, attaching each one to the MariaDB
 * exam whose derby_id matches the row's exam id. doImport first adds derby_id and makes
 * configuracion a nullable longblob, since the insert always stores null there. Each row is read
 * as codigo, Derby exam id and Derby model id. Rows for which getIdFromDerby returns null are
 * skipped, and the rest are inserted and counted. ImportExamen must have run first to fill
 * examen.derby_id.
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

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportModeloExamen
{

  public int doImport(final String csvFilePath)
                  throws IOException, SQLException, CsvException
  {
    int count = 0;
    boolean isBatch = false;
    PreparedStatement pStmt = null;
    PreparedStatement pStmtGetExamenIdFromDerbyId  = null;
    Statement stmt = null;
    String[] data;
    List<String[]> reader = getReader(csvFilePath);
    try
    {
      stmt = connection.createStatement();
      // The CHANGE COLUMN clause has no IF NOT EXISTS guard, so it redefines configuracion on
      // every call.
      stmt.executeUpdate
(
  """
   ALTER TABLE modelo_de_examen
  ADD COLUMN IF NOT EXISTS derby_id bigint,
  CHANGE COLUMN configuracion configuracion longblob NULL
"""
      );
      //----------------------------------------------------------------------------
      //codigo, examenid, id
      //----------------------------------------------------------------------------
      pStmt = connection.prepareStatement
(
  """
     INSERT INTO modelo_de_examen (codigo, configuracion, examen_id, derby_id)
     VALUES (?, null, ?, ?)
"""
      );
      pStmtGetExamenIdFromDerbyId = connection.prepareStatement
(
  """
    SELECT id
      FROM examen
     WHERE derby_id = ?
"""
      );
      for (Iterator<String[]> it = reader.iterator(); it.hasNext();)
      {
        data = it.next();
        // A non-numeric data[1] throws NumberFormatException, which leaves the method without
        // going through the SQLException rollback.
        pStmtGetExamenIdFromDerbyId.setLong(1, Long.parseLong(data[1]));
        Long myIdLong = getIdFromDerby(pStmtGetExamenIdFromDerbyId);
        if (myIdLong == null)
        {
          continue;
        }
        pStmt.setLong(2, (long) myIdLong);
        pStmt.setString(1, data[0]);
        pStmt.setString(3, data[2]);
        count ++;
        pStmt.execute();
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
      if (pStmtGetExamenIdFromDerbyId != null && !pStmtGetExamenIdFromDerbyId.isClosed()) pStmtGetExamenIdFromDerbyId.close();
      if (pStmt != null && !pStmt.isClosed()) pStmt.close();
      if (stmt != null && !stmt.isClosed()) stmt.close();
    }
  }

}
