/* Small stand-in for the persistence framework's class MetaDataUtil. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.*;
import java.util.*;

/** The registry of loaded tables, in the order they were added; names are exact. */
public class MetaDataUtil {
  private static final Map<String, TableDefinition> TABLES = new LinkedHashMap<>();
  private static final Map<String, DataDictionary> DICTIONARIES = new LinkedHashMap<>();

  /** Null when no such table is loaded. */
  public static TableDefinition getTableDefinitionByName(String name) throws MetaDataException {
    return TABLES.get(name);
  }

  public static List<TableDefinition> getTableDefinitions() throws MetaDataException {
    return new ArrayList<>(TABLES.values());
  }

  /** The foreign keys of every loaded table that refer to masterTable. */
  public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTable) throws MetaDataException {
    return TABLES.values().stream().flatMap(td -> td.getForeignKeyList().stream())
        .filter(fk -> fk.getMasterTableName().equals(masterTable)).toList();
  }

  /** A table of a name already loaded is replaced. */
  public static void addDataDictionaryConfiguration(DataDictionary dd) {
    DICTIONARIES.put(dd.getName(), dd);
    dd.getTableDefinitions().forEach(td -> TABLES.put(td.getTableName(), td));
  }

  /** The loaded dictionary of that name, or null. */
  public static DataDictionary getDataDictionary(String name) {
    return DICTIONARIES.get(name);
  }
}
