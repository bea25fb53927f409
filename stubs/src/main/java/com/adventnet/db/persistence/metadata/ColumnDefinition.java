/* Small stand-in for the persistence framework's class ColumnDefinition. */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
  private String tableName;
  private String columnName;
  private String dataType;
  private int maxLength;
  private int precision;
  private boolean nullable = true;
  private Object defaultValue;

  public String getTableName() { return tableName; }
  public void setTableName(String tableName) { this.tableName = tableName; }
  public String getColumnName() { return columnName; }
  public void setColumnName(String columnName) { this.columnName = columnName; }
  /** CHAR, INTEGER, BIGINT, BOOLEAN, DECIMAL, DOUBLE, DATE or TIMESTAMP. */
  public String getDataType() { return dataType; }
  public void setDataType(String dataType) { this.dataType = dataType; }
  /** CHAR: its size; DECIMAL: its digits; else 0. */
  public int getMaxLength() { return maxLength; }
  public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
  /** DECIMAL: the digits after the point; else 0. */
  public int getPrecision() { return precision; }
  public void setPrecision(int precision) { this.precision = precision; }
  public boolean isNullable() { return nullable; }
  public void setNullable(boolean nullable) { this.nullable = nullable; }
  public Object getDefaultValue() { return defaultValue; }
  public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
}
