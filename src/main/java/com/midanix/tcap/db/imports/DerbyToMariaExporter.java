/*
 * Runs as a Flyway callback: after migration it creates base usuario, grupo and dbinfo rows, then,
 * when a Derby path is set, opens the encrypted Derby database and moves it into the target table
 * by table. Each step runs a Derby system export procedure that writes a query's rows to a fresh
 * temp CSV, with LOB columns in a side file where needed, and hands that CSV to a matching Import
 * class. A constructor must run first, since it builds the Derby URL that derbyConnect uses.
 * Package-level static state (the target connection, the alumno id remap) and static CSV and
 * single-value query helpers are shared across the package.
 */
package com.midanix.tcap.db.imports;

import com.midanix.base.tool.FileCrypto;
import com.midanix.tcap.db.MariaDbTools;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.callback.BaseCallback;
import org.flywaydb.core.api.callback.Context;
import org.flywaydb.core.api.callback.Event;

/**
 * Help to import/export Derby embeded database to MySQL/MariaDB database.
 *
 */
@Log4j2
public class DerbyToMariaExporter extends BaseCallback {
  /**
   * Only AFTER_MIGRATE does work; any other event returns without effect.
   */
  @Override
  public void handle(Event event, Context context) {
    
    if (Event.AFTER_MIGRATE.equals(event)) {
      try {
        // The connection comes from the Flyway context, so the import writes through the
        // migration's own target connection.
        afterMigrate(context.getConnection());
      } catch (SQLException | CsvValidationException | IOException e) {
        e.printStackTrace();
        // handle cannot declare checked exceptions, so SQL, CSV and I/O failures are wrapped in
        // the unchecked MigrationException after the stack trace is printed, and the failure
        // propagates out of the callback.
        throw new MigrationException(e);
      }
    }
  }

