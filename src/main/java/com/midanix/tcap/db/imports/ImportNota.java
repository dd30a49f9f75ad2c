/*
 * Imports nota rows from a Derby CSV export, turning each row's Derby references into new examen,
 * curso and alumno ids before inserting. It first adds derby_* columns to nota, then per row finds
 * the examen by derby_tarea_id, and both curso and alumno through the alumno_curso row whose
 * derby_id matches the same CSV column. Any failed lookup skips the row. Inserts run one by one,
 * and the Derby ids are kept in the new columns.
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

public class ImportNota
{
    /**
     * Returns how many nota rows were inserted; skipped rows are not counted.
     * examen.derby_tarea_id and alumno_curso.derby_id must be filled before this runs.
     */
    public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException
    {
        PreparedStatement pStmt = null;
        PreparedStatement pStmtGetExamenIdFromDerbyId = null;
        PreparedStatement pStmtGetCursoIdFromDerbyId = null;
        PreparedStatement pStmtGetAlumnoIdFromDerbyId = null;
        Statement stmt = null;
        final List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
        int count = 0;
        final boolean isBatch = false;

        try
        {
            stmt = DerbyToMariaExporter.connection.createStatement();
            // IF NOT EXISTS lets the import run against a table that already has these columns
            // instead of failing.
            stmt.executeUpdate(" ALTER TABLE nota\n" +
                               "  ADD COLUMN IF NOT EXISTS derby_alumno_asignatura_id bigint,\n" +
                               "  ADD COLUMN IF NOT EXISTS derby_tarea_id bigint,\n" +
                               "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

            pStmt = DerbyToMariaExporter.connection.prepareStatement(
                "     INSERT INTO nota (codigo_barras, nota, examen_id, curso_id, alumno_id,\n" +
                "      derby_alumno_asignatura_id, derby_tarea_id, derby_id)\n" +
                "     VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n");
            pStmtGetExamenIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "  SELECT e.id\n" +
                "    FROM examen e\n" +
                "   WHERE e.derby_tarea_id = ?\n");
            // Column 1 is a Derby id matched against alumno_curso.derby_id, and the join yields
            // that enrolment's curso.
            pStmtGetCursoIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "    SELECT c.id\n" +
                "      FROM curso c\n" +
                "INNER JOIN alumno_curso ac\n" +
                "        ON ac.curso_id = c.id\n" +
                "     WHERE ac.derby_id = ?\n");
            pStmtGetAlumnoIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement(
                "    SELECT a.id\n" +
                "      FROM alumno a\n" +
                "INNER JOIN alumno_curso ac\n" +
                "        ON ac.alumno_id = a.id\n" +
                "     WHERE ac.derby_id = ?\n");

            // Loop through the data and add to the prepared statement
            for(final Iterator<String[]> it= reader.iterator(); it.hasNext();)
            {
                final String[] data = it.next();

                // Column 2 is the Derby tarea id; a non-numeric value throws
                // NumberFormatException, which is not caught here.
                pStmtGetExamenIdFromDerbyId.setLong(1, Long.parseLong(data[2]));
                Long myIdLong = DerbyToMariaExporter.getIdFromDerby(pStmtGetExamenIdFromDerbyId);
                // Parameters 3 to 5 are set as each lookup succeeds; a skipped row may leave some
                // of them set, but the next inserted row overwrites all eight before execute.
                if (myIdLong == null)
                {
                    continue;
                }
                pStmt.setLong(3, myIdLong);

                pStmtGetCursoIdFromDerbyId.setLong(1, Long.parseLong(data[1]));
                myIdLong = DerbyToMariaExporter.getIdFromDerby(pStmtGetCursoIdFromDerbyId);
                if (myIdLong == null)
                {
                    continue;
                }
                pStmt.setLong(4, myIdLong);

                // The same column 1 value is reused, so one alumno_curso row supplies both
                // curso_id and alumno_id.
                pStmtGetAlumnoIdFromDerbyId.setLong(1, Long.parseLong(data[1]));
                final Long myIdLong2 = DerbyToMariaExporter.getIdFromDerby(pStmtGetAlumnoIdFromDerbyId);
                if (myIdLong2 == null)
                {
                    continue;
                }
                pStmt.setLong(5, myIdLong2);

                pStmt.setString(1, data[3]);
                // The nota value goes through strRemoveSpacesAndGet0 before being bound.
                pStmt.setString(2, DerbyToMariaExporter.strRemoveSpacesAndGet0(data[4]));
                // Columns 1 and 2 are bound as text into the bigint derby columns, while column 0
                // is parsed to a long for derby_id.
                pStmt.setString(6, data[1]);
                pStmt.setString(7, data[2]);
                pStmt.setLong(8, Long.parseLong(data[0]));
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
            throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
        }
        finally
        {
            if (pStmtGetAlumnoIdFromDerbyId != null && !pStmtGetAlumnoIdFromDerbyId.isClosed()) pStmtGetAlumnoIdFromDerbyId.close();
            if (pStmtGetCursoIdFromDerbyId != null && !pStmtGetCursoIdFromDerbyId.isClosed()) pStmtGetCursoIdFromDerbyId.close();
            if (pStmtGetExamenIdFromDerbyId != null && !pStmtGetExamenIdFromDerbyId.isClosed()) pStmtGetExamenIdFromDerbyId.close();
            // Ensure resources are closed properly
            if (pStmt != null && !pStmt.isClosed()) pStmt.close();
            if (stmt  != null && !stmt .isClosed()) stmt .close();
        }

        return count;
    }
}
