/* Small stand-in for the persistence framework's class AlterTableQuery. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.util.ArrayList;
import java.util.List;

/** The changes to one table, kept in the order they were added. */
public class AlterTableQuery {
  private final String tableName;
  private final List<AlterOperation> operations = new ArrayList<>();

  public AlterTableQuery(String tableName) {
    this.tableName = tableName;
  }

  private void add(int type, Object alterObject) {
    operations.add(new AlterOperation(type, alterObject));
  }

  public void addColumn(ColumnDefinition cd) {
    add(AlterOperation.ADD_COLUMN, cd);
  }

  public void removeColumn(String columnName) {
    add(AlterOperation.DROP_COLUMN, columnName);
  }

  /** The new definition carries the column's name, which stays the same. */
  public void modifyColumn(String columnName, ColumnDefinition cd) {
    add(AlterOperation.MODIFY_COLUMN, cd);
  }

  public void addPrimaryKey(PrimaryKeyDefinition pk) {
    add(AlterOperation.ADD_PRIMARY_KEY, pk);
  }

  public void removePrimaryKey(String name) {
    add(AlterOperation.DROP_PRIMARY_KEY, name);
  }

  public void addUniqueKey(UniqueKeyDefinition uk) {
    add(AlterOperation.ADD_UNIQUE_KEY, uk);
  }

  public void removeUniqueKey(String name) {
    add(AlterOperation.DROP_UNIQUE_KEY, name);
  }

  public void addForeignKey(ForeignKeyDefinition fk) {
    add(AlterOperation.ADD_FOREIGN_KEY, fk);
  }

  public void removeForeignKey(String name) {
    add(AlterOperation.DROP_FOREIGN_KEY, name);
  }

  public void addIndex(IndexDefinition index) {
    add(AlterOperation.ADD_INDEX, index);
  }

  public void dropIndex(String name) {
    add(AlterOperation.DROP_INDEX, name);
  }

  public String getTableName() {
    return tableName;
  }

  public List<AlterOperation> getAlterOperations() {
    return operations;
  }
}
