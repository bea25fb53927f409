/* Small stand-in for the persistence framework's class MssqlSQLGenerator. */
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import java.util.List;
import java.util.stream.Collectors;

/**
 * SQL Server dialect. Foreign keys carry no ON DELETE here: the parent table's INSTEAD OF DELETE
 * trigger deletes or nulls the referring rows, then deletes the parent rows.
 */
public class MssqlSQLGenerator extends SQLGenerator {
  public MssqlSQLGenerator() {
    super("mssql");
  }

  public String getTriggerName(String table) {
    return table + "_DEL_TRIG";
  }

  public String getSQLForDeleteTrigger(String name) {
    return "DROP TRIGGER IF EXISTS " + name;
  }

  public String getSQLForCreateTrigger(String parentTable, List<ForeignKeyDefinition> fks) {
    StringBuilder sb = new StringBuilder("CREATE TRIGGER " + getTriggerName(parentTable) + " ON " + parentTable
        + " INSTEAD OF DELETE AS BEGIN SET NOCOUNT ON;");
    for (ForeignKeyDefinition fk : fks) {
      String child = fk.getSlaveTableName();
      if ("CASCADE".equals(fk.getDeleteRule())) {
        sb.append("\nDELETE FROM ").append(child).append(whereDeleted(child, fk));
      } else if ("SET NULL".equals(fk.getDeleteRule())) {
        sb.append("\nUPDATE ").append(child).append(" SET ").append(fk.getForeignKeyColumns().stream()
            .map(c -> c.getLocalColumnDefinition().getColumnName() + " = NULL").collect(Collectors.joining(", ")))
            .append(whereDeleted(child, fk));
      }
    }
    // The parent rows are found by the referenced columns of the first key.
    StringBuilder match = new StringBuilder();
    for (ForeignKeyColumnDefinition c : fks.get(0).getForeignKeyColumns()) {
      String ref = c.getReferencedColumnDefinition().getColumnName();
      match.append(match.length() == 0 ? "" : " AND ").append("d.").append(ref).append(" = ").append(parentTable)
          .append(".").append(ref);
    }
    return sb.append("\nDELETE FROM ").append(parentTable).append(" WHERE EXISTS (SELECT 1 FROM deleted d WHERE ")
        .append(match).append(");\nEND").toString();
  }

  /** " WHERE EXISTS (...)" matching the child's key columns against the deleted parent rows. */
  private static String whereDeleted(String child, ForeignKeyDefinition fk) {
    return " WHERE EXISTS (SELECT 1 FROM deleted d WHERE " + fk.getForeignKeyColumns().stream()
        .map(c -> "d." + c.getReferencedColumnDefinition().getColumnName() + " = " + child + "."
            + c.getLocalColumnDefinition().getColumnName())
        .collect(Collectors.joining(" AND ")) + ");";
  }
}