  /**
   * Steps run in a fixed order in which every *_id column a query selects refers to a table
   * exported in an earlier step, e.g. centro, then asignatura, asignatura_curso, tarea, examen. An
   * exception leaves the steps already done in place, and the finally block closes Derby on every
   * path out, including the early return.
   */
  public void afterMigrate(
      Connection connection) throws SQLException, IOException, CsvValidationException {
    log.info("afterMigrate");
    // Stored in the static field before any import object is created, so the whole run sees this
    // connection as the target; a later call to connect() or afterMigrate replaces it.
    DerbyToMariaExporter.connection = connection;
    
    try {
      // These three creation steps run even when there is no Derby database to import.
      ImportUsuario impUsuario = new ImportUsuario();
      impUsuario.doCreateUsuario();
      ImportGrupo impGrupo = new ImportGrupo();
      impGrupo.doCreateGrupo();
      ImportDbInfo impDbInfo = new ImportDbInfo();
      impDbInfo.doCreateDbInfo();
      
      // Nothing to export/import without a derby database:
      
      if (derbyDb == null) {
        // Taken only if derbyDb was set to null; derbyConnect is skipped, and the finally block's
        // derbyDisconnect does nothing because derbyConnection is still null.
        return;
      }

      // Open derby connection
      derbyConnect();
      // Export/Import all tables, images:
      
      String query;  // dbinfo
      // Every step creates its own temp file; createTempFile already creates an empty file, so
      // each export method deletes it before Derby writes to that path. The files are removed only
      // when the JVM exits, so all of them stay on disk for the rest of the run.
      Path tempFile = createTempFile(".tmp");
      query = 
          "SELECT data_version, license_id, tipo_licencia, con_key, last_conn_user, last_conn_time, olc,\n"
          + "  es_estadistica, centros, asignaturas, alumnos, examenes, preguntas, correcciones\n"
          + "  FROM dbinfo\n";
      doExportQuery(query, tempFile.toString());
      ImportDbInfo importDbInfo = new ImportDbInfo();
      importDbInfo.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // centro
      query =
          "SELECT id, codigo, nombre\n"
          + "  FROM centro\n";
      doExportQuery(query, tempFile.toString());
      ImportCentro importCentro = new ImportCentro();
      importCentro.doImport(tempFile.toString());

      tempFile = createTempFile(".tmp"); // cen_imagen
      // With an empty suffix this path receives the LOB data of all rows in one file. Only the CSV
      // path goes to the importer, because Derby writes into each LOB column of the CSV a
      // reference made of file name, offset and length, e.g. img.0.1234/ for 1234 bytes at offset
      // 0.
      Path tempImageFile = createTempFile("");
      query =
          "SELECT centro_id, imagen, original\n"
          + "  FROM cen_imagen\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      ImportImagen importImagen = new ImportImagen();
      // ImportImagen gets the image table and the table its *_id column refers to; of the image
      // imports only cor_imagen passes true as the last argument.
      importImagen.doImport(tempFile.toString(), "cen_imagen", "centro", false);
      
      tempFile = createTempFile(".tmp"); // asignatura
      query =
          "SELECT id, codigo, nombre, centro_id\n"
          + "  FROM asignatura\n";
      doExportQuery(query, tempFile.toString());
      ImportAsignatura importAsignatura = new ImportAsignatura();
      importAsignatura.doImport(tempFile.toString());
      
      // Lists only alumnos whose nonzero identificador is shared by more than one row, sorted by
      // identificador then id; CheckUniqueIdentifier needs this order, since it groups consecutive
      // rows and keeps the last, that is the highest, id of each group.
      tempFile = createTempFile(".tmp"); // check alumno
      query =
          "SELECT identificador, id\n"
          + "  FROM alumno\n"
          + "WHERE identificador <> 0\n"
          + "  AND identificador IN\n"
          + "    (SELECT identificador\n"
          + "       FROM alumno\n"
          + "     GROUP BY identificador\n"
          + "     HAVING COUNT(*) > 1)\n"
          + "ORDER BY identificador, id\n";
      doExportQuery(query, tempFile.toString());
      CheckUniqueIdentifier uniqueIdentifier = new CheckUniqueIdentifier();
      // Set before the alumno import and every later step; getAlumnoId reads it, and until this
      // line runs hAlumnos is null.
      hAlumnos = uniqueIdentifier.check(tempFile.toString());

      tempFile = createTempFile(".tmp"); // alumno
      query =
          "SELECT id, apellidos, correo, movil, niu, nombre, observaciones,\n"
          + "       sexo, es_enviar_correo, identificador, codigo\n"
          + "  FROM alumno\n";
      doExportQuery(query, tempFile.toString());
      ImportAlumno importAlumno = new ImportAlumno();
      importAlumno.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // alu_imagen
      tempImageFile = createTempFile("");
      query =
          "SELECT alumno_id, imagen, original\n"
          + "  FROM alu_imagen\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      importImagen = new ImportImagen();
      importImagen.doImport(tempFile.toString(), "alu_imagen", "alumno", false);
      
      tempFile = createTempFile(".tmp"); // asignatura_curso
      query =
          "SELECT id, codigo, cuatrimestre, asignatura_id\n"
          + "  FROM asignatura_curso\n";
      doExportQuery(query, tempFile.toString());
      ImportCurso importCurso= new ImportCurso();
      importCurso.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // alumno_asignatura
      query =
          "SELECT id, alumno_id, asignatura_curso_id, observaciones\n"
          + "  FROM alumno_asignatura\n";
      doExportQuery(query, tempFile.toString());
      ImportAlumnoCurso importAlumnoCurso= new ImportAlumnoCurso();
      importAlumnoCurso.doImport(tempFile.toString());

      tempFile = createTempFile(".tmp"); // tarea
      query =
          "SELECT id, descripcion, curso_id\n"
          + "  FROM tarea\n";
      doExportQuery(query, tempFile.toString());
      ImportTarea importTarea= new ImportTarea();
      importTarea.doImport(tempFile.toString());

      tempFile = createTempFile(".tmp"); // examen
      query =
          "SELECT id, estado, fecha, tarea_id\n"
          + "  FROM examen\n";
      doExportQuery(query, tempFile.toString());
      ImportExamen importExamen= new ImportExamen();
      importExamen.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // formula
      query =
           "     SELECT id, version, tipo_criterio, formula,\n"
          + "            tipo_invalidado, min_respuestas,\n"
          + "            tipo_parametro, peso_blanco, peso_fallo,\n"
          + "            examen_id, basicas,\n"
          + "            total_preguntas, nota_maxima,\n"
          + "            nota_maxima_suspenso, nota_minima,\n"
          + "            pen_blanco, pen_fallo\n"
          + "       FROM formula\n";
      doExportQuery(query, tempFile.toString());
      ImportFormula importFormula= new ImportFormula();
      importFormula.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // nota
      query =
          "SELECT id, alumno_asignatura_id, tarea_id,\n"
          + "        codigo_barras, nota\n"
          + "   FROM nota\n";
      doExportQuery(query, tempFile.toString());
      ImportNota importNota= new ImportNota();
      importNota.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // correccion
      query =
          "SELECT id, aciertos, blancos, fallos, codigo, nota_id\n"
          + "  FROM correccion\n";
      doExportQuery(query, tempFile.toString());
      ImportCorreccion importCorreccion= new ImportCorreccion();
      importCorreccion.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // Si la consulta devuelve imagen, se exporta en fichero aparte
      tempImageFile = createTempFile("");
      query =
          "SELECT id, resultados\n"
          + "  FROM correccion\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      ImportCorreccionResultados importCorreccionResultados= new ImportCorreccionResultados();
      importCorreccionResultados.doImport(tempFile.toString());
         
      tempFile = createTempFile(".tmp"); // cor_imagen
      tempImageFile = createTempFile("");
      query =
          "SELECT correccion_id, imagen, original\n"
          + "  FROM cor_imagen\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      importImagen = new ImportImagen();
      importImagen.doImport(tempFile.toString(), "cor_imagen", "correccion", true);
      
      tempFile = createTempFile(".tmp"); // resultado_corregir 
      // The join puts the examen_id, es_corregir and tipo_identificacion of the error_correccion
      // row in place of error_id, so the CSV has two es_corregir columns, the error's before the
      // result's; rows whose error_id has no match are dropped by the inner join.
      query =
          "    SELECT r.id, e.examen_id, r.dni, r.nombre, r.apellidos, r.fichero,\n"
          + "           r.mensaje, r.nota, r.preguntas, r.respuestas,\n"
          + "           r.total_aciertos, r.total_blancos, r.total_fallos,\n"
          + "           e.es_corregir, r.es_corregir, r.es_ctotal, r.es_dni_modificado,\n"
          + "           r.es_dni_ok, r.es_examen_ok, r.es_multitest, r.es_nombre_modificado,\n"
          + "           r.es_nombre_ok, r.es_test_ok, r.tipo, e.tipo_identificacion\n"
          + "      FROM resultado_corregir r\n"
          + "INNER JOIN error_correccion e\n"
          + "        ON e.id = r.error_id\n";
      doExportQuery(query, tempFile.toString());
      ImportCorregirError importCorregirError = new ImportCorregirError();
      importCorregirError.doImport(tempFile.toString());
      
      // resultado_corregir is read three times: its main columns above, the test LOB here through
      // the LOB export, and fichero on its own next.
      tempFile = createTempFile(".tmp"); // resultado_corregir imagenes
      tempImageFile = createTempFile("");
      query =
          "SELECT id, test\n"
          + "  FROM resultado_corregir\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      ImportCorregirErrorTest impCorregirError= new ImportCorregirErrorTest();
      impCorregirError.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // resultado_corregir 
      query =
          "SELECT r.id, r.fichero\n"
          + "  FROM resultado_corregir r\n";
      doExportQuery(query, tempFile.toString());
      ImportCorregirErrorImagen importCorregirErrorImagen = new ImportCorregirErrorImagen();
      importCorregirErrorImagen.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // resultado_asignar 
      // As for resultado_corregir, error_id is replaced by the examen_id of the matching
      // error_correccion row, and unmatched rows are dropped.
      query =
          "    SELECT r.id, r.dni, r.identificador, r.mensaje,\n"
          + "           r.alumno_id, r.nota_id,\n"
          + "           e.examen_id\n"
          + "      FROM resultado_asignar r\n"
          + "INNER JOIN error_correccion e\n"
          + "        ON e.id = r.error_id\n";
      doExportQuery(query, tempFile.toString());
      ImportAsignarError importAsignarError= new ImportAsignarError();
      importAsignarError.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // modelo_examen
      query =
          "SELECT m.codigo, m.examen_id, m.id\n"
          + "  FROM modelo_examen m\n";
      doExportQuery(query, tempFile.toString());
      ImportModeloExamen importModelo = new ImportModeloExamen();
      importModelo.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // tema
      // The join emits one row per tema and per asignatura_curso of its asignatura: a tema whose
      // asignatura has three cursos appears three times with different curso_id values, and one
      // whose asignatura has no curso is left out.
      query =
          "    SELECT t.id, t.capitulo, t.titulo, ac.id as \"curso_id\"\n"
          + "      FROM tema t\n"
          + "INNER JOIN asignatura_curso ac\n"
          + "        ON t.asignatura_id = ac.asignatura_id\n";
      doExportQuery(query, tempFile.toString());
      ImportTema importTema = new ImportTema();
      importTema.doImport(tempFile.toString());

      tempFile = createTempFile(".tmp"); // pregunta
      // Only preguntas of tipo 'T' are exported; rows with any other tipo are not read.
      query =
          "SELECT p.id, p.cuestion, p.observaciones, p.es_barajar,\n"
          + "    p.es_basica, p.es_latex, p.dificultad, p.est_acierto,\n"
          + "    p.est_total, p.tipo\n"
          + "  FROM pregunta p\n"
          + " WHERE p.tipo = 'T'\n";
      doExportQuery(query, tempFile.toString());
      ImportPregunta importPregunta = new ImportPregunta();
      importPregunta.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // pre_imagen
      tempImageFile = createTempFile("");
      query =
          "SELECT pregunta_id, imagen, original\n"
          + "  FROM pre_imagen\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      importImagen = new ImportImagen();
      importImagen.doImport(tempFile.toString(), "pre_imagen", "pregunta", false);
      
      tempFile = createTempFile(".tmp"); // tema_pregunta
      // The same join fans each link out once per curso of the tema's asignatura, sorted by curso
      // and then tema.
      query =
          "  SELECT tp.pregunta_id, ac.id as \"curso_id\", tp.tema_id\n"
          + "    FROM tema_pregunta tp\n"
          + "   INNER JOIN tema t ON tp.tema_id = t.id\n"
          + "   INNER JOIN asignatura_curso ac ON t.asignatura_id = ac.asignatura_id\n"
          + "ORDER BY ac.id, tp.tema_id\n";
          doExportQuery(query, tempFile.toString());
      ImportPreguntaTema importPreguntaTema = new ImportPreguntaTema();
      importPreguntaTema.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // respuesta
      query =
          "SELECT r.pregunta_id, r.es_correcta, r.orden, r.texto, r.es_latex, r.id\n"
          + "  FROM respuesta r\n";
      doExportQuery(query, tempFile.toString());
      ImportRespuesta importRespuesta = new ImportRespuesta();
      importRespuesta.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // res_imagen
      tempImageFile = createTempFile("");
      query =
          "SELECT respuesta_id, imagen, original\n"
          + "  FROM res_imagen\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      importImagen = new ImportImagen();
      importImagen.doImport(tempFile.toString(), "res_imagen", "respuesta", false);

      tempFile = createTempFile(".tmp"); // pregunta_examen
      query =
          "SELECT p.id, p.cuestion, p.observaciones, valor,\n"
          + "    p.es_basica, p.es_latex, tipo, examen_id, pregunta_id\n"
          + "  FROM pregunta_examen p\n";
      doExportQuery(query, tempFile.toString());
      ImportPreguntaEnExamen PeImportPreguntaEnExamen= new ImportPreguntaEnExamen();
      PeImportPreguntaEnExamen.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // prex_imagen
      tempImageFile = createTempFile("");
      query =
          "SELECT pregunta_id, imagen, original\n"
          + "  FROM prx_imagen\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      importImagen = new ImportImagen();
      importImagen.doImport(tempFile.toString(), "prex_imagen", "pregunta_en_examen", false);

      tempFile = createTempFile(".tmp"); // respuesta_examen
      query =
          "SELECT r.id, r.pregunta_examen_id, r.es_correcta, r.texto, r.es_latex,\n"
          + "    r.es_invalida\n"
          + "  FROM respuesta_examen r\n";
      doExportQuery(query, tempFile.toString());
      ImportRespuestaEnExamen PeImportRespuestaEnExamen= new ImportRespuestaEnExamen();
      PeImportRespuestaEnExamen.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // rex_imagen
      tempImageFile = createTempFile("");
      query =
          "SELECT respuesta_id, imagen, original\n"
          + "  FROM rex_imagen\n";
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      importImagen = new ImportImagen();
      importImagen.doImport(tempFile.toString(), "rex_imagen", "respuesta_en_examen", false);

      tempFile = createTempFile(".tmp"); // modelo_examen_configuracion
      tempImageFile = createTempFile("");
      query =
          "SELECT id, configuracion\n"
          + "  FROM modelo_examen\n";
      // configuracion goes through the LOB export like the images, so the CSV holds a reference
      // into tempImageFile rather than the value itself.
      doExportImagesQuery(query, tempFile.toString(),
          tempImageFile.toString());
      ImportModeloExamenConfiguracion importconfiguracion = new ImportModeloExamenConfiguracion();
      importconfiguracion.doImport(tempFile.toString());

      tempFile = createTempFile(".tmp"); // etiqueta
      // Only the tag name is exported, without its id.
      query =
          "SELECT nombre\n"
          + "  FROM etiqueta\n";
      doExportQuery(query, tempFile.toString());
      ImportEtiqueta importEtiqueta = new ImportEtiqueta();
      importEtiqueta.doImport(tempFile.toString());
      
      tempFile = createTempFile(".tmp"); // pregunta_etiqueta
      // The CSV holds only pregunta_id and the tag nombre, not etiqueta_id, so the name is what
      // ties each link to the etiqueta rows exported above.
      query =
          "SELECT pe.pregunta_id, e.nombre\n"
          + "  FROM pregunta_etiqueta pe\n"
          + "INNER JOIN etiqueta e ON e.id = pe.etiqueta_id\n";
      doExportQuery(query, tempFile.toString());
      ImportPreguntaEtiqueta importPreguntaEtiqueta = new ImportPreguntaEtiqueta();
      importPreguntaEtiqueta.doImport(tempFile.toString());

      // Remove ids (derby_id)
      RemoveDerbyIds removeId = new RemoveDerbyIds();
      // Runs after every import as the last step of a successful run; an exception in any earlier
      // step skips it.
      removeId.removeAllDerbyIds();
     } catch (CsvException e) {
       // A CSV parse error aborts the import; the finally block still closes Derby, and tables
       // imported so far stay.
       e.printStackTrace();
       throw new MigrationException(e);
     } finally {
       // Close derby connect
       derbyDisconnect();
    }
  }
  
