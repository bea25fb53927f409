/*
 * Command-line entry for a standalone run: it parses arguments into a DBAnalyzerModel with
 * picocli, sets up file logging, then hands the model to StandAloneStarter. Usage help and parse
 * errors end the process before file logging is configured, so those messages go through the
 * logging setup in force at startup. The exit status is 0 after help or success and -1 after a
 * parse or analysis failure.
 */
package com.zoho.dbanalyzer.mickey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import picocli.CommandLine;

public class MickeyStandAlone {

  private static final Logger LOGGER = Logger.getLogger(MickeyStandAlone.class.getName());

  public static void main(String[] args) throws Exception {

    DBAnalyzerModel dbAnalyzer = new DBAnalyzerModel();

    if (args != null) {
      try {
        final CommandLine cli = new CommandLine(dbAnalyzer);
        CommandLine.ParseResult result = cli.parseArgs(args);
        if (result.isUsageHelpRequested()) {
          LOGGER.info(cli.getUsageMessage());
          System.exit(0);
        }
      } catch (Exception exception) {
        LOGGER.severe(exception.getMessage());
        System.exit(-1);
      }
    }

    // Logs go under a logs folder in the parent of the working directory.
    String baseDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
    initLog(baseDir, "db_analyzer_");

    try {
      DBAnalyzerMickeyStarter idba = new StandAloneStarter();
      idba.start(dbAnalyzer);
    } catch (Exception | Error e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      // System.exit does not return, so the exit(0) in finally is reached only when start returns
      // normally.
      System.exit(-1);
    } finally {
      System.exit(0);
    }
  }

  private static void initLog(String homeDir, String fileName) throws Exception {
    String logFilePath = homeDir + File.separator + "logs";
    new File(logFilePath).mkdirs();
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    Date date = new Date();
    // Names files as the prefix plus log_, the day as yyyy-MM-dd and _%g.txt; FileHandler replaces
    // %g with the generation 0 to 9 set by count, and each file rolls over at the 10000000-byte
    // limit.
    fileName = fileName + "log_" + dateFormat.format(date) + "_%g.txt";

    String logFile = logFilePath + File.separator + fileName;

    String level = "INFO";

    String formatterClass = "com.zoho.dbanalyzer.mickey.DefaultLogFormatter";

    Properties props = new Properties();

    String logHandlers = "java.util.logging.FileHandler";

    props.setProperty("handlers", logHandlers);
    props.setProperty("java.util.logging.FileHandler.limit", "10000000");
    props.setProperty("java.util.logging.FileHandler.count", "10");
    props.setProperty("java.util.logging.FileHandler.formatter", formatterClass);
    props.setProperty(".level", level);
    props.setProperty("java.util.logging.FileHandler.pattern", logFile);
    props.setProperty("java.util.logging.FileHandler.append", "true");
    // The output stream is opened first, creating the props file so the input stream can open it;
    // store writes the settings, then readConfiguration loads them back as the global logging
    // setup.
    try (FileOutputStream fos = new FileOutputStream(logFilePath + File.separator + "difftool.props");
        InputStream in = new FileInputStream(logFilePath + File.separator + "difftool.props")) {
      props.store(fos, "Logger for SchemaAnalyzer");
      LogManager.getLogManager().readConfiguration(in);
    }

    System.setProperty("log.enabled", "true");
  }
}
