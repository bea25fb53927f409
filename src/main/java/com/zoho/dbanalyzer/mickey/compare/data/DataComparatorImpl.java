/*
 * Runs the data comparison for each table in the inherited dataTables collection. For each table
 * it first checks that source and destination report the same primary keys. If they differ, it
 * writes a PRIMARY_KEYS_DIFFERENT diff and skips the table. Otherwise it narrows both sides to the
 * columns chosen for comparison, builds one select query per side through MickeyQueryGenerator,
 * and submits a DataCompareCrew task that does the row comparison on a worker pool. After every
 * table is submitted it waits for the pool, then flushes pending data diffs, and
 * try-with-resources closes the pool.
 */
package com.zoho.dbanalyzer.mickey.compare.data;

import com.zoho.dbanalyzer.compare.DBComparator;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.query.QueryGenerator;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;
import com.zoho.dbanalyzer.mickey.compare.data.query.MickeyQueryGenerator;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.pool.DataExecutorPool;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DataComparatorImpl extends DBComparator {

	private static final Logger LOGGER = Logger.getLogger(DataComparatorImpl.class.getName());
	private final DBComparatorObject comparatorObj;
	private final Map<String, Set<String>> tableVsColumns;
	private final Map<String, List<TableRule>> rulesToApply;

	public DataComparatorImpl(DBComparatorObject comparatorObj, Map<String, Set<String>> tableVsColumns, Map<String, List<TableRule>> rulesToApply) {
		this.comparatorObj = comparatorObj;
		this.tableVsColumns = tableVsColumns;
		this.rulesToApply = rulesToApply;
	}

	@Override
	public void compare() throws Exception {
		writeDiff(comparatorObj);
		try (DataExecutorPool dataScannerAndCompareExecutorPool = new DataExecutorPool(
				DBAnalyzerConfig.getWorkerPoolSize())) {

			ProgressNotifier progressNotifier = comparatorObj.getConfigObj().getProgressNotifier();

			QueryGenerator queryGenerator = new MickeyQueryGenerator(comparatorObj);
			// Each iteration has its own try/catch, so an exception on one table is logged and the
			// loop moves on to the next table.
			for (String table : dataTables) {

				try {
					progressNotifier.printMessage(ProgressNotifierMode.VERBOSE,
							"Started data comparison for the table " + table);
					progressNotifier.updateProgress(table);

					List<String> srcPrimaryKeys = DatabaseUtil.getPrimaryKeys(table,
							comparatorObj.getSourceDatabase());
					List<String> destPrimaryKeys = DatabaseUtil.getPrimaryKeys(table,
							comparatorObj.getDestinationDatabase());

					// Lowercasing means a difference only in case, such as "ID" versus "id", is
					// not a mismatch. List.equals still compares by position, so ["id","code"]
					// against ["code","id"] counts as different.
					srcPrimaryKeys = srcPrimaryKeys.stream().map(String::toLowerCase).collect(Collectors.toList());
					destPrimaryKeys = destPrimaryKeys.stream().map(String::toLowerCase).collect(Collectors.toList());

					if (!srcPrimaryKeys.equals(destPrimaryKeys)) {
						LOGGER.info("Primary keys of source and destination are different " + table + "\n");

						DataDiff dataDiff = new DataDiff(table, null, DataDiffType.PRIMARY_KEYS_DIFFERENT, null,
								srcPrimaryKeys, destPrimaryKeys);

						comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
						progressNotifier.printMessage(ProgressNotifierMode.VERBOSE,
								"Could not compare data for the table " + table + " since primary keys are different");
						continue;
					}

					Set<String> columnsToCompare = DatabaseUtil.findColumnsToCompare(table, comparatorObj,
							tableVsColumns);

					// Each side keeps its own spelling of column names while being matched
					// case-insensitively against columnsToCompare. Optional.get throws if the
					// table is absent from that database model, and the catch below handles it.
					List<String> sourceColumns = comparatorObj.getSourceDatabase().table(table).get().columnNames()
							.stream().filter(column -> columnsToCompare.stream().anyMatch(column::equalsIgnoreCase))
							.collect(Collectors.toList());
					List<String> destColumns = comparatorObj.getDestinationDatabase().table(table).get().columnNames()
							.stream().filter(column -> columnsToCompare.stream().anyMatch(column::equalsIgnoreCase))
							.collect(Collectors.toList());
					String sourceTableQuery = queryGenerator.getSourceTableQuery(table, sourceColumns);
					String destinationTableQuery = queryGenerator.getDestinationTableQuery(table, destColumns);

					// Only the task is submitted here; the comparison runs later on a pool worker.
					// The "Completed" message below is printed at submission time. The rules
					// passed are that table's list, or null when no rules map was given.
					dataScannerAndCompareExecutorPool.submitTaskForWorker(
							new DataCompareCrew(comparatorObj, table, columnsToCompare, sourceTableQuery,
									destinationTableQuery, rulesToApply != null ? rulesToApply.get(table) : null));

					progressNotifier.printMessage(ProgressNotifierMode.VERBOSE,
							"Completed data comparison for the table " + table);

				}

				catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception occurred while comparing " + table, ex);
					progressNotifier.printMessage(ProgressNotifierMode.VERBOSE,
							"Error during data comparison for the table " + table);

				}

			}

			// Error is caught as well as Exception, so a failure while waiting is logged and the
			// pending diffs below are still written.
			try {
				dataScannerAndCompareExecutorPool.waitForTaskCompletion();
			} catch (Exception | Error ex) {
				LOGGER.log(Level.SEVERE, "Exception occurred while waiting for tables data scanning", ex);
			}

			// Runs only after waiting for the pool, so diffs from every task submitted above are
			// flushed.
			comparatorObj.getDbFileWriter().addPendingDataDiffsToFile();

		}
	}

}
