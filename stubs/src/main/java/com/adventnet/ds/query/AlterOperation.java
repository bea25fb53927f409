/* Small stand-in for the persistence framework's class AlterOperation. */
package com.adventnet.ds.query;

/**
 * One change of an ALTER TABLE. The alter object is a definition for the add and modify types
 * and the object's name for the drop types.
 */
public class AlterOperation {
  public static final int ADD_COLUMN = 1;
  public static final int MODIFY_COLUMN = 2;
  public static final int DROP_COLUMN = 3;
  public static final int ADD_PRIMARY_KEY = 4;
  public static final int DROP_PRIMARY_KEY = 5;
  public static final int ADD_UNIQUE_KEY = 6;
  public static final int DROP_UNIQUE_KEY = 7;
  public static final int ADD_FOREIGN_KEY = 8;
  public static final int DROP_FOREIGN_KEY = 9;
  public static final int ADD_INDEX = 10;
  public static final int DROP_INDEX = 11;

  private final int operationType;
  private final Object alterObject;
  private String defaultValueConstraintName;

  public AlterOperation(int operationType, Object alterObject) {
    this.operationType = operationType;
    this.alterObject = alterObject;
  }

  public int getOperationType() {
    return operationType;
  }

  public Object getAlterObject() {
    return alterObject;
  }

  public String getDefaultValueConstraintName() {
    return defaultValueConstraintName;
  }

  public void setDefaultValueConstraintName(String name) {
    defaultValueConstraintName = name;
  }
}
