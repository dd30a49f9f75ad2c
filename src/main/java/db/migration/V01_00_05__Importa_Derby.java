/*
 * Flyway Java migration that imports the Derby data into MariaDB over the migration's own
 * connection, by building a DerbyToMariaExporter with false and calling its afterMigrate.
 */
package db.migration;

import com.midanix.tcap.db.imports.DerbyToMariaExporter;

import java.sql.Connection;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Log4j2
public class V01_00_05__Importa_Derby extends BaseJavaMigration {

	@Override
	public void migrate(final Context context) throws Exception {
		log.info("Importando Derby");
		Connection connection = context.getConnection();
		DerbyToMariaExporter derbyToMariaExporter = new DerbyToMariaExporter(false);
		derbyToMariaExporter.afterMigrate(connection);
	}
}
