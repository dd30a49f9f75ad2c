/*
 * Loads the image for each corregir_error row from a file named in a CSV export and stores it in
 * core_imagen. The old corregir_error id in each row is matched against corregir_error.derby_id,
 * so ImportCorregirError must have run first. The new image row takes that corregir_error id as
 * its own id. Rows with no match, an unreadable file, or bytes that fail
 * ImageUtilities.IsValidImage are skipped and not counted. The image goes into original, while
 * imagen is left null.
 */
package com.midanix.tcap.db.imports;

import com.midanix.base.tool.ImageUtilities;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;

public class ImportCorregirErrorImagen {

  public int doImport(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement pStmt = null;
    PreparedStatement pStmtGetCorreccionIdFromDerbyId = null;
    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);
    int count = 0;
    boolean isBatch = false;

    try {
      pStmt = connection.prepareStatement("INSERT INTO core_imagen (id, imagen, original)"
              + "\n     VALUES (?, ?, ?)\n");
      pStmtGetCorreccionIdFromDerbyId = connection.prepareStatement("  SELECT id"
              + "\n    FROM corregir_error"
              + "\n   WHERE derby_id = ?\n");

      /* 0;CORREGIR_ERROR_ID
         1;FICHERO_IMAGEN
         */
      for (String[] data : reader) {
        pStmtGetCorreccionIdFromDerbyId.setLong(1, Long.parseLong(data[0]));
        Long myIdLong = getIdFromDerby(pStmtGetCorreccionIdFromDerbyId);
        if (myIdLong == null) { continue; }
        pStmt.setLong(1, myIdLong); // id

        // el array de bytes de la imagen debe ser una imagen válida
        byte[] dataImg;
        try {
          dataImg = ImageUtilities.getByteArrayFromImageFilename(data[1]);
        } catch (IOException e) {
          // An IOException while reading the file only skips this row, whereas SQL errors stop the
          // whole import.
          continue;
        }
        if (!ImageUtilities.IsValidImage(dataImg)) {
          continue;
        }
        pStmt.setBytes(3, dataImg); // original
        // The imagen column is written as SQL NULL on every insert.
        pStmt.setNull(2, java.sql.Types.NULL);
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
      if (pStmtGetCorreccionIdFromDerbyId != null && !pStmtGetCorreccionIdFromDerbyId.isClosed()) {
        pStmtGetCorreccionIdFromDerbyId.close();
      }
      if (pStmt != null && !pStmt.isClosed()) {
        pStmt.close();
      }
    }

    return count;
  }

  /*
   * Listar los ficheros de una ruta
   */
  private Set<String> listFilesUsingFileWalk(final String dir, int depth) throws IOException {
      try (Stream<Path> stream = Files.walk(Paths.get(dir), depth)) {
          return stream
            .filter(file -> Files.isRegularFile(file))
            .map(Path::toString)
            .collect(Collectors.toSet());
      }
  } // FIN de listFilesUsingFileWalk

} // fin de clase ImportCorregirErrorImagen
