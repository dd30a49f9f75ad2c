package com.midanix.tcap.db.imports;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.base.services.DoFlyway;
import com.midanix.tcap.db.MariaDbTools;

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
   * Crea (o actualiza) un esquema desde la línea de órdenes como la pantalla de crear la base de
   * datos: sin base de datos Derby que importar, con el usuario del correo (la parte anterior a
   * "@") como primer usuario y administrador, en el grupo GI.
   *
   * @param args equipo puerto esquema usuario clave correo [claveCorreo]: servidor MariaDB, esquema
   *     que se crea, usuario que migra (root) y su clave, correo del primer usuario y la clave de
   *     su usuario de MariaDB (1234 si no se indica, como en la pantalla)
   */
  public static void main(String... args) {
    if (args.length < 6) {
      System.err.println("Uso: RunFlyway equipo puerto esquema usuario clave correo [claveCorreo]");
      System.exit(2);
    }
    MariaDbTools.setHost(args[0]);
    MariaDbTools.setPort(args[1]);
    MariaDbTools.setSchema(args[2]);
    MariaDbTools.username = args[3];
    MariaDbTools.password = args[4];
    DerbyToMariaExporter.derbyDb = null;
    DerbyToMariaExporter.derbyUsername = args[5];
    DerbyToMariaExporter.derbyPassword = args.length > 6 ? args[6] : "1234";
    AuditorAwareImpl.USER = args[5].split("@")[0];
    new RunFlyway();
  }

}
