/*
 * Routes messages to ConsoleOut by mode. SUMMARY messages always print, and VERBOSE ones print
 * only when the notifier was built with verbose set. It also counts processed tables for progress
 * lines.
 */
package com.zoho.dbanalyzer.progress;

import com.zoho.dbanalyzer.io.ConsoleOut;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prints SUMMARY messages always and VERBOSE ones only in verbose console mode.
 */
public class ProgressNotifier {

  private final boolean verbose;
  private final AtomicInteger tables = new AtomicInteger();

  public ProgressNotifier(boolean verbose) {
    this.verbose = verbose;
  }

  public void printMessage(ProgressNotifierMode mode, String message) {
    if (mode == ProgressNotifierMode.SUMMARY || verbose) {
      ConsoleOut.println(message);
    }
  }

  public void updateProgress(String table) {
    // The AtomicInteger gives each caller a distinct number, even when several threads report at
    // once.
    int count = tables.incrementAndGet();
    printMessage(ProgressNotifierMode.VERBOSE, "Tables processed :: " + count + " (" + table + ")");
  }
}
