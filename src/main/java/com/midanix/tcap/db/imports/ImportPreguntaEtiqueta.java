/*
 * Copies pregunta tags from a Derby CSV export into pregunta_etiqueta, turning the Derby pregunta
 * id in column 0 into pregunta.id through its derby_id and storing the tag name from column 1.
 * Rows whose pregunta was not imported are skipped, so ImportPregunta must run first.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class ImportPreguntaEtiqueta
{
    /**
     * Returns the number of tag rows inserted; skipped rows are not counted.
     */
    public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException
    {
        PreparedStatement pStmt = null;
        PreparedStatement pStmtGetAsignaturaIdFromDerbyId = null;
        final List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
        int count = 0;
        final boolean isBatch = false;

        try
        {
            pStmt = DerbyToMariaExporter.connection.prepareStatement(
                "     INSERT INTO pregunta_etiqueta (pregunta_id, etiqueta_nombre)\n" +
                "     VALUES (?, ?)\n");
            // This statement looks up pregunta.id by its derby_id.
            pStmtGetAsignaturaIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "  SELECT id\n" +
                "    FROM pregunta\n" +
                "   WHERE derby_id = ?\n");

            // Loop through the data and add to the prepared statement
            for(final Iterator<String[]> it= reader.iterator(); it.hasNext();)
            {
                final String[] data = it.next();

                // A non-numeric column 0 throws NumberFormatException, which propagates uncaught.
                pStmtGetAsignaturaIdFromDerbyId.setLong(1, Long.parseLong(data[0]));
                final Long myIdLong = DerbyToMariaExporter.getIdFromDerby(pStmtGetAsignaturaIdFromDerbyId);
                if (myIdLong == null)
                {
                    continue;
                }
                pStmt.setLong(1, myIdLong);
                // The tag name is bound as given, without trimming or checks.
                pStmt.setString(2, data[1]);
                ++count;

                pStmt.execute();
            }//loop

            // Committed here only in test mode.
            if (DerbyToMariaExporter.isTest)
            {
                // Commit the transaction
                DerbyToMariaExporter.connection.commit();
            }
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            if (DerbyToMariaExporter.isTest && DerbyToMariaExporter.connection != null)
            {
                    DerbyToMariaExporter.connection.rollback();
            }
            // SQL errors roll back in test mode and leave as a FlywayException named after this
            // class.
            throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
        }
        finally
        {
            if (pStmtGetAsignaturaIdFromDerbyId != null && !pStmtGetAsignaturaIdFromDerbyId.isClosed()) pStmtGetAsignaturaIdFromDerbyId.close();
            // Ensure resources are closed properly
            if (pStmt != null && !pStmt.isClosed()) pStmt.close();
        }

        return count;
    }
}
