/*
 * Inserts one admin row into usuario for the login in derbyUsername, committing when isTest is
 * set. codigo and creado_por get the text before the first '@', or the whole login if it has none.
 * email gets the full login. nombre gets the teacher name from UserData, or the same short code
 * when that is null.
 */
package com.midanix.tcap.db.imports;

import com.midanix.tcap.gui.misc.UserData;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.connection;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.derbyUsername;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.isTest;

public class ImportUsuario
{
  // ---------------------------------------------------------------------------

  public int doCreateUsuario()
    throws SQLException
  {
    PreparedStatement pStmt  = null;

    // Fixed at 2 and returned unchanged. It does not depend on the insert.
    int count = 2;

    try
    {
      // UserData is queried twice: once for the null check and again for the value.
      String profe = UserData.getInstance().getProfesor() == null ? derbyUsername.split("@")[0] : UserData.getInstance().getProfesor();

      pStmt = connection.prepareStatement
      (
              """
                   INSERT INTO usuario (codigo, email, nombre, es_admin, creado_por)
                   VALUES (?, ?, ?, 'T', ?)
              """
      );

      pStmt.setString (1, derbyUsername.split("@")[0]);
      pStmt.setString (2, derbyUsername);
      pStmt.setString (3, profe);
      pStmt.setString (4, derbyUsername.split("@")[0]);

      // A duplicate usuario key or any other SQL failure is rethrown as FlywayException.
      pStmt.execute();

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
      if (pStmt != null && !pStmt.isClosed())
        pStmt.close();
    }

    return count;
  }

  // ---------------------------------------------------------------------------
}
