/*
 * Flyway Java migration that creates a MariaDB user for the Derby account, grants it the TCapUser
 * role and makes that role its default. Three statements run in that order, each prepared, bound,
 * executed and closed in turn, because the grant and the default role both need the user to exist
 * already.
 */
package db.migration;

import com.midanix.tcap.db.imports.DerbyToMariaExporter;

import java.sql.Connection;
import java.sql.PreparedStatement;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Log4j2
public class V01_00_04__Crea_Usuario_Derby_En_MariaDb extends BaseJavaMigration {

	@Override
	public void migrate(final Context context) throws Exception {
		log.info("Creando Usuario " + DerbyToMariaExporter.derbyUsername + " de Derby en MariaDb");
		Connection connection = context.getConnection();

		// IF NOT EXISTS keeps a rerun from failing when the user is already there.
		PreparedStatement psUser = connection.prepareStatement("CREATE USER IF NOT EXISTS ?\n"
				+ "    IDENTIFIED BY ?\n");
		// Only the part before the first '@' is bound, so "abc@host" becomes "abc" and a name
		// without '@' is used whole.
		psUser.setString(1, DerbyToMariaExporter.derbyUsername.split("@")[0]);
		psUser.setString(2, DerbyToMariaExporter.derbyPassword);
		psUser.execute();
		if (!psUser.isClosed()) {
			psUser.close();
		}

		PreparedStatement psGrant = connection.prepareStatement("GRANT TCapUser\n"
				+ "    TO ?\n");
		psGrant.setString(1, DerbyToMariaExporter.derbyUsername.split("@")[0]);
		psGrant.execute();
		if (!psGrant.isClosed()) {
			psGrant.close();
		}

		PreparedStatement psSetDefaultRole = connection.prepareStatement(" SET DEFAULT ROLE TCapUser\n"
				+ "    FOR ?\n");
		psSetDefaultRole.setString(1, DerbyToMariaExporter.derbyUsername.split("@")[0]);
		psSetDefaultRole.execute();
		if (!psSetDefaultRole.isClosed()) {
			psSetDefaultRole.close();
		}
	}

}
