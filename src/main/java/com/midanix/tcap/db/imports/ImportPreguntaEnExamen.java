/*
 * Inserts pregunta_en_examen rows from a Derby CSV export, translating the Derby examen id in
 * column 7 to examen.id and the optional Derby pregunta id in column 8 to pregunta.id. Rows whose
 * examen can't be found, or whose non-empty pregunta id has no match, are skipped. The derby_id
 * stored here is what the modelo_de_examen configuracion and image imports match on.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class ImportPreguntaEnExamen
{
    /**
     * Returns the count of inserted rows. Pregunta rows from ImportPregunta and examen rows
     * carrying derby_id must already exist.
     */
    public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException
    {
        PreparedStatement pStmt = null;
        PreparedStatement pStmtGetExamenIdFromDerbyId = null;
        PreparedStatement pStmtGetPreguntaIdFromDerbyId = null;
        Statement stmt = null;
        final List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
        int count = 0;
        final boolean isBatch = false;

        try
        {
            stmt = DerbyToMariaExporter.connection.createStatement();
            // Adding derby_id with IF NOT EXISTS keeps a rerun from failing on the ALTER.
            stmt.executeUpdate(" ALTER TABLE pregunta_en_examen\n" +
                               "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

            pStmt = DerbyToMariaExporter.connection.prepareStatement(
                "     INSERT INTO pregunta_en_examen (cuestion, observaciones, valor,\n" +
                "          es_basica, es_latex, tipo, examen_id, pregunta_id, derby_id)\n" +
                "     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)\n");
            pStmtGetExamenIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "  SELECT e.id\n" +
                "    FROM examen e\n" +
                "   WHERE e.derby_id = ?\n");
            pStmtGetPreguntaIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "  SELECT p.id\n" +
                "    FROM pregunta p\n" +
                "   WHERE p.derby_id = ?\n");

            // Loop through the data and add to the prepared statement
            for(final Iterator<String[]> it= reader.iterator(); it.hasNext();)
            {
                final String[] data = it.next();

                // A Derby examen id that doesn't parse throws NumberFormatException out of the
                // method; one that parses but matches nothing skips the row.
                pStmtGetExamenIdFromDerbyId.setLong(1, Long.parseLong(data[7]));
                Long myIdLong = DerbyToMariaExporter.getIdFromDerby(pStmtGetExamenIdFromDerbyId);
                if (myIdLong == null)
                {
                    continue;
                }
                pStmt.setLong(7, myIdLong);

                // pregunta_id can be empty
                if ("".equals(data[8]))
                {
                  // An empty column 8 stores pregunta_id as SQL NULL, and the row is still
                  // inserted.
                  pStmt.setNull(8, Types.BIGINT);
                }
                else
                {
                  pStmtGetPreguntaIdFromDerbyId.setLong(1, Long.parseLong(data[8]));
                  // A lookup that finds no pregunta returns null, and such rows are skipped.
                  myIdLong = DerbyToMariaExporter.getIdFromDerby(pStmtGetPreguntaIdFromDerbyId);
                  if (myIdLong == null)
                  {
                      continue;
                  }
                  pStmt.setLong(8, myIdLong);
                }

                // Every placeholder is set again for each inserted row, so values bound before a
                // skip never reach the next insert.
                pStmt.setString(1, data[1]);
                pStmt.setString(2, data[2]);
                // valor passes through strRemoveSpacesAndGet0; column 0, the Derby id, is bound
                // last as derby_id.
                pStmt.setString(3, DerbyToMariaExporter.strRemoveSpacesAndGet0(data[3]));
                pStmt.setString(4, data[4]);
                pStmt.setString(5, data[5]);
                pStmt.setString(6, data[6]);
                pStmt.setString(9, data[0]);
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
            throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
        }
        finally
        {
            if (pStmtGetExamenIdFromDerbyId != null && !pStmtGetExamenIdFromDerbyId.isClosed()) pStmtGetExamenIdFromDerbyId.close();
            if (pStmtGetPreguntaIdFromDerbyId != null && !pStmtGetPreguntaIdFromDerbyId.isClosed()) pStmtGetPreguntaIdFromDerbyId.close();
            // Ensure resources are closed properly
            if (pStmt != null && !pStmt.isClosed()) pStmt.close();
            if (stmt  != null && !stmt .isClosed()) stmt .close();
        }

        return count;
    }
}
