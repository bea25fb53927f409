/*
 * One schema difference. name is the table, column or key concerned, and a side's value is null
 * when the item exists only on the other side, as add's callers pass it.
 */
package com.zoho.dbanalyzer.model.diff;

import com.zoho.dbanalyzer.model.SchemaDiffType;

/**
 * source is the metadata's value, destination the database's.
 */
public class SchemaDiff extends Diff {

  private final String name;
  private final SchemaDiffType diffType;
  private final String source;
  private final String destination;

  public SchemaDiff(
      String table, String name, SchemaDiffType diffType, String source, String destination) {
    super(table);
    this.name = name;
    this.diffType = diffType;
    this.source = source;
    this.destination = destination;
  }

  public String getName() {
    return name;
  }

  public SchemaDiffType getDiffType() {
    return diffType;
  }

  public String getSource() {
    return source;
  }

  public String getDestination() {
    return destination;
  }

  @Override
  public String toString() {
    // The report test expects the full text report's schema lines to equal this text exactly.
    return "SchemaDiff [table=" + getTable() + ", name=" + name + ", diffType=" + diffType
        + ", source=" + source + ", destination=" + destination + "]";
  }
}
