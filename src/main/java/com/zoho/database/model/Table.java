package com.zoho.database.model;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A table with its columns and keys. primaryKey is null when the table has none.
 */
public record Table(
    String name,
    List<Column> columns,
    Key primaryKey,
    List<Key> uniqueKeys,
    List<Key> indexes,
    List<ForeignKey> foreignKeys) {

  public List<String> columnNames() {
    return columns.stream().map(Column::name).collect(Collectors.toList());
  }

  public Optional<Column> column(String name) {
    return columns.stream().filter(column -> column.name().equalsIgnoreCase(name)).findFirst();
  }
}
