package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.ProcessListener;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Clase para realizar la actualización de la base de datos<br>
 * La versión mínima a partir de la que aplicará las actualizaciones se lee desde los datos de la base de datos.<br>
 */
public class DBUpdate {

   /**
    * A script line made up only of this marker turns every later plain statement in that script
    * into optional work.
    */
   private static final String OPTIONAL = "OPTIONAL";
   /**
    * A script line starting with this prefix names a Java method whose generated SQL is batched in
    * place of the line.
    */
   private static final String METHOD = "JAVA_PROCEDURE";
   /**
    * {0} is replaced by PREFIJO before the path goes to LoginContext, while {v} is left for that
    * lookup to fill.
    */
   private static final String DB_UPDATE_PATH = "/dbUpdate{0}{v}.sql";
   private static final String UPDATE_2_0_2 =
         "UPDATE ALUMNO SET IDENTIFICADOR = {0} WHERE ID = {1}";

   /**
    * Static and rewritten on each actualizarDerby call, and getVersion depends on it to strip file
    * names, so concurrent calls would interfere.
    */
   private static String PREFIJO;

   /**
    * Comprueba el estado de actualización de la base de datos Maria
    * @return true si el número de archivos de actualización es mayor o igual que el número de registros del histórico de actualizaciones
    * @throws URISyntaxException
    * @throws IOException
    */
   public static boolean actualizarMaria() throws URISyntaxException, IOException, SQLException {

      FileSystem fileSystem;
      Path myPath;

      //Obtenemos la ruta a los archivos de actualización
      URI uri = DBUpdate.class.getResource("/db/migration").toURI();

      //Cogemos todos los ficheros que hay en la ruta
      if (uri.getScheme().equals("jar")) {
         try {
             fileSystem = FileSystems.getFileSystem(uri);
         } catch(final Exception e) {
             fileSystem = FileSystems.newFileSystem(uri, Collections.<String,Object>emptyMap());
         }
         myPath = fileSystem.getPath("/db/migration");
      } else {
          myPath = Paths.get(uri);
      }

     //Comparamos el número de actualizaciones existentes con el número de registros de histórico de actualizaciones
     if(Files.list(myPath).count() >= new MariaDbTools().getFlywayHistoryCount()) {
         return true;
     }

      return false;
   }

