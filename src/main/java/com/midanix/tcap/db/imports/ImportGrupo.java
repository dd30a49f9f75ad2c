/*
 * Creates one initial group with code GI and adds user 1 to group 1 in usuario_grupo. The second
 * insert assumes that both rows have id 1, so it needs an empty grupo table and an existing user
 * 1. Returns 1 when both inserts succeed; an SQLException becomes a FlywayException, after a
 * rollback when isTest is set.
 */
package com.midanix.tcap.db.imports;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportGrupo
{

  public int doCreateGrupo() throws SQLException
  {
    int count = 1;
    PreparedStatement pStmt = null;
    PreparedStatement pStmtUsuarioGrupo = null;
    try
    {
      pStmt = connection.prepareStatement
(
  """
     INSERT INTO grupo (codigo, nombre)
     VALUES ("GI", 'Grupo Inicial')
"""
      );
      pStmt.execute();
      pStmtUsuarioGrupo = connection.prepareStatement
(
"""
INSERT INTO usuario_grupo (usuario_id, grupo_id)
     VALUES (1, 1)
"""
      );
      pStmtUsuarioGrupo.execute();
      if (isTest)
      {
        connection.commit();
      }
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
      if (pStmtUsuarioGrupo != null && !pStmtUsuarioGrupo.isClosed()) pStmtUsuarioGrupo.close();
    }
    return 1;
  }

}
