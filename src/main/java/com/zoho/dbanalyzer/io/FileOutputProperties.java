/*
 * Holds the directory diff reports go to and the schema script file name, both set once at
 * construction.
 */
package com.zoho.dbanalyzer.io;

public class FileOutputProperties {

  private final String outputDirectory;
  private final String schemaScriptFileName;

  public FileOutputProperties(String outputDirectory, String schemaScriptFileName) {
    this.outputDirectory = outputDirectory;
    this.schemaScriptFileName = schemaScriptFileName;
  }

  public String getOutputDirectory() {
    return outputDirectory;
  }

  public String getSchemaScriptFileName() {
    return schemaScriptFileName;
  }
}
