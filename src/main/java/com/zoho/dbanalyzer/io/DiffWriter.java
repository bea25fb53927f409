/*
 * Receives diffs one at a time and flushes schema or data diffs in batches; its defaults give a
 * timestamp for file names and delete a file by path.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.model.diff.Diff;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the diffs of a run and writes them out.
 */
public interface DiffWriter {

  void writeDiffToFile(Diff diff);

  void addPendingSchemaDiffsToFile();

  void addPendingDataDiffsToFile();

  default String getCurrentDateAsString() {
    return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
  }

  default void deleteFileIfExists(String path) {
    new File(path).delete();
  }
}
