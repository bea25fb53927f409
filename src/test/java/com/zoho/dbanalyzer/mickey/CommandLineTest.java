/*
 * Runs both command-line entry points in child JVMs on a fresh copy of the app home and checks
 * help output, exit codes, console messages and the diff folder. Jobs.starter runs Starter from
 * the home with app.home set, while Jobs.standAlone runs MickeyStandAlone from home/bin, which is
 * why its relative paths start with "..".
 */
package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

  @TempDir
  Path dir;

  @Test
  void helpListsTheOptions() throws Exception {
    Path home = Jobs.home(dir);
    Jobs.Run starter = Jobs.starter(home, "-h");
    assertEquals(0, starter.code());
    for (String option : List.of("--destDB", "--destParams", "--compare", "--consoleMode",
        "--fileMode", "--fileExtension", "--help")) {
      assertTrue(starter.out().contains(option), option);
    }
    // Only the stand-alone help is checked for --appHome, the option its runs below pass as -a.
    Jobs.Run standAlone = Jobs.standAlone(home, "-h");
    assertEquals(0, standAlone.code());
    assertTrue(standAlone.out().contains("--appHome"), standAlone.out());
    // An unknown option must end the run with a nonzero code and name that option in the output.
    Jobs.Run bad = Jobs.standAlone(home, "-D", "mysql", "--loud");
    assertNotEquals(0, bad.code());
    assertTrue(bad.out().contains("Unknown option: '--loud'"), bad.out());
  }

  @Test
  void aFailedComparisonIsReportedAsAFailure() throws Exception {
    Path home = Jobs.home(dir);
    // A regular file named diff stands where the reports go, and Jobs only empties diff when it is
    // a directory, so the file stays for all three runs and each of them must fail.
    Files.createFile(home.resolve("diff"));
    Jobs.Run starter = Jobs.starter(home);
    assertTrue(starter.out().contains("Error during Database comparison...Please check logs."), starter.out());
    assertFalse(starter.out().contains("Completed successfully"), starter.out());
    Jobs.Run standAlone = Jobs.standAlone(home, "-D", "postgres", "-d", "../conf/postgres-dest.conf", "-a", "..");
    assertNotEquals(0, standAlone.code(), standAlone.out());
    assertFalse(standAlone.out().contains("Completed successfully"), standAlone.out());
    // A params path that does not exist must also give a nonzero exit code.
    Jobs.Run badParams = Jobs.standAlone(home, "-D", "postgres", "-d", "/no/such/file", "-a", "..");
    assertNotEquals(0, badParams.code(), badParams.out());
  }

  @Test
  void starterRejectsBadInputWithoutWritingAReport() throws Exception {
    Path home = Jobs.home(dir);
    String params = home.resolve("conf/postgres-dest.conf").toString();
    // Each argument list maps to the error text the starter must print for it; Map.of gives no
    // iteration order, which is fine because the cases are independent.
    Map<List<String>, String> cases = Map.of(
        List.of("-c", "data"), "To compare data, Destination DB must be specified",
        List.of("-f", "sql", "-D", "postgres", "-d", params),
        "For SQL generation, Destination DB should not be specified",
        List.of("-f", "sql", "-e", "json"), "For SQL generation, file extension cannot be json",
        List.of("-D", "oracle", "-d", params), "Unknown database type :: oracle",
        List.of("-D", "postgres", "-d", "/no/such/file"),
        "Cannot read the database params file :: /no/such/file",
        List.of("-m", "loud"), "Invalid consoleMode :: loud");
    for (Map.Entry<List<String>, String> c : cases.entrySet()) {
      Jobs.Run run = Jobs.starter(home, c.getKey().toArray(String[]::new));
      assertTrue(run.out().contains(c.getValue()), run.out());
      // The copied home starts without a diff folder, so its absence after each case shows the
      // input was rejected before any report was written.
      assertFalse(Files.exists(home.resolve("diff")), c.getKey().toString());
    }
  }
}
