/* Small stand-in for the persistence framework's class SQLGenerator. */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds SQL for postgres, mysql or mssql, chosen by the type string. Identifiers are written as
 * given, unquoted; several statements are joined by "; ".
 */
public class SQLGenerator {
  protected final boolean pg;
  protected final boolean my;
  protected final boolean ms;

  public SQLGenerator(String dbType) {
    pg = "postgres".equalsIgnoreCase(dbType);
    my = "mysql".equalsIgnoreCase(dbType);
    ms = "mssql".equalsIgnoreCase(dbType);
  }

  public String getIndexName(String fkName) {
    return fkName + "_IDX";
  }

  public String getSQLForSelect(SelectQuery query) throws QueryConstructionException {
    String sql = "SELECT " + query.getSelectColumns().stream().map(this::column).collect(Collectors.joining(", "))
        + " FROM " + query.getTableName();
    List<SortColumn> sorts = query.getSortColumns();
    if (!sorts.isEmpty()) {
      sql += " ORDER BY " + sorts.stream().map(s -> column(s.getColumn()) + (s.isAscending() ? " ASC" : " DESC"))
          .collect(Collectors.joining(", "));
    }
    return sql;
  }

  private String column(Column c) {
    if (c.getFunctionName() == null) {
      return c.getTableName() == null ? c.getColumnName() : c.getTableName() + "." + c.getColumnName();
    }
    List<String> args = new ArrayList<>();
    for (Object arg : c.getFunctionArgs()) {
      args.add(arg instanceof Column ? column((Column) arg) : arg instanceof String ? literal((String) arg) : String.valueOf(arg));
    }
    return c.getFunctionName() + "(" + String.join(", ", args) + ")";
  }

  protected static String literal(String s) {
    return "'" + s.replace("'", "''") + "'";
  }

  public String getSQLForDrop(String table, boolean cascade) {
    return "DROP TABLE " + table + (pg && cascade ? " CASCADE" : "");
  }

