/*
 * Compares one table's rows between source and destination as a Runnable. It reads the whole
 * source result into memory keyed by primary-key values, or by all compared columns when there is
 * no key, then streams the destination rows and pairs each with its source row by key. Unmatched
 * destination rows become EXTRA_ROW, differing values COLUMN_VALUE, and source rows never matched
 * MISSING_ROW; each diff goes to the shared writer unless a table rule suppresses it.
 */
package com.zoho.dbanalyzer.mickey.compare.data;

import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Compares one table's rows: the source rows are kept by key, then each destination row is matched
 * with its source row.
 */
public class DataCompareCrew implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(DataCompareCrew.class.getName());

  private final DBComparatorObject comparatorObj;
  private final String table;
  private final Set<String> columnsToCompare;
  private final String sourceQuery;
  private final String destinationQuery;
  /**
   * May be null, meaning no diff is suppressed.
   */
  private final List<TableRule> rules;

  public DataCompareCrew(
      DBComparatorObject comparatorObj, String table, Set<String> columnsToCompare,
      String sourceQuery, String destinationQuery, List<TableRule> rules) {
    this.comparatorObj = comparatorObj;
    this.table = table;
    this.columnsToCompare = columnsToCompare;
    this.sourceQuery = sourceQuery;
    this.destinationQuery = destinationQuery;
    this.rules = rules;
  }

  @Override
  public void run() {
    List<String> keyColumns = DatabaseUtil.getPrimaryKeys(table, comparatorObj.getSourceDatabase());
    // Without a source primary key the whole compared row is the key, so a changed value shows as
    // one missing and one extra row, not a COLUMN_VALUE.
    Collection<String> keys = keyColumns.isEmpty() ? columnsToCompare : keyColumns;
    // Each task opens and closes its own two connections; both are also registered for closeAll.
    try (Connection source = DatabaseUtil.getConnection(comparatorObj.getSourceDBProperties());
        Connection destination = DatabaseUtil.getConnection(comparatorObj.getDestDBProperties());
        Statement sourceStatement = source.createStatement();
        Statement destStatement = destination.createStatement();
        ResultSet sourceRows = sourceStatement.executeQuery(sourceQuery);
        ResultSet destRows = destStatement.executeQuery(destinationQuery)) {
      Map<String, Map<String, Object>> sourceByKey = new LinkedHashMap<>();
      while (sourceRows.next()) {
        Map<String, Object> row = row(sourceRows);
        // A duplicate key replaces the earlier source row, so only the last one is compared.
        sourceByKey.put(key(keys, row), row);
      }
      while (destRows.next()) {
        Map<String, Object> row = row(destRows);
        String key = key(keys, row);
        // Removing the match leaves only unpaired source rows for the MISSING_ROW pass.
        Map<String, Object> sourceRow = sourceByKey.remove(key);
        if (sourceRow == null) {
          add(key, DataDiffType.EXTRA_ROW, null, null, null);
          continue;
        }
        for (String column : columnsToCompare) {
          Object a = sourceRow.get(column);
          Object b = row.get(column);
          if (!same(a, b)) {
            add(key, DataDiffType.COLUMN_VALUE, column, text(a), text(b));
          }
        }
      }
      for (String key : sourceByKey.keySet()) {
        add(key, DataDiffType.MISSING_ROW, null, null, null);
      }
    } catch (Exception e) {
      // Errors are logged, not rethrown, and diffs already written for this table stay.
      LOGGER.log(Level.SEVERE, "Exception occurred while comparing the data of " + table, e);
    }
  }

  /** The row's values by column label, case-insensitive. */
  private static Map<String, Object> row(ResultSet rs) throws SQLException {
    ResultSetMetaData meta = rs.getMetaData();
    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (int i = 1; i <= meta.getColumnCount(); i++) {
      row.put(meta.getColumnLabel(i), rs.getObject(i));
    }
    return row;
  }

  private static String key(Collection<String> keys, Map<String, Object> row) {
    // Key text in key order, e.g. id=7, code=A; a null value renders as null.
    return keys.stream().map(k -> k + "=" + text(row.get(k))).collect(Collectors.joining(", "));
  }

  private static boolean same(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      // Numbers compare by value across types: Integer 1 and BigDecimal 1.00 are equal.
      return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
    }
    // Non-numbers compare by toString, and null equals only null.
    return a == null ? b == null : b != null && a.toString().equals(b.toString());
  }

  /** Numbers in plain form, so 1, 1.0 and 1.00 read alike. */
  private static String text(Object value) {
    if (value instanceof Number) {
      // 1.50 becomes 1.5 and 100 stays 100, since toPlainString avoids the 1E+2 form that
      // stripTrailingZeros gives.
      return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }
    return value == null ? null : value.toString();
  }

  private void add(String key, DataDiffType type, String column, String source, String dest) {
    // A rule matches by diff type name, ignoring case. A rule without a column matches any diff of
    // that type, while a rule naming a column never matches row diffs, whose column is null.
    if (rules != null && rules.stream().anyMatch(rule ->
        type.name().equalsIgnoreCase(rule.getDiffType())
            && (rule.getColumn() == null || rule.getColumn().equalsIgnoreCase(column)))) {
      return;
    }
    comparatorObj.getDbFileWriter().writeDiffToFile(
        new DataDiff(table, key, type, column, source, dest));
  }
}