   /**
    * Método que actualiza la base de datos Derby
    * @param listener
    * @param oposiciones
    * @return Retorna el valor actual de la base de datos
    * @throws URISyntaxException
    * @throws SQLException
    * @throws IOException
    */
   public static String actualizarDerby(final ProcessListener<String, ?> listener, Boolean oposiciones) throws IOException, URISyntaxException, SQLException {

      Statement stm = LoginContext.getConnection().createStatement();

      // The oposiciones flag decides both which version column is read and which script family is
      // applied.
      PREFIJO = (oposiciones)?"/MiriRaPS-":"/MiriRa-";
      String actualizacion = "0.0.0";
      boolean actualizar = false;
      boolean actualizarPS = false;

      //obtener la última versión del programa
      String version;
      try {
         ResultSet rs = stm.executeQuery("SELECT "+ ((oposiciones)?"DB_VERSION_PS":"DB_VERSION") + " FROM DBINFO");
         rs.next();
         version = rs.getString(1);
         if(oposiciones) {
            // A null or 0.0.0 competitive-exam version falls back to the general version and the
            // general scripts; actualizarPS then records a derived competitive-exam version at the
            // end.
            if(version == null || MiscBase.compare(getVersion(version, false), getVersion("0.0.0", false)) == 0) {
               //sin versión de oposiciones se toma la versión general
               rs = stm.executeQuery("SELECT DB_VERSION FROM DBINFO");
               rs.next();
               version = rs.getString(1);
               oposiciones = false;
               actualizarPS = true;
               PREFIJO = "/MiriRa-";
            }
         }
      } catch(SQLException ex) {
         if(oposiciones) {
            stm.executeUpdate("ALTER TABLE DBINFO ADD COLUMN DB_VERSION_PS varchar(60)");
            stm.getConnection().commit();
            stm.getConnection().setAutoCommit(true);
            ResultSet rs = stm.executeQuery("SELECT DB_VERSION FROM DBINFO");
            rs.next();
            version = rs.getString(1);
            if(MiscBase.compare(getVersion(version, false), getVersion("4.1.10", false)) == 0) {
               //Miramos si está actualizada, si lo está generamos la versión en blanco.
               version = "0.0.0";
            } else {
               oposiciones = false;
               actualizarPS = true;
               PREFIJO = "/MiriRa-";
            }
         } else {
            version = "0.0.0";
         }
      }

      //actualizar la base de datos
      //se obtienen los archivos desde los paquetes de información
      List<String> auxRutas;
      try {
         auxRutas = FileMisc.scanResources("/dbUpdate", "sql", false);
      } catch(IllegalArgumentException e) {
         LoginContext.setDbUpdatePath(DB_UPDATE_PATH.replace("{0}", PREFIJO));
         auxRutas = LoginContext.getActualizaciones(version);
      }

      List<String> rutas = new ArrayList<>();
      for(String r : auxRutas) {
         // In competitive-exam mode only MiriRaPS scripts are kept; in general mode only scripts
         // holding PREFIJO pass here, so the other family is left out before sorting.
         if((oposiciones && r.contains("MiriRaPS-")) || (!oposiciones && r.contains(PREFIJO))) {
            rutas.add(r);
         }
      }
      // Sorting is by numeric version, not text, so 2.10.0 comes after 2.9.0.
      Collections.sort(rutas, (o1, o2) -> MiscBase.compare(getVersion(o1, true), getVersion(o2, true)));

      for(final String r : rutas) {
         if(!r.startsWith("/dbUpdate/"+((oposiciones)?"MiriRaPS-":"MiriRa-"))) {
            continue;
         }
         // The version sits between the last '-' and the last '.', so
         // "/dbUpdate/MiriRa-4.1.10.sql" gives "4.1.10".
         actualizacion = r.substring(r.lastIndexOf("-")+1, r.lastIndexOf("."));
         // Only scripts newer than the stored version run; actualizacion still ends up holding the
         // last matched file name even when that script is skipped.
         if(MiscBase.compare(getVersion(version, false), getVersion(actualizacion, false))<0) {
            if(listener != null) {
               listener.notifyChunck(actualizacion);
            }

            //Configuración
            stm.clearBatch();
            stm.getConnection().setAutoCommit(false);

            //Ejecutar fichero de actualización
            boolean opcional = false;
            List<String> lista = new ArrayList<>();
            for(final String s : FileMisc.getInstance().getStatements(TCap.class.getResourceAsStream(r))) {
               if(OPTIONAL.equals(s.trim())) {
                  //actualizaciones mínimas
                  opcional = true;
               } else if(s.startsWith(METHOD)) {
                  //actualización por método
                  for(final String str : getData(stm, s.substring(METHOD.length()).trim())) {
                     stm.addBatch(str);
                  }
               } else {
                  //actualización por defecto
                  if(opcional) {
                     lista.add(s);
                  } else {
                     // Mandatory statements have the :teacher placeholder replaced by a literal
                     // before batching; optional statements are added unchanged.
                     stm.addBatch(s.replace(":teacher", "'PP'"));
                  }
               }
            }

            //ejecución del script
            try {
               stm.executeBatch();
            } catch(final SQLException sqle) {
               stm.getConnection().rollback();
               throw new InfrastructureException(Misc.getBundle("DBUpdate.error.actualizar", actualizacion, sqle.getLocalizedMessage()));
            } finally {
               // A commit follows even after a rollback, and the exception raised stops every
               // later script.
               stm.getConnection().commit();
            }

            //ejecución de las actualizaciones optativas
            if(opcional) {
               stm.clearBatch();
               for(final String s : lista) {
                  stm.addBatch(s);
               }
               try {
                  stm.executeBatch();
               } catch(final SQLException sqle) {
                  //los errores de las actualizaciones optativas se deshacen y se ignoran
                  stm.getConnection().rollback();
               } finally {
                  stm.getConnection().commit();
               }
            }

            stm.getConnection().setAutoCommit(true);          //este método se ejecuta "commit()"

            actualizar = true;
         }
      }

      //establecer la óltima versión del programa
      if(actualizarPS) {
         // With no script matched, actualizacion stays 0.0.0 and the general version is used
         // instead. The competitive-exam version is the general version with 4 subtracted from the
         // major part: 5.2.3 becomes 1.2.3.
         String[] aux = "0.0.0".equals(actualizacion) ? version.split("\\.") : actualizacion.split("\\.");
         version = String.valueOf(Integer.valueOf(aux[0]) - 4)+"."+aux[1]+"."+aux[2];
         stm.executeUpdate("UPDATE DBINFO SET DB_VERSION_PS" +
            " = '{0}'".replace("{0}", version));
         // When no script ran, auto-commit was never switched back on, so the version write is
         // committed here explicitly.
         if("0.0.0".equals(actualizacion)) {
            stm.getConnection().commit();
            stm.getConnection().setAutoCommit(true);
         }
      } else if(actualizar) {
         version = actualizacion;
         stm.executeUpdate("UPDATE DBINFO SET " + ((oposiciones)?"DB_VERSION_PS":"DB_VERSION") +
            " = '{0}'".replace("{0}", version));
      }

      // listener.endProcess is called only while the statement is still open, which it always is
      // at this point.
      if(!stm.isClosed()) {
         if(listener != null) {
            listener.endProcess(null);
         }
         stm.close();
      }

      return version;
   }

