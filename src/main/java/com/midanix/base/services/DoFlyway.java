package com.midanix.base.services;

import static com.midanix.base.aspect.AplLogger.LOG;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.output.MigrateResult;

/**
 * Migración de un esquema con Flyway. La URL de conexión no lleva esquema: Flyway crea el esquema
 * si se le indica, lo fija como esquema actual de la conexión y guarda en él su historial
 * (flyway_schema_history). Las migraciones se buscan en las ubicaciones indicadas (guiones SQL y
 * clases Java del paquete db.migration); no se registran retrollamadas Java, la importación de la
 * base de datos antigua la hace una migración.
 */
public class DoFlyway {

	private final String driverClass;
	private final boolean createSchemas;
	private final String schema;
	private final String[] locations;
	private final String user;
	private final String password;
	private final String url;

	/**
	 * @param driverClass clase del controlador JDBC
	 * @param createSchemas "true" si Flyway debe crear el esquema cuando no existe
	 * @param schema esquema que se migra
	 * @param locations ubicaciones de las migraciones, separadas por comas
	 * @param user usuario de la base de datos
	 * @param password contraseña del usuario
	 * @param url URL JDBC del servidor, sin esquema
	 */
	public DoFlyway(final String driverClass, final String createSchemas, final String schema, final String locations,
			final String user, final String password, final String url) {
		this.driverClass = driverClass;
		this.createSchemas = Boolean.parseBoolean(createSchemas);
		this.schema = schema;
		this.locations = locations.split("\\s*,\\s*");
		this.user = user;
		this.password = password;
		this.url = url;
	}

	/**
	 * Aplica las migraciones pendientes.
	 *
	 * @param repair true para reparar antes el historial (quitar las migraciones fallidas y
	 *            ajustar las sumas de comprobación a las migraciones actuales)
	 * @throws FlywayException si falla la reparación o alguna migración
	 */
	public void migrateDb(final boolean repair) throws FlywayException {
		final Flyway flyway = Flyway.configure(DoFlyway.class.getClassLoader())
				.driver(driverClass)
				.dataSource(url, user, password)
				.schemas(schema)
				.defaultSchema(schema)
				.createSchemas(createSchemas)
				.locations(locations)
				.load();
		if (repair) {
			LOG.info("Reparando el historial de migraciones de " + schema);
			flyway.repair();
		}
		final MigrateResult resultado = flyway.migrate();
		LOG.info("Esquema " + schema + ": " + resultado.migrationsExecuted + " migraciones aplicadas");
	}
}
