package com.midanix.tcap.db;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.entity.UsuarioGrupo;
import com.midanix.tcap.gui.misc.UserData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Generated;
import lombok.NonNull;

import org.apache.commons.io.FileUtils;

public class MariaDbTools {
  private static String host = "localhost";
  private static String port = "3306";
  private static String schema = "tcap";
  public static String locations = "classpath:db/migration";
  private static String url = "jdbc:mariadb://" + host + ":" + port + "/" + schema;
  private static String flywayURL = "jdbc:mariadb://" + host + ":" + port;
  public static String username = "root";
  public static String password = "";
  public static String backupUser = "backupuser";
  public static String backupPassword = "<BACKUP_PASSWORD>";

  public static String backupTargetDir = "/usr/local/var/mariadb/backup";
  public static String backupTargetIncDir = "/usr/local/var/mariadb/inc_";

  private static String cmd4Backup = "mariadb-backup";
  private static String pathToCmd4Backup = "/usr/local";
  private static String backup2Run;

  Connection connection = null;

  private static PropertyChangeSupport changeSupport = new PropertyChangeSupport(MariaDbTools.class);
  private static ValueChangeListener valueChangeListener = new ValueChangeListener();

  static {
    MariaDbTools.addPropertyChangeListener("host", valueChangeListener);
    MariaDbTools.addPropertyChangeListener("port", valueChangeListener);
    MariaDbTools.addPropertyChangeListener("schema", valueChangeListener);
    MariaDbTools.addPropertyChangeListener("cmd4Backup", valueChangeListener);
    MariaDbTools.addPropertyChangeListener("pathToCmd4Backup", valueChangeListener);
  }

