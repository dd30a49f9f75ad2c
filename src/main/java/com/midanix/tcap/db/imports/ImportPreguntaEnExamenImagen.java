/*
 * Fills prex_imagen from a Derby CSV export, keyed by the new pregunta_en_examen id found through
 * the Derby id in column 0. Columns 1 and 2 point to slices of a LOB file for the image and its
 * original. Each present slice is read and bound, and when only one is present the same bytes fill
 * both columns. The class is marked deprecated.
 */
package com.midanix.tcap.db.imports;

import com.midanix.base.tool.FileMisc;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

@Deprecated
public class ImportPreguntaEnExamenImagen
{
    /**
     * Returns the number of rows inserted; rows whose pregunta_en_examen is not found are skipped
     * and not counted.
     */
    public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException
    {
        PreparedStatement pStmt = null;
        PreparedStatement pStmtGetPreguntaIdFromDerbyId = null;
        final List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
        int count = 0;
        final boolean isBatch = false;

        try
        {
            pStmt = DerbyToMariaExporter.connection.prepareStatement(
                "INSERT INTO prex_imagen (id, imagen, original)\n" +
                "     VALUES (?, ?, ?)\n");
            pStmtGetPreguntaIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "  SELECT id\n" +
                "    FROM pregunta_en_examen\n" +
                "   WHERE derby_id = ?\n");

            // offset is shared by the two slices and is later overwritten with the original's
            // offset, so the image slice must be read first.
            int offset = 0;
            int length = -1;
            int lengthOriginal = -1;

            // Loop through the data and add to the prepared statement
            for(final Iterator<String[]> it= reader.iterator(); it.hasNext();)
            {
                final String[] data = it.next();

                // Column 0 must parse as a long, and the lookup needs ImportPreguntaEnExamen to
                // have run.
                pStmtGetPreguntaIdFromDerbyId.setLong(1, Long.parseLong(data[0]));
                final Long myIdLong = DerbyToMariaExporter.getIdFromDerby(pStmtGetPreguntaIdFromDerbyId);
                if (myIdLong == null)
                {
                    continue;
                }
                // The prex_imagen id is the pregunta_en_examen id itself, not a generated key.
                pStmt.setLong(1, myIdLong);

                // split "<file>.<offset>.<length>/"
                final int index = DerbyToMariaExporter.nthOccurrenceFromLast(data[1], ".", 2);
                // Both slices are read from the file named in column 1.
                final String imgFilename = data[1].substring(0, index);
                offset = Integer.parseInt(data[1].substring(index+1).split("\\.")[0]);
                length = Integer.parseInt(data[1].substring(index+1).split("\\.")[1].replace("/", ""));
                lengthOriginal = Integer.parseInt(data[2].substring(index+1).split("\\.")[1].replace("/", ""));

                // imagen/original can be NULL
                if (length == -1 && lengthOriginal == -1)
                {
                  // When both lengths are -1, break ends the whole loop here, so no later CSV row
                  // is imported.
                  break;
                }

                if (length != -1)
                {
                  final byte[] bytes = FileMisc.readDataFromBinaryFile(imgFilename, offset, length);
                  pStmt.setBytes(2, bytes);
                }

                // With no separate original, the original column gets the image slice's bytes.
                if (lengthOriginal == -1)
                {
                  final byte[] bytes = FileMisc.readDataFromBinaryFile(imgFilename, offset, length);
                  pStmt.setBytes(3, bytes);
                }
                else
                {
                  // The original's offset replaces the image offset only after the image slice has
                  // been read above.
                  offset = Integer.parseInt(data[2].substring(index+1).split("\\.")[0]);
                  final byte[] bytes = FileMisc.readDataFromBinaryFile(imgFilename, offset, lengthOriginal);
                  pStmt.setBytes(3, bytes);
                  // With no image slice, the original bytes fill both columns.
                  if (length == -1)
                  {
                    pStmt.setBytes(2, bytes);
                  }
                }
                ++count;

                pStmt.execute();
            }//loop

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
            if (pStmtGetPreguntaIdFromDerbyId != null && !pStmtGetPreguntaIdFromDerbyId.isClosed()) pStmtGetPreguntaIdFromDerbyId.close();
            // Ensure resources are closed properly
            if (pStmt                         != null && !pStmt.isClosed()) pStmt.close();
        }

        return count;
    }
}
