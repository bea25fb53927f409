/*
 * Validates the run's options from a ConfigBuilder and loads the files they point to. Each choice
 * is lower-cased and checked against its allowed values, each named database type gets its params
 * file read into Properties, and the JSON input file under baseDir/conf is parsed. The compare
 * mode and whether the input names separate data tables are kept in static fields, so every
 * construction overwrites them for all static readers. Instances then serve the per-run values.
 */
package com.zoho.dbanalyzer.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zoho.dbanalyzer.exception.InputInvalidException;
import com.zoho.dbanalyzer.io.FileOutputProperties;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.input.InputConf;
import com.zoho.dbanalyzer.progress.ProgressNotifier;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * The validated options of a run. The compare mode and table input are static, as callers read
 * them statically.
 */
public class DBAnalyzerConfig {

  /**
   * Static state shared by every caller; it holds the values of the most recently constructed
   * config.
   */
  private static boolean schemaCompare;
  private static boolean dataCompare;
  private static boolean commonTableInput;

  private final InputConf inputConf;
  private final ProgressNotifier progressNotifier;
  private final DBType sourceDbType;
  private final DBType destDbType;
  private final Properties sourceDBProperties;
  private final Properties destDBProperties;
  private final String fileWriterFormat;
  private final String fileExtension;
  private final String baseDir;

  public DBAnalyzerConfig(ConfigBuilder builder) {
    // A bad option throws InputInvalidException here, before any params or input file is read.
    String consoleMode = option("consoleMode", builder.consoleMode, "summary", "verbose");
    String compare = option("compare", builder.compare, "all", "schema", "data");
    fileWriterFormat =
        option("fileWriterFormat", builder.fileWriterFormat, "full", "summary", "table", "sql");
    fileExtension = option("fileExtension", builder.fileExtension, "text", "json");
    sourceDbType = dbType(builder.sourceDB);
    // Params are read only when a type resolved, so a null type leaves its params null.
    sourceDBProperties = params(sourceDbType, builder.sourceDBParamsPath);
    destDbType = dbType(builder.destDB);
    destDBProperties = params(destDbType, builder.destDBParamsPath);
    baseDir = builder.baseDir;
    // With a null baseDir this path resolves relative to the working directory, as does the diff
    // directory.
    inputConf = readInputConf(new File(baseDir, "conf" + File.separator + "dbanalyzer-input.json"));
    progressNotifier = new ProgressNotifier(consoleMode.equals("verbose"));
    // All sets both flags, schema sets only this one, and data sets only dataCompare.
    schemaCompare = !compare.equals("data");
    dataCompare = !compare.equals("schema");
    // Needs inputConf, so it must follow readInputConf.
    commonTableInput = inputConf.getDataTables() == null;
  }

  /** The value in lower case, the first allowed value when null. */
  private static String option(String name, String value, String... allowed) {
    // Null picks the first allowed value, so the defaults are summary, all, full and text.
    if (value == null) {
      return allowed[0];
    }
    // Matching ignores case: Schema becomes schema, while foo throws with the allowed list in the
    // message.
    String lower = value.toLowerCase();
    if (!List.of(allowed).contains(lower)) {
      throw new InputInvalidException(
          "Invalid " + name + " :: " + value + ", allowed: " + String.join(", ", allowed));
    }
    return lower;
  }

  private static DBType dbType(String name) {
    DBType type = DBType.getDBType(name);
    // Only a non-null name that getDBType does not resolve is rejected; a null name passes through
    // with whatever getDBType returns for it.
    if (name != null && type == null) {
      throw new InputInvalidException("Unknown database type :: " + name);
    }
    return type;
  }

  private static Properties params(DBType type, String path) {
    if (type == null) {
      return null;
    }
    Properties props = new Properties();
    // String.valueOf turns a null path into a file named null. A missing or unreadable file, or an
    // IllegalArgumentException from Properties.load on a malformed escape, becomes
    // InputInvalidException.
    try (Reader reader = Files.newBufferedReader(new File(String.valueOf(path)).toPath())) {
      props.load(reader);
    } catch (IOException | IllegalArgumentException e) {
      throw new InputInvalidException("Cannot read the database params file :: " + path);
    }
    return props;
  }

