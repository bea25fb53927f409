/* Small stand-in for the persistence framework's class SelectQuery. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQuery {
  private final String tableName;
  private final List<Column> selectColumns = new ArrayList<>();
  private final List<SortColumn> sortColumns = new ArrayList<>();

  public SelectQuery(String tableName) {
    this.tableName = tableName;
  }

  public void addSelectColumn(Column column) {
    selectColumns.add(column);
  }

  public void addSortColumn(SortColumn sortColumn) {
    sortColumns.add(sortColumn);
  }

  public String getTableName() {
    return tableName;
  }

  public List<Column> getSelectColumns() {
    return selectColumns;
  }

  public List<SortColumn> getSortColumns() {
    return sortColumns;
  }
}
