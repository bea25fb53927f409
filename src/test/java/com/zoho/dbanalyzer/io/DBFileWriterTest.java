/*
 * Writes the same five mixed diffs with DBFileWriter in every combination of the text or json
 * extension and the full, summary or table format. For each run it checks that exactly one data
 * report and one schema report appear under diff. It also checks how each format lists, counts or
 * groups the diffs.
 */
package com.zoho.dbanalyzer.io;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.*;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBFileWriterTest {

  @TempDir Path dir;

  /**
   * Schema and data diffs are interleaved, and T1 has two MISSING_COLUMN diffs, so the per-type
   * and per-table counts and the split into two files can be seen.
   */
  static final List<Diff> DIFFS = List.of(
      new SchemaDiff("T1", "A", SchemaDiffType.MISSING_COLUMN, "A", null),
      new DataDiff("T1", "1", DataDiffType.MISSING_ROW, null, null, null),
      new SchemaDiff("T2", "T2", SchemaDiffType.EXTRA_TABLE, null, "T2"),
      new SchemaDiff("T1", "B", SchemaDiffType.MISSING_COLUMN, "B", null),
      new DataDiff("T1", "2", DataDiffType.COLUMN_VALUE, "C", "x", 2));

  /** Writes DIFFS in that form and returns the schema and data report, checking the file names. */
  String[] write(String ext, String mode) throws Exception {
    // Each extension and format pair gets its own base directory, so its diff folder holds only
    // this run's two files.
    Path base = dir.resolve(ext + mode);
    DBFileWriter writer = new DBFileWriter(new DBAnalyzerConfig(new DBAnalyzerConfig.ConfigBuilder()
        .setBaseDir(base.toString()).setFileExtension(ext).setFileWriterFormat(mode)));
    DIFFS.forEach(writer::writeDiffToFile);
    // Both pending flushes are needed before the files are read.
    writer.addPendingSchemaDiffsToFile();
    writer.addPendingDataDiffsToFile();
    File[] files = base.resolve("diff").toFile().listFiles();
    // Sorting by name puts data-diff before schema-diff.
    Arrays.sort(files);
    // Any extension other than json is expected to give .txt files.
    String suffix = ext.equals("json") ? ".json" : ".txt";
    assertEquals(2, files.length);
    assertTrue(files[0].getName().matches("data-diff-[-_0-9]+\\" + suffix));
    assertTrue(files[1].getName().matches("schema-diff-[-_0-9]+\\" + suffix));
    return new String[] {Files.readString(files[1].toPath()).trim(),
        Files.readString(files[0].toPath()).trim()};
  }

  static String lines(Object... lines) {
    // Joins with the platform separator, as expected in the text reports.
    return String.join(System.lineSeparator(), Arrays.stream(lines).map(String::valueOf).toList());
  }

  @Test
  void textReports() throws Exception {
    String[] full = write("text", "full");
    // Full text mode keeps write order within each report: diffs 0, 2 and 3 are schema diffs, and
    // diffs 1 and 4 are data diffs.
    assertEquals(lines(DIFFS.get(0), DIFFS.get(2), DIFFS.get(3)), full[0]);
    assertEquals(lines(DIFFS.get(1), DIFFS.get(4)), full[1]);
    String[] summary = write("text", "summary");
    // Summary mode gives one count per diff type, sorted by name.
    assertEquals(lines("EXTRA_TABLE :: 1", "MISSING_COLUMN :: 2"), summary[0]);
    assertEquals(lines("COLUMN_VALUE :: 1", "MISSING_ROW :: 1"), summary[1]);
    String[] table = write("text", "table");
    // Table mode gives per-table counts by type, with the tables sorted by name.
    assertEquals(lines("T1 :: {MISSING_COLUMN=2}", "T2 :: {EXTRA_TABLE=1}"), table[0]);
    assertEquals("T1 :: {COLUMN_VALUE=1, MISSING_ROW=1}", table[1]);
  }

  @Test
  void jsonReports() throws Exception {
    String[] full = write("json", "full");
    JsonArray schema = json(full[0]).getAsJsonArray();
    // Fields that are null are absent from the JSON. This MISSING_COLUMN entry has no destination,
    // and the row diff has no column or values.
    assertEquals(json("{'table':'T1','name':'B','diffType':'MISSING_COLUMN',"
        + "'source':'B'}"), schema.get(2));
    assertEquals(3, schema.size());
    assertEquals(json("[{'table':'T1','key':'1','diffType':'MISSING_ROW'},"
        + "{'table':'T1','key':'2','diffType':'COLUMN_VALUE','column':'C','source':'x',"
        + "'destination':2}]"), json(full[1]));
    String[] summary = write("json", "summary");
    // The JSON summary and table reports use the same counts as the text ones, as objects.
    assertEquals(json("{'EXTRA_TABLE':1,'MISSING_COLUMN':2}"), json(summary[0]));
    assertEquals(json("{'COLUMN_VALUE':1,'MISSING_ROW':1}"), json(summary[1]));
    String[] table = write("json", "table");
    assertEquals(json("{'T1':{'MISSING_COLUMN':2},'T2':{'EXTRA_TABLE':1}}"),
        json(table[0]));
    assertEquals(json("{'T1':{'COLUMN_VALUE':1,'MISSING_ROW':1}}"), json(table[1]));
  }

  static JsonElement json(String text) {
    return JsonParser.parseString(text);
  }
}
