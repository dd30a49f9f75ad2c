/*
 * Copies corregir_error rows from a CSV export, linking each one to an examen row found through
 * its old id. doImport adds a derby_id column if it is missing. For each CSV row it looks up the
 * examen by derby_id, skips rows without a match, and inserts the 24 bound columns. The old id
 * goes into derby_id, which ImportCorregirErrorImagen and ImportCorregirErrorTest use to find
 * these rows again. Commit and rollback happen here only when the shared isTest flag is set, and
 * any SQLException becomes a FlywayException carrying the class name.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportCorregirError {

  public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement pStmt = null;
    PreparedStatement pStmtGetExamenIdFromDerbyId = null;
    Statement stmt = null;
    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
    int count = 0;
    boolean isBatch = false;

    try {
      // crear la columna 'derby_id' en la tabla 'corregir_error'
      stmt = connection.createStatement();
      stmt.executeUpdate(" ALTER TABLE corregir_error"
        + "\n  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

      // The 24 placeholders are bound by position below, not in CSV order; the trailing comment on
      // each set call names the target column.
      pStmt = connection.prepareStatement("     INSERT INTO corregir_error (dni, nombre, apellidos, mensaje,"
              + "\n             nota, preguntas, respuestas, tipo, total_aciertos,"
              + "\n             total_blancos, total_fallos, es_test_ok, es_asignar,"
              + "\n             es_corregir, es_ctotal, es_dni_modificado, es_dni_ok,"
              + "\n             es_examen_ok, es_multitest, es_nombre_modificado,"
              + "\n             es_nombre_ok, tipo_identificacion, examen_id, derby_id"
              + "\n     )"
              + "\n     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n");
      pStmtGetExamenIdFromDerbyId = connection.prepareStatement("    SELECT e.id"
              + "\n      FROM examen e"
              + "\n     WHERE e.derby_id = ?\n");

      /* 0;ID
       1;EXAMEN_ID
       2;DNI
       3;NOMBRE
       4;APELLIDOS
       5;TIPO_DOCUMENTO
       6;MENSAJE
       7;PREGUNTAS
       8;RESPUESTAS
       9;TOTAL_ACIERTOS
       10;TOTAL_BLANCOS
       11;NOTA
       12;TOTAL_FALLOS
       13;ES_NOMBRE_MODIFICADO
       14;ES_DNI_MODIFICADO
       15;ES_DNI_OK
       16;ES_NOMBRE_OK
       17;ES_CTOTAL
       18;ES_MULTITEST
       19;ES_TEST_OK
       20;ES_EXAMEN_OK
       21;ES_CORREGIR
       22;ES_ASIGNAR
       23;TIPO
       24;TIPO_IDENTIFICACION (no existe el campo original)
       */
      for (String[] data : reader) {
        // A non-numeric EXAMEN_ID throws NumberFormatException, which is not caught and stops the
        // whole import.
        pStmtGetExamenIdFromDerbyId.setLong(1, Long.parseLong(data[1]));
        Long myIdLong = getIdFromDerby(pStmtGetExamenIdFromDerbyId);
        if (myIdLong == null) { continue; }

        // examen_id takes the id of the matched examen row, not the CSV EXAMEN_ID.
        pStmt.setLong(23, myIdLong);       // examen_id
        pStmt.setString(1,  data[2]);       // dni
        pStmt.setString(2,  data[3]);       // nombre
        pStmt.setString(3,  data[4]);       // apellidos
        pStmt.setString(4,  data[6]);       // mensaje
        pStmt.setString(5,  data[7]);       // nota
        pStmt.setString(6,  strRemoveSpacesAndGet0(data[8]));  // preguntas
        pStmt.setString(7,  strRemoveSpacesAndGet0(data[9]));  // respuestas
        pStmt.setString(8,  data[23]);      // tipo
        pStmt.setString(9,  strRemoveSpacesAndGet0(data[10])); // total_aciertos
        pStmt.setString(10, strRemoveSpacesAndGet0(data[11])); // total_blancos
        pStmt.setString(11, strRemoveSpacesAndGet0(data[12])); // total_fallos
        pStmt.setString(12, data[22]);      // es_test_ok
        // es_asignar is the negation of the flag in data[13]: "T" or "t" gives "F", and any other
        // value, including an empty field, gives "T".
        pStmt.setString(13, "T".equalsIgnoreCase(data[13]) ? "F" : "T"); // es_asignar
        pStmt.setString(14, data[14]);      // es_corregir
        pStmt.setString(15, data[15]);      // es_ctotal
        pStmt.setString(16, data[16]);      // es_dni_modificado
        pStmt.setString(17, data[17]);      // es_dni_ok
        pStmt.setString(18, data[18]);      // es_examen_ok
        pStmt.setString(19, data[19]);      // es_multitest
        pStmt.setString(20, data[20]);      // es_nombre_modificado
        pStmt.setString(21, data[21]);      // es_nombre_ok
        // Reading data[24] means each CSV row needs at least 25 fields; a shorter row throws
        // ArrayIndexOutOfBoundsException and ends the import.
        pStmt.setString(22, data[24]);      // tipo_identificacion
        pStmt.setString(24, data[0]);       // derby_id

        // The counter grows only for rows that reached the insert, so rows skipped for a missing
        // examen are left out of the returned total.
        count++;
        pStmt.execute();
      }
      if (isTest) {
        connection.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      if (isTest && connection != null) {
        connection.rollback();
      }
      throw new FlywayException(getClass().getSimpleName() + ": "
                                + e.getLocalizedMessage());
    } finally {
      if (pStmtGetExamenIdFromDerbyId != null && !pStmtGetExamenIdFromDerbyId.isClosed()) {
        pStmtGetExamenIdFromDerbyId.close();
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

} // fin de clase ImportCorregirError
