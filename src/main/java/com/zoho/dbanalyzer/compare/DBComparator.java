package com.zoho.dbanalyzer.compare;

import com.zoho.database.model.DataBase;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.InputConf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.TreeSet;

/**
 * A schema or data comparison.
 */
public abstract class DBComparator {

  /** The tables both databases have, left for the data comparison by writeDiff. */
  protected Collection<String> dataTables;

  public abstract void compare() throws Exception;

  /**
   * Writes MISSING_TABLE / EXTRA_TABLE data diffs for the data input's tables (dataTables, else
   * tables, else every table of both databases) that one side lacks, and keeps the others.
   */
  protected void writeDiff(DBComparatorObject comparatorObj) {
    InputConf input = comparatorObj.getConfigObj().getInputConf();
    DataBase source = comparatorObj.getSourceDatabase();
    DataBase destination = comparatorObj.getDestinationDatabase();
    Collection<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    if (input.getDataTables() != null) {
      tables.addAll(input.getDataTables().keySet());
    } else if (input.getTables() != null) {
      tables.addAll(input.getTables().keySet());
    } else {
      source.tables().forEach(table -> tables.add(table.name()));
      destination.tables().forEach(table -> tables.add(table.name()));
    }
    dataTables = new ArrayList<>();
    for (String name : tables) {
      Optional<Table> inSource = source.table(name);
      Optional<Table> inDestination = destination.table(name);
      if (inSource.isPresent() && inDestination.isPresent()) {
        dataTables.add(inSource.get().name());
      } else if (inSource.isPresent() || inDestination.isPresent()) {
        comparatorObj.getDbFileWriter().writeDiffToFile(new DataDiff(
            inSource.orElseGet(inDestination::get).name(), null,
            inSource.isPresent() ? DataDiffType.MISSING_TABLE : DataDiffType.EXTRA_TABLE,
            null, null, null));
      }
    }
  }

  /** Closes the database connections still open. */
  public static void destroy() {
    DatabaseUtil.closeAll();
  }
}
