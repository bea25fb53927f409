/* Small stand-in for the persistence framework's class Column. */
package com.adventnet.ds.query;

/** A table column, or a function call over arguments when a function name is set. */
public class Column {
  private final String tableName;
  private final String columnName;
  private String functionName;
  private Object[] functionArgs;
  private int type;

  public Column(String tableName, String columnName) {
    this.tableName = tableName;
    this.columnName = columnName;
  }

  public static Column createFunction(String name, Object[] args) {
    Column column = new Column(null, null);
    column.functionName = name;
    column.functionArgs = args;
    return column;
  }

  public String getTableName() {
    return tableName;
  }

  public String getColumnName() {
    return columnName;
  }

  public String getFunctionName() {
    return functionName;
  }

  public Object[] getFunctionArgs() {
    return functionArgs;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }
}
