/*
 * Imports formula rows exported from Derby, one per exam, keyed by the MariaDB id of the exam they
 * belong to. doImport adds derby_examen_id and derby_id columns to formula. For each CSV row it
 * looks up the examen whose derby_id equals data[9] and skips the row when getIdFromDerby returns
 * null. Otherwise it binds seventeen parameters taken from the row and executes the insert.
 * ImportExamen must have run first so that examen.derby_id is filled, and the method returns the
 * number of inserted rows.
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

public class ImportFormula
{

  public int doImport(final String csvFilePath)
                  throws IOException, SQLException, CsvException
  {
    int count = 0;
    boolean isBatch = false;
    PreparedStatement pStmt               = null;
    PreparedStatement pStmtGetFormulaIdFromDerbyId  = null;
    Statement stmt = null;
    String[] data;
    List<String[]> reader = getReader(csvFilePath);
    try
    {
      stmt = connection.createStatement();
      // Adds the columns that keep the Derby ids, so that later steps can match a formula to its
      // source row; IF NOT EXISTS keeps a rerun from failing on columns that already exist.
      stmt.executeUpdate
(
  """
   ALTER TABLE formula
  ADD COLUMN IF NOT EXISTS derby_examen_id bigint,
  ADD COLUMN IF NOT EXISTS derby_id bigint
"""
      );
      //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
      //id, basicas, criterio, expresion, expresioninv, minrespuestas, multchoice, notamaxima, notamaximaenabled, idexamen, notaminima,    peso_blanco, peso_fallo,    peso_maximo, peso_minimo, total_preguntas, usar_preguntas_anuladas, derby_tarea_id
//  0,         0,        1, 4,             0,                               -1,           0,                 7,                     0,     1,                     0,             0,             0,    0,           0,           0,           1,                    false,        1
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
      pStmt = connection.prepareStatement
(
  """
     INSERT INTO formula (id, basicas, tipo_criterio,
        formula, tipo_invalidado, min_respuestas,
        nota_maxima, nota_maxima_suspenso,
        nota_minima, tipo_parametro,
        pen_blanco, pen_fallo,
        peso_blanco, peso_fallo,
        total_preguntas,
        derby_examen_id, derby_id)
     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
"""
      );
      pStmtGetFormulaIdFromDerbyId = connection.prepareStatement
(
  """
    SELECT e.id
      FROM examen e
     WHERE e.derby_id = ?
"""
      );
      for (Iterator<String[]> it = reader.iterator(); it.hasNext();)
      {
        data = it.next();
        // data[9] is the Derby exam id. A non-numeric value throws NumberFormatException, which is
        // not turned into a FlywayException here.
        pStmtGetFormulaIdFromDerbyId.setLong(1, Long.parseLong(data[9]));
        Long myIdLong = getIdFromDerby(pStmtGetFormulaIdFromDerbyId);
        if (myIdLong == null)
        {
          continue;
        }
        // The formula's id is the exam's MariaDB id, not a new key. With the header sample,
        // data[9] = 1 looks up the examen with derby_id 1, and if that row has id 57 the formula
        // is inserted with id 57.
        pStmt.setLong(1, (long) myIdLong);
        // Values for numeric columns go through strRemoveSpacesAndGet0, while data[2], data[3],
        // data[4] and data[6] are bound as they stand. CSV indexes differ from parameter
        // positions, so any change to the column list must update both sides.
        pStmt.setString(2, strRemoveSpacesAndGet0(data[10]));
        pStmt.setString(3, data[2]);
        pStmt.setString(4, data[3]);
        pStmt.setString(5, data[4]);
        pStmt.setString(6, strRemoveSpacesAndGet0(data[5]));
        pStmt.setString(7, strRemoveSpacesAndGet0(data[12]));
        pStmt.setString(8, strRemoveSpacesAndGet0(data[13]));
        pStmt.setString(9, strRemoveSpacesAndGet0(data[14]));
        pStmt.setString(10, data[6]);
        pStmt.setString(11, strRemoveSpacesAndGet0(data[7]));
        pStmt.setString(12, strRemoveSpacesAndGet0(data[8]));
        pStmt.setString(13, strRemoveSpacesAndGet0(data[15]));
        pStmt.setString(14, strRemoveSpacesAndGet0(data[16]));
        pStmt.setString(15, strRemoveSpacesAndGet0(data[11]));
        // derby_examen_id and derby_id record the source exam id and the source formula id exactly
        // as they are read from the CSV.
        pStmt.setString(16, data[9]);
        pStmt.setString(17, data[0]);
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
      if (pStmtGetFormulaIdFromDerbyId != null && !pStmtGetFormulaIdFromDerbyId.isClosed()) pStmtGetFormulaIdFromDerbyId.close();
      if (pStmt != null && !pStmt.isClosed()) pStmt.close();
      if (stmt != null && !stmt.isClosed()) stmt.close();
    }
  }

}