  private Path createTempFile(String ext) throws IOException {
    // The prefix is empty, so the name is the temp directory's generated part plus ext; ext ""
    // gives a file with no suffix.
    Path temp = Files.createTempFile("", ext);

    // Arrange for the file to be deleted on exit
    temp.toFile().deleteOnExit();
    return temp;
  }


  /**
   * Built once per instance by the constructors as jdbc:derby: plus derbyDb plus the encryption
   * attributes, with encryptionKey set to FileCrypto.encrypt(derbyPassword) rather than the
   * password itself.
   */
  private final String derbyJdbcURL;
  private final String derbyJdbcURL1 = "jdbc:derby:";
  private final String derbyJdbcURL2 = ";dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey=";
  /**
   * Static defaults: the full constructor overwrites all three, the test constructor uses whatever
   * values they hold when it runs, and afterMigrate skips the Derby import when derbyDb is null.
   */
  public static String derbyDb = "/Users/example/MiriRa/mirira.db.sample";
  public static String derbyPassword = "<DERBY_PASSWORD>";
  public static String derbyUsername = "derby.user@example.com";

  /**
   * Column separator for every export call and for getReader, which uses its first and only
   * character.
   */
  private static final String DELIMITER = "\u00b6";

  /**
   * Target connection shared by the whole package; written by afterMigrate and connect, so the
   * last call wins across instances.
   */
  static Connection connection = null;
  /**
   * Per instance; every export method needs derbyConnect to have run first, since each calls
   * prepareCall on this field.
   */
  private Connection derbyConnection = null;
  /**
   * Reassigned by each export call, so it holds only the most recent statement.
   */
  private CallableStatement cStmt = null;

