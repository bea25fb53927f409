/* Small stand-in for the persistence framework's class ForeignKeyColumnDefinition. */
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {
  private final ColumnDefinition local;
  private final ColumnDefinition referenced;

  public ForeignKeyColumnDefinition(ColumnDefinition local, ColumnDefinition referenced) {
    this.local = local;
    this.referenced = referenced;
  }

  public ColumnDefinition getLocalColumnDefinition() { return local; }
  public ColumnDefinition getReferencedColumnDefinition() { return referenced; }
}
