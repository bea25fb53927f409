/*
 * Holds a schema's tables and finds one by case-insensitive name, returning the first match.
 */
package com.zoho.database.model;

import java.util.List;
import java.util.Optional;

/**
 * A database's schema: its tables.
 */
public record DataBase(List<Table> tables) {

  public Optional<Table> table(String name) {
    return tables.stream().filter(table -> table.name().equalsIgnoreCase(name)).findFirst();
  }
}