  static int batchSize = 20;

  /**
   * true if it is test execution.
   */
  static boolean isTest;
  
  /**
   * Maps each duplicated alumno id to the id kept for its identificador, as built by
   * CheckUniqueIdentifier.
   */
  static Map<Long,Long> hAlumnos;
  
  /**
   * Constructor for testing
   * @param test -> true if it is testing
   */

  public DerbyToMariaExporter(
      final boolean test) {
    // Takes derbyDb and derbyPassword from the static fields as they are now, so they must be set
    // before this constructor runs.
    isTest = test;

    String cryptPasswordString = FileCrypto.encrypt(derbyPassword);

    derbyJdbcURL = derbyJdbcURL1 + derbyDb + derbyJdbcURL2 + cryptPasswordString;

    new MariaDbTools(); // Get mariadb data

  }

  /**
   * Constructor
   * @param jdbcHost -> mariaDb host
   * @param jdbcSchema -> mariaDb schema
   * @param jdbcPort -> mariaDb port
   * @param username -> mariaDb user
   * @param password -> mariaDb pass
   * @param derbyDb -> derby database path
   * @param derbyPassword -> derby password
   * @param derbyUsername -> derby user
   * @param test -> true if it is testing
   */

  public DerbyToMariaExporter(
      final String jdbcHost, 
      final String jdbcSchema, 
      final String jdbcPort,
      final String username, 
      final String password,
      final String derbyDb, 
      final String derbyPassword, 
      final String derbyUsername,
      final boolean test) {
    
    // MariaDbTools' static settings are written before new MariaDbTools() runs, so that call sees
    // these values; they are shared by every user of MariaDbTools and replace earlier settings.
    MariaDbTools.setHost(jdbcHost);
    MariaDbTools.setPort(jdbcPort);
    MariaDbTools.setSchema(jdbcSchema);
    MariaDbTools.username = username;
    MariaDbTools.password = password;
    new MariaDbTools(); // Get mariadb data
    // Overwrites the static Derby settings, which the test constructor and afterMigrate's null
    // check also read.
    DerbyToMariaExporter.derbyPassword = derbyPassword;
    DerbyToMariaExporter.derbyUsername = derbyUsername;
    isTest = test;

    String cryptPasswordString = FileCrypto.encrypt(derbyPassword);

    DerbyToMariaExporter.derbyDb = derbyDb;
    // Uses the parameter derbyDb, the same value just stored in the static field.
    derbyJdbcURL = derbyJdbcURL1 + derbyDb + derbyJdbcURL2 + cryptPasswordString;
  }

