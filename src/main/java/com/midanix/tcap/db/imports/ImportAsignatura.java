/*
 * Imports asignatura rows from a CSV and links each one to the centro whose derby_id matches the
 * row's source centro id. Both source ids are kept in derby_id and derby_centro_id columns, which
 * an ALTER TABLE adds at the start. Rows with an empty nombre or an unknown centro are skipped. A
 * codigo that is empty or already stored is given the first free numeric suffix, starting from 1.
 * Any SQLException becomes a FlywayException, after a rollback when isTest is set.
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

public class ImportAsignatura {

	public ImportAsignatura() {
	}

	/**
	 * CSV columns: 0 source id, 1 codigo, 2 nombre, 3 source centro id. Returns the number of rows
	 * inserted.
	 */
	public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
		PreparedStatement pStmt = null;
		PreparedStatement pStmtCountCodigo = null;
		PreparedStatement pStmtGetCentroIdFromDerbyId = null;
		Statement stmt = null;
		
	    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
	    int count = 0;
	    boolean isBatch = false;
	    
	    try {
			stmt = DerbyToMariaExporter.connection.createStatement();
			// Without IF NOT EXISTS, this fails when either column already exists. The import then
			// ends in a FlywayException, so it expects a table that has not been altered yet.
			stmt.executeUpdate("""
 ALTER TABLE asignatura
  ADD COLUMN derby_id bigint,
  ADD COLUMN derby_centro_id bigint
""");
			pStmt = DerbyToMariaExporter.connection.prepareStatement("""
     INSERT INTO asignatura (codigo, nombre, centro_id, derby_id, derby_centro_id)
     VALUES (?, ?, ?, ?, ?)
""");
			pStmtCountCodigo = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT count(codigo)
  FROM asignatura
 WHERE codigo = ?
""");
			pStmtGetCentroIdFromDerbyId = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT id
    FROM centro
   WHERE derby_id = ?
""");
	        String[] data;
	        Iterator<String[]> it = reader.iterator();
	        while (it.hasNext()) {
				data = it.next();
				if ("".equals(data[2])) {
					continue;
				}
				pStmtGetCentroIdFromDerbyId.setLong(1, Long.parseLong(data[3]));
				Long idCentro = null;
				if ((idCentro = DerbyToMariaExporter.getIdFromDerby(pStmtGetCentroIdFromDerbyId)) == null) {
					continue;
				}
				pStmt.setLong(3, idCentro);
				pStmt.setString(1, data[1]);
				pStmt.setString(2, data[2]);
				// Both source ids are bound as the raw CSV text. Parameter 5 is the same text that
				// was parsed for the centro lookup.
				pStmt.setString(4, data[0]);
				pStmt.setString(5, data[3]);
				count++;

				// On collision, append the first free numeric suffix
	 			pStmtCountCodigo.setString(1, data[1]);
				// Example: codigo "MAT" is taken. The loop tries "MAT1", leaving i at 2; if that
				// is free, --i restores 1 and "MAT1" is stored, otherwise it goes on to "MAT2". An
				// empty codigo yields "1".
				if (DerbyToMariaExporter.countIsData(pStmtCountCodigo) || "".equals(data[1]) || data[1] == null) {
					int i = 1;
					do {
	 					pStmtCountCodigo.setString(1, data[1] + i++);
	              	} while (DerbyToMariaExporter.countIsData(pStmtCountCodigo));
					pStmt.setString(1, data[1] + --i);
		        }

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
			if (pStmtCountCodigo != null && !pStmtCountCodigo.isClosed()) {
				pStmtCountCodigo.close();
			}
			if (pStmtGetCentroIdFromDerbyId != null && !pStmtGetCentroIdFromDerbyId.isClosed()) {
				pStmtGetCentroIdFromDerbyId.close();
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
