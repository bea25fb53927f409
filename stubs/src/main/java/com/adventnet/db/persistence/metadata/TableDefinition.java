/* Small stand-in for the persistence framework's class TableDefinition. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Its lists are the parser's to fill. */
public class TableDefinition {
  private final String tableName;
  private PrimaryKeyDefinition primaryKey;
  private final List<ColumnDefinition> columns = new ArrayList<>();
  private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
  private final List<IndexDefinition> indexes = new ArrayList<>();
  private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();

  public TableDefinition(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() { return tableName; }
  public List<String> getColumnNames() { return columns.stream().map(ColumnDefinition::getColumnName).toList(); }
  public List<ColumnDefinition> getColumnList() { return columns; }
  public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }
  public void setPrimaryKey(PrimaryKeyDefinition primaryKey) { this.primaryKey = primaryKey; }
  public List<UniqueKeyDefinition> getUniqueKeys() { return uniqueKeys; }
  public List<IndexDefinition> getIndexes() { return indexes; }
  public List<ForeignKeyDefinition> getForeignKeyList() { return foreignKeys; }

  public ColumnDefinition getColumnDefinitionByName(String name) {
    return find(columns, ColumnDefinition::getColumnName, name);
  }

  public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
    return find(uniqueKeys, UniqueKeyDefinition::getName, name);
  }

  public IndexDefinition getIndexDefinitionByName(String name) {
    return find(indexes, IndexDefinition::getName, name);
  }

  public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
    return find(foreignKeys, ForeignKeyDefinition::getName, name);
  }

  private static <T> T find(List<T> list, Function<T, String> nameOf, String name) {
    return list.stream().filter(t -> nameOf.apply(t).equals(name)).findFirst().orElse(null);
  }
}
