/* Small stand-in for the persistence framework's class RelationalAPI. */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.*;
import java.sql.*;
import java.util.Properties;

public class RelationalAPI {
  private static final RelationalAPI INSTANCE = new RelationalAPI();
  private volatile DBAdapter adapter;

  public static RelationalAPI getInstance() {
    return INSTANCE;
  }

  public DBAdapter getDBAdapter() {
    return adapter;
  }

  public void setDBAdapter(DBAdapter adapter) {
    this.adapter = adapter;
  }

  public Connection getConnection() throws SQLException {
    Properties p = adapter.getDBProps();
    return DriverManager.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password"));
  }

  public String getCreateTableSQL(TableDefinition td) {
    return adapter.getSQLGenerator().getSQLForCreateTable(td);
  }

  /** Sets each select column's java.sql.Types from the metadata, where its table has one. */
  public void setDataType(SelectQuery query) {
    try {
      for (Column c : query.getSelectColumns()) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(c.getTableName());
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(c.getColumnName());
        if (cd != null) {
          c.setType(switch (cd.getDataType()) {
            case "CHAR" -> Types.VARCHAR;
            case "INTEGER" -> Types.INTEGER;
            case "BIGINT" -> Types.BIGINT;
            case "BOOLEAN" -> Types.BOOLEAN;
            case "DECIMAL" -> Types.DECIMAL;
            case "DOUBLE" -> Types.DOUBLE;
            case "DATE" -> Types.DATE;
            case "TIMESTAMP" -> Types.TIMESTAMP;
            default -> Types.OTHER;
          });
        }
      }
    } catch (MetaDataException e) {
      throw new IllegalStateException(e);
    }
  }

  public Object getModifiedQuery(SelectQuery query) throws QueryConstructionException {
    return query;
  }
}
