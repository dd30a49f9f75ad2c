/*
 * Imports images stored as byte ranges in Derby data files into a table chosen by the caller,
 * along with optional correction images found on disk. doImport maps each CSV row's parent Derby
 * id to the MariaDB id in parentTable, then reads the image and original byte ranges and validates
 * them. It inserts the row under that id and skips rows with no usable image. When hasExternal is
 * set, doImportFromFiles walks the correcciones folder under derbyDb with the same statements and
 * inserts files that match an existing nota. Returns the total of inserted rows.
 */
package com.midanix.tcap.db.imports;

import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.ImageUtilities;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flywaydb.core.api.FlywayException;

import static com.midanix.tcap.db.imports.DerbyToMariaExporter.*;
import static org.apache.commons.io.FilenameUtils.getExtension;
import static org.apache.commons.io.FilenameUtils.getFullPathNoEndSeparator;
import static org.apache.commons.lang.StringUtils.isNumeric;

public class ImportImagen
{

  public int doImport(final String csvFilePath,
                      final String insertTable,
                      final String parentTable,
                      final boolean hasExternal)
                  throws IOException, SQLException, CsvException
  {
    int count = 0;
    boolean isBatch = false;
    PreparedStatement pStmt                   = null;
    PreparedStatement pStmtGetParentIdFromDerbyId = null;
    PreparedStatement pStmtCountNota              = null;
    String[] data;
    List<String[]> reader = getReader(csvFilePath);
    try
    {
      // insertTable and parentTable are spliced into the SQL text rather than bound, because table
      // names cannot be statement parameters.
      pStmt = connection.prepareStatement((
"""
INSERT INTO ºinsertTableº (id, imagen, original)
     VALUES (?, ?, ?)
""").replaceFirst("ºinsertTableº", insertTable));
      pStmtGetParentIdFromDerbyId = connection.prepareStatement((
"""
  SELECT id
    FROM ºparentTableº
   WHERE derby_id = ?
""").replaceFirst("ºparentTableº", parentTable));
      pStmtCountNota = connection.prepareStatement
(
  """
   SELECT count(id)
      FROM nota
     WHERE derby_tarea_id = ?
       AND derby_id = ?
"""
      );
      int index = 0;
      Long idAlumno = null;
      int startPos = 0;
      int imgSize = -1;
      int origSize = -1;
      byte[] imgByteArray = null;
      byte[] origByteArray = null;
      for (Iterator<String[]> it = reader.iterator(); it.hasNext();)
      {
        data = it.next();
        // For alu_imagen the parent id comes from getAlumnoId, falling back to the raw CSV id when
        // that returns null. For other tables idAlumno stays null and data[0] is used directly.
        if ("alu_imagen".equals(insertTable))
        {
          idAlumno = getAlumnoId(Long.parseLong(data[0]));
          if (idAlumno == null)
            idAlumno = Long.parseLong(data[0]);
        }
        pStmtGetParentIdFromDerbyId.setLong(1, idAlumno == null ? Long.parseLong(data[0]) : idAlumno);
        Long myIdLong = getIdFromDerby(pStmtGetParentIdFromDerbyId);
        if (myIdLong == null)
        {
          continue;
        }
        pStmt.setLong(1, (long) myIdLong);
        // data[1] and data[2] end in a start and size pair after the file name. If index falls on
        // the dot before the pair in 'seg.1024.500/', the file is 'seg', startPos is 1024 and
        // imgSize is 500 once the slash is removed. data[2] is cut at the same index, so both
        // locators must have file-name prefixes of equal length.
        index = nthOccurrenceFromLast(data[1], ".", 2);
        String imgFilename = data[1].substring(0, index);
        startPos = Integer.parseInt(data[1].substring(index + 1).split("\\.")[0]);
        imgSize  = Integer.parseInt(data[1].substring(index + 1).split("\\.")[1].replace("/",""));
        origSize = Integer.parseInt(data[2].substring(index + 1).split("\\.")[1].replace("/",""));
        // A size of -1 means the column was NULL in Derby; with neither an image nor an original
        // there is nothing to store.
        if (imgSize == -1 && origSize == -1) //NULL NULL
        {
          continue;
        }
        //si hay imagen original la busca y actualiza el startPos
        if (origSize != -1) //no null (original != NULL)
        {
          // The original is read at its own start offset; startPos stays the image's.
          origByteArray = FileMisc.readDataFromBinaryFile(imgFilename,
              Integer.parseInt(data[2].substring(index + 1).split("\\.")[0]), origSize);
          // An original that is not a valid image is treated as absent by setting origSize to -1,
          // which lets a valid image stand in for it below.
          if (ImageUtilities.IsValidImage(origByteArray))
          {
            pStmt.setBytes(3, origByteArray);
            if (imgSize == -1)
            { //si no hay img (img == NULL) seteo la original como si fuera la img
              pStmt.setBytes(2, origByteArray);
            }
          }
          else
          {
            origSize = -1;
          }
        }
        else
        {
          pStmt.setNull(3, Types.NULL);
        }
        if (imgSize != -1) //buscar imagen (img != NULL)
        {
          imgByteArray = FileMisc.readDataFromBinaryFile(imgFilename, startPos, imgSize);
          // An image identical to the original, or one that is not a valid image, is stored as
          // NULL and marked absent.
          if (Arrays.equals(imgByteArray, origByteArray) || !ImageUtilities.IsValidImage(imgByteArray))
          {
            pStmt.setNull(2, Types.NULL);
            imgSize = -1;
            //no tiene imagen válida
          }
          else
          {
            pStmt.setBytes(2, imgByteArray);
            if (origSize == -1)
            { //si no hay imagen original (original == NULL) seteo la img como si fuera la original
              pStmt.setBytes(3, imgByteArray);
            }
          }
        }
        else
        {
          pStmt.setNull(2, Types.NULL);
        }
        if (imgSize == -1 && origSize == -1)
        { //sin img y con una original no válida
          continue;
        }
        count ++;
        pStmt.execute();
        imgByteArray = null;
        origByteArray = null;
      }
      // The file import shares these prepared statements, so it must run before the finally block
      // closes them.
      if (hasExternal)
      {
        count += doImportFromFiles(pStmt, pStmtGetParentIdFromDerbyId, pStmtCountNota);
      }
      if (isTest)
      {
        connection.commit();
      }
      return count;
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      if (isTest && connection != null)
      {
        connection.rollback();
      }
      throw new FlywayException(getClass().getSimpleName() + ": " + e
          .getLocalizedMessage());
    }
    finally
    {
      if (pStmtGetParentIdFromDerbyId != null && !pStmtGetParentIdFromDerbyId.isClosed()) pStmtGetParentIdFromDerbyId.close();
      if (pStmt != null && !pStmt.isClosed()) pStmt.close();
    }
  }