  private static InputConf readInputConf(File file) {
    // A missing input file is not an error: the run gets an empty InputConf.
    if (!file.isFile()) {
      return new InputConf();
    }
    try (Reader reader = Files.newBufferedReader(file.toPath())) {
      InputConf conf = new Gson().fromJson(reader, InputConf.class);
      // Gson returns null for an empty file, which is also replaced by an empty InputConf.
      return conf == null ? new InputConf() : conf;
    } catch (IOException | JsonParseException e) {
      throw new InputInvalidException("Cannot read the input file " + file + " :: " + e.getMessage());
    }
  }

  public static boolean isSchemaCompare() {
    return schemaCompare;
  }

  public static boolean isDataCompare() {
    return dataCompare;
  }

  /** True when the input file names no separate dataTables. */
  public static boolean isCommonTableInput() {
    return commonTableInput;
  }

  /**
   * One worker per available processor, e.g. 8 on an eight-core machine; recomputed on each call.
   */
  public static int getWorkerPoolSize() {
    return Runtime.getRuntime().availableProcessors();
  }

  public InputConf getInputConf() {
    return inputConf;
  }

  public ProgressNotifier getProgressNotifier() {
    return progressNotifier;
  }

  public DBType getSourceDbType() {
    return sourceDbType;
  }

  public DBType getDestDbType() {
    return destDbType;
  }

  public Properties getSourceDBProperties() {
    return sourceDBProperties;
  }

  public Properties getDestDBProperties() {
    return destDBProperties;
  }

  public String getFileWriterFormat() {
    return fileWriterFormat;
  }

  public String getFileExtension() {
    return fileExtension;
  }

  /**
   * Builds a new holder on each call, pointing at baseDir/diff with the input file's schema script
   * name.
   */
  public FileOutputProperties getFileOutputProperties() {
    return new FileOutputProperties(
        new File(baseDir, "diff").getPath(), inputConf.getSchemaScriptFileName());
  }

  public String getBaseDir() {
    return baseDir;
  }

  /** Options as given; null means the default. */
  public static class ConfigBuilder {

    /**
     * Values stay unchecked here. Each setter returns the builder for chaining, and a later call
     * overwrites an earlier one.
     */
    private String sourceDB;
    private String sourceDBParamsPath;
    private String destDB;
    private String destDBParamsPath;
    private String consoleMode;
    private String compare;
    private String fileWriterFormat;
    private String fileExtension;
    private String baseDir;

    public ConfigBuilder setSourceDB(String sourceDB) {
      this.sourceDB = sourceDB;
      return this;
    }

    public ConfigBuilder setSourceDBParamsPath(String sourceDBParamsPath) {
      this.sourceDBParamsPath = sourceDBParamsPath;
      return this;
    }

    public ConfigBuilder setDestDB(String destDB) {
      this.destDB = destDB;
      return this;
    }

    public ConfigBuilder setDestDBParamsPath(String destDBParamsPath) {
      this.destDBParamsPath = destDBParamsPath;
      return this;
    }

    public ConfigBuilder setConsoleMode(String consoleMode) {
      this.consoleMode = consoleMode;
      return this;
    }

    public ConfigBuilder setCompare(String compare) {
      this.compare = compare;
      return this;
    }

    public ConfigBuilder setFileWriterFormat(String fileWriterFormat) {
      this.fileWriterFormat = fileWriterFormat;
      return this;
    }

    public ConfigBuilder setFileExtension(String fileExtension) {
      this.fileExtension = fileExtension;
      return this;
    }

    public ConfigBuilder setBaseDir(String baseDir) {
      this.baseDir = baseDir;
      return this;
    }
  }
}
