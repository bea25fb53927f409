/*
 * Command-line entry that runs schema and, when requested, data comparisons from options picocli
 * parses into a DbAnalyzer. It checks option combinations, builds a DBAnalyzerConfig with no
 * source database, prepares column maps and rule groups through Prepopulate, then runs each
 * comparison on its own thread. Failures are printed and logged but not rethrown, so main returns
 * normally. Cleanup in finally calls DBComparator.destroy and stops databases, including the
 * destination server when its properties ask for it to be started.
 */
package com.zoho.dbanalyzer.mickey;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.conf.Configuration;
import com.zoho.dbanalyzer.compare.DBComparator;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.exception.InputInvalidException;
import com.zoho.dbanalyzer.io.ConsoleOut;
import com.zoho.dbanalyzer.mickey.compare.data.DataComparatorImpl;
import com.zoho.dbanalyzer.mickey.compare.schema.SchemaComparatorImpl;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.mickey.config.Prepopulate;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import picocli.CommandLine;

public class Starter {

  private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

  public static void main(String[] args) {

    // picocli fills this object from args; every setting read below comes from it.
    DbAnalyzer dbAnalyzer = new DbAnalyzer();

    if (args != null) {
      try {
        final CommandLine cli = new CommandLine(dbAnalyzer);
        CommandLine.ParseResult result = cli.parseArgs(args);
        if (result.isUsageHelpRequested()) {
          ConsoleOut.println(cli.getUsageMessage());
          System.exit(0);
        }
      } catch (Exception exception) {
        // A parse failure, such as an unknown option, prints picocli's message and exits with
        // status -1 before any database work.
        ConsoleOut.println(exception.getMessage());
        System.exit(-1);
      }
    }

    String destDB = dbAnalyzer.getDestDB();
    String destParams = dbAnalyzer.getDestParams();
    String consoleMode = dbAnalyzer.getConsoleMode();
    String compare = dbAnalyzer.getCompare();
    String fileWriterFormat = dbAnalyzer.getFileMode();
    String fileExtension = dbAnalyzer.getFileExtension();
    // Declared outside the try so finally can reach it; it stays null if a check or construction
    // fails first, which the cleanup tests.
    DBAnalyzerConfig configObj = null;

    try {
      Thread schemaThread = null;
      Thread dataThread = null;
      LOGGER.log(Level.INFO, "Input properties :: {0}", dbAnalyzer);

      long start = System.currentTimeMillis();

      // A data comparison without a destination DB is rejected before any config is built; the
      // plain Exception lands in the generic catch below.
      if (compare != null && compare.equalsIgnoreCase("data") && destDB == null) {
        String msg = "To compare data, Destination DB must be specified";
        ConsoleOut.println(msg);
        throw new Exception(msg);
      }

      // SQL output forbids a destination DB and a json extension; for example, sql with extension
      // text and no destination DB passes both checks.
      if (fileWriterFormat != null && fileWriterFormat.equalsIgnoreCase("sql")) {
        if (destDB != null) {
          String msg = "For SQL generation, Destination DB should not be specified";
          ConsoleOut.println(msg);
          throw new Exception(msg);
        }
        if (fileExtension != null && fileExtension.equalsIgnoreCase("json")) {
          String msg = "For SQL generation, file extension cannot be json";
          ConsoleOut.println(msg);
          throw new Exception(msg);
        }
      }

      // Without a destination DB only the schema can be compared.
      compare = destDB != null ? compare : "schema";

      // Source DB and its params are always null here, and the base directory comes from the
      // app.home configuration value.
      DBAnalyzerConfig.ConfigBuilder builder =
          new DBAnalyzerConfig.ConfigBuilder()
              .setSourceDB(null)
              .setSourceDBParamsPath(null)
              .setDestDB(destDB)
              .setDestDBParamsPath(destParams)
              .setConsoleMode(consoleMode)
              .setCompare(compare)
              .setFileWriterFormat(fileWriterFormat)
              .setFileExtension(fileExtension)
              .setBaseDir(Configuration.getString("app.home"));

      configObj = new DBAnalyzerConfig(builder);
      Prepopulate pp = new Prepopulate(configObj);
      ExtendedDBComparatorObject comparatorObj = pp.buildComparatorObj();
      Map<String, Set<String>> tableVsColumnsForSchema =
          pp.getColumnsToCompare(
              comparatorObj.getConfigObj().getInputConf(),
              true,
              comparatorObj.getSourceDatabase(),
              comparatorObj.getDestinationDatabase());
      Map<String, Set<String>> tableVsColumnsForData =
          DBAnalyzerConfig.isCommonTableInput()
              ? tableVsColumnsForSchema
              : pp.getColumnsToCompare(
                  comparatorObj.getConfigObj().getInputConf(),
                  false,
                  comparatorObj.getSourceDatabase(),
                  comparatorObj.getDestinationDatabase());
      Map<String, List<TableRule>> schemaRuleGroups = pp.getRulesToApply(comparatorObj, true);
      Map<String, List<TableRule>> dataRuleGroups = pp.getRulesToApply(comparatorObj, false);
      // Both threads share comparatorObj and run concurrently. All maps and rule groups are built
      // before either thread starts.
      // The first exception that ends either thread is kept and rethrown after both joins.
      AtomicReference<Throwable> failure = new AtomicReference<>();
      if (DBAnalyzerConfig.isSchemaCompare()) {
        schemaThread =
            new Thread(
                () -> {
                  // Built outside the try, so an unchecked constructor exception reaches the
                  // handler unwrapped.
                  DBComparator schemaCompare =
                      new SchemaComparatorImpl(
                          comparatorObj, tableVsColumnsForSchema, schemaRuleGroups);
                  try {
                    schemaCompare.compare();
                  } catch (InputInvalidException e) {
                    // InputInvalidException is unchecked, as the lambda requires, and passes
                    // through; other exceptions are wrapped, so the kept failure is an Error or a
                    // RuntimeException and the casts below hold.
                    throw e;
                  } catch (Exception e) {
                    throw new RuntimeException(e);
                  }
                });
        // The handler runs in the failing thread before it ends, so the stored value is visible
        // here after join.
        schemaThread.setUncaughtExceptionHandler((thread, e) -> failure.compareAndSet(null, e));
        schemaThread.start();
      }
      if (DBAnalyzerConfig.isDataCompare()) {
        dataThread =
            new Thread(
                () -> {
                  try {
                    DBComparator dbCompare =
                        new DataComparatorImpl(comparatorObj, tableVsColumnsForData, dataRuleGroups);
                    dbCompare.compare();
                  } catch (InputInvalidException e) {
                    throw e;
                  } catch (Exception e) {
                    throw new RuntimeException(e);
                  }
                });
        dataThread.setUncaughtExceptionHandler((thread, e) -> failure.compareAndSet(null, e));
        dataThread.start();
      }

      // join only waits; a kept failure is rethrown below, before the summary prints.
      if (schemaThread != null) {
        schemaThread.join();
      }
      if (dataThread != null) {
        dataThread.join();
      }
      if (failure.get() instanceof Error) {
        throw (Error) failure.get();
      }
      if (failure.get() != null) {
        throw (RuntimeException) failure.get();
      }

      // Integer division: 1999 ms reports as 1 seconds.
      long end = System.currentTimeMillis();
      configObj
          .getProgressNotifier()
          .printMessage(
              ProgressNotifierMode.SUMMARY,
              "Database Comparison Completed successfully in " + ((end - start) / 1000) + " seconds");
    } catch (InputInvalidException e) {
      // Both catches end the failure path here: the exception is printed and logged, never
      // rethrown, and main returns normally.
      ConsoleOut.println(e.getMessage());
      ConsoleOut.println("Error during Database comparison...");
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    } catch (Exception | Error e) {
      ConsoleOut.println("Error during Database comparison...Please check logs.");
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    } finally {
      // Cleanup runs on success and failure alike; the inner try keeps a shutdown error from
      // escaping main.
      DBComparator.destroy();
      try {
        // The no-argument stopDB runs first; the destination server is stopped too, but only when
        // its type and properties are known, an adapter is registered under the type's name and
        // StartDBServer is exactly the string true.
        PersistenceInitializer.stopDB();
        if (configObj != null
            && configObj.getDestDbType() != null
            && configObj.getDestDBProperties() != null) {
          DBAdapter destDbAdapter =
              (DBAdapter) DataSourceManager.getDSAdapter(configObj.getDestDbType().name());
          if (destDbAdapter != null
              && configObj.getDestDBProperties().getProperty("StartDBServer") != null
              && configObj.getDestDBProperties().getProperty("StartDBServer").equals("true")) {
            PersistenceInitializer.stopDB(configObj.getDestDBProperties(), destDbAdapter);
          }
        }
      } catch (Throwable t) {
        // The Object array fills {0} with the throwable's message.
        LOGGER.log(
            Level.SEVERE,
            "Exception occurred during stop database :: {0}",
            new Object[] {t.getMessage(), t});
      }
    }
  }
}
