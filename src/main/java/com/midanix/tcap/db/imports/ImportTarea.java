/*
 * Stages tasks from a CSV in a tarea table that holds only Derby ids and a description. The table
 * is dropped and recreated on every run. Each row's id, descripcion and curso id is then inserted
 * as given, with no lookups. RemoveDerbyIds drops the table after the import. The return value is
 * the number of inserted rows.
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
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.getReader;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.isTest;

public class ImportTarea
{
  // ---------------------------------------------------------------------------

  public int doImport(final String csvFilePath)
    throws IOException, SQLException, CsvException
  {
    PreparedStatement pStmt = null;
    Statement         stmt  = null;

    // Get CSV file contents
    List<String[]> reader = getReader(csvFilePath);

    String[] data;
    int count = 0;
    boolean isBatch = false;

    try
    {
      // CREATE OR REPLACE discards rows left by any earlier run. derby_id is the primary key, so a
      // duplicate id in the CSV raises SQLException, which surfaces as FlywayException.
      stmt = connection.createStatement();

      // Create table tarea
      stmt.executeUpdate
      (
            """
                 CREATE OR REPLACE TABLE tarea (
                 derby_id bigint primary key,
                 descripcion varchar(100),
                 derby_curso_id bigint)
            """
      );

      pStmt = connection.prepareStatement
      (
              """
                   INSERT INTO tarea (derby_id, descripcion, derby_curso_id)
                   VALUES (?, ?, ?)
              """
      );

      Iterator<String[]> it = reader.iterator();

      while (it.hasNext())
      {
        data = it.next();
        // Bound as strings in CSV order: derby_id, descripcion, derby_curso_id.
        pStmt.setString (1, data[0]);
        pStmt.setString (2, data[1]);
        pStmt.setString (3, data[2]);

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

      // The CREATE OR REPLACE above commits implicitly in MariaDB, so this rollback undoes only
      // the inserts.
      throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }
    finally
    {
      if (pStmt != null && !pStmt.isClosed())
        pStmt.close();

      if (stmt != null && !stmt.isClosed())
        stmt.close();

    }
  }

  // ---------------------------------------------------------------------------
}
