/*
 * Checks the schema side end to end in child JVMs: SQL script generation, the schema-diff report
 * in text and json form, drift in a Postgres and a MariaDB destination, and the log format. Each
 * drift test makes a changed copy of the Shop metadata, creates the destination from it and alters
 * it by hand. It then checks the reported diff types, applies a generated sync script and expects
 * an empty report.
 */
package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaJobsTest {

  /**
   * A log line reads [hh:mm:ss:mmm]|[dd-MM-yyyy]|[class name]|[LEVEL]|[number]: message| and is
   * checked in full by String.matches.
   */
  private static final String LOG_LINE =
      "\\[\\d\\d:\\d\\d:\\d\\d:\\d{3}]\\|\\[\\d\\d-\\d\\d-\\d{4}]\\|\\[[\\w.$]+]\\|\\[[A-Z]+]\\|\\[\\d+]: .*\\|";

  /** Kinds of drift both destinations get; postgres adds PRIMARY_KEY_NAME. */
  private static final Set<String> DRIFT = Set.of("MISSING_COLUMN", "EXTRA_COLUMN",
      "COLUMN_DATA_TYPE", "COLUMN_MAX_SIZE", "COLUMN_PRECISION", "COLUMN_NULLABLE",
      "COLUMN_DEFAULT_VALUE", "MISSING_UNIQUEKEY", "EXTRA_UNIQUEKEY", "INDEX_COLUMNS",
      "MISSING_INDEXKEY", "MISSING_FOREIGNKEY", "EXTRA_FOREIGNKEY", "FK_DELETE_RULE", "EXTRA_TABLE");

  @TempDir
  Path dir;

  @Test
  void appDatabaseScriptAndReports() throws Exception {
    Path home = Jobs.home(dir);
    // The app database is emptied so the generated script's CREATE TABLE statements can run
    // against it.
    Jobs.drop(Jobs.PG);
    Jobs.Run sql = Jobs.starter(home, "-f", "sql");
    String script = sql.report("sql-script-");
    for (String table : List.of("Customer", "Orders", "OrderNote")) {
      assertTrue(script.contains("CREATE TABLE " + table + " ("), script);
    }
    Jobs.script(Jobs.PG, sql.file("sql-script-"));
    Jobs.Run clean = Jobs.starter(home);
    // With the schema built from that script nothing differs, yet an empty report file is still
    // written.
    assertTrue(clean.out().contains("Schema comparison completed: 0 differences"), clean.out());
    assertEquals("", clean.report("schema-diff-"));

    Jobs.exec(Jobs.PG, "ALTER TABLE Customer ADD NICK VARCHAR(10)");
    Jobs.Run text = Jobs.starter(home);
    // Postgres folds the unquoted NICK to lower case, so the report names nick, and the default
    // report is text in a .txt file.
    assertEquals("SchemaDiff [table=Customer, name=nick, diffType=EXTRA_COLUMN, source=null, "
        + "destination=nick]", text.report("schema-diff-"));
    assertTrue(text.file("schema-diff-").toString().endsWith(".txt"));
    // Per-table progress lines appear only in verbose console mode.
    assertFalse(text.out().contains("Schema comparison for the table"), text.out());
    Jobs.Run json = Jobs.starter(home, "-e", "-f", "summary", "-m", "verbose");
    assertTrue(json.out().contains("Schema comparison for the table Customer"), json.out());
    assertTrue(json.file("schema-diff-").toString().endsWith(".json"));
    // A bare -e gives json, and summary mode writes a count per diff type; comparing parsed trees
    // ignores spacing.
    assertEquals(JsonParser.parseString("{\"EXTRA_COLUMN\": 1}"),
        JsonParser.parseString(json.report("schema-diff-")));
  }

  @Test
  void postgresDestinationDrift() throws Exception {
    Path home = driftHome();
    Jobs.create(Jobs.PG_DEST, home);
    // This is the name the test expects for the length check on NAME in the created Postgres
    // table: Customer_, then the decimal hash code of "NAME" without its minus sign, then _C.
    // Recreating the check with a limit of 90 is read back as a max size of 90, as asserted below.
    String nameCheck = "Customer_" + String.valueOf("NAME".hashCode()).replace("-", "") + "_C";
    // Together these changes are expected to yield the kinds in DRIFT, plus PRIMARY_KEY_NAME from
    // the renamed primary key.
    Jobs.exec(Jobs.PG_DEST, "ALTER TABLE OrderNote DROP COLUMN DUE",
        "ALTER TABLE Customer ADD NICK VARCHAR(10)",
        "ALTER TABLE OrderNote ALTER COLUMN QTY TYPE BIGINT",
        "ALTER TABLE Orders ALTER COLUMN PRICE TYPE DECIMAL(12,3)",
        "ALTER TABLE Customer ALTER COLUMN NAME SET NOT NULL, DROP CONSTRAINT " + nameCheck
            + ", ADD CONSTRAINT " + nameCheck + " CHECK (LENGTH(NAME) <= 90)",
        "ALTER TABLE Orders ALTER COLUMN CODE DROP DEFAULT, ALTER COLUMN CODE TYPE INTEGER USING LENGTH(CODE)",
        "ALTER TABLE Customer DROP COLUMN EMAIL",
        "ALTER TABLE Orders ADD CONSTRAINT Orders_UK9 UNIQUE (ID, CODE)",
        "DROP INDEX Orders_IDX1", "CREATE INDEX Orders_IDX1 ON Orders (CODE)",
        "DROP INDEX Customer_IDX1",
        "ALTER TABLE Orders DROP CONSTRAINT Orders_FK1",
        "ALTER TABLE OrderNote DROP CONSTRAINT OrderNote_FK1",
        "ALTER TABLE OrderNote ADD CONSTRAINT OrderNote_FK1 FOREIGN KEY (ORDER_ID) REFERENCES Orders (ID)",
        "ALTER TABLE OrderNote ADD CONSTRAINT OrderNote_FK9 FOREIGN KEY (ORDER_ID) REFERENCES Orders (ID)",
        "ALTER TABLE OrderNote RENAME CONSTRAINT OrderNote_PK TO OrderNote_PK9",
        "CREATE TABLE Extra (ID INT)");
    String params = home.resolve("conf/postgres-dest.conf").toString();
    Set<String> expected = new TreeSet<>(DRIFT);
    expected.add("PRIMARY_KEY_NAME");
    Jobs.Run report = Jobs.starter(home, "-D", "postgres", "-d", params, "-c", "schema");
    assertEquals(expected, report.types("schema-diff-"));
    assertTrue(report.report("schema-diff-").contains(
        "name=NAME, diffType=COLUMN_MAX_SIZE, source=100, destination=90"), report.out());
    // A sync script generated against the drifted destination and then applied must leave no
    // differences at all.
    Jobs.Run sql = Jobs.standAlone(home, "-D", "postgres", "-d", params, "-a", "..", "-f", "sql");
    Jobs.script(Jobs.PG_DEST, sql.file("sql-script-"));
    Jobs.Run again = Jobs.starter(home, "-D", "postgres", "-d", params, "-c", "schema");
    assertEquals("", again.report("schema-diff-"), again.out());
  }

  @Test
  void mariadbDestinationDriftWithTheStandAloneStarter() throws Exception {
    Path home = driftHome();
    Jobs.create(Jobs.MY, home);
    // Nothing here renames the primary key, so DRIFT is expected without PRIMARY_KEY_NAME.
    Jobs.exec(Jobs.MY, "ALTER TABLE OrderNote DROP COLUMN DUE",
        "ALTER TABLE Customer ADD NICK VARCHAR(10)",
        "ALTER TABLE OrderNote MODIFY QTY BIGINT DEFAULT 1",
        "ALTER TABLE Orders MODIFY PRICE DECIMAL(12,3)",
        "ALTER TABLE Customer MODIFY NAME VARCHAR(100) NOT NULL",
        "ALTER TABLE Orders ALTER CODE SET DEFAULT 'x'",
        "ALTER TABLE Customer DROP INDEX Customer_UK1",
        "ALTER TABLE Orders ADD CONSTRAINT Orders_UK9 UNIQUE (ID, CODE)",
        "DROP INDEX Orders_IDX1 ON Orders", "CREATE INDEX Orders_IDX1 ON Orders (CODE)",
        "DROP INDEX Customer_IDX1 ON Customer",
        "ALTER TABLE Orders DROP FOREIGN KEY Orders_FK1",
        "ALTER TABLE OrderNote DROP FOREIGN KEY OrderNote_FK1",
        "ALTER TABLE OrderNote ADD CONSTRAINT OrderNote_FK1 FOREIGN KEY (ORDER_ID) REFERENCES Orders (ID)",
        "ALTER TABLE OrderNote ADD CONSTRAINT OrderNote_FK9 FOREIGN KEY (ORDER_ID) REFERENCES Orders (ID)",
        "CREATE TABLE Extra (ID INT)");
    String[] args = {"-D", "mysql", "-d", "../conf/mysql-dest.conf", "-a", ".."};
    Jobs.Run report = Jobs.standAlone(home, args);
    // Drift alone is not a failure, so the run must exit with 0.
    assertEquals(0, report.code(), report.out());
    assertEquals(DRIFT, report.types("schema-diff-"));
    // The log file name carries today's ISO date and an index of 0.
    Path log = home.resolve("logs/db_analyzer_log_" + LocalDate.now() + "_0.txt");
    List<String> lines = Files.readAllLines(log);
    assertFalse(lines.isEmpty());
    lines.forEach(line -> assertTrue(line.matches(LOG_LINE), line));

    Jobs.Run sql = Jobs.standAlone(home, "-D", "mysql", "-d", "../conf/mysql-dest.conf", "-a", "..", "-f", "sql");
    Jobs.script(Jobs.MY, sql.file("sql-script-"));
    Jobs.Run again = Jobs.standAlone(home, args);
    assertEquals("", again.report("schema-diff-"), again.out());
  }

  /** A home whose metadata has a second index, Customer_IDX1, to leave out. */
  private Path driftHome() throws Exception {
    Path home = Jobs.home(dir);
    Path dd = home.resolve("conf/Shop/data-dictionary.xml");
    String uk = "<unique-key name=\"Customer_UK1\" columns=\"EMAIL\"/>";
    // Inserts Customer_IDX1 on NAME right after the Customer_UK1 element of the copied dictionary.
    // The created tables then have it, and the drift tests drop it to get MISSING_INDEXKEY.
    Files.writeString(dd, Files.readString(dd).replace(uk, uk + "<index name=\"Customer_IDX1\" columns=\"NAME\"/>"));
    return home;
  }
}
