/*
 * Copies pregunta rows from a Derby CSV export into the pregunta table, one insert per row, after
 * adding a derby_id column. ImportPreguntaEnExamen and ImportPreguntaEtiqueta later match on that
 * derby_id to find the new pregunta ids, so this import must run before them.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class ImportPregunta
{
    /**
     * Returns the number of rows inserted; every CSV row is inserted without skipping, and the
     * first SQL error aborts the import.
     */
    public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException
    {
        PreparedStatement pStmt = null;
        Statement stmt = null;
        final List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
        int count = 0;
        final boolean isBatch = false;

        try
        {
            stmt = DerbyToMariaExporter.connection.createStatement();
            stmt.executeUpdate(" ALTER TABLE pregunta\n" +
                               "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

            pStmt = DerbyToMariaExporter.connection.prepareStatement(
                "     INSERT INTO pregunta (cuestion, observaciones, es_barajar,\n" +
                "          es_basica, es_latex, dificultad, est_acierto,\n" +
                "          est_total, tipo, derby_id)\n" +
                "     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n");

            // Loop through the data and add to the prepared statement
            for(final Iterator<String[]> it= reader.iterator(); it.hasNext();)
            {
                final String[] data = it.next();

                // CSV columns 1 to 9 map in order to the first nine placeholders; column 0, the
                // Derby id, goes last into derby_id.
                pStmt.setString(1, data[1]);
                pStmt.setString(2, data[2]);
                pStmt.setString(3, data[3]);
                pStmt.setString(4, data[4]);
                pStmt.setString(5, data[5]);
                // dificultad, est_acierto and est_total pass through strRemoveSpacesAndGet0 before
                // binding.
                pStmt.setString(6, DerbyToMariaExporter.strRemoveSpacesAndGet0(data[6]));
                pStmt.setString(7, DerbyToMariaExporter.strRemoveSpacesAndGet0(data[7]));
                pStmt.setString(8, DerbyToMariaExporter.strRemoveSpacesAndGet0(data[8]));
                pStmt.setString(9, data[9]);
                pStmt.setString(10, data[0]);
                ++count;
                pStmt.execute();
            }//loop

            // Committed here only in test mode; the rollback below follows the same rule.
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
            // The SQL failure is rethrown as a FlywayException whose message starts with this
            // class's simple name.
            throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
        }
        finally
        {
            // Ensure resources are closed properly
            if (pStmt != null && !pStmt.isClosed()) pStmt.close();
            if (stmt  != null && !stmt .isClosed()) stmt .close();
        }

        return count;
    }
}
