/*
 * Rewrites each modelo_de_examen row's serialized configuracion so that its question and answer
 * ids point at the new tables instead of the Derby ones. For each CSV row it reads a byte slice
 * from a LOB file and deserializes it under an allowlist filter into the old Configuracion type.
 * It then translates every pregunta and respuesta id through derby_id lookups on
 * pregunta_en_examen and respuesta_en_examen, and writes the reserialized new Configuracion back
 * by derby_id. Those two tables must already carry derby_id values, and the column is made a
 * non-null longblob at the end.
 */
package com.midanix.tcap.db.imports;

import com.midanix.base.tool.FileMisc;
import com.mirira.gex.model.type.Configuracion;
import com.opencsv.exceptions.CsvException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.springframework.util.SerializationUtils;

public class ImportModeloExamenConfiguracion
{
    /**
     * Deserialization allowlist: only com.mirira.gex classes and plain java.lang, java.util and
     * java.math types may be read; anything else is rejected by the trailing !*.
     */
    private static final ObjectInputFilter CONFIGURACION_FILTER = ObjectInputFilter.Config.createFilter(
        "com.mirira.gex.**;java.lang.*;java.util.*;java.math.*;!*");

    /**
     * Returns the number of rows whose configuracion was updated; rows with a non-numeric id or a
     * -1 length are not counted. SQL errors roll back in test mode and leave as FlywayException,
     * while IO failures, including a class refused by the filter, propagate as IOException.
     */
    public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException
    {
        PreparedStatement pStmt = null;
        PreparedStatement pStmtGetPreguntaIdFromDerbyId = null;
        PreparedStatement pStmtGetRespuestaIdFromDerbyId = null;
        List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
        int count = 0;
        final boolean isBatch = false;

        try
        {
            // SQL statement for updating data
            pStmt = DerbyToMariaExporter.connection.prepareStatement(
                "UPDATE modelo_de_examen SET configuracion = ?\n" +
                "     WHERE derby_id = ?\n");

            pStmtGetPreguntaIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "  SELECT id\n" +
                "    FROM pregunta_en_examen\n" +
                "   WHERE derby_id = ?\n");
            pStmtGetRespuestaIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "  SELECT id\n" +
                "    FROM respuesta_en_examen\n" +
                "   WHERE derby_id = ?\n");

            // offset, length and bytes live outside the loop but are reassigned for every row that
            // reaches them.
            int offset = 0;
            int length = -1;
            byte[] bytes = null;

