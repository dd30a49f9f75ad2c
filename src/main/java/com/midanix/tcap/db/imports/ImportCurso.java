/*
 * Copies curso rows from a CSV export, linking each to an asignatura row found through its old id.
 * doImport adds derby_id to curso if it is missing and looks up the asignatura for each CSV row,
 * skipping rows without a match. It inserts codigo, cuatrimestre, the asignatura id and the old
 * id, with grupo_id fixed at 1. codigo is cut to the length obtained for Curso.codigo before the
 * insert.
 */
package com.midanix.tcap.db.imports;

import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Curso;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportCurso {

  public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement pStmt = null;
    PreparedStatement pStmtGetAsignaturaIdFromDerbyId = null;
    Statement stmt = null;
    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
    int count = 0;
    boolean isBatch = false;
    // Read once before the loop and used to truncate every codigo.
    int lengthCodigo = MiscComponent.getTextLength(Curso.class, "codigo");

    try {
      // crear la columna 'derby_id' en la tabla 'curso'
      stmt = connection.createStatement();
      stmt.executeUpdate(" ALTER TABLE curso"
        + "\n  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

      pStmt = DerbyToMariaExporter.connection.prepareStatement("     INSERT INTO curso (codigo, cuatrimestre, asignatura_id, grupo_id, derby_id)"
              + "\n     VALUES (?, ?, ?, 1, ?)\n");
      pStmtGetAsignaturaIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement("  SELECT id"
              + "\n    FROM asignatura"
              + "\n   WHERE derby_id = ?\n");

      /* 0;ID
         1;CODIGO
         2;CUATRIMESTRE
         3;ASIGNATURA_ID
      */
      for (String[] data : reader) {
        pStmtGetAsignaturaIdFromDerbyId.setLong(1, Long.parseLong(data[3]));
        Long asignaturaIdLong = getIdFromDerby(pStmtGetAsignaturaIdFromDerbyId);
        if (asignaturaIdLong == null) { continue; }
        pStmt.setLong(3, asignaturaIdLong);
        // For example, with a limit of 10, a 12-character codigo keeps its first 10 characters;
        // shorter values pass unchanged.
        pStmt.setString(1, data[1].length() > lengthCodigo ? data[1].substring(0, lengthCodigo) : data[1]); // codigo
        pStmt.setString(2, data[2]);       // cuatrimestre
        // derby_id is bound as a number, so a non-numeric ID throws NumberFormatException and
        // stops the import.
        pStmt.setLong(4, Long.parseLong(data[0]));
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
      if (pStmtGetAsignaturaIdFromDerbyId != null && !pStmtGetAsignaturaIdFromDerbyId.isClosed()) {
        pStmtGetAsignaturaIdFromDerbyId.close();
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

} // fin de clase ImportCurso