  private int doImportFromFiles(final PreparedStatement pStmt,
                                final PreparedStatement pStmtGetCorreccionIdFromDerbyId,
                                final PreparedStatement pStmtCountNota)
                         throws IOException, SQLException
  {
    // A missing correcciones folder means there are no external files, and this adds nothing to
    // the count.
    Path path = Paths.get(derbyDb, "correcciones");
    if (!Files.exists(path))
    {
      return 0;
    }
    //ficheros en correcciones/<derby_tarea_id>/<derby_id de la nota>.<ext>
    Set<String> filesStrings = listFilesUsingFileWalk (path.toString(), 2);
    int count = 0;
    String split1;
    String jpgNumber;
    String examenId;
    byte[] data;
    for (String fileString: filesStrings)
    {
      // For 'correcciones/37/812.jpg' the base name 812 is the nota's Derby id and the parent
      // folder 37 is its Derby task id. Files whose base name is empty or not numeric are skipped.
      split1    = fileString.split("." + getExtension(fileString))[0];
      jpgNumber = split1.substring(split1.lastIndexOf(File.separator)+1).trim();
      if ("".equals(jpgNumber) || !isNumeric(jpgNumber))
      {
        continue;
      }
      examenId  = getFullPathNoEndSeparator(fileString);
      examenId  = examenId.substring(examenId.lastIndexOf(File.separator) + 1);
      pStmtCountNota.setLong(1, Long.parseLong(examenId));
      pStmtCountNota.setLong(2, Long.parseLong(jpgNumber));
      // Only files that match an existing nota with this task id and this id are imported.
      if (!countIsData(pStmtCountNota))
      {
        continue;
      }
      pStmtGetCorreccionIdFromDerbyId.setLong(1, Long.parseLong(jpgNumber));
      Long myIdLong = getIdFromDerby(pStmtGetCorreccionIdFromDerbyId);
      if (myIdLong == null)
      {
        continue;
      }
      pStmt.setLong(1, (long) myIdLong);
      // External files fill only the original column; the imagen column is bound to NULL.
      data = ImageUtilities.getByteArrayFromImageFilename(fileString);
      pStmt.setBytes(3, data);
      pStmt.setNull(2, Types.NULL);
      pStmt.execute();
      count ++;
    }
    return count;
  }

  /**
   * Returns the regular files under dir down to depth levels. With depth 2 it sees the folder's
   * own files and those one subfolder down, in no guaranteed order. Try-with-resources closes the
   * walk's stream.
   */
  private Set<String> listFilesUsingFileWalk(final String dir, final int depth) throws IOException
  {
    try (Stream<Path> stream = Files.walk(Paths.get(dir), depth);)
    {
      return stream.filter(path -> Files.isRegularFile(path))
                   .map(Path::toString)
                   .collect(Collectors.toSet());
    }
  }

}
