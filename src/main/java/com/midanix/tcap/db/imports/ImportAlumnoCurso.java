/*
 * Links alumnos to cursos by inserting CSV rows into alumno_curso. Each row's source alumno and
 * curso ids are translated, through their derby_id columns, into the ids already stored in alumno
 * and curso. The alumno source id first passes through getAlumnoId. A row is skipped when its
 * alumno or curso cannot be found or when the pair is already linked. The alumno's stored
 * observaciones are added to the row's own observaciones. Any SQLException becomes a
 * FlywayException, after a rollback when isTest is set.
 */
package com.midanix.tcap.db.imports;

import com.midanix.components.misc.Misc;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class ImportAlumnoCurso {

	public ImportAlumnoCurso() {
	}

	/**
	 * CSV columns: 0 source id of the link, 1 source alumno id, 2 source curso id, 3
	 * observaciones. Returns how many links were inserted.
	 */
	public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
		PreparedStatement pStmt = null;
		PreparedStatement pStmtGetAlumnoIdFromDerbyId = null;
		PreparedStatement pStmtGetAlumnoObservacionesFromDerbyId = null;
		PreparedStatement pStmtGetCursoIdFromDerbyId = null;
		PreparedStatement pStmtCountAlumnoCurso = null;
		Statement stmt = null;
		
	    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
	    int count = 0;
	    boolean isBatch = false;
	    
	    try {
			stmt = DerbyToMariaExporter.connection.createStatement();
			// derby_id is added before any INSERT writes it, and IF NOT EXISTS tolerates a table
			// that already has the column.
			stmt.executeUpdate("""
  ALTER TABLE alumno_curso
  ADD COLUMN IF NOT EXISTS derby_id bigint
""");
			pStmt = DerbyToMariaExporter.connection.prepareStatement("""
  INSERT INTO alumno_curso (alumno_id, curso_id, observaciones, derby_id)
  VALUES (?, ?, ?, ?)
""");
			pStmtGetAlumnoIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT id
    FROM alumno
   WHERE derby_id = ?
""");
			pStmtGetAlumnoObservacionesFromDerbyId = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT observaciones
    FROM alumno
   WHERE derby_id = ?
""");
			pStmtGetCursoIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT id
    FROM curso
   WHERE derby_id = ?
""");
			pStmtCountAlumnoCurso = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT count(alumno_id)
    FROM alumno_curso
   WHERE alumno_id = ?
     AND curso_id = ?
""");
	        String[] data;
	        Long idAlumno = null;
	        Iterator<String[]> it = reader.iterator();
	        while (it.hasNext()) {
				data = it.next();
				// Derby id of the alumno, mapped if it was merged into another one
				idAlumno = DerbyToMariaExporter.getAlumnoId(Long.parseLong(data[1]));
				if (idAlumno == null) {
					idAlumno = Long.parseLong(data[1]);
				}
				// The lookup is by derby_id, so the source id, remapped or not, must match an
				// alumno imported earlier. A null result skips the row before the curso is looked
				// at.
				pStmtGetAlumnoIdFromDerbyId.setLong(1, idAlumno);
				Long myIdLong;
				if ((myIdLong = DerbyToMariaExporter.getIdFromDerby(pStmtGetAlumnoIdFromDerbyId)) == null) {
					continue;
				}
				// Parameters are bound as soon as each value is known. A row skipped later leaves
				// some of them set, but every executed row rebinds all four insert parameters and
				// both count parameters first.
				pStmtCountAlumnoCurso.setLong(1, myIdLong);
				pStmt.setLong(1, myIdLong);
				pStmtGetAlumnoObservacionesFromDerbyId.setLong(1, idAlumno);
				String myObservaciones = DerbyToMariaExporter.getStringFromDerby(pStmtGetAlumnoObservacionesFromDerbyId);
				// When the alumno has non-empty observaciones, the row text, a newline and the
				// alumno text are passed to Misc.buildString. When the alumno text is null or
				// empty, the row text is stored as is.
				if (myObservaciones != null && myObservaciones.length() > 0) {
					pStmt.setString(3,
							Misc.buildString(data[3], "\n", myObservaciones));
				} else {
					pStmt.setString(3, data[3]);
				}
				pStmtGetCursoIdFromDerbyId.setLong(1, Long.parseLong(data[2]));
				if ((myIdLong = DerbyToMariaExporter.getIdFromDerby(pStmtGetCursoIdFromDerbyId)) == null) {
					continue;
				}
				pStmtCountAlumnoCurso.setLong(2, myIdLong);
				// Also sees pairs inserted earlier in this loop, so a pair the CSV repeats is
				// inserted only once by this run.
				if (DerbyToMariaExporter.countIsData(pStmtCountAlumnoCurso)) {
					continue;
				}

				pStmt.setLong(2, myIdLong);
				pStmt.setLong(4, Long.parseLong(data[0]));
				count++;

				pStmt.execute();
			}
			// The method commits only in test mode. Other runtime exceptions, such as a
			// NumberFormatException from an id column, propagate unchanged and without rollback.
			if (DerbyToMariaExporter.isTest) {
				DerbyToMariaExporter.connection.commit();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if (DerbyToMariaExporter.isTest) {
				if (DerbyToMariaExporter.connection != null) {
					DerbyToMariaExporter.connection.rollback();
				}
			}
	      	throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
		} finally {
			// Closes all six statements. The null checks cover a failure before a statement was
			// created.
			if (pStmtGetAlumnoIdFromDerbyId != null && !pStmtGetAlumnoIdFromDerbyId.isClosed()) {
				pStmtGetAlumnoIdFromDerbyId.close();
			}
			if (pStmtGetAlumnoObservacionesFromDerbyId != null && !pStmtGetAlumnoObservacionesFromDerbyId.isClosed()) {
				pStmtGetAlumnoObservacionesFromDerbyId.close();
			}
			if (pStmtGetCursoIdFromDerbyId != null && !pStmtGetCursoIdFromDerbyId.isClosed()) {
				pStmtGetCursoIdFromDerbyId.close();
			}
			if (pStmtCountAlumnoCurso != null && !pStmtCountAlumnoCurso.isClosed()) {
				pStmtCountAlumnoCurso.close();
			}
			if (pStmt != null && !pStmt.isClosed()) {
				pStmt.close();
			}
			if (stmt != null && !stmt.isClosed()) {
				stmt.close();
			}
		}
		
		return count;
	}
}
