/* Small stand-in for the persistence framework's class DataAccess. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.sql.Connection;
import java.sql.Statement;

public class DataAccess {
  /** Runs the create-table SQL of every table of the module's loaded dictionary. */
  public static void createTables(String module) throws Exception {
    RelationalAPI api = RelationalAPI.getInstance();
    try (Connection c = api.getConnection(); Statement s = c.createStatement()) {
      for (TableDefinition td : MetaDataUtil.getDataDictionary(module).getTableDefinitions()) {
        for (String sql : api.getCreateTableSQL(td).split(";\\s*")) {
          if (!sql.isBlank()) {
            s.execute(sql);
          }
        }
      }
    }
  }
}
