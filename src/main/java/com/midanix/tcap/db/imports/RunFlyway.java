package com.midanix.tcap.db.imports;

import com.midanix.base.services.DoFlyway;
import com.midanix.tcap.db.MariaDbTools;

import java.sql.SQLException;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.FlywayException;

/**
 * The Class RunFlyway.
 */
@Log4j2
public class RunFlyway {

  /** The derby to maria exporter. */
  DerbyToMariaExporter derbyToMariaExporter = null;

  /**
   * Make flyway.
   *
   * @param repair the repair
   * @throws FlywayException the flyway exception
   */
  private void makeFlyway(boolean repair) throws FlywayException {
    // conectar bd
    derbyToMariaExporter = new DerbyToMariaExporter(false);
    // The "true" argument and the MariaDbTools settings are passed straight to DoFlyway; the
    // driver class name must match the MariaDB JDBC driver on the classpath.
    DoFlyway doFlyway = new DoFlyway("org.mariadb.jdbc.Driver", "true", MariaDbTools.getSchema(),
        MariaDbTools.locations, MariaDbTools.username, MariaDbTools.password,
        MariaDbTools.getFlywayURL());

    //importar
    try {
      // With repair true, the flag is handed to migrateDb; any exception is rethrown unchanged to
      // the constructor.
      doFlyway.migrateDb(repair);
    } catch (Exception e) {
      throw e;
    }

    log.warn(">>> Desconectando Bases de Datos");
  }

  /**
   * Runs the migration without repair.
   *
   * @throws FlywayException the flyway exception
   */
  public RunFlyway() throws FlywayException {
    // This builds a second RunFlyway that does the migration; the instance being constructed runs
    // nothing itself.
    new RunFlyway(false);
  }

  /**
   * Migrar BBDD
   *
   * @param repair the repair flag passed to the migration
   * @throws FlywayException the flyway exception
   */
  public RunFlyway(boolean repair) throws FlywayException {
    try {
      makeFlyway(repair);
      // Reached only when the migration did not throw, so on failure the exporter reference stays
      // set.
      derbyToMariaExporter = null;
    } catch (FlywayException e) {
      throw e;
    }
  }

  /**
   * The main method.
   *
   * @param args the arguments
   * @throws SQLException the SQL exception
   * @throws ClassNotFoundException the class not found exception
   */
  public static void main(String... args) throws SQLException, ClassNotFoundException {
    // Runs the migration without repair; a FlywayException escapes main unchecked.
    new RunFlyway();
  }

}
