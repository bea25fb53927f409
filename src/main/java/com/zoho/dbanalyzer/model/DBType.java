/*
 * The three supported database kinds, each with the lowercase name that Prepopulate passes when
 * creating a DBAdapter.
 */
package com.zoho.dbanalyzer.model;

public enum DBType {
  POSTGRES("postgres"),
  MYSQL("mysql"),
  MSSQL("mssql");

  private final String value;

  DBType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Case-insensitive; null when the name is null or unknown.
   */
  public static DBType getDBType(String name) {
    for (DBType type : values()) {
      if (type.value.equalsIgnoreCase(name)) {
        return type;
      }
    }
    return null;
  }
}
