package com.zoho.dbanalyzer.data.query;

import java.util.Collection;

/**
 * Builds the SELECT statement that reads a table's columns on each side of a data comparison.
 */
public interface QueryGenerator {

  String getSourceTableQuery(String table, Collection<String> columns) throws Exception;

  String getDestinationTableQuery(String table, Collection<String> columns) throws Exception;
}
