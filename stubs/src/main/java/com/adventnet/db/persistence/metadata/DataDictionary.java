/* Small stand-in for the persistence framework's class DataDictionary. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {
  private final String name;
  private final List<TableDefinition> tables = new ArrayList<>();

  public DataDictionary(String name) {
    this.name = name;
  }

  public String getName() { return name; }
  public List<TableDefinition> getTableDefinitions() { return tables; }
}
