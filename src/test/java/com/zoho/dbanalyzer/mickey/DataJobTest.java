/*
 * Fills the source Postgres database and one destination with nearly the same rows, runs the
 * starter's data comparison against MariaDB and then against Postgres, and checks the data-diff
 * report as a set of lines.
 */
package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataJobTest {

  private static final Timestamp CREATED = Timestamp.valueOf("2024-01-02 03:04:05");
  private static final Date DUE = Date.valueOf("2024-02-03");
  /**
   * With source values id 2, c2, qty 1 and destination values id 3, c3, qty 4, customer 2 is
   * missing, customer 3 is extra, order 11 differs in CODE and the Mixed_Case_key note differs in
   * QTY. Bob and Cy sit in unmatched rows, so no name diff appears.
   */
  private static final Set<String> DIFFS = Set.of(
      "DataDiff [table=Customer, key=ID=2, diffType=MISSING_ROW, column=null, source=null, destination=null]",
      "DataDiff [table=Customer, key=ID=3, diffType=EXTRA_ROW, column=null, source=null, destination=null]",
      "DataDiff [table=Orders, key=ID=11, diffType=COLUMN_VALUE, column=CODE, source=c2, destination=c3]",
      "DataDiff [table=OrderNote, key=NOTE_KEY=Mixed_Case_key, diffType=COLUMN_VALUE, column=QTY, "
          + "source=1, destination=4]");

  @TempDir
  Path dir;

  @Test
  void dataOfTheAppDatabaseAgainstMariadbAndPostgres() throws Exception {
    Path home = Jobs.home(dir);
    fill(Jobs.PG, home, 2, "Bob", "c2", 1);
    fill(Jobs.MY, home, 3, "Cy", "c3", 4);
    // Only the scale changes here; 3.50 now stored as 3.500 must not give a PRICE diff, and DIFFS
    // has none.
    Jobs.exec(Jobs.MY, "ALTER TABLE Orders MODIFY PRICE DECIMAL(10,3)");
    Jobs.Run mysql = Jobs.starter(home, "-D", "mysql", "-d", home.resolve("conf/mysql-dest.conf").toString(),
        "-c", "data");
    assertEquals(DIFFS, mysql.lines("data-diff-"), mysql.out());

    // Both destinations get the same rows, so the expected differences change only through the key
    // change below.
    fill(Jobs.PG_DEST, home, 3, "Cy", "c3", 4);
    // With OrderNote's primary key dropped, the OrderNote QTY diff gives way to one
    // PRIMARY_KEYS_DIFFERENT diff listing [note_key] against an empty key.
    Jobs.exec(Jobs.PG_DEST, "ALTER TABLE OrderNote DROP CONSTRAINT OrderNote_PK");
    Set<String> expected = new TreeSet<>(DIFFS);
    expected.removeIf(diff -> diff.contains("OrderNote"));
    expected.add("DataDiff [table=OrderNote, key=null, diffType=PRIMARY_KEYS_DIFFERENT, column=null, "
        + "source=[note_key], destination=[]]");
    Jobs.Run postgres = Jobs.starter(home, "-D", "postgres", "-d",
        home.resolve("conf/postgres-dest.conf").toString(), "-c", "data");
    assertEquals(expected, postgres.lines("data-diff-"), postgres.out());
  }

  /** The tables with rows alike but for the customer id and name, an order code and a note qty. */
  private static void fill(String url, Path home, int id, String name, String code, int qty)
      throws Exception {
    // create drops every table first, so each fill starts from empty tables; both Orders rows
    // refer to customer 1, which every side has.
    Jobs.create(url, home);
    Jobs.insert(url, "Customer", new Object[] {1, "a@x", "Ann", true}, new Object[] {id, id + "@x", name, false});
    Jobs.insert(url, "Orders", new Object[] {10, 1, "c1", new BigDecimal("3.50"), CREATED},
        new Object[] {11, 1, code, new BigDecimal("2"), null});
    Jobs.insert(url, "OrderNote", new Object[] {"a_B", 10, 1.5, 2, DUE},
        new Object[] {"Mixed_Case_key", 11, null, qty, null}, new Object[] {"ab", 10, 0.25, 3, null});
  }
}
