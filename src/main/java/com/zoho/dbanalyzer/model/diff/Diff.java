/*
 * The common base of both diff kinds. It carries only the table each difference belongs to.
 */
package com.zoho.dbanalyzer.model.diff;

public abstract class Diff {

  private final String table;

  protected Diff(String table) {
    this.table = table;
  }

  public String getTable() {
    return table;
  }
}
