/* Small stand-in for the persistence framework's class DataObject. */
package com.adventnet.persistence;

import com.adventnet.ds.query.*;
import java.math.BigDecimal;
import java.util.*;

/** Rows grouped by table name. */
public class DataObject {
  private final Map<String, List<Row>> tables = new LinkedHashMap<>();

  public void addRow(String table, Row row) {
    tables.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
  }

  /** Sorts the table's rows; values that both read as numbers compare as numbers. */
  public void sortRows(String table, SortColumn[] sortColumns) {
    Comparator<Row> order = (a, b) -> 0;
    for (SortColumn sc : sortColumns) {
      String column = sc.getColumn().getColumnName();
      Comparator<Row> byColumn = (a, b) -> compare(a.get(column), b.get(column));
      order = order.thenComparing(sc.isAscending() ? byColumn : byColumn.reversed());
    }
    tables.getOrDefault(table, new ArrayList<>()).sort(order);
  }

  /** Every row of the table; criteria other than null are not supported. */
  public Iterator<Row> getRows(String table, Criteria criteria) {
    return tables.getOrDefault(table, List.of()).iterator();
  }

  private static int compare(Object a, Object b) {
    String x = String.valueOf(a);
    String y = String.valueOf(b);
    try {
      return new BigDecimal(x).compareTo(new BigDecimal(y));
    } catch (NumberFormatException e) {
      return x.compareTo(y);
    }
  }
}
