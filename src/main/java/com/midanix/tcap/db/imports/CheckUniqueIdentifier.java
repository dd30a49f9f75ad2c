/*
 * Groups the alumno rows that share an identificador and maps each id in a group to that group's
 * last id. It reads a CSV of (identificador, id) rows through DerbyToMariaExporter.getReader. The
 * rows must arrive sorted by identificador, so that each group is contiguous.
 */
package com.midanix.tcap.db.imports;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheckUniqueIdentifier {

  /**
   * Map every duplicated alumno id to the last id sharing its identificador.
   */
  public Map<Long,Long> check(
      String csvFilePath) throws IOException, CsvException {

    Map<Long,Long> hAlumnos = new Hashtable<>();
    Integer identificador = null;
    List<Long> ids = new ArrayList<>();

    List<String[]> reader = DerbyToMariaExporter.getReader(csvFilePath);

    for(Iterator<String[]> iter = reader.iterator(); iter.hasNext();) {

      String[] data = iter.next();

      // A change of identificador closes the previous group; rows 5/10, 5/12, 8/3, 8/4 give 10 to
      // 12 and 3 to 4, and an empty file gives an empty map.
      if (identificador==null || !identificador.equals(Integer.parseInt(data[0]))) {

        for(Long id : ids) {
          if (!id.equals(ids.get(ids.size()-1))) {
            hAlumnos.put(id, ids.get(ids.size()-1));
          }
        }
        // Continue with a new identificador
        identificador = Integer.parseInt(data[0]);

        ids = new ArrayList<>();
      }
      ids.add(Long.parseLong(data[1]));
    }
    // The last group has no following row to close it, so it is flushed here.
    for(Long id : ids) {
      if (!id.equals(ids.get(ids.size()-1))) {
        hAlumnos.put(id, ids.get(ids.size()-1));
      }
    }

    return hAlumnos;
  }
}
