/* Small stand-in for the persistence framework's class DataSourceManager. */
package com.adventnet.ds;

import com.adventnet.db.adapter.DBAdapter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Adapters keyed by database type name (POSTGRES, MYSQL, MSSQL). */
public class DataSourceManager {
  private static final Map<String, DBAdapter> ADAPTERS = new ConcurrentHashMap<>();

  public static Object getDSAdapter(String name) {
    return ADAPTERS.get(name);
  }

  public static void addDSAdapter(String name, DBAdapter adapter) {
    ADAPTERS.put(name, adapter);
  }
}
