/*
 * Copies image bytes for exam answers into rex_imagen, keyed by the respuesta_en_examen id found
 * through the CSV's Derby id. Columns 1 and 2 each name a region of a binary file as a file name
 * followed by offset.length. Those regions are read with FileMisc.readDataFromBinaryFile and
 * stored as imagen and original. When one length is -1, the other region's bytes fill both
 * columns. Rows with an unknown Derby id are skipped and not counted.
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

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.connection;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.getIdFromDerby;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.getReader;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.isTest;
import static com.midanix.tcap.db.imports.DerbyToMariaExporter.nthOccurrenceFromLast;

@Deprecated
public class ImportRespuestaEnExamenImagen
{
  // ---------------------------------------------------------------------------

  public int doImport(final String csvFilePath)
    throws IOException, SQLException, CsvException
  {
    PreparedStatement pStmt                      = null;
    PreparedStatement pStmtGetPreguntaIdFromDerbyId = null;

    // Get CSV file contents
    List<String[]> reader = getReader(csvFilePath);

    Long orNull;
    String[] data;
    String imgFilename;
    int index;
    byte[] bytes;

    int count = 0;
    boolean isBatch = false;
    int offsetImg, offsetOrig;
    // Overwritten by parsing on every row that passes the lookup.
    int lengthImg = -1;
    int lengthOrig = -1;

    try
    {
      pStmt = connection.prepareStatement
      (
              """
              INSERT INTO rex_imagen (id, imagen, original)
                   VALUES (?, ?, ?)
              """
      );

      pStmtGetPreguntaIdFromDerbyId = connection.prepareStatement
      (
              """
                SELECT id
                  FROM respuesta_en_examen
                 WHERE derby_id = ?
              """
      );

      Iterator<String[]> it = reader.iterator();

      while (it.hasNext())
      {
        data = it.next();
        pStmtGetPreguntaIdFromDerbyId.setLong(1, Long.parseLong(data[0]));
        orNull = getIdFromDerby(pStmtGetPreguntaIdFromDerbyId);
        if (orNull == null)
          continue;

        // The answer's target id is reused as rex_imagen's own id.
        pStmt.setLong   (1, orNull);

        // index splits data[1] into the file name before it and the offset.length text after it.
        index = nthOccurrenceFromLast(data[1], ".", 2);
        imgFilename = data[1].substring(0, index);

        // Example: text after index reading "120.45/" gives offsetImg 120 and lengthImg 45. The
        // slash is removed before the length is parsed.
        offsetImg   = Integer.parseInt(data[1].substring(index + 1).split("\\.")[0]);
        lengthImg  = Integer.parseInt(data[1].substring(index + 1).split("\\.")[1].replace("/", ""));

        // data[2] is cut at the index found in data[1], so its offset.length text must start at
        // that same position.
        lengthOrig = Integer.parseInt(data[2].substring(index + 1).split("\\.")[1].replace("/", ""));

        // When both lengths are -1 the loop ends, and no later row is imported.
        if (lengthImg == -1 && lengthOrig == -1)
          break;

        if (lengthImg != -1)
        {
          bytes = FileMisc.readDataFromBinaryFile(imgFilename, offsetImg, lengthImg);
          pStmt.setBytes(2, bytes);
        }

        // With no original region, the display region is read again for the original column.
        if (lengthOrig == -1)
        {
          bytes = FileMisc.readDataFromBinaryFile(imgFilename, offsetImg, lengthImg);
          pStmt.setBytes(3, bytes);
        }
        else
        {
          offsetOrig   = Integer.parseInt(data[2].substring(index + 1).split("\\.")[0]);
          bytes = FileMisc.readDataFromBinaryFile(imgFilename, offsetOrig, lengthOrig);
          pStmt.setBytes(3, bytes);

          // With no display region, the original bytes fill both columns.
          if (lengthImg == -1)
            pStmt.setBytes(2, bytes);
        }

        ++count;

        pStmt.execute();
      }

      if (isTest)
        connection.commit();

      return count;
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      // Rollback if error
      if (isTest && connection != null)
        connection.rollback();

      throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }
    finally
    {
      // Close statements
      if (pStmtGetPreguntaIdFromDerbyId != null && !pStmtGetPreguntaIdFromDerbyId.isClosed())
        pStmtGetPreguntaIdFromDerbyId.close();

      if (pStmt != null && !pStmt.isClosed())
        pStmt.close();
    }
  }

  // ---------------------------------------------------------------------------
}