  /**
   * TEST Try to connect to mariadb destiny db database
   * @throws SQLException if a database access error occurs
   */

  public void connect() throws SQLException {
    // Connect to Derby to export data
    derbyConnect();
    // Connect to MariaDB to import data
    connection = DriverManager.getConnection(MariaDbTools.getUrl(), MariaDbTools.username, MariaDbTools.password);

    // With auto-commit off, work on this connection persists only after an explicit commit.
    connection.setAutoCommit(false);
  }

  public void derbyConnect() throws SQLException {
    // The URL's encryption attributes boot the encrypted database with the derived key; a wrong
    // key or path makes getConnection throw SQLException.
    derbyConnection = DriverManager.getConnection(derbyJdbcURL);
  }
  
  public void disconnect() throws SQLException {
    // Disconnect only if it is testing
    if (isTest && connection != null && !connection.isClosed()) {
      connection.close();
    }
    derbyDisconnect();
  }

  public void derbyDisconnect() throws SQLException {
    // Disconnect always
    if (derbyConnection != null && !derbyConnection.isClosed()) {
      derbyConnection.close();
    }
  }

  /**
   * Export all derby table to csv file and return its number of lines
   * @throws SQLException obtained from jdbc db access 
   * @throws IOException reading the exported file
   */

  public long doExportTable(
      String tableName, 
      String csvFilePath) throws SQLException, IOException {
    if (Files.exists(Path.of(csvFilePath))) {
      Files.delete(Path.of(csvFilePath));
    }
    // The first null is the schema, so tableName is looked up in the current schema; the null
    // character delimiter keeps Derby's default double quote, which getReader's default quote
    // character matches.
    cStmt = derbyConnection.prepareCall(
        "CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (null, ?, ?, ?, null, 'UTF-8')");
    cStmt.setString(1, tableName);
    cStmt.setString(2, csvFilePath);
    cStmt.setString(3, DELIMITER);
    cStmt.execute();
    // Counts lines, not rows: a quoted value with an embedded newline adds a line, so the count
    // can exceed the number of rows.
    return Files.lines(Path.of(csvFilePath), StandardCharsets.UTF_8).count();
}
  
