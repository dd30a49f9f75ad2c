/*
 * Flyway Java migration whose migrate step writes one info log line about the initial backup and
 * runs no statements.
 */
package db.migration;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Log4j2
public class V01_00_08__Hace_Respaldo_Inicial extends BaseJavaMigration {

	@Override
	public void migrate(final Context context) throws Exception {
		log.info("Realizando Respaldo inicial");
	}
}
