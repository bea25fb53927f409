/* Small stand-in for the persistence framework's class ForeignKeyDefinition. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
  private final String name;
  private final String slaveTableName;
  private final String masterTableName;
  private final String deleteRule;
  private final List<ForeignKeyColumnDefinition> columns = new ArrayList<>();

  public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, String deleteRule) {
    this.name = name;
    this.slaveTableName = slaveTableName;
    this.masterTableName = masterTableName;
    this.deleteRule = deleteRule;
  }

  public String getName() { return name; }
  public String getSlaveTableName() { return slaveTableName; }
  public String getMasterTableName() { return masterTableName; }
  public List<ForeignKeyColumnDefinition> getForeignKeyColumns() { return columns; }
  /** "CASCADE", "SET NULL" or "NO ACTION". */
  public String getDeleteRule() { return deleteRule; }
}
