/*
 * Runs one standalone comparison: the model's options become a DBAnalyzerConfig, Prepopulate
 * builds the comparison inputs, and the schema and data comparisons run on separate threads. The
 * model's destination database and params file are passed as the source database, with console
 * mode fixed at summary and compare fixed at schema. DBComparator.destroy is called in finally. A
 * failure is printed, logged and rethrown for MickeyStandAlone to turn into exit status -1.
 */
package com.zoho.dbanalyzer.mickey;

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

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandAloneStarter implements DBAnalyzerMickeyStarter {

  private static final Logger LOGGER = Logger.getLogger(StandAloneStarter.class.getName());

  @Override
  public void start(DBAnalyzerModel dbAnalyzer) throws Exception {

    String appHome = dbAnalyzer.getAppHome();

    String srcDB = dbAnalyzer.getDestDB();
    String srcParams = dbAnalyzer.getDestParams();

    String baseDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;

    try {
      LOGGER.log(Level.INFO, "App Home :: {0}", appHome);

      LOGGER.log(Level.INFO, "Database :: {0}", srcDB);

      LOGGER.log(Level.INFO, "Database params file path :: {0}", srcParams);

      long start = System.currentTimeMillis();

      // fileExtension and fileMode may be null when those options were left out; they reach the
      // builder unchanged.
      DBAnalyzerConfig.ConfigBuilder builder =
          new DBAnalyzerConfig.ConfigBuilder()
              .setSourceDB(srcDB)
              .setSourceDBParamsPath(srcParams)
              .setConsoleMode("summary")
              .setCompare("schema")
              .setFileExtension(dbAnalyzer.getFileExtension())
              .setFileWriterFormat(dbAnalyzer.getFileMode())
              .setBaseDir(baseDir);

      DBAnalyzerConfig configObj = new DBAnalyzerConfig(builder);

      compare(appHome, start, configObj);
      // Ends the JVM with status 0 as soon as the comparison completes, so start does not return
      // on success.
      System.exit(0);

    } catch (InputInvalidException e) {
      // This catch sits before the broader one so it can print the exception's own message ahead
      // of the generic line; it then rethrows.
      ConsoleOut.println(e.getMessage());
      ConsoleOut.println("Error during Database comparison...");
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } catch (Exception | Error e) {
      ConsoleOut.println("Error during Database comparison...Please check logs.");
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      DBComparator.destroy();
    }
  }

  private ExtendedDBComparatorObject compare(
      String appHome, long start, DBAnalyzerConfig configObj) throws Exception {
    // Every column map and rule group is built here, before either thread starts; both threads
    // then read them and share comparatorObj.
    Prepopulate pp = new Prepopulate(configObj);
    ExtendedDBComparatorObject comparatorObj = pp.buildComparatorObj(appHome);

    Map<String, Set<String>> tableVsColumnsForSchema =
        pp.getColumnsToCompare(
            comparatorObj.getConfigObj().getInputConf(),
            true,
            comparatorObj.getSourceDatabase(),
            comparatorObj.getDestinationDatabase());

    // When the input uses common tables, the data comparison reuses the schema column map instead
    // of computing one with the false flag.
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

    // The first exception that ends either thread is kept and rethrown after both joins.
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread schemaThread = null;
    Thread dataThread = null;
    if (DBAnalyzerConfig.isSchemaCompare()) {
      schemaThread =
          new Thread(
              () -> {
                // The comparator is built outside the try, so an unchecked exception from its
                // constructor reaches the handler unwrapped.
                DBComparator schemaCompare =
                    new SchemaComparatorImpl(comparatorObj, tableVsColumnsForSchema, schemaRuleGroups);
                try {
                  schemaCompare.compare();
                } catch (InputInvalidException e) {
                  // InputInvalidException passes through as is, which a Runnable lambda allows
                  // only because it is unchecked; any other exception is wrapped, so a kept
                  // failure is always an Error or a RuntimeException.
                  throw e;
                } catch (Exception e) {
                  throw new RuntimeException(e);
                }
              });
      // If both threads fail, the later failure is dropped; the handler runs in the failing thread
      // before it ends, so join makes the stored value visible to this thread.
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
    // Errors are rethrown as they are; the RuntimeException cast below holds because only
    // unchecked throwables can escape a thread's run.
    if (failure.get() instanceof Error) {
      throw (Error) failure.get();
    }
    if (failure.get() != null) {
      throw (RuntimeException) failure.get();
    }

    // Elapsed seconds use integer division, so 65432 ms prints as 65 seconds.
    long end = System.currentTimeMillis();
    configObj
        .getProgressNotifier()
        .printMessage(
            ProgressNotifierMode.SUMMARY,
            "Database Comparison Completed successfully in " + ((end - start) / 1000) + " seconds");
    return comparatorObj;
  }
}
