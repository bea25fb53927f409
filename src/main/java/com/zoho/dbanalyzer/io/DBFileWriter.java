/*
 * Collects diffs in memory, split by whether they are SchemaDiff instances. Each addPending call
 * renders its list as a full list, counts per type, or counts per type per table, as text lines or
 * pretty JSON into baseDir/diff, then empties the list. All public methods synchronize on the
 * writer, so additions from several threads never overlap a flush.
 */
package com.zoho.dbanalyzer.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Keeps the diffs of a run and writes them as a full, summary or per-table report, text or json.
 */
public class DBFileWriter implements DiffWriter {

  /**
   * HTML escaping is off, so characters such as < and = stay literal in the JSON output.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  private final DBAnalyzerConfig config;
  private final List<Diff> schemaDiffs = new ArrayList<>();
  private final List<Diff> dataDiffs = new ArrayList<>();

  public DBFileWriter(DBAnalyzerConfig config) {
    this.config = config;
  }

  @Override
  public synchronized void writeDiffToFile(Diff diff) {
    (diff instanceof SchemaDiff ? schemaDiffs : dataDiffs).add(diff);
  }

  @Override
  public synchronized void addPendingSchemaDiffsToFile() {
    write("Schema", "schema", schemaDiffs, diff -> ((SchemaDiff) diff).getDiffType().name());
  }

  @Override
  public synchronized void addPendingDataDiffsToFile() {
    write("Data", "data", dataDiffs, diff -> ((DataDiff) diff).getDiffType().name());
  }

  private void write(String kind, String prefix, List<Diff> diffs, Function<Diff, String> type) {
    boolean json = config.getFileExtension().equals("json");
    Object report;
    // Any format other than summary or table, sql included, writes the full diff list.
    switch (config.getFileWriterFormat()) {
      case "summary":
        report = countByType(diffs, type);
        break;
      case "table":
        report = diffs.stream().collect(Collectors.groupingBy(
            Diff::getTable, TreeMap::new, Collectors.collectingAndThen(
                Collectors.toList(), tableDiffs -> countByType(tableDiffs, type))));
        break;
      default:
        report = diffs;
    }
    String text;
    if (json) {
      text = GSON.toJson(report);
    } else if (report instanceof Map<?, ?> map) {
      text = map.entrySet().stream().map(e -> e.getKey() + " :: " + e.getValue())
          .collect(Collectors.joining(System.lineSeparator()));
    } else {
      text = diffs.stream().map(Diff::toString).collect(Collectors.joining(System.lineSeparator()));
    }
    File dir = new File(config.getFileOutputProperties().getOutputDirectory());
    dir.mkdirs();
    // The name is the prefix, -diff- and a second-precision timestamp, so two flushes within one
    // second use one name and the later overwrites.
    File file = new File(dir, prefix + "-diff-" + getCurrentDateAsString() + (json ? ".json" : ".txt"));
    try {
      Files.writeString(file.toPath(), text + System.lineSeparator());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    config.getProgressNotifier().printMessage(ProgressNotifierMode.SUMMARY,
        kind + " diffs :: " + diffs.size() + ", written to " + file.getAbsolutePath());
    // Cleared only after a successful write; an IOException leaves the diffs in place.
    diffs.clear();
  }

  private static Map<String, Long> countByType(List<Diff> diffs, Function<Diff, String> type) {
    return diffs.stream().collect(Collectors.groupingBy(type, TreeMap::new, Collectors.counting()));
  }
}
