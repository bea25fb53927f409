/*
 * Bundles what one comparison needs into a holder whose fields are set once in the constructor and
 * only read afterwards: the config, both schema models, their database types, their connection
 * params, and the diff writer. Comparators and per-table workers share one instance and reach each
 * side's model, params and the common writer through its getters.
 */
package com.zoho.dbanalyzer.config;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.DBType;

import java.util.Properties;

/**
 * What a comparison works on: the config, both database models, their types and connection
 * params, and the writer the diffs go to.
 */
public class DBComparatorObject {

  private final DBAnalyzerConfig configObj;
  private final DataBase sourceDatabase;
  private final DataBase destinationDatabase;
  private final DBType sourceDBType;
  private final DBType destDBType;
  private final Properties sourceDBProperties;
  private final Properties destDBProperties;
  private final DiffWriter dbFileWriter;

  /**
   * Arguments are stored as given, with no null checks; each source argument pairs with its
   * destination counterpart in the same position.
   */
  public DBComparatorObject(
      DBAnalyzerConfig configObj, DataBase sourceDatabase, DataBase destinationDatabase,
      DBType sourceDBType, DBType destDBType, Properties sourceDBProperties,
      Properties destDBProperties, DiffWriter dbFileWriter) {
    this.configObj = configObj;
    this.sourceDatabase = sourceDatabase;
    this.destinationDatabase = destinationDatabase;
    this.sourceDBType = sourceDBType;
    this.destDBType = destDBType;
    this.sourceDBProperties = sourceDBProperties;
    this.destDBProperties = destDBProperties;
    this.dbFileWriter = dbFileWriter;
  }

  public DBAnalyzerConfig getConfigObj() {
    return configObj;
  }

  public DataBase getSourceDatabase() {
    return sourceDatabase;
  }

  public DataBase getDestinationDatabase() {
    return destinationDatabase;
  }

  public DBType getSourceDBType() {
    return sourceDBType;
  }

  public DBType getDestDBType() {
    return destDBType;
  }

  public Properties getSourceDBProperties() {
    return sourceDBProperties;
  }

  public Properties getDestDBProperties() {
    return destDBProperties;
  }

  public DiffWriter getDbFileWriter() {
    return dbFileWriter;
  }
}
