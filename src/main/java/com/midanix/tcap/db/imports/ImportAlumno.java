/*
 * Reads alumno rows from a CSV through DerbyToMariaExporter.getReader and inserts each one into
 * the alumno table on the shared DerbyToMariaExporter.connection. The row's source id is kept in a
 * derby_id column, which is added first if it is absent. Rows with neither correo nor nombre are
 * skipped, as are rows whose source id getAlumnoId already resolves. A niu or correo that is empty
 * or already stored is written as NULL. Any failure is rethrown as a FlywayException, after a
 * rollback when isTest is set.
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

public class ImportAlumno {

	public ImportAlumno() {
	}

	/**
	 * Returns the number of rows inserted. count is raised just before each execute, and a failing
	 * execute throws instead of returning, so the count only covers rows that went through.
	 */
	public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
		PreparedStatement pStmt = null;
		PreparedStatement pStmtCountNiu = null;
		PreparedStatement pStmtCountEmail = null;
		Statement stmt = null;
	
	    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
	    int count = 0;
	    boolean isBatch = false;
	    
	    try {
	    	pStmt = DerbyToMariaExporter.connection.prepareStatement("""
INSERT INTO alumno (dni, apellidos, correo, es_enviar_correo,
                    identificador, movil, niu, nombre, observaciones,
                    sexo, derby_id)
     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
""");
			pStmtCountNiu = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT count(niu)
    FROM alumno
   WHERE niu = ?
""");
			pStmtCountEmail = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT count(correo)
    FROM alumno
   WHERE correo = ?
""");

			stmt = DerbyToMariaExporter.connection.createStatement();
			// IF NOT EXISTS lets the import run against a table that already has derby_id.
			stmt.executeUpdate("""
 ALTER TABLE alumno
 ADD COLUMN IF NOT EXISTS derby_id bigint
""");

	        String[] data;
	        Iterator<String[]> it = reader.iterator();
	        while (it.hasNext()) {
				data = it.next();
				// Skip rows without correo and nombre, and rows already imported
				if ("".equals(data[2]) && "".equals(data[5]) || 
					DerbyToMariaExporter.getAlumnoId(Long.parseLong(data[0])) != null) {
					continue;
				}
				// CSV column layout: 0 source id, 1 apellidos, 2 correo, 3 movil, 4 niu, 5 nombre,
				// 6 observaciones, 7 sexo, 8 es_enviar_correo, 9 identificador (parsed as int), 10
				// dni.
				pStmt.setString(1, data[10]);
				pStmt.setString(2, data[1]);
				pStmt.setString(3, data[2]);
				pStmt.setString(4, data[8]);
				pStmt.setInt(5, Integer.parseInt(data[9]));
				pStmt.setString(6, data[3]);
				pStmt.setString(7, data[4]);
				pStmt.setString(8, data[5]);
				pStmt.setString(9, data[6]);
				pStmt.setString(10, data[7]);
				pStmt.setLong(11, Long.parseLong(data[0]));
				count++;

				// Duplicate or empty niu / correo are stored as NULL
	 			pStmtCountNiu.setString(1, data[4]);
				// The count also sees rows inserted earlier in this loop. So when two rows share
				// niu "123", the first keeps it and the second gets NULL. The correo check below
				// works the same way.
				if (DerbyToMariaExporter.countIsData(pStmtCountNiu) || "".equals(data[4])) {
              	    pStmt.setString(7, null);
		        }
				pStmtCountEmail.setString(1, data[2]);
				if (DerbyToMariaExporter.countIsData(pStmtCountEmail) || "".equals(data[2])) {
	           	    pStmt.setString(3, null);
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
		} catch (Exception e) {
			// This branch catches parse errors from Long.parseLong and Integer.parseInt, so a bad
			// numeric column also ends in a FlywayException.
			e.printStackTrace();
			if (DerbyToMariaExporter.isTest) {
				if (DerbyToMariaExporter.connection != null) {
					DerbyToMariaExporter.connection.rollback();
				}
			}
			throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
		} finally {
			// Closes the four statements whether the loop finished or threw. The null checks cover
			// a failure that happened before a statement was created.
			if (pStmtCountEmail != null && !pStmtCountEmail.isClosed()) {
				pStmtCountEmail.close();
			}
			if (pStmtCountNiu != null && !pStmtCountNiu.isClosed()) {
				pStmtCountNiu.close();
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
