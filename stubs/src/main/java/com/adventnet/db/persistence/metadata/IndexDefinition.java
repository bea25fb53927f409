/* Small stand-in for the persistence framework's class IndexDefinition. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition {
  private String name;
  private final List<IndexColumnDefinition> columns = new ArrayList<>();

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public void addIndexColumnDefinition(IndexColumnDefinition column) { columns.add(column); }
  public List<IndexColumnDefinition> getColumns() { return columns; }
}
