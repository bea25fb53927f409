/*
 * Entry contract: start runs one database analysis from parsed command-line options.
 */
package com.zoho.dbanalyzer.mickey;

public interface DBAnalyzerMickeyStarter {

  void start(DBAnalyzerModel dbAnalyzer) throws Exception;
}
