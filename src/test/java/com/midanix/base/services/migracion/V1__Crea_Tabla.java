package com.midanix.base.services.migracion;

import java.sql.Statement;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/** Migración de prueba: la tabla se crea sin esquema, en el esquema actual de la conexión. */
public class V1__Crea_Tabla extends BaseJavaMigration {

	@Override
	public void migrate(final Context context) throws Exception {
		// The table name is unqualified, so it is created in the schema Flyway migrates, where
		// DoFlywayTest reads it back; a second run would make its row count exceed 1.
		try (Statement st = context.getConnection().createStatement()) {
			st.execute("CREATE TABLE dbinfo (db_version VARCHAR(60))");
			st.execute("INSERT INTO dbinfo VALUES ('1')");
		}
	}
}
