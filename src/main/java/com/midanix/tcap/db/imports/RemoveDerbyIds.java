/*
 * Drops derby_id and other derby_* columns from sixteen tables and then the staging table tarea,
 * returning true on success. The statements run in a fixed order on one Statement, and none uses
 * IF EXISTS. If a column or table is already gone, the SQLException is rethrown as FlywayException
 * and the remaining statements are not run. In MariaDB each ALTER and DROP commits implicitly, so
 * the rollback does not restore columns dropped before a failure. This must run after the imports,
 * which look rows up through these columns.
 */
package com.midanix.tcap.db.imports;

import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.connection;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.isTest;

public class RemoveDerbyIds
{
  // ---------------------------------------------------------------------------

  public boolean removeAllDerbyIds()
    throws SQLException
  {
    Statement stmt  = null;

    try
    {
      stmt = connection.createStatement();

      // Remove derby_id columns from the updated tables
      stmt.executeUpdate
      (
              """
              ALTER TABLE alumno
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE alumno_curso
                  DROP COLUMN derby_id
              """
      );

      // asignatura also loses derby_centro_id in the same statement.
      stmt.executeUpdate
      (
              """
              ALTER TABLE asignatura
                  DROP COLUMN derby_id,
                  DROP COLUMN derby_centro_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE centro
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE curso
                  DROP COLUMN derby_id
              """
      );

      // examen loses derby_tarea_id along with derby_id.
      stmt.executeUpdate
      (
              """
              ALTER TABLE examen
                  DROP COLUMN derby_id,
                  DROP COLUMN derby_tarea_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE formula
                  DROP COLUMN derby_id,
                  DROP COLUMN derby_examen_id
              """
      );

      // nota drops three Derby columns in one statement.
      stmt.executeUpdate
      (
              """
              ALTER TABLE nota
                  DROP COLUMN derby_id,
                  DROP COLUMN derby_alumno_asignatura_id,
                  DROP COLUMN derby_tarea_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE correccion
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE corregir_error
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE tema
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE pregunta
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE respuesta
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE pregunta_en_examen
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE respuesta_en_examen
                  DROP COLUMN derby_id
              """
      );

      stmt.executeUpdate
      (
              """
              ALTER TABLE modelo_de_examen
                  DROP COLUMN derby_id
              """
      );

      // tarea is dropped only after the derby_tarea_id columns of examen and nota are gone.
      stmt.executeUpdate
      (
              """
              DROP TABLE tarea
              """
      );

      // An explicit commit happens only under isTest.
      if (isTest)
        connection.commit();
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
      if (stmt != null && !stmt.isClosed())
        stmt.close();

    }

    // Reached only when every statement succeeded. Any failure leaves through the FlywayException
    // instead.
    return true;
  }

  // ---------------------------------------------------------------------------

}
