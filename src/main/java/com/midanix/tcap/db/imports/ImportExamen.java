/*
 * Copies exam rows exported from Derby into the examen table, linking each one to its MariaDB
 * curso through the tarea and curso rows imported earlier. doImport first adds derby_id and
 * derby_tarea_id columns to examen. For each CSV row it looks up the course and the task
 * description, binds the six insert parameters and executes the insert. Rows for which
 * getIdFromDerby finds no course are skipped, and the returned count is the number of inserted
 * rows. The tarea and curso imports must already have filled their derby_id and derby_curso_id
 * columns.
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

public class ImportExamen
{

  public int doImport(final String csvFilePath)
                  throws IOException, SQLException, CsvException
  {
    int count = 0;
    boolean isBatch = false;
    PreparedStatement pStmt               = null;
    PreparedStatement pStmtGetCursoFromDerbyId  = null;
    PreparedStatement pStmtCountExamenFromDerbyId = null;
    PreparedStatement pStmtGetDescripcionFromTarea         = null;
    Statement stmt = null;
    String[] data;
    List<String[]> reader = getReader(csvFilePath);
    try
    {
      stmt = connection.createStatement();
      // IF NOT EXISTS lets the import run again on a table that already has these columns.
      stmt.executeUpdate
(
  """
   ALTER TABLE examen
  ADD COLUMN IF NOT EXISTS derby_id bigint,
  ADD COLUMN IF NOT EXISTS derby_tarea_id bigint
"""
      );
      //derby tiene 0 como instituto_Id (no procede)
      //profesor_id y users_id son coincidentes
      //curso_id => se obtiene de la tabla tarea
      //tarea_id => el valor está en derby_tarea_id
      //--------------------------------------------------------------------------------------------------------
      // id,  descripcion,  estado,   fecha,      instituto_id,   profesor_id,  tarea_id,    users_id
      //122,         NULL,  finali,  10/01/2020,  0,             2,             200,             2
      //--------------------------------------------------------------------------------------------------------
      pStmt = connection.prepareStatement
(
  """
     INSERT INTO examen (descripcion, estado, fecha, curso_id, derby_tarea_id, derby_id)
     VALUES (?, ?, ?, ?, ?, ?)
"""
      );
      // Resolves curso through tarea: the tarea whose derby_id is the CSV's task id supplies
      // derby_curso_id, which is matched against curso.derby_id.
      pStmtGetCursoFromDerbyId = connection.prepareStatement
(
  """
    SELECT c.id
      FROM curso c
INNER JOIN tarea t
        ON t.derby_curso_id = c.derby_id
     WHERE t.derby_id = ?
"""
      );
      pStmtCountExamenFromDerbyId = connection.prepareStatement
(
  """
  SELECT e.examen_id
    FROM examen e
   WHERE e.derby_id = ?
"""
      );
      pStmtGetDescripcionFromTarea = connection.prepareStatement
      (
        """
  SELECT t.descripcion
    FROM tarea t
   WHERE t.derby_id = ?
"""
      );
      for (Iterator<String[]> it = reader.iterator(); it.hasNext();)
      {
        data = it.next();
        // The code reads data[0] as the Derby exam id, data[1] as estado, data[2] as fecha and
        // data[3] as the Derby task id. A non-numeric data[3] throws NumberFormatException, which
        // the SQLException handler does not catch.
        pStmtGetCursoFromDerbyId.setLong(1, Long.parseLong(data[3]));
        Long myIdLong2 = getIdFromDerby(pStmtGetCursoFromDerbyId);
        if (myIdLong2 == null)
        {
          continue;
        }
        pStmt.setLong(4, (long) myIdLong2);
        pStmtGetDescripcionFromTarea.setLong(1, Long.parseLong(data[3]));
        String myString = getStringFromDerby(pStmtGetDescripcionFromTarea);
        // Both branches bind parameter 1 because a PreparedStatement keeps its earlier values
        // between executions, so a task with no description would otherwise reuse the previous
        // row's text.
        if (myString != null)
        {
          pStmt.setString(1, myString);
        }
        else
        {
          pStmt.setString(1, "");
        }
        pStmt.setString(2, data[1]);
        pStmt.setString(3, data[2]);
        pStmt.setString(5, data[3]);
        pStmt.setString(6, data[0]);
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
      if (pStmtGetDescripcionFromTarea != null && !pStmtGetDescripcionFromTarea.isClosed()) pStmtGetDescripcionFromTarea.close();
      if (pStmtGetCursoFromDerbyId != null && !pStmtGetCursoFromDerbyId.isClosed()) pStmtGetCursoFromDerbyId.close();
      if (pStmt != null && !pStmt.isClosed()) pStmt.close();
      if (stmt != null && !stmt.isClosed()) stmt.close();
    }
  }

}
