/*
 * SUMMARY messages always print, while VERBOSE ones print only in verbose mode.
 */
package com.zoho.dbanalyzer.progress;

public enum ProgressNotifierMode {
  SUMMARY,
  VERBOSE
}
