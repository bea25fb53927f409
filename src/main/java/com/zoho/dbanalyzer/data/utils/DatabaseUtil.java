/*
 * Opens JDBC connections from a params Properties and tracks them in a shared list so closeAll can
 * close leftovers. It also builds the DataBase model from the DatabaseMetaData of the connection's
 * current catalog and schema. loadDatabase reads table names, then columns, with PostgreSQL length
 * checks overriding sizes, then each table's primary key, indexes and foreign keys via loadTable.
 * getPrimaryKeys and findColumnsToCompare work on an already loaded model and open no connection.
 */
package com.zoho.dbanalyzer.data.utils;

import com.zoho.database.model.Column;
import com.zoho.database.model.DataBase;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Key;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBComparatorObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JDBC connections and the database model read from a database's metadata.
 */
public final class DatabaseUtil {

  /**
   * Connections handed out since the last closeAll, minus those found closed. All access is
   * synchronized on the list so threads can register and close connections at once.
   */
  private static final List<Connection> CONNECTIONS = new ArrayList<>();

  private DatabaseUtil() {}

  /** A connection from the params url, username and password, closed by closeAll if still open. */
  public static Connection getConnection(Properties props) throws SQLException {
    // Opened outside the lock, so a slow connect does not block other callers.
    Connection connection = DriverManager.getConnection(
        props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
    synchronized (CONNECTIONS) {
      // Closed entries are pruned on each new connection, so the list does not keep connections
      // their users already closed.
      CONNECTIONS.removeIf(DatabaseUtil::isClosed);
      CONNECTIONS.add(connection);
    }
    return connection;
  }

  /** Closes the connections getConnection gave that are still open. */
  public static void closeAll() {
    synchronized (CONNECTIONS) {
      for (Connection connection : CONNECTIONS) {
        try {
          // A failing close is ignored so the remaining connections still get closed, and the list
          // is emptied regardless.
          connection.close();
        } catch (SQLException ignored) {
          // closing anyway
        }
      }
      CONNECTIONS.clear();
    }
  }

  private static boolean isClosed(Connection connection) {
    try {
      return connection.isClosed();
    } catch (SQLException e) {
      // A connection that cannot report its state counts as closed and is dropped.
      return true;
    }
  }

  /** The tables of the connection's own catalog and schema. */
  public static DataBase loadDatabase(Properties props) throws SQLException {
    // Try-with-resources closes this connection when loading ends; its list entry is pruned by the
    // next getConnection.
    try (Connection connection = getConnection(props)) {
      DatabaseMetaData meta = connection.getMetaData();
      String catalog = connection.getCatalog();
      String schema = connection.getSchema();
      // Must run before the columns pass, which looks each size up by table.column.
      Map<String, Integer> maxSizes = maxSizeChecks(connection);
      Map<String, List<Column>> columns = new LinkedHashMap<>();
      // Only plain tables are collected; insertion order keeps the metadata's order for the model.
      try (ResultSet rs = meta.getTables(catalog, schema, null, new String[] {"TABLE"})) {
        while (rs.next()) {
          columns.put(rs.getString("TABLE_NAME"), new ArrayList<>());
        }
      }
      try (ResultSet rs = meta.getColumns(catalog, schema, null, null)) {
        while (rs.next()) {
          List<Column> list = columns.get(rs.getString("TABLE_NAME"));
          // Columns of views or other non-TABLE objects have no entry and are skipped.
          if (list != null) {
            String tableColumn = rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME");
            // For a PostgreSQL column users.email with check length(email) <= 100, the size
            // becomes 100 instead of the driver's COLUMN_SIZE.
            list.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                maxSizes.getOrDefault(tableColumn, rs.getInt("COLUMN_SIZE")), rs.getInt("DECIMAL_DIGITS"),
                rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable, defaultValue(rs)));
          }
        }
      }
      List<Table> tables = new ArrayList<>();
      for (Map.Entry<String, List<Column>> entry : columns.entrySet()) {
        tables.add(loadTable(meta, catalog, schema, entry.getKey(), entry.getValue()));
      }
      return new DataBase(tables);
    }
  }

  /**
   * On postgres, "table.column" to n for each one-column check constraint length(column) <= n:
   * there a text column's max-size is such a constraint on an unbounded VARCHAR.
   */
  private static Map<String, Integer> maxSizeChecks(Connection connection) throws SQLException {
    Map<String, Integer> sizes = new HashMap<>();
    // Other databases get an empty map, so every column keeps its reported COLUMN_SIZE.
    if (!"PostgreSQL".equals(connection.getMetaData().getDatabaseProductName())) {
      return sizes;
    }
    // Matches a definition such as CHECK ((length((email)::text) <= 100)) and captures 100; any
    // other check shape is ignored.
    Pattern check = Pattern.compile("CHECK \\(\\(length\\(\\(.+\\)::text\\) <= (\\d+)\\)\\)");
    // Lists the single-column check constraints of tables in the current schema, with the table
    // name, the constrained column's name and the definition text the pattern is applied to.
    try (Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery("SELECT c.relname, a.attname, pg_get_constraintdef(k.oid)"
            + " FROM pg_constraint k JOIN pg_class c ON c.oid = k.conrelid JOIN pg_attribute a"
            + " ON a.attrelid = k.conrelid AND a.attnum = k.conkey[1] WHERE k.contype = 'c'"
            + " AND cardinality(k.conkey) = 1 AND c.relnamespace = current_schema()::regnamespace")) {
      while (rs.next()) {
        Matcher m = check.matcher(rs.getString(3));
        if (m.matches()) {
          sizes.put(rs.getString(1) + "." + rs.getString(2), Integer.parseInt(m.group(1)));
        }
      }
    }
    return sizes;
  }

  private static Table loadTable(
      DatabaseMetaData meta, String catalog, String schema, String table, List<Column> columns)
      throws SQLException {
    String pkName = null;
    // JDBC orders these rows by column name, so a TreeMap on KEY_SEQ restores key order: KEY_SEQ
    // 2=b and 1=a give [a, b].
    TreeMap<Integer, String> pkColumns = new TreeMap<>();
    try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, table)) {
      while (rs.next()) {
        pkName = rs.getString("PK_NAME");
        pkColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
      }
    }
    Key primaryKey = pkColumns.isEmpty() ? null : new Key(pkName, new ArrayList<>(pkColumns.values()));
    Map<String, TreeMap<Integer, String>> unique = new LinkedHashMap<>();
    Map<String, TreeMap<Integer, String>> other = new LinkedHashMap<>();
    // Passing false asks for non-unique indexes as well as unique ones, and true lets the driver
    // return approximate values.
    try (ResultSet rs = meta.getIndexInfo(catalog, schema, table, false, true)) {
      while (rs.next()) {
        // Each index name collects its columns by ORDINAL_POSITION, into unique when NON_UNIQUE is
        // false and into other otherwise.
        String name = rs.getString("INDEX_NAME");
        // Statistic rows are not indexes, and the index named like the primary key is already
        // modelled as primaryKey.
        if (rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic
            || name.equals(pkName)) {
          continue;
        }
        (rs.getBoolean("NON_UNIQUE") ? other : unique).computeIfAbsent(name, k -> new TreeMap<>())
            .put(rs.getInt("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"));
      }
    }
    Map<String, TreeMap<Integer, String[]>> fks = new LinkedHashMap<>();
    try (ResultSet rs = meta.getImportedKeys(catalog, schema, table)) {
      while (rs.next()) {
        // A multi-column foreign key comes as one row per column; rows are grouped by FK_NAME and
        // ordered by KEY_SEQ.
        fks.computeIfAbsent(rs.getString("FK_NAME"), k -> new TreeMap<>()).put(rs.getInt("KEY_SEQ"),
            new String[] {rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"),
                rs.getString("PKCOLUMN_NAME"), deleteRule(rs.getShort("DELETE_RULE"))});
      }
    }
    List<ForeignKey> foreignKeys = new ArrayList<>();
    fks.forEach((name, rows) -> {
      List<String> local = new ArrayList<>();
      List<String> referenced = new ArrayList<>();
      rows.values().forEach(row -> {
        local.add(row[0]);
        referenced.add(row[2]);
      });
      // The referenced table and delete rule are read from the lowest KEY_SEQ row.
      String[] first = rows.firstEntry().getValue();
      foreignKeys.add(new ForeignKey(name, local, first[1], referenced, first[3]));
    });
    return new Table(table, columns, primaryKey, keys(unique), keys(other), foreignKeys);
  }

  /**
   * Turns each ordered column map into a Key, in the order the index names were first seen.
   */
  private static List<Key> keys(Map<String, TreeMap<Integer, String>> indexes) {
    List<Key> keys = new ArrayList<>();
    indexes.forEach((name, columns) -> keys.add(new Key(name, new ArrayList<>(columns.values()))));
    return keys;
  }

  /** MariaDB gives a bare NULL for a column without a default. */
  private static String defaultValue(ResultSet rs) throws SQLException {
    String value = rs.getString("COLUMN_DEF");
    // NULL, null or Null all become null; any other default text is kept verbatim.
    return "NULL".equalsIgnoreCase(value) ? null : value;
  }

  private static String deleteRule(short rule) {
    if (rule == DatabaseMetaData.importedKeyCascade) {
      return "CASCADE";
    }
    // RESTRICT, NO ACTION, SET DEFAULT and any other code all map to NO ACTION.
    return rule == DatabaseMetaData.importedKeySetNull ? "SET NULL" : "NO ACTION";
  }

  /** The table's primary-key columns in key order; empty when it has no key or is not there. */
  public static List<String> getPrimaryKeys(String table, DataBase dataBase) {
    // Table lookup ignores case; when a key exists, the model's own column list is returned.
    return dataBase.table(table)
        .map(found -> found.primaryKey() == null ? List.<String>of() : found.primaryKey().columns())
        .orElse(List.of());
  }

  /**
   * The columns both tables have (source spelling): those tableVsColumns names for the table, or
   * all shared ones when it names none.
   */
  public static Set<String> findColumnsToCompare(
      String table, DBComparatorObject comparatorObj, Map<String, Set<String>> tableVsColumns) {
    // Both tables must exist in the models; otherwise orElseThrow raises NoSuchElementException.
    Table source = comparatorObj.getSourceDatabase().table(table).orElseThrow();
    Table destination = comparatorObj.getDestinationDatabase().table(table).orElseThrow();
    // The first tableVsColumns entry whose key equals the table, ignoring case, supplies the
    // names.
    Set<String> named = tableVsColumns == null ? null : tableVsColumns.entrySet().stream()
        .filter(entry -> entry.getKey().equalsIgnoreCase(table))
        .map(Map.Entry::getValue).findFirst().orElse(null);
    // Case-insensitive and sorted, so ID and id are kept once and the result is in alphabetical
    // order.
    Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (String column : source.columnNames()) {
      // A null or empty name set means every shared column; e.g. source id, name, note with
      // destination id, name and names {NAME} gives {name}.
      if (destination.column(column).isPresent()
          && (named == null || named.isEmpty() || named.stream().anyMatch(column::equalsIgnoreCase))) {
        columns.add(column);
      }
    }
    return columns;
  }
}
