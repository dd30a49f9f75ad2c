/*
 * Imports asignar_error rows from a CSV. Each row's optional alumno and nota source ids, and its
 * required examen source id, are resolved to current ids through derby_id lookups. An empty alumno
 * or nota column stores NULL in the matching foreign keys. A non-empty column that resolves to
 * nothing skips the row. The curso is not read from the CSV but taken from the curso_id of the
 * nota matched by the same source id. No derby_id column is added to asignar_error. Any
 * SQLException becomes a FlywayException, after a rollback when isTest is set.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class ImportAsignarError {

	public ImportAsignarError() {
	}

	/**
	 * CSV columns: 1 dni, 2 identificador, 3 mensaje, 4 source alumno id (may be empty), 5 source
	 * nota id (may be empty), 6 source examen id. Column 0 is not read. Returns the number of rows
	 * inserted.
	 */
	public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
		PreparedStatement pStmt = null;
		PreparedStatement pStmtGetExamenIdFromDerbyId = null;
		PreparedStatement pStmtGetNotaIdFromDerbyId = null;
		PreparedStatement pStmtGetCursoIdFromNotaId = null;
		PreparedStatement pStmtGetAlumnoIdFromDerbyId = null;

	    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
	    int count = 0;
	    boolean isBatch = false;
	    
	    try {
			pStmt = DerbyToMariaExporter.connection.prepareStatement("""
     INSERT INTO asignar_error (dni, identificador, mensaje,
             alumno_id, curso_id, nota_id, examen_id
     )
     VALUES (?, ?, ?, ?, ?, ?, ?)
""");
			pStmtGetExamenIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement("""
    SELECT e.id
      FROM examen e
     WHERE e.derby_id = ?
""");
			pStmtGetNotaIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement("""
    SELECT n.id
      FROM nota n
     WHERE n.derby_id = ?
""");
			pStmtGetAlumnoIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement("""
    SELECT a.id
      FROM alumno a
     WHERE a.derby_id = ?
""");
			pStmtGetCursoIdFromNotaId = DerbyToMariaExporter.connection.prepareStatement("""
    SELECT n.curso_id
      FROM nota n
     WHERE n.derby_id = ?
""");
	        String[] data;
	        // idAlumno serves as a holder for every resolved id in turn: alumno, curso, nota and
	        // examen. Its value is an alumno id only until parameter 4 is bound.
	        Long idAlumno = null;
	        Iterator<String[]> it = reader.iterator();
	        while (it.hasNext()) {
				data = it.next();

				idAlumno = null;
				if (data[4].length() != 0) {
					// Derby id of the alumno, mapped if it was merged into another one
					idAlumno = DerbyToMariaExporter.getAlumnoId(Long.parseLong(data[4]));
					if (idAlumno == null) {
						idAlumno = Long.parseLong(data[4]);
					}
					pStmtGetAlumnoIdFromDerbyId.setLong(1, idAlumno);
					if ((idAlumno = DerbyToMariaExporter.getIdFromDerby(pStmtGetAlumnoIdFromDerbyId)) == null) {
						continue;
					}
					pStmt.setLong(4, idAlumno);
				} else {
					pStmt.setNull(4, Types.BIGINT);
				}

				idAlumno = null;
				if (data[5].length() != 0) {
					// data[5] is a nota source id, used here to fetch that nota's curso_id. An
					// empty column therefore makes both curso_id and nota_id NULL.
					pStmtGetCursoIdFromNotaId.setLong(1, Long.parseLong(data[5]));
					if ((idAlumno = DerbyToMariaExporter.getIdFromDerby(pStmtGetCursoIdFromNotaId)) == null) {
						continue;
					}
					pStmt.setLong(5, idAlumno);
				} else {
					pStmt.setNull(5, Types.BIGINT);
				}

				idAlumno = null;
				if (data[5].length() != 0) {
					pStmtGetNotaIdFromDerbyId.setLong(1, Long.parseLong(data[5]));
					if ((idAlumno = DerbyToMariaExporter.getIdFromDerby(pStmtGetNotaIdFromDerbyId)) == null) {
						continue;
					}
					pStmt.setLong(6, idAlumno);
				} else {
					pStmt.setNull(6, Types.BIGINT);
				}

				// The examen column is parsed without an empty check. An empty value raises a
				// NumberFormatException, which the SQLException catch below does not handle.
				pStmtGetExamenIdFromDerbyId.setLong(1, Long.parseLong(data[6]));
				if ((idAlumno = DerbyToMariaExporter.getIdFromDerby(pStmtGetExamenIdFromDerbyId)) == null) {
					continue;
				}
				pStmt.setLong(7, idAlumno);

				// The text columns are bound after every lookup that can skip the row.
				pStmt.setString(1, data[1]);
				pStmt.setString(2, data[2]);
				pStmt.setString(3, data[3]);

				count++;

				pStmt.execute();
			}
			// The method commits only in test mode; otherwise it issues no commit of its own.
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
			// Closes all five statements. The null checks cover a failure before a statement was
			// created.
			if (pStmtGetCursoIdFromNotaId != null && !pStmtGetCursoIdFromNotaId.isClosed()) {
				pStmtGetCursoIdFromNotaId.close();
			}
			if (pStmtGetAlumnoIdFromDerbyId != null && !pStmtGetAlumnoIdFromDerbyId.isClosed()) {
				pStmtGetAlumnoIdFromDerbyId.close();
			}
			if (pStmtGetNotaIdFromDerbyId != null && !pStmtGetNotaIdFromDerbyId.isClosed()) {
				pStmtGetNotaIdFromDerbyId.close();
			}
			if (pStmtGetExamenIdFromDerbyId != null && !pStmtGetExamenIdFromDerbyId.isClosed()) {
				pStmtGetExamenIdFromDerbyId.close();
			}
			if (pStmt != null && !pStmt.isClosed()) {
				pStmt.close();
			}
		}
		
		return count;
	}
}
