/*
 * One row-level difference, tied to its table through Diff. source and destination are plain
 * Objects, so values keep their type. For example, the report test expects the destination 2 to be
 * written as a JSON number.
 */
package com.zoho.dbanalyzer.model.diff;

import com.zoho.dbanalyzer.model.DataDiffType;

/**
 * key names the row (its primary-key values); column is set for COLUMN_VALUE.
 */
public class DataDiff extends Diff {

  private final String key;
  private final DataDiffType diffType;
  private final String column;
  private final Object source;
  private final Object destination;

  public DataDiff(
      String table, String key, DataDiffType diffType, String column, Object source,
      Object destination) {
    super(table);
    this.key = key;
    this.diffType = diffType;
    this.column = column;
    this.source = source;
    this.destination = destination;
  }

  public String getKey() {
    return key;
  }

  public DataDiffType getDiffType() {
    return diffType;
  }

  public String getColumn() {
    return column;
  }

  public Object getSource() {
    return source;
  }

  public Object getDestination() {
    return destination;
  }

  @Override
  public String toString() {
    // The report test expects the full text report's data lines to equal this text exactly, so
    // changing the format changes those reports.
    return "DataDiff [table=" + getTable() + ", key=" + key + ", diffType=" + diffType
        + ", column=" + column + ", source=" + source + ", destination=" + destination + "]";
  }
}
