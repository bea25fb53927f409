/* Small stand-in for the persistence framework's class AlterTableQueryImpl. */
package com.adventnet.ds.query;

public class AlterTableQueryImpl extends AlterTableQuery {
  public AlterTableQueryImpl(String tableName) {
    super(tableName);
  }
}
