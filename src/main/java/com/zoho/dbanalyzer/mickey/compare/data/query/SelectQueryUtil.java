package com.zoho.dbanalyzer.mickey.compare.data.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import java.util.List;

public final class SelectQueryUtil {

  private SelectQueryUtil() {}

  /** A SELECT of the given columns of the table, ordered by the sort columns. */
  public static SelectQuery formSelectQueryWithAllColumns(
      String table, List<Column> columns, List<SortColumn> sortColumns) {
    SelectQuery query = new SelectQuery(table);
    columns.forEach(query::addSelectColumn);
    sortColumns.forEach(query::addSortColumn);
    return query;
  }
}