            // Loop through the data and add to the prepared statement
            for(Iterator<String[]> it= reader.iterator(); it.hasNext();)
            {
                String[] data = it.next();

              try
              {
                // Column 0 holds the Derby id used in the WHERE clause; a value that doesn't parse
                // as a long skips the row before any file is read.
                Long myIdLong = Long.parseLong(data[0]);
                pStmt.setLong(2, myIdLong);
              }
              catch (NumberFormatException e)
              {
                continue;
              }

              // split "<file>.<offset>.<length>/"
              final int index = DerbyToMariaExporter.nthOccurrenceFromLast(data[1], ".", 2);
              // Example: for "f.7.12/" with index at the dot before the offset, lobFilename is
              // "f", the rest "7.12/" splits into "7" and "12/", and stripping the slash gives
              // offset 7 and length 12.
              final String lobFilename = data[1].substring(0, index);
              offset = Integer.parseInt(data[1].substring(index+1).split("\\.")[0]);
              length = Integer.parseInt(data[1].substring(index+1).split("\\.")[1].replace("/", ""));

              // configuracion can be NULL
              if (length == -1)
              {
                // The row is skipped and not counted, so its configuracion is left as it is.
                continue;
              }
              else
              {
                bytes = FileMisc.readDataFromBinaryFile(lobFilename, offset, length);
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
                // The filter must be set before readObject; a class outside the allowlist makes
                // readObject throw an InvalidClassException.
                in.setObjectInputFilter(CONFIGURACION_FILTER);
                final Configuracion cfgOld = (Configuracion) in.readObject();
                in.close();

                // Only the TOTAL value is carried over through the constructor; the id collections
                // are set below once translated.
                final com.midanix.tcap.db.type.Configuracion cfg = new com.midanix.tcap.db.type.Configuracion(cfgOld.getTOTAL());
                
                // CONVERT DERBY pregunta_id TO MARIADB pregunta_en_examen.id => setPreguntasEnExamenes(Long[])
                Long[] ps = cfgOld.getPreguntas();
                // Ids are translated in place in the old object's array, and null entries are left
                // untouched.
                for (int i = 0; i < ps.length; i++)
                {
                  final Long p = ps[i];
                  if (p != null)
                  {
                    pStmtGetPreguntaIdFromDerbyId.setLong(1, p);
                    final Long myNewP = DerbyToMariaExporter.getIdFromDerby(pStmtGetPreguntaIdFromDerbyId);
                    ps[i] = myNewP;
                  }
                }
                cfg.setPreguntasEnExamenes(ps);

                // CONVERT DERBY pregunta_id TO MARIADB pregunta_en_examen.id => setRespuestasEnExamenes(Map<Long,Long[]>)
                // CONVERT DERBY respuesta_id TO MARIADB respuesta_en_examen.id => setRespuestasEnExamenes(Map<Long,Long[]>)
                Map<Long,Long[]> map = cfgOld.getRespuestas();
                // A new map is needed because the keys change from Derby ids to new
                // pregunta_en_examen ids, while the answer arrays are rewritten in place and
                // reused as values. Example: an entry 5 -> [9, 10] becomes newId(5) -> [newId(9),
                // newId(10)] through the two lookups.
                Map<Long,Long[]> mapNew = new HashMap<Long,Long[]>(map.size());
                for (Map.Entry<Long,Long[]> entry : map.entrySet())
                {
                  final Long p = entry.getKey();
                  pStmtGetPreguntaIdFromDerbyId.setLong(1, p);
                  final Long myNewP = DerbyToMariaExporter.getIdFromDerby(pStmtGetPreguntaIdFromDerbyId);
                  Long[] rs = entry.getValue();
                  for (int i = 0; i < rs.length; i++)
                  {
                    final Long r = rs[i];
                    // Unlike the preguntas loop there is no null check here, so every answer id in
                    // the array must be non-null.
                    pStmtGetRespuestaIdFromDerbyId.setLong(1, r);
                    final Long myNewR = DerbyToMariaExporter.getIdFromDerby(pStmtGetRespuestaIdFromDerbyId);
                    rs[i] = myNewR;
                  }
                  mapNew.put(myNewP, rs);
                }
                cfg.setRespuestasEnExamenes(mapNew);

                // Spring's SerializationUtils uses standard Java serialization, so the stored
                // bytes now hold a com.midanix.tcap.db.type.Configuracion.
                bytes = SerializationUtils.serialize(cfg);
                pStmt.setBytes(1, bytes);
                ++count;
                // Updates run one at a time rather than in a batch; count is raised first, but a
                // failing execute throws out of the method anyway.
                pStmt.execute();
                bytes = null;
              }
            }//loop

            // This runs after the loop so the column definition changes only once every row has
            // been rewritten.
            final Statement stmt = DerbyToMariaExporter.connection.createStatement();
            stmt.executeUpdate("ALTER TABLE modelo_de_examen\n" +
                               "    CHANGE COLUMN configuracion configuracion longblob NOT NULL\n");
            stmt.close();

            // Outside test mode nothing is committed here.
            if (DerbyToMariaExporter.isTest)
            {
                // Commit the transaction
                DerbyToMariaExporter.connection.commit();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            if (DerbyToMariaExporter.isTest && DerbyToMariaExporter.connection != null)
            {
                    DerbyToMariaExporter.connection.rollback();
            }
            // The message is prefixed with this class's simple name so the failing import can be
            // told apart.
            throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the three prepared statements whether the loop ended
            // normally or by an exception.
            if (pStmtGetPreguntaIdFromDerbyId != null && !pStmtGetPreguntaIdFromDerbyId.isClosed()) pStmtGetPreguntaIdFromDerbyId.close();
            if (pStmtGetRespuestaIdFromDerbyId != null && !pStmtGetRespuestaIdFromDerbyId.isClosed()) pStmtGetRespuestaIdFromDerbyId.close();
            // Ensure resources are closed properly
            if (pStmt                          != null && !pStmt.isClosed()) pStmt.close();
        }

        return count;
    }
}
