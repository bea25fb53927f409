/* Small stand-in for the persistence framework's class DBAdapter. */
package com.adventnet.db.adapter;

import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import java.util.Properties;

/** One database: its type ("postgres", "mysql" or "mssql"), its connection props and SQL dialect. */
public class DBAdapter {
  private final String dbType;
  private final Properties dbProps;
  private final SQLGenerator sqlGenerator;

  public DBAdapter(String dbType, Properties dbProps) {
    this.dbType = dbType;
    this.dbProps = dbProps;
    sqlGenerator = "mssql".equalsIgnoreCase(dbType) ? new MssqlSQLGenerator() : new SQLGenerator(dbType);
  }

  public String getDBType() {
    return dbType;
  }

  public Properties getDBProps() {
    return dbProps;
  }

  public SQLGenerator getSQLGenerator() {
    return sqlGenerator;
  }
}
