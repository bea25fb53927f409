/*
 * Declares the picocli options for the command and exposes the parsed values through getters;
 * every option is left null or false when absent.
 */
package com.zoho.dbanalyzer.mickey;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Starter's options. None is required: without -D the application's own database is compared with
 * its metadata. A left-out option stays null and the config applies its default.
 */
@Command(
    name = "DBAnalyzer.bat",
    usageHelpWidth = 150,
    sortOptions = false)
public class DbAnalyzer {

  @Option(
      names = {"-D", "--destDB"},
      description = "Destination database type - postgres, mysql, mssql")
  private String destDB;

  @Option(
      names = {"-d", "--destParams"},
      description = "destination database params file path")
  private String destParams;

  @Option(
      names = {"-c", "--compare"},
      description = "Compare - schema, data, all[default]")
  private String compare;

  @Option(
      names = {"-m", "--consoleMode"},
      description = "Console output mode - summary[default], verbose")
  private String consoleMode;

  /**
   * With arity 0..1, -f alone yields full, -f table yields table, and leaving -f out keeps null.
   */
  @Option(
      names = {"-f", "--fileMode"},
      arity = "0..1",
      fallbackValue = "full",
      description =
          "Output file mode - full[default], summary, table, sql, if specified without parameter: ${FALLBACK-VALUE}")
  private String fileMode;

  /**
   * A bare -e yields json while leaving -e out keeps null, which the config turns into text, so
   * the bare flag and absence differ.
   */
  @Option(
      names = {"-e", "--fileExtension"},
      arity = "0..1",
      fallbackValue = "json",
      description =
          "Output file extension - text[default], json, if specified without parameter: ${FALLBACK-VALUE}")
  private String fileExtension;

  /**
   * Marked as picocli's usage-help option, set to true when -h or --help is given.
   */
  @Option(
      names = {"-h", "--help"},
      usageHelp = true,
      description = "Display this help and exit")
  private boolean help;

  public String getDestDB() {
    return destDB;
  }

  public String getDestParams() {
    return destParams;
  }

  public String getCompare() {
    return compare;
  }

  public String getConsoleMode() {
    return consoleMode;
  }

  public String getFileMode() {
    return fileMode;
  }

  public String getFileExtension() {
    return fileExtension;
  }

  public boolean isHelp() {
    return help;
  }

  /**
   * Lists every option value except help, with absent ones printed as null.
   */
  @Override
  public String toString() {
    return "DbAnalyzer [destDB=" + destDB + ", destParams=" + destParams + ", compare=" + compare
        + ", consoleMode=" + consoleMode + ", fileMode=" + fileMode + ", fileExtension="
        + fileExtension + "]";
  }
}
