/*
 * Parses argument arrays with picocli into the stand-alone model and the starter model and reads
 * back the file extension and file mode as one "extension mode" string.
 */
package com.zoho.dbanalyzer.mickey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import picocli.CommandLine;

class DBAnalyzerModelTest {

  /** The model's options are static and kept across parses: each parse here starts as a new JVM. */
  static String standAlone(String... extra) {
    // Both static fields are reset so that a value from an earlier parse cannot carry into a later
    // one that omits the flag.
    DBAnalyzerModel.Optional.fileExtension = DBAnalyzerModel.Optional.fileMode = null;
    DBAnalyzerModel model = new DBAnalyzerModel();
    new CommandLine(model).parseArgs(extra);
    return model.getFileExtension() + " " + model.getFileMode();
  }

  static String starter(String... args) {
    DbAnalyzer model = new DbAnalyzer();
    new CommandLine(model).parseArgs(args);
    return model.getFileExtension() + " " + model.getFileMode();
  }

  @Test
  void bareExtensionAndMode() {
    // A bare -e or -f falls back to json and full, a given value replaces that, and leaving the
    // flags out keeps null.
    assertEquals("json full", standAlone("-D", "postgres", "-d", "p", "-a", "h", "-e", "-f"));
    assertEquals("text table",
        standAlone("-D", "postgres", "-d", "p", "-a", "h", "-e", "text", "-f", "table"));
    assertEquals("null null", standAlone("-D", "postgres", "-d", "p", "-a", "h"));
    assertEquals("json full", starter("-e", "-f"));
    assertEquals("text table", starter("-e", "text", "-f", "table"));
    assertEquals("null null", starter("-D", "mysql"));
  }
}
