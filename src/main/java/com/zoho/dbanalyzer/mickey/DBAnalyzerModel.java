/*
 * Holds the command-line options that picocli fills when a CommandLine is built on an instance and
 * parseArgs runs. Every option is a static field, so the getters read class state rather than
 * instance state, and all instances see the last parsed values. MickeyStandAlone parses into one
 * instance and StandAloneStarter reads the settings back through the getters.
 */
package com.zoho.dbanalyzer.mickey;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * With sortOptions off, the usage text lists options in declaration order, wrapped at 150 columns.
 */
@Command(
    name = "DBAnalyzer.bat",
    usageHelpWidth = 150,
    sortOptions = false)
public class DBAnalyzerModel {

  @ArgGroup(
      exclusive = false,
      heading = "%nOptional Arguments%n")
  Optional optional;

  /**
   * validate = false turns off picocli's group checks for this group, which holds only -h;
   * usageHelp also lets -h alone parse without the required options.
   */
  @ArgGroup(
      validate = false,
      heading = "%nCommandline Options%n")
  DBAnalyzerModel.CommandLineOptions cliOptions;

  static class Optional {

    @Option(
        names = {"-D", "--destDB"},
        description = "Destination database type - postgres, mysql, mssql",
        required = true)
    public static String destDB;

    @Option(
        names = {"-d", "--destParams"},
        description = "destination database params file path",
        required = true)
    public static String destParams;

    @Option(
        names = {"-a", "--appHome"},
        required = true)
    public static String appHome;

    /**
     * With arity 0..1, a bare -e yields the fallback json, while leaving the option out assigns
     * nothing, so callers get null; the same holds for -f with full.
     */
    @Option(
        names = {"-e", "--fileExtension"},
        arity = "0..1",
        fallbackValue = "json",
        description =
            "Output file extension - text[default], json, if specified without parameter: ${FALLBACK-VALUE}")
    public static String fileExtension;

    @Option(
        names = {"-f", "--fileMode"},
        arity = "0..1",
        fallbackValue = "full",
        description =
            "Output file mode - full[default], summary, table, if specified without parameter: ${FALLBACK-VALUE}")
    public static String fileMode;
  }

  static class CommandLineOptions {

    @Option(
        names = {"-h", "--help"},
        usageHelp = true,
        description = "Display this help and exit")
    public static boolean help;
  }

  public String getDestDB() {
    return Optional.destDB;
  }

  public String getDestParams() {
    return Optional.destParams;
  }

  public String getAppHome() {
    return Optional.appHome;
  }

  public String getFileExtension() {
    return Optional.fileExtension;
  }

  protected String getFileMode() {
    return Optional.fileMode;
  }

  public boolean isHelp() {
    return CommandLineOptions.help;
  }

  @Override
  public String toString() {
    return "DbAnalyzer ["
        + "destDB="
        + Optional.destDB
        + ", destParams="
        + Optional.destParams
        + ", appHome="
        + Optional.appHome
        + "]";
  }
}