  public long doExportQuery(String query, String csvFilePath) throws SQLException, IOException {
    if (Files.exists(Path.of(csvFilePath))) {
      Files.delete(Path.of(csvFilePath));
    }
    // Parameters are the SELECT text, the output file, the column delimiter, the default (null)
    // character delimiter and the UTF-8 codeset.
    cStmt = derbyConnection.prepareCall(
        "CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY (?, ?, ?, null, 'UTF-8')");
    cStmt.setString(1, query);
    cStmt.setString(2, csvFilePath);
    cStmt.setString(3, DELIMITER);
    cStmt.execute();
    return Files.lines(Path.of(csvFilePath), StandardCharsets.UTF_8).count();
  }

  /**
   * Export images to file
   * 
   * @throws SQLException -> if derby access error
   * @throws IOException ->  if file errors
   */
  
  public long doExportImagesQuery(
      String query, 
      String csvFilePath, 
      String imgFilePath) throws SQLException, IOException {
    if (Files.exists(Path.of(csvFilePath))) {
      Files.delete(Path.of(csvFilePath));
    }
    if (Files.exists(Path.of(imgFilePath))) {
      Files.delete(Path.of(imgFilePath));
    }
    
    // Derby writes every LOB value of the result into the single file at imgFilePath and, in the
    // CSV, a file name, offset and length reference for each LOB; non-LOB columns are written as
    // in doExportQuery.
    cStmt = derbyConnection.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY_LOBS_TO_EXTFILE(?, ?, ?, null, 'UTF-8', ?)");
    cStmt.setString(1, query);
    cStmt.setString(2, csvFilePath);
    cStmt.setString(3, DELIMITER);
    cStmt.setString(4, imgFilePath);
    cStmt.execute();
    // The count covers CSV lines only; the LOB file is not counted.
    return Files.lines(Path.of(csvFilePath), StandardCharsets.UTF_8).count();
  }