   /**
    * Devuelve un valor numérico para la versión dado el nombre de la misma en formato <i>x.y.z</i>:
    * <ul>
    *   <li><i>x</i>, tal cual</li>
    *   <li><i>y</i>, 2 dígitos</li>
    *   <li><i>z</i>, 2 dígitos</li>
    * </ul>
    * @param version cadena con el nombre de la versión
    * @param pre si la cadena incluye el prefijo del archivo de actualización
    * @return retorna el valor numérico de la cadena del nombre de la versión
    */
   private static int getVersion(final String version, final boolean pre) {
      // The file-name form drops everything up to and including PREFIJO, so the remainder still
      // holds the ".sql" suffix. The third split element is then "sql", and Integer.valueOf on it
      // would fail, except when the name has only two version parts.
      String[] aux = pre ? version.substring(version.indexOf(PREFIJO)+PREFIJO.length()).split("\\.") : version.split("\\.");
      String x = aux[0];
      // Minor and patch parts are each padded to two digits, so "4.1.10" becomes 40110; a part of
      // 100 or more would collide with the next major version.
      String y = (aux.length>1) ? String.format("%02d", Integer.valueOf(aux[1])) : "00";
      String z = (aux.length>2) ? String.format("%02d", Integer.valueOf(aux[2])) : "00";
      return Integer.parseInt(x + y + z);
   }

   /**
    * Devuelve los datos obtenidos mediante el método introducido
    * @param metodo nombre del método para obtener los datos
    * @return todos los datos desde el método introducido
    */
   private static List<String> getData(final Statement stm, final String metodo) throws SQLException {
      if("idAlumno".equals(metodo)) {
         return identificadorAlumno(stm);
      }else if ("formulas".equals(metodo)) {
         return formulas(stm);
      }
      // An unknown method name produces no statements, so the line has no effect.
      return new ArrayList<>();
   }

   /**
    * Devuelve una lista de actualización de la base de datos para el campo identificador a partir del DNI
    * @param stm sentencia para consultar la base de datos
    * @return lista de cadenas SQL
    */
   private static List<String> identificadorAlumno(final Statement stm) throws SQLException {
      List<String> lista = new ArrayList<>();
      ResultSet rs = stm.executeQuery("SELECT DNI, ID, IDENTIFICADOR FROM ALUMNO");

      //proceso
      while(rs.next()) {
         lista.add(MiscBase.buildParamString(UPDATE_2_0_2, TCapMisc.getIdentificador(rs.getString("DNI")), rs.getString("ID")));
      }

      //fin del proceso
      return lista;
   }

   private static boolean isFormula(final String texto) {
      if(texto == null) {
         return false;
      }

      // The text counts as a formula only when an opening #for tag appears before a closing #/for
      // tag.
      if(texto.indexOf("#for")!=-1 && (texto.indexOf("#/for")>texto.indexOf("#for"))) {
         return true;
      }
      return false;
   }

   /**
    * Devuelve una lista de actualización de la base de datos para las fórmulas, los campos que pueden tener fórmulas es:<br>
    * <ul>
    * <li>PREGUNTA.CUESTION</li>
    * <li>PREGUNTA_EXAMEN.CUESTION</li>
    * <li>RESPUESTA.TEXTO</li>
    * <li>RESPUESTA_EXAMEN.TEXTO</li>
    * <li>SOLUCION.RESPUESTA</li>
    * </ul>
    *
    * @param stm sentencia para consultar la base de datos
    * @return lista de cadenas SQL
    */
   private static List<String> formulas(final Statement stm) throws SQLException {
      // The LIKE filter already picks rows holding both markers in that order, so most rows are
      // marked T.
      final String SELECT = "SELECT {0}, ID FROM {1} WHERE {0} LIKE '%#for%#/for%'";
      final String UPDATE = "UPDATE {0} SET {1} = '{2}', ES_LATEX = '{3}' WHERE ID = {4}";
      final int TABLA = 0;
      final int CAMPO = 1;
      final String[][] TABLAS = {
            {"PREGUNTA", "CUESTION"},
            {"PREGUNTA_EXAMEN", "CUESTION"},
            {"RESPUESTA", "TEXTO"},
            {"RESPUESTA_EXAMEN", "TEXTO"},
            {"SOLUCION", "RESPUESTA"}};

      String texto;
      boolean formula;
      List<String> lista = new ArrayList<>();

      //proceso
      for(final String[] tabla : TABLAS) {
         ResultSet rs = stm.executeQuery(MiscBase.buildParamString(SELECT, tabla[CAMPO], tabla[TABLA]));

         while(rs.next()) {
            texto = rs.getString(tabla[CAMPO]);
            if(texto==null) {
               texto = "";
            }
            //obtener la fórmula, si la tiene
            formula = isFormula(texto);
            if(formula) {
               // Both markers become "$", and single quotes are doubled because the text is
               // inlined into a quoted SQL literal.
               texto = texto.replace("#for", "$").replace("#/for", "$").replace("'", "''");
               System.out.println(MiscBase.buildParamString(UPDATE, tabla[TABLA], tabla[CAMPO], texto, formula?"T":"F", rs.getString("ID")));
            } else {
               texto = texto.replace("'", "''");
            }

            //añadir la variable a la lista
            try {
               lista.add(MiscBase.buildParamString(UPDATE, tabla[TABLA], tabla[CAMPO], texto, formula?"T":"F", rs.getLong("ID")));
            } catch(final NullPointerException e) {
               System.out.println(tabla[TABLA] + "  " + tabla[CAMPO] + "  " + texto + "  " + (formula?"T":"F") + "  "+ rs.getLong("ID"));
               throw e;
            }
         }
      }

      //fin del proceso
      return lista;
   }

}