  public String getSQLForCreateTable(TableDefinition td) {
    String table = td.getTableName();
    List<String> parts = new ArrayList<>();
    td.getColumnList().forEach(cd -> parts.add(columnDef(cd)));
    if (td.getPrimaryKey() != null) {
      parts.add(pk(td.getPrimaryKey()));
    }
    td.getUniqueKeys().forEach(uk -> parts.add(uk(uk)));
    td.getForeignKeyList().forEach(fk -> parts.add(fk(fk)));
    List<String> sqls = new ArrayList<>();
    sqls.add("CREATE TABLE " + table + " (" + String.join(", ", parts) + ")");
    td.getIndexes().forEach(index -> sqls.add(createIndex(table, index)));
    if (pg) {
      for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
        sqls.add("CREATE INDEX " + getIndexName(fk.getName()) + " ON " + table + " (" + localColumns(fk) + ")");
      }
    }
    return String.join("; ", sqls);
  }

  public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException {
    String table = query.getTableName();
    String alter = "ALTER TABLE " + table + " ";
    List<String> sqls = new ArrayList<>();
    for (AlterOperation op : query.getAlterOperations()) {
      Object o = op.getAlterObject();
      String dropDefault = ms && op.getDefaultValueConstraintName() != null
          ? alter + "DROP CONSTRAINT " + op.getDefaultValueConstraintName() + "; " : "";
      switch (op.getOperationType()) {
        case AlterOperation.ADD_COLUMN -> sqls.add(alter + "ADD " + columnDef((ColumnDefinition) o));
        case AlterOperation.DROP_COLUMN -> sqls.add(dropDefault + alter + "DROP COLUMN " + o);
        case AlterOperation.MODIFY_COLUMN -> sqls.add(dropDefault + modifyColumn(alter, table, (ColumnDefinition) o));
        case AlterOperation.ADD_PRIMARY_KEY -> sqls.add(alter + "ADD " + pk((PrimaryKeyDefinition) o));
        case AlterOperation.DROP_PRIMARY_KEY -> sqls.add(alter + (my ? "DROP PRIMARY KEY" : "DROP CONSTRAINT " + o));
        case AlterOperation.ADD_UNIQUE_KEY -> sqls.add(alter + "ADD " + uk((UniqueKeyDefinition) o));
        case AlterOperation.DROP_UNIQUE_KEY -> sqls.add(alter + (my ? "DROP INDEX " : "DROP CONSTRAINT ") + o);
        case AlterOperation.ADD_FOREIGN_KEY -> sqls.add(alter + "ADD " + fk((ForeignKeyDefinition) o));
        case AlterOperation.DROP_FOREIGN_KEY -> sqls.add(alter + (my ? "DROP FOREIGN KEY " : "DROP CONSTRAINT ") + o);
        case AlterOperation.ADD_INDEX -> sqls.add(createIndex(table, (IndexDefinition) o));
        case AlterOperation.DROP_INDEX -> sqls.add("DROP INDEX " + o + (pg ? "" : " ON " + table));
        default -> throw new QueryConstructionException("Unknown alter operation " + op.getOperationType());
      }
    }
    return String.join("; ", sqls);
  }

  private String modifyColumn(String alter, String table, ColumnDefinition cd) {
    String c = cd.getColumnName();
    String type = type(cd);
    if (my) {
      return alter + "MODIFY " + columnDef(cd);
    }
    if (ms) {
      return alter + "ALTER COLUMN " + c + " " + type + (cd.isNullable() ? " NULL" : " NOT NULL")
          + (cd.getDefaultValue() == null ? ""
              : "; " + alter + "ADD CONSTRAINT DF_" + table + "_" + c + " DEFAULT " + defaultValue(cd) + " FOR " + c);
    }
    String col = "ALTER COLUMN " + c;
    return alter + col + " DROP DEFAULT, " + col + " TYPE " + type + " USING " + c + "::" + type
        + (cd.getDefaultValue() == null ? "" : ", " + col + " SET DEFAULT " + defaultValue(cd))
        + ", " + col + (cd.isNullable() ? " DROP NOT NULL" : " SET NOT NULL")
        + (isChar(cd) ? ", DROP CONSTRAINT IF EXISTS " + maxSizeCheckName(cd) + ", ADD " + maxSizeCheck(cd) : "");
  }

  private String columnDef(ColumnDefinition cd) {
    return cd.getColumnName() + " " + type(cd) + (cd.getDefaultValue() == null ? "" : " DEFAULT " + defaultValue(cd))
        + (cd.isNullable() ? "" : " NOT NULL") + (pg && isChar(cd) ? " " + maxSizeCheck(cd) : "");
  }

  private static boolean isChar(ColumnDefinition cd) {
    return "CHAR".equals(cd.getDataType());
  }

  /** On postgres a CHAR column is an unbounded VARCHAR whose max-size is this check constraint. */
  private static String maxSizeCheck(ColumnDefinition cd) {
    return "CONSTRAINT " + maxSizeCheckName(cd) + " CHECK (LENGTH(" + cd.getColumnName() + ") <= " + cd.getMaxLength() + ")";
  }

  /** The table, the column name's hash without its sign, and "_C". */
  private static String maxSizeCheckName(ColumnDefinition cd) {
    return cd.getTableName() + "_" + String.valueOf(cd.getColumnName().hashCode()).replace("-", "") + "_C";
  }

  private String type(ColumnDefinition cd) {
    return switch (cd.getDataType()) {
      case "CHAR" -> pg ? "VARCHAR" : (ms ? "NVARCHAR(" : "VARCHAR(") + cd.getMaxLength() + ")";
      case "BOOLEAN" -> ms ? "BIT" : "BOOLEAN";
      case "DECIMAL" -> "DECIMAL(" + cd.getMaxLength() + "," + cd.getPrecision() + ")";
      case "DOUBLE" -> pg ? "DOUBLE PRECISION" : my ? "DOUBLE" : "FLOAT";
      case "TIMESTAMP" -> pg ? "TIMESTAMP" : my ? "DATETIME" : "DATETIME2";
      default -> cd.getDataType();
    };
  }

  /** Numbers bare, booleans as TRUE/FALSE on postgres and 1/0 elsewhere, the rest as string literals. */
  private String defaultValue(ColumnDefinition cd) {
    String value = cd.getDefaultValue().toString();
    return switch (cd.getDataType()) {
      case "INTEGER", "BIGINT", "DECIMAL", "DOUBLE" -> value;
      case "BOOLEAN" -> {
        boolean b = value.equalsIgnoreCase("true") || value.equals("1");
        yield pg ? (b ? "TRUE" : "FALSE") : (b ? "1" : "0");
      }
      default -> literal(value);
    };
  }

  private String pk(PrimaryKeyDefinition pk) {
    return "CONSTRAINT " + pk.getName() + " PRIMARY KEY (" + String.join(", ", pk.getColumnList()) + ")";
  }

  private String uk(UniqueKeyDefinition uk) {
    return "CONSTRAINT " + uk.getName() + " UNIQUE (" + String.join(", ", uk.getColumns()) + ")";
  }

  /** On mssql the delete rule is left to the parent table's delete trigger. */
  private String fk(ForeignKeyDefinition fk) {
    String refs = fk.getForeignKeyColumns().stream().map(c -> c.getReferencedColumnDefinition().getColumnName())
        .collect(Collectors.joining(", "));
    String rule = fk.getDeleteRule();
    return "CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + localColumns(fk) + ") REFERENCES " + fk.getMasterTableName()
        + " (" + refs + ")" + (!ms && ("CASCADE".equals(rule) || "SET NULL".equals(rule)) ? " ON DELETE " + rule : "");
  }

  private static String localColumns(ForeignKeyDefinition fk) {
    return fk.getForeignKeyColumns().stream().map(c -> c.getLocalColumnDefinition().getColumnName())
        .collect(Collectors.joining(", "));
  }

  private static String createIndex(String table, IndexDefinition index) {
    return "CREATE INDEX " + index.getName() + " ON " + table + " (" + index.getColumns().stream()
        .map(ic -> ic.getColumnDefinition().getColumnName()).collect(Collectors.joining(", ")) + ")";
  }
}