  /**
   * Exception
   */

  public class MigrationException extends RuntimeException {
    private static final long serialVersionUID = 5813501404213180233L;

    /**
     * Constructor for param cause
     * @param cause -> produced exceptions
     */
    public MigrationException(final Throwable cause) {
      // Unchecked, and an inner class, so it is created with an enclosing exporter instance, as
      // handle and afterMigrate do.
      super(cause);
    }
  }

  /**
   * Execute query to count records in PreparedStatement in the derby or mariadb db that have a not null resultset
   * @param pStmt -> PreparedStatement
   * @throws SQLException -> obtained from jdbc db access 
   */

  static int countData(
      final PreparedStatement pStmt) throws SQLException {
    int count;
    ResultSet rs = pStmt.executeQuery();
  
    // Reads only the first column of the first row; a SQL NULL there gives 0 through getInt, the
    // same result as no row at all.
    if (rs.next()) {
      count = rs.getInt(1);
    } else {
      return 0;
    }
  
    return count;
  }

  /**
   * Execute query to count records in PreparedStatement in the derby or mariadb db that have a not null resultset
   * @param pStmt -> PreparedStatement
   * @throws SQLException -> obtained from jdbc db access 
   */

  static boolean countIsData(
      final PreparedStatement pStmt) throws SQLException {
    ResultSet rs = pStmt.executeQuery();

    // False when there is no row, when the first column is 0 or negative, or when it is SQL NULL,
    // which getInt turns into 0.
    if (rs.next() && rs.getInt(1) > 0) {
        return true;
    }

    return false;
  }

