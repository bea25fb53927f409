/*
 * Extends the base comparator object with one DBAdapter per side, and passes every other value
 * straight to the superclass. Prepopulate creates it. When one database serves both sides, both
 * adapters are the same instance.
 */
package com.zoho.dbanalyzer.mickey.config;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.DBType;

import java.util.Properties;

/**
 * Adds the two sides' adapters, whose SQL generators build the data comparison's SELECTs.
 */
public class ExtendedDBComparatorObject extends DBComparatorObject {

  /**
   * May be the very same object as destinationDBAdapter when Prepopulate finds no separate
   * destination.
   */
  private final DBAdapter sourceDBAdapter;
  private final DBAdapter destinationDBAdapter;

  public ExtendedDBComparatorObject(
      DBAnalyzerConfig configObj, DataBase sourceDatabase, DataBase destinationDatabase,
      DBType sourceDBType, DBType destDBType, Properties sourceDBProperties,
      Properties destDBProperties, DiffWriter dbFileWriter, DBAdapter sourceDBAdapter,
      DBAdapter destinationDBAdapter) {
    super(configObj, sourceDatabase, destinationDatabase, sourceDBType, destDBType,
        sourceDBProperties, destDBProperties, dbFileWriter);
    this.sourceDBAdapter = sourceDBAdapter;
    this.destinationDBAdapter = destinationDBAdapter;
  }

  public DBAdapter getSourceDBAdapter() {
    return sourceDBAdapter;
  }

  public DBAdapter getDestinationDBAdapter() {
    return destinationDBAdapter;
  }
}
