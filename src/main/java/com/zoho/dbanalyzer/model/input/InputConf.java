package com.zoho.dbanalyzer.model.input;

import java.util.List;
import java.util.Map;

/**
 * The optional conf/dbanalyzer-input.json. tables and dataTables map a table to the columns to
 * compare (an empty list: all columns); null means every table.
 */
public class InputConf {

  private Map<String, List<String>> tables;
  private Map<String, List<String>> dataTables;
  private List<TableRule> rules;
  private String schemaScriptFileName;

  public Map<String, List<String>> getTables() {
    return tables;
  }

  public Map<String, List<String>> getDataTables() {
    return dataTables;
  }

  public List<TableRule> getRules() {
    return rules == null ? List.of() : rules;
  }

  public String getSchemaScriptFileName() {
    return schemaScriptFileName;
  }
}