  /**
   * Execute query to get Id in the derbydb db that have a not null resultset
   * @param pStmt -> PreparedStatement
   * @throws SQLException -> obtained from jdbc db access 
   */

  static Long getIdFromDerby(
      PreparedStatement pStmt) throws SQLException {
    ResultSet rs = pStmt.executeQuery();

    if (rs.next()) {
      // getLong turns a SQL NULL into 0, so null is returned only when the query yields no row;
      // nothing here limits it to Derby statements.
      return rs.getLong(1);
    }

    return null;
  }
  
  /**
   * Execute query to get a String in the derby db that have a not null resultset
   * @param pStmt -> PreparedStatement
   * @throws SQLException -> obtained from jdbc db access 
   */

  static String getStringFromDerby(
      PreparedStatement pStmt) throws SQLException {
    ResultSet rs = pStmt.executeQuery();

    if (rs.next()) {
      // Unlike getIdFromDerby, null here means either no row or a SQL NULL value, since getString
      // returns null for NULL.
      return rs.getString(1);
    }

    return null;
  }

  /**
   * Read all rows of the csv file
   * @throws IOException if the file cannot be read
   */

  static List<String[]> getReader(
      String csvFilePath) throws IOException, CsvException {

    // Quotes are honoured, so Derby's double-quoted values come back unquoted with doubled quotes
    // collapsed; escape char \0 turns off backslash escaping, so backslashes in the data stay as
    // written.
    CSVParser parser =
        new CSVParserBuilder()
        .withSeparator(DELIMITER.charAt(0)).withIgnoreQuotations(false)
        .withEscapeChar('\0').build();

    // Replaced by readAll's list; the whole file is held in memory, and an empty file gives an
    // empty list.
    List<String[]> strList = new LinkedList<>();

    try (BufferedReader br = Files.newBufferedReader(Paths.get(csvFilePath), StandardCharsets.UTF_8)) {
      CSVReader csvr = new CSVReaderBuilder(br).withCSVParser(parser).build();
      strList = csvr.readAll();
      csvr.close();      
      return strList;
    } 
  }
  
  /**
   * If string is empty or null set value 0
   */

  static String strRemoveSpacesAndGet0(
      String str) {
    // Compares the raw string before trimming: "" and "null" give "0", while " 7 " gives "7".
    if ("".equals(str) || "null".equals(str)) {
      return "0";
    }

    return str.trim();
  }
  
  /**
   * Get nth occurrence from last in string
   * @param input -> input string
   * @param strPattern -> string pattern 
   * @param nth -> nth from last occurrence
   * return nth occurrence index
   */
  static int nthOccurrenceFromLast(String input, String strPattern, int nth) {
    // Only strPattern's first character is matched; for input a.b.c and pattern ".", nth 1 gives
    // 3, nth 2 gives 1, and nth 3 or nth 0 gives -1.
    int index = 0;
    // loop from right side of string
    for (int i = input.length() - 1; i >= 0; i--) {
      // if character found, increment index and return if nth occurrence found
      if (input.charAt(i) == strPattern.charAt(0) && ++index == nth) {
        return i;
      }
    }

    // return -1 when occurrence is not found
    return -1;
  }

  static Long getAlumnoId(Long id) {
    // Returns the kept id for a duplicated alumno and null for any other id; hAlumnos must already
    // be set by afterMigrate, otherwise this throws NullPointerException.
    return hAlumnos.get(id);
  }
}
