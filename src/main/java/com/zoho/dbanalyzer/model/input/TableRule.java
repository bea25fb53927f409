package com.zoho.dbanalyzer.model.input;

/**
 * Leaves out of the output each diff of diffType (a SchemaDiffType or DataDiffType name) on table,
 * and on column when one is set.
 */
public class TableRule {

  private String table;
  private String column;
  private String diffType;

  public String getTable() {
    return table;
  }

  public String getColumn() {
    return column;
  }

  public String getDiffType() {
    return diffType;
  }
}
