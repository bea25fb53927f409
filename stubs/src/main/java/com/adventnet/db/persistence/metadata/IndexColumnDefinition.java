/* Small stand-in for the persistence framework's class IndexColumnDefinition. */
package com.adventnet.db.persistence.metadata;

public class IndexColumnDefinition {
  private final ColumnDefinition columnDefinition;

  public IndexColumnDefinition(ColumnDefinition columnDefinition) {
    this.columnDefinition = columnDefinition;
  }

  public ColumnDefinition getColumnDefinition() { return columnDefinition; }
}
