/*
 * Imports centro rows from a CSV into centro, keeping the source id in a derby_id column that is
 * added first. Each codigo is cut to the length MiscComponent.getTextLength reports for Centro's
 * codigo. If the result is empty or already stored, it is given the first free numeric suffix,
 * starting from 0. Any SQLException becomes a FlywayException, after a rollback when isTest is
 * set.
 */
package com.midanix.tcap.db.imports;

import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Centro;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class ImportCentro {

	public ImportCentro() {
	}

	/**
	 * CSV columns: 0 source id, 1 codigo, 2 nombre. Returns the number of rows inserted.
	 */
	public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
		PreparedStatement pStmt = null;
		PreparedStatement pStmtCountCodigo = null;
		Statement stmt = null;
		
	    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
	    int count = 0;
	    boolean isBatch = false;
        int lengthCodigo = MiscComponent.getTextLength(Centro.class, "codigo"); 
	    
	    try {
			stmt = DerbyToMariaExporter.connection.createStatement();
			// Without IF NOT EXISTS, a centro table that already has derby_id makes this statement
			// fail, and the import ends in a FlywayException.
			stmt.executeUpdate("""
 ALTER TABLE centro
  ADD COLUMN derby_id bigint
""");
			pStmt = DerbyToMariaExporter.connection.prepareStatement("""
     INSERT INTO centro (codigo, nombre, derby_id)
     VALUES (?, ?, ?)
""");
			pStmtCountCodigo = DerbyToMariaExporter.connection.prepareStatement("""
  SELECT count(codigo)
  FROM centro
 WHERE codigo = ?
""");
	        String[] data;
	        Iterator<String[]> it = reader.iterator();
	        while (it.hasNext()) {
				data = it.next();
				// Truncate codigo to the column length
				String codigo = data[1].length() > lengthCodigo ? data[1].substring(0, lengthCodigo) : data[1];
				pStmt.setString(1, codigo);
				pStmt.setString(2, data[2]);
				pStmt.setLong(3, Long.parseLong(data[0]));
				count++;

	 			// On collision of the truncated codigo, append the first free numeric suffix
	 			pStmtCountCodigo.setString(1, codigo);
				// Example with a length of 4: "ABCDE" becomes "ABCD". If that is taken, the loop
				// tries "ABCD0", raising i to 1; if that is free, --i gives 0 and "ABCD0" is
				// stored. An empty codigo yields "0".
				if (DerbyToMariaExporter.countIsData(pStmtCountCodigo) || "".equals(codigo)) {
					int i = 0;
					do {
	 					pStmtCountCodigo.setString(1, codigo + i);
	 					i++;
	              	} while (DerbyToMariaExporter.countIsData(pStmtCountCodigo));
					pStmt.setString(1, codigo + --i);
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
			// Closes the three statements. The null checks cover a failure before a statement was
			// created.
			if (pStmtCountCodigo != null && !pStmtCountCodigo.isClosed()) {
				pStmtCountCodigo.close();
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
