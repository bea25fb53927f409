/*
 * Supports the job tests with two kinds of helpers: running a starter main in a child JVM on a
 * temp app home and reading the reports it leaves in home/diff, and plain JDBC access to the three
 * test databases to drop, create and fill tables. A test usually builds a home with home, shapes a
 * database with create, exec and insert, then calls starter or standAlone and inspects the
 * returned Run. Every run empties home/diff first, so the report helpers on Run see only that
 * run's files.
 */
package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Child-JVM runs of the starters on a temp app home, and the three test databases. */
final class Jobs {
  /**
   * The tests fill PG as the source side; PG_DEST and MY are the Postgres and MariaDB
   * destinations.
   */
  static final String PG = "jdbc:postgresql://localhost:5432/backend";
  static final String PG_DEST = "jdbc:postgresql://localhost:5432/backend_dest";
  static final String MY = "jdbc:mariadb://localhost:3306/backend_dest";
  /**
   * The child classpath is the built classes plus every jar under target/lib through the JVM's
   * directory wildcard, so both must be built before these tests run.
   */
  private static final String CP = Path.of("target/classes").toAbsolutePath() + File.pathSeparator
      + Path.of("target/lib").toAbsolutePath() + File.separator + "*";

  /**
   * code is the exit status, out holds stdout and stderr merged, and home locates the diff folder.
   */
  record Run(int code, String out, Path home) {
    Path file(String prefix) throws Exception {
      try (Stream<Path> files = Files.list(home.resolve("diff"))) {
        List<Path> found = files.filter(p -> p.getFileName().toString().startsWith(prefix)).toList();
        // Exactly one report per prefix is expected, and the run's output serves as the failure
        // message.
        assertEquals(1, found.size(), out);
        return found.get(0);
      }
    }

    String report(String prefix) throws Exception {
      return Files.readString(file(prefix)).trim();
    }

    Set<String> lines(String prefix) throws Exception {
      // A sorted set, so line order and repeated lines in the report do not matter.
      return new TreeSet<>(report(prefix).lines().toList());
    }

    Set<String> types(String prefix) throws Exception {
      Set<String> types = new TreeSet<>();
      // Collects every diffType value; for example, two EXTRA_COLUMN lines and one MISSING_TABLE
      // line give {EXTRA_COLUMN, MISSING_TABLE}.
      Matcher m = Pattern.compile("diffType=(\\w+)").matcher(report(prefix));
      while (m.find()) {
        types.add(m.group(1));
      }
      return types;
    }
  }

  /** A copy of stubs/apphome (without its diff and logs) in dir. */
  static Path home(Path dir) throws Exception {
    // Resolved against the test process's working directory.
    Path src = Path.of("stubs/apphome");
    try (Stream<Path> all = Files.walk(src)) {
      for (Path p : all.toList()) {
        String rel = src.relativize(p).toString();
        // The empty path is the root itself, which already exists, and any entry whose relative
        // path begins with diff or logs is skipped. Files.walk lists a directory before its
        // contents, and Files.copy of a directory makes an empty one, so each target folder exists
        // before files land in it.
        if (!rel.startsWith("diff") && !rel.startsWith("logs") && !rel.isEmpty()) {
          Files.copy(p, dir.resolve(rel));
        }
      }
    }
    return dir;
  }

  static Run starter(Path home, String... args) throws Exception {
    // The child runs in home itself, with app.home passed as a system property.
    return java(home, home, List.of("-Dapp.home=" + home, Starter.class.getName()), args);
  }

  /** MickeyStandAlone run from home/bin. */
  static Run standAlone(Path home, String... args) throws Exception {
    return java(home, home.resolve("bin"), List.of(MickeyStandAlone.class.getName()), args);
  }

  /** Empties home/diff first, so a run's reports are the only ones there. */
  private static Run java(Path home, Path dir, List<String> main, String... args) throws Exception {
    // Only a directory is emptied; a regular file named diff is left in place.
    if (Files.isDirectory(home.resolve("diff"))) {
      try (Stream<Path> old = Files.list(home.resolve("diff"))) {
        for (Path p : old.toList()) {
          Files.delete(p);
        }
      }
    }
    List<String> cmd = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", CP));
    cmd.addAll(main);
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // All output is read before waitFor, so a child that writes a lot cannot block on a full pipe;
    // the bytes are decoded with the default charset.
    String out = new String(p.getInputStream().readAllBytes());
    return new Run(p.waitFor(), out, home);
  }

  static Connection connect(String url) throws SQLException {
    // All three databases use the same user and password.
    return DriverManager.getConnection(url, "backend", "backend");
  }

  static void exec(String url, String... sqls) throws SQLException {
    try (Connection c = connect(url); Statement s = c.createStatement()) {
      for (String sql : sqls) {
        s.execute(sql);
      }
    }
  }

  /** Runs a script file statement by statement. */
  static void script(String url, Path file) throws Exception {
    // Splits on every semicolon, trims each piece and drops empty pieces, such as the one after
    // the last statement.
    exec(url, Arrays.stream(Files.readString(file).split(";")).map(String::trim)
        .filter(sql -> !sql.isEmpty()).toArray(String[]::new));
  }

  /** Drops every table of the database. */
  static void drop(String url) throws SQLException {
    List<String> tables = new ArrayList<>();
    try (Connection c = connect(url); Statement s = c.createStatement();
        ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[] {"TABLE"})) {
      while (rs.next()) {
        tables.add(rs.getString("TABLE_NAME"));
      }
      // On MariaDB, foreign key checks are turned off for this connection so tables can be dropped
      // in any order; Postgres instead gets CASCADE to drop dependent constraints.
      if (url.equals(MY)) {
        s.execute("SET FOREIGN_KEY_CHECKS=0");
      }
      for (String table : tables) {
        s.execute("DROP TABLE " + table + (url.equals(MY) ? "" : " CASCADE"));
      }
    }
  }

  /** Drops every table, then creates the tables of home's Shop data dictionary. */
  static void create(String url, Path home) throws Exception {
    drop(url);
    // The dialect follows the URL: MY gets mysql SQL, and both Postgres URLs get postgres SQL.
    SQLGenerator generator = new SQLGenerator(url.equals(MY) ? "mysql" : "postgres");
    for (TableDefinition td : DataDictionaryParser.getDataDictionary(
        home.resolve("conf/Shop/data-dictionary.xml").toUri().toURL()).getTableDefinitions()) {
      // One table's DDL can hold several statements joined by "; ", and each is run on its own.
      exec(url, generator.getSQLForCreateTable(td).split("; "));
    }
  }

  static void insert(String url, String table, Object[]... rows) throws SQLException {
    // One marker per value of the first row, so four values give "?,?,?,?". No column list is
    // given, so the values must follow the table's column order.
    String marks = "?,".repeat(rows[0].length - 1) + "?";
    try (Connection c = connect(url);
        PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
      for (Object[] row : rows) {
        for (int i = 0; i < row.length; i++) {
          ps.setObject(i + 1, row[i]);
        }
        ps.executeUpdate();
      }
    }
  }
}