  public static void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
    if (changeSupport == null) {
      changeSupport = new PropertyChangeSupport(MariaDbTools.class);
    }
    switch (propertyName) {
      case "host":
      case "port":
      case "schema":
        url = "jdbc:mariadb://" + host + ":" + port + "/" + schema;
        flywayURL = "jdbc:mariadb://" + host + ":" + port;
        break;
      case "cmd4Backup":
        backup2Run = Paths.get(pathToCmd4Backup, "bin", cmd4Backup).toString();
        break;
      case "pathToCmd4Backup":
        backup2Run = Paths.get(pathToCmd4Backup, "bin", cmd4Backup).toString();
        break;
      default:
        return;
    }
    if (!changeSupport.hasListeners(propertyName)) {
      changeSupport.addPropertyChangeListener(propertyName, listener);
    }
  }

  public void connect() throws SQLException {
    connection = DriverManager.getConnection(url, username, password);
  }

  public void disconnect() throws SQLException {
    if (connection != null && !connection.isClosed()) {
      connection.close();
    }
    connection = null;
  }

  public boolean isUserInDb() throws SQLException {
    try (Connection connection = DriverManager.getConnection(url, username, password)) {
      return true;
    } catch (SQLException e) {
      throw new SQLException(e);
    }
  }

  public boolean existsCmd4Backup() {
    Path myFile = Paths.get(MariaDbTools.pathToCmd4Backup, "bin", MariaDbTools.cmd4Backup);
    return Files.exists(myFile);
  }

  public Boolean existsBackupTargetDir() {
    Path myDir = Paths.get(MariaDbTools.backupTargetDir);
    return Files.isDirectory(myDir);
  }

  public Boolean existsBackupTargetIncDir(final int inc) {
    Path myDir = Paths.get(MariaDbTools.backupTargetIncDir + String.format("%07d", inc));
    return Files.isDirectory(myDir);
  }

  public int startDb() throws IOException {
    ProcessBuilder processBuilder = new ProcessBuilder(Paths.get(MariaDbTools.pathToCmd4Backup, "bin", "mariadbd").toString(), "start");
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  public int shutdownDb() throws IOException {
    ProcessBuilder processBuilder = new ProcessBuilder(Paths.get(MariaDbTools.pathToCmd4Backup, "bin", "mariadb-admin").toString(), "shutdown");
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  private int runBackupStream(@NonNull final Process process) {
    try {
      ReadStream stdinStream = new ReadStream("stdin", process.getInputStream());
      ReadStream stderrStream = new ReadStream("stderr", process.getErrorStream());
      stdinStream.start();
      stderrStream.start();
      process.waitFor();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (process != null) {
        process.destroy();
      }
    }
    return process.exitValue();
  }

  public int runBackupFirst() throws IOException, InterruptedException {
    if (!MariaDbTools.host.equals("localhost")) {
      return 0;
    }
    // mariadb-backup --backup --target-dir=<backupTargetDir>/base --databases=<schema> --host=<host> --port=<port> --user=<user> --password=<password>
    ProcessBuilder processBuilder = new ProcessBuilder(Paths.get(MariaDbTools.backup2Run).toString(), "--backup", "--target-dir=" + Paths.get(MariaDbTools.backupTargetDir, "base").toString(), "--databases=" + MariaDbTools.schema, "--host=" + MariaDbTools.host, "--port=" + MariaDbTools.port, "--user=" + MariaDbTools.backupUser, "--password=" + MariaDbTools.backupPassword);
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  public int runBackupMariaDb(final int inc, final boolean isMysql) throws IOException, InterruptedException {
    if (!isLocalHost()) {
      return 0;
    }
    // mariadb-dump --databases <schema> [mysql] --add-drop-database --routines --events --flush-privileges
    // --quick --skip-lock-tables --hex-blob --host=<host> --port=<port>
    // --user=<user> --password=<password> > <backupTargetDir>/<schema>_in_<inc>.sql
    ArrayList<String> command = new ArrayList<>();
    command.add(Paths.get(MariaDbTools.pathToCmd4Backup, "bin", "mariadb-dump").toString());
    command.add("--databases");
    command.add(MariaDbTools.schema);
    if (isLocalHost() && isMysql) {
      command.add("mysql");
    }
    command.add("--add-drop-database");
    command.add("--routines");
    command.add("--events");
    command.add("--flush-privileges");
    command.add("--quick");
    command.add("--skip-lock-tables");
    command.add("--hex-blob");
    command.add("--host=" + MariaDbTools.host);
    command.add("--port=" + MariaDbTools.port);
    command.add("--user=" + MariaDbTools.backupUser);
    command.add("--password=" + MariaDbTools.backupPassword);
    ProcessBuilder processBuilder = new ProcessBuilder(command);
    File outfile = new File(Paths.get(MariaDbTools.backupTargetDir, MariaDbTools.schema + "_in_" + String.format("%07d", inc) + ".sql").toString());
    processBuilder.redirectOutput(outfile);
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  /**
   * Servidor en este equipo: localhost o una dirección de bucle local, como la que ConectarBD
   * admite para el usuario de copias.
   */
  private static boolean isLocalHost() {
    return "localhost".equals(MariaDbTools.host) || MariaDbTools.host.startsWith("127.") || "::1".equals(MariaDbTools.host);
  }

  public void runBackupMariadbAlter(final int inc) throws IOException {
    // Quita los DEFAULT nextval(...) del volcado y añade al final los ALTER TABLE que los vuelven a poner
    Path infile = Paths.get(MariaDbTools.backupTargetDir, MariaDbTools.schema + "_in_" + String.format("%07d", inc) + ".sql");
    Path outfile = Paths.get(MariaDbTools.backupTargetDir, MariaDbTools.schema + "_" + String.format("%07d", inc) + ".sql");

    try (Stream<String> lines = Files.lines(Paths.get(String.valueOf(infile)), StandardCharsets.UTF_8);
         FileOutputStream fos = FileUtils.openOutputStream(new File(String.valueOf(outfile)))) {
      lines.forEach(line -> {
        String s1 = line + "\n";
        if (line.contains("nextval(")) {
          String extracted = line.substring(line.indexOf(" DEFAULT nextval"), line.lastIndexOf(")") + 1);
          s1 = line.replace(extracted, "");
          s1 += "\n";
        }
        byte[] ba = s1.getBytes();
        try {
          fos.write(ba);
        } catch (IOException e2) {
          e2.printStackTrace();
        }
      });
      fos.flush();
      String s = "USE `" + quoteIdentifierPart(MariaDbTools.schema) + "`;\n";
      byte[] ba = s.getBytes();
      fos.write(ba);
      addLine("alumno", "alu", fos);
      addLine("asignar_error", "ase", fos);
      addLine("asignatura", "asi", fos);
      addLine("centro", "cen", fos);
      addLine("corregir_error", "coe", fos);
      addLine("curso", "cur", fos);
      addLine("examen", "exa", fos);
      addLine("grupo", "grp", fos);
      addLine("modelo_de_examen", "mod", fos);
      addLine("nota", "not", fos);
      addLine("pregunta", "pre", fos);
      addLine("pregunta_en_examen", "prex", fos);
      addLine("pregunta_en_examen_idioma", "pxd", fos);
      addLine("pregunta_idioma", "pid", fos);
      addLine("respuesta", "res", fos);
      addLine("respuesta_en_examen", "rex", fos);
      addLine("respuesta_en_examen_idioma", "rxd", fos);
      addLine("respuesta_idioma", "rid", fos);
      addLine("tema", "tem", fos);
      addLine("usuario", "usu", fos);
      fos.flush();
      Files.deleteIfExists(infile);
    }
  }

  private void addLine(String table, String seq, FileOutputStream fos) throws IOException {
    String s = "ALTER TABLE " + table + " ALTER COLUMN id SET DEFAULT nextval(`" + quoteIdentifierPart(MariaDbTools.schema) + "`.`" + seq + "_sequence`);\n";
    byte[] ba = s.getBytes();
    fos.write(ba);
  }

  private static String quoteIdentifierPart(final String name) {
    return (name == null) ? null : name.replace("`", "``");
  }

  public int runBackupIncremental(final int inc) throws IOException, InterruptedException {
    ProcessBuilder processBuilder = new ProcessBuilder(Paths.get(MariaDbTools.backup2Run).toString(), "--backup", "--target-dir=" + Paths.get(MariaDbTools.backupTargetIncDir).toString() + String.format("%07d", inc), "--incremental-basedir=" + Paths.get(MariaDbTools.backupTargetDir, "base").toString(), "--databases=" + MariaDbTools.schema, "--host=" + MariaDbTools.host, "--port=" + MariaDbTools.port, "--user=" + MariaDbTools.backupUser, "--password=" + MariaDbTools.backupPassword);
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  public int runRestoreFirst() throws IOException, InterruptedException {
    ProcessBuilder processBuilder = new ProcessBuilder(Paths.get(MariaDbTools.backup2Run).toString(), "--prepare", "--target-dir=" + Paths.get(MariaDbTools.backupTargetDir, "base").toString(), "--databases=" + MariaDbTools.schema, "--host=" + MariaDbTools.host, "--port=" + MariaDbTools.port, "--user=" + MariaDbTools.backupUser, "--password=" + MariaDbTools.backupPassword);
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  public int runRestoreIncremental(final int inc) throws IOException, InterruptedException {
    ProcessBuilder processBuilder = new ProcessBuilder(Paths.get(MariaDbTools.backup2Run).toString(), "--prepare", "--target-dir=" + Paths.get(MariaDbTools.backupTargetDir, "base").toString(), "--incremental-dir=" + Paths.get(MariaDbTools.backupTargetIncDir).toString() + String.format("%07d", inc), "--databases=" + MariaDbTools.schema, "--host=" + MariaDbTools.host, "--port=" + MariaDbTools.port, "--user=" + MariaDbTools.backupUser, "--password=" + MariaDbTools.backupPassword);
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  public int runRestoreBackup() throws IOException, InterruptedException {
    ProcessBuilder processBuilder = new ProcessBuilder(Paths.get(MariaDbTools.backup2Run).toString(), "--copy-back", "--target-dir=" + Paths.get(MariaDbTools.backupTargetDir, "base").toString(), "--databases=" + MariaDbTools.schema, "--host=" + MariaDbTools.host, "--port=" + MariaDbTools.port, "--user=" + MariaDbTools.backupUser, "--password=" + MariaDbTools.backupPassword);
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  public int runRestoreMariaDb(final String path) throws IOException, InterruptedException {
    // <pathToCmd4Backup>/bin/mariadb --host=<host> --port=<port> --user=<user>
    // --password=<password> --force < <path>
    ProcessBuilder processBuilder = new ProcessBuilder(Paths.get(MariaDbTools.pathToCmd4Backup, "bin", "mariadb").toString(), "--host=" + MariaDbTools.host, "--port=" + MariaDbTools.port, "--user=" + MariaDbTools.backupUser, "--password=" + MariaDbTools.backupPassword, "--force");
    processBuilder.redirectInput(new File(path));
    Process process = processBuilder.start();
    return runBackupStream(process);
  }

  public List<String> getSchemas() throws SQLException {
    if (connection == null) {
      connect();
    }
    List<String> lista = new ArrayList<>();
    ResultSet rs = null;
    Statement stmt = connection.createStatement();
    String sql = "SELECT schema_name\n" +
        "  FROM information_schema.schemata\n" +
        " WHERE schema_name LIKE 'tcap%'\n";
    boolean stat = stmt.execute(sql);
    if (stat) {
      rs = stmt.getResultSet();
      while (rs.next()) {
        lista.add(rs.getString(1));
      }
    }
    if (!stmt.isClosed()) {
      stmt.close();
    }
    disconnect();
    Collections.sort(lista);
    return lista;
  }

  public Boolean isSchemaLocked(final String schema) {
    Boolean locked = null;
    try {
      if (connection == null) {
        connect();
      }
      PreparedStatement pStmt = connection.prepareStatement(String.format("SELECT is_locked FROM  `%s`.dbinfo\n", quoteIdentifierPart(schema)));
      ResultSet rs = pStmt.executeQuery();
      if (rs.next()) {
        locked = rs.getString(1).equals("T");
      }
      if (!pStmt.isClosed()) {
        pStmt.close();
      }
      disconnect();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return locked;
  }

  public void lockSchema(final String schema, final boolean lock) throws SQLException {
    if (connection == null) {
      connect();
    }
    PreparedStatement pStmt = connection.prepareStatement(String.format("UPDATE `%s`.dbinfo SET is_locked = '%s'\n", quoteIdentifierPart(schema), (lock) ? "T" : "F"));
    pStmt.execute();
    if (!pStmt.isClosed()) {
      pStmt.close();
    }
    disconnect();
  }

  public List<String> getUsers() throws SQLException {
    if (connection == null) {
      connect();
    }
    List<String> lista = new ArrayList<>();
    ResultSet rs = null;
    Statement stmt = connection.createStatement();
    String sql = "SELECT user\n" +
        "  FROM mysql.user\n" +
        " WHERE default_role = 'TCapUser'\n" +
        "   AND is_role = 'N'\n";
    boolean stat = stmt.execute(sql);
    if (stat) {
      rs = stmt.getResultSet();
      while (rs.next()) {
        lista.add(rs.getString(1));
      }
    }
    if (!stmt.isClosed()) {
      stmt.close();
    }
    disconnect();
    Collections.sort(lista);
    return lista;
  }

  public boolean setPassword(final String pw) throws SQLException {
    if (connection == null) {
      connect();
    }
    PreparedStatement stmt = connection.prepareStatement("SET PASSWORD = PASSWORD(?)");
    stmt.setString(1, pw);
    stmt.executeUpdate();
    if (!stmt.isClosed()) {
      stmt.close();
    }
    disconnect();
    return true;
  }

  public boolean isUserinRole(final String role, final String user, final boolean isDisconnect) throws SQLException {
    if (connection == null) {
      connect();
    }
    PreparedStatement pStmt = connection.prepareStatement("SHOW GRANTS FOR ?\n");
    pStmt.setString(1, user);
    ResultSet rSet = pStmt.executeQuery();
    boolean retorno = false;
    if (rSet != null) {
      while (rSet.next()) {
        String row = rSet.getString(1);
        if (row.split("`")[1].equalsIgnoreCase(role.toLowerCase())) {
          retorno = true;
          break;
        }
      }
      if (!rSet.isClosed()) {
        rSet.close();
      }
    }
    if (!pStmt.isClosed()) {
      pStmt.close();
    }
    if (isDisconnect) {
      disconnect();
    }
    return retorno;
  }

  public boolean createUser(final String user, final String pw) throws SQLException {
    if (connection == null) {
      connect();
    }
    if (!isUserinRole("TCapManager", MariaDbTools.username, false)) {
      throw new SQLException("El usuario no pertenece al Rol TCapManager");
    }
    PreparedStatement pStmt = connection.prepareStatement("CREATE USER ?\n" +
        "    IDENTIFIED BY ?\n");
    pStmt.setString(1, user);
    pStmt.setString(2, pw);
    pStmt.execute();
    if (!pStmt.isClosed()) {
      pStmt.close();
    }
    PreparedStatement pStmtGrant = connection.prepareStatement("GRANT TCapUser\n" +
        "    TO ?\n");
    pStmtGrant.setString(1, user);
    pStmtGrant.execute();
    if (!pStmtGrant.isClosed()) {
      pStmtGrant.close();
    }
    PreparedStatement psSetDefaultRole = connection.prepareStatement(" SET DEFAULT ROLE TCapUser\n" +
        "    FOR ?\n");
    psSetDefaultRole.setString(1, user);
    psSetDefaultRole.execute();
    if (!psSetDefaultRole.isClosed()) {
      psSetDefaultRole.close();
    }
    disconnect();
    return true;
  }

  public boolean dropUser(final String user) throws SQLException {
    if (connection == null) {
      connect();
    }
    if (!isUserinRole("TCapManager", MariaDbTools.username, false)) {
      throw new SQLException("El usuario no pertenece al Rol TCapManager");
    }
    PreparedStatement pStmt = connection.prepareStatement("DROP USER ?\n");
    pStmt.setString(1, user);
    pStmt.execute();
    if (!pStmt.isClosed()) {
      pStmt.close();
    }
    disconnect();
    return true;
  }

  public boolean changeUser(final String oldEmail, final String newEmail, final String pw) throws SQLException {
    String oldUser = oldEmail.split("@")[0];
    String newUser = newEmail.split("@")[0];
    // Verifica el usuario actual
    try (Connection conn = DriverManager.getConnection(MariaDbTools.url, oldUser, pw)) {
    } catch (SQLException e) {
      throw new SQLException(e);
    }
    if (!oldUser.equals(newUser)) {
      this.createUser(newUser, pw);
      this.dropUser(oldUser);
    }
    if (connection == null) {
      connect();
    }
    if (!isUserinRole("TCapManager", MariaDbTools.username, false)) {
      throw new SQLException("El usuario no pertenece al Rol TCapManager");
    }
    PreparedStatement pStmt = connection.prepareStatement("UPDATE usuario SET CODIGO = ?, EMAIL = ?\n" +
        "    WHERE CODIGO = ?\n");
    pStmt.setString(1, newUser);
    pStmt.setString(2, newEmail);
    pStmt.setString(3, oldUser);
    pStmt.execute();
    if (!pStmt.isClosed()) {
      pStmt.close();
    }
    disconnect();
    return true;
  }

  public boolean dropSchema(final String schema) throws SQLException {
    if (connection == null) {
      connect();
    }
    PreparedStatement pStmt = connection.prepareStatement(String.format("DROP SCHEMA IF EXISTS `%s`\n", quoteIdentifierPart(schema)));
    pStmt.execute();
    if (!pStmt.isClosed()) {
      pStmt.close();
    }
    disconnect();
    return true;
  }

  public boolean insertUser(final Usuario user, final List<String> schemas) throws SQLException {
    if (connection == null) {
      connect();
    }
    PreparedStatement pStmt = null;
    for (String schema : schemas) {
      pStmt = connection.prepareStatement(String.format("INSERT INTO `%s`.usuario (creado_por, es_admin, codigo, email, nombre)\n" +
          "     VALUES (?, ?, ?, ?, ?)\n" +
          "ON DUPLICATE KEY UPDATE es_admin = ?, nombre = ?\n", quoteIdentifierPart(schema)));
      pStmt.setString(1, UserData.getInstance().getUsuario().getCodigo());
      pStmt.setString(2, (user.isAdmin()) ? "T" : "F");
      pStmt.setString(3, user.getCodigo());
      pStmt.setString(4, user.getEmail());
      pStmt.setString(5, user.getNombre());
      pStmt.setString(6, (user.isAdmin()) ? "T" : "F");
      pStmt.setString(7, user.getNombre());
      pStmt.execute();
    }
    if (pStmt != null && !pStmt.isClosed()) {
      pStmt.close();
    }
    disconnect();
    return true;
  }

  public boolean deleteUser(final String user, final List<String> schemas) throws SQLException {
    if (connection == null) {
      connect();
    }
    PreparedStatement pStmt = null;
    for (String schema : schemas) {
      pStmt = connection.prepareStatement(String.format("DELETE FROM `%s`.usuario\n" +
          "WHERE codigo = ?\n", quoteIdentifierPart(schema)));
      pStmt.setString(1, user);
      pStmt.execute();
    }
    if (pStmt != null && !pStmt.isClosed()) {
      pStmt.close();
    }
    disconnect();
    return true;
  }

  public List<String> getSchemasUser(final String user, final List<String> schemas) {
    List<String> lista = new ArrayList<>();
    try {
      if (connection == null) {
        connect();
      }
      PreparedStatement pStmt = null;
      ResultSet rs = null;
      for (String schema : schemas) {
        pStmt = connection.prepareStatement(String.format("SELECT *\n" +
            "  FROM `%s`.usuario\n" +
            " WHERE codigo = ?\n", quoteIdentifierPart(schema)));
        pStmt.setString(1, user);
        rs = pStmt.executeQuery();
        if (rs.next()) {
          lista.add(schema);
        }
      }
      if (pStmt != null && !pStmt.isClosed()) {
        pStmt.close();
      }
      disconnect();
      Collections.sort(lista);
      return lista;
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return lista;
  }

  public boolean insertUserGroup(final Usuario user, final List<String> schemas) throws SQLException {
    if (connection == null) {
      connect();
    }
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    Long groupId, userId;
    for (String schema : schemas) {
      for (UsuarioGrupo ug : user.getGrupos()) {
        groupId = null;
        pStmt = connection.prepareStatement(String.format("SELECT id FROM `%s`.grupo WHERE codigo = ?\n", quoteIdentifierPart(schema)));
        pStmt.setString(1, ug.getGrupo().getCodigo());
        rs = pStmt.executeQuery();
        if (rs.next()) {
          groupId = Long.valueOf(rs.getString(1));
        }
        if (groupId == null) {
          continue;
        }
        userId = null;
        pStmt = connection.prepareStatement(String.format("SELECT id FROM `%s`.usuario WHERE codigo = ?\n", quoteIdentifierPart(schema)));
        pStmt.setString(1, user.getCodigo());
        rs = pStmt.executeQuery();
        if (rs.next()) {
          userId = Long.valueOf(rs.getString(1));
        }
        if (userId == null) {
          continue;
        }
        pStmt = connection.prepareStatement(String.format("INSERT INTO `%s`.usuario_grupo (usuario_id, grupo_id, es_coordinador)\n" +
            "     VALUES (?, ?, ?)\n" +
            "ON DUPLICATE KEY UPDATE es_coordinador = ?\n", quoteIdentifierPart(schema)));
        pStmt.setLong(1, userId);
        pStmt.setLong(2, groupId);
        pStmt.setString(3, (ug.isCoordinador()) ? "T" : "F");
        pStmt.setString(4, (ug.isCoordinador()) ? "T" : "F");
        pStmt.execute();
      }
    }
    if (pStmt != null && !pStmt.isClosed()) {
      pStmt.close();
    }
    disconnect();
    return true;
  }

  public boolean deleteUserGroup(final Usuario user, final List<String> schemas,
                                 List<Grupo> groups) throws SQLException {
    if (connection == null) {
      connect();
    }
    if (groups == null) {
      groups = new ArrayList<>();
      for (UsuarioGrupo ug : user.getGrupos()) {
        groups.add(ug.getGrupo());
      }
    }
    for (String schema : schemas) {
      for (Grupo g : groups) {
        deleteUserGroup(user.getCodigo(), g.getCodigo(), schema);
      }
    }
    disconnect();
    return true;
  }

  private void deleteUserGroup(final String user, final String group, final String schema) throws SQLException {
    PreparedStatement pStmt = connection.prepareStatement(String.format("DELETE FROM `%1$s`.usuario_grupo\n" +
        " WHERE usuario_id = (SELECT id FROM `%1$s`.usuario WHERE codigo = ?)\n" +
        "   AND grupo_id = (SELECT id FROM `%1$s`.grupo WHERE codigo = ?)\n", quoteIdentifierPart(schema)));
    pStmt.setString(1, user);
    pStmt.setString(2, group);
    pStmt.execute();
    if (pStmt != null && !pStmt.isClosed()) {
      pStmt.close();
    }
  }

  public List<String> getUsers(final String schema) {
    List<String> lista = new ArrayList<>();
    try {
      if (connection == null) {
        connect();
      }
      PreparedStatement pStmt = connection.prepareStatement(String.format("SELECT email\n" +
          "  FROM `%s`.usuario\n", quoteIdentifierPart(schema)));
      ResultSet rs = pStmt.executeQuery();
      while (rs.next()) {
        lista.add(rs.getString(1));
      }
      if (pStmt != null && !pStmt.isClosed()) {
        pStmt.close();
      }
      disconnect();
      Collections.sort(lista);
      return lista;
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return lista;
  }

  public List<String> getGroups(final String schema) {
    List<String> lista = new ArrayList<>();
    try {
      if (connection == null) {
        connect();
      }
      PreparedStatement pStmt = connection.prepareStatement(String.format("SELECT codigo, nombre\n" +
          "  FROM `%s`.grupo\n", quoteIdentifierPart(schema)));
      ResultSet rs = pStmt.executeQuery();
      while (rs.next()) {
        lista.add(Misc.buildString(new Object[]{rs.getString(1), " - ", rs.getString(2)}));
      }
      if (pStmt != null && !pStmt.isClosed()) {
        pStmt.close();
      }
      disconnect();
      Collections.sort(lista);
      return lista;
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return lista;
  }

  public boolean copyUsersAndGroups(final String schema,
                                    final List<String> emails,
                                    final List<String> groups,
                                    final String createdBy) throws SQLException {
    if (connection == null) {
      connect();
    }
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    if (!groups.isEmpty()) {
      pStmt = connection.prepareStatement(String.format("INSERT grupo (codigo, nombre)\n" +
              "SELECT codigo, nombre\n" +
              "  FROM `%s`.grupo\n" +
              " WHERE codigo IN (%s)\n", quoteIdentifierPart(schema),
          groups.stream()
              .map(u -> "?")
              .collect(Collectors.joining(", "))));
      int index = 1;
      for (Object g : groups) {
        pStmt.setObject(index++, g);
      }
      pStmt.execute();
    }
    if (!emails.isEmpty()) {
      pStmt = connection.prepareStatement(String.format("INSERT usuario (creado_por, es_admin, codigo, email, nombre)\n" +
              "SELECT ?, es_admin, codigo, email, nombre\n" +
              "  FROM `%s`.usuario\n" +
              " WHERE email IN (%s)\n", quoteIdentifierPart(schema),
          emails.stream()
              .map(u -> "?")
              .collect(Collectors.joining(", "))));
      pStmt.setObject(1, createdBy);
      int index = 2;
      for (Object email : emails) {
        pStmt.setObject(index++, email);
      }
      pStmt.execute();

      Map<String, Long> hUsers = new HashMap<>();
      pStmt = connection.prepareStatement(String.format("SELECT email, id\n" +
              "  FROM usuario\n" +
              " WHERE email IN (%s)\n",
          emails.stream()
              .map(u -> "?")
              .collect(Collectors.joining(", "))));
      index = 1;
      for (Object email : emails) {
        pStmt.setObject(index++, email);
      }
      rs = pStmt.executeQuery();
      while (rs.next()) {
        hUsers.put(rs.getString(1), rs.getLong(2));
      }
      Map<String, Long> hGroups = new HashMap<>();
      pStmt = connection.prepareStatement(String.format("SELECT codigo, id\n" +
          "  FROM grupo\n"));
      rs = pStmt.executeQuery();
      while (rs.next()) {
        hGroups.put(rs.getString(1), rs.getLong(2));
      }
      for (String email : emails) {
        Map<String, String> hGroupsCopy = new HashMap<>();
        pStmt = connection.prepareStatement(String.format("    SELECT g.codigo, ug.es_coordinador\n" +
            "      FROM `%1$s`.usuario_grupo ug\n" +
            "INNER JOIN `%1$s`.usuario u ON ug.usuario_id = u.id\n" +
            "INNER JOIN `%1$s`.grupo g ON ug.grupo_id = g.id\n" +
            "     WHERE u.email = ?\n", quoteIdentifierPart(schema)));
        pStmt.setString(1, email);
        rs = pStmt.executeQuery();
        while (rs.next()) {
          hGroupsCopy.put(rs.getString(1), rs.getString(2));
        }
        for (String group : hGroupsCopy.keySet()) {
          if (hUsers.get(email) == null || hGroups.get(group) == null) {
            continue;
          }
          pStmt = connection.prepareStatement(String.format("INSERT INTO usuario_grupo (usuario_id, grupo_id, es_coordinador)\n" +
              "     VALUES (?, ?, ?)\n", schema));
          pStmt.setLong(1, hUsers.get(email));
          pStmt.setLong(2, hGroups.get(group));
          pStmt.setString(3, hGroupsCopy.get(group));
          pStmt.execute();
        }
      }
    }
    if (pStmt != null && !pStmt.isClosed()) {
      pStmt.close();
    }
    disconnect();
    return true;
  }

  public static String getUrl() {
    MariaDbTools.url = "jdbc:mariadb://" + host + ":" + port + "/" + schema;
    return MariaDbTools.url;
  }

  public static String getFlywayURL() {
    MariaDbTools.flywayURL = "jdbc:mariadb://" + host + ":" + port;
    return MariaDbTools.flywayURL;
  }

  public static String getHost() {
    return MariaDbTools.host;
  }

  public static void setHost(final String host) {
    changeSupport.firePropertyChange("host", MariaDbTools.host, host);
    MariaDbTools.host = host;
  }

  public static String getSchema() {
    return MariaDbTools.schema;
  }

  public static void setSchema(final String schema) {
    changeSupport.firePropertyChange("schema", MariaDbTools.schema, schema);
    MariaDbTools.schema = schema;
  }

  public static String getPort() {
    return MariaDbTools.port;
  }

  public static void setPort(final String port) {
    changeSupport.firePropertyChange("port", MariaDbTools.port, port);
    MariaDbTools.port = port;
  }

  public static void setCmd4Backup(final String cmd4Backup) {
    changeSupport.firePropertyChange("cmd4Backup", MariaDbTools.cmd4Backup, cmd4Backup);
    MariaDbTools.cmd4Backup = cmd4Backup;
  }

  public static String getPathToCmd4Backup() throws SQLException {
    Connection connection = DriverManager.getConnection(url, backupUser, backupPassword);
    String basedir = null;
    Statement stmt = connection.createStatement();
    ResultSet rs = stmt.executeQuery("SELECT @@basedir");
    if (rs.next()) {
      basedir = rs.getString(1);
    }
    if (!stmt.isClosed()) {
      stmt.close();
    }
    if (connection != null && !connection.isClosed()) {
      connection.close();
    }
    connection = null;
    return basedir;
  }

  public static void setPathToCmd4Backup(final String pathToCmd4Backup) {
    changeSupport.firePropertyChange("pathToCmd4Backup", MariaDbTools.pathToCmd4Backup, pathToCmd4Backup);
    MariaDbTools.pathToCmd4Backup = pathToCmd4Backup;
  }

  public int getFlywayHistoryCount() throws SQLException {
    if (connection == null) {
      connect();
    }
    int count = 0;
    ResultSet rs = null;
    Statement stmt = connection.createStatement();
    String sql = "SELECT COUNT(script)\n" +
        "  FROM flyway_schema_history\n";
    boolean stat = stmt.execute(sql);
    if (stat) {
      rs = stmt.getResultSet();
      rs.next();
      count = rs.getInt(1);
    }
    if (!stmt.isClosed()) {
      stmt.close();
    }
    disconnect();
    return count;
  }

  public static void main(final String[] args) {
    try {
      MariaDbTools.schema = "tcap_ps_demo";
      new MariaDbTools().runBackupMariadbAlter(0);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Generated
  public Connection getConnection() {
    return connection;
  }

  @Generated
  public void setConnection(final Connection connection) {
    this.connection = connection;
  }

  private static final class ValueChangeListener implements PropertyChangeListener {

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
      switch (event.getPropertyName()) {
        case "host":
          MariaDbTools.url = "jdbc:mariadb://" + event.getNewValue() + ":" + MariaDbTools.port + "/" + MariaDbTools.schema;
          MariaDbTools.flywayURL = "jdbc:mariadb://" + event.getNewValue() + ":" + MariaDbTools.port;
          break;
        case "port":
          MariaDbTools.url = "jdbc:mariadb://" + MariaDbTools.host + ":" + event.getNewValue() + "/" + MariaDbTools.schema;
          MariaDbTools.flywayURL = "jdbc:mariadb://" + MariaDbTools.host + ":" + event.getNewValue();
          break;
        case "schema":
          MariaDbTools.url = "jdbc:mariadb://" + MariaDbTools.host + ":" + MariaDbTools.port + "/" + event.getNewValue();
          break;
        case "pathToCmd4Backup":
          MariaDbTools.backup2Run = Paths.get(event.getNewValue().toString(), "bin", MariaDbTools.cmd4Backup).toString();
          break;
        case "cmd4Backup":
          MariaDbTools.backup2Run = Paths.get(MariaDbTools.pathToCmd4Backup, "bin", event.getNewValue().toString()).toString();
          break;
      }
    }
  }

  private class ReadStream implements Runnable {
    String name;
    InputStream is;
    Thread thread;

    public ReadStream(final String name, final InputStream is) {
      this.name = name;
      this.is = is;
    }

    public void start() {
      thread = new Thread(this);
      thread.start();
    }

    public void run() {
      try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        while (true) {
          String line = br.readLine();
          if (line == null)
            break;
          System.out.println("[" + name + "] " + line);
        }
        is.close();
      } catch (Exception ex) {
        System.out.println("Problema leyendo flujo " + name + "... :" + ex);
        ex.printStackTrace();
      }
    }
  } // ReadStream
}
